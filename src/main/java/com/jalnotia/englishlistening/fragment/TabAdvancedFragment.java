/*
 * Builds a tab of four grid sections, each filled by first downloading or refreshing a local
 * database file and then querying it through ServerDataController. The sections load one after
 * another. Each query's result handler first starts the next section's download-and-query step,
 * then binds its own data. So a failed or empty section does not stop the later ones, but a null
 * storage directory or a detached fragment does. Loaded lists and adapters stay in fields so
 * onResume can reapply bookmark state and redraw, and the grid sizes fixed in onCreateView go to
 * every adapter.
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

public class TabAdvancedFragment extends BaseTabFragment implements
        RecommendRecyclerAdapter.OnClickItemListener,
        LessonRecyclerAdapter.OnClickPurchaseConversationListener {
    /**
     * Kept from onCreateView so the first section's result handler can pass it to refreshAd later.
     */
    private LayoutInflater inflater;
    /**
     * Number of entries each card shows; posLockEntry is always set to this minus one, the last
     * shown position, and is sent with three of the four queries and to every adapter.
     */
    private int numEntriesView;
    int posLockEntry;
    /**
     * Latest list for each section; each stays null until its query returns, and onResume rebinds
     * from these.
     */
    ArrayList<GeneralEntry> interestingData;
    ArrayList<GeneralEntry> conversationData;
    ArrayList<GeneralEntry> storiesData;
    ArrayList<GeneralEntry> advancedData;

    RecyclerView recyclerView1;
    RecyclerView recyclerView2;
    RecyclerView recyclerView3;
    RecyclerView recyclerView4;

    /**
     * Each adapter is created anew in updateUIForContentType when its section loads; a null
     * adapter means the section was never shown, which onResume checks.
     */
    RecommendRecyclerAdapter interestingAdapter;
    LessonRecyclerAdapter conversationAdapter;
    RecommendRecyclerAdapter storiesAdapter;
    LessonRecyclerAdapter advancedAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment = inflater.inflate(R.layout.fragment_tab_home, container, false);
        this.inflater = inflater;

        // tv_title is looked up in the host activity's layout, not in the inflated fragment view.
        TextView tv_title = requireActivity().findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.tab_advanced));

        recyclerView1 = fragment.findViewById(R.id.recycler1);
        recyclerView2 = fragment.findViewById(R.id.recycler2);
        recyclerView3 = fragment.findViewById(R.id.recycler3);
        recyclerView4 = fragment.findViewById(R.id.recycler4);

        TextView tv_title1 = fragment.findViewById(R.id.tv_card1);
        tv_title1.setText(R.string.tab_interesting);

        TextView tv_title2 = fragment.findViewById(R.id.tv_card2);
        tv_title2.setText(R.string.tab_conversation3);

        TextView tv_title3 = fragment.findViewById(R.id.tv_card3);
        tv_title3.setText(R.string.tab_story3);

        TextView tv_title4 = fragment.findViewById(R.id.tv_card4);
        tv_title4.setText(R.string.tab_advanced);

        // Grid columns and the number of visible entries depend on orientation and screen size
        int numLandCol = 2;
        int numPortCol = 2;
        boolean isLandScape = UtilFunction.isLandScape(requireActivity());
        numEntriesView = 4;
        // These defaults hold for portrait phones: 2 columns, 4 entries, locked position 3. A
        // portrait xlarge tablet gets 3 columns and 6 entries, so two full rows, with the lock at
        // 5.
        posLockEntry = numEntriesView - 1;
        if (isLandScape) {
            if (UtilFunction.isTabletXlarge(requireActivity())) {
                numLandCol = 4;
                numEntriesView = 4;
                posLockEntry = numEntriesView - 1;
            } else {
                numLandCol = 3;
                numEntriesView = 3;
                posLockEntry = numEntriesView - 1;
            }
        } else {
            if (UtilFunction.isTabletXlarge(requireActivity())) {
                numPortCol = 3;
                numEntriesView = 6;
                posLockEntry = numEntriesView - 1;
            } else if (UtilFunction.isTablet(requireActivity())) {
                numPortCol = 3;
                numEntriesView = 3;
                posLockEntry = numEntriesView - 1;
            }
        }

        // Each recycler view needs its own GridLayoutManager instance; only the column count
        // depends on orientation.
        if (isLandScape) {
            recyclerView1.setLayoutManager(new GridLayoutManager(requireActivity(), numLandCol));
            recyclerView2.setLayoutManager(new GridLayoutManager(requireActivity(), numLandCol));
            recyclerView3.setLayoutManager(new GridLayoutManager(requireActivity(), numLandCol));
            recyclerView4.setLayoutManager(new GridLayoutManager(requireActivity(), numLandCol));
        } else {
            recyclerView1.setLayoutManager(new GridLayoutManager(requireActivity(), numPortCol));
            recyclerView2.setLayoutManager(new GridLayoutManager(requireActivity(), numPortCol));
            recyclerView3.setLayoutManager(new GridLayoutManager(requireActivity(), numPortCol));
            recyclerView4.setLayoutManager(new GridLayoutManager(requireActivity(), numPortCol));
        }

        // Each details link opens ReplaceFragmentGeneralActivity with the same id that card uses
        // in updateUIForContentType: 7, 13, 8 and 2 for cards one to four.
        fragment.findViewById(R.id.ln_view_details_card1).setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), ReplaceFragmentGeneralActivity.class);
            intent.putExtra("EXTRA_LESSON", 7);
            startActivity(intent);
        });

        fragment.findViewById(R.id.ln_view_details_card2).setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), ReplaceFragmentGeneralActivity.class);
            intent.putExtra("EXTRA_LESSON", 13);
            startActivity(intent);
        });

        fragment.findViewById(R.id.ln_view_details_card3).setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), ReplaceFragmentGeneralActivity.class);
            intent.putExtra("EXTRA_LESSON", 8);
            startActivity(intent);
        });

        fragment.findViewById(R.id.ln_view_details_card4).setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), ReplaceFragmentGeneralActivity.class);
            intent.putExtra("EXTRA_LESSON", 2);
            startActivity(intent);
        });

        // updateUIForContentType later reads billingManager.getBillingClient() for three of the
        // sections.
        buildAndConnectBillingClient();

        // Starts only the first stage; the other three are started from each previous stage's
        // result handler.
        downloadInterestingData();

        ((HomeActivity) requireActivity()).preLoadRewardedAd();

        return fragment;
    }

    private void downloadInterestingData() {
        // Returning here ends the whole chain, since the later sections are only started from this
        // stage's handler.
        if (!isAdded())
            return;

        // 2097152 is 2 MiB; a null root stops this section and every later one.
        File root = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2097152L, true);
        if (root == null)
            return;

        // When offline, the query runs against whatever is already stored, without touching the
        // network.
        if (!UtilFunction.isOnline(getActivity()))
            getInterestingData();
        else {
            File interestingDb = UtilStorage.getCacheFile(requireActivity(),
                    "jalnotia.englishlistening" + File.separator + "data", "interesting_v2.db");
            // A missing cache file forces a download whatever its age would be.
            if (interestingDb == null || !interestingDb.exists()) {
                downloadInterestingDataNow(root);
                return;
            }

            // Re-download when the cached copy is older than 20 minutes
            long lastModified = interestingDb.lastModified();
            long curTime = System.currentTimeMillis();
            long diff = curTime - lastModified;
            // For example, a file modified 25 minutes ago gives a diff of 1,500,000, which is over
            // 1,200,000, so it is fetched again; at 15 minutes the diff is 900,000 and the cached
            // file is used.
            if (diff > 1200000L)
                downloadInterestingDataNow(root);
            else
                getInterestingData();
        }
    }

    /**
     * The target folder is built from root plus "data", while the freshness check above asks
     * getCacheFile for the file by name.
     */
    private void downloadInterestingDataNow(File root) {
        AndroidNetworking.download("https://downloads.example/interesting_v2.db",
                root.getAbsolutePath() + File.separator + "data", "interesting_v2.db")
                .setTag("downloadDatabase")
                .setPriority(Priority.HIGH)
                .build()
                .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        // On success the query reads the fresh file.
                        getInterestingData();
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A failed download still runs the query, so the section can load from any
                        // older file and the chain continues.
                        getInterestingData();
                    }
                });
    }

    private void getInterestingData() {
        if (!isAdded())
            return;

        WebserviceMess messageSend = new WebserviceMess();
        messageSend.setMessId(9);
        messageSend.setData(7);
        messageSend.setPosLockEntry(posLockEntry);
        // The record limit of 14 is sent only when pack 7 is not active; an active pack sends no
        // limit.
        if (!UtilPurchase.isActivePack(requireActivity(), 7))
            messageSend.setMaxRecord(14);
        // The Handler is created on the calling thread's Looper; returning false from the callback
        // lets Handler.handleMessage run as well.
        new ServerDataController(getActivity(), new Handler(message -> {

            // Runs before any check on this result, so later sections load even when this one
            // fails; downloadConversation does its own isAdded check.
            downloadConversation();

            // The progress view is hidden only here, by the first section, whatever the result.
            fragment.findViewById(R.id.progress_download).setVisibility(View.GONE);
            WebserviceMess messReceive = (WebserviceMess) message.obj;
            if (!isAdded())
                return false;

            // A null reply or an empty list shows ln_empty only when the device is also offline,
            // and refreshAd is skipped in both cases.
            if (messReceive == null) {
                showErrorIfOffline();
                return false;
            } else {
                interestingData = (ArrayList<GeneralEntry>) messReceive.getData();
                if (interestingData == null || interestingData.isEmpty()) {
                    showErrorIfOffline();
                    return false;
                }

                BookMarkDB db = new BookMarkDB(getActivity());
                // Bookmark state is applied to the list before the adapter is built from it.
                db.setLessonBookMark(interestingData);

                updateUIForContentType(7);
            }

            // Reached only after this section has been bound.
            refreshAd(inflater);

            return false;
        }), messageSend).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void downloadConversation() {
        if (!isAdded())
            return;

        File root = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2097152L, true);
        if (root == null)
            return;

        if (!UtilFunction.isOnline(getActivity()))
            getConversation();
        else {
            File conversationDb = UtilStorage.getCacheFile(requireActivity(),
                    "jalnotia.englishlistening" + File.separator + "data", "conversation_level3.db");
            if (conversationDb == null || !conversationDb.exists()) {
                downloadConversationNow(root);
                return;
            }

            // Re-download when the cached copy is older than 40 minutes
            long lastModified = conversationDb.lastModified();
            long curTime = System.currentTimeMillis();
            long diff = curTime - lastModified;
            // For example, 50 minutes old gives 3,000,000, over 2,400,000, so it is downloaded
            // again.
            if (diff > 2400000L)
                downloadConversationNow(root);
            else
                getConversation();
        }
    }

    private void downloadConversationNow(File root) {
        AndroidNetworking.download("https://downloads.example/conversation_level3.db",
                root.getAbsolutePath() + File.separator + "data", "conversation_level3.db")
                .setTag("downloadDatabase")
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
                        getConversation();
                    }
                });
    }

    private void getConversation() {
        if (!isAdded())
            return;
        WebserviceMess messageSend = new WebserviceMess();
        // Message id 8 here, where the interesting and stories stages send 9.
        messageSend.setMessId(8);
        messageSend.setData(13);
        messageSend.setPosLockEntry(posLockEntry);
        // As in the first stage, 14 is sent only when pack 13 is not active.
        if (!UtilPurchase.isActivePack(requireActivity(), 13))
            messageSend.setMaxRecord(14);
        new ServerDataController(getActivity(), new Handler(message -> {

            // Started before the result is checked, so the chain goes on even if this section
            // stays hidden.
            downloadStoriesData();

            WebserviceMess messReceive = (WebserviceMess) message.obj;
            // Unlike the first stage, a failure here shows no empty view; the section's card just
            // stays hidden.
            if (messReceive != null && isAdded()) {
                conversationData = (ArrayList<GeneralEntry>) messReceive.getData();
                if (conversationData != null && !conversationData.isEmpty() && getActivity() != null) {
                    BookMarkDB db = new BookMarkDB(getActivity());
                    db.setLessonBookMark(conversationData);

                    updateUIForContentType(13);
                }
            }

            return false;
        }), messageSend).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void downloadStoriesData() {
        if (!isAdded())
            return;

        File root = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2097152L, true);
        if (root == null)
            return;

        if (!UtilFunction.isOnline(getActivity()))
            getStoriesData();
        else {
            File storyDb = UtilStorage.getCacheFile(requireActivity(),
                    "jalnotia.englishlistening" + File.separator + "data", "story_level3.db");
            if (storyDb == null || !storyDb.exists()) {
                downloadStoriesDataNow(root);
                return;
            }

            // Re-download when the cached copy is older than 70 minutes
            long lastModified = storyDb.lastModified();
            long curTime = System.currentTimeMillis();
            long diff = curTime - lastModified;
            // For example, 60 minutes old gives 3,600,000, under 4,200,000, so the cached file is
            // queried.
            if (diff > 4200000L)
                downloadStoriesDataNow(root);
            else
                getStoriesData();
        }
    }

    private void downloadStoriesDataNow(File root) {
        // The remote name ends in _v0 but the file is saved as story_level3.db, the name the
        // freshness check above looks for.
        AndroidNetworking.download("https://downloads.example/story_level3_v0.db",
                root.getAbsolutePath() + File.separator + "data", "story_level3.db")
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
                        getStoriesData();
                    }
                });
    }

    private void getStoriesData() {
        if (!isAdded())
            return;

        WebserviceMess messageSend = new WebserviceMess();
        messageSend.setMessId(9);
        messageSend.setData(8);
        messageSend.setPosLockEntry(posLockEntry);
        if (!UtilPurchase.isActivePack(requireActivity(), 8))
            messageSend.setMaxRecord(14);
        new ServerDataController(getActivity(), new Handler(message -> {

            downloadAdvanced1Data();

            WebserviceMess messReceive = (WebserviceMess) message.obj;
            if (messReceive == null || !isAdded())
                return false;
            else {
                storiesData = (ArrayList<GeneralEntry>) messReceive.getData();
                if (storiesData == null || storiesData.isEmpty())
                    return false;

                BookMarkDB db = new BookMarkDB(getActivity());
                // Stories use setVideosBookMark where the other sections use setLessonBookMark;
                // onResume applies the same split.
                db.setVideosBookMark(storiesData);

                updateUIForContentType(8);
            }
            return false;
        }), messageSend).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Last stage of the chain: its handler starts nothing further.
     */
    private void downloadAdvanced1Data() {
        if (!isAdded())
            return;

        File root = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2097152L, true);
        if (root == null)
            return;

        File advanced1Db = UtilStorage.getCacheFile(requireActivity(),
                "jalnotia.englishlistening" + File.separator + "data", "advanced1_v0.db");
        // Any non-null result from getCacheFile counts as downloaded, with no exists() or age
        // check, so this path does not re-download a file it finds.
        if (advanced1Db != null) {
            // Đã download, lấy dữ liệu ra
            getAdvanced1Data();
        } else if (!UtilFunction.isOnline(getActivity())) {
            // Không download được do offline
            getAdvanced1Data();
        } else {
            AndroidNetworking.download("https://downloads.example/advanced1_v0.db",
                    root.getAbsolutePath() + File.separator + "data", "advanced1_v0.db")
                    .setTag("downloadDatabase")
                    .setPriority(Priority.HIGH)
                    .build()
                    .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                    })
                    .startDownload(new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            getAdvanced1Data();
                        }

                        @Override
                        public void onError(ANError anError) {
                            getAdvanced1Data();
                        }
                    });
        }
    }

    private void getAdvanced1Data() {
        if (!isAdded())
            return;

        WebserviceMess messageSend = new WebserviceMess();
        // Only the message id is set: no data id, lock position or record limit, unlike the other
        // three queries.
        messageSend.setMessId(3);
        new ServerDataController(getActivity(), new Handler(message -> {
            WebserviceMess messReceive = (WebserviceMess) message.obj;
            if (messReceive == null)
                return false;
            else {
                advancedData = (ArrayList<GeneralEntry>) messReceive.getData();
                if (advancedData == null || advancedData.isEmpty())
                    return false;

                // The field is assigned before this check, so it can hold data even when the
                // fragment has been detached.
                if (getActivity() == null || !isAdded())
                    return false;

                BookMarkDB db = new BookMarkDB(getActivity());
                db.setLessonBookMark(advancedData);

                updateUIForContentType(2);
            }
            return false;
        }), messageSend).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showErrorIfOffline() {
        // This only shows ln_empty; nothing in this class hides it again.
        if (!UtilFunction.isOnline(getActivity())) {
            fragment.findViewById(R.id.ln_empty).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The content type values match the pack ids used for each section; any other value changes
     * nothing.
     */
    private void updateUIForContentType(int contentType) {
        if (!isAdded())
            return;

        switch (contentType) {
            case 7:
                fragment.findViewById(R.id.cardview1).setVisibility(View.VISIBLE);

                interestingAdapter = new RecommendRecyclerAdapter(requireActivity(), interestingData,
                        UtilPurchase.isActivePack(requireActivity(), 7), false, numEntriesView,
                        posLockEntry);
                // The billing client is handed over so the adapter can act on locked entries; the
                // same happens for the conversation and stories cards.
                interestingAdapter.setBillingClient(billingManager.getBillingClient());
                interestingAdapter.setOnClickItemListener(this, 7);
                recyclerView1.setHasFixedSize(true);
                recyclerView1.setAdapter(interestingAdapter);
                break;
            case 13:
                fragment.findViewById(R.id.cardview2).setVisibility(View.VISIBLE);

                conversationAdapter = new LessonRecyclerAdapter(requireActivity(), conversationData,
                        UtilPurchase.isActivePack(requireActivity(), 13), false,
                        numEntriesView, posLockEntry);
                conversationAdapter.setBillingClient(billingManager.getBillingClient());
                conversationAdapter.setOnClickPurchaseConversationListener(this, 13);
                recyclerView2.setHasFixedSize(true);
                recyclerView2.setAdapter(conversationAdapter);
                break;
            case 8:
                fragment.findViewById(R.id.cardview3).setVisibility(View.VISIBLE);

                storiesAdapter = new RecommendRecyclerAdapter(requireActivity(), storiesData,
                        UtilPurchase.isActivePack(requireActivity(), 8), false, numEntriesView,
                        posLockEntry);
                storiesAdapter.setBillingClient(billingManager.getBillingClient());
                storiesAdapter.setOnClickItemListener(this, 8);
                recyclerView3.setHasFixedSize(true);
                recyclerView3.setAdapter(storiesAdapter);
                break;
            case 2:
                fragment.findViewById(R.id.cardview4).setVisibility(View.VISIBLE);

                // The advanced section passes true as the active-pack flag and gets neither a
                // billing client nor a click listener.
                advancedAdapter = new LessonRecyclerAdapter(requireActivity(), advancedData, true, false, numEntriesView,
                        posLockEntry);
                recyclerView4.setHasFixedSize(true);
                recyclerView4.setAdapter(advancedAdapter);
                break;

            default:
                break;
        }
    }

    /**
     * Reapplies bookmark state to each loaded list and redraws its adapter. Sections whose adapter
     * or list is still null, such as on the first resume before any query returns, are skipped.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (interestingAdapter != null && interestingData != null) {
            BookMarkDB db = new BookMarkDB(getActivity());
            db.setLessonBookMark(interestingData);
            interestingAdapter.setData(interestingData);
            interestingAdapter.notifyDataSetChanged();
        }

        if (conversationAdapter != null && conversationData != null) {
            BookMarkDB db = new BookMarkDB(getActivity());
            db.setLessonBookMark(conversationData);
            conversationAdapter.setData(conversationData);
            conversationAdapter.notifyDataSetChanged();
        }

        if (storiesAdapter != null && storiesData != null) {
            // Stories take setVideosBookMark, matching getStoriesData, while the other three take
            // the lesson variant.
            BookMarkDB db = new BookMarkDB(getActivity());
            db.setVideosBookMark(storiesData);
            storiesAdapter.setData(storiesData);
            storiesAdapter.notifyDataSetChanged();
        }

        if (advancedAdapter != null && advancedData != null) {
            BookMarkDB db = new BookMarkDB(getActivity());
            db.setLessonBookMark(advancedData);
            advancedAdapter.setData(advancedData);
            advancedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Receives purchase clicks from the conversation adapter, which registers this fragment with
     * id 13, and passes the given lessonId to startPurchaseFlow.
     */
    @Override
    public void onClickPurchase(int lessonId) {
        startPurchaseFlow(lessonId);
    }
}
