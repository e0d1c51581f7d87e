/*
 * Shows the price of a single one-time in-app product in a narrow dialog-style window and lets the
 * user buy it. On an acknowledged purchase, it stores the product as an active pack and restarts
 * the app. Setup gets the shared BillingManager and registers a purchase listener. The price query
 * then runs either right away, if the billing client is already ready, or later from onConnected.
 * The purchase button looks up SKU details and launches the billing flow. Results come back
 * through the listener, which passes each purchase to handlePurchase.
 */
package com.jalnotia.englishlistening;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.jalnotia.englishlistening.common.BillingManager;
import com.jalnotia.englishlistening.controller.ReferenceControl;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Implements BillingManager.onConnectedListener so that the manager can call back when its billing
 * client finishes connecting after this screen opens.
 */
public class RemoveAdsActivity extends AppCompatActivity implements BillingManager.onConnectedListener {
    TextView tvPrice;
    BillingManager billingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_remove_ads);
        // The window takes 90% of the screen width (80% on tablets, set just below) and wraps its
        // content in height, which makes the activity look like a dialog.
        getWindow().setLayout(UtilFunction.getScreenWidth(RemoveAdsActivity.this, 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        if (UtilFunction.isTablet(RemoveAdsActivity.this)) {
            getWindow().setLayout(UtilFunction.getScreenWidth(RemoveAdsActivity.this, 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside the window do not close it; the cancel button or back are the ways out.
        setFinishOnTouchOutside(false);

        tvPrice = findViewById(R.id.tv_price);

        findViewById(R.id.btn_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.btn_purchase).setOnClickListener(v -> startPurchaseFlow());

        buildAndConnectBillingClient();
    }

    private void buildAndConnectBillingClient() {
        // The listener is given to the shared manager and receives every purchase update. An OK
        // result with a non-null list sends each purchase to handlePurchase, a user cancel shows a
        // short notice, and any other code shows the debug message.
        billingManager = BillingManager.getInstance(this, (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                for (Purchase purchase : list) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.USER_CANCELED) {
                Toast.makeText(this, "Purchase canceled", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Error: " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        // If the client is already connected, the price is fetched now; otherwise onConnected
        // fetches it once the connection completes.
        if (billingManager.isBillingClientReady()) {
            queryProductDetails();
        } else {
            billingManager.setOnConnectedListener(this);
        }
    }

    @Override
    public void onConnected() {
        queryProductDetails();
    }

    private void queryProductDetails() {
        List<QueryProductDetailsParams.Product> queryProductDetails = new ArrayList<>();
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId("com.jalnotia.englishlistening.product")
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        queryProductDetails.add(product);
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(queryProductDetails)
                .build();
        billingManager.getBillingClient().queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                 // The price is shown only for an OK result with at least one entry; since only
                 // one product is requested, the first entry is that product.
                 if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                     ProductDetails productDetails = productDetailsList.get(0);
                     // requireNonNull throws if the product carries no one-time purchase offer,
                     // which is the case for any product that is not an in-app type.
                     String price = Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails()).getFormattedPrice();

                     // An empty formatted price falls back to the string resource, so the label is
                     // never left blank after a successful query.
                     if(!TextUtils.isEmpty(price))
                         tvPrice.setText(price);
                     else
                         tvPrice.setText(getString(R.string.string_money_buy_app));
                 }
        });
    }

    private void startPurchaseFlow() {
        // When offline, a message is shown and no SKU query is started.
        if(!UtilFunction.isOnline(RemoveAdsActivity.this)) {
            UtilToast.showMessage(R.string.no_internet_connect, RemoveAdsActivity.this);
            return;
        }

        List<String> skuList = new ArrayList<>();
        skuList.add("com.jalnotia.englishlistening.product");

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();

        // The product is looked up again through the SKU details API, and the flow is launched for
        // the entry whose id matches. A non-OK result or a null list shows an error toast.
        billingManager.getBillingClient().querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    if (skuDetails.getSku().equals("com.jalnotia.englishlistening.product")) {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                        billingManager.getBillingClient().launchBillingFlow(RemoveAdsActivity.this, flowParams);
                    }
                }
            } else {
                Toast.makeText(this, "Unable to retrieve product details", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handlePurchase(Purchase purchase) {
        // Only PURCHASED purchases act here, so pending ones are ignored. An already acknowledged
        // purchase is also left untouched in this method.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingManager.getBillingClient().acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The pack flag is stored only after the acknowledgement returns OK, keyed
                        // by the product id, and then the process restarts so the whole app reads
                        // the new state.
                        ReferenceControl.setActivePack(RemoveAdsActivity.this, "com.jalnotia.englishlistening.product", true);
                        restartApp();
                    }
                });
            }
        }
    }

    private void restartApp() {
        // From Android Q onward, the package launch intent is started after finishAffinity, and
        // then the process is ended.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            finishAffinity();
            startActivity(intent);
            System.exit(0);
        } else {
            // Below Q, an RTC alarm fires a PendingIntent for HomeActivity 100 ms from now, and
            // then the process exits. FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the
            // same request code, so only this one is scheduled.
            int id = 5749329;
            Intent intent = new Intent(RemoveAdsActivity.this, HomeActivity.class);
            PendingIntent pi = PendingIntent.getActivity(RemoveAdsActivity.this, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            final AlarmManager mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            mAlarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pi);
            System.exit(0);
        }
    }
}
