/*
 * Robolectric tests for the controller map screen, which opens from the launcher's MAP row and
 * shows one button per control with its current binding. A tapped control takes the next key press
 * for the chosen player slot, and writeConfig later writes every binding. The last test launches
 * the launcher in preview mode, with a screenshot under a controls overlay.
 */
package com.solsarex.port;

import static com.solsarex.port.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.menu.PreviewOverlay;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	@Before
	public void setUp() {
		host();
	}

	/** The stored form of a key: its KeyEvent name without KEYCODE_ (the host gives the number). */
	static String name(int keyCode) {
		return KeyEvent.keyCodeToString(keyCode).replace("KEYCODE_", "");
	}

	/**
	 * Sends a full press, key down and then key up, through the activity's dispatch.
	 */
	static void press(ControllerMapActivity map, int keyCode) {
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void mapOpensTheControllerScreenWithEachControlAndItsBinding() {
		LauncherActivity launcher = launch().get();
		tap(launcher, findText(launcher.getWindow().getDecorView(), "MAP"), 0.5f);
		var next = shadowOf(launcher).getNextStartedActivity();
		// The started intent is replayed into a new ControllerMapActivity, the way the launch
		// would deliver it.
		ControllerMapActivity map = Robolectric.buildActivity(ControllerMapActivity.class, next).setup().get();
		assertNotNull(findText(map.getWindow().getDecorView(), "Player 1"));
		assertNotNull(findText(map.getWindow().getDecorView(), "Player 2"));
		assertEquals(16, map.keyButtons.length);
		// Each label is the control's name, a newline, then the stored key name; there are 16
		// controls, with A first and D-pad right last.
		assertEquals("A / Cross\nBUTTON_A", map.keyButtons[0].getText().toString());
		assertEquals("D-pad right / Right\nDPAD_RIGHT", map.keyButtons[15].getText().toString());
	}

	@Test
	public void aTappedControlTakesTheNextKeyPressForTheCurrentSlot() {
		ControllerMapActivity map = Robolectric.buildActivity(ControllerMapActivity.class).setup().get();
		tap(map, map.keyButtons[0], 0.5f);
		// The first button's key is a, so for slot 0 its preference is pad_a.
		assertEquals("a", map.selectedKey);
		press(map, KeyEvent.KEYCODE_BUTTON_B);
		assertEquals(name(KeyEvent.KEYCODE_BUTTON_B), prefs().getString("pad_a", null));
		assertEquals("A / Cross\n" + name(KeyEvent.KEYCODE_BUTTON_B), map.keyButtons[0].getText().toString());
		// Binding the key ends the selection, so later presses change nothing.
		assertNull(map.selectedKey);

		// A second tap on the selected control clears it; an unused selection clears itself.
		tap(map, map.keyButtons[1], 0.5f);
		tap(map, map.keyButtons[1], 0.5f);
		assertNull(map.selectedKey);
		tap(map, map.keyButtons[2], 0.5f);
		// Six seconds without a key press let the selection expire, so the next press must not
		// reach pad_x, the preference of the third button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertNull(map.selectedKey);
		press(map, KeyEvent.KEYCODE_DPAD_UP);
		assertFalse(prefs().contains("pad_x"));
	}

	@Test
	public void theOtherSlotShowsAndStoresPlayerTwosBindings() {
		// Slot 1 keys carry the pad2_ prefix; this stored value must show on the first button
		// after the switch.
		prefs().edit().putString("pad2_a", "BUTTON_Y").commit();
		ControllerMapActivity map = Robolectric.buildActivity(ControllerMapActivity.class).setup().get();
		tap(map, map.keyButtons[3], 0.5f);
		tap(map, map.slotButtons[1], 0.5f);
		assertEquals(1, map.currentSlot);
		// Switching slot drops the selection made on slot 0 and starts the effect's particles.
		assertNull(map.selectedKey);
		assertTrue(map.effectView.partLife[0] > 0);
		assertEquals("A / Cross\nBUTTON_Y", map.keyButtons[0].getText().toString());
		tap(map, map.keyButtons[1], 0.5f);
		press(map, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(name(KeyEvent.KEYCODE_DPAD_LEFT), prefs().getString("pad2_b", null));
		assertFalse(prefs().contains("pad_b"));

		// Tapping the current slot again keeps it selected instead of toggling back.
		tap(map, map.slotButtons[1], 0.5f);
		assertEquals(1, map.currentSlot);
	}

	@Test
	public void playWritesEveryBindingOrItsDefault() throws Exception {
		// Only two bindings are stored; every other control in both slots must still get a line
		// with its default key.
		prefs().edit().putString("pad_a", "BUTTON_B").putString("pad2_start", "BUTTON_MODE").commit();
		launch().get().writeConfig();
		String ini = read(new File(files(), "naruto.ini"));
		for (String line : new String[] {"pad_a = BUTTON_B", "pad2_a = BUTTON_A", "pad2_start = BUTTON_MODE",
				"pad_dpad_right = DPAD_RIGHT", "pad2_back = BUTTON_SELECT"}) {
			assertTrue(line, ini.contains("\n" + line + "\n"));
		}
	}

	@Test
	public void previewControlsShowsTheScreenshotWithTheControlsOverIt() throws Exception {
		File shot = new File(files(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(shot)) {
			// A 64x36 PNG written as the screenshot; its width is checked again on the shown
			// bitmap.
			Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		LauncherActivity launcher = launch("previewControls", shot.getPath()).get();
		assertTrue(launcher.previewMode);
		ViewGroup root = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		Bitmap shown = ((BitmapDrawable) ((ImageView) root.getChildAt(0)).getDrawable()).getBitmap();
		assertEquals(64, shown.getWidth());
		assertEquals(13, ((PreviewOverlay) root.getChildAt(1)).layout.labels.length);
		// In preview mode the normal launcher parts are not built, so these stay null.
		assertNull(launcher.statusText);
		assertNull(launcher.installer);
	}
}
