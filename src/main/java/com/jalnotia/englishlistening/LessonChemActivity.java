/*
 * Shows one chemistry-story lesson from a list handed over by Intent: a remote picture, a
 * transcript text file and an mp3 that plays through a StreamingMediaPlayer with adjustable speed,
 * replay and auto-play settings kept in ReferenceControl. Setup runs onCreate, setupView, then
 * resetScreen, which calls checkAudioFile; that either streams a cached mp3 or downloads it with
 * the DownloadFile task and streams once the download succeeds. Playback state comes back through
 * updateScreenHandler, which moves the seek bar and time labels. Transcript and mp3 are looked up
 * by entry id in cache folders. An interstitial is loaded on open and offered in finish, and a
 * native ad fills a frame in portrait.
 */
package com.jalnotia.englishlistening;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.jalnotia.englishlistening.entry.AudioUpdateEntry;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.jalnotia.englishlistening.object.StreamingMediaPlayer;
import com.bumptech.glide.Glide;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The activity owns the audio streamer and the download task, and releases both in onDestroy.
 */
public class LessonChemActivity extends AppCompatActivity {
    /**
     * Index into lessonDetailEntries of the lesson shown; entry is read from this index once in
     * onCreate.
     */
    int position;
    ImageView imgBack, imgPlay, imgReplay, imgAutoPlay;
    LinearLayout lnStreamingAudio;
    SeekBar sbPlayer;
    TextView tvSpeedX, tvTime, tvTotalTime, tvTxt;
    ImageView imageView;

    ProgressBar pbLoading;
    GeneralEntry entry;
    ArrayList<GeneralEntry> lessonDetailEntries = new ArrayList<>();

    //audio streaming
    int currentPosition = 0;
    /**
     * Toggled by playAudio and forced true by onClickSpeedX; the playing/paused icon is changed
     * next to it, so both must be kept in step.
     */
    boolean isPlaying = false;
    /**
     * Null until startStreamingAudio runs and nulled again by resetScreen and onDestroy, so every
     * use checks it first.
     */
    StreamingMediaPlayer audioStreamer = null;
    /**
     * The running mp3 download; kept so resetScreen, finish and onDestroy can cancel it.
     */
    DownloadFile download;
    /**
     * Set when a download starts in the background and cleared only after one succeeds; finish
     * reads it to delete a half-written mp3.
     */
    boolean isDownloading = false;

    /**
     * Built at field initialisation on the main thread, so messages posted by the streamer are
     * handled on the UI thread; the isFinishing check stops view updates after the activity starts
     * to close.
     */
    Handler updateScreenHandler = new Handler(message -> {
        if (isFinishing()) return false;
        return updateScreen(message);
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_chem);

        //GET INPUT VALUES
        lessonDetailEntries = (ArrayList<GeneralEntry>) getIntent().getSerializableExtra("EXTRA_ENTRY_LIST");
        // Defaults to 0, so a missing extra shows the first lesson; the list extra itself is read
        // without a null check.
        position = getIntent().getIntExtra("EXTRA_POSITION_ENTRY", 0);
        entry = lessonDetailEntries.get(position);

        pbLoading = findViewById(R.id.pb_loading);
        imgBack = findViewById(R.id.img_back);
        sbPlayer = findViewById(R.id.sb_player);
        tvTime = findViewById(R.id.tv_time);
        tvTotalTime = findViewById(R.id.tv_total_time);

        tvSpeedX = findViewById(R.id.tv_speedx);
        imgPlay = findViewById(R.id.img_play);
        imgReplay = findViewById(R.id.img_replay);
        lnStreamingAudio = findViewById(R.id.ln_streaming_audio);
        imgAutoPlay = findViewById(R.id.img_auto_play);

        tvTxt = findViewById(R.id.tv_txt);
        imageView = findViewById(R.id.imageView);

        // Must follow the findViewById calls above, because setupView and the resetScreen it
        // triggers use these views at once.
        setupView();

        initAds();
        // The native ad is requested only in portrait; the interstitial above is requested in
        // either orientation.
        if (!UtilFunction.isLandScape(this)) {
            refreshAd();
        }

        // Flips the stored auto-play flag and shows a toast; the new value takes effect the next
        // time the play button and streaming are set up.
        imgAutoPlay.setOnClickListener(view -> {
            ReferenceControl.setAutoPlayLong(this, !ReferenceControl.isAutoPlayLong(this));
            updateImgAutoPlay(true);
        });

        findViewById(R.id.img_combo_translate).setOnClickListener(view -> {
            // Calling playAudio while playing toggles it into pause, so audio stops before the
            // dictionary screen opens.
            if (isPlaying) {
                playAudio();
            }
            Util.transEnglishWithDict(this, "");
        });

        imgBack.setOnClickListener(view -> finish());

        imgPlay.setOnClickListener(view -> playAudio());

        tvSpeedX.setOnClickListener(view -> onClickSpeedX());

        // Replay is read again when playback completes, so the change applies to the current track
        // with no restart.
        imgReplay.setOnClickListener(view -> {
            ReferenceControl.setReplay(this, !ReferenceControl.isReplay(this));
            updateReplayUI();

            if (ReferenceControl.isReplay(this)) {
                Toast.makeText(this, "Replay", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "No Replay", Toast.LENGTH_LONG).show();
            }
        });

        sbPlayer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Seeking only when the finger lifts means one seek per drag instead of one per
            // progress step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar != null && audioStreamer != null)
                    audioStreamer.seek(seekBar.getProgress());
            }
        });
    }

    /**
     * Hides the speaker frame, loads the lesson picture by entry id with a placeholder shown until
     * it arrives, fills in the transcript, and resets the player controls from the stored
     * settings.
     */
    private void setupView() {
        //setup speaker-image-txt

        findViewById(R.id.fr_speaker).setVisibility(View.GONE);

        Glide.with(this)
                .load("http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/" + "chemstories" + "/" + "image" + "/" + entry.getId() + ".png")
                .placeholder(R.drawable.placeholder)
                .into(imageView);

        checkTxt();

        updateImgAutoPlay(false);

        lnStreamingAudio.setVisibility(View.VISIBLE);
        imgAutoPlay.setVisibility(View.VISIBLE);

        resetScreen();
        updateReplayUI();
        updateSpeedxUI();
    }

    /**
     * The text file is looked up in the cache by lesson id; when it is not there it is downloaded
     * into txtFolder and shown on completion, otherwise it is read and shown at once.
     */
    private void checkTxt() {
        String txtFolder = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening", 2097152L, true).getAbsolutePath() + File.separator + "lessonchem" + File.separator + "transcript";
        String txtFileName = lessonDetailEntries.get(position).getId() + ".txt";
        File txtFile = UtilStorage.getCacheFile(this, "jalnotia.englishlistening" + File.separator + "lessonchem" + File.separator + "transcript", txtFileName);
        // A null result means no cached transcript, which is the only case that goes to the
        // network.
        if (txtFile == null) {
            downloadTxt(txtFileName, txtFolder);
        } else {
            setTextTxt(txtFolder, txtFileName);
        }
    }

    /**
     * Nothing happens when offline, so the transcript view simply stays as laid out.
     */
    private void downloadTxt(String txtFileName, String txtFolder) {
        if (UtilFunction.isOnline(this)) {
            AndroidNetworking.download("http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/" + "chemstories" + "/" + "txt" + "/" + txtFileName, txtFolder, txtFileName)
                    .setTag("downloadTranscript")
                    .setPriority(Priority.HIGH)
                    .build()
                    .startDownload(new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            setTextTxt(txtFolder, txtFileName);
                        }

                        @Override
                        public void onError(ANError anError) {
                            // Removes any partial file left by the failed download, so the next
                            // open does not take a broken file for a cached transcript.
                            File file = UtilStorage.getCacheFile(LessonChemActivity.this, "jalnotia.englishlistening" + File.separator + "lessonchem" + File.separator + "transcript", lessonDetailEntries.get(position).getId() + ".txt");
                            if (file != null) {
                                file.delete();
                            }
                        }
                    });
        }
    }

    /**
     * Shows the text view only once content has been read; a read failure leaves it showing an
     * empty string.
     */
    public void setTextTxt(String txtFolder, String txtFileName) {
        String data = readTxtFile(txtFolder + File.separator + txtFileName);
        tvTxt.setVisibility(View.VISIBLE);
        tvTxt.setText(data);
    }

    /**
     * Reads the file line by line, adding a newline after each line, so the result always ends in
     * a newline when the file has text. Any error is swallowed and whatever was read so far is
     * returned, which may be empty.
     */
    public String readTxtFile(String path) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            FileInputStream fIn = new FileInputStream(path);
            BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
            String aDataRow = "";
            while ((aDataRow = myReader.readLine()) != null) {
                stringBuilder.append(aDataRow).append('\n');
            }
            myReader.close();
        } catch (Exception e) {
        }
        return stringBuilder.toString();
    }

    /**
     * The toast is shown only on a user toggle, not when setupView draws the first state.
     */
    private void updateImgAutoPlay(boolean isToast) {
        boolean autoPlay = ReferenceControl.isAutoPlayLong(this);
        imgAutoPlay.setImageResource(autoPlay ? R.drawable.ic_auto_play_on : R.drawable.ic_auto_play_off);
        if (isToast) {
            Toast.makeText(this, getString(autoPlay ? R.string.auto_play_on : R.string.auto_play_off), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancels any download, clears the seek bar and time labels, drops the old streamer and then
     * starts streaming or downloading again through checkAudioFile.
     */
    private void resetScreen() {
        if (download != null) {
            download.cancel(true);
            download = null;
        }

        //reset player screen
        sbPlayer.setSecondaryProgress(0);
        sbPlayer.setProgress(0);
        tvTotalTime.setText("00:00");
        tvTime.setText("00:00");
        isPlaying = false;

        imgPlay.setImageResource(R.drawable.ic_play);
        // With auto-play on, the play button stays hidden until startStreamingAudio shows it; with
        // it off, the seek bar is disabled until playAudio enables it.
        if (ReferenceControl.isAutoPlayLong(this)) {
            imgPlay.setVisibility(View.GONE);
        } else {
            sbPlayer.setEnabled(false);
            imgPlay.setVisibility(View.VISIBLE);
        }

        if (audioStreamer != null) {
            audioStreamer.interrupt();
            audioStreamer = null;
        }
        // Must run last, after the old streamer is cleared, since it may create a new one straight
        // away.
        checkAudioFile();
    }

    /**
     * With no cached mp3 this only restarts the check, which may start a download. Otherwise it
     * toggles isPlaying and then starts the player the first time, pauses it when it is playing,
     * or resumes it when it is paused.
     */
    public void playAudio() {
        sbPlayer.setEnabled(true);
        String fileName = entry.getId() + ".mp3";
        if (UtilStorage.getCacheFile(this, "jalnotia.englishlistening" + File.separator + "lessonchem" + File.separator + "mp3", fileName) == null) {
            checkAudioFile();
        } else {
            isPlaying = !isPlaying;
            // A streamer without a media player yet, or no streamer at all, is treated as not
            // started, so play() creates the playback.
            if (audioStreamer == null || audioStreamer.getMediaPlayer() == null) {
                play();
                imgPlay.setImageResource(R.drawable.ic_pause);
            } else {
                if (audioStreamer.getMediaPlayer().isPlaying()) {
                    audioStreamer.getMediaPlayer().pause();
                    imgPlay.setImageResource(R.drawable.ic_play);
                } else {
                    // Resumes by setting the stored speed through setPlaybackParams; on Android's
                    // MediaPlayer a non-zero speed given to a paused player starts playback.
                    imgPlay.setImageResource(R.drawable.ic_pause);
                    float speedx = ReferenceControl.getSpeedX(this);
                    audioStreamer.getMediaPlayer().setPlaybackParams(audioStreamer.getMediaPlayer().getPlaybackParams().setSpeed(speedx));
                }
            }
        }
    }

    /**
     * Without external storage only a message is shown; with it, a cached mp3 is streamed and a
     * missing one is downloaded.
     */
    private void checkAudioFile() {
        if (!UtilFunction.isSdcardConnected()) {
            UtilMyToast.showMyMessage(this, getString(R.string.not_found_sdcard));
        } else {
            String fileName = entry.getId() + ".mp3";
            File fileAudio = UtilStorage.getCacheFile(this, "jalnotia.englishlistening" + File.separator + "lessonchem" + File.separator + "mp3", fileName);
            if (fileAudio == null) {
                askToDownload();
            } else {
                startStreamingAudio();
            }
        }
    }

    /**
     * Needs a network connection and a newly made cache file; either failing shows a message and
     * starts nothing.
     */
    protected void askToDownload() {
        if (!UtilFunction.isOnline(this)) {
            UtilMyToast.showMyMessage(this, getString(R.string.no_internet_connect_download_audio));
        } else {
            String fileName = entry.getId() + ".mp3";
            // A null file means the cache file could not be created, reported to the user as lack
            // of space.
            File saveFile = UtilStorage.createCacheFile(this, 3145728L, "jalnotia.englishlistening", "lessonchem" + File.separator + "mp3", fileName, false);
            if (saveFile == null) {
                UtilMyToast.showMyMessage(this, getString(R.string.not_enough_space));
                return;
            }

            String url = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/" + "chemstories" + "/" + "mp3" + "/" + entry.getId() + ".mp3";
            download = new DownloadFile();
            download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, saveFile.getAbsolutePath());
        }
    }

    /**
     * Background mp3 download; its first parameter is the URL and its second the path to write. It
     * returns null on success or a message to show, and reports progress as a percent.
     */
    @SuppressLint("StaticFieldLeak")
    private class DownloadFile extends AsyncTask<String, Integer, String> {
        /**
         * Content length as reported by the server; it is -1 when unknown, which turns off
         * progress reports.
         */
        private float fileLength;
        private float total;

        @Override
        protected String doInBackground(String... data) {
            isDownloading = true;
            String error = null;

            // Both a URL and a path are needed; with fewer the task returns an error at once.
            if (data == null || data.length < 2) {
                error = getString(R.string.error_downloading);
                return error;
            }

            File saveFile = new File(data[1]);
            if (!saveFile.getParentFile().exists()) {
                saveFile.getParentFile().mkdirs();
            }

            InputStream input = null;
            // The connection is opened once only to read the length; the bytes come from a second
            // stream opened on the same URL.
            try {
                URL url = new URL(data[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                fileLength = connection.getContentLength();
                input = new BufferedInputStream(url.openStream());
            } catch (Exception e) {
                error = getString(R.string.error_downloading);
            }

            //read data
            if (input != null) {
                OutputStream output = null;
                try {
                    output = new FileOutputStream(data[1]);

                    // Reads in 8 KiB blocks and checks for cancel before each write, so a cancel
                    // stops within one block.
                    byte[] readData = new byte[8 * 1024];
                    int readBlockLen;
                    while ((readBlockLen = input.read(readData)) != -1) {
                        if (isCancelled()) {
                            error = getString(android.R.string.cancel);
                            break;
                        }

                        total += readBlockLen;
                        // Example: 4096 bytes of an 8192-byte file gives 4096 * 100 / 8192 = 50
                        // percent.
                        if (fileLength > 0) {
                            publishProgress((int) (total * 100 / fileLength));
                        }
                        output.write(readData, 0, readBlockLen);
                    }

                    output.flush();
                    output.close();
                    input.close();
                } catch (Exception e) {
                    error = getString(R.string.error_downloading);
                } finally {
                    try {
                        if (output != null) output.close();
                    } catch (Exception ignored) {
                    }
                    try {
                        input.close();
                    } catch (Exception ignored) {
                    }
                }
            }

            //check error
            if (error != null || isCancelled()) {
                // Deleting on error or cancel keeps a partial mp3 from being found later as a
                // cached file.
                saveFile.delete();
            }

            return error;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * AsyncTask calls onCancelled rather than this method after a cancel, so this handles only
         * finished runs: an error message, or streaming the new file.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null) {
                UtilMyToast.showMyMessage(LessonChemActivity.this, s);
            } else {
                //notify
                isDownloading = false;
                startStreamingAudio();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Download progress is drawn as the seek bar's secondary progress, under the play
            // position.
            sbPlayer.setSecondaryProgress(values[0]);
        }
    }

    /**
     * Replaces any existing streamer with a new one tied to the play button and the screen
     * handler, then streams the cached mp3, playing at once when auto-play is on. Exceptions are
     * swallowed.
     */
    private void startStreamingAudio() {
        imgPlay.setVisibility(View.VISIBLE);
        try {
            if (audioStreamer != null) {
                audioStreamer.interrupt();
            }

            audioStreamer = new StreamingMediaPlayer(
                    LessonChemActivity.this,
                    imgPlay,
                    updateScreenHandler);
            File file = UtilStorage.getCacheFile(this, "jalnotia.englishlistening" + File.separator + "lessonchem" + File.separator + "mp3", entry.getId() + ".mp3");
            // If the file is gone the new streamer is kept but never started.
            if (file == null) return;
            audioStreamer.startStreaming(file.getAbsolutePath());

            if (ReferenceControl.isAutoPlayLong(this)) {
                playAudio();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles streamer messages: a completion message, or an AudioUpdateEntry carrying times and
     * progress. A null message returns true, which marks it as handled.
     */
    boolean updateScreen(Message message) {
        if (message == null) {
            return true;
        }

        if (message.what == StreamingMediaPlayer.PLAY_COMPLETE) {
            //stop
            sbPlayer.setProgress(0);
            // With replay on, setting the speed again restarts the completed player from the
            // start; without it the player is paused and the play icon comes back.
            if (ReferenceControl.isReplay(this)) {
                float speedx = ReferenceControl.getSpeedX(this);
                audioStreamer.getMediaPlayer().setPlaybackParams(audioStreamer.getMediaPlayer().getPlaybackParams().setSpeed(speedx));
            } else {
                imgPlay.setImageResource(R.drawable.ic_play);
                audioStreamer.getMediaPlayer().pause();
            }
            return false;
        }

        // Any other message is expected to carry an AudioUpdateEntry; a message without one is
        // ignored.
        AudioUpdateEntry entry = (AudioUpdateEntry) message.obj;
        if (entry == null) return false;
        tvTotalTime.setText(Util.toMinuteString(entry.getTotalTime()));
        tvTime.setText(Util.toMinuteString(entry.getTime()));
        sbPlayer.setProgress(entry.getProgress());
        sbPlayer.setSecondaryProgress(entry.getSecond_progress());
        return false;
    }

    /**
     * The stored speed is applied only after startMediaPlayer, because the media player may not
     * exist before that call.
     */
    private void play() {
        if (audioStreamer != null) {
            audioStreamer.startMediaPlayer();
            if (audioStreamer.getMediaPlayer() != null) {
                float speedx = ReferenceControl.getSpeedX(this);
                audioStreamer.getMediaPlayer().setPlaybackParams(audioStreamer.getMediaPlayer().getPlaybackParams().setSpeed(speedx));
            }
        }
    }

    /**
     * Raises the speed by 0.1 in a loop from 0.7 up to 1.5, then back to 0.7. Since setting a
     * non-zero speed also resumes a paused player, the state and icon are switched to playing
     * first.
     */
    private void onClickSpeedX() {
        if (!isPlaying) {
            isPlaying = true;
            imgPlay.setImageResource(R.drawable.ic_pause);
        }

        float speed = ReferenceControl.getSpeedX(this) + 0.1f;
        // The 1.51 limit lets 1.5 stay despite float drift; 1.5 + 0.1 gives about 1.6, which wraps
        // back to 0.7.
        if (speed > 1.51f) speed = 0.7f;
        ReferenceControl.setSpeedX(LessonChemActivity.this, speed);

        if (audioStreamer != null && audioStreamer.getMediaPlayer() != null)
            audioStreamer.getMediaPlayer().setPlaybackParams(audioStreamer.getMediaPlayer().getPlaybackParams().setSpeed(speed));
        updateSpeedxUI();
    }

    private void updateSpeedxUI() {
        float speed = ReferenceControl.getSpeedX(this);
        // Rounds to two places for display, so a stored 0.70000005 is shown as 0.7x.
        float value = BigDecimal.valueOf(speed).setScale(2, RoundingMode.HALF_DOWN).floatValue();
        tvSpeedX.setText(value + "x");
    }

    private void updateReplayUI() {
        if (ReferenceControl.isReplay(this)) {
            imgReplay.setImageResource(R.drawable.icon_repeat);
        } else {
            imgReplay.setImageResource(R.drawable.icon_no_repeat);
        }
    }

    /**
     * Stops the download and the streamer before the base class tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (download != null) {
            download.cancel(true);
            download = null;
        }

        //release streaming audio
        if (audioStreamer != null) {
            audioStreamer.interrupt();
            audioStreamer = null;
        }

        super.onDestroy();
    }

    //----------------------------------------------Ads
    protected InterstitialAd interstitial;

    /**
     * Nothing is loaded for a user with the checked purchase pack, nor when the random draw comes
     * out below 1. On success the ad is kept in interstitial for finish to show.
     */
    protected void initAds() {
        if (UtilPurchase.isActivePack(this, 16)) return;

        int k = UtilRandom.random(0, 9);
        if (k < 1) return;

        Bundle extras = new Bundle();
        // Without ad consent the request asks for non-personalised ads through the npa extra.
        if (!GoogleMobileAdsConsentManager.getInstance(this).canRequestAds()) {
            extras.putString("npa", "1");
        }

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        InterstitialAd.load(this,
                getString(R.string.admob_id_interstitial),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        interstitial = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        interstitial = null;
                    }
                });
    }

    /**
     * Cancels the download, deletes a partly downloaded mp3, and offers an ad before the base
     * finish closes the screen.
     */
    @Override
    public void finish() {
        if (download != null) {
            download.cancel(true);
        }

        // A download that started but never succeeded leaves this true, so the mp3 for the entry
        // is deleted here.
        if (isDownloading) {
            String fileName = entry.getId() + ".mp3";
            File f = UtilStorage.getCacheFile(LessonChemActivity.this, "jalnotia.englishlistening" + File.separator + "lessonchem" + File.separator + "mp3", fileName);
            if (f != null) {
                f.delete();
            }
        }

        displayInterstitial();
        super.finish();
    }

    /**
     * Shows the loaded interstitial if there is one. Otherwise a random draw that matches
     * Def.getNumRandomAds opens a promotion for an app from the list, or a rating screen when
     * there is no such app and the app is not yet rated. All exceptions are swallowed.
     */
    public void displayInterstitial() {
        if (UtilPurchase.isActivePack(this, 16)) return;

        try {
            if (interstitial != null) {
                interstitial.show(LessonChemActivity.this);
            } else {
                int k = UtilRandom.random(0, 9);
                if (k == Def.getNumRandomAds(this)) {
                    AppEntry entry = getAppEntryAdmod();
                    if (entry != null) {
                        Intent intent = new Intent(this, AdmodJalnotiaAppActivity.class);
                        intent.putExtra("EXTRA_APP_ENTRY", entry);
                        startActivity(intent);
                    } else {
                        boolean rated = mivavo.lib.controler.ReferenceControl.isRatedApp(this);
                        if (!rated) {
                            Intent intent = new Intent(this, RatingJalnotiaAppActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    //get app_package that not installed (and not counting)
    protected AppEntry getAppEntryAdmod() {
        // Returns null for a missing or empty list, or when every app is installed or already
        // counted.
        if (DefJalnotiaApp.appList == null || DefJalnotiaApp.appList.size() == 0) return null;
        for (AppEntry entry : DefJalnotiaApp.appList) {
            // Installed apps are skipped, and the first remaining app whose stored count, keyed by
            // package name, is below 1 is returned.
            if (UtilFunction.isAppInstall(this, entry.getStrpackage())) continue;
            int count = mivavo.lib.controler.ReferenceControl.getIntValue(this, entry.getStrpackage());
            if (count < 1) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Skipped for the purchase pack or when offline. On load, a fresh ad layout is inflated,
     * filled in and swapped into ads_fragment, replacing any earlier ad.
     */
    private void refreshAd() {
        if (UtilPurchase.isActivePack(this, 16)) return;
        if (!UtilFunction.isOnline(this)) return;

        String id = getString(R.string.admob_id_native);
        AdLoader.Builder builder = new AdLoader.Builder(this, id);
        builder.forNativeAd(unifiedNativeAd -> {
            FrameLayout frameLayout = findViewById(R.id.ads_fragment);
            @SuppressLint("InflateParams") NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.card_view_ad_unified_tab_lesson, null);
            populateUnifiedNativeAdView(unifiedNativeAd, adView);
            frameLayout.removeAllViews();
            frameLayout.addView(adView);
        });

        // Video ads in the native slot start with sound on.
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

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        adLoader.loadAd(adRequest);
    }

    /**
     * Registers each asset view with the NativeAdView and fills it from the ad. Missing assets are
     * hidden: INVISIBLE for price, store and stars, which keeps their space, and GONE for icon and
     * advertiser. setNativeAd comes last, after every view has been registered.
     */
    public void populateUnifiedNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        VideoController vc = Objects.requireNonNull(nativeAd.getMediaContent()).getVideoController();
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        MediaView mediaView = adView.findViewById(R.id.ad_media);
        ImageView mainImageView = adView.findViewById(R.id.ad_image);

        // Video ads use the media view and hide the image; other ads show the first image, or hide
        // the image view when there are no images.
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

        if (nativeAd.getIcon() == null) {
            Objects.requireNonNull(adView.getIconView()).setVisibility(View.GONE);
        } else {
            ((ImageView) Objects.requireNonNull(adView.getIconView())).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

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

        // Binding the ad after the views are set up ties clicks and impressions to the views
        // registered above.
        adView.setNativeAd(nativeAd);
    }
}
