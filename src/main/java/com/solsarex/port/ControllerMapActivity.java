/*
 * Builds the controller mapping screen in code: a title, two player slot buttons and a four-column
 * grid with one button per BUTTONS row, with a CursorOverlay layered on top. Picking a control
 * goes through selectKey, which marks it and arms a 5 second clear. The next key press other than
 * Back is saved as that control's binding under the current slot's prefix, then the selection
 * clears and the labels are redrawn. The three refresh methods repaint the slot highlight, the
 * binding text and the selection highlight from currentSlot, prefs and selectedKey.
 */
package com.solsarex.port;

import app.menu.ClickDispatcher;
import app.menu.CursorOverlay;
import app.menu.MapButtonClickListener;
import app.menu.TaskRunnable;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The MAP screen: a slot button per player and a button per game control. Tap a control, then
 * press a controller key: it is stored as that control's binding for the current slot.
 */
public class ControllerMapActivity extends Activity {
	/** {key, Xbox 360 label, PS3 label, default binding}; writeConfig writes pad_<key> and pad2_<key>. */
	public static final String[][] BUTTONS = {
			{"a", "A", "Cross", "BUTTON_A"},
			{"b", "B", "Circle", "BUTTON_B"},
			{"x", "X", "Square", "BUTTON_X"},
			{"y", "Y", "Triangle", "BUTTON_Y"},
			{"lb", "LB", "L1", "BUTTON_L1"},
			{"rb", "RB", "R1", "BUTTON_R1"},
			{"lt", "LT", "L2", "BUTTON_L2"},
			{"rt", "RT", "R2", "BUTTON_R2"},
			{"back", "Back", "Select", "BUTTON_SELECT"},
			{"start", "Start", "Start", "BUTTON_START"},
			{"ls", "LS", "L3", "BUTTON_THUMBL"},
			{"rs", "RS", "R3", "BUTTON_THUMBR"},
			{"dpad_up", "D-pad up", "Up", "DPAD_UP"},
			{"dpad_down", "D-pad down", "Down", "DPAD_DOWN"},
			{"dpad_left", "D-pad left", "Left", "DPAD_LEFT"},
			{"dpad_right", "D-pad right", "Right", "DPAD_RIGHT"},
	};
	/**
	 * Indexed by currentSlot, and the preference key is prefix plus BUTTONS key: slot 1 with "lb"
	 * gives pad2_lb.
	 */
	public static final String[] SLOT_PREFIXES = {"pad_", "pad2_"};

	public SharedPreferences prefs;
	/** 0 = player 1 (pad_), 1 = player 2 (pad2_). */
	public int currentSlot;
	public String selectedKey;
	public CursorOverlay effectView;
	public final TextView[] slotButtons = new TextView[2];
	/**
	 * Parallel to BUTTONS: keyButtons[i] shows and edits row i.
	 */
	public final TextView[] keyButtons = new TextView[BUTTONS.length];
	/** Clears an unused selection after a few seconds. */
	public final TaskRunnable clearSelection = new TaskRunnable(0, this);

	public final float dp(float value) {
		return value * getResources().getDisplayMetrics().density;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same "naruto" preference file that NarutoActivity opens, so bindings saved here land
		// where the game screen's settings live.
		prefs = getSharedPreferences("naruto", MODE_PRIVATE);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(0xFF0B1A12);
		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setPadding(Math.round(dp(24)), Math.round(dp(12)), Math.round(dp(24)), Math.round(dp(12)));
		TextView title = new TextView(this);
		title.setText("Controls · Xbox 360 · PS3 — tap a control, then press a controller button");
		title.setTextColor(0xFFF5E6C4);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		column.addView(title);
		LinearLayout slots = new LinearLayout(this);
		for (int i = 0; i < 2; i++) {
			slotButtons[i] = createButton("Player " + (i + 1));
			slotButtons[i].setOnClickListener(new MapButtonClickListener(this, i));
			slots.addView(slotButtons[i], cell());
		}
		column.addView(slots);
		LinearLayout row = null;
		for (int i = 0; i < BUTTONS.length; i++) {
			// A new row starts at every fourth control, so 16 controls give 4 rows of 4. Because i
			// starts at 0, row is set before its first use.
			if (i % 4 == 0) {
				row = new LinearLayout(this);
				column.addView(row);
			}
			keyButtons[i] = createButton("");
			// Each control's click carries its BUTTONS key, the value selectKey and onKeyDown work
			// with.
			keyButtons[i].setOnClickListener(new ClickDispatcher(this, BUTTONS[i][0], 0));
			row.addView(keyButtons[i], cell());
		}
		root.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		effectView = new CursorOverlay(this);
		// Added after the column, so the overlay draws over the whole grid at full size.
		root.addView(effectView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(root);
		// createButton leaves the colours unset and the control labels empty, so these refresh
		// calls must run once every button exists.
		refreshSlots();
		refreshBindings();
		refreshButtons();
	}

	private TextView createButton(String text) {
		TextView button = new TextView(this);
		button.setText(text);
		button.setGravity(Gravity.CENTER);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		button.setMaxLines(2);
		button.setClickable(true);
		return button;
	}

	private LinearLayout.LayoutParams cell() {
		// A width of 0 with weight 1 shares each row equally among its cells, whatever the label
		// lengths.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, Math.round(dp(44)), 1);
		p.setMargins(Math.round(dp(3)), Math.round(dp(3)), Math.round(dp(3)), Math.round(dp(3)));
		return p;
	}

	private static GradientDrawable background(int color) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(color);
		// The radius is in pixels, not scaled through dp().
		d.setCornerRadius(20);
		return d;
	}

	public final void selectKey(String key) {
		selectedKey = key;
		// Any pending clear is removed first, so each new pick restarts the 5 second window.
		// Passing null just cancels it.
		effectView.removeCallbacks(clearSelection);
		if (key != null) {
			effectView.postDelayed(clearSelection, 5000);
		}
		refreshButtons();
	}

	public final void refreshSlots() {
		for (int i = 0; i < slotButtons.length; i++) {
			slotButtons[i].setBackground(background(i == currentSlot ? 0xFFC0392B : 0xFF2A3A30));
			slotButtons[i].setTextColor(i == currentSlot ? 0xFFFFF4DC : 0xCCF5E6C4);
		}
	}

	public final void refreshBindings() {
		for (int i = 0; i < BUTTONS.length; i++) {
			String[] row = BUTTONS[i];
			// The label is "Xbox / PS3" and then the stored binding, or the row's default: "lb" on
			// slot 0 shows "LB / L1" over "BUTTON_L1" until it is changed.
			keyButtons[i].setText(row[1] + " / " + row[2] + "\n"
					+ prefs.getString(SLOT_PREFIXES[currentSlot] + row[0], row[3]));
		}
	}

	public final void refreshButtons() {
		for (int i = 0; i < BUTTONS.length; i++) {
			boolean selected = BUTTONS[i][0].equals(selectedKey);
			keyButtons[i].setBackground(background(selected ? 0xFFF5E6C4 : 0xFF1E2C24));
			keyButtons[i].setTextColor(selected ? 0xFF5A1410 : 0xFFF5E6C4);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With nothing selected, or for Back, the key gets normal handling, so Back still leaves
		// the screen during a pick.
		if (selectedKey == null || keyCode == KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// The key's name is stored without its KEYCODE_ prefix, so KEYCODE_BUTTON_A becomes
		// BUTTON_A, the same form as the defaults in BUTTONS.
		prefs.edit().putString(SLOT_PREFIXES[currentSlot] + selectedKey,
				KeyEvent.keyCodeToString(keyCode).replace("KEYCODE_", "")).apply();
		// Clears the highlight and the pending timer before the labels are redrawn with the new
		// binding. Returning true consumes the key.
		selectKey(null);
		refreshBindings();
		return true;
	}
}
