/*
 * Shared set-up for the app tests. Before the class, the test API server starts on a free port and
 * the app's server-address properties point at it; after the class it stops. startApp,
 * acceptDialogsUntilStarted and waitUntil walk the real splash flow by pumping the main looper
 * while network answers come in on other threads. print and collect dump the visible text of a
 * view tree to standard output.
 */
package com.calvenia.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvenia.datacenter.repository.VerifyRepository;
import com.calvenia.stubs.ApiServer;
import com.calvenia.vpn.ui.SplashActivity;
import com.calvenia.vpn.ui.main.MainActivity;
import com.jsclient.glimmer.R;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Runs the app under Robolectric against the stand-in API server on 127.0.0.1, which the app's
 * server-address settings point at. Each test class runs in a JVM of its own (surefire
 * reuseForks=false), so the app's singletons start fresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static ApiServer server;

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the system pick a free port, so test classes never clash over a fixed port.
		server = ApiServer.start(0);
		System.setProperty("calvenia.server_config_urls", server.serverConfigUrl());
		System.setProperty("calvenia.api_servers", server.url());
	}

	/**
	 * Google sign-in goes to the stand-in Play services provider, as on a device without the
	 * framework credential service.
	 */
	@Before
	public void useCredentialProvider() {
		// This runs before every test, so each test starts with the credential service reported as
		// unavailable.
		ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Starts the app as its launcher does and walks the init (consent and statement accepted) to
	 * the main screen, as a guest.
	 */
	protected static MainActivity startApp() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, acceptDialogsUntilStarted(splash)).setup().get();
		waitUntil("guest login", () -> VerifyRepository.getInstance().initialized);
		return main;
	}

	/**
	 * Confirms each dialog an init task shows, until the splash screen starts the next one.
	 */
	protected static Intent acceptDialogsUntilStarted(Activity splash) {
		// Single-element arrays act as holders that the lambda can change, since locals captured
		// by a lambda must stay effectively final.
		Intent[] started = new Intent[1];
		int[] shown = {0};
		waitUntil("init to finish", () -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				print("dialog " + (++shown[0]), dialog.getWindow().getDecorView());
				// Each poll confirms whatever dialog is showing at that moment, so dialogs that
				// init shows one after another are accepted in turn.
				dialog.findViewById(R.id.btn_confirm).performClick();
			}
			// Robolectric's getNextStartedActivity removes the intent it returns, so the intent is
			// kept here and returned instead of being read a second time.
			started[0] = shadowOf(splash).getNextStartedActivity();
			return started[0] != null;
		});
		return started[0];
	}

	/**
	 * Runs the main looper until condition holds (network answers arrive on other threads), or
	 * fails after ten seconds.
	 */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10_000;
		while (true) {
			// Running the main looper until idle delivers any results that other threads have
			// posted back to it, before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is checked after the condition, so a condition that becomes true at the
			// last poll still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static void print(String name, View root) {
		StringBuilder text = new StringBuilder();
		collect(root, text);
		System.out.println("== " + name + ":" + text);
	}

	private static void collect(View view, StringBuilder text) {
		// Views that are GONE or INVISIBLE are skipped along with their whole subtree, so only
		// text a user could see is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
