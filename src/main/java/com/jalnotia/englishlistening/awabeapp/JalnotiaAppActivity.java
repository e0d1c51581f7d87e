/*
 * Lists the promoted apps. onCreate starts a JalnotiaAppController on the thread pool with the
 * list-request id. The controller hands its WebserviceMess back through handler, which binds a new
 * JalnotiaAppAdapter over the returned list.
 */
package com.jalnotia.englishlistening.awabeapp;

import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.jalnotia.englishlistening.R;

import mivavo.lib.common.WebserviceMess;

import java.util.ArrayList;

public class JalnotiaAppActivity extends AppCompatActivity {

    JalnotiaAppAdapter adapter;
    ListView list;
    AppEntry entry = new AppEntry();
    ArrayList<AppEntry> lstapp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_appawabe);
        list = findViewById(R.id.list_app);
        getData();

        findViewById(R.id.img_back).setOnClickListener(v -> {
            finish();
        });
    }

    /**
     * Created during field initialization, so it is bound to the looper of the thread that builds
     * the activity, which is the main thread, and the callback can touch the ListView.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // msg.obj is the WebserviceMess that the controller's doInBackground returned, and a
            // null leaves the list unbound.
            WebserviceMess response = (WebserviceMess) msg.obj;
            if (response == null) {
                return false;
            }
            // The list comes from JalnotiaAppDB.getListApp, which returns an empty list when the
            // database cannot be opened.
            lstapp = (ArrayList<AppEntry>) response.getData();
            adapter = new JalnotiaAppAdapter(JalnotiaAppActivity.this,lstapp);
            list.setAdapter(adapter);
            return false;
        }
    });

    private void getData() {
        WebserviceMess req = new WebserviceMess();
        req.setMessId(DefJalnotiaApp.MESS_ID_GET_LIST_APP_JALNOTIA);
        JalnotiaAppController controller = new JalnotiaAppController(this, handler, req);
        // Running on THREAD_POOL_EXECUTOR keeps this task from waiting behind other AsyncTasks on
        // the default serial executor.
        controller.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
