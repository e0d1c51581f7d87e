/*
 * Binds a FlagAdapter.ViewHolder's text and image fields from its row layout. Taps on the row root
 * reach the holder's OnclickItemFlag through a debouncing listener. unbind nulls those fields and
 * detaches the listener; it may run only once, and a second call throws IllegalStateException.
 */
package com.jalnotia.englishlistening.awabetranslate.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalnotia.englishlistening.R;

public class FlagAdapter$ViewHolder_ViewBinding implements Unbinder {
  private FlagAdapter.ViewHolder target;

  /**
   * Kept so that unbind can remove the click listener it set.
   */
  private View itemFlagView;

  public FlagAdapter$ViewHolder_ViewBinding(final FlagAdapter.ViewHolder target, View source) {
    this.target = target;

    View view;
    target.tvLanguageName = Utils.findRequiredViewAsType(source, R.id.tv_language_name, "field 'tvLanguageName'", TextView.class);
    target.tvLanguageId = Utils.findRequiredViewAsType(source, R.id.tv_language_id, "field 'tvLanguageId'", TextView.class);
    target.imgLogoFlag = Utils.findRequiredViewAsType(source, R.id.img_flag, "field 'imgLogoFlag'", ImageView.class);
    // Each required lookup throws if the id is absent from the inflated layout.
    view = Utils.findRequiredView(source, R.id.item_flag, "method 'OnclickItemFlag'");
    itemFlagView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnclickItemFlag();
      }
    });
  }

  @Override
  public void unbind() {
    FlagAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvLanguageName = null;
    target.tvLanguageId = null;
    target.imgLogoFlag = null;

    itemFlagView.setOnClickListener(null);
    itemFlagView = null;
  }
}
