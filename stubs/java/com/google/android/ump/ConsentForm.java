/*
 * Stand-in for the User Messaging Platform's ConsentForm: only its dismissed listener, which
 * UserMessagingPlatform.loadAndShowConsentFormIfRequired() calls.
 */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
