package com.selmedex.pleasebutton.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface SoundDao {
    /**
     * Both reads share ORDER BY id, so a row has the same position in either. RecodingDialog
     * relies on getSounds() order.
     */
    @Query("SELECT * FROM sounds ORDER BY id")
    LiveData<List<Sounds>> getLiveSounds();

    @Query("SELECT * FROM sounds ORDER BY id")
    List<Sounds> getSounds();

    /**
     * Counts every row, so it is 0 on an empty table.
     */
    @Query("SELECT COUNT(*) FROM sounds")
    int totalRecords();

    @Insert
    void insertSound(Sounds sound);

    @Update
    void updateSound(Sounds sound);

    @Delete
    void deleteSound(Sounds sound);
}
