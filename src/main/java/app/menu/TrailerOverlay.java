/*
 * Paints a decorative frame over the trailer video: a vertical shade, a vignette, a two-layer
 * rounded border, corner brackets, and a "TRAILER" pill with a pulsing dot while the host has a
 * TextureView. onSizeChanged builds the shaders and paths that depend on size, and onDraw uses
 * them. onDraw animates by requesting another frame every time it runs. Touches are not consumed.
 */
package app.menu;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.solsarex.port.LauncherActivity;

public final class TrailerOverlay extends View {
    public final TrailerLayout host;

    public final Paint shadePaint = new Paint();
    public final Paint vignettePaint = new Paint();
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint chevronPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pillBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path chevronPath = new Path();
    public final Path playPath = new Path();
    public final RectF bounds = new RectF();

    /**
     * pillHeight, labelWidth and arrowSize are in pixels, scaled by host.density and set in
     * onSizeChanged.
     */
    public float pillHeight;
    public float labelWidth;
    public float arrowSize;
    /**
     * Seconds of animation time accumulated from frame gaps; it drives the dot's pulse.
     */
    public float phase;
    public long lastFrameNanos;

    public TrailerOverlay(TrailerLayout host, LauncherActivity context) {
        super(context);
        this.host = host;

        borderPaint.setStyle(Paint.Style.STROKE);
        chevronPaint.setStyle(Paint.Style.STROKE);
        chevronPaint.setStrokeWidth(2.4f * host.density);
        pillPaint.setStyle(Paint.Style.FILL);
        pillPaint.setColor(0xB8080610);
        pillBorderPaint.setStyle(Paint.Style.STROKE);
        pillBorderPaint.setStrokeWidth(Math.max(1f, host.density));
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(0xFFFF3B3B);
        labelPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        labelPaint.setLetterSpacing(0.18f);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        // Alpha rises toward the bottom of the view, where it is fully opaque. The lightest stop
        // is a quarter of the way down.
        shadePaint.setShader(new LinearGradient(0, 0, 0, h, new int[] {
                0x8C08060E, 0x1A08060E, 0x3308060E, 0xE608060E, 0xFF0B0A12
        }, new float[] { 0f, 0.25f, 0.5f, 0.78f, 1f }, Shader.TileMode.CLAMP));
        // The center sits at 40% of the height and the radius is 0.75 of the longer side. The
        // inner half of that radius stays clear. For 1000x600 the center is (500, 240), the radius
        // is 750, and it is clear out to 375.
        vignettePaint.setShader(new RadialGradient(
                w / 2f,
                h * 0.4f,
                Math.max(w, h) * 0.75f,
                new int[] { 0x00000000, 0x00000000, 0xB008060E },
                new float[] { 0f, 0.5f, 1f },
                Shader.TileMode.CLAMP));

        // Corner brackets: one L-shaped stroke per corner.
        float m = 8 * host.density;
        // m is the inset and s the arm length. At density 2 the top-left bracket runs (16, 44) to
        // (16, 16) to (44, 16).
        float s = 14 * host.density;
        chevronPath.reset();
        chevronPath.moveTo(m, m + s);
        chevronPath.lineTo(m, m);
        chevronPath.lineTo(m + s, m);
        chevronPath.moveTo(w - m - s, m);
        chevronPath.lineTo(w - m, m);
        chevronPath.lineTo(w - m, m + s);
        chevronPath.moveTo(m, h - m - s);
        chevronPath.lineTo(m, h - m);
        chevronPath.lineTo(m + s, h - m);
        chevronPath.moveTo(w - m - s, h - m);
        chevronPath.lineTo(w - m, h - m);
        chevronPath.lineTo(w - m, h - m - s);

        labelPaint.setTextSize(9.5f * host.density);
        pillHeight = 20 * host.density;
        // The 30dp of extra width holds the dot and padding: the text starts at 19dp, which leaves
        // 11dp after it.
        labelWidth = labelPaint.measureText("TRAILER") + 30 * host.density;
        arrowSize = 12 * host.density;
        playPath.reset();
        // The shape is centered on the origin and spans arrowSize in height, from x = -0.45 to
        // 0.18 of arrowSize.
        playPath.moveTo(-arrowSize * 0.45f, -arrowSize * 0.22f);
        playPath.lineTo(-arrowSize * 0.15f, -arrowSize * 0.22f);
        playPath.lineTo(arrowSize * 0.18f, -arrowSize * 0.5f);
        playPath.lineTo(arrowSize * 0.18f, arrowSize * 0.5f);
        playPath.lineTo(-arrowSize * 0.15f, arrowSize * 0.22f);
        playPath.lineTo(-arrowSize * 0.45f, arrowSize * 0.22f);
        playPath.close();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        long now = System.nanoTime();
        // The first frame adds nothing. Gaps are capped at 0.05 s, so a 2-second stall advances
        // phase by only 0.05.
        float dt = lastFrameNanos == 0 ? 0 : Math.min((now - lastFrameNanos) / 1e9f, 0.05f);
        lastFrameNanos = now;
        phase += dt;

        float w = getWidth();
        float h = getHeight();
        canvas.drawRect(0, 0, w, h, shadePaint);
        canvas.drawRect(0, 0, w, h, vignettePaint);

        float r = 12 * host.density;
        borderPaint.setStrokeWidth(5 * host.density);
        borderPaint.setColor(0xFF1A1210);
        // Each stroke is centered on its rectangle, so this 5dp stroke inset by 2.5dp covers the
        // outer 5dp. The 2dp stroke inset by 1dp below covers the outer 2dp on top of it.
        bounds.set(2.5f * host.density, 2.5f * host.density, w - 2.5f * host.density, h - 2.5f * host.density);
        canvas.drawRoundRect(bounds, r, r, borderPaint);
        borderPaint.setStrokeWidth(2 * host.density);
        borderPaint.setColor(0xFFC0392B);
        bounds.set(host.density, host.density, w - host.density, h - host.density);
        canvas.drawRoundRect(bounds, r, r, borderPaint);

        chevronPaint.setColor(TrailerLayout.withAlpha(0xFFC0392B, 0.9f));
        canvas.drawPath(chevronPath, chevronPaint);

        float px = 14 * host.density;
        float py = 14 * host.density;
        if (host.textureView != null) {
            // The bounds field is reused for every shape, so no rectangle is allocated per frame.
            bounds.set(px, py, px + labelWidth, py + pillHeight);
            // A corner radius of half the height gives fully rounded ends.
            canvas.drawRoundRect(bounds, pillHeight / 2f, pillHeight / 2f, pillPaint);
            pillBorderPaint.setColor(TrailerLayout.withAlpha(0xFFFFD27A, 0.55f));
            canvas.drawRoundRect(bounds, pillHeight / 2f, pillHeight / 2f, pillBorderPaint);

            // Ranges from 0.2 to 1.0 with a period of 2π/2.2, about 2.86 s. At phase 0 it is 0.6,
            // which is alpha 153.
            float pulse = 0.6f + 0.4f * (float) Math.sin(phase * 2.2f);
            dotPaint.setColor(TrailerLayout.withAlpha(0xFFFF3B3B, pulse));
            canvas.drawCircle(px + 11 * host.density, py + pillHeight / 2f, 3.2f * host.density, dotPaint);

            labelPaint.setColor(0xFFFFD27A);
            // ascent is negative, so subtracting half of descent+ascent moves the baseline down to
            // center the text vertically. With ascent -10 and descent 3, the baseline sits 3.5 px
            // below the pill's middle.
            canvas.drawText("TRAILER", px + 19 * host.density, py + pillHeight / 2f - (labelPaint.descent() + labelPaint.ascent()) / 2f, labelPaint);
        }

        // Requesting the next frame on every draw keeps the pulse animating while the view is
        // drawn.
        postInvalidateOnAnimation();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves every touch to the views underneath.
        return false;
    }
}
