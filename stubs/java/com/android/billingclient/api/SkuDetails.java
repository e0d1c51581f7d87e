/*
 * Stand-in for Google Play Billing's (deprecated) SkuDetails. The stand-in store answers a SKU
 * query with one of these for each SKU asked for: that SKU, its type, an empty price. Only the
 * member the app reads exists.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }
}
