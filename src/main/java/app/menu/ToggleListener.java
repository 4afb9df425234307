package app.menu;

import android.widget.LinearLayout;

import com.solsarex.port.LauncherActivity;

import java.io.IOException;

/**
 * Applies a switch: mode 0 stores menu_stats, 2 menu_performance, 1 turns the bundled 100% save
 * on or off. A failure shows in the hint and puts the switch back. Pulses the panel.
 */
public final class ToggleListener {
	public final LauncherActivity activity;
	public final ToggleSwitch toggle;
	public final LinearLayout panel;
	public final int mode;

	public ToggleListener(LauncherActivity activity, ToggleSwitch toggle, LinearLayout panel, int mode) {
		this.activity = activity;
		this.toggle = toggle;
		this.panel = panel;
		this.mode = mode;
	}

	public void onToggled(boolean on) {
		switch (mode) {
			case 0 -> activity.prefs.edit().putBoolean("menu_stats", on).apply();
			case 1 -> {
				try {
					if (on) {
						SaveFiles.installBundledSave(activity);
					} else {
						SaveFiles.restoreOriginalSave(activity);
					}
					activity.updateSaveLabel();
				} catch (IOException e) {
					activity.setHintText("Save 100%: " + e.getMessage());
					toggle.checked = !on;
					toggle.invalidate();
				}
			}
			default -> activity.prefs.edit().putBoolean("menu_performance", on).apply();
		}
		LauncherActivity.pulseView(panel);
	}
}
