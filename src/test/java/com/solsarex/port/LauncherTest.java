/*
 * Robolectric tests that launch the launcher activity through the shared Start helpers and check
 * its menu. They cover which panels appear, what each tap stores in the preferences and shows as
 * tooltip and cursor colour, how stored values are migrated at start, and which lines writeConfig
 * puts into naruto.ini. setUp calls host() before every test. Each test then launches its own
 * activity and reads the stored state back through prefs() and files().
 */
package com.solsarex.port;

import static com.solsarex.port.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.menu.CursorOverlay;
import app.menu.OptionSelector;
import app.menu.ToggleSwitch;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Before
	public void setUp() {
		host();
	}

	@Test
	public void opensWithItsPanelsAssetsAndTheToastOnce() throws Exception {
		// Clears the static shown flag so this launch counts as the first and shows the toast; the
		// count of one at the end relies on the flag staying set afterwards.
		java.lang.reflect.Field shown = org.lorvolin.port134985.Entry.class.getDeclaredField("shown");
		shown.setAccessible(true);
		shown.set(null, false);
		org.robolectric.android.controller.ActivityController<LauncherActivity> controller = launch();
		LauncherActivity launcher = controller.get();
		for (String title : new String[] {"Resolution", "FPS", "Screen", "Antialiasing", "Screen upscaling", "FPS panel",
				"Performance", "Save 100%", "MAP", "Game save", "Sharpness"}) {
			// The title is passed as the assert message, so a failure names the missing panel.
			assertNotNull(title, findText(launcher.getWindow().getDecorView(), title));
		}
		// With no hardware name set, the driver row is left out; further down it appears once a
		// name is set.
		assertNull(findText(launcher.getWindow().getDecorView(), "GPU driver"));
		// The main looper is run two seconds ahead so delayed work such as the toast has run
		// before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("LORVOLIN.ORG", ShadowToast.getTextOfLatestToast());
		// The logo's repaint loop ends with the launcher (the host caps its repeats, so it is restarted here).
		launcher.logoView.animator.start();
		// Destroying the activity must stop the animator that was restarted just above.
		controller.pause().stop().destroy();
		assertFalse(launcher.logoView.animator.isRunning());

		// With this hardware name the driver row is built, and after seven seconds on the looper
		// its text shows the default choice.
		ShadowBuild.setHardware("qcom");
		LauncherActivity qualcomm = launch().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertNotNull(findText(qualcomm.getWindow().getDecorView(), "GPU driver"));
		assertEquals("System (phone default)", qualcomm.driverText.getText().toString());
		// Still one toast: the second launch finds the static flag already set.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void resolutionTapStoresItMovesTheCursorAndShowsTheTooltip() throws Exception {
		LauncherActivity launcher = launch().get();
		// A tap 4.5/7 of the way across lands on index 4, as the asserts expect, so that index is
		// stored and its detailed tooltip is shown.
		tap(launcher, after(launcher, "Resolution"), 4.5f / 7);
		assertEquals(4, prefs().getInt("menu_resolution_v4", -1));
		assertEquals(LauncherActivity.RESOLUTION_TOOLTIPS_DETAILED[4], launcher.hintText.getText().toString());
		assertTrue(launcher.cursorView.placed);
		// The cursor colour comes from the mapped index, not from the tapped index itself.
		assertEquals(CursorOverlay.colorFor(LauncherActivity.RESOLUTION_INDEX_MAP[4]), launcher.cursorView.color);

		// A shadowzero.txt with supported=0 makes the next launch use the short resolution
		// tooltips.
		write(new File(files(), "shadowzero.txt"), "supported=0\nname=Mali\n");
		launcher = launch().get();
		tap(launcher, after(launcher, "Resolution"), 0.5f / 7);
		assertEquals(0, prefs().getInt("menu_resolution_v4", -1));
		assertEquals(LauncherActivity.RESOLUTION_TOOLTIPS_SHORT[0], launcher.hintText.getText().toString());
	}

	@Test
	public void fpsScreenAndSharpnessTapsStoreTheirChoice() {
		LauncherActivity launcher = launch().get();
		// Taps near the left edge pick the first option and taps near the right edge the last: 0
		// for FPS, 3 for sharpness and 1 for screen.
		tap(launcher, after(launcher, "FPS"), 0.1f);
		tap(launcher, after(launcher, "Sharpness"), 0.9f);
		tap(launcher, after(launcher, "Screen"), 0.9f);
		assertEquals(0, prefs().getInt("menu_fps", -1));
		assertEquals(3, prefs().getInt("menu_sharpness", -1));
		assertEquals(1, prefs().getInt("menu_screen_v3", -1));
		assertEquals(LauncherActivity.SCREEN_TOOLTIPS[1], launcher.hintText.getText().toString());
		// The selector keeps the chosen index too, not only the preferences.
		assertEquals(1, ((OptionSelector) after(launcher, "Screen")).selected);
	}

	@Test
	public void antialiasingAndUpscalingTapsStoreAndExplainTheirChoice() {
		LauncherActivity launcher = launch().get();
		tap(launcher, after(launcher, "Antialiasing"), 0.9f);
		assertEquals(2, prefs().getInt("menu_antialiasing", -1));
		assertEquals(LauncherActivity.AA_TOOLTIPS[2], launcher.hintText.getText().toString());
		// Each antialiasing or upscaling choice moves the cursor to a fixed colour slot, 10 and 12
		// here.
		assertEquals(CursorOverlay.colorFor(10), launcher.cursorView.color);
		tap(launcher, after(launcher, "Screen upscaling"), 0.9f);
		assertEquals(1, prefs().getInt("menu_upscaling", -1));
		assertEquals(LauncherActivity.UPSCALE_TOOLTIPS[1], launcher.hintText.getText().toString());
		assertEquals(CursorOverlay.colorFor(12), launcher.cursorView.color);
	}

	@Test
	public void fpsPanelAndPerformanceSwitchesStoreTheirState() {
		LauncherActivity launcher = launch().get();
		ToggleSwitch stats = (ToggleSwitch) toggle(launcher, "FPS panel");
		ToggleSwitch perf = (ToggleSwitch) toggle(launcher, "Performance");
		// Before any tap the stats panel is on and performance mode is off; one tap on each flips
		// both.
		assertTrue(stats.checked);
		assertFalse(perf.checked);
		tap(launcher, stats, 0.5f);
		tap(launcher, perf, 0.5f);
		assertFalse(stats.checked);
		assertFalse(prefs().getBoolean("menu_stats", true));
		assertTrue(prefs().getBoolean("menu_performance", false));
	}

	@Test
	public void aNewStartOpensAtTheStoredValuesAfterTheMigrations() throws Exception {
		// A store at defaults_version 2 that holds only the old menu_resolution_v3 key: the launch
		// turns its 3 into the v4 index 4 and drops the old key, and the other values are kept.
		prefs().edit().putInt("defaults_version", 2).putInt("menu_resolution_v3", 3).putInt("menu_fps", 0)
				.putBoolean("menu_performance", true).commit();
		LauncherActivity launcher = launch().get();
		assertEquals(4, ((OptionSelector) after(launcher, "Resolution")).selected);
		assertEquals(0, ((OptionSelector) after(launcher, "FPS")).selected);
		assertTrue(((ToggleSwitch) toggle(launcher, "Performance")).checked);
		assertFalse(prefs().contains("menu_resolution_v3"));

		// Settings from before defaults_version 2 are reset, with the old naruto.ini.
		prefs().edit().remove("defaults_version").commit();
		// Without defaults_version every setting returns to its default, FPS index 2 and
		// resolution index 1. The existing naruto.ini is deleted rather than read, so its
		// frame_rate = 40 is not used.
		write(new File(files(), "naruto.ini"), "frame_rate = 40\n");
		launcher = launch().get();
		assertEquals(2, ((OptionSelector) after(launcher, "FPS")).selected);
		assertEquals(1, ((OptionSelector) after(launcher, "Resolution")).selected);
		assertFalse(new File(files(), "naruto.ini").exists());
	}

	@Test
	public void writeConfigForcesSmoothingWithoutShadowZeroAndKeepsForeignLines() throws Exception {
		LauncherActivity launcher = launch().get();
		// supported=0 forces fxaa_hq and fsr, whatever the antialiasing and upscaling choices are.
		write(new File(files(), "shadowzero.txt"), "supported=0\n");
		write(new File(files(), "naruto.ini"), "# mine\ncustom = 7\nframe_rate = 1\n");
		prefs().edit().putInt("menu_resolution_v4", 4).putInt("menu_fps", 1).putInt("menu_screen_v3", 1)
				.putInt("menu_sharpness", 2).putBoolean("menu_stats", false).commit();
		launcher.writeConfig();
		String ini = read(new File(files(), "naruto.ini"));
		// Lines the launcher does not manage stay first and in their order, and its own keys
		// follow them.
		assertTrue(ini.startsWith("# mine\ncustom = 7\n"));
		for (String line : new String[] {"antialiasing = fxaa_hq", "upscaling = fsr", "render_size = 1280x720",
				"xnr.sa2_render_height_handheld = 1080", "frame_rate = 48", "stretch = 1", "show_stats = 0",
				"performance_mode = 0", "xnr.szr_present_sharpness = 0.5", "xnr.sa2_renderer = xenos"}) {
			// The surrounding newlines make each check match a whole line, so a value cannot pass
			// as part of a longer line.
			assertTrue(line, ini.contains("\n" + line + "\n"));
		}
		// The old frame_rate = 1 line is replaced, not kept beside the new one.
		assertEquals(ini.indexOf("frame_rate"), ini.lastIndexOf("frame_rate"));
	}

	@Test
	public void writeConfigPerformanceModeOverridesSmoothing() throws Exception {
		LauncherActivity launcher = launch().get();
		// Performance mode wins over the stored antialiasing 2 and upscaling 1, giving off and
		// bilinear, and brings the renut renderer. Resolution index 0 gives 640x360, and the unset
		// stats and FPS keys keep their defaults.
		prefs().edit().putInt("menu_resolution_v4", 0).putInt("menu_antialiasing", 2).putInt("menu_upscaling", 1)
				.putBoolean("menu_performance", true).commit();
		launcher.writeConfig();
		String ini = read(new File(files(), "naruto.ini"));
		for (String line : new String[] {"antialiasing = off", "upscaling = bilinear", "performance_mode = 1",
				"render_size = 640x360", "xnr.sa2_renderer = renut", "show_stats = 1", "frame_rate = 60"}) {
			assertTrue(line, ini.contains(line + "\n"));
		}
	}
}
