/*
 * Lazily created singleton that turns navigation requests into activity starts or dialogs. Screen
 * openers build explicit intents and go through startActivity, which picks the best available
 * starter; web pages go through openBrowser and openUri as ACTION_VIEW intents; the bind and
 * exchange dialogs need an activity on top and do nothing without one.
 */
package com.calvenia.vpn.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.Utils;
import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.proxy.ApiConfigProxy;
import com.calvenia.datacenter.proxy.ServerConfigProxy;
import com.calvenia.vpn.ui.AccountActivity;
import com.calvenia.vpn.ui.MessageActivity;
import com.calvenia.vpn.ui.RegisterActivity;
import com.calvenia.vpn.ui.SettingActivity;
import com.calvenia.vpn.ui.dialog.BindDialog;
import com.calvenia.vpn.ui.dialog.ExchangeDialog;
import com.calvenia.vpn.ui.invite.InviteActivity;
import com.calvenia.vpn.ui.login.LoginActivity;
import com.calvenia.vpn.ui.order.OrderActivity;
import com.calvenia.vpn.ui.shop.ShopActivity;

/**
 * Opens the app's screens, and web pages in the browser.
 */
public class RouterImpl {
	public static RouterImpl instance;

	/**
	 * synchronized so concurrent first calls cannot create two instances.
	 */
	public static synchronized RouterImpl getInstance() {
		if (instance == null) {
			instance = new RouterImpl();
		}
		return instance;
	}

	/**
	 * Starts intent through launcher when there is one (the caller wants the result), else from
	 * activity, else from the screen on top.
	 */
	public void startActivity(Activity activity, Intent intent, ActivityResultLauncher<Intent> launcher) {
		if (launcher != null) {
			launcher.launch(intent);
			return;
		}
		Context context = activity != null ? activity : ActivityUtils.getTopActivity();
		// With no activity to start from, the application context is used, and Android requires
		// FLAG_ACTIVITY_NEW_TASK for starts from a non-activity context.
		if (context == null) {
			context = Utils.getApp();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	private void open(Class<? extends Activity> screen) {
		// The intent is built with the application context but launched from the top activity when
		// there is one, so it joins that task.
		startActivity(null, new Intent(Utils.getApp(), screen), null);
	}

	public void openAccountPage() {
		open(AccountActivity.class);
	}

	public void openBindAccount() {
		Activity top = ActivityUtils.getTopActivity();
		// Dialogs need an activity window, so without a top activity the request is dropped.
		if (top != null) {
			new BindDialog(top).show();
		}
	}

	public void openExchange() {
		Activity top = ActivityUtils.getTopActivity();
		if (top != null) {
			new ExchangeDialog(top).show();
		}
	}

	public void openMessages() {
		open(MessageActivity.class);
	}

	public void openOrders() {
		open(OrderActivity.class);
	}

	public void openSettings() {
		open(SettingActivity.class);
	}

	public void openInvite() {
		open(InviteActivity.class);
	}

	/**
	 * The shop, the VIP purchase and the subscription all open the shop's plan list.
	 */
	public void openShop() {
		open(ShopActivity.class);
	}

	public void openVip(boolean fromActivity) {
		open(ShopActivity.class);
	}

	public void openSubscribe() {
		open(ShopActivity.class);
	}

	/**
	 * Customer service and feedback go through the help page of the api config, or the official
	 * website of the server config when the api config is not loaded.
	 */
	public void openCustomerService() {
		ConfigBean config = ApiConfigProxy.getInstance().config;
		// The api config wins when loaded; the server config is read only in the fallback.
		if (config != null) {
			openBrowser(config.getCommon_problem_url());
		} else {
			openBrowser(ServerConfigProxy.getInstance().serverConfig.getData().getOfficialWebsite());
		}
	}

	public void openFeedback() {
		openCustomerService();
	}

	/**
	 * Started from the fragment, so caller must be attached: requireContext throws otherwise.
	 */
	public void openLogin(Fragment caller) {
		caller.startActivity(new Intent(caller.requireContext(), LoginActivity.class));
	}

	/**
	 * Opens the register page, from caller when given.
	 */
	public void openRegister(Fragment caller) {
		// A null caller falls back to the top activity or the application context through open.
		if (caller != null) {
			caller.startActivity(new Intent(caller.requireContext(), RegisterActivity.class));
		} else {
			open(RegisterActivity.class);
		}
	}

	public void openBrowser(String url) {
		// Null or empty urls are ignored rather than starting an empty ACTION_VIEW.
		if (!TextUtils.isEmpty(url)) {
			openUri(Uri.parse(url));
		}
	}

	/**
	 * Web pages open in the browser; title names the page for an in-app view, which this app
	 * does not have.
	 */
	public void openWebView(String url, String title) {
		openBrowser(url);
	}

	public void openUri(Uri uri) {
		// Implicit intent: the system picks an app that handles the uri, typically the browser for
		// web links.
		startActivity(null, new Intent(Intent.ACTION_VIEW, uri), null);
	}
}
