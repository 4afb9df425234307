/*
 * Draws an animated emblem: a radial background glow, a ring of 420 dots orbiting on a tilted
 * ellipse, and the centre glyph drawn as a blurred glow, a dark outline and a gradient fill. The
 * constructor gives every dot a radius, angle, speed, bob phase, size and tint, then starts an
 * endless animator whose listener only invalidates the view. onDraw measures real elapsed time
 * itself and advances the dots from it. The public progress and scale fields are written from
 * outside, for example by the pulse listeners, and are read only in onDraw.
 */
package app.menu;

import android.animation.ValueAnimator;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.solsarex.port.LauncherActivity;

import java.util.Random;

// Swirling ring of dots around a glowing 愛 glyph. Progress up to 1 gathers the ring,
// progress beyond 1 bursts it outward and fades it.
public final class LoveGlowView extends View {
    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Fixed seed, so every instance gets the same dot layout, speeds and tints.
     */
    public final Random random = new Random(7);
    private static final int COUNT = 420;
    public final float[] dotTheta = new float[COUNT];
    public final float[] dotRaw = new float[COUNT];      // radius fraction of the ring, 0.42..1
    public final float[] dotSpeed = new float[COUNT];
    public final float[] dotBob = new float[COUNT];
    public final float[] dotSize = new float[COUNT];
    public final int[] dotColor = new int[COUNT];

    public float scale = 1f;
    public float progress;
    public float time;
    public long lastNanos;
    public final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

    public LoveGlowView(LauncherActivity a) {
        super(a);
        // Software layer so that the BlurMaskFilter glow on the glyph is drawn, since
        // hardware-accelerated canvases do not apply mask filters on older API levels.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        strokePaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setTypeface(textPaint.getTypeface());
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(0xFF1A0503); // thin dark outline

        int[] tints = new int[] { 0xFFF3D9A2, 0xFFE8C07A, 0xFFD9A35A, 0xFFC08442, 0xFFAF7436, 0xFFF7E6BE };
        for (int i = 0; i < COUNT; i++) {
            // A uniform draw raised to the 0.8 power leans toward 1, so dots cluster slightly
            // toward the rim; e.g. 0.5 becomes about 0.574, giving a radius fraction of about
            // 0.753.
            dotRaw[i] = (float) Math.pow(random.nextFloat(), 0.8) * 0.58f + 0.42f;
            dotTheta[i] = random.nextFloat() * 6.2832f;
            // Inner dots orbit faster than the rim ("short distance runs fast").
            float inv = 1.6f / (dotRaw[i] + 0.35f);
            float dir = (random.nextFloat() < 0.12f) ? -0.45f : 1f; // few backtrack slightly
            float spread = 0.75f + random.nextFloat() * 0.5f;   // random pace
            // Signed angular speed in radians per second before scale: a dot at 0.42 gets 1.6/0.77
            // ≈ 2.08 and a rim dot gets 1.6/1.35 ≈ 1.19, then this is multiplied by a 0.75..1.25
            // pace and, for about 12% of dots, by -0.45 so they run backward more slowly.
            dotSpeed[i] = spread * (dir * inv);
            dotBob[i] = random.nextFloat() * 6.2832f; // independent in/out phase
            // Base radius is 0.6..1.7, or 0.6..2.8 for about 10% of dots; onDraw multiplies it by
            // display density and a depth factor.
            dotSize[i] = 0.6f + random.nextFloat() * (random.nextFloat() < 0.10f ? 2.2f : 1.1f); // base size, a few larger
            dotColor[i] = tints[random.nextInt(tints.length)];
        }

        // Repaint loop while the view is shown; it stops when the view leaves its window.
        // The animated value is unused in mode 0. It only triggers a repaint each frame; timing
        // comes from nanoTime.
        animator.setDuration(1000L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new PulseUpdateListener(this, 0));
        // Started here so the view animates from creation; onAttachedToWindow only restarts it
        // after a detach has cancelled it.
        animator.start();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!animator.isStarted()) animator.start();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Cancelling stops the per-frame invalidate calls while off-screen; lastNanos is kept, so
        // the first frame after reattaching gets the capped 0.05 s step.
        animator.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Clamps alpha to 0..255 and places it in the top byte over the colour's RGB; e.g.
     * withAlpha(300, 0x123456) gives 0xFF123456, and a negative alpha gives a fully transparent
     * colour.
     */
    public static int withAlpha(int alpha, int rgb) {
        alpha = Math.max(0, Math.min(255, alpha));
        return (alpha << 24) | (rgb & 0x00FFFFFF);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        long now = System.nanoTime();
        // Seconds since the previous frame: 0 on the first frame and capped at 0.05, so a stall
        // moves the dots by at most one short step.
        float dt = lastNanos == 0 ? 0 : Math.min((now - lastNanos) / 1_000_000_000f, 0.05f);
        lastNanos = now;
        time += dt;

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.94f;
        // Nothing is drawn at zero size, although time has already advanced.
        if (radius <= 0f) return;

        float density = getResources().getDisplayMetrics().density;
        // Oscillates between 0 and 1 with a period of about 3 seconds (2π/2.1).
        float pulse = (float) Math.sin(time * 2.1) * 0.5f + 0.5f;
        float gather = Math.min(1f, progress);
        // Splits progress into two phases: at 1.5, gather is 1 and burst 0.5; below 1, burst stays
        // 0.
        float burst = Math.max(0f, progress - 1f);

        glowPaint.setMaskFilter(null);
        int[] glowColors = new int[] { withAlpha((int) (pulse * 60f) + 120, 0xFF3A1E), withAlpha(60, 0xC0392B), 0 };
        // Radius breathes between 0.55 and 0.61 of radius and grows by a further 0.4 of radius at
        // burst 1.
        float glowRadius = (burst * 0.4f + (pulse * 0.06f + 0.55f)) * radius;
        glowPaint.setShader(new RadialGradient(cx, cy, glowRadius, glowColors,
                new float[] {0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, glowRadius, glowPaint);
        glowPaint.setShader(null);

        // Pass 0 draws the back half of the ring and the glyph, pass 1 the front half.
        for (int pass = 0; pass < 2; pass++) {
            for (int d = 0; d < COUNT; d++) {
                if (pass == 0) {
                    // Dots advance only in pass 0, so each one moves once per frame; scale speeds
                    // all of them up by the same factor.
                    dotTheta[d] = dotSpeed[d] * scale * dt + dotTheta[d];
                    dotBob[d] = dt * 1.3f + dotBob[d];
                }
                double theta = dotTheta[d];
                // A positive sine puts the dot below centre on screen, the side that is treated as
                // nearer the viewer.
                boolean front = Math.sin(theta) > 0.0;
                // Pass 0 takes the back dots and pass 1 the front dots, so the glyph drawn between
                // the passes covers the back of the ring and is overlapped by the front.
                if ((pass == 1) == front) {
                    float raw = dotRaw[d];
                    // The ring shrinks to 45% as gather reaches 1, then expands quadratically with
                    // burst; at burst 1 a dot sits at 4.5 × 0.45 = 2.025 times its raw fraction of
                    // radius.
                    float r = (3.5f * burst * burst + 1f) * ((1f - gather * 0.55f) * raw) * radius;
                    // Radial wobble of up to 5% of radius, fading out as gather approaches 1.
                    float bob = (1f - gather) * ((float) Math.sin(raw * 5f + dotBob[d]) * radius * 0.05f);
                    float x = r * (float) Math.cos(theta) + cx;
                    // The vertical squash runs from 0.46 to 1.0 with gather, times 0.9, so the
                    // flat ellipse opens toward a near circle; the whole ring sits 4% of radius
                    // above centre.
                    float y = (0.54f * gather + 0.46f) * r * (float) Math.sin(theta) * 0.9f + cy + bob - 0.04f * radius;
                    float depth = front ? 1f : 0.45f;
                    // Back dots get 45% opacity, and all dots fade linearly as burst rises; e.g. a
                    // front dot at burst 0.5 gets alpha 127.
                    dotPaint.setColor(((int) ((1f - burst) * (255f * depth)) << 24) | (dotColor[d] & 0xFFFFFF));
                    // Front dots are drawn at 1.2 times their base size and back dots at 0.98
                    // times.
                    canvas.drawCircle(x, y, (depth * 0.4f + 0.8f) * (dotSize[d] * density), dotPaint);
                }
            }
            if (pass == 0) {
                // The glyph is 74% of radius tall and grows by a quarter at burst 1.
                float textSize = (burst * 0.25f + 1f) * (0.74f * radius);
                textPaint.setTextSize(textSize);
                strokePaint.setTextSize(textSize);
                float descent = textPaint.descent();
                // Ascent is negative and descent positive, so subtracting their mean from cy puts
                // the glyph's vertical middle on the centre.
                float baseline = cy - (textPaint.ascent() + descent) / 2f;
                float fade = 1f - burst;
                int alpha = (int) (255f * fade);

                glowPaint.setShader(null);
                // The layers are drawn in this order at the same position: blurred glow, then
                // outline, then gradient fill, so the fill ends up on top.
                glowPaint.setColor(withAlpha((int) ((90f * pulse + 110f) * fade), 0xFF2A1A));
                glowPaint.setMaskFilter(new BlurMaskFilter(0.12f * textSize, BlurMaskFilter.Blur.NORMAL));
                glowPaint.setTextAlign(Paint.Align.CENTER);
                glowPaint.setTypeface(textPaint.getTypeface());
                glowPaint.setTextSize(textSize);
                canvas.drawText("\u611b", cx, baseline, glowPaint);
                // Cleared so that the next frame's background glow circle is not blurred.
                glowPaint.setMaskFilter(null);

                strokePaint.setStrokeWidth(textSize * 0.06f);
                strokePaint.setAlpha(alpha);
                canvas.drawText("\u611b", cx, baseline, strokePaint);

                float half = textSize * 0.5f;
                int[] fill = new int[] { withAlpha(alpha, 0xFF6B4A), withAlpha(alpha, 0xE0202A), withAlpha(alpha, 0x8E0E14) };
                // The gradient spans textSize centred on cy, roughly the glyph's height, and runs
                // from the first fill colour at the top to the last at the bottom.
                textPaint.setShader(new LinearGradient(0f, cy - half, 0f, cy + half, fill, null, Shader.TileMode.CLAMP));
                canvas.drawText("\u611b", cx, baseline, textPaint);
                textPaint.setShader(null);
            }
        }

        // The core disc appears only once gather passes 0.6, with alpha ramping from 0 there to
        // 235 at full gather (e.g. 117 at 0.8). It is drawn last, over both the dots and the
        // glyph.
        if (gather > 0.6f) {
            float coreRadius = (burst * 0.1f + 0.42f) * radius;
            int coreAlpha = (int) ((1f - burst) * ((gather - 0.6f) / 0.4f) * 235f);
            int[] coreColors = new int[] { withAlpha(coreAlpha, 0xF3D9A2), withAlpha(coreAlpha, 0xB07438), withAlpha(coreAlpha, 0x6A3E1C) };
            // The gradient centre sits up and to the left of the disc centre and has 1.3 times its
            // radius, which gives an off-centre highlight whose last colour is never reached
            // inside the disc.
            haloPaint.setShader(new RadialGradient(cx - 0.3f * coreRadius, cy - 0.35f * coreRadius, coreRadius * 1.3f,
                    coreColors, new float[] {0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, coreRadius, haloPaint);
        }
    }
}
