/*
 * Stand-in for Google Play Billing's (deprecated) SkuDetails. The stand-in store answers every SKU
 * query with an empty list, so no instance is ever made; only the member the app reads exists.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private String sku;

    private SkuDetails() {
    }

    public String getSku() {
        return sku;
    }
}
