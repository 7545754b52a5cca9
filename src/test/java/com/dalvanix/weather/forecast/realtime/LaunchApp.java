/*
 * Starts the app the way a launcher would and prints the visible text on screen: `launch` picks
 * the activity class from the package's launch intent, lets startup settle, then `print` walks the
 * view tree depth-first.
 */
package com.dalvanix.weather.forecast.realtime;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (see README): with the stand-in server running, opens the app the way a
 * launcher does, through the manifest's MAIN/LAUNCHER activity, and prints what the screen shows.
 * The place this machine's IP resolves to can be set with -Dplace=NAME (default New York).
 */
public class LaunchApp extends AppTestCase {

    @Test
    public void launch() throws Exception {
        // Requests from the loopback address resolve to the chosen place.
        server.locateIp("127.0.0.1", System.getProperty("place", "New York"));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class named in the launch intent is loaded by name; `asSubclass` throws if it is not
        // an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        settle();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        print(activity.getWindow().getDecorView());
    }

    /**
     * A view that is not VISIBLE is skipped together with all of its children. Checkable text
     * views are prefixed with "[x]" or "[ ]".
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String line = ((TextView) view).getText().toString();
            if (view instanceof CompoundButton)
                line = "[" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + line;
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
