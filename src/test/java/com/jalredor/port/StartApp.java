package com.jalredor.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app with Robolectric as its host, doing the host's part and no more: it starts the
 * activity named by -Dactivity (LauncherActivity when none), calls each SurfaceView's holder
 * callbacks as the system would, lets the main looper run for a few seconds and saves the window
 * as target/&lt;activity&gt;.png. Not run by the plain test command:
 * mvn test -Dtest=StartApp [-Dactivity=GameActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "LauncherActivity");
        // The launcher is a portrait screen; the game and the editor ask for landscape.
        RuntimeEnvironment.setQualifiers("LauncherActivity".equals(name)
                ? "w400dp-h800dp-port-hdpi" : "w800dp-h400dp-land-hdpi");
        Class<? extends Activity> cls = Class.forName("com.jalredor.port." + name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls).setup().get();

        View decor = activity.getWindow().getDecorView();
        Ui.attachSurfaces(decor);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target", name + ".png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Saved " + out.getAbsolutePath());
    }
}
