/*
 * Runs one local data request off the main thread and posts its result back through a Handler. A
 * caller builds the task around a WebserviceMess whose message id picks the work in
 * doInBackground. Optional progress text set with setProgressBar before execute makes onPreExecute
 * show a dialog. Each worker method reads request fields, queries ListeningDB, LessonDetailDB or
 * ReadPhraseDB, and wraps the rows in a new WebserviceMess that carries the same id. onPostExecute
 * sends that object to the handler and dismisses the dialog; the id 1 path instead prepares
 * database files on storage by copying assets and unzipping an archive.
 */
package com.jalnotia.englishlistening.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.jalnotia.englishlistening.awabeapp.UnZipTask;
import com.jalnotia.englishlistening.common.UtilPurchase;
import com.jalnotia.englishlistening.database.LessonDetailDB;
import com.jalnotia.englishlistening.database.ListeningDB;
import com.jalnotia.englishlistening.database.ReadPhraseDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import mivavo.lib.common.UtilStorage;
import mivavo.lib.common.WebserviceMess;

import java.io.File;
import java.util.ArrayList;

/**
 * Result type is Object so that doInBackground can hand any WebserviceMess to onPostExecute; as
 * with any AsyncTask, one instance can be executed only once.
 */
public class ServerDataController extends AsyncTask<Void, Void, Object> {
    /**
     * Request read by every worker; its message id selects the branch in doInBackground and is
     * reused as the what of the reply Message, so the receiver can match replies to requests.
     */
    private final WebserviceMess reqMessage;
    /**
     * May be null, in which case the result is dropped and only the dialog is dismissed.
     */
    private final Handler handler;
    /**
     * Used to open the databases, build the dialog, check purchases and reach assets; when it is
     * an Activity, its finishing state decides whether the dialog may be dismissed.
     */
    private final Context context;
    /**
     * Stays null until onPreExecute, and stays null for good if building the dialog throws, which
     * makes dismissDialog a no-op.
     */
    private ProgressDialog progress = null;
    private String progressTitle;
    private String progressContent;
    /**
     * False from the constructor; only the setProgressBar overloads turn it on, and onPreExecute
     * reads it, so they must be called before execute.
     */
    private Boolean showProgressBar;

    public ServerDataController(Context context, Handler handler, WebserviceMess mMessage) {
        this.context = context;
        this.handler = handler;
        this.reqMessage = mMessage;
        this.showProgressBar = false;
        System.gc();
    }

    /**
     * Enables the dialog with a literal title and message text.
     */
    public void setProgressBar(String title, String content) {
        showProgressBar = true;
        progressTitle = title;
        progressContent = content;
    }

    /**
     * Same as the other overload, but the message is looked up from a string resource id through
     * the context at call time.
     */
    public void setProgressBar(String title, int contentId) {
        showProgressBar = true;
        progressTitle = title;
        progressContent = context.getString(contentId);
    }

    @Override
    protected void onPreExecute() {
        // If the dialog cannot be built from this context, the method returns before
        // super.onPreExecute and the task runs with no dialog.
        try {
            progress = new ProgressDialog(context);
        } catch (Exception e) {
            return;
        }
        // The dialog object is created even when it will not be shown; dismissDialog later runs on
        // it either way.
        if (showProgressBar) {
            progress.setTitle(progressTitle);
            progress.setMessage(progressContent);
            progress.show();
            progress.setCancelable(false);
            // When the dialog is cancelled, the listener cancels the task with interruption
            // allowed and closes the dialog, so no result reaches the handler.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ServerDataController.this.cancel(true);
                    dismissDialog();
                }
            });
        }

        super.onPreExecute();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object obj) {
        super.onPostExecute(obj);
        // A cancelled task posts nothing, and the dialog is not dismissed here.
        if (isCancelled()) {
            return;
        }
        if (handler != null) {
            // The request id becomes the message's what, and obj is the object returned by
            // doInBackground, which is an empty WebserviceMess for an unmatched id.
            Message message = handler.obtainMessage(reqMessage.getMessId());
            message.obj = obj;
            message.sendToTarget();
        }

        // Dismissal comes after the message is queued, so the dialog is still up when the reply is
        // handed to the handler.
        dismissDialog();
    }

    private void dismissDialog() {
        if (progress != null) {
            // Skips dismissal while the owning Activity is finishing; any exception thrown by
            // dismiss is ignored so it cannot crash the post-execute step.
            if (context != null && context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }
            try {
                progress.dismiss();
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected Object doInBackground(Void... params) {
        // Preset so that an id with no case is still answered; e.g. id 4 matches none of the cases
        // and returns this object with its default id rather than the request's.
        WebserviceMess result = new WebserviceMess();
        // Ids 1 to 18 except 4 each map to one worker; every worker builds its own result and
        // copies the request id into it.
        switch (reqMessage.getMessId()) {
            case 1:
                result = homeCopyDB();
                break;
            case 5:
                result = getLessonList();
                break;
            case 7:
                result = getExamples();
                break;
            case 2:
                result = getBasicLessons();
                break;
            case 3:
                result = getAdvancedLessons();
                break;
            case 6:
                result = getAllLesson();
                break;
            case 9:
                result = getVideoLessons();
                break;
            case 8:
                result = getConversation();
                break;
            case 11:
                result = getLessonDetail();
                break;
            case 12:
                result = getFixLesson();
                break;
            case 13:
                result = getEntertainment();
                break;
            case 10:
                result = getLesson();
                break;
            case 14:
                result = getLessonChem();
                break;
            case 15:
                result = getCommunication();
                break;
            case 16:
                result = getListPhrase();
                break;
            case 17:
                result = getReading();
                break;
            case 18:
                result = getPronunciation();
                break;
        }
        return result;
    }

    /**
     * Request data must be an Integer database type, or the cast fails. A positive maxRecord
     * selects the limited query, e.g. 14 gives getPronunciationLimited(14); zero or a negative
     * value loads every row.
     */
    private WebserviceMess getPronunciation() {
        WebserviceMess result = new WebserviceMess();
        result.setMessId(reqMessage.getMessId());

        int dbType = (Integer) reqMessage.getData();
        int maxRecord = reqMessage.getMaxRecord();
        int posLockEntry = reqMessage.getPosLockEntry();

        ListeningDB listeningDB = new ListeningDB(context, dbType);
        if (maxRecord > 0) {
            result.setData(listeningDB.getPronunciationLimited(maxRecord));
        } else {
            result.setData(listeningDB.getPronunciation());
        }

        return result;
    }

    /**
     * Same dispatch as pronunciation: a positive maxRecord selects the limited reading query for
     * the given type, otherwise all reading rows are loaded.
     */
    private WebserviceMess getReading() {
        WebserviceMess result = new WebserviceMess();
        result.setMessId(reqMessage.getMessId());

        int dbType = (Integer) reqMessage.getData();
        int maxRecord = reqMessage.getMaxRecord();
        int posLockEntry = reqMessage.getPosLockEntry();

        ListeningDB listeningDB = new ListeningDB(context, dbType);
        if (maxRecord > 0) {
            result.setData(listeningDB.getReadingLimited(maxRecord));
        } else {
            result.setData(listeningDB.getReading());
        }

        return result;
    }

    /**
     * Takes only the database type from the request; no limit is applied.
     */
    private WebserviceMess getFixLesson() {
        WebserviceMess result = new WebserviceMess();
        result.setMessId(reqMessage.getMessId());
        int dbType = (Integer) reqMessage.getData();
        ListeningDB listeningDB = new ListeningDB(context, dbType);
        result.setData(listeningDB.getFixLesson());
        return result;
    }

    /**
     * The limited query also receives posLockEntry, e.g. maxRecord 5 and posLockEntry 3 call
     * getLessonLimited(5, 3); otherwise the full lesson list for the type is loaded.
     */
    private WebserviceMess getLesson() {
        WebserviceMess result = new WebserviceMess();
        result.setMessId(reqMessage.getMessId());

        int dbType = (Integer) reqMessage.getData();
        int maxRecord = reqMessage.getMaxRecord();
        int posLockEntry = reqMessage.getPosLockEntry();

        ListeningDB listeningDB = new ListeningDB(context, dbType);
        if (maxRecord > 0) {
            result.setData(listeningDB.getLessonLimited(maxRecord, posLockEntry));
        } else {
            result.setData(listeningDB.getLesson());
        }

        return result;
    }

    /**
     * Same shape as getLesson, using the chem queries, so both the row limit and the lock position
     * pass through on the limited path.
     */
    private WebserviceMess getLessonChem() {
        WebserviceMess result = new WebserviceMess();
        result.setMessId(reqMessage.getMessId());

        int dbType = (Integer) reqMessage.getData();
        int maxRecord = reqMessage.getMaxRecord();
        int posLockEntry = reqMessage.getPosLockEntry();

        ListeningDB listeningDB = new ListeningDB(context, dbType);
        if (maxRecord > 0) {
            result.setData(listeningDB.getLessonChemLimited(maxRecord, posLockEntry));
        } else {
            result.setData(listeningDB.getLessonChem());
        }

        return result;
    }

    /**
     * Ignores maxRecord and posLockEntry and always loads the full entertainment list for the
     * type.
     */
    private WebserviceMess getEntertainment() {
        WebserviceMess result = new WebserviceMess();
        result.setMessId(reqMessage.getMessId());

        int dbType = (Integer) reqMessage.getData();
        ListeningDB listeningDB = new ListeningDB(context, dbType);
        result.setData(listeningDB.getEntertainment());

        return result;
    }

    /**
     * Does not read request data at all; LessonDetailDB is opened from the context alone.
     */
    private WebserviceMess getLessonDetail() {
        WebserviceMess result = new WebserviceMess();
        result.setMessId(reqMessage.getMessId());
        LessonDetailDB lessonDetailDB = new LessonDetailDB(context);
        result.setData(lessonDetailDB.getLessonDetail());

        return result;
    }

    /**
     * The limited path uses the home-screen variant, which takes both the row limit and the lock
     * position; a non-positive maxRecord loads the whole conversation list.
     */
    private WebserviceMess getConversation() {
        WebserviceMess result = new WebserviceMess();
        result.setMessId(reqMessage.getMessId());
        int dbType = (Integer) reqMessage.getData();
        int maxRecord = reqMessage.getMaxRecord();
        int posLockEntry = reqMessage.getPosLockEntry();

        ListeningDB listeningDB = new ListeningDB(context, dbType);
        if (maxRecord > 0) {
            result.setData(listeningDB.getConversationLimitedForHome(maxRecord, posLockEntry));
        } else {
            result.setData(listeningDB.getConversation());
        }

        return result;
    }

    /**
     * With a positive maxRecord, types 17 and 3 use the plain limited query and ignore
     * posLockEntry, while other types use the home variant; e.g. type 7 with maxRecord 10 calls
     * getVideoLimitedForHome(10, posLockEntry).
     */
    private WebserviceMess getVideoLessons() {
        WebserviceMess result = new WebserviceMess();
        result.setMessId(reqMessage.getMessId());
        int dbType = (Integer) reqMessage.getData();
        int maxRecord = reqMessage.getMaxRecord();
        int posLockEntry = reqMessage.getPosLockEntry();
        ListeningDB listeningDB = new ListeningDB(context, dbType);
        if (maxRecord > 0) {
            if (dbType == 17 || dbType == 3) {
                result.setData(listeningDB.getVideoLessonsLimited(maxRecord));
            } else {
                result.setData(listeningDB.getVideoLimitedForHome(maxRecord, posLockEntry));
            }

        } else {
            result.setData(listeningDB.getVideoLessons());
        }

        return result;
    }

    /**
     * A positive maxRecord gives the limited communication query, which takes no lock position;
     * otherwise the full list is loaded.
     */
    private WebserviceMess getCommunication() {
        WebserviceMess result = new WebserviceMess();
        result.setMessId(reqMessage.getMessId());
        int dbType = (Integer) reqMessage.getData();
        int maxRecord = reqMessage.getMaxRecord();
        int posLockEntry = reqMessage.getPosLockEntry();

        ListeningDB listeningDB = new ListeningDB(context, dbType);
        if (maxRecord > 0) {
            result.setData(listeningDB.getCommunicationLimited(maxRecord));
        } else {
            result.setData(listeningDB.getCommunication());
        }

        return result;
    }

    /**
     * Reads from ReadPhraseDB, not ListeningDB, opened for the requested type; no limit is
     * applied.
     */
    private WebserviceMess getListPhrase() {
        WebserviceMess result = new WebserviceMess();
        result.setMessId(reqMessage.getMessId());
        int dbType = (Integer) reqMessage.getData();
        ReadPhraseDB readPhraseDB = new ReadPhraseDB(context, dbType);
        result.setData(readPhraseDB.getListPhrase());
        return result;
    }

    /**
     * Builds one merged list from fourteen database types: six video sources, three conversation
     * sources, then basic, advanced, reading, pronunciation and communication sources. Which rows
     * each source contributes depends on the purchase state checked below.
     */
    private WebserviceMess getAllLesson() {
        WebserviceMess result = new WebserviceMess();
        result.setMessId(reqMessage.getMessId());
        ListeningDB listeningDB = new ListeningDB(context, 3);
        ListeningDB listeningDB17 = new ListeningDB(context, 17);
        ListeningDB listeningDB7 = new ListeningDB(context, 7);
        ListeningDB listeningDB18 = new ListeningDB(context, 18);
        ListeningDB listeningDB19 = new ListeningDB(context, 19);
        ListeningDB listeningDB8 = new ListeningDB(context, 8);
        ListeningDB listeningDB11 = new ListeningDB(context, 11);
        ListeningDB listeningDB12 = new ListeningDB(context, 12);
        ListeningDB listeningDB13 = new ListeningDB(context, 13);
        ListeningDB listeningDB1 = new ListeningDB(context, 1);
        ListeningDB listeningDB2 = new ListeningDB(context, 2);
        ListeningDB listeningDB20 = new ListeningDB(context, 20);
        ListeningDB listeningDB21 = new ListeningDB(context, 21);
        ListeningDB listeningDB22 = new ListeningDB(context, 22);

        ArrayList<GeneralEntry> listVideoLessons = null;
        ArrayList<GeneralEntry> listUseful = null;
        ArrayList<GeneralEntry> listMostUseful = null;
        ArrayList<GeneralEntry> listImportantPhases = null;
        ArrayList<GeneralEntry> listDefinePhases = null;
        ArrayList<GeneralEntry> listShowYou = null;
        ArrayList<GeneralEntry> listOnTv = null;
        ArrayList<GeneralEntry> listHelp = null;
        ArrayList<GeneralEntry> listDemand = null;
        ArrayList<GeneralEntry> listAsk = null;
        ArrayList<GeneralEntry> listAsking = null;
        ArrayList<GeneralEntry> listExpectation = null;
        ArrayList<GeneralEntry> listDemand_pro = null;

        ArrayList<GeneralEntry> listAdvancedLessons = null;

        // With the pro state active, every source is loaded in full; otherwise each source is
        // checked against its own pack and falls back to a query limited to 14 rows.
        if (UtilPurchase.isProActive(this.context)) {
            listVideoLessons = listeningDB.getVideoLessons();
            listUseful = listeningDB17.getVideoLessons();
            listMostUseful = listeningDB7.getVideoLessons();
            listImportantPhases = listeningDB18.getVideoLessons();
            listDefinePhases = listeningDB19.getVideoLessons();
            listShowYou = listeningDB8.getVideoLessons();
            listOnTv = listeningDB11.getConversation();
            listHelp = listeningDB12.getConversation();
            listDemand = listeningDB13.getConversation();
            listAsk = listeningDB1.getBasicLessons();
            listAdvancedLessons = listeningDB2.getAdvancedLessons();
            listAsking = listeningDB21.getReading();
            listExpectation = listeningDB22.getPronunciation();
            listDemand_pro = listeningDB20.getCommunication();

            // The type-3 list serves as the accumulator and is extended in place. In this branch,
            // advanced lessons follow the basic lessons and come before reading, pronunciation and
            // communication.
            listVideoLessons.addAll(listUseful);
            listVideoLessons.addAll(listMostUseful);
            listVideoLessons.addAll(listImportantPhases);
            listVideoLessons.addAll(listDefinePhases);
            listVideoLessons.addAll(listShowYou);
            listVideoLessons.addAll(listOnTv);
            listVideoLessons.addAll(listHelp);
            listVideoLessons.addAll(listDemand);
            listVideoLessons.addAll(listAsk);
            listVideoLessons.addAll(listAdvancedLessons);
            listVideoLessons.addAll(listAsking);
            listVideoLessons.addAll(listExpectation);
            listVideoLessons.addAll(listDemand_pro);

        } else {

            // Each pack check uses the same number as the database type it guards, e.g. pack 3 for
            // type 3; when that pack is inactive, getVideoLessonsLimited(14) is used instead of
            // the full query.
            if (UtilPurchase.isActivePack(this.context, 3)) {
                listVideoLessons = listeningDB.getVideoLessons();
            } else {
                listVideoLessons = listeningDB.getVideoLessonsLimited(14);
            }

            if (UtilPurchase.isActivePack(this.context, 17)) {
                listUseful = listeningDB17.getVideoLessons();
            } else {
                listUseful = listeningDB17.getVideoLessonsLimited(14);
            }

            if (UtilPurchase.isActivePack(this.context, 7)) {
                listMostUseful = listeningDB7.getVideoLessons();
            } else {
                listMostUseful = listeningDB7.getVideoLessonsLimited(14);
            }

            if (UtilPurchase.isActivePack(this.context, 18)) {
                listImportantPhases = listeningDB18.getVideoLessons();
            } else {
                listImportantPhases = listeningDB18.getVideoLessonsLimited(14);
            }

            if (UtilPurchase.isActivePack(this.context, 19)) {
                listDefinePhases = listeningDB19.getVideoLessons();
            } else {
                listDefinePhases = listeningDB19.getVideoLessonsLimited(14);
            }

            if (UtilPurchase.isActivePack(this.context, 8)) {
                listShowYou = listeningDB8.getVideoLessons();
            } else {
                listShowYou = listeningDB8.getVideoLessonsLimited(14);
            }

            if (UtilPurchase.isActivePack(this.context, 11)) {
                listOnTv = listeningDB11.getConversation();
            } else {
                listOnTv = listeningDB11.getConversationLimited(14);
            }

            if (UtilPurchase.isActivePack(this.context, 12)) {
                listHelp = listeningDB12.getConversation();
            } else {
                listHelp = listeningDB12.getConversationLimited(14);
            }

            if (UtilPurchase.isActivePack(this.context, 13)) {
                listDemand = listeningDB13.getConversation();
            } else {
                listDemand = listeningDB13.getConversationLimited(14);
            }
            // Basic lessons follow the same rule, falling back to the limited basic query with 14.
            if (UtilPurchase.isActivePack(this.context, 1)) {
                listAsk = listeningDB1.getBasicLessons();
            } else {
                listAsk = listeningDB1.getBasicLessonsLimited(14);
            }

            // Advanced lessons from type 2 are loaded in full with no pack check, even outside the
            // pro state.
            listAdvancedLessons = listeningDB2.getAdvancedLessons();

            if (UtilPurchase.isActivePack(this.context, 21)) {
                listAsking = listeningDB21.getReading();
            } else {
                listAsking = listeningDB21.getReadingLimited(14);
            }

            if (UtilPurchase.isActivePack(this.context, 22)) {
                listExpectation = listeningDB22.getPronunciation();
            } else {
                listExpectation = listeningDB22.getPronunciationLimited(14);
            }

            if (UtilPurchase.isActivePack(this.context, 20)) {
                listDemand_pro = listeningDB20.getCommunication();
            } else {
                listDemand_pro = listeningDB20.getCommunicationLimited(14);
            }

            // In this branch advanced lessons are appended last, after communication, so the
            // merged order differs from the pro branch.
            listVideoLessons.addAll(listUseful);
            listVideoLessons.addAll(listMostUseful);
            listVideoLessons.addAll(listImportantPhases);
            listVideoLessons.addAll(listDefinePhases);
            listVideoLessons.addAll(listShowYou);
            listVideoLessons.addAll(listOnTv);
            listVideoLessons.addAll(listHelp);
            listVideoLessons.addAll(listDemand);
            listVideoLessons.addAll(listAsk);
            listVideoLessons.addAll(listAsking);
            listVideoLessons.addAll(listExpectation);
            listVideoLessons.addAll(listDemand_pro);
            listVideoLessons.addAll(listAdvancedLessons);
        }

        // The data is the type-3 list instance with every other source appended to it.
        result.setData(listVideoLessons);
        return result;
    }

    /**
     * Always opens type 1 and ignores request data; a positive maxRecord uses the home variant
     * with the lock position, otherwise all basic lessons are loaded.
     */
    private WebserviceMess getBasicLessons() {
        WebserviceMess result = new WebserviceMess();
        result.setMessId(reqMessage.getMessId());
        int maxRecord = reqMessage.getMaxRecord();
        int posLockEntry = reqMessage.getPosLockEntry();

        ListeningDB listeningDB = new ListeningDB(context, 1);
        if (maxRecord > 0) {
            result.setData(listeningDB.getBasicLessonsLimitedForHome(maxRecord, posLockEntry));
        } else {
            result.setData(listeningDB.getBasicLessons());
        }

        return result;
    }

    /**
     * Always opens type 2 and loads every advanced lesson; the request's limit fields are not
     * read.
     */
    private WebserviceMess getAdvancedLessons() {
        WebserviceMess result = new WebserviceMess();
        result.setMessId(reqMessage.getMessId());
        ListeningDB listeningDB = new ListeningDB(context, 2);
        result.setData(listeningDB.getAdvancedLessons());
        return result;
    }

    /**
     * Request data is a tab number that both picks the database and is passed to getLessonList.
     * E.g. tab 3 opens type 1, while tab 4 opens type 2 and queries it for tab 4.
     */
    private WebserviceMess getLessonList() {
        WebserviceMess result = new WebserviceMess();
        result.setMessId(reqMessage.getMessId());
        int tab = (Integer) reqMessage.getData();
        // tabs from 4 on live in the advanced lessons database
        int dbType = 1;
        if (tab >= 4) {
            dbType = 2;
        }
        ListeningDB listeningDB = new ListeningDB(context, dbType);
        ArrayList<GeneralEntry> listLesson = listeningDB.getLessonList(tab);

        result.setData(listLesson);
        return result;
    }

    /**
     * Request data must be a GeneralEntry: its type opens the database and its id selects which
     * examples are returned.
     */
    private WebserviceMess getExamples() {
        WebserviceMess result = new WebserviceMess();
        result.setMessId(reqMessage.getMessId());
        GeneralEntry entry = (GeneralEntry) reqMessage.getData();
        ListeningDB listeningDB = new ListeningDB(context, entry.getType());
        result.setData(listeningDB.getExamples(entry.getId()));
        return result;
    }

    /**
     * Prepares the database files on storage and returns no data. The error code starts at 200 and
     * is replaced by 300 only when no storage directory meeting the free-space requirement is
     * found.
     */
    private WebserviceMess homeCopyDB() {
        WebserviceMess result = new WebserviceMess();
        result.setMessId(reqMessage.getMessId());
        result.setErrorCode(200);
        long freeSize = 5242880L;
        // The returned directory is the base under which the data folder and its files are placed.
        File destDir = UtilStorage.getStorageDirByMinFreeSpace(context, "jalnotia.englishlistening", freeSize, true);
        if (destDir == null) {
            result.setErrorCode(300);
            return result;
        }
        // A null lookup for the basic database file is treated as a first run: the assets data
        // folder is copied under the destination, then the archive copied with it is unzipped into
        // the same data folder.
        File basicDbFile = UtilStorage.getCacheFile(context, "jalnotia.englishlistening" + File.separator + "data", "english_listening_basic.db");
        if (basicDbFile == null) {
            UtilStorage.copyFileOrDir(context.getAssets(), context, "data", destDir.getAbsolutePath());
            File zipFile = new File(destDir + File.separator + "data", "english_listening.zip");
            UnZipTask task = new UnZipTask(context, zipFile.getAbsolutePath(), destDir + File.separator + "data");
            // The unzip is invoked directly on this background thread, and its outcome does not
            // change the error code.
            task.doUnzip();
        } else {
            // When the basic database already exists, the archive is unzipped again only if it is
            // still present in the data folder.
            File zipFile = new File(destDir + File.separator + "data", "english_listening.zip");
            if (zipFile.exists()) {
                UnZipTask task = new UnZipTask(context, zipFile.getAbsolutePath(), destDir + File.separator + "data");
                task.doUnzip();

            }
        }
        // Reaching here always leaves the preset code of 200, whether or not any copy or unzip
        // took place.
        return result;
    }
}
