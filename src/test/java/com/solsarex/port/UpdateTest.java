/*
 * Checks the launcher's update flow against a local HTTP server that plays both the releases API
 * and the APK download host. Each test sets the volatile fields before it starts a check, and the
 * server's handler threads read them on every request. setUp puts the server's address in the
 * update.server property, and tearDown points that property at a closed port. check() relies on
 * the request counter to know when the launcher's worker has asked, and the helpers find the
 * progress dialog's bar and its text.
 */
package com.solsarex.port;

import static com.solsarex.port.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.menu.DownloadContext;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	HttpServer server;
	/**
	 * Counts answered release-list requests. It is bumped only after the exchange is closed, so a
	 * higher count means the launcher's request has completed.
	 */
	final AtomicInteger checks = new AtomicInteger();
	/**
	 * The JSON array served for each release request. It is volatile because the server thread
	 * reads it while the test thread swaps it between checks.
	 */
	volatile String releases = "[]";
	volatile int status = 200;
	/** Size of the served APK and the pause after each 64 KiB of it. */
	volatile int apkSize = 200_000, pauseMs;
	/**
	 * Any value but 200 makes the download handler send headers with length -1 (no body) and skip
	 * its write loop.
	 */
	volatile int apkStatus = 200;

	/**
	 * Builds one release object with a markdown body and a single asset of 200000 bytes. The
	 * asset's URL path starts with /example-dev/, the prefix the download context below answers.
	 */
	static String release(String tag, boolean draft, String asset) {
		return "{\"tag_name\":\"" + tag + "\",\"draft\":" + draft + ",\"body\":\"## What's new\\n- **Faster** start\\n- [Notes](https://x.example/n)\","
				+ "\"assets\":[{\"name\":\"" + asset + "\",\"size\":200000,"
				+ "\"browser_download_url\":\"https://github.com/example-dev/example-app/releases/download/" + tag + "/" + asset + "\"}]}";
	}

	@Before
	public void setUp() throws Exception {
		host();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/repos/example-dev/example-app/releases", exchange -> {
			byte[] body = releases.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			checks.incrementAndGet();
		});
		server.createContext("/example-dev/", exchange -> {
			// A fixed length equal to apkSize lets the client compute a percentage as the bytes
			// arrive.
			exchange.sendResponseHeaders(apkStatus, apkStatus == 200 ? apkSize : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				// Sends zero bytes in 64 KiB chunks. For 200_000 bytes that is 65536, 65536, 65536
				// and 3392. For 4_000_000 bytes with 40 ms pauses it is 62 chunks, about 2.5 s,
				// which is long enough to cancel mid-download.
				for (int sent = 0; apkStatus == 200 && sent < apkSize; sent += 65536) {
					out.write(new byte[Math.min(65536, apkSize - sent)]);
					Thread.sleep(pauseMs);
				}
			} catch (Exception ignored) {
			}
		});
		server.start();
		System.setProperty("update.server", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void tearDown() {
		System.setProperty("update.server", "http://127.0.0.1:9");
		server.stop(0);
	}

	/** Starts the launcher, lets its update check answer, and returns the dialog it showed, or null. */
	ActivityController<LauncherActivity> check() throws Exception {
		// Snapshots the counter before launching. The later sleep and settle then let the dialog
		// posted from the worker's answer appear.
		int before = checks.get();
		ActivityController<LauncherActivity> controller = launch();
		waitFor(() -> checks.get() > before);
		Thread.sleep(300);
		settle();
		return controller;
	}

	/** The text under the progress dialog's bar. */
	static TextView progressText(AlertDialog progress) {
		// Assumes the text is the sibling right after the bar in the same parent.
		return (TextView) ((ViewGroup) bar(progress.getWindow().getDecorView()).getParent()).getChildAt(1);
	}

	static View bar(View root) {
		// Searches depth-first and returns the first ProgressBar found, or null.
		for (int i = 0; root instanceof ViewGroup g && i < g.getChildCount(); i++) {
			View found = bar(g.getChildAt(i));
			if (found != null) return found;
		}
		return root instanceof ProgressBar ? root : null;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void theFirstNewerReleaseWithAnArmApkShowsTheDialog() throws Exception {
		// The draft v9.0 and the x86-only v2.0 are passed over. v1.10 comes first among the newer
		// arm64 releases, so it wins even though v3.0 is higher. The size 200000 is shown as 0.2
		// MB.
		releases = "[" + release("v9.0", true, "a-arm64.apk") + "," + release("v2.0", false, "a-x86.apk") + ","
				+ release("v1.10", false, "a-arm64.apk") + "," + release("v3.0", false, "a-arm64.apk") + "]";
		check();
		assertEquals("Update available: v1.10", shadowOf(dialog()).getTitle().toString());
		assertEquals("Installed: v1.0 (0.2 MB)\n\nWhat's new\n• Faster start\n• Notes", shadowOf(dialog()).getMessage().toString());
		assertEquals(1, checks.get());
	}

	@Test
	public void olderSkippedOrFailedChecksStayQuiet() throws Exception {
		// Three quiet cases follow: a release equal to the installed v1.0, an older one, and a 500
		// answer.
		releases = "[" + release("v1.0", false, "a-arm64.apk") + "]";
		check();
		releases = "[" + release("v0.9.9", false, "a-arm64.apk") + "]";
		check();
		status = 500;
		releases = "[" + release("v5.0", false, "a-arm64.apk") + "]";
		check();
		assertNull(dialog());

		status = 200;
		check();
		// The neutral button skips this version, and the skip is stored without the leading v.
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();
		assertEquals("5.0", prefs().getString("update_skip_version", null));
		AlertDialog skipped = dialog();
		check();
		// The same latest dialog means the skipped v5.0 raised no new one.
		assertSame(skipped, dialog());
	}

	@Test
	public void downloadShowsProgressAndHandsTheApkToTheInstaller() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
		releases = "[" + release("v1.1", false, "a-arm64.apk") + "]";
		check();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		AlertDialog progress = dialog();
		assertEquals("Downloading v1.1", shadowOf(progress).getTitle().toString());
		var installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
		waitFor(() -> !installer.getAllSessions().isEmpty());
		assertEquals(1, installer.getAllSessions().size());
		assertFalse(progress.isShowing());
		assertEquals(200_000, new File(RuntimeEnvironment.getApplication().getCacheDir(), "update.apk").length());
	}

	@Test
	public void withoutInstallPermissionTheApkWaitsUntilItIsGranted() throws Exception {
		releases = "[" + release("v1.1", false, "a-arm64.apk") + "]";
		ActivityController<LauncherActivity> controller = check();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Without install permission the downloaded APK is held in pendingApk, and an Allow
		// updates dialog asks for the permission.
		waitFor(() -> "Allow updates".equals(String.valueOf(shadowOf(dialog()).getTitle())));
		DownloadContext update = controller.get().installer;
		assertNotNull(update.pendingApk);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(controller.get()).getNextStartedActivity().getAction());

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
		// After permission is granted, a resume installs the held APK and clears it.
		controller.pause().resume();
		assertNull(update.pendingApk);
		assertEquals(1, RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getAllSessions().size());

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
		update.install(new File("x.apk"));
		// Declining the permission dialog drops the pending APK.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertNull(update.pendingApk);
	}

	@Test
	public void cancelStopsTheDownloadAndAFailureShowsItsMessage() throws Exception {
		apkSize = 4_000_000;
		pauseMs = 40;
		releases = "[" + release("v1.1", false, "a-arm64.apk") + "]";
		check();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		AlertDialog progress = dialog();
		TextView text = progressText(progress);
		// Waits for a percentage so the cancel lands while bytes are still flowing. The loop below
		// then gives the cache file up to 5 s to be deleted.
		waitFor(() -> text.getText().toString().endsWith("%"));
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "update.apk");
		for (int i = 0; i < 250 && apk.exists(); i++) Thread.sleep(20);
		assertFalse(apk.exists());

		apkStatus = 404;
		dialog().dismiss();
		check();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		TextView failed = progressText(dialog());
		waitFor(() -> failed.getText().toString().startsWith("Download failed"));
		assertEquals("Download failed: the server answered 404", failed.getText().toString());
	}

	@Test
	public void versionsCompareByNumberAndNotesBecomePlainText() {
		// Versions compare part by part as numbers, so 1.10 is newer than 1.9, and 1.2 is not
		// newer than 1.2.0.
		assertTrue(DownloadContext.isNewerVersion("1.10", "1.9"));
		assertTrue(DownloadContext.isNewerVersion("1.2.1", "1.2"));
		assertFalse(DownloadContext.isNewerVersion("1.2", "1.2.0"));
		assertFalse(DownloadContext.isNewerVersion("1.9", "1.10"));
		assertTrue(DownloadContext.isNewerVersion("2", "1.99.9"));
		// Heading marks, backticks and CRLFs are dropped, and runs of blank lines shrink to one.
		// The bullet marks * and - become • with their indentation kept, and a bracket with no
		// link stays as it is.
		assertEquals("Title\n\n• one x\n  • two [ok]", DownloadContext.formatNotes("# Title\r\n\n\n\n* one `x`\n  - two [ok]"));
	}
}
