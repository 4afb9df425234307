package app.menu;

import android.widget.LinearLayout;

import com.solsarex.port.LauncherActivity;

/**
 * Persists the chosen resolution, then moves the cursor and updates the hint.
 */
public final class ResolutionChangeListener implements ResolutionCallback {
    public final boolean upscaling;
    public final LinearLayout container;
    public final OptionSelector indicator;
    public final LauncherActivity activity;

    public ResolutionChangeListener(LauncherActivity activity,
            OptionSelector resolutionIndicator, LinearLayout resolutionOptions, boolean fromDropdown) {
        this.activity = activity;
        this.indicator = resolutionIndicator;
        this.container = resolutionOptions;
        this.upscaling = fromDropdown;
    }

    @Override
    public final void onSelected(int value) {
        LauncherActivity activity = this.activity;
        // The menu reads this same key back and clamps it to 0–6.
        activity.prefs.edit().putInt("menu_resolution_v4", value).apply();
        int optionIndex = LauncherActivity.RESOLUTION_INDEX_MAP[value];
        // Seven resolution values split the width, so value 2 puts the cursor at 2.5/7, about
        // 0.36.
        activity.moveCursorToView(this.indicator, (value + 0.5f) / 7, optionIndex);
        LauncherActivity.pulseView(this.container);
        // The constructor's fromDropdown flag picks the detailed or the short tooltip.
        activity.setHintText(this.upscaling ? LauncherActivity.RESOLUTION_TOOLTIPS_DETAILED[value]
                : LauncherActivity.RESOLUTION_TOOLTIPS_SHORT[value]);
    }
}
