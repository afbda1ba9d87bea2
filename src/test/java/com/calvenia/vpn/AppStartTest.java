/*
 * Runs the app's start under Robolectric against the test API server. One test walks the splash
 * init through its dialogs to the main screen, printing and saving each screen, and checks that a
 * guest login was requested. The other starts with an unreachable first API server and checks that
 * the app pings the servers and settles on the live one.
 */
package com.calvenia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.calvenia.datacenter.http.HttpMethods;
import com.calvenia.vpn.manager.init.InitManager;
import com.calvenia.vpn.ui.SplashActivity;
import com.calvenia.vpn.ui.main.MainActivity;
import com.jsclient.glimmer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: SplashActivity runs the init tasks (privacy consent and statement accepted) and
 * opens the main screen. Prints what each screen shows and saves a PNG of it to target/screens.
 * With a dead first API server, the requests go to the live one.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {
	@Test
	public void startWalksInitToMainScreen() throws IOException {
		// setup runs the create, start and resume steps, so the splash init tasks are already
		// queued when the dialogs are walked.
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		show("splash", splash.get());
		Intent next = acceptDialogsUntilStarted(splash.get());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		waitUntil("home screen", () -> main.findViewById(R.id.fcv_home) != null);
		show("main", main);
		// The server records every request line, so this checks that the guest login request
		// really went out during the start.
		assertTrue(server.calls().stream().anyMatch(call -> call.contains("/api/user/passport/loginByGuestV2")));
	}

	@Test
	public void deadFirstApiServerIsPassedOver() throws IOException {
		// Binding to port 0 takes a free port, and closing it at once leaves an address where
		// nothing listens, so connections to it are refused.
		ServerSocket dead = new ServerSocket(0);
		dead.close();
		System.setProperty("calvenia.api_servers", "http://127.0.0.1:" + dead.getLocalPort() + "/," + server.url());
		// The InitManager singleton is cleared so that startApp runs the init again and reads the
		// new server list.
		InitManager.instance = null;
		startApp();
		// The property is set back to the live server alone, so nothing later in this JVM reads
		// the dead address.
		System.setProperty("calvenia.api_servers", server.url());
		assertTrue(server.calls().contains("GET /ping"));
		// The app's chosen apiServer must be the second entry, which shows that the dead first one
		// was passed over.
		assertEquals(server.url(), HttpMethods.getInstance().apiServer);
	}

	static void show(String name, Activity activity) throws IOException {
		View root = activity.getWindow().getDecorView();
		print(name, root);
		File dir = new File("target/screens");
		dir.mkdirs();
		// Android refuses to create a bitmap whose width or height is zero, so a root that has not
		// been laid out still gets a 1x1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
