/*
 * Covers the launcher's three import paths end to end. Each runs from the IMPORT FILES button and
 * its choice dialog, through the picker intent Android would start and the result handed back, to
 * the progress and completion dialogs. TestDocuments.serve exposes a temporary docs folder, so
 * picker results are tree or document Uris for paths under it. setUp places a Level.xxx in the
 * data directory, and each import carries a copy of equal size, so each reports one skipped.
 * importVia checks the picker action and waits for Import Complete before the test asserts on
 * files.
 */
package com.jalredor.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

/** Jobs 4 to 6: the three imports, from the launcher's IMPORT FILES button to the result. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File docs;
    private File dest;
    private LauncherActivity launcher;
    private View root;

    @Before
    public void setUp() throws Exception {
        docs = tmp.newFolder("docs");
        // Serves the docs folder, so the picker results below are Uris for paths under it.
        TestDocuments.serve(docs);
        dest = Ui.dataDir();
        // A file already there with the size of the one imported is kept as it is.
        Ui.write(new File(dest, "WGame/CookedXenon/Level.xxx"), "old-level");
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        root = Ui.root(launcher);
    }

    /** Chooses an import option, answers the picker the way Android would and waits for the result. */
    private AlertDialog importVia(int option, String action, Intent result) throws Exception {
        Ui.click(root, "IMPORT FILES");
        // Picks the option by its index in the choice dialog: 0 for a folder, 1 for a zip, 2 for
        // single files, as the tests use them.
        shadowOf(Ui.dialog()).clickOnItem(option);
        Ui.idle();
        // The intent the launcher started for a result must carry the expected picker action; it
        // is then answered with RESULT_OK and the caller's data.
        Intent request = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(launcher).receiveResult(request, Activity.RESULT_OK, result);
        // The progress dialog must be up first; once the completion dialog arrives it is gone and
        // the badge reads READY.
        AlertDialog progress = Ui.dialog();
        Ui.text(Ui.view(progress), "IMPORTING GAME FILES...");
        AlertDialog done = Ui.awaitDialog("Import Complete");
        assertFalse(progress.isShowing());
        Ui.text(root, "READY");
        return done;
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void importsAGameFolderFoundOneLevelDown() throws Exception {
        // The picked tree root holds a readme and a Game folder. default.xex one level down marks
        // Game as the game root, so only Game's contents are imported.
        File game = new File(docs, "root/Game");
        Ui.write(new File(docs, "root/readme.txt"), "not the game");
        Ui.write(new File(game, "default.xex"), "XEX2");
        byte[] config = Ui.gameConfig();
        Ui.write(new File(game, "WGame/Localization/Xenon/Coalesced_int.bin"), config);
        Ui.write(new File(game, "WGame/Xbox360TOC.txt"), Ui.toc(config.length));
        Ui.write(new File(game, "WGame/CookedXenon/Level.xxx"), "new-level");
        Ui.write(new File(game, "settings.properties"), "controls_opacity=0.11");
        // settings.properties and the logs folder are protected names, so neither is copied.
        Ui.write(new File(game, "logs/run.txt"), "log");

        AlertDialog done = importVia(0, Intent.ACTION_OPEN_DOCUMENT_TREE,
                new Intent().setData(TestDocuments.tree("root")));

        // Four counted: default.xex, the config, the TOC and Level.xxx, the last one skipped for
        // its equal size.
        assertTrue(message(done), message(done).startsWith("Imported 4 file(s)"));
        assertTrue(message(done).endsWith("copied, 1 skipped)."));
        assertEquals("XEX2", Ui.read(new File(dest, "default.xex")));
        assertFalse(new File(dest, "readme.txt").exists());
        assertEquals("old-level", Ui.read(new File(dest, "WGame/CookedXenon/Level.xxx")));
        assertFalse(new File(dest, "logs").exists());
        // The picked settings file (0.11) is refused, so the value stays at 0.80.
        assertEquals("0.80", Ui.settings().getProperty("controls_opacity"));
        // The config patch ran over the copied game config.
        File cfg = new File(dest, "WGame/Localization/Xenon/Coalesced_int.bin");
        assertTrue(new File(dest, "WGame/Localization/Xenon/Coalesced_int.bin.orig").exists());
        assertEquals("False", Ui.pairs(cfg).get("SystemSettings.MotionBlur"));
        // The TOC is rewritten for the patched config's new length.
        assertEquals(Ui.toc((int) cfg.length()), Ui.read(new File(dest, "WGame/Xbox360TOC.txt")));
    }

    @Test
    public void importsAZipStrippingTheFolderThatHoldsTheGame() throws Exception {
        File zip = new File(docs, "root/game.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            Ui.stored(out, "Title/default.xex", "XEX2");
            Ui.stored(out, "Title/WGame/Localization/Xenon/Coalesced_int.bin", Ui.gameConfig());
            Ui.stored(out, "Title/WGame/CookedXenon/Level.xxx", "new-level");
            // Every entry sits under Title, the folder holding default.xex, so Title/ is stripped;
            // the layout file is a protected name and is dropped.
            Ui.stored(out, "Title/controls_layout.json", "{}");
        }

        AlertDialog done = importVia(1, Intent.ACTION_OPEN_DOCUMENT,
                new Intent().setData(TestDocuments.document("root/game.zip")));

        // Three counted: default.xex, the config and Level.xxx, which is skipped for its equal
        // size.
        assertTrue(message(done), message(done).startsWith("Extracted 3 file(s)"));
        assertTrue(message(done).endsWith("1 skipped)."));
        assertEquals("XEX2", Ui.read(new File(dest, "default.xex")));
        assertFalse(new File(dest, "Title").exists());
        assertFalse(new File(dest, "controls_layout.json").exists());
        assertEquals("old-level", Ui.read(new File(dest, "WGame/CookedXenon/Level.xxx")));
        assertTrue(new File(dest, "WGame/Localization/Xenon/Coalesced_int.bin.orig").exists());
    }

    @Test
    public void importsSingleFilesFlatOrToTheirFixedPaths() throws Exception {
        byte[] config = Ui.gameConfig();
        Ui.write(new File(docs, "root/picks/default.xex"), "XEX2");
        Ui.write(new File(docs, "root/picks/Coalesced_int.bin"), config);
        Ui.write(new File(docs, "root/picks/Xbox360TOC.txt"), Ui.toc(config.length));
        // Several picks come back as ClipData rather than as one data Uri.
        ClipData clip = ClipData.newRawUri("", TestDocuments.document("root/picks/default.xex"));
        clip.addItem(new ClipData.Item(TestDocuments.document("root/picks/Coalesced_int.bin")));
        clip.addItem(new ClipData.Item(TestDocuments.document("root/picks/Xbox360TOC.txt")));
        Intent result = new Intent();
        result.setClipData(clip);

        AlertDialog done = importVia(2, Intent.ACTION_OPEN_DOCUMENT, result);

        assertTrue(message(done), message(done).startsWith("Imported 3 file(s)"));
        assertEquals("XEX2", Ui.read(new File(dest, "default.xex")));
        File cfg = new File(dest, "WGame/Localization/Xenon/Coalesced_int.bin");
        assertEquals("False", Ui.pairs(cfg).get("SystemSettings.MotionBlur"));
        assertEquals(Ui.toc((int) cfg.length()), Ui.read(new File(dest, "WGame/Xbox360TOC.txt")));
        // Known names go to their fixed game paths instead of the data root: the config under
        // WGame/Localization/Xenon and the TOC under WGame, where the patch then updates them.
        assertFalse(new File(dest, "Coalesced_int.bin").exists());
    }
}
