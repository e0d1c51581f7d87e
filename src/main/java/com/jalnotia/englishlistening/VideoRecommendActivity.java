/*
 * Plays the YouTube video of the lesson passed in the launching Intent under "EXTRA_LESSON_ENTRY"
 * and shows its transcript as touch-to-translate text. The transcript comes from the entry itself,
 * or from a cached "<videoId>.txt" file, or from a download into a storage folder that is then
 * read back. The entry's type decides which of these paths runs, or whether the transcript area is
 * hidden. Three radio buttons write translate-mode preferences, and updateRadioTrans reads them
 * back. A favorite icon toggles a bookmark. An interstitial is loaded in onCreate and shown when
 * the user leaves through back or the offline button.
 */
package com.jalnotia.englishlistening;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.jalnotia.englishlistening.awabeapp.AdmodJalnotiaAppActivity;
import com.jalnotia.englishlistening.awabeapp.AppEntry;
import com.jalnotia.englishlistening.awabeapp.DefJalnotiaApp;
import com.jalnotia.englishlistening.awabeapp.RatingJalnotiaAppActivity;
import com.jalnotia.englishlistening.common.Def;
import com.jalnotia.englishlistening.common.GoogleMobileAdsConsentManager;
import com.jalnotia.englishlistening.common.Util;
import com.jalnotia.englishlistening.common.UtilPurchase;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilRandom;
import mivavo.lib.common.UtilStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class VideoRecommendActivity extends AppCompatActivity {
	/**
	 * Replaced in onCreate by the Intent extra. The rest of the activity reads and changes this
	 * entry, through setTranscript and setFavorite.
	 */
	private GeneralEntry lessonEntry = new GeneralEntry();
	/**
	 * Set only once the player reports ready and null until then, which is why onPause checks it
	 * before pausing.
	 */
	YouTubePlayer youTubePlayer;

	private RadioButton radioTransWord;
	private RadioButton radioTransSentence;
	private RadioButton radioTransDict;
	ImageView imgFavorite;
	TextView tvTranscipt;
	LinearLayout lnButton;
	ProgressBar pbLoading;
	LinearLayout lnEmpty;
	FrameLayout frTranscript;
	LinearLayout lnTranslate;
	View view1;
	View view2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.activity_video_recommend);

		lessonEntry = (GeneralEntry) getIntent().getSerializableExtra("EXTRA_LESSON_ENTRY");
		YouTubePlayerView youTubePlayerView = findViewById(R.id.youtube_player_view);
		radioTransWord = findViewById(R.id.radio_trans_word);
		radioTransSentence = findViewById(R.id.radio_trans_sentence);
		radioTransDict = findViewById(R.id.radio_trans_dict);
		tvTranscipt = findViewById(R.id.tv_transcript);
		imgFavorite = findViewById(R.id.img_favorite_video);
		lnButton = findViewById(R.id.ln_button);
		pbLoading = findViewById(R.id.pb_loading);
		lnEmpty = findViewById(R.id.ln_empty);
		frTranscript = findViewById(R.id.fr_transcript);
		lnTranslate = findViewById(R.id.ln_translate);
		view1 = findViewById(R.id.view_1);
		view2 = findViewById(R.id.view_2);



		// Type 14 hides the button row and always loads the transcript from a file. Type 6 makes
		// the player fill the screen and hides the transcript and translate areas. Other types
		// show the entry's own transcript when it is non-empty, and fall back to the file path
		// otherwise.
		if (lessonEntry.getType() == 14) {
			lnButton.setVisibility(View.GONE);
			checkTxt();
		} else if (lessonEntry.getType() == 6) {
			youTubePlayerView.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			hideMisc();
		} else {
			if (!TextUtils.isEmpty(lessonEntry.getTranscript())) {
				tvTranscipt.setText(lessonEntry.getTranscript());
				Util.touchTranslate(this, lessonEntry.getType(), tvTranscipt, tvTranscipt.getText().toString());
			} else {
				checkTxt();
			}
		}

		// Each radio button stores the two flags so that at most one is true. updateRadioTrans
		// then derives the checked states from the stored values rather than from the click.
		radioTransWord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ReferenceControl.setTranslateSentence(VideoRecommendActivity.this, false);
				ReferenceControl.setTranslateDict(VideoRecommendActivity.this, false);
				updateRadioTrans();
			}
		});
		radioTransSentence.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ReferenceControl.setTranslateSentence(VideoRecommendActivity.this, true);
				ReferenceControl.setTranslateDict(VideoRecommendActivity.this, false);
				updateRadioTrans();
			}
		});
		radioTransDict.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ReferenceControl.setTranslateSentence(VideoRecommendActivity.this, false);
				ReferenceControl.setTranslateDict(VideoRecommendActivity.this, true);
				updateRadioTrans();
			}
		});

		imgFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addFavorite();
			}
		});
		findViewById(R.id.img_listen_offline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent resultIntent = new Intent(VideoRecommendActivity.this, OfflineRecommendActivity.class);
				// Types 1, 2, 4, 11, 12 and 13 go to LessonsAllActivity and all others to
				// OfflineRecommendActivity, with the entry passed under the same key. The
				// interstitial is tried after the next screen starts and before this one finishes.
				if (lessonEntry.getType() == 1 ||
						lessonEntry.getType() == 4 ||
						lessonEntry.getType() == 11 ||
						lessonEntry.getType() == 12 ||
						lessonEntry.getType() == 13 ||
						lessonEntry.getType() == 2) {
					resultIntent = new Intent(VideoRecommendActivity.this, LessonsAllActivity.class);
				}
				resultIntent.putExtra("EXTRA_LESSON_ENTRY", lessonEntry);
				startActivity(resultIntent);
				displayInterstitial();
				finish();
			}
		});

		findViewById(R.id.img_combo_translate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Util.transEnglishWithDict(VideoRecommendActivity.this, "");
			}
		});

		// A vertical flag of 1 in portrait sets the player height to half the screen height, for
		// example 2400 px giving 1200 px. In landscape, the layout's own height is kept.
		if (lessonEntry.getVertical() == 1 && !UtilFunction.isLandScape(this)) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			int height = displayMetrics.heightPixels;
			height = height / 2;
			ViewGroup.LayoutParams params = youTubePlayerView.getLayoutParams();
			params.height = height;
			youTubePlayerView.setLayoutParams(params);
		}

		// Ties the player view to the activity lifecycle, so the player view follows the
		// activity's lifecycle changes.
		getLifecycle().addObserver(youTubePlayerView);
		youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
			@Override
			public void onReady(YouTubePlayer youTubePlayer) {
				super.onReady(youTubePlayer);
				VideoRecommendActivity.this.youTubePlayer = youTubePlayer;
				// Each ready event loads the entry's video from second 0.
				youTubePlayer.loadVideo(lessonEntry.getVideoId(), 0);
			}
		});

		// Loading starts here so an ad can be ready before the user leaves through back or the
		// offline button.
		initFullAds();
		updateRadioTrans();
		updateFavoriteUI();
		// The hint toast is skipped for type 6, whose transcript is hidden. It is also skipped
		// once the stored counter reaches 10.
		if (lessonEntry.getType() != 6 && mivavo.lib.controler.ReferenceControl.getNumAdsApp(this) < 10) {
			Toast.makeText(this, getString(R.string.touch_to_translate), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Makes the player fill its parent in both width and height.
	 */
	private void adjustYoutubePlayerViewForLandscape() {
		YouTubePlayerView youTubePlayerView = findViewById(R.id.youtube_player_view);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		youTubePlayerView.setLayoutParams(layoutParams);
	}


	/**
	 * With the vertical flag at 1, keeps the existing layout params and sets the height to half
	 * the screen. Otherwise it replaces them with full width and wrap-content height.
	 */
	private void adjustYoutubePlayerViewForPortrait() {
		YouTubePlayerView youTubePlayerView = findViewById(R.id.youtube_player_view);

		if (lessonEntry.getVertical() == 1) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			int height = displayMetrics.heightPixels;
			height = height / 2;
			ViewGroup.LayoutParams params = youTubePlayerView.getLayoutParams();
			params.height = height;
			youTubePlayerView.setLayoutParams(params);
		} else {
			youTubePlayerView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}


	/**
	 * Used for type 6 so the player gets the whole screen. It hides the button row, the transcript
	 * frame, the translate row and both divider views.
	 */
	private void hideMisc() {
		lnButton.setVisibility(View.GONE);
		frTranscript.setVisibility(View.GONE);
		lnTranslate.setVisibility(View.GONE);
		view1.setVisibility(View.GONE);
		view2.setVisibility(View.GONE);
	}

	private void checkTxt() {
		// The lookup uses the relative path "<package>/transcript" with the file name
		// "<videoId>.txt", which is the same name that downloadTxt saves under.
		File fileTxt = UtilStorage.getCacheFile(this, "jalnotia.englishlistening" + File.separator + "transcript", lessonEntry.getVideoId() + ".txt");
		// A cached transcript is read from the folder where the cache lookup found it.
		if (fileTxt != null) {
			setTextTxt(fileTxt.getParent());
		} else {
			downloadTxt();
		}
	}

	/**
	 * With no connection, or with no storage that has enough free space, the spinner is hidden and
	 * the empty view is shown without any request.
	 */
	private void downloadTxt() {
		if (!UtilFunction.isOnline(this)) {
			pbLoading.setVisibility(View.GONE);
			lnEmpty.setVisibility(View.VISIBLE);
			return;
		}
		pbLoading.setVisibility(View.VISIBLE);
		// Requires at least 2 * 1024 * 1024 = 2,097,152 bytes free in the chosen storage
		// directory.
		File storageDir = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening", 2 * 1024 * 1024, true);
		if (storageDir == null) {
			pbLoading.setVisibility(View.GONE);
			lnEmpty.setVisibility(View.VISIBLE);
			return;
		}
		String txtFolder = storageDir.getAbsolutePath() +
				File.separator + "transcript";
		// Saves the file as "<videoId>.txt" inside txtFolder, which is exactly the path setTextTxt
		// rebuilds and reads. Tagging with this activity lets onDestroy cancel the request.
		AndroidNetworking.download("http://203.0.113.10/generalgkfgkhjfkfkjgkfjgkgjkeiei/transcripttxt/" + lessonEntry.getVideoId() + ".txt", txtFolder, lessonEntry.getVideoId() + ".txt")
				.setTag(this)
				.setPriority(Priority.HIGH)
				.build().startDownload(new DownloadListener() {
			@Override
			public void onDownloadComplete() {
				setTextTxt(txtFolder);
			}

			@Override
			public void onError(ANError anError) {
				// Any file found under the transcript cache path is deleted. That way the next
				// checkTxt downloads again instead of reading it, and the empty view replaces the
				// spinner.
				File fileTxt = UtilStorage.getCacheFile(VideoRecommendActivity.this, "jalnotia.englishlistening" + File.separator + "transcript", lessonEntry.getVideoId() + ".txt");
				if (fileTxt != null) {
					fileTxt.delete();
				}
				pbLoading.setVisibility(View.GONE);
				lnEmpty.setVisibility(View.VISIBLE);
			}
		});
	}

	public void setTextTxt(String txtFolder) {
		// Every line read gets a trailing '\n'. A missing or unreadable file produces empty
		// text, and the empty view is shown instead.
		String str = readTxtFile(txtFolder + File.separator + lessonEntry.getVideoId() + ".txt");
		if (TextUtils.isEmpty(str)) {
			pbLoading.setVisibility(View.GONE);
			lnEmpty.setVisibility(View.VISIBLE);
			return;
		}
		// Stored back into the entry, so the loaded transcript travels with it when the entry is
		// passed on to the next screen.
		lessonEntry.setTranscript(str);
		tvTranscipt.setText(str);
		Util.touchTranslate(this, lessonEntry.getType(), tvTranscipt, tvTranscipt.getText().toString());
		pbLoading.setVisibility(View.GONE);
	}

	/**
	 * Reads with the platform default charset and ends every line with '\n', so "a\r\nb" becomes
	 * "a\nb\n". Any exception returns "" and drops the text read so far.
	 */
	public String readTxtFile(String filePath) {
		StringBuilder text = new StringBuilder();
		try {
			FileInputStream fIn = new FileInputStream(filePath);
			BufferedReader myReader = new BufferedReader(
					new InputStreamReader(fIn));
			String aDataRow;
			while ((aDataRow = myReader.readLine()) != null) {
				text.append(aDataRow);
				text.append('\n');
			}
			myReader.close();
		} catch (Exception e) {
			return "";
		}
		return text.toString();
	}

	/**
	 * Back finishes the screen through super first, then tries to show an ad.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		displayInterstitial();
	}

	//Ad mod
	private InterstitialAd interstitial;

	/**
	 * No ad is loaded when the entry is null or the entry type's pack is active. It is also
	 * skipped when the random draw from 0 to 9 is 0.
	 */
	private void initFullAds() {
		if (lessonEntry == null) {
			return;
		}
		if (UtilPurchase.isActivePack(this, lessonEntry.getType())) {
			return;
		}

		int random = UtilRandom.random(0, 9);
		if (random < 1) {
			return;
		}
		Bundle extras = new Bundle();
		if (!GoogleMobileAdsConsentManager.getInstance(this).canRequestAds()) {
			// Setting "npa" to "1" asks the ads SDK for non-personalized ads when the consent
			// manager reports that ads cannot be requested.
			extras.putString("npa", "1");
		}

		InterstitialAd.load(this, getString(R.string.admob_id_interstitial),
				new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build(),
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						// The loaded ad is kept for displayInterstitial. A failure resets the
						// field to null, so displayInterstitial takes its fallback branch.
						VideoRecommendActivity.this.interstitial = interstitialAd;
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						VideoRecommendActivity.this.interstitial = null;
					}
				});
	}

	/**
	 * Shows the loaded ad if there is one. Otherwise it opens the promo screen, or the rating
	 * screen if there is no promo app and the app is not yet rated, but only when a 0–9 draw
	 * equals Def.getNumRandomAds. Any exception here is swallowed, so leaving the screen is not
	 * interrupted.
	 */
	public void displayInterstitial() {
		if (lessonEntry == null) {
			return;
		}
		if (UtilPurchase.isActivePack(this, lessonEntry.getType())) {
			return;
		}
		try {
			if (interstitial != null) {
				interstitial.show(VideoRecommendActivity.this);
			} else {
				int numRandom = UtilRandom.random(0, 9);
				if (numRandom == Def.getNumRandomAds(this)) {
					AppEntry randomAdmod = getAppEntryAdmod();
					if (randomAdmod != null) {
						Intent resultIntent = new Intent(this, AdmodJalnotiaAppActivity.class);
						resultIntent.putExtra("EXTRA_APP_ENTRY", randomAdmod);
						startActivity(resultIntent);
					} else if (!mivavo.lib.controler.ReferenceControl.isRatedApp(this)) {
						// Trigger Rate Popup
						Intent resultIntent = new Intent(this, RatingJalnotiaAppActivity.class);
						startActivity(resultIntent);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	//AD Jalnotia
	protected AppEntry getAppEntryAdmod() {
		// Returns the first listed app that is not installed and whose stored integer under its
		// package key is below 1. It returns null for a null or empty list, or when no app
		// qualifies.
		if (DefJalnotiaApp.appList == null || DefJalnotiaApp.appList.size() == 0) {
			return null;
		}
		for (AppEntry entry : DefJalnotiaApp.appList) {
			if (!UtilFunction.isAppInstall(VideoRecommendActivity.this, entry.getStrpackage()) &&
					mivavo.lib.controler.ReferenceControl.getIntValue(this, entry.getStrpackage()) < 1) {
				return entry;
			}
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		// Cancels the transcript download tagged with this activity, so its callbacks do not
		// update the views of a destroyed screen.
		AndroidNetworking.cancel(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (youTubePlayer != null) {
			youTubePlayer.pause();
		}
	}

	/**
	 * The dictionary flag takes precedence over the sentence flag, and word mode is the default
	 * when neither is set. If both were stored as true, only the dictionary button would be
	 * checked.
	 */
	private void updateRadioTrans() {
		if (ReferenceControl.isTranslateDict(this)) {
			radioTransDict.setChecked(true);
			radioTransSentence.setChecked(false);
			radioTransWord.setChecked(false);
		} else {
			radioTransDict.setChecked(false);
			if (ReferenceControl.isTranslateSentence(this)) {
				radioTransSentence.setChecked(true);
				radioTransWord.setChecked(false);
			} else {
				radioTransSentence.setChecked(false);
				radioTransWord.setChecked(true);
			}
		}
	}


	/**
	 * Tints the icon amber for a favorite and grey otherwise, based only on the entry's in-memory
	 * flag.
	 */
	private void updateFavoriteUI() {
		if (lessonEntry.isFavorite()) {
			imgFavorite.setColorFilter(getResources().getColor(R.color.amber_500));
		} else {
			imgFavorite.setColorFilter(getResources().getColor(R.color.grey_400));
		}
	}

	/**
	 * Flips the flag on the entry first, then saves the change to the table its type selects, then
	 * shows a toast and refreshes the icon. The lesson-table types here also include 7, 21 and 22,
	 * unlike the type list that the offline button uses.
	 */
	private void addFavorite() {
		BookMarkDB bookMarkDB = new BookMarkDB(this);
		if (lessonEntry.isFavorite()) {
			lessonEntry.setFavorite(false);
			// These types use the lesson bookmark table and the rest use the video table.
			if (lessonEntry.getType() == 1 || lessonEntry.getType() == 2 || lessonEntry.getType() == 7 ||
					lessonEntry.getType() == 21 || lessonEntry.getType() == 22 ||
					lessonEntry.getType() == 4 ||
					lessonEntry.getType() == 11 ||
					lessonEntry.getType() == 12 ||
					lessonEntry.getType() == 13) {
				bookMarkDB.removeFavoriteLesson(lessonEntry);
			} else {
				bookMarkDB.removeFavoriteVideo(lessonEntry);
			}
			Toast.makeText(this, R.string.delete_remind, Toast.LENGTH_SHORT).show();
		} else {
			lessonEntry.setFavorite(true);
			if (lessonEntry.getType() == 1 || lessonEntry.getType() == 2 || lessonEntry.getType() == 7 ||
					lessonEntry.getType() == 21 || lessonEntry.getType() == 22 ||
					lessonEntry.getType() == 4 ||
					lessonEntry.getType() == 11 ||
					lessonEntry.getType() == 12 ||
					lessonEntry.getType() == 13) {
				bookMarkDB.addLessonBookmark(lessonEntry);
			} else {
				bookMarkDB.addFavoriteVideo(lessonEntry);
			}
			Toast.makeText(this, R.string.add_remind_sucessful, Toast.LENGTH_SHORT).show();
		}
		updateFavoriteUI();
	}
}
