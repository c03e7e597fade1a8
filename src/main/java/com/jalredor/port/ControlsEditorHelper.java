/*
 * Builds an in-place editor for an on-screen touch controller: a horizontally scrolling toolbar
 * plus dialogs for adding extra buttons and remapping existing ones. The constructor creates the
 * toolbar hidden and registers an edit listener on the controller. Selection changes then refresh
 * the toolbar, and each layout modification is saved to the layout file when one was given.
 * openEditor switches the controller into edit mode and shows the toolbar; closeEditor optionally
 * saves, leaves edit mode, hides the toolbar and notifies the done listener. Both dialogs turn a
 * grid of checkboxes into a bit mask plus two trigger flags, and read their icon choice from a
 * shared picker grid through a one-element array.
 */
package com.jalredor.port;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

/**
 * Keeps no editing state of its own: selection, scale, visibility and mappings all live in the
 * controller and are read back through getSelectedControl whenever the toolbar refreshes.
 */
public final class ControlsEditorHelper {

    /**
     * Called by closeEditor with the same save flag it received, after the toolbar has already
     * been hidden.
     */
    public interface OnEditorDoneListener { void onEditorClosed(boolean saved); }

    private final Context                  ctx;
    private final TouchControllerView      controller;
    /**
     * May be null, in which case neither the modification listener nor closeEditor writes
     * anything.
     */
    private final File                     layoutFile;
    /**
     * May be null; closeEditor checks before calling it.
     */
    private final OnEditorDoneListener     doneListener;
    private final LinearLayout             toolbar;
    /**
     * This wrapper, not the inner toolbar, is what getToolbarView hands out, so visibility is
     * switched on it.
     */
    private final HorizontalScrollView     toolbarScroll;
    /**
     * Shows the selected control's label and scale as a whole percentage, or a tap prompt when
     * nothing is selected.
     */
    private final TextView                 selLabel;
    /**
     * Its text and pill colours change with the selection: HIDE or SHOW for built-in controls,
     * DELETE for extra buttons.
     */
    private final Button                   actionBtn;
    private final Button                   editBtn;

    public ControlsEditorHelper(Context ctx, TouchControllerView controller, File layoutFile,
            OnEditorDoneListener doneListener) {
        this.ctx = ctx; this.controller = controller; this.layoutFile = layoutFile; this.doneListener = doneListener;

        toolbarScroll = new HorizontalScrollView(ctx);
        toolbarScroll.setHorizontalScrollBarEnabled(false);
        // Starts hidden so that adding getToolbarView to a layout shows nothing until openEditor
        // runs.
        toolbarScroll.setVisibility(View.GONE);

        toolbar = new LinearLayout(ctx);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(WolverineTheme.dp(ctx, 10), WolverineTheme.dp(ctx, 6), WolverineTheme.dp(ctx, 10), WolverineTheme.dp(ctx, 6));
        toolbar.setBackground(WolverineTheme.makeCardDrawable(ctx,
                Color.argb(235, 22, 27, 38), Color.argb(235, 11, 14, 21), WolverineTheme.CRIMSON, 14));
        toolbarScroll.addView(toolbar);

        selLabel = new TextView(ctx);
        selLabel.setTextColor(WolverineTheme.AMBER_CLAW);
        selLabel.setTextSize(11);
        selLabel.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        selLabel.setPadding(WolverineTheme.dp(ctx, 4), 0, WolverineTheme.dp(ctx, 8), 0);
        toolbar.addView(selLabel);

        Button addBtn = makeBarBtn("+ ADD BTN", Color.parseColor("#1D4ED8"), WolverineTheme.ADAMANTIUM);
        // The add dialog calls the controller itself; the toolbar only refreshes later through the
        // edit listener, if the controller reports the change.
        addBtn.setOnClickListener(v -> showAddButtonDialog());
        toolbar.addView(addBtn);

        editBtn = makeBarBtn("EDIT", Color.parseColor("#92400E"), WolverineTheme.AMBER_CLAW);
        editBtn.setOnClickListener(v -> {
            // The selection is read at click time rather than cached, and a null selection is
            // ignored even though updateSelection also disables the button in that case.
            TouchControllerView.Control sel = controller.getSelectedControl();
            if (sel != null) showEditControlDialog(sel);
        });
        toolbar.addView(editBtn);

        Button smallerBtn = makeBarBtn("-", WolverineTheme.SURFACE_ELEVATED, WolverineTheme.STEEL_BORDER);
        // Each tap changes scale by 0.10; for example a control at 1.00 becomes 0.90, which the
        // label shows as 90% once updateSelection runs again.
        smallerBtn.setOnClickListener(v -> controller.adjustSelectedScale(-0.10f));
        toolbar.addView(smallerBtn);

        Button biggerBtn = makeBarBtn("+", WolverineTheme.SURFACE_ELEVATED, WolverineTheme.STEEL_BORDER);
        biggerBtn.setOnClickListener(v -> controller.adjustSelectedScale(0.10f));
        toolbar.addView(biggerBtn);

        actionBtn = makeBarBtn("HIDE", WolverineTheme.SURFACE_ELEVATED, WolverineTheme.STEEL_BORDER);
        actionBtn.setOnClickListener(v -> {
            TouchControllerView.Control sel = controller.getSelectedControl();
            if (sel == null) return;
            // Built-in controls can only be hidden or shown; extra buttons are removed outright.
            if (sel.builtIn) controller.toggleSelectedVisibility();
            else controller.removeSelectedExtraButton();
            // The selection is fetched again instead of reusing sel, because after a delete it may
            // be a different control or null.
            updateSelection(controller.getSelectedControl());
        });
        toolbar.addView(actionBtn);

        Button resetBtn = makeBarBtn("RESET", WolverineTheme.SURFACE_ELEVATED, WolverineTheme.CRIMSON_DARK);
        // Reset asks for confirmation first; the Cancel button has a null listener, so it only
        // dismisses the dialog.
        resetBtn.setOnClickListener(v -> new AlertDialog.Builder(ctx)
                .setTitle("Reset Controls Layout")
                .setMessage("Restore default Wolverine controls and remove custom extra buttons?")
                .setPositiveButton("Reset", (d, w) -> controller.resetToDefaults())
                .setNegativeButton("Cancel", null).show());
        toolbar.addView(resetBtn);

        Button doneBtn = makeBarBtn("SAVE & DONE", WolverineTheme.CRIMSON, WolverineTheme.ADAMANTIUM);
        // The toolbar's done button always closes with saving; closeEditor(false) is only
        // reachable from outside this class.
        doneBtn.setOnClickListener(v -> closeEditor(true));
        toolbar.addView(doneBtn);

        // The listener ties controller events back to this toolbar so the label and buttons track
        // whatever the controller reports.
        controller.setEditListener(new TouchControllerView.EditListener() {
            @Override public void onSelectionChanged(TouchControllerView.Control selected) { updateSelection(selected); }
            @Override public void onLayoutModified() {
                // Every modification is written at once when a file is set, so a later
                // closeEditor(false) does not undo changes already made.
                if (layoutFile != null) controller.saveLayout(layoutFile);
                updateSelection(controller.getSelectedControl());
            }
        });
    }

    public View getToolbarView() { return toolbarScroll; }

    public void openEditor() {
        // Edit mode is turned on before the toolbar appears, and the label is then filled from
        // whatever is already selected.
        controller.setEditMode(true);
        toolbarScroll.setVisibility(View.VISIBLE);
        updateSelection(controller.getSelectedControl());
    }

    public void closeEditor(boolean save) {
        // Saving happens before edit mode is switched off, so the layout is written while the
        // editor is still open.
        if (save && layoutFile != null) controller.saveLayout(layoutFile);
        controller.setEditMode(false);
        toolbarScroll.setVisibility(View.GONE);
        if (doneListener != null) doneListener.onEditorClosed(save);
    }

    /**
     * Sets the label, the enabled state of EDIT and the action button, and the action button's
     * text and colours from one control; a null control disables both and shows the tap prompt.
     */
    private void updateSelection(TouchControllerView.Control sel) {
        if (sel == null) {
            selLabel.setText("TAP ANY CONTROL");
            actionBtn.setEnabled(false);
            editBtn.setEnabled(false);
            return;
        }
        actionBtn.setEnabled(true);
        // EDIT is enabled only for KIND_BTN controls whose id does not start with "dpad_", so
        // d-pad entries and other kinds cannot be remapped through the dialog.
        editBtn.setEnabled(sel.kind == TouchControllerView.KIND_BTN && !sel.id.startsWith("dpad_"));
        // The scale is shown as a rounded percentage; for example label "LB+X" at scale 1.25 gives
        // "LB+X 125%".
        selLabel.setText(String.format("%s %.0f%%", sel.label, sel.scale * 100f));
        if (sel.builtIn) {
            // The text reflects the current state: a visible control offers HIDE, a hidden one
            // offers SHOW.
            actionBtn.setText(sel.visible ? "HIDE" : "SHOW");
            actionBtn.setBackground(WolverineTheme.makePillDrawable(ctx, WolverineTheme.SURFACE_ELEVATED, WolverineTheme.STEEL_BORDER));
        } else {
            actionBtn.setText("DELETE");
            actionBtn.setBackground(WolverineTheme.makePillDrawable(ctx, WolverineTheme.CRIMSON_DARK, WolverineTheme.CRIMSON_BRIGHT));
        }
    }

    /**
     * Makes one compact pill button for the toolbar with the given fill and border colours.
     */
    private Button makeBarBtn(String text, int bg, int border) {
        Button b = new Button(ctx);
        b.setText(text);
        b.setTextSize(10.5f);
        b.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        b.setTextColor(WolverineTheme.TEXT_PRIMARY);
        b.setAllCaps(true);
        // Both the View minimums and the TextView minimums are cleared, so the pill wraps its text
        // instead of keeping the default button size.
        b.setMinimumHeight(0);
        b.setMinHeight(0);
        b.setMinimumWidth(0);
        b.setMinWidth(0);
        b.setPadding(WolverineTheme.dp(ctx, 10), WolverineTheme.dp(ctx, 6), WolverineTheme.dp(ctx, 10), WolverineTheme.dp(ctx, 6));
        b.setBackground(WolverineTheme.makePillDrawable(ctx, bg, border));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A left margin on every button spaces them apart inside the horizontal toolbar.
        lp.leftMargin = WolverineTheme.dp(ctx, 5);
        b.setLayoutParams(lp);
        return b;
    }

    // ── Icon picker grid ──────────────────────────────────────────────────────

    private View buildIconPickerGrid(String initialIcon, int accentColor, String[] selectedHolder) {
        // The holder is seeded first, so the caller gets the initial icon even if no tile is ever
        // tapped.
        selectedHolder[0] = initialIcon;
        LinearLayout rowsContainer = new LinearLayout(ctx);
        rowsContainer.setOrientation(LinearLayout.VERTICAL);
        // Every tile is kept so each click listener can clear the selected flag on the others.
        IconTileView[] tiles = new IconTileView[WolverineIcons.ALL_ICONS.length];
        LinearLayout currentRow = null;
        int tileH = WolverineTheme.dp(ctx, 58);
        int gap   = WolverineTheme.dp(ctx, 4);
        for (int i = 0; i < WolverineIcons.ALL_ICONS.length; i++) {
            // Tiles go five to a row, with a new row at indices 0, 5, 10 and so on; with 12 icons
            // the rows would hold 5, 5 and 2.
            if (i % 5 == 0) {
                currentRow = new LinearLayout(ctx);
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The top margin is only added between rows, so the first row sits flush with the
                // container.
                if (i > 0) rlp.topMargin = gap;
                currentRow.setLayoutParams(rlp);
                rowsContainer.addView(currentRow);
            }
            final String ic = WolverineIcons.ALL_ICONS[i];
            final IconTileView tile = new IconTileView(ctx, ic, accentColor, ic.equals(initialIcon));
            // Zero width with weight 1 shares the row width equally, so the two tiles of a short
            // last row would each take half of it.
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, tileH, 1f);
            // The left gap goes only between tiles in a row, not before the first.
            if (i % 5 > 0) tlp.leftMargin = gap;
            tile.setLayoutParams(tlp);
            tiles[i] = tile;
            tile.setOnClickListener(v -> {
                // The choice is passed back only through the holder array; the caller reads it
                // when its dialog is confirmed.
                selectedHolder[0] = tile.iconId;
                // Every tile's flag is rewritten and redrawn, so exactly the tapped tile shows as
                // selected.
                for (IconTileView other : tiles) { other.selected = (other == tile); other.invalidate(); }
            });
            currentRow.addView(tile);
        }
        return rowsContainer;
    }

    // ── Edit existing button ──────────────────────────────────────────────────

    public void showEditControlDialog(TouchControllerView.Control ctrl) {
        // Opens a dialog to remap one control's label, buttons, triggers, shape, icon and accent
        // colour; a null control opens nothing.
        if (ctrl == null) return;
        ScrollView scroll = new ScrollView(ctx);
        scroll.setBackgroundColor(WolverineTheme.SURFACE_DARK);
        LinearLayout container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(WolverineTheme.dp(ctx, 16), WolverineTheme.dp(ctx, 14), WolverineTheme.dp(ctx, 16), WolverineTheme.dp(ctx, 14));
        scroll.addView(container);

        TextView header = new TextView(ctx);
        header.setText("EDIT BUTTON: " + ctrl.label);
        header.setTextSize(16);
        header.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        header.setTextColor(WolverineTheme.TEXT_PRIMARY);
        container.addView(header);

        final EditText labelInput = new EditText(ctx);
        labelInput.setText(ctrl.label);
        labelInput.setHint("Button Label");
        labelInput.setTextColor(WolverineTheme.TEXT_PRIMARY);
        labelInput.setHintTextColor(WolverineTheme.TEXT_MUTED);
        labelInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        container.addView(labelInput);

        // flags and names are parallel arrays: names[i] labels flags[i], and this order also sets
        // the order of parts in the automatic label.
        final int[] flags = {
            TouchControllerView.A, TouchControllerView.B, TouchControllerView.X, TouchControllerView.Y,
            TouchControllerView.LB, TouchControllerView.RB, TouchControllerView.L3, TouchControllerView.R3,
            TouchControllerView.UP, TouchControllerView.DOWN,
            TouchControllerView.LEFT, TouchControllerView.RIGHT,
            TouchControllerView.START, TouchControllerView.BACK
        };
        final String[] names = {"A", "B", "X", "Y", "LB", "RB", "L3", "R3",
                "D-UP", "D-DN", "D-LT", "D-RT", "START", "BACK"};
        CheckBox[] checks = new CheckBox[flags.length];
        GridLayout checkGrid = new GridLayout(ctx);
        checkGrid.setColumnCount(5);
        for (int i = 0; i < names.length; i++) {
            CheckBox cb = new CheckBox(ctx);
            cb.setText(names[i]);
            cb.setTextSize(11.5f);
            cb.setTextColor(WolverineTheme.ADAMANTIUM);
            // Each box starts checked when its flag bit is set in the control's mask.
            cb.setChecked((ctrl.mask & flags[i]) != 0);
            checks[i] = cb;
            checkGrid.addView(cb);
        }
        // LT and RT are separate booleans, not mask bits; they come after the 14 mapped boxes in
        // the same five-column grid.
        final CheckBox cbLt = new CheckBox(ctx);
        cbLt.setText("LT"); cbLt.setTextSize(11.5f); cbLt.setTextColor(WolverineTheme.CRIMSON_BRIGHT);
        cbLt.setChecked(ctrl.trigL); checkGrid.addView(cbLt);
        final CheckBox cbRt = new CheckBox(ctx);
        cbRt.setText("RT"); cbRt.setTextSize(11.5f); cbRt.setTextColor(WolverineTheme.CRIMSON_BRIGHT);
        cbRt.setChecked(ctrl.trigR); checkGrid.addView(cbRt);
        container.addView(checkGrid);

        final CheckBox cbPlate = new CheckBox(ctx);
        cbPlate.setText("Wide Plate Shape (unchecked = Round Circle)");
        cbPlate.setTextColor(WolverineTheme.TEXT_MUTED);
        cbPlate.setTextSize(12);
        cbPlate.setChecked(ctrl.isPill);
        container.addView(cbPlate);

        TextView iconHdr = new TextView(ctx);
        iconHdr.setText("CUSTOM BUTTON ICON");
        iconHdr.setTextSize(11);
        iconHdr.setTextColor(WolverineTheme.AMBER_CLAW);
        iconHdr.setPadding(0, WolverineTheme.dp(ctx, 10), 0, WolverineTheme.dp(ctx, 6));
        container.addView(iconHdr);

        // The picker starts on resolveIcon's result, which is computed from the stored icon, id,
        // mask and triggers, rather than on the raw icon field.
        String resolved = WolverineIcons.resolveIcon(ctrl.icon, ctrl.id, ctrl.mask, ctrl.trigL, ctrl.trigR);
        final String[] selectedIcon = {resolved};
        container.addView(buildIconPickerGrid(resolved, ctrl.accentColor, selectedIcon));

        TextView colorHdr = new TextView(ctx);
        colorHdr.setText("ACCENT COLOR");
        colorHdr.setTextSize(11);
        colorHdr.setTextColor(WolverineTheme.ADAMANTIUM);
        colorHdr.setPadding(0, WolverineTheme.dp(ctx, 10), 0, WolverineTheme.dp(ctx, 6));
        container.addView(colorHdr);

        // A one-element array, so the swatch click lambdas can change the chosen colour.
        final int[] selectedColor = {ctrl.accentColor};
        LinearLayout colorRow = new LinearLayout(ctx);
        colorRow.setOrientation(LinearLayout.HORIZONTAL);
        final Button[] colorBtns = new Button[COLOR_SWATCHES.length];
        for (int i = 0; i < COLOR_SWATCHES.length; i++) {
            final int sw = COLOR_SWATCHES[i];
            Button cb = new Button(ctx);
            cb.setText(COLOR_NAMES[i]); cb.setTextSize(10); cb.setTextColor(Color.WHITE);
            cb.setMinimumHeight(0); cb.setMinHeight(0);
            cb.setPadding(WolverineTheme.dp(ctx, 8), WolverineTheme.dp(ctx, 5), WolverineTheme.dp(ctx, 8), WolverineTheme.dp(ctx, 5));
            // Unselected swatches get a dark fill with their own colour as border; the selected
            // one gets its colour as fill with a white border.
            cb.setBackground(WolverineTheme.makePillDrawable(ctx, Color.parseColor("#1B2230"), sw));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) lp.leftMargin = WolverineTheme.dp(ctx, 4);
            cb.setLayoutParams(lp);
            colorBtns[i] = cb;
            // A swatch starts highlighted only when its colour equals the control's accent
            // exactly; if none matches, none is highlighted and APPLY keeps the original colour.
            if (sw == selectedColor[0]) cb.setBackground(WolverineTheme.makePillDrawable(ctx, sw, Color.WHITE));
            cb.setOnClickListener(v -> {
                selectedColor[0] = sw;
                // Every swatch is restyled on each tap so only the tapped colour stays
                // highlighted.
                for (int j = 0; j < COLOR_SWATCHES.length; j++) {
                    boolean match = COLOR_SWATCHES[j] == sw;
                    colorBtns[j].setBackground(WolverineTheme.makePillDrawable(ctx,
                            match ? sw : Color.parseColor("#1B2230"),
                            match ? Color.WHITE : COLOR_SWATCHES[j]));
                }
            });
            colorRow.addView(cb);
        }
        container.addView(colorRow);

        new AlertDialog.Builder(ctx)
            .setView(scroll)
            .setPositiveButton("APPLY", (d, which) -> {
                // The mask is rebuilt from the checkboxes on APPLY; for example A and LB checked
                // with LT gives mask A|LB, trigL true and the automatic label "A+LB+LT".
                int mask = 0;
                StringBuilder autoLabel = new StringBuilder();
                for (int i = 0; i < checks.length; i++) {
                    if (checks[i].isChecked()) {
                        mask |= flags[i];
                        if (autoLabel.length() > 0) autoLabel.append('+');
                        autoLabel.append(names[i]);
                    }
                }
                boolean tL = cbLt.isChecked(), tR = cbRt.isChecked();
                if (tL) { if (autoLabel.length() > 0) autoLabel.append('+'); autoLabel.append("LT"); }
                if (tR) { if (autoLabel.length() > 0) autoLabel.append('+'); autoLabel.append("RT"); }
                // With nothing checked, the previous mask and triggers are kept instead of writing
                // a control that presses nothing.
                if (mask == 0 && !tL && !tR) { mask = ctrl.mask; tL = ctrl.trigL; tR = ctrl.trigR; }
                String lbl = labelInput.getText().toString().trim();
                // The label comes from typed text first, then the automatic label, then the old
                // label; the old label is only used when nothing was checked.
                if (lbl.isEmpty()) lbl = (autoLabel.length() > 0) ? autoLabel.toString() : ctrl.label;
                // Colour and icon are always passed, so an untouched picker resends the starting
                // values.
                controller.updateControlMapping(ctrl, lbl, mask, tL, tR, cbPlate.isChecked(), selectedColor[0], selectedIcon[0]);
            })
            .setNegativeButton("Cancel", null)
            .create().show();
    }

    // ── Add button dialog ─────────────────────────────────────────────────────

    public void showAddButtonDialog() {
        // Shows preset cards that add a button in one tap, followed by a custom builder that
        // combines checkboxes, a label, a shape choice and an icon.
        ScrollView scroll = new ScrollView(ctx);
        scroll.setBackgroundColor(WolverineTheme.SURFACE_DARK);
        LinearLayout container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(WolverineTheme.dp(ctx, 16), WolverineTheme.dp(ctx, 14), WolverineTheme.dp(ctx, 16), WolverineTheme.dp(ctx, 14));
        scroll.addView(container);

        TextView header = new TextView(ctx);
        header.setText("ADD EXTRA BUTTON / COMBO");
        header.setTextSize(16);
        header.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        header.setTextColor(WolverineTheme.TEXT_PRIMARY);
        container.addView(header);

        TextView presetHdr = new TextView(ctx);
        presetHdr.setText("QUICK WOLVERINE PRESETS (TAP TO ADD)");
        presetHdr.setTextSize(11);
        presetHdr.setTextColor(WolverineTheme.AMBER_CLAW);
        presetHdr.setPadding(0, WolverineTheme.dp(ctx, 10), 0, WolverineTheme.dp(ctx, 6));
        container.addView(presetHdr);

        GridLayout grid = new GridLayout(ctx);
        grid.setColumnCount(4);
        grid.setUseDefaultMargins(true);
        container.addView(grid);

        // The dialog is created before the cards so their listeners can dismiss it; it is shown
        // only at the end, after every view has been added.
        final AlertDialog dlg = new AlertDialog.Builder(ctx).setView(scroll).setNegativeButton("Close", null).create();
        for (final Preset p : PRESETS) {
            LinearLayout card = new LinearLayout(ctx);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setBackground(WolverineTheme.makeSecondaryButtonDrawable(ctx, p.color));
            card.setPadding(WolverineTheme.dp(ctx, 6), WolverineTheme.dp(ctx, 6), WolverineTheme.dp(ctx, 6), WolverineTheme.dp(ctx, 6));
            // The preview is made non-clickable so that taps fall through to the card's listener.
            IconTileView iconPreview = new IconTileView(ctx, p.icon, p.color, false);
            iconPreview.setClickable(false);
            LinearLayout.LayoutParams ipLp = new LinearLayout.LayoutParams(WolverineTheme.dp(ctx, 56), WolverineTheme.dp(ctx, 42));
            iconPreview.setLayoutParams(ipLp);
            card.addView(iconPreview);
            TextView pbTxt = new TextView(ctx);
            // Each card shows the preset label over a shortened description, for example "L3" over
            // "Feral Sense".
            pbTxt.setText(p.label + "\n" + shortDesc(p.sub));
            pbTxt.setGravity(Gravity.CENTER);
            pbTxt.setTextSize(10);
            pbTxt.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            pbTxt.setTextColor(WolverineTheme.TEXT_PRIMARY);
            card.addView(pbTxt);
            GridLayout.LayoutParams glp = new GridLayout.LayoutParams();
            // Zero width with column weight 1 shares the grid width equally among the four
            // columns.
            glp.width = 0;
            glp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            card.setLayoutParams(glp);
            card.setOnClickListener(v -> {
                // A preset is added with its own mask, triggers, shape, colour and icon; none of
                // the custom builder's inputs are read.
                controller.addExtraButton(p.label, p.mask, p.trigL, p.trigR, p.isPill, p.color, p.icon);
                dlg.dismiss();
            });
            grid.addView(card);
        }

        TextView customHdr = new TextView(ctx);
        customHdr.setText("OR BUILD CUSTOM BUTTON / MULTI-KEY COMBO");
        customHdr.setTextSize(11);
        customHdr.setTextColor(WolverineTheme.CRIMSON_BRIGHT);
        customHdr.setPadding(0, WolverineTheme.dp(ctx, 16), 0, WolverineTheme.dp(ctx, 6));
        container.addView(customHdr);

        final EditText labelInput = new EditText(ctx);
        labelInput.setHint("Button Label (e.g. RAGE, L3, RB+Y)");
        labelInput.setTextColor(WolverineTheme.TEXT_PRIMARY);
        labelInput.setHintTextColor(WolverineTheme.TEXT_MUTED);
        labelInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        container.addView(labelInput);

        final int[] flags = {
            TouchControllerView.A, TouchControllerView.B, TouchControllerView.X, TouchControllerView.Y,
            TouchControllerView.LB, TouchControllerView.RB, TouchControllerView.L3, TouchControllerView.R3,
            TouchControllerView.UP, TouchControllerView.DOWN,
            TouchControllerView.LEFT, TouchControllerView.RIGHT,
            TouchControllerView.START, TouchControllerView.BACK
        };
        final String[] names = {"A", "B", "X", "Y", "LB", "RB", "L3", "R3",
                "D-UP", "D-DN", "D-LT", "D-RT", "START", "BACK"};
        CheckBox[] checks = new CheckBox[flags.length];
        GridLayout checkGrid = new GridLayout(ctx);
        checkGrid.setColumnCount(5);
        for (int i = 0; i < names.length; i++) {
            CheckBox cb = new CheckBox(ctx);
            cb.setText(names[i]); cb.setTextSize(11.5f); cb.setTextColor(WolverineTheme.ADAMANTIUM);
            checks[i] = cb; checkGrid.addView(cb);
        }
        final CheckBox cbLt = new CheckBox(ctx);
        cbLt.setText("LT"); cbLt.setTextSize(11.5f); cbLt.setTextColor(WolverineTheme.CRIMSON_BRIGHT);
        checkGrid.addView(cbLt);
        final CheckBox cbRt = new CheckBox(ctx);
        cbRt.setText("RT"); cbRt.setTextSize(11.5f); cbRt.setTextColor(WolverineTheme.CRIMSON_BRIGHT);
        checkGrid.addView(cbRt);
        container.addView(checkGrid);

        final CheckBox cbPlate = new CheckBox(ctx);
        cbPlate.setText("Wide Plate Shape (unchecked = Round Circle)");
        cbPlate.setTextColor(WolverineTheme.TEXT_MUTED);
        cbPlate.setTextSize(12);
        container.addView(cbPlate);

        TextView iconHdr = new TextView(ctx);
        iconHdr.setText("CHOOSE CUSTOM ICON");
        iconHdr.setTextSize(11);
        iconHdr.setTextColor(WolverineTheme.AMBER_CLAW);
        iconHdr.setPadding(0, WolverineTheme.dp(ctx, 10), 0, WolverineTheme.dp(ctx, 6));
        container.addView(iconHdr);

        // The same default icon seeds both the holder and the picker's initial highlight.
        final String[] customIcon = {"claw_slash"};
        container.addView(buildIconPickerGrid("claw_slash", WolverineTheme.AMBER_CLAW, customIcon));

        Button createBtn = new Button(ctx);
        createBtn.setText("ADD CUSTOM BUTTON");
        createBtn.setTextColor(Color.WHITE);
        createBtn.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        createBtn.setBackground(WolverineTheme.makePrimaryButtonDrawable(ctx));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clp.topMargin = WolverineTheme.dp(ctx, 10);
        createBtn.setLayoutParams(clp);
        createBtn.setOnClickListener(v -> {
            int mask = 0;
            StringBuilder autoLabel = new StringBuilder();
            for (int i = 0; i < checks.length; i++) {
                if (checks[i].isChecked()) {
                    mask |= flags[i];
                    if (autoLabel.length() > 0) autoLabel.append('+');
                    autoLabel.append(names[i]);
                }
            }
            boolean tL = cbLt.isChecked(), tR = cbRt.isChecked();
            if (tL) { if (autoLabel.length() > 0) autoLabel.append('+'); autoLabel.append("LT"); }
            if (tR) { if (autoLabel.length() > 0) autoLabel.append('+'); autoLabel.append("RT"); }
            // With this fallback and no typed label, the new button is named "L3".
            if (mask == 0 && !tL && !tR) {
                // Nothing selected: fall back to L3
                mask = TouchControllerView.L3;
                autoLabel.append("L3");
            }
            String lbl = labelInput.getText().toString().trim();
            if (lbl.isEmpty()) lbl = autoLabel.toString();
            // Custom buttons always get the amber accent, because this dialog offers no colour
            // choice.
            controller.addExtraButton(lbl, mask, tL, tR, cbPlate.isChecked(), WolverineTheme.AMBER_CLAW, customIcon[0]);
            dlg.dismiss();
        });
        container.addView(createBtn);
        // Shown only after the custom section is appended, so the dialog opens fully built.
        dlg.show();
    }

    /**
     * Returns the text before the first '/', trimmed, e.g. "Feral Sense / L-Stick Click" gives
     * "Feral Sense"; otherwise cuts to 14 characters, e.g. "Extra LT Trigger" gives "Extra LT
     * Trigg". A '/' at index 0 is ignored.
     */
    private static String shortDesc(String s) {
        int sp = s.indexOf('/');
        if (sp > 0) return s.substring(0, sp).trim();
        return s.length() > 14 ? s.substring(0, 14) : s;
    }

    /**
     * Constructor order is label, description, mask, trigL, trigR, isPill, colour, icon. Triggers
     * are never mask bits: "LT+RB" is mask RB with trigL true, and the LT and RT presets have mask
     * 0.
     */
    private static final Preset[] PRESETS = {
        new Preset("L3",      "Feral Sense / L-Stick Click", TouchControllerView.L3, false, false, false, WolverineTheme.AMBER_CLAW, "feral_eye"),
        new Preset("R3",      "Lock / R-Stick Click",        TouchControllerView.R3, false, false, false, WolverineTheme.AMBER_CLAW, "target"),
        new Preset("LB+X",    "Claw Spin",                   TouchControllerView.LB | TouchControllerView.X, false, false, true, Color.parseColor("#38BDF8"), "cyclone"),
        new Preset("LB+Y",    "Claw Drill",                  TouchControllerView.LB | TouchControllerView.Y, false, false, true, WolverineTheme.CRIMSON_BRIGHT, "claw_cross"),
        new Preset("LB+B",    "Claw Cyclone",                TouchControllerView.LB | TouchControllerView.B, false, false, true, WolverineTheme.AMBER_CLAW, "cyclone"),
        new Preset("LB+A",    "Berserker",                   TouchControllerView.LB | TouchControllerView.A, false, false, true, Color.parseColor("#EAB308"), "skull"),
        new Preset("LT+RB",   "Lunge Attack",                TouchControllerView.RB, true, false, true, WolverineTheme.CRIMSON_BRIGHT, "lunge"),
        new Preset("RT+A",    "Quick Evade",                 TouchControllerView.A, false, true, true, WolverineTheme.CRIMSON_BRIGHT, "dash"),
        new Preset("A",       "Extra A Button",              TouchControllerView.A, false, false, false, Color.parseColor("#EAB308"), "jump"),
        new Preset("B",       "Extra B Button",              TouchControllerView.B, false, false, false, WolverineTheme.CRIMSON_BRIGHT, "grab"),
        new Preset("X",       "Extra X Button",              TouchControllerView.X, false, false, false, Color.parseColor("#38BDF8"), "claw_slash"),
        new Preset("Y",       "Extra Y Button",              TouchControllerView.Y, false, false, false, WolverineTheme.AMBER_CLAW, "claw_cross"),
        new Preset("LB",      "Extra LB Button",             TouchControllerView.LB, false, false, true, WolverineTheme.ADAMANTIUM, "rage"),
        new Preset("RB",      "Extra RB Button",             TouchControllerView.RB, false, false, true, WolverineTheme.ADAMANTIUM, "lunge"),
        new Preset("LT",      "Extra LT Trigger",            0, true, false, true, WolverineTheme.CRIMSON_BRIGHT, "target"),
        new Preset("RT",      "Extra RT Trigger",            0, false, true, true, WolverineTheme.CRIMSON_BRIGHT, "shield"),
    };

    /**
     * Parallel to COLOR_NAMES: COLOR_NAMES[i] is the button text for COLOR_SWATCHES[i], so both
     * must keep the same length and order.
     */
    private static final int[]    COLOR_SWATCHES = {
        WolverineTheme.AMBER_CLAW, WolverineTheme.CRIMSON_BRIGHT, Color.parseColor("#38BDF8"),
        Color.parseColor("#EAB308"), WolverineTheme.ADAMANTIUM, WolverineTheme.EMERALD_READY
    };
    private static final String[] COLOR_NAMES    = {"Amber","Crimson","Steel Blue","Gold","Silver","Green"};

    /**
     * Immutable description of one quick-add button, passed field by field to addExtraButton.
     */
    private static class Preset {
        final String label, sub, icon; final int mask, color; final boolean trigL, trigR, isPill;
        Preset(String label, String sub, int mask, boolean trigL, boolean trigR, boolean isPill, int color, String icon) {
            this.label=label; this.sub=sub; this.mask=mask; this.trigL=trigL; this.trigR=trigR; this.isPill=isPill; this.color=color; this.icon=icon;
        }
    }

    /**
     * A tile that draws one icon with its display name; selected is the only mutable field and is
     * flipped by the picker before invalidate.
     */
    private static class IconTileView extends View {
        final String iconId; final int accentColor; boolean selected;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint txt   = new Paint(Paint.ANTI_ALIAS_FLAG);
        IconTileView(Context ctx, String iconId, int accentColor, boolean selected) {
            super(ctx); this.iconId = iconId; this.accentColor = accentColor; this.selected = selected;
            txt.setTextAlign(Paint.Align.CENTER);
            txt.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        }
        /**
         * Width follows the parent's spec when that is bounded and positive, otherwise a fallback;
         * height is fixed whatever specH says, so a weighted tile in a picker row takes its share
         * of the width.
         */
        @Override protected void onMeasure(int spec, int specH) {
            int w = MeasureSpec.getMode(spec) != MeasureSpec.UNSPECIFIED && MeasureSpec.getSize(spec) > 0
                    ? MeasureSpec.getSize(spec) : WolverineTheme.dp(getContext(), 64);
            int h = WolverineTheme.dp(getContext(), 58); setMeasuredDimension(resolveSize(w, spec), h);
        }
        @Override protected void onDraw(Canvas canvas) {
            // Nothing is drawn before layout gives the tile a size.
            int w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor(selected ? "#3B1016" : "#161B26"));
            // The 2-pixel inset keeps the up to 3-pixel stroke from being clipped at the view
            // edges.
            canvas.drawRoundRect(2, 2, w-2, h-2, 12, 12, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(selected ? 3f : 1.5f);
            paint.setColor(selected ? WolverineTheme.AMBER_CLAW : WolverineTheme.STEEL_BORDER);
            canvas.drawRoundRect(2, 2, w-2, h-2, 12, 12, paint);
            // The icon centre sits at 40% of the height with radius 27% of the shorter side; for a
            // 200 by 116 tile that is cy 46.4 and radius 31.32.
            float cy = h * 0.40f, ir = Math.min(w, h) * 0.27f;
            // The id "none" draws placeholder text instead of calling drawIcon.
            if (!"none".equals(iconId))
                WolverineIcons.drawIcon(canvas, iconId, w*0.5f, cy, ir, WolverineTheme.TEXT_PRIMARY, accentColor, 245, selected);
            else {
                txt.setTextSize(WolverineTheme.dpf(getContext(), 11));
                txt.setColor(WolverineTheme.TEXT_MUTED);
                // Lowering the baseline by 0.35 of the text size roughly centres the text on cy.
                canvas.drawText("ABC", w*0.5f, cy + txt.getTextSize()*0.35f, txt);
            }
            txt.setTextSize(WolverineTheme.dpf(getContext(), 9.5f));
            txt.setColor(selected ? WolverineTheme.AMBER_CLAW : WolverineTheme.ADAMANTIUM_DIM);
            // The name sits near the bottom at 87% of the height, amber when selected.
            canvas.drawText(WolverineIcons.getDisplayName(iconId), w*0.5f, h*0.87f, txt);
        }
    }
}
