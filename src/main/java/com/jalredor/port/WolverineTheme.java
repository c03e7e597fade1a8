package com.jalredor.port;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * JalreDor Wolverine palette, dimension helpers, and XeniOS
 * shader-cache provisioning — shared by every screen.
 *
 * The palette pairs adamantium (near-silver metal) with crimson accents and
 * amber / emerald status colors, all against a near-black base.
 *
 * Also: drawable factories (outlined cards, buttons, pills), a claw-slash
 * accent painter, and the XeniOS shader-cache seeder.
 */
public final class WolverineTheme {
  public static final int BG_OBSIDIAN = Color.parseColor("#080A0F");
  // The "surface" colors sit ABOVE BG_OBSIDIAN, giving cards and list rows
  // actual stepped elevation instead of the flat charcoal feel.
  public static final int SURFACE_DARK = Color.parseColor("#11151E");
  public static final int SURFACE_CARD = Color.parseColor("#161B26");
  public static final int SURFACE_ELEVATED = Color.parseColor("#1F2737");
  // STEEL_BORDER is the default hairline used everywhere we'd otherwise draw a
  // neutral gray border.
  public static final int STEEL_BORDER = Color.parseColor("#334155");

  public static final int ADAMANTIUM = Color.parseColor("#D8E0EB");
  public static final int ADAMANTIUM_DIM = Color.parseColor("#8B9BB4");

  public static final int CRIMSON = Color.parseColor("#DC2626");
  public static final int CRIMSON_BRIGHT = Color.parseColor("#EF4444");
  public static final int CRIMSON_DARK = Color.parseColor("#7F1D1D");

  public static final int AMBER_CLAW = Color.parseColor("#F59E0B");
  public static final int EMERALD_READY = Color.parseColor("#10B981");

  public static final int TEXT_PRIMARY = Color.parseColor("#F8FAFC");
  public static final int TEXT_MUTED = Color.parseColor("#94A3B8");

  private WolverineTheme() {}

  public static int dp(Context context, float value) {
    // This rounds to whole pixels; density 2.625 times 12 is 31.5, which becomes 32. Use dpf where
    // a fraction matters, such as corner radii.
    return Math.round(context.getResources().getDisplayMetrics().density * value);
  }

  public static float dpf(Context context, float value) {
    return context.getResources().getDisplayMetrics().density * value;
  }

  public static GradientDrawable makeCardDrawable(
      Context context, int fillTop, int fillBottom, int strokeColor, float radiusDp) {
    GradientDrawable drawable =
        new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, new int[] {fillTop, fillBottom});
    drawable.setCornerRadius(dpf(context, radiusDp));
    // Math.max keeps the stroke at least 1 px when the dp value rounds to 0 on very low densities.
    drawable.setStroke(Math.max(1, dp(context, 1.2f)), strokeColor);
    return drawable;
  }

  public static GradientDrawable makePrimaryButtonDrawable(Context context) {
    GradientDrawable drawable =
        new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {Color.parseColor("#E11D48"), CRIMSON, CRIMSON_DARK});
    drawable.setCornerRadius(dpf(context, 12));
    drawable.setStroke(Math.max(1, dp(context, 1.5f)), ADAMANTIUM);
    return drawable;
  }

  public static GradientDrawable makeSecondaryButtonDrawable(Context context, int strokeColor) {
    GradientDrawable drawable =
        new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {Color.parseColor("#232B3B"), Color.parseColor("#141923")});
    drawable.setCornerRadius(dpf(context, 10));
    drawable.setStroke(Math.max(1, dp(context, 1.2f)), strokeColor);
    return drawable;
  }

  public static GradientDrawable makePillDrawable(Context context, int fillColor, int strokeColor) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fillColor);
    drawable.setCornerRadius(dpf(context, 20));
    drawable.setStroke(Math.max(1, dp(context, 1f)), strokeColor);
    return drawable;
  }

  /** Three adamantium claw slashes with a crimson glow, centered on (centerX, centerY). */
  public static void drawClawSlashes(
      Canvas canvas, float centerX, float centerY, float slashHeight, int alpha, float angleDegrees) {
    // Nothing is drawn for a non-positive alpha or for slashes 2 canvas units tall or less.
    if (alpha <= 0 || slashHeight <= 2f) return;
    // The translate and rotate are undone by the matching restore, so the caller's matrix is
    // unchanged and every coordinate below is relative to the center.
    canvas.save();
    canvas.translate(centerX, centerY);
    canvas.rotate(angleDegrees);

    Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    glow.setStyle(Paint.Style.FILL);
    // The glow uses CRIMSON's RGB at 42% of the given alpha; alpha 255 gives a glow alpha of 107.
    glow.setColor(Color.argb(Math.round(alpha * 0.42f), 220, 38, 38));

    Paint blade = new Paint(Paint.ANTI_ALIAS_FLAG);
    blade.setStyle(Paint.Style.FILL);
    blade.setShader(
        new LinearGradient(
            0f,
            -slashHeight * 0.55f,
            0f,
            slashHeight * 0.55f,
            new int[] {
              Color.argb(Math.round(alpha * 0.85f), 255, 255, 255),
              Color.argb(alpha, 214, 224, 238),
              Color.argb(Math.round(alpha * 0.65f), 120, 134, 158)
            },
            new float[] {0.0f, 0.48f, 1.0f},
            Shader.TileMode.CLAMP));

    // For slashHeight 100, the claws sit at x -24, 0 and 24. The middle one spans y -56 to 56 with
    // thickness 4.8, and the outer ones span -47 to 47 with thickness 4.
    float clawGap = slashHeight * 0.24f;
    for (int i = -1; i <= 1; i++) {
      float x = i * clawGap;
      float tipY = -slashHeight * (i == 0 ? 0.56f : 0.47f);
      float baseY = slashHeight * (i == 0 ? 0.56f : 0.47f);
      float thickness = slashHeight * (i == 0 ? 0.048f : 0.04f);
      // Glow outline is slightly longer than the blade it surrounds.
      Path slash = new Path();
      // The glow path reaches 7% past the tip, 5% past the base and bulges 1.8 times the
      // thickness, so it shows around the blade drawn next.
      slash.moveTo(x, tipY * 1.07f);
      slash.quadTo(x + thickness * 1.8f, tipY * 0.1f, x + thickness * 0.9f, baseY * 1.05f);
      slash.lineTo(x - thickness * 0.9f, baseY * 1.05f);
      slash.quadTo(x - thickness * 1.8f, tipY * 0.1f, x, tipY * 1.07f);
      slash.close();
      canvas.drawPath(slash, glow);

      Path bright = new Path();
      bright.moveTo(x, tipY);
      bright.quadTo(x + thickness, tipY * 0.08f, x + thickness * 0.42f, baseY);
      bright.lineTo(x - thickness * 0.42f, baseY);
      bright.quadTo(x - thickness, tipY * 0.08f, x, tipY);
      bright.close();
      canvas.drawPath(bright, blade);
    }
    canvas.restore();
  }

  // ----------------------------------------------------------------------
  // XeniOS shader cache provisioning
  // ----------------------------------------------------------------------
  //
  // A shader cache bundled in the app assets (assets/shader_cache/) is copied
  // to disk so the emulator can load it instead of compiling every shader
  // on first use:
  //
  //   <filesDir>/rex_shader_cache/shaders/
  //   ├── shareable/
  //   │   ├── 41560816.xsh
  //   │   └── 41560816.fbo.vk.xpso
  //   └── 41560816.vkcache         (VK pipeline cache, optional)

  /** Simple stats about the local shader cache, returned to the UI layer. */
  public static class CacheStats {
    /**
     * A count stays 0 when its file is missing, unreadable or too short.
     */
    public int shaderCount;
    public int pipelineCount;
    public long vkCacheBytes;
  }

  /** Root directory XeniOS scans for shader caches. */
  public static File getShaderRoot(File filesDir) {
    return new File(filesDir, "rex_shader_cache/shaders");
  }

  /** Subdirectory holding the "shareable" shader cache files. */
  public static File getShareableShaderDir(File filesDir) {
    return new File(getShaderRoot(filesDir), "shareable");
  }

  /** Copy the shader cache files bundled as assets into
   *  <filesDir>/rex_shader_cache/shaders/shareable/ so the emulator picks
   *  them up.
   *
   *  Safe to call every launch — files already on disk that are at least as
   *  large as the bundled ones are left alone.
   */
  public static void seedShaderCacheIfNeeded(Context context, File filesDir) {
    // A null context or filesDir makes this a no-op.
    if (context == null || filesDir == null) return;
    File dir = getShareableShaderDir(filesDir);
    if (!dir.exists()) dir.mkdirs();

    String[] bundled = {
      "41560816.xsh",
      "41560816.fbo.vk.xpso",
    };
    AssetManager am = context.getAssets();
    for (String name : bundled) {
      File dst = new File(dir, name);
      // Skip if we already have a file of the same/greater size so we don't
      // clobber a cache the emulator has written itself.
      byte[] payload;
      // The whole asset is read first so its length can be compared with the file on disk.
      try (InputStream in = am.open("shader_cache/" + name)) {
        payload = readAll(in);
      } catch (Exception ignored) {
        continue; // asset not bundled for this title
      }
      // An empty asset is never written, so it can never replace an existing file.
      if (payload.length == 0) continue;
      // Only size is compared; an on-disk file of equal or greater length is kept whatever its
      // content.
      if (dst.exists() && dst.length() >= payload.length) continue;
      // Write atomically: tmp file + rename so a crash mid-write doesn't
      // leave a half-written cache behind.
      File tmp = new File(dir, name + ".tmp");
      try (FileOutputStream out = new FileOutputStream(tmp)) {
        out.write(payload);
      } catch (Exception ignored) {
        continue;
      }
      // When the rename fails, dst is written in place, so that write is not covered by the
      // tmp-and-rename step.
      if (!tmp.renameTo(dst)) {
        // Rename failed; fall back to a direct write.
        try (FileOutputStream out = new FileOutputStream(dst)) {
          out.write(payload);
        } catch (Exception ignored) {
          continue;
        }
        tmp.delete();
      }
    }
  }

  /** Returns stats about the installed shader cache for the About / debug UI. */
  public static CacheStats readShaderCacheStats(Context context, File filesDir) {
    CacheStats stats = new CacheStats();
    File dir = getShareableShaderDir(filesDir);
    File xsh = new File(dir, "41560816.xsh");
    File xpso = new File(dir, "41560816.fbo.vk.xpso");
    File vkcache = new File(getShaderRoot(filesDir), "41560816.vkcache");

    // The file on disk takes precedence. The bundled asset is counted only when nothing has been
    // seeded yet.
    if (xsh.exists()) {
      try (FileInputStream in = new FileInputStream(xsh)) {
        stats.shaderCount = countXshShaders(in);
      } catch (Exception ignored) {
      }
    } else if (context != null) {
      try (InputStream in = context.getAssets().open("shader_cache/41560816.xsh")) {
        stats.shaderCount = countXshShaders(in);
      } catch (Exception ignored) {
      }
    }

    if (xpso.exists()) {
      long bytes = xpso.length();
      // .xpso layout: 12-byte header, then fixed 68-byte pipeline slots.
      // Derive the count from the file size instead of re-parsing.
      if (bytes > 12) {
        // A 216-byte file holds 12 + 3 × 68 bytes and gives 3. A trailing partial slot is dropped
        // by the integer division, and files of 12 bytes or fewer leave the count at 0.
        stats.pipelineCount = (int) ((bytes - 12) / 68);
      }
    } else if (context != null) {
      try (InputStream in = context.getAssets().open("shader_cache/41560816.fbo.vk.xpso")) {
        byte[] data = readAll(in);
        if (data.length > 12) {
          stats.pipelineCount = (data.length - 12) / 68;
        }
      } catch (Exception ignored) {
      }
    }

    // The VK cache size comes only from disk and is never taken from assets.
    if (vkcache.exists()) stats.vkCacheBytes = vkcache.length();
    return stats;
  }

  /** Walk a XeniOS .xsh stream and count its shader records. */
  private static int countXshShaders(InputStream in) {
    int count = 0;
    try {
      DataInputStream dis = new DataInputStream(in);
      // 8-byte file header, then per-shader records: a 12-byte record header
      // followed by the ucode words. Records are only read past to count them.
      byte[] sig = new byte[8];
      // A stream shorter than the 8-byte header throws here and is caught below, giving 0.
      dis.readFully(sig);
      byte[] hdr = new byte[12];
      byte[] ucode = new byte[8192];
      while (true) {
        try {
          // A clean end of stream and a partial trailing header both end the walk with the count
          // so far.
          dis.readFully(hdr);
        } catch (EOFException e) {
          break;
        }
        // Third little-endian word holds the ucode dword count (low 31 bits).
        int hdrWord2 = (hdr[8] & 0xff) | ((hdr[9] & 0xff) << 8) | ((hdr[10] & 0xff) << 16) | ((hdr[11] & 0xff) << 24);
        // Masking the top bit keeps the dword count non-negative.
        int ucodeWords = hdrWord2 & 0x7fffffff;
        // The multiply is done in long so that 4 × 0x7fffffff cannot overflow int.
        long skip = ucodeWords * 4L;
        while (skip > 0) {
          // Read rather than skip: a file stream's skip may run past the end and report success.
          int n = dis.read(ucode, 0, (int) Math.min(ucode.length, skip));
          // The stream ended inside the ucode, so the truncated record is not counted.
          if (n < 0) return count;
          skip -= n;
        }
        count++;
      }
    } catch (Exception ignored) {
    }
    // Any other read error returns the records counted before it.
    return count;
  }

  private static byte[] readAll(InputStream in) throws Exception {
    byte[] buf = new byte[16384];
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int n;
    while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
    return baos.toByteArray();
  }
}
