/*
 * Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (answer of
 * acknowledgePurchase; the stand-in store always answers OK).
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
