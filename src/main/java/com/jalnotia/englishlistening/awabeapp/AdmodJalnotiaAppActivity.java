/*
 * Shows one promoted app in a dialog-like window, using the AppEntry that the launching Intent
 * passes as a serializable extra. The window is 90% of the screen width, has a transparent
 * background and ignores outside touches. Creating it increments a counter kept for that app's
 * package and the shared promotion counter. Install opens the app market for the package, and
 * cancel simply closes. The back key is ignored, so only these two buttons dismiss the dialog.
 */
package com.jalnotia.englishlistening.awabeapp;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnotia.englishlistening.R;
import com.bumptech.glide.Glide;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.controler.ReferenceControl;

public class AdmodJalnotiaAppActivity extends AppCompatActivity {
    public static final String EXTRA_APP_ENTRY = "EXTRA_APP_ENTRY";
    public static final int NUM_ADS_APP = 1;
    private AppEntry entry = new AppEntry();
    ImageView imgIconApp;
    TextView tvAppName;
    TextView tvAppDes;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no entry there is nothing to show, so the activity finishes before inflating the
        // layout or changing any counter.
        entry = (AppEntry)getIntent().getSerializableExtra(EXTRA_APP_ENTRY);
        if(entry == null){
            finish();
            return;
        }
        // A per-package display count keyed by the promoted package name: the stored value is
        // read, and the value plus one is written back.
        ReferenceControl.putIntValue(this,entry.getStrpackage(),ReferenceControl.getIntValue(this,entry.getStrpackage()) + 1);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_admod_appawabe);
        getWindow().setLayout(UtilFunction.getScreenWidth(this, 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setFinishOnTouchOutside(false);

        imgIconApp = findViewById(R.id.img_icon_app);
        tvAppName = findViewById(R.id.tv_title);
        tvAppDes = findViewById(R.id.tv_des);
        tvAppName.setText(entry.getName());
        tvAppDes.setText(entry.getDes());

        findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            finish();
        });

        findViewById(R.id.tv_install).setOnClickListener(v -> {
            UtilFunction.gotoAppMarket(AdmodJalnotiaAppActivity.this,entry.getStrpackage());
            finish();
        });

        // The icon is loaded from the entry's remote link, and the bundled Android icon shows
        // while loading and when loading fails.
        Glide.with(imgIconApp).load(entry.getLinkIcon()).placeholder(R.drawable.ic_android_app).error(R.drawable.ic_android_app).into(imgIconApp);
        // Same global counter that RatingJalnotiaAppActivity increments, so both dialogs count toward
        // one total.
        ReferenceControl.setNumAdsApp(this,ReferenceControl.getNumAdsApp(this)+1);
    }

    @Override
    public void finish() {
        super.finish();

    }

    /**
     * The empty body swallows the back key.
     */
    @Override
    public void onBackPressed() {
    }
}
