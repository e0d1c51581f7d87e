/*
 * Opens one lesson list chosen by the "EXTRA_LESSON" intent extra. It sets the title, adds a
 * banner ad in most cases, and places the matching fragment in the main container. Most cases skip
 * the banner when UtilPurchase reports that lesson's pack as active. Case 2 adds no banner, while
 * cases 14 and 1000 add one without checking a purchase. Closing the screen goes through finish.
 * When online, finish shows an interstitial if one has loaded, and only case 1000 starts a load.
 * Otherwise a random draw may open the rating screen.
 */
package com.jalnotia.englishlistening;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jalnotia.englishlistening.awabeapp.RatingJalnotiaAppActivity;
import com.jalnotia.englishlistening.common.AdsUtil;
import com.jalnotia.englishlistening.common.Def;
import com.jalnotia.englishlistening.common.GoogleMobileAdsConsentManager;
import com.jalnotia.englishlistening.common.UtilPurchase;
import com.jalnotia.englishlistening.fragment.TabAdvancedDetailFragment;
import com.jalnotia.englishlistening.fragment.TabBasicDetailFragment;
import com.jalnotia.englishlistening.fragment.TabConversationDetailFragment;
import com.jalnotia.englishlistening.fragment.TabFavoriteWordsDetailFragment;
import com.jalnotia.englishlistening.fragment.TabInterestingLessonsFragment;
import com.jalnotia.englishlistening.fragment.TabLessonsDetailFragment;
import com.jalnotia.englishlistening.fragment.TabVideoLessonsFragment;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilRandom;
import mivavo.lib.controler.ReferenceControl;

public class ReplaceFragmentGeneralActivity extends AppCompatActivity {
	InterstitialAd interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_lesson_ent_all);

		findViewById(R.id.img_back).setOnClickListener(v -> finish());

		// A missing lesson extra means 6. The entry position is passed on only for cases 6, 15 and
		// 16. A value with no matching case sets no title and leaves the container empty.
		int lesson = getIntent().getIntExtra("EXTRA_LESSON", 6);
		int pos = getIntent().getIntExtra("EXTRA_POSITION_ENTRY", 0);

		TextView tvTitle = findViewById(R.id.tv_title);

		// The video-list cases pass their own lesson number to
		// TabVideoLessonsFragment.newInstance. For example, a lesson of 19 opens the story2 list
		// with the argument 19, and a banner appears unless pack 19 is active.
		switch (lesson) {
			case 1:
				tvTitle.setText(getString(R.string.tab_basic_grammar));
				addBanner(lesson);
				changeFragment(new TabBasicDetailFragment());
				break;
			case 2:
				tvTitle.setText(getString(R.string.tab_advanced));
				changeFragment(new TabAdvancedDetailFragment());
				break;
			case 3:
				tvTitle.setText(getString(R.string.tab_last_update));
				addBanner(lesson);
				changeFragment(TabVideoLessonsFragment.newInstance(3));
				break;
			case 7:
				tvTitle.setText(getString(R.string.tab_interesting));
				addBanner(lesson);
				changeFragment(TabInterestingLessonsFragment.newInstance());
				break;
			case 6:
				tvTitle.setText(getString(R.string.tab_lesson));
				addBanner(lesson);
				changeFragment(TabLessonsDetailFragment.newInstance(lesson, pos));
				break;
			case 15:
				tvTitle.setText(getString(R.string.tab_entertainment));
				addBanner(lesson);
				changeFragment(TabLessonsDetailFragment.newInstance(lesson, pos));
				break;
			case 16:
				tvTitle.setText(getString(R.string.tab_chem_stories));
				addBanner(lesson);
				changeFragment(TabLessonsDetailFragment.newInstance(lesson, pos));
				break;
			case 11:
				tvTitle.setText(getString(R.string.tab_conversation1));
				addBanner(lesson);
				changeFragment(TabConversationDetailFragment.newInstance(11));
				break;
			case 12:
				tvTitle.setText(getString(R.string.tab_conversation2));
				addBanner(lesson);
				changeFragment(TabConversationDetailFragment.newInstance(12));
				break;
			case 13:
				tvTitle.setText(getString(R.string.tab_conversation3));
				addBanner(lesson);
				changeFragment(TabConversationDetailFragment.newInstance(13));
				break;
			case 18:
				tvTitle.setText(getString(R.string.tab_story1));
				addBanner(lesson);
				changeFragment(TabVideoLessonsFragment.newInstance(18));
				break;
			case 19:
				tvTitle.setText(getString(R.string.tab_story2));
				addBanner(lesson);
				changeFragment(TabVideoLessonsFragment.newInstance(19));
				break;
			case 8:
				tvTitle.setText(getString(R.string.tab_story3));
				addBanner(lesson);
				changeFragment(TabVideoLessonsFragment.newInstance(8));
				break;
			case 14:
				tvTitle.setText(getString(R.string.tab_movie));
				// The movie list adds the banner directly, with no purchase check.
				AdsUtil.addAdMod(ReplaceFragmentGeneralActivity.this);
				changeFragment(TabVideoLessonsFragment.newInstance(14));
				break;
			case 17:
				tvTitle.setText(getString(R.string.tab_shorts));
				addBanner(lesson);
				changeFragment(TabVideoLessonsFragment.newInstance(17));
				break;
            case 20:
                tvTitle.setText(getString(R.string.tab_communication));
				addBanner(lesson);
                changeFragment(TabVideoLessonsFragment.newInstance(20));
                break;
            case 21:
                tvTitle.setText(getString(R.string.tab_reading));
				addBanner(lesson);
                changeFragment(TabVideoLessonsFragment.newInstance(21));
                break;
            case 22:
                tvTitle.setText(getString(R.string.tab_pronunciation));
				addBanner(lesson);
                changeFragment(TabVideoLessonsFragment.newInstance(22));
                break;
			case 1000:
				tvTitle.setText(getString(R.string.menu_favorite_example));
				AdsUtil.addAdMod(ReplaceFragmentGeneralActivity.this);
				// This case is the only one that starts loading an interstitial, so in every other
				// case finish sees a null ad.
				initInterstitial();
				changeFragment(new TabFavoriteWordsDetailFragment());
				break;
		}
	}

	private void addBanner(int lesson) {
		// The purchase check uses the lesson number as the pack key. For example, lesson 6 shows
		// the banner unless pack 6 is active.
		if(!UtilPurchase.isActivePack(ReplaceFragmentGeneralActivity.this, lesson))
			AdsUtil.addAdMod(ReplaceFragmentGeneralActivity.this);
	}

	private void changeFragment(Fragment fragment) {
		// The fragment replaces whatever is in main_fragment under the tag "fragment". The commit
		// is asynchronous.
		getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment, "fragment").commit();
	}

	@Override
	public void finish() {
		// Offline, the ad step is skipped entirely, and the activity just closes.
		if(!UtilFunction.isOnline(ReplaceFragmentGeneralActivity.this)){
			super.finish();
			return;
		}
		// The ad or rating screen is started before super.finish, so it appears as this activity
		// closes.
		displayInterstitial();
		super.finish();
	}

	protected void initInterstitial() {
		// If the random value is below 5, no request is made, so only some visits load an
		// interstitial.
		int num = UtilRandom.random(0,9);
		if(num < 5)
			return;

		Bundle extras = new Bundle();
		if (!GoogleMobileAdsConsentManager.getInstance(ReplaceFragmentGeneralActivity.this).canRequestAds()) {
			// When the consent manager says ads cannot be requested, the "npa" extra of "1" asks
			// AdMob for non-personalized ads.
			extras.putString("npa", "1");
		}
		AdRequest adRequest = new AdRequest.Builder()
				.addNetworkExtrasBundle(AdMobAdapter.class, extras)
				.build();

		// Loading is asynchronous. The field is set only when the load succeeds, and it is cleared
		// on failure, so a finish that comes before the load completes shows nothing.
		InterstitialAd.load(ReplaceFragmentGeneralActivity.this, getString(R.string.admob_id_interstitial), adRequest, new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						interstitial = interstitialAd;
					}
					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						interstitial = null;
					}
				});
	}

	public void displayInterstitial() {
		// Exceptions from showing the ad or starting the rating screen are swallowed, so finish
		// still closes the activity.
		try {
			if(interstitial != null)
				interstitial.show(ReplaceFragmentGeneralActivity.this);
			else {
				// With no loaded ad, the rating screen opens only when the random value equals the
				// number from Def.getNumRandomAds and the app is not yet marked as rated.
				if(UtilRandom.random(0, 9) == Def.getNumRandomAds(ReplaceFragmentGeneralActivity.this)) {
					if (!ReferenceControl.isRatedApp(ReplaceFragmentGeneralActivity.this)) {
						startActivity(new Intent(ReplaceFragmentGeneralActivity.this, RatingJalnotiaAppActivity.class));
					}
				}
			}
		}catch (Exception ignored) {}
	}
}
