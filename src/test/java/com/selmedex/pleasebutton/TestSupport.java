package com.selmedex.pleasebutton;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.selmedex.pleasebutton.db.AppDatabase;
import com.selmedex.pleasebutton.google_game.GoogleGameManager;
import com.selmedex.pleasebutton.recorder.Recorder;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Shared test steps: each test gets a fresh application, so the app's singletons of the last
 * one are dropped; Room's LiveData arrives from another thread, so waits idle the main looper.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Each test gets a fresh application, but static instance fields outlive it, so the old
     * database is closed and the recorder released.
     */
    public static void resetSingletons() throws Exception {
        AppDatabase db = (AppDatabase) setStatic(AppDatabase.class, "instance", null);
        if (db != null) {
            db.close();
        }
        setStatic(GoogleGameManager.class, "instance", null);
        Recorder recorder = (Recorder) setStatic(Recorder.class, "instance", null);
        if (recorder != null) {
            recorder.release();
        }
    }

    /**
     * Returns the old value so the caller can close it. A renamed field throws
     * NoSuchFieldException.
     */
    private static Object setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }

    /** Waits until going back from the main screen's first sound shows name as the last one. */
    public static void awaitLastSound(Activity main, String name) throws InterruptedException {
        TextView soundName = main.findViewById(R.id.textSoundName);
        // Each round steps back and then forward again, so the screen ends on the sound it started
        // from.
        idleUntil(() -> {
            main.findViewById(R.id.imageViewPrevious).performClick();
            boolean last = name.contentEquals(soundName.getText());
            main.findViewById(R.id.imageViewNext).performClick();
            return last;
        });
    }

    /** Idles the main looper until the condition holds, for at most about five seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 5_000_000_000L;
        // The condition is checked before idling, so one that already holds returns at once.
        boolean reached = condition.getAsBoolean();
        while (!reached && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping gives other threads time to post to the main looper.
            Thread.sleep(10);
            reached = condition.getAsBoolean();
        }
        if (!reached) {
            throw new AssertionError("condition not reached");
        }
    }
}
