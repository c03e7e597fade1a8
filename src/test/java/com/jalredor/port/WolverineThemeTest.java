/*
 * Tests how WolverineTheme counts a shader cache on disk and seeds it from app assets. Synthetic
 * files are written into the shareable shader directory and the shader root, and
 * readShaderCacheStats then reports shader records, pipeline slots and cache bytes.
 * seedShaderCacheIfNeeded copies bundled files but leaves a larger existing one in place.
 */
package com.jalredor.port;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

/** The shader cache rules behind job 9. */
@RunWith(RobolectricTestRunner.class)
public class WolverineThemeTest {
    /**
     * Gives each test an empty directory, so files from one test never reach another's counts.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a shader blob of 8 zero bytes followed by one record per argument, each a 12-byte
     * header and words*4 zero bytes; xsh(3, 0, 5) is 8 + 24 + 12 + 32 = 76 bytes.
     */
    private static byte[] xsh(int... wordCounts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.writeBytes(new byte[8]);
        for (int words : wordCounts) {
            byte[] hdr = new byte[12];
            hdr[8] = (byte) words;
            hdr[11] = (byte) 0x80; // the top bit is not part of the count
            out.writeBytes(hdr);
            out.writeBytes(new byte[words * 4]);
        }
        return out.toByteArray();
    }

    private WolverineTheme.CacheStats stats(File dir) {
        return WolverineTheme.readShaderCacheStats(RuntimeEnvironment.getApplication(), dir);
    }

    @Test
    public void countsRecordsAndSlotsAndIgnoresShortFiles() throws Exception {
        File dir = tmp.getRoot();
        File shareable = WolverineTheme.getShareableShaderDir(dir);
        byte[] full = xsh(3, 0, 5);
        // Dropping the last byte cuts the third record short, so only 2 records count.
        byte[] truncated = java.util.Arrays.copyOf(full, full.length - 1);
        Ui.write(new File(shareable, "41560816.xsh"), truncated);
        // A 12-byte header, two 68-byte slots and 67 spare bytes count as 2 pipelines, with the
        // partial slot ignored.
        Ui.write(new File(shareable, "41560816.fbo.vk.xpso"), new byte[12 + 2 * 68 + 67]);
        WolverineTheme.CacheStats s = stats(dir);
        assertEquals(2, s.shaderCount);
        assertEquals(2, s.pipelineCount);
        assertEquals(0, s.vkCacheBytes);

        // A 7-byte file is shorter than the 8-byte lead, and a 12-byte pipeline file holds no
        // slot.
        Ui.write(new File(shareable, "41560816.xsh"), new byte[7]);
        Ui.write(new File(shareable, "41560816.fbo.vk.xpso"), new byte[12]);
        // The vkcache file lives in the shader root, not the shareable directory, and counts by
        // byte size.
        Ui.write(new File(WolverineTheme.getShaderRoot(dir), "41560816.vkcache"), new byte[5]);
        s = stats(dir);
        assertEquals(0, s.shaderCount);
        assertEquals(0, s.pipelineCount);
        assertEquals(5, s.vkCacheBytes);
    }

    @Test
    public void seedsBundledCacheWithoutShrinkingALargerFile() throws Exception {
        // An app build that bundles a shader cache: its assets come from an apk of its own.
        File apk = tmp.newFile("bundle.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            Ui.stored(out, "assets/shader_cache/41560816.xsh", xsh(1, 1));
            Ui.stored(out, "assets/shader_cache/41560816.fbo.vk.xpso", new byte[12 + 68]);
        }
        // Reflection reaches the constructor and addAssetPath so the assets come from the test
        // apk.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        Context bundled = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public AssetManager getAssets() { return assets; }
        };
        File dir = tmp.newFolder("data");
        File shareable = WolverineTheme.getShareableShaderDir(dir);
        // Before any file is written, stats taken with the bundled context already see both
        // bundled records.
        assertEquals(2, WolverineTheme.readShaderCacheStats(bundled, dir).shaderCount);

        byte[] larger = xsh(1, 1, 1);
        Ui.write(new File(shareable, "41560816.xsh"), larger);
        // The 3-record file is larger than the bundled 2-record one, so it stays, while the
        // pipeline file takes the bundled 80 bytes.
        WolverineTheme.seedShaderCacheIfNeeded(bundled, dir);
        assertEquals(larger.length, new File(shareable, "41560816.xsh").length());
        assertEquals(12 + 68, new File(shareable, "41560816.fbo.vk.xpso").length());
        assertEquals(3, stats(dir).shaderCount);
        assertEquals(1, stats(dir).pipelineCount);
    }
}
