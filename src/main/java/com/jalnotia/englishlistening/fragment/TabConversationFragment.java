/*
 * Shows the conversation lessons for one level in a list and a grid that share one adapter, and
 * plays each lesson's audio. On creation it tries to download the level's database file, then
 * always requests the lessons through ServerDataController (message id 8, the level as data). Once
 * lessons arrive it applies bookmarks and may insert native ads into the same list. For audio,
 * checkAudioFile looks for the cached file on a worker thread and posts the result to
 * handleGetSound, which either streams it with StreamingMediaPlayer or downloads it with
 * DownloadFile and then streams it. lessonList, indexLesson, audioStreamer and download are shared
 * by all of these paths.
 */
package com.jalnotia.englishlistening.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.adapter.LessonAdapter;
import com.jalnotia.englishlistening.common.Def;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.jalnotia.englishlistening.controller.ServerDataController;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.AudioUpdateEntry;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.jalnotia.englishlistening.object.StreamingMediaPlayer;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilMyToast;
import mivavo.lib.common.UtilRandom;
import mivavo.lib.common.UtilStorage;
import mivavo.lib.common.WebserviceMess;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class TabConversationFragment extends Fragment implements View.OnClickListener {
    private View fragment;

    LessonAdapter adapter;
    ArrayList<GeneralEntry> lessonList;
    ListView listView;
    GridView gridviewCategory;
    DownloadFile download;
    /**
     * Position in lessonList of the lesson whose audio is checked, downloaded and played; the
     * cache folder and file name are both taken from that entry.
     */
    int indexLesson = 0;
    ImageView imgPlay;
    SeekBar sbPlayer;
    /**
     * Picks which database file is downloaded and is sent as the data of the lesson request; 11 is
     * used when no argument is given.
     */
    int level = 11;
    /**
     * Number of ads asked for in the single loadAds call.
     */
    private static final int NUMBER_OF_ADS = 2;
    private AdLoader adLoader;

    /**
     * Holds every ad the loader delivers, so they can be placed into lessonList and destroyed in
     * onDestroy.
     */
    private final List<NativeAd> mNativeAds = new ArrayList<>();
    boolean isPlaying = false;
    /**
     * Current streamer; the old one is interrupted before it is replaced or dropped.
     */
    StreamingMediaPlayer audioStreamer = null;
    /**
     * Set true when a background download starts and reset to false only after a successful one.
     */
    boolean isDownloading = false;

    /**
     * Gets progress and completion messages from StreamingMediaPlayer; they are ignored once the
     * activity is gone or finishing, so views are not touched after the screen closes.
     */
    Handler updateScreenHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message paramMessage) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                return updateScreen(paramMessage);
            }

            return false;
        }
    });

    /**
     * Gets the result of checkAudioFile: obj holds the cached audio path, or null when no file
     * exists, which leads to the download path instead of playback.
     */
    Handler handleGetSound = new Handler(msg -> {
            if (getActivity() == null || getActivity().isFinishing()) {
                return false;
            }

            if (msg == null) {
                return true;
            }

            String mPath = (String) msg.obj;
            if (mPath != null && !mPath.equals("")) {
                //play sound
                startStreamingAudio();
            } else {
                //download
                askToDownload();
            }

            return false;
        });

    /**
     * Stores the level in the arguments under the key that onCreate reads; the boxed Integer put
     * here is read back with getInt.
     */
    public static TabConversationFragment newInstance(int level) {
        TabConversationFragment fragment = new TabConversationFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("EXTRA_LEVEL_CONVERSATION_FRAGMENT", level);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.level = bundle.getInt("EXTRA_LEVEL_CONVERSATION_FRAGMENT", 11);
        }
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragment = inflater.inflate(R.layout.fragment_tab_conversation, container, false);
        ((TextView) requireActivity().findViewById(R.id.tv_title)).setText(getString(R.string.tab_conversation));
        listView = fragment.findViewById(R.id.listcategory);
        gridviewCategory = fragment.findViewById(R.id.gridview_category);
        imgPlay = fragment.findViewById(R.id.img_play);
        sbPlayer = fragment.findViewById(R.id.sb_player);
        // Loading starts right away; the progress view stays visible until getConversation's
        // callback hides it.
        downloadConversation();
        return fragment;
    }

    /**
     * Needs a storage folder with at least 2L * 1024 * 1024 = 2,097,152 bytes free; without one it
     * returns and nothing is loaded. Offline it skips the download and requests lessons directly.
     * Online it saves the file as <storage>/data/<fileName>. Both the success and the error
     * callbacks request the lessons, so they are requested whether or not the download worked.
     */
    private void downloadConversation() {
        File mediaStorageDir = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2L * 1024 * 1024, true);
        if (mediaStorageDir == null) {
            return;
        }

        if (!UtilFunction.isOnline(getActivity())) {
            getConversation();
            return;
        }

        String destinationPath = mediaStorageDir.getAbsolutePath() + File.separator + "data";
        String sourceUrl = "";
        String fileName = "";
        // Levels 11, 12 and 13 each have their own file; any other level gets the generic
        // conversation file.
        switch (level) {
            case 11:
                sourceUrl = "https://www.dropbox.com/scl/fi/FILE_ID/conversation_level1_v1.db?rlkey=RLKEY&dl=1";
                fileName = "conversation_level1_v1.db";
                break;

            case 12:
                sourceUrl = "https://www.dropbox.com/scl/fi/FILE_ID/conversation_level2_v1.db?rlkey=RLKEY&dl=1";
                fileName = "conversation_level2_v1.db";
                break;

            case 13:
                sourceUrl = "https://www.dropbox.com/scl/fi/FILE_ID/conversation_level3.db?rlkey=RLKEY&dl=1";
                fileName = "conversation_level3.db";
                break;

            default:
                sourceUrl = "https://www.dropbox.com/s/FILE_ID/conversation.db?dl=1";
                fileName = "conversation.db";
                break;
        }

        // The tag names this request within the networking library, and the progress callback is
        // left empty.
        AndroidNetworking.download(sourceUrl,
                        destinationPath,
                        fileName)
                .setTag("downloadConversationDatabase")
                .setPriority(Priority.MEDIUM)
                .build()
                .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                    // Progress
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        // Download completed
                        getConversation();
                    }

                    @Override
                    public void onError(ANError anError) {
                        getConversation();
                    }
                });
    }

    /**
     * Builds request id 8 with the level as data and runs ServerDataController on the thread pool.
     * The callback reveals both views and hides the progress bar before it looks at the result, so
     * they are shown even when nothing came back.
     */
    private void getConversation() {
        WebserviceMess obj = new WebserviceMess();
        obj.setMessId(8);
        obj.setData(level);
        new ServerDataController(getActivity(), new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                UtilFunction.fadeInView(listView, 400);
                UtilFunction.fadeInView(gridviewCategory, 400);
                fragment.findViewById(R.id.progress_download).setVisibility(View.GONE);
                WebserviceMess mess = (WebserviceMess) msg.obj;
                if (mess == null) {
                    return false;
                }

                lessonList = (ArrayList<GeneralEntry>) mess.getData();
                // The list is filled only when it is non-empty and the fragment is still attached;
                // setLessonBookMark applies the stored bookmark state to the entries before the
                // adapter is built.
                if (lessonList != null && lessonList.size() != 0 && getActivity() != null && isAdded()) {
                    BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
                    bookMarkDB.setLessonBookMark(lessonList);
                    adapter = new LessonAdapter(getActivity(), lessonList, false, false);
                    listView.setAdapter(adapter);
                    gridviewCategory.setAdapter(adapter);
                    // Ads are loaded only in portrait, when online, and when the list has no ad
                    // entries yet, so a reload does not add a second set.
                    if (!UtilFunction.isLandScape(getActivity()) && UtilFunction.isOnline(getActivity()) && !isHasNativeAds()) {
                        loadNativeAds();
                    }
                    return false;
                }

                // The empty-state view is shown only when offline; an empty result while online
                // leaves both views empty with no message.
                if (!UtilFunction.isOnline(getActivity()))
                    fragment.findViewById(R.id.ln_empty).setVisibility(View.VISIBLE);
                return false;
            }
        }), obj).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the stored bookmark state back into the same list and refreshes both views, so
     * bookmark changes saved while the fragment was paused show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null && lessonList != null) {
            BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
            bookMarkDB.setLessonBookMark(lessonList);
            adapter.setData(lessonList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops the streamer, drops pending player messages so updateScreen is not called after
     * destruction, and frees every loaded ad.
     */
    @Override
    public void onDestroy() {
        if (audioStreamer != null) {
            audioStreamer.interrupt();
            audioStreamer = null;
        }
        updateScreenHandler.removeCallbacksAndMessages(null);
        for (NativeAd ad : mNativeAds) {
            ad.destroy();
        }
        mNativeAds.clear();
        super.onDestroy();
    }

    /**
     * Shows the play button, interrupts any previous streamer and creates a new one bound to
     * imgPlay and updateScreenHandler. The audio path is built from the lesson's type folder and
     * audio file name. If the cached file is missing it returns with the button still visible. Any
     * exception hides the button.
     */
    private void startStreamingAudio() {
        imgPlay.setVisibility(View.VISIBLE);
        try {
            if (audioStreamer != null) {
                audioStreamer.interrupt();
            }
            audioStreamer = new StreamingMediaPlayer(getActivity(), imgPlay,
                    updateScreenHandler);

            File mFile = UtilStorage.getCacheFile(getActivity(), "jalnotia.englishlistening" + File.separator + Def.getSdcardAudioFolder(lessonList.get(indexLesson).getType()), lessonList.get(indexLesson).getFileAudioName());
            if (mFile == null) {
                return;
            }

            audioStreamer.startStreaming(mFile.getAbsolutePath());
            // After 100 ms a simulated click goes through onClick, which finds the file and then
            // starts the media player or, if it is not ready, calls play().
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    onClick(imgPlay);
                }
            }, 100);
        } catch (Exception e) {
            // Error
            Log.e("TabConversation", "Unable to start audio", e);
            imgPlay.setVisibility(View.GONE);
        }
    }

    /**
     * PLAY_COMPLETE resets the seek bar, then either restarts the track (replay setting on) or
     * pauses it and shows the play icon. Any other message must carry an AudioUpdateEntry whose
     * progress and secondary progress are copied to the seek bar.
     */
    boolean updateScreen(Message paramMessage) {
        if (paramMessage == null) {
            return true;
        }

        if (paramMessage.what == StreamingMediaPlayer.PLAY_COMPLETE) {
            sbPlayer.setProgress(0);
            if (ReferenceControl.isReplay(getActivity())) {
                audioStreamer.getMediaPlayer().start();
            } else {
                imgPlay.setImageResource(R.drawable.ic_play);
                audioStreamer.getMediaPlayer().pause();
            }

            return false;
        }

        AudioUpdateEntry audioInfo = (AudioUpdateEntry) paramMessage.obj;
        if (audioInfo == null) {
            return false;
        }

        sbPlayer.setProgress(audioInfo.getProgress());
        sbPlayer.setSecondaryProgress(audioInfo.getSecond_progress());
        return false;
    }

    /**
     * Cancels a running download, clears the seek bar and the button state, stops the streamer,
     * then reruns checkAudioFile to choose between playing and downloading.
     */
    private void resetScreen() {
        if (download != null) {
            download.cancel(true);
            download = null;
        }
        sbPlayer.setSecondaryProgress(0);
        sbPlayer.setProgress(0);
        isPlaying = false;
        imgPlay.setImageResource(R.drawable.ic_play);
        imgPlay.setVisibility(View.GONE);

        if (audioStreamer != null) {
            audioStreamer.interrupt();
            audioStreamer = null;
        }

        checkAudioFile();
    }

    /**
     * Only img_play is handled. A missing cached file leads back to checkAudioFile, which may
     * start a download. Otherwise pause or start is chosen from the player's own isPlaying state;
     * isPlaying here just flips on each click.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_play:
                File mFile = UtilStorage.getCacheFile(getActivity(), "jalnotia.englishlistening" + File.separator + Def.getSdcardAudioFolder(lessonList.get(indexLesson).getType()), lessonList.get(indexLesson).getFileAudioName());
                if (mFile == null) {
                    checkAudioFile();
                } else {
                    isPlaying = !isPlaying;
                    if (audioStreamer != null && audioStreamer.getMediaPlayer() != null) {
                        if (audioStreamer.getMediaPlayer().isPlaying()) {
                            audioStreamer.getMediaPlayer().pause();
                            imgPlay.setImageResource(R.drawable.ic_play);
                        } else {
                            audioStreamer.getMediaPlayer().start();
                            imgPlay.setImageResource(R.drawable.ic_pause);
                        }
                    } else {
                        play();
                        imgPlay.setImageResource(R.drawable.ic_pause);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when no streamer has been created.
     */
    private void play() {
        if (audioStreamer != null) {
            audioStreamer.startMediaPlayer();
        }
    }

    /**
     * Needs the sdcard and shows a message without it. The worker thread waits 200 ms, looks for
     * the cached file and keeps the stored downloaded flag in step. A found file writes true only
     * when the flag was false; a missing file always writes false. The path, or null, is then
     * posted to handleGetSound.
     */
    private void checkAudioFile() {
        if (!UtilFunction.isSdcardConnected()) {
            UtilMyToast.showMyMessage(getActivity(), getString(R.string.not_found_sdcard));
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                UtilFunction.sleep(200);
                String path = null;
                File mFile = UtilStorage.getCacheFile(getActivity(), "jalnotia.englishlistening" + File.separator + Def.getSdcardAudioFolder(lessonList.get(indexLesson).getType()), lessonList.get(indexLesson).getFileAudioName());
                if (mFile != null) {
                    path = mFile.getAbsolutePath();
                    if (!lessonList.get(indexLesson).isDownloaded()) {
                        BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
                        lessonList.get(indexLesson).setDownloaded(true);
                        bookMarkDB.addLessonBookmark(lessonList.get(indexLesson));
                    }
                } else {
                    BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
                    lessonList.get(indexLesson).setDownloaded(!true);
                    bookMarkDB.addLessonBookmark(lessonList.get(indexLesson));
                }

                // what is 0 and obj is the path, which handleGetSound reads.
                Message msg = handleGetSound.obtainMessage(0, path);
                handleGetSound.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Needs a connection. createCacheFile asks for 3L * 1024 * 1024 = 3,145,728 bytes free, and a
     * null result shows the not-enough-space message. The task gets the lesson's audio URL and the
     * new file's path as its two parameters.
     */
    protected void askToDownload() {
        if (!UtilFunction.isOnline(getActivity())) {
            UtilMyToast.showMyMessage(getActivity(), getString(R.string.no_internet_connect_download_audio));
            return;
        }

        File file = UtilStorage.createCacheFile(getActivity(), 3L * 1024 * 1024, "jalnotia.englishlistening", Def.getSdcardAudioFolder(lessonList.get(indexLesson).getType()), lessonList.get(indexLesson).getFileAudioName(), false);
        if (file == null) {
            UtilMyToast.showMyMessage(getActivity(), getString(R.string.not_enough_space));
            return;
        }

        String data = lessonList.get(indexLesson).getUrlAudio();
        download = new DownloadFile();
        download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data, file.getAbsolutePath());
    }

    /**
     * params[0] is the URL and params[1] the destination path. doInBackground returns null on
     * success or a message string; onPostExecute shows that message, or marks the lesson
     * downloaded and streams it.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {
        /**
         * Kept as floats so the percentage is computed without integer truncation.
         */
        private float total = 0;
        private float fileLength = 0;

        protected String doInBackground(String... params) {
            isDownloading = true;
            // Fewer than two parameters returns an error before anything is opened.
            if (params == null || params.length < 2) {
                return getString(R.string.error_downloading);
            }

            File destinationFile = new File(params[1]);
            // Creates missing parent folders so the FileOutputStream below can open the path.
            if (!destinationFile.getParentFile().exists()) {
                destinationFile.getParentFile().mkdirs();
            }

            String msgError = null;
            InputStream input = null;
            try {
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                fileLength = connection.getContentLength();
                // download the file
                input = new BufferedInputStream(url.openStream());
            } catch (Exception e1) {
                msgError = getString(R.string.error_downloading);
            }

            if (input != null) {
                OutputStream output = null;
                try {
                    output = new FileOutputStream(params[1]);
                    byte[] data = new byte[8192];
                    int count;
                    // Copies in 8 KB chunks. Cancellation is checked before each write and
                    // reported with the cancel label. Example: after 4,194,304 of 8,388,608 bytes,
                    // percent = 4,194,304 * 100 / 8,388,608 = 50.
                    while ((count = input.read(data)) != -1) {
                        if (isCancelled()) {
                            msgError = getString(R.string.btn_cancel);
                            break;
                        }

                        total += count;
                        // Guards against dividing by an unknown (-1) or zero length.
                        if (fileLength > 0) {
                            float percent = total * 100 / fileLength;
                            publishProgress((int) (percent));
                        }
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    input.close();
                } catch (Exception e1) {
                    msgError = getString(R.string.error_downloading);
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

            // Deletes the partial file after an error or cancellation, so the cache lookup never
            // finds a truncated audio file.
            if (msgError != null || isCancelled()) {
                destinationFile.delete();
            }

            return msgError;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On failure only the message is shown, and isDownloading stays true.
            if (result != null) {
                UtilMyToast.showMyMessage(getActivity(), result);
                return;
            }

            isDownloading = false;
            BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
            lessonList.get(indexLesson).setDownloaded(true);
            bookMarkDB.addLessonBookmark(lessonList.get(indexLesson));
            startStreamingAudio();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The download percentage appears as the seek bar's secondary progress.
            sbPlayer.setSecondaryProgress(progress[0]);
        }
    }

    /**
     * Skipped when the pro flag is set. Each delivered ad is added to mNativeAds, and insertion
     * runs once the loader stops loading. A failure also triggers insertion, so whatever ads did
     * arrive are still placed.
     */
    private void loadNativeAds() {
        if (mivavo.lib.controler.ReferenceControl.isProActive(getActivity())) {
            return;
        }

        AdLoader.Builder builder = new AdLoader.Builder(getActivity(),
                getString(R.string.admob_id_native));
        adLoader = builder.forNativeAd(
                        nativeAd -> {
                            mNativeAds.add(nativeAd);
                            if (!adLoader.isLoading()) {
                                insertAdsInMenuItems();
                            }
                        }).withAdListener(
                        new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                Log.e("MainActivity", "The previous native ad failed to load. Attempting to"
                                        + " load another.");
                                if (!adLoader.isLoading()) {
                                    insertAdsInMenuItems();
                                }
                            }
                        })
                .build();

        Bundle extras = new Bundle();
        AdRequest request = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        // A single request for NUMBER_OF_ADS ads.
        adLoader.loadAds(request, NUMBER_OF_ADS);
    }

    /**
     * Spreads the ads through lessonList. Example: with 20 lessons and 2 ads, step = 20 / 2 + 1 =
     * 11. If UtilRandom.random(8, 9) returns 8, the first ad goes at 8 (size becomes 21) and the
     * next at 19. The index is clamped to size - 1 so add never goes past the end, and the adapter
     * is refreshed after each insertion.
     */
    private void insertAdsInMenuItems() {
        if (mNativeAds.size() <= 0) {
            return;
        }

        int step = (lessonList.size() / mNativeAds.size()) + 1;
        int atIndex = Math.min(UtilRandom.random(8, 9), lessonList.size());
        for (NativeAd ad : mNativeAds) {
            GeneralEntry gEntry = new GeneralEntry();
            // Type 10 marks an ad entry; isHasNativeAds looks for it.
            gEntry.setType(10);
            gEntry.setUnifiedNativeAd(ad);
            lessonList.add(atIndex, gEntry);
            if (adapter != null) {
                adapter.setData(lessonList);
                adapter.notifyDataSetChanged();
            }

            atIndex = atIndex + step;
            if (atIndex > (lessonList.size() - 1)) {
                atIndex = (lessonList.size() - 1);
            }
        }
    }

    /**
     * Returns true as soon as an ad entry (type 10) is found, and false for a null or empty list.
     */
    private boolean isHasNativeAds() {
        if (lessonList == null || lessonList.size() == 0)
            return false;


        for (GeneralEntry gEntry : lessonList) {
            if (gEntry.getType() == 10) {
                return true;
            }
        }

        return false;
    }
}
