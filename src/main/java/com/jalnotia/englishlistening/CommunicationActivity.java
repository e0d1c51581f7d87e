/*
 * Shows one category's phrases in a list, fetches the category's data file and then its rows, and
 * plays each phrase's audio on tap or as a continuous loop. onCreate starts the data file
 * download. Once the file is on disk, getData runs a background controller whose reply arrives on
 * handler, which fills data, builds the adapter and may request native ads that are spliced into
 * the same list as type-100 rows. Audio clips are named from each row's title and cached in a
 * storage directory, downloaded on first use. The shared fields data, indexCurrentEntry, mp and
 * isPlayingAllSound tie the play-all loop, single-phrase playback and row highlighting together,
 * and finish releases the player and may show an interstitial or a promo screen.
 */
package com.jalnotia.englishlistening;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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
import com.jalnotia.englishlistening.common.GoogleMobileAdsConsentManager;
import com.jalnotia.englishlistening.common.UtilPurchase;
import com.jalnotia.englishlistening.controller.ServerDataController;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.jalnotia.englishlistening.interfaceobject.OnClickPhrase;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilRandom;
import mivavo.lib.common.UtilStorage;
import mivavo.lib.common.WebserviceMess;
import mivavo.lib.controler.ReferenceControl;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the OnClickPhrase listener handed to WordsAdapter, receiving playSoundPhrase and
 * onClickFavorite with a row index.
 */
public class CommunicationActivity extends AppCompatActivity implements OnClickPhrase {

    /**
     * Native ads received from the loader; each is also wrapped as a type-100 row in data, and all
     * are destroyed in onDestroy.
     */
    private final List<NativeAd> mNativeAds = new ArrayList<>();
    private AdLoader adLoader;

    ListView listView;
    WordsAdapter adapter;
    /**
     * Rows from the server reply, null until handler runs; ad rows are inserted into this same
     * list, so row indexes and the size count them.
     */
    ArrayList<GeneralEntry> data;
    /**
     * Row being played or highlighted; it selects the audio file name, the progress value and the
     * adapter highlight.
     */
    int indexCurrentEntry = 0;
    ImageView imgPlayAllSound;
    MediaPlayer mp;
    /**
     * True while the play-all loop runs; each loop step checks it, so clearing it ends the chain
     * after the current clip.
     */
    boolean isPlayingAllSound = false;
    ProgressBar progressSound;
    /**
     * Holds the delayed step to the next row; stopPlayAllSound and finish remove its pending
     * callbacks.
     */
    Handler handlerDelay;
    /**
     * Replaced in onCreate by the category from the intent; its id names the data file and its
     * type is checked for a purchased pack before interstitials.
     */
    GeneralEntry categoryEntry = new GeneralEntry();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_communication);

        // The caller must supply this extra, since its title, id and type are read below and
        // later.
        categoryEntry = (GeneralEntry) getIntent().getSerializableExtra("EXTRA_CATEGORY_ENTRY");
        imgPlayAllSound = findViewById(R.id.img_play_all_sound);

        listView = findViewById(R.id.listview_general);
        progressSound = findViewById(R.id.progress_sound);

        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(categoryEntry.getTitle());

        findViewById(R.id.img_close).setOnClickListener((v) -> finish());

        findViewById(R.id.img_favorite).setOnClickListener((v) ->
                showMessageAddFav());

        findViewById(R.id.img_play_all_sound).setOnClickListener((v) -> {
            onClickPlayAllSound();
        });

        // Data loading and interstitial preloading start together; the interstitial is shown only
        // later, from finish.
        downloadData();
        initInterstitial();
    }

    /**
     * Toggles the play-all loop. Starting resets a negative index to 0, shows the pause icon and
     * plays the current row; stopping cancels the pending next step but does not stop mp.
     */
    private void onClickPlayAllSound() {
        isPlayingAllSound = !isPlayingAllSound;
        if (isPlayingAllSound) {
            if (indexCurrentEntry < 0)
                indexCurrentEntry = 0;

            imgPlayAllSound.setImageResource(R.drawable.ic_pause);
            playAllSoundSd();
        } else stopPlayAllSound();
    }

    /**
     * Reuses the cached category file if present, otherwise downloads it and reads it on
     * completion. With no storage directory offering 2 * 1024 * 1024 = 2,097,152 free bytes, it
     * returns and the spinner stays.
     */
    private void downloadData() {
        File dirDatabase = UtilStorage.getStorageDirByMinFreeSpace(this,
                "jalnotia.englishlistening" + File.separator + "phrase", 2 * 1024 * 1024, true);
        if (dirDatabase == null) return;

        // File name is the category id followed by "_.db", so id 7 gives "7_.db".
        String nameDb = categoryEntry.getId() + "_" + ".db";
        String strPathDatabase = "http://203.0.113.10/learningenglishcommunicationanufgr/data/phrase/" + nameDb;
        File file = UtilStorage.getCacheFile(this,
                "jalnotia.englishlistening" + File.separator + "phrase" + File.separator + "data"
                , nameDb);
        // An existing file is used as is, with no freshness check.
        if (file != null && file.exists()) {
            getData();
            return;
        }

        AndroidNetworking.download(strPathDatabase, dirDatabase.getAbsolutePath()
                + File.separator + "data", nameDb)
                .setTag("downloadDatabase")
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
                        getData();
                    }

                    @Override
                    public void onError(ANError error) {
                        // Deletes any partial file so the exists check above does not take it as
                        // complete on the next visit.
                        File file = UtilStorage.getCacheFile(CommunicationActivity.this,
                                "jalnotia.englishlistening" + File.separator + "phrase" + File.separator + "data"
                                , nameDb);
                        if (file != null && file.exists()) file.delete();
                        // Hides the spinner; the list stays empty and the play-all bar stays
                        // hidden.
                        findViewById(R.id.pb_loading).setVisibility(View.GONE);
                        Toast.makeText(CommunicationActivity.this, R.string.error_downloading, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Percent of rows reached, counting the current one: index 2 of 10 rows gives (2 + 1) * 100 /
     * 10 = 30. Integer division rounds down, and ad rows count in the total.
     */
    private void setProgress() {
        int progress = (indexCurrentEntry + 1) * 100 / data.size();
        progressSound.setProgress(progress);
    }

    /**
     * Cancels the scheduled next row and resets the icon; the current clip plays on, and its
     * completion listener then sees the flag cleared and schedules nothing.
     */
    private void stopPlayAllSound(){
        if (handlerDelay != null)
            handlerDelay.removeCallbacksAndMessages(null);
        isPlayingAllSound = false;
        imgPlayAllSound.setImageResource(R.drawable.ic_play);
    }

    /**
     * One step of the play-all loop: plays the clip of the row at indexCurrentEntry from the
     * cache, downloading it first if needed. On completion it schedules the next row, a failed
     * download skips ahead through nextEntry, and any other exception stops the loop.
     */
    protected void playAllSoundSd() {
        if (!isPlayingAllSound) return;

        // reset returns an existing player to the idle state for a new source; if reset throws,
        // the player is released and replaced.
        if (mp != null){
            try {
                mp.reset();
            } catch (IllegalStateException e) {
                mp.release();
                mp = new MediaPlayer();
            }
        } else mp = new MediaPlayer();
        try {
            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
                mp = new MediaPlayer();
            }
            File dirDatabase = UtilStorage.getStorageDirByMinFreeSpace(this,
                    "jalnotia.englishlistening" + File.separator + "phrase", 2 * 1024 * 1024, true);
            if (dirDatabase == null) return;
            String strPathDatabase = dirDatabase.getAbsolutePath() + File.separator + "lessontoday"
                    + File.separator + "mp3";
            // Clips are cached under lessontoday/mp3 in the storage directory, named from the row
            // title.
            File file = new File(strPathDatabase, getAudioFileName());

            if (!file.exists()) {
                // Offline with no cached clip, the loop is switched off through the toggle, which
                // also resets the icon.
                if (!UtilFunction.isOnline(this)) {
                    if (isPlayingAllSound) onClickPlayAllSound();
                    return;
                }
                String url = "http://203.0.113.10/dataqhouani/app/dictionary/en/us/" + getAudioFileName();
                AndroidNetworking.download(url, strPathDatabase, getAudioFileName())
                        .setTag("downloadAudio")
                        .setPriority(Priority.HIGH)
                        .build()
                        .startDownload(new DownloadListener() {
                            @Override
                            public void onDownloadComplete() {
                                // Re-enters this method, which now finds the file and plays it.
                                playAllSoundSd();
                            }

                            @Override
                            public void onError(ANError error) {
                                File file = new File(strPathDatabase, getAudioFileName());
                                // Removes a partial file, then advances so one failed clip does
                                // not halt the loop.
                                if (file.exists()) file.delete();
                                nextEntry();
                            }
                        });
                return;
            }
            FileInputStream fis = new FileInputStream(file);

            try {
                // MediaPlayer lets the caller close the descriptor once setDataSource returns, so
                // the stream is closed straight away in finally.
                mp.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            // prepare is synchronous and blocks the main thread until the clip is ready to play.
            mp.prepare();
            mp.setVolume(1, 1);
            mp.setLooping(false);
            // The lambda parameter shadows the field mp and refers to the same player.
            mp.setOnCompletionListener(mp -> {
                // A completion after the activity starts finishing schedules nothing more.
                if (isFinishing()) return;

                if (isPlayingAllSound){
                    int nextIndex = indexCurrentEntry + 1;
                    // Wraps around: after the last row comes row 0.
                    if (nextIndex >= data.size()) nextIndex = 0;

                    String strNextAudioFileName = getAudioFileNameFromIndex(nextIndex);
                    boolean isExist = new File(strPathDatabase, strNextAudioFileName).exists();
                    // Pauses 1000 ms before a cached next clip and 500 ms when it still has to be
                    // downloaded.
                    int delay = isExist ? 1000 : 500;

                    int finalNextIndex = nextIndex;
                    // A new Handler is made per step and stored in the field that stopPlayAllSound
                    // and finish clear.
                    handlerDelay = new Handler();
                    handlerDelay.postDelayed(() -> {
                        indexCurrentEntry =finalNextIndex;
                        // Scrolls the next row to the top over 500 ms, then plays it.
                        listView.smoothScrollToPositionFromTop(finalNextIndex, 0, 500);
                        playAllSoundSd();
                    }, delay);
                }
            });
            mp.start();
            // Progress and the row highlight are updated only once the clip has started.
            setProgress();
            adapter.setIndexCurrent(indexCurrentEntry);
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            // Any exception releases and clears the player and stops the loop; the next play
            // creates a fresh MediaPlayer.
            if (mp != null) mp.release();
            mp = null;
            stopPlayAllSound();
        }
    }

    /**
     * Advances with wrap-around after a failed clip download, and does nothing once play-all is
     * off. setProgress runs after playAllSoundSd, which may return early while a new download is
     * pending.
     */
    private void nextEntry() {
        if (!isPlayingAllSound) return;
        indexCurrentEntry++;
        if (indexCurrentEntry > data.size() - 1) indexCurrentEntry = 0;
        listView.smoothScrollToPositionFromTop(indexCurrentEntry, 0, 500);
        playAllSoundSd();
        setProgress();
    }

    /**
     * Plays the current row's clip once, outside the play-all loop, downloading it first if it is
     * not cached; offline with no cache, or after a failed download, nothing plays.
     */
    public void playSoundSd() {
        File dirDatabase = UtilStorage.getStorageDirByMinFreeSpace(this,
                "jalnotia.englishlistening" + File.separator + "phrase", 2 * 1024 * 1024, true);
        if (dirDatabase != null) {
            String strPathDatabase = dirDatabase.getAbsolutePath() + File.separator + "lessontoday"
                    + File.separator + "mp3";
            File file = new File(strPathDatabase, getAudioFileName());

            if (!file.exists()) {
                if (!UtilFunction.isOnline(this)) return;
                String url = "http://203.0.113.10/dataqhouani/app/dictionary/en/us/" + getAudioFileName();
                AndroidNetworking.download(url, strPathDatabase, getAudioFileName())
                        .setTag("downloadAudio")
                        .setPriority(Priority.HIGH)
                        .build()
                        .startDownload(new DownloadListener() {
                            @Override
                            public void onDownloadComplete() {
                                playSound();
                            }

                            @Override
                            public void onError(ANError error) {
                                File file = new File(strPathDatabase, getAudioFileName());
                                if (file.exists()) file.delete();
                            }
                        });
            } else {
                playSound();
            }
        }
    }

    /**
     * Plays the cached clip of the current row once, reusing or recreating mp as playAllSoundSd
     * does. It sets no completion listener itself; a listener left over from play-all finds
     * isPlayingAllSound already cleared by playSoundPhrase and schedules nothing.
     */
    private void playSound() {
        File dirDatabase = UtilStorage.getStorageDirByMinFreeSpace(this,
                "jalnotia.englishlistening" + File.separator + "phrase", 2 * 1024 * 1024, true);
        if (mp != null){
            try {
                mp.reset();
            } catch (IllegalStateException e) {
                mp.release();
                mp = new MediaPlayer();
            }
        }else mp = new MediaPlayer();
        try {
            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
            }
            String strPathDatabase = dirDatabase.getAbsolutePath() + File.separator + "lessontoday"
                    + File.separator + "mp3";
            File f_database = new File(strPathDatabase, getAudioFileName());

            FileInputStream fis = new FileInputStream(f_database);
            try {
                mp.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            mp.prepare();
            mp.setVolume(1, 1);
            mp.setLooping(false);
            mp.start();
        } catch (Exception ex) {
            if (mp != null) mp.release();
            mp = null;
        }
    }

    /**
     * Derives the clip's cache and download name from the current row's title: trims it, turns
     * spaces, hyphens and \ / : * ? " < > | into underscores, drops apostrophes, lowercases and
     * appends .mp3. For example, "Don't worry - OK?" becomes "dont_worry___ok_.mp3".
     */
    private String getAudioFileName() {
        String strFileName = data.get(indexCurrentEntry).getTitle().trim();
        strFileName = strFileName.replaceAll(" ", "_");
        strFileName = strFileName.replaceAll("'", "");
        strFileName = strFileName.replaceAll("-", "_");
        // The Java literal yields a regex that matches one backslash; *, ? and | are escaped below
        // because they are regex metacharacters.
        strFileName = strFileName.replaceAll("\\\\", "_");
        strFileName = strFileName.replaceAll("/", "_");
        strFileName = strFileName.replaceAll(":", "_");
        strFileName = strFileName.replaceAll("\\*", "_");
        strFileName = strFileName.replaceAll("\\?", "_");
        strFileName = strFileName.replaceAll("\"", "_");
        strFileName = strFileName.replaceAll("<", "_");
        strFileName = strFileName.replaceAll(">", "_");
        strFileName = strFileName.replaceAll("\\|", "_");
        strFileName = strFileName.toLowerCase();
        String strFileNameLess = strFileName.toLowerCase();
        strFileNameLess += ".mp3";
        return strFileNameLess;
    }

    /**
     * Same naming as getAudioFileName for any index, used to check whether the next clip is
     * already cached; the parameter shadows the field.
     */
    private String getAudioFileNameFromIndex(int indexCurrentEntry) {
        String strFileName = data.get(indexCurrentEntry).getTitle().trim();
        strFileName = strFileName.replaceAll(" ", "_");
        strFileName = strFileName.replaceAll("'", "");
        strFileName = strFileName.replaceAll("-", "_");
        strFileName = strFileName.replaceAll("\\\\", "_");
        strFileName = strFileName.replaceAll("/", "_");
        strFileName = strFileName.replaceAll(":", "_");
        strFileName = strFileName.replaceAll("\\*", "_");
        strFileName = strFileName.replaceAll("\\?", "_");
        strFileName = strFileName.replaceAll("\"", "_");
        strFileName = strFileName.replaceAll("<", "_");
        strFileName = strFileName.replaceAll(">", "_");
        strFileName = strFileName.replaceAll("\\|", "_");
        strFileName = strFileName.toLowerCase();
        String strFileNameLess = strFileName.toLowerCase();
        strFileNameLess += ".mp3";
        return strFileNameLess;
    }

    /**
     * Runs ServerDataController on the thread pool to fetch this category's rows; the reply comes
     * back through handler.
     */
    private void getData() {
        WebserviceMess mess = new WebserviceMess();
        mess.setMessId(16);
        mess.setData(categoryEntry.getId());
        new ServerDataController(this, handler, mess).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Created during field initialization on the main thread, so it runs there. A null message
     * object returns early and leaves the spinner showing; otherwise it takes the rows, applies
     * bookmark state, builds the adapter, may start native ads, hides the spinner and shows the
     * play-all bar.
     */
    Handler handler = new Handler(message -> {
        UtilFunction.fadeInView(listView, 500);
        WebserviceMess mess = (WebserviceMess) message.obj;
        if (mess == null) return false;

        // Unchecked cast; the controller must put an ArrayList of GeneralEntry in the message
        // data.
        data = (ArrayList<GeneralEntry>) mess.getData();
        BookMarkDB book = new BookMarkDB(this);
        book.setExampleBookmark(data);

        adapter = new WordsAdapter(this, data, this);

        listView.setAdapter(adapter);
        // Ads are requested only after data is set, because loadNativeAds reads its size.
        loadNativeAds();

        findViewById(R.id.pb_loading).setVisibility(View.GONE);
        findViewById(R.id.ln_play_all).setVisibility(View.VISIBLE);
        return false;
    });

    /**
     * Confirmation dialog that bookmarks every non-ad row of the category on a worker thread.
     */
    private void showMessageAddFav() {
        AlertDialog.Builder dBuilder = new AlertDialog.Builder(this);
        View view_dialog = getLayoutInflater().inflate(R.layout.alert_dialog_general, null);
        dBuilder.setView(view_dialog);
        TextView tvMess = view_dialog.findViewById(R.id.tv_message);
        TextView tvCancel = view_dialog.findViewById(R.id.tv_cancel);
        TextView tvOk = view_dialog.findViewById(R.id.tv_ok);
        tvMess.setText(R.string.add_all_favorite);
        AlertDialog dialog = dBuilder.create();
        // If show throws, the error is ignored and the buttons still get their listeners.
        try {
            dialog.show();
            dialog.setCanceledOnTouchOutside(true);
        } catch (Exception ex) {
        }

        tvOk.setOnClickListener((v) -> {
            // Copies the list on the main thread so the worker's loop does not iterate data while
            // ad rows may be inserted into it.
            ArrayList<GeneralEntry> entries = data == null ? null : new ArrayList<>(data);
            new Thread(() -> {
                if (entries == null) return;

                BookMarkDB book = new BookMarkDB(this);
                for (GeneralEntry entry : entries) {
                    // native ad rows are not bookmarked
                    if (entry.getType() == 100) continue;

                    // The copy shares the GeneralEntry objects with data, so this flag is also set
                    // on the rows the list shows.
                    entry.setFavorite(true);
                    book.addBookmarkEntry(entry);
                }
                // Hands back to the main thread to report success and refresh the list.
                handlerAddAllRemind.sendEmptyMessage(0);
            }).start();
            dialog.dismiss();
        });

        tvCancel.setOnClickListener((v) -> {
            dialog.dismiss();
        });
    }

    /**
     * Main-thread reply from the bookmark worker: shows a toast, reloads bookmark state into data
     * and redraws the adapter.
     */
    Handler handlerAddAllRemind = new Handler(message -> {
        Toast.makeText(getBaseContext(), R.string.add_remind_sucessful, Toast.LENGTH_SHORT).show();

        BookMarkDB bookMarkDB = new BookMarkDB(getBaseContext());
        bookMarkDB.setExampleBookmark(data);

        adapter.setData(data);
        adapter.notifyDataSetChanged();
        return false;
    });

    /**
     * Reapplies bookmark state to the rows on return; skipped until the first load has built the
     * adapter and set data.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            if (data != null) {
                BookMarkDB bookMarkDB = new BookMarkDB(this);
                bookMarkDB.setExampleBookmark(data);
                adapter.setData(data);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Destroys every native ad before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        for (NativeAd ad : mNativeAds) {
            ad.destroy();
        }
        mNativeAds.clear();
        super.onDestroy();
    }

    /**
     * Requests native ads unless UtilPurchase reports pack 20 active, the device is offline, an ad
     * row already exists, or there are fewer than 6 rows.
     */
    protected void loadNativeAds() {
        if (UtilPurchase.isActivePack(this, 20)) return;
        if (!UtilFunction.isOnline(this)) return;
        if (isHasNativeAds()) return;
        if (data.size() < 6) return;

        String strAdmobId;
        strAdmobId = getString(R.string.admob_id_native);

        AdLoader.Builder builder = new AdLoader.Builder(this, strAdmobId);
        adLoader = builder.forNativeAd(unifiedNativeAd -> {
            mNativeAds.add(unifiedNativeAd);

            // Rows are inserted only once the loader is no longer loading, whether the last result
            // was an ad or a failure.
            if (!adLoader.isLoading()) {
                insertAdsInMenuItems();
            }
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                if (!adLoader.isLoading()) {
                    insertAdsInMenuItems();
                }
            }
        }).build();

        Bundle extras = new Bundle();
        if (!GoogleMobileAdsConsentManager.getInstance(this).canRequestAds()) {
            // Asks for non-personalized ads when the consent manager does not allow ad requests.
            extras.putString("npa", "1");
        }

        AdRequest adRequest = new AdRequest.Builder().
                addNetworkExtrasBundle(AdMobAdapter.class, extras).
                build();
        // Requests at most one ad from this load.
        adLoader.loadAds(adRequest, 1);
    }

    /**
     * Splices each loaded ad into data as a type-100 row. The first goes at the position
     * UtilRandom.random(1, 4) returns and later ones every size / adCount + 1 rows. For example,
     * 30 rows, 1 ad and a start of 3 put the ad at row 3, and the next slot would be 3 + 31.
     */
    protected void insertAdsInMenuItems() {
        if (mNativeAds.size() <= 0) return;

        int nStart = UtilRandom.random(1, 4);
        int nEnd = data.size() / mNativeAds.size() + 1;

        for (NativeAd unifiedNativeAd : mNativeAds) {
            GeneralEntry entry = new GeneralEntry();
            entry.setType(100);
            entry.setUnifiedNativeAd(unifiedNativeAd);
            // Keeps an ad off the last row; since loading needs at least 6 rows and data only
            // grows, this position stays at 4 or more.
            if (nStart > data.size() - 1) nStart = data.size() - 2;
            data.add(nStart, entry);
            if (adapter != null) {
                adapter.setData(data);
                adapter.notifyDataSetChanged();
            }
            nStart += nEnd;
        }
    }

    /**
     * True if any row in data is an ad row (type 100); false for null or empty data.
     */
    protected boolean isHasNativeAds() {
        if (data == null || data.isEmpty()) return false;

        for (GeneralEntry generalEntry : data) {
            if (generalEntry.getType() == 100) return true;
        }
        return false;
    }

    /**
     * Row play request: highlights the row, stops the play-all loop if it is running, updates
     * progress and plays that clip once.
     */
    @Override
    public void playSoundPhrase(int indexCurrent) {
        indexCurrentEntry = indexCurrent;
        adapter.setIndexCurrent(indexCurrent);
        adapter.notifyDataSetChanged();
        if (isPlayingAllSound) onClickPlayAllSound();
        setProgress();
        playSoundSd();
    }

    @Override
    public void onClickFavorite(int index) {
        if (isPlayingAllSound) onClickPlayAllSound();
    }

    /**
     * Clears the loop flag, releases the player and cancels the next step before closing. When
     * online, it first tries the interstitial or promo screen, and the activity closes in both
     * cases.
     */
    @Override
    public void finish() {

        isPlayingAllSound = false;
        if (mp != null) {
            mp.release();
        }
        if (handlerDelay != null)
            handlerDelay.removeCallbacksAndMessages(null);

        if (!UtilFunction.isOnline(this)) {
            super.finish();
            return;
        }

        displayInterstitial();
        super.finish();
    }

    /**
     * Preloads an interstitial when UtilRandom.random(0, 9) returns 5 or more, unless the
     * category's pack is purchased. The result reaches interstitial asynchronously, and a failure
     * leaves it null.
     */
    protected void initInterstitial() {
        if (UtilPurchase.isActivePack(this, categoryEntry.getType())) return;
        if (UtilRandom.random(0, 9) >= 5) {
            String strAdmobId;
            strAdmobId = getString(R.string.admob_id_interstitial);

            Bundle extras = new Bundle();
            if (!GoogleMobileAdsConsentManager.getInstance(this).canRequestAds()) {
                extras.putString("npa", "1");
            }

            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            InterstitialAd.load(this, strAdmobId, adRequest,
                    new InterstitialAdLoadCallback() {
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
    }

    /**
     * Set by the load callback; null until a load succeeds, after a failure, or when no load was
     * attempted.
     */
    InterstitialAd interstitial;

    /**
     * Shows the preloaded interstitial if there is one. Otherwise, when UtilRandom.random(0, 9)
     * returns 5 or less, it opens a promo screen for the app from getAppEntryAdmod. If no app
     * qualifies or pro is active, it opens the rating screen, but only if the app is not yet
     * rated. Exceptions inside the try are ignored.
     */
    public void displayInterstitial() {
        if (UtilPurchase.isActivePack(this, categoryEntry.getType())) return;
        if (!UtilFunction.isOnline(this)) return;

        try {
            if (interstitial != null) {
                interstitial.show(this);
            } else {
                if (UtilRandom.random(0, 9) <= 5) {
                    AppEntry appEntry = getAppEntryAdmod();
                    if (appEntry == null || UtilPurchase.isProActive(this)) {
                        if (!ReferenceControl.isRatedApp(this)) {
                            startActivity(new Intent(this, RatingJalnotiaAppActivity.class));
                        }
                    } else {
                        Intent intent = new Intent(this, AdmodJalnotiaAppActivity.class);
                        intent.putExtra("EXTRA_APP_ENTRY", appEntry);
                        startActivity(intent);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns the first app in DefJalnotiaApp.appList that is not installed and whose stored int
     * under its package name is below 1; null if the list is null or empty or no app qualifies.
     */
    protected AppEntry getAppEntryAdmod() {
        if (DefJalnotiaApp.appList == null || DefJalnotiaApp.appList.isEmpty()) return null;
        for (AppEntry appEntry : DefJalnotiaApp.appList) {
            if (!UtilFunction.isAppInstall(this, appEntry.getStrpackage())
                    && ReferenceControl.getIntValue(this, appEntry.getStrpackage()) < 1) {
                return appEntry;
            }
        }
        return null;
    }
}
