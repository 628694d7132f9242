/*
 * Walks the app's start as a user sees it. It builds MainActivity, waits until that activity
 * launches another, builds the launched one from its intent and saves each window as a PNG under
 * target/. NATIVE graphics mode lets the draw into the bitmap produce real pixels, and the printed
 * class names show which screens were reached.
 */
package com.gallavex.rabbit.runner.looneytunedash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: MainActivity through the splash to the map, with a PNG of each screen under target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("screen: " + splash.getClass().getName());
        save(splash, "splash");

        Intent next = null;
        // Polls up to 1000 times, 10 ms apart (about 10 s), idling the main looper each round so
        // background work can post back. If nothing starts, next stays null and the build below
        // fails with a NullPointerException.
        for (int i = 0; i < 1000 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(10);
        }
        // Builds the class named in the intent's component and passes the intent along, so the new
        // activity sees the same extras.
        Activity map = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("screen: " + map.getClass().getName());
        save(map, "map");
    }

    static void save(Activity activity, String name) throws Exception {
        // Idles first so pending layout runs and the decor view has its size; a width or height of
        // 0 would make createBitmap throw.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target folder must already exist, because FileOutputStream does not create folders.
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
