/*
 * Shows the words of a phrase, passed as an Intent extra, as cells of a grid inside a dialog-sized
 * window with no title bar. The window is 90% of the screen width. The close button finishes the
 * activity with a zoom transition.
 */
package com.jalnotia.englishlistening.awabeapp;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnotia.englishlistening.R;

import mivavo.lib.base.adapter.PlusTranslateAdapter;
import mivavo.lib.common.UtilFunction;

public class BasePlusTranslateActivity extends AppCompatActivity {
    public static final String EXTRA_PHRASE = "EXTRA_PHRASE";
    public static final String EXTRA_FROM_TRANSLATE= "EXTRA_PHRASE";

    GridView list;
    String[] lstphrase;
    String fromLangCd = "en";
    PlusTranslateAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The volume keys control the media stream while this window is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A window feature has to be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_plus);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setLayout(UtilFunction.getScreenWidth(this, 0.9), LinearLayout.LayoutParams.WRAP_CONTENT);

        String phrase = (String) getIntent().getSerializableExtra(EXTRA_PHRASE);
        // A missing or empty phrase stops setup here, so no adapter is set and no click listeners
        // are attached.
        if(phrase == null || phrase.equals("")){
            return;
        }
        // The phrase is split on single spaces, so "how are you" gives three cells, and "a  b"
        // (two spaces) gives "a", "" and "b".
        this.lstphrase = phrase.split(" ");
        list = findViewById(R.id.gridview_translate);
        if(phrase != null){
            adapter = new PlusTranslateAdapter(this,lstphrase);
            list.setAdapter(adapter);
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish, this sets the zoom animation used while this activity closes.
        overridePendingTransition(R.animator.zoom_in,R.animator.zoom_out);
    }
}
