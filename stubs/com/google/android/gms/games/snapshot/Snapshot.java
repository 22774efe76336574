// Stand-in for the Play Games SDK (not served by any registry): an open saved game.
package com.google.android.gms.games.snapshot;

public interface Snapshot {

    SnapshotContents getSnapshotContents();

    SnapshotMetadata getMetadata();
}
