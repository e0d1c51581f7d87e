/*
 * Stand-in for Google Play Billing's ProductDetailsResponseListener (answer of
 * queryProductDetailsAsync; the stand-in store always answers with an empty list).
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
