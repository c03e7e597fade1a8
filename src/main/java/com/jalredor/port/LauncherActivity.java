/*
 * Builds the launcher screen in code and keeps a properties file of runtime settings in step with
 * its controls before handing off to the game or the controls editor. Settings load from
 * settings.properties in the app's files directory, seeded from a bundled asset on first run, into
 * props. The sliders write into props as they move, while checkboxes and segment selections are
 * read back only when commitSettings runs. commitSettings saves the file and applies the graphics
 * options through Ue3ConfigPatcher, and both the game launch and the controls-editor button call
 * it first. Game files are imported through system document pickers on a background thread that
 * reports progress to a modal dialog, after which the graphics options are applied again and the
 * status views refreshed.
 */
package com.jalredor.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import io.avm.r7.s;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public class LauncherActivity extends Activity {
    /**
     * Request codes that tie each document-picker result in onActivityResult back to the kind of
     * import started, and that runImportTask also reuses as its mode switch.
     */
    private static final int REQ_IMPORT_TREE = 1001;
    private static final int REQ_IMPORT_ZIP  = 1002;
    private static final int REQ_IMPORT_FILES = 1003;

    /**
     * In-memory copy of settings.properties; it is filled once in onCreate, edited by the sliders
     * and commitSettings, and written back only by saveSettings.
     */
    private Properties props = new Properties();
    /**
     * Root for settings, imported game files and shader data: external app storage when available,
     * otherwise internal storage.
     */
    private File dataDir;
    private File settingsFile;

    private TextView statusBadge;
    private TextView cacheInfoView;
    private TextView ue3StatusView;
    private CheckBox cbSwipeCam;
    private CheckBox cbInvertY;
    private CheckBox cbCache;
    private CheckBox cbDistortion;
    private CheckBox cbMotionBlur;
    private CheckBox cbDof;
    private CheckBox cbBloom;
    /**
     * Current shadow-resolution and detail-mode selections, which are overwritten from props in
     * onCreate and then changed by the segment buttons and presets; they are not checkbox-backed,
     * so currentUe3Options reads them directly.
     */
    private int selectedShadowRes = 256;
    private int selectedDetailMode = 1;
    /**
     * Button arrays filled in onCreate in the same order as their value tables, so refreshUe3Ui
     * can highlight by index.
     */
    private Button[] shadowBtns = new Button[3];
    private Button[] detailBtns = new Button[2];
    private Button[] presetBtns = new Button[3];
    /**
     * Set while applyUe3Preset changes several checkboxes so that their change listeners skip
     * refreshUe3Ui until every field holds the new preset.
     */
    private boolean updatingUe3Ui;
    private LinearLayout advPanel;
    private TextView advToggle;
    /**
     * Starts false to match the advanced panel being created with visibility GONE.
     */
    private boolean advExpanded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Toast.makeText(this, "MODSITE.EXAMPLE", Toast.LENGTH_SHORT).show();
        s.g(this);
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        // Bar colors match the scroll view background so the window insets padding shows as one
        // continuous surface.
        w.setStatusBarColor(WolverineTheme.BG_OBSIDIAN);
        w.setNavigationBarColor(WolverineTheme.BG_OBSIDIAN);

        // getExternalFilesDir can return null when shared storage is unavailable; falling back to
        // getFilesDir keeps dataDir non-null for every later method.
        dataDir = getExternalFilesDir(null);
        if (dataDir == null) dataDir = getFilesDir();
        dataDir.mkdirs();
        settingsFile = new File(dataDir, "settings.properties");
        // Settings must be loaded before any view is built, because the sliders, checkboxes and
        // segment selections take their initial state from props.
        loadOrSeedSettings();

        WolverineTheme.seedShaderCacheIfNeeded(this, dataDir);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(WolverineTheme.BG_OBSIDIAN);
        scroll.setClipToPadding(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = WolverineTheme.dp(this, 16);
        int padT = WolverineTheme.dp(this, 14);
        int padB = WolverineTheme.dp(this, 22);
        root.setPadding(pad, padT, pad, padB);

        // Pads the scroll view by the system bar sizes so the content sits between the status and
        // navigation bars; API 30 and later read WindowInsets.Type.systemBars, older releases use
        // the per-edge system window inset getters. The insets are returned unconsumed.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            int top, bottom;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets in = insets.getInsets(WindowInsets.Type.systemBars());
                top = in.top; bottom = in.bottom;
            } else {
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
            }
            scroll.setPadding(0, top, 0, bottom);
            return insets;
        });
        scroll.addView(root);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The header card is given its own fill and border colors instead of makeCard, so it
        // stands apart from the settings cards below it.
        header.setBackground(WolverineTheme.makeCardDrawable(this, Color.parseColor("#250A10"),
                WolverineTheme.SURFACE_CARD, WolverineTheme.CRIMSON, 14));
        int hPad = WolverineTheme.dp(this, 14);
        header.setPadding(hPad, WolverineTheme.dp(this, 12), hPad, WolverineTheme.dp(this, 12));

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.mipmap.ic_launcher);
        LinearLayout.LayoutParams iLp = new LinearLayout.LayoutParams(
                WolverineTheme.dp(this, 52), WolverineTheme.dp(this, 52));
        iLp.rightMargin = WolverineTheme.dp(this, 12);
        icon.setLayoutParams(iLp);
        header.addView(icon);

        LinearLayout titleCol = new LinearLayout(this);
        titleCol.setOrientation(LinearLayout.VERTICAL);
        titleCol.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        TextView title = new TextView(this);
        title.setText("WOLVERINE");
        title.setTextSize(19);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        title.setTextColor(WolverineTheme.TEXT_PRIMARY);
        titleCol.addView(title);
        TextView sub = new TextView(this);
        sub.setText("X-MEN ORIGINS  \u2022  VULKAN 60 FPS");
        sub.setTextSize(10.5f);
        sub.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        sub.setTextColor(WolverineTheme.CRIMSON_BRIGHT);
        titleCol.addView(sub);
        header.addView(titleCol);

        // Text, color and background of the status badge are left empty here and set by
        // refreshStatusAndCache at the end of onCreate and on each resume.
        statusBadge = new TextView(this);
        statusBadge.setTextSize(10.5f);
        statusBadge.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        statusBadge.setPadding(WolverineTheme.dp(this, 10), WolverineTheme.dp(this, 5),
                WolverineTheme.dp(this, 10), WolverineTheme.dp(this, 5));
        header.addView(statusBadge);
        root.addView(header);

        Button playBtn = new Button(this);
        playBtn.setText("PLAY WOLVERINE");
        playBtn.setTextSize(16);
        playBtn.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        playBtn.setTextColor(0xFFFFFFFF);
        playBtn.setBackground(WolverineTheme.makePrimaryButtonDrawable(this));
        playBtn.setGravity(Gravity.CENTER);
        playBtn.setPadding(0, WolverineTheme.dp(this, 13), 0, WolverineTheme.dp(this, 13));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        plp.topMargin = WolverineTheme.dp(this, 12);
        playBtn.setLayoutParams(plp);
        // Play goes through onPlayClicked, which checks for default.xex before launching, while
        // the recompile button launches directly.
        playBtn.setOnClickListener(v -> onPlayClicked());
        root.addView(playBtn);

        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams arlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        arlp.topMargin = WolverineTheme.dp(this, 10);
        actionRow.setLayoutParams(arlp);

        Button importBtn = new Button(this);
        importBtn.setText("IMPORT FILES");
        importBtn.setTextSize(12.5f);
        importBtn.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        importBtn.setTextColor(WolverineTheme.ADAMANTIUM);
        importBtn.setBackground(WolverineTheme.makeSecondaryButtonDrawable(this, WolverineTheme.STEEL_BORDER));
        LinearLayout.LayoutParams iblp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        iblp.rightMargin = WolverineTheme.dp(this, 6);
        importBtn.setLayoutParams(iblp);
        importBtn.setOnClickListener(v -> showImportOptionsDialog());
        actionRow.addView(importBtn);

        Button controlsBtn = new Button(this);
        controlsBtn.setText("CONTROLS");
        controlsBtn.setTextSize(12.5f);
        controlsBtn.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        controlsBtn.setTextColor(WolverineTheme.AMBER_CLAW);
        controlsBtn.setBackground(WolverineTheme.makeSecondaryButtonDrawable(this, WolverineTheme.AMBER_CLAW));
        LinearLayout.LayoutParams cblp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        cblp.leftMargin = WolverineTheme.dp(this, 6);
        controlsBtn.setLayoutParams(cblp);
        // Settings are committed before leaving so the controls editor and anything it launches
        // read the current values from settings.properties.
        controlsBtn.setOnClickListener(v -> {
            commitSettings();
            startActivity(new Intent(this, ControlsEditorActivity.class));
        });
        actionRow.addView(controlsBtn);
        root.addView(actionRow);

        LinearLayout mainCard = makeCard();
        root.addView(mainCard);

        TextView profLbl = makeLabel("PERFORMANCE PROFILE", WolverineTheme.ADAMANTIUM);
        mainCard.addView(profLbl);

        // Reads the saved graphics options once so the preset buttons, checkboxes and segment rows
        // all start from the same values.
        Ue3ConfigPatcher.GraphicsOptions initUe3 = Ue3ConfigPatcher.fromProperties(props);
        selectedShadowRes = initUe3.maxShadowResolution;
        selectedDetailMode = initUe3.detailMode;

        LinearLayout presetRow = new LinearLayout(this);
        presetRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams prlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        prlp.topMargin = WolverineTheme.dp(this, 6);
        prlp.bottomMargin = WolverineTheme.dp(this, 10);
        presetRow.setLayoutParams(prlp);
        String[] presetNames = {"60 FPS", "BALANCED", "ORIGINAL"};
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            Button pb = makeSegmentBtn(presetNames[i]);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) blp.leftMargin = WolverineTheme.dp(this, 6);
            pb.setLayoutParams(blp);
            // Arguments follow the order used by currentUe3Options: distortion, motion blur, depth
            // of field, bloom, shadow resolution, detail mode. The first two presets differ only
            // in shadow size and detail level; the third turns every effect on at 512 and detail
            // 2.
            pb.setOnClickListener(v -> {
                if (idx == 0)
                    applyUe3Preset(new Ue3ConfigPatcher.GraphicsOptions(false, false, false, true, 256, 1));
                else if (idx == 1)
                    applyUe3Preset(new Ue3ConfigPatcher.GraphicsOptions(false, false, false, true, 384, 2));
                else
                    applyUe3Preset(new Ue3ConfigPatcher.GraphicsOptions(true, true, true, true, 512, 2));
            });
            presetBtns[i] = pb;
            presetRow.addView(pb);
        }
        mainCard.addView(presetRow);

        // A missing or unparsable value falls back to 2.2, so the slider always has a number to
        // start from.
        float initSens = parseFloat(props.getProperty("touch_camera_sensitivity", "2.20"), 2.2f);
        TextView sensLbl = makeLabel(String.format("Camera Sensitivity: %.2fx", initSens), WolverineTheme.ADAMANTIUM);
        mainCard.addView(sensLbl);
        // The slider works in hundredths with a 0.5 to 5.0 range; the start position is clamped
        // into 50 to 500, so 2.2 gives 220, 0.1 gives 50 and 9.0 gives 500.
        SeekBar sensBar = makeSeekBar(500, Math.max(50, Math.min(500, Math.round(initSens * 100f))), WolverineTheme.CRIMSON_BRIGHT);
        sensBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                // The slider itself can reach 0 to 49, so the value is floored at 0.5; for example
                // progress 20 shows and stores 0.50. The stored string uses Locale.US so the
                // decimal separator is always a point that Float.parseFloat can read back.
                float sens = Math.max(0.5f, p / 100f);
                sensLbl.setText(String.format("Camera Sensitivity: %.2fx", sens));
                props.setProperty("touch_camera_sensitivity", String.format(Locale.US, "%.2f", sens));
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        mainCard.addView(sensBar);

        // Opacity is kept as a fraction from 0 to 1 in props but shown and edited as a percentage.
        float initOpacity = parseFloat(props.getProperty("controls_opacity", "0.80"), 0.8f);
        TextView opLbl = makeLabel(String.format("Controls Opacity: %d%%", Math.round(initOpacity * 100f)), WolverineTheme.ADAMANTIUM);
        opLbl.setPadding(0, WolverineTheme.dp(this, 8), 0, WolverineTheme.dp(this, 2));
        mainCard.addView(opLbl);
        // Start position is clamped to 30 to 100, so a saved 0.80 gives 80 and a saved 0.10 gives
        // 30.
        SeekBar opBar = makeSeekBar(100, Math.max(30, Math.min(100, Math.round(initOpacity * 100f))), WolverineTheme.AMBER_CLAW);
        opBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                // Progress below 30 is treated as 30, so dragging to 10 shows 30% and stores 0.30.
                int clamped = Math.max(30, p);
                opLbl.setText(String.format("Controls Opacity: %d%%", clamped));
                props.setProperty("controls_opacity", String.format(Locale.US, "%.2f", clamped / 100f));
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        mainCard.addView(opBar);

        advToggle = new TextView(this);
        advToggle.setText("Advanced Settings  \u25be");
        advToggle.setTextSize(12.5f);
        advToggle.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        advToggle.setTextColor(WolverineTheme.ADAMANTIUM_DIM);
        advToggle.setGravity(Gravity.CENTER);
        advToggle.setPadding(WolverineTheme.dp(this, 12), WolverineTheme.dp(this, 10),
                WolverineTheme.dp(this, 12), WolverineTheme.dp(this, 10));
        advToggle.setBackground(WolverineTheme.makeCardDrawable(this, WolverineTheme.SURFACE_DARK,
                WolverineTheme.SURFACE_DARK, WolverineTheme.STEEL_BORDER, 10));
        LinearLayout.LayoutParams atlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        atlp.topMargin = WolverineTheme.dp(this, 12);
        advToggle.setLayoutParams(atlp);
        // The toggle sits outside mainCard, directly above the advanced panel that it shows and
        // hides.
        advToggle.setOnClickListener(v -> toggleAdvanced());
        root.addView(advToggle);

        advPanel = makeCard();
        advPanel.setVisibility(View.GONE);
        root.addView(advPanel);

        cbDistortion = makeCheckBox("Heat Distortion (OFF = FPS Boost)", initUe3.distortion);
        cbMotionBlur = makeCheckBox("Motion Blur (OFF = Sharper & Faster)", initUe3.motionBlur);
        cbDof = makeCheckBox("Depth of Field (OFF = Fewer Resolves)", initUe3.depthOfField);
        cbBloom = makeCheckBox("Bloom Glow", initUe3.bloom);
        // Listeners are attached after makeCheckBox has set the initial state, so building the
        // boxes triggers no refresh; each later change recomputes which preset, if any, is
        // highlighted.
        cbDistortion.setOnCheckedChangeListener((b, c) -> { if (!updatingUe3Ui) refreshUe3Ui(); });
        cbMotionBlur.setOnCheckedChangeListener((b, c) -> { if (!updatingUe3Ui) refreshUe3Ui(); });
        cbDof.setOnCheckedChangeListener((b, c) -> { if (!updatingUe3Ui) refreshUe3Ui(); });
        cbBloom.setOnCheckedChangeListener((b, c) -> { if (!updatingUe3Ui) refreshUe3Ui(); });
        advPanel.addView(cbDistortion);
        advPanel.addView(cbMotionBlur);
        advPanel.addView(cbDof);
        advPanel.addView(cbBloom);

        TextView shLbl = makeLabel("Dynamic Shadow Resolution", WolverineTheme.ADAMANTIUM);
        shLbl.setPadding(0, WolverineTheme.dp(this, 8), 0, WolverineTheme.dp(this, 4));
        advPanel.addView(shLbl);
        LinearLayout shadowRow = new LinearLayout(this);
        shadowRow.setOrientation(LinearLayout.HORIZONTAL);
        // shadowVals must stay index-aligned with shadowLabels here and with the copy of the same
        // array in refreshUe3Ui.
        int[] shadowVals = {256, 384, 512};
        String[] shadowLabels = {"256 FAST", "384 MED", "512 ORIG"};
        for (int i = 0; i < 3; i++) {
            final int sv = shadowVals[i];
            Button sb = makeSegmentBtn(shadowLabels[i]);
            LinearLayout.LayoutParams sblp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) sblp.leftMargin = WolverineTheme.dp(this, 6);
            sb.setLayoutParams(sblp);
            // Only the field changes; the choice reaches props and the game config the next time
            // commitSettings runs.
            sb.setOnClickListener(v -> { selectedShadowRes = sv; refreshUe3Ui(); });
            shadowBtns[i] = sb;
            shadowRow.addView(sb);
        }
        advPanel.addView(shadowRow);

        TextView detLbl = makeLabel("World Detail / Clutter Draws", WolverineTheme.ADAMANTIUM);
        detLbl.setPadding(0, WolverineTheme.dp(this, 8), 0, WolverineTheme.dp(this, 4));
        advPanel.addView(detLbl);
        LinearLayout detailRow = new LinearLayout(this);
        detailRow.setOrientation(LinearLayout.HORIZONTAL);
        // detVals order matches detailBtns, which refreshUe3Ui styles at index 0 for mode 1 and
        // index 1 for mode 2.
        int[] detVals = {1, 2};
        String[] detLabels = {"1 - BOOST", "2 - ORIGINAL"};
        for (int i = 0; i < 2; i++) {
            final int dv = detVals[i];
            Button db = makeSegmentBtn(detLabels[i]);
            LinearLayout.LayoutParams dblp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) dblp.leftMargin = WolverineTheme.dp(this, 6);
            db.setLayoutParams(dblp);
            db.setOnClickListener(v -> { selectedDetailMode = dv; refreshUe3Ui(); });
            detailBtns[i] = db;
            detailRow.addView(db);
        }
        advPanel.addView(detailRow);

        ue3StatusView = new TextView(this);
        ue3StatusView.setTextSize(11f);
        ue3StatusView.setTextColor(WolverineTheme.EMERALD_READY);
        ue3StatusView.setPadding(0, WolverineTheme.dp(this, 6), 0, WolverineTheme.dp(this, 6));
        advPanel.addView(ue3StatusView);

        // Swipe look is checked unless the mode is exactly virtual_stick (case ignored), so a
        // missing or unknown value counts as swipe look; the shader cache box is likewise checked
        // unless the value is exactly false.
        cbSwipeCam = makeCheckBox("Swipe-to-Look Camera (Right Half)", !"virtual_stick".equalsIgnoreCase(props.getProperty("touch_camera_mode", "swipe_look")));
        cbInvertY = makeCheckBox("Invert Camera Y-Axis", "true".equalsIgnoreCase(props.getProperty("touch_camera_invert_y", "false")));
        cbCache = makeCheckBox("Pre-Compile All Shaders Before Game Starts", !"false".equalsIgnoreCase(props.getProperty("vulkan_shader_disk_cache", "true")));
        advPanel.addView(cbSwipeCam);
        advPanel.addView(cbInvertY);
        advPanel.addView(cbCache);

        cacheInfoView = new TextView(this);
        cacheInfoView.setTextSize(11.5f);
        cacheInfoView.setTextColor(WolverineTheme.TEXT_MUTED);
        cacheInfoView.setPadding(0, WolverineTheme.dp(this, 4), 0, WolverineTheme.dp(this, 8));
        advPanel.addView(cacheInfoView);

        Button recompileBtn = new Button(this);
        recompileBtn.setText("RECOMPILE ALL SHADERS NOW");
        recompileBtn.setTextColor(WolverineTheme.ADAMANTIUM);
        recompileBtn.setTextSize(12);
        recompileBtn.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        recompileBtn.setBackground(WolverineTheme.makeSecondaryButtonDrawable(this, WolverineTheme.STEEL_BORDER));
        recompileBtn.setOnClickListener(v -> {
            // Deletes the cache file under the shader root, forces the cache option on, then
            // launches; launchGame commits settings first, so vulkan_shader_disk_cache is saved as
            // true before the game starts.
            File vkcache = new File(WolverineTheme.getShaderRoot(dataDir), "41560816.vkcache");
            if (vkcache.exists()) vkcache.delete();
            cbCache.setChecked(true);
            launchGame();
        });
        advPanel.addView(recompileBtn);

        // Both refreshes run after every button, checkbox and status view exists, so styling and
        // status text apply to the complete screen.
        setContentView(scroll);
        refreshUe3Ui();
        refreshStatusAndCache();
    }

    private void toggleAdvanced() {
        // Flips the stored flag and derives both the panel visibility and the arrow glyph from it,
        // keeping the two in step.
        advExpanded = !advExpanded;
        advPanel.setVisibility(advExpanded ? View.VISIBLE : View.GONE);
        advToggle.setText(advExpanded ? "Advanced Settings  \u25b4" : "Advanced Settings  \u25be");
    }

    // ── Play ──
    private void onPlayClicked() {
        // Only the presence of default.xex in dataDir is checked; without it the user is offered
        // the import dialog instead of a launch.
        File xex = new File(dataDir, "default.xex");
        if (!xex.exists()) {
            new AlertDialog.Builder(this)
                    .setTitle("Game Files Needed")
                    .setMessage("default.xex was not found in app storage.\n\n" +
                            "Use Import Game Files to copy your Wolverine folder or .ZIP archive directly into the app.")
                    .setPositiveButton("IMPORT GAME FILES", (d, w) -> showImportOptionsDialog())
                    .setNegativeButton("Cancel", null)
                    .show();
            return;
        }
        launchGame();
    }

    // ── Import: folder, ZIP, or individual files ──
    private void showImportOptionsDialog() {
        // The position in this array is the which value checked below: 0 opens the folder picker,
        // 1 the archive picker, anything else the multi-file picker.
        String[] options = {
                "Import Game Folder (Recommended)",
                "Import .ZIP Archive",
                "Import Individual File(s)"
        };
        new AlertDialog.Builder(this)
                .setTitle("Import Wolverine Game Files")
                .setItems(options, (d, which) -> {
                    if (which == 0) {
                        // The tree picker returns a folder Uri, which importFromTreeUri walks;
                        // read permission is requested on the intent.
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // startActivityForResult throws when no app on the device handles the
                        // intent, so each picker launch is wrapped and the failure shown as a
                        // dialog.
                        try { startActivityForResult(intent, REQ_IMPORT_TREE); }
                        catch (Exception e) { showInfo("Unavailable", "Folder picker could not be opened on this device."); }
                    } else if (which == 1) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");
                        // Type is the wildcard so every file shows, while the extra MIME list
                        // steers pickers that honor it toward zip archives, including those
                        // labelled only as octet-stream.
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                                "application/zip", "application/x-zip-compressed", "application/octet-stream"});
                        try { startActivityForResult(intent, REQ_IMPORT_ZIP); }
                        catch (Exception e) { showInfo("Unavailable", "Archive picker could not be opened on this device."); }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");
                        // Multiple selection makes the result arrive as ClipData, which
                        // onActivityResult handles separately from a single Uri.
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        try { startActivityForResult(intent, REQ_IMPORT_FILES); }
                        catch (Exception e) { showInfo("Unavailable", "File picker could not be opened on this device."); }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result intent does nothing, leaving the current files and
        // status untouched.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        if (requestCode == REQ_IMPORT_TREE) {
            Uri treeUri = data.getData();
            if (treeUri != null) runImportTask(REQ_IMPORT_TREE, treeUri, null);
        } else if (requestCode == REQ_IMPORT_ZIP) {
            Uri zipUri = data.getData();
            if (zipUri != null) runImportTask(REQ_IMPORT_ZIP, zipUri, null);
        } else if (requestCode == REQ_IMPORT_FILES) {
            List<Uri> uris = new ArrayList<>();
            // With multiple selection the Uris come in ClipData; some pickers return a single
            // choice only through getData, so both paths are checked and null items skipped.
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri u = clip.getItemAt(i).getUri();
                    if (u != null) uris.add(u);
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            // An empty selection starts no import task and shows no dialog.
            if (!uris.isEmpty()) runImportTask(REQ_IMPORT_FILES, null, uris);
        }
    }

    // ── Shared import runner with modal progress dialog ──
    private void runImportTask(int mode, Uri singleUri, List<Uri> multiUris) {
        // Shared between the dialog's cancel button on the UI thread and the importer on the
        // worker thread, which is handed this flag to stop.
        AtomicBoolean cancelled = new AtomicBoolean(false);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(WolverineTheme.SURFACE_DARK);
        int p = WolverineTheme.dp(this, 18);
        box.setPadding(p, p, p, p);

        TextView titleTv = new TextView(this);
        titleTv.setText("IMPORTING GAME FILES...");
        titleTv.setTextColor(WolverineTheme.TEXT_PRIMARY);
        titleTv.setTextSize(15);
        titleTv.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        box.addView(titleTv);

        TextView fileTv = new TextView(this);
        fileTv.setText("Preparing...");
        fileTv.setTextColor(WolverineTheme.ADAMANTIUM_DIM);
        fileTv.setTextSize(12);
        fileTv.setPadding(0, WolverineTheme.dp(this, 8), 0, WolverineTheme.dp(this, 8));
        box.addView(fileTv);

        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        // The bar starts indeterminate and switches to a 0 to 1000 scale once a byte or file total
        // is reported.
        bar.setIndeterminate(true);
        bar.setProgressTintList(ColorStateList.valueOf(WolverineTheme.CRIMSON_BRIGHT));
        box.addView(bar);

        TextView detailTv = new TextView(this);
        detailTv.setText("0 files");
        detailTv.setTextColor(WolverineTheme.AMBER_CLAW);
        detailTv.setTextSize(11.5f);
        detailTv.setPadding(0, WolverineTheme.dp(this, 6), 0, 0);
        box.addView(detailTv);

        // The dialog cannot be dismissed by back or outside taps; the CANCEL button only raises
        // the flag, and the dialog stays until the worker finishes and dismisses it.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setView(box)
                .setCancelable(false)
                .setNegativeButton("CANCEL", (d, w) -> cancelled.set(true))
                .create();
        dlg.show();

        // Single-element array so the callback can update the last-refresh time while still
        // capturing an effectively final variable.
        final long[] lastUiUpdateMs = {0};

        GameFileImporter.ProgressCallback cb = new GameFileImporter.ProgressCallback() {
            @Override public void onStatus(String message) {
                runOnUiThread(() -> fileTv.setText(message));
            }
            @Override public void onProgress(String currentFile, int filesDone, int totalFiles,
                                             long bytesDone, long totalBytes) {
                // Throttle UI updates, but always show the final one
                long now = System.currentTimeMillis();
                // Skips updates that arrive within 80 ms of the last one; for example an update at
                // 1050 ms after one at 1000 ms is dropped unless filesDone has reached totalFiles.
                if (filesDone < totalFiles && now - lastUiUpdateMs[0] < 80) return;
                lastUiUpdateMs[0] = now;
                runOnUiThread(() -> {
                    fileTv.setText(currentFile);
                    if (totalBytes > 0) {
                        bar.setIndeterminate(false);
                        // Scales bytes onto the 0 to 1000 bar using long arithmetic to avoid
                        // overflow; 512 MB done of 2048 MB gives 250. The min keeps the bar at
                        // 1000 if bytesDone ever exceeds the total.
                        int progress = (int) Math.min(1000, (bytesDone * 1000L) / totalBytes);
                        bar.setProgress(progress);
                        detailTv.setText(String.format("%d / %d files  \u2022  %s / %s",
                                filesDone, totalFiles,
                                GameFileImporter.formatBytes(bytesDone),
                                GameFileImporter.formatBytes(totalBytes)));
                    } else if (totalFiles > 0) {
                        bar.setIndeterminate(false);
                        // Without a byte total, progress falls back to file count: 3 of 12 files
                        // gives 250.
                        int progress = (int) Math.min(1000, (filesDone * 1000L) / totalFiles);
                        bar.setProgress(progress);
                        detailTv.setText(String.format("%d / %d files  \u2022  %s",
                                filesDone, totalFiles, GameFileImporter.formatBytes(bytesDone)));
                    }
                });
            }
        };

        // Runs the import off the UI thread; all view changes go through runOnUiThread in the
        // callback and the completion block.
        new Thread(() -> {
            GameFileImporter.ImportResult res;
            if (mode == REQ_IMPORT_TREE) {
                res = GameFileImporter.importFromTreeUri(this, singleUri, dataDir, cb, cancelled);
            } else if (mode == REQ_IMPORT_ZIP) {
                res = GameFileImporter.importFromZipUri(this, singleUri, dataDir, cb, cancelled);
            } else {
                res = GameFileImporter.importSingleUris(this, multiUris, dataDir, cb, cancelled);
            }
            // Graphics options are applied to dataDir after every import, whatever its result, so
            // freshly copied config files carry the current choices.
            Ue3ConfigPatcher.apply(dataDir, currentUe3Options());
            runOnUiThread(() -> {
                // The dialog is dismissed only while the activity is still alive, then status and
                // preset views are refreshed to reflect any new default.xex or config file.
                if (!isFinishing()) dlg.dismiss();
                refreshUe3Ui();
                refreshStatusAndCache();
                // A successful import without default.xex gets its own title; a failure is
                // reported as cancelled when the importer marks it so, otherwise as an error.
                String titleStr = res.ok ? (res.hasDefaultXex ? "Import Complete" : "Files Copied (Need default.xex)")
                        : (res.cancelled ? "Import Cancelled" : "Import Error");
                showInfo(titleStr, res.message);
            });
        }, "x360-import").start();
    }

    private void showInfo(String title, String message) {
        // Dialogs are not shown once the activity is finishing, for example when an import
        // completes after the user has left.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    // ── Refresh status & cache ──
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every return to the screen, such as after the game or the controls editor
        // closes, so the badge and cache figures match the files on disk.
        refreshStatusAndCache();
    }

    private void refreshStatusAndCache() {
        // Returns early while dataDir is unset; after onCreate it is always non-null.
        if (dataDir == null) return;
        File xex = new File(dataDir, "default.xex");
        if (xex.exists()) {
            statusBadge.setText("READY");
            statusBadge.setTextColor(WolverineTheme.EMERALD_READY);
            statusBadge.setBackground(WolverineTheme.makePillDrawable(this, Color.parseColor("#052E16"), WolverineTheme.EMERALD_READY));
        } else {
            statusBadge.setText("NEEDS FILES");
            statusBadge.setTextColor(WolverineTheme.AMBER_CLAW);
            statusBadge.setBackground(WolverineTheme.makePillDrawable(this, Color.parseColor("#451A03"), WolverineTheme.AMBER_CLAW));
        }
        if (cacheInfoView != null) {
            WolverineTheme.CacheStats stats = WolverineTheme.readShaderCacheStats(this, dataDir);
            // Converts bytes to MiB with one decimal: 3145728 bytes shows 3.0 MB; a zero-size
            // cache shows the launch message instead.
            String vkMb = stats.vkCacheBytes > 0
                    ? String.format("%.1f MB cache ready", stats.vkCacheBytes / 1048576.0f)
                    : "Will cache on launch";
            cacheInfoView.setText(String.format("Shaders: %d   \u2022   Pipelines: %d   \u2022   %s",
                    stats.shaderCount, stats.pipelineCount, vkMb));
        }
    }

    // ── Settings write ──
    private void commitSettings() {
        // These keys have no control on this screen and are overwritten with fixed values on every
        // commit, whatever the loaded file held.
        props.setProperty("msaa", "false");
        props.setProperty("native_2x_msaa", "false");
        props.setProperty("resolution_scale", "1");
        props.setProperty("fps_cap", "60");
        props.setProperty("vsync", "true");
        props.setProperty("vulkan_shader_disk_cache", cbCache.isChecked() ? "true" : "false");
        props.setProperty("touch_camera_mode", cbSwipeCam.isChecked() ? "swipe_look" : "virtual_stick");
        props.setProperty("touch_camera_invert_y", cbInvertY.isChecked() ? "true" : "false");
        // Options are written to props before saving so settings.properties and the patched game
        // config receive the same values.
        Ue3ConfigPatcher.GraphicsOptions ue3 = currentUe3Options();
        Ue3ConfigPatcher.writeToProperties(props, ue3);
        saveSettings();
        Ue3ConfigPatcher.apply(dataDir, ue3);
    }

    /**
     * Null checks cover calls made before the checkboxes exist; in that case distortion, motion
     * blur and depth of field read as off and bloom as on.
     */
    private Ue3ConfigPatcher.GraphicsOptions currentUe3Options() {
        return new Ue3ConfigPatcher.GraphicsOptions(
                cbDistortion != null && cbDistortion.isChecked(),
                cbMotionBlur != null && cbMotionBlur.isChecked(),
                cbDof != null && cbDof.isChecked(),
                cbBloom == null || cbBloom.isChecked(),
                selectedShadowRes,
                selectedDetailMode);
    }

    private void applyUe3Preset(Ue3ConfigPatcher.GraphicsOptions opts) {
        // setChecked fires each checkbox's listener; the flag stops those from refreshing while
        // some fields still hold old values, and the try/finally clears it even if a call throws.
        updatingUe3Ui = true;
        try {
            cbDistortion.setChecked(opts.distortion);
            cbMotionBlur.setChecked(opts.motionBlur);
            cbDof.setChecked(opts.depthOfField);
            cbBloom.setChecked(opts.bloom);
            selectedShadowRes = opts.maxShadowResolution;
            selectedDetailMode = opts.detailMode;
        } finally {
            updatingUe3Ui = false;
        }
        // One refresh after every field is set lets the preset match the new options and highlight
        // its button.
        refreshUe3Ui();
    }

    private void refreshUe3Ui() {
        Ue3ConfigPatcher.GraphicsOptions opts = currentUe3Options();
        // Starts at -1, meaning custom, which highlights no preset button; index 0 and 1 are
        // matched field by field and index 2 by isOriginalDefault.
        int presetIdx = -1;
        if (!opts.distortion && !opts.motionBlur && !opts.depthOfField && opts.bloom
                && opts.maxShadowResolution == 256 && opts.detailMode == 1) presetIdx = 0;
        else if (!opts.distortion && !opts.motionBlur && !opts.depthOfField && opts.bloom
                && opts.maxShadowResolution == 384 && opts.detailMode == 2) presetIdx = 1;
        else if (opts.isOriginalDefault()) presetIdx = 2;
        // styleSegmentBtn ignores null buttons, so this is harmless if called before the rows are
        // built.
        for (int i = 0; i < 3; i++) styleSegmentBtn(presetBtns[i], i == presetIdx);
        int[] shadowVals = {256, 384, 512};
        for (int i = 0; i < 3; i++) styleSegmentBtn(shadowBtns[i], opts.maxShadowResolution == shadowVals[i]);
        styleSegmentBtn(detailBtns[0], opts.detailMode == 1);
        styleSegmentBtn(detailBtns[1], opts.detailMode == 2);
        if (ue3StatusView != null) {
            // The status line checks for this config file under dataDir to tell whether game files
            // are present for patching.
            File cfg = new File(dataDir, "WGame/Localization/Xenon/Coalesced_int.bin");
            String tag = presetIdx == 0 ? "60 FPS BOOST" : presetIdx == 1 ? "BALANCED" : presetIdx == 2 ? "ORIGINAL" : "CUSTOM";
            ue3StatusView.setText(String.format("Profile: %s  \u2022  Native 720p  \u2022  %s", tag, cfg.exists() ? "Coalesced_int.bin ready" : "Waiting for game files"));
        }
    }

    // ── UI builder helpers ──
    private LinearLayout makeCard() {
        // Cards fill the width and take a 12 dp top margin so stacked cards are spaced apart.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = WolverineTheme.dp(this, 14);
        card.setPadding(pad, WolverineTheme.dp(this, 12), pad, pad);
        card.setBackground(WolverineTheme.makeCardDrawable(this, WolverineTheme.SURFACE_CARD, WolverineTheme.SURFACE_DARK, WolverineTheme.STEEL_BORDER, 12));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clp.topMargin = WolverineTheme.dp(this, 12);
        card.setLayoutParams(clp);
        return card;
    }

    private TextView makeLabel(String text, int color) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(12);
        tv.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        tv.setTextColor(color);
        return tv;
    }

    private Button makeSegmentBtn(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(11);
        b.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        // Both minimums are zeroed, the View one and the TextView one, so the button height
        // follows the 8 dp padding and the text instead of the default button minimum.
        b.setMinimumHeight(0);
        b.setMinHeight(0);
        b.setPadding(WolverineTheme.dp(this, 6), WolverineTheme.dp(this, 8),
                WolverineTheme.dp(this, 6), WolverineTheme.dp(this, 8));
        return b;
    }

    private void styleSegmentBtn(Button b, boolean active) {
        // Null buttons are skipped so refreshes before every row is built do not fail.
        if (b == null) return;
        if (active) {
            b.setTextColor(0xFFFFFFFF);
            b.setBackground(WolverineTheme.makeCardDrawable(this, WolverineTheme.CRIMSON, WolverineTheme.CRIMSON_DARK, WolverineTheme.AMBER_CLAW, 8));
        } else {
            b.setTextColor(WolverineTheme.ADAMANTIUM_DIM);
            b.setBackground(WolverineTheme.makeCardDrawable(this, WolverineTheme.SURFACE_ELEVATED, WolverineTheme.SURFACE_DARK, WolverineTheme.STEEL_BORDER, 8));
        }
    }

    private void launchGame() {
        // Settings are committed and the game config patched before the game activity starts, so
        // it reads the current choices.
        commitSettings();
        Intent intent = new Intent(this, GameActivity.class);
        startActivity(intent);
    }

    private CheckBox makeCheckBox(String label, boolean checked) {
        CheckBox cb = new CheckBox(this);
        cb.setText(label);
        cb.setTextColor(WolverineTheme.TEXT_PRIMARY);
        cb.setTextSize(13);
        cb.setChecked(checked);
        // State lists match the first entry that fits; the empty state set matches everything, so
        // it must stay last or checked boxes would never get the bright tint.
        cb.setButtonTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{WolverineTheme.CRIMSON_BRIGHT, WolverineTheme.ADAMANTIUM_DIM}));
        cb.setPadding(WolverineTheme.dp(this, 6), WolverineTheme.dp(this, 3), 0, WolverineTheme.dp(this, 3));
        return cb;
    }

    private SeekBar makeSeekBar(int max, int progress, int tintColor) {
        SeekBar bar = new SeekBar(this);
        // Max is set before progress because a SeekBar starts with max 100; setting 220 first
        // would be clamped to 100.
        bar.setMax(max);
        bar.setProgress(progress);
        bar.setProgressTintList(ColorStateList.valueOf(tintColor));
        bar.setThumbTintList(ColorStateList.valueOf(WolverineTheme.ADAMANTIUM));
        return bar;
    }

    // ── Settings persistence ──
    private void loadOrSeedSettings() {
        // On first run, seed the settings file from the bundled asset; give up if that fails
        if (!settingsFile.exists()) {
            try (InputStream in = getAssets().open("settings.properties");
                 FileOutputStream out = new FileOutputStream(settingsFile)) {
                // Copies the asset in 4 KB chunks until read reports end of stream. If seeding
                // fails the method returns with props empty, and every getProperty fallback in
                // onCreate supplies the value.
                byte[] buf = new byte[4096]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } catch (Exception e) {
                return;
            }
        }
        // A load failure is swallowed, leaving whatever keys were read so far and the fallbacks
        // for the rest.
        try (FileInputStream fis = new FileInputStream(settingsFile)) {
            props.load(fis);
        } catch (Exception ignored) {}
    }

    private void saveSettings() {
        // Rewrites the whole file from props with a header comment; a write failure is ignored, so
        // changes then last only for this session.
        try (FileOutputStream fos = new FileOutputStream(settingsFile)) {
            props.store(fos, "JalreDorStudio Runtime Settings");
        } catch (Exception ignored) {}
    }

    private static float parseFloat(String s, float fallback) {
        // A null or malformed string throws inside Float.parseFloat and yields the fallback, so
        // callers always get a usable number.
        try { return Float.parseFloat(s); } catch (Exception e) { return fallback; }
    }
}
