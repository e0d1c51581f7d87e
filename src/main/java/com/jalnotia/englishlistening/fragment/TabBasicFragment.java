/*
 * Builds a tab screen with three grid cards (basic grammar, conversation, stories) and fills them
 * one after another. The basic grammar request runs first. Its result handler starts the
 * conversation step, and that handler starts the stories step, so each load begins only after the
 * previous result arrives. The conversation and stories steps first refresh a local database file
 * from a remote URL when it is missing or stale, then request their entries through
 * ServerDataController on the thread pool. Each result is stored in a field, passed through
 * BookMarkDB and bound by updateUIForContentType; onResume re-runs the bookmark step on those
 * stored lists.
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
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.ReplaceFragmentGeneralActivity;
import com.jalnotia.englishlistening.adapter.LessonRecyclerAdapter;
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

/**
 * Acts as the purchase-click listener for both lesson adapters and as the item-click listener for
 * the stories adapter; purchase clicks are forwarded to the base class purchase flow.
 */
public class TabBasicFragment extends BaseTabFragment implements LessonRecyclerAdapter.OnClickPurchaseConversationListener, RecommendRecyclerAdapter.OnClickItemListener {
    /**
     * Last basic grammar list from the server; it stays null until the first non-empty result
     * arrives, which is what onResume checks before refreshing.
     */
    ArrayList<GeneralEntry> basicGrammarData;
    RecyclerView recyclerView1, recyclerView2, recyclerView3;
    RecommendRecyclerAdapter storiesAdapter;
    LessonRecyclerAdapter conversationAdapter, basicGrammarAdapter;
    ArrayList<GeneralEntry> conversationData, storiesData;
    /**
     * Both are set once in onCreateView from screen size and orientation and passed to every
     * request and adapter; posLockEntry is always numEntriesView minus one.
     */
    private int numEntriesView, posLockEntry;

    /**
     * Set only after basic grammar data is actually shown, so the empty view is never shown over
     * visible content.
     */
    boolean isShowedBasic = false;

    /**
     * Kept because refreshAd runs later inside the asynchronous result handler, after onCreateView
     * has returned.
     */
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment = inflater.inflate(R.layout.fragment_tab_home, container, false);

        this.inflater = inflater;

        // The title view belongs to the hosting activity's layout, not this fragment's.
        TextView tvTitle = requireActivity().findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.tab_basic));

        recyclerView1 = fragment.findViewById(R.id.recycler1);
        recyclerView2 = fragment.findViewById(R.id.recycler2);
        recyclerView3 = fragment.findViewById(R.id.recycler3);

        TextView tvCard1 = fragment.findViewById(R.id.tv_card1);
        tvCard1.setText(R.string.tab_basic_grammar);

        TextView tvCard2 = fragment.findViewById(R.id.tv_card2);
        tvCard2.setText(R.string.tab_conversation1);

        TextView tvCard3 = fragment.findViewById(R.id.tv_card3);
        tvCard3.setText(R.string.tab_story1);

        int colum;

        // Columns and visible entries depend on device class. For example, a phone in portrait
        // gets 2 columns and 4 entries (two rows) with posLockEntry 3, and an extra-large tablet
        // in portrait gets 3 columns and 6 entries (two rows) with posLockEntry 5.
        if (UtilFunction.isLandScape(requireActivity())) {
            if (UtilFunction.isTabletXlarge(requireActivity())) {
                numEntriesView = 4;
                colum = 4;
                posLockEntry = 3;
            } else {
                numEntriesView = 3;
                colum = 3;
                posLockEntry = 2;
            }
        } else {
            if (UtilFunction.isTabletXlarge(requireActivity())) {
                numEntriesView = 6;
                colum = 3;
                posLockEntry = 5;
            } else if (UtilFunction.isTablet(requireActivity())) {
                numEntriesView = 3;
                colum = 3;
                posLockEntry = 2;
            } else {
                colum = 2;
                numEntriesView = 4;
                posLockEntry = 3;
            }
        }

        recyclerView1.setLayoutManager(new GridLayoutManager(requireActivity(), colum));
        recyclerView2.setLayoutManager(new GridLayoutManager(requireActivity(), colum));
        recyclerView3.setLayoutManager(new GridLayoutManager(requireActivity(), colum));


        // The lesson extras 1, 11 and 18 are the same ids used below as pack ids and content types
        // for the three cards.
        fragment.findViewById(R.id.ln_view_details_card1).setOnClickListener(view -> {
            Intent intent = new Intent(requireActivity(), ReplaceFragmentGeneralActivity.class);
            intent.putExtra("EXTRA_LESSON", 1);
            startActivity(intent);
        });
        fragment.findViewById(R.id.ln_view_details_card2).setOnClickListener(view -> {
            Intent intent = new Intent(requireActivity(), ReplaceFragmentGeneralActivity.class);
            intent.putExtra("EXTRA_LESSON", 11);
            startActivity(intent);
        });
        fragment.findViewById(R.id.ln_view_details_card3).setOnClickListener(view -> {
            Intent intent = new Intent(requireActivity(), ReplaceFragmentGeneralActivity.class);
            intent.putExtra("EXTRA_LESSON", 18);
            startActivity(intent);
        });

        // Must run before any data arrives, because updateUIForContentType reads
        // billingManager.getBillingClient() when it builds each adapter.
        buildAndConnectBillingClient();


        // Starts the chain: basic grammar, then conversation, then stories.
        getBasicGrammarData();

        ((HomeActivity)requireActivity()).preLoadRewardedAd();

        return fragment;
    }

    private void getBasicGrammarData() {
        if (!isAdded()) return;

        WebserviceMess webserviceMess = new WebserviceMess();
        webserviceMess.setMessId(2);
        webserviceMess.setPosLockEntry(posLockEntry);
        // Without an active pack 1 the request is capped at 14 records; with the pack no cap is
        // set.
        if (!UtilPurchase.isActivePack(requireActivity(), 1)) {
            webserviceMess.setMaxRecord(14);
        }

        // The Handler is created on the calling thread's looper, so the callback runs there with
        // the WebserviceMess result in msg.obj; returning false leaves the message unconsumed.
        ServerDataController downloadDataController = new ServerDataController(getActivity(), new Handler(msg -> {

            //Download conversation data after basic grammar data download done
            downloadConversation();

            // The conversation step above and this progress hide both run before the null check,
            // so a failed basic grammar load still ends the spinner and continues the chain.
            fragment.findViewById(R.id.progress_download).setVisibility(View.GONE);
            WebserviceMess mess = (WebserviceMess) msg.obj;
            // A null result or a detached fragment stops here; updateUIForContentType and
            // refreshAd need an attached activity.
            if (mess == null || !isAdded()) {
                return false;
            }


            basicGrammarData = (ArrayList<GeneralEntry>) mess.getData();
            // An empty list is treated like a failure: the card stays hidden and isShowedBasic
            // stays false.
            if (basicGrammarData == null || basicGrammarData.isEmpty()) return false;

            isShowedBasic = true;

            // Bookmark state is applied to the list before it is handed to the adapter.
            new BookMarkDB(getActivity()).setLessonBookMark(basicGrammarData);

            updateUIForContentType(1);

            refreshAd(inflater);

            return false;       
        }), webserviceMess);
        // Runs on the shared thread pool rather than the serial AsyncTask executor, so it does not
        // wait behind other AsyncTasks in the app.
        downloadDataController.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    @Override
    public void onResume() {
        // Lists may have been bookmarked on another screen; each list that has been loaded is
        // passed through BookMarkDB again and its adapter redrawn. Sections not yet loaded are
        // skipped by the null checks.
        super.onResume();

        if (basicGrammarAdapter != null && basicGrammarData != null) {
            new BookMarkDB(getActivity()).setLessonBookMark(basicGrammarData);
            basicGrammarAdapter.setData(basicGrammarData);
            basicGrammarAdapter.notifyDataSetChanged();
        }

        if (conversationAdapter != null && conversationData != null) {
            new BookMarkDB(getActivity()).setLessonBookMark(conversationData);
            conversationAdapter.setData(conversationData);
            conversationAdapter.notifyDataSetChanged();
        }

        if (storiesAdapter != null && storiesData != null) {
            // Stories use the videos bookmark table, not the lesson one.
            new BookMarkDB(getActivity()).setVideosBookMark(storiesData);
            storiesAdapter.setData(storiesData);
            storiesAdapter.notifyDataSetChanged();
        }

    }

    private void downloadConversation() {
        if (!isAdded()) return;

        // Needs a storage location with at least 2 MiB (2 * 1024 * 1024 bytes) free; if none
        // exists, the method returns and the conversation and stories steps never run.
        File storageDir = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2 * 1024 * 1024, true);
        if (storageDir == null) return;

        // Offline, any previously cached database is used as is, with no download attempt.
        if (!UtilFunction.isOnline(getActivity())) {
            getConversation();
            return;
        }

        File dbFile = UtilStorage.getCacheFile(requireActivity(), "jalnotia.englishlistening" + File.separator + "data", "conversation_level1_v1.db");
        // With the file present, the modification time decides freshness. For example, a file
        // written 50 minutes ago (3,000,000 ms) exceeds 2,400,000 ms and is downloaded again.
        if (dbFile != null && dbFile.exists()) {
            long lastModify = dbFile.lastModified();

            // Re-download when the cached database is older than 40 minutes
            if (System.currentTimeMillis() - lastModify > 2400000L) {
                downloadConversationDataNow(storageDir);
            } else {
                getConversation();
            }
        } else {
            // No cached file yet, so the first download is required.
            downloadConversationDataNow(storageDir);
        }
    }

    private void downloadConversationDataNow(File storageDir) {
        String url = "https://www.dropbox.com/scl/fi/EXAMPLE_FILE_ID/conversation_level1_v1.db?rlkey=YOUR_RLKEY&dl=1";
        // Writes into the data subfolder of the chosen storage directory, under the same file name
        // the freshness check reads.
        AndroidNetworking.download(url, storageDir.getAbsolutePath() + File.separator + "data", "conversation_level1_v1.db")
                .setTag("downloadatabase")
                .setPriority(Priority.HIGH)
                .build()
                .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {

                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        getConversation();
                    }

                    // A failed download still continues with getConversation, so an older cached
                    // file, if any, is used and the stories step is still reached.
                    @Override
                    public void onError(ANError anError) {
                        getConversation();
                    }
                });
    }

    private void getConversation() {
        if (!isAdded()) return;

        WebserviceMess webserviceMess = new WebserviceMess();
        // The 11 set as data matches the conversation pack id and content type used below.
        webserviceMess.setMessId(8);
        webserviceMess.setPosLockEntry(posLockEntry);
        webserviceMess.setData(11);

        // Same 14-record cap as basic grammar, keyed on pack 11.
        if (!UtilPurchase.isActivePack(requireActivity(), 11)) {
            webserviceMess.setMaxRecord(14);
        }

        ServerDataController downloadDataController = new ServerDataController(getActivity(), new Handler(msg -> {

            // Stories loading starts before the result is checked, so a missing conversation
            // result does not block the third card.
            downloadStoriesData();

            WebserviceMess mess = (WebserviceMess) msg.obj;

            if (mess == null || !isAdded()) {
                return false;
            }

            conversationData = (ArrayList<GeneralEntry>) mess.getData();
            // The extra getActivity check guards the BookMarkDB construction that follows.
            if (conversationData == null || conversationData.isEmpty() || getActivity() == null)
                return false;

            new BookMarkDB(getActivity()).setLessonBookMark(conversationData);

            updateUIForContentType(11);


            return false;
        }), webserviceMess);
        downloadDataController.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void downloadStoriesData() {
        if (!isAdded()) return;

        // Same storage, offline and freshness rules as the conversation step, but with a 70-minute
        // limit and the story_level1.db file.
        File storageDir = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2 * 1024 * 1024, true);
        if (storageDir == null) return;

        if (!UtilFunction.isOnline(getActivity())) {
            getStoriesData();
            return;
        }

        File dbFile = UtilStorage.getCacheFile(requireActivity(), "jalnotia.englishlistening" + File.separator + "data", "story_level1.db");
        if (dbFile != null && dbFile.exists()) {
            long lastModify = dbFile.lastModified();

            // Re-download when the cached database is older than 70 minutes
            if (System.currentTimeMillis() - lastModify > 4200000L) {
                downloadStoriesDataNow(storageDir);
            } else {
                getStoriesData();
            }
        } else {
            downloadStoriesDataNow(storageDir);
        }
    }

    private void downloadStoriesDataNow(File storageDir) {
        String url = "https://www.dropbox.com/scl/fi/EXAMPLE_FILE_ID/story_level1_v1.db?rlkey=YOUR_RLKEY&st=YOUR_ST&dl=1";
        // Saved as story_level1.db so the freshness check in downloadStoriesData finds the
        // downloaded file.
        AndroidNetworking.download(url, storageDir.getAbsolutePath() + File.separator + "data", "story_level1.db")
                .setTag("downloadDatabase")
                .setPriority(Priority.HIGH)
                .build()
                .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {

                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        getStoriesData();
                    }

                    // As with conversations, a failed download falls back to any older local file.
                    @Override
                    public void onError(ANError anError) {
                        getStoriesData();
                    }
                });
    }

    /**
     * Last step of the chain; its handler starts nothing further.
     */
    private void getStoriesData() {
        if (!isAdded()) return;

        WebserviceMess webserviceMess = new WebserviceMess();
        webserviceMess.setMessId(9);
        webserviceMess.setData(18);
        webserviceMess.setPosLockEntry(posLockEntry);

        if (!UtilPurchase.isActivePack(requireActivity(), 18)) {
            webserviceMess.setMaxRecord(14);
        }

        ServerDataController downloadDataController = new ServerDataController(getActivity(), new Handler(msg -> {
            // Checked first here because every branch below touches fragment views.
            if (!isAdded()) return false;

            WebserviceMess mess = (WebserviceMess) msg.obj;
            // Stories is the final step, so a failure here is where the empty view may be shown.
            if (mess == null) {
                showErrorIfOffline();
                return false;
            }


            storiesData = (ArrayList<GeneralEntry>) mess.getData();
            if (storiesData == null || storiesData.isEmpty()) {

                showErrorIfOffline();
                return false;
            }

            new BookMarkDB(getActivity()).setVideosBookMark(storiesData);
            updateUIForContentType(18);

            return false;
        }), webserviceMess);
        downloadDataController.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The empty view appears only when nothing was shown in the basic grammar card and the device
     * is offline; a server error while online leaves the screen unchanged.
     */
    private void showErrorIfOffline() {
        if (!isShowedBasic && !UtilFunction.isOnline(getActivity())) {
            fragment.findViewById(R.id.ln_empty).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Content types 1, 11 and 18 select card, adapter and RecyclerView; any other value does
     * nothing. Each call builds a new adapter, reading purchase state at that moment.
     */
    private void updateUIForContentType(int contentType) {
        if (!isAdded()) return;

        switch (contentType) {
            case 1:
                fragment.findViewById(R.id.cardview1).setVisibility(View.VISIBLE);
                // The pack flag unlocks entries; numEntriesView and posLockEntry tell the adapter
                // how many items to show and where the lock applies.
                basicGrammarAdapter = new LessonRecyclerAdapter(requireActivity(), basicGrammarData, UtilPurchase.isActivePack(requireActivity(), 1), false, numEntriesView, posLockEntry);
                basicGrammarAdapter.setBillingClient(billingManager.getBillingClient());
                basicGrammarAdapter.setOnClickPurchaseConversationListener(this, 1);
                recyclerView1.setHasFixedSize(true);
                recyclerView1.setAdapter(basicGrammarAdapter);
                break;
            case 11:
                fragment.findViewById(R.id.cardview2).setVisibility(View.VISIBLE);
                conversationAdapter = new LessonRecyclerAdapter(requireActivity(), conversationData, UtilPurchase.isActivePack(requireActivity(), 11), false, numEntriesView, posLockEntry);
                conversationAdapter.setBillingClient(billingManager.getBillingClient());
                conversationAdapter.setOnClickPurchaseConversationListener(this, 11);
                recyclerView2.setHasFixedSize(true);
                recyclerView2.setAdapter(conversationAdapter);
                break;
            case 18:
                fragment.findViewById(R.id.cardview3).setVisibility(View.VISIBLE);
                storiesAdapter = new RecommendRecyclerAdapter(requireActivity(), storiesData, UtilPurchase.isActivePack(requireActivity(), 18), false, numEntriesView, posLockEntry);
                storiesAdapter.setBillingClient(billingManager.getBillingClient());
                storiesAdapter.setOnClickItemListener(this, 11);
                recyclerView3.setHasFixedSize(true);
                recyclerView3.setAdapter(storiesAdapter);
                break;
        }
    }

    /**
     * Called by either lesson adapter with the pack id it was registered with (1 or 11).
     */
    @Override
    public void onClickPurchase(int tabType) {
        startPurchaseFlow(tabType);
    }
}
