package com.selmedex.pleasebutton.fragment;

/**
 * One entry of the main screen's sound list: a raw resource id (-1 for a recording, which is
 * played from its path), an id, the name shown and the recording's path.
 */
public class sound {
    /**
     * A raw resource id, or -1 for a recording.
     */
    private final int sound;
    private final int id;
    private final String name;
    /**
     * Used for playback only when sound is -1.
     */
    private final String path;

    public sound(int sound, int id, String name, String path) {
        this.sound = sound;
        this.id = id;
        this.name = name;
        this.path = path;
    }

    public int getSound() {
        return sound;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
