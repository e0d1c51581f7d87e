/*
 * A base activity that fetches a list of app entries into the static DefJalnotiaApp.appList and
 * picks one from it. getAppList runs JalnotiaAppController on the AsyncTask thread pool, with a
 * Handler whose callback stores the message's data as the list. It skips the fetch while the list
 * is already non-empty. getAppEntryAdmod reads that shared list and returns null until the list
 * has been filled.
 */
package mivavo.lib.base;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnotia.englishlistening.awabeapp.AppEntry;
import com.jalnotia.englishlistening.awabeapp.JalnotiaAppController;
import com.jalnotia.englishlistening.awabeapp.DefJalnotiaApp;
import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.WebserviceMess;
import mivavo.lib.controler.ReferenceControl;

import java.util.ArrayList;

public class BaseMainActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        finish();
    }

    protected void getAppList() {
        if (DefJalnotiaApp.appList != null && DefJalnotiaApp.appList.size() > 0
                ) {
            return;
        }
        WebserviceMess mess = new WebserviceMess();
        mess.setMessId(0);
        JalnotiaAppController getListJalnotiaApp = new JalnotiaAppController(
                this,
                new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        WebserviceMess mess = (WebserviceMess) message.obj;
                        DefJalnotiaApp.appList = (ArrayList<AppEntry>) mess.getData();
                        // Returning false lets the Handler's own handleMessage run as well; for a
                        // plain Handler that does nothing.
                        return false;
                    }
                }),
                mess);
        getListJalnotiaApp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected AppEntry getAppEntryAdmod() {
        if (DefJalnotiaApp.appList == null || DefJalnotiaApp.appList.size() == 0 )
            return null;
        for (AppEntry app : DefJalnotiaApp.appList) {
            // Returns the first entry, in list order, whose package is not installed and whose
            // stored int under that package name is below 1.
            if (!UtilFunction.isAppInstall(this, app.getStrpackage()) && ReferenceControl.getIntValue(BaseMainActivity.this, app.getStrpackage()) < 1) {
                return app;
            }
        }
        return null;
    }

}
