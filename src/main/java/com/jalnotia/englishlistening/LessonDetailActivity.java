/*
 * Plays one lesson's audio from a local cache file, downloading it first when it is missing, and
 * shows the transcript and vocabulary tabs for the lesson passed in the intent. On creation,
 * resetScreen calls checkAudioFile, which looks up the cache file on a worker thread and posts its
 * path, or null, to handleGetSound. That handler either starts streaming or calls askToDownload,
 * whose DownloadFile task writes the file and starts streaming when it succeeds.
 * StreamingMediaPlayer reports progress and completion through updateScreenHandler, which drives
 * the seek bar and the time labels. The replay and translate-mode choices are stored through
 * ReferenceControl, and the favorite and downloaded flags are written to BookMarkDB.
 */
package com.jalnotia.englishlistening;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalnotia.englishlistening.common.Def;
import com.jalnotia.englishlistening.common.Util;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.AudioUpdateEntry;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.jalnotia.englishlistening.fragment.TranscripTabFragment;
import com.jalnotia.englishlistening.fragment.VocabularyTabFragment;
import com.jalnotia.englishlistening.object.StreamingMediaPlayer;

import mivavo.lib.base.BaseActionBarActivity;
import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilMyToast;
import mivavo.lib.common.UtilStorage;
import mivavo.lib.materialdesign.tab.MaterialTab;
import mivavo.lib.materialdesign.tab.MaterialTabHost;
import mivavo.lib.materialdesign.tab.MaterialTabListener;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class LessonDetailActivity extends BaseActionBarActivity implements View.OnClickListener,
		MaterialTabListener {

	ImageView imgPlay, imgReplay, imgFav;
	SeekBar sbPlayer;
	TextView tvTime, tvTotalTime, tvTitle;
	RadioButton radioTransWord, radioTransSentence;
	/**
	 * Flipped on every play-button tap once the audio file exists; the video button reads it to
	 * pause playback before leaving the screen.
	 */
	boolean isPlaying = false;

	MediaPlayer mp3SoundWord;

	StreamingMediaPlayer audioStreamer = null;
	/**
	 * Replaced in onCreate by the entry passed as EXTRA_LESSON_ENTRY; its type and audio file name
	 * build the cache path used throughout this class.
	 */
	GeneralEntry lessonEntry = new GeneralEntry();

	/**
	 * Holds the running download so resetScreen and finish can cancel it.
	 */
	DownloadFile download;
	/**
	 * Set on the worker thread when a download starts and cleared only after a successful one, so
	 * finish knows the cache file may be partial.
	 */
	boolean isDownloading = false;

	/**
	 * Receives position and completion messages from StreamingMediaPlayer; messages that arrive
	 * after the activity starts finishing are dropped.
	 */
	Handler updateScreenHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (LessonDetailActivity.this == null
					|| LessonDetailActivity.this.isFinishing()) {
				return false;
			}
			return updateScreen(msg);
		}
	});

	// Tab hori
	private MaterialTabHost tabHost;
	private ViewPager pager;
	private ViewPagerAdapter pagerAdapter;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the hardware volume keys adjust the music stream that the lesson audio plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_lesson_detail);

		UtilFunction.changeSystemStatusBarColorId(R.color.text_grey_500_color, this);

		lessonEntry = (GeneralEntry) getIntent().getSerializableExtra("EXTRA_LESSON_ENTRY");

		tvTitle = findViewById(R.id.tv_title);
		imgPlay = findViewById(R.id.img_play);
		imgReplay = findViewById(R.id.img_replay);
		sbPlayer = findViewById(R.id.sb_player);
		tvTime = findViewById(R.id.tv_time);
		tvTotalTime = findViewById(R.id.tv_total_time);
		imgFav = findViewById(R.id.img_favorite);
		radioTransWord = findViewById(R.id.radio_trans_word);
		radioTransSentence = findViewById(R.id.radio_trans_sentence);

		tvTitle.setText(lessonEntry.getTitle());

		imgPlay.setOnClickListener(this);

		tabHost = this.findViewById(R.id.tabHost);
		pager = this.findViewById(R.id.pager);

		// init view pager
		pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		// With only two pages, a limit of 3 keeps both fragments alive while the user swipes.
		pager.setOffscreenPageLimit(3);
		// Tabs and pager are kept in step both ways: swiping selects the tab here, and tapping a
		// tab moves the pager in onTabSelected.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				tabHost.setSelectedNavigationItem(position);
			}
		});

		tabHost.setHasIcons(false);

		// insert all tabs from pagerAdapter data
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			tabHost.addTab(
					tabHost.newTab()
							.setText(pagerAdapter.getPageTitle(i))
							.setTabListener(this));
		}

		// A seek is applied only when the finger lifts, passing the bar's raw progress, which is
		// on the same scale that updateScreen writes from AudioUpdateEntry.
		sbPlayer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (seekBar != null && audioStreamer != null) {
					audioStreamer.seek(seekBar.getProgress());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.img_favorite).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addFavorite();
			}
		});

		// Must run after the views above are found, because it also starts the first audio-file
		// check through resetScreen.
		setUpView();

		radioTransWord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ReferenceControl.setTranslateSentence(LessonDetailActivity.this, false);
				updateRadioTrans();
			}
		});

		radioTransSentence.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ReferenceControl.setTranslateSentence(LessonDetailActivity.this, true);
				updateRadioTrans();
			}
		});

		findViewById(R.id.img_combo_translate).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UtilFunction.startComboTranslate(LessonDetailActivity.this);
			}
		});

		imgReplay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the stored replay flag, which updateScreen reads at each playback
				// completion to decide whether to loop or stop.
				ReferenceControl.setReplay(LessonDetailActivity.this, !ReferenceControl.isReplay(LessonDetailActivity.this));
				updateReplayUI();

				if (ReferenceControl.isReplay(LessonDetailActivity.this)) {
					Toast.makeText(LessonDetailActivity.this, "Replay", Toast.LENGTH_SHORT).show();;
				}
			}
		});

		// The video button is shown only for lessons with a non-empty video id; its listener below
		// is attached either way.
		if (!lessonEntry.getVideoId().equals("")) {
			findViewById(R.id.img_video).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.img_video).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Simulates a play tap to pause running audio before opening the video screen, and
				// this screen then finishes.
				if (isPlaying) {
					LessonDetailActivity.this.onClick(imgPlay);
				}
				Intent intent = new Intent(LessonDetailActivity.this, VideoRecommendActivity.class);
				intent.putExtra("EXTRA_LESSON_ENTRY", lessonEntry);
				startActivity(intent);
				finish();
			}
		});
		
		initAds();

	}

	/**
	 * Toggles the favorite flag on the in-memory entry and mirrors it into BookMarkDB;
	 * addLessonBookmark is also the call that records the downloaded flag elsewhere.
	 */
	private void addFavorite() {
		BookMarkDB bookMarkDB = new BookMarkDB(this);
		if (lessonEntry.isFavorite()) {
			lessonEntry.setFavorite(false);
			bookMarkDB.removeFavoriteLesson(lessonEntry);
			Toast.makeText(this, R.string.delete_remind, Toast.LENGTH_SHORT).show();
		} else {
			lessonEntry.setFavorite(true);
			bookMarkDB.addLessonBookmark(lessonEntry);
			Toast.makeText(this, R.string.add_remind_sucessful, Toast.LENGTH_SHORT).show();
		}

		updateRemindUI();
	}

	private void updateRemindUI() {
		if (lessonEntry.isFavorite()) {
			imgFav.setImageResource(R.drawable.ic_favorate_on);
		} else {
			imgFav.setImageResource(R.drawable.ic_favorate_off);
		}
	}

	private void updateReplayUI() {
		if (ReferenceControl.isReplay(this)) {
			imgReplay.setColorFilter(getResources()
					.getColor(R.color.main_jalnotia));
		} else {
			imgReplay.setColorFilter(getResources().getColor(R.color.background_grey_500_color));
		}
	}

	/**
	 * Icons come from stored state first, then resetScreen clears the player and starts the file
	 * check, then the translate radios and the title's touch-to-translate are set.
	 */
	protected void setUpView() {
		updateRemindUI();
		updateReplayUI();

		resetScreen();

		updateRadioTrans();

		Util.touchTranslate(this, tvTitle, lessonEntry.getTitle());

		Toast.makeText(this, getString(R.string.touch_to_translate),
				Toast.LENGTH_LONG).show();

	}

	private void updateRadioTrans() {
		if (ReferenceControl.isTranslateSentence(this)) {
			radioTransSentence.setChecked(true);
			radioTransWord.setChecked(false);
		} else {
			radioTransSentence.setChecked(false);
			radioTransWord.setChecked(true);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_play) {

			// The cache lookup picks the path: with no file yet the check-and-download flow is
			// restarted, and with the file present the tap toggles pause and resume.
			File folder = UtilStorage.getCacheFile(this,
					".jalnotia.englishlistening" + File.separator
							+ Def.getSdcardAudioFolder(lessonEntry.getType()),
					lessonEntry.getFileAudioName());
			if (folder == null) {
				// no file exist
				checkAudioFile();
			} else {
				isPlaying = !isPlaying;
				// When no MediaPlayer exists yet, play() asks the streamer to start it, and the
				// pause icon is shown in either case.
				if (audioStreamer != null
						&& audioStreamer.getMediaPlayer() != null) {
					if (audioStreamer.getMediaPlayer().isPlaying()) {
						audioStreamer.getMediaPlayer().pause();
						imgPlay.setImageResource(R.drawable.ic_play);
					} else {
						audioStreamer.getMediaPlayer().start();
						imgPlay.setImageResource(R.drawable.ic_pause);
					}
				} else {
					play();
					imgPlay.setImageResource(R.drawable.ic_pause);
				}
			}
		}
	}

	@Override
	public void finish() {

		// Releases the word player, cancels any download and, if a download began but did not
		// succeed, deletes the cache file, because checkAudioFile treats any existing file as
		// playable.
		if (mp3SoundWord != null) {
			try {
				mp3SoundWord.release();
			} catch (Exception e) {
			}
			mp3SoundWord = null;
		}

		if (download != null) {
			download.cancel(true);
		}

		if (isDownloading) {
			File folder = UtilStorage.getCacheFile(this,
					".jalnotia.englishlistening" + File.separator
							+ Def.getSdcardAudioFolder(lessonEntry.getType()),
					lessonEntry.getFileAudioName());
			if (folder != null) {
				folder.delete();
			}
		}

		super.finish();
	}

	/**
	 * Drops any earlier streamer and creates a new one bound to imgPlay and updateScreenHandler,
	 * then points it at the cached file; 100 ms later a simulated play tap starts playback without
	 * user input. Any exception shows the download error message.
	 */
	private void startStreamingAudio() {
		imgPlay.setVisibility(View.VISIBLE);
		try {
			if (audioStreamer != null) {
				audioStreamer.interrupt();
			}
			audioStreamer = new StreamingMediaPlayer(this, imgPlay, updateScreenHandler);

			File folder = UtilStorage.getCacheFile(this,
					".jalnotia.englishlistening" + File.separator
							+ Def.getSdcardAudioFolder(lessonEntry.getType()),
					lessonEntry.getFileAudioName());
			if (folder == null) {
				return;
			}

			audioStreamer.startStreaming(folder.getAbsolutePath());

			// click play button
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					onClick(imgPlay);
				}
			}, 100);

		} catch (Exception e) {
			UtilMyToast.showMyMessage(this, getString(R.string.error_downloading));
		}
	}

	/**
	 * Returns true only for a null message. PLAY_COMPLETE rewinds the bar and either restarts
	 * playback when replay is on or pauses and shows the play icon. Any other message is expected
	 * to carry an AudioUpdateEntry with the times and both progress values.
	 */
	boolean updateScreen(Message msg) {
		if (msg == null) {
			return true;
		} else if (msg.what == StreamingMediaPlayer.PLAY_COMPLETE) {
			sbPlayer.setProgress(0);
			if (ReferenceControl.isReplay(this)) {
				audioStreamer.getMediaPlayer().start();
			} else {
				imgPlay.setImageResource(R.drawable.ic_play);
				audioStreamer.getMediaPlayer().pause();
			}

			return false;
		}
		AudioUpdateEntry output = (AudioUpdateEntry) msg.obj;

		if (output == null) {
			return false;
		}
		tvTotalTime.setText(Util.toMinuteString(output.getTotalTime()));
		tvTime.setText(Util.toMinuteString(output.getTime()));

		sbPlayer.setProgress(output.getProgress());

		sbPlayer.setSecondaryProgress(output.getSecond_progress());

		return false;
	}

	/**
	 * Puts the player UI back to zero, hides the play button until startStreamingAudio shows it
	 * again, stops the old streamer, and then rechecks the audio file.
	 */
	private void resetScreen() {
		if (download != null) {
			download.cancel(true);
			download = null;
		}

		sbPlayer.setSecondaryProgress(0);
		sbPlayer.setProgress(0);
		tvTotalTime.setText("00:00");
		tvTime.setText("00:00");
		isPlaying = false;
		imgPlay.setImageResource(R.drawable.ic_play);
		imgPlay.setVisibility(View.GONE);
		if (audioStreamer != null) {
			audioStreamer.interrupt();
			audioStreamer = null;
		}

		checkAudioFile();

	}

	/**
	 * return false when the sdcard is not connected
	 */
	private boolean checkAudioFile() {
		// When storage is unavailable the check stops here with a message and nothing is posted to
		// handleGetSound.
		if (!UtilFunction.isSdcardConnected()) {
			UtilMyToast.showMyMessage(this, getString(R.string.not_found_sdcard));
			return false;
		}

		// The lookup runs off the main thread after a 200 ms pause. It records in BookMarkDB
		// whether the file exists and posts its absolute path, or null, as message 0 to
		// handleGetSound.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// waiting 0.2s to draw screen
				UtilFunction.sleep(200);
				File folder = UtilStorage.getCacheFile(LessonDetailActivity.this,
						".jalnotia.englishlistening" + File.separator
								+ Def.getSdcardAudioFolder(lessonEntry.getType()),
						lessonEntry.getFileAudioName());

				String file = null;

				if (folder != null) {
					file = folder.getAbsolutePath();
					if (!lessonEntry.isDownloaded()) {
						BookMarkDB bookMarkDB = new BookMarkDB(getApplicationContext());
						lessonEntry.setDownloaded(true);
						bookMarkDB.addLessonBookmark(lessonEntry);
					}
				} else {
					BookMarkDB bookMarkDB = new BookMarkDB(getApplicationContext());
					lessonEntry.setDownloaded(false);
					bookMarkDB.addLessonBookmark(lessonEntry);
				}

				Message msg = handleGetSound.obtainMessage(0, file);
				handleGetSound.sendMessage(msg);

			}
		}).start();

		return true;
	}

	/**
	 * Runs on the main thread: a null or empty path leads to askToDownload, and a real path starts
	 * streaming. Ignored once the activity is finishing.
	 */
	Handler handleGetSound = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (isFinishing()) {
				return false;
			}
			if (msg == null) {
				return true;
			}

			String result = (String) msg.obj;

			if (result == null || result.equals("")) {
				askToDownload();
			} else {
				startStreamingAudio();
			}

			return false;
		}
	});

	/**
	 * Needs a network connection first. It then asks createCacheFile for the target, passing
	 * 3145728 (3 × 1024 × 1024) as the size argument; a null result means not enough space.
	 * Finally it downloads the lesson URL into that path on the thread-pool executor.
	 */
	protected void askToDownload() {
		if (!UtilFunction.isOnline(this)) {
			UtilMyToast.showMyMessage(this, getString(R.string.no_internet_connect_download_audio));
			return;
		}

		final File file = UtilStorage.createCacheFile(this, 3145728L,
				".jalnotia.englishlistening",
				Def.getSdcardAudioFolder(lessonEntry.getType()),
				lessonEntry.getFileAudioName(), false);
		if (file == null) {
			UtilMyToast.showMyMessage(this, getString(R.string.not_enough_space));
			return;
		}
		
		final String url = lessonEntry.getUrlAudio();

		download = new DownloadFile();
		download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { url,
				file.getAbsolutePath() });

	}

	/**
	 * Takes params[0] as the URL and params[1] as the target path. It returns null on success or a
	 * message string on failure or cancel, and its progress fills the seek bar's secondary
	 * progress.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {

		/**
		 * Floats keep the percentage math out of integer division; fileLength is -1 when the
		 * server sends no length, and no progress is published in that case.
		 */
		private float total;
		private float fileLength;

		@Override
		protected String doInBackground(String... params) {

			isDownloading = true;

			if (params == null || params.length < 2) {
				return getString(R.string.error_downloading);
			}

			// create parent folders of the file
			File file = new File(params[1]);

			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}

			int count;
			String error = null;
			InputStream input = null;

			try {
				// One connection is opened only to read the content length, and the body is read
				// through url.openStream(). Any failure here leaves input null and sets the error
				// message.
				URL url = new URL(params[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				fileLength = connection.getContentLength();
				input = new BufferedInputStream(url.openStream());
			} catch (Exception e) {
				error = getString(R.string.error_downloading);
			}

			if (input != null) {
				OutputStream output = null;
				try {
					output = new FileOutputStream(params[1]);

					byte data[] = new byte[8192];

					while ((count = input.read(data)) != -1) {
						// Cancellation is checked once per 8192-byte chunk; the cancel label
						// becomes the result, and the partial file is deleted below.
						if (isCancelled()) {
							error = getString(R.string.btn_cancel);
							break;
						}
						total += count;
						if (fileLength > 0) {
							// Worked example: 1,048,576 bytes read of 4,194,304 gives 1,048,576 ×
							// 100 / 4,194,304 = 25.
							publishProgress((int) (total * 100 / fileLength));
						}
						output.write(data, 0, count);
					}

					output.flush();
					output.close();
					input.close();
				} catch (Exception e) {
					error = getString(R.string.error_downloading);
				} finally {
					closeQuietly(output);
					closeQuietly(input);
				}
			}

			// Any error or cancellation removes the partial file so that the next checkAudioFile
			// does not find it.
			if (error != null || isCancelled()) {
				file.delete();
			}

			return error;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// On error only a message is shown and isDownloading stays set; on success the lesson
			// is marked downloaded and streaming starts.
			if (result != null) {
				UtilMyToast.showMyMessage(LessonDetailActivity.this, result);
			} else {
				isDownloading = false;
				BookMarkDB bookMarkDB = new BookMarkDB(getApplicationContext());
				lessonEntry.setDownloaded(true);
				bookMarkDB.addLessonBookmark(lessonEntry);
				startStreamingAudio();
			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			sbPlayer.setSecondaryProgress(values[0]);
		}

	}

	/**
	 * Swallows close failures, so the finally block above can close streams that were already
	 * closed explicitly.
	 */
	private void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Does nothing when no streamer exists yet.
	 */
	private void play() {
		if (audioStreamer != null) {
			audioStreamer.startMediaPlayer();
		}
	}

	@Override
	public void onDestroy() {
		// Stops the streamer's work before the activity is torn down.
		if (audioStreamer != null) {
			audioStreamer.interrupt();
			audioStreamer = null;
		}
		super.onDestroy();
	}

	// Tab hori
	@Override
	public void onTabSelected(MaterialTab tab) {
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabReselected(MaterialTab tab) {

	}

	@Override
	public void onTabUnselected(MaterialTab tab) {

	}

	/**
	 * Supplies two pages: the transcript fragment first and the vocabulary fragment second. The
	 * second tab is titled as examples when the lesson type is 1 and as vocabulary otherwise.
	 */
	private class ViewPagerAdapter extends FragmentStatePagerAdapter {
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int num) {

			switch (num) {
			case 0:
				return TranscripTabFragment.newInstance(lessonEntry);

			case 1:
				return VocabularyTabFragment.newInstance(lessonEntry);

			default:
				return new Fragment();
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return getString(R.string.tab_transcript);

			case 1:
				if (lessonEntry.getType() == 1) {
					return getString(R.string.tab_examples);
				} else {
					return getString(R.string.tab_vocabulary);
				}

			default:
				return null;
			}
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

}
