/*
 * Shows the saved favourite examples in a list and plays each entry's audio, either one entry on
 * tap or in a looping play-all sequence. Entries are loaded from the bookmark database on a
 * background thread. The main-thread handler then builds or refreshes the adapter and, when a
 * start position was passed in, scrolls to that entry and plays it. Playback builds a local mp3
 * path from the entry's type, downloads the file when it is absent and the device is online, and
 * otherwise falls back to US-English text-to-speech. Single playback, play-all and the lifecycle
 * callbacks share indexCurrentEntry, mp, isPlayingAllSound and handlerDelay: pausing stops
 * play-all, and detaching or destroying releases the player.
 */
package com.jalnotia.englishlistening.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.adapter.WordsAdapter;
import com.jalnotia.englishlistening.common.Def;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.jalnotia.englishlistening.interfaceobject.OnClickPhrase;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilStorage;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Locale;

public class TabFavoriteWordsDetailFragment extends Fragment implements OnClickPhrase {

    ListView listView;
    ArrayList<GeneralEntry> entries;
    WordsAdapter adapter;
    LinearLayout ln_empty;
    ProgressBar progressBar;
    ImageView imgPlayAllSound;
    MediaPlayer mp;
    Handler handlerDelay;
    boolean isResume = false;
    /**
     * Entry position passed in through the arguments, where -1 means none. The handler scrolls to
     * it and plays it only when it falls inside the loaded list.
     */
    int posReminder = -1;
    /**
     * Position of the entry being played or played last. Every path, filename and URL helper reads
     * the entry at this index, so it must be set before any of them runs.
     */
    int indexCurrentEntry = -1;
    /**
     * True while play-all runs. The completion and download callbacks check it, so a stopped
     * sequence does not advance.
     */
    boolean isPlayingAllSound = false;
    private View fragment;
    private boolean isTTSInitialized = false;
    private TextToSpeech tts = null;
    /**
     * Runs on the main thread after getListFav posts message 0 from its worker thread, so views
     * are touched only here. The isAdded check drops the message if the fragment is no longer
     * attached to its activity.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            if (!TabFavoriteWordsDetailFragment.this.isAdded()) return false;
            UtilFunction.fadeInView(listView, 400);
            if (entries != null && !entries.isEmpty()) {

                ln_empty.setVisibility(View.GONE);
                // Play-all controls appear only for five or more entries; with exactly 4 entries
                // they stay hidden.
                if (entries.size() > 4) {
                    fragment.findViewById(R.id.ln_play_all).setVisibility(View.VISIBLE);
                    requireActivity().findViewById(R.id.header_line).setVisibility(View.GONE);
                } else {
                    fragment.findViewById(R.id.ln_play_all).setVisibility(View.GONE);
                }

                // isResume is consumed here: the existing adapter is refreshed once and the flag
                // is cleared, otherwise a new adapter is built.
                if (isResume && adapter != null) {
                    adapter.setData(entries);
                    adapter.notifyDataSetChanged();
                    isResume = false;
                } else {
                    adapter = new WordsAdapter(getActivity(), entries, TabFavoriteWordsDetailFragment.this);
                    listView.setAdapter(adapter);
                    if (posReminder > -1 && posReminder < entries.size()) {
                        Handler mHandler = new Handler();
                        // Deferred by 400 ms, the same span as the list's fade-in. It then scrolls
                        // to the passed position, plays it and marks it as the reminder row.
                        mHandler.postDelayed(() -> {
                            listView.smoothScrollToPositionFromTop(posReminder, 0, 500);
                            playSoundPhrase(posReminder);
                            adapter.setPosReminder(posReminder);
                            adapter.notifyDataSetChanged();
                        }, 400);
                    }
                }
            } else {
                ln_empty.setVisibility(View.VISIBLE);

                fragment.findViewById(R.id.ln_play_all).setVisibility(View.GONE);

                if (isResume && adapter != null) {
                    adapter.setData(entries);
                    adapter.notifyDataSetChanged();
                    isResume = false;
                }
            }
            return false;
        }
    });

    /**
     * Stores the start position under EXTRA_PHRASE_ENTRY_POS; onCreate reads it back as an int,
     * defaulting to -1 when absent.
     */
    public static TabFavoriteWordsDetailFragment newInstance(int param1) {
        TabFavoriteWordsDetailFragment fragment = new TabFavoriteWordsDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("EXTRA_PHRASE_ENTRY_POS", param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            posReminder = getArguments().getInt("EXTRA_PHRASE_ENTRY_POS", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        fragment = inflater.inflate(R.layout.fragment_favorite_phrases, container, false);
        ln_empty = fragment.findViewById(R.id.ln_empty);
        listView = fragment.findViewById(R.id.list_fav);
        imgPlayAllSound = fragment.findViewById(R.id.img_play_all_sound);
        progressBar = fragment.findViewById(R.id.progress_sound);
        // The title view belongs to the hosting activity, not to this layout, so the fragment must
        // already be attached here.
        TextView tvTitle = requireActivity().findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.menu_favorite_example));

        imgPlayAllSound.setOnClickListener(v -> onClickPlayAllSound());

        // Loading starts before speech initialisation. The engine starts asynchronously, and
        // speakTTSUK stays silent until onInit reports success.
        getListFav();

        initializeTTS();

        return fragment;
    }

    /**
     * Toggles play-all. Starting resumes from indexCurrentEntry, or from the first entry if
     * nothing has been played yet. Stopping halts the player and cancels any pending 1.5-second
     * step to the next entry.
     */
    private void onClickPlayAllSound() {
        isPlayingAllSound = !isPlayingAllSound;
        if (isPlayingAllSound) {
            if (indexCurrentEntry < 0) {
                indexCurrentEntry = 0;
            }
            imgPlayAllSound.setImageResource(R.drawable.ic_pause);
            playAllSoundSd();
        } else {
            imgPlayAllSound.setImageResource(R.drawable.ic_play);
            if (mp != null && mp.isPlaying()) {
                mp.stop();
            }
            if (handlerDelay != null) {
                handlerDelay.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * The database read runs off the main thread; the result is written to entries and the handler
     * is then signalled to build the list.
     */
    private void getListFav() {
        new Thread(() -> {
            BookMarkDB dataBase = new BookMarkDB(getActivity());
            entries = dataBase.getAllFavoriteExample();
            handler.sendEmptyMessage(0);
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only after the list was built once: it passes the current entries to
        // setExampleBookmark and then redraws the rows.
        if (adapter != null && entries != null) {
            BookMarkDB dataBase = new BookMarkDB(getActivity());
            dataBase.setExampleBookmark(entries);
            adapter.setData(entries);
            adapter.notifyDataSetChanged();
        }

        // From API level 33 notifications need a runtime grant. When it is missing, a banner is
        // shown that opens this app's notification settings page.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                fragment.findViewById(R.id.ln_enable_notify).setVisibility(View.VISIBLE);
                fragment.findViewById(R.id.ln_enable_notify).setOnClickListener(v -> {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireActivity().getPackageName());
                    startActivity(intent);
                });
            } else {
                fragment.findViewById(R.id.ln_enable_notify).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tapping a row plays that single entry: the entry becomes current and highlighted. A running
     * play-all is switched off first, so its completion handler does not move on to the next
     * entry.
     */
    @Override
    public void playSoundPhrase(int position) {
        indexCurrentEntry = position;
        adapter.setIndexCurrent(position);
        adapter.notifyDataSetChanged();
        if (isPlayingAllSound) {
            onClickPlayAllSound();
        }
        setProgress();
        playSound();
    }

    /**
     * Any favourite change stops a running play-all.
     */
    @Override
    public void onClickFavorite(int position) {
        if (isPlayingAllSound) {
            onClickPlayAllSound();
        }
    }

    /**
     * Releases the player when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        if (mp != null) {
            mp.release();
        }
        super.onDetach();
    }

    /**
     * Plays the current entry from the cached mp3 if it exists; otherwise downloads the file and
     * plays it when the download completes. Speech is used instead in three cases:
     * getStorageDirByMinFreeSpace (asked for 2097152 bytes, 2 MiB) returns no directory, there is
     * no network, or the download fails.
     */
    public void playSound() {
        File sdcardAudio = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2097152L, true);
        if (sdcardAudio != null) {
            String path;
            // types 6, 15 and 20 keep their audio in the lesson-today folder
            if (entries.get(indexCurrentEntry).getType() != 6 && entries.get(indexCurrentEntry).getType() != 15 && entries.get(indexCurrentEntry).getType() != 20) {
                // All other types use a per-type folder from Def.getSdcardAudioFolder.
                path = sdcardAudio.getAbsolutePath() + File.separator + Def.getSdcardAudioFolder(entries.get(indexCurrentEntry).getType());
            } else {
                path = sdcardAudio.getAbsolutePath() + File.separator + "lessontoday" + File.separator + "mp3";
            }
            File fileSound = new File(path, getAudioFileName());
            // Effectively-final copy, so the download callback can rebuild the file path.
            String finalPath = path;
            if (!fileSound.exists()) {
                if (!UtilFunction.isOnline(getActivity())) {
                    speakTTSUK();
                    return;
                }
                AndroidNetworking.download(getUrlAudio(), path, getAudioFileName())
                        .setTag("downloadAudio")
                        .setPriority(Priority.HIGH)
                        .build()
                        .setDownloadProgressListener(new DownloadProgressListener() {
                            @Override
                            public void onProgress(long bytesDownloaded, long totalBytes) {
                            }
                        })
                        .startDownload(new DownloadListener() {
                            @Override
                            public void onDownloadComplete() {
                                playSoundSd();
                            }

                            @Override
                            public void onError(ANError error) {
                                // A failed download may leave a partial file behind. Deleting it
                                // stops the exists check above from later treating that file as
                                // cached audio.
                                File f = new File(finalPath, getAudioFileName());
                                if (f.exists()) f.delete();
                                speakTTSUK();
                            }
                        });
            } else {
                playSoundSd();
            }
        } else {
            speakTTSUK();
        }
    }

    /**
     * URL by type: type 5 builds a dictionary URL from the lowercased title, and types 6, 15 and
     * 20 append the local filename to the same base. Any other type uses the entry's own stored
     * URL.
     */
    private String getUrlAudio() {
        if (entries.get(indexCurrentEntry).getType() == 5) {
            return "http://203.0.113.10/audiodata/app/dictionary/en/us/" + entries.get(indexCurrentEntry).getTitle().toLowerCase(Locale.ENGLISH) + ".mp3";
        } else if (entries.get(indexCurrentEntry).getType() == 6 || entries.get(indexCurrentEntry).getType() == 15 || entries.get(indexCurrentEntry).getType() == 20) {
            return "http://203.0.113.10/audiodata/app/dictionary/en/us/" + getAudioFileName();
        } else {
            return entries.get(indexCurrentEntry).getUrlAudio();
        }
    }

    /**
     * Local filename by type; for types 6, 15 and 20 it also forms the download URL. Type 5 uses
     * the stored word audio name, and other types use the entry id, so id 42 gives "42.mp3".
     */
    private String getAudioFileName() {

        if (entries.get(indexCurrentEntry).getType() == 5) {
            return entries.get(indexCurrentEntry).getWordAudioName();
        } else if (entries.get(indexCurrentEntry).getType() == 6 || entries.get(indexCurrentEntry).getType() == 15) {
            // Types 6 and 15 turn separators into underscores, strip punctuation and lowercase the
            // result; for example, "What's up?" becomes "whats_up.mp3".
            return entries.get(indexCurrentEntry).getTitle().replaceAll(" / ", "_").replaceAll("/", "_").replaceAll(" ", "_").replaceAll(" - ", "_").replaceAll("-", "_").replaceAll("'", "").replaceAll("\\.", "").replaceAll("\\?", "").replaceAll(",", "").replaceAll("!", "").toLowerCase() + ".mp3";
        } else if (entries.get(indexCurrentEntry).getType() == 20) {
            // Type 20 trims the title, drops apostrophes and turns spaces, hyphens and \ / : * ? "
            // < > | into underscores before lowercasing; for example, "Yes/No: Why?" gives
            // "yes_no__why_.mp3".
            return entries.get(indexCurrentEntry).getTitle().trim().replaceAll(" ", "_")
                    .replaceAll("'", "").replaceAll("-", "_")
                    .replaceAll("\\\\", "_").replaceAll("/", "_")
                    .replaceAll(":", "_").replaceAll("\\*", "_").replaceAll("\\?", "_")
                    .replaceAll("\"", "_").replaceAll("<", "_")
                    .replaceAll(">", "_").replaceAll("\\|", "_").toLowerCase() + ".mp3";
        } else {
            return entries.get(indexCurrentEntry).getId() + ".mp3";
        }
    }

    /**
     * Speech fallback, silent until onInit has reported success. It selects US English when
     * isLanguageAvailable returns a non-negative code, then speaks the trimmed title at 0.6 times
     * the normal rate, flushing any queued speech. Exceptions are only logged.
     */
    public void speakTTSUK() {
        if (!isTTSInitialized) return;
        if (tts != null) {
            try {
                if (tts.isLanguageAvailable(Locale.US) >= 0) {
                    tts.setLanguage(Locale.US);
                }
                tts.setSpeechRate(0.6f);
                tts.speak(entries.get(indexCurrentEntry).getTitle().trim(), TextToSpeech.QUEUE_FLUSH, null);
            } catch (Exception e) {
                Log.e("TTS", "speakUSLocale: " + e.toString());
            }
        }
    }

    /**
     * Plays the current entry's stored file once. The existing player is reused after reset; if
     * reset throws IllegalStateException, a fresh player replaces it.
     */
    protected void playSoundSd() {
        if (mp != null) {
            try {
                mp.reset();
            } catch (IllegalStateException e) {
                mp.release();
                mp = new MediaPlayer();
            }
        } else {
            mp = new MediaPlayer();
        }
        try {
            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
                mp = new MediaPlayer();
            }

            File sdcardAudio = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2097152L, true);
            if (sdcardAudio == null) {
                return;
            }
            String path;
            if (entries.get(indexCurrentEntry).getType() != 6 && entries.get(indexCurrentEntry).getType() != 15 && entries.get(indexCurrentEntry).getType() != 20) {
                path = sdcardAudio.getAbsolutePath() + File.separator + Def.getSdcardAudioFolder(entries.get(indexCurrentEntry).getType());
            } else {
                path = sdcardAudio.getAbsolutePath() + File.separator + "lessontoday" + File.separator + "mp3";
            }

            File file = new File(path, getAudioFileName());

            // The data source comes from the open stream's file descriptor. The finally block
            // closes the stream whether or not setDataSource succeeds.
            FileInputStream fis = new FileInputStream(file);
            try {
                mp.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            // prepare blocks until the file is ready, so start runs on a prepared player.
            mp.prepare();
            mp.setVolume(1, 1);
            mp.setLooping(false);
            mp.start();
        } catch (Exception e) {
            // Any failure (missing file, unreadable data) releases the player and falls back to
            // speech.
            if (mp != null) mp.release();
            mp = null;
            speakTTSUK();
        }
    }

    /**
     * One step of play-all: plays the entry at indexCurrentEntry and, on completion, waits 1500
     * ms, moves to the next index (wrapping after the last) and calls itself again. A missing file
     * is downloaded first, and this method reruns on success. A failed download skips to the next
     * entry, while being offline or any exception stops play-all.
     */
    protected void playAllSoundSd() {
        if (mp != null) {
            try {
                mp.reset();
            } catch (IllegalStateException e) {
                mp.release();
                mp = new MediaPlayer();
            }
        } else {
            mp = new MediaPlayer();
        }
        try {
            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
                mp = new MediaPlayer();
            }

            File sdcardAudio = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2097152L, true);
            if (sdcardAudio == null) {
                return;
            }
            String path;
            if (entries.get(indexCurrentEntry).getType() != 6 && entries.get(indexCurrentEntry).getType() != 15 && entries.get(indexCurrentEntry).getType() != 20) {
                path = sdcardAudio.getAbsolutePath() + File.separator + Def.getSdcardAudioFolder(entries.get(indexCurrentEntry).getType());
            } else {
                path = sdcardAudio.getAbsolutePath() + File.separator + "lessontoday" + File.separator + "mp3";
            }

            File file = new File(path, getAudioFileName());
            String finalPath = path;
            if (!file.exists()) {
                // Offline with no cached file: play-all is switched off instead of skipping to the
                // next entry.
                if (!UtilFunction.isOnline(getActivity())) {
                    if (isPlayingAllSound) {
                        onClickPlayAllSound();
                    }
                    return;
                }
                AndroidNetworking.download(getUrlAudio(), path, getAudioFileName())
                        .setTag("downloadAudio")
                        .setPriority(Priority.HIGH)
                        .build()
                        .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                        })
                        .startDownload(new DownloadListener() {
                            @Override
                            public void onDownloadComplete() {
                                // Rechecked because play-all may have been stopped while the
                                // download ran.
                                if (isPlayingAllSound) playAllSoundSd();
                            }

                            @Override
                            public void onError(ANError error) {
                                File f = new File(finalPath, getAudioFileName());
                                if (f.exists()) f.delete();
                                nextEntry();
                            }
                        });
            } else {
                FileInputStream fis = new FileInputStream(file);
                try {
                    mp.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
                mp.prepare();
                mp.setVolume(1, 1);
                mp.setLooping(false);
                // Set on every play-all step. With 3 entries, finishing index 2 wraps to index 0,
                // so the sequence loops until it is stopped.
                mp.setOnCompletionListener(mediaPlayer -> {
                    if (isPlayingAllSound) {
                        // Kept in a field so that onPause and the stop toggle can cancel the
                        // pending step.
                        handlerDelay = new Handler();
                        handlerDelay.postDelayed(() -> {
                            indexCurrentEntry = indexCurrentEntry + 1;
                            if (indexCurrentEntry > (entries.size() - 1)) indexCurrentEntry = 0;
                            listView.smoothScrollToPositionFromTop(indexCurrentEntry, 0, 500);
                            playAllSoundSd();
                        }, 1500);
                    }
                });

                mp.start();
                // The progress bar and the highlighted row update only for a file that actually
                // started playing.
                setProgress();
                adapter.setIndexCurrent(indexCurrentEntry);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            if (mp != null) mp.release();
            mp = null;
            if (isPlayingAllSound) {
                onClickPlayAllSound();
            }
        }
    }


    /**
     * Advance used after a failed download. Like the completion path, it wraps to 0 past the last
     * entry, and it acts only while play-all is on.
     */
    private void nextEntry() {
        if (isPlayingAllSound) {
            indexCurrentEntry = indexCurrentEntry + 1;
            if (indexCurrentEntry > (entries.size() - 1)) indexCurrentEntry = 0;
            listView.smoothScrollToPositionFromTop(indexCurrentEntry, 0, 500);
            playAllSoundSd();
            setProgress();
        }
    }

    /**
     * Frees the speech engine and clears the reference; errors from shutdown are ignored.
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
     * Releases both the speech engine and the player. mp is nulled so that a later call creates a
     * new player.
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
     * The engine starts asynchronously. isTTSInitialized stays false until onInit reports SUCCESS,
     * which keeps speakTTSUK silent until then.
     */
    public void initializeTTS() {
        try {
            tts = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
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
     * Percentage of the list reached, counting the current entry. For example, index 2 of 8
     * entries gives 3 * 100 / 8 = 37, because integer division drops the fraction.
     */
    private void setProgress() {
        int current = indexCurrentEntry + 1;
        int total = entries.size();
        int value = current * 100 / total;

        progressBar.setProgress(value);
    }

    /**
     * Leaving the screen stops play-all outright: the flag is cleared, the icon is reset, the
     * player is stopped and any pending next step is cancelled, so nothing keeps playing
     * afterwards.
     */
    @Override
    public void onPause() {
        super.onPause();
        isPlayingAllSound = false;
        imgPlayAllSound.setImageResource(R.drawable.ic_play);
        if (mp != null && mp.isPlaying()) {
            mp.stop();
        }
        if (handlerDelay != null) {
            handlerDelay.removeCallbacksAndMessages(null);
        }
    }
}
