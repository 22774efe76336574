/*
 * Splash screen that deletes a database file on first launch, goes full screen and runs the
 * consent update flow. Once the flow finishes, or fails, it schedules navigation to MainActivity
 * after TIMEOUT. Navigation is skipped while an app-open ad is showing; because this activity
 * registers as the ad listener, dismissing the ad navigates instead. isNavigating stops a second
 * start when the delayed post and an ad dismissal both arrive. onDestroy drops pending posts and
 * unregisters the listener.
 */
package com.selmedex.pleasebutton;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.File;
import java.io.PrintStream;

public class SplashActivity extends AppCompatActivity implements AppOpenManager.AdsListener {

    /**
     * Delay in milliseconds between the end of the consent flow and navigation.
     */
    private static final long TIMEOUT = 1000;
    private ConsentInformation consentInformation;
    private SharedPreferences mPreferences;
    boolean isFirstTime;
    boolean isNavigating = false;
    /** Runs the delayed navigation; onDestroy drops what is still pending. */
    private final Handler handler = new Handler();

    /**
     * Deletes the named file and its "-journal" companion from the app's databases directory, for
     * example yeetbutton.db and yeetbutton.db-journal; failures are only printed.
     */
    public static void deleteDatabaseFile(Context context, String dbName) {
        File dataDir = new File(context.getApplicationInfo().dataDir + "/databases");
        File dbFile = new File(dataDir, dbName);
        boolean deleted = dbFile.delete();
        System.out.println(deleted ? "Database deleted" : "Failed to delete database");
        File journalFile = new File(dataDir, dbName + "-journal");
        if (journalFile.exists()) {
            boolean journalDeleted = journalFile.delete();
            System.out.println(journalDeleted ? "Database journal deleted" : "Failed to delete database journal");
        }
    }

    protected void navigateToMain() {
        // While an ad is showing nothing happens and isNavigating stays false, which leaves
        // onAdDismiss to navigate later.
        if (!MyApplication.appOpenManager.isShowingAd()) {
            isNavigating = true;
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onAdDismiss() {
        // The flag keeps a dismissal that follows the delayed navigation from starting
        // MainActivity a second time.
        if (!isNavigating)
            navigateToMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as true, so a fresh install counts as a first run, and the flag is
        // written false before the delete so it runs only once.
        isFirstTime = mPreferences.getBoolean("firstTime", true);
        if (isFirstTime) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("firstTime", false);
            editor.apply();
            deleteDatabaseFile(this, "yeetbutton.db");
        }
        // Window features must be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_splash);

        // Registered before the consent flow starts, so an ad dismissed meanwhile reaches
        // onAdDismiss.
        MyApplication.appOpenManager.AdsListener = this;

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // On success the consent form is loaded and shown if required, and on failure the error is
        // logged; both paths end in the same delayed navigation.
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    // The consent information state was updated.
                    // You are now ready to check if a form is available.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            SplashActivity.this,
                            loadAndShowError -> {
                                // A form error is only logged and does not stop navigation.
                                if(loadAndShowError != null) {
                                    // Consent gathering failed.
                                    Log.w("splash_consent", String.format("%s: %s",
                                            loadAndShowError.getErrorCode(),
                                            loadAndShowError.getMessage()));
                                }
                                Log.w("splash_consent", "3tana");
                                // Navigation is posted TIMEOUT ms after the form callback, which
                                // returns whether or not a form was shown.
                                handler.postDelayed(() -> {
                                   if(!isNavigating)
                                       navigateToMain();
                                }, TIMEOUT);
                            }
                    );
                    Log.w("splash_consent", "dkhlna");
                },
                requestConsentError -> {
                    // Consent gathering failed.
                    Log.w("splash_consent", String.format("%s: %s",
                            requestConsentError.getErrorCode(),
                            requestConsentError.getMessage()));
                    // A failed consent request still moves on to MainActivity after the same
                    // delay.
                    handler.postDelayed(() -> {
                        if(!isNavigating)
                            navigateToMain();
                    }, TIMEOUT);
                });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left before its delay ends opens nothing.
        handler.removeCallbacksAndMessages(null);
        // sets ads listener to be nothing
        if (MyApplication.appOpenManager.AdsListener instanceof SplashActivity) {
            MyApplication.appOpenManager.AdsListener = null;
        }
    }
}
