/*
 * Defines the fixed ladder of click-count achievements. Each entry pairs a log label, the click
 * count that unlocks it, and a string resource holding its Google Play Games id.
 */
package com.selmedex.pleasebutton.google_game;

import com.selmedex.pleasebutton.R;

import java.util.Arrays;
import java.util.List;

public class Achievement {
    public int clickCount;
    public int strCodeRes;
    public String logTag;

    public Achievement(String logTag, int clickCount, int strCodeRes) {
        this.logTag = logTag;
        this.clickCount = clickCount;
        this.strCodeRes = strCodeRes;
    }

    /**
     * Kept in ascending click-count order. The manager's scans rely on this to stop early and to
     * find the floor and ceiling around a count.
     */
    public static List<Achievement> allAchievements = Arrays.asList(
            new Achievement("Not annoying at all", 30, R.string.achievements_beginner),
            new Achievement("Slightly annoying", 60, R.string.achievements_mouse),
            new Achievement("Moderately annoying", 100, R.string.achievements_excavator),
            new Achievement("Somewhat annoying", 200, R.string.achievements_boxer),
            new Achievement("Annoying", 400, R.string.achievements_pro),
            new Achievement("Very annoying", 700, R.string.achievements_beast),
            new Achievement("Extremely annoying", 1000, R.string.achievements_dominator),
            new Achievement("Intensely annoying", 1500, R.string.achievements_champion),
            new Achievement("Unbearably annoying", 3000, R.string.achievements_ultimate_hero),
            new Achievement("Infuriatingly annoying", 5000, R.string.achievements_unstoppable_force)
    );
}
