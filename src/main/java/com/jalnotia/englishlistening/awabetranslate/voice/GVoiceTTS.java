/*
 * Plays spoken audio for a word or phrase. It first looks for a pre-recorded mp3 in a local
 * dictionary folder, downloads it from a US or UK server when it is missing and the device is
 * online, and falls back to the Android TextToSpeech engine when that path fails. A caller passes
 * text to the instance speakText, which stops current output, stores the request in current_word,
 * current_locale and rate, and starts a worker thread. That thread either replays a cached
 * prepared player through ExistedVoiceHandler or runs the static speakText pipeline, whose single
 * outcome arrives as a Message on VoiceHandler. Result bundles use the keys "error", "raw", "tts"
 * and "filepath", and an error marked "tts" true makes VoiceHandler call playTTS. Audio focus is
 * requested before each start and abandoned on completion, stop or loss; clear() releases players,
 * deletes the last played file and shuts down the engine.
 */
package com.jalnotia.englishlistening.awabetranslate.voice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.jalnotia.englishlistening.R;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class GVoiceTTS {

    /**
     * Result codes carried in Message.what by every handler in this class: zero means a player or
     * utterance is ready, and each negative value is a kind of failure.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_UNKNOWN_ERROR = -1;
    public static final int RESULT_NETWORK_ERROR = -2;
    public static final int RESULT_LOCALE_ERROR = -3;
    public static final int RESULT_WORD_ERROR = -4;
    public static final int RESULT_WORD_LIMIT_ERROR = -5;
    public static final float ALPHA_FULL = 1.0f;

    /**
     * Texts stored under the "error" key of result bundles, which VoiceHandler shows as a toast
     * and which also decide whether TtsHandler opens a dialog.
     */
    public static final String error_internet = "Internet connection is required";
    public static final String error_unknown = "Unable to read due to unknown error";
    public static final String error_wordLimit = "Out of Word Limit for TTS";

    /**
     * Largest trimmed length the static speakText accepts. Longer text is rejected with code -5
     * before any file or network work; for example, 600 characters with an engine limit of 4000
     * gives -5 with "tts" true, so VoiceHandler speaks it through TTS instead.
     */
    public static final int max_len = 500;

    /**
     * Appended to the normalised word to build both the local file name and the download path, so
     * local and remote names match.
     */
    public static String fileType = ".mp3";

    /**
     * Base addresses for remote recordings; getUrl chooses one by locale and the file name is
     * appended to it.
     */
    private static class UrlAudio {
        static final String DICTIONARY_US = "http://203.0.113.10/data/app/dictionary/en/us/";
        static final String DICTIONARY_UK = "http://203.0.113.10/data/app/dictionary/en/uk/";
    }

    /**
     * DICTIONARY names the storage subfolder requested from the storage helper, and the locale
     * folders sit beneath that directory.
     */
    private static class SdCardFolder {
        static final String DICTIONARY = ".awabedictionary";
        static final String AUDIO_DICTIONARY_US = "en/us";
        static final String AUDIO_DICTIONARY_UK = "en/uk";
    }

    /**
     * Player of the latest playback, whether new or reused from the cache; clear() leaves it out
     * of the cache release loop and releases it on its own.
     */
    private MediaPlayer current_player;
    /**
     * The current request, written before the worker thread starts and read again by handlers and
     * InitListener, so a TTS fallback speaks the same text, locale and rate.
     */
    private String current_word;
    private Locale current_locale;
    private float rate;

    /**
     * All three handlers are created in the constructor without a Looper argument, so they bind to
     * the constructing thread's looper; that thread must have one, normally the main thread.
     */
    private Handler voice_handler, tts_handler, existed_voice_handler;
    /**
     * Copy of the failed lookup's code and bundle, saved by VoiceHandler just before it switches
     * to TTS.
     */
    private int online_result_code;
    Context context;

    private String path;
    private TextToSpeech mTts;
    /**
     * Set true only in InitListener after a successful engine start. While it is false, playTTS
     * creates the engine and leaves the speaking to onInit.
     */
    private boolean tts_prepare;
    private Bundle online_result;

    /**
     * Cache of prepared players keyed by text, locale and rate. Handlers on the main thread add to
     * it, and the worker thread copies it under a lock on the list itself.
     */
    ArrayList<VoiceBean> voiceBeanArrayList;
    boolean isCurrentPlay = false;


    /**
     * Row views switched back to play-visible and loading-gone once playback starts or fails. The
     * references are then dropped so a later result does not touch the same views again.
     */
    View playImage;
    View loadingImage;
    /**
     * Menu item whose action view, the loading indicator, is cleared when a result arrives.
     */
    MenuItem item;

    AudioManager audioManager;
    AudioManager.OnAudioFocusChangeListener afChangeListener;
    boolean isCheck = true;
    String TAG = "GVoiceTTS";

    /**
     * Builds the handlers on the calling thread, along with the focus listener. No TTS engine is
     * created here, so the first playTTS goes through initTTS.
     */
    public GVoiceTTS(Context context) {
        voiceBeanArrayList = new ArrayList<>();
        voice_handler = new VoiceHandler();
        existed_voice_handler = new ExistedVoiceHandler();
        tts_handler = new TtsHandler();
        this.context = context;
        tts_prepare = false;
        rate = 1f;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        afChangeListener = new AudioFocusListener();
    }

    /**
     * Loads an existing cached file into a new MediaPlayer asynchronously. Success is reported
     * later by PreparedListener with the player in msg.obj, and asynchronous failure by
     * ErrorListener. Each synchronous failure (file gone, setDataSource throwing) becomes one
     * failure message: if the trimmed word is longer than the engine limit, the code is -5 with
     * "tts" false; otherwise it is -2 with "tts" true, asking VoiceHandler to fall back to the
     * engine.
     */
    private static void processSound(final String word, float rate, final Handler soundHandler, final String pathFolder, final String fileName) throws IOException {
        try {
            File file = new File(pathFolder, fileName);
            try {
                if (file.exists()) {
                    String filePath = file.getAbsolutePath();
                    final String SPATH = filePath;
                    MediaPlayer mediaPlayer = null;
                    try {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(SPATH);
                        mediaPlayer.setOnErrorListener(new ErrorListener(word, soundHandler));
                        mediaPlayer.setOnPreparedListener(new PreparedListener(SPATH, word, soundHandler));
                        // prepareAsync returns at once, so this method sends nothing on success;
                        // the handler hears of it only through a listener callback.
                        mediaPlayer.prepareAsync();

                    } catch (Exception e) {
                        Bundle bundle = new Bundle();
                        Message message = new Message();

                        // A player created before the failure will never reach a listener, so it
                        // is released here.
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        // Text longer than the engine's maximum input cannot be spoken by TTS
                        // either, so "tts" false makes VoiceHandler show a toast rather than retry
                        // with the engine. The same rule is repeated in each failure branch below.
                        if (word.trim().length() > getOfflineTTSWordLimit()) {

                            bundle.putString("error", error_wordLimit);
                            message.what = RESULT_WORD_LIMIT_ERROR;
                            bundle.putBoolean("tts", false);

                        } else {
                            bundle.putString("error", error_internet);
                            message.what = RESULT_NETWORK_ERROR;
                            bundle.putBoolean("tts", true);

                        }
                        bundle.putString("raw", word);
                        message.setData(bundle);
                        soundHandler.sendMessage(message);


                    }

                } else {
                    // The file vanished between the caller's check and this point, so the request
                    // ends with the same failure message as a read error.
                    Bundle bundle = new Bundle();
                    Message message = new Message();
                    if (word.trim().length() > getOfflineTTSWordLimit()) {

                        bundle.putString("error", error_wordLimit);
                        message.what = RESULT_WORD_LIMIT_ERROR;
                        bundle.putBoolean("tts", false);

                    } else {
                        bundle.putString("error", error_internet);
                        message.what = RESULT_NETWORK_ERROR;
                        bundle.putBoolean("tts", true);
                    }

                    bundle.putString("raw", word);
                    message.setData(bundle);
                    soundHandler.sendMessage(message);
                }

            } catch (Exception ex) {
                // Any other error while opening the file is turned into the same failure message,
                // so the handler always gets exactly one reply.
                Bundle bundle = new Bundle();
                Message message = new Message();
                if (word.trim().length() > getOfflineTTSWordLimit()) {
                    bundle.putString("error", error_wordLimit);
                    message.what = RESULT_WORD_LIMIT_ERROR;
                    bundle.putBoolean("tts", false);
                } else {
                    bundle.putString("error", error_internet);
                    message.what = RESULT_NETWORK_ERROR;
                    bundle.putBoolean("tts", true);
                }
                bundle.putString("raw", word);
                message.setData(bundle);

                soundHandler.sendMessage(message);

            }
        } catch (Exception e) {
            Bundle bundle = new Bundle();
            Message message = new Message();
            if (word.trim().length() > getOfflineTTSWordLimit()) {
                bundle.putString("error", error_wordLimit);
                message.what = RESULT_WORD_LIMIT_ERROR;
                bundle.putBoolean("tts", false);
            } else {
                bundle.putString("error", error_internet);
                message.what = RESULT_NETWORK_ERROR;
                bundle.putBoolean("tts", true);
            }

            bundle.putString("raw", word);
            message.setData(bundle);
            soundHandler.sendMessage(message);

        }


    }

    /**
     * Resolves a word to a local file and plays it, downloading first when needed. For a non-UK
     * locale, "Hello World" becomes "hello_world.mp3" under <storage dir>/en/us. There are four
     * outcomes: a name that resolves outside the folder fails; a missing file downloads and then
     * plays when online; a missing file fails when offline; a present file plays directly. Every
     * outcome reaches soundHandler as one message.
     */
    public static void speakText(Context context, final String word, final Locale locale, final float rate, final Handler soundHandler) {
        if (!word.trim().isEmpty() && word.trim().length()<= max_len) {
            // When getFile yields null, the request ends in the failure branch near the end of
            // this method.
            File sdCardDir = getFile(context);
            final String pathFolder;
            String fileName;
            if (sdCardDir != null) {
                pathFolder = sdCardDir.getAbsolutePath() + File.separator + getFolderLocale(locale);
                // Lower-cases, trims and turns each single space into an underscore, so "A  b"
                // becomes "a__b.mp3"; the same name is used on the server.
                fileName = word.toLowerCase().trim().replace(" ", "_") + fileType;
                // A name that would resolve outside the locale folder, such as one containing
                // "../", is treated as a failure; it is neither read nor downloaded.
                if (!isInsideFolder(pathFolder, fileName)) {
                    Bundle bundle = new Bundle();
                    Message message = new Message();
                    if (word.trim().length() > getOfflineTTSWordLimit()) {

                        bundle.putString("error", error_wordLimit);
                        message.what = RESULT_WORD_LIMIT_ERROR;
                        bundle.putBoolean("tts", false);

                    } else {
                        bundle.putString("error", error_internet);
                        message.what = RESULT_NETWORK_ERROR;
                        bundle.putBoolean("tts", true);

                    }
                    bundle.putString("raw", word);
                    message.setData(bundle);
                    soundHandler.sendMessage(message);
                } else if (!new File(pathFolder, fileName).exists()) {
                    // The remote path mirrors the local one, for example the US base followed by
                    // "hello_world.mp3", and the file is saved straight into the cache folder.
                    if (UtilFunction.isOnline(context)) {
                         AndroidNetworking.download(getUrl(locale) + fileName, pathFolder, fileName)
                                .setTag("downAudio")
                                .setPriority(Priority.MEDIUM)
                                .build()
                                .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {

                                })
                                .startDownload(new DownloadListener() {
                                    // After a download the file follows the same path as a cache
                                    // hit. processSound catches its own exceptions and reports
                                    // them through the handler, so this empty catch only satisfies
                                    // the declared throws.
                                    public void onDownloadComplete() {
                                        try {
                                            processSound(word, rate, soundHandler, pathFolder, fileName);
                                        } catch (IOException e) {

                                        }

                                    }

                                    @Override
                                    public void onError(ANError anError) {
                                        Bundle bundle = new Bundle();
                                        Message message = new Message();

                                        if (word.trim().isEmpty()) {
                                            bundle.putString("error", "Too many words, please shorten the original message");
                                            message.what = -4;
                                            bundle.putBoolean("tts", false);
                                        } else if (word.trim().length() > getOfflineTTSWordLimit()) {
                                            bundle.putString("error", error_wordLimit);
                                            message.what = RESULT_WORD_LIMIT_ERROR;
                                            bundle.putBoolean("tts", false);
                                        } else {
                                            bundle.putString("error", error_internet);
                                            message.what = RESULT_NETWORK_ERROR;
                                            bundle.putBoolean("tts", true);
                                        }
                                        bundle.putString("raw", word);
                                        message.setData(bundle);
                                        soundHandler.sendMessage(message);
                                    }
                                });

                    } else {
                        Bundle bundle = new Bundle();
                        Message message = new Message();
                        if (word.trim().length() > getOfflineTTSWordLimit()) {

                            bundle.putString("error", error_wordLimit);
                            message.what = RESULT_WORD_LIMIT_ERROR;
                            bundle.putBoolean("tts", false);

                        } else {
                            bundle.putString("error", error_internet);
                            message.what = RESULT_NETWORK_ERROR;
                            bundle.putBoolean("tts", true);

                        }
                        bundle.putString("raw", word);
                        message.setData(bundle);
                        soundHandler.sendMessage(message);
                    }
                } else {
                    // Cache hit: the existing file is played with no network access.
                    try {
                        processSound(word, rate, soundHandler, pathFolder, fileName);
                    } catch (IOException e) {
                        Bundle bundle = new Bundle();
                        Message message = new Message();
                        if (word.trim().length() > getOfflineTTSWordLimit()) {

                            bundle.putString("error", error_wordLimit);
                            message.what = RESULT_WORD_LIMIT_ERROR;
                            bundle.putBoolean("tts", false);

                        } else {
                            bundle.putString("error", error_internet);
                            message.what = RESULT_NETWORK_ERROR;
                            bundle.putBoolean("tts", true);

                        }
                        bundle.putString("raw", word);
                        message.setData(bundle);
                        soundHandler.sendMessage(message);
                    }
                }
            } else {
                // Reached when no storage directory was returned; the failure follows the usual
                // word-limit rule.
                Bundle bundle = new Bundle();
                Message message = new Message();
                if (word.trim().length() > getOfflineTTSWordLimit()) {

                    bundle.putString("error", error_wordLimit);
                    message.what = RESULT_WORD_LIMIT_ERROR;
                    bundle.putBoolean("tts", false);

                } else {
                    bundle.putString("error", error_internet);
                    message.what = RESULT_NETWORK_ERROR;
                    bundle.putBoolean("tts", true);

                }
                bundle.putString("raw", word);
                message.setData(bundle);
                soundHandler.sendMessage(message);
            }
        } else {
            // Reached for empty or over-500 text. Empty text gives -4 with "Nothing to read"; text
            // over the engine limit gives -5 with a toast; text of 501 characters up to the engine
            // limit gives -5 with "tts" true, so it is spoken by the engine.
            Bundle bundle = new Bundle();
            Message message = new Message();
            if (word.trim().isEmpty()) {
                bundle.putString("error", "Nothing to read, the text is empty");
                message.what = -4;
                bundle.putBoolean("tts", false);
            } else if (word.trim().length() > getOfflineTTSWordLimit()) {
                bundle.putString("error", error_wordLimit);
                message.what = RESULT_WORD_LIMIT_ERROR;
                bundle.putBoolean("tts", false);
            } else {
                message.what = -5;
                bundle.putString("error", error_wordLimit);
                bundle.putBoolean("tts", true);
            }
            bundle.putString("raw", word);
            message.setData(bundle);
            soundHandler.sendMessage(message);
        }

    }
    /**
     * Uses the platform's per-call character limit for TextToSpeech.speak as the threshold that
     * decides whether a TTS fallback is possible.
     */
    public static int getOfflineTTSWordLimit() {
            return TextToSpeech.getMaxSpeechInputLength();
    }

    /**
     * If a different pair of views is still registered, that pair is reset to the play state
     * before being replaced, so an earlier row's spinner does not stay visible. Both new views
     * must differ from the old ones for the reset to run.
     */
    public void setPlayLoadingImage(View playView, View loadingView) {

        if (loadingImage != null && playImage != null && (playImage != playView) && (loadingImage != loadingView)) {
            playImage.setVisibility(View.VISIBLE);
            loadingImage.setVisibility(View.GONE);
        }
        playImage = playView;
        loadingImage = loadingView;
    }

    public void setPlayLoadingItemView(MenuItem item) {
        this.item = item;
    }

    /**
     * Stops any output, records the request and runs the cache lookup and file work on a new
     * thread. Results come back through the handlers on the thread that built this object, not on
     * the caller's stack.
     */
    public void speakText(String word, Locale locale, float rate) {
        stopPlaying();
        current_word = word;
        current_locale = locale;
        this.rate = rate;
        Thread th = new Thread(new createMPRunnable());
        th.start();
    }

    /**
     * Shuts down any existing engine and creates a new one. tts_prepare is cleared first so
     * playTTS does not use the new engine before onInit reports success.
     */
    public void initTTS() {
        if (context != null) {
            if (mTts != null) {
                mTts.shutdown();
            }
            tts_prepare = false;
            mTts = new TextToSpeech(context, new InitListener());
        }
    }

    public void playTTS() {
        playTTS(current_word, current_locale, rate);
    }

    /**
     * When the engine is ready, this sets the language, requests transient focus and queues the
     * text. It then sends RESULT_OK to tts_handler even if focus was refused, which only resets
     * the views. An unavailable language opens the settings dialog. When the engine is not ready,
     * the fields are set first because InitListener speaks current_word once the engine starts.
     */
    public void playTTS(String word, Locale locale, float rate) {
        stopPlaying();
        current_word = word;
        current_locale = locale;
        this.rate = rate;
        if (tts_prepare) {
            int result = mTts.setLanguage(current_locale);
            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                mTts.setOnUtteranceProgressListener(new UtteranceListener());
                // Transient focus lets other apps resume after this short utterance;
                // UtteranceListener abandons it in onDone.
                int captureResult = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                if (captureResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    // An utterance ID is given so the engine reports progress to the listener,
                    // which needs onDone to release focus.
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
                    if (current_word != null && !current_word.isEmpty()) {
                        // QUEUE_ADD appends to the engine queue; stopPlaying above has already
                        // stopped any utterance still speaking.
                        mTts.speak(current_word, TextToSpeech.QUEUE_ADD, params);
                    }
                }
                if (tts_handler != null) {
                    Bundle bundle = new Bundle();
                    Message message = new Message();
                    message.what = GVoiceTTS.RESULT_OK;
                    message.setData(bundle);
                    tts_handler.sendMessage(message);
                }
            } else {
                if (tts_handler != null) {
                    showConfirm(context);
                }
            }
        } else {

            // The engine starts asynchronously, and InitListener completes the request. Only an
            // exception while creating it is reported here, as RESULT_UNKNOWN_ERROR.
            try {
                if (context != null) {
                    initTTS();
                }
            } catch (Exception ex) {
                if (tts_handler != null) {
                    Bundle bundle = new Bundle();
                    Message message = new Message();
                    message.what = GVoiceTTS.RESULT_UNKNOWN_ERROR;
                    bundle.putString("error", error_unknown);
                    message.setData(bundle);
                    tts_handler.sendMessage(message);
                }
            }
        }
    }

    /**
     * True while either the file player or the TTS engine is producing sound.
     */
    public boolean isPlaying() {
        if (current_player != null && current_player.isPlaying()) {
            return true;
        }
        if (mTts != null && mTts.isSpeaking()) {
            return true;
        }
        return false;
    }

    /**
     * A cached bean that is marked playing and matches the current request is rewound and paused,
     * so replaying it starts from the beginning. Focus is then released, the current player is
     * paused without rewinding, and the engine is stopped. Once a bean is marked playing,
     * current_word and current_locale must be non-null, since equals is called on them.
     */
    public void stopPlaying() {
        for (int i = 0; i < voiceBeanArrayList.size(); i++) {
            if (voiceBeanArrayList.get(i).isCurrentPlay() && current_word.equals(voiceBeanArrayList.get(i).getText()) && current_locale.equals(voiceBeanArrayList.get(i).getLang())
                    && rate == voiceBeanArrayList.get(i).getRate()) {

                voiceBeanArrayList.get(i).getMediaPlayer().seekTo(0);
                voiceBeanArrayList.get(i).getMediaPlayer().pause();
                voiceBeanArrayList.get(i).setCurrentPlay(false);


            }

        }
        try {
            // Abandoning focus is wrapped so a failure here cannot stop the players below from
            // pausing.
            audioManager.abandonAudioFocus(afChangeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (current_player != null && current_player.isPlaying()) {
            current_player.pause();
        }
        if (mTts != null && mTts.isSpeaking()) {
            mTts.stop();
        }
    }

    /**
     * Releases every cached player except current_player, which is stopped and released separately
     * so it is not released twice. The cache is then emptied, the last played file is deleted on a
     * background thread and the engine is shut down.
     */
    public void clear() {
        stopPlaying();
        synchronized (voiceBeanArrayList) {
            for (VoiceBean bean : voiceBeanArrayList) {
                if (bean.getMediaPlayer() != current_player) {
                    bean.getMediaPlayer().release();
                }
            }
            voiceBeanArrayList.clear();
        }
        new DeleteFileThread().start();
        if (current_player != null) {
            current_player.stop();
            current_player.release();
        }
        current_player = null;
        if (mTts != null) {
            mTts.shutdown();
        }
    }

    /**
     * Releases focus when an utterance finishes; start and error events are ignored.
     */
    class UtteranceListener extends UtteranceProgressListener {

        @Override
        public void onStart(String arg0) {
        }

        @Override
        public void onError(String arg0) {
        }

        @Override
        public void onDone(String arg0) {
            audioManager.abandonAudioFocus(afChangeListener);
        }
    }

    /**
     * Runs once the engine has started. On success it marks the engine ready, applies the rate and
     * language, and speaks current_word, doing the work playTTS skipped while the engine was
     * starting. The speech rate is set only here. On failure it opens the system's TTS data
     * installer if one resolves, or otherwise shows the settings dialog.
     */
    class InitListener implements TextToSpeech.OnInitListener {

        @Override
        public void onInit(int status) {

            if (status == TextToSpeech.SUCCESS) {
                if (context != null) {
                    tts_prepare = true;
                    mTts.setSpeechRate(rate);
                    int result = mTts.setLanguage(current_locale);
                    if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                        mTts.setOnUtteranceProgressListener(new InitUtteranceListener());
                        int captureResult = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                        if (captureResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
                            if (current_word != null && !current_word.isEmpty()) {
                                mTts.speak(current_word, TextToSpeech.QUEUE_ADD, params);
                            }
                        }
                        if (tts_handler != null) {
                            Bundle bundle = new Bundle();
                            Message message = new Message();
                            message.what = GVoiceTTS.RESULT_OK;
                            message.setData(bundle);
                            tts_handler.sendMessage(message);
                        }
                    } else {
                        if (tts_handler != null) {
                            showConfirm(context);
                        }
                    }
                }
            } else {

                // The install intent is resolved first, so startActivity is only called when some
                // activity can handle it.
                Intent installIntent = new Intent();
                PackageManager pm = context.getPackageManager();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                ResolveInfo resolveInfo = pm.resolveActivity(installIntent, PackageManager.MATCH_DEFAULT_ONLY);

                if (resolveInfo != null) {
                    // The row views are reset before leaving for the installer, because no
                    // playback will follow.
                    if (playImage != null && loadingImage != null) {
                        playImage.setVisibility(View.VISIBLE);
                        loadingImage.setVisibility(View.GONE);
                        playImage = null;
                        loadingImage = null;
                    }
                    context.startActivity(installIntent);
                } else {
                    if (tts_handler != null) {
                        showConfirm(context);
                    }
                }

            }
        }

        /**
         * Same focus release as UtteranceListener, for the utterance spoken directly from onInit.
         */
        class InitUtteranceListener extends UtteranceProgressListener {
            @Override
            public void onStart(String arg0) {
            }

            @Override
            public void onError(String arg0) {
            }

            @Override
            public void onDone(String arg0) {
                audioManager.abandonAudioFocus(afChangeListener);
            }
        }
    }

    /**
     * Resets the row views and builds a dialog whose positive button opens the system TTS settings
     * in a new task. The dialog is shown only when the context is an Activity that is not
     * finishing; with any other context nothing is displayed.
     */
    public void showConfirm(final Context context) {
        if (playImage != null && loadingImage != null) {
            playImage.setVisibility(View.VISIBLE);
            loadingImage.setVisibility(View.GONE);
            playImage = null;
            loadingImage = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.string_error_tts));
        builder.setPositiveButton(context.getString(R.string.btn_install), (dialogInterface, i) -> {
            context.startActivity((new Intent()).setAction("com.android.settings.TTS_SETTINGS")
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        });
        builder.setNegativeButton(context.getString(android.R.string.cancel), (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });
        AlertDialog dialog = builder.create();

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity != null && !activity.isFinishing()) {
                dialog.show();
            }
        }
    }

    /**
     * Asks the storage helper for a directory named by DICTIONARY, passing 2 * 1024 * 1024 =
     * 2,097,152 bytes and true. A null result ends the request as a failure in speakText.
     */
    private static File getFile(Context context) {
        return UtilStorage.getStorageDirByMinFreeSpace(context, SdCardFolder.DICTIONARY, 2 * 1024 * 1024, true);
    }

    /**
     * Compares canonical paths. With folder /x/en/us, "hello.mp3" resolves to /x/en/us/hello.mp3,
     * which starts with "/x/en/us/", so it returns true; "../uk/a.mp3" resolves to /x/en/uk/a.mp3,
     * so it returns false. The appended separator stops a sibling such as /x/en/us2 from matching,
     * and an IOException counts as outside.
     */
    private static boolean isInsideFolder(String pathFolder, String fileName) {
        try {
            String base = new File(pathFolder).getCanonicalPath();
            String target = new File(pathFolder, fileName).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only a locale equal to Locale.UK selects the UK folder; every other locale, including plain
     * English, uses the US one. getUrl follows the same rule, so the folder and the server always
     * agree.
     */
    private static String getFolderLocale(Locale locale) {
        if (locale.equals(Locale.UK)) {
            return SdCardFolder.AUDIO_DICTIONARY_UK;
        }
        return SdCardFolder.AUDIO_DICTIONARY_US;
    }

    private static String getUrl(Locale locale) {
        if (locale.equals(Locale.UK)) {
            return UrlAudio.DICTIONARY_UK;
        }
        return UrlAudio.DICTIONARY_US;
    }

    /**
     * Carries the file path and text into the asynchronous callback. The prepared player is sent
     * in msg.obj with RESULT_OK and "tts" false, and VoiceHandler caches and starts it.
     */
    static class PreparedListener implements MediaPlayer.OnPreparedListener {
        private final String outputPath;
        private final String text;
        private final Handler handler;

        PreparedListener(String outputPath, String text, Handler handler) {
            this.outputPath = outputPath;
            this.text = text;
            this.handler = handler;
        }

        @Override
        public void onPrepared(MediaPlayer mP) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            message.what = RESULT_OK;
            message.obj = mP;
            bundle.putBoolean("tts", false);
            bundle.putString("filepath", outputPath);
            bundle.putString("raw", text);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    /**
     * Reports an asynchronous player failure, with the player in msg.obj so VoiceHandler can
     * release it. A what code of 100 is reported as RESULT_NETWORK_ERROR and any other as
     * RESULT_UNKNOWN_ERROR; "tts" is true when the text fits the engine limit.
     */
    static class ErrorListener implements MediaPlayer.OnErrorListener {
        private final String text;
        private final Handler handler;

        ErrorListener(String text, Handler handler) {
            this.text = text;
            this.handler = handler;
        }

        @Override
        public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            if (arg1 == 100) {
                bundle.putString("error", error_internet);
                message.what = RESULT_NETWORK_ERROR;
            } else {
                bundle.putString("error", error_unknown);
                message.what = RESULT_UNKNOWN_ERROR;
            }
            if (text.trim().length() > getOfflineTTSWordLimit()) {
                bundle.putBoolean("tts", false);
            } else {
                bundle.putBoolean("tts", true);
            }
            bundle.putString("raw", text);
            message.setData(bundle);
            message.obj = arg0;
            handler.sendMessage(message);
            // Returning true marks the error handled, so MediaPlayer does not go on to call an
            // OnCompletionListener.
            return true;
        }
    }

    /**
     * Receives the one result of the static pipeline. On success it caches and starts the player.
     * On failure it releases the failed player, then either retries with TTS or shows the error.
     */
    class VoiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {

                if (msg.what == RESULT_OK) {

                    synchronized (voiceBeanArrayList) {
                        // The bean is keyed by the raw text, the current locale and the rate, so
                        // createMPRunnable can replay this player later without reloading the
                        // file.
                        voiceBeanArrayList.add(new VoiceBean((MediaPlayer) msg.obj, msg.getData().getString("raw"), current_locale, rate));
                    }
                    current_player = (MediaPlayer) msg.obj;
                    current_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    current_player.setOnCompletionListener(new VoiceCompletionListener());
                    int captureResult = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    if (captureResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        // The bean just added is the last in the list, so its playing flag is set
                        // only when focus was granted and playback actually starts.
                        voiceBeanArrayList.get(voiceBeanArrayList.size() - 1).setCurrentPlay(true);
                        current_player.start();
                    }
                    // The file path is remembered so DeleteFileThread can remove it during
                    // clear().
                    path = msg.getData().getString("filepath");
                    if (playImage != null && loadingImage != null) {
                        playImage.setVisibility(View.VISIBLE);
                        loadingImage.setVisibility(View.GONE);
                        playImage = null;
                        loadingImage = null;
                    }
                } else {
                    // A player that failed is released unless it is the current or a cached one.
                    if (msg.obj instanceof MediaPlayer && msg.obj != current_player) {
                        boolean cached = false;
                        for (VoiceBean bean : voiceBeanArrayList) cached |= bean.getMediaPlayer() == msg.obj;
                        if (!cached) ((MediaPlayer) msg.obj).release();
                    }

                    // "tts" true with an error means the text fits the engine, so the same request
                    // is replayed through playTTS; otherwise the error text is shown as a toast.
                    if (msg.getData().getBoolean("tts")) {
                        if (msg.getData().getString("error") != null) {
                            online_result = msg.getData();
                            online_result_code = msg.what;
                            playTTS(current_word, current_locale, rate);
                        }

                    } else if (msg.getData().getString("error") != null) {
                        Toast.makeText(context, msg.getData().getString("error"), Toast.LENGTH_SHORT).show();
                    }

                }
                // Clears the menu item's action view after success and after failure alike.
                MenuItemCompat.setActionView(item, null);

            } catch (Exception ex) {

            }
        }

        /**
         * Clears the playing flag on the most recently added bean and releases focus when playback
         * ends.
         */
        class VoiceCompletionListener implements android.media.MediaPlayer.OnCompletionListener {
            @Override
            public void onCompletion(MediaPlayer mp) {
                voiceBeanArrayList.get(voiceBeanArrayList.size() - 1).setCurrentPlay(false);
                audioManager.abandonAudioFocus(afChangeListener);
            }
        }

    }

    /**
     * Replays a cached player chosen by the index that createMPRunnable sent, using the same focus
     * and view handling as a new result. The completion listener is bound to that index.
     */
    class ExistedVoiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                int position = msg.getData().getInt("position");
                current_player = voiceBeanArrayList.get(msg.getData().getInt("position")).getMediaPlayer();
                current_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                current_player.setOnCompletionListener(new ExistedCompletionListener(position));
                int captureResult = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                if (captureResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    voiceBeanArrayList.get(msg.getData().getInt("position")).setCurrentPlay(true);
                    current_player.start();
                }
                path = msg.getData().getString("filepath");
                if (playImage != null && loadingImage != null) {
                    playImage.setVisibility(View.VISIBLE);
                    loadingImage.setVisibility(View.GONE);
                    playImage = null;
                    loadingImage = null;
                }
            } catch (Exception e) {

            }
            // Kept in its own try so the menu item is reset even when the replay above threw.
            try {
                MenuItemCompat.setActionView(item, null);
            } catch (Exception ex) {
            }
        }

        class ExistedCompletionListener implements MediaPlayer.OnCompletionListener {

            final int position;

            ExistedCompletionListener(int position) {
                this.position = position;
            }

            /**
             * Clears the flag of the bean at the stored index, so a later stopPlaying does not
             * rewind a player that has already finished.
             */
            @Override
            public void onCompletion(MediaPlayer mp) {
                voiceBeanArrayList.get(position).setCurrentPlay(false);
                audioManager.abandonAudioFocus(afChangeListener);
            }
        }
    }

    /**
     * Any non-OK message that carries an error opens a dialog: a locale error shows its own text,
     * and any other shows a fixed message. playTTS sends only RESULT_OK or RESULT_UNKNOWN_ERROR
     * here, so only the fixed text is reached. The row views are reset in every case.
     */
    class TtsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what != RESULT_OK && msg.getData().getString("error") != null) {

                    if (msg.what == RESULT_LOCALE_ERROR) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setMessage(msg.getData()
                                .getString("error"));
                        builder.setNegativeButton("OK", new DialogOkListener());
                        builder.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("use offline speech engine");
                        builder.setNegativeButton("OK", new DialogOkListener());
                        builder.show();
                    }
                }
                if (playImage != null && loadingImage != null) {
                    playImage.setVisibility(View.VISIBLE);
                    loadingImage.setVisibility(View.GONE);
                    playImage = null;
                    loadingImage = null;
                }

            } catch (Exception ex) {
            }
        }

        /**
         * Empty handler: an AlertDialog button closes the dialog on its own, so nothing else is
         * needed.
         */
        class DialogOkListener implements DialogInterface.OnClickListener {

            DialogOkListener() {
            }

            public void onClick(DialogInterface paramDialogInterface,
                                int paramInt) {
            }
        }
    }

    /**
     * Stops playback on every loss of focus, including the duck-able kind, rather than lowering
     * the volume. A permanent loss also abandons the request; focus gains are ignored.
     */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                stopPlaying();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                stopPlaying();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                stopPlaying();
                audioManager.abandonAudioFocus(afChangeListener);
            }
        }
    }

    /**
     * Copies the request fields, and the cache under its lock, so the loop runs without holding
     * the lock while the main thread may add beans. The first bean matching exact text, locale and
     * rate (float ==) sends its index to ExistedVoiceHandler. For example, "hello" cached at 1.0
     * does not match a request for "hello" at 0.8, so that request loads the file again. With no
     * match, the static pipeline runs and reports to voice_handler.
     */
    private class createMPRunnable implements Runnable {
        @Override
        public void run() {
            final String word = current_word;
            final Locale locale = current_locale;
            final float r = rate;
            ArrayList<VoiceBean> beans;
            synchronized (voiceBeanArrayList) {
                beans = new ArrayList<>(voiceBeanArrayList);
            }
            for (int i = 0; i < beans.size(); i++) {

                if (word.equals(beans.get(i).getText()) && locale.equals(beans.get(i).getLang())
                        && r == beans.get(i).getRate()) {
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", i);
                    message.setData(bundle);
                    existed_voice_handler.sendMessage(message);
                    return;
                }
            }
            speakText(context, word, locale, r, voice_handler);
        }
    }

    /**
     * Deletes the file recorded by the last successful new playback. When no path was ever
     * recorded, path is null, and the resulting exception is caught, so nothing is deleted.
     */
    class DeleteFileThread extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                if (!path.isEmpty()) {
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } catch (Exception ex) {

            }
        }
    }

}
