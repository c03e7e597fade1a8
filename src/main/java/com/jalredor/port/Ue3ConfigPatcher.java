package com.jalredor.port;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Patch real launch-time UE3 settings used by Xenon builds to disable:
 * - image distortion
 * - motion blur
 * - depth of field
 *
 * Also allows tuning of:
 * - Bloom (on/off)
 * - HQ Bloom (enabled only when bloom is on and detail mode is high)
 * - Shadow quality (MaxShadowResolution: 256/384/512)
 * - Detail mode (1=Medium, 2=High)
 *
 * Target file:
 *   WGame/Localization/Xenon/Coalesced_int.bin
 */
public final class Ue3ConfigPatcher {

    private Ue3ConfigPatcher() {}


    /** Options representing the selected graphics settings for UE3 (Xbox 360). */
    public static final class GraphicsOptions {

        public boolean distortion;

        public boolean motionBlur;

        public boolean depthOfField;

        public boolean bloom;

        /** Original default ships with "512"; tuning maps to 256/384/512. */
        public int maxShadowResolution;

        /** Original default ships with "2"; tuning maps to 1=medium, 2=high. */
        public int detailMode;

        public GraphicsOptions() {
            this.distortion = false;
            this.motionBlur = false;
            this.depthOfField = false;
            this.bloom = true;
            this.maxShadowResolution = 256;
            this.detailMode = 1;
        }

        public GraphicsOptions(boolean distortion, boolean motionBlur, boolean depthOfField,
                               boolean bloom, int maxShadowResolution, int detailMode) {
            this.distortion = distortion;
            this.motionBlur = motionBlur;
            this.depthOfField = depthOfField;
            this.bloom = bloom;
            // Only this constructor and the property helpers clamp; the fields themselves stay
            // writable with any value.
            this.maxShadowResolution = clampShadowRes(maxShadowResolution);
            this.detailMode = clampDetailMode(detailMode);
        }

        /** True when this config matches the game's original shipped settings (all effects on, high quality). */
        public boolean isOriginalDefault() {
            // Matches the shipped values: every effect on, shadows at 512, detail mode 2.
            return distortion
                    && motionBlur
                    && depthOfField
                    && bloom
                    && maxShadowResolution == 512
                    && detailMode == 2;
        }
    }

    /** Build options from properties. */
    public static GraphicsOptions fromProperties(Properties p) {
        GraphicsOptions o = new GraphicsOptions();
        if (p == null) return o;

        o.distortion     = "true".equalsIgnoreCase(p.getProperty("ue3_distortion", "false"));
        o.motionBlur     = "true".equalsIgnoreCase(p.getProperty("ue3_motion_blur", "false"));
        o.depthOfField   = "true".equalsIgnoreCase(p.getProperty("ue3_depth_of_field", "false"));
        // Bloom stays on unless the value is exactly "false" (any case); the other three effects
        // need an explicit "true".
        o.bloom          = !"false".equalsIgnoreCase(p.getProperty("ue3_bloom", "true"));

        o.maxShadowResolution = clampShadowRes(parseInt(p.getProperty("ue3_shadow_res", "256"), 256));
        o.detailMode          = clampDetailMode(parseInt(p.getProperty("ue3_detail_mode", "1"), 1));
        return o;
    }

    /** Persist options into properties. */
    public static void writeToProperties(Properties p, GraphicsOptions o) {
        if (p == null || o == null) return;
        p.setProperty("ue3_distortion", o.distortion ? "true" : "false");
        p.setProperty("ue3_motion_blur", o.motionBlur ? "true" : "false");
        p.setProperty("ue3_depth_of_field", o.depthOfField ? "true" : "false");
        p.setProperty("ue3_bloom", o.bloom ? "true" : "false");
        // Values are clamped again on save, so stored properties always hold a supported value.
        p.setProperty("ue3_shadow_res", String.valueOf(clampShadowRes(o.maxShadowResolution)));
        p.setProperty("ue3_detail_mode", String.valueOf(clampDetailMode(o.detailMode)));
    }

    private static int clampShadowRes(int v) {
        // Snap to one of the three supported values.
        if (v >= 448) return 512;
        if (v >= 320) return 384;
        return 256;
    }

    private static int clampDetailMode(int v) {
        // Any value below 2, including 0 and negatives, becomes 1.
        return (v >= 2) ? 2 : 1;
    }

    private static int parseInt(String s, int def) {
        // Surrounding whitespace is ignored; unparsable or null input falls back to the default.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    private static void writeBEInt(ByteArrayOutputStream out, int v) {
        out.write((v >>> 24) & 0xFF);
        out.write((v >>> 16) & 0xFF);
        out.write((v >>> 8) & 0xFF);
        out.write(v & 0xFF);
    }

    private static void writeFStr(ByteArrayOutputStream out, FStr s) throws Exception {
        writeBEInt(out, s.rawLen);
        // A zero length writes only the length prefix, matching readFStr.
        if (s.rawBytes != null && s.rawBytes.length > 0) out.write(s.rawBytes);
    }


    public static final class PatchResult {
        public final boolean ok;
        public final int keysUpdated;
        public final int byteSize;
        public final String message;

        public PatchResult(boolean ok, int keysUpdated, int byteSize, String message) {
            this.ok = ok;
            this.keysUpdated = keysUpdated;
            this.byteSize = byteSize;
            this.message = message;
        }
    }

    /**
     * Apply the UE3 graphics config idempotently.
     *
     * Behaviour:
     * - Ensure a restorable pristine backup exists (Coalesced_int.bin.orig).
     * - Rewrite Coalesced_int.bin from the backup so the target always starts from a known-good baseline.
     * - Apply the requested tuning values.
     * - Update Xbox360TOC.txt entry size to match the patched bytes byte-count.
     */
    public static PatchResult apply(File dataDir, GraphicsOptions opts) {
        if (dataDir == null) return new PatchResult(false, 0, 0, "Missing dataDir");
        // A null opts applies the defaults: all three effects off, bloom on, shadows 256, detail
        // medium.
        if (opts == null) opts = new GraphicsOptions();

        File coalesced = new File(dataDir, "WGame/Localization/Xenon/Coalesced_int.bin");
        File coalescedOrig = new File(dataDir, "WGame/Localization/Xenon/Coalesced_int.bin.orig");
        File toc = new File(dataDir, "WGame/Xbox360TOC.txt");
        File tocOrig = new File(dataDir, "WGame/Xbox360TOC.txt.orig");

        // Returns before creating any backup, so nothing is written until the game file exists.
        if (!coalesced.exists()) {
            return new PatchResult(false, 0, 0, "Coalesced_int.bin not found yet");
        }

        try {
            // Create backups once (first patch).
            if (!coalescedOrig.exists()) {
                copyFile(coalesced, coalescedOrig);
            }
            // The TOC is optional; without it, only Coalesced_int.bin is patched.
            if (toc.exists() && !tocOrig.exists()) {
                copyFile(toc, tocOrig);
            }

            // Always patch from the pristine backup when available (idempotent).
            byte[] origBytes = readAllBytes(coalescedOrig.exists() ? coalescedOrig : coalesced);

            Reader r = new Reader(origBytes);
            int numEntries = r.readBEInt();
            // The capacity is clamped because a negative count from a damaged file would make
            // ArrayList throw.
            List<IniFileEntry> entries = new ArrayList<>(Math.max(0, numEntries));
            for (int i = 0; i < numEntries; i++) {
                IniFileEntry fe = new IniFileEntry();
                fe.name = r.readFStr();
                int numSections = r.readBEInt();
                for (int s = 0; s < numSections; s++) {
                    SectionEntry se = new SectionEntry();
                    se.name = r.readFStr();
                    int numPairs = r.readBEInt();
                    for (int j = 0; j < numPairs; j++) {
                        PairEntry pe = new PairEntry();
                        pe.key = r.readFStr();
                        pe.value = r.readFStr();
                        se.pairs.add(pe);
                    }
                    fe.sections.add(se);
                }
                entries.add(fe);
            }

            // The parse must consume the file exactly; any trailing bytes would otherwise be
            // silently dropped when the file is rewritten below.
            if (r.pos != origBytes.length) {
                // bail rather than risk writing a malformed file
                return new PatchResult(false, 0, 0, "Parse length mismatch (" + r.pos + " vs " + origBytes.length + ")");
            }

            // Clamped once so that UseHighQualityBloom and DetailMode see the same value; the
            // public fields can hold out-of-range numbers.
            int detailMode = clampDetailMode(opts.detailMode);

            // Apply updates to INI pairs (SystemSettings only), preserving everything else.
            int keysUpdated = 0;

			for (IniFileEntry fe : entries) {
				for (SectionEntry se : fe.sections) {
					// Section names match case-insensitively, keys case-sensitively; keys in other
					// sections are never touched.
					if (!"SystemSettings".equalsIgnoreCase(se.name.asciiString())) continue;
					for (PairEntry pe : se.pairs) {
						String k = pe.key.asciiString();

						String nv = null;

						// Real knobs: booleans (Xbox 360 keys use UE3 bool strings "True"/"False").
						// DropParticleDistortion is the inverse of Distortion.
						if ("Distortion".equals(k)) nv = opts.distortion ? "True" : "False";
						else if ("DropParticleDistortion".equals(k)) nv = opts.distortion ? "False" : "True";
						else if ("MotionBlur".equals(k)) nv = opts.motionBlur ? "True" : "False";
						else if ("DepthOfField".equals(k)) nv = opts.depthOfField ? "True" : "False";
						else if ("Bloom".equals(k)) nv = opts.bloom ? "True" : "False";
						// HQ Bloom is only enabled when Bloom is on and detail mode is high.
						else if ("UseHighQualityBloom".equals(k)) nv = (opts.bloom && (detailMode >= 2)) ? "True" : "False";

						// Tuning keys: numeric strings.
						else if ("MaxShadowResolution".equals(k)) nv = String.valueOf(clampShadowRes(opts.maxShadowResolution));
						else if ("DetailMode".equals(k)) nv = String.valueOf(detailMode);

						if (nv != null) {
							// Replacements always use ASCII framing, even where the original value
							// was UTF-16. The file size can therefore change (for example "512" to
							// "256" keeps 4 bytes, but "True" to "False" adds one), which is why
							// the TOC size is rewritten.
							pe.value = FStr.fromAscii(nv);
							// Counts every matched key, even when its value was already the same,
							// and counts duplicates across INI entries separately.
							keysUpdated++;
						}

					}
				}
			}

			// Re-serialize with identical framing rules (raw int32 length; UTF-16 when negative).
            ByteArrayOutputStream bos = new ByteArrayOutputStream(origBytes.length + 128);
            // Write order mirrors the parse loop exactly: count, then name, section count, section
            // name, pair count, key, value.
            writeBEInt(bos, entries.size());
            for (IniFileEntry fe : entries) {
                writeFStr(bos, fe.name);
                writeBEInt(bos, fe.sections.size());
                for (SectionEntry se : fe.sections) {
                    writeFStr(bos, se.name);
                    writeBEInt(bos, se.pairs.size());
                    for (PairEntry pe : se.pairs) {
                        writeFStr(bos, pe.key);
                        writeFStr(bos, pe.value);
                    }
                }
            }

            byte[] newBytes = bos.toByteArray();
            try (FileOutputStream fos = new FileOutputStream(coalesced, false)) {
                fos.write(newBytes);
            }

            // Update Xbox360TOC so the package size matches the patched bytes byte-count.
            if (toc.exists()) {
                // If the TOC write fails, Coalesced_int.bin has already been rewritten, and the
                // result still reports failure.
                byte[] tocBytes = readAllBytes(tocOrig.exists() ? tocOrig : toc);
                // ISO-8859-1 maps each byte to exactly one char and back, so bytes outside the
                // size column round-trip unchanged.
                String tocStr = new String(tocBytes, StandardCharsets.ISO_8859_1);
                String updated = updateTocSize(tocStr, newBytes.length);
                try (FileOutputStream fos = new FileOutputStream(toc, false)) {
                    fos.write(updated.getBytes(StandardCharsets.ISO_8859_1));
                }
            }

            return new PatchResult(true, keysUpdated, newBytes.length, "Patched " + keysUpdated + " UE3 settings (" + newBytes.length + " bytes)");
        } catch (Exception e) {
            // Any parse error (EOF or a bad length) or I/O error ends up here as a failed result.
            return new PatchResult(false, 0, 0, "UE3 patch failed: " + e.getMessage());
        }
    }

    // Xbox360TOC: replace the leading size column for Coalesced_int.bin lines.
    private static String updateTocSize(String tocText, int newSize) {
        StringBuilder out = new StringBuilder(tocText.length() + 16);
        int i = 0;
        while (i < tocText.length()) {
            int nl = tocText.indexOf('\n', i);
            // The newline stays attached to its line, so original line endings, including "\r\n",
            // are reproduced unchanged.
            int end = (nl == -1) ? tocText.length() : (nl + 1);
            String line = tocText.substring(i, end);
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.contains("coalesced_int.bin")) {
                // Only the first run of digits at the line start, followed by whitespace, is
                // replaced. For example, "  12345 WGame/.../Coalesced_int.bin" with size 12380
                // becomes "  12380 WGame/.../Coalesced_int.bin". A line with no leading number is
                // left as is, and every matching line gets the same size.
                line = line.replaceFirst("^(\\s*)\\d+(\\s+)", "$1" + newSize + "$2");
            }
            out.append(line);
            i = end;
        }
        return out.toString();
    }

    private static void copyFile(File src, File dst) throws Exception {
        byte[] buf = new byte[16 * 1024];
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst, false)) {
            int r;
            while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
        }
    }

    private static byte[] readAllBytes(File f) throws Exception {
        // Reads the whole file into one array; a short read returns only the bytes actually read.
        byte[] out = new byte[(int) f.length()];
        int off = 0;
        try (FileInputStream in = new FileInputStream(f)) {
            while (off < out.length) {
                int r = in.read(out, off, out.length - off);
                if (r < 0) break;
                off += r;
            }
        }
        if (off != out.length) {
            // truncate on short read
            byte[] t = new byte[off];
            System.arraycopy(out, 0, t, 0, off);
            return t;
        }
        return out;
    }

    //
    // Minimal FString codec for Coalesced_int.bin.
    // Length prefix is int32:
    //  - positive = ASCII length including NUL
    //  - negative = UTF-16 length in code units *including* the final 0x0000

    private static final class FStr {
        int rawLen;
        byte[] rawBytes; // ASCII bytes or UTF-16BE bytes (big-endian)

        FStr(int rawLen, byte[] rawBytes) {
            this.rawLen = rawLen;
            this.rawBytes = rawBytes;
        }

        String asciiString() {
            if (rawLen == 0 || rawBytes == null || rawBytes.length == 0) return "";
            if (rawLen > 0) {
                // Both branches drop the trailing terminator (one byte for ASCII, two for UTF-16)
                // before decoding.
                int n = Math.max(0, rawBytes.length - 1); // drop NUL
                return new String(rawBytes, 0, n, StandardCharsets.ISO_8859_1);
            } else {
                int n = Math.max(0, rawBytes.length - 2); // drop UTF-16 NUL
                return new String(rawBytes, 0, n, StandardCharsets.UTF_16BE);
            }
        }

        /**
         * For example, "True" becomes rawLen 5 with bytes T r u e 0. Non-ASCII characters are
         * encoded as '?'.
         */
        static FStr fromAscii(String s) {
            byte[] b = s.getBytes(StandardCharsets.US_ASCII);
            byte[] with0 = new byte[b.length + 1];
            System.arraycopy(b, 0, with0, 0, b.length);
            // with0 already ends with NUL
            return new FStr(with0.length, with0);
        }
    }

    private static final class PairEntry {
        FStr key;
        FStr value;
    }

    private static final class SectionEntry {
        FStr name;
        final List<PairEntry> pairs = new ArrayList<>();
    }

    private static final class IniFileEntry {
        FStr name;
        final List<SectionEntry> sections = new ArrayList<>();
    }

    private static final class Reader {
        final byte[] data;
        int pos = 0;

        Reader(byte[] d) { data = d; }

        int readBEInt() throws Exception {
            if (pos + 4 > data.length) throw new IllegalStateException("Unexpected EOF reading int32");
            int v = ((data[pos] & 0xFF) << 24)
                    | ((data[pos + 1] & 0xFF) << 16)
                    | ((data[pos + 2] & 0xFF) << 8)
                    | (data[pos + 3] & 0xFF);
            pos += 4;
            return v;
        }

        FStr readFStr() throws Exception {
            int rawLen = readBEInt();
            if (rawLen == 0) return new FStr(0, new byte[0]);
            int bytesLen;
            if (rawLen > 0) bytesLen = rawLen;
            else bytesLen = (-rawLen) * 2;
            // Rejects lengths that overflow or run past the end of the data.
            if (bytesLen < 0 || pos + bytesLen > data.length) throw new IllegalStateException("Invalid FString length: " + rawLen);
            byte[] b = new byte[bytesLen];
            System.arraycopy(data, pos, b, 0, bytesLen);
            pos += bytesLen;
            return new FStr(rawLen, b);
        }
    }

}
