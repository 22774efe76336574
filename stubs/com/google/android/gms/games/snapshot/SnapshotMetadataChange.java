// Stand-in for the Play Games SDK (not served by any registry): metadata changes are accepted and dropped.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public class SnapshotMetadataChange {

    private SnapshotMetadataChange() {
    }

    public static class Builder {

        public Builder fromMetadata(SnapshotMetadata metadata) {
            return this;
        }

        public Builder setDescription(String description) {
            return this;
        }

        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            return this;
        }

        public Builder setCoverImage(Bitmap coverImage) {
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
