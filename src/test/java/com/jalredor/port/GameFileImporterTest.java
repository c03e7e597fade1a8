/*
 * Calls GameFileImporter's static import entry points directly, with the Robolectric application
 * context and file Uris. The tests check which entries are copied, skipped or refused and what the
 * ImportResult reports. zip() builds an archive in a JUnit temporary folder from alternating name
 * and content arguments through Ui.stored. Each test imports into a fresh dest folder and inspects
 * what is left there.
 */
package com.jalredor.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipOutputStream;

/** The import rules behind jobs 4 to 6. */
@RunWith(RobolectricTestRunner.class)
public class GameFileImporterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();

    private Uri zip(String... namesAndContents) throws Exception {
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Names and contents alternate, so the arguments must come in pairs; with none, the
            // archive has no entries.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                Ui.stored(out, namesAndContents[i], namesAndContents[i + 1]);
            }
        }
        return Uri.fromFile(zip);
    }

    @Test
    public void refusesUnsafeAndProtectedPaths() throws Exception {
        File dest = tmp.newFolder("dest");
        // Thirteen entries, of which only two are kept: the backslash path becomes WGame/ok.bin,
        // and default.xex is copied. Refused are the parent escape, the empty and dot segments,
        // the settings and layout names (matched regardless of case), the cache, log, user and
        // metadata folders, and the .orig backup.
        Uri uri = zip("../evil.bin", "x", "a//b.bin", "x", "./c.bin", "x", "\\WGame\\ok.bin", "ok",
                "settings.properties", "x", "CONTROLS_LAYOUT.json", "x", "rex_shader_cache/s", "x",
                "cache/c", "x", "Logs/run.txt", "x", "user/u", "x", "metadata/m", "x", "WGame/a.bin.orig", "x",
                "default.xex", "XEX2");
        GameFileImporter.ImportResult r = GameFileImporter.importFromZipUri(ctx, uri, dest, null, null);
        assertTrue(r.message, r.ok && r.hasDefaultXex);
        assertEquals(2, r.filesCopied);
        assertEquals("ok", Ui.read(new File(dest, "WGame/ok.bin")));
        // The escape would land beside dest, so that spot must stay empty.
        assertFalse(new File(dest.getParentFile(), "evil.bin").exists());
        // dest holds just default.xex and WGame, and WGame holds just ok.bin.
        assertEquals(2, dest.list().length);
        assertEquals(1, new File(dest, "WGame").list().length);

        // Picked files keep their bare names, so only the protected names are refused.
        Uri settings = Uri.fromFile(Ui.write(new File(tmp.newFolder(), "settings.properties"), "x"));
        Uri backup = Uri.fromFile(Ui.write(new File(tmp.newFolder(), "Xbox360TOC.txt.orig"), "x"));
        r = GameFileImporter.importSingleUris(ctx, java.util.List.of(settings, backup), dest, null, null);
        assertEquals(0, r.filesCopied);
        assertFalse(new File(dest, "settings.properties").exists());
    }

    @Test
    public void freshConfigDropsItsStaleBackupAndSameSizeFilesAreSkipped() throws Exception {
        File dest = tmp.newFolder("dest");
        // A fresh Coalesced_int.bin in the archive deletes this stale backup.
        File stale = Ui.write(new File(dest, "WGame/Localization/Xenon/Coalesced_int.bin.orig"), "stale");
        // The same size as the archive's "new" (3 bytes each), so that entry is skipped and the
        // old content stays.
        Ui.write(new File(dest, "WGame/a.bin"), "old");
        GameFileImporter.ImportResult r = GameFileImporter.importFromZipUri(ctx,
                zip("G/default.xex", "XEX2", "G/WGame/Localization/Xenon/Coalesced_int.bin", "new",
                        "G/WGame/a.bin", "new"), dest, null, null);
        assertTrue(r.message, r.ok);
        // Copied are default.xex and the config, with the G folder stripped because it holds
        // default.xex; a.bin is the one skipped.
        assertEquals(2, r.filesCopied);
        assertEquals(1, r.filesSkipped);
        assertFalse(stale.exists());
        assertEquals("old", Ui.read(new File(dest, "WGame/a.bin")));
    }

    @Test
    public void cancelStopsTheCopyAndLeavesNoTempFile() throws Exception {
        File dest = tmp.newFolder("dest");
        AtomicBoolean cancel = new AtomicBoolean();
        // Raises the cancel flag on the first progress report.
        GameFileImporter.ProgressCallback cancelOnFirstBytes = new GameFileImporter.ProgressCallback() {
            @Override public void onStatus(String message) {}
            @Override public void onProgress(String item, int done, int total, long doneBytes, long totalBytes) {
                cancel.set(true);
            }
        };
        // With 0 files copied afterwards, the cancel lands while this large first entry is still
        // being written.
        String big = "x".repeat(600_000);
        GameFileImporter.ImportResult r = GameFileImporter.importFromZipUri(ctx,
                zip("default.xex", big, "WGame/b.bin", "b"), dest, cancelOnFirstBytes, cancel);
        assertTrue(r.cancelled);
        assertFalse(r.ok);
        assertEquals("Import cancelled.", r.message);
        assertEquals(0, r.filesCopied);
        // dest is left empty, so no partial or temporary file remains.
        assertEquals(0, dest.list().length);
    }

    @Test
    public void reportsSourcesItCannotRead() throws Exception {
        File dest = tmp.newFolder("dest");
        // An archive with no entries fails with its own message.
        assertEquals("Archive contains no files.",
                GameFileImporter.importFromZipUri(ctx, zip(), dest, null, null).message);
        // A plain file Uri rather than a document tree Uri, which the folder import reports it
        // cannot read.
        GameFileImporter.ImportResult r = GameFileImporter.importFromTreeUri(ctx,
                Uri.fromFile(dest), dest, null, null);
        assertFalse(r.ok);
        assertTrue(r.message, r.message.startsWith("Cannot read folder"));
        // An empty pick list also fails, and none of these calls writes anything into dest.
        assertFalse(GameFileImporter.importSingleUris(ctx, java.util.List.of(), dest, null, null).ok);
        assertEquals(0, dest.list().length);
    }

    @Test
    public void formatsBytesInBinaryUnits() {
        // Units step by 1024: 1023 stays in bytes, 1536 / 1024 = 1.5 KB and 5 << 20 is exactly 5.0
        // MB. 5 << 29 is 2.5 GB, shown with two decimals at that unit.
        assertEquals("1023 B", GameFileImporter.formatBytes(1023));
        assertEquals("1.5 KB", GameFileImporter.formatBytes(1536));
        assertEquals("5.0 MB", GameFileImporter.formatBytes(5L << 20));
        assertEquals("2.50 GB", GameFileImporter.formatBytes(5L << 29));
    }
}
