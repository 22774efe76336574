// Stand-in for the Google Mobile Ads SDK (not served by any registry): nothing to configure.
package com.google.android.gms.ads;

public class MobileAds {

    private MobileAds() {
    }

    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
        // The stand-in never contacts an ad server, so the configuration has no effect.
    }
}
