// Stand-in for the Play Games SDK (not served by any registry): the result of a score submission, carrying nothing.
package com.google.android.gms.games.leaderboard;

public class ScoreSubmissionData {
}
