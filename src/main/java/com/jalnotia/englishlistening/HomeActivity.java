/*
 * Runs the app's main screen: a bottom tab bar whose icons swap fragments into one container, a
 * search panel over lessons fetched through a server controller, and an Android 13+ flow that
 * prompts for notification permission. onCreate wires the listeners and picks the starting
 * fragment from an intent extra. It then schedules delayed work: either a notification check or,
 * for non-pro users on some random draws, the remove-ads screen, plus a version-code download that
 * can reveal a warning icon. onStart refreshes a downloaded app database and a static app list,
 * and finish() later reads that list to choose an app-promotion or rating screen on exit. It also
 * loads rewarded ads and shows them to callers through RewardCallback.
 */
package com.jalnotia.englishlistening;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.jalnotia.englishlistening.adapter.SearchAdapter;
import com.jalnotia.englishlistening.awabeapp.AdmodJalnotiaAppActivity;
import com.jalnotia.englishlistening.awabeapp.AppEntry;
import com.jalnotia.englishlistening.awabeapp.JalnotiaAppActivity;
import com.jalnotia.englishlistening.awabeapp.JalnotiaAppController;
import com.jalnotia.englishlistening.awabeapp.DefJalnotiaApp;
import com.jalnotia.englishlistening.awabeapp.RatingJalnotiaAppActivity;
import com.jalnotia.englishlistening.awabetranslate.activity.JalnotiaTransMainActivity;
import com.jalnotia.englishlistening.common.GoogleMobileAdsConsentManager;
import com.jalnotia.englishlistening.common.Util;
import com.jalnotia.englishlistening.common.UtilLanguage;
import com.jalnotia.englishlistening.common.UtilPurchase;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.jalnotia.englishlistening.controller.ServerDataController;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.jalnotia.englishlistening.fragment.TabAdvancedFragment;
import com.jalnotia.englishlistening.fragment.TabBasicFragment;
import com.jalnotia.englishlistening.fragment.TabFavoriteFragment;
import com.jalnotia.englishlistening.fragment.TabIntermediateFragment;
import com.jalnotia.englishlistening.fragment.TabLastUpdateFragment;
import com.jalnotia.englishlistening.fragment.TabLessonsFragment;
import com.jalnotia.englishlistening.fragment.TabSettingFragment;
import com.jalnotia.englishlistening.fragment.TabVideoLessonsFragment;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilRandom;
import mivavo.lib.common.UtilStorage;
import mivavo.lib.common.WebserviceMess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements OnKeyboardVisibilityListener so it can receive callbacks from the layout listener it
 * registers on its own content view in setUpHeader. The result is kept in isKeyboardVisible, which
 * the search back button reads.
 */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener, OnKeyboardVisibilityListener {
    /**
     * Request code shared by the three permission requests and matched in
     * onRequestPermissionsResult. Any new request site must reuse it, or the result handler will
     * ignore the answer.
     */
    private static final int MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS = 100;
    ImageView imgAlarm;
    /**
     * Holds -1 when the launching intent carries no EXTRA_PHRASE_ENTRY_POS. initFragment sets it
     * before onCreate's random branch reads it.
     */
    int posReminder = -1;
    /**
     * Remembers which home header tab was picked: 3 for last update, 6 for lessons. The home icon
     * uses it to restore that choice.
     */
    int typeTabHeaderFragment = 3;
    TextView tabHeaderLastupdate, tabHeaderLesson;
    ListView lvLessonsSearch;
    SearchAdapter adapter;
    /**
     * Points at the adapter's current data, so after typing it may hold a filtered subset rather
     * than the full server result.
     */
    ArrayList<GeneralEntry> lessonsSearch;
    EditText edtsearch;
    /**
     * A single animation instance, reused for every shake of the alarm icon.
     */
    Animation shake;
    boolean isKeyboardVisible = false; // Trạng thái bàn phím

    /**
     * Opens the app's notification settings page on API 26 and above, and the app details page on
     * older versions, where the per-app notification screen action does not exist. It is static
     * and only needs a Context, so the dialogs can call it with the activity.
     */
    public static void openNotificationSettings(Context context) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else { // for older versions (i.e. < API 26)
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While this activity is in front, the hardware volume keys adjust the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_home);
        shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        tabHeaderLastupdate = findViewById(R.id.tab_header_lastupdate);
        tabHeaderLesson = findViewById(R.id.tab_header_lesson);
        lvLessonsSearch = findViewById(R.id.lv_lessons_search);
        edtsearch = findViewById(R.id.edtsearch);
        imgAlarm = findViewById(R.id.img_alarm);

        // The lessons header tab is shown only for Vietnamese users. initFragment and the home tab
        // likewise show the whole header strip only in that case.
        if (!UtilLanguage.isVietnamese(this)) {
            tabHeaderLesson.setVisibility(View.GONE);
        }

        tabHeaderLastupdate.setOnClickListener(this);
        tabHeaderLesson.setOnClickListener(this);
        findViewById(R.id.ic_tab_conversation).setOnClickListener(this);
        findViewById(R.id.ic_tab_advanced).setOnClickListener(this);
        findViewById(R.id.ic_tab_favexample).setOnClickListener(this);
        findViewById(R.id.ic_tab_home).setOnClickListener(this);
        findViewById(R.id.ic_tab_basic).setOnClickListener(this);
        findViewById(R.id.ic_tab_setting).setOnClickListener(this);
        findViewById(R.id.img_pro_active).setOnClickListener(this);
        findViewById(R.id.img_other_apps).setOnClickListener(this);

        setUpHeader();
        // Must run before the random branch below, because it sets posReminder, which that branch
        // checks.
        initFragment();
        Util.setAlarmLearnDaily(this, 1);
        Util.setAlarmLearnWordFav(this);
        // Pro users never see the remove-ads screen. They only get the notification check, after 2
        // seconds.
        if (UtilPurchase.isProActive(this)) {
            findViewById(R.id.cv_pro_active).setVisibility(View.GONE);
            findViewById(R.id.cv_other_apps).setVisibility(View.VISIBLE);
            new Handler().postDelayed(this::checkNotify, 2000L);
        } else {
            // The remove-ads screen is scheduled only when the random value is below 2 and the
            // screen was not opened for a reminder position. For example, a draw of 1 with no
            // extra opens remove-ads, while a draw of 5, or any draw when posReminder is 0 or
            // more, runs checkNotify instead.
            int rand = UtilRandom.random(0, 9);
            if (rand < 2 && posReminder < 0) {
                new Handler().postDelayed(this::startRemoveAdsActivity, 2000L);
                // checkNotify is skipped on this branch, so the open counter is bumped here when
                // permission is missing. That keeps showNotifiDialog's threshold of 2 moving
                // forward.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    int timesOpenApp = ReferenceControl.getTimesOpenApp(this);
                    timesOpenApp++;
                    ReferenceControl.setTimesOpenApp(this, timesOpenApp);
                }
            } else {
                new Handler().postDelayed(this::checkNotify, 2000L);
            }
        }
        // Does nothing below API 33. The first tap asks the system for the permission directly.
        // After a denial, onRequestPermissionsResult stores 1, and later taps go to the in-app
        // dialog, which still shows only once the open counter has reached 2.
        imgAlarm.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
            if (ReferenceControl.getTimesRequestNotification(this) == 0) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS);
            } else {
                showNotifiDialog();
            }
        });
        // Posted on the main looper one second after creation, so the network call starts after
        // the first layout.
        new Handler(Looper.getMainLooper()).postDelayed(this::downloadTxtVersionCode, 1000);
    }

    /**
     * Acts only on API 33 and above. When permission is missing, it shows the alarm icon, bumps
     * the stored open count, shakes the icon 500 ms later and asks showNotifiDialog to appear. If
     * the stored count was 0, it becomes 1 and no dialog shows; the next counted open makes 2 and
     * the dialog appears.
     */
    private void checkNotify() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                imgAlarm.setVisibility(View.VISIBLE);
                int timesOpenApp = ReferenceControl.getTimesOpenApp(this);
                timesOpenApp++;
                ReferenceControl.setTimesOpenApp(this, timesOpenApp);
                new Handler().postDelayed(() -> imgAlarm.startAnimation(shake), 500);
                showNotifiDialog();
            } else {
                imgAlarm.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Skipped when offline or when no storage directory is returned. The success and error
     * callbacks both read the file from disk, so on a failed download a version_code.txt already
     * present from an earlier run is still parsed.
     */
    private void downloadTxtVersionCode() {
        if (!UtilFunction.isOnline(this)) return;
        File destDir = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening", 2097152L, true);
        if (destDir == null) return;
        final String dirPath = destDir.getAbsolutePath();
        final String fileName = "version_code.txt";
        final String url = "https://downloads.example/version_code.txt";
        AndroidNetworking.download(url, dirPath, fileName)
                .setTag("downloadTxtVersionCode")
                .setPriority(Priority.HIGH)
                .build()
                .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        readTxtAndSetVersionCode(dirPath, fileName);
                    }

                    @Override
                    public void onError(ANError anError) {
                        readTxtAndSetVersionCode(dirPath, fileName);
                    }
                });
    }

    /**
     * Reads only the first line, trims it and parses it as an int. For example, "160 " becomes
     * 160, which is stored and then checked. A missing file or a blank first line returns without
     * storing anything. A non-numeric line is caught and logged, so the stored value stays as it
     * was.
     */
    private void readTxtAndSetVersionCode(String dirPath, String fileName) {
        File file = new File(dirPath, fileName);
        if (file.exists()) {
            // Read first line and assume it's an int value
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line = br.readLine();
                if (TextUtils.isEmpty(line)) return;
                int versionCode = Integer.parseInt(line.trim());
                ReferenceControl.setVersionCodeTxt(this, versionCode);
                checkUpdate();
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares the stored value with the fixed 158 and shows the warning icon only when it is
     * strictly greater: 159 shows it, 158 does not. Nothing here ever hides the icon again.
     */
    private void checkUpdate() {
        int versionCode = 158;
        int versionCodeTxt = ReferenceControl.getVersionCodeTxt(this);
        if (versionCodeTxt > versionCode) {
            findViewById(R.id.img_warning).setVisibility(View.VISIBLE);
        }
    }

    private void startRemoveAdsActivity() {
        Intent intent = new Intent(this, RemoveAdsActivity.class);
        startActivity(intent);
    }

    /**
     * With no extra, it shows the home layout and the last-update fragment. With an extra, it
     * lights the favourite tab, hides the header strip, shows the title and passes the position to
     * the favourite fragment.
     */
    private void initFragment() {
        posReminder = getIntent().getIntExtra("EXTRA_PHRASE_ENTRY_POS", -1);
        if (posReminder == -1) {
            // Hidden first and then re-shown for Vietnamese users, so the strip is visible only in
            // that language. The home tab in onClick follows the same pattern.
            findViewById(R.id.fr_title_and_tab).setVisibility(View.GONE);
            if (UtilLanguage.isVietnamese(this)) {
                findViewById(R.id.fr_title_and_tab).setVisibility(View.VISIBLE);
                findViewById(R.id.scr_tab_header).setVisibility(View.VISIBLE);
            }
            changeFragment(new TabLastUpdateFragment());
        } else {
            ((ImageView) findViewById(R.id.ic_tab_home)).setColorFilter(getColor(R.color.tint_color_off));
            ((ImageView) findViewById(R.id.ic_tab_favexample)).setColorFilter(getColor(R.color.tint_color_on));
            findViewById(R.id.scr_tab_header).setVisibility(View.GONE);
            findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
            changeFragment(TabFavoriteFragment.newInstance(posReminder));
        }
    }

    /**
     * Wires the header buttons and the search box. Each tap on the search icon reopens the panel,
     * shows the progress bar, clears the query and fetches the lesson list again from the server.
     */
    private void setUpHeader() {
        findViewById(R.id.img_favlesson).setOnClickListener(v -> startActivity(new Intent(this, FavoriteLessonActivity.class)));
        findViewById(R.id.ic_search).setOnClickListener(v -> {
            findViewById(R.id.ln_search).setVisibility(View.VISIBLE);
            findViewById(R.id.progress_load).setVisibility(View.VISIBLE);
            lvLessonsSearch.setVisibility(View.GONE);
            // Clearing the text fires onTextChanged, which re-filters any adapter left from an
            // earlier search with an empty query before the new data arrives.
            edtsearch.setText("");
            getLessonsSearch();
        });
        findViewById(R.id.ic_back_search).setOnClickListener(v -> {
            findViewById(R.id.ln_search).setVisibility(View.GONE);
            // Closes the keyboard only when the layout listener has reported it open.
            if (isKeyboardVisible) {
                UtilFunction.closeKeyboard(this, edtsearch);
            }
        });
        findViewById(R.id.ic_translate).setOnClickListener(v -> startActivity(new Intent(this, JalnotiaTransMainActivity.class)));

        edtsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Re-filters on every keystroke and then repoints lessonsSearch at the adapter's
                // data. onResume and the bookmark refresh therefore work on what the list
                // currently shows.
                if (adapter != null) {
                    adapter.getFilter().filter(charSequence.toString());
                    lessonsSearch = adapter.getData();
                }
                // The clear icon is visible only while the box has text, and it hides again once
                // the text is deleted.
                if (!edtsearch.getText().toString().isEmpty()) {
                    findViewById(R.id.ic_delete).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.ic_delete).setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Registers the root layout listener with this activity as the receiver, which keeps
        // isKeyboardVisible up to date.
        setKeyboardVisibilityListener(this);
        // Search, Done and a hardware Enter key-down all just close the keyboard and consume the
        // event. Filtering has already happened as the user typed.
        edtsearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    event != null &&
                            event.getAction() == KeyEvent.ACTION_DOWN &&
                            event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                UtilFunction.closeKeyboard(getApplicationContext(), edtsearch);
                return true;
            }
            return false;
        });
        findViewById(R.id.ic_delete).setOnClickListener(v -> edtsearch.setText(""));
    }

    /**
     * Replaces whatever sits in main_fragment, using the tag "fragment" and a fade. commit()
     * throws IllegalStateException if called after the activity's state is saved, so callers must
     * run while the activity is active.
     */
    private void changeFragment(Fragment fragment) {
        getSupportFragmentManager().
                beginTransaction()
                .replace(R.id.main_fragment, fragment, "fragment")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
    }

    @Override
    public void onClick(View view) {
        // Each bottom tab tints its own icon on and the other five off, shows the title, hides the
        // header strip and swaps in its fragment. The header tabs restyle each other and record
        // their type for the home tab.
        int id = view.getId();
        switch (id) {
            // Opens the other-apps screen without touching the tab state.
            case R.id.img_other_apps:
                startActivity(new Intent(this, JalnotiaAppActivity.class));
                return;
            case R.id.ic_tab_setting:
                ((ImageView) findViewById(R.id.ic_tab_home)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_conversation)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_advanced)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_basic)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_favexample)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_setting)).setColorFilter(getColor(R.color.tint_color_on));
                findViewById(R.id.fr_title_and_tab).setVisibility(View.VISIBLE);
                findViewById(R.id.scr_tab_header).setVisibility(View.GONE);
                findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
                changeFragment(new TabSettingFragment());
                return;
            case R.id.ic_tab_favexample:
                ((ImageView) findViewById(R.id.ic_tab_home)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_conversation)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_advanced)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_basic)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_favexample)).setColorFilter(getColor(R.color.tint_color_on));
                ((ImageView) findViewById(R.id.ic_tab_setting)).setColorFilter(getColor(R.color.tint_color_off));
                findViewById(R.id.fr_title_and_tab).setVisibility(View.VISIBLE);
                findViewById(R.id.scr_tab_header).setVisibility(View.GONE);
                findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
                changeFragment(new TabFavoriteFragment());
                return;
            case R.id.ic_tab_basic:
                ((ImageView) findViewById(R.id.ic_tab_home)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_conversation)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_advanced)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_basic)).setColorFilter(getColor(R.color.tint_color_on));
                ((ImageView) findViewById(R.id.ic_tab_favexample)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_setting)).setColorFilter(getColor(R.color.tint_color_off));
                findViewById(R.id.fr_title_and_tab).setVisibility(View.VISIBLE);
                findViewById(R.id.scr_tab_header).setVisibility(View.GONE);
                findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
                changeFragment(new TabBasicFragment());
                return;
            case R.id.ic_tab_advanced:
                ((ImageView) findViewById(R.id.ic_tab_home)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_conversation)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_advanced)).setColorFilter(getColor(R.color.tint_color_on));
                ((ImageView) findViewById(R.id.ic_tab_basic)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_favexample)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_setting)).setColorFilter(getColor(R.color.tint_color_off));
                findViewById(R.id.fr_title_and_tab).setVisibility(View.VISIBLE);
                findViewById(R.id.scr_tab_header).setVisibility(View.GONE);
                findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
                changeFragment(new TabAdvancedFragment());
                return;
            case R.id.ic_tab_conversation:
                ((ImageView) findViewById(R.id.ic_tab_home)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_conversation)).setColorFilter(getColor(R.color.tint_color_on));
                ((ImageView) findViewById(R.id.ic_tab_advanced)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_basic)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_favexample)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_setting)).setColorFilter(getColor(R.color.tint_color_off));
                findViewById(R.id.fr_title_and_tab).setVisibility(View.VISIBLE);
                findViewById(R.id.scr_tab_header).setVisibility(View.GONE);
                findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
                changeFragment(new TabIntermediateFragment());
                return;
            case R.id.ic_tab_home:
                ((ImageView) findViewById(R.id.ic_tab_home)).setColorFilter(getColor(R.color.tint_color_on));
                ((ImageView) findViewById(R.id.ic_tab_conversation)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_advanced)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_basic)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_favexample)).setColorFilter(getColor(R.color.tint_color_off));
                ((ImageView) findViewById(R.id.ic_tab_setting)).setColorFilter(getColor(R.color.tint_color_off));
                // Mirrors initFragment's branch with no extra: the header strip appears only for
                // Vietnamese users, and the title is hidden.
                findViewById(R.id.fr_title_and_tab).setVisibility(View.GONE);
                if (UtilLanguage.isVietnamese(this)) {
                    findViewById(R.id.fr_title_and_tab).setVisibility(View.VISIBLE);
                    findViewById(R.id.scr_tab_header).setVisibility(View.VISIBLE);
                }
                findViewById(R.id.tv_title).setVisibility(View.GONE);

                // 3 restores last update and 6 restores lessons with that type. Any other value
                // goes to the video lessons fragment with the same type.
                int index = typeTabHeaderFragment;
                if (index == 3) {
                    changeFragment(new TabLastUpdateFragment());
                } else if (index == 6) {
                    changeFragment(TabLessonsFragment.newInstance(typeTabHeaderFragment));
                } else {
                    changeFragment(TabVideoLessonsFragment.newInstance(typeTabHeaderFragment));
                }
                return;
            case R.id.img_pro_active:
                startRemoveAdsActivity();
                return;
            // These two cases use break while the others return. The effect is the same because
            // nothing follows the switch.
            case R.id.tab_header_lastupdate:
                tabHeaderLastupdate.setBackground(getDrawable(R.drawable.shape_border_on));
                tabHeaderLastupdate.setTextColor(getColor(R.color.background_white_color));
                tabHeaderLesson.setBackground(getDrawable(R.drawable.shape_border_off));
                tabHeaderLesson.setTextColor(getColor(R.color.grey_800));
                typeTabHeaderFragment = 3;
                changeFragment(new TabLastUpdateFragment());
                break;
            case R.id.tab_header_lesson:
                tabHeaderLastupdate.setBackground(getDrawable(R.drawable.shape_border_off));
                tabHeaderLastupdate.setTextColor(getColor(R.color.grey_800));
                tabHeaderLesson.setBackground(getDrawable(R.drawable.shape_border_on));
                tabHeaderLesson.setTextColor(getColor(R.color.background_white_color));
                typeTabHeaderFragment = 6;
                changeFragment(TabLessonsFragment.newInstance(typeTabHeaderFragment));
                break;
        }
    }

    /**
     * Downloads a zip into a "data" subfolder of the chosen storage directory. Nothing happens
     * when offline or when no directory is returned. Only finish() calls it.
     */
    private void downloadDbZip() {
        final File destDir = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening", 2097152L, true);
        if (!UtilFunction.isOnline(this) || destDir == null) return;
        final String webUrl = "https://downloads.example/english_listening.zip";
        AndroidNetworking.download(webUrl, destDir.getAbsolutePath() + File.separator + "data", "english_listening.zip")
                .setTag("downloadJalnotiaApp")
                .setPriority(Priority.MEDIUM)
                .build()
                .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                    }

                    @Override
                    public void onError(ANError error) {
                    }
                });
    }

    /**
     * When offline, the activity closes at once with no promotion. When online, it starts the zip
     * download. For non-pro users it then opens either an app-promotion screen for the first
     * eligible app or, when there is none and the app is not yet rated, the rating screen. The new
     * activity is started before super.finish(), so it appears as this one closes.
     */
    @Override
    public void finish() {
        if (!UtilFunction.isOnline(this)) {
            super.finish();
            return;
        }
        downloadDbZip();
        if (!UtilPurchase.isProActive(this)) {
            AppEntry appEntry = getAppEntryAdmod();
            if (appEntry != null) {
                Intent intent = new Intent(HomeActivity.this, AdmodJalnotiaAppActivity.class);
                intent.putExtra("EXTRA_APP_ENTRY", appEntry);
                startActivity(intent);
            } else {
                boolean isRate = mivavo.lib.controler.ReferenceControl.isRatedApp(this);
                if (!isRate) {
                    Intent intent = new Intent(HomeActivity.this, RatingJalnotiaAppActivity.class);
                    startActivity(intent);
                }
            }
        }
        super.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the activity becomes visible, so the app database download is retried
        // after returning from other screens.
        getJalnotiaAppDB();
    }

    /**
     * Uses a different storage folder name from the other two downloads. Nothing happens when
     * offline or when no directory is returned.
     */
    private void getJalnotiaAppDB() {
        File destDir = UtilStorage.getStorageDirByMinFreeSpace(this, "com.jalnotia", 2097152L, true);
        if (!UtilFunction.isOnline(this) || destDir == null) return;
        downloadOtherApp(destDir);
    }

    /**
     * The URL and the file name come from string resources. Either outcome calls getAppList, which
     * makes a request only while the static list is still empty.
     */
    private void downloadOtherApp(final File destDir) {
        final String dirPath = destDir.getAbsolutePath();
        AndroidNetworking.download(getResources().getString(R.string.url_database_jalnotia_app), dirPath, getResources().getString(R.string.sdcard_jalnotia_db_new))
                .setTag("downloadJalnotiaApp")
                .setPriority(Priority.MEDIUM)
                .build()
                .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        getAppList();
                    }

                    @Override
                    public void onError(ANError error) {
                        getAppList();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When returning with the search panel open, it re-applies the current query and passes
        // the list through BookMarkDB.setLessonsSearchBookMark before rebinding. Changes made on
        // another screen then show in the results.
        if (findViewById(R.id.ln_search).getVisibility() == View.VISIBLE) {
            if (adapter != null && lessonsSearch != null) {
                adapter.getFilter().filter(edtsearch.getText().toString());
                lessonsSearch = adapter.getData();
                final BookMarkDB db = new BookMarkDB(this);
                db.setLessonsSearchBookMark(lessonsSearch);
                adapter.setData(lessonsSearch);
                adapter.notifyDataSetChanged();
            }
        }
        // Re-checks the permission on each resume, so the alarm icon hides after the user grants
        // it in system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                imgAlarm.setVisibility(View.VISIBLE);
            } else {
                imgAlarm.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends message id 6 to ServerDataController on the thread pool. The Handler is created on the
     * main thread, so its callback can touch views. The progress bar is always hidden. A null
     * message stops there. An empty or null list leaves the list view hidden and keeps any earlier
     * adapter.
     */
    private void getLessonsSearch() {
        WebserviceMess mess = new WebserviceMess();
        mess.setMessId(6);
        Handler handler = new Handler(msg -> {
            findViewById(R.id.progress_load).setVisibility(View.GONE);
            final WebserviceMess obj = (WebserviceMess) msg.obj;
            if (obj == null) return false;
            lessonsSearch = (ArrayList<GeneralEntry>) obj.getData();
            if (lessonsSearch != null && !lessonsSearch.isEmpty()) {
                // Bookmark flags are applied before the adapter is built, so the first rendering
                // already reflects them.
                final BookMarkDB db = new BookMarkDB(this);
                db.setLessonsSearchBookMark(lessonsSearch);
                adapter = new SearchAdapter(this, lessonsSearch);
                lvLessonsSearch.setVisibility(View.VISIBLE);
                lvLessonsSearch.setAdapter(adapter);
                // The keyboard opens only when results arrived, so the user can start typing a
                // filter straight away.
                UtilFunction.openKeyboard(this, edtsearch);
            }
            return false;
        });
        new ServerDataController(this, handler, mess).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Returns without showing anything until the stored open count reaches 2. The dialog is 90% of
     * the screen width and closes when touched outside. show() is wrapped so a failure to show is
     * swallowed. OK asks the system on the first attempt and opens the notification settings after
     * a recorded denial. Cancel shakes the alarm icon.
     */
    private void showNotifiDialog() {
        int timesOpenApp = ReferenceControl.getTimesOpenApp(this);
        if (timesOpenApp < 2) return;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_allow_notifi);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(UtilFunction.getScreenWidth(this, 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);

        final TextView tvCancel = dialog.findViewById(R.id.tv_cancel);
        final TextView tvOk = dialog.findViewById(R.id.tv_ok);
        try {
            dialog.show();
        } catch (Exception ignored) {

        }
        tvOk.setOnClickListener(v1 -> {
            dialog.dismiss();
            if (ReferenceControl.getTimesRequestNotification(this) == 0) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS);
            } else {
                openNotificationSettings(this);
            }
        });
        tvCancel.setOnClickListener(v -> {
            imgAlarm.startAnimation(shake);
            dialog.dismiss();
        });
    }

    /**
     * A full-height variant with no open-count threshold. OK acts only on API 33 and above and
     * always dismisses the dialog. The close icon shakes the alarm icon.
     */
    private void showNotifiDialog2() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_allow_notifi_2);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(UtilFunction.getScreenWidth(this, 0.9), WindowManager.LayoutParams.MATCH_PARENT);

        final TextView tvOk = dialog.findViewById(R.id.tv_ok);
        final ImageView imgClose = dialog.findViewById(R.id.img_close);

        try {
            dialog.show();
        } catch (Exception ignored) {

        }
        tvOk.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ReferenceControl.getTimesRequestNotification(this) == 0) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS);
                } else {
                    openNotificationSettings(this);
                }
            }
            dialog.dismiss();
        });
        imgClose.setOnClickListener(v -> {
            imgAlarm.startAnimation(shake);
            dialog.dismiss();
        });
    }

    /**
     * Back first closes the search panel and stays on this screen. Only a second press goes
     * through to the default handling, which calls the overridden finish().
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.ln_search).getVisibility() == View.VISIBLE) {
            findViewById(R.id.ln_search).setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Treats the keyboard as shown when the root view height minus the visible frame is at least
     * 148 dp (100 + 48). At a density of 3 the threshold is 444 px: a root of 2400 px with a
     * visible frame of 1500 px gives a difference of 900, so it counts as shown.
     */
    private void setKeyboardVisibilityListener(final OnKeyboardVisibilityListener listener) {
        final View parentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean alreadyOpen;
            private final int defaultKeyboardHeightDP = 100;
            private final int EstimatedKeyboardDP = defaultKeyboardHeightDP + 48;
            private final Rect rect = new Rect();

            @Override
            public void onGlobalLayout() {
                int estimatedKeyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, parentView.getResources().getDisplayMetrics());
                parentView.getWindowVisibleDisplayFrame(rect);
                // rect is reused between layouts, and getWindowVisibleDisplayFrame overwrites it
                // each time, so no reset is needed.
                int heightDiff = parentView.getRootView().getHeight() - (rect.bottom - rect.top);
                boolean isShown = heightDiff >= estimatedKeyboardHeight;

                // Global layout fires often. The listener is called only when the estimated state
                // flips, and alreadyOpen remembers the last reported state.
                if (isShown == alreadyOpen) {
                    Log.i("Keyboard state", "Ignoring global layout change...");
                    return;
                }
                alreadyOpen = isShown;
                listener.onKeyboardVisibilityChanged(isShown);
            }
        });
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean isShowing) {
        isKeyboardVisible = isShowing;
    }

    /**
     * On a grant, the alarm icon hides. On a denial, or an empty result when the request is
     * cancelled, the icon shakes and the request count is set to 1. Later taps then go through the
     * dialog and the settings page instead of asking again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                imgAlarm.setVisibility(View.GONE);
            } else {
                imgAlarm.startAnimation(shake);
                ReferenceControl.setTimesRequestNotification(this, 1);
            }
        }
    }

    /**
     * Sends message id 0 to JalnotiaAppController on the thread pool. The Handler is created on
     * the main thread, which is where the reply stores the result into DefJalnotiaApp.appList.
     */
    protected void getAppList() {
        // The list is held statically in DefJalnotiaApp.appList. Once it is non-empty, no further
        // request is made for the life of the process.
        if (DefJalnotiaApp.appList != null && !DefJalnotiaApp.appList.isEmpty()) return;
        WebserviceMess mess = new WebserviceMess();
        mess.setMessId(0);
        Handler handler = new Handler(msg -> {
            final WebserviceMess obj = (WebserviceMess) msg.obj;
            DefJalnotiaApp.appList = (ArrayList<AppEntry>) obj.getData();
            return false;
        });
        new JalnotiaAppController(this, handler, mess).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Walks the static list in order and returns the first app that is not installed and whose
     * per-package stored int is below 1. It returns null when the list is unloaded or empty, or
     * when every entry is excluded.
     */
    protected AppEntry getAppEntryAdmod() {
        if (DefJalnotiaApp.appList != null && !DefJalnotiaApp.appList.isEmpty()) {
            for (AppEntry entry : DefJalnotiaApp.appList) {
                if (!UtilFunction.isAppInstall(this, entry.getStrpackage()) && mivavo.lib.controler.ReferenceControl.getIntValue(this, entry.getStrpackage()) < 1) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Null while no ad is ready. It is set in onAdLoaded and cleared when loading fails or the ad
     * is shown, so one loaded ad is shown at most once.
     */
    RewardedAd rewardedAd;

    /**
     * Implemented by callers of showRewardedAd. Its method runs only when the ad reports an earned
     * reward.
     */
    public interface RewardCallback {
        void onUserEarnedReward();
    }

    /**
     * Waits one second on the main looper and loads only when no ad is held yet. Repeated calls
     * therefore do not stack loads once an ad is ready.
     */
    public void preLoadRewardedAd() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (rewardedAd == null) loadRewardedAd();
        }, 1000);
    }

    /**
     * Pro users never load ads. When the consent manager's canRequestAds() returns false, the
     * extra npa=1 asks AdMob for non-personalized ads.
     */
    private void loadRewardedAd() {
        if (UtilPurchase.isProActive(this)) return;
        Bundle extras = new Bundle();
        if (!GoogleMobileAdsConsentManager.getInstance(this).canRequestAds()) {
            extras.putString("npa", "1");
        }
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        RewardedAd.load(this, getString(R.string.admob_id_rewarded), adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                android.util.Log.d("AdMob", "Failed to load: " + loadAdError.getMessage());
                rewardedAd = null;
            }

            @Override
            public void onAdLoaded(@NonNull RewardedAd ad) {
                android.util.Log.d("AdMob", "Rewarded ad loaded");
                rewardedAd = ad;
                // Once shown, the field is cleared so the same ad object is not shown again. On
                // dismissal the next ad is loaded, so one is usually ready for the following
                // request.
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        android.util.Log.d("AdMob", "Ad dismissed");
                        loadRewardedAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull com.google.android.gms.ads.AdError adError) {
                        android.util.Log.d("AdMob", "Ad failed to show");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        rewardedAd = null;
                        android.util.Log.d("AdMob", "Ad showed");
                    }
                });
            }
        });
    }

    /**
     * Shows the held ad and calls back when the user earns the reward. When no ad is ready, it
     * only shows a toast, and the callback is never invoked.
     */
    public void showRewardedAd(RewardCallback callback) {
        if (rewardedAd != null) {
            rewardedAd.show(HomeActivity.this, rewardItem -> {
                callback.onUserEarnedReward();
            });
        } else {
            Toast.makeText(this, getString(R.string.ad_not_ready), Toast.LENGTH_SHORT).show();
        }
    }
}
