/*
 * Fixed list of unlockable sounds, each an UnlockedSoundEntry built from a display label and a
 * short key.
 */
package com.selmedex.pleasebutton.google_game;

import com.selmedex.pleasebutton.db.UnlockedSoundEntry;

import java.util.Arrays;
import java.util.List;

public class UnlockSounds {
    /**
     * Arrays.asList gives a fixed-size list, so entries can be replaced but not added or removed.
     */
    public static List<UnlockedSoundEntry> allSounds = Arrays.asList(
            new UnlockedSoundEntry("Please 4", "please4"),
            new UnlockedSoundEntry("Please 5", "please5"),
            new UnlockedSoundEntry("Please 6", "please6"),
            new UnlockedSoundEntry("Please 7", "please7"),
            new UnlockedSoundEntry("Please 8", "please8"),
            new UnlockedSoundEntry("Please 9", "please9"),
            new UnlockedSoundEntry("Please 10", "please10")
    );
}
