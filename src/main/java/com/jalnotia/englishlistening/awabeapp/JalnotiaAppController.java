/*
 * Runs one request, chosen by message id, off the main thread and sends the resulting
 * WebserviceMess to the handler with what set to that id. The list request first copies the
 * bundled database to storage if absent and then reads it through JalnotiaAppDB. The copy request
 * only does the copying. A progress dialog appears only if setProgressBar was called before
 * execution, and it is dismissed after delivery.
 */
package com.jalnotia.englishlistening.awabeapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.jalnotia.englishlistening.R;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilStorage;
import mivavo.lib.common.WebserviceMess;

import java.io.File;
import java.util.ArrayList;

public class JalnotiaAppController extends AsyncTask<Void, Void, Object> {
    private final Context context;

    private final Handler handler;

    protected static final String TAG = "ServerDataController";
    private ProgressDialog progress = null;
    private String progressTitle;
    private final WebserviceMess reqMessage;
    private String progressContent;
    private Boolean showProgressBar;

    public JalnotiaAppController(Context context, Handler uiHandler, WebserviceMess reqMessage) {
        this.context = context;
        this.handler = uiHandler;
        this.reqMessage = reqMessage;
        // Progress display is off unless setProgressBar is called. That call has to come before
        // execute, because onPreExecute reads the flag.
        this.showProgressBar = false;
        System.gc();
    }

    public void setProgressBar(String title, String content) {
        this.showProgressBar = true;
        this.progressTitle = title;
        this.progressContent = content;
    }


    public void setProgressBar(String title, int tid) {
        this.showProgressBar = true;
        this.progressTitle = title;
        // Same as the other overload, but the content comes from a string resource id.
        this.progressContent = this.context.getString(tid);
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        try {
            // The dialog is created even when it won't be shown, so dismissDialog always finds an
            // object to dismiss. If construction throws, the rest is skipped, including
            // super.onPreExecute.
            this.progress = new ProgressDialog(this.context);
        } catch (Exception ex) {
            return;
        }
        if (this.showProgressBar) {
            this.progress.setTitle(this.progressTitle);
            this.progress.setMessage(this.progressContent);
            this.progress.show();
            // Because the dialog is not cancelable, the back key can't cancel it, and the listener
            // runs only when the dialog is cancelled in code.
            this.progress.setCancelable(false);
            // set cancel listener
            this.progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    JalnotiaAppController.this.cancel(true);
                    JalnotiaAppController.this.dismissDialog();
                }
            });
        }
        super.onPreExecute();
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#onCancelled()
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (isCancelled())
            return;
        if (this.handler != null) {
            // Using the request id as what lets one handler tell replies apart, and obj carries
            // the result from doInBackground.
            final Message msg = this.handler.obtainMessage(this.reqMessage.getMessId());
            msg.obj = result;
            msg.sendToTarget();
        }
        this.dismissDialog();
    }

    /**
     * Skips dismissal while the hosting activity is finishing and ignores exceptions from a window
     * that is already detached.
     */
    private void dismissDialog() {
        if (progress == null)
            return;
        if (this.context != null && this.context instanceof Activity) {
            if (((Activity) this.context).isFinishing()) {
                return;
            }
        }
        try {
            progress.dismiss();
        } catch (Exception e) {
        }
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
     */
    @Override
    protected Object doInBackground(Void... params) {
        WebserviceMess resMessage = new WebserviceMess();
        int id = this.reqMessage.getMessId();
        // An unknown id returns a fresh, empty WebserviceMess.
        switch (id) {
            case DefJalnotiaApp.MESS_ID_GET_LIST_APP_JALNOTIA:
                resMessage = this.getListApp();
                break;

            case DefJalnotiaApp.MESS_ID_HOME_COPY_JALNOTIA_APP_DB:
                resMessage = this.homeCopyDB();
                break;
            default:
                break;
        }
        return resMessage;
    }

    /**
     * The reply holds only the app list. The copy step's error code is not passed on, so a storage
     * failure shows up as an empty list.
     */
    private WebserviceMess getListApp() {
        // The bundled database must be on storage before JalnotiaAppDB can open it.
        this.homeCopyDB();
        WebserviceMess resMessage = new WebserviceMess();
        resMessage.setMessId(this.reqMessage.getMessId());
        JalnotiaAppDB appDB = new JalnotiaAppDB(context);
        ArrayList<AppEntry> lstCat = appDB.getListApp();
        resMessage.setData(lstCat);
        return resMessage;
    }

    private WebserviceMess homeCopyDB() {
        WebserviceMess resMessage = new WebserviceMess();
        resMessage.setMessId(this.reqMessage.getMessId());
        resMessage.setErrorCode(DefJalnotiaApp.RST_CODE_OK);
        // Needs at least 2 * 1024 * 1024 = 2,097,152 bytes free in the chosen directory.
        File appDir = UtilStorage.getStorageDirByMinFreeSpace(
                this.context,
                DefJalnotiaApp.SDCARD_FOLDER,
                2 * 1024 * 1024,
                true);
        if (appDir == null) {
            resMessage.setErrorCode(DefJalnotiaApp.RST_CODE_FAIL_SDCARD);
            return resMessage;
        }
        String appFolder = appDir.getAbsolutePath();
        File dbNew = new File(appFolder, this.context.getString(R.string.sdcard_jalnotia_db_new));
        // An existing copy is kept as is, and the asset is copied only when the file is absent.
        if (dbNew.exists()) {
            // do nothing
        } else {
            UtilFunction.sleep(100);
            // copy new db
            AssetManager am = JalnotiaAppController.this.context.getAssets();
            // Copies the asset named by the string resource into the chosen storage directory.
            UtilStorage.copyFileOrDir(am, this.context,
                    this.context.getString(R.string.sdcard_jalnotia_db_new),
                    appDir.getAbsolutePath());
        }
        return resMessage;
    }
}
