// Stand-in for the Play Games SDK (not served by any registry): saved games live in memory and never conflict.
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SnapshotsClient {

    SnapshotsClient() {
    }

    /**
     * Opens the saved game with the given name. An unknown name gives null data, unless
     * createIfNotFound is true, which stores an empty saved game first.
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        byte[] stored = Games.snapshots.get(name);
        if (stored == null) {
            if (!createIfNotFound) {
                return Tasks.forResult(new DataOrConflict<>(null));
            }
            stored = new byte[0];
            Games.snapshots.put(name, stored);
        }
        Games.openSnapshots.add(name);
        return Tasks.forResult(new DataOrConflict<>(new OpenSnapshot(name, stored.clone())));
    }

    /** Stores the snapshot's current contents under its name. */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        OpenSnapshot open = (OpenSnapshot) snapshot;
        Games.snapshots.put(open.name, open.contents.clone());
        Games.openSnapshots.remove(open.name);
        return Tasks.forResult(open);
    }

    /** Closes the snapshot and leaves the stored contents as they were. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        Games.openSnapshots.remove(((OpenSnapshot) snapshot).name);
        return Tasks.forResult(null);
    }

    /**
     * This always gives an empty listing, whatever is stored, while the SDK lists the player's
     * saved games.
     */
    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<>(new SnapshotMetadataBuffer(), false));
    }

    public static class DataOrConflict<T> {

        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public boolean isConflict() {
            return false;
        }

        /** Always null: the stand-in never reports a conflict. */
        public SnapshotConflict getConflict() {
            return null;
        }

        public T getData() {
            return data;
        }
    }

    public static class SnapshotConflict {

        private final Snapshot snapshot;

        private SnapshotConflict(Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }
    }

    /** An open saved game: it is its own contents and metadata. */
    private static class OpenSnapshot implements Snapshot, SnapshotContents, SnapshotMetadata {

        private final String name;
        private byte[] contents;

        OpenSnapshot(String name, byte[] contents) {
            this.name = name;
            this.contents = contents;
        }

        @Override
        public SnapshotContents getSnapshotContents() {
            return this;
        }

        @Override
        public SnapshotMetadata getMetadata() {
            return this;
        }

        @Override
        public boolean writeBytes(byte[] content) {
            contents = content.clone();
            return true;
        }

        @Override
        public byte[] readFully() {
            return contents.clone();
        }
    }
}
