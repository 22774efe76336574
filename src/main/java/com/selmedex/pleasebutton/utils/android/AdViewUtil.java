/*
 * Builds an adaptive anchored banner ad sized to the activity's screen width and adds it to a
 * parent view once an ad loads. getAdSize turns the display width from pixels into
 * density-independent units for the banner size, and insertAdView uses it, starts a load and
 * returns the view at once, before it is in the layout.
 */
package com.selmedex.pleasebutton.utils.android;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.selmedex.pleasebutton.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdViewUtil {

    public static AdSize getAdSize(Activity context){
        WindowManager windowsManager = context.getWindowManager();
        Display display = windowsManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Dividing by density gives the width in dp, which the adaptive size expects; for example
        // 1080 px at density 2.75 gives 392.7, truncated by the cast to 392.
        int adWidth = (int)(outMetrics.widthPixels/outMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context,adWidth);
    }

    public static AdView insertAdView(final Activity context, final ViewGroup parent){
        final AdView adView = new AdView(parent.getContext());
        adView.setAdUnitId(parent.getContext().getString(R.string.ads_id_banner));
        adView.setAdSize(getAdSize(context));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The view is attached only once an ad has loaded, so the parent never shows an
                // empty banner slot; a refresh loads again into the view already attached.
                if (adView.getParent() == null) {
                    parent.addView(adView);
                }
            }
        });
        return adView;
    }
}
