/*
 * Follows the app from its manifest launcher through every activity it starts. run() advances the
 * main looper in short steps with real pauses, so network threads can post their answers, and
 * returns the next started intent. The last screen gets extra time. Its visible labels are then
 * dumped by the recursive print, it is saved as a PNG, and the app's stored state is read back.
 */
package com.galrenex.udaasshayari;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would, from an empty database, with the backend stand-in running:
 * the launcher activity runs its course, then the screen it opens is printed and written to
 * target/screen.png. Not part of the test run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.start();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Each pass gives the current activity 10 seconds of app time (40 steps of 250 ms), then
        // moves on to the activity it started; a null ends the loop.
        for (Intent next; (next = run(activity, 10)) != null; ) {
            System.out.println("started " + next.getComponent().getShortClassName());
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        run(activity, 3);

        System.out.println("screen: " + activity.getClass().getSimpleName());
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // Sized to the laid-out decor view; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
        DatabaseHandler db = new DatabaseHandler(activity);
        System.out.println("records stored: " + db.queryValue("select count(*) from records"));
        System.out.println("imageurl kept: " + new Config(activity).getLocal("imageurl"));
    }

    /** Runs the app's clock for the given seconds, leaving the network time to answer. */
    private static Intent run(Activity activity, int seconds) throws InterruptedException {
        // Four steps per second: each sleeps 50 ms of real time so background threads can answer,
        // then advances the app's clock 250 ms, so 10 seconds of app time costs 2 real seconds.
        for (int i = 0; i < seconds * 4; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        // The intent is taken off the shadow's queue, so each one is returned only once; null when
        // none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void print(View view) {
        // Returns before recursing, so a hidden view's whole subtree is skipped; isShown is also
        // false when any ancestor is hidden.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
