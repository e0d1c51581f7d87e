/*
 * Stand-in for Google Play Billing's Purchase. The stand-in store never creates one by itself;
 * a test builds one with the product id(s) and PurchaseState.PURCHASED and puts it in
 * BillingClient.OWNED_PURCHASES to make the app see a paid user. The purchase starts
 * unacknowledged, so the app goes through acknowledgePurchase() as it would on a device.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final int purchaseState;
    private final List<String> skus;

    public Purchase(int purchaseState, String... productIds) {
        this.purchaseState = purchaseState;
        this.skus = new ArrayList<>(Arrays.asList(productIds));
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return "stand-in-token:" + String.join(",", skus);
    }

    public List<String> getSkus() {
        return skus;
    }

    public boolean isAcknowledged() {
        return false;
    }
}
