/*
 * Drives two init flows with Robolectric and the shared server from AppTestBase: the upgrade
 * dialog that SplashActivity shows when the server reports a newer version, and the IDownloader
 * service with its stored records. Init and downloads finish asynchronously, so both tests poll
 * with waitUntil. The helpers turn callbacks and dialogs into plain return values. The download
 * test counts the server's recorded GETs to tell a reused record from a fresh fetch.
 */
package com.calvenia.vpn.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IDownloader;
import com.calvenia.datacenter.services.download.db.entity.TRecord;
import com.calvenia.vpn.AppTestBase;
import com.calvenia.vpn.manager.init.InitManager;
import com.calvenia.vpn.ui.SplashActivity;
import com.calvenia.vpn.ui.dialog.AppUpgradeDialog;
import com.calvenia.vpn.ui.main.MainActivity;
import com.jsclient.glimmer.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The upgrade prompt during init, and the downloader with its record reuse. */
public class UpgradeAndDownloadTest extends AppTestBase {
	@Test
	public void upgradeDialogHoldsInitUnlessSkipped() {
		// With the last argument true, the upgrade is forced. The cancel link is hidden and
		// confirm only opens the website, so the dialog stays up and init never finishes.
		server.setLatestVersion(99999, "9.9.9", true);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AppUpgradeDialog forced = waitForUpgradeDialog(null);
		assertEquals(View.GONE, forced.findViewById(R.id.tv_cancel).getVisibility());
		forced.findViewById(R.id.btn_confirm).performClick();
		Intent browser = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(server.url() + "web/index.html", browser.getDataString());
		assertTrue(forced.isShowing());
		assertFalse(InitManager.getInstance().finished);

		server.setLatestVersion(99999, "9.9.9", false);
		// Clearing the singleton makes the second splash run init again instead of reusing the
		// first run's manager.
		InitManager.instance = null;
		SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The forced dialog is still showing, so it is passed in to keep the wait from matching it
		// again.
		AppUpgradeDialog optional = waitForUpgradeDialog(forced);
		optional.findViewById(R.id.tv_cancel).performClick();
		assertFalse(optional.isShowing());
		Intent[] next = new Intent[1];
		// The array carries the intent out of the lambda. getNextStartedActivity removes each
		// intent it returns, so the intent must be kept on the poll where it first appears.
		waitUntil("main screen", () -> (next[0] = shadowOf(second).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
	}

	@Test
	public void downloadStoresFileAndReusesRecord() throws Exception {
		IDownloader downloader = CentralHub.getService(IDownloader.class);
		String url = server.url() + "rules/in.yaml";
		// Every call that should succeed passes the same type value 4. The later call with 1
		// against the same url is the mismatched-type case.
		Object first = download(downloader, url, 4);
		assertEquals("# in.yaml\n", new String(Files.readAllBytes(new File((String) first).toPath())));
		assertEquals(first, downloader.getLocalPath(url));
		TRecord record = downloader.queryRecord(url).blockingGet();
		assertEquals("in.yaml", record.getName());
		assertEquals(first, download(downloader, url, 4));
		// Only one GET after two downloads shows that the second download was answered from the
		// record.
		assertEquals(1, fetches(url));
		// a record of another content type is refused; a record whose file is gone is fetched again
		assertEquals(0, ((com.calvenia.datacenter.http.exceptions.ApiException) download(downloader, url, 1)).code);
		new File((String) first).delete();
		// The same path comes back, but the GET count rises to 2, so the missing file was fetched
		// again into the recorded location.
		assertEquals(first, download(downloader, url, 4));
		assertEquals(2, fetches(url));
		// a record found by name whose file is gone is not reported either
		new File((String) first).delete();
		// Every download passes the name "in.yaml", so this new url meets the record whose file
		// was just deleted and must still end with a file of its own.
		Object other = download(downloader, server.url() + "rules/other.yaml", 4);
		assertTrue(new File((String) other).exists());
		assertNull(downloader.getLocalPath(server.url() + "rules/none.yaml"));
	}

	private static AppUpgradeDialog waitForUpgradeDialog(Dialog previous) {
		waitUntil("upgrade dialog", () -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Any other dialog showing before the upgrade prompt is confirmed so that it does not
			// block the wait.
			if (dialog != null && dialog.isShowing() && !(dialog instanceof AppUpgradeDialog)) {
				dialog.findViewById(R.id.btn_confirm).performClick();
			}
			return dialog instanceof AppUpgradeDialog && dialog != previous && dialog.isShowing();
		});
		// The dialog the wait matched is still the latest one, because nothing runs between the
		// wait and this read.
		return (AppUpgradeDialog) ShadowDialog.getLatestDialog();
	}

	private static Object download(IDownloader downloader, String url, int type) {
		// The slot holds either the full path string or the Throwable, and callers cast by the
		// outcome they expect. The wait ends only once one of the callbacks has filled it.
		Object[] result = new Object[1];
		downloader.enqueue(url, "in.yaml", type, null, new IDownloader.CompletionListener() {
			@Override
			public void onComplete(IDownloader d, String fullPath) {
				result[0] = fullPath;
			}

			@Override
			public void onError(IDownloader d, Throwable e) {
				result[0] = e;
			}
		});
		waitUntil("download", () -> result[0] != null);
		return result[0];
	}

	private static long fetches(String url) {
		// Matches the exact method and path the server records, so requests for other.yaml are not
		// counted.
		return server.calls().stream().filter(call -> call.equals("GET /rules/in.yaml")).count();
	}
}
