/*
 * Shows the bookmarked example entries in a list and a grid that share one adapter, and plays each
 * entry's audio either on a single tap or in sequence through play-all. A background thread loads
 * the entries from the bookmark database and signals the main-thread handler, which fills the
 * views and may scroll to and play a position passed in the arguments. Audio is read from a local
 * file; a missing file is downloaded first. When storage, network or playback fails, a single play
 * speaks the title through text-to-speech, while play-all switches itself off instead. The fields
 * indexCurrentEntry, isPlayingAllSound, mp and handlerDelay are shared by the toggle, the
 * completion chain and the lifecycle callbacks, which read and reset them.
 */
package com.jalnotia.englishlistening.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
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
import com.jalnotia.englishlistening.adapter.VocabularyAdapter;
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

public class FavoriteExampleFragment extends Fragment implements OnClickPhrase {
    ListView listView;
    GridView gridview;
    LinearLayout ln_empty;
    ProgressBar progressBar;
    MediaPlayer mp;
    ImageView imgPlayAllSound;
    Handler handlerDelay;
    private View fragment;
    boolean isResume = false;
    VocabularyAdapter adapter;
    ArrayList<GeneralEntry> entries;
    /**
     * Position taken from the arguments, or -1 for none; after the first load it is scrolled to,
     * played and highlighted once.
     */
    int posReminder = -1;
    /**
     * Entry that every path, URL and file-name helper reads; it stays -1 until something plays, so
     * it must be set to a valid index before those helpers run.
     */
    int indexCurrentEntry = -1;
    /**
     * Read by the download callbacks and the completion listener to decide whether the play-all
     * chain goes on, so clearing it ends the chain at its next step.
     */
    boolean isPlayingAllSound = false;
    /**
     * Set only from the engine's asynchronous init callback; until it is true, speakTTSUK does
     * nothing.
     */
    private boolean isTTSInitialized = false;
    private TextToSpeech tts = null;

    public FavoriteExampleFragment() {
    }

    public static FavoriteExampleFragment newInstance(int param1) {
        FavoriteExampleFragment fragment = new FavoriteExampleFragment();
        Bundle args = new Bundle();
        // The int is boxed and stored as a Serializable, and onCreate reads it back with getInt
        // under the same key.
        args.putSerializable("EXTRA_PHRASE_ENTRY_POS", param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            posReminder = bundle.getInt("EXTRA_PHRASE_ENTRY_POS", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragment = inflater.inflate(R.layout.fragment_tab_favorite, container, false);
        ln_empty = fragment.findViewById(R.id.ln_empty);
        listView = fragment.findViewById(R.id.list_fav);
        gridview = fragment.findViewById(R.id.gridview_fav);
        imgPlayAllSound = fragment.findViewById(R.id.img_play_all_sound);
        progressBar = fragment.findViewById(R.id.progress_sound);

        // The title view belongs to the host activity's layout, not this fragment's, so it is
        // looked up through requireActivity.
        TextView tv_title = requireActivity().findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.menu_favorite_example));

        imgPlayAllSound.setOnClickListener(v -> onClickPlayAllSound());
        // Returns at once; the views are filled later, when the loading thread signals the
        // handler.
        getListFav();
        initializeTTS();

        return fragment;
    }

    /**
     * When switched on, play-all resumes from the last played entry, or from entry 0 if nothing
     * has played yet. When switched off, it stops the player and removes the pending delayed
     * advance, so the chain cannot restart by itself.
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

    private void getListFav() {

        // A new thread is started on each call; it writes the shared entries field and then sends
        // message 0, whose content the handler ignores.
        new Thread(new Runnable() {
            public void run() {
                BookMarkDB db = new BookMarkDB(getActivity());
                entries = db.getAllFavoriteExample();
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            UtilFunction.fadeInView(listView, 400);
            UtilFunction.fadeInView(gridview, 400);
            // With no entries, the empty panel shows and play-all is hidden; an existing adapter
            // being reloaded also gets the empty data, so stale rows vanish.
            if (entries == null || entries.size() == 0) {
                ln_empty.setVisibility(View.VISIBLE);
                fragment.findViewById(R.id.ln_play_all).setVisibility(View.GONE);
                if (isResume && adapter != null) {
                    adapter.setData(entries);
                    adapter.notifyDataSetChanged();
                    isResume = false;
                }
                return false;
            }

            ln_empty.setVisibility(View.GONE);
            // The play-all row appears only with more than four entries: five entries show it,
            // four hide it.
            if (entries.size() > 4) {
                fragment.findViewById(R.id.ln_play_all).setVisibility(View.VISIBLE);
            } else {
                fragment.findViewById(R.id.ln_play_all).setVisibility(View.GONE);
            }
            if (isResume && adapter != null) {
                adapter.setData(entries);
                adapter.notifyDataSetChanged();
                isResume = false;
            } else {
                // On the first load, one adapter is built and attached to both the list and the
                // grid, so highlight changes show in both.
                adapter = new VocabularyAdapter(getActivity(), entries, FavoriteExampleFragment.this);
                listView.setAdapter(adapter);
                gridview.setAdapter(adapter);
                // The bounds check skips an out-of-range position, for example position 3 when
                // only 2 entries were loaded.
                if (posReminder > -1 && posReminder < entries.size()) {
                    // The 400 ms delay equals the fade-in duration used above.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            listView.smoothScrollToPositionFromTop(posReminder, 0, 500);
                            gridview.smoothScrollToPositionFromTop(posReminder, 0, 500);
                            // Sets indexCurrentEntry before anything reads it, so the adapter
                            // highlight and the audio both follow posReminder.
                            playSoundPhrase(posReminder);
                            adapter.setPosReminder(posReminder);
                            adapter.notifyDataSetChanged();
                        }
                    }, 400);
                }
            }
            return false;
        }
    });

    @Override
    public void onResume() {
        super.onResume();

        // Runs only after a first load has built the adapter; it hands the loaded entries to the
        // database helper and then rebinds the adapter.
        if (adapter != null && entries != null) {
            BookMarkDB db = new BookMarkDB(getActivity());
            db.setExampleBookmark(entries);
            adapter.setData(entries);
            adapter.notifyDataSetChanged();
        }

        // The notification permission is requested at runtime only from API 33 on. It is checked
        // on every resume, so once the user grants it in settings, the panel hides on return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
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

    @Override
    public void onClickFavorite(int position) {
    }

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

    @Override
    public void onDetach() {
        if (mp != null) {
            mp.release();
        }
        super.onDetach();
    }

    /**
     * Chooses the source in this order: with no storage directory, the title is spoken. If the
     * file exists, it is played. If it is missing while offline, the title is spoken. If it is
     * missing while online, it is downloaded under the same folder and name and then played; on a
     * download error, any partial file is deleted and the title is spoken.
     */
    public void playSound() {
        File dir = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2097152L, true);
        if (dir != null) {
            String sdcardFolder;
            // Type 6 entries live under a fixed lessontoday/mp3 subfolder and all other types
            // under the folder Def gives for the type; playSoundSd and playAllSoundSd build the
            // same path, so the three must stay in step.
            if (entries.get(indexCurrentEntry).getType() == 6) {
                sdcardFolder = dir.getAbsolutePath() + File.separator + "lessontoday" + File.separator + "mp3";
            } else {
                sdcardFolder = dir.getAbsolutePath() + File.separator + Def.getSdcardAudioFolder(entries.get(indexCurrentEntry).getType());
            }
            File file = new File(sdcardFolder, getAudioFileName());
            if (!file.exists()) {
                if (!UtilFunction.isOnline(getActivity())) {
                    speakTTSUK();
                } else {
                    // The callbacks run later, and playSoundSd rebuilds the path from
                    // indexCurrentEntry as it is at that moment, not from the entry that started
                    // the download.
                    AndroidNetworking.download(getUrlAudio(), sdcardFolder, getAudioFileName())
                            .setTag("downloadAudio").setPriority(Priority.MEDIUM).build()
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
                                public void onError(ANError anError) {
                                    // Removing a partial file stops a later call from finding an
                                    // incomplete file and trying to play it.
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    speakTTSUK();
                                }
                            });
                }
            } else {
                playSoundSd();
            }
        } else {
            speakTTSUK();
        }
    }

    private String getUrlAudio() {
        // Defaults to the entry's own URL. Type 5 builds it from the lower-cased title, and type 6
        // from getAudioFileName, so the remote name and the local file name match.
        String url = entries.get(indexCurrentEntry).getUrlAudio();
        if (entries.get(indexCurrentEntry).getType() == 5) {
            url = "http://203.0.113.10/dataexample/app/dictionary/en/us/" + entries.get(indexCurrentEntry).getTitle().toLowerCase(Locale.ENGLISH) + ".mp3";
        } else if (entries.get(indexCurrentEntry).getType() == 6) {
            url = "http://203.0.113.10/dataexample/app/dictionary/en/us/" + getAudioFileName();
        }
        return url;
    }

    private String getAudioFileName() {
        // The default name is the id plus ".mp3", so id 42 gives "42.mp3". Type 6 normalises the
        // title, for example "What's up, Tom?" becomes "whats_up_tom.mp3". " / " is replaced
        // before "/", so "A / B" gives "A_B" rather than "A___B".
        String fileName = entries.get(indexCurrentEntry).getId() + ".mp3";
        if (entries.get(indexCurrentEntry).getType() == 5) {
            fileName = entries.get(indexCurrentEntry).getWordAudioName();
        } else if (entries.get(indexCurrentEntry).getType() == 6) {
            fileName = entries.get(indexCurrentEntry).getTitle().replaceAll(" / ", "_").replaceAll("/", "_").replaceAll(" ", "_").replaceAll("-", "_")
                    .replaceAll("'", "").replaceAll("\\.", "").replaceAll("\\?", "").replaceAll(",", "").replaceAll("!", "").toLowerCase() + ".mp3";
        }
        return fileName;
    }

    /**
     * Speaks the trimmed title in US English when that locale is available, at 0.6 speech rate.
     * QUEUE_FLUSH cuts off any utterance already in progress; the warning is suppressed because
     * this speak overload is deprecated.
     */
    @SuppressWarnings("deprecation")
    public void speakTTSUK() {
        if (isTTSInitialized && tts != null) {
            try {
                if (tts.isLanguageAvailable(Locale.US) >= 0) {
                    tts.setLanguage(Locale.US);
                }
                tts.setSpeechRate((float) 0.6);
                tts.speak(entries.get(indexCurrentEntry).getTitle().trim(), TextToSpeech.QUEUE_FLUSH, null);
            } catch (Exception e) {
                Log.e("TTS", "speakUSLocale: " + e.toString());
            }
        }
    }

    protected void playSoundSd() {
        // An existing player is reset and reused, so only one MediaPlayer is held at a time.
        if (null != mp) {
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

            File dir = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2097152L, true);
            // With no storage directory the method returns silently, neither playing nor speaking.
            if (dir == null) return;
            String sdcardFolder;
            if (entries.get(indexCurrentEntry).getType() == 6) {
                sdcardFolder = dir.getAbsolutePath() + File.separator + "lessontoday" + File.separator + "mp3";
            } else {
                sdcardFolder = dir.getAbsolutePath() + File.separator + Def.getSdcardAudioFolder(entries.get(indexCurrentEntry).getType());
            }
            File file = new File(sdcardFolder, getAudioFileName());
            // A missing file throws here and goes to the catch block, which falls back to speech.
            // The stream is closed once setDataSource holds the descriptor, and prepare runs
            // synchronously before start.
            FileInputStream fileInputStream = new FileInputStream(file);
            mp.setDataSource(fileInputStream.getFD());
            fileInputStream.close();
            mp.prepare();
            mp.setVolume(1, 1);
            mp.setLooping(false);
            mp.start();
        } catch (Exception e) {
            // On any failure the player is released and dropped, so the next call builds a new
            // one, and the entry is spoken instead.
            if (mp != null) {
                mp.release();
            }
            mp = null;
            speakTTSUK();
        }
    }

    private void setProgress() {
        // Integer percentage of the list reached. For example, index 2 of 8 entries gives 3*100/8
        // = 37, and the last entry gives 100. Entries must be non-empty when this runs.
        int currentProgress = (indexCurrentEntry + 1) * 100 / entries.size();
        progressBar.setProgress(currentProgress);
    }

    /**
     * One step of the play-all chain. If the file is present, it is played; when playback
     * completes and play-all is still on, the next entry is played after 1500 ms. A missing file
     * is downloaded and this method runs again, but going offline or a download error switches
     * play-all off.
     */
    protected void playAllSoundSd() {
        if (null != mp) {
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

            File dir = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2097152L, true);
            if (dir == null) return;
            String sdcardFolder;
            if (entries.get(indexCurrentEntry).getType() == 6) {
                sdcardFolder = dir.getAbsolutePath() + File.separator + "lessontoday" + File.separator + "mp3";
            } else {
                sdcardFolder = dir.getAbsolutePath() + File.separator + Def.getSdcardAudioFolder(entries.get(indexCurrentEntry).getType());
            }
            File file = new File(sdcardFolder, getAudioFileName());
            // Progress and highlight are left unchanged on this branch; they update only once
            // playback actually starts below.
            if (!file.exists()) {
                if (!UtilFunction.isOnline(getActivity())) {
                    if (isPlayingAllSound) {
                        onClickPlayAllSound();
                    }
                } else {
                    AndroidNetworking.download(getUrlAudio(), sdcardFolder, getAudioFileName())
                            .setTag("downloadAudio").setPriority(Priority.MEDIUM).build()
                            .setDownloadProgressListener(new DownloadProgressListener() {
                                @Override
                                public void onProgress(long bytesDownloaded, long totalBytes) {
                                }
                            })
                            .startDownload(new DownloadListener() {
                                @Override
                                public void onDownloadComplete() {
                                    // Runs again once the file exists, this time taking the branch
                                    // that plays it, but only while play-all is still on.
                                    if (isPlayingAllSound) {
                                        playAllSoundSd();
                                    }
                                }

                                @Override
                                public void onError(ANError anError) {
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    if (isPlayingAllSound) {
                                        onClickPlayAllSound();
                                    }
                                }
                            });
                }
            } else {
                FileInputStream fileInputStream = new FileInputStream(file);
                mp.setDataSource(fileInputStream.getFD());
                fileInputStream.close();
                mp.prepare();
                mp.setVolume(1, 1);
                mp.setLooping(false);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Checked at completion time, so stopping play-all during a track ends the
                        // chain. The handler is kept in a field so that the toggle and onPause can
                        // cancel the pending advance.
                        if (isPlayingAllSound) {
                            handlerDelay = new Handler();
                            handlerDelay.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    indexCurrentEntry = indexCurrentEntry + 1;
                                    // Wraps past the last entry: with 5 entries, index 4 advances
                                    // to 0, so play-all loops until it is switched off.
                                    if (indexCurrentEntry > entries.size() - 1) {
                                        indexCurrentEntry = 0;
                                    }

                                    listView.smoothScrollToPositionFromTop(indexCurrentEntry, 0, 500);
                                    gridview.smoothScrollToPositionFromTop(indexCurrentEntry, 0, 500);
                                    playAllSoundSd();
                                }
                            }, 1500);
                        }
                    }
                });
                mp.start();
                // Progress and highlight are updated after start, so they mark the entry now
                // sounding.
                setProgress();
                adapter.setIndexCurrent(indexCurrentEntry);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // On any failure play-all is switched off rather than speaking the title, and the
            // player is dropped so the next call builds a fresh one.
            if (mp != null) {
                mp.release();
            }
            mp = null;
            if (isPlayingAllSound) {
                onClickPlayAllSound();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The speech engine is shut down and the player released and nulled, so no callback can
        // reach them after destruction.
        shutdownTTS();
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }

    public void shutdownTTS() {
        if (tts != null) {
            try {
                tts.shutdown();
            } catch (Exception ignore) {

            }
            // Once tts is null, the null check makes speakTTSUK a no-op even while
            // isTTSInitialized is still true.
            tts = null;
        }
    }

    public void initializeTTS() {
        try {
            // The engine binds asynchronously; speech works only after onInit reports SUCCESS. A
            // failure leaves the flag false and logs a message.
            tts = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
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

    @Override
    public void onPause() {
        super.onPause();
        // The flag is cleared directly rather than through the toggle, so play-all always ends up
        // off. indexCurrentEntry is kept, so the next play-all resumes at the same entry.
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
