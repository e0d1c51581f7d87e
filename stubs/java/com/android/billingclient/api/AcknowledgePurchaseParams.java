/*
 * Stand-in for Google Play Billing's AcknowledgePurchaseParams: a plain builder holding the token.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    private final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            // A token left unset is accepted here; the real builder throws
            // IllegalArgumentException.
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
