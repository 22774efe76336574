// Stand-in for the Play Games SDK (not served by any registry): clients share in-memory state for the process.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * This state lasts only for the process, unlike Play Games, which keeps it on the server.
 */
public final class Games {

    /** Committed snapshot contents by snapshot name. */
    static final Map<String, byte[]> snapshots = new HashMap<>();
    /** Names of the snapshots opened and not yet committed or discarded. */
    static final Set<String> openSnapshots = new HashSet<>();
    /** Ids of unlocked achievements, in unlock order. */
    static final Set<String> unlockedAchievements = new LinkedHashSet<>();
    /** Best submitted score by leaderboard id. */
    static final Map<String, Long> bestScores = new HashMap<>();

    private Games() {
    }

    public static SnapshotsClient getSnapshotsClient(Context context, GoogleSignInAccount account) {
        return new SnapshotsClient();
    }

    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient();
    }

    public static GamesClient getGamesClient(Context context, GoogleSignInAccount account) {
        return new GamesClient();
    }

    /** For tests: the ids of the achievements unlocked so far. */
    public static Set<String> unlockedAchievements() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(unlockedAchievements));
    }

    /** For tests: the best score submitted to the leaderboard, or null when none was. */
    public static Long submittedScore(String leaderboardId) {
        return bestScores.get(leaderboardId);
    }

    /** For tests: whether the named snapshot is open, neither committed nor discarded. */
    public static boolean isSnapshotOpen(String name) {
        return openSnapshots.contains(name);
    }

    /** For tests: forgets all snapshots, achievements and scores. */
    public static void reset() {
        snapshots.clear();
        openSnapshots.clear();
        unlockedAchievements.clear();
        bestScores.clear();
    }
}
