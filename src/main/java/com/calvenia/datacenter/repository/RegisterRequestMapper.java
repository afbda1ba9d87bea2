/*
 * RxJava flatMap step that ignores the upstream value and returns the HTTP Single for the chosen
 * registration. The request therefore starts only after the upstream step has emitted. The caller
 * receives the registration answer bean.
 */
package com.calvenia.datacenter.repository;

import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.modules.base.user.passport.beans.RegisterBean;
import com.calvenia.datacenter.http.modules.base.user.passport.beans.RegisterByPhoneBean;

import io.reactivex.functions.Function;

import java.util.HashMap;

/**
 * Registration request, sent once the shared headers are ready; the mode picks it.
 * 0: /api/user/passport/register {account, password, invite_code} gives a RegisterBean.
 * 1: /api/user/passport/registerByPhone {phone, code, password, invite_code} gives a
 * RegisterByPhoneBean.
 * The strings are used in constructor order.
 */
public final class RegisterRequestMapper implements Function {
	public final int mode;
	public final String primary;
	public final String secondary;
	public final String tertiary;
	public final String quaternary;

	public RegisterRequestMapper(int mode, String primary, String secondary, String tertiary, String quaternary) {
		this.mode = mode;
		this.primary = primary;
		this.secondary = secondary;
		this.tertiary = tertiary;
		this.quaternary = quaternary;
	}

	@Override
	public Object apply(Object value) {
		// A new params map on every apply, so the same mapper can run again without sharing state.
		HashMap<String, Object> params = new HashMap<>();
		switch (mode) {
			case 0: {
				params.put("account", primary);
				params.put("password", secondary);
				// In mode 0 the third string is the invite code, and quaternary is ignored.
				params.put("invite_code", tertiary);
				HttpBuilder builder = new HttpBuilder("/api/user/passport/register");
				builder.params = params;
				return builder.request(RegisterBean.class);
			}
			// Any mode other than 0 lands here and sends a phone registration.
			default: {
				params.put("phone", primary);
				params.put("code", secondary);
				params.put("password", tertiary);
				params.put("invite_code", quaternary);
				HttpBuilder builder = new HttpBuilder("/api/user/passport/registerByPhone");
				builder.params = params;
				return builder.request(RegisterByPhoneBean.class);
			}
		}
	}
}
