package com.selmedex.pleasebutton.db;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A sound unlocked on the gift screen: its display name and the name of its raw resource.
 */
@Entity(tableName = "unlocked_sounds", indices = {@Index(value = "rawRes", unique = true)})
public class UnlockedSoundEntry {
    // Left at 0 so Room generates it. Duplicates are kept out by the unique rawRes index, not by
    // the id.
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String name;
    public String rawRes;

    public UnlockedSoundEntry(String name, String rawRes) {
        this.name = name;
        this.rawRes = rawRes;
    }
}
