package com.jalnotia.englishlistening.presenter;

import android.app.Activity;
import android.content.Context;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.jalnotia.englishlistening.interfaceobject.TranslateView;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Looks words and sentences up on the translation service and hands the meaning to a
 * TranslateView.
 */
public class TranslatePresenter {
    /**
     * Google-translate style GET. The answer is a JSON array whose first element holds one
     * [translated, source, ...] array per sentence.
     */
    static final String URL_TRANSLATE = "https://translate.googleapis.com/translate_a/single?client=gtx&sl=%s&tl=%s&dt=t&q=%s";

    TranslateView translateView;

    public TranslatePresenter(Context context, TranslateView translateView) {
        this.translateView = translateView;
    }

    /**
     * The request runs off the main thread and the answer comes back on it, through
     * showMeanWordByGoogleFinish or showError. Nothing is reported once the activity is finishing.
     */
    public void searchByApi(Activity activity, String word, String langFrom, String langTo) {
        String url;
        try {
            url = String.format(URL_TRANSLATE, langFrom, langTo, URLEncoder.encode(word, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            translateView.showError(e.getMessage());
            return;
        }
        AndroidNetworking.get(url)
                .setTag("translate")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (activity.isFinishing()) {
                            return;
                        }
                        try {
                            // One part per sentence; the parts joined give the whole translation.
                            JSONArray sentences = response.getJSONArray(0);
                            StringBuilder means = new StringBuilder();
                            for (int i = 0; i < sentences.length(); i++) {
                                means.append(sentences.getJSONArray(i).getString(0));
                            }
                            translateView.showMeanWordByGoogleFinish(means.toString());
                        } catch (JSONException e) {
                            translateView.showError(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        if (activity.isFinishing()) {
                            return;
                        }
                        translateView.showError(anError.getMessage());
                    }
                });
    }
}
