/*
 * A settings screen that shows the app version in the activity title and wires each row to an
 * action: either one shared onClick that switches on the view id, or its own lambda. Night mode,
 * language and reminder interval are saved through ReferenceControl classes. Night mode recreates
 * the activity, and a language change restarts the whole process after a short delay. The reminder
 * interval is stored 1-based and shown through a 0-based string array, and onResume refreshes the
 * labels and, on API 33 and above, shows a row leading to notification settings while that
 * permission is missing.
 */
package com.jalnotia.englishlistening.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.awabeapp.JalnotiaAppActivity;
import com.jalnotia.englishlistening.common.Util;
import com.jalnotia.englishlistening.common.UtilLanguage;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import mivavo.lib.common.UtilFunction;

/**
 * Rows without their own lambda share the onClick below, which picks the action by view id.
 */
public class TabSettingFragment extends Fragment implements View.OnClickListener {
    View fragment;
    LinearLayout lnChooseLanguage;

    TextView tvLanguage;
    TextView tvIntervalReminder;
    TextView tvRating;
    SwitchCompat swNightMode;
    CardView cvUpdateApp;
    /**
     * Loaded in updateUI before any click can happen; chooseIntervalRemind uses it as the list of
     * dialog choices.
     */
    String[] arrIntervalRemind;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment = inflater.inflate(R.layout.fragment_setting, container, false);
        lnChooseLanguage = fragment.findViewById(R.id.ln_choose_language);
        tvLanguage = fragment.findViewById(R.id.tv_language);
        tvIntervalReminder = fragment.findViewById(R.id.tv_interval_remind);
        cvUpdateApp = fragment.findViewById(R.id.cv_update_app);
        tvRating = fragment.findViewById(R.id.tv_rating);
        swNightMode = fragment.findViewById(R.id.sw_night_mode);

        try {
            PackageInfo packageInfo = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0);
            String versionName = packageInfo.versionName;
            // The title view belongs to the host activity's layout, not to this fragment's view.
            TextView tvTitle = requireActivity().findViewById(R.id.tv_title);
            tvTitle.setText(getString(R.string.menu_setting) + " - " + getString(R.string.version) + " " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            TextView tvTitle = requireActivity().findViewById(R.id.tv_title);
            tvTitle.setText(R.string.menu_setting);
        }

        lnChooseLanguage.setOnClickListener(this);

        fragment.findViewById(R.id.cv_update_app).setOnClickListener(this);
        fragment.findViewById(R.id.ln_interval_remind).setOnClickListener(this);
        fragment.findViewById(R.id.menu_app_jalnotia).setOnClickListener(this);
        fragment.findViewById(R.id.menu_rating).setOnClickListener(this);
        fragment.findViewById(R.id.menu_mail).setOnClickListener(this);
        fragment.findViewById(R.id.menu_share).setOnClickListener(this);
        fragment.findViewById(R.id.menu_channel).setOnClickListener(this);
        fragment.findViewById(R.id.menu_quick_dict).setOnClickListener(this);
        fragment.findViewById(R.id.menu_english10).setOnClickListener(view -> Util.openEngSpeakingApp(requireActivity()));
        fragment.findViewById(R.id.menu_english12).setOnClickListener(view -> Util.open3000App(requireActivity()));
        fragment.findViewById(R.id.menu_pronun).setOnClickListener(view -> Util.openPronunciationApp(requireActivity()));
        fragment.findViewById(R.id.menu_communication).setOnClickListener(view -> Util.openCommunicationApp(requireActivity()));

        int isNightMode = ReferenceControl.getNightMode(requireActivity());
        // Only a stored MODE_NIGHT_YES shows as checked; any other saved mode shows as off.
        swNightMode.setChecked(isNightMode == AppCompatDelegate.MODE_NIGHT_YES);
        // The listener is attached after setChecked, so setting the initial state does not call
        // changeNightMode and recreate the activity.
        swNightMode.setOnCheckedChangeListener((buttonView, isCheckedNightMode) -> changeNightMode(isCheckedNightMode));

        checkUpdate();
        updateUI();
        UtilFunction.fadeInView(fragment, 400);

        return fragment;
    }

    /**
     * Applies the mode app-wide, saves it for later launches, and recreates the activity so the
     * new theme takes effect.
     */
    private void changeNightMode(boolean isCheckedNightMode) {
        int mode = isCheckedNightMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
        AppCompatDelegate.setDefaultNightMode(mode);
        ReferenceControl.saveNightMode(requireActivity(), mode);
        requireActivity().recreate();
    }

    private void checkUpdate() {
        // For example, a stored version code of 160 is greater than 158, so the update card
        // appears; a stored value of 158 or lower leaves it hidden.
        int codeCurrent = 158; //update version code
        int codeNew = ReferenceControl.getVersionCodeTxt(requireActivity());
        if (codeNew > codeCurrent) {
            cvUpdateApp.setVisibility(View.VISIBLE);
        }
    }

    private void updateUI() {
        tvLanguage.setText(UtilLanguage.getLanguage(getActivity()));

        arrIntervalRemind = getResources().getStringArray(R.array.interval_remind);
        // The stored interval is 1-based: a value of 1 selects index 0. It must lie between 1 and
        // the array length, or the index is out of range.
        tvIntervalReminder.setText(arrIntervalRemind[mivavo.lib.controler.ReferenceControl.getIntervalHaftHourReminder(requireActivity()) - 1]);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The update card and the rating row fall through to the same action, opening this
            // package's store page.
            case R.id.cv_update_app:
            case R.id.menu_rating:
                UtilFunction.gotoAppMarket(requireActivity(), requireActivity().getPackageName());
                break;
            case R.id.ln_choose_language:
                // After a language is picked, the label is updated and the restart is posted 75 ms
                // later.
                UtilLanguage.chooseLanguage(getActivity(), view -> {
                    tvLanguage.setText(UtilLanguage.getLanguage(getActivity()));

                    Handler handler = new Handler();
                    handler.postDelayed(this::restartApp, 75);
                }, true);
                break;
            case R.id.ln_interval_remind:
                chooseIntervalRemind();
                break;
            case R.id.menu_app_jalnotia:
                startActivity(new Intent(requireActivity(), JalnotiaAppActivity.class));
                break;
            case R.id.menu_channel:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/channel/UCexampleChannelId0000000"));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(requireActivity(), getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.menu_mail:
                Util.sendFeedback(requireActivity(), getString(R.string.app_name), getString(R.string.email_deverloper));
                break;
            case R.id.menu_quick_dict:
                Util.transEnglishWithDict(requireActivity(), "");
                break;
            case R.id.menu_share:
                Util.share(requireActivity(), getString(R.string.app_name), getString(R.string.app_des));
                break;

        }
    }

    /**
     * Runs from a delayed post, so it returns if the fragment is gone. On Q and above it finishes
     * every activity in the task, starts the launch intent and exits the process. Below Q it
     * schedules HomeActivity through AlarmManager 100 ms ahead and then exits; FLAG_CANCEL_CURRENT
     * replaces any pending intent already made with the same request code.
     */
    private void restartApp() {
        if (!isAdded()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent launchIntent = requireActivity().getPackageManager().getLaunchIntentForPackage(requireActivity().getPackageName());
            requireActivity().finishAffinity();
            requireActivity().startActivity(launchIntent);
            System.exit(0);
        } else {
            Intent mStartActivity = new Intent(getActivity(), HomeActivity.class);
            int mPendingIntentId = 5749329;
            PendingIntent mPendingIntent = PendingIntent.getActivity(requireActivity(), mPendingIntentId, mStartActivity,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) requireActivity().getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);
        }
    }

    private void chooseIntervalRemind() {
        if (!isAdded()) return;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        // The dialog preselects the stored interval minus one, matching the 0-based array.
        builder.setTitle(R.string.reminder_interval)
                .setSingleChoiceItems(arrIntervalRemind, mivavo.lib.controler.ReferenceControl.getIntervalHaftHourReminder(requireActivity()) - 1, (dialog, which) -> {

                    // The 0-based choice is saved as which + 1, keeping the 1-based stored range
                    // that updateUI expects.
                    mivavo.lib.controler.ReferenceControl.setIntervalHaftHourReminder(getActivity(), which + 1);
                    tvIntervalReminder.setText(arrIntervalRemind[which]);

                    dialog.cancel();
                });
        AlertDialog alertDialog = builder.create();
        // Touching outside the dialog does not close it; it closes only when a choice is made or
        // by back.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Labels are refreshed on every resume, so changes made elsewhere show up when the user
        // returns.
        updateUI();

        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, the row keeps
        // its layout visibility.
        if (Build.VERSION.SDK_INT >= 33) {
            // This is checked again on each resume, so the row hides once the user grants the
            // permission in the settings screen it opens.
            if (ActivityCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                fragment.findViewById(R.id.ln_enable_notify).setVisibility(View.VISIBLE);
                fragment.findViewById(R.id.ln_enable_notify).setOnClickListener(view -> {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireActivity().getPackageName());
                    startActivity(intent);
                });
            } else {
                fragment.findViewById(R.id.ln_enable_notify).setVisibility(View.GONE);
            }
        }
    }
}
