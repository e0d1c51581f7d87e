/*
 * Shows one level's conversation lessons, first making sure that level's database file is on local
 * storage and then loading the lessons through ServerDataController and binding them to one
 * LessonAdapter that backs both the ListView and the GridView. Access depends on purchase state: a
 * locked adapter sends purchase clicks to onClickPurchase, which starts the Play Billing flow, and
 * an acknowledged purchase marks the pack active and restarts the app. A rewarded ad is loaded for
 * the level and handed to the adapter each time it changes. For audio, checkAudioFile checks the
 * cache on a worker thread and posts to handleGetSound, which either streams the file or downloads
 * it with DownloadFile, which streams it once the download succeeds. Playback progress reaches
 * sbPlayer through updateScreenHandler.
 */
package com.jalnotia.englishlistening.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.adapter.LessonAdapter;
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
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilMyToast;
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
import java.util.Objects;

public class TabConversationDetailFragment extends Fragment implements View.OnClickListener, LessonAdapter.OnClickPurchaseConversationListener {

    /**
     * Index into lessonList of the lesson that every audio method acts on: cache lookups,
     * streaming, downloading and downloaded-flag updates.
     */
    int indexLesson = 0 ;
    /**
     * Level code read from the arguments. The values 11, 12 and 13 pick the database file, and the
     * code is also passed to ServerDataController and to UtilPurchase for pack checks and the
     * product id. It stays 11 when no argument is given.
     */
    int contentType = 11;
    /**
     * One adapter instance is set on both listView and gridviewCategory, so updates to it reach
     * both views.
     */
    LessonAdapter adapter;
    ListView listView ;
    GridView gridviewCategory;

    BillingClient billingClient;


    ImageView imgPlay ;
    SeekBar sbPlayer;

    /**
     * Null until getConversation's handler receives data, so the audio methods, which index into
     * it, rely on the lesson load having finished.
     */
    ArrayList<GeneralEntry> lessonList ;
    boolean isPlaying = false ;

    /**
     * Current streamer. startStreamingAudio interrupts the old one before replacing it, so two
     * streamers never play at once.
     */
    StreamingMediaPlayer audioStreamer = null ;
    private View fragment;
    /**
     * Set true when a download starts and set back to false only after a successful one.
     */
    boolean isDownloading = false ;

    public TabConversationDetailFragment(){}

    /**
     * The running audio download, kept so resetScreen can cancel it.
     */
    DownloadFile download ;

    /**
     * The level is stored as a boxed Integer with putSerializable, and onCreate reads it back with
     * getInt under the same key.
     */
    public static TabConversationDetailFragment newInstance(int contentType) {
        TabConversationDetailFragment fragment = new TabConversationDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("EXTRA_LEVEL_CONVERSATION_FRAGMENT", contentType);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundles = this.getArguments();
        if (bundles != null) {
            // If the key is missing, the default 11 matches the field's initial value, so the
            // level 1 file is used.
            contentType = bundles.getInt("EXTRA_LEVEL_CONVERSATION_FRAGMENT", 11);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        fragment = inflater.inflate(R.layout.fragment_tab_conversation, container, false);


        // All views are looked up before downloadConversation runs, because its handler fades in
        // listView and gridviewCategory and reads the progress view from the inflated layout.
        listView = fragment.findViewById(R.id.listcategory);
        gridviewCategory = fragment.findViewById(R.id.gridview_category);
        imgPlay = fragment.findViewById(R.id.img_play);
        sbPlayer = fragment.findViewById(R.id.sb_player);
        downloadConversation() ;

        return fragment;
    }

    private void downloadConversation() {


        // The free-space threshold passed here is 2,097,152 bytes (2 MiB). If no directory
        // qualifies, the method returns before getConversation, so no lessons are loaded and the
        // handler that hides the progress view never runs.
        File storageDir = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2097152L, true);
        if (storageDir == null) {
            return;
        }

        // When offline, no download is tried, and the lessons are loaded from whatever is already
        // on the device.
        if (!UtilFunction.isOnline(getActivity())) {
            getConversation();
        }
        else {
            // The level 1 file is the default. Cases 12 and 13 replace it, and any other
            // contentType keeps the level 1 file and loads no rewarded ad.
            String linkConversation = "https://data.example/conversation_level1_v1.db";
            String nameFileSave = "conversation_level1_v1.db" ;

            switch (contentType) {
                case 11:
                    loadRewardedAd() ;
                    break;
                case 12:
                    loadRewardedAd() ;
                    linkConversation = "https://data.example/conversation_level2_v1.db";
                    nameFileSave = "conversation_level2_v1.db" ;
                    break;

                case 13:
                    loadRewardedAd() ;
                    linkConversation = "https://data.example/conversation_level3.db";
                    nameFileSave = "conversation_level3.db" ;
                    break;
            }

            File cacheFile = UtilStorage.getCacheFile(requireActivity(), "jalnotia.englishlistening" + File.separator + "data", nameFileSave);
            // A file already in the cache is used as is, so each database file is downloaded at
            // most once.
            if (cacheFile != null) {
                getConversation();
                return;
            }
            // The download goes to the same "data" subfolder that the cache lookup above checks.
            // Both completion and error continue to getConversation, so a failed download still
            // shows any data already on disk.
            AndroidNetworking.download(linkConversation, storageDir.getAbsolutePath() + File.separator + "data", nameFileSave)
                    .setTag("downloadConversationDatabase")
                    .setPriority(Priority.HIGH)
                    .build()
                    .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {

                    })
                    .startDownload(new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            getConversation() ;
                        }

                        @Override
                        public void onError(ANError anError) {

                            getConversation() ;
                        }
                    });
        }

    }

    /**
     * Sends request id 8, with the level as its data, to ServerDataController. The result comes
     * back as a Message whose obj is a WebserviceMess holding the lesson list. The Handler uses
     * the looper of the thread that calls this method.
     */
    private void getConversation() {
        WebserviceMess webMess = new WebserviceMess();
        webMess.setMessId(8);
        webMess.setData(contentType);

        Handler handler = new Handler(msg -> {
            // The views are faded in and the progress view hidden before the result is checked, so
            // this happens whether or not lessons arrived.
            UtilFunction.fadeInView(listView,400);
            UtilFunction.fadeInView(gridviewCategory,400);
            fragment.findViewById(R.id.progress_download).setVisibility(View.GONE);
            WebserviceMess respone = (WebserviceMess) msg.obj;
            // The fragment may have been detached while the background load ran, so nothing is
            // bound unless it is still added.
            if (respone != null && isAdded()) {
                lessonList = (ArrayList<GeneralEntry>) respone.getData();

                if (lessonList != null && !lessonList.isEmpty() && getActivity() != null) {

                    // Bookmark state is applied to the fresh list before it is bound; onResume
                    // applies it again.
                    BookMarkDB db = new BookMarkDB(getActivity());
                    db.setLessonBookMark(lessonList);

                    // Pro status or an active pack for this level gives an unlocked adapter (third
                    // argument true). Only the locked adapter gets this fragment as its purchase
                    // listener.
                    if (UtilPurchase.isProActive(requireActivity())){
                        adapter = new LessonAdapter(getActivity(), lessonList, true, false);
                    } else if (UtilPurchase.isActivePack(requireActivity(),contentType)){
                        adapter = new LessonAdapter(getActivity(), lessonList, true, false);
                    } else {
                        adapter = new LessonAdapter(getActivity(), lessonList, false, false);
                        adapter.setOnClickPurchaseConversationListener(this);
                    }
                    // rewardedAd may still be null here. loadRewardedAd's callbacks push later
                    // changes to the adapter once it exists.
                    adapter.setRewardedAd(rewardedAd);

                    listView.setAdapter(adapter);

                    gridviewCategory.setAdapter(adapter);


                    // Billing is set up only after the adapter exists, because queryProductDetails
                    // writes the price into the adapter.
                    buildAndConnectBillingClient();

                    return false ;
                }

                // With no lessons, the empty view is shown only when offline; when online, the
                // views stay as they are.
                if (!UtilFunction.isOnline(getActivity())){
                    fragment.findViewById(R.id.ln_empty).setVisibility(View.VISIBLE);
                }

            }

            return false;
        });

        // The thread pool executor lets this load run alongside other AsyncTasks such as
        // DownloadFile, instead of queueing behind them on the serial default executor.
        new ServerDataController(getActivity(), handler, webMess).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing is refreshed before the first load completes. After that, each resume reloads
        // bookmark state so changes made elsewhere show up in both views.
        if (adapter != null && lessonList != null){
            BookMarkDB db = new BookMarkDB(getActivity());
            db.setLessonBookMark(lessonList);

            adapter.setData(lessonList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Makes the play button visible, replaces any existing streamer with a new one that reports to
     * updateScreenHandler, and starts streaming the cached file. It then simulates a tap on the
     * play button after 100 ms. If the file is missing, it returns with the button visible but
     * nothing streaming. Any exception hides the button again.
     */
    private void startStreamingAudio() {

        imgPlay.setVisibility(View.VISIBLE);

        try {
            if (audioStreamer != null) audioStreamer.interrupt();
            audioStreamer = new StreamingMediaPlayer(getActivity(), imgPlay, updateScreenHandler);

            File cacheFile = UtilStorage.getCacheFile(getActivity(), "jalnotia.englishlistening" + File.separator + Def.getSdcardAudioFolder(lessonList.get(indexLesson).getType()), lessonList.get(indexLesson).getFileAudioName());
            if (cacheFile == null) {
                return;
            }

            audioStreamer.startStreaming(cacheFile.getAbsolutePath());

            // The delayed onClick goes through the normal toggle: because audioStreamer now
            // exists, a media player that is not yet playing is started and the icon changes to
            // pause.
            new Handler().postDelayed(() -> onClick(imgPlay), 100);

        } catch (Exception e) {
            Log.e("TabConversation", "Unable to start audio", e);
            imgPlay.setVisibility(View.GONE);
        }
    }

    /**
     * Handles messages from StreamingMediaPlayer. PLAY_COMPLETE resets the seek bar and then
     * either restarts playback, when replay is on, or pauses and shows the play icon. Any other
     * message must carry an AudioUpdateEntry, whose primary and secondary progress go straight
     * into sbPlayer.
     */
    boolean updateScreen(Message msg){

        if (msg == null){
            // Returning true marks a null message as handled; every other path returns false.
            return true ;
        }

        if (msg.what == StreamingMediaPlayer.PLAY_COMPLETE){
            sbPlayer.setProgress(0);
            if (ReferenceControl.isReplay(getActivity())) {
                audioStreamer.getMediaPlayer().start();
            } else {
                imgPlay.setImageResource(R.drawable.ic_play);
                audioStreamer.getMediaPlayer().pause();
            }

        } else {
            AudioUpdateEntry e = (AudioUpdateEntry) msg.obj ;
            if (e == null){
                return false ;
            }

            sbPlayer.setProgress(e.getProgress());
            sbPlayer.setSecondaryProgress(e.getSecond_progress());
        }

        return false ;
    }

    /**
     * Messages are dropped once the activity is gone or finishing, so updateScreen never touches
     * views of a dead screen.
     */
    Handler updateScreenHandler = new Handler(msg -> {

        if (getActivity() != null && !getActivity().isFinishing()) {
            return updateScreen(msg) ;
        }

        return false;
    });

    /**
     * Cancels any audio download, clears the seek bar and play state, stops the streamer, and then
     * starts a new cache check for the current lesson. The cancel and stop come first so that the
     * old download or stream cannot report into the reset views.
     */
    private void resetScreen(){

    	if (download != null){
    		download.cancel(true);
    		download = null ;
    	}

    	sbPlayer.setSecondaryProgress(0);
    	sbPlayer.setProgress(0);;
    	isPlaying = false ;
        imgPlay.setImageResource(R.drawable.ic_play);
        imgPlay.setVisibility(View.GONE);
        if (audioStreamer != null) {
            audioStreamer.interrupt() ;
            audioStreamer = null ;
        }
        
    	checkAudioFile() ;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_play:
                // A missing audio file starts the check-and-download path instead of toggling, and
                // isPlaying is left unchanged.
                File cacheFile = UtilStorage.getCacheFile(getActivity(), "jalnotia.englishlistening" + File.separator + Def.getSdcardAudioFolder(lessonList.get(indexLesson).getType()), lessonList.get(indexLesson).getFileAudioName());
                if (cacheFile == null){
                	checkAudioFile() ;
                	return ;
                }

                isPlaying = !isPlaying;
                // The toggle follows the media player's own isPlaying state rather than the
                // isPlaying field, so the icon matches what is actually playing.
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

                break;

            default:
                break;
        }
    }

    /**
     * Does nothing while no streamer exists, although onClick still switches the icon to pause.
     */
    private void play(){
        if (audioStreamer != null) {
            audioStreamer.startMediaPlayer();
        }
    }

    /**
     * Shows a message and stops when no SD card is detected. Otherwise a worker thread waits 200
     * ms, syncs the lesson's downloaded flag and its bookmark row with whether the cached file
     * exists, and posts the file path, or null, to handleGetSound. The database writes therefore
     * happen off the main thread.
     */
    private void checkAudioFile(){

        if (!UtilFunction.isSdcardConnected()){
            UtilMyToast.showMyMessage(getActivity(), getString(R.string.not_found_sdcard));
            return ;
        }

        Thread thread = new Thread(() -> {
            UtilFunction.sleep(200);

            String audioPath = null ;
            File cacheFile = UtilStorage.getCacheFile(getActivity(), "jalnotia.englishlistening" + File.separator + Def.getSdcardAudioFolder(lessonList.get(indexLesson).getType()), lessonList.get(indexLesson).getFileAudioName());
            if (cacheFile != null){
                audioPath = cacheFile.getAbsolutePath() ;

                // The row is written only when the flag changes to true. When the file is missing,
                // the else branch writes it every time.
                if (!lessonList.get(indexLesson).isDownloaded()){
                    BookMarkDB db = new BookMarkDB(getActivity());
                    lessonList.get(indexLesson).setDownloaded(true);;
                    db.addLessonBookmark(lessonList.get(indexLesson));
                }
            } else {
                BookMarkDB db = new BookMarkDB(getActivity());
                lessonList.get(indexLesson).setDownloaded(false);;
                db.addLessonBookmark(lessonList.get(indexLesson));
            }

            Message message = handleGetSound.obtainMessage(0, audioPath);
            handleGetSound.sendMessage(message);

        });
        thread.start();
    }


    /**
     * Runs on the thread where the fragment was constructed. A path starts streaming; null or
     * empty starts the download prompt.
     */
    Handler handleGetSound = new Handler(msg -> {
        if (getActivity() == null || getActivity().isFinishing()) {
            return false;
        }
        if (msg == null) {
            return true;
        }

        String pathFile = (String) msg.obj;

        if (!(pathFile == null || pathFile.isEmpty())) {
            startStreamingAudio();
        } else {

            askToDownload();
        }

        return false;
    });

    /**
     * Needs a connection and at least 3,145,728 bytes of free space to create the target file, and
     * shows a message if either is missing. The lesson's audio URL and the new file path are
     * passed to DownloadFile in that order.
     */
    protected void askToDownload() {

        if (!UtilFunction.isOnline(getActivity())) {
            UtilMyToast.showMyMessage(getActivity(), getString(R.string.no_internet_connect_download_audio));
            return;
        }

        long minAvailableSpace = 3145728L;

        File cacheFile = UtilStorage.createCacheFile(getActivity(), minAvailableSpace, "jalnotia.englishlistening", Def.getSdcardAudioFolder(lessonList.get(indexLesson).getType()), lessonList.get(indexLesson).getFileAudioName(), false);
        if (cacheFile == null) {
            UtilMyToast.showMyMessage(getActivity(), getString(R.string.not_enough_space));
            return;
        }
        String url = lessonList.get(indexLesson).getUrlAudio();

        download = new DownloadFile();
        download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {url, cacheFile.getAbsolutePath()});

    }


    @Override
    public void onClickPurchase() {
        startPurchaseFlow() ;
    }


    /**
     * Downloads params[0] to the file at params[1]. It returns null on success, or a message
     * string on failure or cancel, which onPostExecute shows.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {

        /**
         * Both fields are floats, so the percentage below uses float arithmetic. fileLength is -1
         * when the server sends no length.
         */
        private float total;
        private float fileLength;

        @Override
        protected String doInBackground(String... sUrl) {

            isDownloading = true;
            if (sUrl == null || sUrl.length < 2) {
                return getString(R.string.error_downloading);
            }
            String result = null;
            File outputFile = new File(sUrl[1]);
            if (!outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdirs();
            }

            InputStream input = null;
            try {
                // The first connection is used only to read the content length; the bytes come
                // from a separate openStream request.
                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                fileLength = connection.getContentLength();

                input = new BufferedInputStream(url.openStream());
            } catch (Exception e) {
                result = getString(R.string.error_downloading);
            }

            if (input != null) {
                try (InputStream in = input; OutputStream output = new FileOutputStream(sUrl[1])) {

                    byte data[] = new byte[8192];
                    int count;

                    while ((count = input.read(data)) != -1) {
                        if (isCancelled()) {
                            result = getString(android.R.string.cancel);
                            break;
                        }
                        // For example, a 200,000-byte file after 50,000 bytes publishes
                        // (int)(50,000 * 100 / 200,000) = 25. With an unknown length, no progress
                        // is published.
                        total += count;
                        if (fileLength > 0) {
                            publishProgress((int) (total * 100 / fileLength));
                        }
                        output.write(data, 0, count);
                    }

                    // These explicit closes come before the try-with-resources closes the same
                    // streams again.
                    output.flush();
                    output.close();
                    input.close();
                } catch (Exception e) {
                    result = getString(R.string.error_downloading);
                }
            }

            // A partial file is deleted on any error or cancel, so a later cache check cannot
            // mistake it for a complete download.
            if (result != null || isCancelled()) {
                outputFile.delete();
            }

            return result;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * AsyncTask skips this method after cancel(true), so cancellation shows no message. On
         * success, the lesson is marked downloaded in memory and in the bookmark database before
         * streaming starts.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                UtilMyToast.showMyMessage(getActivity(), result);
            } else {

                isDownloading = false;
                BookMarkDB db = new BookMarkDB(getActivity());
                lessonList.get(indexLesson).setDownloaded(true);;
                db.addLessonBookmark(lessonList.get(indexLesson));
                startStreamingAudio();
            }
        }

        /**
         * Download progress is shown as the seek bar's secondary progress, in percent.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            sbPlayer.setSecondaryProgress(progress[0]);
        }
    }



        /**
         * The purchase listener passes each purchase in a successful update to handlePurchase. Any
         * other result shows a toast, with a separate message when the user cancelled. Pending
         * purchases are enabled before the connection starts.
         */
        private void buildAndConnectBillingClient() {
            billingClient = BillingClient.newBuilder(requireActivity())
                    .setListener((billingResult, purchases) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            for (Purchase purchase : purchases) {
                                handlePurchase(purchase);
                            }
                        } else {
                            // Handle purchase errors
                            String message = "Error: " + billingResult.getDebugMessage();
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                                message = "Purchase canceled";
                            }
                            Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show();
                        }
                    })
                    .enablePendingPurchases()
                    .build();
            // Start connection to Google Play Billing
            connectBillingClient();
        }

        /**
         * Connect to the Billing service and query product details once connected.
         */
        private void connectBillingClient() {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    // Product details are queried as soon as setup finishes, whatever the response
                    // code.
                    queryProductDetails();
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }

        /**
         * Requests one in-app product, the pack for this level, and shows the first result's
         * one-time formatted price in the adapter. An empty price falls back to the price string
         * resource. Non-OK results and empty lists leave the adapter's price unchanged.
         */
        private void queryProductDetails() {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(UtilPurchase.getSkuPack(contentType))
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                    (billingResult, productDetailsList) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                            // Show the product price
                            ProductDetails productDetails = productDetailsList.get(0);
                            String productPrice = Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails()).getFormattedPrice();
                            if (!productPrice.isEmpty()){
                                adapter.setProductPrice(productPrice);
                            }else {
                                adapter.setProductPrice(getString(R.string.price_19k));
                            }
                        }
                    });
        }

        /**
         * Launch the purchase flow for the pack of the current content type.
         */
        private void startPurchaseFlow() {
            String skuOrProduct = UtilPurchase.getSkuPack(contentType);

            List<String> skuList = new ArrayList<>();
            skuList.add(skuOrProduct);
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
            billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        if (skuDetails.getSku().equals(skuOrProduct)) {
                            // Build billing flow parameters
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();

                            // Launch the billing flow
                            billingClient.launchBillingFlow(requireActivity(), flowParams);
                        }
                    }
                } else {
                    Toast.makeText(requireActivity(), "Unable to retrieve product details", Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Handle a successful purchase.
         * @param purchase The completed purchase.
         */
        private void handlePurchase(Purchase purchase) {
            // Only purchased, unacknowledged purchases are handled. Pending and
            // already-acknowledged ones leave the local pack state unchanged here.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                // Acknowledge the purchase if needed
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    // The pack is saved as active only if acknowledgement succeeded and the
                    // purchase contains this level's product id. It is saved before the restart so
                    // that the new process reads it.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchase.getSkus().contains(UtilPurchase.getSkuPack(contentType))) {
                        ReferenceControl.setActivePack(requireActivity(), UtilPurchase.getSkuPack(contentType), true);
                        restartApp() ;
                    }
                });
            }
        }

        /**
         * Restart the app after a purchase has been acknowledged.
         */
        private void restartApp() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent launchIntent = requireActivity().getPackageManager().getLaunchIntentForPackage(requireActivity().getPackageName());
                requireActivity().finishAffinity();
                requireActivity().startActivity(launchIntent);
                System.exit(0);
            } else   {
                Intent intent = new Intent(requireActivity(), HomeActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(requireActivity(), 5749329, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alarmManager = (AlarmManager) requireActivity().getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                System.exit(0);
            }
        }


        @Override
        public void onDestroy() {
            super.onDestroy();
            // End the connection with Billing service
            if (billingClient != null) {
                billingClient.endConnection();
            }
        }

        private AdLoader adLoader;
        /**
         * The loaded ad that is ready to show, or null if none has loaded, loading failed, or it
         * has already been shown.
         */
        private RewardedAd rewardedAd;
        /**
         * Skipped when the fragment is not added or this level's pack is active. Without ad
         * consent, the request adds npa=1. Dismissing the ad loads the next one, and showing it
         * clears the reference in both the fragment and the adapter, so one ad is never offered
         * twice.
         */
        private void loadRewardedAd(){
            if (! isAdded()) return;
            if (UtilPurchase.isActivePack(requireActivity(),contentType)){
               return;
            }
            Bundle extras = new Bundle();
            if (!GoogleMobileAdsConsentManager.getInstance(requireActivity()).canRequestAds()) {
                extras.putString("npa", "1");
            }

            AdRequest request = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
            String adsId = getString(R.string.admob_id_rewarded) ;
            RewardedAd.load(requireActivity(), adsId, request, new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull RewardedAd ad) {
                    Log.d("AdMob", "Rewarded ad loaded");
                    rewardedAd = ad;
                    rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override public void onAdDismissedFullScreenContent() {
                            Log.d("AdMob", "Ad dismissed");
                            loadRewardedAd() ;
                        }
                        @Override public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            Log.d("AdMob", "Ad failed to show");
                        }
                        @Override public void onAdShowedFullScreenContent() {
                            rewardedAd = null ;
                            if (adapter != null) adapter.setRewardedAd(rewardedAd);
                            Log.d("AdMob", "Ad showed");
                        }
                    });
                    if (adapter != null) adapter.setRewardedAd(rewardedAd);
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    Log.d("AdMob", "Failed to load: " + loadAdError.getMessage());
                    rewardedAd = null;
                    if (adapter != null) adapter.setRewardedAd(rewardedAd); // Pass null
                }
            });
        }
}
