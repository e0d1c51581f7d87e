/*
 * Connects a DictionaryActivity to its views. The constructor looks up seven required views by id,
 * assigns them to the activity's fields, and wires two buttons to OnClickOk and OnClickSearch
 * through debouncing listeners. unbind reverses this once, clearing the fields and listeners, and
 * a second call throws.
 */
package com.jalnotia.englishlistening;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class DictionaryActivity_ViewBinding implements Unbinder {
  private DictionaryActivity target;

  private View btnOkView;

  private View btnOpenTranslateView;

  /**
   * Binds against the window's decor view, so the activity's content view must already be set.
   */
  public DictionaryActivity_ViewBinding(DictionaryActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public DictionaryActivity_ViewBinding(final DictionaryActivity target, View source) {
    this.target = target;

    View view;
    target.textTitle = Utils.findRequiredViewAsType(source, R.id.txt_example_title, "field 'textTitle'", TextView.class);
    target.meanGoogle = Utils.findRequiredViewAsType(source, R.id.tv_result_google, "field 'meanGoogle'", TextView.class);
    target.meanYandex = Utils.findRequiredViewAsType(source, R.id.tv_result_yandex, "field 'meanYandex'", TextView.class);
    target.cardGoogle = Utils.findRequiredViewAsType(source, R.id.card_view_result_google, "field 'cardGoogle'", LinearLayout.class);
    target.cardYandex = Utils.findRequiredViewAsType(source, R.id.card_view_result_yandex, "field 'cardYandex'", LinearLayout.class);
    target.layoutNoInternet = Utils.findRequiredViewAsType(source, R.id.layout_no_internet, "field 'layoutNoInternet'", LinearLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.pb_dictionary_search, "field 'progressBar'", SmoothProgressBar.class);
    // Utils.findRequiredView throws if the id is missing, and the string names the target member
    // in that error.
    view = Utils.findRequiredView(source, R.id.btnOk, "method 'OnClickOk'");
    btnOkView = view;
    // DebouncingOnClickListener ignores further clicks until its posted re-enable runs on the main
    // thread.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClickOk();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_open_translate, "method 'OnClickSearch'");
    btnOpenTranslateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClickSearch();
      }
    });
  }

  @Override
  public void unbind() {
    DictionaryActivity target = this.target;
    // Clearing target first makes a repeated unbind fail at once instead of clearing the fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textTitle = null;
    target.meanGoogle = null;
    target.meanYandex = null;
    target.cardGoogle = null;
    target.cardYandex = null;
    target.layoutNoInternet = null;
    target.progressBar = null;

    // Removing the listeners stops the views from holding the activity through the anonymous
    // classes.
    btnOkView.setOnClickListener(null);
    btnOkView = null;
    btnOpenTranslateView.setOnClickListener(null);
    btnOpenTranslateView = null;
  }
}
