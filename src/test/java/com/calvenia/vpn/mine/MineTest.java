/*
 * Tests the drawer fragment, and the screens reached from it, on one MainActivity kept in a static
 * field. The app starts once, so later tests see state left by earlier ones, such as the bound
 * inviter. Drawer rows are clicked through tapRow. It opens the drawer, clicks the row, then steps
 * the main looper and the drawer's scroll until the drawer has closed and the row has either
 * started an activity or shown a dialog. The other tests change proxy configs or the installed
 * packages directly and drive SettingActivity and AboutActivity built on their own.
 */
package com.calvenia.vpn.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calvenia.centralhub.services.config.beans.ServerConfigBean;
import com.calvenia.datacenter.event.ServerConfigChangedEvent;
import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.proxy.ApiConfigProxy;
import com.calvenia.datacenter.proxy.SelfInfoProxy;
import com.calvenia.datacenter.proxy.ServerConfigProxy;
import com.calvenia.datacenter.repository.CommonRepository;
import com.calvenia.vpn.ui.AccessControlPackageActivity;
import com.calvenia.vpn.ui.dialog.AccessControlModeDialog;
import com.github.kr328.clash.service.model.AccessControlMode;
import com.github.kr328.clash.service.store.ServiceStore;
import com.google.gson.Gson;

import com.calvenia.datacenter.manager.MessageManager;
import com.calvenia.vpn.AppTestBase;
import com.calvenia.vpn.service.RouterImpl;
import com.calvenia.vpn.ui.AboutActivity;
import com.calvenia.vpn.ui.AccountActivity;
import com.calvenia.vpn.ui.invite.InviteActivity;
import com.calvenia.vpn.ui.MessageActivity;
import com.calvenia.vpn.ui.RegisterActivity;
import com.calvenia.vpn.ui.SettingActivity;
import com.calvenia.vpn.ui.TrafficActivity;
import com.calvenia.vpn.ui.shop.ShopActivity;
import com.calvenia.vpn.ui.dialog.BindDialog;
import com.calvenia.vpn.ui.dialog.ExchangeDialog;
import com.calvenia.vpn.ui.login.LoginActivity;
import com.calvenia.vpn.ui.main.MainActivity;
import com.calvenia.vpn.ui.main.MineFragment;
import com.calvenia.vpn.ui.order.OrderActivity;
import com.jsclient.glimmer.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The mine drawer: what each row opens, the unread dot, the exchange row and the guest rows.
 */
public class MineTest extends AppTestBase {
	/**
	 * The field is static, so startApp runs once for the class. mine is assigned in the drawer
	 * test, and the drawer helpers rely on it.
	 */
	private static MainActivity main;
	private MineFragment mine;

	@Before
	public void start() {
		if (main == null) {
			main = startApp();
		}
	}

	@Test
	public void drawerRowsCloseDrawerThenOpen() {
		mine = (MineFragment) main.getSupportFragmentManager().findFragmentById(R.id.fcv_mine);
		// The exchange row shows only once the config has loaded, so waiting for it also means the
		// guest rows are in place.
		waitUntil("exchange row", () -> mine.exchangeLayout.getVisibility() == View.VISIBLE);
		// As a guest, the user sees the register button, the login label and the account text.
		assertEquals(View.VISIBLE, mine.registerButton.getVisibility());
		assertEquals(main.getString(R.string.app_mine_login), mine.loginButton.getText().toString());
		assertEquals(View.VISIBLE, mine.accountText.getVisibility());

		assertOpens(R.id.cl_info, AccountActivity.class);
		assertOpens(R.id.ll_order, OrderActivity.class);
		assertOpens(R.id.ll_invite, InviteActivity.class);
		assertOpens(R.id.cl_msg, MessageActivity.class);
		assertOpens(R.id.cl_subscribe, ShopActivity.class);
		assertOpens(R.id.cl_setting, SettingActivity.class);
		assertOpens(R.id.btn_register, RegisterActivity.class);
		assertOpens(R.id.btn_login, LoginActivity.class);
		// Help and customer service both open the FAQ page through a view intent, so they are
		// checked by data string rather than by class.
		assertEquals(server.url() + "web/faq.html", click(R.id.cl_help).getDataString());
		assertEquals(server.url() + "web/faq.html", click(R.id.cl_service).getDataString());
		click(R.id.ll_bind);
		BindDialog bind = (BindDialog) ShadowDialog.getLatestDialog();
		long inviter = server.addUser("inviter", null, "secret1");
		// The code is the inviter's user id times 7919, written in upper-case base 36. The dialog
		// closing below shows it was accepted.
		bind.codeInput.setText(Long.toString(inviter * 7919L, 36).toUpperCase());
		bind.findViewById(R.id.btn_confirm).performClick();
		waitUntil("bound", () -> !bind.isShowing());
		// Once bound, the row shows a toast instead of opening a dialog, which the same-dialog
		// check below confirms.
		tapRow(R.id.ll_bind, () -> main.getString(R.string.app_mine_already_bound).equals(ShadowToast.getTextOfLatestToast()));
		assertSame(bind, ShadowDialog.getLatestDialog());
		click(R.id.cl_exchange);
		Dialog exchange = ShadowDialog.getLatestDialog();
		assertTrue(exchange instanceof ExchangeDialog);
		exchange.dismiss();

		assertEquals(View.GONE, mine.trafficLayout.getVisibility());
		// The traffic row is hidden for this user, so it is made visible to check its click.
		// Unlike the other rows, this click leaves the drawer open.
		mine.trafficLayout.setVisibility(View.VISIBLE);
		main.drawerLayout.openDrawer(GravityCompat.START, false);
		mine.trafficLayout.performClick();
		Intent traffic = shadowOf(main).getNextStartedActivity();
		assertEquals(TrafficActivity.class.getName(), traffic.getComponent().getClassName());
		assertTrue(main.drawerLayout.isDrawerOpen(GravityCompat.START));

		server.addMessage(10001, "hi", "there");
		// loadUnread is called directly, so the new message turns on the dot without waiting for a
		// periodic refresh.
		MessageManager.getInstance().loadUnread();
		waitUntil("unread dot", () -> mine.unreadDot.getVisibility() == View.VISIBLE);

		mine.accountText.performClick();
		assertEquals(main.getString(R.string.app_common_copied), ShadowToast.getTextOfLatestToast());
		// String.valueOf on both sides compares plain text, whatever types the account getter and
		// the clip item return.
		assertEquals(String.valueOf(SelfInfoProxy.getInstance().userInfo.getAccount()), String.valueOf(
				main.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText()));
	}

	@Test
	public void aboutShowsVersionAndOpensLinks() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The version line joins the package's version name with its version code in brackets.
		assertEquals("Version 1.0.0 (1)", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
		assertEquals(server.url() + "web/index.html", tap(about, R.id.cl_website).getDataString());
		assertEquals(server.url() + "web/agreement.html", tap(about, R.id.tv_agreement).getDataString());
		assertEquals(server.url() + "web/privacy.html", tap(about, R.id.tv_privacy).getDataString());

		ServerConfigProxy proxy = ServerConfigProxy.getInstance();
		ServerConfigBean config = proxy.serverConfig;
		// An empty data object removes the website, agreement and privacy links. The event updates
		// the open screen's website row, and a newly built screen checks the other two.
		proxy.serverConfig = new Gson().fromJson("{\"data\":{}}", ServerConfigBean.class);
		CommonRepository.getInstance().getEventBus().post(new ServerConfigChangedEvent(proxy.serverConfig));
		waitUntil("website row hidden", () -> about.findViewById(R.id.cl_website).getVisibility() == View.GONE);
		AboutActivity empty = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals(View.GONE, empty.findViewById(R.id.tv_agreement).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.tv_privacy).getVisibility());
		proxy.serverConfig = config;

		ConfigBean apiConfig = ApiConfigProxy.getInstance().config;
		// With no api config, openCustomerService falls back to the website url, as the assert
		// below shows.
		ApiConfigProxy.getInstance().config = null;
		RouterImpl.getInstance().openCustomerService();
		ApiConfigProxy.getInstance().config = apiConfig;
		assertEquals(server.url() + "web/index.html", shadowOf(about).getNextStartedActivity().getDataString());
	}

	@Test
	public void accessControlAppsAndModeAreStored() {
		// Only "Maps" has "map" in its label, and com.map.notes has it only in its package name.
		// Searching "MAP" and leaving one row therefore shows that the filter matches labels
		// ignoring case, not package names.
		for (String[] app : new String[][] {{"com.example.maps", "Maps"}, {"com.map.notes", "Notes"}, {"com.example.mail", "Mail"}}) {
			PackageInfo info = new PackageInfo();
			info.packageName = app[0];
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = app[0];
			info.applicationInfo.nonLocalizedLabel = app[1];
			shadowOf(main.getPackageManager()).installPackage(info);
		}
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Mail is stored beforehand, so the result must keep it alongside the newly picked app.
		new ServiceStore(setting).setAccessControlPackages(Collections.singleton("com.example.mail"));
		setting.findViewById(R.id.cl_access_control_package).performClick();
		// The picker is started for a result, so its intent comes from the for-result queue.
		Intent pick = shadowOf(setting).getNextStartedActivityForResult().intent;
		AccessControlPackageActivity apps = Robolectric.buildActivity(AccessControlPackageActivity.class, pick).setup().get();
		waitUntil("app list", () -> apps.adapter.getItemCount() >= 3);
		apps.searchInput.setText("MAP");
		waitUntil("filtered list", () -> {
			// Filtering runs through posted work, so each poll advances the looper until the
			// single row is laid out.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return apps.adapter.getItemCount() == 1 && apps.recyclerView.findViewHolderForAdapterPosition(0) != null;
		});
		// Tapping the only row, Maps, adds it to the selection that already holds Mail.
		apps.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
		apps.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(apps.isFinishing());
		Intent result = shadowOf(apps).getResultIntent();
		assertEquals(new HashSet<>(Arrays.asList("com.example.maps", "com.example.mail")),
				new HashSet<>(result.getStringArrayListExtra(AccessControlPackageActivity.EXTRA_PACKAGES)));
		// The picker's result is delivered to SettingActivity by hand, after which the store holds
		// both packages.
		shadowOf(setting).receiveResult(pick, Activity.RESULT_OK, result);
		assertEquals(new HashSet<>(Arrays.asList("com.example.maps", "com.example.mail")),
				new ServiceStore(setting).getAccessControlPackages());

		setting.findViewById(R.id.cl_access_control_mode).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AccessControlModeDialog);
		RecyclerView modes = dialog.findViewById(R.id.rv_content);
		waitUntil("modes", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return modes.findViewHolderForAdapterPosition(2) != null;
		});
		// Picking position 2 in the mode list stores DenySelected, closes the dialog and updates
		// the setting's label.
		modes.findViewHolderForAdapterPosition(2).itemView.performClick();
		assertFalse(dialog.isShowing());
		assertEquals(AccessControlMode.DenySelected, new ServiceStore(setting).getAccessControlMode());
		assertEquals(setting.getString(R.string.app_setting_access_control_mode_deny_selected_apps),
				setting.accessControlModeText.getText().toString());
	}

	/**
	 * Idling the looper runs any start the click handler posted, so the intent is queued before it
	 * is read.
	 */
	private static Intent tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	private void assertOpens(int id, Class<? extends Activity> screen) {
		assertEquals(screen.getName(), click(id).getComponent().getClassName());
	}

	/**
	 * The latest dialog is remembered first, so a row that opens a dialog instead of an activity
	 * is also detected. In that case the returned intent is null.
	 */
	private Intent click(int id) {
		Dialog before = ShadowDialog.getLatestDialog();
		Intent[] next = new Intent[1];
		tapRow(id, () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null || ShadowDialog.getLatestDialog() != before);
		return next[0];
	}

	/** Opens the drawer, taps the row and waits until the drawer has closed and the row acted. */
	private void tapRow(int id, BooleanSupplier acted) {
		// Opening without animation makes the drawer count as open at once.
		main.drawerLayout.openDrawer(GravityCompat.START, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		mine.getView().findViewById(id).performClick();
		waitUntil("row " + main.getResources().getResourceEntryName(id), () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// computeScroll steps the drawer's settling on each poll, so its close completes as
			// looper time moves on.
			main.drawerLayout.computeScroll();
			return acted.getAsBoolean();
		});
		// Every row is expected to have closed the drawer by the time it has acted.
		assertFalse(main.drawerLayout.isDrawerOpen(GravityCompat.START));
	}
}
