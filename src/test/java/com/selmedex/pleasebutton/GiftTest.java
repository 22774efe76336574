/*
 * Drives the gift screen through MainActivity under Robolectric. Each test builds the main screen,
 * waits until its sound list shows Please 1, and opens GiftPresentActivity from the intent that
 * the gift image starts. The tests cover unlocking a sound with a rewarded ad or with an
 * achievement, and the sign-in flow behind the leaderboard and achievements buttons. They also
 * cover GoogleGameManager's click thresholds, cloud saves and the merge of a cloud snapshot. All
 * helpers act on the one main controller, while gift screens are built separately, and main-looper
 * work and the clock advance only through idle().
 */
package com.selmedex.pleasebutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.tasks.Tasks;
import com.selmedex.pleasebutton.db.AchievementEntry;
import com.selmedex.pleasebutton.db.AppDatabase;
import com.selmedex.pleasebutton.db.UnlockedSoundDao;
import com.selmedex.pleasebutton.giftpresent.GiftPresentActivity;
import com.selmedex.pleasebutton.giftpresent.GiftPresentFragment;
import com.selmedex.pleasebutton.google_game.GoogleGameManager;
import com.selmedex.pleasebutton.google_game.UnlockSounds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The gift screen as the main screen opens it, Play Games sign-in and the games manager's rules.
 * Instrumented, the manager and Fragment_one read the time from Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.selmedex.pleasebutton.google_game", "com.selmedex.pleasebutton.fragment"})
public class GiftTest {
    // Prefix of the actions that Play Games screens are started with; nextScreen results are
    // compared against it plus LEADERBOARD or ACHIEVEMENTS.
    private static final String SHOW = "com.google.android.gms.games.SHOW_";
    // Kept so the tests can pause and resume the main screen, which the save checks depend on.
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private TextView soundName;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Reset before the main screen is built, so that submittedScore and isSnapshotOpen reflect
        // only this test's calls.
        Games.reset();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        soundName = main.findViewById(R.id.textSoundName);
        // The sound list loads asynchronously, so waiting for Please 1 puts it in place before any
        // click.
        TestSupport.idleUntil(() -> "Please 1".contentEquals(soundName.getText()));
    }

    @Test
    public void rewardedAdUnlocksPlease4WhichPlaysIsStoredAndJoinsTheList() throws Exception {
        GiftPresentActivity gift = openGift();
        View adButton = gift.findViewById(R.id.bt_open_new_sound);
        View openLabel = gift.findViewById(R.id.tv_open_label);
        assertEquals(View.VISIBLE, adButton.getVisibility());
        assertEquals(View.GONE, openLabel.getVisibility());
        // The banner stays the only child of its container when it refreshes.
        ViewGroup banner = gift.findViewById(R.id.ad_view_container);
        ((AdView) banner.getChildAt(0)).loadAd(new AdRequest.Builder().build());
        // Runs the callbacks that loadAd posted before the children are counted.
        idle(Duration.ZERO);
        assertEquals(1, banner.getChildCount());

        // With the rewarded ad earned, the open label takes the ad button's place, and clicking
        // the label unlocks and plays the sound.
        adButton.performClick();
        assertEquals(View.GONE, adButton.getVisibility());
        assertEquals(View.VISIBLE, openLabel.getVisibility());
        openLabel.performClick();
        // soundPool is private to the fragment, so it is read by reflection from the gift screen's
        // first fragment.
        Field field = GiftPresentFragment.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(gift.getSupportFragmentManager().getFragments().get(0));
        // The shadow pool counts a resource as loaded only when told, so please4's load is
        // signalled before the test checks that it played.
        shadowOf(pool).notifyResourceLoaded(R.raw.please4, true);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.please4));
        UnlockedSoundDao dao = AppDatabase.getInstance(main).unlockedSoundDao();
        assertNotNull(dao.findByRaw("please4"));
        // One open unlocks please4 and not please5.
        assertNull(dao.findByRaw("please5"));
        // The main screen reads the same database, so its list ends with Please 4.
        TestSupport.awaitLastSound(main, "Please 4");
    }

    @Test
    public void achievementUnlocksNextSoundOnceAndAllUnlockedHidesTheAdButton() throws Exception {
        AppDatabase db = AppDatabase.getInstance(main);
        // The first six entries of UnlockSounds.allSounds are stored as already unlocked, which
        // leaves one more for the achievement to unlock.
        for (int i = 0; i < 6; i++) {
            db.unlockedSoundDao().insertIfNeed(UnlockSounds.allSounds.get(i));
        }
        // The test expects 30 main-button clicks to earn the beginner achievement, which shows the
        // open label without any ad.
        clickButton(30);
        GiftPresentActivity gift = openGift();
        View openLabel = gift.findViewById(R.id.tv_open_label);
        assertEquals(View.VISIBLE, openLabel.getVisibility());
        openLabel.performClick();
        AchievementEntry entry = db.achievementsDao().findByGoogleId(main.getString(R.string.achievements_beginner));
        // Not signed in, the achievement is stored locally but is not marked as sent.
        assertFalse(entry.sentToGoogle);
        assertNotNull(db.unlockedSoundDao().findByRaw("please10"));
        assertEquals(View.GONE, openLabel.getVisibility());
        // A second click unlocks nothing more, so the count stays at seven.
        openLabel.performClick();
        assertEquals(7, db.unlockedSoundDao().getAll().size());

        // Nothing left to unlock: a new gift screen gets its ad but keeps the button hidden.
        gift = openGift();
        assertEquals(View.GONE, gift.findViewById(R.id.bt_open_new_sound).getVisibility());
    }

    @Test
    public void gamesButtonsSignInFirstThenOpenTheirScreens() throws Exception {
        GiftPresentActivity gift = openGift();
        // A cancelled picker leaves the player signed out, shows the failure toast and starts no
        // games screen.
        signIn(gift, R.id.bt_leaderboard, false);
        assertEquals("Sign-in failed", ShadowToast.getTextOfLatestToast());
        assertFalse(GoogleGameManager.instance().isSigned());
        assertNull(shadowOf(gift).getNextStartedActivityForResult());

        signIn(gift, R.id.bt_achievements, true);
        assertTrue(GoogleGameManager.instance().isSigned());
        // After sign-in the leaderboard opens, whichever button started it.
        assertEquals(SHOW + "LEADERBOARD", nextScreen(gift));
        // Once the player is signed in, each button opens its own screen directly.
        click(gift, R.id.bt_achievements);
        assertEquals(SHOW + "ACHIEVEMENTS", nextScreen(gift));
        click(gift, R.id.bt_leaderboard);
        assertEquals(SHOW + "LEADERBOARD", nextScreen(gift));
    }

    @Test
    public void managerProgressCloudSavesMergeAndSignOut() throws Exception {
        GoogleGameManager manager = GoogleGameManager.instance();
        assertEquals(-1, manager.isNeedAchievementUnlock());
        assertEquals(0, manager.nextAchievementPercent());
        clickButton(250);
        assertEquals(200, manager.isNeedAchievementUnlock());
        assertEquals(25, manager.nextAchievementPercent());

        // Robolectric's clock starts near 0; cloud work waits a minute from time 0.
        idle(Duration.ofMinutes(1));
        GiftPresentActivity gift = openGift();
        // A pause is when progress is saved (the prefs check below depends on it), so the main
        // screen is paused before the sign-in.
        mainController.pause();
        signIn(gift, R.id.bt_leaderboard, true);
        // Up to 600 clicks a save goes to the cloud at once, then not again within a minute.
        pauseAfter(Duration.ZERO);
        // Signing in at 250 clicks submits 250 as the leaderboard score.
        assertEquals(250, score());
        mainController.resume();
        // One more click and a pause inside the same minute update the local save to 251 while the
        // leaderboard keeps 250.
        clickButton(1);
        mainController.pause();
        assertEquals(250, score());
        // Prefs "MyPrefs" hold the local copy as text under "save_game".
        assertTrue(main.getSharedPreferences("MyPrefs", 0).getString("save_game", "").contains("251"));

        // signOut() cannot finish without Play services; its listener gets the success.
        manager.signOutCompleteListener.onComplete(Tasks.forResult(null));
        assertFalse(manager.isSigned());
        // While signed out, a minute of play and a pause submit nothing.
        pauseAfter(Duration.ofMinutes(1));
        assertEquals(250, score());

        // A snapshot holding 5000 clicks is written under the same name, as a save made elsewhere
        // would be.
        SnapshotsClient cloud = Games.getSnapshotsClient(main, null);
        Snapshot other = cloud.open("save_game", true).getResult().getData();
        other.getSnapshotContents().writeBytes("{\"version\":1,\"clickCount\":5000}".getBytes());
        cloud.commitAndClose(other, null);
        // Signing in again reads that snapshot, and the main screen's count becomes 5000.
        signIn(gift, R.id.bt_leaderboard, true);
        assertEquals("5000", ((TextView) main.findViewById(R.id.click_count_text)).getText().toString());
        assertEquals(5000, manager.isNeedAchievementUnlock());
        assertEquals(100, manager.nextAchievementPercent());
        // The snapshot read at sign-in is closed again.
        assertFalse(Games.isSnapshotOpen("save_game"));

        // Past 600 clicks the cloud waits for 10 minutes of play, added up over saves.
        pauseAfter(Duration.ofMinutes(8));
        // After 8 more minutes the leaderboard still holds the 250 sent earlier; one more minute
        // sends 5000.
        assertEquals(250, score());
        pauseAfter(Duration.ofMinutes(1));
        assertEquals(5000, score());
    }

    // Clicks the gift image and builds GiftPresentActivity from the intent it started, so the gift
    // screen gets the same extras. Clearing the queue makes later checks on main see only new
    // starts.
    private GiftPresentActivity openGift() {
        click(main, R.id.iv_gift_image);
        Intent intent = shadowOf(main).getNextStartedActivity();
        shadowOf(main).clearNextStartedActivities();
        return Robolectric.buildActivity(GiftPresentActivity.class, intent).setup().get();
    }

    /** A signed-out games button starts sign-in; the picker returns the account, or none. */
    private static void signIn(Activity gift, int button, boolean picked) {
        // The activity started for a result must be the manager's sign-in intent, compared by
        // component.
        click(gift, button);
        IntentForResult started = shadowOf(gift).getNextStartedActivityForResult();
        assertEquals(GoogleGameManager.instance().signInIntent().getComponent(), started.intent.getComponent());
        // On OK the result carries a default account under googleSignInAccount; a cancel carries
        // no data.
        Intent data = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault());
        shadowOf(gift).receiveResult(started.intent, picked ? Activity.RESULT_OK : Activity.RESULT_CANCELED, picked ? data : null);
        // Runs the result handling posted to the main looper.
        idle(Duration.ZERO);
    }

    // Returns the score submitted under the app's leaderboard id, or 0 when none was.
    private static long score() {
        Long score = Games.submittedScore(RuntimeEnvironment.getApplication().getString(R.string.leader_board_google_id));
        return score == null ? 0 : score;
    }

    // Plays for the given time and then pauses, so one save follows exactly that much play; the
    // last idle runs work posted by the pause.
    private void pauseAfter(Duration played) {
        mainController.resume();
        idle(played);
        mainController.pause();
        idle(Duration.ZERO);
    }

    // Idles first so a screen started by posted work is recorded, then returns that screen's
    // action.
    private static String nextScreen(Activity activity) {
        idle(Duration.ZERO);
        return shadowOf(activity).getNextStartedActivityForResult().intent.getAction();
    }

    // Each click on img1, the main button, adds one to the count.
    private void clickButton(int times) {
        for (int i = 0; i < times; i++) {
            click(main, R.id.img1);
        }
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    // Advances Robolectric's clock by the duration and runs the main-looper work that falls due;
    // ZERO runs only what is due now.
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
