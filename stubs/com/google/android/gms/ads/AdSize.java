// Stand-in for the Google Mobile Ads SDK (not served by any registry): a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    /** Height of a plain banner, in dp. */
    private static final int BANNER_HEIGHT = 50;

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The height is fixed at 50 dp here, while the SDK sizes it per device.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, BANNER_HEIGHT);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
