/*
 * Shows a full-screen landscape editor for the on-screen controller, drawn over a decorative grid
 * backdrop, with a hint pill at the bottom and the editor toolbar at the top. The controller gets
 * an input sink that ignores every event, so touches only move and edit controls. The layout is
 * read from controls_layout.json in the app data directory and written back to the same file on
 * each pause. Opacity comes from settings.properties. The back key is passed to the editor helper,
 * and the helper's done callback finishes the activity.
 */
package com.jalredor.port;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;

/**
 * Standalone controls editor over a tactical grid backdrop.
 */
public class ControlsEditorActivity extends Activity {

    private TouchControllerView controller;
    private ControlsEditorHelper editorHelper;
    private File layoutFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // The external files directory can be null when shared storage is unavailable, so the
        // internal files directory is used instead. The same directory holds both the settings
        // file and the layout file.
        File dataDir = getExternalFilesDir(null);
        if (dataDir == null) dataDir = getFilesDir();
        //noinspection ResultOfMethodCallIgnored
        dataDir.mkdirs();

        // A missing or unreadable settings file leaves the properties empty, so every lookup below
        // falls back to its default.
        java.util.Properties props = new java.util.Properties();
        try (FileInputStream fis = new FileInputStream(new File(dataDir, "settings.properties"))) {
            props.load(fis);
        } catch (Exception ignored) {
        }
        float opacity = 0.8F;
        // An unparseable value throws and is ignored, leaving opacity at 0.8.
        try { opacity = Float.parseFloat(props.getProperty("controls_opacity", "0.80")); } catch (Exception ignored) {}

        FrameLayout root = new FrameLayout(this);

        View backdrop = new TacticalBackdropView(this);
        root.addView(backdrop);

        // All three callbacks are empty, so nothing pressed here reaches a game.
        controller = new TouchControllerView(this, new TouchControllerView.InputSink() {
            @Override public void onButton(int x360Button, boolean down) {}
            @Override public void onStick(int stick, float x, float y) {}
            @Override public void onTrigger(int x360Button, float value) {}
        });
        controller.setControlsOpacity(opacity);
        // The same file object is kept in a field so that onPause saves to the file that was
        // loaded.
        layoutFile = new File(dataDir, "controls_layout.json");
        controller.loadLayout(layoutFile);
        root.addView(controller);

        TextView hint = new TextView(this);
        hint.setText("DRAG BUTTONS TO MOVE  •  TAP EDIT FOR CUSTOM ICONS & MAPPING, OR + ADD BTN");
        hint.setTextSize(10.5f);
        hint.setTextColor(WolverineTheme.ADAMANTIUM_DIM);
        hint.setPadding(16, 8, 16, 8);
        hint.setBackground(WolverineTheme.makePillDrawable(this, 0xB40C1018, WolverineTheme.STEEL_BORDER));
        FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        hlp.bottomMargin = WolverineTheme.dp(this, 10);
        root.addView(hint, hlp);

        // The callback finishes the activity without looking at its argument, so leaving the
        // editor always ends this screen.
        editorHelper = new ControlsEditorHelper(this, controller, layoutFile, saved -> finish());
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        tlp.topMargin = WolverineTheme.dp(this, 8);
        root.addView(editorHelper.getToolbarView(), tlp);

        setContentView(root);
        // The editor opens right after the views are attached, so the screen starts in edit mode.
        editorHelper.openEditor();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (controller != null && layoutFile != null) {
            // This runs on every pause, including the one on the way to finish, so the last edits
            // are written to disk.
            controller.saveLayout(layoutFile);
        }
    }

    @Override
    public void onBackPressed() {
        if (editorHelper != null) {
            // The helper is created in onCreate, so after that the back key always goes to
            // closeEditor. The default back handling runs only if the helper is null.
            editorHelper.closeEditor(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Paints a radial gradient fill, a square grid of faint lines and the theme's claw marks,
     * sized to the current view.
     */
    private static class TacticalBackdropView extends View {
        private final Paint bg = new Paint();
        private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);

        TacticalBackdropView(Context ctx) {
            super(ctx);
            grid.setColor(0x1ECBD5E1);
            grid.setStrokeWidth(1.5f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            // A zero-sized view draws nothing, which also avoids a zero gradient radius.
            if (w <= 0 || h <= 0) return;
            // The gradient is centred at 45% of the height with a radius of 0.8 of the longer
            // side. For a 1920x1080 view the centre is (960, 486) and the radius is 1536, so the
            // outer colour is clamped only near the corners.
            RadialGradient g = new RadialGradient(
                    w * 0.5f, h * 0.45f, 0.8f * Math.max(w, h),
                    new int[]{ 0xFF230B10, 0xFF111622, WolverineTheme.BG_OBSIDIAN },
                    new float[]{ 0f, 0.5f, 1f }, Shader.TileMode.CLAMP);
            bg.setShader(g);
            canvas.drawRect(0, 0, w, h, bg);
            // The grid spacing is 10% of the shorter side, with a floor of 48 px. For example,
            // 1080 gives 108, while 400 gives 40, which is raised to 48.
            float gap = Math.max(48f, Math.min(w, h) * 0.1f);
            for (float x = 0; x < w; x += gap) canvas.drawLine(x, 0, x, h, grid);
            for (float y = 0; y < h; y += gap) canvas.drawLine(0, y, w, y, grid);
            WolverineTheme.drawClawSlashes(canvas, w * 0.5f, h * 0.52f, Math.min(w, h) * 0.42f, 45, 22f);
        }
    }
}
