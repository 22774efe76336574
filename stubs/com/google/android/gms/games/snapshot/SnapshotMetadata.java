// Stand-in for the Play Games SDK (not served by any registry): a saved game's metadata, carrying nothing.
package com.google.android.gms.games.snapshot;

public interface SnapshotMetadata {
}
