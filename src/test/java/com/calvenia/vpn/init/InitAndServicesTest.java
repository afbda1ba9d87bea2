/*
 * Covers init's config-retry dialog and the shared services beneath HTTP requests: crash
 * reporting, error toasts, request headers, mapping server failures to ApiException, and the daily
 * popup-notice rule. Tests point the API at the base class's test server through the
 * calvenia.api_servers system property and call singletons such as InitManager, DataCenter and
 * NoticesManager directly. The helpers at the end run HttpBuilder requests synchronously with
 * blockingGet and unwrap the ApiException carried by each failure.
 */
package com.calvenia.vpn.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.blankj.utilcode.util.Utils;
import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.ICrashReport;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.common.services.HttpHeaderImpl;
import com.calvenia.datacenter.DataCenter;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.exceptions.ApiException;
import com.calvenia.datacenter.http.modules.base.beans.NotRegisterBean;
import com.calvenia.datacenter.http.modules.base.hall.beans.NoticesBean;
import com.calvenia.datacenter.manager.notice.NoticesManager;
import com.calvenia.datacenter.proxy.SelfInfoProxy;
import com.calvenia.vpn.AppTestBase;
import com.calvenia.vpn.manager.init.InitManager;
import com.calvenia.vpn.manager.init.tasks.CheckConfigTask;
import com.calvenia.vpn.ui.SplashActivity;
import com.calvenia.vpn.ui.main.MainActivity;
import com.google.gson.Gson;
import com.jsclient.glimmer.R;

import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Init retry path, and the common services and rules under the requests. */
public class InitAndServicesTest extends AppTestBase {
	@Test
	public void configErrorRetriesUntilInitFinishes() {
		// The down/ path makes the config request fail, so the CheckConfigTask at index 5 of
		// InitManager's task list shows its error dialog.
		System.setProperty("calvenia.api_servers", server.url() + "down/");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		CheckConfigTask task = (CheckConfigTask) InitManager.getInstance().tasks.get(5);
		for (int retry = 1; retry <= 2; retry++) {
			waitUntil("config error dialog", () -> {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// Any other dialog shown along the way is confirmed, so only the task's own error
				// dialog ends the wait.
				if (dialog != null && dialog.isShowing() && dialog != task.errorDialog) {
					dialog.findViewById(R.id.btn_confirm).performClick();
				}
				return task.errorDialog != null && task.errorDialog.isShowing();
			});
			// retryCount grows by one per failure, and cancel is offered only from the second
			// failure on. Before the second confirm, the real server URL is restored, so that
			// retry succeeds and the splash screen opens MainActivity.
			assertEquals(retry, task.retryCount);
			assertEquals(retry > 1 ? View.VISIBLE : View.GONE, task.errorDialog.findViewById(R.id.btn_cancel).getVisibility());
			if (retry == 2) {
				System.setProperty("calvenia.api_servers", server.url());
			}
			task.errorDialog.findViewById(R.id.btn_confirm).performClick();
		}
		Intent[] next = new Intent[1];
		waitUntil("main screen", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(InitManager.getInstance().finished);
		assertTrue(server.calls().contains("POST /api/base/config") || server.calls().contains("GET /api/base/config"));
	}

	@Test
	public void crashReportLogsUserIdAndData() {
		ICrashReport report = CentralHub.getService(ICrashReport.class);
		report.setUserId("42");
		report.putUserData("plan", "vip");
		report.reportException(new IllegalStateException("boom"));
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("com.calvenia.common.services.CrashReportImpl").get(0);
		// The log line names the user id and the user data map, and the reported exception is
		// attached as the log item's throwable.
		assertEquals("userID: 42, userData: {plan=vip}, throwable:", item.msg);
		assertEquals("boom", item.throwable.getMessage());
	}

	@Test
	public void toastSkipsSilentCodesAndFallsBackToClassName() {
		IToast toast = CentralHub.getService(IToast.class);
		// Per the assertions, codes 100 and 101 show no toast, while 103 shows the server's
		// message. A non-API exception shows the common_failed string followed by its class name.
		toast.showError(new ApiException("token", 100, null));
		toast.showError(new ApiException("expired", 101, null));
		waitUntil("idle", () -> true);
		assertNull(ShadowToast.getLatestToast());
		toast.showError(new ApiException("Wrong code", 103, null));
		assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
		toast.showError(new IOException());
		assertEquals(Utils.getApp().getString(R.string.common_failed) + "java.io.IOException", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void headersReachTheServer() {
		// The ANDROID_ID set here comes back as the oaid header once header.state reaches 2, and
		// machinecode must also be present.
		Settings.Secure.putString(Utils.getApp().getContentResolver(), Settings.Secure.ANDROID_ID, "oaid-1");
		HttpHeaderImpl header = new HttpHeaderImpl();
		waitUntil("headers", () -> header.state == 2);
		assertEquals("oaid-1", DataCenter.getInstance().headers.get("oaid"));
		assertNotNull(DataCenter.getInstance().headers.get("machinecode"));
		Boolean[] ready = new Boolean[1];
		header.createHeaderSingle().subscribe(value -> ready[0] = value);
		waitUntil("ready", () -> ready[0] != null);
		// the guest login is keyed by machinecode: two logins give the same user
		Object first = userIdOf(login());
		assertEquals(first, userIdOf(login()));
	}

	@Test
	public void serverErrorCodesBecomeApiExceptions() {
		SelfInfoProxy.getInstance().token = null;
		// Without a token, user/info fails with code 100. An unknown path gives code 1 and a "Not
		// found" message.
		assertEquals(100, error(new HttpBuilder("/api/user/info")).code);
		ApiException missing = error(new HttpBuilder("/api/none"));
		assertEquals(1, missing.code);
		assertEquals("Not found: /api/none", missing.getMessage());
		HttpBuilder google = new HttpBuilder("/api/user/passport/loginByGoogle");
		google.body = new Gson().fromJson("{\"payload\":\"x\"}", Map.class);
		// A Google login for an unknown payload fails with 107 and carries a NotRegisterBean whose
		// token is set.
		ApiException notRegistered = error(google);
		assertEquals(107, notRegistered.code);
		assertNotNull(((NotRegisterBean) notRegistered.data).getToken());
		// A YAML rule file cannot be parsed as the expected response, so it maps to the
		// parse-error code. A connection to port 1 on the loopback address maps to the I/O-error
		// code.
		assertEquals(ApiException.CODE_PARSE_ERROR, error(new HttpBuilder(server.url() + "rules/in.yaml")).code);
		assertEquals(ApiException.CODE_IO_ERROR, error(new HttpBuilder("http://127.0.0.1:1/api/x")).code);
	}

	@Test
	public void popupNoticeShowsOncePerDayAndAgainWhenChanged() {
		NoticesManager manager = NoticesManager.getInstance();
		// A first popup is not in its show period until it is recorded as shown. Reloading the
		// same content keeps that record; changed content starts a new period. A shown changed
		// notice keeps its record even after lastNotices is cleared and the list is loaded again.
		manager.updateNotices(notices("Hello"));
		NoticesBean.NoticeBean notice = manager.lastNotices.getNotices().get(0);
		assertTrue(!manager.isInShowPeriod(notice));
		manager.recordPopupShown(notice);
		assertTrue(manager.isInShowPeriod(notice));
		manager.updateNotices(notices("Hello"));
		assertTrue(manager.isInShowPeriod(notice));
		manager.updateNotices(notices("Changed"));
		assertTrue(!manager.isInShowPeriod(manager.lastNotices.getNotices().get(0)));
		// once shown, the changed notice keeps its day on a later load of the same list
		manager.recordPopupShown(manager.lastNotices.getNotices().get(0));
		manager.lastNotices = null;
		manager.updateNotices(notices("Changed"));
		assertTrue(manager.isInShowPeriod(manager.lastNotices.getNotices().get(0)));
	}

	private static NoticesBean notices(String content) {
		return new Gson().fromJson("{\"notices\":[{\"id\":7,\"popup\":true,\"title\":\"T\",\"content\":\"" + content + "\"}]}", NoticesBean.class);
	}

	private static Map login() {
		return new HttpBuilder("/api/user/passport/loginByGuestV2").post(Map.class).blockingGet();
	}

	/**
	 * Sets the token on the shared SelfInfoProxy, so requests made after this call carry it as
	 * well.
	 */
	private static Object userIdOf(Map token) {
		SelfInfoProxy.getInstance().token = (String) token.get("token");
		return new HttpBuilder("/api/user/info").get(Map.class).blockingGet().get("user_id");
	}

	private static ApiException error(HttpBuilder builder) {
		try {
			builder.post(Map.class).blockingGet();
		} catch (RuntimeException e) {
			// The ApiException is taken from the cause of the RuntimeException that blockingGet
			// throws. A request that succeeds fails the test.
			return (ApiException) e.getCause();
		}
		fail("no error from " + builder.url);
		return null;
	}
}
