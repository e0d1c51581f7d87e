/*
 * Stand-in for the app's wrapper around Google's User Messaging Platform (UMP) consent SDK, which
 * this build cannot have. Consent counts as gathered: ads may be requested, and gatherConsent
 * reports back at once with no error.
 */
package com.jalnotia.englishlistening.common;

import android.app.Activity;
import android.content.Context;

public class GoogleMobileAdsConsentManager {

    private static GoogleMobileAdsConsentManager instance;

    /**
     * Called once consent gathering is over; error is null when it went well.
     */
    public interface OnConsentGatheringCompleteListener {
        void consentGatheringComplete(FormError error);
    }

    /**
     * Why consent could not be gathered.
     */
    public interface FormError {
        int getErrorCode();

        String getMessage();
    }

    private GoogleMobileAdsConsentManager() {
    }

    public static GoogleMobileAdsConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleMobileAdsConsentManager();
        }
        return instance;
    }

    public boolean canRequestAds() {
        return true;
    }

    public void gatherConsent(Activity activity, OnConsentGatheringCompleteListener listener) {
        listener.consentGatheringComplete(null);
    }
}
