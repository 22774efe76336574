// Stand-in for the Play Games SDK (not served by any registry): popup settings are ignored.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {

    GamesClient() {
    }

    public void setGravityForPopups(int gravity) {
    }

    public void setViewForPopups(View view) {
    }
}
