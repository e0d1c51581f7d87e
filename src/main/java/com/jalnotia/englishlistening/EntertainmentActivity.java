/*
 * Shows a vertically paged list of entries passed in the launching intent, starting at a given
 * index, with arrow buttons and swipes kept in sync through the shared position field. getContents
 * hands the list to BookMarkDB, attaches the adapter and jumps to the start index. Each later page
 * selection updates the counter text and arrow visibility, and plays the entry's sound when
 * auto-play is on and its type is 1. An interstitial may be loaded at creation and is shown from
 * finish, with a fallback that can open a promotion or rating screen instead.
 */
package com.jalnotia.englishlistening;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.jalnotia.englishlistening.adapter.EntertainmentAdapter_;
import com.jalnotia.englishlistening.awabeapp.AdmodJalnotiaAppActivity;
import com.jalnotia.englishlistening.awabeapp.AppEntry;
import com.jalnotia.englishlistening.awabeapp.DefJalnotiaApp;
import com.jalnotia.englishlistening.awabeapp.RatingJalnotiaAppActivity;
import com.jalnotia.englishlistening.common.Def;
import com.jalnotia.englishlistening.common.GoogleMobileAdsConsentManager;
import com.jalnotia.englishlistening.common.UtilPurchase;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilRandom;

import java.util.ArrayList;

public class EntertainmentActivity extends AppCompatActivity {
    ViewPager2 viewPager;
    ArrayList<GeneralEntry> lessonDetailEntries = new ArrayList<>();
    EntertainmentAdapter_ adapter;
    GeneralEntry entry;
    int position;
    TextView tvSize;
    ProgressBar pbLoading;
    ImageView imgBack, imgAutoPlay, imgArrowUp, imgArrowDown;
    protected InterstitialAd interstitial;
    boolean isFirstTime = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entertainment);
        // The intent must carry the list and a valid index, because the entry at that index is
        // read right away on the next line.
        lessonDetailEntries = (ArrayList<GeneralEntry>) getIntent().getSerializableExtra("EXTRA_ENTRY_LIST");
        position = getIntent().getIntExtra("EXTRA_POSITION_ENTRY", 0);
        entry = lessonDetailEntries.get(position);
        viewPager = findViewById(R.id.viewPager);
        tvSize = findViewById(R.id.tv_size);
        pbLoading = findViewById(R.id.pb_loading);
        imgBack = findViewById(R.id.img_back);
        imgAutoPlay = findViewById(R.id.img_auto_play);
        imgArrowUp = findViewById(R.id.img_arrow_up);
        imgArrowDown = findViewById(R.id.img_arrow_down);

        viewPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        // Passes false so no toast appears at startup; only the auto-play click passes true.
        updateImgAutoPlay(false);
        // Must run after the views are looked up, and before any click, because it creates the
        // adapter that the arrow handlers read.
        getContents();
        initAds();

        imgAutoPlay.setOnClickListener(v -> {
            // Flips the stored preference first, so updateImgAutoPlay reads the new value for both
            // the icon and the toast.
            ReferenceControl.setAutoPlayEntertainment(this, !ReferenceControl.isAutoPlayEntertainment(this));
            updateImgAutoPlay(true);
        });

        imgBack.setOnClickListener(v -> {
            finish();
        });

        imgArrowUp.setOnClickListener(v -> {
            // Up is hidden at index 0, so this can't go below 0; reaching 0 jumps without
            // animation and hides the button.
            position = position - 1;
            if (position == 0) {
                imgArrowUp.setVisibility(View.GONE);
                viewPager.setCurrentItem(position, false);
            } else {
                viewPager.setCurrentItem(position, true);
            }
            imgArrowDown.setVisibility(View.VISIBLE);
        });

        imgArrowDown.setOnClickListener(v -> {
            position = position + 1;
            // With 5 items, stepping to index 4 hides Down and jumps without animation.
            if (position == adapter.getItemCount() - 1) {
                imgArrowDown.setVisibility(View.GONE);
                viewPager.setCurrentItem(position, false);
            } else {
                viewPager.setCurrentItem(position, true);
            }
            imgArrowUp.setVisibility(View.VISIBLE);
        });

        imgArrowUp.setOnLongClickListener(v -> {
            // A long press jumps straight to the first page and sets both arrows to match.
            position = 0;
            viewPager.setCurrentItem(position, false);
            imgArrowUp.setVisibility(View.GONE);
            imgArrowDown.setVisibility(View.VISIBLE);
            return true;
        });

        imgArrowDown.setOnLongClickListener(v -> {
            // A long press jumps straight to the last page; with 5 items position becomes 4.
            position = adapter.getItemCount() - 1;
            viewPager.setCurrentItem(position, false);
            imgArrowUp.setVisibility(View.VISIBLE);
            imgArrowDown.setVisibility(View.GONE);
            return true;
        });

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int positionSelect) {
                super.onPageSelected(positionSelect);
                // the first selection is the one fired when the adapter is attached
                if (isFirstTime) {
                    isFirstTime = false;
                } else {
                    // Keeps position in step with swipes, so the arrow handlers step from the page
                    // that is actually shown.
                    position = positionSelect;
                    entry = lessonDetailEntries.get(position);
                    String str = (position + 1) + "/" + adapter.getItemCount();
                    tvSize.setText(str);
                    updateImgArrow(positionSelect);

                    // Only entries whose type is 1 are auto-played; other types stay silent even
                    // with auto-play on.
                    if (entry.getTypeImageText() == 1 && ReferenceControl.isAutoPlayEntertainment(EntertainmentActivity.this)) {
                        adapter.playSoundPosition(entry, position);
                    }
                }
            }
        });
    }

    private void getContents() {
        new BookMarkDB(this).setEntertainment(lessonDetailEntries);
        adapter = new EntertainmentAdapter_(this, lessonDetailEntries);
        viewPager.setAdapter(adapter);
        // Posted so the jump runs after the pager has taken the new adapter, landing on the
        // starting index without animation.
        viewPager.post(() -> {
            viewPager.setCurrentItem(position, false);
        });

        // Auto-plays the starting entry under the same rule used on page changes.
        if (lessonDetailEntries != null && !lessonDetailEntries.isEmpty() && entry.getTypeImageText() == 1 && ReferenceControl.isAutoPlayEntertainment(this)) {
            adapter.playSoundPosition(entry, position);
        }
        updateImgArrow(position);

        pbLoading.setVisibility(View.GONE);
        // The counter is only made visible when the count is not 1, and it always starts as "1/N"
        // (e.g. "1/3"); later page selections overwrite it.
        if (adapter.getItemCount() != 1) {
            tvSize.setVisibility(View.VISIBLE);
            String str = (1) + "/" + adapter.getItemCount();
            tvSize.setText(str);
        }
    }

    /**
     * Up is hidden on the first index and Down on the last; with a single item both are hidden.
     */
    private void updateImgArrow(int positionSelect) {
        if (positionSelect == 0) {
            imgArrowUp.setVisibility(View.GONE);
        } else {
            imgArrowUp.setVisibility(View.VISIBLE);
        }

        if (positionSelect == adapter.getItemCount() - 1) {
            imgArrowDown.setVisibility(View.GONE);
        } else {
            imgArrowDown.setVisibility(View.VISIBLE);
        }
    }

    private void updateImgAutoPlay(boolean isDisplayToast) {
        boolean isAutoPlay = ReferenceControl.isAutoPlayEntertainment(this);
        imgAutoPlay.setImageResource(isAutoPlay ? R.drawable.ic_auto_play_on : R.drawable.ic_auto_play_off);
        if (isDisplayToast)
            Toast.makeText(this, getString(isAutoPlay ? R.string.auto_play_on : R.string.auto_play_off), Toast.LENGTH_LONG).show();
    }

    /**
     * Skips loading when the pack check passes or a random draw is below 1. Otherwise the loaded
     * ad is kept in interstitial, which is cleared on failure and read later by
     * displayInterstitial.
     */
    protected void initAds() {
        if (UtilPurchase.isActivePack(this, 15))
            return;
        if (UtilRandom.random(0, 9) < 1)
            return;
        Bundle extras = new Bundle();
        if (!GoogleMobileAdsConsentManager.getInstance(this).canRequestAds()) {
            // The "npa" extra set to "1" asks AdMob for non-personalized ads when consent does not
            // allow a normal request.
            extras.putString("npa", "1");
        }

        AdRequest interstitialAdRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        InterstitialAd.load(this, this.getString(R.string.admob_id_interstitial), interstitialAdRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitial = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        interstitial = null;
                    }
                });
    }

    @Override
    public void finish() {
        // The ad is shown before the activity closes; the back button also reaches this through
        // finish.
        displayInterstitial();
        super.finish();
    }

    /**
     * Uses a loaded interstitial when there is one. Otherwise, when a random draw equals
     * Def.getNumRandomAds, it opens the promotion screen for an app from getAppEntryAdmod, or,
     * when none is found or pro is active, the rating screen unless the app is already rated.
     * Exceptions are caught so that finish still completes.
     */
    public void displayInterstitial() {
        if (UtilPurchase.isActivePack(this, 15))
            return;

        try {
            if (interstitial != null) {
                interstitial.show(this);
            } else {
                if (UtilRandom.random(0, 9) == Def.getNumRandomAds(this)) {
                    AppEntry entry = getAppEntryAdmod();
                    if (entry == null || UtilPurchase.isProActive(this)) {
                        if (!mivavo.lib.controler.ReferenceControl.isRatedApp(this)) {
                            startActivity(new Intent(this, RatingJalnotiaAppActivity.class));
                        }

                    } else {
                        Intent i = new Intent(this, AdmodJalnotiaAppActivity.class);
                        i.putExtra("EXTRA_APP_ENTRY", entry);
                        startActivity(i);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first listed app that is not installed and whose stored int under its package
     * name is below 1; returns null for a null or empty list, or when no app matches.
     */
    protected AppEntry getAppEntryAdmod() {
        if (DefJalnotiaApp.appList == null || DefJalnotiaApp.appList.size() == 0)
            return null;
        for (AppEntry app : DefJalnotiaApp.appList) {
            if (!UtilFunction.isAppInstall(this, app.getStrpackage())
                    && mivavo.lib.controler.ReferenceControl.getIntValue(this, app.getStrpackage()) < 1) {
                return app;
            }
        }
        return null;
    }
}
