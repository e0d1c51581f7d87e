/*
 * Plays a lesson's audio from a cached local file, downloading the file first when it is missing,
 * and shows the lesson's transcript and suggestion text, which are fetched as text files when the
 * lesson entry does not carry them. onCreate reads the lesson from the intent and binds views,
 * then setUpView calls resetScreen, which starts a background file lookup whose result arrives on
 * handleGetSound. That handler then either downloads the audio through DownloadFile or calls
 * startStreamingAudio, whose StreamingMediaPlayer reports progress back through
 * updateScreenHandler. Playback speed, replay and translation mode live in ReferenceControl
 * preferences and are read again at each play, resume or completion. Ads load in initAds unless a
 * pack is active, and finish may show an interstitial.
 */
package com.jalnotia.englishlistening;

import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.ScrollView;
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
import com.jalnotia.englishlistening.common.UtilLanguage;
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
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Objects;

/**
 * Player screen for one lesson. Every step that touches views runs on the main thread: the file
 * lookup and the audio download work off it and hand results back through Handlers or AsyncTask
 * callbacks.
 */
public class OfflineLessonActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView imgPlay, imgReplay, imgVideo, imgFavVideo;
    SeekBar sbPlayer;
    TextView tvTitle, tvTime, tvTotalTime, tvSpeedX, tvTranscript;
    RadioButton radioTransWord, radioTransDict, radioTransSentence;
    ScrollView scrTranscriptTab;
    ProgressBar pbLoading;
    LinearLayout lnEmpty;
    TextView tvSuggest;
    /**
     * Play state as toggled by the play button. It is reset in resetScreen and set to false when a
     * non-replay track completes.
     */
    boolean isPlaying = false;
    /**
     * Current player. Whenever it is replaced or dropped it is interrupted first, so at most one
     * streamer feeds updateScreenHandler.
     */
    StreamingMediaPlayer audioStreamer = null;
    GeneralEntry lessonEntry = new GeneralEntry();
    /**
     * Running audio download, if any. It is cancelled by resetScreen and finish.
     */
    DownloadFile download;
    /**
     * Set by the download task when it starts and cleared only when it succeeds, so finish can
     * delete a half-written audio file.
     */
    boolean isDownloading = false;
    /**
     * Lesson type taken from the entry. It selects the storage folder, the download URLs, the text
     * folder names and the pack check for ads.
     */
    int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_recommend_offline);
        // The entry must be passed under this extra. Every later step reads the lesson's id,
        // title, type and file name from it.
        lessonEntry = (GeneralEntry) getIntent().getSerializableExtra("EXTRA_LESSON_ENTRY");
        // Cached here because the download, folder and ad paths all branch on it.
        type = lessonEntry.getType();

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
        tvSuggest = findViewById(R.id.tv_suggest);
        scrTranscriptTab = findViewById(R.id.scr_transcript_tab);

        imgFavVideo.setImageResource(R.drawable.ic_favorate_off);
        imgVideo.setVisibility(View.GONE);

        // The play button goes through onClick, so taps and the programmatic calls from
        // startStreamingAudio and the translate button share one toggle path.
        imgPlay.setOnClickListener(this);
        sbPlayer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Seeking happens only when the drag ends, so a drag sends one seek instead of one per
            // step. The progress value is passed to the streamer as is.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar != null && audioStreamer != null) {
                    audioStreamer.seek(seekBar.getProgress());
                }
            }
        });

        // The back arrow calls finish so the download cleanup and the interstitial run, the same
        // as the system back key.
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        tvSpeedX.setOnClickListener(v -> onClickSpeedX());

        imgFavVideo.setVisibility(View.VISIBLE);
        imgFavVideo.setOnClickListener(v -> addFavorite());
        // The three radio buttons write two flags. Word mode clears both, sentence mode sets only
        // the sentence flag, and dictionary mode sets only the dictionary flag. updateRadioTrans
        // then redraws from the stored flags.
        radioTransWord.setOnClickListener(v -> {
            ReferenceControl.setTranslateSentence(OfflineLessonActivity.this, false);
            ReferenceControl.setTranslateDict(OfflineLessonActivity.this, false);
            updateRadioTrans();
        });
        radioTransSentence.setOnClickListener(v -> {
            ReferenceControl.setTranslateSentence(OfflineLessonActivity.this, true);
            ReferenceControl.setTranslateDict(OfflineLessonActivity.this, false);
            updateRadioTrans();
        });
        radioTransDict.setOnClickListener(v -> {
            ReferenceControl.setTranslateSentence(OfflineLessonActivity.this, false);
            ReferenceControl.setTranslateDict(OfflineLessonActivity.this, true);
            updateRadioTrans();
        });

        // Flips the stored replay flag. updateScreen reads it when a track completes to decide
        // between restarting and pausing.
        imgReplay.setOnClickListener(v -> {
            ReferenceControl.setReplay(OfflineLessonActivity.this, !ReferenceControl.isReplay(OfflineLessonActivity.this));
            updateReplayUI();
            if (ReferenceControl.isReplay(OfflineLessonActivity.this)) {
                Toast.makeText(OfflineLessonActivity.this, "Replay", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.img_combo_translate).setOnClickListener(v -> {
            // Pauses playback before the translator opens by running the normal play toggle, which
            // keeps isPlaying and the icon in step.
            if (isPlaying) {
                onClick(imgPlay);
            }
            Util.transEnglishWithDict(OfflineLessonActivity.this, "");
        });

        // Runs after every view is bound, since setUpView and the resetScreen it calls write to
        // those views.
        setUpView();
        // Ads load last, after the lesson content has been set up.
        initAds();
    }

    /**
     * Cycles the stored speed in steps of 0.1 between 0.7 and 1.5. For example 1.4 becomes about
     * 1.5 and stays, and the next tap gives about 1.6, which passes 1.51 and wraps to 0.7. The
     * 1.51 bound leaves room for float drift so a value near 1.5 is kept.
     */
    private void onClickSpeedX() {
        float currentSpeed = ReferenceControl.getSpeedX(OfflineLessonActivity.this);

        currentSpeed = currentSpeed + 0.1f;
        if (currentSpeed > 1.51f) {
            currentSpeed = 0.7f;
        }

        // The new speed is stored before it is applied, so play, resume and replay all pick it up
        // from preferences.
        ReferenceControl.setSpeedX(OfflineLessonActivity.this, currentSpeed);
        // A speed change takes effect at once only while a player is playing. Otherwise it is
        // applied on the next play or resume from the saved preference.
        if (audioStreamer != null && audioStreamer.getMediaPlayer() != null && audioStreamer.getMediaPlayer().isPlaying()) {
            // Setting a non-zero speed on a paused MediaPlayer starts it. The isPlaying guard
            // above keeps a speed tap from resuming paused audio.
            audioStreamer.getMediaPlayer().setPlaybackParams(audioStreamer.getMediaPlayer().getPlaybackParams().setSpeed(currentSpeed));
        }

        updateSpeedxUI();
    }

    /**
     * Shows the stored speed rounded to two decimals, so accumulated float error does not reach
     * the label.
     */
    private void updateSpeedxUI() {
        float speedX = ReferenceControl.getSpeedX(OfflineLessonActivity.this);
        // The float is widened to a double here. For example 0.8f becomes 0.800000011920929,
        // setScale(2) turns it into 0.80, and the label reads "0.8x".
        BigDecimal bd = BigDecimal.valueOf(speedX);
        bd = bd.setScale(2, RoundingMode.HALF_DOWN);
        float result = bd.floatValue();
        tvSpeedX.setText(String.valueOf(result) + "x");
    }

    /**
     * Amber marks a favourite and grey marks a non-favourite. The flag comes from the entry passed
     * in the intent.
     */
    private void updateFavoriteUI() {
        if (lessonEntry.isFavorite()) {
            imgFavVideo.setColorFilter(getResources().getColor(R.color.amber_500));
        } else {
            imgFavVideo.setColorFilter(getResources().getColor(R.color.grey_400));
        }
    }

    /**
     * Toggles the favourite flag on the entry and mirrors it in the bookmark database: a removal
     * when the entry was a favourite, an insert otherwise. The icon is then recoloured from the
     * new flag.
     */
    private void addFavorite() {
        BookMarkDB db = new BookMarkDB(OfflineLessonActivity.this);
        if (lessonEntry.isFavorite()) {
            lessonEntry.setFavorite(false);
            db.removeFavoriteLesson(lessonEntry);
            Toast.makeText(OfflineLessonActivity.this, R.string.delete_remind, Toast.LENGTH_SHORT).show();
        } else {
            lessonEntry.setFavorite(true);
            db.addLessonBookmark(lessonEntry);
            Toast.makeText(OfflineLessonActivity.this, R.string.add_remind_sucessful, Toast.LENGTH_SHORT).show();
        }

        updateFavoriteUI();
    }

    /**
     * Highlights the replay icon while the stored replay flag is on.
     */
    private void updateReplayUI() {
        if (ReferenceControl.isReplay(this)) {
            imgReplay.setColorFilter(getResources().getColor(R.color.main_jalnotia));
        } else {
            imgReplay.setColorFilter(getResources().getColor(R.color.background_grey_500_color));
        }
    }

    /**
     * Brings every control to its starting state from the entry and the stored preferences, then
     * fills the title and transcript. resetScreen here also starts the audio file lookup.
     */
    protected void setUpView() {
        updateFavoriteUI();

        updateReplayUI();
        resetScreen();
        updateRadioTrans();
        updateSpeedxUI();

        tvTitle.setText(lessonEntry.getTitle());
        Util.touchTranslate(this, tvTitle, lessonEntry.getTitle());


        // A transcript carried by the entry is shown directly. Otherwise checkTxt reads the cached
        // text file or downloads it, and that path calls updateSuggest itself.
        if (!TextUtils.isEmpty(lessonEntry.getTranscript())) {
            tvTranscript.setText(lessonEntry.getTranscript());
            Util.touchTranslate(this, lessonEntry.getType(), tvTranscript, tvTranscript.getText().toString());
            updateSuggest();
        } else
            checkTxt();

        // The touch-to-translate hint is shown only while the count from the library preference is
        // under 10.
        if (mivavo.lib.controler.ReferenceControl.getNumAdsApp(this) < 10) {
            Toast.makeText(this, getString(R.string.touch_to_translate), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The dictionary flag wins over the sentence flag. When neither is set, word mode is checked,
     * so exactly one button ends up checked.
     */
    private void updateRadioTrans() {
        if (ReferenceControl.isTranslateDict(OfflineLessonActivity.this)) {
            radioTransDict.setChecked(true);
            radioTransSentence.setChecked(false);
            radioTransWord.setChecked(false);
        } else {
            radioTransDict.setChecked(false);

            if (ReferenceControl.isTranslateSentence(OfflineLessonActivity.this)) {
                radioTransSentence.setChecked(true);
                radioTransWord.setChecked(false);
            } else {
                radioTransSentence.setChecked(false);
                radioTransWord.setChecked(true);
            }
        }
    }


    /**
     * Plays, pauses or resumes. A missing audio file sends control back to checkAudioFile, which
     * looks the file up again and downloads it if needed.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_play) {
            // Same folder and file name as checkAudioFile and askToDownload use, so this finds the
            // file those paths create.
            File file = UtilStorage.getCacheFile(OfflineLessonActivity.this, "jalnotia.englishlistening" + File.separator + Def.getSdcardAudioFolder(type), getAudioFileName());
            if (file == null) {
                checkAudioFile();
                return;
            }

            // Flipped before the branches below, so it reflects the state the user asked for.
            isPlaying = !isPlaying;
            // With a player present, its real playing state decides the branch. isPlaying is not
            // consulted for this.
            if (audioStreamer != null && audioStreamer.getMediaPlayer() != null) {
                if (audioStreamer.getMediaPlayer().isPlaying()) {
                    audioStreamer.getMediaPlayer().pause();
                    imgPlay.setImageResource(R.drawable.ic_play);
                } else {
                    // Resumes by setting the stored speed rather than calling start: a non-zero
                    // speed starts a paused or completed MediaPlayer, and any speed change made
                    // while paused is applied here.
                    imgPlay.setImageResource(R.drawable.ic_pause);
                    float speedX = ReferenceControl.getSpeedX(OfflineLessonActivity.this);
                    audioStreamer.getMediaPlayer().setPlaybackParams(audioStreamer.getMediaPlayer().getPlaybackParams().setSpeed(speedX));
                }
            } else {
                // With no player yet, play asks the streamer to start and then applies the stored
                // speed.
                play();
                imgPlay.setImageResource(R.drawable.ic_pause);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Cancels a running download and deletes the partial audio file so a later visit does not find
     * a truncated file. An interstitial is tried only when online, and the activity closes in
     * either case.
     */
    @Override
    public void finish() {
        if (download != null) {
            download.cancel(true);
        }
        if (isDownloading) {
            File file = UtilStorage.getCacheFile(OfflineLessonActivity.this, "jalnotia.englishlistening" + File.separator + Def.getSdcardAudioFolder(type), getAudioFileName());
            if (file != null) {
                file.delete();
            }
        }

        if (!UtilFunction.isOnline(OfflineLessonActivity.this)) {
            super.finish();
            return;
        }
        displayInterstitial();
        super.finish();
    }

    /**
     * Replaces any existing streamer with a new one bound to the play button and the screen
     * handler, starts it on the cached file, and then starts playback.
     */
    private void startStreamingAudio() {
        imgPlay.setVisibility(View.VISIBLE);

        try {
            // The old streamer is interrupted first so two players never post updates to the same
            // screen.
            if (audioStreamer != null) {
                audioStreamer.interrupt();
            }
            audioStreamer = new StreamingMediaPlayer(OfflineLessonActivity.this, imgPlay, updateScreenHandler);

            //Check file
            File file = UtilStorage.getCacheFile(OfflineLessonActivity.this, "jalnotia.englishlistening" + File.separator + Def.getSdcardAudioFolder(type), getAudioFileName());
            // The file may have been removed since the lookup. In that case a streamer is left in
            // place but nothing is started.
            if (file == null) {
                return;
            }
            String audioFile = file.getAbsolutePath();
            audioStreamer.startStreaming(audioFile);
            // After 100 ms the normal play toggle runs as if the button had been tapped, so
            // autoplay sets isPlaying, the icon and the speed the same way a tap does.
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
     * Handler built on the main thread that owns this activity. Messages that arrive once the
     * activity is finishing are dropped so views are not touched during teardown.
     */
    Handler updateScreenHandler = new Handler(msg -> {
        if (isFinishing()) {
            return false;
        }
        return updateScreen(msg);
    });

    /**
     * Handles two kinds of message from the streamer: completion, and progress updates carrying an
     * AudioUpdateEntry with times and progress values.
     */
    boolean updateScreen(Message msg) {
        if (msg == null) {
            return true;
        }
        // On completion the seek bar goes back to 0. Replay mode restarts at once by reapplying
        // the stored speed to the completed player; otherwise the player is paused and the button
        // shows play.
        if (msg.what == StreamingMediaPlayer.PLAY_COMPLETE) {
            sbPlayer.setProgress(0);

            if (ReferenceControl.isReplay(this)) {
                float currentSpeed = ReferenceControl.getSpeedX(this);

                audioStreamer.getMediaPlayer().setPlaybackParams(audioStreamer.getMediaPlayer().getPlaybackParams().setSpeed(currentSpeed));
            } else {
                imgPlay.setImageResource(R.drawable.ic_play);
                audioStreamer.getMediaPlayer().pause();
                isPlaying = false;
            }

            return false;
        }

        // Anything other than completion is read as a progress update. A message without a payload
        // is ignored.
        AudioUpdateEntry entry = (AudioUpdateEntry) msg.obj;
        if (entry == null) {
            return false;
        }
        tvTotalTime.setText(Util.toMinuteString(entry.getTotalTime()));
        tvTime.setText(Util.toMinuteString(entry.getTime()));
        sbPlayer.setProgress(entry.getProgress());
        sbPlayer.setSecondaryProgress(entry.getSecond_progress());
        return false;
    }

    /**
     * Cancels any running download, zeroes the seek bar and times, and hides the play button until
     * audio is ready. It also discards the current streamer before starting a fresh lookup for
     * this lesson's file.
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

        // Interrupted and dropped so startStreamingAudio later builds a new one.
        if (audioStreamer != null) {
            audioStreamer.interrupt();
            audioStreamer = null;
        }
        checkAudioFile();
    }

    /**
     * Returns false only when no storage card is reported, after telling the user. Otherwise it
     * starts the lookup and returns true before the result is known.
     */
    private boolean checkAudioFile() {
        if (!UtilFunction.isSdcardConnected()) {
            UtilMyToast.showMyMessage(this, getString(R.string.not_found_sdcard));
            return false;
        }

        // The lookup runs off the main thread after a 200 ms pause. Only the path, or null when no
        // file exists, is posted to handleGetSound.
        new Thread(() -> {
            UtilFunction.sleep(200);
            File file = UtilStorage.getCacheFile(OfflineLessonActivity.this, "jalnotia.englishlistening" + File.separator + Def.getSdcardAudioFolder(type), getAudioFileName());
            String filePath = (file != null) ? file.getAbsolutePath() : null;
            Message msg = handleGetSound.obtainMessage(0, filePath);
            handleGetSound.sendMessage(msg);
        }).start();

        return true;
    }

    /**
     * Receives the lookup result on the main thread. A null or empty path starts a download;
     * otherwise streaming begins from the cached file.
     */
    Handler handleGetSound = new Handler(msg -> {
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
    });


    /**
     * Offline or out-of-space cases stop with a message. Otherwise the target file is created in
     * the audio cache folder, a URL is chosen by lesson type, and DownloadFile writes into that
     * file.
     */
    protected void askToDownload() {
        if (!UtilFunction.isOnline(OfflineLessonActivity.this)) {
            UtilMyToast.showMyMessage(OfflineLessonActivity.this, getString(R.string.no_internet_connect_download_audio));
            return;
        }

        // The same folder and name the lookups use, so a finished download is found by onClick and
        // startStreamingAudio.
        final File file = UtilStorage.createCacheFile(OfflineLessonActivity.this, 3145728L, "jalnotia.englishlistening", Def.getSdcardAudioFolder(type), getAudioFileName(), false);
        if (file == null) {
            UtilMyToast.showMyMessage(OfflineLessonActivity.this, getString(R.string.not_enough_space));
            return;
        }


        // Types 7, 21 and 22 each have their own audio path, and type 21 puts an "r" before the
        // id. Every other type uses the conversation path.
        String url = "";
        if (type == 7) {
            url = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/interesting/audio/" + lessonEntry.getId() + ".mp3";
        } else if (type == 21) {
            url = "http://203.0.113.10/dataqhouani/app/englishreading/mp3/" + "r" + lessonEntry.getId() + ".mp3";
        } else if (type == 22) {
            url = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/pronunciation/mp3/" + lessonEntry.getId() + ".mp3";
        } else {
            url = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/audio/conversation/" + lessonEntry.getId() + ".mp3";
        }

        // Kept in a field so resetScreen and finish can cancel it. The thread pool executor lets
        // it run alongside other AsyncTasks.
        download = new DownloadFile();
        download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, file.getAbsolutePath());
    }

    /**
     * Downloads one URL into one file path. A null result means success, and any other result is
     * the message shown to the user. Progress goes to the seek bar's secondary bar as a percent.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {

        /**
         * Bytes written so far. It is a float so the percent division below is done in floating
         * point.
         */
        private float total = 0;
        /**
         * Replaced by the content length before any chunk is read. That length can be -1 when the
         * server does not send it, and then no progress is published.
         */
        private float fileLength = 1;

        /**
         * Expects the URL at index 0 and the destination path at index 1. Any failure or a cancel
         * deletes the destination so no partial file is left to be mistaken for a complete one.
         */
        @Override
        protected String doInBackground(String... params) {
            isDownloading = true;
            if (params == null || params.length < 2) {
                return getString(R.string.error_downloading);
            }
            String fileURL = params[0];
            File file = new File(params[1]);
            // Creates missing parent folders so the output stream can open the file.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            InputStream input = null;
            String error = null;
            try {
                // One connection supplies the content length, and a second stream from the URL
                // supplies the bytes.
                URL url = new URL(fileURL);
                URLConnection connection = url.openConnection();
                connection.connect();
                fileLength = connection.getContentLength();
                input = new BufferedInputStream(url.openStream());
            } catch (Exception e) {
                error = getString(R.string.error_downloading);
            }

            // With no stream opened, the error set above is returned and the file deleted.
            if (input != null) {
                try (InputStream in = input; OutputStream output = new FileOutputStream(params[1])) {

                    int count = 0;
                    byte[] buffer = new byte[1024 * 8];
                    while ((count = input.read(buffer)) != -1) {
                        // Cancellation is checked once per 8 KB chunk, so a cancel stops the copy
                        // within one chunk.
                        if (isCancelled()) {
                            error = getString(android.R.string.cancel);
                            break;
                        }
                        // The percent counts the current chunk before it is written. For example,
                        // 409600 bytes received of 819200 gives 50.
                        total += count;
                        // publishing the progress....
                        int percent = (int) (total * 100 / fileLength);
                        if (fileLength > 0) {
                            publishProgress(percent);
                        }
                        output.write(buffer, 0, count);
                    }
                    output.flush();
                    output.close();
                    input.close();
                } catch (Exception e) {
                    error = getString(R.string.error_downloading);
                }
            }

            // Cancellation is checked again in case it arrived after the last read.
            if (error != null || isCancelled()) {
                file.delete();
            }

            return error;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs only for tasks that were not cancelled, since AsyncTask calls onCancelled instead.
         * A success clears the download flag so finish keeps the file, and then streaming starts.
         */
        @Override
        protected void onPostExecute(String error) {
            super.onPostExecute(error);
            if (error != null) {
                UtilMyToast.showMyMessage(OfflineLessonActivity.this, error);
            } else {
                isDownloading = false;
                startStreamingAudio();
            }
        }

        /**
         * Download percent is shown as the seek bar's secondary progress until the player's own
         * updates take over.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            sbPlayer.setSecondaryProgress(values[0]);

        }
    }

    /**
     * Starts the existing streamer and applies the stored speed once it exposes a MediaPlayer.
     * Without a streamer nothing happens.
     */
    private void play() {
        if (audioStreamer != null) {
            audioStreamer.startMediaPlayer();
            if (audioStreamer.getMediaPlayer() != null) {
                float speedX = ReferenceControl.getSpeedX(OfflineLessonActivity.this);
                audioStreamer.getMediaPlayer().setPlaybackParams(audioStreamer.getMediaPlayer().getPlaybackParams().setSpeed(speedX));
            }
        }
    }

    /**
     * The streamer is interrupted before the activity is destroyed so it stops posting to the
     * handler.
     */
    @Override
    public void onDestroy() {
        if (audioStreamer != null) {
            audioStreamer.interrupt();
            audioStreamer = null;
        }
        super.onDestroy();
    }


    private String getAudioFileName() {
        return lessonEntry.getFileAudioName();
    }

    /* update Ads */
    private InterstitialAd interstitial;

    /**
     * Nothing is loaded when a pack is active for this lesson type. Otherwise an interstitial is
     * loaded for finish to show, and the native ad is requested. Both requests ask for
     * non-personalized ads when the consent manager says ads cannot be requested.
     */
    protected void initAds() {
        //check already buy packs
        if (UtilPurchase.isActivePack(this, type)) return;
        //load interstitial and native ads
        Bundle extras = new Bundle();
        if (!GoogleMobileAdsConsentManager.getInstance(this).canRequestAds()) {
            extras.putString("npa", "1");
        }
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        // Loading is asynchronous. The field stays null until onAdLoaded, and displayInterstitial
        // treats null as not ready.
        InterstitialAd.load(OfflineLessonActivity.this, getString(R.string.admob_id_interstitial), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                interstitial = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                interstitial = null;

            }
        });
        refreshAd();
    }

    /**
     * Shows the loaded interstitial. When none is loaded, and only on the random draw matching
     * Def.getNumRandomAds, it opens a promotion screen for an app that is not installed or,
     * failing that, the rating screen if the app has not been rated. Exceptions are swallowed so
     * finishing is never blocked.
     */
    public void displayInterstitial() {
        if (UtilPurchase.isActivePack(this, type)) return;
        try {
            if (interstitial != null) {
                interstitial.show(OfflineLessonActivity.this);
            } else if (UtilRandom.random(0, 9) == Def.getNumRandomAds(this)) {
                AppEntry entry = getAppEntryAdmod();
                if (entry != null) {
                    Intent intent = new Intent(OfflineLessonActivity.this, AdmodJalnotiaAppActivity.class);
                    intent.putExtra("EXTRA_APP_ENTRY", entry);
                    startActivity(intent);
                } else if (!mivavo.lib.controler.ReferenceControl.isRatedApp(OfflineLessonActivity.this)) {
                    Intent intent = new Intent(OfflineLessonActivity.this, RatingJalnotiaAppActivity.class);
                    startActivity(intent);
                }
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Returns the first listed app that is not installed and whose stored counter, keyed by its
     * package name, is below 1. It returns null when the list is null, empty or fully filtered
     * out.
     */
    protected AppEntry getAppEntryAdmod() {
        if (DefJalnotiaApp.appList == null || DefJalnotiaApp.appList.size() == 0) {
            return null;
        }
        for (AppEntry entry : DefJalnotiaApp.appList) {
            if (!UtilFunction.isAppInstall(this, entry.getStrpackage()) && (mivavo.lib.controler.ReferenceControl.getIntValue(OfflineLessonActivity.this, entry.getStrpackage()) < 1)) {
                return entry;
            }

        }
        return null;
    }

    /**
     * Requests one native ad. When it arrives it is rendered into a fresh inflated view that
     * replaces whatever the ad frame holds.
     */
    private void refreshAd() {
        if (UtilPurchase.isActivePack(this, type)) return;
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.admob_id_native));
        builder.forNativeAd(ad -> {
            FrameLayout frameLayout =
                    findViewById(R.id.ads_fragment);
            NativeAdView adView = (NativeAdView) getLayoutInflater()
                    .inflate(R.layout.card_view_ad_unified, null);
            populateUnifiedNativeAdView(ad, adView);
            // Clearing the frame first keeps only the newest ad on screen.
            frameLayout.removeAllViews();
            frameLayout.addView(adView);
        });

        // Video assets start with sound on.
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
     * Binds each asset of the native ad to its view, chooses the media view for video or the image
     * view otherwise, and hides views whose asset is missing.
     */
    public void populateUnifiedNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        VideoController vc = Objects.requireNonNull(nativeAd.getMediaContent()).getVideoController();

        // Create a new VideoLifecycleCallbacks object and pass it to the VideoController. The
        // VideoController will call methods on this object when events occur in the video
        // lifecycle.
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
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
            // For video, the media view shows the asset and the static image view is hidden.
            adView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);
        } else {
            adView.setImageView(mainImageView);
            mediaView.setVisibility(View.GONE);

            // The first image is shown when the ad has any. With no images the image view is
            // hidden as well, so no media is shown at all.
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

        // Price, store and rating use INVISIBLE, which keeps their layout space when the asset is
        // missing. Icon and advertiser use GONE and collapse.
        if (nativeAd.getPrice() == null) {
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

    /**
     * Chooses the text folder and file name by lesson type, reads the file when it is cached and
     * downloads it otherwise, then refreshes the suggestion. Type 21 names its file with an "_en"
     * suffix, and the other types use the bare id.
     */
    private void checkTxt() {
        File parentFolder = UtilStorage.getStorageDirByMinFreeSpace(OfflineLessonActivity.this, "jalnotia.englishlistening", 2097152L, true);
        String fileName = (lessonEntry.getId() + ".txt");
        String txtFolderType = "txtconversation";
        if (type == 7) {
            txtFolderType = "txtinteresting";
        } else if (type == 21) {
            txtFolderType = "txtreading";
            fileName = lessonEntry.getId() + "_en.txt";
        } else if (type == 22) {
            txtFolderType = "txtpronunciation";
        }
        // An absolute path, used to read the file. The cache lookup below takes the folder name
        // relative to the app's storage folder.
        String txtFolder = parentFolder.getAbsolutePath() + File.separator + txtFolderType;
        File txtFile = UtilStorage.getCacheFile(OfflineLessonActivity.this, "jalnotia.englishlistening" + File.separator + txtFolderType, fileName);
        if (txtFile != null) {
            setTextTxt(txtFolder, fileName);
        } else {
            downloadTxt();
        }
        // Runs before an async download finishes, so for non-21 types the suggestion button
        // depends on whether the empty panel is already showing.
        updateSuggest();
    }

    /**
     * Type 21 loads its suggestion from a text file. Other types use the entry's own suggestion,
     * and only while the empty-transcript panel is hidden; otherwise the button is hidden and the
     * text cleared.
     */
    private void updateSuggest() {
        if (lessonEntry.getType() == 21) {
            checkSuggestTxt();
            findViewById(R.id.img_suggest).setOnClickListener(v -> findViewById(R.id.ln_suggest).setVisibility(View.VISIBLE));
        } else if (!TextUtils.isEmpty(lessonEntry.getSuggest()) && findViewById(R.id.ln_empty).getVisibility() == View.GONE) {
            findViewById(R.id.img_suggest).setVisibility(View.VISIBLE);
            findViewById(R.id.img_suggest).setOnClickListener(v -> {
                findViewById(R.id.ln_suggest).setVisibility(View.VISIBLE);
                // scrollToDescendant needs API 29. On older versions the panel is shown without
                // scrolling.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    scrTranscriptTab.scrollToDescendant(findViewById(R.id.ln_suggest));
                }
            });
            tvSuggest.setText(lessonEntry.getSuggest());
            Util.touchTranslate(this, tvSuggest, lessonEntry.getSuggest());
        } else {
            findViewById(R.id.img_suggest).setVisibility(View.GONE);
            tvSuggest.setText("");
        }
    }

    /**
     * The suggestion file name depends on the language check: "_svi" when it reports Vietnamese
     * and "_sen" otherwise. A cached file is shown at once, and a missing one is downloaded.
     */
    private void checkSuggestTxt() {
        File parentFolder = UtilStorage.getStorageDirByMinFreeSpace(OfflineLessonActivity.this, "jalnotia.englishlistening", 2097152L, true);
        String fileName = UtilLanguage.isVietnamese(OfflineLessonActivity.this) ? lessonEntry.getId() + "_svi.txt" : lessonEntry.getId() + "_sen.txt";
        String txtFolder = "txtreading";
        txtFolder = parentFolder.getAbsolutePath() + File.separator + txtFolder;
        File txtFile = UtilStorage.getCacheFile(OfflineLessonActivity.this, "jalnotia.englishlistening" + File.separator + "txtreading", fileName);
        if (txtFile != null) {
            findViewById(R.id.img_suggest).setVisibility(View.VISIBLE);
            setTextSuggestTxt(txtFolder, fileName);
        } else {
            downloadSuggestTxt();
        }
    }

    /**
     * Offline, the spinner is hidden and the empty panel shown. Online, the transcript is
     * downloaded to the same folder and name checkTxt looks for, and it is shown when the download
     * completes.
     */
    private void downloadTxt() {
        if (!UtilFunction.isOnline(this)) {
            pbLoading.setVisibility(View.GONE);
            lnEmpty.setVisibility(View.VISIBLE);
            return;
        }
        pbLoading.setVisibility(View.VISIBLE);
        File parentFolder = UtilStorage.getStorageDirByMinFreeSpace(OfflineLessonActivity.this, "jalnotia.englishlistening", 2097152L, true);
        String fileName = (lessonEntry.getId() + ".txt");
        String url;
        String txtFolder = "txtconversation";
        if (type == 7) {
            txtFolder = "txtinteresting";
            url = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/interesting/txt/";
        } else if (type == 21) {
            txtFolder = "txtreading";
            fileName = lessonEntry.getId() + "_en.txt";
            url = "http://203.0.113.10/dataqhouani/app/englishreading/txt/";
        } else if (type == 22) {
            txtFolder = "txtpronunciation";
            url = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/pronunciation/txt/";
        } else {
            txtFolder = "txtconversation";
            url = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/txt/conversation/";
        }

        // The type-specific base URL plus the file name, for example id 12 of type 21 ends in
        // "12_en.txt".
        url = url + fileName;
        // Lambdas need effectively final values. finalTxtFolder keeps the relative folder name for
        // the cache lookup on error, and finalTxtFolder1 the absolute path used to read the file.
        String finalFileName = fileName;
        String finalTxtFolder = txtFolder;
        txtFolder = parentFolder.getAbsolutePath() + File.separator + txtFolder;
        String finalTxtFolder1 = txtFolder;
        AndroidNetworking.download(url,
                txtFolder, fileName)
                .setTag("downloadTranscript")
                .setPriority(Priority.HIGH)
                .build()
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        setTextTxt(finalTxtFolder1, finalFileName);
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A failed download may leave a partial file. It is deleted so the next
                        // checkTxt does not treat it as cached.
                        File file = UtilStorage.getCacheFile(OfflineLessonActivity.this, "jalnotia.englishlistening" + File.separator + finalTxtFolder, finalFileName);
                        if (file != null) {
                            file.delete();
                        }

                        pbLoading.setVisibility(View.GONE);
                        lnEmpty.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Same download pattern as downloadTxt, for the type 21 suggestion file. It does nothing
     * offline, shows the suggestion button on success, and hides it on failure.
     */
    private void downloadSuggestTxt() {
        if (!UtilFunction.isOnline(this)) {
            return;
        }
        File parentFolder = UtilStorage.getStorageDirByMinFreeSpace(OfflineLessonActivity.this, "jalnotia.englishlistening", 2097152L, true);
        String fileName = UtilLanguage.isVietnamese(OfflineLessonActivity.this) ? lessonEntry.getId() + "_svi.txt" : lessonEntry.getId() + "_sen.txt";
        String txtFolder = "txtreading";
        String url = "http://203.0.113.10/dataqhouani/app/englishreading/txt/";

        url = url + fileName;
        String finalFileName = fileName;
        String finalTxtFolder = txtFolder;
        txtFolder = parentFolder.getAbsolutePath() + File.separator + txtFolder;
        String finalTxtFolder1 = txtFolder;
        AndroidNetworking.download(url,
                txtFolder, fileName)
                .setTag("downloadTranscript")
                .setPriority(Priority.HIGH)
                .build()
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        findViewById(R.id.img_suggest).setVisibility(View.VISIBLE);
                        setTextSuggestTxt(finalTxtFolder1, finalFileName);
                    }

                    @Override
                    public void onError(ANError anError) {
                        findViewById(R.id.img_suggest).setVisibility(View.GONE);
                        File file = UtilStorage.getCacheFile(OfflineLessonActivity.this, "jalnotia.englishlistening" + File.separator + finalTxtFolder, finalFileName);
                        if (file != null) {
                            file.delete();
                        }
                    }
                });
    }

    /**
     * Reads the file and stores its text in the entry, so the transcript is held by the entry
     * afterwards, then shows it with touch translation and hides the spinner.
     */
    public void setTextTxt(String txtFolder, String fileName) {
        String content = readTxtFile(txtFolder + File.separator + fileName);
        lessonEntry.setTranscript(content);
        tvTranscript.setText(lessonEntry.getTranscript());
        Util.touchTranslate(this, tvTranscript, tvTranscript.getText().toString());

        pbLoading.setVisibility(View.GONE);
    }

    /**
     * Shows the suggestion file's text with touch translation tied to the lesson type. The
     * button's visibility is left to the callers.
     */
    public void setTextSuggestTxt(String txtFolder, String fileName) {
        String content = readTxtFile(txtFolder + File.separator + fileName);
        tvSuggest.setText(content);
        Util.touchTranslate(this, lessonEntry.getType(), tvSuggest, tvSuggest.getText().toString());
    }

    /**
     * Returns the file's lines each followed by a newline, so a file without a final newline gains
     * one. On any error it returns whatever was read so far, which is empty when the file cannot
     * be opened.
     */
    public String readTxtFile(String inputFileName) {
        BufferedReader reader;
        StringBuilder text = new StringBuilder();

        try {
            FileInputStream fis = new FileInputStream(inputFileName);
            reader = new BufferedReader(new InputStreamReader(fis));
            String line = null;

            // readLine strips the original line endings. Appending '\n' puts every line break back
            // in a single form.
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
            reader.close();
        } catch (Exception ex) {
        }

        return text.toString();
    }
}
