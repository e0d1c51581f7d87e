/*
 * Stand-in for Google Play Billing's BillingClientStateListener. The stand-in BillingClient always
 * finishes setup with OK and never disconnects.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
