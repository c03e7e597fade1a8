/*
 * Runs GameActivity under Robolectric over a small game install: a default.xex, a config from
 * Ui.gameConfig and a settings file. It observes the native runtime through RuntimeProbe's text
 * log and the private static nativeIsRunning method, read by reflection. Most tests call bootToHud
 * first, which attaches the surface and pumps the main looper until the CONTROLS pill appears.
 * Touches then go to the overlay at control centres, and the exact log lines show what values
 * reach the runtime. Because the runtime outlives a single activity, tearDown finishes and
 * destroys any screen still alive.
 */
package com.jalredor.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Jobs 13 to 16: the game screen over the x360_runtime stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private ActivityController<GameActivity> screen;
    private View root;
    private TouchControllerView overlay;
    private TextView pill;

    @Before
    public void setUp() throws Exception {
        // Settings that later assertions read back: sensitivity 3.0, inverted Y and opacity 0.6.
        Ui.write(new File(Ui.dataDir(), "default.xex"), "XEX2");
        Ui.write(new File(Ui.dataDir(), "WGame/Localization/Xenon/Coalesced_int.bin"), Ui.gameConfig());
        Ui.write(new File(Ui.dataDir(), "settings.properties"),
                "touch_camera_sensitivity=3.0\ntouch_camera_invert_y=true\ncontrols_opacity=0.6\n");
        open();
        // Drains what opening logged, so later takeLog calls return only lines from the test's own
        // steps.
        RuntimeProbe.takeLog();
    }

    private void open() {
        // Also used to build a second activity over the same runtime; it points all four fields at
        // the new screen.
        screen = Robolectric.buildActivity(GameActivity.class).setup();
        root = Ui.root(screen.get());
        overlay = Ui.first(root, TouchControllerView.class);
        pill = Ui.text(root, "CONTROLS");
    }

    /** The runtime is process-wide: every test leaves it stopped, as Exit does. */
    @After
    public void tearDown() {
        // Screens a test already destroyed are left alone. finish() comes before the lifecycle
        // calls so the activity is finishing while it is destroyed, the case that stops the
        // runtime in backAsksBeforeExitAndExitStopsTheRuntime.
        if (!screen.get().isDestroyed()) {
            screen.get().finish();
            screen.pause().stop().destroy();
        }
    }

    private static boolean runtimeRunning() throws Exception {
        // The method is private and static, so it is made accessible and invoked with a null
        // receiver; the Boolean result is unboxed.
        Method m = GameActivity.class.getDeclaredMethod("nativeIsRunning");
        m.setAccessible(true);
        return (Boolean) m.invoke(null);
    }

    /** Plays the system's part (the surface) and runs the screen until the HUD shows; returns the phases shown. */
    private Set<Integer> bootToHud() throws Exception {
        ShaderLoadingView loading = Ui.first(root, ShaderLoadingView.class);
        Set<Integer> phases = new TreeSet<>();
        // Nothing starts until a surface exists, as the first test shows after 500 ms without one.
        Ui.attachSurfaces(root);
        // At most 200 rounds, each a 5 ms real sleep plus 50 ms of main-looper time, so the looper
        // advances up to 10 s. Every phase the loading view reaches is collected before the
        // visibility check.
        for (int i = 0; i < 200 && pill.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(5);
            Ui.idleFor(50);
            phases.add(Ui.field(loading, "phase"));
        }
        assertEquals(View.VISIBLE, pill.getVisibility());
        return phases;
    }

    private TouchControllerView.Control control(String id) throws Exception {
        return Ui.control(overlay, id);
    }

    private void touch(int action, TouchControllerView.Control c, float dx) {
        // Touches the overlay at the control's centre, shifted right by dx pixels.
        Ui.touch(overlay, action, c.cx + dx, c.cy);
    }

    @Test
    public void startsTheRuntimeOnTheSurfaceAndRevealsTheHud() throws Exception {
        // Opening alone creates the game folders and backs the config up as .orig, before any
        // surface exists.
        assertTrue(new File(Ui.dataDir(), "WGame/CookedXenon").isDirectory());
        assertTrue(new File(Ui.dataDir(), "WGame/Movies").isDirectory());
        assertTrue(new File(Ui.dataDir(), "WGame/Localization/Xenon/Coalesced_int.bin.orig").exists());
        ShaderLoadingView loading = Ui.first(root, ShaderLoadingView.class);
        Ui.idleFor(500);
        assertFalse(runtimeRunning());
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertEquals(View.INVISIBLE, pill.getVisibility());

        Set<Integer> phases = bootToHud();
        assertTrue(runtimeRunning());
        String log = RuntimeProbe.takeLog();
        // The log records the data directory, that default.xex was found, and the surface size
        // that Ui.attachSurfaces supplied.
        assertTrue(log, log.contains("start, data dir " + Ui.dataDir().getAbsolutePath() + ", default.xex found\n"));
        assertTrue(log, log.contains("surface 960x540\n"));
        // The set is sorted, so a failure message lists the phases seen in order.
        assertTrue(phases.toString(), phases.containsAll(List.of(1, 2, 3, 4, 5)));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, Ui.text(root, "60 FPS").getVisibility());
        assertTrue(loading.isFadingOut());
    }

    @Test
    public void touchesReachTheRuntimeAndTheSettingsTuneTheCamera() throws Exception {
        bootToHud();
        RuntimeProbe.takeLog();
        // Expected trace: a tap on A logs 0x1000 down then up. Pressing the left stick at its
        // centre logs 0, 0, and moving it 2r right gives 1.000 rather than 2. Release returns to
        // 0, 0, and a press on LT logs a full 1.00 trigger.
        TouchControllerView.Control a = control("btn_a");
        touch(MotionEvent.ACTION_DOWN, a, 0);
        touch(MotionEvent.ACTION_UP, a, 0);
        Ui.idleFor(100);
        TouchControllerView.Control stick = control("stick_l");
        touch(MotionEvent.ACTION_DOWN, stick, 0);
        touch(MotionEvent.ACTION_MOVE, stick, stick.r * 2);
        touch(MotionEvent.ACTION_UP, stick, stick.r * 2);
        TouchControllerView.Control lt = control("trig_lt");
        touch(MotionEvent.ACTION_DOWN, lt, 0);
        assertEquals("button 0x1000 down\nbutton 0x1000 up\nstick 0 0.000 -0.000\nstick 0 1.000 -0.000\n"
                + "stick 0 0.000 0.000\ntrigger 0 1.00\n", RuntimeProbe.takeLog());

        // A slow swipe up on the free right half: settings give sensitivity 3.0 and invert-Y.
        touch(MotionEvent.ACTION_UP, lt, 0);
        Ui.idleFor(200);
        RuntimeProbe.takeLog();
        // This point, at 60% of the width and 45% of the height, lies on the free right half, so
        // it drives stick 1 rather than a control. A 1-pixel move up after 10 ms logs a y of
        // -0.814 under the sensitivity and invert-Y settings from setUp.
        float x = overlay.getWidth() * 0.6f, y = overlay.getHeight() * 0.45f;
        Ui.touch(overlay, MotionEvent.ACTION_DOWN, x, y);
        Ui.idleFor(10);
        Ui.touch(overlay, MotionEvent.ACTION_MOVE, x, y - 1);
        assertEquals("stick 1 0.000 -0.814\n", RuntimeProbe.takeLog());
        // Opacity 0.6 comes from the settings written in setUp.
        assertEquals(0.6f, (Float) Ui.field(overlay, "controlsOpacity"), 0.001f);
    }

    @Test
    public void editsControlsInGameAndRereadsChangesOnResume() throws Exception {
        bootToHud();
        TextView fps = Ui.text(root, "60 FPS");
        // The pill toggles edit mode in game and hides itself and the FPS text until SAVE & DONE.
        pill.performClick();
        assertTrue(overlay.isEditMode());
        assertEquals(View.GONE, pill.getVisibility());
        assertEquals(View.GONE, fps.getVisibility());
        Ui.click(root, "SAVE & DONE");
        assertFalse(overlay.isEditMode());
        assertEquals(View.VISIBLE, pill.getVisibility());
        assertEquals(View.VISIBLE, fps.getVisibility());

        File layout = new File(Ui.dataDir(), "controls_layout.json");
        // Only btn_a appears in the new layout, and it is hidden.
        Ui.write(layout, "{\"controls\":[{\"id\":\"btn_a\",\"builtIn\":true,\"visible\":false}]}");
        // The timestamp moves back a minute, so the reread on resume does not depend on the file
        // looking newer.
        layout.setLastModified(layout.lastModified() - 60_000);
        Ui.write(new File(Ui.dataDir(), "settings.properties"),
                "touch_camera_mode=virtual_stick\ncontrols_opacity=0.4\n");
        // Pause and resume reread both files: btn_a turns hidden, opacity becomes 0.4 and
        // virtual_stick mode turns the swipe camera off.
        screen.pause().resume();
        assertFalse(control("btn_a").visible);
        assertEquals(0.4f, (Float) Ui.field(overlay, "controlsOpacity"), 0.001f);
        assertFalse(Ui.field(overlay, "swipeCameraEnabled"));
    }

    @Test
    public void pauseReleasesInputsAndAReopenedScreenReattaches() throws Exception {
        bootToHud();
        TouchControllerView.Control a = control("btn_a");
        touch(MotionEvent.ACTION_DOWN, a, 0);
        RuntimeProbe.takeLog();
        // Pausing releases a held button: A's pressed flag clears and the first logged line is its
        // up event.
        screen.pause();
        assertFalse(a.pressed);
        assertTrue(RuntimeProbe.takeLog().startsWith("button 0x1000 up\n"));
        // While paused the counter drops to 0 FPS; after resume it reads 60 again.
        Ui.idleFor(600);
        Ui.text(root, "0 FPS");
        screen.resume();
        Ui.idleFor(600);
        Ui.text(root, "60 FPS");

        // A new screen over a runtime that still runs shows the HUD at once.
        screen.pause().stop().destroy();
        // Destroying without finish() leaves the runtime running, so the new screen shows the HUD
        // without booting again.
        assertTrue(runtimeRunning());
        open();
        assertEquals(View.VISIBLE, pill.getVisibility());
    }

    @Test
    public void backAsksBeforeExitAndExitStopsTheRuntime() throws Exception {
        bootToHud();
        // Back asks before exiting. Confirming finishes the screen, and destroying the finishing
        // screen stops the runtime, whose log then ends in stop. A later screen starts with the
        // pill hidden again, and tearDown destroys it.
        screen.get().onBackPressed();
        AlertDialog ask = Ui.dialog();
        assertEquals("Exit Game?", Ui.title(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertFalse(runtimeRunning());
        assertTrue(RuntimeProbe.takeLog().endsWith("stop\n"));
        open();
        assertEquals(View.INVISIBLE, pill.getVisibility());
    }
}
