/*
 * A click on the MAP button gives visual feedback on the panel and then hands over to a separate
 * activity.
 */
package app.menu;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsarex.port.ControllerMapActivity;
import com.solsarex.port.LauncherActivity;

/** MAP button: pulses its panel and opens the controller-mapping screen. */
public final class MapToggleListener implements View.OnClickListener {
	public final LauncherActivity activity;
	public final TextView button;
	public final LinearLayout panel;

	public MapToggleListener(LauncherActivity activity, TextView button, LinearLayout panel) {
		this.activity = activity;
		this.button = button;
		this.panel = panel;
	}

	@Override
	public void onClick(View view) {
		LauncherActivity.pulseView(panel);
		// The pulse is started before the new screen opens.
		activity.startActivity(new Intent(activity, ControllerMapActivity.class));
	}
}
