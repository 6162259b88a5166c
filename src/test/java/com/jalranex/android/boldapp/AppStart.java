/*
 * Drives the app from its launcher activity along the chain of activities that each one starts,
 * then saves the last screen as a PNG and prints its visible texts. After each activity is set up,
 * Host.runWork runs the service work that activity queued, so its requests finish before the next
 * started intent is read.
 */
package com.jalranex.android.boldapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host (README, "Start the app"): the launcher activity in Robolectric against
 * the backend stand-in, following the screens it opens; writes target/app-start.png and prints the
 * visible texts. Not part of the test run (its name matches no Surefire pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String port = System.getProperty("backend.port");
        if (port == null) {
            Host.startBackend();
        } else {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runWork();
        // Only the activity created last is asked for its next intent, and the loop ends once that
        // activity has started none.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
            Host.runWork();
        }
        View root = activity.getWindow().getDecorView();
        // Views that were never laid out measure 0, so each size is raised to 1, because
        // createBitmap rejects 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new java.io.File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (target/app-start.png)");
        printTexts(root);
        // Does nothing when an external backend was used, since Host.backend then stays null.
        Host.stopBackend();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
