/*
 * Full-screen animated overlay that reports progress while shader pipelines are prepared. Callers
 * push a phase and done/total counts through updateProgress, which turns them into a target
 * fraction that only ever grows. Each onDraw eases a displayed fraction toward that target and
 * uses it for the ring, bar and percent text. onDraw keeps requesting the next frame while the
 * view is visible and not fading. fadeOutAndHide jumps progress to full, fades alpha to zero, then
 * hides the view and runs the callback.
 */
package com.jalredor.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

/**
 * Weapon-X style loading overlay shown while Vulkan shader pipelines are warmed.
 */
public class ShaderLoadingView extends View {

    /**
     * Phase codes accepted by updateProgress. Their order matters because onDraw tests phase >=
     * PHASE_COMPLETE, and any value outside these six falls to the default branches, which treat
     * it as complete.
     */
    private static final int PHASE_INIT          = 0;
    private static final int PHASE_DRIVER_CACHE  = 1;
    private static final int PHASE_TRANSLATE     = 2;
    private static final int PHASE_COMPILE       = 3;
    private static final int PHASE_FINALIZE      = 4;
    private static final int PHASE_COMPLETE      = 5;

    /**
     * onDraw rotates through these by elapsed time and wraps back to the first after the last.
     */
    private static final String[] TIPS = {
        "Pre-compiling Vulkan pipelines before start prevents mid-combat shader stutter.",
        "Pure FP32 shaders + 1x MSAA keep blue depth fog crisp and frame pacing at 60 FPS.",
        "Tap the top-left Controls button anytime in-game to add L3/R3, combos, or move buttons.",
        "Compiled driver caches persist automatically across restarts for near-instant boots."
    };

    private final Paint bgPaint = new Paint();
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emblemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint phasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pctPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint countPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shimmerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sparkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Matrix iconMatrix = new Matrix();
    private final RectF barRect = new RectF();
    private final RectF fillRect = new RectF();
    /**
     * Start position, upward speed in pixels per second, and radius for each spark. They are
     * filled once on the first draw with a nonzero size, so they fit the size at that moment and
     * are not recomputed if the view later resizes.
     */
    private final float[] sparkX = new float[28];
    private final float[] sparkY = new float[28];
    private final float[] sparkVy = new float[28];
    private final float[] sparkSize = new float[28];
    private boolean sparksInit = false;

    private Bitmap iconBitmap;
    private BitmapShader iconShader;

    private int phase = PHASE_INIT;
    private int done = 0;
    private int total = 0;
    /**
     * Only updateProgress and fadeOutAndHide raise targetFraction. displayFraction chases it in
     * onDraw and is the value the ring, bar and percent show.
     */
    private float targetFraction = 0.03f;
    private float displayFraction = 0.02f;
    /**
     * Origin for all time-based animation, so t in onDraw counts from construction rather than
     * from when the view first appears.
     */
    private long startTimeMs = System.currentTimeMillis();
    private boolean fadingOut = false;

    public ShaderLoadingView(Context context) {
        super(context);
        // Being clickable and focusable lets the overlay take touches instead of letting them
        // reach views beneath it.
        setClickable(true);
        setFocusable(true);

        // If decoding yields null, the emblem fill is skipped and only the rings and slashes are
        // drawn.
        iconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        if (iconBitmap != null) {
            iconShader = new BitmapShader(iconBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            emblemPaint.setShader(iconShader);
        }

        gridPaint.setColor(Color.argb(26, 203, 213, 225));
        gridPaint.setStrokeWidth(1.5f);

        ringPaint.setStyle(Paint.Style.STROKE);

        titlePaint.setColor(WolverineTheme.TEXT_PRIMARY);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));

        subPaint.setColor(WolverineTheme.CRIMSON_BRIGHT);
        subPaint.setTextAlign(Paint.Align.CENTER);
        subPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));

        phasePaint.setColor(WolverineTheme.ADAMANTIUM);
        phasePaint.setTextAlign(Paint.Align.LEFT);
        phasePaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));

        pctPaint.setColor(WolverineTheme.AMBER_CLAW);
        pctPaint.setTextAlign(Paint.Align.RIGHT);
        pctPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));

        countPaint.setColor(WolverineTheme.TEXT_MUTED);
        countPaint.setTextAlign(Paint.Align.CENTER);

        tipPaint.setColor(Color.argb(190, 148, 163, 184));
        tipPaint.setTextAlign(Paint.Align.CENTER);

        barBgPaint.setColor(Color.parseColor("#0D1017"));
        barBgPaint.setStyle(Paint.Style.FILL);

        barStrokePaint.setColor(Color.parseColor("#475569"));
        barStrokePaint.setStyle(Paint.Style.STROKE);
        barStrokePaint.setStrokeWidth(2.5f);
    }

    /**
     * Maps a phase and counts onto a 0..1 target; for example, PHASE_COMPILE with 50 of 200 gives
     * 0.35 + 0.25 * 0.60 = 0.50. Negative counts are stored as 0. Nothing is invalidated here; the
     * running onDraw loop picks up the new target on its next frame.
     */
    public void updateProgress(int phase, int done, int total) {
        this.phase = phase;
        this.done = Math.max(0, done);
        this.total = Math.max(0, total);

        float p;
        switch (phase) {
            case PHASE_INIT:
                p = 0.04f;
                break;
            case PHASE_DRIVER_CACHE:
                p = 0.10f;
                break;
            case PHASE_TRANSLATE:
                // Translation fills the bar from 0.12 to 0.35 and compilation from 0.35 to 0.95,
                // so compilation gets the largest share.
                p = 0.12f + safeRatio(done, total) * 0.23f;
                break;
            case PHASE_COMPILE:
                p = 0.35f + safeRatio(done, total) * 0.60f;
                break;
            case PHASE_FINALIZE:
                p = 0.96f + safeRatio(done, total) * 0.03f;
                break;
            case PHASE_COMPLETE:
            default:
                p = 1f;
                break;
        }
        // Math.min caps the target at 1, and Math.max keeps it from moving back when an earlier
        // phase or lower counts arrive later.
        targetFraction = Math.max(targetFraction, Math.min(1f, p));
    }

    public boolean isFadingOut() {
        return fadingOut;
    }

    public void fadeOutAndHide(Runnable onDone) {
        // Calls after the first are ignored, including their onDone callbacks, so only one fade
        // runs.
        if (fadingOut) return;
        fadingOut = true;
        // Both fractions jump to 1, so the fading frames show a full bar instead of easing toward
        // it.
        targetFraction = 1f;
        displayFraction = 1f;
        animate().alpha(0f).setDuration(380)
            .withEndAction(() -> {
                // onDone runs only after the alpha animation ends and the view is GONE.
                setVisibility(GONE);
                if (onDone != null) onDone.run();
            }).start();
    }

    private static float safeRatio(int done, int total) {
        // A zero or negative total counts as finished, so the phase jumps to its upper bound;
        // PHASE_COMPILE with 0/0 gives 0.95.
        if (total <= 0) return 1f;
        return Math.max(0f, Math.min(1f, done / (float) total));
    }

    private String getPhaseText() {
        switch (phase) {
            case PHASE_INIT:         return "INITIALIZING VULKAN GPU ENGINE...";
            case PHASE_DRIVER_CACHE: return "LOADING DRIVER & SHADER STORAGE...";
            case PHASE_TRANSLATE:    return "TRANSLATING XENOS SHADERS...";
            case PHASE_COMPILE:      return "PRE-COMPILING VULKAN PIPELINES...";
            case PHASE_FINALIZE:     return "SAVING ADRENO PIPELINE CACHE...";
            case PHASE_COMPLETE:
            default:                 return "ALL SHADERS COMPILED - STARTING GAME";
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();
        if (w <= 0 || h <= 0) return;

        // The shorter side scales nearly every size, so the layout keeps its proportions in both
        // portrait and landscape.
        final float m = Math.min(w, h);
        final long elapsed = System.currentTimeMillis() - startTimeMs;
        final float t = elapsed / 1000f;

        // Smooth progress interpolation toward target.
        if (displayFraction < targetFraction) {
            // Each frame closes 22% of the remaining gap, but at least 0.008, so big jumps ease
            // out and small gaps still finish. Example: display 0.20 and target 0.50 give an
            // increment of 0.066, so the display becomes 0.266. The min on the next line stops
            // overshoot.
            float inc = Math.max(0.008f, (targetFraction - displayFraction) * 0.22f);
            displayFraction = Math.min(targetFraction, displayFraction + inc);
        }

        // Background gradient.
        bgPaint.setShader(new RadialGradient(
            w * 0.50f, h * 0.36f, Math.max(w, h) * 0.78f,
            new int[] {
                Color.parseColor("#2A0B11"),
                Color.parseColor("#111622"),
                WolverineTheme.BG_OBSIDIAN
            },
            new float[] {0f, 0.45f, 1f},
            Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, bgPaint);

        // Diagonal grid lines.
        float gstep = Math.max(48f, m * 0.11f);
        // Each line shifts right by 0.65h across the height. Starting at -h lets lines that begin
        // off-screen still cross the left edge, and running to w + h covers the right side.
        for (float gx = -h; gx < w + h; gx += gstep) {
            canvas.drawLine(gx, 0f, gx + h * 0.65f, h, gridPaint);
        }

        // Amber / crimson sparkle field.
        if (!sparksInit) {
            sparksInit = true;
            for (int i = 0; i < sparkX.length; i++) {
                // Multipliers 73 and 41 taken modulo 100 spread the 28 sparks across the view
                // without a random source. For example, i = 3 starts 19% across and 23% down.
                sparkX[i] = (i * 73 % 100) / 100f * w;
                sparkY[i] = (i * 41 % 100) / 100f * h;
                sparkVy[i] = (0.04f + (i % 5) * 0.015f) * m;
                sparkSize[i] = 2f + (i % 3) * 1.4f;
            }
        }
        for (int i = 0; i < sparkX.length; i++) {
            // Sparks rise at sparkVy per second and wrap vertically. Java's % keeps the sign of
            // the left operand, so a negative result is moved back into range by adding h.
            float y = (sparkY[i] - sparkVy[i] * t) % h;
            if (y < 0) y += h;
            float drift = (float) Math.sin(t * 1.6f + i) * (0.025f * m);
            float x = sparkX[i] + drift;
            // Alpha swings between 70 and 145, and the index offsets the sine phase so the sparks
            // twinkle out of step.
            int a = (int) ((0.5 + 0.5 * Math.sin(t * 2.5f + i)) * 75) + 70;
            sparkPaint.setColor(i % 2 == 0
                ? Color.argb(a, 245, 158, 11)
                : Color.argb(a, 239, 68, 68));
            canvas.drawCircle(x, y, sparkSize[i], sparkPaint);
        }

        // Emblem with icon mapped to shader.
        float emblemX = w * 0.5f;
        float emblemY = h * 0.27f;
        float emblemR = m * 0.145f;

        float pulse = 0.5f + 0.5f * (float) Math.sin(t * 3.1f);
        glowPaint.setShader(new RadialGradient(
            emblemX, emblemY, emblemR * 1.65f,
            new int[] { Color.argb(Math.round(95 + pulse * 50), 220, 38, 38), Color.TRANSPARENT },
            new float[] {0.35f, 1f},
            Shader.TileMode.CLAMP));
        canvas.drawCircle(emblemX, emblemY, emblemR * 1.65f, glowPaint);

        if (iconBitmap != null && iconShader != null) {
            // Separate x and y scales stretch the bitmap to exactly fill the 2r square around the
            // emblem, so a non-square icon is distorted rather than cropped.
            float scaleX = (emblemR * 2f) / iconBitmap.getWidth();
            float scaleY = (emblemR * 2f) / iconBitmap.getHeight();
            iconMatrix.reset();
            iconMatrix.setScale(scaleX, scaleY);
            // The shader samples in canvas coordinates, so the scaled bitmap must move to the
            // emblem's top-left corner before the circle is filled through it.
            iconMatrix.postTranslate(emblemX - emblemR, emblemY - emblemR);
            iconShader.setLocalMatrix(iconMatrix);
            canvas.drawCircle(emblemX, emblemY, emblemR, emblemPaint);
        }

        ringPaint.setColor(WolverineTheme.ADAMANTIUM);
        ringPaint.setStrokeWidth(Math.max(3f, m * 0.008f));
        canvas.drawCircle(emblemX, emblemY, emblemR, ringPaint);

        ringPaint.setColor(WolverineTheme.CRIMSON_BRIGHT);
        ringPaint.setStrokeWidth(Math.max(3.5f, m * 0.009f));
        RectF emblemRing = new RectF(
            emblemX - emblemR * 1.14f, emblemY - emblemR * 1.14f,
            emblemX + emblemR * 1.14f, emblemY + emblemR * 1.14f);
        // The arc starts at twelve o'clock (-90 degrees) and sweeps clockwise by the displayed
        // progress, closing fully at 100%.
        canvas.drawArc(emblemRing, -90f, displayFraction * 360f, false, ringPaint);

        WolverineTheme.drawClawSlashes(canvas,
            emblemX + emblemR * 0.72f, emblemY - emblemR * 0.52f, emblemR * 1.15f,
            Math.round(170 + pulse * 60), 24f);

        // Titles.
        titlePaint.setTextSize(m * 0.068f);
        titlePaint.setShadowLayer(8f, 0f, 3f, 0xFF000000);
        canvas.drawText("X-MEN ORIGINS: WOLVERINE", w * 0.5f, h * 0.50f, titlePaint);
        subPaint.setTextSize(m * 0.030f);
        canvas.drawText("WEAPON X  //  VULKAN SHADER PRE-COMPILER", w * 0.5f, h * 0.56f, subPaint);

        // Progress frame.
        float barW = Math.min(w * 0.68f, m * 1.25f);
        float barH = Math.max(22f, m * 0.044f);
        float barX = (w - barW) * 0.5f;
        float barY = h * 0.68f;

        barRect.set(barX, barY, barX + barW, barY + barH);

        phasePaint.setTextSize(m * 0.030f);
        pctPaint.setTextSize(m * 0.032f);
        // The phase label is left-aligned at the bar's left edge and the percent right-aligned at
        // its right edge, both just above the bar.
        canvas.drawText(getPhaseText(), barX, barY - m * 0.022f, phasePaint);
        String pct = Math.round(displayFraction * 100f) + "%";
        canvas.drawText(pct, barRect.right, barY - m * 0.022f, pctPaint);

        float corner = barH * 0.42f;
        canvas.drawRoundRect(barRect, corner, corner, barBgPaint);

        float pad = 3f;
        float innerMax = barW - pad * 2f;
        // The fill is at least 0.6 bar heights wide, so its rounded ends stay visible near zero.
        // The min in the next line keeps it inside the padded right edge.
        float fillW = Math.max(barH * 0.6f, innerMax * displayFraction);
        fillRect.set(barX + pad, barY + pad, Math.min(barRect.right - pad, barX + pad + fillW), barRect.bottom - pad);

        // The gradient spans the whole bar rather than only the fill, so each x keeps a fixed
        // colour and amber appears only as progress nears full.
        barFillPaint.setShader(new LinearGradient(
            barRect.left, barY, barRect.right, barY,
            new int[] {
                WolverineTheme.CRIMSON_DARK,
                WolverineTheme.CRIMSON_BRIGHT,
                WolverineTheme.AMBER_CLAW
            },
            new float[] {0f, 0.55f, 1f},
            Shader.TileMode.CLAMP));
        canvas.drawRoundRect(fillRect, corner * 0.8f, corner * 0.8f, barFillPaint);

        // Clipping to the fill's shape keeps the shimmer inside the filled part. restore drops the
        // clip so the outline can be drawn around the whole bar.
        canvas.save();
        Path clip = new Path();
        clip.addRoundRect(fillRect, corner * 0.8f, corner * 0.8f, Path.Direction.CW);
        canvas.clipPath(clip);
        // The highlight moves 0.65 bar widths per second and repeats every 1.4 widths. It runs
        // from 0.2 widths before the bar's start to 1.2 widths past it, so it slides in and out
        // beyond both ends.
        float sweepX = (t * barW * 0.65f) % (barW * 1.4f) - barW * 0.2f + barX;
        shimmerPaint.setShader(new LinearGradient(
            sweepX - 50f, barY, sweepX + 50f, barY,
            new int[] {Color.TRANSPARENT, Color.argb(110, 255, 255, 255), Color.TRANSPARENT},
            null, Shader.TileMode.CLAMP));
        canvas.drawRect(fillRect, shimmerPaint);
        canvas.restore();
        canvas.drawRoundRect(barRect, corner, corner, barStrokePaint);

        countPaint.setTextSize(m * 0.027f);
        String countText;
        // Counts are shown only during translate and compile with a positive total. done is capped
        // at total, so an overshooting count cannot read like 205 / 200.
        if (total > 0 && (phase == PHASE_TRANSLATE || phase == PHASE_COMPILE)) {
            countText = String.format("%d / %d compiled  •  Pre-warming GPU pipeline cache for 60 FPS",
                Math.min(done, total), total);
        } else if (phase >= PHASE_COMPLETE) {
            countText = "Vulkan pipeline cache verified  •  Entering game...";
        } else {
            countText = "Preparing Weapon-X Vulkan execution environment...";
        }
        canvas.drawText(countText, w * 0.5f, barRect.bottom + m * 0.048f, countPaint);

        tipPaint.setTextSize(m * 0.025f);
        // Integer division by 4200 moves to the next tip every 4.2 seconds.
        int tipIdx = (int)((elapsed / 4200L) % TIPS.length);
        canvas.drawText(TIPS[tipIdx], w * 0.5f, h * 0.90f, tipPaint);

        // This redraw loop feeds itself. It stops once fading starts or the view is no longer
        // visible, and only some other invalidation draws again after that.
        if (getVisibility() == VISIBLE && !fadingOut) {
            postInvalidateOnAnimation();
        }
    }
}
