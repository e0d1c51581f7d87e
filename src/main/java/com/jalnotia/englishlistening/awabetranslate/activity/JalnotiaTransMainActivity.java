/*
 * Runs a translation screen. The user types, pastes, speaks or hand-writes text into one edit
 * field, and searching hands that text to the presenter. Of the TranslateView callbacks, only
 * showMeanWordByGoogleFinish has a body. Before sending, periods, question marks and exclamation
 * marks are swapped for marker tokens in the shared word field, and the result turns the markers
 * back into punctuation. For a single word the activity then downloads an audio file, fetches a
 * phonetic spelling and saves the entry as a bookmark. Flag popups and saved preferences choose
 * the languages, ads load unless the translate pack is active, and a billing flow sells that pack
 * and then restarts the app.
 */
package com.jalnotia.englishlistening.awabetranslate.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.RemoveAdsActivity;
import com.jalnotia.englishlistening.amination.Techniques;
import com.jalnotia.englishlistening.amination.YoYo;
import com.jalnotia.englishlistening.awabetranslate.adapter.FlagAdapter;
import com.jalnotia.englishlistening.awabetranslate.handwrite.HandWriteDialog;
import com.jalnotia.englishlistening.awabetranslate.model.LanguageModel;
import com.jalnotia.englishlistening.awabetranslate.voice.GVoiceTTS;
import com.jalnotia.englishlistening.common.BillingManager;
import com.jalnotia.englishlistening.common.Def;
import com.jalnotia.englishlistening.common.GoogleMobileAdsConsentManager;
import com.jalnotia.englishlistening.common.Util;
import com.jalnotia.englishlistening.common.UtilPurchase;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.jalnotia.englishlistening.entry.TranslateModel;
import com.jalnotia.englishlistening.interfaceobject.TranslateView;
import com.jalnotia.englishlistening.presenter.TranslatePresenter;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilRandom;
import mivavo.lib.common.UtilStorage;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JalnotiaTransMainActivity extends AppCompatActivity implements TranslateView {
    /**
     * Request code for both the recognizer intent and the microphone permission request;
     * onActivityResult reads recognizer output only when the code matches.
     */
    public final int SPEECH_RECOGNITION_CODE = 1111;
    /**
     * Set by the load callback in initAds and reset to null when loading fails. It stays null when
     * initAds returns early. displayInterstitial shows it while the activity finishes.
     */
    protected InterstitialAd interstitial;
    /**
     * Bookmark entry for the latest single-word result. showMeanWordByGoogleFinish builds it,
     * getPronounce adds the pronunciation, and addFavorite replaces it when its title no longer
     * matches the current word.
     */
    GeneralEntry entry;
    /**
     * Edit-field text in marker form, recomputed by afterTextChanged and stays null until the
     * first text change. searchByApi receives this form, and getPlainWord strips the markers
     * before speech, audio download and bookmarking.
     */
    String word;
    /**
     * Screen positions of the two flag icons, captured in onWindowFocusChanged; showPopup places
     * the language list relative to them.
     */
    Point pointInput, pointOutput;
    /**
     * Current source and target flag drawables; setFlag keeps them equal to what the icons show so
     * exchange can pass them back swapped.
     */
    int resourceInput, resourceOutput;
    /**
     * Current source and target language names, shown as hints; setNameFlag keeps them in step
     * with the hints so exchange can swap them.
     */
    String nameFlagInput, nameFlagOutput;
    List<LanguageModel> languageModels;
    /**
     * Speech helper behind playTTS; onStop stops whatever it is speaking.
     */
    GVoiceTTS speakInput;
    /**
     * Player for the downloaded word audio. playSoundWord reuses it by resetting it, and releases
     * it and sets it to null after any failure so the next call starts fresh.
     */
    MediaPlayer mp;
    TranslatePresenter translatePresenter;

    HandWriteDialog handWriteDialog;
    ClipboardManager clipboard;
    BillingManager billingManager;
    EditText edtInputSearch;
    TextView meanGoogle, tvResultOffline, tvPronounce;
    CardView cardGoogle, cardPronounce;
    ImageView imgBack, imgLogoInput, imgLogoOutput, imgExchange, imgStar, imgSpeak;
    LinearLayout layoutBtnClear, layoutBtnPaste, layoutBtnStar, layoutBtnHandWrite, layoutBtnVoiceInput, layoutBtnCamera;
    LinearLayout lnCopy;
    LinearLayout lnSpeakerUSUK, lnSpeakerUS, lnSpeakerUK;
    LinearLayout layoutControlRightInput, layoutControlRightInputted, layoutSpeakGoogle;
    SmoothProgressBar pbSearch;
    CardView cvBuyATranslationPack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.jalnotia_trans_activity_main);
        initView();

        translatePresenter = new TranslatePresenter(this, this);
        speakInput = new GVoiceTTS(this);
        clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        // Checked on the main looper 50 ms later rather than inline, so the paste button is set
        // after the rest of onCreate has run.
        new Handler().postDelayed(this::checkClipboardContent, 50);

        setupEditText();
        initDialogHandWrite();
        initDataLanguage();
        // If no entry in language_codes matched the saved codes, these are still 0 and null at
        // this point.
        setFlag(resourceInput, resourceOutput);
        setNameFlag(nameFlagInput, nameFlagOutput);
        initAds();
        setupView();
        // The buy dialog's price query and purchase flow both go through the billingManager
        // created here.
        buildAndConnectBillingClient();

        imgBack.setOnClickListener(view -> finish());
        // Mode 1 edits the source language and mode 2 the target. The result text opens the same
        // target list as the target flag.
        imgLogoInput.setOnClickListener(view -> showPopup(this, pointInput, 1));
        imgLogoOutput.setOnClickListener(view -> showPopup(this, pointOutput, 2));
        tvResultOffline.setOnClickListener(view -> showPopup(this, pointOutput, 2));
        lnCopy.setOnClickListener(view -> actionCopy());
        // Both accent buttons speak the word with markers removed, so "Hi." is spoken as "Hi".
        lnSpeakerUS.setOnClickListener(view -> playSpeakUS(getPlainWord(word)));
        lnSpeakerUK.setOnClickListener(view -> playSpeakUK(getPlainWord(word)));
        imgExchange.setOnClickListener(view -> exchange());
        layoutBtnClear.setOnClickListener(view -> actionClear());
        layoutBtnStar.setOnClickListener(view -> addFavorite());
        layoutBtnHandWrite.setOnClickListener(view -> actionHandWrite());
        layoutBtnVoiceInput.setOnClickListener(view -> startSpeechToText());
        layoutBtnPaste.setOnClickListener(view -> actionPaste());
        // The translation is spoken in the target language, while imgSpeak below speaks the input
        // in the source language.
        layoutSpeakGoogle.setOnClickListener(view -> playSpeak(meanGoogle.getText().toString(), Util.getLanguageCodeTo(this)));
        imgSpeak.setOnClickListener(view -> playSpeak(getPlainWord(word), Util.getLanguageCodeFrom(this)));
        cvBuyATranslationPack.setOnClickListener(view -> showBuyPackageDialog());
    }

    private void setupView() {
        // An active translate pack also makes refreshAd and initAds return before loading
        // anything.
        if (UtilPurchase.isActiveTranslate(this)) {
            cvBuyATranslationPack.setVisibility(View.GONE);
        }
    }

    private void initView() {
        edtInputSearch = findViewById(R.id.edt_input_search);
        meanGoogle = findViewById(R.id.tv_result_google);
        cardGoogle = findViewById(R.id.card_view_result_google);
        imgBack = findViewById(R.id.img_back);
        imgLogoInput = findViewById(R.id.img_icon_input);
        imgLogoOutput = findViewById(R.id.img_icon_output);
        imgExchange = findViewById(R.id.image_exchange);
        imgStar = findViewById(R.id.img_star);
        tvPronounce = findViewById(R.id.tv_pronounce);
        tvResultOffline = findViewById(R.id.tv_result_offline);
        cardPronounce = findViewById(R.id.card_view_pronounce);
        lnCopy = findViewById(R.id.layout_copy_google);
        lnSpeakerUSUK = findViewById(R.id.ln_speaker_us_uk);
        lnSpeakerUS = findViewById(R.id.ln_speaker_us);
        lnSpeakerUK = findViewById(R.id.ln_speaker_uk);
        layoutControlRightInput = findViewById(R.id.layout_control_right_input);
        layoutControlRightInputted = findViewById(R.id.layout_control_right_inputted);
        layoutBtnStar = findViewById(R.id.layout_btn_star_input);
        layoutBtnClear = findViewById(R.id.layout_btn_clear);
        layoutBtnHandWrite = findViewById(R.id.layout_btn_hand_write);
        layoutBtnVoiceInput = findViewById(R.id.layout_btn_voice_input);
        layoutSpeakGoogle = findViewById(R.id.layout_speak);
        layoutBtnCamera = findViewById(R.id.layout_btn_camera);
        layoutBtnPaste = findViewById(R.id.layout_btn_paste);
        imgSpeak = findViewById(R.id.img_speak);
        pbSearch = findViewById(R.id.pb_search);
        cvBuyATranslationPack = findViewById(R.id.card_view_buy_a_translation_pack);
    }

    private void setupEditText() {
        // The search IME action is what triggers a lookup from the keyboard; see the editor-action
        // listener below.
        edtInputSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        edtInputSearch.setRawInputType(InputType.TYPE_CLASS_TEXT);
        UtilFunction.openKeyboardAndFocusEditText(this, edtInputSearch);
        edtInputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                layoutBtnStar.setVisibility(View.GONE);
                imgSpeak.setVisibility(View.GONE);
                lnSpeakerUSUK.setVisibility(View.GONE);
                cardGoogle.setVisibility(View.GONE);
                cardPronounce.setVisibility(View.GONE);
                findViewById(R.id.ads_fragment).setVisibility(View.GONE);
                if (!TextUtils.isEmpty(s.toString())) {
                    layoutControlRightInput.setVisibility(View.GONE);
                    layoutControlRightInputted.setVisibility(View.VISIBLE);
                } else {
                    layoutControlRightInput.setVisibility(View.VISIBLE);
                    layoutControlRightInputted.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputed after every change, e.g. "Hi. OK?" becomes "Hi-|- OK-||-".
                word = getWordForTrans(String.valueOf(edtInputSearch.getText()));
            }
        });
        // Only the search action is consumed; returning false leaves every other editor action to
        // default handling.
        edtInputSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                actionSearch();
                return true;
            }
            return false;
        });
    }

    private void startSpeechToText() {
        // Without the permission, the recognizer is started anyway when a rationale is due;
        // otherwise the permission is requested under SPEECH_RECOGNITION_CODE. With the permission
        // granted, it starts directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                setSpeechToText();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, SPEECH_RECOGNITION_CODE);
            }
        } else {
            setSpeechToText();
        }
    }

    private void setSpeechToText() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Both the preferred and the requested recognition language are the speech code mapped
        // from the saved source language.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, getLangCodeForSpeech(Util.getLanguageCodeFrom(this)));
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getLangCodeForSpeech(Util.getLanguageCodeFrom(this)));
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.message_speak_now));
        try {
            startActivityForResult(intent, SPEECH_RECOGNITION_CODE);
        } catch (ActivityNotFoundException a) {
            // Reached when no activity on the device handles the recognizer intent.
            UtilFunction.showEnableGoogle(this);
        }
    }

    private String getLangCodeForSpeech(String langCode) {
        // Entries in lang_codes_speech are comma pairs: parts[1] is compared case-insensitively
        // with the app code and parts[0] is returned, so an entry "a,b" maps "B" to "a". The first
        // match wins, and "en" is the result when none matches.
        String code = "en";
        String[] languagesCode = getResources().getStringArray(R.array.lang_codes_speech);
        for (String s : languagesCode) {
            String[] parts = s.split(",");
            if (parts[1].equalsIgnoreCase(langCode)) {
                code = parts[0];
                break;
            }
        }
        return code;
    }

    private void checkClipboardContent() {
        // The paste button is shown only when the primary clip's first item carries text. Every
        // other path falls through to hiding it.
        if (clipboard.hasPrimaryClip()) {
            if ((clipboard.getPrimaryClip()).getItemCount() > 0) {
                ClipData.Item item;
                ClipData cd = clipboard.getPrimaryClip();
                if (cd != null) {
                    item = cd.getItemAt(0);
                    if (item.getText() != null) {
                        layoutBtnPaste.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            }
        }
        layoutBtnPaste.setVisibility(View.GONE);
    }

    private void actionPaste() {
        // Reads the first clip item as text and searches it right away; this relies on the button
        // being visible only after checkClipboardContent found text.
        String ip = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        edtInputSearch.setText(ip);
        actionSearch();
    }

    private void actionHandWrite() {
        // Hand-writing needs a connection. The dialog's language is set again on every open
        // because the popups or exchange may have changed the source language since
        // initDialogHandWrite.
        if (UtilFunction.isOnline(this)) {
            if (handWriteDialog != null) {
                handWriteDialog.show();
                handWriteDialog.setLanguageCode(Util.getLanguageCodeFrom(getApplicationContext()));
                UtilFunction.closeKeyboardAndClearFocus(this, edtInputSearch);
            }
        } else {
            Toast.makeText(this, getString(R.string.network_not_connect), Toast.LENGTH_SHORT).show();
        }
    }

    private void actionClear() {
        // Cancels any pronunciation request tagged "dictionaryapi" so a late reply cannot fill
        // tvPronounce after the text is gone. Clearing the field fires the TextWatcher, which
        // hides the old results.
        AndroidNetworking.cancel("dictionaryapi");
        edtInputSearch.setText("");
        tvPronounce.setText("");
        checkClipboardContent();
        UtilFunction.openKeyboardAndFocusEditText(this, edtInputSearch);
    }

    private void actionSearch() {
        // Offline, a dialog is shown and the progress bar is hidden, which ends a search that was
        // still showing progress. An empty field does nothing.
        if (!UtilFunction.isOnline(this)) {
            showDialogNoInternet(R.string.no_internet_connect, this);
            pbSearch.setVisibility(View.GONE);
            return;
        }
        if (TextUtils.isEmpty(edtInputSearch.getText())) {
            return;
        }
        // Controls are hidden and progress shown until showMeanWordByGoogleFinish reverses both
        // for a non-empty result.
        layoutControlRightInputted.setVisibility(View.GONE);
        pbSearch.setVisibility(View.VISIBLE);

        // Drops any earlier pronunciation request and resets the pronunciation text and star, so
        // none of them carry over from the previous word.
        AndroidNetworking.cancel("dictionaryapi");
        tvPronounce.setText("");
        imgStar.setImageResource(R.drawable.ic_star_off);
        UtilFunction.closeKeyboardAndClearFocus(this, edtInputSearch);
        if (translatePresenter != null) {
            // Languages are read from preferences on every search, so changes made in the popups
            // or by exchange take effect at once.
            String langIdFrom = Util.getLanguageCodeFrom(this);
            String langIdTo = Util.getLanguageCodeTo(this);
            translatePresenter.searchByApi(this, word, langIdFrom, langIdTo);
            layoutBtnStar.setVisibility(View.VISIBLE);
        }
    }

    private void actionCopy() {
        // The toast appears even when the translation is empty and nothing was copied.
        if (!meanGoogle.getText().toString().isEmpty()) {
            ClipData clip = ClipData.newPlainText("serial", meanGoogle.getText().toString());
            getClipboard().setPrimaryClip(clip);
        }
        Toast.makeText(this, getString(R.string.message_coppied), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the clipboard service, fetching it on first use when the field is still null.
     */
    public ClipboardManager getClipboard() {
        if (this.clipboard == null) {
            this.clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        }
        return this.clipboard;
    }

    private void exchange() {
        YoYo.with(Techniques.Rotate).duration(300).playOn(imgExchange);
        // The swap works because setFlag and setNameFlag overwrite the four fields only after
        // receiving the old values as arguments.
        setFlag(resourceOutput, resourceInput);
        setNameFlag(nameFlagOutput, nameFlagInput);
        // Both codes are read before either is saved; saving first would make source and target
        // the same. The old target goes under "en" and the old source under "vi", the same keys
        // that showPopup writes for source and target.
        String langIdFrom = Util.getLanguageCodeFrom(this);
        String langIdTo = Util.getLanguageCodeTo(this);
        Util.saveToPrefs(getApplicationContext(), "en", langIdTo);
        Util.saveToPrefs(getApplicationContext(), "vi", langIdFrom);
        if (!TextUtils.isEmpty(edtInputSearch.getText())) {
            // Setting the same text still fires the TextWatcher, which hides the old results and
            // recomputes word before the new search.
            edtInputSearch.setText(edtInputSearch.getText().toString());
            actionSearch();
        }
    }

    private void setFlag(int inputFlag, int outputFlag) {
        // Keeps the icons and the resource fields in step; this is the only place either pair
        // changes after initDataLanguage.
        imgLogoInput.setImageResource(inputFlag);
        imgLogoOutput.setImageResource(outputFlag);
        resourceInput = inputFlag;
        resourceOutput = outputFlag;
    }

    private void setNameFlag(String inputName, String outputName) {
        // Language names are shown as hints on the input and the result, and are stored for the
        // next swap or popup choice.
        edtInputSearch.setHint(inputName);
        tvResultOffline.setHint(outputName);
        nameFlagInput = inputName;
        nameFlagOutput = outputName;
    }

    private void initDataLanguage() {
        // Entries in language_codes are "name,code" pairs, and flag_list is matched by index.
        // Index i pairs entry "Name,xx" with flag i to build LanguageModel(flag, "Name", "xx").
        // The entries whose code equals the saved source or target code set that side's flag and
        // name; a later match overwrites an earlier one.
        languageModels = new ArrayList<>();
        String[] languagesCode = getResources().getStringArray(R.array.language_codes);
        TypedArray typedArrayFlags = getResources().obtainTypedArray(R.array.flag_list);
        for (int i = 0; i < languagesCode.length; i++) {
            String[] parts = languagesCode[i].split(",");
            languageModels.add(new LanguageModel(typedArrayFlags.getResourceId(i, 0), parts[0], parts[1]));

            if (parts[1].equalsIgnoreCase(Util.getLanguageCodeFrom(this))) {
                resourceInput = typedArrayFlags.getResourceId(i, 0);
                nameFlagInput = parts[0];
            }

            if (parts[1].equalsIgnoreCase(Util.getLanguageCodeTo(this))) {
                resourceOutput = typedArrayFlags.getResourceId(i, 0);
                nameFlagOutput = parts[0];
            }
        }
    }

    private void showPopup(Activity context, final Point p, final int mode) {
        // Builds a full-screen, focusable popup listing every language. Picking one updates the
        // chosen side's flag, hint and saved code, then dismisses the popup and reopens the
        // keyboard.
        UtilFunction.closeKeyboardAndClearFocus(this, edtInputSearch);

        LinearLayout viewGroup = context.findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View layout = layoutInflater.inflate(R.layout.jalnotia_trans_popup_flag_layout, viewGroup);

        PopupWindow popup = new PopupWindow(context);
        popup.setContentView(layout);
        popup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setFocusable(true);

        RecyclerView rv = layout.findViewById(R.id.rv_flag);
        rv.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        // Normally filled in onCreate; rebuilt here if the list is null.
        if (languageModels == null) {
            initDataLanguage();
        }

        FlagAdapter flagAdapter = new FlagAdapter(context, languageModels) {
            @Override
            protected void onClickItem(LanguageModel model) {
                Toast.makeText(JalnotiaTransMainActivity.this, model.getLanguageName(), Toast.LENGTH_SHORT).show();
                // Mode 1 changes only the source side and keeps the current target flag and name;
                // mode 2 is the mirror case.
                if (mode == 1) {
                    setFlag(model.getLogoFlag(), resourceOutput);
                    setNameFlag(model.getLanguageName(), nameFlagOutput);
                    Util.saveToPrefs(getApplicationContext(), "en", model.getLanguageId());
                } else if (mode == 2) {
                    setFlag(resourceInput, model.getLogoFlag());
                    setNameFlag(nameFlagInput, model.getLanguageName());
                    Util.saveToPrefs(getApplicationContext(), "vi", model.getLanguageId());
                }
                popup.dismiss();
                UtilFunction.openKeyboardAndFocusEditText(JalnotiaTransMainActivity.this, edtInputSearch);
            }
        };

        // Back closes the popup without changing any language and returns focus to the input.
        layout.findViewById(R.id.btn_back).setOnClickListener(view -> {
            popup.dismiss();
            UtilFunction.openKeyboardAndFocusEditText(this, edtInputSearch);
        });

        rv.setAdapter(flagAdapter);
        // The popup starts 30 px right of and below the icon's screen position; an icon at (40,
        // 200) gives an origin of (70, 230).
        popup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x + 30, p.y + 30);
    }

    private void initDialogHandWrite() {
        // Built once here and reused by actionHandWrite. The callback turns dialog buttons into
        // edits on the input field. Space and recognized text trigger a search, while delete only
        // edits the field.
        handWriteDialog = new HandWriteDialog(this);
        handWriteDialog.setCanceledOnTouchOutside(true);
        handWriteDialog.setLanguageCode(Util.getLanguageCodeFrom(getApplicationContext()));
        handWriteDialog.setCallback(new HandWriteDialog.Callback() {
            @Override
            public void onButtonClicked(int command) {
                switch (command) {
                    case 2: // close
                        handWriteDialog.dismiss();
                        break;
                    case 3: // space
                        if (edtInputSearch != null) {
                            edtInputSearch.setText(edtInputSearch.getText().toString() + " ");
                            actionSearch();
                        }
                        break;
                    case 1: // delete last character
                        if (edtInputSearch != null) {
                            // Util.removeLast shortens the text without searching; the TextWatcher
                            // still hides the old results.
                            String text = Util.removeLast(edtInputSearch.getText().toString());
                            edtInputSearch.setText(text);
                        }
                        break;
                }
            }

            @Override
            public void onClickResults(String results) {
                if (edtInputSearch != null) {
                    // Recognized text is appended, not substituted, so several strokes build up
                    // one query.
                    edtInputSearch.setText(edtInputSearch.getText().toString() + results);
                    actionSearch();
                    // The cursor moves to the end only for text shorter than 100 characters. At 42
                    // characters it goes to 42; at 120 it stays where setText put it.
                    if (edtInputSearch.getText().length() < 100) {
                        edtInputSearch.setSelection(edtInputSearch.getText().length());
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the recognizer started by setSpeechToText is handled;
        // cancellations and other request codes are ignored.
        if (requestCode == SPEECH_RECOGNITION_CODE && resultCode == RESULT_OK) {
            if (data == null)
                return;
            List<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the top recognition candidate is used.
            String text = result.get(0);
            if (!TextUtils.isEmpty(text)) {
                edtInputSearch.setText(text);
                // Focus is cleared before the search, which also closes the keyboard.
                edtInputSearch.clearFocus();
                actionSearch();
            }
        }
    }

    private String getWordForTrans(String word) {
        // Empty or null input returns "". The markers are built only from '-' and '|', so later
        // replacements never touch earlier markers: "Why? Now!" becomes "Why-||- Now-|||-".
        if (TextUtils.isEmpty(word)) {
            return "";
        }
        if (word.contains(".")) {
            word = word.replace(".", "-|-");
        }
        if (word.contains("?")) {
            word = word.replace("?", "-||-");
        }
        if (word.contains("!")) {
            word = word.replace("!", "-|||-");
        }
        return word;
    }

    private void refreshAd() {
        // Loads one native ad after each result unless the pack is active. On load, the ad frame
        // is shown and its content replaced.
        if (UtilPurchase.isActiveTranslate(this)) {
            return;
        }
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.admob_id_native));
        builder.forNativeAd(
                unifiedNativeAd -> {
                    FrameLayout frameLayout = findViewById(R.id.ads_fragment);
                    frameLayout.setVisibility(View.VISIBLE);
                    NativeAdView adView = (NativeAdView) getLayoutInflater()
                            .inflate(R.layout.card_view_ad_unified_dictionary, null);
                    populateUnifiedNativeAdView(unifiedNativeAd, adView);
                    // Old content is removed first so repeated searches leave a single ad in the
                    // frame.
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                });

        // Video in the native ad starts with sound on.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.build();
        Bundle extras = new Bundle();
        // When the consent manager reports that ads cannot be requested, "npa" = "1" asks for
        // non-personalized ads.
        if (!GoogleMobileAdsConsentManager.getInstance(this).canRequestAds()) {
            extras.putString("npa", "1");
        }
        adLoader.loadAd(new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
    }

    protected void initAds() {
        // Loads one interstitial per activity creation, and only sometimes. With a threshold of 3
        // from Def.getNumRandomAds, draws of 0, 1 and 2 skip loading, so a larger threshold means
        // fewer loads.
        if (UtilPurchase.isActiveTranslate(this)) {
            return;
        }
        int r = UtilRandom.random(0, 9);
        if (r < Def.getNumRandomAds(this)) {
            return;
        }
        Bundle extras = new Bundle();
        if (!GoogleMobileAdsConsentManager.getInstance(this).canRequestAds()) {
            extras.putString("npa", "1");
        }
        AdRequest adRequest = new AdRequest
                .Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        InterstitialAd.load(this, getString(R.string.admob_id_interstitial), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                interstitial = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                interstitial = null;
            }
        });
    }

    public void populateUnifiedNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        // Binds every native ad asset to its view. Video ads use the media view and hide the
        // image; other ads show their first image or hide the image view when there is none.
        // Missing price, store and rating become INVISIBLE and keep their space, while a missing
        // icon or advertiser is GONE.
        VideoController vc = Objects.requireNonNull(nativeAd.getMediaContent()).getVideoController();
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                // The lifecycle callback only defers to the default behaviour.
                super.onVideoEnd();
            }
        });
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        ImageView mainImageView = adView.findViewById(R.id.ad_image);
        if (vc.hasVideoContent()) {
            adView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);
        } else {
            adView.setImageView(mainImageView);
            mediaView.setVisibility(View.GONE);
            List<NativeAd.Image> images = nativeAd.getImages();
            if (!images.isEmpty()) {
                mainImageView.setImageDrawable(images.get(0).getDrawable());
            } else {
                mainImageView.setVisibility(View.GONE);
            }
        }
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) Objects.requireNonNull(adView.getHeadlineView())).setText(nativeAd.getHeadline());

        ((TextView) Objects.requireNonNull(adView.getBodyView())).setText(nativeAd.getBody());
        ((Button) Objects.requireNonNull(adView.getCallToActionView())).setText(nativeAd.getCallToAction());
        if (nativeAd.getIcon() == null) {
            Objects.requireNonNull(adView.getIconView()).setVisibility(View.GONE);
        } else {
            ((ImageView) Objects.requireNonNull(adView.getIconView())).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            Objects.requireNonNull(adView.getPriceView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getPriceView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }
        if (nativeAd.getStore() == null) {
            Objects.requireNonNull(adView.getStoreView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getStoreView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }
        if (nativeAd.getStarRating() == null) {
            Objects.requireNonNull(adView.getStarRatingView()).setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) Objects.requireNonNull(adView.getStarRatingView()))
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        if (nativeAd.getAdvertiser() == null) {
            Objects.requireNonNull(adView.getAdvertiserView()).setVisibility(View.GONE);
        } else {
            ((TextView) Objects.requireNonNull(adView.getAdvertiserView())).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        // Registers the fully populated view with the ad, after every asset view has been
        // assigned.
        adView.setNativeAd(nativeAd);
    }

    public void displayInterstitial() {
        // Any exception while showing is swallowed so that finish still completes.
        try {
            if (interstitial != null) {
                interstitial.show(JalnotiaTransMainActivity.this);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void finish() {
        // Every exit route, including the back arrow, goes through here and shows a loaded
        // interstitial first.
        displayInterstitial();
        super.finish();
    }

    @Override
    public void showMeanWordByDbFinish(TranslateModel model) {

    }

    @Override
    public void showMeanWordByHistoryFinish(TranslateModel model) {

    }

    @Override
    public void showMeanWordByYandexFinish(String means) {

    }

    @Override
    public void showMeanWordByGoogleFinish(String means) {
        // An empty result changes nothing, so the progress bar stays visible. None of the three
        // markers contains another, so replacement order is free: "Hi-|- OK-||-" comes back as
        // "Hi. OK?".
        if (!TextUtils.isEmpty(means)) {
            if (means.contains("-|-")) {
                means = means.replace("-|-", ".");
            }
            if (means.contains("-||-")) {
                means = means.replace("-||-", "?");
            }
            if (means.contains("-|||-")) {
                means = means.replace("-|||-", "!");
            }
            meanGoogle.setText(means);
            refreshAd();
            pbSearch.setVisibility(View.GONE);
            layoutControlRightInputted.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.SlideInUp).duration(300).playOn(cardGoogle);
            // An English source shows the US/UK speaker pair; every other source shows the single
            // speaker.
            if (Util.getLanguageCodeFrom(this).equals("en")) {
                lnSpeakerUSUK.setVisibility(View.VISIBLE);
            } else {
                imgSpeak.setVisibility(View.VISIBLE);
            }
            // Phrases with a space stop here, with no audio, pronunciation or bookmark.
            if (word.contains(" ")) {
                return;
            }
            // Title and description are stored in lower case with type 5; addFavorite builds
            // entries the same way so titles match.
            entry = new GeneralEntry();
            entry.setTitle(getPlainWord(word).toLowerCase());
            entry.setDescription(means.toLowerCase());
            entry.setType(5);
            // No audio is fetched when UtilStorage returns no directory for the given minimum free
            // space.
            File folderAudioW = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening", 2097152L, true);
            if (folderAudioW != null) {
                final String folerPath = folderAudioW.getAbsolutePath() + File.separator + "audiow";
                // Saved into the "audiow" folder under entry.getWordAudioName(), the same path
                // playSoundWord opens. Once the download completes, the pronunciation is fetched
                // for English sources and the word is played; download errors are ignored.
                AndroidNetworking.download("http://203.0.113.10/data/app/dictionary/en/us/" + getPlainWord(word).toLowerCase(Locale.ENGLISH) + ".mp3", folerPath, entry.getWordAudioName())
                        .setTag("downloadWordAudio")
                        .setPriority(Priority.MEDIUM)
                        .build()
                        .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                        })
                        .startDownload(new DownloadListener() {
                            @Override
                            public void onDownloadComplete() {
                                if (Util.getLanguageCodeFrom(JalnotiaTransMainActivity.this).equals("en")) {
                                    getPronounce();
                                }
                                playSoundWord(entry);
                            }

                            @Override
                            public void onError(ANError anError) {

                            }
                        });
            }
        }
    }

    private String getPlainWord(String w) {
        // Removes markers without restoring punctuation, so "Hi-|-" gives "Hi". None of the
        // markers contains "-|-", so the order of removal does not matter.
        return w.replace("-|-", "").replace("-||-", "").replace("-|||-", "");
    }

    private void getPronounce() {
        // Uses a dedicated client with 2-second timeouts. The "dictionaryapi" tag lets
        // actionSearch and actionClear cancel the request.
        if (entry == null) return;
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS)
                .writeTimeout(2, TimeUnit.SECONDS)
                .build();

        AndroidNetworking.get("https://api.dictionaryapi.dev/api/v2/entries/en_US/{word}")
                .addPathParameter("word", getPlainWord(word))
                .setTag("dictionaryapi")
                .setPriority(Priority.HIGH)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Takes the text of the first phonetics item of the first entry; a
                            // missing key raises JSONException, which is only logged.
                            JSONObject obj = response.getJSONObject(0);
                            JSONArray phonetics = obj.getJSONArray("phonetics");
                            String pronounce = phonetics.getJSONObject(0).getString("text");
                            // A non-empty pronunciation is shown and saved, and the entry is
                            // bookmarked automatically with the star lit, so a later star tap
                            // removes the bookmark.
                            if (!pronounce.isEmpty()) {
                                entry.setPronounce(pronounce);
                                YoYo.with(Techniques.SlideInUp).duration(300).playOn(cardPronounce);
                                tvPronounce.setText(pronounce);
                                imgStar.setImageResource(R.drawable.ic_star_on);
                                entry.setFavorite(true);
                                BookMarkDB bookMarkDB = new BookMarkDB(JalnotiaTransMainActivity.this);
                                bookMarkDB.addBookmarkEntry(entry);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError error) {

                    }
                });
    }

    private void addFavorite() {
        // The existing entry is kept only when its title equals the current plain, lower-cased
        // word; otherwise a fresh entry is built. The star then toggles the favorite flag,
        // removing the bookmark when set and adding it when not.
        if (entry == null || !getPlainWord(word).toLowerCase().equals(entry.getTitle())) entry = new GeneralEntry();
        entry.setTitle(getPlainWord(word).toLowerCase());
        entry.setDescription(meanGoogle.getText().toString().toLowerCase());
        entry.setType(5);
        // The shown pronunciation is stored only when getPronounce has already filled it for this
        // word.
        if (!TextUtils.isEmpty(tvPronounce.getText())) {
            entry.setPronounce(tvPronounce.getText().toString());
        }
        BookMarkDB bookMarkDB = new BookMarkDB(this);
        if (entry.isFavorite()) {
            imgStar.setImageResource(R.drawable.ic_star_off);
            entry.setFavorite(false);
            bookMarkDB.removeWordTranslate(entry);
        } else {
            imgStar.setImageResource(R.drawable.ic_star_on);
            entry.setFavorite(true);
            bookMarkDB.addBookmarkEntry(entry);
        }
    }

    @Override
    public void showExistsWordInFavorite(boolean isExists) {

    }

    @Override
    public void showMeanWordByOffline(String means) {

    }

    @Override
    public void showError(String e) {

    }

    @Override
    public void onDownLoadDataComplete() {

    }

    @Override
    public void onDownLoadDataError() {

    }

    protected void playSoundWord(GeneralEntry wordEntry) {
        // Reuses one player, resetting it before loading a new source. The file comes from the
        // same folder and name used by the download. The stream is closed as soon as setDataSource
        // returns, and any failure, including a missing file, releases the player and sets it to
        // null.
        try {
            if (mp == null) {
                mp = new MediaPlayer();
            } else {
                mp.reset();
            }
            if (mp.isPlaying()) {
                mp.stop();
            }
            File folderAudioW = UtilStorage.getStorageDirByMinFreeSpace(this, "jalnotia.englishlistening", 2097152L, true);
            if (folderAudioW == null) return;

            final String folerPath = folderAudioW.getAbsolutePath() + File.separator + "audiow";
            File f = new File(folerPath, wordEntry.getWordAudioName());
            FileInputStream fd = new FileInputStream(f);
            try {
                mp.setDataSource(fd.getFD());
            } finally {
                fd.close();
            }
            mp.prepare();
            mp.setVolume(1f, 1f);
            mp.setLooping(false);
            mp.start();
        } catch (Exception e) {
            if (mp != null) {
                mp.release();
            }
            mp = null;
        }
    }

    /**
     * The US and UK variants speak with fixed locales; playSpeak builds a Locale from a bare
     * language code.
     */
    public void playSpeakUS(String textSpeak) {
        playTTS(textSpeak, Locale.US);
    }

    public void playSpeakUK(String textSpeak) {
        playTTS(textSpeak, Locale.UK);
    }

    public void playSpeak(String textSpeak, String lang) {
        playTTS(textSpeak, new Locale(lang));
    }

    public void playTTS(String textSpeak, Locale locale) {
        // Every spoken text goes through this call with the same 0.8f argument.
        speakInput.speakText(textSpeak, locale, 0.8f);
    }

    private void showDialogNoInternet(int message, Context context) {
        // Both buttons only dismiss the dialog; the search has already stopped.
        final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context, 5);
        dlgAlert.setMessage(message);
        dlgAlert.setPositiveButton(context.getResources().getString(android.R.string.ok), (dialogInterface, i) -> dialogInterface.dismiss());
        dlgAlert.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        dlgAlert.show();
    }

    private void showBuyPackageDialog() {
        // Shows the translate-pack offer. The price is filled in asynchronously by
        // queryProductDetails, buy starts the purchase flow, and the pro button opens
        // RemoveAdsActivity instead.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_buy_package_entertainment);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Width comes from UtilFunction.getScreenWidth with factor 0.9; height wraps the content.
        dialog.getWindow().setLayout(UtilFunction.getScreenWidth(this, 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        TextView tvDescription = dialog.findViewById(R.id.tv_description);
        TextView btnBuy = dialog.findViewById(R.id.btn_buy);
        TextView btnCancel = dialog.findViewById(R.id.btn_cancel);
        TextView btnPro = dialog.findViewById(R.id.btn_pro);
        TextView tvPrice = dialog.findViewById(R.id.tv_price);

        tvTitle.setText(getString(R.string.buy_a_translation_pack));
        tvDescription.setText(getString(R.string.remove_ads_from_all_translation_features));

        queryProductDetails(tvPrice);
        btnBuy.setOnClickListener(v -> {
            startPurchaseFlow();
            dialog.dismiss();
        });
        btnCancel.setOnClickListener(view -> dialog.dismiss());
        btnPro.setOnClickListener(v -> {
            startActivity(new Intent(this, RemoveAdsActivity.class));
            dialog.dismiss();
        });
        dialog.show();
    }

    private void buildAndConnectBillingClient() {
        // Each purchase in an OK update goes to handlePurchase. A cancel and every other failure
        // only show a toast.
        billingManager = BillingManager.getInstance(this, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Toast.makeText(this, "Purchase canceled", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Error: " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void queryProductDetails(TextView tvPrice) {
        // Queries the single in-app product. A failed query or an empty list leaves the price text
        // as the layout defines it.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("com.jalnotia.englishlistening.translate")
                .setProductType(BillingClient.ProductType.INAPP)  // Sử dụng BillingClient.ProductType
                .build());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingManager.getBillingClient().queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                        ProductDetails productDetails = productDetailsList.get(0);

                        // Lấy thông tin giá cả của sản phẩm
                        String price = Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails()).getFormattedPrice();
                        // A blank formatted price falls back to the R.string.price_29k resource.
                        if (!TextUtils.isEmpty(price)) {
                            tvPrice.setText(price);
                        } else {
                            tvPrice.setText(getString(R.string.price_29k));
                        }
                    }
                }
        );
    }

    private void startPurchaseFlow() {
        // The flow is launched only for the returned details whose id matches the product; any
        // error shows a toast.
        List<String> skuList = new ArrayList<>();
        skuList.add("com.jalnotia.englishlistening.translate");

        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();

        billingManager.getBillingClient().querySkuDetailsAsync(skuDetailsParams, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    if (skuDetails.getSku().equals("com.jalnotia.englishlistening.translate")) {
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                        billingManager.getBillingClient().launchBillingFlow(this, billingFlowParams);
                    }
                }
            } else {
                Toast.makeText(this, "Unable to retrieve product details", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handlePurchase(Purchase purchase) {
        // Only PURCHASED purchases that are not yet acknowledged are processed;
        // already-acknowledged ones do nothing here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingManager.getBillingClient().acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // After a successful acknowledgement, the pack is marked active and the
                        // app restarts, so the next UtilPurchase checks hide the ads and the buy
                        // card.
                        if (purchase.getSkus().contains("com.jalnotia.englishlistening.translate")) {
                            ReferenceControl.setActivePack(this, "com.jalnotia.englishlistening.translate", true);
                            restartApp();
                        }
                    }
                });
            }
        }
    }

    private void restartApp() {
        // From Android Q on, every activity in the task is finished, the launcher activity is
        // started and the process exits. On older versions, an alarm opens HomeActivity 100 ms
        // after the process exits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
            finishAffinity();
            startActivity(mStartActivity);
            System.exit(0);

        } else {
            int mPendingIntentId = 5749329;
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code
            // before the alarm is set.
            PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, new Intent(this, HomeActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Speech stops when the screen is no longer visible.
        if (speakInput != null) {
            speakInput.stopPlaying();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Positions are read here instead of in onCreate because views have screen coordinates
        // only after layout. They are captured again on every focus change.
        int[] posInput = new int[2];
        int[] posOutout = new int[2];

        imgLogoInput.getLocationOnScreen(posInput);
        imgLogoOutput.getLocationOnScreen(posOutout);

        pointInput = new Point();
        pointInput.x = posInput[0];
        pointInput.y = posInput[1];

        pointOutput = new Point();
        pointOutput.x = posOutout[0];
        pointOutput.y = posOutout[1];
    }
}
