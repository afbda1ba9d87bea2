package com.calvenia.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvenia.stubs.ApiServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		server = ApiServer.start(0);
		System.setProperty("calvenia.server_config_urls", server.serverConfigUrl());
		System.setProperty("calvenia.api_servers", server.url());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Runs the main looper until condition holds (network answers arrive on other threads), or
	 * fails after ten seconds.
	 */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10_000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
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
}
