/*
 * Fills three grids, lessons (type 6), chem stories (16) and entertainment (15), by querying local
 * database files that it first tries to refresh by download. downloadAllData chooses where to
 * start, and the downloads are chained: each one, whether it finishes or fails, calls getEntries
 * for its own type and then starts the next file, in the order lessons, chem stories,
 * entertainment. getEntries and getFixLesson each run a ServerDataController on the thread pool
 * and receive the result through a Handler. handleSingleResponse binds an adapter for the result,
 * and getFixLesson then compares a server re-download level with a stored level for that type to
 * decide whether to wipe cached files. numEntriesView and posLockEntry are set from the screen
 * shape in onCreateView and are read whenever queries and adapters are built later.
 */
package com.jalnotia.englishlistening.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.ReplaceFragmentGeneralActivity;
import com.jalnotia.englishlistening.adapter.TabLessonRecyclerAdapter;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.jalnotia.englishlistening.controller.ServerDataController;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilStorage;
import mivavo.lib.common.WebserviceMess;

import java.io.File;
import java.util.ArrayList;

/**
 * Each adapter receives this fragment as its purchase listener, so taps on locked items come back
 * to onPurchaseClicked.
 */
public class TabLessonsFragment extends BaseTabFragment implements TabLessonRecyclerAdapter.OnPurchaseClickListener {
    RecyclerView recyclerViewLesson;
    RecyclerView recyclerViewEntertainment;
    RecyclerView recyclerViewChemStories;
    /**
     * The default of 3 stays only when the fragment has no arguments; the loading methods take
     * their own contentType parameter, which shadows this field.
     */
    private int contentType = 3;

    /**
     * Number of items each section adapter is given to show: 4, or 3 on layouts that use three
     * columns.
     */
    private int numEntriesView;

    private LayoutInflater inflater;


    public static TabLessonsFragment newInstance(int contentType) {
        TabLessonsFragment tabLessonsFragment = new TabLessonsFragment();
        Bundle args = new Bundle();
        // The int is autoboxed and stored as a Serializable Integer, which getInt in onCreate can
        // still read back under the same key.
        args.putSerializable("EXTRA_TYPE_VIDEO_LESSON_FRAGMENT", contentType);
        tabLessonsFragment.setArguments(args);
        return tabLessonsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            contentType = args.getInt("EXTRA_TYPE_VIDEO_LESSON_FRAGMENT", 3);
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited fragment view must be set here, because the handler callbacks and the fix
        // check later look up views through it.
        fragment = inflater.inflate(R.layout.fragment_tab_lesson, container, false);

        // Kept because getEntries passes it to refreshAd when lessons load, which can happen from
        // a download callback after this method has returned.
        this.inflater = inflater;


        recyclerViewLesson = fragment.findViewById(R.id.recyclerLesson);
        recyclerViewChemStories = fragment.findViewById(R.id.recyclerChemStories);
        recyclerViewEntertainment = fragment.findViewById(R.id.recyclerEntertainment);

        // Each "view details" row opens the general activity with EXTRA_LESSON set to the content
        // type of its own section.
        fragment.findViewById(R.id.ln_view_details_lesson).setOnClickListener(view -> {

            Intent intent = new Intent(requireActivity(), ReplaceFragmentGeneralActivity.class);
            intent.putExtra("EXTRA_LESSON", 6);
            startActivity(intent);
        });
        fragment.findViewById(R.id.ln_view_details_chem_stories).setOnClickListener(view -> {

            Intent intent = new Intent(requireActivity(), ReplaceFragmentGeneralActivity.class);
            intent.putExtra("EXTRA_LESSON", 16);
            startActivity(intent);
        });

        fragment.findViewById(R.id.ln_view_details_entertainment).setOnClickListener(view -> {

            Intent intent = new Intent(requireActivity(), ReplaceFragmentGeneralActivity.class);
            intent.putExtra("EXTRA_LESSON", 15);
            startActivity(intent);
        });


        // Column count and lock position follow the screen: a portrait phone gets 2 columns, 4
        // entries and lock position 3; a portrait tablet or a landscape non-xlarge device gets 3,
        // 3 and 2; a landscape xlarge tablet gets 4 columns with 4 entries and lock position 3.
        int spanCount = 2;

        numEntriesView = 4;
        posLockEntry = 3;

        if (UtilFunction.isLandScape(requireActivity())) {
            if (UtilFunction.isTabletXlarge(requireActivity())) {
                spanCount = 4;
            } else {
                spanCount = 3;
                numEntriesView = 3;
                posLockEntry = 2;
            }
        } else {
            if (!UtilFunction.isTablet(requireActivity())) {
                spanCount = 2;
            } else {
                spanCount = 3;
                numEntriesView = 3;
                posLockEntry = 2;
            }
        }

        // All three grids use the same span count, so the sections line up column for column.
        recyclerViewEntertainment.setLayoutManager(new GridLayoutManager(requireActivity(), spanCount));
        recyclerViewLesson.setLayoutManager(new GridLayoutManager(requireActivity(), spanCount));
        recyclerViewChemStories.setLayoutManager(new GridLayoutManager(requireActivity(), spanCount));


        /* Xây dựng và kết nối Billing Client */
        buildAndConnectBillingClient();

        // updateUIForContentType reads billingManager for the lesson and chem story adapters, so
        // the billing setup above has to come before any loading starts.
        downloadAllData();
        ((HomeActivity) requireActivity()).preLoadRewardedAd();

        return fragment;
    }


    /**
     * No storage directory means no section loads at all, and offline the three types are queried
     * straight away from whatever files are already there. Online, a lesson.db younger than 20
     * minutes is used as it is and the chain starts at chem stories; otherwise the chain starts by
     * downloading lessons.
     */
    private void downloadAllData() {
        File dataFolder = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2097152L, true);
        if (dataFolder == null) return;
        if (!UtilFunction.isOnline(getActivity())) {
            getEntries(6);
            getEntries(16);
            getEntries(15);
            return;
        }
        // Downloads are written to a "data" subfolder of the chosen storage directory.
        String dataFolderDownload = dataFolder.getAbsolutePath() + File.separator + "data";
        String urlDownload = "https://www.dropbox.com/scl/fi/LESSON_FILE_ID/lesson_v6.db?rlkey=LESSON_RLKEY&dl=1";
        String fileName = "lesson.db";

        // The age check looks up lesson.db through the cache-file helper using the same relative
        // "data" path.
        File fileLesson = UtilStorage.getCacheFile(requireActivity(), "jalnotia.englishlistening" + File.separator + "data", fileName);
        if (fileLesson != null && fileLesson.exists()) {
            long lastModified = fileLesson.lastModified();
            // 20 * 60 * 1000 = 1,200,000 ms.
            long timeToUpdate = 20 * 60 * 1000;
            long currentTime = System.currentTimeMillis();
            // For example, a file last modified 25 minutes ago is 1,500,000 ms old, which is over
            // 1,200,000, so it is downloaded again.
            if (currentTime - lastModified > timeToUpdate) {//20 phút
                //Gọi api download về lại
                downloadLessonData(urlDownload, fileName, dataFolderDownload, 6);
            } else {
                // The lesson file is fresh, so lessons are queried now and only chem stories and
                // entertainment are fetched.
                getEntries(6);

                urlDownload = "https://www.dropbox.com/scl/fi/CHEM_FILE_ID/lesson_chem_v0.db?rlkey=CHEM_RLKEY&dl=1";
                fileName = "lesson_chem.db";
                downloadDataChemStories(urlDownload, fileName, dataFolderDownload, 16);

            }
        } else {
            //Gọi api download về lại
            downloadLessonData(urlDownload, fileName, dataFolderDownload, 6);
        }
    }

    /**
     * First link of the download chain. Success and error are handled the same way: type 6 is
     * queried and the chem story download starts, so a failed lesson download never stops the
     * later sections from loading.
     */
    private void downloadLessonData(String urlDownload, String fileName, String dataFolderDownload, int contentType) {
        // High priority, with a progress listener that ignores the byte counts.
        AndroidNetworking.download(urlDownload, dataFolderDownload, fileName)
                .setPriority(Priority.HIGH)
                .build()
                .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        getEntries(contentType);

                        String urlDownload = "https://www.dropbox.com/scl/fi/CHEM_FILE_ID/lesson_chem_v0.db?rlkey=CHEM_RLKEY&dl=1";
                        String fileName = "lesson_chem.db";
                        downloadDataChemStories(urlDownload, fileName, dataFolderDownload, 16);
                    }

                    @Override
                    public void onError(ANError error) {
                        getEntries(contentType);
                        String urlDownload = "https://www.dropbox.com/scl/fi/CHEM_FILE_ID/lesson_chem_v0.db?rlkey=CHEM_RLKEY&dl=1";
                        String fileName = "lesson_chem.db";
                        downloadDataChemStories(urlDownload, fileName, dataFolderDownload, 16);

                    }
                });

    }

    /**
     * Second link of the chain: it queries chem stories on either outcome and then always moves on
     * to the entertainment file.
     */
    private void downloadDataChemStories(String urlDownload, String fileName, String dataFolderDownload, int contentType) {
        AndroidNetworking.download(urlDownload, dataFolderDownload, fileName)
                .setPriority(Priority.HIGH)
                .build()
                .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        getEntries(contentType);


                        String urlDownload = "https://www.dropbox.com/scl/fi/ENTERTAINMENT_FILE_ID/entertainment_v1.db?rlkey=ENTERTAINMENT_RLKEY&dl=1";
                        String fileName = "entertainment.db";
                        // Entertainment is the last file and is queued at MEDIUM priority, below
                        // the two earlier downloads.
                        downloadData(urlDownload, fileName, dataFolderDownload, 15);
                    }

                    @Override
                    public void onError(ANError error) {
                        getEntries(contentType);
                        String urlDownload = "https://www.dropbox.com/scl/fi/ENTERTAINMENT_FILE_ID/entertainment_v1.db?rlkey=ENTERTAINMENT_RLKEY&dl=1";
                        String fileName = "entertainment.db";
                        downloadData(urlDownload, fileName, dataFolderDownload, 15);
                    }
                });

    }

    /**
     * Last link of the chain: it only queries its own type and starts no further download.
     */
    private void downloadData(String urlDownload, String fileName, String dataFolderDownload, int contentType) {
        AndroidNetworking.download(urlDownload, dataFolderDownload, fileName)
                .setPriority(Priority.MEDIUM)
                .build()
                .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        getEntries(contentType);
                    }

                    @Override
                    public void onError(ANError error) {
                        getEntries(contentType);
                    }
                });

    }


    /*
     * get list video lesson of contentType by messId and thread
     * */
    private void getEntries(int contentType) {
        // The request is built per type: message id 10 for lessons, 14 for chem stories and 13 for
        // anything else. The first two are capped at 14 records, while entertainment keeps the
        // request's default limit.
        WebserviceMess mess = new WebserviceMess();
        if (contentType == 6) {
            mess.setMessId(10);
            mess.setMaxRecord(14);
            // An ad refresh runs only when the lesson query starts, and it uses the inflater saved
            // in onCreateView.
            refreshAd(inflater);
        } else if (contentType == 16) {
            mess.setMessId(14);
            mess.setMaxRecord(14);

        } else {
            mess.setMessId(13);
        }
        mess.setData(contentType);
        // posLockEntry is sent with the query so that results are marked from the layout-dependent
        // position chosen in onCreateView.
        mess.setPosLockEntry(posLockEntry);
        // Returning false marks the message as not handled; the Handler's own handleMessage does
        // nothing with it.
        Handler messHandler = new Handler(msg -> {
            handleSingleResponse(contentType, msg);
            return false;
        });
        ServerDataController controller = new ServerDataController(getActivity(), messHandler, mess);
        // The thread pool executor lets the three section queries and their fix checks run side by
        // side, instead of queueing on AsyncTask's default serial executor.
        controller.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*
     * handle 1 response by contentType
     * */
    private void handleSingleResponse(int contentType, Message msg) {
        // A result can arrive after the fragment is detached; without this check the view lookups
        // below would fail.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        // The spinner is hidden by the first response of any type, whether that response succeeded
        // or failed.
        fragment.findViewById(R.id.progress_download).setVisibility(View.GONE);

        WebserviceMess webserviceMess = (WebserviceMess) msg.obj;
        // A missing or empty result leaves its section hidden; the empty panel only appears when
        // the device is also offline.
        if (webserviceMess == null) {
            showErrorIfOffline();
            return;
        }

        ArrayList<GeneralEntry> entries = (ArrayList<GeneralEntry>) webserviceMess.getData();
        if (entries == null || entries.isEmpty()) {
            showErrorIfOffline();
            return;
        }

        updateUIForContentType(contentType, entries);
    }

    /*
     * update UI (recyclerView)
     * */
    private void updateUIForContentType(int contentType, ArrayList<GeneralEntry> entries) {

        TabLessonRecyclerAdapter adapter;
        // A new adapter is created for every response; the last argument routes purchase taps back
        // to this fragment.
        adapter = new TabLessonRecyclerAdapter(requireActivity(), entries, false, numEntriesView, this);
        // Only lessons and chem stories get the billing client; the entertainment adapter is built
        // without it.
        if (contentType == 6) {//lesson
            fragment.findViewById(R.id.cv_lesson).setVisibility(View.VISIBLE);
            adapter.setBillingClient(billingManager.getBillingClient());
            recyclerViewLesson.setHasFixedSize(true);
            recyclerViewLesson.setAdapter(adapter);
        } else if (contentType == 16) {//chem stories
            fragment.findViewById(R.id.cv_chem_stories).setVisibility(View.VISIBLE);
            adapter.setBillingClient(billingManager.getBillingClient());
            recyclerViewChemStories.setHasFixedSize(true);
            recyclerViewChemStories.setAdapter(adapter);
        } else {
            fragment.findViewById(R.id.cv_entertainment).setVisibility(View.VISIBLE);
            recyclerViewEntertainment.setHasFixedSize(true);
            recyclerViewEntertainment.setAdapter(adapter);
        }
        // The fix check for a type runs only after that type's section has been shown, so a
        // section that loaded nothing never triggers a cache wipe.
        getFixLesson(contentType);

    }

    /*
     * show error when error - offline
     * */
    private void showErrorIfOffline() {
        if (!UtilFunction.isOnline(getActivity())) {
            fragment.findViewById(R.id.ln_empty).setVisibility(View.VISIBLE);
        }
    }


    ArrayList<GeneralEntry> fixList;
    int posLockEntry;

    /**
     * Queries message 12 for the type and compares the first entry's re-download level with the
     * level stored for that type. A higher server level wipes the app cache and the lessontoday
     * folder and then stores the new level, so each increase wipes only once: stored 2 and server
     * 3 wipes and saves 3, and the next check finds 3 not greater than 3.
     */
    private void getFixLesson(int contentType) {
        WebserviceMess mess = new WebserviceMess();
        mess.setMessId(12);
        mess.setData(contentType);

        Handler messHandler = new Handler(msg -> {
            if (getActivity() == null || !isAdded()) return false;
            WebserviceMess webserviceMess = (WebserviceMess) msg.obj;
            if (webserviceMess == null) return false;

            // fixList is a shared field, so each type's response overwrites the list left by the
            // previous type.
            fixList = (ArrayList<GeneralEntry>) webserviceMess.getData();

            if (fixList == null || fixList.isEmpty()) return false;

            // Each of lessons (6), entertainment (15) and chem stories (16) keeps its own level.
            int resCurrent = 0;
            if (contentType == 6) {
                resCurrent = ReferenceControl.getQuickFixLesson(requireActivity());
            } else if (contentType == 15) {
                resCurrent = ReferenceControl.getQuickFixEntertainment(requireActivity());
            } else if (contentType == 16) {
                resCurrent = ReferenceControl.getQuickFixChemStories(requireActivity());
            }

            // Only the first entry of the list is consulted.
            if (fixList.get(0).getReDownload() > resCurrent) {
                //clear toàn bộ hinh ảnh
                clearAppCache(requireActivity());

                //clear data
                deleteLessonTodayFolder();

                //save
                if (contentType == 6) {
                    ReferenceControl.setQuickFixLesson(requireActivity(), fixList.get(0).getReDownload());
                } else if (contentType == 15) {
                    ReferenceControl.setQuickFixEntertainment(requireActivity(), fixList.get(0).getReDownload());
                } else if (contentType == 16) {
                    ReferenceControl.setQuickFixChemStories(requireActivity(), fixList.get(0).getReDownload());
                }
            }
            return false;
        });
        ServerDataController controller = new ServerDataController(getActivity(), messHandler, mess);
        controller.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Deletes the cache directory recursively, including the directory itself; any exception is
     * swallowed, so a partial delete fails silently.
     */
    public void clearAppCache(Context context) {

        try {
            File dir = context.getCacheDir();

            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }

        } catch (Exception e) {
        }

    }


    /**
     * Depth first; it stops and returns false at the first child that cannot be deleted, leaving
     * the remaining siblings in place. If list() returns null, the loop throws, and the catch in
     * clearAppCache absorbs it.
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));

                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {

            return dir.delete();

        } else {
            return false;
        }
    }


    /**
     * Removes the "lessontoday" folder under the same storage directory that downloadAllData uses.
     */
    private void deleteLessonTodayFolder() {
        File directory = UtilStorage.getStorageDirByMinFreeSpace(requireActivity(), "jalnotia.englishlistening", 2097152L, true);
        String urlAudio = directory.getAbsolutePath() + File.separator + "lessontoday";

        File folderLessonToday = new File(urlAudio);

        // Start the deletion process
        deleteDirectory(folderLessonToday);
    }

    /**
     * Unlike deleteDir, this ignores every delete result and keeps going, so it removes as much as
     * it can; for a path that does not exist, the final delete simply returns false.
     */
    private void deleteDirectory(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteDirectory(file);
                }
            }
        }
        // Delete the file or folder
        dir.delete();
    }


    @Override
    public void onPurchaseClicked(int position) {
        // Purchase taps from any section adapter go to the inherited purchase flow with the tapped
        // position.
        startPurchaseFlow(position);
    }
}
