/*
 * Dialog-style prompt asking the user to rate this app, sized to 90% of the screen width and
 * ignoring outside touches. Rating records the app as rated and opens its market page. Cancel
 * records it as rated without opening anything. Remind-later closes without recording, so the
 * rated flag is unchanged. Each creation also adds one to the shared promotion counter.
 */
package com.jalnotia.englishlistening.awabeapp;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnotia.englishlistening.R;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.controler.ReferenceControl;

public class RatingJalnotiaAppActivity extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_rating_appawabe);
        getWindow().setLayout(UtilFunction.getScreenWidth(this, 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setFinishOnTouchOutside(false);

        findViewById(R.id.tv_rating).setOnClickListener(v -> {
            // The rated flag is written through the base context before leaving for the market.
            ReferenceControl.setRatedApp(getBaseContext(),true);
            UtilFunction.gotoAppMarket(RatingJalnotiaAppActivity.this,getPackageName());
            finish();
        });

        findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            ReferenceControl.setRatedApp(getBaseContext(),true);
            finish();
        });

        // Leaves the rated flag untouched.
        findViewById(R.id.tv_remind_later).setOnClickListener(v -> {
            finish();
        });

        // Same global counter as AdmodJalnotiaAppActivity, so a rating prompt also counts as one
        // shown promotion.
        ReferenceControl.setNumAdsApp(this, ReferenceControl.getNumAdsApp(this)+1);
    }

    @Override
    public void finish() {
        super.finish();
    }
}
