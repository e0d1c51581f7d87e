/*
 * Stand-in for Google Play Billing's BillingClient (the real library is not available here).
 * It is a store that answers "unpaid":
 * - startConnection() reports OK to onBillingSetupFinished(); isReady() is true from then until
 *   endConnection().
 * - queryPurchasesAsync() answers OK with a copy of OWNED_PURCHASES, which is empty unless a test
 *   fills it. OWNED_PURCHASES is the single place purchases come from: a test makes the user paid
 *   with e.g. BillingClient.OWNED_PURCHASES.add(new Purchase(Purchase.PurchaseState.PURCHASED,
 *   "com.jalnotia.englishlistening.product")) before the app queries. Only tests touch it.
 * - queryProductDetailsAsync() and querySkuDetailsAsync() answer OK with one entry for each product
 *   id asked for (that id, in-app, an empty price) and nothing else, so the app shows its own
 *   fallback price strings and its Buy reaches launchBillingFlow().
 * - acknowledgePurchase() answers OK.
 * - launchBillingFlow() returns OK and then tells the PurchasesUpdatedListener USER_CANCELED with
 *   no purchases: no purchase is ever completed.
 * Every answer is posted to the main thread, as the real client does.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** The purchases the store reports as owned. Empty (unpaid) unless a test adds to it. */
    public static final List<Purchase> OWNED_PURCHASES = new ArrayList<>();

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(ok());
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>(OWNED_PURCHASES);
        post(() -> responseListener.onQueryPurchasesResponse(ok(), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId, product.productType));
        }
        post(() -> responseListener.onProductDetailsResponse(ok(), details));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skusList) {
            details.add(new SkuDetails(sku, params.type));
        }
        post(() -> responseListener.onSkuDetailsResponse(ok(), details));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        post(() -> responseListener.onAcknowledgePurchaseResponse(ok()));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        post(() -> listener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, "Purchase not completed (stand-in store)"), null));
        return ok();
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
