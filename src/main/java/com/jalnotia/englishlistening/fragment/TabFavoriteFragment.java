/*
 * Shows the user's favorite phrases in one list and favorite videos in a grid, and plays a
 * phrase's audio when it is picked. onCreateView sets up the grids and starts a background thread
 * that reads phrases from BookMarkDB and posts to handler. That handler starts the video load,
 * which posts to videoHandler, so the two lists fill one after the other. Playback goes from
 * playSoundPhrase through playSound, which finds a cached mp3, downloads it, or falls back to
 * text-to-speech. All audio helpers read wordEntries at indexCurrentEntry, so that index must be
 * set first.
 */
package com.jalnotia.englishlistening.fragment;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.jalnotia.englishlistening.FavoriteVideosActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.ReplaceFragmentGeneralActivity;
import com.jalnotia.englishlistening.adapter.RecommendRecyclerAdapter;
import com.jalnotia.englishlistening.adapter.WordsRecyclerAdapter;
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

public class TabFavoriteFragment
        extends BaseTabFragment
        implements OnClickPhrase {

    RecyclerView recyclerView1;
    RecyclerView recyclerView2;
    RecyclerView recyclerView3;
    RecommendRecyclerAdapter videoAdapter;
    WordsRecyclerAdapter wordsAdapter;
    /**
     * Position of the phrase to move to the top and play on load, or -1 for none; getFavoriteData
     * resets it to 0 after reordering.
     */
    int posReminder = -1;
    /**
     * Reused across plays; reset before each new source, released on failure and in onDestroyView.
     */
    MediaPlayer mp;

    ArrayList<GeneralEntry> wordEntries;
    ArrayList<GeneralEntry> videoEntries;
    /**
     * Index into wordEntries read by playSound, getUrlAudio, getAudioFileName, speakTTSUK and
     * playSoundSd.
     */
    int indexCurrentEntry = -1;

    /**
     * Maximum number of cards each preview list shows; onCreateView overwrites this before any
     * data arrives.
     */
    private int numEntriesView = 6;

    private LayoutInflater inflater;

    private boolean isTTSInitialized = false;
    private TextToSpeech tts = null;

    /**
     * Keeps videoHandler from refreshing the ad again once handler or videoHandler has done it.
     */
    private boolean isRefreshedAd = false;

    /**
     * Built with no Looper, so messages sent from the loader thread run on the looper of the
     * thread that constructed the fragment, where view updates are made.
     */
    Handler videoHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (videoEntries == null || videoEntries.isEmpty()) {
                fragment.findViewById(R.id.ln_empty2).setVisibility(View.VISIBLE);
                return false;
            }
            // The "view details" card appears only when there are more videos than fit, e.g. 5
            // videos with numEntriesView 4.
            if (videoEntries.size() > numEntriesView) {
                fragment.findViewById(R.id.ln_view_details_card2).setVisibility(View.VISIBLE);
            }
            fragment.findViewById(R.id.ln_empty2).setVisibility(View.GONE);

            videoAdapter = new RecommendRecyclerAdapter(getActivity(), videoEntries, true, true, numEntriesView, numEntriesView);
            recyclerView2.setHasFixedSize(true);
            recyclerView2.setAdapter(videoAdapter);

            // With exactly 3 phrases the word handler skips the ad, so it is refreshed here
            // instead; with 4 or more it was already refreshed and the flag stops a second
            // refresh.
            if (!isRefreshedAd && (wordEntries != null && wordEntries.size() > 2)) {
                isRefreshedAd = true;
                refreshAd(inflater);
            }
            return false;
        }
    });

    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The video load starts before the empty check, so videos still appear when there are
            // no favorite phrases.
            getVideoData();

            if (wordEntries == null || wordEntries.isEmpty()) {
                fragment.findViewById(R.id.ln_empty1).setVisibility(View.VISIBLE);
                return false;
            }
            if (wordEntries.size() > numEntriesView) {
                fragment.findViewById(R.id.ln_view_details_card1).setVisibility(View.VISIBLE);
            }
            fragment.findViewById(R.id.ln_empty1).setVisibility(View.GONE);

            wordsAdapter = new WordsRecyclerAdapter(getActivity(), wordEntries, numEntriesView, TabFavoriteFragment.this);
            recyclerView1.setHasFixedSize(true);
            recyclerView1.setAdapter(wordsAdapter);

            // Plays the reminded phrase and marks it; after getFavoriteData reorders the list,
            // that phrase is at index 0.
            if (posReminder > -1 && posReminder < wordEntries.size()) {
                playSoundPhrase(posReminder);

                wordsAdapter.setPosReminder(posReminder);

                wordsAdapter.notifyDataSetChanged();
            }

            if (wordEntries.size() >= 4) {
                isRefreshedAd = true;
                refreshAd(inflater);
            }
            return false;
        }
    });

    /**
     * The position is stored as a boxed Integer, which getInt in onCreate reads back; -1 there
     * means no phrase to reminder.
     */
    public static Fragment newInstance(int pos) {
        TabFavoriteFragment fragment = new TabFavoriteFragment();
        Bundle args = new Bundle();
        args.putSerializable("EXTRA_PHRASE_ENTRY_POS", pos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            posReminder = arguments.getInt("EXTRA_PHRASE_ENTRY_POS", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment = inflater.inflate(R.layout.fragment_tab_favorite, container, false);

        this.inflater = inflater;

        // The title view belongs to the host activity, not this fragment's layout.
        TextView tvTitle = ((TextView) requireActivity().findViewById(R.id.tv_title));
        tvTitle.setText(getString(R.string.tab_favorite));

        recyclerView1 = fragment.findViewById(R.id.recycler1);
        recyclerView2 = fragment.findViewById(R.id.recycler2);
        recyclerView3 = fragment.findViewById(R.id.recycler3);

        // Grid sizes by device: portrait phone 2 columns with 4 cards, portrait xlarge tablet 3
        // columns with 6 cards (two rows), other tablets 3 and 3, landscape xlarge 4 and 4.
        int columns = 4;
        numEntriesView = 4;

        if (UtilFunction.isLandScape(requireActivity())) {
            if (UtilFunction.isTabletXlarge(requireActivity())) {
                columns = 4;
                numEntriesView = 4;
            } else {
                columns = 3;
                numEntriesView = 3;
            }
        } else {
            if (UtilFunction.isTabletXlarge(requireActivity())) {
                columns = 3;
                numEntriesView = 6;
            } else if (!UtilFunction.isTablet(requireActivity())) {
                columns = 2;
            } else {
                columns = 3;
                numEntriesView = 3;
            }
        }

        // The phrase list is always a single column; only the video and third grids use the
        // computed column count.
        recyclerView1.setLayoutManager(new GridLayoutManager(requireActivity(), 1));
        recyclerView2.setLayoutManager(new GridLayoutManager(requireActivity(), columns));
        recyclerView3.setLayoutManager(new GridLayoutManager(requireActivity(), columns));

        fragment.findViewById(R.id.ln_view_details_card1).setOnClickListener(view -> {
            Intent intent = new Intent(requireActivity(), ReplaceFragmentGeneralActivity.class);
            intent.putExtra("EXTRA_LESSON", 1000);
            startActivity(intent);
        });

        fragment.findViewById(R.id.ln_view_details_card2).setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), FavoriteVideosActivity.class);
            startActivity(intent);
        });

        getFavoriteData();

        initializeTTS();

        return fragment;
    }

    /**
     * Loads favorite phrases off the main thread and posts to handler in every path. With a
     * reminder position of 2 and favorites [A,B,C,D,E], wordEntries becomes [C,A,B,D,E] and
     * posReminder 0. A position past the end moves nothing but still becomes 0, so the first entry
     * is played.
     */
    private void getFavoriteData() {
        new Thread(() -> {
            BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
            if (posReminder == -1) {
                wordEntries = bookMarkDB.getAllFavoriteExample();
            } else {
                ArrayList<GeneralEntry> favorites = bookMarkDB.getAllFavoriteExample();
                // Nothing is assigned to wordEntries here, so handler sees it as null or its
                // earlier value and shows the empty view in the null case.
                if (favorites == null || favorites.isEmpty()) {
                    handler.sendEmptyMessage(0);
                    return;
                }

                wordEntries = new ArrayList<>();
                if (posReminder <= favorites.size() - 1) {
                    wordEntries.add(favorites.get(posReminder));
                    favorites.remove(posReminder);
                }
                posReminder = 0;
                if (!favorites.isEmpty()) {
                    wordEntries.addAll(favorites);
                }
            }
            handler.sendEmptyMessage(0);
        }).start();
    }

    private void getVideoData() {
        new Thread(() -> {
            videoEntries = new BookMarkDB(getActivity()).getFavoriteVideos();
            videoHandler.sendEmptyMessage(0);
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Adapters exist only after the handlers have run, so this is skipped until the first load
        // finishes; the lists are passed to BookMarkDB before being re-bound.
        if (wordsAdapter != null && wordEntries != null) {
            new BookMarkDB(getActivity()).setExampleBookmark(wordEntries);
            wordsAdapter.setData(wordEntries);
            wordsAdapter.notifyDataSetChanged();
        }
        if (videoAdapter != null && videoEntries != null) {
            new BookMarkDB(getActivity()).setVideosBookMark(videoEntries);
            videoAdapter.setData(videoEntries);
            videoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called by the adapter when a phrase is tapped; highlights the row and then starts audio for
     * that index.
     */
    @Override
    public void playSoundPhrase(int index) {
        indexCurrentEntry = index;

        wordsAdapter.setIndexCurrent(indexCurrentEntry);
        wordsAdapter.notifyDataSetChanged();

        playSound();
    }

    @Override
    public void onClickFavorite(int pos) {

    }

    /**
     * Requires a storage directory with at least 2097152 bytes (2 MiB) free; without one, or when
     * the file is missing and the device is offline, the phrase is spoken by text-to-speech.
     */
    public void playSound() {
        final File sdcard = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2097152L, true);
        if (sdcard != null) {
            String path;

            // Types 6, 15 and 20 share one audio folder; other types get their folder from Def.
            if (wordEntries.get(indexCurrentEntry).getType() == 6
                    || wordEntries.get(indexCurrentEntry).getType() == 15
                    || wordEntries.get(indexCurrentEntry).getType() == 20) {

                path = sdcard.getAbsolutePath() + File.separator + "lessontoday" + File.separator + "mp3";
            } else {
                path = sdcard.getAbsolutePath() + File.separator + Def.getSdcardAudioFolder(wordEntries.get(indexCurrentEntry).getType());
            }
            File audioFile = new File(path, getAudioFileName());
            if (!audioFile.exists()) {
                if (!UtilFunction.isOnline(getActivity())) {
                    speakTTSUK();
                    return;
                }
                // Downloads into the same folder and file name that playSoundSd later opens, so
                // both must use the same path rules.
                AndroidNetworking.download(getUrlAudio(), path, getAudioFileName()).setTag("downloadAudio")
                        .setPriority(Priority.MEDIUM)
                        .build()
                        .setDownloadProgressListener(new DownloadProgressListener() {
                            @Override
                            public void onProgress(long bytesDownloaded, long totalBytes) {
                            }
                        }).startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        playSoundSd();
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Removes any partial file so the next attempt downloads again instead of
                        // playing a broken file.
                        if (audioFile.exists()) {
                            audioFile.delete();
                        }
                        speakTTSUK();
                    }
                });
            } else {
                playSoundSd();
            }
        } else speakTTSUK();
    }

    /**
     * Type 5 builds the URL from the lower-cased title, types 6, 15 and 20 from the local file
     * name, and all others use the entry's own URL.
     */
    private String getUrlAudio() {
        if (wordEntries.get(indexCurrentEntry).getType() == 5) {
            return "http://203.0.113.25/audio/app/dictionary/en/us/" + wordEntries.get(indexCurrentEntry).getTitle().toLowerCase(Locale.ENGLISH) + ".mp3";
        } else if (wordEntries.get(indexCurrentEntry).getType() == 6
                || wordEntries.get(indexCurrentEntry).getType() == 15
                || wordEntries.get(indexCurrentEntry).getType() == 20) {
            return "http://203.0.113.25/audio/app/dictionary/en/us/" + getAudioFileName();
        } else {
            return wordEntries.get(indexCurrentEntry).getUrlAudio();
        }
    }

    private String getAudioFileName() {
        if (wordEntries.get(indexCurrentEntry).getType() == 5) {
            return wordEntries.get(indexCurrentEntry).getWordAudioName();
        } else if (wordEntries.get(indexCurrentEntry).getType() == 6
                || wordEntries.get(indexCurrentEntry).getType() == 15) {
            // Spaces become underscores before the spaced-dash rule runs, so "What's up - now?"
            // becomes "whats_up___now.mp3".
            return wordEntries.get(indexCurrentEntry).getTitle().trim().replaceAll(" / ", "_").replaceAll("/", "_").
                    replaceAll(" ", "_").replaceAll(" - ", "_").replaceAll("-", "_").replaceAll("'", "")
                    .replaceAll("\\.", "").replaceAll("\\?", "").replaceAll(",", "").replaceAll("!", "").toLowerCase() + ".mp3";
        } else if (wordEntries.get(indexCurrentEntry).getType() == 20) {
            // Characters such as \ / : * ? " < > | become underscores; "Q&A: Why?" becomes
            // "q&a__why_.mp3".
            return wordEntries.get(indexCurrentEntry).getTitle().trim().replaceAll(" ", "_").replaceAll("'", "")
                    .replaceAll("-", "_").replaceAll("\\\\", "_").replaceAll("/", "_").replaceAll(":", "_")
                    .replaceAll("\\*", "_").replaceAll("\\?", "_").replaceAll("\"", "_").replaceAll("<", "_")
                    .replaceAll(">", "_").replaceAll("\\|", "_").toLowerCase() + ".mp3";
        } else {
            // Other types are stored by entry id, e.g. id 42 gives "42.mp3".
            return wordEntries.get(indexCurrentEntry).getId() + ".mp3";
        }
    }

    /**
     * Does nothing until the asynchronous TextToSpeech init callback has reported success.
     */
    public void speakTTSUK() {
        if (isTTSInitialized && tts != null) {
            try {
                int result = tts.isLanguageAvailable(Locale.US);
                // isLanguageAvailable returns a negative code when the language is missing or
                // unsupported, so the language is set only for non-negative results.
                if (result >= 0)
                    tts.setLanguage(Locale.US);

                // 0.6 is slower than the normal rate of 1.0, for listening practice.
                tts.setSpeechRate((float) 0.6);
                tts.speak(wordEntries.get(indexCurrentEntry).getTitle().trim(),
                        TextToSpeech.QUEUE_FLUSH,  // Drop all pending entries in the playback queue.
                        null);
            } catch (Exception e) {
                Log.e("TTS", "speakUSLocale: " + e.toString());
            }
        }
    }

    /**
     * Plays the cached mp3 for the current entry; any exception releases the player, clears mp and
     * falls back to text-to-speech.
     */
    protected void playSoundSd() {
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

            // Repeats the folder choice of playSound so the path matches where the file was cached
            // or downloaded.
            final File sdcard = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2097152L, true);
            if (sdcard == null) {
                return;
            }

            String path;
            if (wordEntries.get(indexCurrentEntry).getType() == 6
                    || wordEntries.get(indexCurrentEntry).getType() == 15
                    || wordEntries.get(indexCurrentEntry).getType() == 20) {

                path = sdcard.getAbsolutePath() + File.separator + "lessontoday" + File.separator + "mp3";
            } else {
                path = sdcard.getAbsolutePath() + File.separator + Def.getSdcardAudioFolder(wordEntries.get(indexCurrentEntry).getType());
            }
            File file = new File(path, getAudioFileName());
            // The stream is closed as soon as setDataSource has taken its descriptor, before
            // prepare runs.
            try (FileInputStream mFileInputStream = new FileInputStream(file)) {
                mp.setDataSource(mFileInputStream.getFD());
            }
            // Synchronous prepare, so start follows only once the file is ready.
            mp.prepare();
            mp.setVolume(1.0f, 1.0f);
            mp.setLooping(false);
            mp.start();
        } catch (Exception e) {
            if (mp != null) {
                mp.release();
            }
            mp = null;
            speakTTSUK();
        }
    }

    /**
     * The listener runs later, so isTTSInitialized stays false and speakTTSUK stays silent until
     * it reports SUCCESS.
     */
    public void initializeTTS() {
        try {
            tts = new TextToSpeech(getActivity(), status -> {
                if (status == TextToSpeech.SUCCESS) {
                    isTTSInitialized = true;
                } else {
                    isTTSInitialized = false;
                    Log.d("TTS", "isTTSInitialized = false;");
                }
            });
        } catch (Exception e) {
            Log.e("TTS", "initializeTTS : " + e.toString());
        }
    }

    @Override
    public void onDestroyView() {
        // Stopping, shutting down and clearing the engine and flag here means a later speakTTSUK
        // call does nothing instead of using a dead engine.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        isTTSInitialized = false;
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroyView();
    }
}
