/*
 * Plays a list of lessons received through the launching intent one at a time, showing each title
 * and transcript, fetching missing transcript and audio files into a storage folder, and streaming
 * the stored audio with speed, replay and auto-next controls kept in stored settings. resetScreen
 * is the hub: next and prev move the position, then resetScreen loads the entry, cancels the
 * previous audio download, stops the old streamer, refreshes the native ad and calls
 * checkAudioFile. checkAudioFile looks for the stored audio on a background thread and posts the
 * result to handleGetSound. That handler either starts streaming or begins a two-step download:
 * first a text file holding the MP3 address, then the MP3 itself through DownloadFile, whose
 * success starts streaming. StreamingMediaPlayer reports progress and completion back through
 * updateScreenHandler, and finish may show an interstitial or an in-app promotion unless the
 * lesson type's pack is active.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RecommendAllActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView imgFav,
            imgPlay;
    TextView tvTitle;
    ImageView imgReplay,
            imgAutoNext,
            imgVideo;

    SeekBar sbPlayer;
    TextView tvTime,
            tvTotalTime,
            tvSpeedX;

    RadioButton radioTransWord,
            radioTransSentence,
            radioTransDict;

    TextView tvTranscript;
    ProgressBar pbLoading;
    LinearLayout lnEmpty;
    /**
     * Flipped on every play-button toggle in onClick and cleared by resetScreen; the translate
     * button reads it to decide whether to pause first.
     */
    boolean isPlaying = false;
    /**
     * At most one streamer per lesson: startStreamingAudio replaces it, and resetScreen and
     * onDestroy interrupt it and set it to null.
     */
    StreamingMediaPlayer audioStreamer = null;

    /**
     * Set on the worker thread when DownloadFile starts and cleared in onPostExecute or
     * resetScreen; finish uses it to delete an audio file that is still being written.
     */
    boolean isDownloading = false;
    /**
     * Replaced in onCreate by the intent extra, which is null when the extra is missing, so every
     * method here that indexes it checks for null or empty first.
     */
    ArrayList<GeneralEntry> entries = new ArrayList<>();
    /**
     * Index into entries; onClickNext and onClickPrev wrap it so it stays between 0 and size - 1.
     */
    int position = 0;
    /**
     * Starts as an empty entry so methods such as getAudioFileName have an object even when the
     * list is empty; resetScreen replaces it with entries.get(position).
     */
    GeneralEntry lessonEntry;

    /**
     * Null until the load callback delivers an ad, and reset to null when loading fails.
     */
    private InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        lessonEntry = new GeneralEntry();
        setContentView(R.layout.activity_lesssons_all);

        // Unchecked cast of the serialized extra; the result is null when the launching intent has
        // no list.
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

        tvTranscript = findViewById(R.id.tv_transcript);
        pbLoading = findViewById(R.id.pb_loading);
        lnEmpty = findViewById(R.id.ln_empty);

        imgFav.setImageResource(R.drawable.ic_favorite_video);
        imgPlay.setOnClickListener(this);
        // Only onStopTrackingTouch seeks, using the final position after the drag, so the player
        // is moved once per drag; progress set by updateScreen never seeks because
        // onProgressChanged is empty.
        sbPlayer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar != null) {
                    if (audioStreamer != null) {
                        audioStreamer.seek(seekBar.getProgress());
                    }
                }
            }
        });

        //onClick
        findViewById(R.id.img_back).setOnClickListener(v -> finish());

        findViewById(R.id.img_next).setOnClickListener(v -> onClickNext());

        findViewById(R.id.img_prev).setOnClickListener(v -> onClickPrev());

        // Routes through onClick(imgPlay) so the pause goes through the same toggle, icon and
        // isPlaying path as a user tap before the dictionary opens.
        findViewById(R.id.img_combo_translate).setOnClickListener(v -> {
            if (isPlaying) {
                onClick(imgPlay);
            }
            Util.transEnglishWithDict(RecommendAllActivity.this, "");
        });

        imgFav.setOnClickListener(v -> addFavorite());

        //speedx
        tvSpeedX.setOnClickListener(v -> onClickSpeedX());

        //radio
        radioTransWord.setOnClickListener(v -> {
            // The three radio buttons map onto two stored flags: word clears both, sentence sets
            // only the sentence flag, dictionary sets only the dictionary flag; updateRadioTrans
            // reads them back.
            ReferenceControl.setTranslateSentence(RecommendAllActivity.this, false);
            ReferenceControl.setTranslateDict(RecommendAllActivity.this, false);

            //update UI
            updateRadioTrans();
        });

        radioTransSentence.setOnClickListener(v -> {
            ReferenceControl.setTranslateSentence(RecommendAllActivity.this, true);
            ReferenceControl.setTranslateDict(RecommendAllActivity.this, false);

            //update UI
            updateRadioTrans();
        });

        radioTransDict.setOnClickListener(v -> {
            ReferenceControl.setTranslateSentence(RecommendAllActivity.this, false);
            ReferenceControl.setTranslateDict(RecommendAllActivity.this, true);

            //update UI
            updateRadioTrans();
        });
        //replay
        imgReplay.setOnClickListener(v -> {
            // Flips the stored replay flag; updateScreen reads it again on each playback
            // completion, so the change applies to the current lesson.
            ReferenceControl.setReplay(RecommendAllActivity.this, !ReferenceControl.isReplay(RecommendAllActivity.this));

            //update UI
            updateReplayUI();

            if (ReferenceControl.isReplay(RecommendAllActivity.this)) {
                Toast.makeText(RecommendAllActivity.this, getString(R.string.replay), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(RecommendAllActivity.this, getString(R.string.no_replay), Toast.LENGTH_LONG).show();
            }
        });
        //auto next
        imgAutoNext.setOnClickListener(v -> {
            ReferenceControl.setAutoNext(RecommendAllActivity.this, !ReferenceControl.isAutoNext(RecommendAllActivity.this));

            //update UI
            updateAutoNextUI();

            if (ReferenceControl.isAutoNext(RecommendAllActivity.this)) {
                Toast.makeText(RecommendAllActivity.this, getString(R.string.auto_next), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(RecommendAllActivity.this, getString(R.string.no_auto_next), Toast.LENGTH_LONG).show();
            }
        });
        //video
        imgVideo.setOnClickListener(v -> {
            // Hands the current lesson to the video screen and closes this one; closing goes
            // through the overridden finish, so downloads are cancelled and the ad step runs.
            Intent intent = new Intent(RecommendAllActivity.this, VideoRecommendActivity.class);
            intent.putExtra("EXTRA_LESSON_ENTRY", lessonEntry);
            startActivity(intent);
            finish();
        });

        // Runs after every view is bound because resetScreen writes to them; the interstitial is
        // then loaded for the lesson at the starting position.
        setUpView();

        initInterstitial();
    }

    /**
     * Advances the stored speed by 0.1 and wraps back to 0.7 after the top step, then applies it
     * to a live player at once and updates the label.
     */
    private void onClickSpeedX() {
        float speedVar = (float) 0.1;
        float speed = ReferenceControl.getSpeedX(this);
        speed += speedVar;
        // Worked steps: 1.4 + 0.1 gives about 1.5, which is not above 1.51 and is kept; 1.5 + 0.1
        // gives 1.6, which wraps to 0.7. The limit sits slightly above 1.5 so that a value near
        // 1.5 after float addition is still kept.
        if (speed > 1.51F) {
            speed = (float) 0.7;
        }

        ReferenceControl.setSpeedX(this, speed);
        if (audioStreamer != null && audioStreamer.getMediaPlayer() != null) {
            audioStreamer.getMediaPlayer().setPlaybackParams(audioStreamer.getMediaPlayer().getPlaybackParams().setSpeed(speed));
        }

        //update UI
        updateSpeedxUI();
    }

    /**
     * Wraps forward; with three entries, position 2 becomes 0. An empty or missing list leaves the
     * screen untouched.
     */
    private void onClickNext() {
        if (entries == null || entries.size() == 0) {
            return;
        }

        position++;
        if (position > entries.size() - 1) {
            position = 0;
        }
        resetScreen();
    }

    /**
     * Wraps backward; with three entries, position 0 becomes 2.
     */
    private void onClickPrev() {
        if (entries == null || entries.size() == 0) {
            return;
        }

        position--;
        if (position < 0) {
            position = entries.size() - 1;
        }
        resetScreen();
    }

    /**
     * Toggles the flag on lessonEntry, which is the same object held in entries, so the state
     * survives moving away and back; the bookmark database is updated to match.
     */
    private void addFavorite() {
        BookMarkDB bookMarkDB = new BookMarkDB(this);

        if (lessonEntry.isFavorite()) {
            lessonEntry.setFavorite(false);
            bookMarkDB.removeFavoriteVideo(lessonEntry);
            Toast.makeText(this, R.string.delete_remind, Toast.LENGTH_SHORT).show();
        } else {
            lessonEntry.setFavorite(true);
            bookMarkDB.addFavoriteVideo(lessonEntry);
            Toast.makeText(this, R.string.add_remind_sucessful, Toast.LENGTH_SHORT).show();
        }

        updateFavoriteUI();
    }

    /**
     * Tints the star amber when the lesson is a favorite and grey otherwise.
     */
    private void updateFavoriteUI() {
        if (lessonEntry.isFavorite()) {
            imgFav.setColorFilter(getResources().getColor(R.color.amber_500));
        } else {
            imgFav.setColorFilter(getResources().getColor(R.color.grey_400));
        }
    }

    private void updateReplayUI() {
        if (ReferenceControl.isReplay(this)) {
            imgReplay.setImageResource(R.drawable.icon_repeat);
        } else {
            imgReplay.setImageResource(R.drawable.icon_no_repeat);
        }
    }

    private void updateAutoNextUI() {
        if (ReferenceControl.isAutoNext(this)) {
            imgAutoNext.setImageResource(R.drawable.icon_auto_next);
        } else {
            imgAutoNext.setImageResource(R.drawable.icon_no_auto_next);
        }
    }

    private void updateSpeedxUI() {
        float speed = ReferenceControl.getSpeedX(this);
        // Rounds to two decimals for display: 0.7f widens to 0.699999988..., rounds to 0.70, and
        // shows as "0.7x".
        speed = BigDecimal.valueOf(speed).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue();
        tvSpeedX.setText("" + speed + "x");
    }

    /**
     * Loads the lesson at the current position, then syncs the replay, auto-next, translation-mode
     * and speed controls with their stored values.
     */
    protected void setUpView() {
        resetScreen();

        //replay UI
        updateReplayUI();

        //auto next UI
        updateAutoNextUI();

        updateRadioTrans();

        //speedx
        updateSpeedxUI();

        // The touch-to-translate hint is shown only while the library's stored count is below 10.
        int count = mivavo.lib.controler.ReferenceControl.getNumAdsApp(this);
        if (count < 10) {
            Toast.makeText(RecommendAllActivity.this, getString(R.string.touch_to_translate), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The dictionary flag wins over the sentence flag; when both are false, the word button is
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

    @Override
    public void onClick(View v) {
        // If the audio is not stored yet, the tap only restarts the lookup or download in
        // checkAudioFile and leaves isPlaying unchanged.
        if (v.getId() == R.id.img_play) {

            File file = UtilStorage.getCacheFile(RecommendAllActivity.this, "jalnotia.englishlistening" + File.separator + "audiore", getAudioFileName());
            if (file == null) {
                checkAudioFile();
                return;
            }

            isPlaying = !isPlaying;
            // With a player present, a tap pauses it when it is playing. Otherwise the tap swaps
            // the icon and reapplies the stored speed; this branch has no separate start call.
            if (audioStreamer != null && audioStreamer.getMediaPlayer() != null) {
                if (audioStreamer.getMediaPlayer().isPlaying()) {
                    //pause
                    audioStreamer.getMediaPlayer().pause();
                    imgPlay.setImageResource(R.drawable.ic_play);
                } else {
                    //play
                    imgPlay.setImageResource(R.drawable.ic_pause);

                    //set speed
                    float speed = ReferenceControl.getSpeedX(RecommendAllActivity.this);
                    audioStreamer.getMediaPlayer().setPlaybackParams(audioStreamer.getMediaPlayer().getPlaybackParams().setSpeed(speed));
                }
            } else {
                // No streamer yet: play() starts the one created by startStreamingAudio and
                // applies the speed.
                play();
                imgPlay.setImageResource(R.drawable.ic_pause);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the back key through the overridden finish so download cleanup and the ad step
        // also run there.
        finish();
    }

    @Override
    public void finish() {
        // Cancels the audio task first so it stops writing before the partial file is deleted
        // below.
        if (download != null) {
            download.cancel(true);
        }

        if(isDownloading) {
            //delete file;
            File file = UtilStorage.getCacheFile(RecommendAllActivity.this, "jalnotia.englishlistening" + File.separator + "audiore", getAudioFileName());
            if(file != null) {
                file.delete();
            }
        }

        // Offline: closes without trying to show an interstitial or a promotion screen.
        if (!UtilFunction.isOnline(this)) {
            super.finish();
            return;
        }

        displayInterstitial();
        super.finish();
    }

    /**
     * Stops any earlier streamer and creates a new one that drives imgPlay and posts to
     * updateScreenHandler. It streams from the stored file path and then simulates a play tap; any
     * exception hides the play button and shows a download error.
     */
    private void startStreamingAudio() {
        imgPlay.setVisibility(View.VISIBLE);
        try {
            if (audioStreamer != null) {
                audioStreamer.interrupt();
            }
            audioStreamer = new StreamingMediaPlayer(this, imgPlay, updateScreenHandler);

            File file = UtilStorage.getCacheFile(RecommendAllActivity.this, "jalnotia.englishlistening" + File.separator + "audiore", getAudioFileName());
            // The file can be missing here; the new streamer is then left unstarted and the play
            // button stays visible.
            if (file == null) {
                return;
            }

            audioStreamer.startStreaming(file.getAbsolutePath());
            onClick(imgPlay);
        } catch (Exception e) {
            imgPlay.setVisibility(View.GONE);
            UtilMyToast.showMyMessage(this, getString(R.string.error_downloading));
        }
    }

    /**
     * Created with the activity's field initialisers on the main thread, so player messages update
     * views on that thread; messages that arrive after finishing are dropped.
     */
    Handler updateScreenHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (isFinishing()) {
                return false;
            }

            return updateScreen(msg);
        }
    });

    /**
     * Handles two kinds of message: a playback-complete code, or a progress update carrying an
     * AudioUpdateEntry. It returns true only for a null message.
     */
    boolean updateScreen(Message msg) {
        if (msg == null) {
            return true;
        }

        // On completion the seek bar resets; auto-next takes priority and moves to the next
        // lesson. Otherwise replay reapplies the stored speed to the same player, and no replay
        // pauses it and restores the play icon.
        if (msg.what == StreamingMediaPlayer.PLAY_COMPLETE) {
            sbPlayer.setProgress(0);

            //auto next
            if (ReferenceControl.isAutoNext(this)) {
                onClickNext();
                return false;
            }

            //replay
            StreamingMediaPlayer audioPlayer = audioStreamer;
            if (audioPlayer == null) {
                return false;
            }

            if (ReferenceControl.isReplay(RecommendAllActivity.this)) {
                //replay
                float speed = ReferenceControl.getSpeedX(RecommendAllActivity.this);
                audioPlayer.getMediaPlayer().setPlaybackParams(audioPlayer.getMediaPlayer().getPlaybackParams().setSpeed(speed));
            } else {
                imgPlay.setImageResource(R.drawable.ic_play);
                audioPlayer.getMediaPlayer().pause();
            }
            return false;
        }

        // Any other message is treated as a progress update whose obj holds times and primary and
        // secondary progress.
        AudioUpdateEntry updateEntry = (AudioUpdateEntry) msg.obj;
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
     * Loads entries[position] and shows its title and transcript, fetching the transcript when it
     * is empty. It cancels the previous lesson's audio download, resets the seek bar and times,
     * hides the play button until audio is found, and stops the old streamer. Only then does it
     * set the video button, refresh the ad (which reads the transcript length) and look for this
     * lesson's audio.
     */
    private void resetScreen() {
        if (entries == null || entries.isEmpty()) {
            return;
        }

        lessonEntry = entries.get(position);

        tvTitle.setText(lessonEntry.getTitle());
        tvTranscript.setText("");

        Util.touchTranslate(this, lessonEntry.getType(), tvTitle, lessonEntry.getTitle());
        //set tranascript
        if (!TextUtils.isEmpty(lessonEntry.getTranscript())) {
            tvTranscript.setText(lessonEntry.getTranscript());
            Util.touchTranslate(this, lessonEntry.getType(), tvTranscript, tvTranscript.getText().toString());
        } else {
            checkTxt();
        }
        updateFavoriteUI();

        // The task belongs to the previous lesson; isDownloading is cleared here because a
        // cancelled AsyncTask skips onPostExecute.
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
        imgPlay.setVisibility(View.GONE);
        if (audioStreamer != null) {
            audioStreamer.interrupt();
            audioStreamer = null;
        }

        // The video button appears only for entries with a non-empty video id.
        if (!lessonEntry.getVideoId().isEmpty()) {
            imgVideo.setVisibility(View.VISIBLE);
        } else {
            imgVideo.setVisibility(View.GONE);
        }

        refreshAd();
        checkAudioFile();
    }

    /**
     * Needs a storage folder with at least 2 MiB free (2097152 = 2 × 1024 × 1024); without one it
     * does nothing. A transcript already stored under the video id is read; otherwise it is
     * downloaded.
     */
    private void checkTxt() {

        File fileTxt = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening", 2097152L, true);
        if (fileTxt == null) {
            return;
        }

        File file = UtilStorage.getCacheFile(this, "jalnotia.englishlistening" + File.separator + "transcript", lessonEntry.getVideoId() + ".txt");
        if (file != null) {
            setTextTxt(file.getParent());
        } else {
            downloadTxt();
        }
    }

    /**
     * Reads "<folder>/<videoId>.txt"; an empty or unreadable file shows the empty-state view
     * instead of text.
     */
    public void setTextTxt(String txtFolder) {
        File fileTxt = new File(txtFolder + File.separator + lessonEntry.getVideoId() + ".txt");

        String text = readTxtFile(fileTxt.getPath());
        if (TextUtils.isEmpty(text)) {
            pbLoading.setVisibility(View.GONE);
            lnEmpty.setVisibility(View.VISIBLE);
            return;
        }
        lessonEntry.setTranscript(text);
        tvTranscript.setText(lessonEntry.getTranscript());
        Util.touchTranslate(this, lessonEntry.getType(), tvTranscript, tvTranscript.getText().toString());
        pbLoading.setVisibility(View.GONE);
    }

    /**
     * Appends every line followed by '\n', so the result always ends with a newline when anything
     * was read. Read errors are swallowed and return whatever was read so far, or "" if the file
     * could not be opened.
     */
    public String readTxtFile(String path) {
        StringBuilder text = new StringBuilder();
        try (InputStream inputStream = new FileInputStream(path);
             BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {

            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (Exception e) {
        }

        return text.toString();
    }

    /**
     * Offline shows the empty-state view straight away. Otherwise the transcript is downloaded
     * into the "transcript" subfolder as "<videoId>.txt", which is the same name checkTxt looks up
     * next time; on error any partial file is deleted.
     */
    private void downloadTxt() {
        if (!UtilFunction.isOnline(this)) {
            pbLoading.setVisibility(View.GONE);
            lnEmpty.setVisibility(View.VISIBLE);
            return;
        }

        pbLoading.setVisibility(View.VISIBLE);
        File fileTxt = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening", 2097152L, true);
        String txtFolder = fileTxt.getAbsolutePath() + File.separator + "transcript";

        AndroidNetworking.download("http://203.0.113.10/generalgkfgkhjfkfkjgkfjgkgjkeiei/transcripttxt/" + lessonEntry.getVideoId() + ".txt",
                txtFolder, lessonEntry.getVideoId() + ".txt")
                .setTag("downloadTranscript")
                .setPriority(Priority.HIGH)
                .build()
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        setTextTxt(txtFolder);
                    }

                    @Override
                    public void onError(ANError anError) {
                        File file = UtilStorage.getCacheFile(RecommendAllActivity.this, "jalnotia.englishlistening" + File.separator + "transcript", lessonEntry.getVideoId() + ".txt");
                        if (file != null) {
                            file.delete();
                        }

                        pbLoading.setVisibility(View.GONE);
                        lnEmpty.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * The audio download now running, if any; resetScreen and finish cancel it.
     */
    DownloadFile download;

    /**
     * First step of getting audio: downloads a text file whose content is used as the MP3 address.
     * On success it reads that address, starts the MP3 download and deletes the text file. On
     * failure it falls back to a fixed address built from the video id.
     */
    private void downloadMp3UrlTxt() {
        File fileTxt = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening", 2097152L, true);
        if (fileTxt == null) {
            UtilMyToast.showMyMessage(this, getString(R.string.not_enough_space));
            return;
        }
        String txtFolder = fileTxt.getAbsolutePath() + File.separator + "youtube/mp3urltxt";
        AndroidNetworking.download("http://203.0.113.10/generalgkfgkhjfkfkjgkfjgkgjkeiei/youtube/mp3urltxt/" + lessonEntry.getVideoId() + "_url.txt",
                txtFolder, lessonEntry.getVideoId() + "_url.txt")
                .setTag("downloadMp3UrlTxt")
                .setPriority(Priority.HIGH)
                .build()
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        String path = txtFolder + File.separator + lessonEntry.getVideoId() + "_url.txt";
                        String url = readTxtFile(path);
                        downloadMp3(url);

                        //delete url.txt
                        File file = UtilStorage.getCacheFile(RecommendAllActivity.this, "jalnotia.englishlistening" + File.separator + "youtube/mp3urltxt", lessonEntry.getVideoId() + "_url.txt");
                        if (file != null) {
                            file.delete();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        File file = UtilStorage.getCacheFile(RecommendAllActivity.this, "jalnotia.englishlistening" + File.separator + "youtube/mp3urltxt", lessonEntry.getVideoId() + "_url.txt");
                        if (file != null) {
                            file.delete();
                        }

                        //dowloand no url
                        String url = "http://203.0.113.10/dataqhouani/app/englishreading/mp3/" + lessonEntry.getVideoId() + ".mp3";
                        downloadMp3(url);
                    }
                });
    }

    private void downloadMp3(String url) {
        // Download callbacks can arrive after the screen is closing; this stops a new task from
        // starting then.
        if (isFinishing()) return;
        // Reserves the audio file in the "audiore" folder, requiring 3 MiB free (3145728 = 3 ×
        // 1024 × 1024); checkAudioFile and onClick look it up by the same name.
        File file = UtilStorage.createCacheFile(this, 3145728L,
                "jalnotia.englishlistening", "audiore", getAudioFileName(), false);
        if (file == null) {
            UtilMyToast.showMyMessage(this, getString(R.string.not_enough_space));
            return;
        }

        download = new DownloadFile();
        // Runs on the shared thread pool with the two parameters DownloadFile expects: source
        // address first, destination path second.
        download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, file.getAbsolutePath());
    }

    /**
     * Returns false only when no storage card is connected. Otherwise a thread waits 200 ms, looks
     * up the stored audio file and posts its path, or null, to handleGetSound.
     */
    private boolean checkAudioFile() {

        if (!UtilFunction.isSdcardConnected()) {
            UtilMyToast.showMyMessage(this, getString(R.string.not_found_sdcard));
            return false;
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                UtilFunction.sleep(200);
                String fileName = null;

                File file = UtilStorage.getCacheFile(RecommendAllActivity.this, "jalnotia.englishlistening" + File.separator + "audiore", getAudioFileName());
                if (file != null) {
                    fileName = file.getAbsolutePath();
                }

                Message msg = handleGetSound.obtainMessage(0, fileName);
                handleGetSound.sendMessage(msg);
            }
        });
        t.start();
        return true;
    }

    /**
     * A non-empty path means the audio is stored and streaming starts; null leads to
     * askToDownload.
     */
    Handler handleGetSound = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (isFinishing()) {
                return false;
            }

            if (msg == null) {
                return true;
            }
            String fileName = (String) msg.obj;
            if (fileName != null && !fileName.equals("")) {
                startStreamingAudio();
            } else {
                askToDownload();
            }
            return false;
        }
    });

    /**
     * Starts the two-step audio download only when online, otherwise tells the user a connection
     * is needed.
     */
    protected void askToDownload() {
        if (!UtilFunction.isOnline(RecommendAllActivity.this)) {
            UtilMyToast.showMyMessage(RecommendAllActivity.this, getString(R.string.no_internet_connect_download_audio));
            return;
        }

        downloadMp3UrlTxt();
    }

    /**
     * Does nothing until startStreamingAudio has created a streamer; after starting it, applies
     * the stored speed.
     */
    private void play() {
        if (audioStreamer == null) {
            return;
        }

        //start mp3
        audioStreamer.startMediaPlayer();

        if (audioStreamer.getMediaPlayer() != null) {
            //set speed
            float speed = ReferenceControl.getSpeedX(RecommendAllActivity.this);
            audioStreamer.getMediaPlayer().setPlaybackParams(audioStreamer.getMediaPlayer().getPlaybackParams().setSpeed(speed));
        }
    }

    /**
     * Takes [address, destination path], reports percent progress and returns null on success or
     * an error message. The message is shown in onPostExecute; null starts streaming.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {
        /**
         * Kept as floats so the percent is computed without integer division; total keeps counting
         * for the life of the task.
         */
        private float total, fileLength;


        @Override
        protected String doInBackground(String... sUrl) {
            isDownloading = true;

            // Fewer than two parameters ends the task with the download error message before
            // anything is written.
            if (sUrl == null || sUrl.length < 2) {
                return getString(R.string.error_downloading);
            }

            File destFile = new File(sUrl[1]);
            if (!destFile.getParentFile().exists()) {
                destFile.getParentFile().mkdirs();
            }

            // create url
            URL url = null;
            String error = null;
            InputStream input = null;
            try {
                url = new URL(sUrl[0]);
                // connect url
                URLConnection connection = url.openConnection();
                connection.connect();

                // file length
                fileLength = connection.getContentLength();
                input = new BufferedInputStream(url.openStream());
            } catch (Exception e) {
                error = getString(R.string.error_downloading);
            }

            if (input != null) {
                OutputStream output = null;
                try {
                    // with output stream
                    output = new FileOutputStream(sUrl[1]);
                    // create buffer
                    byte data[] = new byte[8192];
                    int count;
                    // Checks for cancellation after each 8192-byte read; a cancel sets the cancel
                    // text as the error and stops writing.
                    while ((count = input.read(data)) != -1) {
                        if (isCancelled()) {
                            error = getString(android.R.string.cancel);
                            break;
                        }
                        // writing to file
                        total += count;
                        if (fileLength > 0) {
                            // Worked example: 1,048,576 of 4,194,304 bytes gives 1,048,576 × 100 /
                            // 4,194,304 = 25 percent.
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
            // On any error or cancel the partly written file is deleted, so the next lookup does
            // not find an incomplete file and play it.
            if (error != null || isCancelled()) {
                File fileDel = new File(sUrl[1]);
                fileDel.delete();
            }
            return error;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs only for tasks that were not cancelled; a null result means the file is
            // complete and streaming starts.
            super.onPostExecute(result);
            isDownloading = false;
            if (result != null) {
                UtilMyToast.showMyMessage(RecommendAllActivity.this, result);
            } else {
                startStreamingAudio();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The download percent is shown as the seek bar's secondary progress.
            RecommendAllActivity.this.sbPlayer.setSecondaryProgress(progress[0]);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the streamer so playback does not continue after the screen is gone.
        if (audioStreamer != null) {
            audioStreamer.interrupt();
            audioStreamer = null;
        }
        super.onDestroy();
    }

    private String getAudioFileName() {
        // The stored audio file name comes from the entry; lookup, creation and deletion of the
        // audio file all use it.
        return lessonEntry.getRecommendAudioName();
    }

    /**
     * Loads one interstitial, once, for the lesson type at the starting position. It is skipped
     * when that type's pack is active, or when the random draw is below 1.
     */
    protected void initInterstitial() {
        if (entries == null || entries.isEmpty()) {
            return;
        }

        if(UtilPurchase.isActivePack(this, entries.get(position).getType())) {
            return;
        }

        //skip ads at random
        if(UtilRandom.random(0, 9) < 1) {
            return;
        }

        // Request an ad
        Bundle extras = new Bundle();

        // Adds the npa extra to the request when the consent manager reports ads cannot be
        // requested.
        if (!GoogleMobileAdsConsentManager.getInstance(this).canRequestAds()) {
            extras.putString("npa", "1");
        }

        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        InterstitialAd.load(this, getString(R.string.admob_id_interstitial), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                RecommendAllActivity.this.interstitial = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                RecommendAllActivity.this.interstitial = null;
            }
        });
    }

    /**
     * Shows the loaded interstitial if there is one. Otherwise, when a random draw equals
     * Def.getNumRandomAds, it opens a promotion screen for an app that is not installed, or the
     * rating screen if the app is not rated yet. Any exception is swallowed.
     */
    public void displayInterstitial() {
        if (entries == null || entries.isEmpty()) {
            return;
        }

        if(UtilPurchase.isActivePack(this, entries.get(position).getType())) {
            return;
        }

        try {
            if (this.interstitial != null) {
                this.interstitial.show(this);
                return;
            }

            int value = UtilRandom.random(0, 9);
            if (value == Def.getNumRandomAds(this)) {
                //no admod
                AppEntry entry = getAppEntryAdmod();
                if (entry != null) {
                    Intent intent = new Intent(this, AdmodJalnotiaAppActivity.class);
                    intent.putExtra("EXTRA_APP_ENTRY", entry);
                    startActivity(intent);
                    return;
                }

                boolean isRated = mivavo.lib.controler.ReferenceControl.isRatedApp(this);
                if (!isRated) {
                    Intent intent = new Intent(this, RatingJalnotiaAppActivity.class);
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * No native ad when the lesson type's pack is active. A transcript shorter than 300 characters
     * clears the ad container; otherwise a native ad is loaded and replaces whatever the container
     * held.
     */
    private void refreshAd() {
        if (entries == null || entries.isEmpty()) {
            return;
        }

        if(UtilPurchase.isActivePack(this, entries.get(position).getType())) {
            return;
        }

        if(TextUtils.isEmpty(lessonEntry.getTranscript()) || lessonEntry.getTranscript().length() < 300) {
            FrameLayout frameLayout = findViewById(R.id.ads_fragment);
            frameLayout.removeAllViews();
            return;
        }

        String adUnitId = getString(R.string.admob_id_native);
        AdLoader.Builder builder = new AdLoader.Builder(this, adUnitId);

        //ads
        builder.forNativeAd(
                nativeAd -> {
                    FrameLayout frameLayout = findViewById(R.id.ads_fragment);
                    NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.card_view_ad_unified, null);
                    populateUnifiedNativeAdView(nativeAd, adView);
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                });

        // Video ads in the native slot start with sound on.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

        builder.withNativeAdOptions(adOptions);
        AdLoader adLoader = builder.build();

        Bundle extras = new Bundle();
        if (!GoogleMobileAdsConsentManager.getInstance(this).canRequestAds()) {
            extras.putString("npa", "1");
        }

        adLoader.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
    }

    /**
     * Fills the inflated ad layout: video ads use the media view, others the first image, or no
     * image when the ad has none. Optional assets that are null are hidden, and setNativeAd comes
     * last, after every view is filled.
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

        // Check if the ad contains a video asset.
        if (vc.hasVideoContent()) {
            adView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);
        } else {
            adView.setImageView(mainImageView);
            mediaView.setVisibility(View.GONE);

            List<NativeAd.Image> images = nativeAd.getImages();
            if (!images.isEmpty()) {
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

        // These assets aren't guaranteed to be in every ad, so check before trying to display them.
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
            ((RatingBar) Objects.requireNonNull(adView.getStarRatingView())).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            Objects.requireNonNull(adView.getAdvertiserView()).setVisibility(View.GONE);
        } else {
            ((TextView) Objects.requireNonNull(adView.getAdvertiserView())).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Registers the populated view with this native ad.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Returns the first listed app that is not installed and whose stored count under its package
     * name is below 1, or null when no app qualifies or the list is empty.
     */
    protected AppEntry getAppEntryAdmod() {
        if (DefJalnotiaApp.appList == null || DefJalnotiaApp.appList.size() == 0) {
            return null;
        }

        for (AppEntry appEntry : DefJalnotiaApp.appList) {
            boolean isInstall = UtilFunction.isAppInstall(this, appEntry.getStrpackage());
            if (!isInstall) {
                int count = mivavo.lib.controler.ReferenceControl.getIntValue(this, appEntry.getStrpackage());
                if (count < 1) {
                    return appEntry;
                }
            }
        }

        return null;
    }
}
