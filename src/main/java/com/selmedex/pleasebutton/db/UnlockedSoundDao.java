package com.selmedex.pleasebutton.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface UnlockedSoundDao {
    /**
     * ids are generated in ascending order, so this lists sounds in the order they were unlocked.
     */
    @Query("SELECT * FROM unlocked_sounds ORDER BY id")
    List<UnlockedSoundEntry> getAll();

    @Query("SELECT * FROM unlocked_sounds ORDER BY id")
    LiveData<List<UnlockedSoundEntry>> getAllLiveData();

    /**
     * Returns null when no sound with this raw resource name is stored.
     */
    @Query("SELECT * FROM unlocked_sounds WHERE rawRes = :rawRes LIMIT 1")
    UnlockedSoundEntry findByRaw(String rawRes);

    /**
     * Inserts the entry unless one with the same rawRes is stored already (rawRes is unique).
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertIfNeed(UnlockedSoundEntry entry);
}
