package com.jalnotia.englishlistening.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.adapter.LessonAdapter;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import java.util.ArrayList;

/**
 * The lessons marked as favourite, newest first. A row opens its lesson in LessonsAllActivity
 * (LessonAdapter does that), and its star removes it from the favourites.
 */
public class FavoriteLessonFragment extends Fragment {

    private View fragment;
    private ListView listView;
    ArrayList<GeneralEntry> data;
    LessonAdapter adapter;

    /**
     * Runs on the main thread, so it may touch views.
     */
    final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        if (!isAdded()) {
            return false;
        }
        if (data == null || data.isEmpty()) {
            fragment.findViewById(R.id.ln_empty).setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            fragment.findViewById(R.id.ln_empty).setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // Favourites are never locked, whatever pack they belong to.
            adapter = new LessonAdapter(requireActivity(), data, true, true);
            listView.setAdapter(adapter);
        }
        return false;
    });

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment = inflater.inflate(R.layout.fragment_favorite_lesson, container, false);
        listView = fragment.findViewById(R.id.list_fav);
        return fragment;
    }

    /**
     * Reloads on every resume, so a lesson un-favourited in the player is gone on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        BookMarkDB bookMarkDB = new BookMarkDB(requireActivity());
        // The database is read off the main thread; the handler shows the result.
        new Thread(() -> {
            data = bookMarkDB.getFavoriteLessons();
            handler.sendEmptyMessage(0);
        }).start();
    }
}
