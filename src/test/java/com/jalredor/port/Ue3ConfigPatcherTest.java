/*
 * Tests Ue3ConfigPatcher against Coalesced_int.bin fixtures built by Ui. install lays out the
 * config, and optionally an Xbox360TOC.txt listing, under a temporary game folder; apply runs the
 * patcher, asserts success and reads back every Section.Key pair. The tests cover which keys are
 * written, how options depend on each other and are clamped, the .orig backups and TOC size
 * rewrite, refusal of damaged input, and the settings-properties round trip.
 */
package com.jalredor.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

public class Ue3ConfigPatcherTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private File cfg;

    /**
     * toc may be null, which leaves the game folder without a TOC file.
     */
    private void install(byte[] config, String toc) throws Exception {
        dir = tmp.getRoot();
        cfg = Ui.write(new File(dir, "WGame/Localization/Xenon/Coalesced_int.bin"), config);
        if (toc != null) Ui.write(new File(dir, "WGame/Xbox360TOC.txt"), toc);
    }

    private Map<String, String> apply(Ue3ConfigPatcher.GraphicsOptions o) throws Exception {
        // Ui.pairs also asserts that the patched file parses to its last byte.
        assertTrue(Ue3ConfigPatcher.apply(dir, o).ok);
        return Ui.pairs(cfg);
    }

    @Test
    public void patchesOnlySystemSettingsKeys() throws Exception {
        install(Ui.gameConfig(), null);
        Ue3ConfigPatcher.PatchResult r = Ue3ConfigPatcher.apply(dir,
                new Ue3ConfigPatcher.GraphicsOptions(false, false, false, true, 256, 1));
        assertTrue(r.message, r.ok);
        // Eight keys are counted as updated; Fullscreen keeps its value, and the Engine.Other
        // section keeps MotionBlur and DetailMode even though they share names with SystemSettings
        // keys.
        assertEquals(8, r.keysUpdated);
        assertEquals(cfg.length(), r.byteSize);
        Map<String, String> p = Ui.pairs(cfg);
        assertEquals("False", p.get("SystemSettings.Distortion"));
        // DropParticleDistortion is expected to be the opposite of Distortion.
        assertEquals("True", p.get("SystemSettings.DropParticleDistortion"));
        assertEquals("False", p.get("SystemSettings.MotionBlur"));
        assertEquals("False", p.get("SystemSettings.DepthOfField"));
        assertEquals("True", p.get("SystemSettings.Bloom"));
        // High-quality bloom is off here because detail mode 1 is below 2, even though bloom is
        // on.
        assertEquals("False", p.get("SystemSettings.UseHighQualityBloom"));
        assertEquals("256", p.get("SystemSettings.MaxShadowResolution"));
        assertEquals("1", p.get("SystemSettings.DetailMode"));
        assertEquals("True", p.get("SystemSettings.Fullscreen"));
        assertEquals("True", p.get("Engine.Other.MotionBlur"));
        assertEquals("2", p.get("Engine.Other.DetailMode"));
    }

    @Test
    public void highQualityBloomNeedsBloomAndHighDetail() throws Exception {
        install(Ui.gameConfig(), null);
        assertEquals("True", apply(new Ue3ConfigPatcher.GraphicsOptions(true, true, true, true, 512, 2))
                .get("SystemSettings.UseHighQualityBloom"));
        // With bloom off, high-quality bloom is expected off too, even at detail mode 2.
        Map<String, String> noBloom = apply(new Ue3ConfigPatcher.GraphicsOptions(false, false, false, false, 512, 2));
        assertEquals("False", noBloom.get("SystemSettings.Bloom"));
        assertEquals("False", noBloom.get("SystemSettings.UseHighQualityBloom"));
        // Out-of-range field values are clamped the same way for every key that uses them.
        Ue3ConfigPatcher.GraphicsOptions wild = new Ue3ConfigPatcher.GraphicsOptions();
        // Detail 7 is expected as 2 and shadow resolution 400 as 384; high-quality bloom sees the
        // clamped detail 2, so it turns on alongside the bloom the default options already enable.
        wild.detailMode = 7;
        wild.maxShadowResolution = 400;
        Map<String, String> p = apply(wild);
        assertEquals("2", p.get("SystemSettings.DetailMode"));
        assertEquals("True", p.get("SystemSettings.UseHighQualityBloom"));
        assertEquals("384", p.get("SystemSettings.MaxShadowResolution"));
    }

    @Test
    public void patchesFromThePristineBackupAndRewritesTheTocSize() throws Exception {
        byte[] original = Ui.gameConfig();
        // The TOC starts out listing the config at its original length.
        install(original, Ui.toc(original.length));
        apply(new Ue3ConfigPatcher.GraphicsOptions(false, false, false, true, 256, 1));
        // The first run is expected to save the untouched config as .orig.
        File orig = new File(dir, "WGame/Localization/Xenon/Coalesced_int.bin.orig");
        assertArrayEquals(original, Files.readAllBytes(orig.toPath()));
        // After a second run the backup is still byte-equal to the original, and the values follow
        // the second options alone.
        Map<String, String> second = apply(new Ue3ConfigPatcher.GraphicsOptions(true, true, true, true, 512, 2));
        assertArrayEquals(original, Files.readAllBytes(orig.toPath()));
        assertEquals("True", second.get("SystemSettings.Distortion"));
        assertEquals("False", second.get("SystemSettings.DropParticleDistortion"));
        assertEquals("512", second.get("SystemSettings.MaxShadowResolution"));
        // The TOC line for Coalesced_int.bin must carry the patched file's length, and the
        // original TOC is kept as Xbox360TOC.txt.orig.
        assertEquals(Ui.toc((int) cfg.length()), Ui.read(new File(dir, "WGame/Xbox360TOC.txt")));
        assertEquals(Ui.toc(original.length), Ui.read(new File(dir, "WGame/Xbox360TOC.txt.orig")));
    }

    @Test
    public void refusesDamagedOrMissingFilesWithoutWritingThem() throws Exception {
        dir = tmp.getRoot();
        // With no game files and null options the patch fails and leaves no backup behind.
        assertFalse(Ue3ConfigPatcher.apply(dir, null).ok);
        assertFalse(new File(dir, "WGame/Localization/Xenon/Coalesced_int.bin.orig").exists());

        byte[] good = Ui.gameConfig();
        // Two damaged copies: the fixture cut short by three bytes, and the fixture with one extra
        // zero byte after its end. Each must fail and leave the config and the TOC exactly as
        // installed.
        for (byte[] bad : new byte[][]{Arrays.copyOf(good, good.length - 3), Arrays.copyOf(good, good.length + 1)}) {
            // A fresh folder for each case, so no backup from the previous case is present.
            tmp.delete();
            tmp.create();
            install(bad, Ui.toc(bad.length));
            assertFalse(Ue3ConfigPatcher.apply(dir, new Ue3ConfigPatcher.GraphicsOptions()).ok);
            assertArrayEquals(bad, Files.readAllBytes(cfg.toPath()));
            assertEquals(Ui.toc(bad.length), Ui.read(new File(dir, "WGame/Xbox360TOC.txt")));
        }
    }

    @Test
    public void propertiesRoundTripWithDefaultsAndClamping() {
        // Empty properties give the defaults: bloom on, distortion, motion blur and depth of field
        // off, shadow resolution 256, detail mode 1.
        Ue3ConfigPatcher.GraphicsOptions d = Ue3ConfigPatcher.fromProperties(new Properties());
        assertTrue(d.bloom);
        assertFalse(d.distortion || d.motionBlur || d.depthOfField);
        assertEquals(256, d.maxShadowResolution);
        assertEquals(1, d.detailMode);

        Properties p = new Properties();
        // Booleans are expected to parse regardless of case and numbers after trimming; the
        // unparsable detail mode falls back to 1, and 320 comes back as 384.
        p.setProperty("ue3_bloom", "FALSE");
        p.setProperty("ue3_distortion", "True");
        p.setProperty("ue3_shadow_res", " 320 ");
        p.setProperty("ue3_detail_mode", "x");
        Ue3ConfigPatcher.GraphicsOptions o = Ue3ConfigPatcher.fromProperties(p);
        assertFalse(o.bloom);
        assertTrue(o.distortion);
        assertEquals(384, o.maxShadowResolution);
        assertEquals(1, o.detailMode);

        // Writing clamps too: 448 is written as 512 and detail mode 0 as 1, and booleans are
        // written in lower case.
        o.maxShadowResolution = 448;
        o.detailMode = 0;
        Properties out = new Properties();
        Ue3ConfigPatcher.writeToProperties(out, o);
        assertEquals("512", out.getProperty("ue3_shadow_res"));
        assertEquals("1", out.getProperty("ue3_detail_mode"));
        assertEquals("false", out.getProperty("ue3_bloom"));
        assertEquals("true", out.getProperty("ue3_distortion"));
    }
}
