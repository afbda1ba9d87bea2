/*
 * Runs four flows in method-name order on one started app, because they share the one user: the
 * agent page, a guest who buys VIP and then registers, the orders list, and registering from the
 * phone-code form. info() starts the app on first use, waits for user info and then returns the
 * current info, so later checks see updates. Every click first advances the main looper, so work
 * posted by the previous step has run.
 */
package com.calvenia.vpn.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.calvenia.datacenter.proxy.ApiConfigProxy;
import com.calvenia.datacenter.proxy.SelfInfoProxy;
import com.calvenia.datacenter.repository.LoginRequestSource;
import com.calvenia.datacenter.repository.VerifyRepository;
import com.calvenia.vpn.AppTestBase;
import com.calvenia.vpn.ui.AccountActivity;
import com.calvenia.vpn.ui.AgentActivity;
import com.calvenia.vpn.ui.RegisterActivity;
import com.calvenia.vpn.ui.login.LoginActivity;
import com.calvenia.vpn.ui.order.OrderActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jsclient.glimmer.R;

import io.reactivex.Single;

import java.time.Duration;
import java.util.Collections;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Registration by phone and from a VIP guest, the orders screen and a one-ratio agent; in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegisterAndOrdersTest extends AppTestBase {
	private static boolean started;

	/**
	 * started is static, so the app starts once. Every call returns whatever user info object the
	 * proxy holds now.
	 */
	private static InfoBean info() {
		if (!started) {
			startApp();
			started = true;
			waitUntil("user info", () -> SelfInfoProxy.getInstance().userInfo != null);
		}
		return SelfInfoProxy.getInstance().userInfo;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		activity.findViewById(id).performClick();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void agentWithOneRatio() {
		// Only one ratio is set and the other is null, so the page shows 25% and hides the
		// double-ratio group.
		server.setAgent(info().getUser_id(), null, 0.25f);
		AgentActivity a = Robolectric.buildActivity(AgentActivity.class).setup().get();
		waitUntil("ratio", () -> "25%".equals(text(a.getWindow().getDecorView(), R.id.tv_rebate_ratio)));
		assertEquals(View.GONE, a.findViewById(R.id.grp_rebate_ratio_double).getVisibility());
		// short content: the intro shows, and the button sits below it at the page's bottom
		waitUntil("intro", () -> a.introText.length() > 0 && a.inviteButton.getBottom() > a.contentLayout.getHeight() - 100);
		// The button's top at or below the intro's bottom shows it is laid out after the text, not
		// over it.
		assertTrue(a.inviteButton.getTop() >= a.introText.getBottom());
	}

	@Test
	public void guestKeepsVipOnRegistering() {
		// The guest's id is kept to prove that registering converts the same user rather than
		// creating a new one.
		long guest = info().getUser_id();
		server.addExchangeCode("VIP7", 7);
		HttpBuilder exchange = new HttpBuilder("/api/trans/shop/card/exchange");
		exchange.body = Collections.singletonMap("code", "VIP7");
		// The exchange is called directly through HttpBuilder and blocks until done. User info is
		// then reloaded so the VIP state reaches the proxy.
		exchange.post(Object.class).blockingGet();
		VerifyRepository.getInstance().loadUserInfo(1).subscribe();
		waitUntil("vip", () -> info().isVIPValid());
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		// On the guest's account screen, the login button shows a dialog whose confirm starts
		// RegisterActivity from the application context.
		click(account, R.id.btn_login);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		type(r, R.id.et_account, "vera");
		type(r, R.id.et_password, "secret1");
		click(r, R.id.btn_register);
		waitUntil("registered", () -> "vera".equals(info().getAccount()));
		// The same id, no longer a guest and still VIP, shows the purchase carried over.
		assertEquals(guest, info().getUser_id());
		assertFalse(info().isIs_guest());
		assertTrue(info().isVIPValid());
	}

	@Test
	public void ordersListedOrEmpty() {
		// With no orders the empty text shows. After one is added, a new screen is built so it
		// loads the list again.
		OrderActivity empty = Robolectric.buildActivity(OrderActivity.class).setup().get();
		waitUntil("empty text", () -> empty.emptyText.getVisibility() == View.VISIBLE);
		server.addOrder(info().getUser_id(), "Monthly", 9.99, 1);
		OrderActivity a = Robolectric.buildActivity(OrderActivity.class).setup().get();
		waitUntil("order row", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return a.recyclerView.findViewHolderForAdapterPosition(0) != null;
		});
		View row = a.recyclerView.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("Monthly", text(row, R.id.tv_title));
		// The order added with status 1 shows its price followed by "(Paid)".
		assertEquals("9.99 (Paid)", text(row, R.id.tv_content));
		assertEquals(View.GONE, a.emptyText.getVisibility());
	}

	@Test
	public void phoneCodeFormRegistersByPhone() {
		ApiConfigProxy proxy = ApiConfigProxy.getInstance();
		JsonObject json = new Gson().toJsonTree(proxy.config).getAsJsonObject();
		json.addProperty("is_account_login", false);
		// With account login off, the register link opens the phone form, so the account input is
		// hidden.
		proxy.config = new Gson().fromJson(json, ConfigBean.class);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.tv_register);
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		assertEquals(View.GONE, r.accountInput.getVisibility());
		type(r, R.id.et_phone, "139 0000 0003");
		click(r, R.id.ctv_code);
		// Also waiting for the send button to turn disabled shows the countdown started once the
		// code was sent.
		waitUntil("sms code and countdown", () -> server.phoneCode("13900000003") != null && !r.sendCodeView.isEnabled());
		type(r, R.id.et_code, server.phoneCode("13900000003"));
		type(r, R.id.et_password, "secret1");
		click(r, R.id.btn_register);
		waitUntil("registered", r::isFinishing);
		assertTrue(server.calls().contains("POST /api/user/passport/registerByPhone"));
		// the new user gets an account name, and it logs in with the password
		waitUntil("new user", () -> ("user" + info().getUser_id()).equals(info().getAccount()));
		// The login request runs through the repository's taskManager. Any error is stored in
		// result, so a rejected login fails the check below instead of hanging the wait.
		VerifyRepository repo = VerifyRepository.getInstance();
		Object[] result = {null};
		((Single<?>) repo.taskManager.execute(new LoginRequestSource(repo, info().getAccount(), "secret1", 4)))
				.subscribe(value -> result[0] = value, error -> result[0] = error);
		waitUntil("account login", () -> result[0] != null);
		assertFalse(result[0] instanceof Throwable);
	}
}
