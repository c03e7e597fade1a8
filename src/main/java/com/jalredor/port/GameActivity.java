/*
 * Hosts the x360_runtime native library. It renders into a SurfaceView with a fixed 960x540 buffer
 * and feeds it touch-controller input. onCreate prepares the data directories, seeds the shader
 * cache, patches the engine config from settings.properties, and builds the UI with the
 * controller, CONTROLS pill and FPS text hidden under a ShaderLoadingView. surfaceCreated either
 * cold-starts the runtime on its own thread or binds the new surface to a runtime that is already
 * live. Two runnables on a main-thread Handler share the started, revealedGameUi and phase5SinceMs
 * flags: one polls shader progress every 50 ms until revealGameHud shows the HUD, and the other
 * refreshes the FPS text every 500 ms. onPause and onResume toggle native focus and reload
 * settings and layout. The runtime is stopped only when the activity is finishing.
 */
package com.jalredor.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;

public class GameActivity extends Activity implements SurfaceHolder.Callback {
    static {
        // Runs when the class is initialised, so the library is loaded before any of the native
        // methods at the end of the class can be called.
        System.loadLibrary("x360_runtime");
    }

    private File dataDir;
    private TouchControllerView overlay;
    private boolean started = false;
    /**
     * Holds -1 until the poller first sees phase 5 or higher. After that it holds the wall-clock
     * time of that first sighting.
     */
    private long phase5SinceMs = -1;
    private boolean revealedGameUi = false;

    private ControlsEditorHelper editorHelper;
    private TextView controlsPill;
    private TextView fpsOverlay;
    private ShaderLoadingView shaderLoadingView;
    private Handler mainHandler;
    /**
     * The modification time of the layout file as of the last load. onResume compares against it
     * to skip reloading an unchanged file.
     */
    private long lastLayoutMtime = 0;

    /**
     * Reschedules itself every 500 ms for as long as the handler exists, and stops only when
     * onDestroy clears the handler's queue. The text stays untouched until the HUD is revealed.
     */
    private final Runnable fpsUpdater = new Runnable() {
        @Override
        public void run() {
            if (fpsOverlay != null && revealedGameUi) {
                int fps = 0;
                // If the native call fails, the overlay shows 0 FPS rather than stopping the loop.
                try { fps = nativeGetFps(); } catch (Throwable ignored) {}
                fpsOverlay.setText(fps + " FPS");
            }
            if (mainHandler != null) {
                mainHandler.postDelayed(this, 500);
            }
        }
    };

    private final Runnable shaderProgressPoller = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the polling loop for good once the HUD is shown.
            if (revealedGameUi || shaderLoadingView == null) return;
            // The values stay at zero if the native calls throw or return fewer than three
            // entries, so the loading view gets an empty progress report and polling simply
            // continues.
            int phase = 0, done = 0, total = 0;
            long frames = 0;
            try {
                int[] prog = nativeGetShaderCompileProgress();
                if (prog != null && prog.length >= 3) {
                    phase = prog[0];
                    done = prog[1];
                    total = prog[2];
                }
                frames = nativeGetPresentedFrames();
            } catch (Throwable ignored) {}

            shaderLoadingView.updateProgress(phase, done, total);

            // Reveal once phase 5 has a presented frame or a short dwell, or once several frames were presented.
            if (phase >= 5 && phase5SinceMs < 0) {
                phase5SinceMs = System.currentTimeMillis();
            }
            // The phase5SinceMs > 0 test rules out the -1 sentinel. The dwell is met 650 ms after
            // phase 5 was first seen. For example, phase 5 seen at t=1000 with no frames yet
            // becomes ready at the poll at or after t=1650.
            boolean dwellOk = phase5SinceMs > 0
                    && (System.currentTimeMillis() - phase5SinceMs) >= 650L;
            boolean firstFrame = phase >= 5 && frames > 0;
            // More than two presented frames reveal the HUD even if the phase never reaches 5.
            boolean ready = firstFrame || (phase >= 5 && dwellOk) || frames > 2;

            if (ready) {
                revealGameHud();
            } else if (mainHandler != null) {
                // Not ready yet, so poll again in 50 ms. A ready result reveals the HUD and stops
                // rescheduling.
                mainHandler.postDelayed(this, 50);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Called before super.onCreate, and with the raw external directory. When that directory
        // is null the method returns without creating anything, even though dataDir later falls
        // back to internal storage.
        ensureAppOwnedWGameDirs(getExternalFilesDir(null));
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        dataDir = getExternalFilesDir(null);
        if (dataDir == null) dataDir = getFilesDir();
        //noinspection ResultOfMethodCallIgnored
        dataDir.mkdirs();

        // Seed the shader cache before native boot if needed.
        WolverineTheme.seedShaderCacheIfNeeded(this, dataDir);

        java.util.Properties props = new java.util.Properties();
        try (FileInputStream fis = new FileInputStream(new File(dataDir, "settings.properties"))) {
            props.load(fis);
        } catch (Exception ignored) {
        }
        // The config is patched during onCreate, ahead of the surface callback that can cold-start
        // the runtime, so a fresh boot reads the patched files.
        Ue3ConfigPatcher.apply(dataDir, Ue3ConfigPatcher.fromProperties(props));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(WolverineTheme.BG_OBSIDIAN);

        SurfaceView sv = new SurfaceView(this);
        // The buffer stays at 960x540 whatever the view size, and the system scales it to fill the
        // view.
        sv.getHolder().setFixedSize(960, 540);
        sv.getHolder().addCallback(this);
        root.addView(sv);

        // Each overlay event is forwarded straight to the matching native input call.
        overlay = new TouchControllerView(this, new TouchControllerView.InputSink() {
            @Override public void onButton(int x360Button, boolean down) {
                nativeButton(x360Button, down);
            }
            @Override public void onStick(int stick, float x, float y) {
                nativeStick(stick, x, y);
            }
            @Override public void onTrigger(int x360Button, float value) {
                nativeTrigger(x360Button, value);
            }
        });

        String camMode = props.getProperty("touch_camera_mode", "swipe_look");
        float camSens = 2.2f;
        try { camSens = Float.parseFloat(props.getProperty("touch_camera_sensitivity", "2.20")); } catch (Exception ignored) {}
        boolean camInvY = "true".equalsIgnoreCase(props.getProperty("touch_camera_invert_y", "false"));
        float ctrlOpacity = 0.8f;
        try { ctrlOpacity = Float.parseFloat(props.getProperty("controls_opacity", "0.80")); } catch (Exception ignored) {}

        overlay.configureCamera(camMode, camSens, camInvY);
        overlay.setControlsOpacity(ctrlOpacity);
        File layoutFile = new File(dataDir, "controls_layout.json");
        // Recording the time here stops the first onResume from loading the same file again.
        if (layoutFile.exists()) lastLayoutMtime = layoutFile.lastModified();
        overlay.loadLayout(layoutFile);
        // Visibility tied to revealGameHud() — hidden while loading veil plays.
        overlay.setVisibility(View.INVISIBLE);
        root.addView(overlay);

        controlsPill = new TextView(this);
        controlsPill.setText("CONTROLS");
        controlsPill.setTextSize(10.5f);
        controlsPill.setTypeface(android.graphics.Typeface.create("sans-serif-condensed", android.graphics.Typeface.BOLD));
        controlsPill.setTextColor(WolverineTheme.ADAMANTIUM);
        controlsPill.setPadding(WolverineTheme.dp(this, 10), WolverineTheme.dp(this, 5),
                WolverineTheme.dp(this, 10), WolverineTheme.dp(this, 5));
        controlsPill.setBackground(WolverineTheme.makePillDrawable(this, 0xAF10141E, WolverineTheme.CRIMSON));
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        clp.leftMargin = WolverineTheme.dp(this, 175);
        clp.topMargin = WolverineTheme.dp(this, 8);
        controlsPill.setVisibility(View.INVISIBLE);
        // Hides the pill and the FPS text while the editor is open. The helper's callback brings
        // them back.
        controlsPill.setOnClickListener(v -> {
            if (editorHelper != null) {
                controlsPill.setVisibility(View.GONE);
                if (fpsOverlay != null) {
                    fpsOverlay.setVisibility(View.GONE);
                }
                editorHelper.openEditor();
            }
        });
        root.addView(controlsPill, clp);

        editorHelper = new ControlsEditorHelper(this, overlay, layoutFile, saved -> {
            // Both views are restored only once the HUD has been revealed, so closing the editor
            // during loading does not expose them early.
            if (controlsPill != null && revealedGameUi) {
                controlsPill.setVisibility(View.VISIBLE);
            }
            if (fpsOverlay != null && revealedGameUi) {
                fpsOverlay.setVisibility(View.VISIBLE);
            }
        });
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        tlp.topMargin = WolverineTheme.dp(this, 8);
        root.addView(editorHelper.getToolbarView(), tlp);

        fpsOverlay = new TextView(this);
        // This placeholder is replaced by the first fpsUpdater tick after the reveal.
        fpsOverlay.setText("60 FPS");
        fpsOverlay.setTextColor(WolverineTheme.AMBER_CLAW);
        fpsOverlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        fpsOverlay.setTypeface(android.graphics.Typeface.create("sans-serif-condensed", android.graphics.Typeface.BOLD));
        fpsOverlay.setShadowLayer(3f, 0f, 1.5f, 0xE6000000);
        fpsOverlay.setClickable(false);
        fpsOverlay.setFocusable(false);
        fpsOverlay.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        flp.topMargin = WolverineTheme.dp(this, 8);
        root.addView(fpsOverlay, flp);

        // Added last, so it draws above every other view until it fades out.
        shaderLoadingView = new ShaderLoadingView(this);
        root.addView(shaderLoadingView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(root);

        mainHandler = new Handler(Looper.getMainLooper());
        // Only treat as "already booting" when native actually reports a live runtime.
        boolean alreadyRunning = false;
        try { alreadyRunning = nativeIsRunning(); } catch (Throwable ignored) {}
        // The runtime can still be live when the activity is recreated without finishing. Setting
        // started keeps surfaceCreated from cold-booting a second time, and the HUD is shown at
        // once if frames are already being presented.
        if (alreadyRunning) {
            started = true;
            boolean frames = false;
            try { frames = nativeGetPresentedFrames() > 0; } catch (Throwable ignored) {}
            if (frames) revealGameHud();
        }
        // Polling starts only when the HUD is still hidden.
        if (!revealedGameUi) {
            mainHandler.postDelayed(shaderProgressPoller, 50);
        }
        mainHandler.postDelayed(fpsUpdater, 500);
    }

    private void revealGameHud() {
        // Makes the call idempotent, so the poller and the recreate path can both call it safely.
        if (revealedGameUi) return;
        revealedGameUi = true;
        if (overlay != null) overlay.setVisibility(View.VISIBLE);
        if (controlsPill != null) controlsPill.setVisibility(View.VISIBLE);
        if (fpsOverlay != null) fpsOverlay.setVisibility(View.VISIBLE);
        // Skips the fade when one is already in progress.
        if (shaderLoadingView != null && !shaderLoadingView.isFadingOut()) {
            shaderLoadingView.fadeOutAndHide(null);
        }
    }

    /**
     * Hint a fixed 60 Hz cadence for the game surface.
     */
    private void applySurface60HzCadence(Surface surface) {
        if (surface == null) return;
        try {
            // API 31 and higher take the three-argument form, where the trailing 0 is the change
            // strategy, and API 30 takes the two-argument form. Older releases get no hint, and
            // any failure is swallowed.
            if (Build.VERSION.SDK_INT >= 31) {
                surface.setFrameRate(60f, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE, 0);
            } else if (Build.VERSION.SDK_INT >= 30) {
                surface.setFrameRate(60f, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Surface s = holder.getSurface();
        applySurface60HzCadence(s);
        // Cold boot only when neither this activity nor the native runtime has started.
        boolean runtimeAlive = false;
        try { runtimeAlive = nativeIsRunning(); } catch (Throwable ignored) {}
        // Cold boot happens only when this activity has not started and the runtime reports no
        // live instance.
        if (!started && !runtimeAlive) {
            started = true;
            String dir = dataDir.getAbsolutePath();
            // The directory path and surface are captured before the thread starts, and
            // nativeStart runs on its own thread named x360-main.
            new Thread(() -> nativeStart(dir, s), "x360-main").start();
        } else {
            // Re-attach: bind the new surface to the live runtime.
            started = true;
            android.graphics.Rect r = holder.getSurfaceFrame();
            // An empty or missing surface frame falls back to the 960x540 buffer size.
            int w = (r != null && r.width() > 0) ? r.width() : 960;
            int h = (r != null && r.height() > 0) ? r.height() : 540;
            nativeSurfaceChanged(s, w, h);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
        Surface s = holder.getSurface();
        applySurface60HzCadence(s);
        // The cadence hint is reapplied here too, and the new size is passed to the runtime.
        nativeSurfaceChanged(s, w, h);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing held controls before the surface goes away keeps buttons from staying pressed
        // in the runtime.
        if (overlay != null) overlay.releaseAllInputs();
        nativeSurfaceDestroyed();
    }

    @Override
    public void onBackPressed() {
        // In edit mode the back key only closes the editor. Otherwise it asks for confirmation
        // before finishing.
        if (overlay != null && overlay.isEditMode() && editorHelper != null) {
            editorHelper.closeEditor(true);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Exit Game?")
                .setMessage("Return to the Wolverine Launcher? Current progress will stop.")
                .setNegativeButton("Keep Playing", null)
                .setPositiveButton("Exit", (d, w) -> finish())
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The immersive flags are reapplied on every resume.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        try { nativeSetFocused(true); } catch (Throwable ignored) {}
        // Settings are reloaded on each resume unless the editor is open. The layout is reloaded
        // only when the file exists and its modification time differs from the last one loaded.
        if (overlay != null && !overlay.isEditMode() && dataDir != null) {
            java.util.Properties props = new java.util.Properties();
            try (FileInputStream fis = new FileInputStream(new File(dataDir, "settings.properties"))) {
                props.load(fis);
            } catch (Exception ignored) {}
            String camMode = props.getProperty("touch_camera_mode", "swipe_look");
            float camSens = 2.2f;
            try { camSens = Float.parseFloat(props.getProperty("touch_camera_sensitivity", "2.20")); } catch (Exception ignored) {}
            boolean camInvY = "true".equalsIgnoreCase(props.getProperty("touch_camera_invert_y", "false"));
            float ctrlOpacity = 0.8f;
            try { ctrlOpacity = Float.parseFloat(props.getProperty("controls_opacity", "0.80")); } catch (Exception ignored) {}
            overlay.configureCamera(camMode, camSens, camInvY);
            overlay.setControlsOpacity(ctrlOpacity);
            File layoutFile = new File(dataDir, "controls_layout.json");
            if (layoutFile.exists() && layoutFile.lastModified() != lastLayoutMtime) {
                lastLayoutMtime = layoutFile.lastModified();
                overlay.loadLayout(layoutFile);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Held inputs are released and native focus is cleared on every pause.
        if (overlay != null) overlay.releaseAllInputs();
        try { nativeSetFocused(false); } catch (Throwable ignored) {}
    }

    @Override
    protected void onDestroy() {
        if (mainHandler != null) {
            // Clearing the queue with a null token ends both the FPS loop and the shader poller.
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (isFinishing()) {
            // A finishing activity stops the runtime. A recreated activity releases only its
            // surface, and the next instance finds the runtime through nativeIsRunning.
            nativeStop();
        } else {
            // Not finishing: release only the surface, keep the runtime alive.
            try { nativeSurfaceDestroyed(); } catch (Throwable ignored) {}
        }
        super.onDestroy();
    }

    /**
     * Creates each listed folder under the given directory if it is missing. mkdirs also creates
     * missing parents, and its result is ignored.
     */
    private void ensureAppOwnedWGameDirs(File filesDir) {
        if (filesDir == null) return;
        String[] rels = new String[] {
                "WGame",
                "WGame/CookedXenon",
                "WGame/Localization",
                "WGame/Localization/Xenon",
                "WGame/Movies",
        };
        for (String rel : rels) {
            File d = new File(filesDir, rel);
            if (!d.exists()) {
                //noinspection ResultOfMethodCallIgnored
                d.mkdirs();
            }
        }
    }

    /**
     * Implemented by the x360_runtime library loaded in the static block.
     */
    private static native boolean nativeIsRunning();
    private static native void nativeStart(String dataDir, Surface surface);
    private static native void nativeSurfaceChanged(Surface surface, int width, int height);
    private static native void nativeSurfaceDestroyed();
    private static native void nativeStop();
    private static native void nativeSetFocused(boolean focused);
    private static native int nativeGetFps();
    private static native int[] nativeGetShaderCompileProgress();
    private static native long nativeGetPresentedFrames();
    private static native void nativeButton(int x360Button, boolean down);
    private static native void nativeStick(int stick, float x, float y);
    private static native void nativeTrigger(int x360Button, float value);
}
