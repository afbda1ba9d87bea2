package com.calvenia.vpn.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.ICrashReport;
import com.calvenia.common.services.CrashReportImpl;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.proxy.SelfInfoProxy;
import com.calvenia.datacenter.repository.LoginRequestSource;
import com.calvenia.datacenter.repository.VerifyRepository;
import com.calvenia.vpn.AppTestBase;
import com.calvenia.vpn.service.RouterImpl;
import com.calvenia.vpn.ui.AccountActivity;
import com.calvenia.vpn.ui.AgentActivity;
import com.calvenia.vpn.ui.BalanceDetailActivity;
import com.calvenia.vpn.ui.ChangePasswordActivity;
import com.calvenia.vpn.ui.RebateDetailActivity;
import com.calvenia.vpn.ui.RegisterActivity;
import com.calvenia.vpn.ui.SetPasswordActivity;
import com.calvenia.vpn.ui.dialog.ExchangeDialog;
import com.calvenia.vpn.ui.login.LoginActivity;
import com.jsclient.glimmer.R;

import io.reactivex.Single;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account, agent, balance log and change-password screens, as a guest and as a logged-in user. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest extends AppTestBase {
	/**
	 * Submits a LoginRequestSource through the repository's task manager and waits until the
	 * Single reports. It returns either the emitted value or the Throwable, so callers tell
	 * failure by checking instanceof Throwable. The one-element array lets both lambdas store the
	 * outcome, because captured locals must be effectively final.
	 */
	private static Object login(String account, String password) {
		VerifyRepository repo = VerifyRepository.getInstance();
		Object[] result = {null};
		((Single<?>) repo.taskManager.execute(new LoginRequestSource(repo, account, password, 4)))
				.subscribe(value -> result[0] = value, error -> result[0] = error);
		waitUntil("login " + account, () -> result[0] != null);
		return result[0];
	}

	/**
	 * Every account made here has the password secret1. The returned server id lets a test attach
	 * balances or agent status to the user after it is logged in.
	 */
	private static long user(String account) {
		long id = server.addUser(account, null, "secret1");
		startApp();
		assertFalse(login(account, "secret1") instanceof Throwable);
		// The account name is compared, not just checked for non-null, so user info left from the
		// guest session or an earlier login cannot end the wait.
		waitUntil("info", () -> SelfInfoProxy.getInstance().userInfo != null
				&& account.equals(SelfInfoProxy.getInstance().userInfo.getAccount()));
		return id;
	}

	/** Waits while letting time pass (refresh animations and delayed posts need the clock). */
	private static void waitTicking(String what, BooleanSupplier condition) {
		// Each poll moves the main looper's clock 100 ms before it tests the condition. A post
		// delayed by 300 ms therefore runs by the third poll.
		waitUntil(what, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	/**
	 * Pops one intent and names it: the component class for an explicit intent, the data URI for
	 * an implicit one such as a web page, or null when nothing was started. Because each call
	 * consumes an entry, a bare call clears what was queued before.
	 */
	private static String started() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : intent.getComponent() == null ? intent.getDataString()
				: intent.getComponent().getClassName();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		// Advancing the clock a second first runs pending posts and keeps successive clicks a
		// second apart on the looper clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		activity.findViewById(id).performClick();
		waitUntil("click", () -> true);
	}

	@Test
	public void accountScreenAsGuestThenUser() {
		// As a guest, the register and set-password entries are visible. After login they turn
		// GONE and change-password appears.
		startApp();
		ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
		AccountActivity a = controller.get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_register).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.cl_set_password).getVisibility());
		// Discards the intents queued by app start, so the next started() reflects only the
		// set-password click.
		started();
		click(a, R.id.cl_set_password);
		assertEquals(SetPasswordActivity.class.getName(), started());

		// Redeeming code VIP7 through the exchange dialog makes the guest's info report valid VIP.
		// After that, the login button shows a confirmation dialog, and confirming it opens
		// RegisterActivity rather than LoginActivity.
		server.addExchangeCode("VIP7", 7);
		RouterImpl.getInstance().openExchange();
		ExchangeDialog exchange = (ExchangeDialog) ShadowDialog.getLatestDialog();
		exchange.codeInput.setText("VIP7");
		exchange.findViewById(R.id.btn_confirm).performClick();
		waitUntil("vip", () -> SelfInfoProxy.getInstance().userInfo.isVIPValid());
		click(a, R.id.btn_login);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btn_confirm).performClick();
		waitUntil("dismiss", () -> !dialog.isShowing());
		assertEquals(RegisterActivity.class.getName(), started());

		long id = server.addUser("amy", null, "secret1");
		server.addBalance(id, 12.5, "gift");
		// The header follows the new login on its own. The wallet is waited for only after a pause
		// and resume of the activity, and the 12.5 balance must show with two decimals as "12.50".
		login("amy", "secret1");
		waitUntil("header", () -> text(a, R.id.tv_username).equals("amy"));
		controller.pause().resume();
		waitUntil("balance", () -> text(a, R.id.tv_wallet_value).equals("12.50"));
		assertEquals(View.GONE, a.findViewById(R.id.btn_register).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.cl_set_password).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.cl_change_password).getVisibility());
		// Once logged in, the login button carries the switch-account label, and clicking it below
		// opens LoginActivity.
		assertEquals(a.getString(R.string.app_mine_switch_account), text(a, R.id.btn_login));

		// Tapping the account name copies "amy" to the clipboard and raises the copied toast.
		// Neither step starts an activity, so started() is cleared again before the
		// change-password click.
		click(a, R.id.tv_account);
		ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("amy", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(a.getString(R.string.app_common_copied), ShadowToast.getTextOfLatestToast());
		started();
		click(a, R.id.cl_change_password);
		assertEquals(ChangePasswordActivity.class.getName(), started());
		click(a, R.id.btn_login);
		assertEquals(LoginActivity.class.getName(), started());
	}

	@Test
	public void forcedLogoutWhenServerRevokesToken() {
		CrashReportImpl report = (CrashReportImpl) CentralHub.getService(ICrashReport.class);
		// The cast reaches CrashReportImpl's userId field, which after login holds the server user
		// id as a string.
		assertEquals(String.valueOf(user("dan")), report.userId);
		Object[] done = {null};
		// Calling the logout API directly revokes the token on the server without the app's own
		// logout. The next authenticated call, user/info, is what the app must answer by clearing
		// VerifyRepository's initialized flag and the token. The crash report's user id must then
		// be reset to null.
		new HttpBuilder("/api/user/passport/logout").request(Object.class).subscribe(v -> done[0] = v, e -> done[0] = e);
		waitUntil("revoke", () -> done[0] != null);
		new HttpBuilder("/api/user/info").get(Object.class).subscribe(v -> { }, e -> { });
		waitUntil("forced logout", () -> !VerifyRepository.getInstance().initialized
				&& SelfInfoProxy.getInstance().token == null);
		assertNull(report.userId);
	}

	@Test
	public void agentScreenShowsRatiosFromServer() {
		// A new user is not an agent, so the screen shows the no-ratio text, shows the service
		// button and hides invite. The service button opens the FAQ page by URL, which started()
		// returns as the intent's data string.
		long id = user("ann");
		ActivityController<AgentActivity> controller = Robolectric.buildActivity(AgentActivity.class).setup();
		AgentActivity a = controller.get();
		waitUntil("no ratio", () -> text(a, R.id.tv_rebate_ratio).equals(a.getString(R.string.app_agent_rebate_ratio_none)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.ibtn_service).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.ibtn_invite).getVisibility());
		started();
		click(a, R.id.ibtn_service);
		assertEquals(server.url() + "web/faq.html", started());

		// After the server marks the user as an agent, a pause and resume makes the screen show
		// the server's first and renewal ratios, 30% and 20%. It also swaps the service button for
		// invite.
		server.setAgent(id, true);
		controller.pause().resume();
		waitUntil("ratios", () -> text(a, R.id.tv_rebate_ratio_first).equals("30%"));
		assertEquals("20%", text(a, R.id.tv_rebate_ratio_renewal));
		assertEquals(View.VISIBLE, a.findViewById(R.id.grp_rebate_ratio_double).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ibtn_invite).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.ibtn_service).getVisibility());
		click(a, R.id.tv_rebate_detail);
		assertEquals(RebateDetailActivity.class.getName(), started());
	}

	@Test
	public void balanceLogPagesUntilShortPage() {
		long id = user("ben");
		// The 24 credits plus one debit make 25 logs. The first page holds 20; the second holds
		// the remaining 5, and since 5 is short of a page, loading stops. The list is newest
		// first, so "spent" sits at position 0 and "log 1" at position 24.
		for (int i = 1; i <= 24; i++) {
			server.addBalance(id, i, "log " + i);
		}
		server.addBalance(id, -3, "spent");
		BalanceDetailActivity a = Robolectric.buildActivity(BalanceDetailActivity.class).setup().get();
		waitTicking("first page", () -> a.adapter.getItemCount() == 20);
		View row = a.recyclerView.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("spent", ((TextView) row.findViewById(R.id.tv_desc)).getText().toString());
		TextView amount = row.findViewById(R.id.tv_amount);
		// A debit is shown with its minus sign, two decimals and a fixed colour, compared as an
		// ARGB int.
		assertEquals("-3.00", amount.getText().toString());
		assertEquals(0xFFFF3415, amount.getCurrentTextColor());
		// autoLoadMore returns true when it starts fetching the next page.
		assertTrue(a.refreshLayout.autoLoadMore());
		waitTicking("second page", () -> a.adapter.getItemCount() == 25);
		assertEquals("log 1", ((com.calvenia.datacenter.http.modules.base.user.account.beans.LogsBean.LogBean)
				a.adapter.getItem(24)).getDesc());
		// Waits for the load-more animation to finish; only then does the false result show that
		// no further load was started.
		waitTicking("idle", () -> !a.refreshLayout.getState().isOpening);
		assertFalse("no more data after a short page", a.refreshLayout.autoLoadMore());
	}

	@Test
	public void changePasswordChecksInputAndServerAnswer() {
		user("cat");
		ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		EditText old = a.findViewById(R.id.et_password_old);
		EditText neu = a.findViewById(R.id.et_password_new);
		View confirm = a.findViewById(R.id.btn_confirm);
		// Confirm stays disabled until both fields have text. A three-character new password
		// enables it, but the new-password prompt rejects it locally, and the unchanged server
		// call count proves no request was sent.
		assertFalse(confirm.isEnabled());
		old.setText("wrong11");
		assertFalse(confirm.isEnabled());
		neu.setText("abc");
		assertTrue(confirm.isEnabled());
		int calls = server.calls().size();
		click(a, R.id.btn_confirm);
		assertEquals(a.getString(R.string.app_change_password_password_new_prompt), ShadowToast.getTextOfLatestToast());
		assertEquals(calls, server.calls().size());

		// With a valid new password but the wrong old one, the request reaches the server, its
		// message is toasted as given, and the screen stays open. With secret1 the screen
		// finishes, and the new password then logs in.
		neu.setText("newpass1");
		click(a, R.id.btn_confirm);
		waitUntil("wrong old password", () -> "Wrong old password".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());

		old.setText("secret1");
		click(a, R.id.btn_confirm);
		waitUntil("finish", a::isFinishing);
		assertEquals(a.getString(R.string.app_change_password_success), ShadowToast.getTextOfLatestToast());
		assertFalse(login("cat", "newpass1") instanceof Throwable);
	}
}
