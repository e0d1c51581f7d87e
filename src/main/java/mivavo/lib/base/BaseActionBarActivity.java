/*
 * An AppCompat base activity that may load one interstitial ad and shows it when the activity
 * closes. A subclass calls initAds, which does nothing when ReferenceControl.isProActive is true
 * or when a random draw says to skip. Otherwise the load callback stores the ad in the
 * interstitial field. Back presses go through finish, which shows that stored ad, if there is one,
 * only when UtilFunction.isOnline is true, and then closes the activity.
 */
package mivavo.lib.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnotia.library.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilRandom;
import mivavo.lib.controler.ReferenceControl;

public class BaseActionBarActivity extends AppCompatActivity {

    private InterstitialAd interstitial;

    @Override
    public void onBackPressed() {
        // Sending back presses through finish means the back key also gets the interstitial step
        // instead of a plain close.
        finish();
    }

    @Override
    public void finish() {
        if (!UtilFunction.isOnline(this)) {
            super.finish();
            return;
        }
        displayInterstitial();
        super.finish();
    }

    protected void initAds() {
        if (ReferenceControl.isProActive(this))
            return;
        // only load an interstitial for about half of the sessions
        float percent = 0.5f;
        // With percent 0.5 the threshold is 10 * 0.5 = 5.0, so any draw below 5 skips the load.
        if (UtilRandom.random(0, 9) < 10 * percent)
            return;

        Bundle extra = new Bundle();
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extra).build();
        InterstitialAd.load(this, getString(R.string.admob_id_interstitial), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitial = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                interstitial = null;
            }
        });
    }

    public void displayInterstitial() {
        try {
            if (interstitial != null) {
                // If initAds was never called, or its load failed, the field is null and nothing
                // is shown. Any exception from show is swallowed, so finish still closes the
                // activity.
                interstitial.show(this);
            }
        } catch (Exception ignored) {
        }
    }

}
