/*
 * A plain-Activity version of the interstitial flow. When a subclass calls initAds, the user is
 * not pro and the random draw passes, it first adds the banner through AdsUtil.addAdMod. It then
 * loads one interstitial into the protected field, which subclasses can also read. finish shows
 * that interstitial when it is present and UtilFunction.isOnline is true, then closes the
 * activity.
 */
package mivavo.lib.base;

import android.app.Activity;
import android.os.Bundle;

import com.jalnotia.library.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import com.jalnotia.englishlistening.common.AdsUtil;
import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilRandom;
import mivavo.lib.controler.ReferenceControl;

public class BaseActivity extends Activity {

    protected InterstitialAd interstitial;

    @Override
    public void onBackPressed() {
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
        // only load ads for about half of the sessions
        float percent = 0.5f;
        // The threshold is 10 * 0.5 = 5.0, so a draw below 5 skips both the banner and the
        // interstitial for this session.
        if (UtilRandom.random(0, 9) < 10 * percent)
            return;

        // The banner is added only on sessions that passed both checks above, so the banner and
        // the interstitial are always skipped or tried together.
        AdsUtil.addAdMod(this);

        Bundle extra = new Bundle();
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extra).build();
        InterstitialAd.load(this, getString(R.string.admob_id_interstitial), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                interstitial = interstitialAd;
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
                // A null field means no ad was loaded, or the load failed. Exceptions from show
                // are swallowed, so finish always reaches super.finish.
                interstitial.show(this);
            }
        } catch (Exception ignored) {
        }
    }
}
