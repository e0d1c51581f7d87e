/*
 * Plays one listening lesson at a time from a list passed in the launching intent, with its
 * transcript, an optional vocabulary or examples list, native and interstitial ads, and spoken
 * playback of example phrases. Each lesson change goes through resetScreen, which picks the entry
 * at position, shows or fetches the transcript, cancels any running audio download and calls
 * checkAudioFile. checkAudioFile looks for the cached mp3 on a worker thread and posts the result
 * to handleGetSound. handleGetSound either starts streaming the file or downloads it with
 * DownloadFile and streams it after a successful download. Playback progress and the end of a
 * track arrive as messages on updateScreenHandler, which drives the seek bar, replay and
 * auto-next, while speed, replay, auto-next and translation mode are read back from
 * ReferenceControl each time they are needed.
 */
package com.jalnotia.englishlistening;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.jalnotia.englishlistening.adapter.WordsAdapter;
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
import com.jalnotia.englishlistening.controller.ServerDataController;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.AudioUpdateEntry;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.jalnotia.englishlistening.interfaceobject.OnClickPhrase;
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
import mivavo.lib.common.WebserviceMess;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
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
import java.util.Locale;
import java.util.Objects;

/**
 * Implements OnClickPhrase so WordsAdapter rows can call playSoundPhrase and onClickFavorite back
 * with a row index into vocabList.
 */
public class LessonsAllActivity extends AppCompatActivity implements View.OnClickListener, OnClickPhrase {
    /**
     * Lesson currently shown, set by resetScreen from entries at position or, without a list, from
     * the EXTRA_LESSON_ENTRY extra. Most handlers dereference it without a null check, so they
     * rely on resetScreen having found an entry.
     */
    GeneralEntry lessonEntry;

    TextView tvTitle, tvTabTranscript, tvTabExample, tvTime, tvTotalTime, tvTranscript, tvSuggest, tvSpeedX;
    ScrollView scrTranscriptTab;
    ImageView imgFav, imgPlay, imgReplay, imgAutoNext, imgVideo;
    SeekBar sbPlayer;
    ListView lvVocab;
    RadioButton radioTransWord, radioTransSentence, radioTransDict;

    /**
     * isPlaying mirrors the play/pause button state of this screen rather than asking the player;
     * isDownloading is true while DownloadFile runs and tells finish to delete the partial audio
     * file.
     */
    boolean isPlaying = false, isDownloading = false;
    /**
     * Streaming player for the current lesson; replaced in startStreamingAudio, and interrupted
     * and dropped whenever the lesson changes or the activity is destroyed.
     */
    StreamingMediaPlayer audioStreamer = null;

    /**
     * Lessons the user can step through with next and previous; onCreate replaces it with the
     * EXTRA_ENTRY_LIST extra, which may be null.
     */
    ArrayList<GeneralEntry> entries = new ArrayList<>();

    /**
     * Index into entries of the shown lesson; onClickNext and onClickPrev wrap it around both
     * ends.
     */
    int position = 0;

    DownloadFile download;
    WordsAdapter adapter;
    /**
     * Vocabulary or example row last chosen in the list; the phrase audio and TTS methods read its
     * id, type, audio URL and title.
     */
    GeneralEntry exampleEntry = new GeneralEntry();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_lesssons_all);
        // Unchecked cast of the serialized list. A missing extra leaves entries null, and
        // resetScreen then falls back to a single lesson with next and previous hidden.
        entries = (ArrayList<GeneralEntry>) getIntent().getSerializableExtra("EXTRA_ENTRY_LIST");
        position = getIntent().getIntExtra("EXTRA_POSITION_ENTRY", 0);

        tvTitle = findViewById(R.id.tv_title);
        imgFav = findViewById(R.id.img_favorite);
        imgPlay = findViewById(R.id.img_play);
        imgReplay = findViewById(R.id.img_replay);
        imgVideo = findViewById(R.id.img_video);
        imgAutoNext = findViewById(R.id.img_auto_next);
        sbPlayer = findViewById(R.id.sb_player);
        tvTime = findViewById(R.id.tv_time);
        tvTotalTime = findViewById(R.id.tv_total_time);
        tvSpeedX = findViewById(R.id.tv_speedx);
        radioTransWord = findViewById(R.id.radio_trans_word);
        radioTransSentence = findViewById(R.id.radio_trans_sentence);
        radioTransDict = findViewById(R.id.radio_trans_dict);

        scrTranscriptTab = findViewById(R.id.scr_transcript_tab);
        tvTranscript = findViewById(R.id.tv_transcript);
        tvSuggest = findViewById(R.id.tv_suggest);
        tvTabTranscript = findViewById(R.id.tv_tab_transcript);
        tvTabExample = findViewById(R.id.tv_tab_example);

        lvVocab = findViewById(R.id.list_vocab);

        imgPlay.setOnClickListener(this);
        findViewById(R.id.tab_transcript).setOnClickListener(this);
        findViewById(R.id.tab_example).setOnClickListener(this);

        // The seek is applied only when the user lifts the finger, so dragging does not seek on
        // every step; the bar's progress value is passed to the streamer unchanged.
        sbPlayer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar == null)
                    return;
                if (audioStreamer == null)
                    return;
                audioStreamer.seek(seekBar.getProgress());
            }
        });

        imgFav.setOnClickListener(view -> {
            addFavorite();
        });

        tvSpeedX.setOnClickListener(view -> {
            onClickSpeedX();
        });

        findViewById(R.id.img_back).setOnClickListener(view -> {
            finish();
        });
        findViewById(R.id.img_next).setOnClickListener(view -> {
            onClickNext();
        });
        findViewById(R.id.img_prev).setOnClickListener(view -> {
            onClickPrev();
        });
        // Playback is paused first by reusing the play button's toggle, then the dictionary screen
        // opens with an empty query.
        findViewById(R.id.img_combo_translate).setOnClickListener(view -> {
            if (isPlaying)
                onClick(imgPlay);
            Util.transEnglishWithDict(LessonsAllActivity.this, "");
        });

        // The three radio buttons are stored as two flags: word mode clears both, sentence mode
        // sets only the sentence flag, and dictionary mode sets only the dict flag.
        radioTransWord.setOnClickListener(view -> {
            ReferenceControl.setTranslateSentence(LessonsAllActivity.this, false);
            ReferenceControl.setTranslateDict(LessonsAllActivity.this, false);
            updateRadioTrans();
        });
        radioTransSentence.setOnClickListener(view -> {
            ReferenceControl.setTranslateSentence(LessonsAllActivity.this, true);
            ReferenceControl.setTranslateDict(LessonsAllActivity.this, false);
            updateRadioTrans();
        });
        radioTransDict.setOnClickListener(view -> {
            ReferenceControl.setTranslateSentence(LessonsAllActivity.this, false);
            ReferenceControl.setTranslateDict(LessonsAllActivity.this, true);
            updateRadioTrans();
        });

        // Flips the stored replay flag, refreshes the icon and reports the new state; updateScreen
        // reads the flag when a track completes.
        imgReplay.setOnClickListener(view -> {
            ReferenceControl.setReplay(LessonsAllActivity.this, !ReferenceControl.isReplay(LessonsAllActivity.this));
            updateReplayUI();
            if (ReferenceControl.isReplay(LessonsAllActivity.this))
                Toast.makeText(LessonsAllActivity.this, getString(R.string.replay), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(LessonsAllActivity.this, getString(R.string.no_replay), Toast.LENGTH_LONG).show();
        });
        // Flips the stored auto-next flag; at track end auto-next is checked before replay, so
        // with both on the next lesson is chosen.
        imgAutoNext.setOnClickListener(view -> {
            ReferenceControl.setAutoNext(LessonsAllActivity.this, !ReferenceControl.isAutoNext(LessonsAllActivity.this));
            updateAutoNextUI();
            if (ReferenceControl.isAutoNext(LessonsAllActivity.this))
                Toast.makeText(LessonsAllActivity.this, getString(R.string.auto_next), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(LessonsAllActivity.this, getString(R.string.no_auto_next), Toast.LENGTH_LONG).show();
        });
        // Without a video id only a toast is shown; otherwise audio is paused through the play
        // toggle before the video screen opens with the current lesson.
        imgVideo.setOnClickListener(view -> {
            if (lessonEntry.getVideoId().isEmpty()) {
                Toast.makeText(LessonsAllActivity.this, getString(R.string.no_video_lesson), Toast.LENGTH_LONG).show();
                return;
            }

            if (isPlaying)
                onClick(imgPlay);
            Intent myIntent = new Intent(LessonsAllActivity.this, VideoRecommendActivity.class);
            myIntent.putExtra("EXTRA_LESSON_ENTRY", lessonEntry);
            startActivity(myIntent);
        });

        // setUpView runs resetScreen, which sets lessonEntry; initInterstitial then reads entries
        // at the same position to decide whether an ad is loaded.
        setUpView();
        initInterstitial();
        initializeTTS();
    }

    /**
     * Cycles playback speed in steps of 0.1 from 0.7 up to 1.5: from 1.5 the sum is 1.6, which is
     * above 1.51, so it wraps to 0.7. Because the bound is 1.51, a sum that lands slightly above
     * 1.5 through float rounding still counts as 1.5.
     */
    private void onClickSpeedX() {
        // Setting a non-zero speed through setPlaybackParams also starts a prepared or paused
        // MediaPlayer, so the button is switched to the playing state to match.
        if (!isPlaying) {
            isPlaying = true;
            imgPlay.setImageResource(R.drawable.ic_pause);
        }

        float speedx = ReferenceControl.getSpeedX(this);
        speedx += 0.1f;
        if (speedx > 1.51f)
            speedx = 0.7f;
        ReferenceControl.setSpeedX(this, speedx);

        // Only a live player gets the new speed at once; otherwise the stored value is applied
        // later by play or by the play toggle.
        if (audioStreamer != null && audioStreamer.getMediaPlayer() != null)
            audioStreamer.getMediaPlayer().setPlaybackParams(audioStreamer.getMediaPlayer().getPlaybackParams().setSpeed(speedx));
        updateSpeedxUI();
    }

    /**
     * Steps to the next lesson, wrapping from the last to the first: with three entries, position
     * 2 becomes 0. A null or empty list leaves the screen as it is.
     */
    private void onClickNext() {
        if (entries == null || entries.size() == 0)
            return;
        position++;
        if (position > entries.size() - 1)
            position = 0;
        resetScreen();
    }

    /**
     * Mirror of onClickNext: with three entries, position 0 becomes 2.
     */
    private void onClickPrev() {
        if (entries == null || entries.size() == 0)
            return;
        position--;
        if (position < 0)
            position = entries.size() - 1;
        resetScreen();
    }

    /**
     * Toggles the favorite flag on the in-memory entry and in the bookmark database together, so
     * the icon drawn by updateRemindUI and the stored state agree.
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
        if (lessonEntry.isFavorite())
            imgFav.setImageResource(R.drawable.ic_favorate_on);
        else
            imgFav.setImageResource(R.drawable.ic_favorate_off);
    }

    private void updateReplayUI() {
        if (ReferenceControl.isReplay(this))
            imgReplay.setImageResource(R.drawable.icon_repeat);
        else
            imgReplay.setImageResource(R.drawable.icon_no_repeat);
    }

    private void updateAutoNextUI() {
        if (ReferenceControl.isAutoNext(this))
            imgAutoNext.setImageResource(R.drawable.icon_auto_next);
        else
            imgAutoNext.setImageResource(R.drawable.icon_no_auto_next);
    }

    /**
     * BigDecimal.valueOf widens the float to double, so 1.2f arrives as 1.2000000476837158;
     * scaling to two places gives 1.20 and the label reads 1.2x instead of the long float text.
     */
    private void updateSpeedxUI() {
        BigDecimal bd = BigDecimal.valueOf(ReferenceControl.getSpeedX(this));
        bd = bd.setScale(2, RoundingMode.HALF_DOWN);
        float speedX = bd.floatValue();
        tvSpeedX.setText(speedX + "x");
    }

    /**
     * Lesson first, then the toggle icons, radio buttons and speed label from stored settings. The
     * translate hint toast is shown only while the library counter from getNumAdsApp is under 10.
     */
    protected void setUpView() {
        resetScreen();
        updateReplayUI();
        updateAutoNextUI();
        updateRadioTrans();
        updateSpeedxUI();
        if (mivavo.lib.controler.ReferenceControl.getNumAdsApp(this) < 10)
            Toast.makeText(this, getString(R.string.touch_to_translate), Toast.LENGTH_LONG).show();
    }

    /**
     * Dictionary mode takes priority over the sentence flag, and with neither flag set the word
     * button is checked, so each branch leaves exactly one button checked.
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
    public void onClick(View view) {
        // Play toggles between play and pause once the audio file is cached; the two tabs switch
        // between the transcript scroll view and the vocabulary list.
        switch (view.getId()) {
            case R.id.img_play:
                // A null file means the lesson's audio is not cached yet, so the tap leads to the
                // lookup-and-download path instead of toggling.
                File audioFile = UtilStorage.getCacheFile(LessonsAllActivity.this, "jalnotia.englishlistening" + File.separator + Def.getSdcardAudioFolder(lessonEntry.getType()), lessonEntry.getFileAudioName());
                if (audioFile == null) {
                    checkAudioFile();
                } else {
                    // Pausing uses pause(); resuming relies on setPlaybackParams with the stored
                    // speed, which restarts a paused MediaPlayer and applies the chosen speed in
                    // one call.
                    isPlaying = !isPlaying;
                    if (audioStreamer != null && audioStreamer.getMediaPlayer() != null) {
                        if (audioStreamer.getMediaPlayer().isPlaying()) {
                            audioStreamer.getMediaPlayer().pause();
                            imgPlay.setImageResource(R.drawable.ic_play);
                        } else {
                            imgPlay.setImageResource(R.drawable.ic_pause);
                            float speedx = ReferenceControl.getSpeedX(this);
                            audioStreamer.getMediaPlayer().setPlaybackParams(audioStreamer.getMediaPlayer().getPlaybackParams().setSpeed(speedx));
                        }
                    } else {
                        // No player exists yet, so play starts the streamer's player and applies
                        // the stored speed.
                        play();
                        imgPlay.setImageResource(R.drawable.ic_pause);
                    }
                }
                break;
            case R.id.tab_transcript:
                findViewById(R.id.fr_list_vocab).setVisibility(View.GONE);
                findViewById(R.id.scr_transcript_tab).setVisibility(View.VISIBLE);
                tvTabTranscript.setTextColor(getResources().getColor(R.color.main_jalnotia));
                tvTabExample.setTextColor(getResources().getColor(R.color.grey_300));
                findViewById(R.id.tab_transcript_active).setVisibility(View.VISIBLE);
                findViewById(R.id.tab_example_active).setVisibility(View.INVISIBLE);
                break;
            // Hides the transcript and fetches the list from the server on every tap; the list
            // frame becomes visible only when getDataExample receives a non-empty result.
            case R.id.tab_example:
                findViewById(R.id.scr_transcript_tab).setVisibility(View.GONE);
                tvTabTranscript.setTextColor(getResources().getColor(R.color.grey_300));
                tvTabExample.setTextColor(getResources().getColor(R.color.main_jalnotia));
                findViewById(R.id.tab_transcript_active).setVisibility(View.INVISIBLE);
                findViewById(R.id.tab_example_active).setVisibility(View.VISIBLE);
                getDataExample();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Routes back presses through finish so the download, interstitial and audio cleanup there
        // run.
        finish();
    }

    /**
     * The download task is cancelled before its target file is deleted. isDownloading is cleared
     * when a download ends or is cancelled by a lesson change, so a download still running here
     * leaves a partial file that is removed.
     */
    @Override
    public void finish() {
        if (download != null)
            download.cancel(true);
        if (isDownloading) {
            File audioFile = UtilStorage.getCacheFile(LessonsAllActivity.this, "jalnotia.englishlistening" + File.separator + Def.getSdcardAudioFolder(lessonEntry.getType()), lessonEntry.getFileAudioName());
            if (audioFile != null)
                audioFile.delete();
        }
        // The interstitial is shown only when online.
        if (UtilFunction.isOnline(this))
            displayInterstitial();
        // TTS and the phrase player are released here; the lesson streamer is interrupted
        // separately in onDestroy.
        shutdownTTS();
        // The phrase player is released and cleared, so a later playSoundSdUS would build a fresh
        // one.
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.finish();
    }

    /**
     * Any previous streamer is interrupted before a new one is built around the play button and
     * updateScreenHandler, so only one player reports to the screen. After streaming starts, a
     * simulated tap on play runs the normal toggle, which sets isPlaying and the pause icon.
     */
    private void startStreamingAudio() {
        imgPlay.setVisibility(View.VISIBLE);
        try {
            if (audioStreamer != null) {
                audioStreamer.interrupt();
            }
            audioStreamer = new StreamingMediaPlayer(this, imgPlay, updateScreenHandler);
            File audioFile = UtilStorage.getCacheFile(LessonsAllActivity.this, "jalnotia.englishlistening" + File.separator + Def.getSdcardAudioFolder(lessonEntry.getType()), lessonEntry.getFileAudioName());
            // If the cached file is not found here, nothing starts and the play button stays
            // visible.
            if (audioFile == null)
                return;
            audioStreamer.startStreaming(audioFile.getAbsolutePath());
            onClick(imgPlay);
        } catch (Exception e) {
            Log.e("Audio", "startStreamingAudio: " + e.toString());
            imgPlay.setVisibility(View.GONE);
            UtilMyToast.showMyMessage(this, getString(R.string.error_downloading));
        }
    }

    /**
     * Built during construction on the main thread, so progress and completion messages from the
     * streamer are handled on the UI thread. Messages arriving while the activity is finishing are
     * dropped.
     */
    Handler updateScreenHandler = new Handler(message -> {
        if (isFinishing())
            return false;

        return updateScreen(message);
    });

    /**
     * A message with what == PLAY_COMPLETE resets the bar and then either moves to the next lesson, plays on
     * at the stored speed (replay), or pauses. Any other message carries an AudioUpdateEntry with
     * times and progress for the bar and labels.
     */
    boolean updateScreen(Message msg) {
        // A null message is reported as handled without changing the screen.
        if (msg == null)
            return true;
        if (msg.what == StreamingMediaPlayer.PLAY_COMPLETE) {
            // The bar is reset first, so auto-next and replay both start from zero on screen.
            sbPlayer.setProgress(0);
            if (ReferenceControl.isAutoNext(this))
                onClickNext();
            else {
                // With replay on, the completed player is given the stored speed again and kept in
                // the playing state; without it the player is paused and the button returns to
                // play.
                if (ReferenceControl.isReplay(this)) {
                    float speedx = ReferenceControl.getSpeedX(this);
                    audioStreamer.getMediaPlayer().setPlaybackParams(audioStreamer.getMediaPlayer().getPlaybackParams().setSpeed(speedx));
                } else {
                    imgPlay.setImageResource(R.drawable.ic_play);
                    audioStreamer.getMediaPlayer().pause();
                    isPlaying = false;
                }
            }
            return false;
        }

        // Every other message must carry an AudioUpdateEntry in obj; a message without one is
        // ignored.
        AudioUpdateEntry audioUpdateEntry = (AudioUpdateEntry) msg.obj;
        if (audioUpdateEntry == null)
            return false;
        // Times are formatted by Util.toMinuteString; the secondary progress set here is the same
        // bar DownloadFile uses for download percent.
        tvTotalTime.setText(Util.toMinuteString(audioUpdateEntry.getTotalTime()));
        tvTime.setText(Util.toMinuteString(audioUpdateEntry.getTime()));
        sbPlayer.setProgress(audioUpdateEntry.getProgress());
        sbPlayer.setSecondaryProgress(audioUpdateEntry.getSecond_progress());
        return false;
    }

    /**
     * Rebuilds the screen for the entry at position: title, transcript, tabs and video button,
     * then stops the download and player left from the previous lesson and starts the audio lookup
     * for the new one.
     */
    private void resetScreen() {
        if (entries != null && !entries.isEmpty())
            lessonEntry = entries.get(position);
        else {
            // Without a list the single lesson comes from EXTRA_LESSON_ENTRY; if that is missing
            // too, the method returns before touching any view.
            lessonEntry = (GeneralEntry) getIntent().getSerializableExtra("EXTRA_LESSON_ENTRY");
            if (lessonEntry == null)
                return;
            findViewById(R.id.img_next).setVisibility(View.GONE);
            findViewById(R.id.img_prev).setVisibility(View.GONE);
        }

        tvTitle.setText(lessonEntry.getTitle());
        tvTranscript.setText("");
        Util.touchTranslate(this, lessonEntry.getType(), tvTitle, lessonEntry.getTitle());

        updateRemindUI();
        findViewById(R.id.scr_transcript_tab).setVisibility(View.VISIBLE);
        findViewById(R.id.fr_list_vocab).setVisibility(View.GONE);
        findViewById(R.id.ln_empty).setVisibility(View.GONE);
        findViewById(R.id.ln_suggest).setVisibility(View.GONE);

        // A transcript already on the entry is shown directly. Otherwise checkTxt reads or
        // downloads it, and setTextTxt stores it on the entry, so a later visit to the same entry
        // object skips the file.
        if (!TextUtils.isEmpty(lessonEntry.getTranscript())) {
            tvTranscript.setText(lessonEntry.getTranscript());
            Util.touchTranslate(this, lessonEntry.getType(), tvTranscript, tvTranscript.getText().toString());
            updateSuggest();
        } else
            checkTxt();
        refreshAd();

        // These lesson types have no second tab. For the rest the transcript tab is selected, and
        // the second tab is titled examples for type 1 and vocabulary otherwise.
        if (lessonEntry.getType() == 4 || lessonEntry.getType() == 11 || lessonEntry.getType() == 12 || lessonEntry.getType() == 13
                || lessonEntry.getType() == 7 || lessonEntry.getType() == 21 || lessonEntry.getType() == 22) {
            findViewById(R.id.ln_tab_click).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ln_tab_click).setVisibility(View.VISIBLE);
            tvTabTranscript.setTextColor(getResources().getColor(R.color.main_jalnotia));
            tvTabExample.setTextColor(getResources().getColor(R.color.grey_300));
            findViewById(R.id.tab_transcript_active).setVisibility(View.VISIBLE);
            findViewById(R.id.tab_example_active).setVisibility(View.INVISIBLE);
            if (lessonEntry.getType() == 1)
                tvTabExample.setText(getString(R.string.tab_examples));
            else
                tvTabExample.setText(getString(R.string.tab_vocabulary));
        }
        if (!TextUtils.isEmpty(lessonEntry.getVideoId()))
            imgVideo.setVisibility(View.VISIBLE);
        else
            imgVideo.setVisibility(View.GONE);

        // Cancelling makes doInBackground delete its partial file; a cancelled AsyncTask never
        // runs onPostExecute, so isDownloading has to be cleared here.
        if (download != null) {
            download.cancel(true);
            download = null;
            isDownloading = false;
        }
        sbPlayer.setSecondaryProgress(0);
        sbPlayer.setProgress(0);
        tvTotalTime.setText("00:00");
        tvTime.setText("00:00");
        isPlaying = false;
        imgPlay.setImageResource(R.drawable.ic_play);
        // Play stays hidden until startStreamingAudio has a player.
        imgPlay.setVisibility(View.GONE);

        // The old streamer is interrupted and dropped so the previous lesson's audio stops
        // reporting to updateScreenHandler.
        if (audioStreamer != null) {
            audioStreamer.interrupt();
            audioStreamer = null;
        }
        checkAudioFile();
    }

    /**
     * Without a storage folder the empty state is shown. Otherwise the cache folder and file name
     * follow the lesson type: type 21 with id 35 looks for 35_en.txt in txtreading, and any type
     * other than 7, 21 and 22 looks for 35.txt in txtconversation.
     */
    private void checkTxt() {
        File sdCard = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening", 2097152L, true);
        if (sdCard == null) {
            findViewById(R.id.pb_loading).setVisibility(View.GONE);
            findViewById(R.id.ln_empty).setVisibility(View.VISIBLE);
            findViewById(R.id.img_suggest).setVisibility(View.GONE);
            return;
        }
        // Only list mode loads transcripts from files; a single lesson without a transcript gets
        // nothing here.
        if (entries != null && !entries.isEmpty()) {
            String strTranscriptFileName = lessonEntry.getId() + ".txt";
            String sdCardTxtFolder;
            if (entries.get(position).getType() == 7) {
                sdCardTxtFolder = "txtinteresting";
            } else if (entries.get(position).getType() == 21) {
                strTranscriptFileName = lessonEntry.getId() + "_en.txt";
                sdCardTxtFolder = "txtreading";
            } else if (entries.get(position).getType() == 22) {
                sdCardTxtFolder = "txtpronunciation";
            } else
                sdCardTxtFolder = "txtconversation";
            String txtFileURL = sdCard.getAbsolutePath() + File.separator + sdCardTxtFolder;
            File txtFile = UtilStorage.getCacheFile(LessonsAllActivity.this, "jalnotia.englishlistening" + File.separator + sdCardTxtFolder, strTranscriptFileName);
            if (txtFile != null)
                setTextTxt(txtFileURL, strTranscriptFileName);
            else
                downloadTxt();

            // Runs at once even while a transcript download is pending; ln_empty is still hidden
            // then, so the suggestion depends only on the entry's suggest text until a failed
            // download calls updateSuggest again.
            updateSuggest();
        }
    }

    /**
     * Type 21 lessons take the suggestion from a separate text file. Other types use the entry's
     * suggest field, hidden when empty or while the empty-transcript panel is visible, so callers
     * set ln_empty before calling this method.
     */
    private void updateSuggest() {
        if (lessonEntry.getType() == 21) {
            checkSuggestTxt();
            findViewById(R.id.img_suggest).setOnClickListener(view -> {
                findViewById(R.id.ln_suggest).setVisibility(View.VISIBLE);
            });
        } else {
            if (TextUtils.isEmpty(lessonEntry.getSuggest()) || findViewById(R.id.ln_empty).getVisibility() != View.GONE) {
                findViewById(R.id.img_suggest).setVisibility(View.GONE);
                tvSuggest.setText("");
            } else {
                findViewById(R.id.img_suggest).setVisibility(View.VISIBLE);
                findViewById(R.id.img_suggest).setOnClickListener(view -> {
                    findViewById(R.id.ln_suggest).setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        scrTranscriptTab.scrollToDescendant(findViewById(R.id.ln_suggest));
                    }
                });
                tvSuggest.setText(lessonEntry.getSuggest());
                // Suggestion text is made touch-translatable only when UtilLanguage.isVietnamese
                // returns false.
                if (!UtilLanguage.isVietnamese(this))
                    Util.touchTranslate(LessonsAllActivity.this, lessonEntry.getType(), tvSuggest, lessonEntry.getSuggest());
            }
        }
    }

    /**
     * The file name depends on UtilLanguage.isVietnamese: id 35 gives 35_svi.txt when true and
     * 35_sen.txt otherwise, both in txtreading. A cached file is shown at once; otherwise it is
     * downloaded.
     */
    private void checkSuggestTxt() {
        File sdCard = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening", 2097152L, true);
        if (entries != null && !entries.isEmpty()) {
            String strTranscriptFileName;
            if (UtilLanguage.isVietnamese(this))
                strTranscriptFileName = lessonEntry.getId() + "_svi.txt";
            else
                strTranscriptFileName = lessonEntry.getId() + "_sen.txt";
            String sdCardTxtFolder = "txtreading";
            String txtFileURL = sdCard.getAbsolutePath() + File.separator + sdCardTxtFolder;
            File txtFile = UtilStorage.getCacheFile(LessonsAllActivity.this, "jalnotia.englishlistening" + File.separator + sdCardTxtFolder, strTranscriptFileName);
            if (txtFile != null) {
                findViewById(R.id.img_suggest).setVisibility(View.VISIBLE);
                setTextSuggestTxt(txtFileURL, strTranscriptFileName);
            } else
                downloadSuggestTxt();
        }
    }

    /**
     * Reads the whole file, stores it on lessonEntry so resetScreen can reuse it, makes it
     * touch-translatable and hides the loading spinner.
     */
    public void setTextTxt(String url, String strTranscriptFileName) {
        String text = readTxtFile(url + File.separator + strTranscriptFileName);
        lessonEntry.setTranscript(text);
        tvTranscript.setText(text);
        Util.touchTranslate(this, lessonEntry.getType(), tvTranscript, tvTranscript.getText().toString());
        findViewById(R.id.pb_loading).setVisibility(View.GONE);
    }

    public void setTextSuggestTxt(String url, String strTranscriptFileName) {
        String text = readTxtFile(url + File.separator + strTranscriptFileName);
        tvSuggest.setText(text);
        Util.touchTranslate(this, lessonEntry.getType(), tvSuggest, tvSuggest.getText().toString());
    }

    /**
     * Appends a newline after each line, so lines a and b give "a\nb\n". Any read error is
     * swallowed and yields the text read so far, which for a missing file is empty.
     */
    public String readTxtFile(String url) {
        StringBuilder text = new StringBuilder();
        try {
            String line;
            FileInputStream fIn = new FileInputStream(url);
            BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
            while ((line = myReader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            myReader.close();
        } catch (Exception e) {
        }

        return text.toString();
    }

    /**
     * Offline, the empty panel is set before updateSuggest runs, so the suggestion button stays
     * hidden for non-reading lessons. Online, the server and cache folders are chosen by type as
     * in checkTxt and the file is fetched into the cache folder.
     */
    private void downloadTxt() {
        if (!UtilFunction.isOnline(this)) {
            findViewById(R.id.pb_loading).setVisibility(View.GONE);
            findViewById(R.id.ln_empty).setVisibility(View.VISIBLE);
            updateSuggest();
        } else {
            findViewById(R.id.pb_loading).setVisibility(View.VISIBLE);
            File sdCard = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening", 2097152L, true);
            String strServerTxtFolder, strTranscriptFileName = lessonEntry.getId() + ".txt", sdCardTxtFolder;
            if (entries.get(position).getType() == 7) {
                strServerTxtFolder = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/interesting/txt/";
                sdCardTxtFolder = "txtinteresting";
            } else if (entries.get(position).getType() == 21) {
                strTranscriptFileName = lessonEntry.getId() + "_en.txt";
                strServerTxtFolder = "http://203.0.113.10/dataqhouani/app/englishreading/txt/";
                sdCardTxtFolder = "txtreading";
            } else if (entries.get(position).getType() == 22) {
                strServerTxtFolder = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/pronunciation/txt/";
                sdCardTxtFolder = "txtpronunciation";
            } else {
                strServerTxtFolder = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/txt/conversation/";
                sdCardTxtFolder = "txtconversation";
            }
            final String transcriptFileName = strTranscriptFileName;
            // Captures the lesson that started the download; the completion callback compares it
            // by identity with lessonEntry and drops the result if the user has moved to another
            // lesson meanwhile.
            final GeneralEntry txtEntry = lessonEntry;
            String txtFileURL = sdCard.getAbsolutePath() + File.separator + sdCardTxtFolder;

            AndroidNetworking.download(strServerTxtFolder + strTranscriptFileName, txtFileURL, strTranscriptFileName)
                    .setTag("downloadTranscript").setPriority(Priority.HIGH).build()
                    .startDownload(new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            if (txtEntry != lessonEntry)
                                return;
                            setTextTxt(txtFileURL, transcriptFileName);
                            // Reading lessons fetch the suggestion file only after the transcript
                            // arrived.
                            if (lessonEntry.getType() == 21) {
                                downloadSuggestTxt();
                            }
                        }

                        @Override
                        public void onError(ANError error) {
                            // A failed download may leave a partial file in the cache; it is
                            // removed so checkTxt does not later read it as a transcript.
                            File txtFile = UtilStorage.getCacheFile(LessonsAllActivity.this, "jalnotia.englishlistening" + File.separator + sdCardTxtFolder, transcriptFileName);
                            if (txtFile != null)
                                txtFile.delete();
                            findViewById(R.id.pb_loading).setVisibility(View.GONE);
                            findViewById(R.id.ln_empty).setVisibility(View.VISIBLE);
                            updateSuggest();
                        }
                    });
        }
    }

    /**
     * Fetches the reading suggestion file, named as in checkSuggestTxt; the suggestion button is
     * shown only after the file is written. Offline, nothing happens and the button keeps its
     * state.
     */
    private void downloadSuggestTxt() {
        if (UtilFunction.isOnline(this)) {
            File sdCard = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening", 2097152L, true);
            String strServerTxtFolder, strTranscriptFileName;
            if (UtilLanguage.isVietnamese(this))
                strTranscriptFileName = lessonEntry.getId() + "_svi.txt";
            else
                strTranscriptFileName = lessonEntry.getId() + "_sen.txt";
            strServerTxtFolder = "http://203.0.113.10/dataqhouani/app/englishreading/txt/";
            String sdCardTxtFolder = "txtreading";
            String txtFileURL = sdCard.getAbsolutePath() + File.separator + sdCardTxtFolder;

            AndroidNetworking.download(strServerTxtFolder + strTranscriptFileName, txtFileURL, strTranscriptFileName)
                    .setTag("downloadTranscript").setPriority(Priority.HIGH).build()
                    .startDownload(new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            findViewById(R.id.img_suggest).setVisibility(View.VISIBLE);
                            setTextSuggestTxt(txtFileURL, strTranscriptFileName);
                        }

                        @Override
                        public void onError(ANError error) {
                            // Failure hides the button and deletes any partial file so it is not
                            // shown on the next visit.
                            findViewById(R.id.img_suggest).setVisibility(View.GONE);
                            File txtFile = UtilStorage.getCacheFile(LessonsAllActivity.this, "jalnotia.englishlistening" + File.separator + "txtreading", strTranscriptFileName);
                            if (txtFile != null)
                                txtFile.delete();
                        }
                    });
        }
    }

    /**
     * Looks for the cached mp3 on a new thread and reports back through handleGetSound with the
     * absolute path, or null when absent. It also keeps the downloaded flag in the bookmark
     * database in step with the cache: it writes when the file exists but the flag was false, and
     * always when the file is missing.
     */
    private void checkAudioFile() {
        if (!UtilFunction.isSdcardConnected())
            UtilMyToast.showMyMessage(this, getString(R.string.not_found_sdcard));
        else {
            Thread thread = new Thread(() -> {
                String audioPath = null;
                UtilFunction.sleep(200);
                File audioFile = UtilStorage.getCacheFile(LessonsAllActivity.this, "jalnotia.englishlistening" + File.separator + Def.getSdcardAudioFolder(lessonEntry.getType()), lessonEntry.getFileAudioName());
                if (audioFile != null) {
                    audioPath = audioFile.getAbsolutePath();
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
                // obtainMessage puts the path in obj; handleGetSound treats null or empty as not
                // cached.
                Message msg = handleGetSound.obtainMessage(0, audioPath);
                handleGetSound.sendMessage(msg);
            });
            thread.start();
        }
    }

    /**
     * Runs on the main thread: a missing path leads to askToDownload and a present one to
     * startStreamingAudio. Results arriving after the activity started finishing are ignored.
     */
    Handler handleGetSound = new Handler(message -> {
        if (isFinishing())
            return false;
        if (message == null)
            return true;
        String path = (String) message.obj;
        if (path == null || path.equals("")) {
            askToDownload();
        } else {
            startStreamingAudio();
        }

        return false;
    });

    /**
     * Offline, or when no cache file can be created, a message is shown and nothing is downloaded.
     * Otherwise DownloadFile runs on the shared thread pool with the source URL and destination
     * path, and is kept in download so resetScreen and finish can cancel it.
     */
    protected void askToDownload() {
        if (!UtilFunction.isOnline(this))
            UtilMyToast.showMyMessage(this, getString(R.string.no_internet_connect_download_audio));
        else {
            final File audioFile = UtilStorage.createCacheFile(LessonsAllActivity.this, 3145728L, "jalnotia.englishlistening", Def.getSdcardAudioFolder(lessonEntry.getType()), lessonEntry.getFileAudioName(), false);
            if (audioFile == null) {
                UtilMyToast.showMyMessage(this, getString(R.string.not_enough_space));
                return;
            } else {
                String toURL = getLinkAudio();
                download = new DownloadFile();
                download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, toURL, audioFile.getAbsolutePath());
            }
        }
    }

    /**
     * The URL depends on the lesson type: types 4, 11, 12 and 13 use the conversation audio folder
     * with id.mp3, types 7, 21 and 22 use their own folders, and every other type uses the entry's
     * own audio URL. For type 21 the file name gets an r prefix, so id 35 becomes r35.mp3.
     */
    private String getLinkAudio() {
        String toURL = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/audio/conversation/" + lessonEntry.getId() + ".mp3";
        if (lessonEntry.getType() == 4 || lessonEntry.getType() == 11 || lessonEntry.getType() == 12 || lessonEntry.getType() == 13)
            toURL = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/audio/conversation/" + lessonEntry.getId() + ".mp3";
        else
            toURL = lessonEntry.getUrlAudio();

        if (lessonEntry.getType() == 7)
            toURL = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/interesting/audio/" + lessonEntry.getId() + ".mp3";
        else if (lessonEntry.getType() == 21)
            toURL = "http://203.0.113.10/dataqhouani/app/englishreading/mp3/r" + lessonEntry.getId() + ".mp3";
        else if (lessonEntry.getType() == 22) {
            toURL = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/pronunciation/mp3/" + lessonEntry.getId() + ".mp3";
        }

        return toURL;
    }

    /**
     * Downloads one URL to one file path off the main thread, reporting percent through
     * onProgressUpdate. doInBackground returns null on success and a message otherwise, and
     * deletes the target file on error or cancel so no partial audio stays in the cache.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {
        private float total, fileLength;

        @Override
        protected String doInBackground(String... pramas) {
            String error = null;
            // This flag is set on the worker thread and is cleared in onPostExecute or when
            // resetScreen cancels the task.
            isDownloading = true;

            // Expects two parameters in order: the source URL and the destination path.
            if (pramas == null || pramas.length < 2)
                return getString(R.string.error_downloading);
            File file = new File(pramas[1]);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            InputStream input = null;
            try {
                // The connection is used only for the content length; the data is read through a
                // second stream from url.openStream. getContentLength gives -1 when the length is
                // unknown, which turns off progress updates below.
                URL url = new URL(pramas[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                fileLength = conection.getContentLength();
                input = new BufferedInputStream(url.openStream());
            } catch (Exception e) {
                error = getString(R.string.error_downloading);
            }

            if (input != null) {
                OutputStream output = null;
                try {
                    output = new FileOutputStream(pramas[1]);
                    byte data[] = new byte[8192];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // Cancellation is checked once per 8 KB chunk, and the chunk just read is
                        // not written.
                        if (isCancelled()) {
                            error = getString(android.R.string.cancel);
                            break;
                        }
                        total += count;
                        // Percent is bytes so far times 100 over the length: 4,096 of 16,384 bytes
                        // gives 25.
                        if (fileLength > 0) {
                            publishProgress((int) (total * 100 / fileLength));
                        }
                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();
                    // closing streams
                    output.close();
                    input.close();
                } catch (Exception e) {
                    error = getString(R.string.error_downloading);
                } finally {
                    closeQuietly(output);
                    closeQuietly(input);
                }
            }

            // isCancelled is checked again because a cancel can arrive after the loop ended
            // normally.
            if (error != null || isCancelled()) {
                // Remove the incomplete file
                file.delete();
            }
            return error;
        }

        /**
         * Close errors are ignored; the finally block calls this after the normal close, and
         * closing an already closed stream again has no effect.
         */
        private void closeQuietly(Closeable c) {
            if (c == null)
                return;
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            // Not called for a cancelled task. A message result is shown to the user; null marks
            // the lesson downloaded in the bookmark database and starts streaming the new file.
            super.onPostExecute(result);
            isDownloading = false;
            if (result != null) {
                UtilMyToast.showMyMessage(LessonsAllActivity.this, result);
            } else {
                BookMarkDB bookMarkDB = new BookMarkDB(getApplicationContext());
                lessonEntry.setDownloaded(true);
                bookMarkDB.addLessonBookmark(lessonEntry);
                startStreamingAudio();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the percent from doInBackground, shown as the seek bar's secondary
            // progress.
            sbPlayer.setSecondaryProgress(values[0]);
        }
    }

    /**
     * Starts the streamer's player, then applies the stored speed once a MediaPlayer exists; with
     * no streamer nothing happens.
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

    @Override
    public void onDestroy() {
        // Interrupting here stops the streamer even when the activity is destroyed without going
        // through finish.
        if (audioStreamer != null) {
            audioStreamer.interrupt();
            audioStreamer = null;
        }
        super.onDestroy();
    }

    /**
     * Skips ads when there is no list, when the pack for the current lesson type is active, or
     * when the random draw is below 1. Otherwise an interstitial is requested, asking for
     * non-personalized ads through the npa extra when the consent manager reports that ads cannot
     * be requested; the result is kept for finish to show.
     */
    protected void initInterstitial() {
        if (entries == null || entries.isEmpty())
            return;
        if (UtilPurchase.isActivePack(this, entries.get(position).getType()))
            return;
        int random = UtilRandom.random(0, 9);
        if (random < 1)
            return;

        Bundle extras = new Bundle();
        if (!GoogleMobileAdsConsentManager.getInstance(this).canRequestAds()) {
            extras.putString("npa", "1");
        }
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        InterstitialAd.load(this, getString(R.string.admob_id_interstitial), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The interstitial reference stays null until an ad is loaded.
                interstitial = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                interstitial = null;
            }
        });
    }

    /**
     * Read only by displayInterstitial.
     */
    private InterstitialAd interstitial;

    // Invoke displayInterstitial() when you are ready to display an
    // interstitial.
    public void displayInterstitial() {
        // With no loaded interstitial, a random draw equal to Def.getNumRandomAds opens a
        // promotion screen for the app picked by getAppEntryAdmod, or the rating screen if no app
        // qualifies and the app is not rated yet. Exceptions are swallowed so an ad failure does
        // not stop finish.
        if (entries == null || entries.isEmpty())
            return;
        if (UtilPurchase.isActivePack(this, entries.get(position).getType()))
            return;
        try {
            if (interstitial != null)
                interstitial.show(this);
            else {
                if (UtilRandom.random(0, 9) == Def.getNumRandomAds(this)) {
                    AppEntry entry = getAppEntryAdmod();
                    if (entry != null) {
                        Intent myIntent = new Intent(this, AdmodJalnotiaAppActivity.class);
                        myIntent.putExtra("EXTRA_APP_ENTRY", entry);
                        startActivity(myIntent);
                    } else {
                        if (!mivavo.lib.controler.ReferenceControl.isRatedApp(this)) {
                            Intent myIntent = new Intent(this, RatingJalnotiaAppActivity.class);
                            startActivity(myIntent);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Requests one native ad per lesson change, with the same list and pack checks as
     * initInterstitial but no random skip. Each loaded ad replaces whatever the ads frame held
     * before.
     */
    private void refreshAd() {
        if (entries == null || entries.isEmpty())
            return;
        if (UtilPurchase.isActivePack(this, entries.get(position).getType()))
            return;
        String adString = getString(R.string.admob_id_native);
        AdLoader.Builder builder = new AdLoader.Builder(this, adString);

        builder.forNativeAd(
                nativeAd -> {
                    FrameLayout frameLayout = findViewById(R.id.ads_fragment);

                    // Inflate a layout and add it to the parent ViewGroup.
                    NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.card_view_ad_unified, null);

                    // Populate the ad view with the ad assets.
                    populateUnifiedNativeAdView(nativeAd, adView);

                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                });

        // Video ads start with sound on.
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
     * Binds a loaded native ad to the inflated view: the media view is used for video content,
     * otherwise the first image, and each optional asset is hidden when missing. Icon and
     * advertiser collapse with GONE, while price, store and stars use INVISIBLE and keep their
     * space; setNativeAd comes last, after every asset view is registered.
     */
    public void populateUnifiedNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        // requireNonNull throws if the ad has no media content, before any view is touched.
        VideoController vc = Objects.requireNonNull(nativeAd.getMediaContent()).getVideoController();

        // Create a new VideoLifecycleCallbacks object and pass it to the VideoController.
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            public void onVideoEnd() {
                // Publishers should allow native ads to complete video playback before
                // refreshing or replacing them with another ad in the same UI location.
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

            // An ad without images hides the image view as well, leaving no media shown.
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

        if (nativeAd.getIcon() == null)
            Objects.requireNonNull(adView.getIconView()).setVisibility(View.GONE);
        else {
            ((ImageView) Objects.requireNonNull(adView.getIconView())).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null)
            Objects.requireNonNull(adView.getPriceView()).setVisibility(View.INVISIBLE);
        else {
            Objects.requireNonNull(adView.getPriceView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null)
            Objects.requireNonNull(adView.getStoreView()).setVisibility(View.INVISIBLE);
        else {
            Objects.requireNonNull(adView.getStoreView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null)
            Objects.requireNonNull(adView.getStarRatingView()).setVisibility(View.INVISIBLE);
        else {
            ((RatingBar) Objects.requireNonNull(adView.getStarRatingView())).setRating(
                    nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null)
            Objects.requireNonNull(adView.getAdvertiserView()).setVisibility(View.GONE);
        else {
            ((TextView) Objects.requireNonNull(adView.getAdvertiserView())).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(nativeAd);
    }

    // Khoi tao data
    private void getDataExample() {
        // Message id 7 with the current lesson asks ServerDataController for the lesson's list;
        // the answer comes back as a WebserviceMess through a handler created on the main thread.
        WebserviceMess data = new WebserviceMess();
        data.setMessId(7);
        data.setData(lessonEntry);
        new ServerDataController(this, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                WebserviceMess mess = (WebserviceMess) msg.obj;
                if (mess == null)
                    return false;
                // Rows are marked with stored bookmarks before the adapter is built, so saved
                // state shows from the start; a null or empty result leaves the list frame hidden.
                vocabList = (ArrayList<GeneralEntry>) mess.getData();
                if (vocabList != null && vocabList.size() != 0) {
                    findViewById(R.id.fr_list_vocab).setVisibility(View.VISIBLE);
                    UtilFunction.fadeInView(lvVocab, 400);

                    BookMarkDB bookMarkDB = new BookMarkDB(LessonsAllActivity.this);
                    bookMarkDB.setExampleBookmark(vocabList);

                    adapter = new WordsAdapter(LessonsAllActivity.this, vocabList, LessonsAllActivity.this);
                    lvVocab.setAdapter(adapter);
                }
                return false;
            }
        }), data).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Current vocabulary rows; the row indices passed to playSoundPhrase and onClickFavorite index
     * into this list.
     */
    ArrayList<GeneralEntry> vocabList;

    /**
     * Set by the TTS init callback; speaking is skipped until it is true.
     */
    private boolean isTTSInitialized = false;
    private TextToSpeech tts = null;

    /**
     * Initialization finishes asynchronously, so calls to speakTTSUS before onInit reports success
     * are ignored.
     */
    public void initializeTTS() {
        try {
            tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        isTTSInitialized = true;
                    } else {
                        isTTSInitialized = false;
                        Log.d("TTS", "isTTSInitialized = false;");
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("TTS", "initializeTTS : " + ex.toString());
        }
    }

    /**
     * Speaks the trimmed title of exampleEntry at speech rate 0.6, switching to US English only
     * when that language is available. QUEUE_FLUSH drops any phrase still being spoken.
     */
    public void speakTTSUS() {
        if (isTTSInitialized && tts != null)
            try {
                if (tts.isLanguageAvailable(Locale.US) >= TextToSpeech.LANG_AVAILABLE)
                    tts.setLanguage(Locale.US);
                tts.setSpeechRate(0.6f);
                tts.speak(exampleEntry.getTitle().trim(), TextToSpeech.QUEUE_FLUSH, null);
            } catch (Exception ex) {
                Log.e("TTS", "speakUSLocale: " + ex.toString());
            }
    }

    /**
     * Releases the engine and clears the field, so later speak calls do nothing.
     */
    public void shutdownTTS() {
        if (tts != null) {
            try {
                tts.shutdown();
            } catch (Exception ex) {
            }
            tts = null;
        }
    }

    /**
     * Player for single phrase audio, separate from the lesson streamer; reused after reset and
     * released in finish.
     */
    private MediaPlayer mp;

    @Override
    public void playSoundPhrase(int position) {
        // Plays the tapped row through speakAudio: cached audio, downloaded audio, or TTS as
        // fallback.
        exampleEntry = vocabList.get(position);
        speakAudio();
    }

    @Override
    public void onClickFavorite(int position) {
        // Prefetches the row's audio into the cache without playing it: nothing happens when the
        // file exists or the device is offline, and a failed download removes its partial file.
        // Only when no storage folder is found does it speak the phrase with TTS.
        exampleEntry = vocabList.get(position);
        File sdCard = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening", 2097152L, true);
        if (sdCard != null) {
            String audioFolder = sdCard.getAbsolutePath() + File.separator + Def.getSdcardAudioFolder(exampleEntry.getType());
            String audioFileName = exampleEntry.getId() + ".mp3";
            final File audioFile = new File(audioFolder, audioFileName);
            if (audioFile.exists())
                return;
            if (!UtilFunction.isOnline(this))
                return;
            AndroidNetworking.download(exampleEntry.getUrlAudio(), audioFolder, audioFileName).setTag("downloadAudio")
                    .setPriority(Priority.MEDIUM)
                    .build().setDownloadProgressListener(new DownloadProgressListener() {
                @Override
                public void onProgress(long bytesDownloaded, long totalBytes) {
                }
            }).startDownload(new DownloadListener() {
                @Override
                public void onDownloadComplete() {

                }

                @Override
                public void onError(ANError anError) {
                    if (audioFile.exists())
                        audioFile.delete();
                }
            });
        } else
            speakTTSUS();
    }

    public void speakAudio() {
        // Three-way choice for exampleEntry: a cached file under the type's audio folder is
        // played, an offline device speaks with TTS, and otherwise the file is downloaded and
        // played on completion. No storage also falls back to TTS, and a failed download deletes
        // its partial file before speaking.
        File sdCard = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening", 2097152L, true);
        if (sdCard != null) {
            String audioFolder = sdCard.getAbsolutePath() + File.separator + Def.getSdcardAudioFolder(exampleEntry.getType());
            String audioFileName = exampleEntry.getId() + ".mp3";
            final File audioFile = new File(audioFolder, audioFileName);
            if (audioFile.exists()) {
                playSoundSdUS();
            } else if (!UtilFunction.isOnline(this)) {
                speakTTSUS();
            } else {
                AndroidNetworking.download(exampleEntry.getUrlAudio(), audioFolder, audioFileName).setTag("downloadAudio")
                        .setPriority(Priority.MEDIUM)
                        .build().setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long totalBytes) {
                    }
                }).startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        playSoundSdUS();
                    }

                    @Override
                    public void onError(ANError anError) {
                        if (audioFile.exists())
                            audioFile.delete();
                        speakTTSUS();
                    }
                });
            }
        } else
            speakTTSUS();
    }

    protected void playSoundSdUS() {
        // Reuses the phrase player after reset, or creates one. setDataSource takes the file
        // descriptor and the stream is closed right after, which MediaPlayer allows; prepare is
        // synchronous, so start runs only on a ready player.
        if (mp != null)
            mp.reset();
        else
            mp = new MediaPlayer();
        FileInputStream fIn;
        try {
            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
                mp = new MediaPlayer();
            }
            File sdCard = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening", 2097152L, true);
            if (sdCard == null) {
                return;
            }
            String audioFolder = sdCard.getAbsolutePath() + File.separator + Def.getSdcardAudioFolder(exampleEntry.getType());
            String audioFileName = exampleEntry.getId() + ".mp3";
            File mp3File = new File(audioFolder, audioFileName);
            fIn = new FileInputStream(mp3File);
            mp.setDataSource(fIn.getFD());
            fIn.close();
            mp.prepare();
            mp.setVolume(1f, 1f); // Set Volume
            mp.setLooping(false);
            mp.start();
        } catch (Exception ex) {
            // On any failure the player is released and the phrase is spoken with TTS
            // instead.
            if (mp != null)
                mp.release();
            mp = null;
            // Phat am TTS
            speakTTSUS();
        }
    }

    @Override
    public void onResume() {
        // On every return to the screen the vocabulary list is re-marked from the bookmark
        // database and the adapter redrawn; before any list was loaded this does nothing.
        super.onResume();

        if (adapter == null || vocabList == null)
            return;

        BookMarkDB bookMarkDB = new BookMarkDB(this);
        bookMarkDB.setExampleBookmark(vocabList);
        adapter.setData(vocabList);
        adapter.notifyDataSetChanged();
    }

    protected AppEntry getAppEntryAdmod() {
        // Returns the first app in DefJalnotiaApp.appList that is not installed and whose stored
        // counter, keyed by its package name, is below 1; null when the list is empty or no app
        // qualifies.
        if (DefJalnotiaApp.appList == null || DefJalnotiaApp.appList.size() == 0)
            return null;
        for (AppEntry entry : DefJalnotiaApp.appList) {
            if (UtilFunction.isAppInstall(this, entry.getStrpackage()))
                continue;
            int numAdmod = mivavo.lib.controler.ReferenceControl.getIntValue(this, entry.getStrpackage());
            if (numAdmod < 1) {
                return entry;
            }
        }
        return null;
    }
}
