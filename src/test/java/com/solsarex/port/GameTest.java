/*
 * Robolectric tests of the launcher's game folder flow and of the game screen. They cover the
 * all-files-access prompt, turning a picked document tree into a folder path, and the Play
 * sequence with its ini, animation and activity start. They also cover NarutoActivity's stats
 * panel, fed by the emulator core. Time is moved by idling the main looper, and gameFolder creates
 * Games/G with an empty default.xex on external storage.
 */
package com.solsarex.port;

import static com.solsarex.port.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import app.menu.SaveFiles;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	@Before
	public void setUp() {
		host();
	}

	static File gameFolder() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Games/G");
		dir.mkdirs();
		// An empty default.xex is enough for the launcher to treat the folder as a game.
		new File(dir, "default.xex").createNewFile();
		return dir;
	}

	@Test
	public void withoutFileAccessTheFolderButtonAsksForIt() {
		// Without all-files access the launcher's status and Play button ask for it, and Play
		// opens that settings screen.
		allowFileAccess(false);
		LauncherActivity launcher = launch().get();
		assertEquals("Tap CHOOSE FOLDER and allow access to your files.", launcher.statusText.getText().toString());
		assertEquals("CHOOSE FOLDER", launcher.playButton.getText().toString());
		launcher.playButton.performClick();
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
				shadowOf(launcher).getNextStartedActivity().getAction());
	}

	@Test
	public void aPickedTreeBecomesTheGameFolder() throws Exception {
		LauncherActivity launcher = launch().get();
		assertEquals("Choose the folder containing default.xex for the game.", launcher.statusText.getText().toString());
		launcher.statusText.performClick();
		Intent pick = shadowOf(launcher).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
		// The encoded document ID primary:Games/G maps to the external storage directory plus
		// Games/G.
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AGames%2FG");
		shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Games/G";
		assertEquals(path, prefs().getString("gameDirectory", null));
		// The folder is stored even before it holds default.xex, and the status says the file is
		// missing.
		assertEquals("No default.xex in " + path + " (tap to change)", launcher.statusText.getText().toString());

		gameFolder();
		// Once gameFolder() has added default.xex, updateGameDirectoryText recomputes the status
		// and the button reads PLAY.
		launcher.updateGameDirectoryText();
		assertEquals(path + "  •  tap to change", launcher.statusText.getText().toString());
		assertEquals("PLAY", launcher.playButton.getText().toString());

		// A tree on another volume maps to /storage/<volume>.
		Uri card = Uri.parse("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3ANaruto");
		// Request code 1 is the folder pick. A volume ID other than primary becomes
		// /storage/<id>/<path>.
		launcher.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(card));
		assertEquals("/storage/1A2B-3C4D/Naruto", prefs().getString("gameDirectory", null));
	}

	@Test
	public void playWritesTheConfigAnimatesAndStartsTheGame() throws Exception {
		File driver = new File(SaveFiles.getDriversDir(org.robolectric.RuntimeEnvironment.getApplication()), "Turnip-1");
		driver.mkdirs();
		write(new File(driver, "meta.json"), "{\"name\":\"Turnip\",\"libraryName\":\"libvk.so\"}");
		new File(driver, "libvk.so").createNewFile();
		// An installed driver with meta.json and its library, selected through gpu_driver; after
		// Play the test expects the gpu_driver_testing marker.
		prefs().edit().putString("gpu_driver", "Turnip-1").commit();
		LauncherActivity launcher = launch("gameDirectory", gameFolder().getPath()).get();

		launcher.playButton.performClick();
		assertTrue(read(new File(files(), "naruto.ini")).contains("game_directory = " + gameFolder().getPath()));
		// Right after the tap the ini is written and Play is disabled, but no activity has
		// started: the start waits for the animation.
		assertFalse(launcher.playButton.isEnabled());
		assertNull(shadowOf(launcher).peekNextStartedActivity());
		// After 1.2 s of looper time the background is warm, NarutoActivity has been started, the
		// logo is reset and Play is enabled again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		assertTrue(launcher.backgroundView.warmth > 0);
		assertEquals(NarutoActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertTrue(new File(files(), "gpu_driver_testing").isFile());
		assertTrue(launcher.playButton.isEnabled());
		assertEquals(0f, launcher.logoView.progress, 0f);
		assertEquals(1f, launcher.logoView.scale, 0f);
		// A further 1.6 s lets the warmth fade back to 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertEquals(0f, launcher.backgroundView.warmth, 0f);
	}

	@Test
	public void theGameScreenShowsTheCoresFramesInTheStatsPanel() throws Exception {
		// With frame_rate = 40 the first metric must fall between 30 and 50, and the core's log
		// must echo that setting.
		write(new File(files(), "naruto.ini"), "game_directory = " + gameFolder() + "\nframe_rate = 40\n");
		new File(files(), "gpu_driver_testing").createNewFile();
		// A stats_x of 5000 lies past any screen width, so clampToParent in run() pulls the panel
		// back to the right edge, as the check after the log asserts.
		prefs().edit().putFloat("stats_x", 5000f).putFloat("stats_y", 30f).commit();
		ActivityController<NarutoActivity> controller = Robolectric.buildActivity(NarutoActivity.class).setup();
		NarutoActivity game = controller.get();
		// Waits until the core's first metrics have reached the panel through runOnUiThread.
		waitFor(() -> game.statsView.metrics != null);
		assertTrue(game.statsView.metrics[0] > 30 && game.statsView.metrics[0] < 50);
		assertEquals(-1f, game.statsView.metrics[1], 0f);
		// The first onMetrics call deleted the marker created above.
		assertFalse(new File(files(), "gpu_driver_testing").exists());
		String log = read(new File(files(), LogProvider.LOG_FILES[0]));
		assertTrue(log, log.contains("default.xex found") && log.contains("frame_rate = 40"));
		// The saved place is pulled back inside the screen.
		assertEquals(game.statsView.getX(), ((android.view.View) game.statsView.getParent()).getWidth() - game.statsView.getWidth(), 0.5f);

		// Moving 60 px left from x=100 must save the panel's new x as stats_x.
		drag(game, 100, 60);
		assertEquals(game.statsView.getX(), prefs().getFloat("stats_x", 0), 0f);
		// Pressing 10 px from the panel's right edge and moving 10 px collapses it and saves
		// stats_collapsed. A plain tap at x=10 expands it again.
		drag(game, game.statsView.getWidth() - 10, 10);
		assertTrue(game.statsView.collapsed);
		assertTrue(prefs().getBoolean("stats_collapsed", false));
		drag(game, 10, 0);
		assertFalse(game.statsView.collapsed);
		controller.pause().stop().destroy();
		// Destroying the activity calls core.stop(), and the core's thread must end within 2 s.
		game.core.thread.join(2000);
		assertFalse(game.core.thread.isAlive());

		prefs().edit().putBoolean("menu_stats", false).commit();
		// With menu_stats off no panel is created, but the core still starts and is stopped by
		// hand.
		NarutoActivity plain = Robolectric.buildActivity(NarutoActivity.class).setup().get();
		assertNull(plain.statsView);
		plain.core.stop();
	}

	/** Presses the stats panel at x,y and moves it by -dx (a tap when dx is 0). */
	static void drag(NarutoActivity game, float x, float dx) {
		// All three events share one down time. Move and up come 20 and 40 ms later at x - dx with
		// y fixed at 10, and idling the looper then runs any posted work.
		long t = SystemClock.uptimeMillis();
		game.statsView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		game.statsView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - dx, 10, 0));
		game.statsView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x - dx, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
