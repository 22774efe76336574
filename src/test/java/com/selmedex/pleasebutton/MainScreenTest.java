/*
 * Builds MainActivity for each test, waits for its sound list to show Please 1, and drives the
 * main fragment by clicking views and advancing the main looper. The tests check the click counter
 * and its 30-click progress cycle, and navigation that wraps over the three built-in sounds with
 * an interstitial on every fourth Next. They also cover shuffle, the countdown timer, sounds added
 * through the database and the mic button. Private fragment state, such as the sound pool and the
 * interstitial, is read by reflection through field().
 */
package com.selmedex.pleasebutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selmedex.pleasebutton.db.AppDatabase;
import com.selmedex.pleasebutton.db.Sounds;
import com.selmedex.pleasebutton.db.UnlockedSoundEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The main screen as MainActivity hosts it: the big button, the sound list and its navigation,
 * shuffle, the timer and the mic.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Fragment fragment;
    private TextView soundName;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The main fragment sits in android.R.id.content, and field() reads its private members.
        fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        soundName = activity.findViewById(R.id.textSoundName);
        // The list loads asynchronously, so the test waits for the first sound before clicking.
        TestSupport.idleUntil(() -> "Please 1".contentEquals(soundName.getText()));
    }

    @Test
    public void buttonPlaysCountsAndShowsProgressAndMarker() throws Exception {
        TextView count = activity.findViewById(R.id.click_count_text);
        SeekBar progress = activity.findViewById(R.id.volumeSeekBar);
        View marker = activity.findViewById(R.id.iv_blue_circle);
        assertEquals(View.GONE, marker.getVisibility());

        click(R.id.img1);
        // The load is signalled in the shadow pool before the test checks that please1 played.
        SoundPool pool = field("soundPool");
        shadowOf(pool).notifyResourceLoaded(R.raw.please1, true);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.please1));
        assertEquals("1", count.getText().toString());

        // After 15 clicks the progress reads 50, which matches a bar filling over 30 clicks: 15 of
        // 30 is half.
        for (int i = 1; i < 15; i++) {
            click(R.id.img1);
        }
        assertEquals(50, progress.getProgress());
        for (int i = 15; i < 29; i++) {
            click(R.id.img1);
        }
        // At 29 clicks the marker is still hidden; the 30th click resets progress to 0 and shows
        // it.
        assertEquals(View.GONE, marker.getVisibility());
        click(R.id.img1);
        assertEquals("30", count.getText().toString());
        assertEquals(0, progress.getProgress());
        assertEquals(View.VISIBLE, marker.getVisibility());

        // The banner joins its layout once loaded, and stays the only child when it refreshes.
        ViewGroup banner = activity.findViewById(R.id.adView);
        // Lets the first banner load finish before a refresh is requested.
        shadowOf(Looper.getMainLooper()).idle();
        ((AdView) banner.getChildAt(0)).loadAd(new AdRequest.Builder().build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, banner.getChildCount());
    }

    @Test
    public void nextAndPreviousWrapAndEveryFourthNextShowsAnInterstitial() throws Exception {
        // From Please 1, Previous wraps to the last built-in sound, Please 3, and Next from Please
        // 3 wraps back to Please 1.
        click(R.id.imageViewPrevious);
        assertEquals("Please 3", soundName.getText().toString());
        click(R.id.imageViewNext);
        assertEquals("Please 1", soundName.getText().toString());
        click(R.id.imageViewNext);
        click(R.id.imageViewNext);
        assertEquals("Please 3", soundName.getText().toString());
        // By the third Next an interstitial is loaded, ready for the fourth.
        assertNotNull(field("mInterstitialAd"));
        click(R.id.imageViewNext);
        assertEquals("Please 1", soundName.getText().toString());
        // Shown and dismissed: the reference is dropped and a new ad is loading.
        assertNull(field("mInterstitialAd"));
        // Running posted work starts loading the next ad.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(field("mInterstitialAd"));
    }

    @Test
    public void shuffleTogglesWithItsToasts() {
        ImageView shuffle = activity.findViewById(R.id.imageViewShuffle);
        shuffle.performClick();
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        // The drawable's resource id shows which shuffle state is active.
        assertEquals(R.drawable.shuffleon, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
        shuffle.performClick();
        assertEquals("Shuffle off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.shuffleoff, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void timerCountsDownPlaysAndCancels() throws Exception {
        TextView timerText = activity.findViewById(R.id.timerText);
        // Zero hours, 1 minute and 3 seconds: the dialog closes and the timer shows 00:01:03.
        AlertDialog dialog = openTimer(0, 1, 3);
        assertFalse(dialog.isShowing());
        assertEquals("00:01:03", timerText.getText().toString());
        // After 62 seconds one second is left; the 63rd second shows FINISH!! and clears the set
        // button's tag.
        idle(Duration.ofSeconds(62));
        assertEquals("00:00:01", timerText.getText().toString());
        idle(Duration.ofSeconds(1));
        assertEquals("FINISH!!", timerText.getText().toString());
        assertEquals(View.VISIBLE, timerText.getVisibility());
        assertNull(activity.findViewById(R.id.setTimerBtn).getTag());
        // Two seconds after finishing, the text hides and please1, the selected sound, plays once
        // its load is signalled.
        idle(Duration.ofSeconds(2));
        assertEquals(View.GONE, timerText.getVisibility());
        SoundPool pool = field("soundPool");
        shadowOf(pool).notifyResourceLoaded(R.raw.please1, true);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.please1));

        openTimer(0, 0, 5);
        // Clicking the set button while a 5-second timer runs cancels it: two seconds later the
        // text is hidden and the tag is cleared.
        click(R.id.setTimerBtn);
        idle(Duration.ofSeconds(2));
        assertEquals(View.GONE, timerText.getVisibility());
        assertNull(activity.findViewById(R.id.setTimerBtn).getTag());

        // A timer still running when the screen is closed ends with it.
        openTimer(0, 0, 5);
        // The test passes when idling 6 seconds, past the timer's end, throws nothing after the
        // screen is destroyed.
        controller.pause().stop().destroy();
        idle(Duration.ofSeconds(6));
    }

    @Test
    public void zeroSecondsGivesToastAndStartsNothing() {
        // Zero seconds keeps the dialog open with a toast, and no timer text appears.
        AlertDialog dialog = openTimer(0, 0, 0);
        assertEquals("Please enter valid seconds", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.timerText).getVisibility());
    }

    @Test
    public void unlockedSoundsAndRecordingsJoinTheList() throws Exception {
        AppDatabase db = AppDatabase.getInstance(activity);
        // An unlocked sound inserted into the database is expected to appear last in the list.
        db.unlockedSoundDao().insertIfNeed(new UnlockedSoundEntry("Please 4", "please4"));
        TestSupport.awaitLastSound(activity, "Please 4");

        Sounds recording = new Sounds();
        recording.setName("My Sound 1");
        recording.setPath(activity.getCacheDir() + "/My Sound 1.wav");
        // Only the path is stored; no file is written for it.
        db.soundDao().insertSound(recording);
        // A new recording becomes the selected sound, after the built-in and unlocked ones.
        TestSupport.idleUntil(() -> "My Sound 1".contentEquals(soundName.getText()));
        // Previous from the recording reaches the unlocked Please 4 and then the built-in Please
        // 3, so the list runs built-in, unlocked, recordings.
        click(R.id.imageViewPrevious);
        assertEquals("Please 4", soundName.getText().toString());
        click(R.id.imageViewPrevious);
        assertEquals("Please 3", soundName.getText().toString());
    }

    @Test
    public void micOpensRecorderOncePermissionsAreGranted() {
        // With both permissions granted up front, the mic goes straight to RecordingActivity.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.imageViewMic);
        assertEquals(RecordingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens the timer dialog, sets the three pickers and presses start, then idles. It returns the
     * dialog so callers can check whether it closed.
     */
    private AlertDialog openTimer(int hours, int minutes, int seconds) {
        click(R.id.setTimerBtn);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.hourPicker)).setValue(hours);
        ((NumberPicker) dialog.findViewById(R.id.minutePicker)).setValue(minutes);
        ((NumberPicker) dialog.findViewById(R.id.secondsPicker)).setValue(seconds);
        dialog.findViewById(R.id.txtStartTimer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        Field field = fragment.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(fragment);
    }
}
