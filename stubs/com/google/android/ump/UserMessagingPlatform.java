// Stand-in for the User Messaging Platform consent SDK (not served by any registry): no form is ever required.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {

    /** Every update succeeds at once. */
    private static final ConsentInformation CONSENT_INFORMATION =
            (activity, params, onSuccess, onFailure) -> onSuccess.onConsentInfoUpdateSuccess();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        // Updates succeed at once, unlike the real SDK's server request.
        return CONSENT_INFORMATION;
    }

    /** No form is required, so the listener hears at once that it was dismissed without error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
