// Stand-in for the User Messaging Platform consent SDK (not served by any registry): only the dismissal listener.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        /** The error is null when the form was dismissed, or not needed, without a problem. */
        void onConsentFormDismissed(FormError formError);
    }
}
