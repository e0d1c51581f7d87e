/*
 * Stand-in for Google Mobile Ads' LoadAdError. Every load in the stand-in SDK fails with
 * noFill(): code 3 (no fill), so no ad is ever shown.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /** The failure every stand-in load reports. */
    public static LoadAdError noFill() {
        return new LoadAdError(3, "No fill (stand-in ads SDK never serves ads).", "com.google.android.gms.ads");
    }
}
