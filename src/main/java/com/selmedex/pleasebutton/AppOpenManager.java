/*
 * Registers itself for the application's activity lifecycle events. It counts started activities
 * to catch the move from zero to one, and it keeps the latest started or resumed activity to show
 * the ad on. The loaded ad, the showing flag and that activity are shared between the lifecycle
 * methods and the ad callbacks. fetchAd runs once at construction and again after each dismissal.
 */
package com.selmedex.pleasebutton;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Loads an app open ad and shows it when the app comes to the foreground (its first activity is
 * started), then loads the next one. AdsListener hears when a shown ad is dismissed.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {

    public interface AdsListener {
        void onAdDismiss();
    }

    /**
     * Set by callers; it is checked for null before each dismissal is reported.
     */
    public AdsListener AdsListener;
    private final Application application;
    private AppOpenAd appOpenAd = null;
    private Activity currentActivity = null;
    private boolean isShowingAd = false;
    /**
     * Activities between onActivityStarted and onActivityStopped; 0 means the app is in the
     * background.
     */
    private int startedActivities = 0;

    public AppOpenManager(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
        fetchAd();
    }

    public boolean isShowingAd() {
        return isShowingAd;
    }

    private void fetchAd() {
        AppOpenAd.load(application, application.getString(R.string.app_open_ad_id), new AdRequest.Builder().build(),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        // The ad is only stored here; it is shown the next time the started count
                        // rises from 0.
                        appOpenAd = ad;
                    }
                });
    }

    private void showAdIfAvailable() {
        // Skips while an ad is on screen, before any ad has loaded, or when no activity is at
        // hand.
        if (isShowingAd || appOpenAd == null || currentActivity == null) {
            return;
        }
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                isShowingAd = true;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // The used ad is dropped so a later foreground cannot show it again.
                appOpenAd = null;
                isShowingAd = false;
                fetchAd();
                if (AdsListener != null) {
                    AdsListener.onAdDismiss();
                }
            }
        });
        appOpenAd.show(currentActivity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        currentActivity = activity;
        // The post-increment compares the old count, so only the step from 0 to 1 shows an ad.
        // Going from activity A to B starts B before A stops, so the count runs 1, 2, 1 and no ad
        // appears.
        if (startedActivities++ == 0) {
            showAdIfAvailable();
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Clears the reference only while it still points at the destroyed activity, so a newer
        // one is kept.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }
}
