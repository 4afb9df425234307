package app.menu;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;

import com.solsarex.port.ControllerMapActivity;
import com.solsarex.port.NarutoActivity;

/**
 * Click listener with a mode-based dispatch.
 * 0 = toggles the selected key on ControllerMapActivity;
 * otherwise = forwards to NarutoActivity's seek-bar button handler.
 */
public final class ClickDispatcher implements View.OnClickListener {
	/**
	 * mode decides how activity and target are cast; a mismatched pairing throws
	 * ClassCastException on click.
	 */
	public final int mode;
	public final Activity activity;
	public final Object target;

	public ClickDispatcher(Activity activity, Object target, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.target = target;
	}

	@Override
	public void onClick(View view) {
		switch (mode) {
			case 0 -> {
				var mapActivity = (ControllerMapActivity) activity;
				String key = (String) target;
				// Clicking the key that is already selected clears the selection, so the same
				// button toggles.
				mapActivity.selectKey(key.equals(mapActivity.selectedKey) ? null : key);
			}
			default -> NarutoActivity.onSeekBarButtonClick((NarutoActivity) activity, (SeekBar) target, view);
		}
	}
}
