/*
 * Shows the translation of one word or sentence in a window whose width comes from
 * UtilFunction.getScreenWidth with factor 0.9. onCreate reads the text and both languages from the
 * intent, puts the text in the title and calls search(). search() either shows the no-internet
 * layout at once or starts the presenter's API lookup with the progress bar running. The presenter
 * answers through the TranslateView callbacks: a Google meaning stops the progress bar and slides
 * its card in, and an error stops it and shows the no-internet layout. Both buttons close the
 * screen through finish(), which adds the zoom transition.
 */
package com.jalnotia.englishlistening;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnotia.englishlistening.amination.Techniques;
import com.jalnotia.englishlistening.amination.YoYo;
import com.jalnotia.englishlistening.awabetranslate.activity.JalnotiaTransMainActivity;
import com.jalnotia.englishlistening.entry.TranslateModel;
import com.jalnotia.englishlistening.interfaceobject.TranslateView;
import com.jalnotia.englishlistening.presenter.TranslatePresenter;

import butterknife.ButterKnife;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import mivavo.lib.common.UtilFunction;

/**
 * Dialog-styled screen that translates one tapped word or sentence (extras EXTRA_WORD_TRANSLATE,
 * EXTRA_FROM_TRANSLATE, EXTRA_TO_TRANSLATE). Views are bound by DictionaryActivity_ViewBinding.
 */
public class DictionaryActivity extends AppCompatActivity implements TranslateView {
    TextView textTitle;
    TextView meanGoogle;
    TextView meanYandex;
    LinearLayout cardGoogle;
    LinearLayout cardYandex;
    LinearLayout layoutNoInternet;
    SmoothProgressBar progressBar;

    String word;
    String langFrom;
    String langTo;
    TranslatePresenter translatePresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hardware volume keys change the media stream, not the ringer, while this screen has
        // focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_dictionary);
        // Must come after setContentView. The width comes from the helper, and the height wraps
        // the content.
        getWindow().setLayout(UtilFunction.getScreenWidth(this, 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Binding must follow setContentView so the view fields get their views; search() below
        // uses them at once.
        ButterKnife.bind(this);

        // getStringExtra returns null for a missing extra, so an absent word or language reaches
        // the title and the presenter as null.
        word = getIntent().getStringExtra("EXTRA_WORD_TRANSLATE");
        langFrom = getIntent().getStringExtra("EXTRA_FROM_TRANSLATE");
        langTo = getIntent().getStringExtra("EXTRA_TO_TRANSLATE");
        textTitle.setText(word);

        // The activity is both the context and the TranslateView that receives the presenter's
        // answers.
        translatePresenter = new TranslatePresenter(this, this);
        search();
    }

    /**
     * Offline, only the no-internet layout shows. Online, the progress bar runs until the
     * presenter answers.
     */
    private void search() {
        // Without a connection no request is made, and the screen stays on the no-internet layout
        // until it is closed.
        if (!UtilFunction.isOnline(this)) {
            progressBar.setVisibility(View.GONE);
            layoutNoInternet.setVisibility(View.VISIBLE);
            return;
        }
        layoutNoInternet.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // The lookup runs asynchronously; the result comes back in showMeanWordByGoogleFinish or
        // showError.
        translatePresenter.searchByApi(this, word, langFrom, langTo);
    }

    void OnClickOk() {
        finish();
    }

    /**
     * Opens the full translator.
     */
    void OnClickSearch() {
        startActivity(new Intent(this, JalnotiaTransMainActivity.class));
        // This goes through the overridden finish(), so it closes with the zoom transition too.
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition must run right after super.finish() to replace the exit
        // animation; doing it here covers both the OK and the search button.
        overridePendingTransition(R.animator.zoom_in, R.animator.zoom_out);
    }

    @Override
    public void showMeanWordByGoogleFinish(String means) {
        // The progress bar stops as soon as a meaning arrives.
        progressBar.setVisibility(View.GONE);
        meanGoogle.setText(means);
        // The slide-in also makes the card visible.
        YoYo.with(Techniques.SlideInUp).duration(300).playOn(cardGoogle);
    }

    @Override
    public void showError(String e) {
        progressBar.setVisibility(View.GONE);
        // A failed lookup uses the same layout as being offline, so both cases show the user one
        // message.
        layoutNoInternet.setVisibility(View.VISIBLE);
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
    public void showExistsWordInFavorite(boolean isExists) {

    }

    @Override
    public void showMeanWordByOffline(String means) {

    }

    @Override
    public void onDownLoadDataComplete() {

    }

    @Override
    public void onDownLoadDataError() {

    }
}
