/*
 * Picks an icon id for each on-screen controller button and draws that icon as vector shapes on an
 * Android Canvas. resolveIcon keeps an explicit choice unless it is empty or "auto", and otherwise
 * defers to inferDefaultIcon, which checks the button id, then combinations of mask bits and
 * trigger flags. drawIcon works out a base, accent and shadow colour from the caller's alpha and
 * pressed state, moves the canvas origin to the icon centre, and hands off to one private routine
 * per icon that draws in coordinates scaled by the radius. Every routine reuses the same static
 * Paint, Path and RectF objects and recolours them as it goes, so draw calls must not overlap.
 */
package com.jalredor.port;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public final class WolverineIcons {
    /**
     * Marks "infer the icon". It is left out of ALL_ICONS, and drawIcon has no case for it: an
     * unresolved "auto" would draw the slash icon.
     */
    public static final String ICON_AUTO = "auto";
    /**
     * drawIcon returns before drawing anything for this id, and getDisplayName shows it as "Text
     * Only".
     */
    public static final String ICON_NONE = "none";
    public static final String ICON_CLAW_SLASH = "claw_slash";
    public static final String ICON_CLAW_CROSS = "claw_cross";
    public static final String ICON_JUMP = "jump";
    public static final String ICON_GRAB = "grab";
    public static final String ICON_RAGE = "rage";
    public static final String ICON_LUNGE = "lunge";
    public static final String ICON_TARGET = "target";
    public static final String ICON_SHIELD = "shield";
    public static final String ICON_FERAL_EYE = "feral_eye";
    public static final String ICON_CYCLONE = "cyclone";
    public static final String ICON_SKULL = "skull";
    public static final String ICON_DASH = "dash";
    public static final String ICON_PAUSE = "pause";
    public static final String ICON_MENU = "menu";

    /**
     * Holds every named id except ICON_AUTO, with ICON_NONE last.
     */
    public static final String[] ALL_ICONS = new String[] {
        ICON_CLAW_SLASH, ICON_CLAW_CROSS, ICON_JUMP, ICON_GRAB,
        ICON_RAGE, ICON_LUNGE, ICON_TARGET, ICON_SHIELD,
        ICON_FERAL_EYE, ICON_CYCLONE, ICON_SKULL, ICON_DASH,
        ICON_PAUSE, ICON_MENU, ICON_NONE
    };

    /**
     * Each draw routine sets the colour, and the stroke width where it strokes, just before it
     * draws. Values left over from the previous icon carry no meaning.
     */
    private static final Paint FILL_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint STROKE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint SHADOW_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch geometry: each shape calls reset() or set() before use, so one icon's outline never
     * leaks into the next.
     */
    private static final Path PATH = new Path();
    private static final RectF RECT = new RectF();

    static {
        // Styles, caps and joins are set once here. The draw code later changes only colour and
        // stroke width, so round caps stay in effect for every drawLine tick and bar.
        FILL_PAINT.setStyle(Paint.Style.FILL);
        STROKE_PAINT.setStyle(Paint.Style.STROKE);
        STROKE_PAINT.setStrokeCap(Paint.Cap.ROUND);
        STROKE_PAINT.setStrokeJoin(Paint.Join.ROUND);
        SHADOW_PAINT.setStyle(Paint.Style.FILL);
    }

    private WolverineIcons() {
    }

    /**
     * Matching is exact and case-sensitive; null, empty or "auto" all give "Auto", and any
     * unrecognised id gives "Icon".
     */
    public static String getDisplayName(String iconId) {
        if (iconId == null || iconId.isEmpty() || ICON_AUTO.equals(iconId)) return "Auto";
        switch (iconId) {
            case ICON_CLAW_SLASH: return "Slash";
            case ICON_CLAW_CROSS: return "Heavy X";
            case ICON_JUMP: return "Jump";
            case ICON_GRAB: return "Grab";
            case ICON_RAGE: return "Fury";
            case ICON_LUNGE: return "Lunge";
            case ICON_TARGET: return "Target";
            case ICON_SHIELD: return "Guard";
            case ICON_FERAL_EYE: return "Feral";
            case ICON_CYCLONE: return "Cyclone";
            case ICON_SKULL: return "Berserk";
            case ICON_DASH: return "Evade";
            case ICON_PAUSE: return "Pause";
            case ICON_MENU: return "Tag";
            case ICON_NONE: return "Text Only";
            default: return "Icon";
        }
    }

    /**
     * An explicit id is returned as given, without checking it against the known ids; unknown ones
     * end up drawn as the slash. "Auto" in any letter case counts as unset, so ("AUTO", "btn_a",
     * 0, false, false) gives "jump".
     */
    public static String resolveIcon(String explicitIcon, String id, int mask, boolean trigL, boolean trigR) {
        if (explicitIcon != null && !explicitIcon.isEmpty() && !ICON_AUTO.equalsIgnoreCase(explicitIcon)) {
            return explicitIcon;
        }
        return inferDefaultIcon(id, mask, trigL, trigR);
    }

    // mask uses TouchControllerView's XInput button bits.
    public static String inferDefaultIcon(String id, int mask, boolean trigL, boolean trigR) {
        // A known button id wins over the mask: ("btn_x", LB|X, ...) gives claw_slash, not the
        // cyclone the LB+X combination would choose.
        if (id != null) {
            switch (id) {
                case "btn_x":
                    return ICON_CLAW_SLASH;
                case "btn_y":
                    return ICON_CLAW_CROSS;
                case "btn_a":
                    return ICON_JUMP;
                case "btn_b":
                    return ICON_GRAB;
                case "btn_lb":
                    return ICON_RAGE;
                case "btn_rb":
                    return ICON_LUNGE;
                case "btn_start":
                    return ICON_PAUSE;
                case "btn_back":
                    return ICON_MENU;
                case "trig_lt":
                    return ICON_TARGET;
                case "trig_rt":
                    return ICON_SHIELD;
            }
        }
        // Combinations are tested before single bits, and the order decides ties. LB|X|A gives
        // cyclone because X is checked before A, and LB|B also gives cyclone.
        boolean hasLb = (mask & TouchControllerView.LB) != 0;
        if (hasLb && (mask & TouchControllerView.X) != 0) return ICON_CYCLONE;
        if (hasLb && (mask & TouchControllerView.Y) != 0) return ICON_CLAW_CROSS;
        if (hasLb && (mask & TouchControllerView.B) != 0) return ICON_CYCLONE;
        if (hasLb && (mask & TouchControllerView.A) != 0) return ICON_SKULL;
        // The trigger pairings are reached only when no LB combination matched, so trigR with LB|A
        // gives skull, not dash.
        if (trigL && (mask & TouchControllerView.RB) != 0) return ICON_LUNGE;
        if (trigR && (mask & TouchControllerView.A) != 0) return ICON_DASH;
        // Stick clicks outrank the face buttons: L3|X gives feral_eye.
        if ((mask & TouchControllerView.L3) != 0) return ICON_FERAL_EYE;
        if ((mask & TouchControllerView.R3) != 0) return ICON_TARGET;
        // Single bits in priority order X, Y, A, B, LB, RB, then the trigger flags, then START and
        // BACK. The first match returns.
        if ((mask & TouchControllerView.X) != 0) return ICON_CLAW_SLASH;
        if ((mask & TouchControllerView.Y) != 0) return ICON_CLAW_CROSS;
        if ((mask & TouchControllerView.A) != 0) return ICON_JUMP;
        if ((mask & TouchControllerView.B) != 0) return ICON_GRAB;
        if ((mask & TouchControllerView.LB) != 0) return ICON_RAGE;
        if ((mask & TouchControllerView.RB) != 0) return ICON_LUNGE;
        if (trigL) return ICON_TARGET;
        if (trigR) return ICON_SHIELD;
        if ((mask & TouchControllerView.START) != 0) return ICON_PAUSE;
        if ((mask & TouchControllerView.BACK) != 0) return ICON_MENU;
        // With no known id, a zero mask and no triggers the result is still claw_slash. The method
        // never returns null, ICON_NONE or ICON_AUTO.
        return ICON_CLAW_SLASH;
    }

    /**
     * cx and cy are the icon centre and r is half its size; shapes reach about r from the centre,
     * and the claw blades reach 0.96r. Nothing is drawn for null, ICON_NONE, r at or below 2 px,
     * or alpha at or below 0. A pressed button swaps the primary colour for white and the accent
     * for WolverineTheme.AMBER_CLAW.
     */
    public static void drawIcon(Canvas canvas, String iconId, float cx, float cy, float r,
                                int primaryColor, int accentColor, int alpha, boolean pressed) {
        if (iconId == null || ICON_NONE.equals(iconId) || r <= 2f || alpha <= 0) {
            return;
        }
        int base = withAlpha(pressed ? Color.WHITE : primaryColor, alpha);
        int hot = withAlpha(pressed ? WolverineTheme.AMBER_CLAW : accentColor, alpha);
        // The shadow is a fixed dark colour at 72% of the requested alpha: alpha 255 gives
        // round(183.6) = 184. This value does not pass through withAlpha's clamp.
        int shadow = Color.argb(Math.round(alpha * 0.72f), 6, 8, 12);
        FILL_PAINT.setColor(base);
        STROKE_PAINT.setColor(base);
        SHADOW_PAINT.setColor(shadow);

        // Translating lets every routine draw around (0,0). Routines that rotate do their own
        // save/restore inside this one, and the outer restore removes the translation before
        // returning to the caller.
        canvas.save();
        canvas.translate(cx, cy);
        // The match is exact: ICON_CLAW_SLASH and every unlisted id, "auto" included, fall to the
        // default slash.
        switch (iconId) {
            case ICON_CLAW_CROSS:
                drawClawCrossIcon(canvas, r, base, hot, shadow);
                break;
            case ICON_JUMP:
                drawJumpIcon(canvas, r, base, hot, shadow);
                break;
            case ICON_GRAB:
                drawGrabIcon(canvas, r, base, hot, shadow);
                break;
            case ICON_RAGE:
                drawRageIcon(canvas, r, base, hot, shadow);
                break;
            case ICON_LUNGE:
                drawLungeIcon(canvas, r, base, hot, shadow);
                break;
            case ICON_TARGET:
                drawTargetIcon(canvas, r, base, hot, shadow);
                break;
            case ICON_SHIELD:
                drawShieldIcon(canvas, r, base, hot, shadow);
                break;
            case ICON_FERAL_EYE:
                drawFeralEyeIcon(canvas, r, base, hot, shadow);
                break;
            case ICON_CYCLONE:
                drawCycloneIcon(canvas, r, base, hot, shadow);
                break;
            case ICON_SKULL:
                drawSkullIcon(canvas, r, base, hot, shadow);
                break;
            case ICON_DASH:
                drawDashIcon(canvas, r, base, hot, shadow);
                break;
            case ICON_PAUSE:
                drawPauseIcon(canvas, r, base, hot, shadow);
                break;
            case ICON_MENU:
                drawMenuIcon(canvas, r, base, hot, shadow);
                break;
            case ICON_CLAW_SLASH:
            default:
                drawClawSlashIcon(canvas, r, base, hot, shadow);
                break;
        }
        canvas.restore();
    }

    /**
     * Draws three curved blades tilted 20 degrees. The middle blade is longer and wider and uses
     * the base colour; the two outer blades use the accent. For s = 40: gap 16.8, middle length
     * 38.4 and width 4.8, outer length 32 and width 4.
     */
    private static void drawClawSlashIcon(Canvas canvas, float s, int base, int hot, int shadow) {
        canvas.save();
        canvas.rotate(20f);
        float gap = s * 0.42f;
        for (int i = -1; i <= 1; i++) {
            float x = i * gap;
            float length = s * (i == 0 ? 0.96f : 0.80f);
            float width = s * (i == 0 ? 0.12f : 0.10f);
            PATH.reset();
            PATH.moveTo(x, -length);
            // The tip sits at (x, -length). The sides bow out through control points 1.10 widths
            // to each side, and the bottom edge at y = length is 0.84 widths across.
            PATH.quadTo(x + width * 1.10f, -length * 0.05f, x + width * 0.42f, length);
            PATH.lineTo(x - width * 0.42f, length);
            PATH.quadTo(x - width * 1.10f, -length * 0.05f, x, -length);
            PATH.close();
            canvas.save();
            // The shadow offset is a fixed 1.5 by 2 px at every size and is drawn first so the
            // blade covers most of it. Because the canvas is already rotated, the offset is
            // rotated by 20 degrees too.
            canvas.translate(1.5f, 2.0f);
            SHADOW_PAINT.setColor(shadow);
            canvas.drawPath(PATH, SHADOW_PAINT);
            canvas.restore();
            FILL_PAINT.setColor(i == 0 ? base : hot);
            canvas.drawPath(PATH, FILL_PAINT);
        }
        canvas.restore();
    }

    /**
     * Two passes at +34 and -34 degrees, each with two diamond blades 0.18s either side of the
     * axis. The second pass uses the accent colour and is drawn over the first, shadows included.
     */
    private static void drawClawCrossIcon(Canvas canvas, float s, int base, int hot, int shadow) {
        for (int pass = 0; pass < 2; pass++) {
            canvas.save();
            canvas.rotate(pass == 0 ? 34f : -34f);
            for (int i = -1; i <= 1; i += 2) {
                float x = i * s * 0.18f;
                PATH.reset();
                PATH.moveTo(x, -s * 0.92f);
                PATH.lineTo(x + s * 0.10f, 0f);
                PATH.lineTo(x + s * 0.04f, s * 0.92f);
                PATH.lineTo(x - s * 0.04f, s * 0.92f);
                PATH.lineTo(x - s * 0.10f, 0f);
                PATH.close();
                canvas.save();
                canvas.translate(1.2f, 1.8f);
                SHADOW_PAINT.setColor(shadow);
                canvas.drawPath(PATH, SHADOW_PAINT);
                canvas.restore();
                FILL_PAINT.setColor(pass == 0 ? base : hot);
                canvas.drawPath(PATH, FILL_PAINT);
            }
            canvas.restore();
        }
    }

    /**
     * Two upward chevrons stacked vertically: the upper one is wider and uses the base colour, the
     * lower one the accent. For s = 40 the upper one has y = -9.6, half width 31.2 and height
     * 16.8, so its apex is at y = -26.4.
     */
    private static void drawJumpIcon(Canvas canvas, float s, int base, int hot, int shadow) {
        for (int i = 0; i < 2; i++) {
            float y = (i == 0 ? -s * 0.24f : s * 0.28f);
            float width = (i == 0 ? s * 0.78f : s * 0.62f);
            float height = s * 0.42f;
            PATH.reset();
            PATH.moveTo(0f, y - height);
            PATH.lineTo(width, y + height * 0.35f);
            PATH.lineTo(width * 0.62f, y + height * 0.62f);
            PATH.lineTo(0f, y - height * 0.22f);
            PATH.lineTo(-width * 0.62f, y + height * 0.62f);
            PATH.lineTo(-width, y + height * 0.35f);
            PATH.close();
            canvas.save();
            canvas.translate(1.2f, 2.0f);
            SHADOW_PAINT.setColor(shadow);
            canvas.drawPath(PATH, SHADOW_PAINT);
            canvas.restore();
            FILL_PAINT.setColor(i == 0 ? base : hot);
            canvas.drawPath(PATH, FILL_PAINT);
        }
    }

    /**
     * A palm (accent), four finger strokes (base) and a band across the knuckles (base). The
     * shadow here is drawn with FILL_PAINT in the shadow colour.
     */
    private static void drawGrabIcon(Canvas canvas, float s, int base, int hot, int shadow) {
        RECT.set(-s * 0.56f, -s * 0.06f, s * 0.56f, s * 0.68f);
        FILL_PAINT.setColor(shadow);
        canvas.drawRoundRect(new RectF(RECT.left + 1.5f, RECT.top + 2.0f, RECT.right + 1.5f, RECT.bottom + 2.0f),
            s * 0.22f, s * 0.22f, FILL_PAINT);
        FILL_PAINT.setColor(hot);
        canvas.drawRoundRect(RECT, s * 0.22f, s * 0.22f, FILL_PAINT);
        // The floor keeps strokes visible on small icons: s = 10 gives 1.6, which is raised to 2.2
        // px.
        STROKE_PAINT.setStrokeWidth(Math.max(2.2f, s * 0.16f));
        STROKE_PAINT.setColor(base);
        // Each finger ends at 0.80 of its start x, and its control point is at 1.08 of that x, so
        // outer fingers curve back toward the centre line at their tips.
        for (float x : new float[] {-s * 0.40f, -s * 0.13f, s * 0.14f, s * 0.40f}) {
            PATH.reset();
            PATH.moveTo(x, -s * 0.04f);
            PATH.quadTo(x * 1.08f, -s * 0.65f, x * 0.80f, -s * 0.78f);
            canvas.drawPath(PATH, STROKE_PAINT);
        }
        FILL_PAINT.setColor(base);
        RECT.set(-s * 0.58f, s * 0.04f, s * 0.58f, s * 0.26f);
        canvas.drawRoundRect(RECT, s * 0.10f, s * 0.10f, FILL_PAINT);
    }

    /**
     * A lightning-bolt polygon filled with the accent colour and then outlined in the base colour.
     */
    private static void drawRageIcon(Canvas canvas, float s, int base, int hot, int shadow) {
        PATH.reset();
        PATH.moveTo(s * 0.16f, -s * 0.92f);
        PATH.lineTo(-s * 0.48f, s * 0.04f);
        PATH.lineTo(-s * 0.04f, s * 0.04f);
        PATH.lineTo(-s * 0.24f, s * 0.92f);
        PATH.lineTo(s * 0.50f, -s * 0.10f);
        PATH.lineTo(s * 0.06f, -s * 0.10f);
        PATH.close();
        canvas.save();
        canvas.translate(1.5f, 2.0f);
        SHADOW_PAINT.setColor(shadow);
        canvas.drawPath(PATH, SHADOW_PAINT);
        canvas.restore();
        FILL_PAINT.setColor(hot);
        canvas.drawPath(PATH, FILL_PAINT);
        // The outline is drawn after the fill so it sits on top; the round join softens the bolt's
        // sharp corners.
        STROKE_PAINT.setStrokeWidth(Math.max(1.5f, s * 0.10f));
        STROKE_PAINT.setColor(base);
        canvas.drawPath(PATH, STROKE_PAINT);
    }

    /**
     * A right-pointing arrow whose tail is notched at x = -0.66s, filled in the base colour, with
     * two accent speed lines above and below the tail.
     */
    private static void drawLungeIcon(Canvas canvas, float s, int base, int hot, int shadow) {
        PATH.reset();
        PATH.moveTo(s * 0.88f, 0f);
        PATH.lineTo(-s * 0.18f, -s * 0.66f);
        PATH.lineTo(s * 0.06f, -s * 0.18f);
        PATH.lineTo(-s * 0.84f, -s * 0.18f);
        PATH.lineTo(-s * 0.66f, 0f);
        PATH.lineTo(-s * 0.84f, s * 0.18f);
        PATH.lineTo(s * 0.06f, s * 0.18f);
        PATH.lineTo(-s * 0.18f, s * 0.66f);
        PATH.close();
        canvas.save();
        canvas.translate(1.5f, 2.0f);
        SHADOW_PAINT.setColor(shadow);
        canvas.drawPath(PATH, SHADOW_PAINT);
        canvas.restore();
        FILL_PAINT.setColor(base);
        canvas.drawPath(PATH, FILL_PAINT);
        STROKE_PAINT.setStrokeWidth(Math.max(1.8f, s * 0.13f));
        STROKE_PAINT.setColor(hot);
        canvas.drawLine(-s * 0.84f, -s * 0.44f, -s * 0.34f, -s * 0.44f, STROKE_PAINT);
        canvas.drawLine(-s * 0.84f, s * 0.44f, -s * 0.34f, s * 0.44f, STROKE_PAINT);
    }

    /**
     * A ring, four accent ticks that run from 0.36s to 0.90s out along each axis, and a solid
     * accent centre dot. Only the ring gets a shadow, drawn as a stroked circle offset by 1.5 by 2
     * px.
     */
    private static void drawTargetIcon(Canvas canvas, float s, int base, int hot, int shadow) {
        float stroke = Math.max(2.0f, s * 0.14f);
        STROKE_PAINT.setStrokeWidth(stroke);
        STROKE_PAINT.setColor(shadow);
        canvas.drawCircle(1.5f, 2.0f, s * 0.58f, STROKE_PAINT);
        STROKE_PAINT.setColor(base);
        canvas.drawCircle(0f, 0f, s * 0.58f, STROKE_PAINT);
        STROKE_PAINT.setColor(hot);
        canvas.drawLine(0f, -s * 0.90f, 0f, -s * 0.36f, STROKE_PAINT);
        canvas.drawLine(0f, s * 0.36f, 0f, s * 0.90f, STROKE_PAINT);
        canvas.drawLine(-s * 0.90f, 0f, -s * 0.36f, 0f, STROKE_PAINT);
        canvas.drawLine(s * 0.36f, 0f, s * 0.90f, 0f, STROKE_PAINT);
        FILL_PAINT.setColor(hot);
        canvas.drawCircle(0f, 0f, s * 0.18f, FILL_PAINT);
    }

    /**
     * The shadow is filled but the shield is only stroked, so the offset dark shape shows inside
     * the outline behind the accent X.
     */
    private static void drawShieldIcon(Canvas canvas, float s, int base, int hot, int shadow) {
        PATH.reset();
        PATH.moveTo(0f, -s * 0.86f);
        PATH.lineTo(s * 0.72f, -s * 0.54f);
        PATH.lineTo(s * 0.62f, s * 0.24f);
        PATH.lineTo(0f, s * 0.88f);
        PATH.lineTo(-s * 0.62f, s * 0.24f);
        PATH.lineTo(-s * 0.72f, -s * 0.54f);
        PATH.close();
        canvas.save();
        canvas.translate(1.5f, 2.0f);
        SHADOW_PAINT.setColor(shadow);
        canvas.drawPath(PATH, SHADOW_PAINT);
        canvas.restore();
        STROKE_PAINT.setStrokeWidth(Math.max(2.0f, s * 0.15f));
        STROKE_PAINT.setColor(base);
        canvas.drawPath(PATH, STROKE_PAINT);
        STROKE_PAINT.setColor(hot);
        canvas.drawLine(-s * 0.28f, -s * 0.28f, s * 0.28f, s * 0.28f, STROKE_PAINT);
        canvas.drawLine(s * 0.28f, -s * 0.28f, -s * 0.28f, s * 0.28f, STROKE_PAINT);
    }

    /**
     * The almond outline comes from two quadratic curves meeting at x = ±0.88s. The accent iris
     * has radius 0.34s, and a vertical slit pupil 0.60s tall is filled in the shadow colour over
     * it.
     */
    private static void drawFeralEyeIcon(Canvas canvas, float s, int base, int hot, int shadow) {
        PATH.reset();
        PATH.moveTo(-s * 0.88f, 0f);
        PATH.quadTo(0f, -s * 0.82f, s * 0.88f, 0f);
        PATH.quadTo(0f, s * 0.82f, -s * 0.88f, 0f);
        PATH.close();
        canvas.save();
        canvas.translate(1.2f, 2.0f);
        SHADOW_PAINT.setColor(shadow);
        canvas.drawPath(PATH, SHADOW_PAINT);
        canvas.restore();
        STROKE_PAINT.setStrokeWidth(Math.max(2.0f, s * 0.14f));
        STROKE_PAINT.setColor(base);
        canvas.drawPath(PATH, STROKE_PAINT);
        FILL_PAINT.setColor(hot);
        canvas.drawCircle(0f, 0f, s * 0.34f, FILL_PAINT);
        FILL_PAINT.setColor(shadow);
        PATH.reset();
        PATH.moveTo(0f, -s * 0.30f);
        PATH.quadTo(s * 0.11f, 0f, 0f, s * 0.30f);
        PATH.quadTo(-s * 0.11f, 0f, 0f, -s * 0.30f);
        PATH.close();
        canvas.drawPath(PATH, FILL_PAINT);
    }

    /**
     * Three curved blades at 0, 120 and 240 degrees; only the first uses the accent colour. A hub
     * circle of radius 0.22s is filled with the accent and ringed in the shadow colour. This icon
     * has no offset drop shadow.
     */
    private static void drawCycloneIcon(Canvas canvas, float s, int base, int hot, int shadow) {
        for (int i = 0; i < 3; i++) {
            canvas.save();
            canvas.rotate(i * 120f);
            PATH.reset();
            PATH.moveTo(0f, -s * 0.18f);
            PATH.quadTo(s * 0.72f, -s * 0.85f, s * 0.84f, -s * 0.10f);
            PATH.quadTo(s * 0.45f, -s * 0.36f, s * 0.14f, -s * 0.04f);
            PATH.close();
            FILL_PAINT.setColor(i == 0 ? hot : base);
            canvas.drawPath(PATH, FILL_PAINT);
            canvas.restore();
        }
        FILL_PAINT.setColor(hot);
        canvas.drawCircle(0f, 0f, s * 0.22f, FILL_PAINT);
        STROKE_PAINT.setStrokeWidth(Math.max(1.6f, s * 0.10f));
        STROKE_PAINT.setColor(shadow);
        canvas.drawCircle(0f, 0f, s * 0.22f, STROKE_PAINT);
    }

    /**
     * A rounded cranium with a large corner radius (0.45s), accent eye circles, and tooth lines
     * stroked in the shadow colour over the jaw.
     */
    private static void drawSkullIcon(Canvas canvas, float s, int base, int hot, int shadow) {
        RECT.set(-s * 0.64f, -s * 0.80f, s * 0.64f, s * 0.34f);
        FILL_PAINT.setColor(shadow);
        canvas.drawRoundRect(new RectF(RECT.left + 1.5f, RECT.top + 2.0f, RECT.right + 1.5f, RECT.bottom + 2.0f),
            s * 0.45f, s * 0.45f, FILL_PAINT);
        FILL_PAINT.setColor(base);
        canvas.drawRoundRect(RECT, s * 0.45f, s * 0.45f, FILL_PAINT);
        // The jaw starts at y = 0.18s, above the cranium's bottom edge at 0.34s, so the two
        // base-coloured shapes merge into one outline.
        RECT.set(-s * 0.38f, s * 0.18f, s * 0.38f, s * 0.78f);
        canvas.drawRoundRect(RECT, s * 0.12f, s * 0.12f, FILL_PAINT);
        FILL_PAINT.setColor(hot);
        canvas.drawCircle(-s * 0.26f, -s * 0.14f, s * 0.16f, FILL_PAINT);
        canvas.drawCircle(s * 0.26f, -s * 0.14f, s * 0.16f, FILL_PAINT);
        STROKE_PAINT.setColor(shadow);
        STROKE_PAINT.setStrokeWidth(Math.max(1.5f, s * 0.10f));
        canvas.drawLine(-s * 0.14f, s * 0.42f, -s * 0.14f, s * 0.76f, STROKE_PAINT);
        canvas.drawLine(s * 0.14f, s * 0.42f, s * 0.14f, s * 0.76f, STROKE_PAINT);
    }

    /**
     * Two right-pointing notched chevrons with the same size: the front one at x = 0.24s in the
     * base colour, the rear one at -0.30s in the accent. Each gets its own shadow just before its
     * fill.
     */
    private static void drawDashIcon(Canvas canvas, float s, int base, int hot, int shadow) {
        for (int i = 0; i < 2; i++) {
            float x = (i == 0 ? s * 0.24f : -s * 0.30f);
            float width = s * 0.46f;
            float height = s * 0.66f;
            PATH.reset();
            PATH.moveTo(x + width, 0f);
            PATH.lineTo(x - width * 0.35f, -height);
            PATH.lineTo(x - width * 0.65f, -height * 0.65f);
            PATH.lineTo(x + width * 0.24f, 0f);
            PATH.lineTo(x - width * 0.65f, height * 0.65f);
            PATH.lineTo(x - width * 0.35f, height);
            PATH.close();
            canvas.save();
            canvas.translate(1.2f, 2.0f);
            SHADOW_PAINT.setColor(shadow);
            canvas.drawPath(PATH, SHADOW_PAINT);
            canvas.restore();
            FILL_PAINT.setColor(i == 0 ? base : hot);
            canvas.drawPath(PATH, FILL_PAINT);
        }
    }

    /**
     * Bars 0.24s wide and 1.44s tall, each starting 0.22s from the centre line; the left bar uses
     * the base colour and the right the accent. For s = 40 the left bar spans x -18.4 to -8.8 and
     * y -28.8 to 28.8, with corner radius 2.88.
     */
    private static void drawPauseIcon(Canvas canvas, float s, int base, int hot, int shadow) {
        float bar = s * 0.24f;
        float height = s * 0.72f;
        float gap = s * 0.22f;
        FILL_PAINT.setColor(shadow);
        // Both shadows are drawn before either bar so that neither bar is darkened by the other's
        // shadow.
        canvas.drawRoundRect(new RectF(-gap - bar + 1.5f, -height + 2.0f, -gap + 1.5f, height + 2.0f),
            bar * 0.30f, bar * 0.30f, FILL_PAINT);
        canvas.drawRoundRect(new RectF(gap + 1.5f, -height + 2.0f, gap + bar + 1.5f, height + 2.0f),
            bar * 0.30f, bar * 0.30f, FILL_PAINT);
        FILL_PAINT.setColor(base);
        canvas.drawRoundRect(new RectF(-gap - bar, -height, -gap, height), bar * 0.30f, bar * 0.30f, FILL_PAINT);
        FILL_PAINT.setColor(hot);
        canvas.drawRoundRect(new RectF(gap, -height, gap + bar, height), bar * 0.30f, bar * 0.30f, FILL_PAINT);
    }

    /**
     * An outlined rounded frame in the base colour with three evenly spaced accent lines at y =
     * -0.24s, 0 and 0.24s.
     */
    private static void drawMenuIcon(Canvas canvas, float s, int base, int hot, int shadow) {
        RECT.set(-s * 0.74f, -s * 0.56f, s * 0.74f, s * 0.56f);
        STROKE_PAINT.setStrokeWidth(Math.max(1.8f, s * 0.13f));
        STROKE_PAINT.setColor(base);
        canvas.drawRoundRect(RECT, s * 0.20f, s * 0.20f, STROKE_PAINT);
        STROKE_PAINT.setStrokeWidth(Math.max(1.8f, s * 0.14f));
        STROKE_PAINT.setColor(hot);
        canvas.drawLine(-s * 0.42f, -s * 0.24f, s * 0.42f, -s * 0.24f, STROKE_PAINT);
        canvas.drawLine(-s * 0.42f, 0f, s * 0.42f, 0f, STROKE_PAINT);
        canvas.drawLine(-s * 0.42f, s * 0.24f, s * 0.42f, s * 0.24f, STROKE_PAINT);
    }

    /**
     * The colour's own alpha is discarded and replaced by the clamped value: alpha 300 becomes 255
     * and -5 becomes 0, while the RGB is kept.
     */
    private static int withAlpha(int color, int alpha) {
        return Color.argb(Math.max(0, Math.min(255, alpha)), Color.red(color), Color.green(color), Color.blue(color));
    }
}
