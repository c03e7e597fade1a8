/*
 * Draws a configurable on-screen gamepad and turns touches into button-bit, trigger and stick
 * events on an InputSink. It also has an edit mode for moving, resizing, rebinding, hiding and
 * adding controls, and saves and loads the layout as JSON. Each Control keeps a normalized centre
 * and scale, and layoutControls turns these into pixel circles or pill rectangles that both onDraw
 * and the hit tests read, so it must run again after any size, position, scale or shape change. In
 * normal mode a press sets a button's live bits, and syncNativeButtons ORs them over all buttons
 * and sends only what differs from the last sent state, while posted runnables stretch short taps
 * and stage LB or trigger combos. A finger that lands on no control in the right part of the
 * screen drives stick 1 from its swipe speed, and the list order of controls is both draw order
 * and reverse hit-test order.
 */
package com.jalredor.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configurable on-screen touch controller.
 *
 * Supports: two analog sticks, D-pad, two bumpers, two triggers, face buttons,
 * back/start, a free swipe-look zone, plus editor features: select / drag to reposition /
 * resize / recolor / rebind / show-hide / reset / add and delete custom buttons /
 * persist the whole layout.
 *
 * Normal mode: multi-touch, several controls at once. Edit mode: one control sequence at
 * a time, movable and resizable with a selection highlight.
 */
public class TouchControllerView extends View {

    // === Button masks ===
    public static final int UP = 0x0001, DOWN = 0x0002, LEFT = 0x0004, RIGHT = 0x0008;
    public static final int START = 0x0010, BACK = 0x0020;
    public static final int L3 = 0x0040, R3 = 0x0080;
    public static final int LB = 0x0100, RB = 0x0200;
    /**
     * Each mask is a single bit, and syncNativeButtons scans only bits 0 to 15, so a multi-bit
     * mask is reported as one onButton call per set bit.
     */
    public static final int A = 0x1000, B = 0x2000, X = 0x4000, Y = 0x8000;

    /**
     * Receives every input change: onButton with one bit of the masks above, onTrigger with only 0
     * or 1 from this view, and onStick with axes in [-1, 1] where positive y is up, or down for
     * the swipe zone when invertY is set.
     */
    public interface InputSink {
        void onButton(int mask, boolean pressed);
        void onTrigger(int which, float value);   // 0 LT, 1 RT
        void onStick(int which, float x, float y); // 0 L, 1 R
    }

    /**
     * Told about edit changes: onSelectionChanged may receive null, and onLayoutModified fires
     * after each editor command and once at the end of each drag.
     */
    public interface EditListener {
        void onSelectionChanged(Control selected);
        void onLayoutModified();
    }

    /**
     * KIND_BTN controls go through the mask and trigger path, KIND_STICK ones through updateStick.
     */
    public static final int KIND_BTN = 0, KIND_STICK = 1;

    /**
     * A plain button's bits stay sent for at least 85 ms after the press even if the finger lifts
     * sooner, and a combo button's bits for at least 135 ms.
     */
    private static final long MIN_TAP_HOLD_MS = 85;
    private static final long MIN_COMBO_HOLD_MS = 135;
    /**
     * Gap between combo stages: on press the LB and trigger part goes out 35 ms before the other
     * bits, and on release the other bits drop 35 ms before the LB and trigger part.
     */
    private static final long COMBO_LEAD_MS = 35;

    /** One on-screen control. Geometry is stored in normalized coordinates so it can be edited and persisted. */
    public static class Control {
        public String id;
        public boolean builtIn;
        public boolean visible = true;
        public int kind;
        /**
         * mask is the configured binding, while liveMask below is what is being sent right now and
         * can hold fewer bits while a combo is staging.
         */
        public int mask;          // button bits
        public int index;         // stick index (0 left, 1 right)
        public boolean trigL, trigR;   // button also pulls a trigger
        public String label;
        public boolean isPill;
        /**
         * Kept within 0.04–0.96 across and 0.05–0.95 down when dragged or loaded; layoutControls
         * multiplies them by the view size, so 0.5 on a 2400 px wide view puts the centre at x =
         * 1200.
         */
        public float nx, ny;      // normalized size-independent center, persisted.
        /**
         * Clamped to 0.6–1.8 by the editor and the loader; it multiplies the circle radius or the
         * pill half-size.
         */
        public float scale = 1.0f;
        public int accentColor;
        public String icon = "auto";
        // geometry
        final RectF rect = new RectF();
        /**
         * For pills setRect still fills cx, cy and r, the last being half the shorter side, which
         * the press glow uses.
         */
        float cx, cy, r;          // screen center + radius (circle); pill uses rect
        // state
        boolean pressed;
        /**
         * Stick deflection in [-1, 1] per axis with y up-positive, kept inside the unit circle by
         * updateStick and used to place the knob in onDraw.
         */
        float vx, vy;             // stick position
        int liveMask;             // button bits actually sent to native input right now
        boolean liveTrigL, liveTrigR;
        /**
         * Uptime of the latest press, from which releaseControl works out how much minimum hold is
         * still owed.
         */
        long pressStartMs = 0;
        /**
         * Pending posted callbacks for combo staging, the delayed release and the combo tail; each
         * clears its own field when it runs, and cancelControlCallbacks removes any still queued.
         */
        Runnable comboStageRunnable;
        Runnable releaseHoldRunnable;
        Runnable comboTailRunnable;

        /**
         * A null or empty icon becomes "auto"; no other argument is checked here, so callers clamp
         * positions and scale themselves.
         */
        Control(String id, boolean builtIn, int kind, int mask, int index, boolean trigL, boolean trigR, String label,
                boolean isPill, float nx, float ny, float scale, int accentColor, String icon) {
            this.id = id;
            this.builtIn = builtIn;
            this.kind = kind;
            this.mask = mask;
            this.index = index;
            this.trigL = trigL;
            this.trigR = trigR;
            this.label = label;
            this.isPill = isPill;
            this.nx = nx;
            this.ny = ny;
            this.scale = scale;
            this.accentColor = accentColor;
            this.icon = (icon == null || icon.isEmpty()) ? "auto" : icon;
        }

        /** Hit test against the pill rect or the circle, widened by slop. */
        boolean hit(float x, float y, float slop) {
            // A non-empty rect marks a pill, and the box test is grown by slop on every side.
            if (!rect.isEmpty()) {
                return x >= rect.left - slop && x <= rect.right + slop && y >= rect.top - slop && y <= rect.bottom + slop;
            }
            // Compares squared distances to avoid a square root: with r = 60 and slop = 30, a
            // touch 85 px from the centre hits because 7225 ≤ 8100.
            float dx = x - cx, dy = y - cy;
            return dx * dx + dy * dy <= (r + slop) * (r + slop);
        }
    }

    /**
     * May be null; then no events go out, but syncNativeButtons still records the last state.
     */
    private final InputSink sink;
    private final List<Control> controls = new ArrayList<>();
    /**
     * Maps a pointer id to the control that finger landed on; the finger stays bound to that
     * control until it lifts, even if it slides off.
     */
    private final SparseArray<Control> activeTouches = new SparseArray<>();
    /**
     * Last button bits and trigger states handed to the sink, so syncNativeButtons can send only
     * changes.
     */
    private int lastSentButtons = 0;
    private boolean lastSentTrigL = false;
    private boolean lastSentTrigR = false;

    /**
     * Paints are shared by all controls and set up again for each control in onDraw.
     */
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint slashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tempRect = new RectF();
    private final Path dpadPath = new Path();

    // === Free swipe-look zone (no visible control) ===
    private boolean swipeCameraEnabled = true;
    private float cameraSensitivity = 2.2f;
    private boolean cameraInvertY = false;

    // Runtime UI tuning.
    private float controlsOpacity = 0.80f;

    /**
     * Pointer id of the finger in the swipe zone, or -1; only one finger drives the camera at a
     * time.
     */
    private int cameraPointerId = -1;
    /**
     * Position and event time of the last camera sample; the position updates on every MOVE, but
     * the time only when movement is flushed.
     */
    private float camLastX = 0, camLastY = 0;
    private long camLastTimeMs = 0;
    /**
     * Movement gathered since the last flush, in pixels.
     */
    private float camPendingDx = 0, camPendingDy = 0;
    /**
     * Smoothed swipe velocity in dp per second, blended across flushes.
     */
    private float camSmoothVxDp = 0, camSmoothVyDp = 0;

    /**
     * Posted 55 ms after each camera flush so the camera stick returns to centre when the finger
     * holds still; it is one fixed Runnable so removeCallbacks can cancel it.
     */
    private final Runnable camReset = this::resetCameraStick;

    // === Edit mode ===
    private boolean editMode = false;
    private Control selectedControl = null;
    private EditListener editListener;
    /**
     * Pointer id of the finger dragging the selected control in edit mode, or -1.
     */
    private int dragPointerId = -1;
    /**
     * Offset from the touch point to the control centre at drag start, so the control moves with
     * the finger instead of snapping its centre under it.
     */
    private float dragOffsetX, dragOffsetY;
    /**
     * Next number for extra_ ids; it only grows during a session, and loadLayout sets it past the
     * highest saved number.
     */
    private int extraCounter = 1;

    /**
     * The layout is built here but has no pixel geometry until onSizeChanged runs layoutControls.
     */
    public TouchControllerView(Context ctx, InputSink sink) {
        super(ctx);
        this.sink = sink;

        shadowPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStyle(Paint.Style.FILL);
        rimPaint.setStyle(Paint.Style.STROKE);
        accentPaint.setStyle(Paint.Style.STROKE);
        slashPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(WolverineTheme.TEXT_PRIMARY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setStrokeWidth(4.5f);
        selectPaint.setColor(WolverineTheme.AMBER_CLAW);
        // Dashed outline for the edit-mode selection halo, with 14 px dashes and 8 px gaps.
        selectPaint.setPathEffect(new DashPathEffect(new float[]{14, 8}, 0));

        initDefaultControls();
    }

    /**
     * Timeout body for camReset: clears the smoothing and the pending delta, and centres stick 1
     * only while a camera finger is still down, since lifting that finger already centred it.
     */
    private void resetCameraStick() {
        camSmoothVxDp = 0f;
        camSmoothVyDp = 0f;
        camPendingDx = 0f;
        camPendingDy = 0f;
        if (cameraPointerId != -1 && sink != null) {
            sink.onStick(1, 0f, 0f);
        }
    }

    // ============================================================
    //  Public API: layout setup + editor commands
    // ============================================================

    public void configureCamera(String mode, float sensitivity, boolean invertY) {
        // In virtual_stick mode swipe-look is disabled to avoid double camera input.
        this.swipeCameraEnabled = !"virtual_stick".equalsIgnoreCase(mode);
        // Sensitivity is clamped to 0.25–6.0; any mode other than virtual_stick, compared ignoring
        // case and including null, leaves swipe-look on.
        this.cameraSensitivity = Math.max(0.25f, Math.min(6.0f, sensitivity));
        this.cameraInvertY = invertY;
    }

    public void setControlsOpacity(float opacity) {
        // Clamped to 0.30–1.0 and used only outside edit mode, which draws at 0.96.
        this.controlsOpacity = clamp(opacity, 0.30f, 1.0f);
        invalidate();
    }

    public void setEditListener(EditListener listener) { this.editListener = listener; }
    public boolean isEditMode() { return editMode; }
    public Control getSelectedControl() { return selectedControl; }

    /**
     * Inputs are released before the switch, so no button or stick stays held across modes;
     * entering edit mode with no selection picks the third control, the A button in the default
     * order, or the first control when there are two or fewer.
     */
    public void setEditMode(boolean enabled) {
        if (editMode == enabled) return;
        releaseAllInputs();
        editMode = enabled;
        dragPointerId = -1;
        if (!enabled) selectedControl = null;
        else if (selectedControl == null && !controls.isEmpty()) selectedControl = controls.get(controls.size() > 2 ? 2 : 0);
        if (editListener != null) editListener.onSelectionChanged(selectedControl);
        invalidate();
    }

    /**
     * Removes queued staging, hold and tail callbacks so a late one cannot change liveMask after
     * the control has been reset, rebound or removed.
     */
    private void cancelControlCallbacks(Control c) {
        if (c.comboStageRunnable != null) { removeCallbacks(c.comboStageRunnable); c.comboStageRunnable = null; }
        if (c.releaseHoldRunnable != null) { removeCallbacks(c.releaseHoldRunnable); c.releaseHoldRunnable = null; }
        if (c.comboTailRunnable != null) { removeCallbacks(c.comboTailRunnable); c.comboTailRunnable = null; }
    }

    /**
     * Drops every finger, cancels all timers and clears live state at once, skipping the minimum
     * hold; syncNativeButtons then sends a release for each bit still marked as sent, and both
     * sticks are centred.
     */
    public void releaseAllInputs() {
        activeTouches.clear();
        cameraPointerId = -1;
        // Reset pending camera deltas so a late frame cannot emit movement after release.
        camSmoothVxDp = 0f;
        camSmoothVyDp = 0f;
        camPendingDx = 0f;
        camPendingDy = 0f;
        removeCallbacks(camReset);
        for (Control c : controls) {
            cancelControlCallbacks(c);
            c.pressed = false;
            c.liveMask = 0;
            c.liveTrigL = c.liveTrigR = false;
            c.vx = c.vy = 0f;
        }
        syncNativeButtons();
        if (sink != null) { sink.onStick(0, 0f, 0f); sink.onStick(1, 0f, 0f); }
        invalidate();
    }

    /**
     * Rebuilds the sixteen built-in controls in a fixed order: index 2 is the A button picked by
     * edit mode, and the D-pad comes last, so it is drawn on top and wins hit tests. Callbacks of
     * the old controls are cancelled first.
     */
    private void initDefaultControls() {
        for (Control c : controls) cancelControlCallbacks(c);
        controls.clear();
        extraCounter = 1;
        controls.add(new Control("stick_l", true, KIND_STICK, 0, 0, false, false, "L", false, 0.14f, 0.62f, 1.0f, WolverineTheme.CRIMSON, "auto"));
        controls.add(new Control("stick_r", true, KIND_STICK, 0, 1, false, false, "R", false, 0.71f, 0.78f, 1.0f, WolverineTheme.CRIMSON, "auto"));

        controls.add(new Control("btn_a", true, KIND_BTN, A, 0, false, false, "A", false, 0.86f, 0.75f, 1.0f, 0xFFEAB308, "jump"));
        controls.add(new Control("btn_b", true, KIND_BTN, B, 0, false, false, "B", false, 0.93f, 0.56f, 1.0f, WolverineTheme.CRIMSON_BRIGHT, "grab"));
        controls.add(new Control("btn_x", true, KIND_BTN, X, 0, false, false, "X", false, 0.79f, 0.56f, 1.0f, 0xFF38BDF8, "claw_slash"));
        controls.add(new Control("btn_y", true, KIND_BTN, Y, 0, false, false, "Y", false, 0.86f, 0.37f, 1.0f, WolverineTheme.AMBER_CLAW, "claw_cross"));
        controls.add(new Control("btn_lb", true, KIND_BTN, LB, 0, false, false, "LB", true, 0.095f, 0.21f, 1.0f, WolverineTheme.ADAMANTIUM, "rage"));
        controls.add(new Control("btn_rb", true, KIND_BTN, RB, 0, false, false, "RB", true, 0.905f, 0.21f, 1.0f, WolverineTheme.ADAMANTIUM, "lunge"));

        // Triggers carry no mask bits; trigL or trigR makes them pull that trigger fully through
        // onTrigger.
        controls.add(new Control("trig_lt", true, KIND_BTN, 0, 0, true, false, "LT", true, 0.095f, 0.09f, 1.0f, WolverineTheme.CRIMSON_BRIGHT, "target"));
        controls.add(new Control("trig_rt", true, KIND_BTN, 0, 1, false, true, "RT", true, 0.905f, 0.09f, 1.0f, WolverineTheme.CRIMSON_BRIGHT, "shield"));

        controls.add(new Control("btn_back", true, KIND_BTN, BACK, 0, false, false, "BACK", true, 0.435f, 0.085f, 0.92f, WolverineTheme.ADAMANTIUM_DIM, "menu"));
        controls.add(new Control("btn_start", true, KIND_BTN, START, 0, false, false, "START", true, 0.565f, 0.085f, 0.92f, WolverineTheme.ADAMANTIUM_DIM, "pause"));

        // D-pad sits near the bottom-left.
        controls.add(new Control("dpad_up", true, KIND_BTN, UP, 0, false, false, "^", false, 0.28f, 0.67f, 1.0f, WolverineTheme.ADAMANTIUM, "none"));
        controls.add(new Control("dpad_down", true, KIND_BTN, DOWN, 0, false, false, "v", false, 0.28f, 0.89f, 1.0f, WolverineTheme.ADAMANTIUM, "none"));
        controls.add(new Control("dpad_left", true, KIND_BTN, LEFT, 0, false, false, "<", false, 0.22f, 0.78f, 1.0f, WolverineTheme.ADAMANTIUM, "none"));
        controls.add(new Control("dpad_right", true, KIND_BTN, RIGHT, 0, false, false, ">", false, 0.34f, 0.78f, 1.0f, WolverineTheme.ADAMANTIUM, "none"));
    }

    /** Adds a free-positioned extra button. Returns the created control (already selected). */
    public Control addExtraButton(String label, int mask, boolean trigL, boolean trigR, boolean isPill, int accentColor) {
        // Uses the automatic icon.
        return addExtraButton(label, mask, trigL, trigR, isPill, accentColor, "auto");
    }

    public Control addExtraButton(String label, int mask, boolean trigL, boolean trigR, boolean isPill, int accentColor, String icon) {
        // The id uses the counter, but the slot uses the number of extras already present. With
        // two extras idx is 2 and the button lands at (0.58, 0.55), and the seventh extra wraps
        // back to the first slot.
        String id = "extra_" + (extraCounter++);
        float[][] slots = {{0.50f, 0.74f}, {0.42f, 0.55f}, {0.58f, 0.55f}, {0.50f, 0.40f}, {0.38f, 0.30f}, {0.62f, 0.30f}};
        int idx = 0;
        for (Control c : controls) if (!c.builtIn) idx++;
        idx = idx % slots.length;
        String iconId = (icon == null || icon.isEmpty()) ? "auto" : icon;
        // A blank label becomes BTN, and a zero colour becomes the theme's amber accent.
        Control c = new Control(id, false, KIND_BTN, mask, 0, trigL, trigR, (label == null || label.trim().isEmpty()) ? "BTN" : label.trim(), isPill, slots[idx][0], slots[idx][1], 1.0f,
                accentColor == 0 ? WolverineTheme.AMBER_CLAW : accentColor, iconId);
        controls.add(c);
        selectedControl = c;
        // Geometry is set at once so the new button can be hit and drawn; if the view has no size
        // yet, layoutControls returns and onSizeChanged fills it in later.
        layoutControls(getWidth(), getHeight());
        if (editListener != null) {
            editListener.onSelectionChanged(selectedControl);
            editListener.onLayoutModified();
        }
        invalidate();
        return c;
    }

    /** Updates label, colour and icon; bindings and shape change only for non-D-pad buttons. */
    public void updateControlMapping(Control c, String label, int mask, boolean trigL, boolean trigR, boolean isPill, int accentColor, String icon) {
        if (c == null) return;
        // Live state is cleared before the binding changes, and syncNativeButtons then releases
        // any bits the old binding had sent.
        cancelControlCallbacks(c);
        c.pressed = false;
        c.liveMask = 0;
        c.liveTrigL = c.liveTrigR = false;
        if (label != null && !label.trim().isEmpty()) c.label = label.trim();
        // Sticks and D-pad keep their binding and shape; only other buttons take the new mask,
        // triggers and pill shape.
        if (c.kind == KIND_BTN && !c.id.startsWith("dpad_")) {
            c.mask = mask;
            c.trigL = trigL;
            c.trigR = trigR;
            c.isPill = isPill;
        }
        // Zero keeps the current colour, just as a blank label keeps the old label.
        if (accentColor != 0) c.accentColor = accentColor;
        c.icon = (icon == null || icon.isEmpty()) ? "auto" : icon;
        syncNativeButtons();
        layoutControls(getWidth(), getHeight());
        if (editListener != null) {
            // The listener gets the current selection, which need not be c.
            editListener.onSelectionChanged(selectedControl);
            editListener.onLayoutModified();
        }
        invalidate();
    }

    /** Removes the selected extra button (built-ins can only be hidden, not removed). */
    public boolean removeSelectedExtraButton() {
        // Only extras are removed; for a built-in this returns false, and it can be hidden
        // instead.
        if (selectedControl == null || selectedControl.builtIn) return false;
        cancelControlCallbacks(selectedControl);
        controls.remove(selectedControl);
        // Selection moves to the last remaining control, or to null when none remain.
        selectedControl = controls.isEmpty() ? null : controls.get(controls.size() - 1);
        syncNativeButtons();
        if (editListener != null) {
            editListener.onSelectionChanged(selectedControl);
            editListener.onLayoutModified();
        }
        invalidate();
        return true;
    }

    /** Toggles visibility of the selected control (works for built-ins too). */
    public boolean toggleSelectedVisibility() {
        if (selectedControl == null) return false;
        selectedControl.visible = !selectedControl.visible;
        // Hiding drops the control's live state so a held button is released; findTopHit then
        // skips it outside edit mode.
        if (!selectedControl.visible) {
            cancelControlCallbacks(selectedControl);
            selectedControl.pressed = false;
            selectedControl.liveMask = 0;
            selectedControl.liveTrigL = selectedControl.liveTrigR = false;
            syncNativeButtons();
        }
        if (editListener != null) {
            editListener.onSelectionChanged(selectedControl);
            editListener.onLayoutModified();
        }
        invalidate();
        return true;
    }

    /** Adjusts the selected control's scale within a sane range. */
    public void adjustSelectedScale(float delta) {
        if (selectedControl == null) return;
        // For example, 1.7 plus 0.2 stops at 1.8.
        selectedControl.scale = clamp(selectedControl.scale + delta, 0.6f, 1.8f);
        layoutControls(getWidth(), getHeight());
        if (editListener != null) {
            editListener.onSelectionChanged(selectedControl);
            editListener.onLayoutModified();
        }
        invalidate();
    }

    public void resetToDefaults() {
        // Inputs are released before the list is rebuilt, so bits sent by the old controls are
        // cleared through the sink.
        releaseAllInputs();
        initDefaultControls();
        // In edit mode the A button is selected; outside it nothing is.
        selectedControl = (editMode && controls.size() > 2) ? controls.get(2) : null;
        layoutControls(getWidth(), getHeight());
        if (editListener != null) {
            editListener.onSelectionChanged(selectedControl);
            editListener.onLayoutModified();
        }
        invalidate();
    }

    // ============================================================
    //  Persistence
    // ============================================================

    public void saveLayout(File file) {
        if (file == null) return;
        try {
            // Only the editable, normalised fields are written; screen geometry and live state are
            // rebuilt by layoutControls. The JSON goes to a sibling temp file that then replaces
            // the layout, so a failed write keeps the previous file. Any failure is swallowed and
            // the caller gets no signal.
            JSONObject root = new JSONObject();
            root.put("version", 3);
            JSONArray arr = new JSONArray();
            for (Control c : controls) {
                JSONObject o = new JSONObject();
                o.put("id", c.id);
                o.put("builtIn", c.builtIn);
                o.put("visible", c.visible);
                o.put("kind", c.kind);
                o.put("mask", c.mask);
                o.put("index", c.index);
                o.put("trigL", c.trigL);
                o.put("trigR", c.trigR);
                o.put("label", c.label);
                o.put("isPill", c.isPill);
                o.put("nx", c.nx);
                o.put("ny", c.ny);
                o.put("scale", c.scale);
                o.put("accentColor", c.accentColor);
                o.put("icon", c.icon == null ? "auto" : c.icon);
                arr.put(o);
            }
            root.put("controls", arr);
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(root.toString(2).getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                tmp.delete();
                throw e;
            }
            if (!tmp.renameTo(file)) tmp.delete();
        } catch (Exception ignored) {
        }
    }

    public void loadLayout(File file) {
        // A missing file leaves the current layout in place.
        if (file == null || !file.exists()) return;
        try (FileInputStream fis = new FileInputStream(file);
             BufferedReader br = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            JSONObject root = new JSONObject(sb.toString());
            JSONArray arr = root.optJSONArray("controls");
            // An absent or empty controls array returns before anything is reset.
            if (arr == null || arr.length() == 0) return;
            // From here the layout is rebuilt from defaults and the file is laid over it, so
            // built-ins absent from the file keep default values and saved built-ins with unknown
            // ids are dropped.
            initDefaultControls();
            int maxExtra = 0;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String id = o.optString("id", "");
                boolean builtIn = o.optBoolean("builtIn", false);
                Control existing = findControlById(id);
                if (existing != null) {
                    existing.visible = o.optBoolean("visible", true);
                    // Saved numbers are clamped to the editor's ranges, and absent fields keep the
                    // default.
                    existing.nx = clamp((float) o.optDouble("nx", existing.nx), 0.04f, 0.96f);
                    existing.ny = clamp((float) o.optDouble("ny", existing.ny), 0.05f, 0.95f);
                    existing.scale = clamp((float) o.optDouble("scale", existing.scale), 0.6f, 1.8f);
                    if (o.has("label")) existing.label = o.optString("label", existing.label);
                    // Same rule as updateControlMapping: the D-pad keeps its binding.
                    if (existing.kind == KIND_BTN && !existing.id.startsWith("dpad_")) {
                        if (o.has("mask")) existing.mask = o.optInt("mask", existing.mask);
                        if (o.has("trigL")) existing.trigL = o.optBoolean("trigL", existing.trigL);
                        if (o.has("trigR")) existing.trigR = o.optBoolean("trigR", existing.trigR);
                        if (o.has("isPill")) existing.isPill = o.optBoolean("isPill", existing.isPill);
                    }
                    if (o.has("accentColor")) existing.accentColor = o.optInt("accentColor", existing.accentColor);
                    if (o.has("icon")) existing.icon = o.optString("icon", existing.icon);
                } else if (!builtIn && !id.isEmpty()) {
                    if (id.startsWith("extra_")) {
                        // Tracks the highest extra_ number, ignoring non-numeric suffixes, so
                        // later ids do not collide: saved extra_3 and extra_7 make the counter 8.
                        try { maxExtra = Math.max(maxExtra, Integer.parseInt(id.substring(6))); } catch (NumberFormatException ignored) {}
                    }
                    // Extras are rebuilt with whatever kind and index the file states.
                    Control extra = new Control(id, false, o.optInt("kind", KIND_BTN), o.optInt("mask", 0), o.optInt("index", 0),
                            o.optBoolean("trigL", false), o.optBoolean("trigR", false), o.optString("label", "BTN"),
                            o.optBoolean("isPill", false),
                            clamp((float) o.optDouble("nx", 0.5), 0.04f, 0.96f), clamp((float) o.optDouble("ny", 0.5), 0.05f, 0.95f),
                            clamp((float) o.optDouble("scale", 1.0), 0.6f, 1.8f),
                            o.optInt("accentColor", WolverineTheme.AMBER_CLAW), o.optString("icon", "auto"));
                    extra.visible = o.optBoolean("visible", true);
                    controls.add(extra);
                }
            }
            extraCounter = Math.max(1, maxExtra + 1);
            // A selection made before the reload points to the replaced list, so it moves to the
            // control with the same id, or none.
            if (selectedControl != null) {
                selectedControl = findControlById(selectedControl.id);
                if (editListener != null) editListener.onSelectionChanged(selectedControl);
            }
            layoutControls(getWidth(), getHeight());
            invalidate();
        } catch (Exception ignored) {
            // Unreadable or corrupt layout files are ignored.
        }
    }

    /**
     * Linear search that returns the first control with the given id.
     */
    private Control findControlById(String id) {
        for (Control c : controls) if (c.id.equals(id)) return c;
        return null;
    }

    // ============================================================
    //  Layout
    // ============================================================

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Pixel geometry is rebuilt from the normalized positions on every size change, so a new
        // size keeps the layout in proportion.
        layoutControls(w, h);
    }

    /**
     * Does nothing until the view has a size. Radii come from the shorter side u: on a 2400 × 1080
     * view u = 1080, so the left stick is 135 px, the right 102.6, face buttons 69.1 and D-pad
     * buttons 49.8, each times scale.
     */
    private void layoutControls(int w, int h) {
        if (w <= 0 || h <= 0) return;
        float u = Math.min(w, h);
        float stickR = u * 0.125f;
        float btnR = u * 0.064f;
        float dpadR = btnR * 0.72f;

        for (Control c : controls) {
            float cx = c.nx * w;
            float cy = c.ny * h;
            if (c.kind == KIND_STICK) {
                float r = (c.index == 1 ? stickR * 0.76f : stickR) * c.scale;
                setCircle(c, cx, cy, r);
            } else if (c.isPill) {
                // Pills scale with width and height separately: on 2400 × 1080 the half-size is
                // 148.8 × 54 px, and a label over four characters, such as START, widens it by 18%
                // to about 175.6 px.
                float hw = w * 0.062f * c.scale;
                float hh = h * 0.050f * c.scale;
                if (c.label != null && c.label.length() > 4) hw *= 1.18f;
                setRect(c, cx - hw, cy - hh, cx + hw, cy + hh);
            } else if (c.id.startsWith("dpad_")) {
                setCircle(c, cx, cy, dpadR * c.scale);
            } else {
                setCircle(c, cx, cy, btnR * c.scale);
            }
        }
    }

    /**
     * Clearing rect is what marks the control as a circle for hit and onDraw.
     */
    private void setCircle(Control c, float cx, float cy, float r) {
        c.cx = cx;
        c.cy = cy;
        c.r = r;
        c.rect.setEmpty();
    }

    /**
     * r becomes half the shorter side, so the press glow around a pill matches its height.
     */
    private void setRect(Control c, float l, float t, float r, float b) {
        c.rect.set(l, t, r, b);
        c.cx = (l + r) * 0.5f;
        c.cy = (t + b) * 0.5f;
        c.r = Math.min(r - l, b - t) * 0.5f;
    }

    // ============================================================
    //  Drawing
    // ============================================================

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws controls in list order, later ones on top; hidden controls are skipped outside
        // edit mode and drawn at 30% of the alpha inside it.
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float u = Math.min(w, h);

        // Every alpha below is scaled by itemAlpha: at the default 0.80, a glow alpha of 145
        // becomes 116.
        float alphaMul = editMode ? 0.96f : controlsOpacity;

        for (Control c : controls) {
            if (!c.visible && !editMode) continue;
            float itemAlpha = c.visible ? alphaMul : alphaMul * 0.30f;
            int a255 = Math.round(255f * itemAlpha);

            shadowPaint.setColor(Color.argb(Math.round(95f * itemAlpha), 0, 0, 0));
            if (c.pressed) {
                // The glow reaches 1.55 r; it stays solid to 35% of that radius and then fades to
                // transparent at the edge.
                glowPaint.setShader(new RadialGradient(c.cx, c.cy, c.r * 1.55f,
                        new int[]{Color.argb(Math.round(145f * itemAlpha), 239, 68, 68), Color.TRANSPARENT},
                        new float[]{0.35f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawCircle(c.cx, c.cy, c.r * 1.55f, glowPaint);
            }

            // --- body shape (pill or circle) ---
            if (!c.rect.isEmpty()) {
                // The shadow is the same shape shifted 3 px down.
                tempRect.set(c.rect.left, c.rect.top + 3f, c.rect.right, c.rect.bottom + 3f);
                canvas.drawRoundRect(tempRect, 18f, 18f, shadowPaint);
                fillPaint.setColor(c.pressed
                        ? Color.argb(Math.min(240, Math.round(itemAlpha * 210f)), 205, 32, 38)
                        : Color.argb(Math.round(174f * itemAlpha), 14, 18, 28));
                canvas.drawRoundRect(c.rect, 18f, 18f, fillPaint);
                rimPaint.setStrokeWidth(2.6f);
                rimPaint.setColor(c.pressed ? WolverineTheme.AMBER_CLAW : withAlpha(WolverineTheme.ADAMANTIUM, Math.round(170f * itemAlpha)));
                canvas.drawRoundRect(c.rect, 18f, 18f, rimPaint);
                tempRect.set(c.rect.left + 3f, c.rect.top + 3f, c.rect.right - 3f, c.rect.bottom - 3f);
                accentPaint.setStrokeWidth(1.6f);
                accentPaint.setColor(withAlpha(c.pressed ? WolverineTheme.AMBER_CLAW : c.accentColor, Math.round(145f * itemAlpha)));
                canvas.drawRoundRect(tempRect, 15f, 15f, accentPaint);
                // Only extras get the small corner dot.
                if (!c.builtIn) {
                    slashPaint.setColor(withAlpha(WolverineTheme.CRIMSON_BRIGHT, Math.round(210f * itemAlpha)));
                    canvas.drawCircle(c.rect.right - 10f, c.rect.top + 10f, 3.6f, slashPaint);
                }
            } else {
                canvas.drawCircle(c.cx, c.cy + 3f, c.r, shadowPaint);
                fillPaint.setColor(c.pressed
                        ? Color.argb(Math.min(240, Math.round(itemAlpha * 210f)), 205, 32, 38)
                        : Color.argb(Math.round(172f * itemAlpha), 14, 18, 28));
                canvas.drawCircle(c.cx, c.cy, c.r, fillPaint);
                rimPaint.setStrokeWidth(c.kind == KIND_STICK ? 3.2f : 2.8f);
                rimPaint.setColor(c.pressed ? WolverineTheme.AMBER_CLAW : withAlpha(WolverineTheme.ADAMANTIUM, Math.round(175f * itemAlpha)));
                canvas.drawCircle(c.cx, c.cy, c.r, rimPaint);
                accentPaint.setStrokeWidth(1.8f);
                accentPaint.setColor(withAlpha(c.pressed ? WolverineTheme.AMBER_CLAW : c.accentColor, Math.round((c.kind == KIND_STICK ? 125f : 165f) * itemAlpha)));
                canvas.drawCircle(c.cx, c.cy, c.r * 0.88f, accentPaint);

                if (c.kind == KIND_STICK) {
                    rimPaint.setStrokeWidth(2f);
                    rimPaint.setColor(withAlpha(WolverineTheme.CRIMSON_BRIGHT, Math.round(170f * itemAlpha)));
                    // Four tick marks at top, bottom, left and right, between 80% and 96% of the
                    // radius.
                    float rOut = c.r * 0.96f, rIn = c.r * 0.80f;
                    canvas.drawLine(c.cx, c.cy - rOut, c.cx, c.cy - rIn, rimPaint);
                    canvas.drawLine(c.cx, c.cy + rIn, c.cx, c.cy + rOut, rimPaint);
                    canvas.drawLine(c.cx - rOut, c.cy, c.cx - rIn, c.cy, rimPaint);
                    canvas.drawLine(c.cx + rIn, c.cy, c.cx + rOut, c.cy, rimPaint);
                    // The knob moves 62% of the radius per unit of deflection, with vy subtracted
                    // because it is up-positive; full right puts it 0.62 r right of centre.
                    float kx = c.cx + c.vx * c.r * 0.62f, ky = c.cy - c.vy * c.r * 0.62f;
                    float kr = c.r * 0.40f;
                    fillPaint.setColor(withAlpha(Color.parseColor("#242D3F"), a255));
                    canvas.drawCircle(kx, ky, kr, fillPaint);
                    rimPaint.setColor(withAlpha(c.pressed ? WolverineTheme.AMBER_CLAW : WolverineTheme.ADAMANTIUM, a255));
                    rimPaint.setStrokeWidth(2.4f);
                    canvas.drawCircle(kx, ky, kr, rimPaint);
                    // The right stick's knob gets the target icon, and any other stick's knob gets
                    // the theme's slash drawing.
                    if (c.index == 1) WolverineIcons.drawIcon(canvas, "target", kx, ky, kr * 0.62f, WolverineTheme.ADAMANTIUM, WolverineTheme.CRIMSON_BRIGHT, Math.round(215f * itemAlpha), c.pressed);
                    else WolverineTheme.drawClawSlashes(canvas, kx, ky, kr * 1.1f, Math.round(210f * itemAlpha), 18f);
                } else if (!c.builtIn) {
                    slashPaint.setColor(withAlpha(WolverineTheme.AMBER_CLAW, Math.round(220f * itemAlpha)));
                    canvas.drawCircle(c.cx + c.r * 0.62f, c.cy - c.r * 0.62f, 3.6f, slashPaint);
                }
            }

            if (c.kind != KIND_STICK) {
                if (c.id.startsWith("dpad_")) {
                    drawDpadArrow(canvas, c, Math.round(235f * itemAlpha));
                } else {
                    // The stored icon, id, binding and triggers go to the icon resolver; "none"
                    // means text only.
                    String iconId = WolverineIcons.resolveIcon(c.icon, c.id, c.mask, c.trigL, c.trigR);
                    boolean useIcon = !"none".equals(iconId);
                    int textColor = Math.round(240f * itemAlpha);
                    if (useIcon && !c.rect.isEmpty()) {
                        // Pills: small emblem on the left, label to its right.
                        float ph = c.rect.height();
                        // On a pill 108 px tall, the icon sits 60.5 px from the left edge with a
                        // radius of 33.5 px.
                        float iconX = c.rect.left + ph * 0.56f;
                        float iconY = c.cy;
                        float iconR = ph * 0.31f;
                        WolverineIcons.drawIcon(canvas, iconId, iconX, iconY, iconR, WolverineTheme.TEXT_PRIMARY, c.accentColor, Math.round(238f * itemAlpha), c.pressed);
                        String label = c.label != null ? c.label : "";
                        float textLeft = iconX + iconR + ph * 0.10f;
                        float textRight = c.rect.right - ph * 0.14f;
                        float textCx = (textLeft + textRight) * 0.5f;
                        float maxTextW = Math.max(12f, textRight - textLeft);
                        // Sizes text to the room right of the icon at about 0.58 of the size per
                        // character: 120 px of room for a five-letter label gives 41.4, under the
                        // 47.5 cap of a 108 px pill, then kept between 1.7% of u and 0.46 of the
                        // height.
                        float desired = Math.min(ph * 0.44f, maxTextW / (Math.max(1, label.length()) * 0.58f));
                        textPaint.setTextSize(clamp(desired, u * 0.017f, ph * 0.46f));
                        textPaint.setColor(withAlpha(c.pressed ? Color.WHITE : WolverineTheme.TEXT_PRIMARY, textColor));
                        textPaint.setShadowLayer(4f, 0f, 1.5f, Color.BLACK);
                        // The baseline moves down by 0.36 of the text size so the letters sit
                        // about centred.
                        canvas.drawText(label, textCx, c.cy + textPaint.getTextSize() * 0.36f, textPaint);
                    } else if (useIcon) {
                        WolverineIcons.drawIcon(canvas, iconId, c.cx, c.cy - c.r * 0.13f, c.r * 0.43f, WolverineTheme.TEXT_PRIMARY, c.accentColor, Math.round(240f * itemAlpha), c.pressed);
                        String label = c.label != null ? c.label : "";
                        // Small label below the icon.
                        float labelScale = label.length() >= 5 ? 0.25f : (label.length() >= 3 ? 0.30f : 0.34f);
                        textPaint.setTextSize(Math.max(u * 0.016f, c.r * labelScale));
                        textPaint.setColor(withAlpha(c.pressed ? Color.WHITE : WolverineTheme.ADAMANTIUM, textColor));
                        textPaint.setShadowLayer(4f, 0f, 1.5f, Color.BLACK);
                        canvas.drawText(label, c.cx, c.cy + c.r * 0.70f, textPaint);
                    } else {
                        String label = c.label != null ? c.label : "";
                        // Text-only size is the smaller of 3.6% of u and 0.72 r, cut to 80% or 66%
                        // for longer labels, then times 0.7 + 0.3 × scale, which is 1.0 at scale 1
                        // and 1.24 at scale 1.8.
                        float base = Math.min(u * 0.036f, c.r * 0.72f);
                        if (label.length() >= 5) base *= 0.66f;
                        else if (label.length() >= 3) base *= 0.80f;
                        textPaint.setTextSize(base * (0.7f + 0.3f * c.scale));
                        textPaint.setColor(withAlpha(c.pressed ? Color.WHITE : WolverineTheme.TEXT_PRIMARY, textColor));
                        textPaint.setShadowLayer(4f, 0f, 1.5f, Color.BLACK);
                        canvas.drawText(label, c.cx, c.cy + textPaint.getTextSize() * 0.35f, textPaint);
                    }
                }
            }

            // Selection halo (edit mode only).
            if (editMode && c == selectedControl) {
                // The halo is drawn 7 px outside the shape with the dashed selection paint.
                if (!c.rect.isEmpty()) {
                    tempRect.set(c.rect.left - 7f, c.rect.top - 7f, c.rect.right + 7f, c.rect.bottom + 7f);
                    canvas.drawRoundRect(tempRect, 22f, 22f, selectPaint);
                } else {
                    canvas.drawCircle(c.cx, c.cy, c.r + 7f, selectPaint);
                }
            }
        }
    }

    /**
     * Fills a triangle pointing in the D-pad direction given by the id, with its tip 0.42 r from
     * centre; any id other than up, down or left points right.
     */
    private void drawDpadArrow(Canvas canvas, Control c, int alpha) {
        slashPaint.setColor(withAlpha(c.pressed ? Color.WHITE : WolverineTheme.ADAMANTIUM, alpha));
        float sz = c.r * 0.42f;
        dpadPath.reset();
        if ("dpad_up".equals(c.id)) {
            dpadPath.moveTo(c.cx, c.cy - sz);
            dpadPath.lineTo(c.cx + sz * 0.85f, c.cy + sz * 0.65f);
            dpadPath.lineTo(c.cx - sz * 0.85f, c.cy + sz * 0.65f);
        } else if ("dpad_down".equals(c.id)) {
            dpadPath.moveTo(c.cx, c.cy + sz);
            dpadPath.lineTo(c.cx + sz * 0.85f, c.cy - sz * 0.65f);
            dpadPath.lineTo(c.cx - sz * 0.85f, c.cy - sz * 0.65f);
        } else if ("dpad_left".equals(c.id)) {
            dpadPath.moveTo(c.cx - sz, c.cy);
            dpadPath.lineTo(c.cx + sz * 0.65f, c.cy - sz * 0.85f);
            dpadPath.lineTo(c.cx + sz * 0.65f, c.cy + sz * 0.85f);
        } else {
            dpadPath.moveTo(c.cx + sz, c.cy);
            dpadPath.lineTo(c.cx - sz * 0.65f, c.cy - sz * 0.85f);
            dpadPath.lineTo(c.cx - sz * 0.65f, c.cy + sz * 0.85f);
        }
        dpadPath.close();
        canvas.drawPath(dpadPath, slashPaint);
    }

    // ============================================================
    //  Input
    // ============================================================

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Edit mode takes every touch, so no input reaches the sink while editing.
        if (editMode) return handleEditTouch(e);

        int action = e.getActionMasked();
        // Touch slop is 2.8% of the shorter side, about 30.2 px on a 1080 px side.
        float slop = Math.min(getWidth(), getHeight()) * 0.028f;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int idx = e.getActionIndex();
                int pid = e.getPointerId(idx);
                float x = e.getX(idx), y = e.getY(idx);
                // Only visible controls take presses, and the top-most one wins.
                Control hit = findTopHit(x, y, slop, false);
                if (hit != null) {
                    activeTouches.put(pid, hit);
                    applyPress(hit, x, y);
                } else if (swipeCameraEnabled && cameraPointerId == -1 && x >= getWidth() * 0.38f) {
                    // Only the right part of the screen acts as the camera zone.
                    cameraPointerId = pid; camLastX = x; camLastY = y; camLastTimeMs = e.getEventTime();
                    // The new camera finger starts from zero delta and velocity, so no motion from
                    // an earlier swipe carries over.
                    camPendingDx = camPendingDy = 0f; camSmoothVxDp = camSmoothVyDp = 0f;
                }
                break;
            }
            // A finger on a button ignores movement: it neither leaves that button nor presses
            // another until it lifts.
            case MotionEvent.ACTION_MOVE:
                // Track every active pointer: one MOVE can include both a stick finger and the camera finger.
                for (int i = 0; i < e.getPointerCount(); i++) {
                    int pid = e.getPointerId(i);
                    float x = e.getX(i), y = e.getY(i);
                    Control held = activeTouches.get(pid);
                    // A stick finger re-aims the stick on every move.
                    if (held != null && held.kind == KIND_STICK) {
                        updateStick(held, x, y);
                    } else if (pid == cameraPointerId && sink != null) {
                        float dx = x - camLastX, dy = y - camLastY;
                        camLastX = x; camLastY = y;
                        // Deltas build up across MOVE events and flush once 6 ms have passed since
                        // the last flush, or once the gathered move reaches 2 px.
                        camPendingDx += dx; camPendingDy += dy;
                        long now = e.getEventTime();
                        long dt = Math.max(1, now - camLastTimeMs);
                        if (dt >= 6 || Math.hypot(camPendingDx, camPendingDy) >= 2.0) {
                            float ux = camPendingDx, uy = camPendingDy;
                            camPendingDx = camPendingDy = 0f;
                            camLastTimeMs = now;
                            // Elapsed time is clamped to 6–50 ms, which bounds the velocity after
                            // a long pause or a burst. Velocity is in dp per second with screen y
                            // flipped, so an upward swipe is positive unless invertY is set: 4 px
                            // at density 2 over 10 ms gives 200 dp/s.
                            float sec = clamp(dt / 1000f, 0.006f, 0.050f);
                            float density = Math.max(1f, getResources().getDisplayMetrics().density);
                            float vx = ux / density / sec;
                            float vy = (-uy / density / sec) * (cameraInvertY ? -1f : 1f);
                            // Blends 38% of the previous smoothed value with 62% of the new one,
                            // so from rest a 200 dp/s sample gives 124.
                            camSmoothVxDp = camSmoothVxDp * 0.38f + vx * 0.62f;
                            camSmoothVyDp = camSmoothVyDp * 0.38f + vy * 0.62f;
                            float mag = (float) Math.hypot(camSmoothVxDp, camSmoothVyDp);
                            // Below 6 dp/s the camera stick is centred.
                            if (mag < 6.0f) {
                                sink.onStick(1, 0f, 0f);
                            } else {
                                // Direction is kept and only the length is shaped. At sensitivity
                                // 2.2 refSpeed is about 118 dp/s, so a smoothed speed of 59 gives
                                // 0.5, then 0.555 after the 0.85 power curve, and a stick length
                                // of 0.25 + 0.75 × 0.555 ≈ 0.67; any output past the dead zone is
                                // at least 0.25 long.
                                float refSpeed = 260.0f / Math.max(0.25f, cameraSensitivity);
                                float speed = clamp(mag / refSpeed, 0f, 1f);
                                speed = (float) Math.pow(speed, 0.85);
                                float power = 0.25f + 0.75f * speed;
                                float sx = clamp((camSmoothVxDp / mag) * power, -1f, 1f);
                                float sy = clamp((camSmoothVyDp / mag) * power, -1f, 1f);
                                sink.onStick(1, sx, sy);
                            }
                            // Each flush restarts the 55 ms centring timer.
                            removeCallbacks(camReset);
                            postDelayed(camReset, 55);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel releases everything at once, without the minimum holds.
                releaseAllInputs();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int idx = e.getActionIndex();
                int pid = e.getPointerId(idx);
                Control c = activeTouches.get(pid);
                if (c != null) {
                    activeTouches.remove(pid);
                    // Two fingers can hold the same control, and it is released only when the last
                    // of them lifts.
                    if (!isControlHeldByAnyPointer(c)) releaseControl(c);
                }
                // Lifting the camera finger centres stick 1 at once and stops the centring timer.
                if (pid == cameraPointerId) {
                    cameraPointerId = -1;
                    camSmoothVxDp = camSmoothVyDp = 0f;
                    camPendingDx = camPendingDy = 0f;
                    removeCallbacks(camReset);
                    if (sink != null) sink.onStick(1, 0f, 0f);
                }
                break;
            }
        }
        // Redraws after every normal-mode event so pressed states and stick knobs follow.
        invalidate();
        return true;
    }

    /**
     * Linear scan over the active pointers, used so a shared control is not released early.
     */
    private boolean isControlHeldByAnyPointer(Control target) {
        for (int i = 0; i < activeTouches.size(); i++) if (activeTouches.valueAt(i) == target) return true;
        return false;
    }

    /**
     * Follows only the first finger. A down on a control selects it and starts a drag, while a
     * down on empty space keeps the current selection; slop here is 2.5% of the shorter side.
     */
    private boolean handleEditTouch(MotionEvent e) {
        int action = e.getActionMasked();
        float slop = Math.min(getWidth(), getHeight()) * 0.025f;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                float x = e.getX(0), y = e.getY(0);
                Control hit = findTopHit(x, y, slop, true);
                if (hit != null) {
                    selectedControl = hit;
                    dragPointerId = e.getPointerId(0);
                    dragOffsetX = hit.cx - x;
                    dragOffsetY = hit.cy - y;
                    if (editListener != null) editListener.onSelectionChanged(selectedControl);
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (dragPointerId != -1 && selectedControl != null) {
                    int idx = e.findPointerIndex(dragPointerId);
                    if (idx >= 0 && getWidth() > 0 && getHeight() > 0) {
                        float x = e.getX(idx) + dragOffsetX, y = e.getY(idx) + dragOffsetY;
                        // The offset taken at the down event is added back, then the centre is
                        // normalized and clamped to the same ranges loadLayout uses.
                        selectedControl.nx = clamp(x / getWidth(), 0.04f, 0.96f);
                        selectedControl.ny = clamp(y / getHeight(), 0.05f, 0.95f);
                        layoutControls(getWidth(), getHeight());
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onLayoutModified fires once per drag, at lift or cancel, and only if a drag had
                // started.
                if (dragPointerId != -1 && editListener != null) editListener.onLayoutModified();
                dragPointerId = -1;
                break;
        }
        return true;
    }

    /** Top-most control under the point. Hidden controls are only selectable in edit mode. */
    private Control findTopHit(float x, float y, float slop, boolean includeHidden) {
        // Searches from the end of the list, so the control drawn last wins where shapes overlap.
        for (int i = controls.size() - 1; i >= 0; i--) {
            Control c = controls.get(i);
            if (!includeHidden && !c.visible) continue;
            if (c.hit(x, y, slop)) return c;
        }
        return null;
    }

    /**
     * A combo holds LB or a trigger together with other bits; RB does not count as the held part.
     * Mask LB|A is a combo, LB alone is not, and a trigger button with mask X is.
     */
    private static boolean isComboButton(Control c) {
        if (c == null || c.kind != KIND_BTN) return false;
        boolean bumper = (c.mask & LB) != 0 || c.trigL || c.trigR;
        boolean face = (c.mask & ~LB) != 0;
        return bumper && face;
    }

    /**
     * For buttons, pending callbacks are cancelled first, so a re-press during a delayed release
     * restarts the hold from now. A combo sends only its LB and trigger part at once and the rest
     * 35 ms later, and the staged step does nothing if the control has meanwhile finished
     * releasing.
     */
    private void applyPress(Control c, float x, float y) {
        c.pressed = true;
        if (c.kind == KIND_BTN) {
            cancelControlCallbacks(c);
            c.pressStartMs = SystemClock.uptimeMillis();
            if (isComboButton(c)) {
                c.liveMask = c.mask & LB;
                c.liveTrigL = c.trigL;
                c.liveTrigR = c.trigR;
                syncNativeButtons();
                c.comboStageRunnable = () -> {
                    c.comboStageRunnable = null;
                    if (!c.pressed && c.releaseHoldRunnable == null) return;
                    c.liveMask = c.mask;
                    c.liveTrigL = c.trigL;
                    c.liveTrigR = c.trigR;
                    syncNativeButtons();
                };
                postDelayed(c.comboStageRunnable, COMBO_LEAD_MS);
            } else {
                c.liveMask = c.mask;
                c.liveTrigL = c.trigL;
                c.liveTrigR = c.trigR;
                syncNativeButtons();
            }
        } else if (c.kind == KIND_STICK) {
            // A stick aims at the touch point from first contact.
            updateStick(c, x, y);
        }
    }

    /**
     * Maps the touch to a deflection relative to the radius, with y up, clipped to the unit
     * circle: with r = 100, a touch 150 px right of centre gives 1.5, scaled down to (1, 0). Using
     * max(1, r) keeps a zero radius from dividing by zero.
     */
    private void updateStick(Control c, float x, float y) {
        float dx = (x - c.cx) / Math.max(1f, c.r);
        float dy = -(y - c.cy) / Math.max(1f, c.r);
        float mag = (float) Math.hypot(dx, dy);
        if (mag > 1f) { dx /= mag; dy /= mag; }
        c.vx = dx; c.vy = dy;
        if (sink != null) sink.onStick(c.index, dx, dy);
    }

    /**
     * A released button keeps pressed and its bits on until the minimum hold is met, so a tap
     * lifted after 40 ms waits 45 ms more. A combo then drops its other bits first and its LB and
     * trigger part 35 ms later, so one lifted at 100 ms is fully clear at 170 ms. Sticks centre at
     * once.
     */
    private void releaseControl(Control c) {
        if (!c.pressed) return;
        if (c.kind == KIND_BTN) {
            long elapsed = SystemClock.uptimeMillis() - c.pressStartMs;
            boolean combo = isComboButton(c);
            long minHold = combo ? MIN_COMBO_HOLD_MS : MIN_TAP_HOLD_MS;
            long delay = Math.max(0, minHold - elapsed);
            Runnable finish = () -> {
                c.releaseHoldRunnable = null;
                if (combo) {
                    c.liveMask = c.mask & LB;
                    syncNativeButtons();
                    c.comboTailRunnable = () -> {
                        c.comboTailRunnable = null;
                        c.liveMask = 0;
                        c.liveTrigL = c.liveTrigR = false;
                        c.pressed = false;
                        syncNativeButtons();
                        invalidate();
                    };
                    postDelayed(c.comboTailRunnable, COMBO_LEAD_MS);
                } else {
                    c.liveMask = 0;
                    c.liveTrigL = c.liveTrigR = false;
                    c.pressed = false;
                    syncNativeButtons();
                    invalidate();
                }
            };
            if (delay == 0) finish.run();
            else {
                c.releaseHoldRunnable = finish;
                postDelayed(finish, delay);
            }
        } else if (c.kind == KIND_STICK) {
            c.pressed = false; c.vx = 0; c.vy = 0;
            if (sink != null) sink.onStick(c.index, 0f, 0f);
        }
    }

    private void syncNativeButtons() {
        // Rebuilds the wanted state from every button's live bits and trigger flags, so a bit
        // shared by two controls stays on until both let go.
        int nextButtons = 0;
        boolean nextTrigL = false;
        boolean nextTrigR = false;
        for (Control c : controls) {
            if (c.kind != KIND_BTN) continue;
            nextButtons |= c.liveMask;
            if (c.liveTrigL) nextTrigL = true;
            if (c.liveTrigR) nextTrigR = true;
        }
        // Without a sink the computed state is only recorded.
        if (sink == null) {
            lastSentButtons = nextButtons;
            lastSentTrigL = nextTrigL;
            lastSentTrigR = nextTrigR;
            return;
        }
        // XOR gives the bits that changed: a last state of 0x0100 and a next state of 0x1100 give
        // 0x1000, which is one onButton(A, true) call.
        int changed = lastSentButtons ^ nextButtons;
        if (changed != 0) {
            for (int bit = 0; bit < 16; bit++) {
                int bm = 1 << bit;
                if ((changed & bm) != 0) sink.onButton(bm, (nextButtons & bm) != 0);
            }
            lastSentButtons = nextButtons;
        }
        // Triggers are all or nothing and are sent as 1 or 0 only when they change.
        if (nextTrigL != lastSentTrigL) {
            lastSentTrigL = nextTrigL;
            sink.onTrigger(0, nextTrigL ? 1f : 0f);
        }
        if (nextTrigR != lastSentTrigR) {
            lastSentTrigR = nextTrigR;
            sink.onTrigger(1, nextTrigR ? 1f : 0f);
        }
    }

    /**
     * Replaces the colour's alpha with the given value, clamped to 0–255.
     */
    private static int withAlpha(int color, int alpha) {
        alpha = Math.max(0, Math.min(255, alpha));
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Returns lo when v is below the range and hi when it is above.
     */
    private float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }
}
