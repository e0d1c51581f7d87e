/*
 * Loads a lesson list from the server, shows it through one adapter in both a list and a grid, and
 * mixes native ads into the list. It also plays the current lesson's audio from a cache file and
 * downloads that file first when it is missing. On the data side, onCreateView calls getData,
 * whose callback builds the adapter and then calls loadNativeAds. On the audio side,
 * checkAudioFile looks up the cache file on a worker thread and posts the path to handleGetSound.
 * handleGetSound then either calls askToDownload, which runs DownloadFile, or calls
 * startStreamingAudio, whose streamer reports progress back through updateScreenHandler. All of
 * these share lessonList and indexLesson, and ad insertion adds entries to that same list.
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

import androidx.fragment.app.Fragment;

import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.adapter.LessonAdapter;
import com.jalnotia.englishlistening.common.AdsUtil;
import com.jalnotia.englishlistening.common.Def;
import com.jalnotia.englishlistening.common.GoogleMobileAdsConsentManager;
import com.jalnotia.englishlistening.common.UtilPurchase;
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

public class TabAdvancedDetailFragment extends Fragment implements View.OnClickListener {

    /**
     * Number of native ads asked for in the single loadAds call; insertAdsInMenuItems spreads
     * however many actually loaded across the lesson list.
     */
    private final static int NUMBER_OF_ADS = 2;
    ListView listView;
    GridView gridviewCategory;
    ImageView imgPlay;
    SeekBar sbPlayer;
    LessonAdapter adapter;
    /**
     * Position in lessonList of the lesson whose audio is checked, downloaded and played; every
     * audio method reads lessonList.get(indexLesson), so the list must be loaded and the index in
     * range before any of them runs.
     */
    int indexLesson = 0;
    //vars to play audio
    boolean isPlaying = false;
    /**
     * Streamer for the current lesson; startStreamingAudio interrupts and replaces it each time,
     * and it stays null until the first stream starts.
     */
    StreamingMediaPlayer audioStreamer = null;
    /**
     * Kept so that resetScreen can cancel a download that is still running.
     */
    DownloadFile download;
    /**
     * Set true when a download begins and cleared only after a download succeeds, so it stays true
     * after a failed or cancelled download.
     */
    boolean isDownloading = false;
    /**
     * Receives progress and completion messages from the streamer; they are dropped once the host
     * activity is gone or finishing, so views of a dead activity are never touched.
     */
    Handler updateScreenHandler = new Handler(msg -> {
        if (getActivity() != null && !getActivity().isFinishing()) {
            return updateScreen(msg);
        }
        return false;
    });
    /**
     * Lessons from the server, later with ad entries of type 100 inserted among them; the adapter,
     * the audio methods and the ad code all share this list.
     */
    ArrayList<GeneralEntry> lessonList;
    private View fragment;
    private AdLoader adLoader;
    /**
     * Native ads loaded so far; onDestroy destroys each one and empties the list.
     */
    private List<NativeAd> mNativeAds = new ArrayList<>();
    /**
     * Gets the cached file path from checkAudioFile's worker thread: a null or empty path means no
     * cached audio, so a download is offered; any other path starts streaming.
     */
    Handler handleGetSound = new Handler(msg -> {
        if(getActivity() == null || getActivity().isFinishing()){
            return false;
        }

        if (msg == null)
            return true;

        String audio = (String) msg.obj;

        if (audio == null || audio.isEmpty()) {
            askToDownload();
            return false;
        } else {
            startStreamingAudio();
        }
        return false;
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds both a list and a grid; loadNativeAds later checks which of the two is
        // visible to decide how ads are shown.
        fragment = inflater.inflate(R.layout.fragment_lesson, container, false);
        listView = fragment.findViewById(R.id.listcategory);
        gridviewCategory = fragment.findViewById(R.id.gridview_category);
        imgPlay = fragment.findViewById(R.id.img_play);
        sbPlayer = fragment.findViewById(R.id.sb_player);
        getData();
        return fragment;
    }

    private void getData() {

        final WebserviceMess mess = new WebserviceMess();
        // The id travels to ServerDataController inside the message; the reply comes back on the
        // handler below as a WebserviceMess whose data is the lesson list.
        mess.setMessId(3);
        ServerDataController task = new ServerDataController(getActivity(), new Handler(msg -> {

            // The views fade in even when the reply is null or empty, so an empty screen still
            // appears.
            UtilFunction.fadeInView(listView, 400);
            UtilFunction.fadeInView(gridviewCategory, 400);

            WebserviceMess messResult = (WebserviceMess) msg.obj;

            if (messResult == null) {
                return false;
            }

            lessonList = (ArrayList<GeneralEntry>) messResult.getData();

            // The adapter is built only when lessons arrived and the fragment is still attached,
            // because this callback can run after the fragment has been detached.
            if (lessonList != null && !lessonList.isEmpty() && getActivity()!=null && isAdded()) {
                BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
                // The list passes through BookMarkDB.setLessonBookMark before the adapter sees it;
                // onResume repeats the same step.
                bookMarkDB.setLessonBookMark(lessonList);
                // One adapter backs both the ListView and the GridView, so a change to its data
                // shows in both views.
                adapter = new LessonAdapter(getActivity(), lessonList,true,false);
                listView.setAdapter(adapter);
                gridviewCategory.setAdapter(adapter);
                loadNativeAds();
            }

            return false;
        }), mess);
        // Runs on the thread pool instead of the default serial executor, so it does not wait
        // behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies bookmark data on each return to the fragment; this is skipped until the first
        // load has built the adapter.
        if (adapter != null && lessonList != null) {
            BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
            bookMarkDB.setLessonBookMark(lessonList);
            adapter.setData(lessonList);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        for (NativeAd ad : mNativeAds) {
            ad.destroy();
        }
        mNativeAds.clear();
        super.onDestroy();
    }

    /**
     * Interrupts any old streamer and points a new one at the cached file. If the file is missing,
     * it returns with the button visible and the new streamer never started. Any exception hides
     * the play button.
     */
    private void startStreamingAudio() {
        imgPlay.setVisibility(View.VISIBLE);
        try {
            if (this.audioStreamer != null) {
                this.audioStreamer.interrupt();
            }
            this.audioStreamer = new StreamingMediaPlayer(TabAdvancedDetailFragment.this.getActivity(), imgPlay, updateScreenHandler);
            // The cache path is jalnotia.englishlistening/<folder for the lesson type>/<audio file
            // name>; onClick and checkAudioFile build the same path, and askToDownload passes the
            // same parts.
            File file = UtilStorage.getCacheFile(getActivity(), "jalnotia.englishlistening" + File.separator + Def.getSdcardAudioFolder(lessonList.get(indexLesson).getType()), lessonList.get(indexLesson).getFileAudioName());
            if (file == null)
                return;
            this.audioStreamer.startStreaming(file.getAbsolutePath());
            // After 100 ms, a simulated tap on the play button sends control through onClick,
            // whose normal toggle starts playback and shows the pause icon.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onClick(imgPlay);
                }
            }, 100);

        } catch (Exception e) {
            Log.e("TabAdvancedDetail", "Unable to start audio", e);
            imgPlay.setVisibility(View.GONE);
        }
    }

    /**
     * A PLAY_COMPLETE message resets the seek bar, then either restarts the player when replay is
     * on or pauses it and shows the play icon. Every other message carries an AudioUpdateEntry
     * whose two values fill the primary and secondary bars. A null message is the only case that
     * returns true.
     */
    boolean updateScreen(Message msg) {
        if (msg == null)
            return true;

        // 100: playback completed
        if (msg.what == StreamingMediaPlayer.PLAY_COMPLETE) {
            sbPlayer.setProgress(0);
            if (ReferenceControl.isReplay(getActivity())) {
                // Calling start on a MediaPlayer that has completed plays the track again from the
                // beginning.
                audioStreamer.getMediaPlayer().start();
            } else {
                imgPlay.setImageResource(R.drawable.ic_play);
                audioStreamer.getMediaPlayer().pause();
            }
            return false;
        }

        AudioUpdateEntry aue = (AudioUpdateEntry) msg.obj;
        if (aue == null)
            return false;
        sbPlayer.setProgress(aue.getProgress());
        sbPlayer.setSecondaryProgress(aue.getSecond_progress());
        return false;
    }

    /**
     * Cancels any download, clears the seek bar and play state, hides the button and stops the
     * streamer. It then runs checkAudioFile so the current lesson is either streamed again or
     * offered for download.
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

    @Override
    public void onClick(View v) {
        // When the cached file is missing, the click starts checkAudioFile instead of toggling
        // playback. Otherwise an existing player is paused or started to match its real state.
        // With no player yet, play hands the start to the streamer. isPlaying flips on every
        // toggle click, whatever the player was doing.
        if (v.getId() == R.id.img_play) {
            if (UtilStorage.getCacheFile(getActivity(), "jalnotia.englishlistening" + File.separator + Def.getSdcardAudioFolder(lessonList.get(indexLesson).getType()), lessonList.get(indexLesson).getFileAudioName()) == null)
                checkAudioFile();
            else {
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
        }
    }

    private void play() {
        if (this.audioStreamer != null)
            this.audioStreamer.startMediaPlayer();
    }

    /**
     * Returns false at once, after a toast, when there is no SD card; otherwise it returns true
     * immediately, and the real outcome arrives later on handleGetSound.
     */
    private boolean checkAudioFile() {
        if (!UtilFunction.isSdcardConnected()) {
            UtilMyToast.showMyMessage(getActivity(), getString(R.string.not_found_sdcard));
            return false;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                // The worker waits 200 ms and then syncs the lesson's downloaded flag with the
                // cache. It writes to BookMarkDB when an existing file is not yet flagged, and it
                // writes every time the file is missing.
                UtilFunction.sleep(200);
                File fileAudio = UtilStorage.getCacheFile(getActivity(), "jalnotia.englishlistening" + File.separator + Def.getSdcardAudioFolder(lessonList.get(indexLesson).getType()), lessonList.get(indexLesson).getFileAudioName());
                Message mess;
                String url = null;

                if (fileAudio != null) {
                    url = fileAudio.getAbsolutePath();

                    if(!lessonList.get(indexLesson).isDownloaded()) {
                        BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
                        lessonList.get(indexLesson).setDownloaded(true);
                        bookMarkDB.addLessonBookmark(lessonList.get(indexLesson));
                    }
                } else {
                    BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
                    lessonList.get(indexLesson).setDownloaded(false);
                    bookMarkDB.addLessonBookmark(lessonList.get(indexLesson));
                }

                // Message what is 0 and obj is the path; a null path tells handleGetSound to offer
                // a download.
                mess = handleGetSound.obtainMessage(0, url);
                handleGetSound.sendMessage(mess);
            }
        }).start();

        return true;
    }

    protected void askToDownload() {
        if (!UtilFunction.isOnline(getActivity()))
            UtilMyToast.showMyMessage(getActivity(), getString(R.string.no_internet_connect_download_audio));
        else {
            // The size argument is 3 * 1024 * 1024 = 3,145,728 bytes; a null file is reported to
            // the user as not enough space, and no download starts.
            File file = UtilStorage.createCacheFile(getActivity(), 3 * 1024 * 1024L, "jalnotia.englishlistening", Def.getSdcardAudioFolder(lessonList.get(indexLesson).getType()), lessonList.get(indexLesson).getFileAudioName(), false);
            if (file == null) {
                UtilMyToast.showMyMessage(getActivity(), getString(R.string.not_enough_space));
                return;
            }
            download = new DownloadFile();

            String url = lessonList.get(indexLesson).getUrlAudio();
            // DownloadFile expects exactly two params: the source URL first and the target path
            // second.
            download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, file.getAbsolutePath());
        }
    }

    /**
     * Stops when the fragment is detached, when the pro purchase is active or when the device is
     * offline. With the grid visible, AdsUtil.addAdMod handles ads on the whole view and no native
     * ads are requested. A list that already has a type 100 entry is left alone, so repeated calls
     * add no duplicates.
     */
    private void loadNativeAds() {

        if(!this.isAdded()){
            return;
        }

        if (UtilPurchase.isProActive(requireActivity()))
            return;

        if (!UtilFunction.isOnline(getActivity()))
            return;

        if (gridviewCategory.getVisibility() == View.VISIBLE) {
            AdsUtil.addAdMod(requireActivity(), fragment);
            return;
        }

        if (isHasNativeAds())
            return;

        String adUnitId = getString(R.string.admob_id_native);

        AdLoader.Builder builder = new AdLoader.Builder(requireActivity(), adUnitId);
        adLoader = builder
                .forNativeAd(
                        ad -> {
                            // A native ad loaded successfully, check if the ad loader has finished loading
                            // and if so, insert the ads into the list.
                            mNativeAds.add(ad);
                            // Ads are inserted only once the loader has finished, so everything
                            // loaded goes in during one pass; whichever callback, success or
                            // failure, fires last triggers it.
                            if (!adLoader.isLoading()) {
                                insertAdsInMenuItems();
                            }
                        })
                .withAdListener(
                        new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // A native ad failed to load, check if the ad loader has finished loading
                                // and if so, insert the ads into the list.

                                super.onAdFailedToLoad(loadAdError);
                                Log.e("MainActivity", "The previous native ad failed to load. Attempting to"   + " load another.");
                                if (!adLoader.isLoading()) {
                                    insertAdsInMenuItems();
                                }
                            }
                        })
                .build();

        // Load the Native ads.
        Bundle extras = new Bundle();
        // The npa extra set to 1 asks AdMob for non-personalized ads when the consent manager says
        // ads may not be requested.
        if (!GoogleMobileAdsConsentManager.getInstance(requireActivity()).canRequestAds()) {
            extras.putString("npa", "1");
        }
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        adLoader.loadAds(adRequest, NUMBER_OF_ADS);
    }

    /**
     * Inserts the native ads into the list of lessons.
     */
    private void insertAdsInMenuItems() {
        // Worked example: with 20 lessons and 2 ads, offset = 20 / 2 + 1 = 11. A first index of 3
        // puts the first ad at 3, and the second ad goes at 14. Each later index is capped at the
        // last position, so an ad can never land past the end of the list.
        if (mNativeAds.isEmpty()) {
            return;
        }

        int offset = (lessonList.size() / mNativeAds.size()) + 1;
        // Random position of the first ad
        int index = UtilRandom.random(1, 6);
        // With only 2 lessons and a random index of 5, the index becomes 2, so the first ad is
        // appended at the end.
        if (index > lessonList.size()) {
            index = lessonList.size();
        }

        for (NativeAd ad : mNativeAds) {
            GeneralEntry generalEntry = new GeneralEntry();
            // 100: native ad entry
            generalEntry.setType(100);
            generalEntry.setUnifiedNativeAd(ad);
            lessonList.add(index, generalEntry);

            if (adapter != null) {
                adapter.setData(lessonList);
                adapter.notifyDataSetChanged();
            }
            index = index + offset;
            if (index > (lessonList.size() - 1)) {
                index = lessonList.size() - 1;
            }
        }
    }

    /**
     * True as soon as any entry has type 100; an empty or null list counts as having no ads.
     */
    private boolean isHasNativeAds() {
        if (lessonList == null || lessonList.isEmpty())
            return false;

        for (GeneralEntry gen : lessonList) {
            if (gen.getType() == 100)
                return true;
        }
        return false;
    }

    /**
     * Takes a URL and a target path, returns null on success or a message to show on failure or
     * cancel, and reports progress as a percentage.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {
        /**
         * Both are floats, so total * 100 cannot overflow int. For example, 500,000 of 2,000,000
         * bytes gives 25. If the server reports no length, fileLength is -1 and no progress is
         * published.
         */
        private float total;
        private float fileLength;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(String... urls) {
            isDownloading = true;
            String result = null;
            InputStream in = null;

            if (urls != null && urls.length >= 2) {

                File photoFile = new File(urls[1]);

                if (!photoFile.getParentFile().exists()) {
                    photoFile.getParentFile().mkdirs();
                }

                try {
                    URL url = new URL(urls[0]);
                    // This connection only supplies the content length; the data is read from a
                    // second stream that url.openStream opens.
                    URLConnection conection = url.openConnection();

                    conection.connect();
                    // this will be useful so that you can show a typical 0-100% progress bar
                    fileLength = conection.getContentLength();
                    // download the file
                    in = new BufferedInputStream(url.openStream());
                } catch (Exception e) {
                    result = getString(R.string.error_downloading);
                }
                if (in != null) {
                    OutputStream output = null;
                    try {
                        output = new FileOutputStream(urls[1]);

                        byte data[] = new byte[8 * 1024];
                        int count;
                        while ((count = in.read(data)) != -1) {

                            // stop when the task has been cancelled
                            if (isCancelled()) {
                                result = getString(android.R.string.cancel);
                                break;
                            }
                            total += count;
                            // publishing the progress....

                            if (fileLength > 0) {
                                publishProgress((int) (total * 100 / fileLength));
                            }

                            output.write(data, 0, count);
                        }

                        output.flush();
                        output.close();
                        in.close();
                    } catch (Exception e) {
                        result = getString(R.string.error_downloading);
                    } finally {
                        try {
                            if (output != null) {
                                output.close();
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            in.close();
                        } catch (Exception ignored) {
                        }
                    }

                }
                // On any error or cancel the partial file is deleted, so the cache lookup cannot
                // mistake it for complete audio.
                if (result != null || isCancelled()) {
                    photoFile.delete();
                }
            } else {
                result = getString(R.string.error_downloading);
            }
            return result;
        }

        /**
         * On success the lesson is flagged as downloaded, saved to BookMarkDB and streamed; a
         * failure shows the message as a toast. AsyncTask does not call this method for a
         * cancelled task.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result != null)
                UtilMyToast.showMyMessage(getActivity(), result);
            else {
                isDownloading = false;
                BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
                lessonList.get(indexLesson).setDownloaded(true);
                bookMarkDB.addLessonBookmark(lessonList.get(indexLesson));
                startStreamingAudio();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The download percentage fills the seek bar's secondary progress while the main
            // progress is left alone.
            sbPlayer.setSecondaryProgress(progress[0]);
        }
    }
}
