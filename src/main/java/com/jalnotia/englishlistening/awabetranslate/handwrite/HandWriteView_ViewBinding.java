/*
 * Connects a HandWriteView's fields to views found under a root view and forwards clicks on seven
 * of them to the target's handler methods, and unbind() undoes both. The constructor does every
 * lookup, cast and listener registration in one pass. It must therefore run only once a layout
 * holding all these ids exists under the root. Views that got a listener are also kept in this
 * class's own fields, which lets unbind() detach the listeners after the target's fields are
 * cleared. After unbind() the object cannot be bound again.
 */
package com.jalnotia.englishlistening.awabetranslate.handwrite;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalnotia.englishlistening.R;

public class HandWriteView_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind(). unbind() nulls it first, so a second call hits
     * the null check and throws.
     */
    private HandWriteView target;

    /**
     * These are kept here rather than read back from the target, because unbind() has already
     * nulled the target's fields by the time it removes the listeners.
     */
    private View result1View;
    private View result2View;
    private View result3View;
    private View btnBackView;
    private View btnClearView;
    private View btnSpaceView;
    private View btnCloseView;

    /**
     * Uses the target itself as the lookup root, so the ids must be inside the target's own view
     * tree.
     */
    public HandWriteView_ViewBinding(HandWriteView target) {
        this(target, target);
    }

    public HandWriteView_ViewBinding(HandWriteView target, View view) {
        this.target = target;
        // findRequiredViewAsType finds and casts in one step. A missing id or a wrong view type
        // fails here, during binding, instead of later at first use.
        target.layoutHandWriting = Utils.findRequiredViewAsType(view, R.id.handwriting_layout, "field 'layoutHandWriting'", LinearLayout.class);
        target.layoutDrawing = Utils.findRequiredViewAsType(view, R.id.drawing_layout, "field 'layoutDrawing'", LinearLayout.class);

        // The description string appears in the failure message and names both the field and the
        // handler that depend on this id.
        View result1 = Utils.findRequiredView(view, R.id.btn_result_a, "field 'result1' and method 'result1Click'");
        target.result1 = Utils.castView(result1, R.id.btn_result_a, "field 'result1'", TextView.class);
        result1View = result1;
        // The listener holds the target, so a click reaches result1Click() until unbind() removes
        // the listener.
        result1.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.result1Click();
            }
        });

        View result2 = Utils.findRequiredView(view, R.id.btn_result_b, "field 'result2' and method 'result2Click'");
        target.result2 = Utils.castView(result2, R.id.btn_result_b, "field 'result2'", TextView.class);
        result2View = result2;
        result2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.result2Click();
            }
        });

        View result3 = Utils.findRequiredView(view, R.id.btn_result_c, "field 'result3' and method 'result3Click'");
        target.result3 = Utils.castView(result3, R.id.btn_result_c, "field 'result3'", TextView.class);
        result3View = result3;
        result3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.result3Click();
            }
        });

        // These three are bound as plain Views with no listener, so no copy of them is kept for
        // unbind().
        target.view1 = Utils.findRequiredView(view, R.id.view1, "field 'view1'");
        target.view2 = Utils.findRequiredView(view, R.id.view2, "field 'view2'");
        target.view3 = Utils.findRequiredView(view, R.id.view3, "field 'view3'");

        View btnBack = Utils.findRequiredView(view, R.id.btn_back, "field 'btnBack' and method 'onBackClick'");
        target.btnBack = Utils.castView(btnBack, R.id.btn_back, "field 'btnBack'", ImageButton.class);
        btnBackView = btnBack;
        btnBack.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBackClick();
            }
        });

        View btnClear = Utils.findRequiredView(view, R.id.btn_clear, "field 'btnClear' and method 'onClearClick'");
        target.btnClear = Utils.castView(btnClear, R.id.btn_clear, "field 'btnClear'", ImageButton.class);
        btnClearView = btnClear;
        btnClear.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClearClick();
            }
        });

        // The target field is btnSpance, spelled that way in both the assignment and the
        // description string, while the id is btn_space.
        View btnSpace = Utils.findRequiredView(view, R.id.btn_space, "field 'btnSpance' and method 'onSpaceClick'");
        target.btnSpance = Utils.castView(btnSpace, R.id.btn_space, "field 'btnSpance'", ImageButton.class);
        btnSpaceView = btnSpace;
        btnSpace.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSpaceClick();
            }
        });

        View btnClose = Utils.findRequiredView(view, R.id.btn_close, "field 'btnClose' and method 'onCloseClick'");
        target.btnClose = Utils.castView(btnClose, R.id.btn_close, "field 'btnClose'", ImageButton.class);
        btnCloseView = btnClose;
        btnClose.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCloseClick();
            }
        });
    }

    @Override
    public void unbind() {
        // The target is copied to a local and this.target is cleared before anything else, so the
        // binding counts as cleared even if a later step throws.
        HandWriteView target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.layoutHandWriting = null;
        target.layoutDrawing = null;
        target.result1 = null;
        target.result2 = null;
        target.result3 = null;
        target.view1 = null;
        target.view2 = null;
        target.view3 = null;
        target.btnBack = null;
        target.btnClear = null;
        target.btnSpance = null;
        target.btnClose = null;

        // Listeners are detached through the views saved at bind time, and then those references
        // are dropped.
        result1View.setOnClickListener(null);
        result1View = null;
        result2View.setOnClickListener(null);
        result2View = null;
        result3View.setOnClickListener(null);
        result3View = null;
        btnBackView.setOnClickListener(null);
        btnBackView = null;
        btnClearView.setOnClickListener(null);
        btnClearView = null;
        btnSpaceView.setOnClickListener(null);
        btnSpaceView = null;
        btnCloseView.setOnClickListener(null);
        btnCloseView = null;
    }
}
