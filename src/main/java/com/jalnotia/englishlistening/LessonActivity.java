/*
 * Shows a lesson's items in a swipeable pager and, for most lesson types, plays a per-item mp3
 * that is downloaded into a cache when needed. onCreate picks a layout from the lesson's type,
 * downloadData fetches the lesson database file if it is absent, and getList loads the item list
 * through ServerDataController, then builds the adapter and the controls for that type. Page
 * changes, next/previous taps and auto-next all lead to resetScreen, which drops the current
 * streamer and download and calls checkAudioFile; its worker thread posts the cached path to
 * handleGetSound, which either streams the file or starts a DownloadFile that streams it once it
 * finishes. For type 1 lessons a speaker control scores the user's reading of the current title as
 * 1 to 5 stars and saves them to bookmarks. Playback choices (auto-play, replay, speed, auto-next,
 * translation mode) live in ReferenceControl preferences, and finishing may show an interstitial
 * or a promotion screen.
 */
package com.jalnotia.englishlistening;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.jalnotia.englishlistening.adapter.LessonViDetailAdapter;
import com.jalnotia.englishlistening.awabeapp.AdmodJalnotiaAppActivity;
import com.jalnotia.englishlistening.awabeapp.AppEntry;
import com.jalnotia.englishlistening.awabeapp.DefJalnotiaApp;
import com.jalnotia.englishlistening.awabeapp.RatingJalnotiaAppActivity;
import com.jalnotia.englishlistening.common.AdsUtil;
import com.jalnotia.englishlistening.common.Def;
import com.jalnotia.englishlistening.common.GoogleMobileAdsConsentManager;
import com.jalnotia.englishlistening.common.Util;
import com.jalnotia.englishlistening.common.UtilPurchase;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.jalnotia.englishlistening.controller.ServerDataController;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.AudioUpdateEntry;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.jalnotia.englishlistening.object.StreamingMediaPlayer;
import com.jalnotia.englishlistening.voice.BaseVoiceRecognizer;
import com.jalnotia.englishlistening.voice.NoPopupVoiceRecognizer;
import com.jalnotia.englishlistening.voice.Speaker;
import com.jalnotia.englishlistening.voice.VoiceRecognitionListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilMyToast;
import mivavo.lib.common.UtilRandom;
import mivavo.lib.common.UtilStorage;
import mivavo.lib.common.UtilToast;
import mivavo.lib.common.WebserviceMess;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LessonActivity extends AppCompatActivity {

    LessonViDetailAdapter adapter;
    ProgressBar pbLoading;
    ViewPager2 viewPager;
    TextView tvSize;
    ImageView imgBack, imgPlay, imgReplay, imgPrevious, imgNext,
            imgVideo, imgAutoPlay, imgAutoNext;
    SeekBar sbPlayer;
    TextView tvTime, tvTotalTime;
    RadioButton radioTransWord, radioTransSentence, radioTransDict;
    TextView tvSpeedX;
    Speaker speaker;
    /**
     * Request code for the system speech recognizer started by startSpeakerGoogle;
     * onActivityResult uses it to pick out that result.
     */
    private final int SPEECH_RECOGNITION_CODE = 1111;
    /**
     * Smoothed sound level that drives the speaker animation. onStartOfSpeech resets it to -2.5,
     * and each level callback moves it up by 0.9 or down by 0.4.
     */
    double levelsoundBefore = -2.5;
    /**
     * Retry counter for recognizer errors. onErrorOfSpeech listens again while it is 3 or less, so
     * a session gets four retries (counts 0 to 3) before it gives up.
     */
    int countSpeech = 0;
    /**
     * Set to true by the first sound-level callback. Once true, the 5-second check in
     * onStartOfSpeech no longer treats the in-app recognizer as failed.
     */
    boolean isSuccessVoice = false;
    NoPopupVoiceRecognizer voice;
    ArrayList<GeneralEntry> lessonDetailEntries = new ArrayList<>();
    /**
     * Index of the item on screen. onPageSelected keeps it in step with the pager, and
     * onClickNext/onClickPrev move it first. It is also used to build each mp3 file name.
     */
    int currentPosition = 0;
    GeneralEntry entry;
    /**
     * Runs on the main thread. startSpeaker's Timer posts here 500 ms after moveUp(500), so the
     * recognizer starts on the UI thread once the speaker has had time to rise.
     */
    final Handler handlerStartVoice = new Handler(message -> {
        countSpeech = 0;
        startVoice();
        return false;
    });
    /**
     * The play state the user asked for, flipped by playAudio. The translate button reads it to
     * pause the audio before opening the dictionary.
     */
    boolean isPlaying = false;
    StreamingMediaPlayer audioStreamer = null;
    LinearLayout lnStreamingAudio, lnStreamingAudio_;
    /**
     * True while a DownloadFile is running. finish() reads it to delete the half-written mp3 of
     * the current item.
     */
    boolean isDownloading = false;
    /**
     * Receives progress and completion messages from the StreamingMediaPlayer and ignores them
     * once the activity is finishing.
     */
    Handler updateScreenHandler = new Handler(message -> {
        if (isFinishing()) {
            return false;
        }
        return updateScreen(message);
    });
    /**
     * Receives the path found by checkAudioFile's worker thread. A null or empty path means the
     * mp3 is not cached, so the user is asked to download it; any other path starts streaming.
     */
    Handler handleGetSound = new Handler(message -> {
        if (isFinishing()) {
            return false;
        }
        if (message == null) {
            return true;
        }
        String audioFile = (String) message.obj;
        if (audioFile == null || audioFile.isEmpty()) {
            askToDownload();
        } else {
            startStreamingAudio();
        }
        return false;
    });
    /**
     * The mp3 download in progress, if any. resetScreen cancels it and clears it, so a download
     * begun for an earlier page cannot start streaming on the new one.
     */
    DownloadFile download;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lesson arrives as a serializable extra. Its type picks the layout: type 3 gets its
        // own layout, and only for type 3 are the translation radios, auto-next and next/previous
        // buttons wired below.
        entry = (GeneralEntry) getIntent().getSerializableExtra("EXTRA_LESSON");
        if (entry.getTypeImageText() != 3) {
            setContentView(R.layout.activity_lesson);
        } else {
            setContentView(R.layout.activity_lesson_);
        }
        viewPager = findViewById(R.id.viewPager);
        tvSize = findViewById(R.id.tv_size);
        pbLoading = findViewById(R.id.pb_loading);
        imgBack = findViewById(R.id.img_back);
        sbPlayer = findViewById(R.id.sb_player);
        tvTime = findViewById(R.id.tv_time);
        tvTotalTime = findViewById(R.id.tv_total_time);
        tvSpeedX = findViewById(R.id.tv_speedx);
        imgPlay = findViewById(R.id.img_play);
        imgReplay = findViewById(R.id.img_replay);
        imgVideo = findViewById(R.id.img_video);
        lnStreamingAudio = findViewById(R.id.ln_streaming_audio);
        lnStreamingAudio_ = findViewById(R.id.ln_streaming_audio_);
        imgAutoPlay = findViewById(R.id.img_auto_play);
        imgAutoNext = findViewById(R.id.img_auto_next);
        imgNext = findViewById(R.id.img_next);
        imgPrevious = findViewById(R.id.img_prev);
        radioTransWord = findViewById(R.id.radio_trans_word);
        radioTransSentence = findViewById(R.id.radio_trans_sentence);
        radioTransDict = findViewById(R.id.radio_trans_dict);

        // The download is asynchronous. The adapter exists only after getList's handler runs, and
        // onPageSelected relies on that ordering.
        downloadData();
        initAds();
        // Sets the auto-play icon from the stored preference without a toast. The click listener
        // toggles the "short" preference for type 1 lessons and the "long" one for all other
        // types.
        updateImgAutoPlay(false);
        imgAutoPlay.setOnClickListener(v -> {
            if (entry.getTypeImageText() == 1) {
                ReferenceControl.setAutoPlayShort(LessonActivity.this,
                        !ReferenceControl.isAutoPlayShort(LessonActivity.this));
            } else {
                ReferenceControl.setAutoPlayLong(LessonActivity.this,
                        !ReferenceControl.isAutoPlayLong(LessonActivity.this));
            }
            updateImgAutoPlay(true);
        });

        // While a recording session is active, back ends that session instead of leaving. Only a
        // press with no active session finishes the activity.
        imgBack.setOnClickListener(v -> {
            if (speaker != null && speaker.isVoicing() && voice != null) {
                speaker.stop();
                speaker.moveDown(600);
                voice.stop();
                countSpeech = 0;
            } else {
                finish();
            }
        });

        imgPlay.setOnClickListener(v -> playAudio());
        tvSpeedX.setOnClickListener(v -> onClickSpeedX());
        // Toggles the stored replay flag. updateScreen reads it when a track completes.
        imgReplay.setOnClickListener(v -> {
            ReferenceControl.setReplay(LessonActivity.this,
                    !ReferenceControl.isReplay(LessonActivity.this));
            updateReplayUI();
            if (ReferenceControl.isReplay(LessonActivity.this)) {
                Toast.makeText(LessonActivity.this, getString(R.string.replay), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(LessonActivity.this, getString(R.string.no_replay), Toast.LENGTH_LONG).show();
            }
        });
        // playAudio toggles the play state, so calling it while playing pauses the audio before
        // the dictionary screen opens.
        findViewById(R.id.img_combo_translate).setOnClickListener(v -> {
            if (isPlaying) {
                playAudio();
            }
            Util.transEnglishWithDict(LessonActivity.this, "");
        });
        findViewById(R.id.fr_speaker).setOnClickListener(v -> startSpeaker());
        if (entry.getTypeImageText() == 3) {
            updateRadioTrans();
            updateAutoNextUI();
            // The three radios store two flags: both false means word, sentence true means
            // sentence, and dict true means dictionary. updateRadioTrans reads them back, with
            // dict taking precedence.
            radioTransWord.setOnClickListener(view -> {
                ReferenceControl.setTranslateSentence(LessonActivity.this, false);
                ReferenceControl.setTranslateDict(LessonActivity.this, false);
                updateRadioTrans();
            });
            radioTransSentence.setOnClickListener(view -> {
                ReferenceControl.setTranslateSentence(LessonActivity.this, true);
                ReferenceControl.setTranslateDict(LessonActivity.this, false);
                updateRadioTrans();
            });
            radioTransDict.setOnClickListener(view -> {
                ReferenceControl.setTranslateSentence(LessonActivity.this, false);
                ReferenceControl.setTranslateDict(LessonActivity.this, true);
                updateRadioTrans();
            });
            imgAutoNext.setOnClickListener(view -> {
                ReferenceControl.setAutoNext(LessonActivity.this,
                        !ReferenceControl.isAutoNext(LessonActivity.this));
                updateAutoNextUI();
                if (ReferenceControl.isAutoNext(LessonActivity.this)) {
                    Toast.makeText(LessonActivity.this, getString(R.string.auto_next), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(LessonActivity.this, getString(R.string.no_auto_next), Toast.LENGTH_LONG).show();
                }
            });
            imgNext.setOnClickListener(view -> onClickNext());
            imgPrevious.setOnClickListener(view -> onClickPrev());
        }

        // For every newly selected page: update the "n/total" counter and currentPosition,
        // auto-play the adapter's sound for type 1 with short auto-play on, reload the mp3 for
        // types other than 1 and 5, and close any open recording.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                String s = (position + 1) + "/" + adapter.getItemCount();
                tvSize.setText(s);
                currentPosition = position;

                if (entry.getTypeImageText() == 1 && ReferenceControl.isAutoPlayShort(LessonActivity.this)) {
                    adapter.playSoundPosition(position);
                }
                if (entry.getTypeImageText() != 1 && entry.getTypeImageText() != 5) {
                    resetScreen();
                }
                if (speaker != null && speaker.isVoicing() && voice != null) {
                    speaker.stop();
                    speaker.moveDown(600);
                    voice.stop();
                    countSpeech = 0;
                }
            }
        });
        // The seek is applied only when the finger lifts, so dragging does not seek on every
        // progress step.
        sbPlayer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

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
    }

    /**
     * Moves forward and wraps around: with 5 items, index 4 goes to 0. When the pager already
     * shows the target (a one-item list goes 0 to 1 and wraps back to 0), onPageSelected would not
     * fire, so resetScreen is called directly to reload the audio.
     */
    private void onClickNext() {
        if (lessonDetailEntries.isEmpty()) {
            return;
        }
        currentPosition++;
        if (currentPosition > lessonDetailEntries.size() - 1) {
            currentPosition = 0;
        }
        if (viewPager.getCurrentItem() == currentPosition) {
            resetScreen();
        }
        viewPager.setCurrentItem(currentPosition, true);
    }

    /**
     * Mirror of onClickNext. Index 0 wraps to size - 1, and if the pager is already on the target,
     * the screen is reset directly.
     */
    private void onClickPrev() {
        if (lessonDetailEntries.isEmpty()) {
            return;
        }
        currentPosition--;
        if (currentPosition < 0) {
            currentPosition = lessonDetailEntries.size() - 1;
        }
        if (viewPager.getCurrentItem() == currentPosition) {
            resetScreen();
        }
        viewPager.setCurrentItem(currentPosition, true);
    }

    private void updateAutoNextUI() {
        if (ReferenceControl.isAutoNext(LessonActivity.this)) {
            imgAutoNext.setImageResource(R.drawable.icon_auto_next);
        } else {
            imgAutoNext.setImageResource(R.drawable.icon_no_auto_next);
        }
    }

    /**
     * The dict flag wins over the sentence flag; when neither is set, the word radio is checked.
     */
    private void updateRadioTrans() {
        if (ReferenceControl.isTranslateDict(LessonActivity.this)) {
            radioTransDict.setChecked(true);
            radioTransSentence.setChecked(false);
            radioTransWord.setChecked(false);
        } else {
            radioTransDict.setChecked(false);
            if (ReferenceControl.isTranslateSentence(LessonActivity.this)) {
                radioTransSentence.setChecked(true);
                radioTransWord.setChecked(false);
            } else {
                radioTransSentence.setChecked(false);
                radioTransWord.setChecked(true);
            }
        }
    }

    /**
     * Type 1 lessons read the short auto-play preference and all other types read the long one.
     * isShowToast is true only for user taps, not for the initial setup in onCreate.
     */
    private void updateImgAutoPlay(boolean isShowToast) {
        boolean isAutoPlay;
        if (entry.getTypeImageText() == 1) {
            isAutoPlay = ReferenceControl.isAutoPlayShort(LessonActivity.this);
        } else {
            isAutoPlay = ReferenceControl.isAutoPlayLong(LessonActivity.this);
        }
        if (isAutoPlay) {
            imgAutoPlay.setImageResource(R.drawable.ic_auto_play_on);
        } else {
            imgAutoPlay.setImageResource(R.drawable.ic_auto_play_off);
        }
        if (isShowToast) {
            int msgId;
            if (isAutoPlay) {
                msgId = R.string.auto_play_on;
            } else {
                msgId = R.string.auto_play_off;
            }
            Toast.makeText(LessonActivity.this, getString(msgId), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tears down the audio for the old item: cancels the download, zeroes the seek bar and times,
     * and interrupts and drops the streamer, then looks up the current item's mp3. With long
     * auto-play the play button stays hidden until startStreamingAudio shows it; otherwise it is
     * shown, and seeking stays disabled until playAudio enables it.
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
        if (ReferenceControl.isAutoPlayLong(LessonActivity.this)) {
            imgPlay.setVisibility(View.GONE);
        } else {
            sbPlayer.setEnabled(false);
            imgPlay.setVisibility(View.VISIBLE);
        }
        if (audioStreamer != null) {
            audioStreamer.interrupt();
            audioStreamer = null;
        }
        checkAudioFile();
    }

    /**
     * The database file is named "lesson_<id>.db", so lesson id 12 gives lesson_12.db. The folder
     * and file name are stored in ReferenceControl before getList runs. If the file is already on
     * storage it is loaded at once; otherwise it is downloaded.
     */
    private void downloadData() {
        String filename = "lesson_" + entry.getId() + ".db";
        ReferenceControl.setFolderNameLessonOrEntertainment(this, "lessontoday");
        String path = UtilStorage.getStorageDirByMinFreeSpace(this,
                "jalnotia.englishlistening", 2097152L,
                true).getAbsolutePath()
                + File.separator + "lessontoday" + File.separator + "data";
        File file = new File(path, filename);
        ReferenceControl.setSdcardLessonDetailDataName(this, filename);
        if (file.exists()) {
            getList();
        } else {
            pbLoading.setVisibility(View.VISIBLE);
            AndroidNetworking.download("http://203.0.113.10/englishlistening/lessonstoday/data/" + filename, path, filename)
                    .setTag("downloadData")
                    .setPriority(Priority.HIGH)
                    .build()
                    .startDownload(new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            getList();
                        }

                        @Override
                        public void onError(ANError anError) {
                            // The partial file is deleted so that the exists() check fails next
                            // time and the download is tried again.
                            pbLoading.setVisibility(View.GONE);
                            file.delete();
                        }
                    });
        }
    }

    /**
     * Sends a message with id 11 to ServerDataController on the thread-pool executor. The handler
     * receives a WebserviceMess whose data is the item list, and it builds the adapter and the
     * controls for this lesson type from it.
     */
    private void getList() {
        WebserviceMess messGetListLesson = new WebserviceMess();
        messGetListLesson.setMessId(11);
        new ServerDataController(LessonActivity.this, new Handler(message -> {
            WebserviceMess responseMess = (WebserviceMess) message.obj;
            // With no response the spinner stays visible and no adapter is set.
            if (responseMess == null) {
                return false;
            }
            lessonDetailEntries = (ArrayList<GeneralEntry>) responseMess.getData();
            if (entry.getTypeImageText() == 1) {
                new BookMarkDB(LessonActivity.this).setLessonTodayBookmark(lessonDetailEntries);
            }
            adapter = new LessonViDetailAdapter(LessonActivity.this, lessonDetailEntries,
                    entry.getId(), entry.getTypeImageText());

            viewPager.setAdapter(adapter);
            pbLoading.setVisibility(View.GONE);
            // The "1/n" counter is shown only when the lesson has more than one item.
            if (adapter.getItemCount() != 1) {
                tvSize.setVisibility(View.VISIBLE);
                tvSize.setText("1/" + adapter.getItemCount());
            }
            // Type 1 gets the speaker control and auto-play. Types other than 1 and 5 get a
            // streaming bar (the alternative one for type 3) and load the first item's audio
            // through resetScreen. Type 5 gets neither.
            if (entry.getTypeImageText() == 1) {
                speaker = new Speaker(LessonActivity.this, findViewById(R.id.fr_speaker));
                speaker.setColorDefault(0xfff44336);
                speaker.show();
                imgAutoPlay.setVisibility(View.VISIBLE);
            } else if (entry.getTypeImageText() != 5) {
                if (entry.getTypeImageText() == 3) {
                    lnStreamingAudio_.setVisibility(View.VISIBLE);
                } else {
                    lnStreamingAudio.setVisibility(View.VISIBLE);
                }
                imgAutoPlay.setVisibility(View.VISIBLE);
                resetScreen();
                updateReplayUI();
                updateSpeedxUI();
            }
            if (!TextUtils.isEmpty(entry.getVideoId())) {
                imgVideo.setVisibility(View.VISIBLE);
                // Opens the video screen for this lesson and closes this one.
                imgVideo.setOnClickListener(v -> {
                    Intent intentVideo = new Intent(LessonActivity.this, VideoRecommendActivity.class);
                    intentVideo.putExtra("EXTRA_LESSON_ENTRY", entry);
                    startActivity(intentVideo);
                    finish();
                });
            } else {
                imgVideo.setVisibility(View.GONE);
            }
            return false;
        }), messGetListLesson).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The mp3 name is "<lessonId>_<itemId>.mp3", so lesson 12, item 3 gives 12_3.mp3. When the
     * file is not cached, checkAudioFile starts the lookup and download path without flipping
     * isPlaying. Otherwise isPlaying flips and the player is started, paused or resumed.
     */
    public void playAudio() {
        sbPlayer.setEnabled(true);
        String filename = entry.getId()
                + "_" + lessonDetailEntries.get(currentPosition).getId() + ".mp3";
        File file = UtilStorage.getCacheFile(LessonActivity.this,
                "jalnotia.englishlistening"
                + File.separator + "lessontoday" + File.separator + "mp3",
                filename);
        if (file == null) {
            checkAudioFile();
            return;
        }
        isPlaying = !isPlaying;
        if (audioStreamer == null || audioStreamer.getMediaPlayer() == null) {
            play();
            imgPlay.setImageResource(R.drawable.ic_pause);
        } else if (audioStreamer.getMediaPlayer().isPlaying()) {
            audioStreamer.getMediaPlayer().pause();
            imgPlay.setImageResource(R.drawable.ic_play);
        } else {
            imgPlay.setImageResource(R.drawable.ic_pause);
            float speedX = ReferenceControl.getSpeedX(LessonActivity.this);
            audioStreamer.getMediaPlayer().setPlaybackParams(audioStreamer.getMediaPlayer().getPlaybackParams().setSpeed(speedX));
        }
    }

    /**
     * Needs storage. After 200 ms a worker thread looks for the current item's cached mp3 and
     * posts its path, or null, to handleGetSound on the main thread. The list is checked for
     * emptiness there because it may still be loading.
     */
    private void checkAudioFile() {
        if (!UtilFunction.isSdcardConnected()) {
            UtilMyToast.showMyMessage(LessonActivity.this,
                    getString(R.string.not_found_sdcard));
        } else {
            new Thread(() -> {
                UtilFunction.sleep(200);
                if (lessonDetailEntries.isEmpty()) {
                    return;
                }
                String filename = entry.getId()
                        + "_" + lessonDetailEntries.get(currentPosition).getId() + ".mp3";
                String dirGetting = "lessontoday" + File.separator + "mp3";
                String fullDirMp3 = "jalnotia.englishlistening" + File.separator + dirGetting;
                File file = UtilStorage.getCacheFile(LessonActivity.this, fullDirMp3, filename);
                String audioFilePath = null;
                if (file != null) {
                    audioFilePath = file.getAbsolutePath();
                }
                Message message = handleGetSound.obtainMessage(0, audioFilePath);
                handleGetSound.sendMessage(message);
            }).start();
        }
    }

    /**
     * Needs a network connection. createCacheFile reserves the destination and returns null when
     * there is not enough space; otherwise DownloadFile gets the item's URL and the destination
     * path.
     */
    protected void askToDownload() {
        if (!UtilFunction.isOnline(LessonActivity.this)) {
            UtilMyToast.showMyMessage(LessonActivity.this,
                    getString(R.string.no_internet_connect_download_audio));
        } else {
            String regEx = entry.getId()
                    + "_" + lessonDetailEntries.get(currentPosition).getId() + ".mp3";
            String sDir = "lessontoday" + File.separator + "mp3";
            File desFile = UtilStorage.createCacheFile(LessonActivity.this,
                    3145728L,
                    "jalnotia.englishlistening", sDir,
                    regEx, false);
            if (desFile == null) {
                UtilMyToast.showMyMessage(LessonActivity.this,
                        getString(R.string.not_enough_space));
                return;
            }
            String fileUrl = "http://203.0.113.10/englishlistening/lessonstoday/mp3/" + entry.getId()
                    + "_" + lessonDetailEntries.get(currentPosition).getId() + ".mp3";
            download = new DownloadFile();
            download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileUrl,
                    desFile.getAbsolutePath());
        }
    }

    /**
     * Replaces any existing streamer with a new one that reports to updateScreenHandler. With long
     * auto-play it calls playAudio straight away, which sets isPlaying to true and starts the
     * player. Any exception here is swallowed and leaves the screen idle.
     */
    private void startStreamingAudio() {
        imgPlay.setVisibility(View.VISIBLE);
        try {
            if (audioStreamer != null) {
                audioStreamer.interrupt();
            }
            audioStreamer = new StreamingMediaPlayer(LessonActivity.this, imgPlay, updateScreenHandler);

            String regEx = entry.getId()
                    + "_" + lessonDetailEntries.get(currentPosition).getId() + ".mp3";
            String sDir = "lessontoday" + File.separator + "mp3";
            File file = UtilStorage.getCacheFile(LessonActivity.this,
                    "jalnotia.englishlistening"
                            + File.separator + sDir, regEx);
            if (file == null) {
                return;
            }
            audioStreamer.startStreaming(file.getAbsolutePath());
            if (ReferenceControl.isAutoPlayLong(LessonActivity.this)) {
                playAudio();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles streamer messages. On completion the seek bar goes back to 0, and then type 3 with
     * auto-next moves to the next item; otherwise replay restarts the track through the speed
     * setter, or, with replay off, the player pauses and shows the play icon. Every other message
     * carries an AudioUpdateEntry with times and progress values.
     */
    @SuppressLint("SetTextI18n")
    boolean updateScreen(Message message) {
        if (message == null) {
            return true;
        }
        if (message.what == StreamingMediaPlayer.PLAY_COMPLETE) {
            sbPlayer.setProgress(0);
            if (entry.getTypeImageText() == 3 && ReferenceControl.isAutoNext(LessonActivity.this)) {
                onClickNext();
                return false;
            }
            if (ReferenceControl.isReplay(LessonActivity.this)) {
                float speedX = ReferenceControl.getSpeedX(LessonActivity.this);
                audioStreamer.getMediaPlayer().setPlaybackParams(audioStreamer.getMediaPlayer().getPlaybackParams().setSpeed(speedX));
            } else {
                imgPlay.setImageResource(R.drawable.ic_play);
                audioStreamer.getMediaPlayer().pause();
            }
            return false;
        }
        AudioUpdateEntry updateEntry = (AudioUpdateEntry) message.obj;
        if (updateEntry == null) {
            return false;
        }
        tvTotalTime.setText(Util.toMinuteString(updateEntry.getTotalTime()));
        tvTime.setText(Util.toMinuteString(updateEntry.getTime()));
        sbPlayer.setProgress(updateEntry.getProgress());
        sbPlayer.setSecondaryProgress(updateEntry.getSecond_progress());

        return false;
    }

    /**
     * Starts the streamer's player and then applies the stored speed, but only when a player
     * actually exists.
     */
    private void play() {
        if (audioStreamer != null) {
            audioStreamer.startMediaPlayer();
            if (audioStreamer.getMediaPlayer() != null) {
                float speedX = ReferenceControl.getSpeedX(LessonActivity.this);
                audioStreamer.getMediaPlayer().setPlaybackParams(audioStreamer.getMediaPlayer().getPlaybackParams().setSpeed(speedX));
            }
        }
    }


    /**
     * Marks the state as playing because setting a non-zero speed starts the player. The speed
     * rises by 0.1 and wraps: 1.5 + 0.1 = 1.6 exceeds 1.51, so it returns to 0.7. The 1.51 limit
     * lets a sum that drifts slightly above 1.5 still count as 1.5.
     */
    @SuppressLint("SetTextI18n")
    private void onClickSpeedX() {
        if (!isPlaying) {
            isPlaying = true;
            imgPlay.setImageResource(R.drawable.ic_pause);
        }
        float speedX = ReferenceControl.getSpeedX(LessonActivity.this);
        speedX += 0.1f;
        if (speedX > 1.51f) {
            speedX = 0.7f;
        }
        ReferenceControl.setSpeedX(LessonActivity.this, speedX);
        if (audioStreamer != null && audioStreamer.getMediaPlayer() != null) {
            audioStreamer.getMediaPlayer().setPlaybackParams(audioStreamer.getMediaPlayer().getPlaybackParams().setSpeed(speedX));
        }
        updateSpeedxUI();
    }

    /**
     * A float speed such as 0.9f widens to 0.8999999761581421. Rounding to two places gives 0.90,
     * which prints as "0.9x".
     */
    @SuppressLint("SetTextI18n")
    private void updateSpeedxUI() {
        BigDecimal bigDecimal = BigDecimal.valueOf(ReferenceControl.getSpeedX(LessonActivity.this));
        tvSpeedX.setText(bigDecimal.setScale(2, RoundingMode.HALF_DOWN).floatValue() + "x");
    }

    private void updateReplayUI() {
        if (ReferenceControl.isReplay(LessonActivity.this)) {
            imgReplay.setImageResource(R.drawable.icon_repeat);
        } else {
            imgReplay.setImageResource(R.drawable.icon_no_repeat);
        }
    }

    /**
     * Without the RECORD_AUDIO permission it only sends the request (code 10) and returns. A
     * network connection is required. Once the in-app recognizer has been flagged as failed, the
     * system recognizer is used instead. Otherwise a tap toggles between closing the session and
     * raising the speaker to start listening.
     */
    public void startSpeaker() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, 10);
            return;
        }
        if (!UtilFunction.isOnline(LessonActivity.this)) {
            UtilToast.showMessage(R.string.no_internet_connect, LessonActivity.this);
            return;
        }
        if (mivavo.lib.controler.ReferenceControl.isSpeakerError(this)) {
            startSpeakerGoogle();
            return;
        }
        if (speaker.isVoicing() && voice != null) {
            speaker.stop();
            speaker.moveDown(600);
            voice.stop();
            countSpeech = 0;
        } else {
            speaker.moveUp(500);
            new Timer().schedule(new TimerTask() {
                public void run() {
                    handlerStartVoice.sendEmptyMessage(0);
                }
            }, 500);
        }
    }

    /**
     * Asks the system recognizer for up to three en-US results and shows the item title in the
     * prompt. The answer comes back in onActivityResult. If no app handles the intent, the user is
     * asked to enable one.
     */
    private void startSpeakerGoogle() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        String info = "Speak now:\n" + lessonDetailEntries.get(currentPosition).getTitle().trim();
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, info);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en-US");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 20000);
        try {
            startActivityForResult(intent, SPEECH_RECOGNITION_CODE);
        } catch (ActivityNotFoundException a) {
            UtilFunction.showEnableGoogle(this);
        }
    }

    /**
     * The recognizer is created once and reused, so its listener keeps referring to the same
     * fields across sessions.
     */
    @SuppressLint("SetTextI18n")
    public void startVoice() {
        if (voice == null) {
            voice = new NoPopupVoiceRecognizer(this, new VoiceRecognitionListener() {
                @Override
                public void onStartOfSpeech() {
                    speaker.setVoicing(true);
                    levelsoundBefore = -2.5;
                    speaker.update(levelsoundBefore);
                    // If no sound level has arrived within 5 seconds, the session is closed and
                    // the speaker-error flag is set, so later taps go to startSpeakerGoogle.
                    if (!isSuccessVoice) {
                        final Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            if (!isSuccessVoice) {
                                Toast.makeText(LessonActivity.this, "ERROR. TRY AGAIN",
                                        Toast.LENGTH_SHORT).show();
                                speaker.stop();
                                speaker.moveDown(600);
                                voice.stop();
                                mivavo.lib.controler.ReferenceControl.setSpeakerError(LessonActivity.this, true);
                            }
                        }, 5000);
                    }
                }

                @Override
                public void onReadyForSpeech() {
                    Toast toast = Toast.makeText(LessonActivity.this,
                            getString(R.string.message_speak_now) + ": " + lessonDetailEntries.get(currentPosition).getTitle(),
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                // Smoothing example: with the stored level at -2.5, an incoming 3 raises it to
                // -1.6, and an incoming -5 lowers it to -2.9.
                @Override
                public void onSpeeching(double levelSound) {
                    isSuccessVoice = true;
                    if (levelSound > levelsoundBefore) {
                        levelsoundBefore += 0.9;
                    } else {
                        levelsoundBefore -= 0.4;
                    }
                    speaker.update(levelsoundBefore);
                }

                @Override
                public void onResultOfSpeech(double confidence, String result) {
                    String nameTitle = lessonDetailEntries.get(currentPosition).getTitle().toLowerCase(Locale.getDefault()).trim();
                    nameTitle = nameTitle.replace("?", "");
                    nameTitle = nameTitle.replace("'", "");
                    nameTitle = nameTitle.replace("/ ", "");
                    nameTitle = nameTitle.toLowerCase().trim();
                    nameTitle = nameTitle.replace(".", "").trim();
                    nameTitle = nameTitle.trim();
                    nameTitle = nameTitle.replace(",", "").trim();
                    nameTitle = nameTitle.trim();
                    nameTitle = nameTitle.replace("!", "").trim();
                    // Maps the confidence to stars using strict comparisons: 0.85 gives 4, while
                    // exactly 0.9 gives 4, not 5. The star count is saved to bookmarks, the
                    // adapter is refreshed and the session is closed.
                    int star;
                    if (confidence > 0.9) {
                        star = 5;
                    } else if (confidence > 0.8) {
                        star = 4;
                    } else if (confidence > 0.7) {
                        star = 3;
                    } else if (confidence > 0.6) {
                        star = 2;
                    } else {
                        star = 1;
                    }
                    lessonDetailEntries.get(currentPosition).setStar(star);
                    new BookMarkDB(LessonActivity.this).addBookmarkEntry(lessonDetailEntries.get(currentPosition));
                    Toast.makeText(LessonActivity.this, star + " star", Toast.LENGTH_SHORT).show();
                    adapter.setData(lessonDetailEntries);
                    speaker.stop();
                    speaker.moveDown(600);
                    voice.stop();
                    countSpeech = 0;
                }

                @Override
                public void onErrorOfSpeech(String result) {
                    // Listens again while countSpeech is 3 or less. After that the session ends
                    // with a message, but only if the speaker is still active.
                    if (countSpeech > 3) {
                        if (speaker.isVoicing()) {
                            Toast.makeText(LessonActivity.this, result + ". TRY AGAIN", Toast.LENGTH_SHORT).show();
                            speaker.stop();
                            speaker.moveDown(600);
                            voice.stop();
                        }
                    } else {
                        voice.listen(getNameSpeech());
                        countSpeech++;
                    }
                }
            });
        }
        voice.listen(getNameSpeech());
    }

    /**
     * Normalises the title for matching: removes "?", "'" and "/ ", lowercases, strips ".", ","
     * and "!" and trims. For example, "Where's the bus stop?" becomes "wheres the bus stop".
     */
    private String getNameSpeech() {
        String nameTitle = lessonDetailEntries.get(currentPosition).getTitle().trim();
        nameTitle = nameTitle.replace("?", "");
        nameTitle = nameTitle.replace("'", "");
        nameTitle = nameTitle.replace("/ ", "");
        nameTitle = nameTitle.toLowerCase().trim();
        nameTitle = nameTitle.replace(".", "").trim();
        nameTitle = nameTitle.trim();
        nameTitle = nameTitle.replace(",", "").trim();
        nameTitle = nameTitle.trim();
        nameTitle = nameTitle.replace("!", "").trim();
        return nameTitle;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Keeps the best similarity between the normalised title and each alternative returned; it
        // starts at -1, so an empty list scores 1 star. It then uses the same star mapping and
        // saving as the in-app recognizer.
        if (requestCode == SPEECH_RECOGNITION_CODE && resultCode == RESULT_OK && data != null) {
            double confidence = -1;
            ArrayList<String> data_confidence = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            for (String aData_confidence : data_confidence) {
                double sconf = BaseVoiceRecognizer.similarity(getNameSpeech(), aData_confidence);
                if (sconf > confidence) {
                    confidence = sconf;
                }
            }
            int star;
            if (confidence > 0.9) {
                star = 5;
            } else if (confidence > 0.8) {
                star = 4;
            } else if (confidence > 0.7) {
                star = 3;
            } else if (confidence > 0.6) {
                star = 2;
            } else {
                star = 1;
            }
            lessonDetailEntries.get(currentPosition).setStar(star);
            new BookMarkDB(LessonActivity.this).addBookmarkEntry(lessonDetailEntries.get(currentPosition));
            Toast.makeText(LessonActivity.this, star + " star", Toast.LENGTH_SHORT).show();
            adapter.setData(lessonDetailEntries);
        }
    }

    /**
     * Interrupts the streamer so that playback does not outlive the activity.
     */
    @Override
    public void onDestroy() {
        if (audioStreamer != null) {
            audioStreamer.interrupt();
            audioStreamer = null;
        }
        super.onDestroy();
    }

    /**
     * Downloads params[0] to the file at params[1]. It returns null on success and an error or
     * cancel message otherwise, and deletes the file on any non-success.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {

        private float total;
        private float fileLength;

        @Override
        protected String doInBackground(String... params) {
            isDownloading = true;
            if (params == null || params.length < 2) {
                return getString(R.string.error_downloading);
            }
            File desFile = new File(params[1]);
            if (!desFile.getParentFile().exists()) {
                desFile.getParentFile().mkdirs();
            }
            String result = null;
            InputStream input = null;
            try {
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // Progress is the percentage of bytes read out of the content length: 500,000
                // bytes of 2,000,000 gives 25. It is published only when the length is known and
                // positive.
                fileLength = connection.getContentLength();
                input = new BufferedInputStream(url.openStream());
            } catch (Exception e) {
                result = getString(R.string.error_downloading);
            }
            if (input != null) {
                try (OutputStream output = new FileOutputStream(params[1])) {
                    byte data[] = new byte[8192];
                    int count;
                    //writing
                    while ((count = input.read(data)) != -1) {
                        if (isCancelled()) {
                            result = getString(android.R.string.cancel);
                            break;
                        }
                        total += count;
                        int process = (int) ((total * 100) / fileLength);
                        if (fileLength > 0) {
                            publishProgress(process);
                        }
                        output.write(data, 0, count);
                    }
                    //flushing output
                    output.flush();
                    //closing streams
                    output.close();
                    input.close();
                } catch (Exception e) {
                    result = getString(R.string.error_downloading);
                } finally {
                    try {
                        input.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            // Removes a partial file so that checkAudioFile never finds a truncated mp3 and takes
            // it as cached.
            if (result != null || isCancelled()) {
                desFile.delete();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Clears isDownloading only when this task is still the current one or none is current.
         * resetScreen has already nulled the field, but a newer download keeps the flag set.
         */
        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            if (download == null || download == this) {
                isDownloading = false;
            }
        }

        /**
         * On success the new file is in the cache, so streaming starts from it; any other result
         * is shown as a message.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            isDownloading = false;
            if (result != null) {
                UtilMyToast.showMyMessage(LessonActivity.this, result);
            } else {
                startStreamingAudio();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The seek bar's secondary progress shows how much of the file has been downloaded.
            sbPlayer.setSecondaryProgress(values[0]);
        }
    }

    /**
     * Set when an interstitial finishes loading and cleared when loading fails; finish() shows it
     * if it is set.
     */
    protected InterstitialAd interstitial;

    /**
     * No ads when pack 6 is active, and no load when UtilRandom.random(0, 9) returns less than 1.
     * Without ad consent the request carries "npa" = "1" for non-personalised ads.
     */
    protected void initAds() {
        if (UtilPurchase.isActivePack(this, 6)) {
            return;
        }
        if (UtilRandom.random(0, 9) < 1) {
            return;
        }
        AdsUtil.addAdMod(this);
        Bundle extras = new Bundle();
        GoogleMobileAdsConsentManager googleMobileAdsConsentManager =
                GoogleMobileAdsConsentManager.getInstance(this);
        if (!googleMobileAdsConsentManager.canRequestAds()) {
            extras.putString("npa", "1");
        }
        AdRequest request = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        InterstitialAd.load(this, getString(R.string.admob_id_interstitial), request,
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
     * Cancels the download. If one was running, it deletes the current item's partly written mp3
     * so it is not later taken as cached. The ad or promotion step runs before super.finish().
     */
    @Override
    public void finish() {
        if (download != null) {
            download.cancel(true);
        }
        if (isDownloading) {
            String regEx = entry.getId()
                    + "_" + lessonDetailEntries.get(currentPosition).getId() + ".mp3";
            String sDir = "lessontoday" + File.separator + "mp3";
            File file = UtilStorage.getCacheFile(this, "jalnotia.englishlistening" + File.separator + sDir,
                    regEx);
            if (file != null) {
                file.delete();
            }
        }
        displayInterstitial();
        super.finish();
    }

    /**
     * Shows a loaded interstitial first. Otherwise, when the random draw matches
     * Def.getNumRandomAds, it opens a promotion for an app that is not installed, or the rating
     * screen if the app has not been rated. Exceptions are swallowed so that finishing always goes
     * on.
     */
    public void displayInterstitial() {
        if (UtilPurchase.isActivePack(this, 6)) {
            return;
        }
        try {
            if (this.interstitial != null) {
                this.interstitial.show(this);
            } else if (UtilRandom.random(0, 9) == Def.getNumRandomAds(this)) {
                AppEntry appEntry = getAppEntryAdmod();
                if (appEntry != null) {
                    Intent intent = new Intent(this, AdmodJalnotiaAppActivity.class);
                    intent.putExtra("EXTRA_APP_ENTRY", appEntry);
                    startActivity(intent);
                } else if (!mivavo.lib.controler.ReferenceControl.isRatedApp(this)) {
                    Intent intent = new Intent(this, RatingJalnotiaAppActivity.class);
                    startActivity(intent);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the first listed app that is not installed and whose stored int value under its
     * package name is below 1, or null when no such app exists or the list is empty.
     */
    protected AppEntry getAppEntryAdmod() {
        if (DefJalnotiaApp.appList == null
                || DefJalnotiaApp.appList.size() == 0) {
            return null;
        }
        for (AppEntry entryApp : DefJalnotiaApp.appList) {
            if (!UtilFunction.isAppInstall(this, entryApp.getStrpackage()) &&
                    mivavo.lib.controler.ReferenceControl.getIntValue(this, entryApp.getStrpackage()) < 1) {
                return entryApp;
            }
        }
        return null;
    }
}
