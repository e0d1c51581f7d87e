/*
 * Shows and loads a banner ad, either in an activity's layout or in a given view. The two
 * overloads differ only in where they look up R.id.adView and R.id.ad_line. Both return early on a
 * null argument, when ReferenceControl.isProActive is true or when UtilFunction.isOnline is false,
 * and in those cases the views keep the visibility the layout gave them.
 */
package mivavo.lib.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.jalnotia.library.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import mivavo.lib.controler.ReferenceControl;

public class AdsUtil {

    public static void addAdMod(Activity context) {
        if (context == null) return;
        if (ReferenceControl.isProActive(context)) return;

        if (!UtilFunction.isOnline(context)) return;

        AdView mAdView = context.findViewById(R.id.adView);
        View ad_line = context.findViewById(R.id.ad_line);

        // Both views are looked up in the activity's content view and made visible before the
        // request is sent.
        mAdView.setVisibility(View.VISIBLE);
        ad_line.setVisibility(View.VISIBLE);

        Bundle extra = new Bundle();
        // The extras bundle is empty, so the request carries no extra network options.
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extra).build();
        mAdView.loadAd(adRequest);
    }

    public static void addAdMod(Activity context, View view) {
        if (context == null) return;
        if (view == null) return;
        if (ReferenceControl.isProActive(context)) return;

        if (!UtilFunction.isOnline(context)) return;

        AdView mAdView = view.findViewById(R.id.adView);
        View ad_line = view.findViewById(R.id.ad_line);
        // Here the lookup is scoped to the given view, for layouts that the activity's content
        // view does not contain.
        mAdView.setVisibility(View.VISIBLE);
        ad_line.setVisibility(View.VISIBLE);

        Bundle extra = new Bundle();
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extra).build();
        mAdView.loadAd(adRequest);
    }

}
