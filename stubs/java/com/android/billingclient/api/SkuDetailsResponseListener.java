/*
 * Stand-in for Google Play Billing's SkuDetailsResponseListener (answer of querySkuDetailsAsync;
 * the stand-in store always answers with an empty list).
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
