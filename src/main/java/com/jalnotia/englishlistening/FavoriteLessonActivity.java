/*
 * Hosts FavoriteLessonFragment in a screen titled from the favorite-lesson string, with a back
 * button that closes it, and routes the volume keys to the music stream.
 */
package com.jalnotia.englishlistening;

import android.media.AudioManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jalnotia.englishlistening.fragment.FavoriteLessonFragment;

public class FavoriteLessonActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_favorate_lesson);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.menu_favorite_lesson);
        findViewById(R.id.img_back).setOnClickListener(v -> {
            finish();
        });

        changeFragment(new FavoriteLessonFragment());
    }

    private void changeFragment(Fragment f) {
        FragmentManager fm = getSupportFragmentManager();
        // Uses replace, so main_fragment holds only this one fragment, tagged "fragment".
        fm.beginTransaction().replace(R.id.main_fragment, f, "fragment").commit();
    }
}
