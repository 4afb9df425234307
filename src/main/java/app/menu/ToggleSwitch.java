/*
 * Draws a fixed-size rounded switch whose track colour and knob side follow the checked flag. Each
 * finger lift flips that flag and redraws the switch, then reports the new state to the
 * ToggleListener attached through setListener. Until a listener is set, taps only redraw.
 */
package app.menu;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.solsarex.port.LauncherActivity;

/** On/off switch: a green track with the knob at the right when on, grey at the left when off. */
public final class ToggleSwitch extends View {
	public final float density;
	public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final RectF bounds = new RectF();
	public boolean checked;
	public ToggleListener listener;

	public ToggleSwitch(LauncherActivity activity, boolean checked) {
		super(activity);
		this.checked = checked;
		density = activity.getResources().getDisplayMetrics().density;
		setClickable(true);
	}

	public final void setListener(ToggleListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's specs are ignored, so the size is always 46 by 26 dp; at density 2 that is
		// 92 by 52 px.
		setMeasuredDimension(Math.round(46 * density), Math.round(26 * density));
	}

	@Override
	public final void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		bounds.set(0, 0, w, h);
		trackPaint.setColor(checked ? 0xFF2E9E4F : 0xFF4A4A4A);
		canvas.drawRoundRect(bounds, h / 2f, h / 2f, trackPaint);
		knobPaint.setColor(checked ? 0xFFFFFFFF : 0xFFA0A0A0);
		// The knob centre sits h/2 from the chosen end and its radius is 3 dp short of h/2,
		// leaving a 3 dp ring of track; at 52 px and density 2, r = 26 - 6 = 20.
		float r = h / 2f - 3f * density;
		canvas.drawCircle(checked ? w - h / 2f : h / 2f, h / 2f, r, knobPaint);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// Any lift toggles, wherever the finger ends, and returning true for every event keeps the
		// whole gesture coming here.
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			performClick();
			// The flag flips before onToggled runs, so the listener sees the new state and can set
			// it back if applying it fails.
			checked = !checked;
			invalidate();
			if (listener != null) {
				listener.onToggled(checked);
			}
		}
		return true;
	}
}
