/*
 * Plays a lesson's audio from a local cache file and shows its transcript with touch-to-translate.
 * If the audio file isn't cached it downloads the MP3 first, and if the entry has no transcript it
 * reads a stored text file or downloads one. onCreate wires the controls and calls setUpView. Its
 * resetScreen stops any earlier player and download, then checks for the audio file on a
 * background thread. The answer comes back through handleGetSound, which either starts streaming
 * or starts a download, and a finished download starts streaming as well. Playback state is spread
 * across isPlaying, audioStreamer and the play icon, while speed, replay and translation mode are
 * written to and read back from ReferenceControl. Unless the lesson's pack is active, interstitial
 * and native ads are requested, and finish shows one when online.
 */
package com.jalnotia.englishlistening;

import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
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
import com.jalnotia.englishlistening.entry.AudioUpdateEntry;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.jalnotia.englishlistening.object.StreamingMediaPlayer;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilMyToast;
import mivavo.lib.common.UtilRandom;
import mivavo.lib.common.UtilStorage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Objects;

/**
 * Screen for one lesson entry passed in the intent; it acts as its own click listener only for the
 * play button, and every other control uses a lambda.
 */
public class OfflineRecommendActivity extends AppCompatActivity implements View.OnClickListener {

    TextView tvTitle;
    ImageView imgPlay, imgReplay, imgFavVideo, imgVideo;
    SeekBar sbPlayer;
    TextView tvTime, tvTotalTime, tvSpeedX;
    RadioButton radioTransWord, radioTransDict, radioTransSentence;
    TextView tvTranscript;
    /**
     * Flipped on each play-button tap that finds a cached file, and cleared by resetScreen and by
     * a completion without replay.
     */
    boolean isPlaying = false;
    /**
     * Null until startStreamingAudio creates one; resetScreen and onDestroy interrupt it and drop
     * it, so every use checks for null first.
     */
    StreamingMediaPlayer audioStreamer = null;
    ProgressBar pbLoading;
    LinearLayout lnEmpty;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_recommend_offline);
        // Replaces the default entry from the field initializer; every later step, including the
        // audio file name and the transcript lookup, reads this entry.
        lessonEntry = (GeneralEntry) getIntent().getSerializableExtra("EXTRA_LESSON_ENTRY");
        tvTitle = findViewById(R.id.tv_title);
        imgFavVideo = findViewById(R.id.img_favorite_video);
        imgPlay = findViewById(R.id.img_play);
        imgReplay = findViewById(R.id.img_replay);
        imgVideo = findViewById(R.id.img_video);
        sbPlayer = findViewById(R.id.sb_player);
        tvTime = findViewById(R.id.tv_time);
        tvTotalTime = findViewById(R.id.tv_total_time);
        tvSpeedX = findViewById(R.id.tv_speedx);
        radioTransWord = findViewById(R.id.radio_trans_word);
        radioTransDict = findViewById(R.id.radio_trans_dict);
        radioTransSentence = findViewById(R.id.radio_trans_sentence);
        tvTranscript = findViewById(R.id.tv_transcript);
        pbLoading = findViewById(R.id.pb_loading);
        lnEmpty = findViewById(R.id.ln_empty);

        imgPlay.setOnClickListener(this);
        // Only the release of the thumb seeks, so dragging doesn't issue a seek for every
        // intermediate progress value; the seek bar's own progress units are passed straight to
        // the player.
        sbPlayer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar != null && audioStreamer != null) {
                    audioStreamer.seek(seekBar.getProgress());
                }
            }
        });
        // The back arrow goes through the overridden finish, so it also cancels a download and may
        // show an ad.
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        tvSpeedX.setOnClickListener(v -> onClickSpeedX());
        imgFavVideo.setVisibility(View.VISIBLE);
        imgFavVideo.setOnClickListener(view -> addFavorite());
        // The three radio buttons share two stored flags: word mode is both false, sentence mode
        // sets only the sentence flag, dictionary mode sets only the dictionary flag;
        // updateRadioTrans then re-derives which button is checked.
        radioTransWord.setOnClickListener(v -> {
            ReferenceControl.setTranslateSentence(OfflineRecommendActivity.this, false);
            ReferenceControl.setTranslateDict(OfflineRecommendActivity.this, false);
            updateRadioTrans();
        });

        radioTransSentence.setOnClickListener(v -> {
            ReferenceControl.setTranslateSentence(OfflineRecommendActivity.this, true);
            ReferenceControl.setTranslateDict(OfflineRecommendActivity.this, false);
            updateRadioTrans();
        });

        radioTransDict.setOnClickListener(v -> {
            ReferenceControl.setTranslateSentence(OfflineRecommendActivity.this, false);
            ReferenceControl.setTranslateDict(OfflineRecommendActivity.this, true);
            updateRadioTrans();
        });

        // Inverts the stored replay flag and re-reads it, so the toast appears only when replay
        // has just been turned on.
        imgReplay.setOnClickListener(v -> {
            ReferenceControl.setReplay(OfflineRecommendActivity.this, !ReferenceControl.isReplay(OfflineRecommendActivity.this));
            updateReplayUI();
            if (ReferenceControl.isReplay(OfflineRecommendActivity.this)) {
                Toast.makeText(OfflineRecommendActivity.this, "Replay", Toast.LENGTH_SHORT).show();
            }
        });

        // An empty video id means the lesson has no video, so the icon is greyed out instead of
        // tinted.
        if (!lessonEntry.getVideoId().equals("")) {
            imgVideo.setColorFilter(getResources().getColor(R.color.main_jalnotia));
        } else {
            imgVideo.setColorFilter(getResources().getColor(R.color.grey_500));
        }

        // Opens the video screen with the same entry and closes this one, which runs finish and
        // its download cancelling and ad logic.
        imgVideo.setOnClickListener(v -> {
            if (lessonEntry.getVideoId().equals("")) {
                Toast.makeText(OfflineRecommendActivity.this, getString(R.string.no_video_lesson), Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(OfflineRecommendActivity.this, VideoRecommendActivity.class);
                intent.putExtra("EXTRA_LESSON_ENTRY", lessonEntry);
                startActivity(intent);
                finish();
            }
        });

        // Tapping through onClick pauses the audio first if it is playing, so the translator opens
        // over silent audio; isPlaying is flipped by that same call.
        findViewById(R.id.img_combo_translate).setOnClickListener(v -> {
            if (isPlaying) {
                onClick(imgPlay);
            }
            Util.transEnglishWithDict(OfflineRecommendActivity.this, "");
        });
        // setUpView runs before initAds so that, for a transcript already in the entry or on disk,
        // refreshAd sees it when checking its length.
        setUpView();
        initAds();
    }

    /**
     * Steps the stored speed up by 0.1 and wraps to 0.7 past 1.5: 1.4 becomes 1.5, and 1.5 becomes
     * 1.6, which is above 1.51, so it wraps to 0.7. The 1.51 limit leaves room for float rounding,
     * so a sum such as 1.5000001 still counts as 1.5.
     */
    private void onClickSpeedX() {
        float f = ((float) ReferenceControl.getSpeedX(this)) + 0.1f;
        if (f > 1.51f) {
            f = 0.7f;
        }
        ReferenceControl.setSpeedX(this, f);
        // Applies the new speed at once when a player exists; otherwise it is picked up the next
        // time play or resume reads the stored value.
        if (audioStreamer != null && audioStreamer.getMediaPlayer() != null) {
            audioStreamer.getMediaPlayer().setPlaybackParams(audioStreamer.getMediaPlayer().getPlaybackParams().setSpeed(f));
        }
        updateSpeedxUI();
    }

    private void updateSpeedxUI() {
        // Rounding to two places hides float noise, so a stored 1.1000000238 displays as 1.1x;
        // floatValue also drops trailing zeros, so 1.00 shows as 1.0x.
        BigDecimal bigDecimal = BigDecimal.valueOf(ReferenceControl.getSpeedX(this)).setScale(2, BigDecimal.ROUND_HALF_DOWN);
        tvSpeedX.setText(bigDecimal.floatValue() + "x");
    }

    /**
     * The favorite star is amber when the entry is marked favorite and grey otherwise.
     */
    private void updateFavoriteUI() {
        if (lessonEntry.isFavorite()) {
            imgFavVideo.setColorFilter(getResources().getColor(R.color.amber_500));
        } else {
            imgFavVideo.setColorFilter(getResources().getColor(R.color.grey_400));
        }
    }

    /**
     * Toggles the flag on the in-memory entry and mirrors it in the bookmark database, so the UI
     * and the stored list change together; updateFavoriteUI reads the entry's flag, not the
     * database.
     */
    private void addFavorite() {
        BookMarkDB favoriteDB = new BookMarkDB(OfflineRecommendActivity.this);
        if (lessonEntry.isFavorite()) {
            lessonEntry.setFavorite(false);
            favoriteDB.removeFavoriteVideo(lessonEntry);
            Toast.makeText(OfflineRecommendActivity.this, R.string.delete_remind, Toast.LENGTH_SHORT).show();
        } else {
            lessonEntry.setFavorite(true);
            favoriteDB.addFavoriteVideo(lessonEntry);
            Toast.makeText(this, R.string.add_remind_sucessful, Toast.LENGTH_SHORT).show();
        }
        updateFavoriteUI();
    }

    /**
     * The replay icon uses the main color when replay is on and grey when it is off.
     */
    private void updateReplayUI() {
        if (ReferenceControl.isReplay(this)) {
            imgReplay.setColorFilter(getResources().getColor(R.color.main_jalnotia));
        } else {
            imgReplay.setColorFilter(getResources().getColor(R.color.background_grey_500_color));
        }
    }

    /**
     * Brings every control in line with the stored preferences, and resets playback, which also
     * starts the audio-file check. The transcript then comes from the entry, or from checkTxt when
     * the entry has none.
     */
    protected void setUpView() {
        updateFavoriteUI();
        updateReplayUI();
        resetScreen();
        updateRadioTrans();
        updateSpeedxUI();
        tvTitle.setText(lessonEntry.getTitle());
        Util.touchTranslate(this, tvTitle, lessonEntry.getTitle());
        if (!TextUtils.isEmpty(lessonEntry.getTranscript())) {
            tvTranscript.setText(lessonEntry.getTranscript());
            Util.touchTranslate(this, tvTranscript, tvTranscript.getText().toString());
        } else {
            checkTxt();
        }


        // The touch-to-translate hint is shown only while the library counter read here is below
        // 10.
        if (mivavo.lib.controler.ReferenceControl.getNumAdsApp(this) < 10) {
            Toast.makeText(OfflineRecommendActivity.this, getString(R.string.touch_to_translate), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The dictionary flag takes priority over the sentence flag; when neither is set, word mode is
     * checked, so exactly one radio button ends up checked.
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_play:
                // Without a cached audio file, the tap re-runs the file check, which leads to a
                // download or to streaming, and returns before isPlaying is flipped.
                File cacheFile = UtilStorage.getCacheFile(this, "jalnotia.englishlistening" + File.separator + "audiore", getAudioFileName());
                if (cacheFile == null) {
                    checkAudioFile();
                    return;
                }

                // XOR with true inverts the flag.
                isPlaying = isPlaying ^ true;
                if (audioStreamer != null && audioStreamer.getMediaPlayer() != null) {
                    // Resume only sets the playback speed; a nonzero speed set through
                    // setPlaybackParams on a paused MediaPlayer starts playback, so no separate
                    // start call is made.
                    if (audioStreamer.getMediaPlayer().isPlaying()) {
                        audioStreamer.getMediaPlayer().pause();
                        imgPlay.setImageResource(R.drawable.ic_play);
                    } else {
                        imgPlay.setImageResource(R.drawable.ic_pause);
                        float mSpeedX = ReferenceControl.getSpeedX(this);
                        audioStreamer.getMediaPlayer().setPlaybackParams(audioStreamer.getMediaPlayer().getPlaybackParams().setSpeed(mSpeedX));
                    }
                } else {
                    // No player yet: play starts it and applies the stored speed.
                    play();
                    imgPlay.setImageResource(R.drawable.ic_pause);
                }
                break;
        }
    }


    /**
     * Default entry so the field is never null before onCreate assigns the intent extra.
     */
    GeneralEntry lessonEntry = new GeneralEntry();


    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Cancels any download. If a download was still running, the partly written cache file is
     * deleted so that a later getCacheFile lookup doesn't stream a truncated MP3. An interstitial
     * is offered only when the device is online.
     */
    @Override
    public void finish() {
        if (download != null) {
            download.cancel(true);
        }
        if (isDownloading) {
            File cacheFile = UtilStorage.getCacheFile(this, "jalnotia.englishlistening" + File.separator + "audiore", getAudioFileName());
            if (cacheFile != null) {
                cacheFile.delete();
            }
        }

        if (!UtilFunction.isOnline(this)) {
            super.finish();
            return;
        }
        displayInterstitial();
        super.finish();
    }

    /**
     * Replaces any previous streamer with a new one that reports through updateScreenHandler and
     * controls imgPlay. If the cache file has disappeared, it returns with the new streamer
     * created but not started.
     */
    private void startStreamingAudio() {
        imgPlay.setVisibility(View.VISIBLE);
        try {
            if (audioStreamer != null) {
                audioStreamer.interrupt();
            }
            audioStreamer = new StreamingMediaPlayer(this, imgPlay, updateScreenHandler);
            File cacheFile = UtilStorage.getCacheFile(this, "jalnotia.englishlistening" + File.separator + "audiore", getAudioFileName());
            if (cacheFile == null) {
                return;
            }
            audioStreamer.startStreaming(cacheFile.getAbsolutePath());
            // After 100 ms it simulates a play tap; since the file exists, onClick flips isPlaying
            // and either resumes the prepared player or calls play.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onClick(imgPlay);
                }
            }, 100);
        } catch (Exception e) {

        }

    }

    /**
     * Once the activity is finishing, player messages are dropped, so views of a closing screen
     * are not updated.
     */
    Handler updateScreenHandler = new Handler(message -> {
        if (isFinishing()) {
            return false;
        }
        return updateScreen(message);
    });

    /**
     * Handles two kinds of message: completion, and progress updates carrying an AudioUpdateEntry.
     * A null message returns true and nothing else happens.
     */
    boolean updateScreen(Message msg) {
        if (msg == null) {
            return true;
        }
        // 100 signals that playback reached the end
        if (msg.what == StreamingMediaPlayer.PLAY_COMPLETE) {
            // On completion the seek bar returns to zero. With replay on, the stored speed is
            // applied to the player again and isPlaying stays true; otherwise the player is paused
            // and the icon shows play.
            sbPlayer.setProgress(0);
            if (ReferenceControl.isReplay(this)) {
                float mSpeedX = ReferenceControl.getSpeedX(this);
                audioStreamer.getMediaPlayer().setPlaybackParams(audioStreamer.getMediaPlayer().getPlaybackParams().setSpeed(mSpeedX));
            } else {
                imgPlay.setImageResource(R.drawable.ic_play);
                audioStreamer.getMediaPlayer().pause();
                isPlaying = false;
            }
            return false;
        }
        // Any other message should carry an AudioUpdateEntry; a null object ends handling without
        // touching the views.
        AudioUpdateEntry audioUpdateEntry = (AudioUpdateEntry) msg.obj;
        if (audioUpdateEntry == null) {
            return false;
        }
        // Times are formatted as minute strings, matching the 00:00 placeholders set by
        // resetScreen.
        tvTotalTime.setText(Util.toMinuteString(audioUpdateEntry.getTotalTime()));
        tvTime.setText(Util.toMinuteString(audioUpdateEntry.getTime()));
        sbPlayer.setProgress(audioUpdateEntry.getProgress());
        // The secondary progress set here is the same bar the download task uses to show its
        // percentage.
        sbPlayer.setSecondaryProgress(audioUpdateEntry.getSecond_progress());
        return false;
    }

    /**
     * Cancels a pending download, zeroes the bar and the times, hides the play button until audio
     * is ready, and stops the streamer. Only then does it start a new file check, so the check
     * never races with an old player.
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
     * Returns false only when external storage is missing. Otherwise the lookup runs on a new
     * thread after a 200 ms pause and posts the file path, or null, to handleGetSound.
     */
    private boolean checkAudioFile() {
        if (!UtilFunction.isSdcardConnected()) {
            UtilMyToast.showMyMessage(this, getString(R.string.not_found_sdcard));
            return false;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                UtilFunction.sleep(200);
                File cacheFile = UtilStorage.getCacheFile(OfflineRecommendActivity.this, "jalnotia.englishlistening" + File.separator + "audiore", getAudioFileName());
                String path = null;
                if (cacheFile != null) {
                    path = cacheFile.getAbsolutePath();
                }
                Message message = handleGetSound.obtainMessage(0, path);
                handleGetSound.sendMessage(message);
            }
        });
        thread.start();
        return true;
    }

    /**
     * Runs on the UI thread with the path from checkAudioFile: a null or empty path starts the
     * download flow, and any other path starts streaming.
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
            String filePath = (String) msg.obj;
            if (filePath == null || filePath.equals("")) {
                askToDownload();
            } else {
                startStreamingAudio();
            }
            return false;
        }
    });

    /**
     * The running download task, if any; resetScreen and finish cancel it.
     */
    DownloadFile download;

    /**
     * Requires a network connection and a cache file created with 1024*1024*3 = 3,145,728 bytes of
     * space. The file is named by getAudioFileName, while the remote MP3 name comes from the
     * entry's video id. It runs on the thread-pool executor, so it doesn't queue behind other
     * AsyncTasks on the default serial executor.
     */
    protected void askToDownload() {
        if (!UtilFunction.isOnline(this)) {
            UtilMyToast.showMyMessage(OfflineRecommendActivity.this, getString(R.string.no_internet_connect_download_audio));
            return;
        }
        File file = UtilStorage.createCacheFile(this, 1024 * 1024 * 3, "jalnotia.englishlistening", "audiore", getAudioFileName(), false);
        if (file == null) {
            UtilMyToast.showMyMessage(OfflineRecommendActivity.this, getString(R.string.not_enough_space));
            return;
        }
        String surl = "http://203.0.113.10/dataqhouani/app/englishreading/mp3/" + lessonEntry.getVideoId() + ".mp3";
        download = new DownloadFile();
        download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, surl, file.getAbsolutePath());
    }

    /**
     * Set when the download's background work begins and cleared only on a successful result;
     * finish uses it to decide whether to delete a partial file.
     */
    boolean isDownloading = false;

    /**
     * Takes the source URL and the target path, and returns null on success or a message to show
     * on failure or cancellation.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {


        /**
         * Bytes received so far; with fileLength it drives the percentage.
         */
        private float total;
        /**
         * Content-Length from the first connection, which is -1 when the server doesn't send it.
         */
        private float fileLength;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... parmas) {
            isDownloading = true;
            if (parmas == null || parmas.length < 2) {
                return getString(R.string.error_downloading);
            }
            File fileSdcardDir = new File(parmas[1]);
            // The target's parent directories are created if missing before anything is written.
            if (!fileSdcardDir.getParentFile().exists()) {
                fileSdcardDir.getParentFile().mkdirs();
            }
            String result = null;
            InputStream input = null;
            try {
                URL url = new URL(parmas[0]);
                // This connection is used only to read the length; the data comes from a separate
                // url.openStream() request.
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                fileLength = connection.getContentLength();
                // download the file
                input = new BufferedInputStream(url.openStream());
            } catch (Exception e) {
                result = getString(R.string.error_downloading);
            }
            if (input != null) {
                OutputStream output = null;
                try {
                    output = new FileOutputStream(parmas[1]);

                    byte data[] = new byte[8192];
                    int count;
                    // Copies 8 KB at a time and checks for cancellation before each chunk is
                    // written, so cancel stops the copy within one chunk.
                    while ((count = input.read(data)) != -1) {
                        // allow canceling with back button
                        if (isCancelled()) {
                            result = getString(android.R.string.cancel);
                            break;
                        }
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) {
                            publishProgress((int) (total * 100f / fileLength));
                        }
                        output.write(data, 0, count);
                    }
                    output.flush();
                    output.close();
                    input.close();
                } catch (Exception e) {
                    result = getString(R.string.error_downloading);
                } finally {
                    try {
                        if (output != null) {
                            output.close();
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        input.close();
                    } catch (Exception ignored) {
                    }
                }
            }

            // A failed or cancelled download deletes its target, so the cache lookup won't later
            // find and play a partial file.
            if (result != null || isCancelled()) {
                fileSdcardDir.delete();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                UtilMyToast.showMyMessage(OfflineRecommendActivity.this, result);
            } else {
                isDownloading = false;
                startStreamingAudio();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the 0 to 100 download percentage from doInBackground.
            sbPlayer.setSecondaryProgress(values[0]);
        }
    }

    /**
     * startMediaPlayer comes first; the stored speed is applied only once the streamer exposes a
     * MediaPlayer.
     */
    private void play() {
        if (audioStreamer != null) {
            audioStreamer.startMediaPlayer();
            if (audioStreamer.getMediaPlayer() != null) {
                float mSpeedX = ReferenceControl.getSpeedX(this);
                audioStreamer.getMediaPlayer().setPlaybackParams(audioStreamer.getMediaPlayer().getPlaybackParams().setSpeed(mSpeedX));
            }
        }
    }

    @Override
    public void onDestroy() {
        if (audioStreamer != null) {
            audioStreamer.interrupt();
            audioStreamer = null;
        }
        super.onDestroy();
    }

    private String getAudioFileName() {
        // The cache file name comes from the entry, so every lookup, creation and deletion of the
        // audio file uses this same name.
        return lessonEntry.getRecommendAudioName();
    }

    /**
     * Set by the load callback and reset to null on failure; displayInterstitial falls back to
     * in-house promotion when it is null.
     */
    private InterstitialAd interstitial;

    /**
     * Skips all ads when the lesson's pack is active. Without ad consent the request carries
     * npa=1, AdMob's non-personalized-ads extra. The native ad is requested at the end.
     */
    protected void initAds() {
        if (lessonEntry == null) {
            return;
        }
        if (UtilPurchase.isActivePack(OfflineRecommendActivity.this, lessonEntry.getType())) {
            return;
        }

        Bundle extras = new Bundle();
        if (!GoogleMobileAdsConsentManager.getInstance(this).canRequestAds()) {
            extras.putString("npa", "1");
        }
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

        InterstitialAd.load(this, getString(R.string.admob_id_interstitial), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        OfflineRecommendActivity.this.interstitial = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        OfflineRecommendActivity.this.interstitial = null;
                    }
                });

        refreshAd();
    }

    /**
     * Shows a loaded interstitial. Otherwise, when the random draw equals Def.getNumRandomAds, it
     * promotes another app, or asks for a rating if no app is left to promote and the app isn't
     * rated yet. Exceptions are caught here, so finish still completes.
     */
    public void displayInterstitial() {
        if (lessonEntry == null) {
            return;
        }
        if (UtilPurchase.isActivePack(OfflineRecommendActivity.this, lessonEntry.getType())) {
            return;
        }
        try {
            if (interstitial != null) {
                interstitial.show(this);
            } else {
                if (UtilRandom.random(0, 9) == Def.getNumRandomAds(this)) {
                    AppEntry appEntry = getAppEntryAdmod();
                    if (appEntry != null) {
                        Intent intent = new Intent(this, AdmodJalnotiaAppActivity.class);
                        intent.putExtra("EXTRA_APP_ENTRY", appEntry);
                        startActivity(intent);
                    } else if (!mivavo.lib.controler.ReferenceControl.isRatedApp(this)) {
                        startActivity(new Intent(this, RatingJalnotiaAppActivity.class));
                    }
                }
            }
        } catch (Exception e) {
        }


    }

    /**
     * Returns the first listed app that isn't installed and whose stored counter, keyed by its
     * package name, is below 1; it returns null for an empty or missing list.
     */
    protected AppEntry getAppEntryAdmod() {
        if (DefJalnotiaApp.appList == null || DefJalnotiaApp.appList.size() == 0) {
            return null;
        }
        for (AppEntry entry : DefJalnotiaApp.appList) {
            if (!UtilFunction.isAppInstall(this, entry.getStrpackage()) && mivavo.lib.controler.ReferenceControl.getIntValue(this, entry.getStrpackage()) < 1) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Requests a native ad only for transcripts of at least 300 characters. A transcript that is
     * still downloading when initAds runs is empty at this point, so no native ad is requested for
     * it.
     */
    private void refreshAd() {
        if (lessonEntry == null) {
            return;
        }
        if (UtilPurchase.isActivePack(OfflineRecommendActivity.this, lessonEntry.getType())) {
            return;
        }
        if (TextUtils.isEmpty(lessonEntry.getTranscript()) || lessonEntry.getTranscript().length() < 300) {
            return;
        }
        String admobId = getString(R.string.admob_id_native);
        AdLoader.Builder builder = new AdLoader.Builder(this, admobId);

        builder.forNativeAd(
                unifiedNativeAd -> {
                    // Each loaded ad replaces whatever the ads container already holds.
                    FrameLayout frameLayout =
                            findViewById(R.id.ads_fragment);
                    NativeAdView adView =
                            (NativeAdView) getLayoutInflater().inflate(R.layout.card_view_ad_unified, null);
                    populateUnifiedNativeAdView(unifiedNativeAd, adView);
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                });

        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(false)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();
        builder.withNativeAdOptions(adOptions);
        AdLoader adLoader = builder.build();
        Bundle extras = new Bundle();
        if (!GoogleMobileAdsConsentManager.getInstance(this).canRequestAds()) {
            extras.putString("npa", "1");
        }
        adLoader.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());

    }


    /**
     * Binds the ad's assets to the inflated layout. A video asset uses the MediaView and hides the
     * image; otherwise the first image is shown, or the image view is hidden when there is none.
     * Optional assets that are missing are hidden, and setNativeAd is called last, after every
     * view is registered.
     */
    public void populateUnifiedNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        VideoController vc = Objects.requireNonNull(nativeAd.getMediaContent()).getVideoController();

        // Create a new VideoLifecycleCallbacks object and pass it to the VideoController. The
        // VideoController will call methods on this object when events occur in the video
        // lifecycle.
        vc.setVideoLifecycleCallbacks(
                new VideoController.VideoLifecycleCallbacks() {
                    @Override
                    public void onVideoEnd() {
                        super.onVideoEnd();
                    }
                });

        MediaView mediaView = adView.findViewById(R.id.ad_media);
        ImageView mainImageView = adView.findViewById(R.id.ad_image);

        // Apps can check the VideoController's hasVideoContent property to determine if the
        // NativeAd has a video asset.
        if (vc.hasVideoContent()) {
            adView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);
        } else {
            adView.setImageView(mainImageView);
            mediaView.setVisibility(View.GONE);

            List<NativeAd.Image> images = nativeAd.getImages();
            if (images.size() > 0) {
                mainImageView.setImageDrawable(images.get(0).getDrawable());
            } else {
                mainImageView.setVisibility(View.GONE);
            }
        }

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) Objects.requireNonNull(adView.getHeadlineView())).setText(nativeAd.getHeadline());
        ((TextView) Objects.requireNonNull(adView.getBodyView())).setText(nativeAd.getBody());
        ((Button) Objects.requireNonNull(adView.getCallToActionView())).setText(nativeAd.getCallToAction());

        // These assets aren't guaranteed to be in every NativeAd, so it's important to
        // check before trying to display them.
        if (nativeAd.getIcon() == null) {
            Objects.requireNonNull(adView.getIconView()).setVisibility(View.GONE);
        } else {
            ((ImageView) Objects.requireNonNull(adView.getIconView())).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            // INVISIBLE rather than GONE keeps the price, store and rating slots in the layout so
            // the card doesn't shift; icon and advertiser use GONE.
            Objects.requireNonNull(adView.getPriceView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getPriceView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            Objects.requireNonNull(adView.getStoreView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getStoreView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            Objects.requireNonNull(adView.getStarRatingView()).setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) Objects.requireNonNull(adView.getStarRatingView()))
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            Objects.requireNonNull(adView.getAdvertiserView()).setVisibility(View.GONE);
        } else {
            ((TextView) Objects.requireNonNull(adView.getAdvertiserView())).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }

    private void checkTxt() {
        // Picks a storage directory with at least 2,097,152 bytes (2 MiB) free. If the transcript
        // for this video id is already cached, it is read from the directory's transcript folder;
        // otherwise it is downloaded.
        File rootPath = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening", 2097152L, true);
        String dir = rootPath.getAbsolutePath() + File.separator + "transcript";
        File cacheFile = UtilStorage.getCacheFile(this, "jalnotia.englishlistening" + File.separator + "transcript", lessonEntry.getVideoId() + ".txt");
        if (cacheFile != null) {
            setTextTxt(dir);
            return;
        }
        downloadTxt();
    }

    private void downloadTxt() {
        // Offline goes straight to the empty-state view. Online shows the spinner and downloads
        // the transcript into the same directory that setTextTxt later reads from.
        if (UtilFunction.isOnline(this)) {
            pbLoading.setVisibility(View.VISIBLE);
            File rootPath = UtilStorage.getStorageDirByMinFreeSpace(OfflineRecommendActivity.this, "jalnotia.englishlistening", 2097152L, true);
            String dir = rootPath.getAbsolutePath() + File.separator + "transcript";
            String url = "http://203.0.113.10/generalgkfgkhjfkfkjgkfjgkgjkeiei/transcripttxt/" + lessonEntry.getVideoId() + ".txt";
            AndroidNetworking.download(url, dir, lessonEntry.getVideoId() + ".txt")
                    .setTag("downloadTranscript")
                    .setPriority(Priority.HIGH)
                    .build()
                    .startDownload(new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            setTextTxt(dir);
                        }

                        @Override
                        public void onError(ANError anError) {
                            File cacheFile = UtilStorage.getCacheFile(OfflineRecommendActivity.this, "jalnotia.englishlistening" + File.separator + "transcript", lessonEntry.getVideoId() + ".txt");
                            if (cacheFile != null) {
                                cacheFile.delete();
                            }
                            pbLoading.setVisibility(View.GONE);
                            lnEmpty.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            pbLoading.setVisibility(View.GONE);
            lnEmpty.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Reads the transcript file for this video id and stores the text in the entry, so later reads
     * of the entry see it. It then shows the text with touch-to-translate and hides the spinner.
     */
    public void setTextTxt(String dir) {
        String data = "";
        data = readTxtFile(dir + File.separator + lessonEntry.getVideoId() + ".txt");
        lessonEntry.setTranscript(data);
        tvTranscript.setText(lessonEntry.getTranscript());
        Util.touchTranslate(this, tvTranscript, tvTranscript.getText().toString());
        pbLoading.setVisibility(View.GONE);
    }


    /**
     * Joins the lines with a newline after each one, including the last. Read errors are caught,
     * so an unreadable file gives whatever was read before the error, and a file that can't be
     * opened gives an empty string.
     */
    public String readTxtFile(String path) {
        StringBuilder text = new StringBuilder();
        try {
            FileInputStream fis = new FileInputStream(path);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String line = "";
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (Exception e) {
        }
        return text.toString();
    }
}
