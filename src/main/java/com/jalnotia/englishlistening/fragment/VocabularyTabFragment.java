/*
 * Shows a lesson's vocabulary list and plays each word's audio. The lesson entry comes from the
 * fragment arguments or saved state, and onCreateView asks ServerDataController for the word list
 * on a thread pool. The reply handler marks bookmarks on the list and binds it to a WordsAdapter,
 * which calls back through OnClickPhrase. playSoundPhrase plays a cached mp3, downloading it first
 * with DownloadFile when it is missing and the device is online, while onClickFavorite only
 * fetches the mp3 into the cache. exampleEntry is the shared state every audio method reads, so it
 * must be set before speakAudio or playSoundSdUK runs.
 */
package com.jalnotia.englishlistening.fragment;

import androidx.fragment.app.Fragment;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.adapter.WordsAdapter;
import com.jalnotia.englishlistening.common.Def;
import com.jalnotia.englishlistening.controller.ServerDataController;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.jalnotia.englishlistening.interfaceobject.OnClickPhrase;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilStorage;
import mivavo.lib.common.WebserviceMess;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Passes itself to the adapter as the OnClickPhrase listener, so row taps arrive in
 * playSoundPhrase and onClickFavorite with the row position.
 */
public class VocabularyTabFragment extends Fragment implements OnClickPhrase {

    private View fragment;
    private ListView listView;
    GeneralEntry lessonEntry = new GeneralEntry();
    /**
     * The word currently being played or fetched; each audio method builds its file path and URL
     * from this entry.
     */
    GeneralEntry exampleEntry = new GeneralEntry();
    /**
     * Stays null until the server reply arrives with a non-empty list, which is why onResume
     * checks it.
     */
    ArrayList<GeneralEntry> vocabList;
    WordsAdapter adapter;

    private boolean isTTSInitialized = false;
    private TextToSpeech tts = null;
    private MediaPlayer mp;
    /**
     * The most recent download task; speakAudio checks it so taps are ignored while one is
     * running.
     */
    DownloadFile download;
    int fileLength;
    long total = 0;

    /**
     * Stores the entry under the same key that onCreate and onSaveInstanceState use.
     */
    public static VocabularyTabFragment newInstance(GeneralEntry lessonEntry) {
        VocabularyTabFragment fragment = new VocabularyTabFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("EXTRA_LESSON_ENTRY", lessonEntry);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            lessonEntry = (GeneralEntry) bundle.getSerializable("EXTRA_LESSON_ENTRY");
        }
        // Saved state is read after the arguments, so a restored entry takes precedence.
        if (savedInstanceState != null) {
            lessonEntry = (GeneralEntry) savedInstanceState.getSerializable("EXTRA_LESSON_ENTRY");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("EXTRA_LESSON_ENTRY", lessonEntry);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragment = inflater.inflate(R.layout.fragment_vocabulary_tab, container, false);
        listView = fragment.findViewById(R.id.list_vocab);
        // Both the data request and the TTS setup are asynchronous, so the view is returned before
        // either finishes.
        getData();

        // Init TTS
        initializeTTS();
        return fragment;
    }

    private List<UnifiedNativeAd> mNativeAds = new ArrayList<>();
    private AdLoader adLoader;

    private void getData() {
        WebserviceMess mess = new WebserviceMess();
        // The request carries message id 7 and the lesson entry as its data. The handler below is
        // created on the main thread, so its callback runs there.
        mess.setMessId(7);
        mess.setData(lessonEntry);
        new ServerDataController(getActivity(), new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The fade-in runs before the checks, so the list is revealed even when the reply
                // is empty.
                UtilFunction.fadeInView(listView, 400);
                WebserviceMess result = (WebserviceMess) msg.obj;
                if (result == null) return false;
                vocabList = (ArrayList<GeneralEntry>) result.getData();
                if (vocabList == null || vocabList.size() == 0) return false;
                // The reply can arrive after the fragment is detached; BookMarkDB and the adapter
                // both need an activity, so the list is not bound then.
                if (getActivity() == null || !isAdded()) return false;

                BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
                // The same bookmark pass runs again in onResume, so rows match the database each
                // time the fragment comes back.
                bookMarkDB.setExampleBookmark(vocabList);

                adapter = new WordsAdapter(getActivity(), vocabList, VocabularyTabFragment.this);
                listView.setAdapter(adapter);

                return false;
            }
        }), mess).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Engine setup is asynchronous: isTTSInitialized stays false until onInit reports SUCCESS, and
     * until then speakTTSUK does nothing.
     */
    public void initializeTTS() {
        try {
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

    public void speakAudio() {
        // While a download is running, further play requests are dropped rather than queued.
        if (download != null && download.isDownloading()) {
            return;
        }
        File dir = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2097152L, true);
        if (dir == null) return;

        // Cached audio lives at storage dir / audio folder for the entry type / id.mp3, so id 42
        // maps to .../42.mp3. onClickFavorite and playSoundSdUK rebuild the same path with the
        // same arguments, so all three must change together.
        String dirFile = dir.getAbsolutePath() + File.separator + Def.getSdcardAudioFolder(exampleEntry.getType());
        String fileName = exampleEntry.getId() + ".mp3";
        File file = new File(dirFile, fileName);
        if (file.exists()) {
            // play sound in Sdcard
            playSoundSdUK();
            return;
        }
        // Offline with no cached file, playSoundSdUK fails to open the file and falls back to
        // speaking the title.
        if (!UtilFunction.isOnline(getActivity())) {
            playSoundSdUK();
            return;
        }

        // DownloadFile signals this handler whether or not the download succeeded. A failed
        // download deletes its file, so playback then falls back to TTS.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                playSoundSdUK();
                return false;
            }
        });
        download = new DownloadFile(handler, exampleEntry.getUrlAudio(), file.getAbsolutePath());
        download.execute();
    }

    public void speakTTSUK() {
        if (isTTSInitialized && tts != null) {
            try {
                // isLanguageAvailable returns negative codes for missing or unsupported languages,
                // so US English is set only when it is usable; otherwise the engine keeps its
                // current language.
                if (tts.isLanguageAvailable(Locale.US) >= 0) {
                    tts.setLanguage(Locale.US);
                }
                tts.setSpeechRate(0.6f);
                // QUEUE_FLUSH drops any utterance still queued, so quick taps speak only the
                // latest word.
                tts.speak(exampleEntry.getTitle().trim(), TextToSpeech.QUEUE_FLUSH, null);
            } catch (Exception e) {
                Log.e("TTS", "speakUSLocale: " + e.toString());
            }
        }
    }

    public void shutdownTTS() {
        if (tts != null) {
            try {
                tts.shutdown();
            } catch (Exception ex) {
            }
            // Clearing the reference stops speakTTSUK from using the engine after shutdown.
            tts = null;
        }
    }

    @Override
    public void onDestroy() {
        shutdownTTS();
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClickFavorite(int position) {
        // Fetches the word's mp3 into the cache without playing it. Speech is used only when no
        // storage directory can be obtained.
        exampleEntry = vocabList.get(position);
        File dir = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2097152L, true);
        if (dir == null) {
            speakTTSUK();
            return;
        }

        String dirFile = dir.getAbsolutePath() + File.separator + Def.getSdcardAudioFolder(exampleEntry.getType());
        String fileName = exampleEntry.getId() + ".mp3";
        final File audioFile = new File(dirFile, fileName);
        // An already cached file or an offline device ends the call with no download.
        if (audioFile.exists()) {
            return;
        }

        if (!UtilFunction.isOnline(getActivity())) {
            return;
        }

        // The library writes straight to the cache path. On error, any partial file is deleted so
        // a later exists() check does not treat it as cached. The progress and completion
        // callbacks are empty.
        AndroidNetworking.download(exampleEntry.getUrlAudio(), dirFile, fileName)
                .setTag("downloadAudio")
                .setPriority(Priority.MEDIUM)
                .build()
                .setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long totalBytes) {

                    }
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                    }

                    @Override
                    public void onError(ANError errorCode) {
                        if (audioFile.exists()) {
                            audioFile.delete();
                        }
                    }
                });
    }

    @Override
    public void playSoundPhrase(int position) {
        exampleEntry = vocabList.get(position);
        speakAudio();
    }

    /**
     * One MediaPlayer is reused across plays. reset returns it to the idle state, where
     * setDataSource is allowed again.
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
            File dir = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2097152L, true);
            if (dir == null) return;

            String dirFile = dir.getAbsolutePath() + File.separator + Def.getSdcardAudioFolder(exampleEntry.getType());
            String fileName = exampleEntry.getId() + ".mp3";
            File file = new File(dirFile, fileName);
            // A missing file throws here, which lands in the catch block and speaks the title
            // instead.
            FileInputStream fis = new FileInputStream(file);
            try {
                mp.setDataSource(fis.getFD());
            } finally {
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns,
                // so the stream is closed before prepare.
                fis.close();
            }
            // prepare is synchronous and runs on the main thread; it is short here because the
            // source is a local file.
            mp.prepare();
            mp.setVolume(1f, 1f);
            mp.setLooping(false);
            mp.start();
        } catch (Exception e) {
            // The failed player is released and dropped, so the next call starts with a new one.
            // The title is then spoken instead.
            if (mp != null) {
                mp.release();
            }
            mp = null;
            speakTTSUK();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both checks guard against resuming before the server reply has bound a list.
        if (adapter != null && vocabList != null) {
            BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
            bookMarkDB.setExampleBookmark(vocabList);
            adapter.setData(vocabList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies a URL to a local file on a background thread. It returns an error message, or null on
     * success, and signals the handler from the main thread when done.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {
        private boolean isDownloading = false;
        private Handler handler;
        private String urlAudio;
        private String desFile;

        public DownloadFile(Handler handler, String urlAudio, String desFile) {
            this.handler = handler;
            this.urlAudio = urlAudio;
            this.desFile = desFile;
        }

        public boolean isDownloading() {
            return isDownloading;
        }

        @Override
        protected String doInBackground(String... f_url) {
            // The flag is also set in onPreExecute. Each failure path clears it, and onPostExecute
            // clears it in all cases.
            isDownloading = true;
            File f = new File(desFile);
            // The cache folder for the entry type may not exist yet, and FileOutputStream would
            // fail without it.
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            String error = null;
            InputStream input = null;
            try {

                // The content length comes from one connection; the bytes are read from a second
                // request made by openStream.
                URL url = new URL(urlAudio);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a tipical 0-100% progress bar
                fileLength = connection.getContentLength();
                // download the file
                input = new BufferedInputStream(url.openStream());
            } catch (Exception e) {
                isDownloading = false;
                error = e.getMessage();
            }
            // A null stream means the connection step failed and error is already set, so the copy
            // is skipped.
            if (input != null) {
                OutputStream output = null;
                try {
                    output = new FileOutputStream(desFile);
                    byte data[] = new byte[8 * 1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) {
                            // The percentage comes from the shared total, e.g. 40960 of 81920
                            // bytes gives 50. onProgressUpdate adds nothing beyond the base call.
                            publishProgress((int) (total * 100 / fileLength));
                        }
                        output.write(data, 0, count);
                    }
                    output.flush();
                    output.close();
                    input.close();
                } catch (Exception e) {
                    isDownloading = false;
                    error = e.getMessage();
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
            // Any error removes the partial file so the exists() checks elsewhere never treat it
            // as a complete cached mp3.
            if (error != null) {
                f.delete();
            }
            return error;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isDownloading = true;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // This runs on the main thread. It clears the flag before notifying, so a tap made
            // after playback starts is not ignored.
            isDownloading = false;
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
    }

}
