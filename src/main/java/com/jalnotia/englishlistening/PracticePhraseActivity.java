/*
 * Runs a pronunciation drill over a list of phrase entries passed in the launching intent. One
 * fragment at a time shows the entry at indexCurrent, and the hand buttons step through the list
 * with wraparound. Tapping the speaker starts either the in-app recognizer after a 500 ms lift
 * animation or, once a recognizer failure has been recorded, the system speech activity. Both
 * paths turn a similarity score into one to five stars, save the entry through BookMarkDB and
 * update the fragment. Playback requests from the fragment use a stored mp3, download it when it
 * is missing, and otherwise fall back to text-to-speech; finishing the screen may show an
 * interstitial or a promotion screen.
 */
package com.jalnotia.englishlistening;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.jalnotia.englishlistening.awabeapp.AdmodJalnotiaAppActivity;
import com.jalnotia.englishlistening.awabeapp.AppEntry;
import com.jalnotia.englishlistening.awabeapp.DefJalnotiaApp;
import com.jalnotia.englishlistening.awabeapp.RatingJalnotiaAppActivity;
import com.jalnotia.englishlistening.common.AdsUtil;
import com.jalnotia.englishlistening.common.Def;
import com.jalnotia.englishlistening.common.GoogleMobileAdsConsentManager;
import com.jalnotia.englishlistening.common.UtilPurchase;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.jalnotia.englishlistening.fragment.PracticePhraseFragment;
import com.jalnotia.englishlistening.interfaceobject.OnClickPhrase;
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
import mivavo.lib.common.UtilRandom;
import mivavo.lib.common.UtilStorage;
import mivavo.lib.common.UtilToast;
import mivavo.lib.controler.ReferenceControl;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PracticePhraseActivity extends AppCompatActivity implements OnClickPhrase {
    /**
     * Request code that startSpeakerGoogle sends and onActivityResult matches to pick out
     * recognizer results.
     */
    private final int SPEECH_RECOGNITION_CODE = 1111;

    /**
     * Phrase list from the intent; indexCurrent points into it, and every playback, scoring and
     * TTS method reads the entry at that index at the moment it runs.
     */
    ArrayList<GeneralEntry> data = new ArrayList<>();
    int indexCurrent = 0;
    Speaker speaker;
    /**
     * Last level sent to the speaker animation. onSpeeching moves it in fixed steps toward the raw
     * level instead of jumping to it, and onStartOfSpeech resets it to this starting value.
     */
    double levelsoundBefore = -2.5;
    PracticePhraseFragment curentFragment;
    MediaPlayer mp;

    /**
     * Automatic retries made by onErrorOfSpeech since the user last started or stopped a session;
     * every start and stop resets it to zero.
     */
    int countSpeech = 0;
    NoPopupVoiceRecognizer voice;
    /**
     * Set by the first level callback and not cleared anywhere here, so the 5-second no-level
     * check in onStartOfSpeech can only trigger until some speech level has been reported once.
     */
    boolean isSuccessVoice = false;
    InterstitialAd interstitial;
    /**
     * TimerTask code runs on a background thread. Posting through this Handler, which is created
     * with the activity on the main thread, makes startVoice and its UI work run on the main
     * thread.
     */
    final Handler handlerStartVoice = new Handler(message -> {
        countSpeech = 0;
        startVoice();
        return false;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the hardware volume keys control the media stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_practice_phrase);
        // Unchecked cast: the caller must put a serializable ArrayList of GeneralEntry under this
        // key. The start position is not range-checked, so it must be a valid index into that
        // list.
        data = (ArrayList<GeneralEntry>) getIntent().getSerializableExtra("EXTRA_PHRASE_LIST_DATA");
        indexCurrent = getIntent().getIntExtra("EXTRA_POSITION_ENTRY", 0);
        // With no phrase list, the screen stays without listeners, speaker, ads or TTS. Every
        // later method but displayInterstitial assumes a non-empty list.
        if (data == null || data.isEmpty()) {
            return;
        }
        // The first fragment gets the fade transition through the one-argument changeFragment;
        // later swaps use the directional slide.
        curentFragment = PracticePhraseFragment.newInstance(data.get(indexCurrent), indexCurrent);
        changeFragment(curentFragment);
        speaker = new Speaker(this, findViewById(R.id.fr_speaker));
        speaker.setColorDefault(Color.parseColor("#F44336"));
        speaker.show();

        // While a recognition session is running, the first tap on close only cancels it and
        // lowers the speaker. A tap when idle calls the overridden finish, which may show an ad.
        findViewById(R.id.img_close).setOnClickListener(view -> {
            if (speaker != null && speaker.isVoicing() && voice != null) {
                speaker.stop();
                speaker.moveDown(600);
                voice.stop();
                countSpeech = 0;
                return;
            }
            finish();
        });
        findViewById(R.id.img_hand_right).setOnClickListener(view -> {
            nextQuestion();
        });
        findViewById(R.id.img_hand_left).setOnClickListener(view -> {
            previousQuestion();
        });
        // Checks run in order: microphone permission, then connectivity, then a recorded
        // recognizer failure that switches to the system activity, then a tap during a session,
        // which cancels it. Permission is only requested here, so the user has to tap again after
        // granting it.
        findViewById(R.id.fr_speaker).setOnClickListener(v->{
            if (ActivityCompat.checkSelfPermission(PracticePhraseActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(PracticePhraseActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 10);
            } else {
                if (!UtilFunction.isOnline(PracticePhraseActivity.this)) {
                    UtilToast.showMessage(R.string.no_internet_connect, PracticePhraseActivity.this);
                    return;
                }
                if(ReferenceControl.isSpeakerError(PracticePhraseActivity.this)){
                    startSpeakerGoogle();
                    return;
                }
                if (speaker.isVoicing() && voice != null) {
                    speaker.stop();
                    speaker.moveDown(600);
                    voice.stop();
                    countSpeech = 0;
                    return;
                }
                // The 500 ms delay matches the lift animation, so listening begins after the
                // speaker has moved up. Each tap creates a new Timer for this one task.
                speaker.moveUp(500);
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handlerStartVoice.sendEmptyMessage(0);
                    }
                }, 500);
            }
        });
        initAds();
        initializeTTS();
    }

    /**
     * Registers this activity as the fragment's click listener before committing, so the
     * fragment's playback taps reach playSoundPhrase.
     */
    protected void changeFragment(PracticePhraseFragment frag) {
        frag.setOnClickPhrase(this);
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.main_fragment, frag, "fragment")
                .setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
                .commit();
    }

    /**
     * Directional swap: going forward slides the new fragment in from the right, going back slides
     * it in from the left. The animations are set before replace so that they apply to it.
     */
    private void changeFragment(PracticePhraseFragment fragment, boolean isNextDir) {
        fragment.setOnClickPhrase(this);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (isNextDir) {
            transaction.setCustomAnimations(
                    R.animator.slide_fragment_horizontal_right_in,
                    R.animator.slide_fragment_horizontal_left_out
            );
        } else {
            transaction.setCustomAnimations(
                    R.animator.slide_fragment_horizontal_left_in,
                    R.animator.slide_fragment_horizontal_right_out
            );
        }
        transaction.replace(R.id.main_fragment, fragment, "fragment");
        transaction.commit();
    }

    /**
     * Does nothing during a recognition session, so the entry being scored cannot change under the
     * recognizer. Wraps at the end: with 3 entries, index 2 goes to 0.
     */
    private void nextQuestion() {
        if (speaker.isVoicing()) {
            return;
        }
        indexCurrent++;
        if (indexCurrent >= data.size()) {
            indexCurrent = 0;
        }
        curentFragment = PracticePhraseFragment.newInstance(data.get(indexCurrent), indexCurrent);
        changeFragment(curentFragment, true);
    }

    /**
     * Wraps at the start: with 3 entries, index 0 goes to 2.
     */
    private void previousQuestion() {
        if (speaker.isVoicing()) {
            return;
        }
        indexCurrent--;
        if (indexCurrent < 0) {
            indexCurrent = data.size() - 1;
        }
        curentFragment = PracticePhraseFragment.newInstance(data.get(indexCurrent), indexCurrent);
        changeFragment(curentFragment, false);
    }

    /**
     * The recognizer and its listener are created once and reused. The callbacks read indexCurrent
     * when they fire, so results always apply to the entry shown at that time. Each call starts a
     * new listen, with the cleaned title as the expected phrase.
     */
    public void startVoice() {
        if (voice == null) {
            voice = new NoPopupVoiceRecognizer(this, new VoiceRecognitionListener() {
                @Override
                public void onStartOfSpeech() {
                    speaker.setVoicing(true);
                    levelsoundBefore = -2.5d;
                    speaker.update(levelsoundBefore);
                    // Watchdog: if no level has arrived 5000 ms after speech starts, the session
                    // is stopped and a speaker error is saved. From then on, speaker taps in
                    // onCreate use startSpeakerGoogle instead of this recognizer.
                    if (!isSuccessVoice) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            if (!isSuccessVoice) {
                                Toast.makeText(PracticePhraseActivity.this, "ERROR. TRY AGAIN", Toast.LENGTH_SHORT).show();
                                speaker.stop();
                                speaker.moveDown(600);
                                voice.stop();
                                ReferenceControl.setSpeakerError(PracticePhraseActivity.this,true);
                            }
                        }, 5000);
                    }
                }

                @Override
                public void onReadyForSpeech() {
                    Toast toast = Toast.makeText(PracticePhraseActivity.this, getString(R.string.message_speak_now) + ": " + data.get(indexCurrent).getTitle(), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                // Smooths the meter by stepping +0.9 when the raw level is higher and -0.4
                // otherwise. Example: from -2.5, a raw 3.0 gives -1.6, and a following raw -5.0
                // gives -2.0.
                @Override
                public void onSpeeching(double levelSpeech) {
                    isSuccessVoice = true;
                    double newLevel;
                    if (levelSpeech > levelsoundBefore) {
                        newLevel = levelsoundBefore + 0.9d;
                    } else {
                        newLevel = levelsoundBefore - 0.4d;
                    }
                    speaker.update(newLevel);
                    levelsoundBefore = newLevel;
                }

                @Override
                public void onResultOfSpeech(double resultScore, String result) {
                    String textSearch = data.get(indexCurrent).getTitle().toLowerCase(Locale.getDefault()).trim().replace("?", "").replace("'", "").trim().replace(".", "").trim().trim().replace(",", "").trim().trim().replace("!", "").trim();
                    // Thresholds are strict. A score of 0.95 gives 5 stars, exactly 0.9 gives 4,
                    // and anything at or below 0.6, including negative scores, gives 1.
                    int countStar = 1;
                    if (resultScore > 0.9) {
                        countStar = 5;
                    } else if (resultScore > 0.8) {
                        countStar = 4;
                    } else if (resultScore > 0.7) {
                        countStar = 3;
                    } else if (resultScore > 0.6) {
                        countStar = 2;
                    }
                    // The star is set on the in-memory entry, and then the whole entry is written
                    // through BookMarkDB, so every scored phrase is also bookmarked.
                    data.get(indexCurrent).setStar(countStar);
                    BookMarkDB bkd = new BookMarkDB(PracticePhraseActivity.this);
                    bkd.addBookmarkEntry(data.get(indexCurrent));
                    Toast.makeText(PracticePhraseActivity.this, countStar + " star", Toast.LENGTH_SHORT).show();
                    curentFragment.updateStar(countStar);

                    // Ends the session so that navigation and the close button work normally
                    // again, and resets the retry counter for the next tap.
                    speaker.stop();
                    speaker.moveDown(600);
                    voice.stop();
                    countSpeech = 0;
                }

                @Override
                public void onErrorOfSpeech(String errorMessage) {
                    // The counter starts at 0 and is checked before it is incremented, so errors
                    // seen at counts 0 to 3 each trigger a new listen, and the fifth error in a
                    // row ends the session. The message is shown only if the session is still
                    // marked as voicing.
                    if (countSpeech > 3) {
                        if (speaker.isVoicing()) {
                            Toast.makeText(PracticePhraseActivity.this, errorMessage + ". TRY AGAIN", Toast.LENGTH_SHORT).show();
                            speaker.stop();
                            speaker.moveDown(600);
                            voice.stop();
                        }
                        return;
                    }
                    voice.listen(getNameSpeech());
                    countSpeech++;
                }
            });
        }
        voice.listen(getNameSpeech());
    }

    /**
     * Expected phrase for the recognizer and for similarity: the title with ? ' . , and ! removed
     * and then trimmed, with case kept. Example: "Don't go, please!" becomes "Dont go please".
     */
    private String getNameSpeech() {
        return data.get(indexCurrent).getTitle().trim().replace("?", "").replace("'", "").trim().replace(".", "").trim().trim().replace(",", "").trim().trim().replace("!", "").trim();
    }

    /**
     * Uses the system recognizer activity as a fallback: en-US, up to 3 candidates, and 20000 ms
     * passed in the silence-length extra. If no activity can handle the intent,
     * UtilFunction.showEnableGoogle is called instead.
     */
    private void startSpeakerGoogle() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now:\n" + data.get(indexCurrent).getTitle().trim());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en-US");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 20000);
        try {
            startActivityForResult(intent, SPEECH_RECOGNITION_CODE);
        } catch (ActivityNotFoundException a) {
            UtilFunction.showEnableGoogle(this);
        }
    }

    /**
     * The parameter named data hides the field, so the phrase list is reached as this.data here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SPEECH_RECOGNITION_CODE:
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Keeps the best similarity among the candidates. If the list is empty, max
                    // stays at -1 and the entry gets 1 star; the star mapping is the same as in
                    // onResultOfSpeech.
                    double max = -1;
                    String matchString = getNameSpeech();
                    for (String resultItem : result) {

                        double sc = BaseVoiceRecognizer.similarity(matchString, resultItem);
                        if (sc > max) {
                            max = sc;
                        }
                    }
                    int countStar = 1;
                    if (max > 0.9) {
                        countStar = 5;
                    } else if (max > 0.8) {
                        countStar = 4;
                    } else if (max > 0.7) {
                        countStar = 3;
                    } else if (max > 0.6) {
                        countStar = 2;
                    }
                    this.data.get(indexCurrent).setStar(countStar);
                    BookMarkDB bkd = new BookMarkDB(this);
                    bkd.addBookmarkEntry(this.data.get(indexCurrent));
                    Toast.makeText(this, countStar + " star", Toast.LENGTH_SHORT).show();
                    curentFragment.updateStar(countStar);
                }
                break;
        }
    }

    @Override
    public void playSoundPhrase(int position) {
        // Chooses the source by entry type: 5, 6 and 15 use word audio, 20 uses phrase audio from
        // its own storage folder, and all other types use audio named by id. The type is read at
        // position, while the playback methods all play the entry at indexCurrent.
        if (data.get(position).getType() == 5 || data.get(position).getType() == 6 || data.get(position).getType() == 15) {
            playSoundWord();
        } else if (data.get(position).getType() == 20) {
            this.playSoundSd();
        } else {
            this.speakAudio();
        }
    }

    /**
     * Returns true once playback has started, or when an offline miss was handed to US TTS.
     * Returns false when no storage directory is found, when a download has just been started, or
     * on error. After a download completes it calls itself again, and this time it finds the file.
     */
    protected boolean playSoundWord() {
        if (mp != null) {
            mp.reset();
        } else {
            mp = new MediaPlayer();
        }
        try {
            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
                mp = new MediaPlayer();
            }

            File rootData = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening", 2097152L, true);
            if (rootData == null) {
                return false;
            }
            // Builds a file name from the title. Spaces are replaced before the " - " pattern is
            // tried, so "a - b" becomes "a___b".
            String name = data.get(indexCurrent).getTitle().toLowerCase().trim();
            name = name.replaceAll(" / ", "_").replaceAll("/", "_").replaceAll(" ", "_").replaceAll(" - ", "_").replaceAll("-", "_");
            name = name.replaceAll("'", "").replaceAll("\\.", "").replaceAll("\\?", "").replaceAll(",", "").replaceAll("!", "");

            String fullDir;
            String afileName;
            // Type 5 reads its file name from the entry and stores it under audiow. All other
            // types use the name built from the title, under lessontoday/mp3.
            if (data.get(indexCurrent).getType() == 5) {
                fullDir = rootData.getAbsolutePath() + File.separator + "audiow";
                afileName = data.get(indexCurrent).getWordAudioName();
            } else {
                fullDir = rootData.getAbsolutePath() + File.separator + "lessontoday" + File.separator + "mp3";
                afileName = name.toLowerCase() + ".mp3";
            }
            File pathFileSave = new File(fullDir, afileName);
            if (!pathFileSave.exists()) {

                if (!UtilFunction.isOnline(this)) {
                    speakTTSUS();
                    return true;
                }

                AndroidNetworking.download("http://203.0.113.10/data/app/dictionary/en/us/" + afileName, fullDir, afileName).setTag("downloadWordAudio").setPriority(Priority.HIGH).build().startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        playSoundWord();
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A failed download may leave a partial file behind. Deleting it keeps the
                        // exists check above from later trying to play a broken file, and US TTS
                        // speaks the title instead.
                        File f1 = new File(fullDir, afileName);
                        if (f1.exists()) {
                            f1.delete();
                        }
                        speakTTSUS();
                    }
                });

                return false;
            }

            // MediaPlayer needs the descriptor only while setDataSource runs, so the stream is
            // closed before prepare.
            FileInputStream in1 = new FileInputStream(pathFileSave);
            mp.setDataSource(in1.getFD());
            in1.close();
            mp.prepare();
            mp.setVolume(1.0f, 1.0f);
            mp.setLooping(false);
            mp.start();

            return true;
        } catch (Exception e) {
            // Releases the failed player and clears the field, so the next call starts with a new
            // MediaPlayer rather than resetting a released one.
            if (mp != null) mp.release();
            mp = null;
        }

        return false;
    }

    /**
     * Plays the id-named mp3 from a folder chosen by Def for the entry's type. When the file is
     * missing and the device is offline, playSoundSdUK is still called; its file open then fails
     * and it falls back to UK TTS. A failed download only removes the partial file and plays
     * nothing.
     */
    public void speakAudio() {
        File rootData = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening", 2097152L, true);
        if (rootData == null) {
            return;
        }
        String rootDataFolder = rootData.getAbsolutePath() + File.separator + Def.getSdcardAudioFolder(data.get(indexCurrent).getType());
        String fileName = data.get(indexCurrent).getId() + ".mp3";
        File rootDataF = new File(rootDataFolder, fileName);
        if (!rootDataF.exists()) {
            if (!UtilFunction.isOnline(this)) {
                playSoundSdUK();
                return;
            }
            AndroidNetworking.download(data.get(indexCurrent).getUrlAudio(), rootDataFolder, fileName).setTag("downloadWordAudio").setPriority(Priority.HIGH).build().startDownload(new DownloadListener() {
                @Override
                public void onDownloadComplete() {
                    playSoundSdUK();
                }

                @Override
                public void onError(ANError anError) {
                    File f1 = new File(rootDataFolder, fileName);
                    if (f1.exists()) {
                        f1.delete();
                    }
                }
            });
        } else {
            playSoundSdUK();
        }
    }

    /**
     * Opens the file without checking that it exists. Any exception, including a missing file,
     * releases the player and has UK TTS speak the title, and speakAudio relies on this fallback.
     */
    protected void playSoundSdUK() {
        if (mp != null) {
            mp.reset();
        } else {
            mp = new MediaPlayer();
        }
        try {
            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
                mp = new MediaPlayer();
            }
            File rootData = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening", 2097152L, true);
            if (rootData == null) {
                return;
            }
            String rootDataFolder = rootData.getAbsolutePath() + File.separator + Def.getSdcardAudioFolder(data.get(indexCurrent).getType());
            String rootDataFileName = data.get(indexCurrent).getId() + ".mp3";
            File file = new File(rootDataFolder, rootDataFileName);
            FileInputStream in1 = new FileInputStream(file);
            mp.setDataSource(in1.getFD());
            in1.close();
            mp.prepare();
            mp.setVolume(1.0f, 1.0f);
            mp.setLooping(false);
            mp.start();
        } catch (Exception e) {
            if (mp != null) mp.release();
            mp = null;
            this.speakTTSUK();
        }
    }

    /**
     * Phrase audio is stored under a separate phrase subfolder and named by getAudioFileName.
     * Unlike the other paths, a missing file while offline plays nothing and does not fall back to
     * TTS.
     */
    public void playSoundSd() {
        File rootData = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening" + File.separator + "phrase", 2097152L, true);
        if (rootData != null) {
            String rootDataFolder = rootData.getAbsolutePath() + File.separator + "lessontoday" + File.separator + "mp3";
            File rootDataF = new File(rootDataFolder, getAudioFileName());
            if (!rootDataF.exists()) {
                if (!UtilFunction.isOnline(this)) {
                    return;
                }
                AndroidNetworking.download("http://203.0.113.10/data/app/dictionary/en/us/" + getAudioFileName(), rootDataFolder, getAudioFileName()).setTag("downloadAudio").setPriority(Priority.HIGH).build().startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        playSound();
                    }

                    @Override
                    public void onError(ANError anError) {
                        File file = new File(rootDataFolder, getAudioFileName());
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                });
            } else {
                playSound();
            }
        }
    }

    /**
     * Plays the file that playSoundSd checked or downloaded, looking up the same storage directory
     * and building the same file name again.
     */
    private void playSound() {
        File rootData = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening" + File.separator + "phrase", 2097152L, true);
        if (mp != null) {
            mp.reset();
        } else {
            mp = new MediaPlayer();
        }
        try {
            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
            }
            String rootDataFolder = rootData.getAbsolutePath() + File.separator + "lessontoday" + File.separator + "mp3";
            File folder = new File(rootDataFolder, getAudioFileName());
            FileInputStream in1 = new FileInputStream(folder);
            mp.setDataSource(in1.getFD());
            in1.close();
            mp.prepare();
            mp.setVolume(1.0f, 1.0f);
            mp.setLooping(false);
            mp.start();
        } catch (Exception e) {
            if (mp != null) mp.release();
            mp = null;
        }
    }

    /**
     * Lowercases the title, drops apostrophes, and turns spaces, hyphens and the characters \ / :
     * * ? " < > | into underscores. Example: "What's up?" becomes "whats_up_.mp3".
     */
    private String getAudioFileName() {
        return data.get(indexCurrent).getTitle().toLowerCase().trim().replaceAll(" ", "_").replaceAll("'", "").replaceAll("-", "_").replaceAll("\\\\", "_").replaceAll("/", "_").replaceAll(":", "_").replaceAll("\\*", "_").replaceAll("\\?", "_").replaceAll("\"", "_").replaceAll("<", "_").replaceAll(">", "_").replaceAll("\\|","_").toLowerCase() + ".mp3";
    }

    /**
     * isTTSInitialized is set later, by the engine's onInit callback; until it is true, both speak
     * methods do nothing.
     */
    private boolean isTTSInitialized = false;
    private TextToSpeech tts = null;

    /**
     * Switches to the UK locale only when isLanguageAvailable returns a non-negative code;
     * otherwise the engine keeps its current language. The rate of 0.6 slows the speech, and
     * QUEUE_FLUSH drops anything still queued.
     */
    public void speakTTSUK() {
        if (isTTSInitialized) {
            if (tts == null) return;
            try {
                final int uk = tts.isLanguageAvailable(Locale.UK);
                if (uk >= 0) {
                    tts.setLanguage(Locale.UK);
                }
                tts.setSpeechRate(0.6f);
                tts.speak(data.get(indexCurrent).getTitle().trim(), TextToSpeech.QUEUE_FLUSH, null);
            } catch (Exception e) {
                Log.e("TTS", "speakUSLocale: " + e.toString());
            }
        }
    }

    /**
     * US variant of speakTTSUK, used when word audio cannot be played.
     */
    public void speakTTSUS() {
        if (isTTSInitialized) {
            if (tts == null) return;
            try {
                final int us = tts.isLanguageAvailable(Locale.US);
                if (us >= 0) tts.setLanguage(Locale.US);
                tts.setSpeechRate(0.6f);
                tts.speak(data.get(indexCurrent).getTitle().trim(), TextToSpeech.QUEUE_FLUSH, null);
            } catch (Exception e) {
                Log.e("TTS", "speakUSLocale: " + e.toString());
            }
        }
    }

    /**
     * Called once from onCreate. Binding to the engine is asynchronous, so the result arrives
     * later through onInit.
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
        } catch (Exception e) {
            Log.e("TTS", "initializeTTS : " + e.toString());
        }
    }

    /**
     * Clearing tts after shutdown makes later speak calls return early.
     */
    public void shutdownTTS() {
        if (tts != null) {
            try {
                tts.shutdown();
            } catch (Exception e) {
            }
            tts = null;
        }
    }

    /**
     * Releases the TTS engine and any player before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        shutdownTTS();
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }

    /**
     * Both super.onBackPressed and the explicit call go through the overridden finish, so leaving
     * with back can also show an ad.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Skips ad logic when offline; otherwise it tries to show an interstitial or a promotion
     * screen before finishing.
     */
    @Override
    public void finish() {
        if (!UtilFunction.isOnline(this)) {
            super.finish();
            return;
        }
        displayInterstitial();
        super.finish();
    }

    protected void initAds() {
        // No ads when the pack for the current entry's type is active. Otherwise, a random draw
        // below Def.getNumRandomAds skips loading for this visit.
        if (UtilPurchase.isActivePack(this, this.data.get(indexCurrent).getType())) {
            return;
        }
        if (UtilRandom.random(0, 9) < Def.getNumRandomAds(this)) {
            return;
        }
        AdsUtil.addAdMod(this);
        Bundle extras = new Bundle();
        // When consent does not allow ad requests, the AdMob extras ask for non-personalized ads
        // with npa set to 1.
        if (!GoogleMobileAdsConsentManager.getInstance(this).canRequestAds()) {
            extras.putString("npa", "1");
        }
        AdRequest request = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        // Loading is asynchronous: interstitial stays null until onAdLoaded runs, so finishing
        // before then shows no interstitial.
        InterstitialAd.load(this, getString(R.string.admob_id_interstitial), request, new InterstitialAdLoadCallback() {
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
        // Repeats the empty-list guard because onCreate returns early on an empty list and finish
        // can still be called.
        if (data == null || data.isEmpty() || UtilPurchase.isActivePack(this, this.data.get(indexCurrent).getType())) {
            return;
        }
        try {
            if (interstitial != null) {
                interstitial.show(this);
            } else {
                // Without a loaded ad, a draw equal to the configured number opens a promotion for
                // an app that is not installed, unless pro is active. If that does not happen, it
                // opens the rating screen when the app has not been rated. Exceptions are
                // swallowed so that finish always goes on.
                int rdAdvsMaped = UtilRandom.random(0, 9);
                if (rdAdvsMaped == Def.getNumRandomAds(this)) {
                    AppEntry appEntry = getAppEntryAdmod();
                    if (appEntry != null && !UtilPurchase.isProActive(this)) {
                        Intent intent = new Intent(this, AdmodJalnotiaAppActivity.class);
                        intent.putExtra("EXTRA_APP_ENTRY", appEntry);
                        startActivity(intent);
                    } else if (!ReferenceControl.isRatedApp(this)) {
                        Intent intent = new Intent(this, RatingJalnotiaAppActivity.class);
                        startActivity(intent);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first listed app that is not installed and whose stored integer under its
     * package name is below 1. Returns null for a null or empty list, or when no app qualifies.
     */
    protected AppEntry getAppEntryAdmod() {
        if (DefJalnotiaApp.appList == null || DefJalnotiaApp.appList.isEmpty()) {
            return null;
        }
        for (AppEntry entry : DefJalnotiaApp.appList) {
            if (UtilFunction.isAppInstall(this, entry.getStrpackage())) {
                continue;
            }
            if (ReferenceControl.getIntValue(this, entry.getStrpackage()) < 1) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Favorite taps from the fragment do nothing on this screen.
     */
    @Override
    public void onClickFavorite(int posofPhrase) {
    }
}
