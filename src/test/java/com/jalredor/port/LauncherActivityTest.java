/*
 * Builds LauncherActivity under Robolectric and checks its header, status badge, graphics presets,
 * sliders, check boxes and shader cache line. It then reads settings.properties through
 * Ui.settings to see what the launcher wrote. Tests click CONTROLS or PLAY WOLVERINE before
 * reading the file, since leaving the screen that way is what commits the values. installGame
 * writes three files: default.xex, the config and a TOC sized to it. startedClass reads the next
 * activity intent Robolectric recorded.
 */
package com.jalredor.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/** Jobs 1 to 3 and 7 to 9: the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Full check box labels, which the click and text lookups compare as written.
     */
    private static final String MOTION_BLUR = "Motion Blur (OFF = Sharper & Faster)";
    private static final String PRECOMPILE = "Pre-Compile All Shaders Before Game Starts";

    private static File data(String rel) {
        return new File(Ui.dataDir(), rel);
    }

    private static String startedClass(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Null when no activity was started, which the no-game Play step asserts.
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * A config from Ui.gameConfig and a TOC sized to its length.
     */
    private static void installGame() throws Exception {
        byte[] config = Ui.gameConfig();
        Ui.write(data("default.xex"), "XEX2");
        Ui.write(data("WGame/Localization/Xenon/Coalesced_int.bin"), config);
        Ui.write(data("WGame/Xbox360TOC.txt"), Ui.toc(config.length));
    }

    private static void expandAdvanced(View root) {
        // The label ends in a down triangle while the panel is collapsed and in an up triangle
        // once it is expanded.
        Ui.click(root, "Advanced Settings  \u25be");
    }

    @Test
    public void opensWithHeaderBadgeProfileAndAdvancedPanel() throws Exception {
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        View root = Ui.root(c.get());
        // With no game: the header image is set, the badge reads NEEDS FILES, the three presets
        // and two sliders are shown, and both status lines report an empty cache and missing
        // files.
        assertNotNull(Ui.first(root, ImageView.class).getDrawable());
        Ui.text(root, "WOLVERINE");
        assertTrue(Ui.text(root, "NEEDS FILES").isShown());
        Ui.text(root, "60 FPS");
        Ui.text(root, "BALANCED");
        Ui.text(root, "ORIGINAL");
        assertEquals(2, Ui.all(root, SeekBar.class).size());
        Ui.text(root, "Shaders: 0   \u2022   Pipelines: 0   \u2022   Will cache on launch");
        Ui.text(root, "Profile: 60 FPS BOOST  \u2022  Native 720p  \u2022  Waiting for game files");

        // Advanced settings start collapsed, so their views exist but are not shown.
        View bloom = Ui.text(root, "Bloom Glow");
        assertFalse(bloom.isShown());
        expandAdvanced(root);
        assertTrue(bloom.isShown());
        Ui.click(root, "Advanced Settings  \u25b4");
        assertFalse(bloom.isShown());

        // A default.xex alone is enough for READY; resume refreshes the badge and colours it
        // emerald.
        Ui.write(data("default.xex"), "XEX2");
        c.pause().resume();
        assertEquals(WolverineTheme.EMERALD_READY, Ui.text(root, "READY").getCurrentTextColor());
    }

    @Test
    public void firstRunSeedsSettingsThatControlsCommits() throws Exception {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Properties seeded = Ui.settings();
        Properties asset = new Properties();
        try (InputStream in = a.getAssets().open("settings.properties")) {
            asset.load(in);
        }
        // Properties.equals compares entries, so the first run copies the asset's keys and values
        // exactly.
        assertEquals(asset, seeded);

        // Leaving for CONTROLS writes the screen's current values over the seeded file.
        Ui.click(Ui.root(a), "CONTROLS");
        assertEquals(ControlsEditorActivity.class.getName(), startedClass(a));
        Properties p = Ui.settings();
        assertEquals("false", p.getProperty("msaa"));
        assertEquals("false", p.getProperty("native_2x_msaa"));
        assertEquals("1", p.getProperty("resolution_scale"));
        assertEquals("60", p.getProperty("fps_cap"));
        assertEquals("true", p.getProperty("vsync"));
        assertEquals("swipe_look", p.getProperty("touch_camera_mode"));
        assertEquals("256", p.getProperty("ue3_shadow_res"));

        // Later runs read the file instead of seeding it again.
        Ui.write(data("settings.properties"), "controls_opacity=0.50\n");
        Ui.text(Ui.root(Robolectric.buildActivity(LauncherActivity.class).setup().get()), "Controls Opacity: 50%");
    }

    @Test
    public void playAsksForGameFilesThenStartsTheGame() throws Exception {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View root = Ui.root(a);
        // Without a game, Play only leads to the import choice of three sources and starts
        // nothing.
        Ui.click(root, "PLAY WOLVERINE");
        AlertDialog needed = Ui.dialog();
        assertEquals("Game Files Needed", Ui.title(needed));
        needed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        AlertDialog choices = Ui.dialog();
        assertEquals("Import Wolverine Game Files", Ui.title(choices));
        assertEquals(3, choices.getListView().getAdapter().getCount());
        assertNull(startedClass(a));

        // With the files in place, Play starts the game, commits settings and patches the config,
        // keeping a .orig backup.
        installGame();
        Ui.click(root, "PLAY WOLVERINE");
        assertEquals(GameActivity.class.getName(), startedClass(a));
        assertEquals("60", Ui.settings().getProperty("fps_cap"));
        assertTrue(data("WGame/Localization/Xenon/Coalesced_int.bin.orig").exists());
    }

    @Test
    public void graphicsProfileShowsPresetsOrCustomAndIsPatchedIn() throws Exception {
        installGame();
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View root = Ui.root(a);
        expandAdvanced(root);
        // With a config present, the profile line ends by saying it is ready.
        assertTrue(Ui.startingWith(root, "Profile: 60 FPS BOOST").getText().toString().endsWith("Coalesced_int.bin ready"));

        // Picking BALANCED highlights its own settings, 384 MED shadows and 2 - ORIGINAL detail,
        // in white.
        Ui.click(root, "BALANCED");
        Ui.startingWith(root, "Profile: BALANCED");
        assertEquals(0xFFFFFFFF, Ui.text(root, "384 MED").getCurrentTextColor());
        assertEquals(0xFFFFFFFF, Ui.text(root, "2 - ORIGINAL").getCurrentTextColor());

        Ui.click(root, "ORIGINAL");
        Ui.startingWith(root, "Profile: ORIGINAL");
        // ORIGINAL turns motion blur on. Switching it off and choosing 256 FAST matches no preset,
        // so the profile reads CUSTOM and all three preset buttons dim.
        assertTrue(((CheckBox) Ui.text(root, MOTION_BLUR)).isChecked());
        Ui.click(root, MOTION_BLUR);
        Ui.click(root, "256 FAST");
        Ui.startingWith(root, "Profile: CUSTOM");
        for (String preset : new String[]{"60 FPS", "BALANCED", "ORIGINAL"}) {
            assertEquals(WolverineTheme.ADAMANTIUM_DIM, Ui.text(root, preset).getCurrentTextColor());
        }

        // Play commits the custom mix to settings and to the config pairs: ORIGINAL's distortion
        // and detail 2, with the changed blur and shadow. It then rewrites the TOC for the new
        // length.
        Ui.click(root, "PLAY WOLVERINE");
        Properties p = Ui.settings();
        assertEquals("true", p.getProperty("ue3_distortion"));
        assertEquals("false", p.getProperty("ue3_motion_blur"));
        assertEquals("256", p.getProperty("ue3_shadow_res"));
        assertEquals("2", p.getProperty("ue3_detail_mode"));
        File cfg = data("WGame/Localization/Xenon/Coalesced_int.bin");
        Map<String, String> pairs = Ui.pairs(cfg);
        assertEquals("True", pairs.get("SystemSettings.Distortion"));
        assertEquals("False", pairs.get("SystemSettings.MotionBlur"));
        assertEquals("256", pairs.get("SystemSettings.MaxShadowResolution"));
        assertEquals(Ui.toc((int) cfg.length()), Ui.read(data("WGame/Xbox360TOC.txt")));
    }

    @Test
    public void slidersAndCheckboxesAreStoredInSettings() throws Exception {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View root = Ui.root(a);
        List<SeekBar> bars = Ui.all(root, SeekBar.class);
        // The label follows the progress: 315 reads 3.15x, yet 30 reads 0.50x, not 0.30x.
        bars.get(0).setProgress(30);
        Ui.text(root, "Camera Sensitivity: 0.50x");
        bars.get(0).setProgress(315);
        // Progress 10 on the opacity bar reads 30%.
        bars.get(1).setProgress(10);
        Ui.text(root, "Camera Sensitivity: 3.15x");
        Ui.text(root, "Controls Opacity: 30%");
        expandAdvanced(root);
        // Unticking swipe-to-look stores virtual_stick mode, the invert box stores true, and this
        // click on PRECOMPILE stores false for the disk cache.
        Ui.click(root, "Swipe-to-Look Camera (Right Half)");
        Ui.click(root, "Invert Camera Y-Axis");
        Ui.click(root, PRECOMPILE);

        Ui.click(root, "CONTROLS");
        Properties p = Ui.settings();
        assertEquals("3.15", p.getProperty("touch_camera_sensitivity"));
        assertEquals("0.30", p.getProperty("controls_opacity"));
        assertEquals("virtual_stick", p.getProperty("touch_camera_mode"));
        assertEquals("true", p.getProperty("touch_camera_invert_y"));
        assertEquals("false", p.getProperty("vulkan_shader_disk_cache"));
    }

    @Test
    public void slidersStoreDotDecimalsUnderACommaLocale() throws Exception {
        // The German locale formats decimals with a comma; the stored values must still use a dot.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            List<SeekBar> bars = Ui.all(Ui.root(a), SeekBar.class);
            bars.get(0).setProgress(315);
            bars.get(1).setProgress(45);
            Ui.click(Ui.root(a), "CONTROLS");
            Properties p = Ui.settings();
            assertEquals("3.15", p.getProperty("touch_camera_sensitivity"));
            assertEquals("0.45", p.getProperty("controls_opacity"));
        } finally {
            // Restores the locale so later tests in the same JVM are unaffected.
            Locale.setDefault(before);
        }
    }

    @Test
    public void shaderCacheLineCountsTheCacheAndRecompileDeletesIt() throws Exception {
        File shaders = data("rex_shader_cache/shaders");
        // Two .xsh records after the 8-byte header: one with a single ucode word, one with none.
        byte[] xsh = new byte[8 + 12 + 4 + 12];
        // Byte 16 is 8 bytes into the first 12-byte record. A 1 there gives that record its one
        // 4-byte word, and the all-zero second record has none, which counts as 2 shaders.
        xsh[8 + 8] = 1;
        Ui.write(new File(shaders, "shareable/41560816.xsh"), xsh);
        // 12 bytes, then three 68-byte entries, count as 3 pipelines; the 10 bytes left over do
        // not make a fourth.
        Ui.write(new File(shaders, "shareable/41560816.fbo.vk.xpso"), new byte[12 + 3 * 68 + 10]);
        // 3 × 1,048,576 bytes, shown as 3.0 MB.
        File vkcache = Ui.write(new File(shaders, "41560816.vkcache"), new byte[3 * 1048576]);

        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View root = Ui.root(a);
        Ui.text(root, "Shaders: 2   \u2022   Pipelines: 3   \u2022   3.0 MB cache ready");
        expandAdvanced(root);
        Ui.click(root, PRECOMPILE);
        // Recompile deletes the pipeline cache file, turns the disk cache on and starts the game.
        Ui.click(root, "RECOMPILE ALL SHADERS NOW");
        assertFalse(vkcache.exists());
        assertEquals("true", Ui.settings().getProperty("vulkan_shader_disk_cache"));
        assertEquals(GameActivity.class.getName(), startedClass(a));
    }
}
