/*
 * Drives the controls editor activity under Robolectric. Each step touches the TouchControllerView
 * at fractions of its size or clicks a labelled button, then rereads the saved layout JSON to
 * check that the change was persisted. setUp builds a fresh activity per test and resolves the
 * root view, the first TouchControllerView and the layout file in the data directory. The private
 * helpers turn a control id into its saved entry, a normalized point into a down/up tap, a label
 * into a checked box and an icon name into a tile click. Every assertion reads the file, never the
 * view, so each edit must already have been written.
 */
package com.jalredor.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs 10 to 12: the controls editor screen. */
@RunWith(RobolectricTestRunner.class)
public class ControlsEditorTest {
    /**
     * Reassigned by setUp before each test.
     */
    private ActivityController<ControlsEditorActivity> screen;
    private View root;
    private TouchControllerView controller;
    private File layout;

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(ControlsEditorActivity.class).setup();
        root = Ui.root(screen.get());
        controller = Ui.first(root, TouchControllerView.class);
        layout = new File(Ui.dataDir(), "controls_layout.json");
    }

    /** The saved entry for a control id, or null. */
    private JSONObject saved(String id) throws Exception {
        // Rereads the whole file on every call, so each assertion sees the latest save. A linear
        // scan returns the first entry whose id matches, or null when none does, which lets the
        // delete step assert that the entry is gone.
        JSONArray arr = new JSONObject(Ui.read(layout)).getJSONArray("controls");
        for (int i = 0; i < arr.length(); i++) {
            if (id.equals(arr.getJSONObject(i).getString("id"))) return arr.getJSONObject(i);
        }
        return null;
    }

    private void tap(float nx, float ny) {
        // Scales normalized coordinates to pixels, so on a 1000 by 500 view the point (0.79, 0.56)
        // lands at (790, 280). Down and up at one spot, with no move between, selects the control
        // there rather than dragging it.
        float x = nx * controller.getWidth(), y = ny * controller.getHeight();
        Ui.touch(controller, MotionEvent.ACTION_DOWN, x, y);
        Ui.touch(controller, MotionEvent.ACTION_UP, x, y);
    }

    private static void check(View dialog, String name, boolean on) {
        // Matches the whole label with contentEquals, so "A" picks only the box labelled exactly
        // A. The first match is set and the search stops; a missing label fails the test instead
        // of passing silently.
        for (CheckBox cb : Ui.all(dialog, CheckBox.class)) {
            if (name.contentEquals(cb.getText())) {
                cb.setChecked(on);
                return;
            }
        }
        throw new AssertionError("no check box " + name);
    }

    /** The icon picker's tiles, in the order of WolverineIcons.ALL_ICONS. */
    private static void pickIcon(View dialog, String icon) {
        List<View> tiles = new ArrayList<>();
        // Tiles are found by the runtime class's simple name, in the order Ui.all returns the
        // dialog's views.
        for (View v : Ui.all(dialog, View.class)) if (v.getClass().getSimpleName().equals("IconTileView")) tiles.add(v);
        // Treats the last ALL_ICONS.length tiles found as the picker's: with 14 tiles and 12
        // icons, the icon at index 3 clicks tile 14 - 12 + 3 = 5. The name passed in must be one
        // of ALL_ICONS.
        tiles.get(tiles.size() - WolverineIcons.ALL_ICONS.length + java.util.Arrays.asList(WolverineIcons.ALL_ICONS).indexOf(icon))
                .performClick();
    }

    private View openAddDialog() {
        // Returns the content view of the dialog the button opened, so callers can click or check
        // controls inside it.
        Ui.click(root, "+ ADD BTN");
        return Ui.view(Ui.dialog());
    }

    @Test
    public void editsTheLayoutAndSavesEveryChange() throws Exception {
        // The editor opens straight into edit mode with A selected at 100% scale, as the status
        // text shows.
        assertTrue(controller.isEditMode());
        assertTrue(Ui.text(root, "SAVE & DONE").isShown());
        Ui.text(root, "A 100%");

        // This point lies on the X button: the tap moves the selection to X, and its saved nx of
        // about 0.79 confirms which control it is.
        tap(0.79f, 0.56f);
        Ui.text(root, "X 100%");
        assertEquals(0.79, saved("btn_x").getDouble("nx"), 0.01);

        // A drag from X's centre: the move shifts it by -0.29 of the width and -0.26 of the
        // height, so the new centre is 0.79 - 0.29 = 0.50 across and 0.56 - 0.26 = 0.30 down.
        float x = 0.79f * controller.getWidth(), y = 0.56f * controller.getHeight();
        Ui.touch(controller, MotionEvent.ACTION_DOWN, x, y);
        Ui.touch(controller, MotionEvent.ACTION_MOVE, x - 0.29f * controller.getWidth(), y - 0.26f * controller.getHeight());
        // The up event lands at (0, 0), yet the saved position is where the move ended, so the
        // drop does not take the up coordinates.
        Ui.touch(controller, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(0.50, saved("btn_x").getDouble("nx"), 0.01);
        assertEquals(0.30, saved("btn_x").getDouble("ny"), 0.01);

        // Each + or - steps the scale by 0.1 and saves it: 1.0 becomes 1.1, then two steps down
        // give 1.0 and 0.9.
        Ui.click(root, "+");
        Ui.text(root, "X 110%");
        assertEquals(1.1, saved("btn_x").getDouble("scale"), 0.001);
        Ui.click(root, "-");
        Ui.click(root, "-");
        assertEquals(0.9, saved("btn_x").getDouble("scale"), 0.001);

        // HIDE and SHOW flip the visible flag of the selected control, and each writes the file at
        // once.
        Ui.click(root, "HIDE");
        assertFalse(saved("btn_x").getBoolean("visible"));
        Ui.click(root, "SHOW");
        assertTrue(saved("btn_x").getBoolean("visible"));

        // A custom button with nothing checked becomes extra_1, labelled L3. DELETE then removes
        // it, so the new button must be the selected one.
        Ui.click(openAddDialog(), "ADD CUSTOM BUTTON");
        assertEquals("L3", saved("extra_1").getString("label"));
        Ui.click(root, "DELETE");
        assertNull(saved("extra_1"));

        // RESET acts only after the confirm dialog's positive button. Idling lets the posted work
        // run before the file is read. X is back at 0.79 and scale 1.0 despite the drag and scale
        // steps above.
        Ui.click(root, "RESET");
        AlertDialog confirm = Ui.dialog();
        assertEquals("Reset Controls Layout", Ui.title(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals(0.79, saved("btn_x").getDouble("nx"), 0.01);
        assertEquals(1.0, saved("btn_x").getDouble("scale"), 0.001);

        // SAVE & DONE both leaves edit mode and finishes the activity.
        Ui.click(root, "SAVE & DONE");
        assertFalse(controller.isEditMode());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void backClosesTheEditorAndLeavingSaves() throws Exception {
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        // The delete must succeed, so back already wrote the file. Pausing then writes it again,
        // and btn_a comes back visible.
        assertTrue(layout.delete());
        screen.pause();
        assertTrue(saved("btn_a").getBoolean("visible"));
    }

    @Test
    public void addsPresetAndCustomButtons() throws Exception {
        View add = openAddDialog();
        ((View) Ui.text(add, "LB+X\nClaw Spin").getParent()).performClick();
        Ui.idle();
        JSONObject spin = saved("extra_1");
        assertEquals(256 | 16384, spin.getInt("mask"));
        assertEquals("LB+X", spin.getString("label"));
        assertTrue(spin.getBoolean("isPill"));
        assertEquals("cyclone", spin.getString("icon"));

        // Ids count up with each added button, so this one is extra_2. With no boxes checked it
        // gets the L3 mask, the L3 label and the claw_slash icon.
        Ui.click(openAddDialog(), "ADD CUSTOM BUTTON");
        JSONObject plain = saved("extra_2");
        assertEquals(TouchControllerView.L3, plain.getInt("mask"));
        assertEquals("L3", plain.getString("label"));
        assertEquals("claw_slash", plain.getString("icon"));

        add = openAddDialog();
        // LT does not become a mask bit: the mask holds only A and RB, and LT is stored as the
        // trigL flag. The label joins the checked names with + in the order A, RB, LT.
        check(add, "A", true);
        check(add, "RB", true);
        check(add, "LT", true);
        pickIcon(add, "skull");
        Ui.click(add, "ADD CUSTOM BUTTON");
        JSONObject combo = saved("extra_3");
        assertEquals(TouchControllerView.A | TouchControllerView.RB, combo.getInt("mask"));
        assertTrue(combo.getBoolean("trigL"));
        assertEquals("A+RB+LT", combo.getString("label"));
        assertEquals("skull", combo.getString("icon"));
        // The new button is selected at once, so the status line names it.
        Ui.text(root, "A+RB+LT 100%");
    }

    @Test
    public void editsAButtonAndKeepsItsMappingWhenNothingIsChecked() throws Exception {
        // EDIT opens the dialog for the selected control, A here, with A already in its mask, so
        // checking Y gives A | Y.
        Ui.click(root, "EDIT");
        AlertDialog edit = Ui.dialog();
        View v = Ui.view(edit);
        Ui.text(v, "EDIT BUTTON: A");
        Ui.first(v, EditText.class).setText("POUNCE");
        check(v, "Y", true);
        check(v, "Wide Plate Shape (unchecked = Round Circle)", true);
        pickIcon(v, "dash");
        // The Green swatch stores WolverineTheme.EMERALD_READY as the accent colour.
        Ui.text(v, "Green").performClick();
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        JSONObject a = saved("btn_a");
        assertEquals("POUNCE", a.getString("label"));
        assertEquals(TouchControllerView.A | TouchControllerView.Y, a.getInt("mask"));
        assertTrue(a.getBoolean("isPill"));
        assertEquals("dash", a.getString("icon"));
        assertEquals(WolverineTheme.EMERALD_READY, a.getInt("accentColor"));

        Ui.click(root, "EDIT");
        edit = Ui.dialog();
        // Clearing every button box and saving keeps the earlier mask A | Y rather than storing
        // zero, and the label is kept too.
        check(Ui.view(edit), "A", false);
        check(Ui.view(edit), "Y", false);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals(TouchControllerView.A | TouchControllerView.Y, saved("btn_a").getInt("mask"));
        assertEquals("POUNCE", saved("btn_a").getString("label"));
    }
}
