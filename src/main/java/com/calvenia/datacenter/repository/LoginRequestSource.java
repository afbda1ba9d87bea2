/*
 * Builds the whole login chain inside call. The switch picks the path, the answer bean class, the
 * token step and the two form parameters. Then the HTTP answer moves to the main thread, runs
 * through the token step, and is flatMapped into the user info load through RepositoryMapper kind
 * 9. Nothing is read or sent until call runs.
 */
package com.calvenia.datacenter.repository;

import com.calvenia.common.services.MultiCallback;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.modules.base.user.passport.beans.LoginByAccountBean;
import com.calvenia.datacenter.http.modules.base.user.passport.beans.LoginByPhoneCodeBean;
import com.calvenia.datacenter.http.modules.base.user.passport.beans.RegisterByDypnsBean;
import com.calvenia.datacenter.http.modules.base.user.passport.beans.RegisterByGoogleBean;
import com.calvenia.datacenter.http.modules.base.user.passport.beans.RegisterByPhoneCodeBean;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * A login or registration request; the type picks it. Each stores the token it gets, then the
 * user info is loaded, which finishes the login (the Single emits Optional).
 * 0, 1, 3: registration after a not-registered answer (107) of phone-code, one-tap (Dypns) or
 * Google login: {token: the 107 ticket (first), invite_code (second, may be null)}.
 * 2: phone-code login {phone (first), code (second)}.
 * 4: account login {account (first), password (second)}.
 */
public final class LoginRequestSource implements Callable {
	public final VerifyRepository repository;
	public final String first;
	public final String second;
	public final int type;

	public LoginRequestSource(VerifyRepository repository, String first, String second, int type) {
		this.repository = repository;
		this.first = first;
		this.second = second;
		this.type = type;
	}

	@Override
	public Object call() {
		HashMap<String, Object> params = new HashMap<>();
		String path;
		// Class that HttpBuilder.request maps the response body into; it differs per type.
		Class beanClass;
		// Token step applied to the answer bean. Each type has its own, matching the class of its
		// answer.
		Function storeToken;
		switch (type) {
			case 0:
				path = "/api/user/passport/registerByPhoneCode";
				beanClass = RegisterByPhoneCodeBean.class;
				storeToken = new MultiCallback(23);
				params.put("token", first);
				// second may be null; the HashMap keeps a null invite code as a null value.
				params.put("invite_code", second);
				break;
			case 1:
				path = "/api/user/passport/registerByDypns";
				beanClass = RegisterByDypnsBean.class;
				storeToken = new RepositoryTaskHandler(0);
				params.put("token", first);
				params.put("invite_code", second);
				break;
			case 2:
				path = "/api/user/passport/loginByPhoneCode";
				beanClass = LoginByPhoneCodeBean.class;
				storeToken = new RepositoryTaskHandler(11);
				params.put("phone", first);
				params.put("code", second);
				break;
			case 3:
				path = "/api/user/passport/registerByGoogle";
				beanClass = RegisterByGoogleBean.class;
				storeToken = new MultiCallback(27);
				params.put("token", first);
				params.put("invite_code", second);
				break;
			// Any type other than 0 to 3 lands here, so an unknown type is sent as an account
			// login.
			default:
				path = "/api/user/passport/loginByAccount";
				beanClass = LoginByAccountBean.class;
				storeToken = new RepositoryTaskHandler(6);
				params.put("account", first);
				params.put("password", second);
				break;
		}
		// The params map is assigned after construction, so it must be set before request is
		// called.
		HttpBuilder builder = new HttpBuilder(path);
		builder.params = params;
		// Switched to the main thread before the token step, so storing the token and starting the
		// user info load both happen there.
		Single response = builder.request(beanClass).observeOn(AndroidSchedulers.mainThread());
		// map runs the token step on the answer. flatMap then replaces the answer with the user
		// info load, whose result is what the caller receives.
		return response.map(storeToken).flatMap(new RepositoryMapper(repository, 9));
	}
}
