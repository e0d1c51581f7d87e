package com.jalnotia.englishlistening.interfaceobject;

import com.jalnotia.englishlistening.entry.TranslateModel;

/**
 * Callbacks through which TranslatePresenter reports to a translating screen. All calls arrive on
 * the main thread.
 */
public interface TranslateView {
    void showMeanWordByDbFinish(TranslateModel model);

    void showMeanWordByHistoryFinish(TranslateModel model);

    void showMeanWordByYandexFinish(String means);

    void showMeanWordByGoogleFinish(String means);

    void showExistsWordInFavorite(boolean isExists);

    void showMeanWordByOffline(String means);

    void showError(String e);

    void onDownLoadDataComplete();

    void onDownLoadDataError();
}
