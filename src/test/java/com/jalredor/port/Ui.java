/*
 * Shared helpers for the Robolectric tests. View lookup walks a view tree depth first; the looper
 * helpers run or advance the main looper; the dialog helpers read the latest AlertDialog through
 * its shadow; the file helpers write and read fixtures. The Coalesced_int.bin writer and reader
 * share one big-endian layout, so pairs reads back both what coalesced builds and what the patcher
 * writes. field and control reach private state by reflection, and attachSurfaces stands in for
 * the system's surface callbacks.
 */
package com.jalredor.port;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helpers: view lookup, the main looper, dialogs, files and Coalesced_int.bin fixtures. */
final class Ui {
    private Ui() {}

    /**
     * The app's external files folder under Robolectric; settings reads settings.properties from
     * here.
     */
    static File dataDir() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    /**
     * Includes root itself when it matches, in depth-first order with each parent before its
     * children.
     */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, out);
        }
    }

    /**
     * The first match in that depth-first order; an AssertionError when there is none.
     */
    static <T extends View> T first(View root, Class<T> type) {
        List<T> found = all(root, type);
        if (found.isEmpty()) throw new AssertionError("no " + type.getSimpleName());
        return found.get(0);
    }

    /** The TextView (Button, CheckBox ...) whose text is exactly {@code text}. */
    static TextView text(View root, String text) {
        // contentEquals compares characters, so styled text matches as well as plain strings.
        for (TextView tv : all(root, TextView.class)) if (text.contentEquals(tv.getText())) return tv;
        throw new AssertionError("no view with text " + text);
    }

    static TextView startingWith(View root, String prefix) {
        for (TextView tv : all(root, TextView.class)) if (tv.getText().toString().startsWith(prefix)) return tv;
        throw new AssertionError("no view with text starting " + prefix);
    }

    /**
     * Idles after the click so that work the click posts runs before the test checks results.
     */
    static void click(View root, String text) {
        text(root, text).performClick();
        idle();
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper clock forward by ms, running each delayed message that falls due within it;
     * the touch tests reach timed releases this way.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until a background job's result shows a dialog with that title. */
    static AlertDialog awaitDialog(String title) throws InterruptedException {
        // Up to 500 rounds of idle plus a 10 ms sleep, about five seconds, because the background
        // job posts its result at an unknown moment and only idling the looper delivers it.
        for (int i = 0; i < 500; i++) {
            idle();
            AlertDialog d = dialog();
            if (d != null && d.isShowing() && title.equals(title(d))) return d;
            Thread.sleep(10);
        }
        // The failure message names the latest dialog's title and message, showing what appeared
        // instead.
        AlertDialog last = dialog();
        throw new AssertionError("no dialog " + title + ", last: " + (last == null ? null
                : title(last) + ": " + shadowOf(last).getMessage()));
    }

    static AlertDialog dialog() {
        // The latest dialog of any kind; the cast expects it to be an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title(AlertDialog d) {
        CharSequence t = shadowOf(d).getTitle();
        return t == null ? null : t.toString();
    }

    static View view(AlertDialog d) {
        return d.getWindow().getDecorView();
    }

    /** Plays the system's part: a SurfaceView's holder callbacks once it has a surface. */
    static void attachSurfaces(View v) {
        for (SurfaceView sv : all(v, SurfaceView.class)) {
            // Robolectric's SurfaceView uses a fake holder; each registered callback gets
            // surfaceCreated, then surfaceChanged with a fixed 960 by 540 RGBA_8888 size, the
            // order the system uses.
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(sv).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
                cb.surfaceCreated(holder);
                cb.surfaceChanged(holder, PixelFormat.RGBA_8888, 960, 540);
            }
        }
    }

    /** A private field of the app's own code, where a test reads state that no screen shows. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** The overlay's control with that id, or null. */
    static TouchControllerView.Control control(TouchControllerView view, String id) throws Exception {
        // Linear search by id; the first match wins.
        List<TouchControllerView.Control> controls = field(view, "controls");
        for (TouchControllerView.Control c : controls) if (c.id.equals(id)) return c;
        return null;
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, with one pointer at (x, y) in the
        // view's coordinates and no meta state; the event is recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static Properties settings() throws Exception {
        Properties p = new Properties();
        // Throws FileNotFoundException when the app has not yet written its settings file.
        try (FileInputStream in = new FileInputStream(new File(dataDir(), "settings.properties"))) {
            p.load(in);
        }
        return p;
    }

    static File write(File f, byte[] data) throws Exception {
        // Creates missing parent folders and overwrites any existing file.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    static File write(File f, String text) throws Exception {
        return write(f, text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File f) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the TOC compares exactly, CRLF included.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
    }

    /** A stored entry carries its size in its header, as archivers write it. */
    static void stored(ZipOutputStream out, String name, Object content) throws Exception {
        // content must be either a byte array or a String.
        byte[] data = content instanceof byte[] ? (byte[]) content
                : ((String) content).getBytes(StandardCharsets.UTF_8);
        ZipEntry e = new ZipEntry(name);
        // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
        // rejects it.
        e.setMethod(ZipEntry.STORED);
        e.setSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        e.setCrc(crc.getValue());
        out.putNextEntry(e);
        out.write(data);
        out.closeEntry();
    }

    // ── Coalesced_int.bin: int32 counts, strings with an int32 length (ASCII with NUL, or
    // negative for UTF-16BE), all big-endian. ──

    /**
     * One ini file holding the given sections; each is {name, key, value, key, value ...}. A value
     * written as "~text" is stored as UTF-16.
     */
    static byte[] coalesced(String[]... sections) {
        // Layout: the file count (always 1 here), the ini path, the section count, then for each
        // section its name, its pair count and the alternating keys and values.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putInt(out, 1);
        putStr(out, "..\\WGame\\Config\\XeEngine.ini");
        putInt(out, sections.length);
        for (String[] s : sections) {
            putStr(out, s[0]);
            // A section array of five items, name plus two key-value pairs, gives (5 - 1) / 2 = 2.
            putInt(out, (s.length - 1) / 2);
            for (int i = 1; i < s.length; i++) putStr(out, s[i]);
        }
        return out.toByteArray();
    }

    private static void putInt(ByteArrayOutputStream out, int v) {
        // ByteBuffer writes big-endian unless told otherwise.
        out.writeBytes(ByteBuffer.allocate(4).putInt(v).array());
    }

    private static void putStr(ByteArrayOutputStream out, String s) {
        // A UTF-16 string stores minus its char count, NUL included: "~512" becomes -4 followed by
        // 8 bytes. An ASCII string stores its byte count with the NUL: "True" becomes 5 followed
        // by 5 bytes.
        if (s.startsWith("~")) {
            byte[] b = (s.substring(1) + "\0").getBytes(StandardCharsets.UTF_16BE);
            putInt(out, -b.length / 2);
            out.writeBytes(b);
        } else {
            byte[] b = (s + "\0").getBytes(StandardCharsets.US_ASCII);
            putInt(out, b.length);
            out.writeBytes(b);
        }
    }

    /** "Section.Key" to value, for every pair of the file; the whole file must be read. */
    static Map<String, String> pairs(File f) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(f.toPath()));
        Map<String, String> out = new LinkedHashMap<>();
        // The nested counts mirror coalesced; each key is read before its value because Java
        // evaluates arguments left to right.
        for (int files = in.getInt(); files > 0; files--) {
            getStr(in);
            for (int sections = in.getInt(); sections > 0; sections--) {
                String section = getStr(in);
                for (int n = in.getInt(); n > 0; n--) out.put(section + "." + getStr(in), getStr(in));
            }
        }
        // Any leftover bytes mean the file holds more than its counts declare.
        assertEquals(0, in.remaining());
        return out;
    }

    private static String getStr(ByteBuffer in) {
        int len = in.getInt();
        // A negative length counts two-byte chars, so -4 means 8 bytes; the trailing NUL, two
        // bytes or one, is dropped. Length zero is an empty string with no NUL.
        byte[] b = new byte[len < 0 ? -len * 2 : len];
        in.get(b);
        if (len < 0) return new String(b, 0, b.length - 2, StandardCharsets.UTF_16BE);
        return len == 0 ? "" : new String(b, 0, b.length - 1, StandardCharsets.US_ASCII);
    }

    /** A game config with a SystemSettings section and another one holding the same keys. */
    static byte[] gameConfig() {
        // MotionBlur and MaxShadowResolution are UTF-16 so both string encodings are covered;
        // Engine.Other repeats key names so tests can check that only SystemSettings is patched.
        return coalesced(
                new String[]{"SystemSettings", "Distortion", "True", "DropParticleDistortion", "False",
                        "MotionBlur", "~True", "DepthOfField", "True", "Bloom", "True",
                        "UseHighQualityBloom", "True", "MaxShadowResolution", "~512", "DetailMode", "2",
                        "Fullscreen", "True"},
                new String[]{"Engine.Other", "MotionBlur", "True", "DetailMode", "2"});
    }

    static String toc(int size) {
        // Two CRLF lines of "size 0 path"; only the Coalesced_int.bin line's size varies.
        return "1024 0 WGame\\Config\\Other.bin\r\n" + size + " 0 WGame\\Localization\\Xenon\\Coalesced_int.bin\r\n";
    }
}
