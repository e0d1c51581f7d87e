/*
 * A dialog-styled activity that takes a phrase from the intent, splits it into words and shows
 * them in a grid through PlusTranslateAdapter. onCreate applies the stored language first, then
 * builds a window with no title that keeps the screen on. The window width is set through
 * UtilFunction.getSsreenWidth with 0.9, and the height wraps its content. The close view calls
 * finish, which replaces the exit transition with the zoom animations.
 */
package mivavo.lib.base;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.jalnotia.library.R;

import mivavo.lib.base.adapter.PlusTranslateAdapter;
import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilLanguage;

public class BasePlusTranslateActivity extends Activity {

    public static final String EXTRA_PHRASE = "EXTRA_PHRASE";
    public static final String EXTRA_FROM_TRANSLATE = "EXTRA_PHRASE";

    GridView list;

    String fromLangCd = "en";
    String[] lstphrase;
    PlusTranslateAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language is applied before setContentView, so the layout inflates with the chosen
        // locale's resources.
        UtilLanguage.updateLanguage(BasePlusTranslateActivity.this);

        // While this dialog is in front, the volume keys adjust the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_plus);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setLayout(UtilFunction.getSsreenWidth(BasePlusTranslateActivity.this, 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);

        String strPhrase = (String) getIntent().getSerializableExtra(EXTRA_PHRASE);
        // A missing or empty phrase returns once the layout is set, leaving no adapter and no
        // close listener.
        if (strPhrase == null || strPhrase.equals("")) return;

        // Splitting on a single space keeps empty items for repeated spaces, e.g. "a  b" gives
        // {"a", "", "b"}, and each item becomes a grid cell.
        lstphrase = strPhrase.split(" ");

        list = findViewById(R.id.gridview_translate);
        if (strPhrase != null) {
            adapter = new PlusTranslateAdapter(this, lstphrase);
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
        // Called after super.finish so the zoom animations replace the default exit transition.
        overridePendingTransition(R.animator.zoom_in, R.animator.zoom_out);
    }

}
