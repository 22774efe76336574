// Stand-in for the Google Mobile Ads SDK (not served by any registry): loads deliver a blank ad.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class AppOpenAd {

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }

    private FullScreenContentCallback fullScreenContentCallback;

    private AppOpenAd() {
    }

    /** Reports a new ad later on the main looper, never during this call. */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            AppOpenAdLoadCallback loadCallback) {
        // This never calls onAdFailedToLoad, which the SDK calls when no ad is available.
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new AppOpenAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
        this.fullScreenContentCallback = fullScreenContentCallback;
    }

    /** Shows and dismisses at once. */
    public void show(Activity activity) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        }
    }
}
