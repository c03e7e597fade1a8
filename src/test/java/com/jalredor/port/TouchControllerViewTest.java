/*
 * Checks TouchControllerView's timing, camera and layout rules through a recording InputSink.
 * setUp hosts the view in a bare activity and records each callback as a string in sent. Tests
 * touch the view through Ui.touch, advance the main looper clock with Ui.idleFor to reach timed
 * releases, and compare the recording with expect, which also clears it so each check sees only
 * the events since the one before.
 */
package com.jalredor.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The touch rules behind jobs 10 to 14. */
@RunWith(RobolectricTestRunner.class)
public class TouchControllerViewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> sent = new ArrayList<>();
    private TouchControllerView view;

    @Before
    public void setUp() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Masks are logged in hex, so in these tests "1000" is A, "100" is LB and "4000" is X.
        view = new TouchControllerView(host, new TouchControllerView.InputSink() {
            @Override public void onButton(int mask, boolean pressed) {
                sent.add(Integer.toHexString(mask) + (pressed ? " down" : " up"));
            }
            @Override public void onTrigger(int which, float value) {
                sent.add("trigger " + which + " " + value);
            }
            @Override public void onStick(int which, float x, float y) {
                sent.add(String.format(Locale.US, "stick %d %.2f %.2f", which, x, y));
            }
        });
        host.setContentView(view);
        // Runs work left pending on the main looper by setContentView before a test begins.
        Ui.idle();
    }

    private TouchControllerView.Control control(String id) throws Exception {
        return Ui.control(view, id);
    }

    /**
     * Down and up at the same instant on the control's centre: the shortest possible tap.
     */
    private void tap(TouchControllerView.Control c) {
        Ui.touch(view, MotionEvent.ACTION_DOWN, c.cx, c.cy);
        Ui.touch(view, MotionEvent.ACTION_UP, c.cx, c.cy);
    }

    /**
     * Called with no arguments it asserts that nothing was sent.
     */
    private void expect(String... events) {
        assertEquals(List.of(events), sent);
        sent.clear();
    }

    @Test
    public void combosStageTheModifierAndShortTapsAreHeld() throws Exception {
        // A short tap on A is expected to stay down for 85 ms: nothing at 84 ms, the release at
        // 85.
        tap(control("btn_a"));
        expect("1000 down");
        Ui.idleFor(84);
        expect();
        Ui.idleFor(1);
        expect("1000 up");

        // The combo is expected to stage its modifier: LB goes down, X follows 35 ms later, X is
        // held 100 ms, and LB is released 35 ms after X.
        TouchControllerView.Control spin = view.addExtraButton("LB+X", TouchControllerView.LB | TouchControllerView.X,
                false, false, true, 0);
        tap(spin);
        expect("100 down");
        Ui.idleFor(35);
        expect("4000 down");
        Ui.idleFor(99);
        expect();
        Ui.idleFor(1);
        expect("4000 up");
        Ui.idleFor(35);
        expect("100 up");

        // Here RT is expected as trigger 1 at 1.0 on touch down, with A 35 ms later; held past the
        // short-tap time, A goes up on finger release, and the trigger drops to 0.0 35 ms after
        // that.
        TouchControllerView.Control evade = view.addExtraButton("RT+A", TouchControllerView.A, false, true, true, 0);
        Ui.touch(view, MotionEvent.ACTION_DOWN, evade.cx, evade.cy);
        expect("trigger 1 1.0");
        Ui.idleFor(35);
        expect("1000 down");
        Ui.idleFor(200);
        Ui.touch(view, MotionEvent.ACTION_UP, evade.cx, evade.cy);
        expect("1000 up");
        Ui.idleFor(35);
        expect("trigger 1 0.0");
    }

    /** Swipes up from the free right half by {@code px} pixels, 10 ms after touching down. */
    private void swipeUp(float px) {
        // A point in the right half, just above mid-height.
        float x = view.getWidth() * 0.6f, y = view.getHeight() * 0.45f;
        Ui.touch(view, MotionEvent.ACTION_DOWN, x, y);
        Ui.idleFor(10);
        Ui.touch(view, MotionEvent.ACTION_MOVE, x, y - px);
        Ui.idleFor(60);
        Ui.touch(view, MotionEvent.ACTION_UP, x, y - px);
    }

    @Test
    public void swipeLookHasADeadZoneSensitivityAndInvertY() {
        // Each swipe is expected to give three stick 1 reports, the first carrying the look value.
        // A 0.05 px move stays in the dead zone and gives 0.00; 1 px at sensitivity 2.2 gives 0.68
        // upward; at 6 with invert Y it reaches -1.00. In virtual_stick mode the same swipe sends
        // nothing.
        view.configureCamera("swipe_look", 2.2f, false);
        swipeUp(0.05f);
        expect("stick 1 0.00 0.00", "stick 1 0.00 0.00", "stick 1 0.00 0.00");
        swipeUp(1f);
        expect("stick 1 0.00 0.68", "stick 1 0.00 0.00", "stick 1 0.00 0.00");
        view.configureCamera("swipe_look", 6f, true);
        swipeUp(1f);
        expect("stick 1 0.00 -1.00", "stick 1 0.00 0.00", "stick 1 0.00 0.00");
        view.configureCamera("virtual_stick", 6f, false);
        swipeUp(20f);
        expect();
    }

    @Test
    public void loadLayoutKeepsTheLayoutOnBadFilesAndNumbersExtrasOn() throws Exception {
        view.addExtraButton("E1", TouchControllerView.B, false, false, false, 0);
        // A file that is not JSON and a file with an empty control list both leave the current
        // layout in place, so extra_1 survives both loads.
        File f = Ui.write(tmp.newFile(), "{not json");
        view.loadLayout(f);
        Ui.write(f, "{\"controls\":[]}");
        view.loadLayout(f);
        assertNotNull(control("extra_1"));

        // Expected results: the unknown built-in id btn_zz is dropped, extra_1, absent from the
        // file, is removed, nx 5 ends as 0.96, an extra with only an id is still added, dpad_up
        // takes the label U and ends with mask UP, and btn_a ends with mask B.
        Ui.write(f, "{\"controls\":[{\"id\":\"btn_zz\",\"builtIn\":true},"
                + "{\"id\":\"extra_7\",\"label\":\"E7\",\"mask\":64,\"nx\":5},{\"id\":\"extra_x\"},"
                + "{\"id\":\"dpad_up\",\"label\":\"U\",\"mask\":4096},{\"id\":\"btn_a\",\"mask\":8192}]}");
        view.loadLayout(f);
        assertNull(control("btn_zz"));
        assertNull(control("extra_1"));
        assertEquals(0.96f, control("extra_7").nx, 0.001f);
        assertNotNull(control("extra_x"));
        assertEquals("U", control("dpad_up").label);
        assertEquals(TouchControllerView.UP, control("dpad_up").mask);
        assertEquals(TouchControllerView.B, control("btn_a").mask);
        // Numbering continues past the highest extra number loaded, so after extra_7 the next
        // extra is extra_8, and it is not built in.
        assertEquals("extra_8", view.addExtraButton("E8", TouchControllerView.A, false, false, false, 0).id);
        assertFalse(control("extra_8").builtIn);
    }
}
