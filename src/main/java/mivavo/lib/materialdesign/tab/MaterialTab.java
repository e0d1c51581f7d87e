/*
 * Wraps one centered, all-caps TextView that MaterialTabHost lays out, numbers and selects. The
 * host reads the tab's view, listener and position, while callers only set text and listener
 * through the chained setters. The selection is kept in the view's own selected flag.
 */
package mivavo.lib.materialdesign.tab;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One text tab of a MaterialTabHost, made by MaterialTabHost.newTab().
 */
public class MaterialTab {
    private final TextView view;
    private MaterialTabListener listener;
    private int position;

    MaterialTab(Context context) {
        view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setAllCaps(true);
        // 12 dp converted to pixels: at a density of 2.0 the padding is 24 px on every side.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        // A new tab starts faded and normal-weight; the host marks the first added tab selected.
        setSelected(false);
    }

    public MaterialTab setText(CharSequence text) {
        view.setText(text);
        return this;
    }

    public MaterialTab setTabListener(MaterialTabListener listener) {
        this.listener = listener;
        return this;
    }

    public int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    TextView getView() {
        return view;
    }

    MaterialTabListener getTabListener() {
        return listener;
    }

    /**
     * The selected tab is bold and opaque, the others are faded.
     */
    void setSelected(boolean selected) {
        view.setSelected(selected);
        view.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        view.setAlpha(selected ? 1f : 0.6f);
    }

    /**
     * Reads back the view flag that setSelected sets, so there is no second copy of the state to
     * fall out of step.
     */
    boolean isSelected() {
        return view.isSelected();
    }
}
