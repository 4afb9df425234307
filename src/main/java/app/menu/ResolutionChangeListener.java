/*
 * Applies a resolution choice from the options menu: stores it under the same preference key the
 * log-sharing summary reads, moves the selection cursor, pulses the option row and shows a
 * tooltip.
 */
package app.menu;

import android.widget.LinearLayout;

import com.solsarex.port.LauncherActivity;

public final class ResolutionChangeListener implements ResolutionCallback {
    public final boolean shadowZeroPresent;
    public final LinearLayout container;
    public final OptionSelector indicator;
    public final LauncherActivity activity;

    public ResolutionChangeListener(LauncherActivity activity,
            OptionSelector indicator, LinearLayout container, boolean shadowZeroPresent) {
        this.activity = activity;
        this.indicator = indicator;
        this.container = container;
        this.shadowZeroPresent = shadowZeroPresent;
    }

    @Override
    public final void onSelected(int value) {
        activity.prefs.edit().putInt("menu_resolution_v4", value).apply();
        int optionIndex = LauncherActivity.RESOLUTION_INDEX_MAP[value];
        // The fraction centers the cursor in one of seven equal slots: value 3 gives 3.5/7 = 0.5.
        // The preference is written before the array lookups, so an out-of-range value is stored
        // even when indexing throws.
        activity.moveCursorToView(this.indicator, (value + 0.5f) / 7, optionIndex);
        LauncherActivity.pulseView(this.container);
        // With shadowZero the game renders at the chosen size (detailed tooltip); without it the
        // short tooltip tells what the game falls back to.
        activity.setHintText(this.shadowZeroPresent ? LauncherActivity.RESOLUTION_TOOLTIPS_DETAILED[value]
                : LauncherActivity.RESOLUTION_TOOLTIPS_SHORT[value]);
    }
}
