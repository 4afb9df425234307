/*
 * Handles a click on a slot button; clicking the current slot does nothing. Otherwise it clears
 * the key selection before changing currentSlot, then refreshes slots, bindings and buttons. Last,
 * it calls effectView.burst at the button's horizontal centre plus dp(40) and its top plus dp(80).
 */
package app.menu;

import android.view.View;

import com.solsarex.port.ControllerMapActivity;

/** Per-button listener: switches to the clicked slot and refreshes the screen. */
public final class MapButtonClickListener implements View.OnClickListener {
	public final ControllerMapActivity activity;
	public final int index;

	public MapButtonClickListener(ControllerMapActivity activity, int index) {
		this.activity = activity;
		this.index = index;
	}

	@Override
	public void onClick(View view) {
		if (activity.currentSlot != index) {
			activity.selectKey(null);
			activity.currentSlot = index;
			activity.refreshSlots();
			activity.refreshBindings();
			activity.refreshButtons();
			activity.effectView.burst(16, view.getX() + view.getWidth() / 2f + activity.dp(40f), view.getY() + activity.dp(80f));
		}
	}
}
