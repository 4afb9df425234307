package app.menu;

import android.widget.LinearLayout;

import com.solsarex.port.LauncherActivity;

/**
 * Stores the antialiasing (mode 0) or upscaling (mode 1) choice, shows its tooltip, moves the
 * cursor with the effect given for that option and pulses the panel.
 */
public final class AntialiasingListener implements ResolutionCallback {
	public final LauncherActivity activity;
	public final OptionSelector selector;
	public final int[] cursorIndexes;
	public final LinearLayout panel;
	public final int mode;

	public AntialiasingListener(LauncherActivity activity, OptionSelector selector, int[] cursorIndexes,
			LinearLayout panel, int mode) {
		this.activity = activity;
		this.selector = selector;
		this.cursorIndexes = cursorIndexes;
		this.panel = panel;
		this.mode = mode;
	}

	@Override
	public void onSelected(int value) {
		activity.prefs.edit().putInt(mode == 0 ? "menu_antialiasing" : "menu_upscaling", value).apply();
		activity.moveCursorToView(selector, (value + 0.5f) / selector.labels.length, cursorIndexes[value]);
		LauncherActivity.pulseView(panel);
		activity.setHintText(mode == 0 ? LauncherActivity.AA_TOOLTIPS[value] : LauncherActivity.UPSCALE_TOOLTIPS[value]);
	}
}
