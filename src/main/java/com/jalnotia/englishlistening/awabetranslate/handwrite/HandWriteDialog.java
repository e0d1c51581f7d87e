/*
 * Hosts a HandWriteView in a dialog pinned to the bottom of the screen at full width, without
 * dimming what lies behind it. The dialog registers itself as the view's listener and relays each
 * button and result event to a single Callback set by the caller. setLanguageCode reaches the view
 * only after onCreate has found it, so a call made earlier has no effect. The dialog dismisses
 * itself when it stops.
 */
package com.jalnotia.englishlistening.awabetranslate.handwrite;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalnotia.englishlistening.R;

public class HandWriteDialog extends Dialog implements OnHandWriteListener {
    /**
     * Same values as the HandWriteView button constants, which are passed through unchanged.
     */
    public static final int BUTTON_BACK = 1;
    public static final int BUTTON_CLOSE = 2;
    public static final int BUTTON_SPACE = 3;
    private Context context;
    private HandWriteView handWriteView;
    private Callback callback;

    public interface Callback {

        void onButtonClicked(int which);

        void onClickResults(String text);
    }

    public HandWriteDialog(@NonNull Context context) {
        // Uses the slide animation style as its theme.
        super(context, R.style.DialogSlideAnim);

        this.context = context;
    }

    public HandWriteDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected HandWriteDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jalnotia_trans_dialog_handwrite);
        Window window = this.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        // A dim amount of zero leaves the content behind the dialog fully visible.
        window.setDimAmount(0);
        handWriteView = findViewById(R.id.hand_write_dialog);
        handWriteView.setOnHandWriteListener(this);
    }

    public void setLanguageCode(String languageCode) {
        if (handWriteView != null)
            handWriteView.setLanguageCode(languageCode);
    }


    @Override
    public void show() {
        // Any exception from showing is swallowed, so the dialog simply does not appear.
        try {
            super.show();
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping closes the dialog, so it is not still showing when its host returns.
        if (isShowing())
            dismiss();
    }

    @Override
    public void onButtonClicked(int which) {
        // With no callback set, events are dropped.
        if (callback != null)
            callback.onButtonClicked(which);
    }

    @Override
    public void onClickResults(String results) {
        if (callback != null)
            callback.onClickResults(results);
    }


}
