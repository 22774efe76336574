/*
 * Runs the app's launch path under Robolectric and checks each step: a first launch removes a
 * pre-existing database file and clears the firstTime flag, then the splash starts MainActivity
 * exactly at the 1 s mark and finishes. openNext moves the main looper's clock to that boundary,
 * texts collects the visible text of a view tree, and a second launch confirms the database now
 * survives.
 */
package com.selmedex.pleasebutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/**
 * Starts the app as Android would: SplashActivity under MyApplication, the consent step and the
 * 1 s delay, then the activity it opens. Printing what shows makes this the app's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void firstLaunchDeletesOldDatabaseAndOpensMainScreen() throws Exception {
        File db = RuntimeEnvironment.getApplication().getDatabasePath("yeetbutton.db");
        // mkdirs returns false when the folder already exists, so isDirectory covers that case.
        assertTrue(db.getParentFile().mkdirs() || db.getParentFile().isDirectory());
        // createNewFile returns false for an existing file, so a leftover database fails the test
        // here.
        assertTrue(db.createNewFile());

        // Taken before setup, so the 1 s delay is measured from the splash's creation.
        long start = SystemClock.uptimeMillis();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Checked right after setup, before any idling, so the cleanup and the flag must happen
        // synchronously during start-up.
        assertFalse(db.exists());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("firstTime", true));
        Activity main = openNext(splash, start);
        TestSupport.idleUntil(() -> texts(main.getWindow().getDecorView()).contains("[Please 1]"));
        System.out.println("Showing: " + main.getClass().getSimpleName());
        System.out.println("Texts: " + texts(main.getWindow().getDecorView()));

        // A second launch keeps the database that MainActivity has made.
        start = SystemClock.uptimeMillis();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(db.exists());
        openNext(splash, start);
    }

    /** The splash opens MainActivity 1 s after it started, not before. */
    private static Activity openNext(Activity splash, long start) {
        // If setup took 30 ms, this idles 969 ms and reaches start + 999, one millisecond short of
        // the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 999 - SystemClock.uptimeMillis()));
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        // This last millisecond reaches start + 1000, when the launch is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Built from the splash's own intent, so any extras it carries reach MainActivity.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Only shown, non-empty texts count, each as "[text] ", so hidden views never match a
        // check.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        }
        // Children are visited depth-first in child order, so the output follows the layout's
        // order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
