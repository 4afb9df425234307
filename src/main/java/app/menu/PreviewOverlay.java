/*
 * Positions are stored as fractions and scaled by the view's current size at each draw, so the
 * preview fits any screen. It only draws and has no touch handling.
 */
package app.menu;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.solsarex.port.LauncherActivity;

/** Draws each on-screen control of a ControlLayout as a translucent circle with its label. */
public final class PreviewOverlay extends View {
	public final ControlLayout layout;
	public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PreviewOverlay(LauncherActivity activity, ControlLayout layout) {
		super(activity);
		this.layout = layout;
		float density = activity.getResources().getDisplayMetrics().density;
		fillPaint.setColor(0x55FFFFFF);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2f * density);
		ringPaint.setColor(0xCCFFFFFF);
		labelPaint.setColor(0xFFFFFFFF);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextSize(12f * density);
		labelPaint.setFakeBoldText(true);
		labelPaint.setShadowLayer(2f, 1f, 1f, 0xFF000000);
	}

	@Override
	public final void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		for (int i = 0; i < layout.labels.length; i++) {
			float[] place = layout.places[i];
			// The radius scales with the height alone, so the circles stay round on wide screens.
			// For example, 0.15 of a 1080 px height is 162 px.
			float cx = place[0] * w, cy = place[1] * h, r = place[2] * h;
			canvas.drawCircle(cx, cy, r, fillPaint);
			canvas.drawCircle(cx, cy, r, ringPaint);
			// Moving the baseline by half of the ascent plus descent centres the label vertically
			// on the circle.
			canvas.drawText(layout.labels[i], cx, cy - (labelPaint.descent() + labelPaint.ascent()) / 2f, labelPaint);
		}
	}
}
