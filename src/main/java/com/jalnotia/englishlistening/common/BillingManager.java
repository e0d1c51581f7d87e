/*
 * Holds one process-wide billing client that connects as soon as it is created and reconnects
 * whenever the service drops. The first getInstance call fixes the client and its purchase
 * listener; later calls return the same instance and ignore their arguments. A flag tracks
 * readiness: it is set on successful setup and cleared on disconnect. An optional callback is told
 * each time setup succeeds.
 */
package com.jalnotia.englishlistening.common;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;

public class BillingManager {
    private static BillingManager instance;
    private BillingClient billingClient;
    private boolean isReady = false;
    onConnectedListener onConnectedListener;

    /**
     * A listener set after setup has already finished is not called for that past connection, only
     * for later successful reconnects.
     */
    public void setOnConnectedListener(BillingManager.onConnectedListener onConnectedListener) {
        this.onConnectedListener = onConnectedListener;
    }

    public interface onConnectedListener {
        void onConnected();
    }

    private BillingManager(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        // The application context is used so the singleton does not hold on to the caller's
        // context.
        billingClient = BillingClient.newBuilder(context.getApplicationContext())
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build();
        startConnection();
    }

    public static BillingManager getInstance(Context context,PurchasesUpdatedListener purchasesUpdatedListener) {
        if (instance == null) {
            instance = new BillingManager(context,purchasesUpdatedListener);
        }
        return instance;
    }

    private void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isReady = true;
                    if (onConnectedListener != null) {
                        onConnectedListener.onConnected();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The flag is cleared before reconnecting, so isBillingClientReady reports false
                // during the new attempt.
                isReady = false;
                // Thử kết nối lại
                startConnection();
            }
        });
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    // Hàm kiểm tra trạng thái kết nối
    public boolean isBillingClientReady() {
        // Needs both the flag from setup and the client's own readiness, so it stays false until
        // setup succeeds, even right after creation.
        return isReady && billingClient != null && billingClient.isReady();
    }

    // Hàm ngắt kết nối
    public void endConnection() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }
}
