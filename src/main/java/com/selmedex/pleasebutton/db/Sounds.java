package com.selmedex.pleasebutton.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A saved recording: its display name and the path of its WAV file.
 */
@Entity(tableName = "sounds")
public class Sounds {
    /**
     * It is 0 before insert, and Room assigns it on insert. updateSound and deleteSound find the
     * row by this id.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    private String name;
    private String path;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
