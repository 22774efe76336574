package com.selmedex.pleasebutton.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * An achievement unlocked locally; sentToGoogle tells whether the games client got it too.
 */
@Entity(tableName = "achievements")
public class AchievementEntry {
    /**
     * googleId is the key, so there is one row per achievement. A second insert with the same id
     * fails under the default ABORT strategy.
     */
    @PrimaryKey
    @NonNull
    public String googleId;
    public boolean unlocked;
    public boolean sentToGoogle;

    public AchievementEntry(@NonNull String googleId, boolean unlocked, boolean sentToGoogle) {
        this.googleId = googleId;
        this.unlocked = unlocked;
        this.sentToGoogle = sentToGoogle;
    }
}
