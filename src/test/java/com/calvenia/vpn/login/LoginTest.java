/*
 * Opens LoginActivity the way the app does: it subscribes to LoginManager.login() and builds the
 * activity from the intent that call starts. Each test then drives one sign-in route by typing
 * into fields and clicking views. Values and errors from the login stream land in one list that
 * result() waits on. The tests expect 1 where the flow went on to register and 0 for a plain
 * login. Server calls, SMS codes and toasts are all polled through waitUntil, and the app is
 * started only once for the whole class.
 */
package com.calvenia.vpn.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.calvenia.datacenter.event.ApiConfigChangedEvent;
import com.calvenia.datacenter.http.exceptions.ApiException;
import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.proxy.ApiConfigProxy;
import com.calvenia.datacenter.proxy.SelfInfoProxy;
import com.calvenia.datacenter.repository.CommonRepository;
import com.calvenia.vpn.AppTestBase;
import com.calvenia.vpn.manager.LoginManager;
import com.calvenia.vpn.ui.RegisterActivity;
import com.calvenia.vpn.ui.RegisterByThirdActivity;
import com.calvenia.vpn.ui.login.LoginActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jsclient.glimmer.R;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Login screen opened through LoginManager.login(): phone code, account, Google, one-tap,
 * registration after "not registered" (107) and the error paths.
 */
public class LoginTest extends AppTestBase {
	/**
	 * Success values and errors both go into this list, so result() can return a number or an
	 * ApiException.
	 */
	private final List<Object> results = new ArrayList<>();
	private LoginActivity login;

	/**
	 * The flag is static, so startApp runs once for the class. Each test still makes its own
	 * login() call and builds a new activity.
	 */
	private static boolean started;

	@Before
	public void open() {
		if (!started) {
			startApp();
			started = true;
		}
		LoginManager.getInstance().login().subscribe(results::add, results::add);
		// login() starts the screen from the application context, so the intent is read from the
		// application's shadow, not an activity's.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private void click(int id) {
		// Advances the main looper a second before each click, so work posted by the previous step
		// has run and time has passed before the next click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		login.findViewById(id).performClick();
	}

	private void type(int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}

	private Object result() {
		waitUntil("login result", () -> !results.isEmpty());
		return results.get(0);
	}

	private void toast(String text) {
		waitUntil("toast " + text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	private boolean called(String path) {
		// Matching with endsWith lets callers pass only the endpoint name, whatever method and
		// prefix the server records.
		return server.calls().stream().anyMatch(call -> call.endsWith(path));
	}

	private String sendCode(String phone) {
		type(R.id.et_phone, phone);
		click(R.id.ctv_code);
		// Codes are looked up by the digits without spaces, so "138 0013 8001" is checked as
		// "13800138001".
		String plain = phone.replace(" ", "");
		waitUntil("sms code", () -> server.phoneCode(plain) != null);
		return server.phoneCode(plain);
	}

	/** The current api config with one flag changed. */
	private static ConfigBean config(String flag, boolean value) {
		// The live config goes through a Gson tree, so one flag changes while every other field
		// keeps its current value. The proxy's own object is left untouched.
		JsonObject json = new Gson().toJsonTree(ApiConfigProxy.getInstance().config).getAsJsonObject();
		json.addProperty(flag, value);
		return new Gson().fromJson(json, ConfigBean.class);
	}

	@Test
	public void phoneCodeLoginOfUnknownPhoneRegisters() {
		// Posting the changed config on the event bus updates the open screen. The account form is
		// hidden and the phone-code form is used.
		CommonRepository.getInstance().getEventBus().post(new ApiConfigChangedEvent(config("is_account_login", false)));
		assertEquals(View.GONE, login.findViewById(R.id.et_account).getVisibility());
		type(R.id.et_code, sendCode("138 0013 8001"));
		click(R.id.btn_login);
		// The phone is unknown, so the flow follows loginByPhoneCode with registerByPhoneCode and
		// emits 1.
		assertEquals(1, result());
		assertTrue(called("/loginByPhoneCode") && called("/registerByPhoneCode"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void registerLinkOpensTheShownTabsForm() {
		click(R.id.tv_register);
		// The account tab shows first, so the register link passes EXTRA_BY_PHONE as false. The
		// getter's default of true makes a missing extra fail the assert.
		assertFalse(shadowOf(login).getNextStartedActivity().getBooleanExtra(RegisterActivity.EXTRA_BY_PHONE, true));
		click(R.id.tv_phone_code);
		click(R.id.tv_register);
		// After switching to the phone-code tab the extra must be true; the default of false again
		// catches a missing extra.
		assertTrue(shadowOf(login).getNextStartedActivity().getBooleanExtra(RegisterActivity.EXTRA_BY_PHONE, false));
	}

	@Test
	public void accountLogin() {
		server.addUser("alice", null, "secret1");
		type(R.id.et_account, "alice");
		type(R.id.et_password, "secret1");
		click(R.id.btn_login);
		assertEquals(0, result());
		assertTrue(called("/loginByAccount"));
		// Waiting on the user info shows that the login's token was used to load alice's profile,
		// not only that the request was sent.
		waitUntil("alice's info", () -> SelfInfoProxy.getInstance().userInfo != null
				&& "alice".equals(SelfInfoProxy.getInstance().userInfo.getAccount()));
	}

	@Test
	public void googleLoginOfNewUserRegisters() {
		click(R.id.iv_login_google);
		assertEquals(1, result());
		assertTrue(called("/loginByGoogle") && called("/registerByGoogle"));
	}

	@Test
	public void oneTapLoginOfKnownPhone() {
		server.addUser(null, "13900000001", null);
		// One-tap login reads this SIM number. It belongs to the user added above, so no
		// registration follows and 0 is emitted.
		PhoneNumberAuthHelper.setSimPhoneNumber("13900000001");
		click(R.id.iv_login_one_tap);
		assertEquals(0, result());
		assertTrue(called("/loginByDypns"));
	}

	@Test
	public void notRegisteredOpensRegisterByThirdWhenInviteForced() {
		ApiConfigProxy proxy = ApiConfigProxy.getInstance();
		ConfigBean config = proxy.config;
		// While invites are forced, a not-registered one-tap result opens RegisterByThirdActivity
		// instead of registering at once. The finally block puts the old config back even if an
		// assert fails.
		proxy.config = config("is_invite_force", true);
		try {
			PhoneNumberAuthHelper.setSimPhoneNumber("13900000002");
			click(R.id.iv_login_one_tap);
			Intent[] started = new Intent[1];
			waitUntil("register screen", () -> (started[0] = shadowOf(login).getNextStartedActivity()) != null
					&& started[0].getComponent().getClassName().equals(RegisterByThirdActivity.class.getName()));
			RegisterByThirdActivity register = Robolectric.buildActivity(RegisterByThirdActivity.class, started[0])
					.setup().get();
			register.findViewById(R.id.btn_confirm).performClick();
			// Without an invite code, confirm only shows this toast and no registerByDypns request
			// is made.
			toast(register.getString(R.string.app_register_invite_code_required));
			assertFalse(called("/registerByDypns"));
			// Putting the old config back lifts the invite requirement, so the same confirm now
			// registers.
			proxy.config = config;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			register.findViewById(R.id.btn_confirm).performClick();
			waitUntil("registered", register::isFinishing);
			assertTrue(called("/registerByDypns"));
			// The register screen's result is handed to LoginActivity by hand, because Robolectric
			// does not route results between separately built activities.
			shadowOf(login).receiveResult(started[0], shadowOf(register).getResultCode(), null);
			assertEquals(1, result());
		} finally {
			proxy.config = config;
		}
	}

	@Test
	public void errorsKeepScreenOpenAndCancelRejects() {
		type(R.id.et_account, "bob");
		// The login button stays disabled until both the account and the password fields have
		// text.
		assertFalse(login.findViewById(R.id.btn_login).isEnabled());
		type(R.id.et_password, "wrong");
		assertTrue(login.findViewById(R.id.btn_login).isEnabled());
		click(R.id.btn_login);
		toast("Wrong account or password");
		click(R.id.tv_phone_code);
		// This ten-digit number is rejected with the wrong-phone toast.
		type(R.id.et_phone, "2380013800");
		click(R.id.ctv_code);
		toast(login.getString(R.string.app_forget_password_wrong_phone));
		String code = sendCode("13800138002");
		// Appending a digit gives a code that cannot match the one sent.
		type(R.id.et_code, code + "9");
		click(R.id.btn_login);
		toast("Wrong verification code");
		assertTrue(results.isEmpty() && !login.isFinishing());
		// Backing out without a result rejects the login stream with code -1. It also clears
		// inProgress, so a later login() can start.
		login.getOnBackPressedDispatcher().onBackPressed();
		assertEquals(-1, ((ApiException) result()).code);
		assertFalse(LoginManager.getInstance().inProgress);
	}
}
