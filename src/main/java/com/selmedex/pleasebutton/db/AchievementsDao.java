/*
 * Room access to achievements: a lookup by Google id that returns null when absent, and a plain
 * insert that fails on a duplicate id.
 */
package com.selmedex.pleasebutton.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface AchievementsDao {
    @Query("SELECT * FROM achievements WHERE googleId = :googleId LIMIT 1")
    AchievementEntry findByGoogleId(String googleId);

    @Insert
    void insert(AchievementEntry entry);
}
