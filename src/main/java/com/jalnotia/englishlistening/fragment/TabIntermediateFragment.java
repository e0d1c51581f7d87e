/*
 * Shows the intermediate tab: one grid of conversation lessons and one grid of stories, each
 * inside a card that stays hidden until its data arrives. onCreateView sizes the grids, connects
 * billing and starts a chain. downloadConversation refreshes a cached database file if needed,
 * then getConversation starts the stories chain (downloadStoriesData, then getStoriesData) and
 * queries conversations through ServerDataController. Each query result fills conversationData or
 * storiesData, applies bookmarks and builds an adapter in updateUIForContentType. Those lists and
 * adapters are shared with onResume, which re-applies bookmarks once they exist.
 */
package com.jalnotia.englishlistening.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class TabIntermediateFragment extends BaseTabFragment
        implements LessonRecyclerAdapter.OnClickPurchaseConversationListener,
        RecommendRecyclerAdapter.OnClickItemListener {
    /**
     * Number of entries each adapter shows; onCreateView sets it from screen size and orientation
     * before any load starts.
     */
    private int numEntriesView;
    /**
     * Passed to both adapters and to each WebserviceMess query. In every branch below it equals
     * numEntriesView minus one.
     */
    private int posLockEntry;
    RecommendRecyclerAdapter storiesAdapter;
    LessonRecyclerAdapter conversationAdapter;
    ArrayList<GeneralEntry> storiesData, conversationData;
    RecyclerView recyclerView1, recyclerView2, recyclerView3;
    /**
     * Kept so the conversation result handler can pass it to refreshAd after onCreateView has
     * returned.
     */
    private LayoutInflater inflater;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragment = inflater.inflate(R.layout.fragment_tab_home, container, false);
        this.inflater = inflater;
        TextView tvTitle = requireActivity().findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.tab_intermediate));
        recyclerView1 = fragment.findViewById(R.id.recycler1);
        recyclerView2 = fragment.findViewById(R.id.recycler2);
        recyclerView3 = fragment.findViewById(R.id.recycler3);

        TextView tvCard1Title = fragment.findViewById(R.id.tv_card1);
        tvCard1Title.setText(R.string.tab_conversation2);
        TextView tvCard2Title = fragment.findViewById(R.id.tv_card2);
        tvCard2Title.setText(R.string.tab_story2);
        TextView tvCard3Title = fragment.findViewById(R.id.tv_card3);
        tvCard3Title.setText("");

        // Defaults cover portrait phones and landscape xlarge tablets: 4 entries with posLockEntry
        // 3, and 4 columns unless a branch below lowers it (portrait phones get 2).
        int numColumns = 4;
        numEntriesView = 4;
        posLockEntry = 3;

        if (UtilFunction.isLandScape(requireActivity())) {
            if (UtilFunction.isTabletXlarge(requireActivity())) {
                numEntriesView = 4;
                posLockEntry = 3;
            } else {
                // Example: a landscape phone ends with 3 columns, 3 entries and posLockEntry 2.
                numColumns = 3;
                numEntriesView = 3;
                posLockEntry = 2;
            }
        } else {
            if (UtilFunction.isTabletXlarge(requireActivity())) {
                // Portrait xlarge tablets get 3 columns but 6 entries, so two full rows, with
                // posLockEntry 5.
                numColumns = 3;
                numEntriesView = 6;
                posLockEntry = 5;
            } else {
                if (UtilFunction.isTablet(requireActivity())) {
                    numColumns = 3;
                    numEntriesView = 3;
                    posLockEntry = 2;
                } else {
                    numColumns = 2;
                }
            }
        }

        recyclerView1.setLayoutManager(new GridLayoutManager(requireActivity(), numColumns));
        recyclerView2.setLayoutManager(new GridLayoutManager(requireActivity(), numColumns));
        recyclerView3.setLayoutManager(new GridLayoutManager(requireActivity(), numColumns));

        (fragment.findViewById(R.id.ln_view_details_card1)).setOnClickListener(view -> {
            Intent intent = new Intent(requireActivity(), ReplaceFragmentGeneralActivity.class);
            // 12 is the same key updateUIForContentType uses for the conversation card.
            intent.putExtra("EXTRA_LESSON", 12);
            startActivity(intent);
        });

        (fragment.findViewById(R.id.ln_view_details_card2)).setOnClickListener(view -> {
            Intent intent = new Intent(requireActivity(), ReplaceFragmentGeneralActivity.class);
            // 19 is the same key used for the stories card.
            intent.putExtra("EXTRA_LESSON", 19);
            startActivity(intent);
        });

        // Must run before the downloads: updateUIForContentType reads billingManager's client when
        // it builds each adapter.
        buildAndConnectBillingClient();
        downloadConversation();

        ((HomeActivity) requireActivity()).preLoadRewardedAd();

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both lists are filled only by the async loads, so on the first resume they are still
        // null and this block is skipped.
        if (conversationAdapter != null && conversationData != null) {
            // Re-reads bookmark state into the existing list and rebinds it, so bookmark changes
            // made while the fragment was paused are shown.
            BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
            bookMarkDB.setLessonBookMark(conversationData);
            conversationAdapter.setData(conversationData);
            conversationAdapter.notifyDataSetChanged();
        }

        if (storiesAdapter != null && storiesData != null) {
            BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
            bookMarkDB.setVideosBookMark(storiesData);
            storiesAdapter.setData(storiesData);
            storiesAdapter.notifyDataSetChanged();
        }
    }

    private void downloadConversation() {
        // Requires a storage directory with at least 2 MiB (2,097,152 bytes) free. If none is
        // found the whole chain stops here, so neither card is ever loaded.
        File tempCacheFile = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2 * 1024 * 1024, true);
        if (tempCacheFile == null) return;

        // Offline, the query runs on whatever copy is already stored, possibly none.
        if (UtilFunction.isOnline(getActivity())) {
            File cacheFile = UtilStorage.getCacheFile(requireActivity(),
                    "jalnotia.englishlistening" + File.separator + "data", "conversation_level2_v1.db");
            if (cacheFile != null && cacheFile.exists()) {
                long lastModifiedTime = cacheFile.lastModified();
                // Re-download when the cached database is older than 20 minutes
                if (System.currentTimeMillis() - lastModifiedTime > 20 * 60 * 1000) {
                    downloadConversationNow(tempCacheFile);
                } else {
                    getConversation();
                }
            } else {
                downloadConversationNow(tempCacheFile);
            }
        } else {
            getConversation();
        }
    }

    private void downloadConversationNow(File tempCacheFile) {
        // Writes into the data folder of the chosen storage directory, replacing the file in
        // place.
        AndroidNetworking.download("https://downloads.example/conversation_level2_v1.db?dl=1", tempCacheFile.getAbsolutePath() + File.separator + "data", "conversation_level2_v1.db")
                .setTag("downloadConversationDatabase")
                .setPriority(Priority.HIGH)
                .build()
                .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        getConversation();
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A failed download still runs the query, so an older stored copy is used
                        // if present.
                        getConversation();
                    }
                });
    }

    private void getConversation() {
        // Download callbacks can arrive after the fragment is detached; requireActivity below
        // would then throw.
        if (!isAdded()) return;

        // Starts the stories chain first, so both loads run at once instead of stories waiting for
        // conversations.
        downloadStoriesData();

        WebserviceMess mess = new WebserviceMess();
        mess.setMessId(8);
        mess.setData(12);
        mess.setPosLockEntry(posLockEntry);
        if (!UtilPurchase.isActivePack(requireActivity(), 12)) {
            // Without an active pack for key 12 the query is capped at 14 records; with it no cap
            // is set.
            mess.setMaxRecord(14);
        }
        ServerDataController serverDataController = new ServerDataController(getActivity(), new Handler(msg -> {
            // The spinner is hidden on every result, success or failure.
            fragment.findViewById(R.id.progress_download).setVisibility(View.GONE);
            WebserviceMess mess1 = (WebserviceMess) msg.obj;
            // A null result or a detached fragment shows the empty view instead of the card.
            if (mess1 == null || !isAdded()) {
                showErrorIfOffline();
                return false;
            }
            conversationData = (ArrayList<GeneralEntry>) mess1.getData();
            if (conversationData == null || conversationData.isEmpty() || getActivity() == null) {
                showErrorIfOffline();
                return false;
            }
            BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
            bookMarkDB.setLessonBookMark(conversationData);
            // Bookmarks are applied before the adapter is built, so the first render already shows
            // them.
            updateUIForContentType(12);
            refreshAd(inflater);
            return false;
        }), mess);
        serverDataController.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void downloadStoriesData() {
        // Same guard as getConversation, since this also runs from download callbacks.
        if (!isAdded()) return;

        File tempCacheFile = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2 * 1024 * 1024, true);
        if (tempCacheFile == null) return;

        if (UtilFunction.isOnline(getActivity())) {
            File cacheFile = UtilStorage.getCacheFile(requireActivity(),
                    "jalnotia.englishlistening" + File.separator + "data", "story_level2.db");
            if (cacheFile != null && cacheFile.exists()) {
                long lastModifiedTime = cacheFile.lastModified();
                // Re-download when the cached database is older than 40 minutes
                if (System.currentTimeMillis() - lastModifiedTime > 40 * 60 * 1000) {
                    downloadStoriesDataNow(tempCacheFile);
                } else {
                    getStoriesData();
                }
            } else {
                downloadStoriesDataNow(tempCacheFile);
            }
        } else {
            getStoriesData();
        }
    }

    private void downloadStoriesDataNow(File tempCacheFile) {
        // The remote file name differs from the local name story_level2.db, which is the name the
        // freshness check above reads.
        AndroidNetworking.download("https://downloads.example/story_level2_v0.db?dl=1", tempCacheFile.getAbsolutePath() + File.separator + "data", "story_level2.db")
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

                    @Override
                    public void onError(ANError anError) {
                        // As with conversations, an error falls back to querying the existing
                        // file.
                        getStoriesData();
                    }
                });
    }

    private void getStoriesData() {
        if (!isAdded()) return;

        WebserviceMess mess = new WebserviceMess();
        mess.setMessId(9);
        mess.setData(19);
        mess.setPosLockEntry(posLockEntry);
        if (!UtilPurchase.isActivePack(requireActivity(), 19)) {
            // Capped at 14 records unless the pack for key 19 is active.
            mess.setMaxRecord(14);
        }
        ServerDataController serverDataController = new ServerDataController(getActivity(), new Handler(msg -> {
            WebserviceMess mess1 = (WebserviceMess) msg.obj;
            // Unlike conversations, a failed stories load shows no empty view and leaves the
            // progress view alone; card 2 just stays hidden.
            if (mess1 == null) return false;
            storiesData = (ArrayList<GeneralEntry>) mess1.getData();
            if (storiesData == null || storiesData.isEmpty()) return false;
            BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
            bookMarkDB.setVideosBookMark(storiesData);
            updateUIForContentType(19);
            return false;
        }), mess);
        serverDataController.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Despite the name it never checks connectivity; every failure path in the conversation
     * handler calls it.
     */
    private void showErrorIfOffline() {
        fragment.findViewById(R.id.ln_empty).setVisibility(View.VISIBLE);
    }

    @SuppressLint({"NotifyDataSetChanged"})
    private void updateUIForContentType(int data) {
        // Result handlers can fire after detachment, when requireActivity would throw.
        if (!isAdded()) return;

        switch (data) {
            case 12:
                fragment.findViewById(R.id.cardview1).setVisibility(View.VISIBLE);
                // A fresh adapter is built on each load. The pack status given here decides how it
                // treats entries past posLockEntry, and the same key is passed back through the
                // purchase listener.
                conversationAdapter = new LessonRecyclerAdapter(requireActivity(), conversationData, UtilPurchase.isActivePack(requireActivity(), data), false, numEntriesView, posLockEntry);
                conversationAdapter.setBillingClient(billingManager.getBillingClient());
                conversationAdapter.setOnClickPurchaseConversationListener(this, data);
                recyclerView1.setHasFixedSize(true);
                recyclerView1.setAdapter(conversationAdapter);
                break;
            case 19:
                fragment.findViewById(R.id.cardview2).setVisibility(View.VISIBLE);
                // Built the same way as the conversation adapter, from storiesData and key 19.
                storiesAdapter = new RecommendRecyclerAdapter(requireActivity(), storiesData, UtilPurchase.isActivePack(requireActivity(), data), false, numEntriesView, posLockEntry);
                storiesAdapter.setBillingClient(billingManager.getBillingClient());
                storiesAdapter.setOnClickItemListener(this, data);
                recyclerView2.setHasFixedSize(true);
                recyclerView2.setAdapter(storiesAdapter);
                break;
        }
    }

    @Override
    public void onClickPurchase(int data) {
        // data is the content key registered with the adapter (12 for conversations), so the
        // purchase started matches the tapped card.
        startPurchaseFlow(data);
    }
}
