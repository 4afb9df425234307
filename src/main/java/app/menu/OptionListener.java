package app.menu;

import android.widget.LinearLayout;

import com.solsarex.port.LauncherActivity;

/**
 * Stores a selector's choice, then moves the cursor and pulses the panel, as
 * ResolutionChangeListener does. Mode 0 = sharpness, 1 = FPS, 2 = screen (with its tooltip).
 */
public final class OptionListener implements ResolutionCallback {
	/** The cursor's effect index for each mode's options. */
	public static final int[][] CURSOR_INDEXES = {{0, 7, 8, 14}, {2, 7, 15}, {8, 14}};
	public static final String[] KEYS = {"menu_sharpness", "menu_fps", "menu_screen_v3"};

	public final LauncherActivity activity;
	public final OptionSelector selector;
	public final LinearLayout panel;
	public final int mode;

	public OptionListener(LauncherActivity activity, OptionSelector selector, LinearLayout panel, int mode) {
		this.activity = activity;
		this.selector = selector;
		this.panel = panel;
		this.mode = mode;
	}

	@Override
	public void onSelected(int value) {
		activity.prefs.edit().putInt(KEYS[mode], value).apply();
		activity.moveCursorToView(selector, (value + 0.5f) / selector.labels.length, CURSOR_INDEXES[mode][value]);
		LauncherActivity.pulseView(panel);
		if (mode == 2) {
			activity.setHintText(LauncherActivity.SCREEN_TOOLTIPS[value]);
		}
	}
}
