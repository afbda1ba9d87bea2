/*
 * Exercises the main screen under Robolectric: VIP state and buy prompts, lottery dialogs, route
 * and proxy-mode choices, the server list, the banner and notice ticker, and connecting the Clash
 * core after VPN consent. Before each test the app is started and the VIP time label must have
 * text, so account info is loaded before any tap. tap() advances the main looper 600 ms before
 * clicking, which keeps consecutive taps from being dropped as throttled, and idles afterwards so
 * posted work runs. next() and dialog() then poll for the activity intent or showing dialog a tap
 * produced.
 */
package com.calvenia.vpn.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calvenia.datacenter.manager.notice.NoticesManager;
import com.calvenia.datacenter.manager.rule.download.GlobalRuleManager;
import com.calvenia.datacenter.manager.rule.download.InRuleManager;
import com.calvenia.datacenter.proxy.AppProxy;
import com.calvenia.datacenter.repository.VPNRepository;
import com.calvenia.uikit.view.IosLikeToggleButton;
import com.calvenia.vpn.AppTestBase;
import com.calvenia.vpn.ui.NotificationActivity;
import com.calvenia.vpn.manager.notice.NoticePlayer;
import com.calvenia.vpn.ui.common.CommonWhiteDialog;
import com.calvenia.vpn.ui.common.NoticeDialog;
import com.calvenia.vpn.ui.dialog.AppUpgradeDialog;
import com.calvenia.vpn.ui.dialog.LotteryCompletedDialog;
import com.calvenia.vpn.ui.dialog.LotteryNotDuringDialog;
import com.calvenia.vpn.ui.dialog.LotterySuccessDialog;
import com.calvenia.vpn.ui.dialog.ProxyModeDialog;
import com.calvenia.vpn.ui.invite.InviteActivity;
import com.calvenia.vpn.ui.login.LoginActivity;
import com.calvenia.vpn.ui.main.HomeFragment;
import com.calvenia.vpn.ui.main.MainActivity;
import com.calvenia.vpn.ui.serverlist.ServerListActivity;
import com.calvenia.vpn.ui.shop.ShopActivity;
import com.github.kr328.clash.service.ClashCore;
import com.jsclient.glimmer.R;
import com.youth.banner.Banner;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

public class HomeTest extends AppTestBase {
	private static MainActivity main;

	@Before
	public void start() {
		main = startApp();
		waitUntil("account", () -> text(R.id.tv_vip_time).length() > 0);
	}

	private static View view(int id) {
		return main.findViewById(id);
	}

	private static String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private static void tap(View view) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Requires the latest dialog to be both of the given type and showing. A dismissed dialog of
	 * that type, or a different dialog, does not end the wait.
	 */
	private static Dialog dialog(Class<?> type) {
		waitUntil(type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/**
	 * Popping an intent consumes it, so the array keeps the one the lambda popped instead of
	 * calling getNextStartedActivity a second time.
	 */
	private static Intent next(Activity activity) {
		Intent[] next = new Intent[1];
		waitUntil("next activity", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	private static void assertOpens(Class<?> screen, int id) {
		tap(view(id));
		assertEquals(screen.getName(), next(main).getComponent().getClassName());
	}

	@Test
	public void forcedUpgradeDuringUseShowsUpgradeDialog() {
		server.setLatestVersion(99999, "9.9.9", true);
		try {
			// Waits for the startup refresh to end, so the refresh tap starts a new one that sees
			// the forced version. A forced upgrade hides cancel, and its confirm opens the
			// website.
			waitUntil("first refresh", () -> !((HomeFragment) main.fragmentContainer.getFragment()).refreshing);
			tap(view(R.id.iv_vip_refresh));
			Dialog upgrade = dialog(AppUpgradeDialog.class);
			assertEquals(View.GONE, upgrade.findViewById(R.id.tv_cancel).getVisibility());
			tap(upgrade.findViewById(R.id.btn_confirm));
			assertEquals(server.url() + "web/index.html", next(main).getDataString());
		} finally {
			// Puts the server's version back even when an assertion fails, so later tests are not
			// met by the forced upgrade dialog.
			server.setLatestVersion(0, "1.0.0", false);
		}
	}

	@Test
	public void expiredGuestGetsBuyPromptAndButtonsOpenTheirScreens() {
		// An expired guest sees the expire text on a disabled label. Tapping connect shows the
		// expired prompt, whose confirm opens the shop, and the core is never started.
		assertEquals(main.getString(R.string.app_home_vip_time_expire), text(R.id.tv_vip_time));
		assertFalse(view(R.id.tv_vip_time).isEnabled());
		tap(view(R.id.fl_switch));
		dialog(CommonWhiteDialog.class);
		assertEquals(main.getString(R.string.app_home_connect_error_vip_expire), dialogText(R.id.tv_content));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm));
		assertEquals(ShopActivity.class.getName(), next(main).getComponent().getClassName());
		assertFalse(ClashCore.getInstance().isRunning());

		assertOpens(ShopActivity.class, R.id.iv_shop);
		// a second tap within the throttle interval is dropped
		view(R.id.iv_shop).performClick();
		// Nothing was started, because the bare performClick above advanced no time after the
		// previous tap.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertOpens(ShopActivity.class, R.id.btn_shop);
		assertOpens(InviteActivity.class, R.id.iv_invite);
		assertOpens(LoginActivity.class, R.id.tv_vip_login);
		tap(view(R.id.tv_website));
		Intent web = next(main);
		assertEquals(server.url() + "web/index.html", web.getDataString());
		tap(view(R.id.iv_menu));
		// Each poll advances 50 ms and draws the whole window into a 1080x1920 bitmap before
		// asking whether the start drawer is open.
		Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		waitUntil("drawer open", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			main.getWindow().getDecorView().draw(new Canvas(screen));
			return main.drawerLayout.isDrawerOpen(GravityCompat.START);
		});
	}

	@Test
	public void lotteryGivesVipThenConnectAsksConsentAndDisconnects() {
		// The first draw shows "1 VIP day" and enables the VIP label. A second draw shows the
		// completed dialog. Once the server stops the lottery, a draw shows the not-during dialog
		// instead.
		waitUntil("lottery entry", () -> view(R.id.lav_lottery).getVisibility() == View.VISIBLE);
		tap(view(R.id.lav_lottery));
		dialog(LotterySuccessDialog.class);
		assertEquals("1 VIP day", dialogText(R.id.tv_prize));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm));
		waitUntil("vip after the draw", () -> view(R.id.tv_vip_time).isEnabled());
		tap(view(R.id.lav_lottery));
		dialog(LotteryCompletedDialog.class);
		ShadowDialog.getLatestDialog().dismiss();
		server.setLotteryRunning(false);
		tap(view(R.id.lav_lottery));
		dialog(LotteryNotDuringDialog.class);
		ShadowDialog.getLatestDialog().dismiss();

		// Counts earlier user/info calls so the wait needs a new call made by the refresh tap. The
		// label must then hold a date and time shaped like 2024-01-31 12:00.
		int infoCalls = (int) server.calls().stream().filter(c -> c.endsWith("/api/user/info")).count();
		tap(view(R.id.iv_vip_refresh));
		waitUntil("refreshed vip", () -> server.calls().stream().filter(c -> c.endsWith("/api/user/info")).count() > infoCalls);
		assertTrue(text(R.id.tv_vip_time).matches(".*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d.*"));

		// the core runs with the rule file of the in route and global mode, and follows a change
		VPNRepository.setRoute(0);
		// Confirming the in route and picking global mode gives both rule managers a downloaded
		// file. Both paths must be set before connecting.
		tap(view(R.id.tv_route_in));
		tap(dialog(CommonWhiteDialog.class).findViewById(R.id.btn_confirm));
		tap(view(R.id.cl_mode));
		tap(dialog(ProxyModeDialog.class).findViewById(R.id.rb_global));
		waitUntil("rule files", () -> InRuleManager.instance.currentPath != null && GlobalRuleManager.instance.currentPath != null);
		Intent consent = new Intent("android.net.vpn.SETUP_VPN");
		// With this intent as VpnService's prepare result, connecting first asks for consent. A
		// cancelled answer leaves the core stopped and raises no toast.
		ShadowVpnService.setPrepareResult(consent);
		tap(view(R.id.fl_switch));
		Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(asked, Activity.RESULT_CANCELED, null);
		assertFalse(ClashCore.getInstance().isRunning());
		assertNull(ShadowToast.getLatestToast());
		tap(view(R.id.fl_switch));
		asked = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(consent.getAction(), asked.getAction());
		// A null prepare result means consent is already held, so the OK result below lets the
		// core start.
		ShadowVpnService.setPrepareResult(null);
		shadowOf(main).receiveResult(asked, Activity.RESULT_OK, null);
		waitUntil("connected", () -> text(R.id.tv_switch).equals(main.getString(R.string.app_home_disconnect)));
		// Connected in global mode, the core runs the global rule file. Switching to rule mode
		// while connected changes both the mode and the profile to the in-route file at once.
		ClashCore core = ClashCore.getInstance();
		assertTrue(core.isRunning());
		assertEquals("global", core.getMode());
		assertEquals(GlobalRuleManager.instance.currentPath, core.getProfile());
		tap(view(R.id.cl_mode));
		tap(dialog(ProxyModeDialog.class).findViewById(R.id.rb_rule));
		assertEquals("rule", core.getMode());
		assertEquals(InRuleManager.instance.currentPath, core.getProfile());
		tap(view(R.id.fl_switch));
		waitUntil("disconnected", () -> text(R.id.tv_switch).equals(main.getString(R.string.app_home_connect)));
		assertFalse(ClashCore.getInstance().isRunning());
	}

	@Test
	public void routeModeAndServerChoices() {
		// The route starts at 0. Confirming the in-route dialog sets it to 1 and checks the
		// toggle; cancelling the out-route dialog leaves both as they were.
		assertEquals(View.VISIBLE, view(R.id.grp_route).getVisibility());
		assertEquals(0, VPNRepository.getRoute());
		tap(view(R.id.tv_route_in));
		dialog(CommonWhiteDialog.class);
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm));
		assertEquals(1, VPNRepository.getRoute());
		assertTrue(((IosLikeToggleButton) view(R.id.tb_route)).checked);
		tap(view(R.id.tv_route_out));
		dialog(CommonWhiteDialog.class);
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel));
		assertEquals(1, VPNRepository.getRoute());
		assertTrue(((IosLikeToggleButton) view(R.id.tb_route)).checked);

		tap(view(R.id.cl_mode));
		dialog(ProxyModeDialog.class);
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.rb_global));
		// The chosen mode is stored as vpnMode2 in AppProxy's app info, and the mode label follows
		// it.
		assertEquals("global", AppProxy.getInstance().appInfo.getVpnMode2());
		assertEquals(main.getString(R.string.app_home_mode_global), text(R.id.tv_mode));

		tap(view(R.id.ll_server));
		Intent list = next(main);
		assertEquals(ServerListActivity.class.getName(), list.getComponent().getClassName());
		// The list is built from the captured intent. Its RecyclerView is measured and laid out by
		// hand so a holder exists at position 2.
		ServerListActivity servers = Robolectric.buildActivity(ServerListActivity.class, list).setup().get();
		RecyclerView rv = servers.findViewById(R.id.rv_content);
		waitUntil("server list", () -> rv.getAdapter().getItemCount() == 5);
		rv.measure(0, 0);
		rv.layout(0, 0, 1000, 2000);
		tap(rv.findViewHolderForAdapterPosition(2).itemView);
		// Row 2, "Singapore 01", becomes the home label, selects "sg-01" in the core's PROXY group
		// and finishes the list.
		waitUntil("server chosen", () -> text(R.id.tv_server).equals("Singapore 01"));
		assertEquals("sg-01", ClashCore.getInstance().getSelected("PROXY"));
		assertTrue(servers.isFinishing());
	}

	@Test
	public void bannerTapsAndNoticeTicker() {
		waitUntil("banner", () -> view(R.id.banner).getVisibility() == View.VISIBLE);
		Banner banner = (Banner) view(R.id.banner);
		// ViewPager2's first child is its inner RecyclerView, which gives access to each page's
		// view holder.
		RecyclerView pages = (RecyclerView) banner.getViewPager2().getChildAt(0);
		waitUntil("banner page", () -> pages.findViewHolderForAdapterPosition(banner.getCurrentItem()) != null);
		tap(pages.findViewHolderForAdapterPosition(banner.getCurrentItem()).itemView);
		assertEquals(InviteActivity.class.getName(), next(main).getComponent().getClassName());
		// Jumps to the next page without animation. Each poll measures and lays out the window at
		// 1080x1920 so the new page gets a holder.
		banner.setCurrentItem(banner.getCurrentItem() + 1, false);
		waitUntil("second page", () -> {
			main.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			main.getWindow().getDecorView().layout(0, 0, 1080, 1920);
			return pages.findViewHolderForAdapterPosition(banner.getCurrentItem()) != null;
		});
		// This page first fetches h5 credentials and then opens the activity web page with a token
		// query.
		tap(pages.findViewHolderForAdapterPosition(banner.getCurrentItem()).itemView);
		Intent page = next(main);
		assertTrue(server.calls().stream().anyMatch(c -> c.endsWith("/api/user/passport/h5/credentials")));
		assertTrue(page.getDataString().startsWith(server.url() + "web/activity.html?token="));

		// The ticker shows "Welcome". Tapping it opens NotificationActivity with the notice in the
		// "notification" extra.
		waitUntil("notice", () -> text(R.id.np_notice).equals("Welcome"));
		tap(view(R.id.np_notice));
		Intent notice = next(main);
		assertEquals(NotificationActivity.class.getName(), notice.getComponent().getClassName());
		assertNotNull(notice.getParcelableExtra("notification"));

		// a popup notice pops up once a server day
		server.setPopupNotice("Maintenance");
		// Loading notices after the server sets a popup shows a NoticeDialog titled "Maintenance".
		// Feeding the same list to the ticker after confirming raises no new dialog, so the latest
		// dialog stays the dismissed popup.
		NoticesManager.getInstance().loadNotices();
		Dialog popup = dialog(NoticeDialog.class);
		assertEquals("Maintenance", dialogText(R.id.tv_title));
		tap(popup.findViewById(R.id.btn_confirm));
		assertFalse(popup.isShowing());
		((NoticePlayer) view(R.id.np_notice)).updateNotices(NoticesManager.getInstance().lastNotices);
		assertTrue(ShadowDialog.getLatestDialog() == popup && !popup.isShowing());
	}
}
