// Stand-in for the Play Games SDK (not served by any registry): the result of listing saved games, carrying nothing.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataBuffer {

    /** Frees the listing; this one holds nothing to free. */
    public void release() {
    }
}
