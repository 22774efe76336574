/*
 * Keeps the player's click save in step between local preferences and Google Play Games, and
 * handles sign-in, achievements and the leaderboard around it. One shared instance holds the
 * current SaveGame, the signed-in account and the per-account clients. init must run first, since
 * it sets the context, preferences, sign-in client and DAO that the other methods use. A
 * successful sign-in creates the clients and, if no cloud read has succeeded in the last minute,
 * reads the snapshot and merges it into the local save by keeping the larger count. saveGame
 * always writes locally, then pushes to a snapshot and the leaderboard only when the play-time and
 * one-minute gates allow.
 */
package com.selmedex.pleasebutton.google_game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.annotation.NonNull;

import com.selmedex.pleasebutton.R;
import com.selmedex.pleasebutton.db.AchievementEntry;
import com.selmedex.pleasebutton.db.AchievementsDao;
import com.selmedex.pleasebutton.db.AppDatabase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class GoogleGameManager {
    /**
     * Minimum gap between snapshot saves, and between snapshot loads on sign-in, measured against
     * the two timestamps below.
     */
    private static final long GOOGLE_REQUEST_TIMEOUT = TimeUnit.MINUTES.toMillis(1);
    private static final String SAVE_GAME_PREF = "save_game";
    private static final String SAVE_GAME_PROCESS_TIME = "game_process_time";

    private static GoogleGameManager instance = null;

    /**
     * Created lazily on first call and kept for the process. Callers must still call init before
     * anything that uses the context, preferences or DAO.
     */
    public static GoogleGameManager instance() {
        if (instance == null) {
            instance = new GoogleGameManager();
        }

        return instance;
    }


    private final LinkedList<SignUpdateListener> signListeners = new LinkedList<>();
    private final LinkedList<GameSafeUpdateListener> gameListeners = new LinkedList<>();

    private Context context;
    private SharedPreferences preferences;
    private GoogleSignInClient googleSignInClient = null;
    private GoogleSignInAccount googleSignInAccount = null;
    private SnapshotsClient snapshotsClient = null;
    private AchievementsClient achievementsClient = null;
    private LeaderboardsClient leaderboardsClient = null;
    /**
     * loadGame and the cloud merge replace this object rather than changing it. A SaveGame taken
     * earlier from getSaveGame stops being the live one after either.
     */
    private SaveGame saveGame = new SaveGame();
    /**
     * Zero lets the first save pass the one-minute gap check, and the load time below does the
     * same for the first load. Each is set only after a successful snapshot open or read.
     */
    private long lastGoogleGameSaveTime = 0;
    private long lastGoogleGameLoadTime = 0;
    private AchievementsDao achievementsDao;

    private GoogleGameManager() {
    }

    public void addGameUpdateListener(GameSafeUpdateListener listener) {
        gameListeners.add(listener);
    }

    public void addSignInListener(SignUpdateListener listener) {
        signListeners.add(listener);
    }

    public SaveGame getSaveGame() {
        return saveGame;
    }

    /**
     * Uses the application context so the shared instance does not hold the activity. Requests
     * games sign-in with the Drive app-folder scope that snapshots use. Ends by loading the local
     * save, which also notifies any game listeners already added.
     */
    public void init(Activity act) {
        context = act.getApplicationContext();
        this.preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        googleSignInClient = GoogleSignIn.getClient(act,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .requestScopes(Drive.SCOPE_APPFOLDER)
                        .build());

        achievementsDao = AppDatabase.getInstance(context).achievementsDao();

        loadGame();
    }

    /**
     * @return Returns click count for achievement to unlock or -1
     */
    public int isNeedAchievementUnlock() {
        // Walks the thresholds in ascending order and keeps the last one reached but not yet
        // recorded in the DAO. It stops at the first threshold above the count. With 120 clicks,
        // 30 and 60 recorded and 100 not, the result is 100, and 200 ends the loop.
        int result = -1;
        for (Achievement achievement : Achievement.allAchievements) {
            String achievementId = context.getString(achievement.strCodeRes);
            if (achievement.clickCount <= saveGame.getClickCount() &&
                    achievementsDao.findByGoogleId(achievementId) == null) {
                result = achievement.clickCount;
            }

            // Checked after the unlock test so that a threshold equal to the count is still
            // considered.
            if (achievement.clickCount > saveGame.getClickCount()) {
                break;
            }
        }
        return result;
    }

    public boolean isSigned() {
        return googleSignInAccount != null;
    }

    public void loadGame() {
        // Built in a fresh object and swapped in. The result of loadFrom is not checked, so
        // missing, malformed or other-version data yields a count of zero.
        SaveGame g = new SaveGame();
        g.loadFrom(preferences, SAVE_GAME_PREF);
        saveGame = g;

        for (GameSafeUpdateListener listener : gameListeners) {
            listener.onGameSaveUpdated();
        }
    }

    public interface GameSafeUpdateListener {
        void onGameSaveUpdated();
    }

    /**
     * Percent number from 0 to 100
     * for next achievement
     *
     * @return number from 0 to 100
     */

    public int nextAchievementPercent() {
        double numberOfClicks = saveGame.getClickCount();
        double floorDist = 0;
        // Starts as the click count so it stays there when no threshold lies above. Below 30
        // clicks the floor stays 0 and the ceiling is 30, so 15 clicks gives 50.
        double ceilingDist = numberOfClicks;

        for (Achievement achievement : Achievement.allAchievements) {
            if (achievement.clickCount > numberOfClicks) {
                ceilingDist = achievement.clickCount;
                break;
            }
            floorDist = achievement.clickCount;
        }

        // With 250 clicks the floor is 200 and the ceiling 400, giving 50 / 200 * 100 = 25. At
        // exactly 5000 clicks both distances are 5000 and 0 / 0 gives NaN, which filter turns into
        // 100; above 5000 the ceiling is the click count itself, giving 100 directly.
        return (int) filter((numberOfClicks - floorDist) / (ceilingDist - floorDist) * 100);
    }

    /**
     * Clamps to 0..100. NaN, which only the last threshold reached exactly gives, counts as 100,
     * since Math.max and Math.min would pass it through.
     */
    private double filter(double x) {
        return Double.isNaN(x) ? 100 : Math.min(Math.max(x, 0), 100);
    }

    public void removeGameUpdateListener(GameSafeUpdateListener listener) {
        gameListeners.remove(listener);
    }

    public void removeSignInListener(SignUpdateListener listener) {
        signListeners.remove(listener);
    }

    public void saveGame(long timeSpent, Bitmap coverBitmap) {
        // The local write happens before every gate below, so preferences hold the latest count
        // even when Google is skipped.
        saveGame.save(preferences, SAVE_GAME_PREF);

        // Play time accumulates across calls in preferences and is cleared only after a snapshot
        // opens successfully, so skipped calls keep adding to it.
        long playtime = preferences.getLong(SAVE_GAME_PROCESS_TIME, 0) + timeSpent;
        preferences.edit().putLong(SAVE_GAME_PROCESS_TIME, playtime).apply();

        // Past 600 clicks, sync to Google only after 10 minutes of accumulated play time
        if (saveGame.getClickCount() > 600 && playtime < TimeUnit.MINUTES.toMillis(10)) {
            return;
        }

        // Google games request should have 1 minute delay each other
        if (System.currentTimeMillis() - lastGoogleGameSaveTime < GOOGLE_REQUEST_TIMEOUT) {
            return;
        }

        // Saving game to google games services
        if (snapshotsClient != null) {
            // Opening with create set makes the snapshot if it does not exist yet. The gap
            // timestamp moves only on a successful open, so a failed open lets the next call try
            // again at once.
            snapshotsClient.open(SAVE_GAME_PREF, true).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Log.d("TESTTTTTT", "save game to Google Game Services");
                    preferences.edit().remove(SAVE_GAME_PROCESS_TIME).apply();
                    lastGoogleGameSaveTime = System.currentTimeMillis();

                    Snapshot snapshot;
                    // On a conflict the conflicting snapshot is taken and its contents are
                    // overwritten with the local save.
                    if (task.getResult().isConflict() && task.getResult().getConflict() != null) {
                        snapshot = task.getResult().getConflict().getSnapshot();
                    } else {
                        snapshot = task.getResult().getData();
                    }

                    if (snapshot == null)
                        return;

                    snapshot.getSnapshotContents().writeBytes(saveGame.toBytes());

                    SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                            .fromMetadata(snapshot.getMetadata())
                            .setDescription(context.getString(R.string.snaphot_meta_description))
                            .setPlayedTimeMillis(timeSpent)
                            .setCoverImage(coverBitmap)
                            .build();

                    snapshotsClient.commitAndClose(snapshot, metadataChange);
                }
            });
        }


        // Sent whenever the gates above pass, whether or not a snapshot client exists or its open
        // succeeds.
        if (leaderboardsClient != null) {
            leaderboardsClient.submitScoreImmediate(
                    context.getString(R.string.leader_board_google_id),
                    saveGame.getClickCount()
            ).addOnCompleteListener(new OnCompleteListener<ScoreSubmissionData>() {
                @Override
                public void onComplete(@NonNull Task<ScoreSubmissionData> task) {
                    Log.d("TESTTTTTT", "submitScore " + task.isSuccessful());
                    if (!task.isSuccessful()) {
                        Log.d("TESTTTTTT", "err " + task.getException());
                    }
                }
            });
        }
    }

    public Intent signInIntent() {
        // Requires init first, since the sign-in client is created there.
        return googleSignInClient.getSignInIntent();
    }

    public Task<GoogleSignInAccount> signInSilent() {
        // Returns the task so callers can chain on it. signInCompleteListener is already attached
        // to set up the clients.
        return googleSignInClient.silentSignIn().addOnCompleteListener(signInCompleteListener);
    }

    public void startAchievements(Activity activity) {
        if (achievementsClient != null) {
            // Does nothing when not signed in, since the achievements client is null then. A
            // failed intent request is dropped without notice.
            achievementsClient.getAchievementsIntent().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    activity.startActivityForResult(task.getResult(), 1011);
                }
            });
        }
    }

    public void startLeaderBoard(Activity activity) {
        if (leaderboardsClient != null) {
            // Unlike achievements, a failure here shows a toast. Both listeners are bound to the
            // activity.
            leaderboardsClient.getLeaderboardIntent(
                            context.getString(R.string.leader_board_google_id)
                    )
                    .addOnCompleteListener(activity, task -> {
                        if (task.isSuccessful()) {
                            activity.startActivityForResult(task.getResult(), 1233);
                        }
                    })
                    .addOnFailureListener(activity, e -> {
                        Toast.makeText(activity, R.string.error_open_leader_board, Toast.LENGTH_SHORT).show();
                    });
        }
    }

    public Task<Void> signOut() {
        // The account and clients are cleared only if sign-out succeeds, inside
        // signOutCompleteListener.
        return googleSignInClient.signOut().addOnCompleteListener(signOutCompleteListener);
    }

    /**
     * Shared handler for silent and interactive sign-in. Success builds the snapshot, achievements
     * and leaderboard clients for the account. Failure clears the account and all three clients,
     * so isSigned turns false. Sign listeners are told in both cases.
     */
    public final OnCompleteListener<GoogleSignInAccount> signInCompleteListener = new OnCompleteListener<GoogleSignInAccount>() {
        @Override
        public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
            if (task.isSuccessful()) {
                Log.d("TESTTTTTT", "signInSilently(): success");
                googleSignInAccount = task.getResult();

                snapshotsClient = Games.getSnapshotsClient(context, googleSignInAccount);
                achievementsClient = Games.getAchievementsClient(context, googleSignInAccount);
                leaderboardsClient = Games.getLeaderboardsClient(context, googleSignInAccount);

                // load results if needed
                if (System.currentTimeMillis() - lastGoogleGameLoadTime > GOOGLE_REQUEST_TIMEOUT) {
                    // lastGoogleGameLoadTime moves only after a snapshot is actually read, so a
                    // failed or empty read does not block the next attempt.
                    snapshotsClient.load(/*refresh=*/false).addOnCompleteListener(loadGameCompleteListener);
                }

            } else {
                Log.d("TESTTTTTT", "signInSilently(): failure", task.getException());

                googleSignInAccount = null;
                snapshotsClient = null;
                achievementsClient = null;
                leaderboardsClient = null;
            }

            for (SignUpdateListener listener : signListeners) {
                listener.onSignUpdated();
            }
        }
    };

    /**
     * Lets an activity result launcher pass the sign-in Task straight to the same handler used for
     * silent sign-in.
     */
    public final ActivityResultCallback<Task<GoogleSignInAccount>> activityResultCallback = signInCompleteListener::onComplete;

    /**
     * Unlike a failed sign-in, a failed sign-out leaves the account and clients in place, yet
     * listeners are still notified.
     */
    public final OnCompleteListener<Void> signOutCompleteListener = new OnCompleteListener<Void>() {
        @Override
        public void onComplete(@NonNull Task<Void> task) {
            if (task.isSuccessful()) {
                googleSignInAccount = null;
                snapshotsClient = null;
                achievementsClient = null;
                leaderboardsClient = null;
                Log.d("TESTTTTTT", "signOut(): success");
            } else {
                Log.d("TESTTTTTT", "signOut(): failure", task.getException());
            }

            for (SignUpdateListener listener : signListeners) {
                listener.onSignUpdated();
            }
        }
    };

    /**
     * Runs after the snapshot listing loads. It opens the save snapshot and merges its count into
     * the local save.
     */
    public final OnCompleteListener<AnnotatedData<SnapshotMetadataBuffer>> loadGameCompleteListener =
            new OnCompleteListener<AnnotatedData<SnapshotMetadataBuffer>>() {
                @Override
                public void onComplete(@NonNull Task<AnnotatedData<SnapshotMetadataBuffer>> task) {
                    if (task.isSuccessful()) {
                        // The listing itself is not used; its buffer is freed.
                        task.getResult().get().release();
                        // Create is false here, so this path only reads a cloud save and never
                        // makes one.
                        snapshotsClient.open(SAVE_GAME_PREF, false).addOnCompleteListener(openTask -> {
                            if (openTask.isSuccessful()) {
                                try {
                                    Snapshot snapshot;

                                    if (openTask.getResult().isConflict() && openTask.getResult().getConflict() != null) {
                                        snapshot = openTask.getResult().getConflict().getSnapshot();
                                    } else {
                                        snapshot = openTask.getResult().getData();
                                    }

                                    if (snapshot != null) {
                                        SaveGame g = new SaveGame();
                                        g.loadFrom(snapshot.getSnapshotContents().readFully());
                                        // Only read, so it is closed without a commit.
                                        snapshotsClient.discardAndClose(snapshot);
                                        // The merge keeps the larger count, so neither side's
                                        // progress is lowered: local 120 and cloud 300 give 300.
                                        // The merged value reaches preferences only on the next
                                        // saveGame.
                                        saveGame = saveGame.unionWith(g);

                                        lastGoogleGameLoadTime = System.currentTimeMillis();

                                        for (GameSafeUpdateListener listener : gameListeners) {
                                            listener.onGameSaveUpdated();
                                        }
                                    }

                                } catch (IOException e) {
                                    // A read error skips the merge and leaves the load time
                                    // unchanged, so the next sign-in reads again.
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            };

    public interface SignUpdateListener {
        void onSignUpdated();
    }

    /**
     * Check for achievement unlocking
     * @param attachedActivity Activity is needed for showing pop up toast on unlock
     * @return not null when achievement unlocked
     */
    public Achievement unlockAchievementsIfNeed(Activity attachedActivity) {
        // Popup placement is set only when signed in. The unlock scan below runs either way.
        if (googleSignInAccount != null) {
            GamesClient games = Games.getGamesClient(context, googleSignInAccount);

            // Show achievement popups at the bottom
            games.setGravityForPopups(Gravity.BOTTOM);
            // set view to enable good positioning of popup
            View contentView = attachedActivity.getWindow().getDecorView().findViewById(android.R.id.content);
            games.setViewForPopups(contentView);
        }

        // Unlocks at most one achievement per call: the lowest threshold reached but not yet
        // recorded. A jump from 0 to 120 clicks needs three calls, returning 30, then 60, then
        // 100.
        for (Achievement achievement : Achievement.allAchievements) {
            String achievementId = context.getString(achievement.strCodeRes);
            if (achievement.clickCount <= saveGame.getClickCount() &&
                    achievementsDao.findByGoogleId(achievementId) == null) {
                Log.d("TESTTTTTT", "Achievement unlocked " + achievement.logTag);

                if (achievementsClient != null) {
                    // Sent without waiting for a result. The DAO entry below is written whether or
                    // not this ran.
                    achievementsClient.unlock(achievementId);
                }

                // Recording it locally makes later scans and isNeedAchievementUnlock skip it. The
                // last argument is true only when a Google unlock was sent here.
                achievementsDao.insert(new AchievementEntry(
                        achievementId,
                        true,
                        achievementsClient != null
                ));

                return achievement;
            }
        }

        return null;
    }
}
