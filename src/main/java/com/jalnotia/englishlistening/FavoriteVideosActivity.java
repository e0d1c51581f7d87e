/*
 * Loads favorite videos from BookMarkDB on a background thread and hands them to the main thread
 * through a Handler message. An empty-state view appears when there are none; otherwise a
 * RecommendAdapter fills the grid and an ad is added. On resume the list's bookmark state is
 * re-applied and the grid is redrawn.
 */
package com.jalnotia.englishlistening;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.jalnotia.englishlistening.adapter.RecommendAdapter;
import com.jalnotia.englishlistening.common.AdsUtil;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import java.util.ArrayList;

public class FavoriteVideosActivity extends AppCompatActivity {
    GridView lvRecommend;
    ArrayList<GeneralEntry> data;
    RecommendAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_favorate_videos);
        lvRecommend = findViewById(R.id.lv_recommend);
        getData();
        findViewById(R.id.img_back).setOnClickListener(v -> {
            finish();
        });
    }

    private void getData() {
        // The database read runs off the main thread; the empty message only signals that data has
        // been assigned.
        new Thread(() -> {
            data = new BookMarkDB(FavoriteVideosActivity.this).getFavoriteVideos();
            handler.sendEmptyMessage(0);
        }).start();
    }

    /**
     * The handler is built while the activity is constructed on the main thread, so its callback
     * can touch views safely.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (data == null || data.isEmpty()) {
                findViewById(R.id.ln_empty).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ln_empty).setVisibility(View.GONE);
                adapter = new RecommendAdapter(FavoriteVideosActivity.this, data, true, true);
                lvRecommend.setAdapter(adapter);
                AdsUtil.addAdMod(FavoriteVideosActivity.this);
            }
            return false;
        }
    });

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the adapter is still null and this is skipped; on later returns the
        // same list is passed through setVideosBookMark and redrawn.
        if (adapter != null && data != null) {
            new BookMarkDB(this).setVideosBookMark(data);
            adapter.setData(data);
            adapter.notifyDataSetChanged();
        }
    }
}
