package app.menu;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

/**
 * Full-screen layer over the menu: a ring cursor that glides to the chosen option, and the
 * option's "jutsu", a burst of particles in a colour of its own. Never takes touches, and only
 * animates while something moves.
 */
public final class CursorOverlay extends View {
	private static final int MAX_PARTICLES = 96;

	public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint particlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Random random = new Random(5);
	public final float density;

	public final float[] partX = new float[MAX_PARTICLES];
	public final float[] partY = new float[MAX_PARTICLES];
	public final float[] partVx = new float[MAX_PARTICLES];
	public final float[] partVy = new float[MAX_PARTICLES];
	/** Seconds left; 0 = free slot. */
	public final float[] partLife = new float[MAX_PARTICLES];
	public final int[] partColor = new int[MAX_PARTICLES];

	/** Colour of the last effect; set by moveTo, used by burst. */
	public int color = 0xFFFFD27A;
	public boolean placed;
	public float x, y, targetX, targetY;
	public long lastNanos;

	public CursorOverlay(Activity activity) {
		super(activity);
		density = activity.getResources().getDisplayMetrics().density;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2.5f * density);
		setClickable(false);
		setFocusable(false);
	}

	/** Each of the 17 option indexes gets its own hue. */
	public static int colorFor(int buttonIndex) {
		return Color.HSVToColor(new float[] {(Math.floorMod(buttonIndex, 17) * 360f / 17f), 0.75f, 1f});
	}

	public final void moveTo(int buttonIndex, float toX, float toY) {
		color = colorFor(buttonIndex);
		if (!placed) {
			x = toX;
			y = toY;
			placed = true;
		}
		targetX = toX;
		targetY = toY;
		burst(18, toX, toY);
	}

	public final void burst(int count, float atX, float atY) {
		for (int i = 0, slot = 0; i < count && slot < MAX_PARTICLES; slot++) {
			if (partLife[slot] > 0) continue;
			double angle = random.nextDouble() * Math.PI * 2;
			float speed = (60f + random.nextFloat() * 140f) * density;
			partX[slot] = atX;
			partY[slot] = atY;
			partVx[slot] = (float) Math.cos(angle) * speed;
			partVy[slot] = (float) Math.sin(angle) * speed;
			partLife[slot] = 0.5f + random.nextFloat() * 0.4f;
			partColor[slot] = color;
			i++;
		}
		lastNanos = 0;
		invalidate();
	}

	@Override
	public final void onDraw(Canvas canvas) {
		long now = System.nanoTime();
		float dt = lastNanos == 0 ? 0 : Math.min((now - lastNanos) / 1_000_000_000f, 0.05f);
		lastNanos = now;
		boolean moving = false;
		for (int i = 0; i < MAX_PARTICLES; i++) {
			if (partLife[i] <= 0) continue;
			partLife[i] -= dt;
			partX[i] += partVx[i] * dt;
			partY[i] += partVy[i] * dt;
			if (partLife[i] <= 0) continue;
			moving = true;
			particlePaint.setColor(((int) (Math.min(1f, partLife[i] * 2f) * 255) << 24) | (partColor[i] & 0xFFFFFF));
			canvas.drawCircle(partX[i], partY[i], 3f * density, particlePaint);
		}
		if (placed) {
			// Covers a fifth of the remaining way each 1/60 s.
			float step = 1f - (float) Math.pow(0.8f, dt * 60f);
			x += (targetX - x) * step;
			y += (targetY - y) * step;
			if (Math.abs(targetX - x) > 0.5f || Math.abs(targetY - y) > 0.5f) {
				moving = true;
			}
			ringPaint.setColor(color);
			canvas.drawCircle(x, y, 16f * density, ringPaint);
		}
		if (moving) {
			postInvalidateOnAnimation();
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
