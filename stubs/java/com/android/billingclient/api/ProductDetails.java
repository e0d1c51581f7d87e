/*
 * Stand-in for Google Play Billing's ProductDetails. The stand-in store answers every product
 * query with an empty list, so no instance is ever made; only the members the app reads exist.
 */
package com.android.billingclient.api;

public class ProductDetails {
    private OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    private ProductDetails() {
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public static class OneTimePurchaseOfferDetails {
        private String formattedPrice;

        private OneTimePurchaseOfferDetails() {
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
