/*
 * Draws a small draggable performance panel. A caller pushes a five-value array through setValues,
 * which also samples device memory use and this process's resident size. onDraw then renders
 * either an FPS pill or an FPS header with three ring gauges. Touch handling moves the view once
 * the finger passes the slop and keeps it inside the parent through clampToParent; a tap that
 * never moved toggles collapse instead. The collapse state and the last dragged position are
 * written to the preferences passed in.
 */
package app.menu;

import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solsarex.port.LauncherActivity;
import com.solsarex.port.NarutoActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Mini-monitor: FPS no topo + gauges circulares de CPU, GPU e RAM, alimentados por {@link #setValues}.
 * Arrastavel pelo ecra; a posicao e o estado recolhido ficam guardados nas preferencias.
 */
public final class StatsOverlayView extends View {
	/** Snapshot recebido: FPS, CPU %, CPU MHz, GPU %, GPU MHz. */
	public float[] metrics;
	/** -1 = ainda nao medido. */
	public float ramPercent = -1, ramMb = -1;

	public final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();

	/**
	 * ACTION_DOWN is the only place that sets dragging and resets moved; moved then stays true
	 * until the next down, which is how a tap and a drag are told apart at release.
	 */
	public boolean collapsed, dragging, moved;
	public final float touchSlop;
	public float dragOffsetX, dragOffsetY, touchDownX, touchDownY;
	public final SharedPreferences prefs;
	public final ActivityManager activityManager;
	public final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG), ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG), arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG), textPaint = new Paint(Paint.ANTI_ALIAS_FLAG), dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final RectF bounds = new RectF();
	public final float density;

	public final String resolutionLabel;

	public StatsOverlayView(NarutoActivity activity, SharedPreferences p) {
		super(activity);
		prefs = p;
		activityManager = (ActivityManager) activity.getSystemService(android.content.Context.ACTIVITY_SERVICE);
		density = activity.getResources().getDisplayMetrics().density;
		// At density 2.75 this is 22 px, so the finger must travel more than that on either axis
		// before the view follows it.
		touchSlop = 8f * density;
		collapsed = p.getBoolean("stats_collapsed", false);
		int r = p.getInt("menu_resolution_v4", 1);
		// The stored index is clamped to 0..6 before indexing the labels, and a missing preference
		// uses index 1.
		resolutionLabel = LauncherActivity.RESOLUTION_LABELS[Math.max(0, Math.min(6, r))];
		bgPaint.setColor(0x99000000);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(0x40FFFFFF);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setFakeBoldText(true);
		textPaint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
		dotPaint.setColor(0x40FFFFFF);
	}

	/**
	 * 800 gives "CPU 800 MHz" and 1850 gives "CPU 1.85 GHz"; zero or a negative value means no
	 * reading and prints dashes.
	 */
	public static String formatClock(String label, float mhz) {
		if (mhz <= 0) return label +  " -- MHz";
		if (mhz >= 1000) return  String.format("%s %.2f GHz", label, mhz / 1000f);
		return String.format("%s %.0f MHz", label, mhz);
	}

	/**
	 * Sizes are 74x30 dp collapsed and 230x100 dp expanded. The clamp is posted instead of run
	 * here because getWidth keeps the old size until the next layout pass.
	 */
	private void setCollapsed(boolean c) {
		collapsed = c;
		prefs.edit().putBoolean("stats_collapsed", collapsed).apply();
		var lp = getLayoutParams();
		if (lp != null) {
			lp.width = Math.round((collapsed ? 74 : 230) * density);
			lp.height = Math.round((collapsed ? 30 : 100) * density);
			setLayoutParams(lp);
		}
		// Re-enquadra na area disponível (no pai) após o resize + pede redesenho.
		post(new TaskRunnable(4, this));
		invalidate();
	}

	/** Confina o monitor à área do pai. */
	public final void clampToParent() {
		// A parent that has not been laid out yet has width 0, which would pin the view to x = 0.
		if (!(getParent() instanceof ViewGroup p) || p.getWidth() == 0) return;
		setX(Math.max(0f, Math.min(getX(), p.getWidth() - getWidth())));
		setY(Math.max(0f, Math.min(getY(), p.getHeight() - getHeight())));
		p.requestTransparentRegion(this);
	}

	/**
	 * Draws the track ring, and only for a non-negative percent a coloured arc clockwise from
	 * twelve o'clock. The hue goes from 120 at 0% through 60 at 50% to 0 at 100%, and 75% sweeps
	 * 270 degrees.
	 */
	public final void drawGauge(Canvas canvas, float cx, float cy, float radius, float percent, String label) {
		float stroke = 5f * density;
		ringPaint.setStrokeWidth(stroke);
		arcPaint.setStrokeWidth(stroke);
		bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
		canvas.drawOval(bounds, ringPaint);
		if (percent >= 0) {
			arcPaint.setColor(Color.HSVToColor(new float[]{120f * (1f - Math.max(0f, Math.min(1f, percent / 100f))), 0.85f, 1f}));
			canvas.drawArc(bounds, -90f, 360f * Math.min(percent, 100f) / 100f, false, arcPaint);
		}
		textPaint.setTextSize(12f * density);
		String value = percent >= 0 ? String.format("%.0f%%", percent) : "--";
		canvas.drawText(value, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
		textPaint.setTextSize(9.5f * density);
		canvas.drawText(label, cx, cy + radius + 13f * density, textPaint);
	}

	@Override
	public final void onDraw(Canvas canvas) {
		var s = metrics;
		if (s == null) return;
		float w = getWidth(), h = getHeight();
		String fps = s[0] >= 0 ? String.format("%.0f FPS", s[0]) : "-- FPS";
		bounds.set(0, 0, w, h);
		if (collapsed) {
			// Mini-pill: apenas FPS.
			canvas.drawRoundRect(bounds, h / 2f, h / 2f, bgPaint);
			textPaint.setTextSize(13f * density);
			canvas.drawText(fps, w / 2f, h / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
			return;
		}
		canvas.drawRoundRect(bounds, 12f * density, 12f * density, bgPaint);
		// Linha FPS + resolução escolhida; o ponto à direita = "recolher".
		textPaint.setTextSize(13f * density);
		canvas.drawText(fps + " · " + resolutionLabel, w / 2f, 17f * density, textPaint);
		canvas.drawCircle(w - 16f * density, 14f * density, 9f * density, dotPaint);
		textPaint.setTextSize(14f * density);
		canvas.drawText("\u2013", w - 16f * density, 14f * density - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
		// Gauge centres sit 50 dp down (26 + 20 + 4), and their labels land at 83 dp, inside the
		// 100 dp expanded height.
		float radius = 20f * density, y = 26f * density + radius + 4f * density;
		drawGauge(canvas, w * 0.18f, y, radius, s[1], formatClock("CPU", s[2]));
		drawGauge(canvas, w * 0.5f, y, radius, s[3], formatClock("GPU", s[4]));
		// The caption shows this process's resident size, while the ring shows device-wide used
		// memory. For example, 1536 MB prints "RAM 1.5 GB" and -1 prints "RAM --".
		String ram = ramMb >= 1024 ? String.format("RAM %.1f GB", ramMb / 1024f) : ramMb >= 0 ? String.format("RAM %.0f MB", ramMb) : "RAM --";
		drawGauge(canvas, w * 0.82f, y, radius, ramPercent, ram);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN -> {
				dragging = true;
				moved = false;
				touchDownX = e.getRawX();
				touchDownY = e.getRawY();
				// The finger's offset from the view origin is kept in screen coordinates, so the
				// grab point stays under the finger while the view itself moves.
				dragOffsetX = e.getRawX() - getX();
				dragOffsetY = e.getRawY() - getY();
			}
			case MotionEvent.ACTION_MOVE -> {
				if (dragging) {
					if (Math.abs(e.getRawX() - touchDownX) > touchSlop || Math.abs(e.getRawY() - touchDownY) > touchSlop)
						moved = true;
					if (moved) {
						setX(e.getRawX() - dragOffsetX);
						setY(e.getRawY() - dragOffsetY);
						clampToParent();
					}
				}
			}
			case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
				if (dragging) {
					dragging = false;
					// After a drag only the position is saved; the toggle runs only for an
					// ACTION_UP that never moved, so a cancel changes nothing.
					if (moved)
						// Guarda a posição corrente.
						prefs.edit()
								.putFloat("stats_x", getX())
								.putFloat("stats_y", getY())
								.apply();
					else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
						// Any tap expands the pill. An expanded panel collapses only for a tap in
						// the 34x30 dp top-right corner over the dash.
						if (collapsed) setCollapsed(false);
						else if (e.getX() > getWidth() - 34f * density && e.getY() < 30f * density) setCollapsed(true);
					}
				}
			}
		}
		// Consuming every event keeps MOVE and UP arriving here after DOWN.
		return true;
	}

	/** Entrega o snapshot das métricas; null esconde o monitor. */
	public void setValues(float[] values) {
		metrics = values;
		// Without a positive total, ramPercent keeps its previous value, which starts at -1.
		if (values != null && activityManager != null) {
			activityManager.getMemoryInfo(memInfo);
			if (memInfo.totalMem > 0)
				ramPercent = 100f * (memInfo.totalMem - memInfo.availMem) / memInfo.totalMem;
		}
		if (values != null) {
			try (var reader = new BufferedReader(new FileReader("/proc/self/statm"))) {
				// For example, 51200 resident pages give 51200 * 4096 / 1048576 = 200 MB.
				String[] fields = reader.readLine().trim().split("\\s+");
				// Páginas residentes (4 KiB) convertidas para MB.
				ramMb = Long.parseLong(fields[1]) * 4096f / (1024 * 1024);
			} catch (IOException | RuntimeException ignored) {
				// A missing file, an empty line or an unparsable field all end here.
				ramMb = -1;
			}
		}
		setVisibility(values != null ? VISIBLE : GONE);
		invalidate();
	}
}
