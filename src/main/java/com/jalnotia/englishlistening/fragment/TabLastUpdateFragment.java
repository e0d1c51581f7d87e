/*
 * Fills a home tab with six card sections of lessons, one section after another. Each section has
 * its own downloaded database file. downloadData either downloads that file again or reads the
 * cached copy, and getData sends the request to that section's loader. Each loader runs a
 * ServerDataController on the thread pool, and its Handler callback first starts downloadData for
 * the next section, then stores the list, marks bookmarks and builds the adapter. The order is
 * homepage, shorts, pronunciation, communication, reading, movies. The data lists, adapters,
 * numEntriesView and posLockEntry are shared by the loaders, updateUIForContentType and onResume.
 */
package com.jalnotia.englishlistening.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.ReplaceFragmentGeneralActivity;
import com.jalnotia.englishlistening.adapter.RecommendRecyclerAdapter;
import com.jalnotia.englishlistening.common.UtilPurchase;
import com.jalnotia.englishlistening.controller.ServerDataController;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilStorage;
import mivavo.lib.common.WebserviceMess;

import java.io.File;
import java.util.ArrayList;

public class TabLastUpdateFragment extends BaseTabFragment implements RecommendRecyclerAdapter.OnClickItemListener {

    /**
     * Intent extra key under which each card's lesson provider id is handed to
     * ReplaceFragmentGeneralActivity.
     */
    private static final String EXTRA_LESSON = "EXTRA_LESSON";
    private static final String APP_FOLDER = "jalnotia.englishlistening";
    /**
     * Bytes in a megabyte, used for the 2 MB free-space requirement in downloadData.
     */
    private static final long MB = 1024L * 1024L;

    /**
     * Lesson provider ids key every per-section choice: database file name, URL, cache lifetime,
     * request data, purchase check, and which card and list get filled.
     */
    private static final int LESSON_PROVIDER_HOMEPAGE = 3;
    private static final int LESSON_PROVIDER_MOVIES = 14;
    private static final int LESSON_PROVIDER_SHORTS = 17;
    private static final int LESSON_PROVIDER_COMMUNICATION = 20;
    private static final int LESSON_PROVIDER_READING = 21;
    private static final int LESSON_PROVIDER_PRONUNCIATION = 22;

    /**
     * Message ids set on WebserviceMess to select the query ServerDataController runs. Id 9 is
     * shared by the homepage, shorts and movies loaders.
     */
    private static final int MESS_ID_GET_LIST_VIDEOS_BOOKMARK_BY_LESSON_PROVIDER = 9;
    private static final int MESS_ID_GET_DATA_LESSON_BY_TOPIC_BOOKMARK_LESSON_PROVIDER = 15;
    private static final int MESS_ID_GET_LESSON_BY_LESSON_PROVIDER = 17;
    private static final int MESS_ID_GET_DATA_LESSON_BOOKMARK_BY_LESSON_PROVIDER = 18;

    /**
     * Download sources, one per section; downloadDataNow pairs each with the local file name that
     * downloadData also uses for its freshness check.
     */
    private static final String URL_DATABASE = "https://www.dropbox.com/scl/fi/FILE_ID/recommend_v2.db?rlkey=RLKEY_PLACEHOLDER&dl=1";
    private static final String URL_DATABASE_MOVIES = "https://www.dropbox.com/scl/fi/FILE_ID/movie_trailer_v1.db?rlkey=RLKEY_PLACEHOLDER&dl=1";
    private static final String URL_DATABASE_COMMUNICATION = "https://www.dropbox.com/scl/fi/FILE_ID/communication_topic_v1.db?rlkey=RLKEY_PLACEHOLDER&dl=1";
    private static final String URL_DATABASE_PRONUNCIATION = "https://www.dropbox.com/scl/fi/FILE_ID/pronunciation_v0.db?rlkey=RLKEY_PLACEHOLDER&dl=1";
    private static final String URL_DATABASE_READING = "https://www.dropbox.com/scl/fi/FILE_ID/reading_v0.db?rlkey=RLKEY_PLACEHOLDER&dl=1";
    private static final String URL_DATABASE_SHORTS = "https://www.dropbox.com/scl/fi/FILE_ID/shorts_v0.db?rlkey=RLKEY_PLACEHOLDER&dl=1";

    /**
     * One grid list per card; the number suffix matches the card's view ids, so the movies list is
     * recyclerView10.
     */
    RecyclerView recyclerView1;
    RecyclerView recyclerView2;
    RecyclerView recyclerView3;
    RecyclerView recyclerView4;
    RecyclerView recyclerView5;
    RecyclerView recyclerView10;

    RecommendRecyclerAdapter lastUpdateAdapter;
    RecommendRecyclerAdapter shortsAdapter;
    RecommendRecyclerAdapter readingAdapter;
    RecommendRecyclerAdapter pronunciationAdapter;
    RecommendRecyclerAdapter communicationAdapter;
    RecommendRecyclerAdapter moviesAdapter;

    /**
     * Lists delivered by the loaders' callbacks; onResume re-marks bookmarks on the first four it
     * checks and rebinds them.
     */
    ArrayList<GeneralEntry> lastUpdateData;
    ArrayList<GeneralEntry> shortsData;
    ArrayList<GeneralEntry> readingData;
    ArrayList<GeneralEntry> pronunciationData;
    ArrayList<GeneralEntry> communicationData;
    ArrayList<GeneralEntry> moviesData;

    /**
     * Set in onCreateView from the screen class; passed to every adapter, and posLockEntry is also
     * sent with most requests.
     */
    private int numEntriesView;
    int posLockEntry;
    /**
     * Kept so the homepage callback can pass it to refreshAd after onCreateView has returned.
     */
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept in the shared fragment field; every later findViewById in the
        // callbacks and in showErrorIfOffline goes through it.
        fragment = inflater.inflate(R.layout.fragment_tab_home, container, false);
        this.inflater = inflater;
        recyclerView1 = fragment.findViewById(R.id.recycler1);
        recyclerView2 = fragment.findViewById(R.id.recycler2);
        recyclerView3 = fragment.findViewById(R.id.recycler3);
        recyclerView4 = fragment.findViewById(R.id.recycler4);
        recyclerView5 = fragment.findViewById(R.id.recycler5);
        recyclerView10 = fragment.findViewById(R.id.recycler10);
        
        ((TextView) fragment.findViewById(R.id.tv_card1)).setText(R.string.tab_last_update);
        ((TextView) fragment.findViewById(R.id.tv_card2)).setText(R.string.tab_shorts);
        ((TextView) fragment.findViewById(R.id.tv_card3)).setText(R.string.tab_pronunciation);
        ((TextView) fragment.findViewById(R.id.tv_card4)).setText(R.string.tab_communication);
        ((TextView) fragment.findViewById(R.id.tv_card5)).setText(R.string.tab_reading);
        ((TextView) fragment.findViewById(R.id.tv_card10)).setText(R.string.tab_movie);

        // Defaults are for a phone in portrait, whose branch only changes span to 2: two columns,
        // four entries, so two rows. In every branch posLockEntry equals numEntriesView minus one.
        int span = 4;
        numEntriesView = 4;
        posLockEntry = 3;
        if (UtilFunction.isLandScape(requireActivity())) {
            // Landscape on an extra-large tablet keeps the defaults: 4 columns, 4 entries, lock
            // position 3.
            if (UtilFunction.isTabletXlarge(requireActivity())) {
                span = 4;
                numEntriesView = 4;
                posLockEntry = 3;
            } else {
                span = 3;
                numEntriesView = 3;
                posLockEntry = 2;
            }
        } else {
            // Portrait on an extra-large tablet shows 6 entries in 3 columns, so two rows, with
            // lock position 5.
            if (UtilFunction.isTabletXlarge(requireActivity())) {
                span = 3;
                numEntriesView = 6;
                posLockEntry = 5;
            } else if (UtilFunction.isTablet(requireActivity())) {
                span = 3;
                numEntriesView = 3;
                posLockEntry = 2;
            } else {
                span = 2;
            }
        }
        // All six lists share the same column count, so every section lays out the same way.
        recyclerView1.setLayoutManager(new GridLayoutManager(requireActivity(), span));

        recyclerView2.setLayoutManager(new GridLayoutManager(requireActivity(), span));
        recyclerView3.setLayoutManager(new GridLayoutManager(requireActivity(), span));
        recyclerView4.setLayoutManager(new GridLayoutManager(requireActivity(), span));
        recyclerView5.setLayoutManager(new GridLayoutManager(requireActivity(), span));
        recyclerView10.setLayoutManager(new GridLayoutManager(requireActivity(), span));

        // Each "view details" row opens ReplaceFragmentGeneralActivity with its card's provider
        // id. Card 1 maps to the homepage id, card 10 to movies.
        fragment.findViewById(R.id.ln_view_details_card1).setOnClickListener(view -> {
            Intent i = new Intent(requireActivity(), ReplaceFragmentGeneralActivity.class);
            i.putExtra(EXTRA_LESSON, LESSON_PROVIDER_HOMEPAGE);
            startActivity(i);
        });
        fragment.findViewById(R.id.ln_view_details_card2).setOnClickListener(view -> {
            Intent i = new Intent(requireActivity(), ReplaceFragmentGeneralActivity.class);
            i.putExtra(EXTRA_LESSON, LESSON_PROVIDER_SHORTS);
            startActivity(i);
        });
        fragment.findViewById(R.id.ln_view_details_card3).setOnClickListener(view -> {
            Intent i = new Intent(requireActivity(), ReplaceFragmentGeneralActivity.class);
            i.putExtra(EXTRA_LESSON, LESSON_PROVIDER_PRONUNCIATION);
            startActivity(i);
        });
        fragment.findViewById(R.id.ln_view_details_card4).setOnClickListener(view -> {
            Intent i = new Intent(requireActivity(), ReplaceFragmentGeneralActivity.class);
            i.putExtra(EXTRA_LESSON, LESSON_PROVIDER_COMMUNICATION);
            startActivity(i);
        });
        fragment.findViewById(R.id.ln_view_details_card5).setOnClickListener(view -> {
            Intent i = new Intent(requireActivity(), ReplaceFragmentGeneralActivity.class);
            i.putExtra(EXTRA_LESSON, LESSON_PROVIDER_READING);
            startActivity(i);
        });
        fragment.findViewById(R.id.ln_view_details_card10).setOnClickListener(view -> {
            Intent i = new Intent(requireActivity(), ReplaceFragmentGeneralActivity.class);
            i.putExtra(EXTRA_LESSON, LESSON_PROVIDER_MOVIES);
            startActivity(i);
        });

        // Built before any data loads because updateUIForContentType reads
        // billingManager.getBillingClient() for five of the six sections.
        buildAndConnectBillingClient();

        // Only the homepage is started here; every later section is started from the previous
        // loader's Handler callback.
        downloadData(LESSON_PROVIDER_HOMEPAGE);

        return fragment;
    }

    /**
     * Decides whether a section's database file must be fetched again, then always ends in getData
     * or downloadDataNow. The exception is the two early returns, which stop the whole chain
     * because no later section gets started.
     */
    private void downloadData(int preferenceLessonProvider) {
        if (!isAdded()) return;
        // Needs a storage directory with at least 2 MB free; with none, nothing for this or any
        // later section loads.
        File folder = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), APP_FOLDER, 2 * MB, true);
        if (folder == null) return;
        // Offline, the loader reads whatever copy of the file is already on disk.
        if (!UtilFunction.isOnline(getActivity())) {
            getData(preferenceLessonProvider);
            return;
        }
        // The default name also covers any unknown id. The names here must stay identical to those
        // in downloadDataNow, or freshness would be judged on a different file.
        String fileName = "recommend.db";
        switch (preferenceLessonProvider) {
            case LESSON_PROVIDER_HOMEPAGE:
                fileName = "recommend.db";
                break;
            case LESSON_PROVIDER_MOVIES:
                fileName = "movie_trailer.db";
                break;
            case LESSON_PROVIDER_COMMUNICATION:
                fileName = "communication.db";
                break;
            case LESSON_PROVIDER_PRONUNCIATION:
                fileName = "pronunciation.db";
                break;
            case LESSON_PROVIDER_READING:
                fileName = "reading.db";
                break;
            case LESSON_PROVIDER_SHORTS:
                fileName = "shorts_v0.db";
                break;
        }
        File dataFile = UtilStorage.getCacheFile(requireActivity(), APP_FOLDER + File.separator + "data", fileName);
        // A missing file is always downloaded, whatever the section.
        if (dataFile != null && dataFile.exists()) {
            long lastModified = dataFile.lastModified();
            long diffTime = System.currentTimeMillis() - lastModified;
            // cache lifetime in minutes
            int maxTimeDiff = 20;
            // Lifetimes in minutes: homepage 20, movies 210, communication 110, pronunciation 70,
            // reading 160, shorts 40.
            switch (preferenceLessonProvider) {
                case LESSON_PROVIDER_HOMEPAGE:
                    maxTimeDiff = 20;
                    break;
                case LESSON_PROVIDER_MOVIES:
                    maxTimeDiff = (60 * 3) + 30;
                    break;
                case LESSON_PROVIDER_COMMUNICATION:
                    maxTimeDiff = (60 * 1) + 50;
                    break;
                case LESSON_PROVIDER_PRONUNCIATION:
                    maxTimeDiff = 70;
                    break;
                case LESSON_PROVIDER_READING:
                    maxTimeDiff = (60 * 2) + 40;
                    break;
                case LESSON_PROVIDER_SHORTS:
                    maxTimeDiff = 40;
                    break;
            }
            // Minutes are turned into milliseconds. For example, a reading file modified three
            // hours ago gives 10,800,000 ms, which is more than 160 × 60 × 1000 = 9,600,000, so it
            // is downloaded again. The largest value, 210 minutes, gives 12,600,000 and fits in an
            // int.
            if (diffTime > maxTimeDiff * 60 * 1000)
            {
                downloadDataNow(folder, preferenceLessonProvider);
            } else {
                getData(preferenceLessonProvider);
            }
        } else {
            downloadDataNow(folder, preferenceLessonProvider);
        }
    }

    /**
     * Picks the URL and file name for the section and downloads into the data subfolder of the
     * chosen storage directory. Either outcome hands control to getData.
     */
    private void downloadDataNow(File folder, int preferenceLessonProvider) {
        String path = folder.getAbsolutePath() + File.separator + "data";
        String url = URL_DATABASE;
        String fileName = "recommend.db";
        switch (preferenceLessonProvider) {
            case LESSON_PROVIDER_HOMEPAGE:
                url = URL_DATABASE;
                fileName = "recommend.db";
                break;
            case LESSON_PROVIDER_MOVIES:
                url = URL_DATABASE_MOVIES;
                fileName = "movie_trailer.db";
                break;
            case LESSON_PROVIDER_COMMUNICATION:
                url = URL_DATABASE_COMMUNICATION;
                fileName = "communication.db";
                break;
            case LESSON_PROVIDER_PRONUNCIATION:
                url = URL_DATABASE_PRONUNCIATION;
                fileName = "pronunciation.db";
                break;
            case LESSON_PROVIDER_READING:
                url = URL_DATABASE_READING;
                fileName = "reading.db";
                break;
            case LESSON_PROVIDER_SHORTS:
                url = URL_DATABASE_SHORTS;
                fileName = "shorts_v0.db";
                break;
        }
        final String finalUrl = url;
        final String finalFileName = fileName;
        // Every section's download uses the same tag and high priority; the progress listener
        // ignores progress.
        AndroidNetworking.download(finalUrl, path, finalFileName)
                .setTag("downloadDatabase")
                .setPriority(Priority.HIGH)
                .build()
                .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        // The new file is in place, so the section's loader reads it.
                        getData(preferenceLessonProvider);
                    }

                    @Override
                    public void onError(ANError error) {
                        // A failed download still calls the loader, so any older copy on disk is
                        // used and the chain goes on to the next section.
                        getData(preferenceLessonProvider);
                    }
                });
    }


    /**
     * Sends a provider id to its loader. An id not listed does nothing, which ends the chain
     * there.
     */
    private void getData(int preferenceLessonProvider) {
        switch (preferenceLessonProvider) {
            case LESSON_PROVIDER_HOMEPAGE:
                getLastUpdateData();
                break;
            case LESSON_PROVIDER_MOVIES:
                getMoviesData();
                break;
            case LESSON_PROVIDER_COMMUNICATION:
                getCommunicationData();
                break;
            case LESSON_PROVIDER_PRONUNCIATION:
                getPronunciationData();
                break;
            case LESSON_PROVIDER_READING:
                getReadingData();
                break;
            case LESSON_PROVIDER_SHORTS:
                getShorData();
                break;
        }
    }

    /**
     * Loads the homepage section with query id 9 and marks video bookmarks on it. Its callback
     * starts the shorts section.
     */
    private void getLastUpdateData() {
        if (!isAdded()) return;
        WebserviceMess webserviceMess = new WebserviceMess();
        webserviceMess.setMessId(MESS_ID_GET_LIST_VIDEOS_BOOKMARK_BY_LESSON_PROVIDER);
        webserviceMess.setData(LESSON_PROVIDER_HOMEPAGE);
        webserviceMess.setPosLockEntry(posLockEntry);
        // Without an active pack for this section the request is capped at 14 records. With one,
        // no cap is set.
        if (!UtilPurchase.isActivePack(requireActivity(), LESSON_PROVIDER_HOMEPAGE))
            webserviceMess.setMaxRecord(14);
        // The Handler is bound to the thread that creates it. The lambda receives the controller's
        // result as msg.obj and returns false, so the Handler's own handleMessage still runs.
        ServerDataController serverDataController = new ServerDataController(getActivity(), new Handler(msg -> {
            // Only the homepage callback hides the download progress indicator, and it does so
            // whether or not data came back.
            fragment.findViewById(R.id.progress_download).setVisibility(View.GONE);
            // The next section starts before the result is checked, so an empty or failed homepage
            // result does not stop the other sections.
            downloadData(LESSON_PROVIDER_SHORTS);
            WebserviceMess mess = (WebserviceMess) msg.obj;
            // A null or empty result shows the empty view, but only when the device is offline.
            if (mess == null) {
                showErrorIfOffline();
                return false;
            }

            lastUpdateData = (ArrayList<GeneralEntry>) mess.getData();
            if (lastUpdateData == null || lastUpdateData.isEmpty()) {
                showErrorIfOffline();
                return false;
            }
            // Bookmarks are marked on the list before the adapter is built, so the cards show
            // bookmark state at once.
            BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
            bookMarkDB.setVideosBookMark(lastUpdateData);
            updateUIForContentType(LESSON_PROVIDER_HOMEPAGE);
            // refreshAd runs only after a non-empty homepage result.
            refreshAd(inflater);
            return false;
        }), webserviceMess);
        // Runs on the thread-pool executor, so the request does not wait behind AsyncTasks on the
        // serial executor.
        serverDataController.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the shorts section with the same query id as the homepage and marks video bookmarks.
     * It starts the pronunciation section and leaves the card hidden on a null or empty result
     * without showing any error.
     */
    private void getShorData() {
        if (!isAdded()) return;
        WebserviceMess webserviceMess = new WebserviceMess();
        webserviceMess.setMessId(MESS_ID_GET_LIST_VIDEOS_BOOKMARK_BY_LESSON_PROVIDER);
        webserviceMess.setData(LESSON_PROVIDER_SHORTS);
        webserviceMess.setPosLockEntry(posLockEntry);
        if (!UtilPurchase.isActivePack(requireActivity(), LESSON_PROVIDER_SHORTS))
            webserviceMess.setMaxRecord(14);
        ServerDataController serverDataController = new ServerDataController(getActivity(), new Handler(msg -> {
            downloadData(LESSON_PROVIDER_PRONUNCIATION);
            WebserviceMess mess = (WebserviceMess) msg.obj;
            if (mess == null) {
                return false;
            }

            shortsData = (ArrayList<GeneralEntry>) mess.getData();
            if (shortsData == null || shortsData.isEmpty()) {
                return false;
            }
            BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
            bookMarkDB.setVideosBookMark(shortsData);
            updateUIForContentType(LESSON_PROVIDER_SHORTS);
            return false;
        }), webserviceMess);
        serverDataController.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the pronunciation section with query id 18 and marks lesson bookmarks rather than
     * video ones. It starts the communication section, and on a null or empty result it shows the
     * empty view when offline.
     */
    private void getPronunciationData() {
        if (!isAdded()) return;
        WebserviceMess webserviceMess = new WebserviceMess();
        webserviceMess.setMessId(MESS_ID_GET_DATA_LESSON_BOOKMARK_BY_LESSON_PROVIDER);
        webserviceMess.setData(LESSON_PROVIDER_PRONUNCIATION);
        webserviceMess.setPosLockEntry(posLockEntry);
        if (!UtilPurchase.isActivePack(requireActivity(), LESSON_PROVIDER_PRONUNCIATION))
            webserviceMess.setMaxRecord(14);
        ServerDataController serverDataController = new ServerDataController(getActivity(), new Handler(msg -> {
            downloadData(LESSON_PROVIDER_COMMUNICATION);
            WebserviceMess mess = (WebserviceMess) msg.obj;
            if (mess == null) {
                showErrorIfOffline();
                return false;
            }

            pronunciationData = (ArrayList<GeneralEntry>) mess.getData();
            if (pronunciationData == null || pronunciationData.isEmpty()) {
                showErrorIfOffline();
                return false;
            }
            BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
            bookMarkDB.setLessonBookMark(pronunciationData);
            updateUIForContentType(LESSON_PROVIDER_PRONUNCIATION);
            return false;
        }), webserviceMess);
        serverDataController.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the movies section, which is the end of the chain: its callback starts no further
     * download. The request carries neither posLockEntry nor a record cap.
     */
    private void getMoviesData() {
        if (!isAdded()) return;
        WebserviceMess webserviceMess = new WebserviceMess();
        webserviceMess.setMessId(MESS_ID_GET_LIST_VIDEOS_BOOKMARK_BY_LESSON_PROVIDER);
        webserviceMess.setData(LESSON_PROVIDER_MOVIES);

        ServerDataController serverDataController = new ServerDataController(getActivity(), new Handler(msg -> {
            WebserviceMess mess = (WebserviceMess) msg.obj;
            if (mess == null) {
                return false;
            }

            moviesData = (ArrayList<GeneralEntry>) mess.getData();
            if (moviesData == null || moviesData.isEmpty()) {
                return false;
            }
            BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
            bookMarkDB.setVideosBookMark(moviesData);
            updateUIForContentType(LESSON_PROVIDER_MOVIES);
            return false;
        }), webserviceMess);
        serverDataController.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the communication section with query id 15 and starts the reading section. Unlike the
     * other loaders, it applies no bookmark marking before building the adapter.
     */
    private void getCommunicationData() {
        if (!isAdded()) return;
        WebserviceMess webserviceMess = new WebserviceMess();
        webserviceMess.setMessId(MESS_ID_GET_DATA_LESSON_BY_TOPIC_BOOKMARK_LESSON_PROVIDER);
        webserviceMess.setData(LESSON_PROVIDER_COMMUNICATION);
        webserviceMess.setPosLockEntry(posLockEntry);
        if (!UtilPurchase.isActivePack(requireActivity(), LESSON_PROVIDER_COMMUNICATION))
            webserviceMess.setMaxRecord(14);
        ServerDataController serverDataController = new ServerDataController(getActivity(), new Handler(msg -> {
            downloadData(LESSON_PROVIDER_READING);
            WebserviceMess mess = (WebserviceMess) msg.obj;
            if (mess == null) {
                return false;
            }

            communicationData = (ArrayList<GeneralEntry>) mess.getData();
            if (communicationData == null || communicationData.isEmpty()) {
                return false;
            }
            updateUIForContentType(LESSON_PROVIDER_COMMUNICATION);
            return false;
        }), webserviceMess);
        serverDataController.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the reading section with query id 17, marks lesson bookmarks and starts the movies
     * section.
     */
    private void getReadingData() {
        if (!isAdded()) return;
        WebserviceMess webserviceMess = new WebserviceMess();
        webserviceMess.setMessId(MESS_ID_GET_LESSON_BY_LESSON_PROVIDER);
        webserviceMess.setData(LESSON_PROVIDER_READING);
        webserviceMess.setPosLockEntry(posLockEntry);
        if (!UtilPurchase.isActivePack(requireActivity(), LESSON_PROVIDER_READING))
            webserviceMess.setMaxRecord(14);
        ServerDataController serverDataController = new ServerDataController(getActivity(), new Handler(msg -> {
            downloadData(LESSON_PROVIDER_MOVIES);
            WebserviceMess mess = (WebserviceMess) msg.obj;
            if (mess == null) {
                return false;
            }

            readingData = (ArrayList<GeneralEntry>) mess.getData();
            if (readingData == null || readingData.isEmpty()) {
                return false;
            }
            BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
            bookMarkDB.setLessonBookMark(readingData);
            updateUIForContentType(LESSON_PROVIDER_READING);
            return false;
        }), webserviceMess);
        serverDataController.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only ever makes the empty view visible, and only when offline. Nothing in this class hides
     * it again.
     */
    private void showErrorIfOffline() {
        if (!UtilFunction.isOnline(getActivity())) {
            fragment.findViewById(R.id.ln_empty).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the section's card and binds a fresh adapter over the section's list. It runs only
     * after the loader confirmed the list is non-null and non-empty, and is skipped once the
     * fragment is detached.
     */
    private void updateUIForContentType(int preferenceLessonProvider) {
        if (!isAdded()) return;
        switch (preferenceLessonProvider) {
            case LESSON_PROVIDER_HOMEPAGE:
                fragment.findViewById(R.id.cardview1).setVisibility(View.VISIBLE);
                // The adapter gets the section's active-pack state, numEntriesView and
                // posLockEntry, plus the billing client and this fragment as the purchase click
                // listener tagged with the provider id.
                lastUpdateAdapter = new RecommendRecyclerAdapter(requireActivity(), lastUpdateData, UtilPurchase.isActivePack(requireActivity(), preferenceLessonProvider), false, numEntriesView, posLockEntry);
                lastUpdateAdapter.setBillingClient(billingManager.getBillingClient());
                lastUpdateAdapter.setOnClickItemListener(this, preferenceLessonProvider);
                recyclerView1.setHasFixedSize(true);
                recyclerView1.setAdapter(lastUpdateAdapter);
                break;
            case LESSON_PROVIDER_MOVIES:
                fragment.findViewById(R.id.cardview10).setVisibility(View.VISIBLE);
                // Movies passes true for the pack state, and gets no billing client and no click
                // listener, so onClickPurchase is never reached from this list.
                moviesAdapter = new RecommendRecyclerAdapter(requireActivity(), moviesData, true, false, numEntriesView, posLockEntry);
                recyclerView10.setHasFixedSize(true);
                recyclerView10.setAdapter(moviesAdapter);
                break;
            case LESSON_PROVIDER_COMMUNICATION:
                fragment.findViewById(R.id.cardview4).setVisibility(View.VISIBLE);
                communicationAdapter = new RecommendRecyclerAdapter(requireActivity(), communicationData, UtilPurchase.isActivePack(requireActivity(), preferenceLessonProvider), false, numEntriesView, posLockEntry);
                communicationAdapter.setBillingClient(billingManager.getBillingClient());
                communicationAdapter.setOnClickItemListener(this, preferenceLessonProvider);
                recyclerView4.setHasFixedSize(true);
                recyclerView4.setAdapter(communicationAdapter);
                break;
            case LESSON_PROVIDER_PRONUNCIATION:
                fragment.findViewById(R.id.cardview3).setVisibility(View.VISIBLE);
                pronunciationAdapter = new RecommendRecyclerAdapter(requireActivity(), pronunciationData, UtilPurchase.isActivePack(requireActivity(), preferenceLessonProvider), false, numEntriesView, posLockEntry);
                pronunciationAdapter.setBillingClient(billingManager.getBillingClient());
                pronunciationAdapter.setOnClickItemListener(this, preferenceLessonProvider);
                recyclerView3.setHasFixedSize(true);
                recyclerView3.setAdapter(pronunciationAdapter);
                break;
            case LESSON_PROVIDER_READING:
                fragment.findViewById(R.id.cardview5).setVisibility(View.VISIBLE);
                readingAdapter = new RecommendRecyclerAdapter(requireActivity(), readingData, UtilPurchase.isActivePack(requireActivity(), preferenceLessonProvider), false, numEntriesView, posLockEntry);
                readingAdapter.setBillingClient(billingManager.getBillingClient());
                readingAdapter.setOnClickItemListener(this, preferenceLessonProvider);
                recyclerView5.setHasFixedSize(true);
                recyclerView5.setAdapter(readingAdapter);
                break;
            case LESSON_PROVIDER_SHORTS:
                fragment.findViewById(R.id.cardview2).setVisibility(View.VISIBLE);
                shortsAdapter = new RecommendRecyclerAdapter(requireActivity(), shortsData, UtilPurchase.isActivePack(requireActivity(), preferenceLessonProvider), false, numEntriesView, posLockEntry);
                shortsAdapter.setBillingClient(billingManager.getBillingClient());
                shortsAdapter.setOnClickItemListener(this, preferenceLessonProvider);
                recyclerView2.setHasFixedSize(true);
                recyclerView2.setAdapter(shortsAdapter);
                break;
        }
    }

    /**
     * Each time the fragment resumes, re-runs the bookmark marking on four loaded lists and
     * rebinds them, so bookmark changes show up without a new download. Each list uses the same
     * marking method it was loaded with: video bookmarks for homepage and shorts, lesson bookmarks
     * for reading and pronunciation.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A section is skipped until its loader has both stored a list and built an adapter.
        if (lastUpdateAdapter != null && lastUpdateData != null) {
            BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
            bookMarkDB.setVideosBookMark(lastUpdateData);
            lastUpdateAdapter.setData(lastUpdateData);
            lastUpdateAdapter.notifyDataSetChanged();
        }
        if (shortsAdapter != null && shortsData != null) {
            BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
            bookMarkDB.setVideosBookMark(shortsData);
            shortsAdapter.setData(shortsData);
            shortsAdapter.notifyDataSetChanged();
        }
        if (readingAdapter != null && readingData != null) {
            BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
            bookMarkDB.setLessonBookMark(readingData);
            readingAdapter.setData(readingData);
            readingAdapter.notifyDataSetChanged();
        }
        if (pronunciationAdapter != null && pronunciationData != null) {
            BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
            bookMarkDB.setLessonBookMark(pronunciationData);
            pronunciationAdapter.setData(pronunciationData);
            pronunciationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called by the adapters with the provider id they were registered under, which selects the
     * purchase flow for that section.
     */
    @Override
    public void onClickPurchase(int preferenceLessonProvider) {
        startPurchaseFlow(preferenceLessonProvider);
    }
}
