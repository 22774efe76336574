// Stand-in for the Play Games SDK (not served by any registry): the bytes of an open saved game.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public interface SnapshotContents {

    boolean writeBytes(byte[] content);

    byte[] readFully() throws IOException;
}
