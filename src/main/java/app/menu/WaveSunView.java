/*
 * Paints a full-view dusk scene on every frame: a vertical sky gradient, flickering dots in the
 * upper part, a haloed sun with faint spots, three scrolling wave bands, horizontal streaks and
 * small drifting particles. onSizeChanged rebuilds the sky shader and scatters the sky dots,
 * streaks and particles across the new size. onDraw then advances them by real elapsed time and
 * ends by requesting the next animation frame, so the view redraws continuously. The public
 * warmth, sunXRatio and sunYRatio fields are read each frame; warmth speeds up the drift and the
 * waves, lifts the particles and adds a warm overlay.
 */
package app.menu;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

import java.util.Random;

// Animated dusk scene: twinkling sky dots, a sun, layered waves, drifting streaks and dust.
public final class WaveSunView extends View {
    public final Paint skyPaint = new Paint();
    public final Paint particlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Path wavePath = new Path();
    /**
     * Fixed seed, but each resize draws further values from the same sequence, so the layout after
     * a resize differs from the first one.
     */
    public final Random random = new Random(3);

    private static final int SKY_PARTICLES = 70;
    private static final int STREAMS = 230;
    private static final int CLOUDS = 14;

    public final float[] partX = new float[SKY_PARTICLES];
    public final float[] partY = new float[SKY_PARTICLES];
    public final float[] partPhase = new float[SKY_PARTICLES];
    public final float[] partRadius = new float[SKY_PARTICLES];

    public final float[] streamX = new float[STREAMS];
    public final float[] streamY = new float[STREAMS];
    public final float[] streamSpeed = new float[STREAMS];
    public final float[] streamLen = new float[STREAMS];
    public final float[] streamPhase = new float[STREAMS];

    public final int[] streamColor = new int[STREAMS];

    public final float[] cloudX = new float[CLOUDS];
    public final float[] cloudY = new float[CLOUDS];
    public final float[] cloudWidth = new float[CLOUDS];
    public final float[] cloudSpeed = new float[CLOUDS];

    public float time;
    public float waveOffset;
    public float warmth;
    public float sunXRatio = 0.24f;
    public float sunYRatio = 0.30f;

    public long lastFrameNanos;

    public WaveSunView(Activity activity) {
        super(activity);
    }

    public final float density() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * With offset true, the particle is scattered anywhere across the width for the initial fill;
     * with false, it starts up to 20% of the width left of the edge and drifts in. The 0.6 power
     * pushes y toward the bottom: a draw of 0.5 becomes about 0.66, giving y ≈ 0.78 of height.
     */
    public final void resetStream(int index, boolean offset) {
        int width = Math.max(getWidth(), 1);
        int height = Math.max(getHeight(), 1);

        streamX[index] = offset ? random.nextFloat() * width : -random.nextFloat() * width * 0.2f;
        streamY[index] = height * (0.35f + 0.65f * (float) Math.pow(random.nextFloat(), 0.6));
        streamSpeed[index] = (40f + random.nextFloat() * 110f) * density();
        streamLen[index] = (0.7f + random.nextFloat() * 1.8f) * density();
        streamPhase[index] = random.nextFloat() * 6.2832f;

        int[] tints = new int[] {
                0xE8C07A, // champagne gold
                0xD9A35A, // ochre
                0xF3D9A2, // pale cream
                0xC08442, // bronze
        };
        streamColor[index] = tints[random.nextInt(tints.length)];
    }

    /**
     * A streak's head starts up to half the width off the left edge when not offset; widths are
     * 60..220 dp, speeds 220..480 dp/s before the warmPhase factor, and heights 0.45..0.95 of the
     * view.
     */
    public final void resetCloud(int index, boolean offset) {
        int width = Math.max(getWidth(), 1);
        int height = Math.max(getHeight(), 1);

        cloudX[index] = offset ? random.nextFloat() * width : -random.nextFloat() * width * 0.5f;
        cloudY[index] = height * (0.45f + random.nextFloat() * 0.5f);
        cloudWidth[index] = (60f + random.nextFloat() * 160f) * density();
        cloudSpeed[index] = (220f + random.nextFloat() * 260f) * density();
    }

    /**
     * Every size change re-randomizes all sky dots, particles and streaks, so their motion
     * restarts from a fresh scatter.
     */
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        skyPaint.setShader(new LinearGradient(0, 0, 0, h,
                new int[] {
                        0xFF070714, // deep night
                        0xFF15102A, // plum
                        0xFF3A1A22, // wine
                        0xFF7A3E24, // rust
                        0xFFB86A32, // sunset glow
                },
                new float[] {0f, 0.35f, 0.62f, 0.82f, 1f},
                Shader.TileMode.CLAMP));

        for (int i = 0; i < SKY_PARTICLES; i++) {
            partX[i] = random.nextFloat() * w;
            // Sky dots are kept in the top 55% of the view.
            partY[i] = random.nextFloat() * h * 0.55f;
            partPhase[i] = random.nextFloat() * 6.2832f;
            partRadius[i] = (0.5f + random.nextFloat() * 1.2f) * density();
        }

        for (int i = 0; i < STREAMS; i++) resetStream(i, true);
        for (int i = 0; i < CLOUDS; i++) resetCloud(i, true);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        long now = System.nanoTime();
        // The step is 0 on the first frame and capped at 0.05 s, so a long pause does not jump
        // everything forward.
        float dt = lastFrameNanos == 0 ? 0 : Math.min((now - lastFrameNanos) / 1_000_000_000f, 0.05f);
        lastFrameNanos = now;

        time += dt;

        int width = getWidth();
        int height = getHeight();

        canvas.drawRect(0, 0, width, height, skyPaint);

        for (int i = 0; i < SKY_PARTICLES; i++) {
            float flicker = 0.5f + 0.5f * (float) Math.sin(time * 1.7f + partPhase[i]);
            float brightness = 80 + flicker * 150;
            // Dots fade toward the horizon: the factor is 1 at the top and 0 at 60% of height, so
            // a dot at 0.3 of height gets half of its 80..230 brightness.
            int alpha = (int) ((1.0f - partY[i] / (height * 0.6f)) * brightness);
            alpha = Math.max(0, alpha);
            particlePaint.setColor((alpha << 24) | 0xFFF4E0);
            canvas.drawCircle(partX[i], partY[i], partRadius[i], particlePaint);
        }

        float sunX = width * sunXRatio;
        float sunY = height * sunYRatio;
        // The sun's radius is 30% of the smaller side, and its halo reaches 2.4 times that.
        float sunR = Math.min(width, height) * 0.30f;

        sunPaint.setColor(0xFFFFFFFF);
        // The halo is flat inside its first 30% and fully transparent at its rim.
        sunPaint.setShader(new RadialGradient(sunX, sunY, sunR * 2.4f,
                new int[] {0x66FFE9C4, 0x22FFB070, 0x00000000},
                new float[] {0.30f, 0.60f, 1.0f},
                Shader.TileMode.CLAMP));
        canvas.drawCircle(sunX, sunY, sunR * 2.4f, sunPaint);

        // An opaque white paint colour leaves the shader's colours unmodulated.
        sunPaint.setColor(0xFFFFFFFF);
        sunPaint.setShader(new RadialGradient(sunX - sunR * 0.25f, sunY - sunR * 0.30f, sunR * 1.4f,
                new int[] {0xFFFFF4DC, 0xFFF2D7A8, 0xFFD9B27A},
                new float[] {0.0f, 0.6f, 1.0f},
                Shader.TileMode.CLAMP));
        canvas.drawCircle(sunX, sunY, sunR, sunPaint);

        sunPaint.setShader(null);
        // Translucent spots laid over the sun disc at fixed offsets proportional to its radius.
        sunPaint.setColor(0x22A0763E);
        canvas.drawCircle(sunX + sunR * 0.25f, sunY - sunR * 0.15f, sunR * 0.22f, sunPaint);
        canvas.drawCircle(sunX - sunR * 0.30f, sunY + sunR * 0.25f, sunR * 0.16f, sunPaint);
        canvas.drawCircle(sunX + sunR * 0.05f, sunY + sunR * 0.42f, sunR * 0.11f, sunPaint);
        canvas.drawCircle(sunX - sunR * 0.42f, sunY - sunR * 0.30f, sunR * 0.08f, sunPaint);

        // The sum of two slow sines lies between 0.25 and 1.25 and is used as a speed factor. At
        // warmth 0 it stays positive, so streaks and particles keep moving right at a varying
        // pace; warmth 1 multiplies it by 7.
        float phase = 0.75f + 0.35f * (float) Math.sin(time * 0.6) + 0.15f * (float) Math.sin(time * 1.9);
        float warmPhase = phase * (1.0f + warmth * 6.0f);
        // The waves scroll at 6 dp per second at warmth 0 and three times that at warmth 1.
        waveOffset += (warmth * 2.0f + 1.0f) * (density() * (dt * 6f));

        int[][] waveColors = new int[][] {
                {0xFF6E3A22, 0xFF4A2414}, // back
                {0xFF8A4E2A, 0xFF5C2E18}, // middle
                {0xFF3A1A10, 0xFF1E0C07}, // front
        };
        float[] tops = new float[] {0.70f, 0.80f, 0.90f};
        float[] amps = new float[] {0.06f, 0.07f, 0.06f};
        float[] freqs = new float[] {0.55f, 0.42f, 0.33f};
        // Per-layer parallax: the back layer scrolls at a quarter of the front layer's rate.
        float[] shifts = new float[] {0.25f, 0.55f, 1.0f};

        for (int layer = 0; layer < 3; layer++) {
            wavePath.reset();
            wavePath.moveTo(0, height);
            float shift = waveOffset * shifts[layer];
            // Samples every 8 px and runs past width+8, so the outline always reaches beyond the
            // right edge before it closes down to the bottom.
            for (int x = 0; x <= width + 8; x += 8) {
                // One theta unit spans freqs of the width, e.g. 550 px for the back layer on a
                // 1000 px view, and the main sine completes one cycle per unit.
                float theta = (x + shift) / (width * freqs[layer]);
                float baseTop = height * tops[layer];
                float amp = height * amps[layer];
                // The 0.6 and 0.4 weights keep the crest within amp of baseTop, and the layer
                // index shifts the second sine's phase so the layers differ in shape.
                float yy = baseTop
                        - amp * (float) (Math.sin(theta * 2 * Math.PI) * 0.6
                                + Math.sin(theta * 4.3 * Math.PI + layer) * 0.4);
                wavePath.lineTo(x, yy);
            }
            wavePath.lineTo(width, height);
            wavePath.close();
            // The gradient runs from the highest possible crest down to the bottom of the view.
            wavePaint.setShader(new LinearGradient(0, height * (tops[layer] - amps[layer]), 0, height,
                    waveColors[layer][0], waveColors[layer][1],
                    Shader.TileMode.CLAMP));
            canvas.drawPath(wavePath, wavePaint);
        }
        wavePaint.setShader(null);

        particlePaint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < CLOUDS; i++) {
            cloudX[i] += cloudSpeed[i] * warmPhase * dt;
            // A streak is recycled once its tail has passed the right edge.
            if (cloudX[i] - cloudWidth[i] > width) resetCloud(i, false);
            // The start colour has a zero alpha byte, so the streak fades in from transparent at
            // its tail to alpha 70 at its head, or 190 at warmth 1.
            particlePaint.setShader(new LinearGradient(cloudX[i] - cloudWidth[i], 0, cloudX[i], 0,
                    0xE8C07A, (int) (70 + warmth * 120) << 24 | 0xE8C07A, Shader.TileMode.CLAMP));
            particlePaint.setStrokeWidth(1.2f * density());
            // Bobs by ±4 dp, each streak on its own phase taken from its index.
            float cy = cloudY[i] + (float) Math.sin(time * 2f + i) * 4f * density();
            canvas.drawLine(cloudX[i] - cloudWidth[i], cy, cloudX[i], cy, particlePaint);
        }
        particlePaint.setShader(null);

        for (int i = 0; i < STREAMS; i++) {
            streamPhase[i] += 2.2f * dt;
            streamX[i] += streamSpeed[i] * warmPhase * dt;
            // Vertical sway of up to 12 dp/s, with warmth adding an upward drift of up to 20 dp/s.
            streamY[i] += 12f * (float) Math.sin(streamPhase[i]) * density() * dt
                    - warmth * 20f * density() * dt;

            // Recycled 10 px past the right edge with a new height, speed, size and tint.
            if (streamX[i] > width + 10) resetStream(i, false);

            // Relative height drives both opacity, from 110 at the top to 230 at the bottom
            // (capped at 255), and radius, from 0.7 to 1.3 times the base.
            float progress = streamY[i] / Math.max(height, 1);
            int alpha = (int) (110 + progress * 120);
            particlePaint.setColor((Math.min(255, alpha) << 24) | streamColor[i]);

            float len = streamLen[i] * (0.7f + progress * 0.6f);
            canvas.drawCircle(streamX[i], streamY[i], len, particlePaint);
        }

        if (warmth > 0f) {
            // A warm wash over the whole scene with alpha warmth×200, e.g. 100 at warmth 0.5.
            particlePaint.setColor(((int) (warmth * 200)) << 24 | 0xC8925A);
            canvas.drawRect(0, 0, width, height, particlePaint);
        }

        // Requesting the next frame from every draw keeps the scene animating without a separate
        // timer.
        postInvalidateOnAnimation();
    }
}
