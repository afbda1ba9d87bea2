/*
 * Starts the app fresh in each test and reaches the shop and invite screens by tapping the main
 * screen, reading values from list rows once the RecyclerView has laid them out. Server state is
 * set before startApp, so the screens load it on their first fetch. The invite test also saves the
 * poster through the content resolver, then switches to another user's token to bind the code it
 * showed.
 */
package com.calvenia.vpn.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.proxy.SelfInfoProxy;
import com.calvenia.vpn.AppTestBase;
import com.calvenia.vpn.ui.dialog.BindDialog;
import com.calvenia.vpn.ui.dialog.InviteActivityRuleDialog;
import com.calvenia.vpn.ui.invite.InviteActivity;
import com.calvenia.vpn.ui.main.MainActivity;
import com.calvenia.vpn.ui.shop.ShopActivity;
import com.jsclient.glimmer.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShopAndInviteTest extends AppTestBase {

	private static void tap(View view) {
		// Advances the looper before every tap, so work posted by the previous step has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		view.performClick();
	}

	/** Taps the view on the main screen (the drawer closes first) and starts the screen it opens. */
	private static <T extends Activity> T open(MainActivity main, int id, Class<T> screen) {
		tap(main.findViewById(id));
		Intent[] next = new Intent[1];
		waitUntil(screen.getSimpleName(), () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Steps the drawer's settling on each poll; when a drawer row is tapped, the drawer
			// closes first and the screen starts after that.
			main.drawerLayout.computeScroll();
			return (next[0] = shadowOf(main).getNextStartedActivity()) != null;
		});
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(screen, next[0]).setup().get();
	}

	/** Waits until the list shows count rows; returns the text of view id in row position. */
	private static String row(RecyclerView list, int count, int position, int id) {
		// Waiting for the exact count as well as the row avoids reading a row from a list that is
		// still filling.
		waitUntil("rows", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return list.getAdapter().getItemCount() == count && list.findViewHolderForAdapterPosition(position) != null;
		});
		View view = list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
		// A hidden view yields null, so a row without a description compares equal to null.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void shopListsPlansWithBuyVipActivityDesc() {
		// Only plan id 2 carries the activity text. It shows on the Quarterly row at position 1,
		// and the first row's description stays hidden.
		server.setBuyVipActivity(Collections.singletonMap(2L, "20% off this week"));
		MainActivity main = startApp();
		ShopActivity shop = open(main, R.id.iv_shop, ShopActivity.class);
		assertEquals("Quarterly", row(shop.recyclerView, 3, 1, R.id.tv_name));
		print("shop", shop.getWindow().getDecorView());
		assertEquals("24.99", row(shop.recyclerView, 3, 1, R.id.tv_price));
		assertEquals("90 days", row(shop.recyclerView, 3, 1, R.id.tv_days));
		assertEquals("20% off this week", row(shop.recyclerView, 3, 1, R.id.tv_desc));
		assertEquals(null, row(shop.recyclerView, 3, 0, R.id.tv_desc));
	}

	@Test
	public void inviteShowsOwnCodeActivityPlansAndSavesPoster() {
		// Two plan ids in the invite activity give two rows, and the first row is Yearly.
		server.setInviteActivity(Arrays.asList(3L, 1L));
		MainActivity main = startApp();
		// The invite row lives in the drawer, so the drawer is opened first for open() to find and
		// tap it.
		main.drawerLayout.openDrawer(GravityCompat.START, false);
		InviteActivity invite = open(main, R.id.ll_invite, InviteActivity.class);
		assertEquals("Yearly", row(invite.recyclerView, 2, 0, R.id.tv_name));
		print("invite", invite.getWindow().getDecorView());
		assertEquals(invite.getString(R.string.app_invite_activity_on), invite.activityText.getText().toString());
		String code = invite.codeText.getText().toString();
		assertEquals(SelfInfoProxy.getInstance().userInfo.getInvite_code(), code);
		tap(invite.findViewById(R.id.btn_copy));
		assertEquals(code, invite.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

		tap(invite.findViewById(R.id.tv_rule));
		assertTrue(ShadowDialog.getLatestDialog() instanceof InviteActivityRuleDialog);
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		tap(invite.findViewById(R.id.btn_save));
		waitUntil("poster saved", () -> invite.getString(R.string.app_invite_saved).equals(ShadowToast.getTextOfLatestToast()));
		// The first insert the content resolver recorded is the poster, saved as JPEG.
		ContentValues saved = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("image/jpeg", saved.getAsString(MediaStore.Images.Media.MIME_TYPE));

		// another user binds the shown code
		String guestToken = SelfInfoProxy.getInstance().token;
		// Logging in as bob replaces the proxy's token, so the bind request below is sent as bob
		// with the guest's code.
		server.addUser("bob", null, "pw");
		HttpBuilder login = new HttpBuilder("/api/user/passport/loginByAccount");
		login.params = new HashMap<>(Map.of("account", "bob", "password", "pw"));
		login.request(Map.class).subscribe(data -> SelfInfoProxy.getInstance().setToken((String) data.get("token")));
		// The token is set inside the subscription, so the wait ends once it differs from the
		// guest's.
		waitUntil("bob's token", () -> !guestToken.equals(SelfInfoProxy.getInstance().token));
		// The dialog is built directly on the invite screen rather than reached through the
		// drawer.
		BindDialog bind = new BindDialog(invite);
		bind.show();
		bind.codeInput.setText(code);
		tap(bind.findViewById(R.id.btn_confirm));
		waitUntil("bound", () -> invite.getString(R.string.app_bind_dialog_success).equals(ShadowToast.getTextOfLatestToast()));
	}
}
