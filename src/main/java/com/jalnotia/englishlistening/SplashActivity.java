/*
 * Runs at launch. It applies night mode and language, restores earlier in-app purchases into
 * stored pack flags, and, for users without the pro pack, gathers ad consent and initializes the
 * Mobile Ads SDK. It then refreshes the cached "recommend.db" if it is missing or older than four
 * hours, and calls startup on every branch. Startup asks for storage permission below Android Q
 * and then sends a server request. Its reply opens the home or first-open screen, straight away
 * for pro users or after an app-open ad. While downloading, a Handler animates a "Downloading"
 * label, and this repeating callback is removed when the screen moves on or is destroyed.
 */
package com.jalnotia.englishlistening;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.jalnotia.englishlistening.common.GoogleMobileAdsConsentManager;
import com.jalnotia.englishlistening.common.UtilLanguage;
import com.jalnotia.englishlistening.common.UtilPurchase;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.jalnotia.englishlistening.controller.ServerDataController;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilStorage;
import mivavo.lib.common.WebserviceMess;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class SplashActivity extends AppCompatActivity{
	private static final String LOG_TAG = "SplashActivity";
    // Request code for the external storage write permission.
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 110;
    // Ensures the Google Mobile Ads SDK is initialized only once.
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

	// Set once consent gathering has finished.
	private final AtomicBoolean gatherConsentFinished = new AtomicBoolean(false);
	// Use a {@link GoogleMobileAdsConsentManager} to manage the Google UMP SDK.
	private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
	private BillingClient billingClient;

	Handler handlerDownloadingBlink;
	Runnable runnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A stored value of -1 means no mode has been saved yet, so the current system night
		// setting is saved as the first choice.
		if(ReferenceControl.getNightMode(SplashActivity.this) == -1) {
			if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)	ReferenceControl.saveNightMode(SplashActivity.this, AppCompatDelegate.MODE_NIGHT_YES);
			else ReferenceControl.saveNightMode(SplashActivity.this, AppCompatDelegate.MODE_NIGHT_NO);
		}
		// The mode is applied before super.onCreate so that this activity is created with it.
		AppCompatDelegate.setDefaultNightMode(ReferenceControl.getNightMode(SplashActivity.this));
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		UtilLanguage.setLanguageCode(SplashActivity.this);

		// The SKU list has to be filled before billing connects, because checkPreviousPurchases
		// walks UtilPurchase.skuList to match restored purchases.
		UtilPurchase.createSkuList();
		// Purchase updates are ignored on this screen; restored purchases are read through
		// queryPurchasesAsync instead.
		billingClient = BillingClient.newBuilder(SplashActivity.this).setListener((billingResult, list) -> {
		}).enablePendingPurchases().build();
		connectBillingClient();
		testProActive();

		// The pro check reads the flags stored so far. The restore started above finishes
		// asynchronously, so its results may only count on a later launch.
		if (!UtilPurchase.isProActive(SplashActivity.this)) {
			googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
			googleMobileAdsConsentManager.gatherConsent(
					SplashActivity.this,
					consentError -> {
						// The data download starts whether or not consent was obtained. The error
						// is only logged.
						downloadLastUpdateData();
						if (consentError != null) {
							// Consent not obtained in current session.
							Log.w(LOG_TAG, String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
						}
						gatherConsentFinished.set(true);
						// Initialize the Google Mobile Ads SDK.
						initializeMobileAdsSdk();
					});
		}else {
			downloadLastUpdateData();
		}
	}

	// Method to connect to the Google Play Billing Library for restore purchase
	private void connectBillingClient() {
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Restoring runs only when billing setup returns OK; a disconnect does nothing.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					checkPreviousPurchases();
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}

	private void checkPreviousPurchases() {
		billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, list) -> {
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				for (Purchase purchase : list) {
					// A purchase is handled once for each known SKU it contains, so one purchase
					// covering two listed SKUs sets two flags.
					for(String skuId : UtilPurchase.skuList) {
						if(purchase.getSkus().contains(skuId)){
							handlePurchase(purchase, skuId);
						}
					}
				}
			}
		});
	}

	private void handlePurchase(Purchase purchase, String skuId) {
		// PURCHASED and unacknowledged means acknowledge first, then set the flag on OK. PURCHASED
		// and acknowledged sets the flag directly. Any other state, such as pending, clears the
		// flag for that SKU.
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams acknowledgePurchaseParams =
						AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();
				billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						ReferenceControl.setActivePack(SplashActivity.this, skuId, true);
					}
				});
			} else {
				ReferenceControl.setActivePack(SplashActivity.this, skuId, true);
			}
		} else {
			ReferenceControl.setActivePack(SplashActivity.this, skuId, false);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A cancelled request returns empty result arrays, which counts as a denial here and
		// closes the splash.
		if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startup();
			} else {
				finish();
			}
		}
	}

	private void startup() {
		boolean havePermission;
		// From Android Q onward, permission is treated as granted and no request is made.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			havePermission = true;
		}else
			havePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!havePermission) {
			// Permission is not granted
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
		} else {
			WebserviceMess req = new WebserviceMess();
			req.setMessId(1);
			// The callback runs when ServerDataController posts to this Handler. Because the
			// Handler was created on the UI thread, it can start activities. Pro users go straight
			// on, and others first pass through MyApplication's app-open ad.
			Handler.Callback callback = msg -> {
				testProActive();
				if(UtilPurchase.isProActive((SplashActivity.this))) { // Pro Active
					startMainActivity();
				}else {
					((MyApplication)getApplication()).showAdIfAvailable(SplashActivity.this, this::startMainActivity);
				}
				return true;
			};
			ServerDataController controller = new ServerDataController(SplashActivity.this, new Handler(callback), req);
			// The request runs on the shared thread pool, not the serial AsyncTask executor.
			controller.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void startMainActivity() {
		// On Android 13 and later, a first launch without notification permission goes to
		// FirstOpenAppActivity. Once the permission is granted, or after the first open, the home
		// screen is used, and older versions always use home.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
				startHomeActivity();
			} else {
				if(ReferenceControl.isFirstOpenApp(SplashActivity.this))
					startFirstOpenAppActivity();
				else
					startHomeActivity();
			}
		}else {
			startHomeActivity();
		}

		overridePendingTransition(R.animator.zoom_enter, R.animator.zoom_exit);
		// The dots animation is stopped before finishing, because it keeps reposting itself every
		// 500 ms.
		if(handlerDownloadingBlink != null && runnable != null)
			handlerDownloadingBlink.removeCallbacks(runnable);
		finish();
	}

	private void startHomeActivity() {
		startActivity(new Intent(UtilLanguage.updateLanguage(SplashActivity.this), HomeActivity.class));
	}

	private void startFirstOpenAppActivity() {
		startActivity(new Intent(UtilLanguage.updateLanguage(SplashActivity.this), FirstOpenAppActivity.class));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(handlerDownloadingBlink != null && runnable != null)
			handlerDownloadingBlink.removeCallbacks(runnable);
		if(billingClient != null) {
			billingClient.endConnection();
		}
	}

	/** Initialize the Google Mobile Ads SDK on a background thread. */
	private void initializeMobileAdsSdk() {
		// getAndSet makes only the first caller go on, even if consent completes more than once.
		if (isMobileAdsInitializeCalled.getAndSet(true)) {
			return;
		}

		// Set your test devices.
		MobileAds.setRequestConfiguration(
				new RequestConfiguration.Builder()
						.setTestDeviceIds(Arrays.asList(new String[]{""}))
						.build());

		// Initialize the Google Mobile Ads SDK on a background thread.
		new Thread(
				() -> {
					// Initialization runs off the main thread. Afterwards, the app-open ad load is
					// handed back to the UI thread.
					MobileAds.initialize(SplashActivity.this, initializationStatus -> {});
					runOnUiThread(() -> ((MyApplication)getApplication()).loadAd(SplashActivity.this));
				})
				.start();
	}

	private void testProActive() {
	}

	private void downloadLastUpdateData() {
    	// A storage folder needs at least 2*1024*1024 = 2,097,152 free bytes. With no folder, or
    	// when offline, startup runs after 1.5 s without downloading.
    	File folderData = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening", 2*1024*1024L, true);
		if(folderData == null || !UtilFunction.isOnline(SplashActivity.this)) {
			new Handler().postDelayed(this::startup, 1500);
			return;
		}
		downloadingBlink();
		File fileDb = UtilStorage.getCacheFile(SplashActivity.this, "jalnotia.englishlistening" + File.separator + "data", "recommend.db");
    	if(fileDb != null && fileDb.exists()) { // Exists in cache
			long lastModified = fileDb.lastModified();
			// 14,400,000 ms is four hours. A file modified five hours ago is 18,000,000 ms old, so
			// it is downloaded again, while one modified an hour ago is kept.
			if(System.currentTimeMillis() - lastModified > 14400000) // 4 hours
				downloadLastUpdateDataNow(folderData);
			else
				new Handler().postDelayed(this::startup, 1500);
		}else { // Not cached yet
			downloadLastUpdateDataNow(folderData);
		}
	}

	private void downloadingBlink() {
    	TextView textView = findViewById(R.id.tv_downloading);
    	// The count is held in a one-element array so that the anonymous Runnable can change it.
    	final int[] numberOfDots = {0};
		handlerDownloadingBlink = new Handler();
		runnable = new Runnable() {
			@Override
			public void run() {
				// The count cycles 1, 2, 3, 0, so the label reads "Downloading.", "Downloading..",
				// "Downloading..." and then "Downloading" with no dots.
				numberOfDots[0] = (numberOfDots[0] + 1) % 4;
				{
					StringBuilder newWord = new StringBuilder();
					for (int i = 0; i < numberOfDots[0]; i++) {
						newWord.append(".");
					}
					textView.setText(String.format("Downloading%s", newWord));
				}
				// The callback reschedules itself every 500 ms until removeCallbacks is called.
				handlerDownloadingBlink.postDelayed(this, 500);
			}
		};
		handlerDownloadingBlink.post(runnable);
	}

	private void downloadLastUpdateDataNow(File folderToSave) {
		// The file is saved as recommend.db in the "data" folder under the chosen storage dir.
		// Both success and error continue to startup, so a failed download does not block launch.
		AndroidNetworking.download("https://www.dropbox.com/scl/fi/FILE_ID_PLACEHOLDER/recommend_v2.db?rlkey=RLKEY_PLACEHOLDER&dl=1", folderToSave.getAbsolutePath() + File.separator + "data", "recommend.db")
				.setTag("downloadDatabase")
				.setPriority(Priority.HIGH)
				.build()
				.setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
				})
				.startDownload(new DownloadListener() {
					@Override
					public void onDownloadComplete() {
						startup();
					}

					@Override
					public void onError(ANError anError) {
						startup();
					}
				});
	}
}
