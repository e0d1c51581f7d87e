/*
 * Stand-in for the AdMob mediation adapter class. The app only uses it as the key of
 * AdRequest.Builder.addNetworkExtrasBundle(); it has no behaviour.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
