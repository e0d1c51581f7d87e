package mivavo.lib.materialdesign.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of equally wide text tabs. Tapping a tab selects it and tells its listener;
 * setSelectedNavigationItem only moves the selection (for a pager that was swiped).
 */
public class MaterialTabHost extends LinearLayout {
    private final List<MaterialTab> tabs = new ArrayList<>();

    public MaterialTabHost(Context context) {
        this(context, null);
    }

    public MaterialTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public MaterialTab newTab() {
        return new MaterialTab(getContext());
    }

    /**
     * The first tab added starts selected.
     */
    public void addTab(MaterialTab tab) {
        tab.setPosition(tabs.size());
        tabs.add(tab);
        tab.getView().setOnClickListener(v -> onTabClicked(tab));
        addView(tab.getView(), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        if (tabs.size() == 1) {
            tab.setSelected(true);
        }
    }

    /**
     * Only text tabs are drawn, so the flag changes nothing.
     */
    public void setHasIcons(boolean hasIcons) {
    }

    public void setSelectedNavigationItem(int position) {
        for (MaterialTab tab : tabs) {
            tab.setSelected(tab.getPosition() == position);
        }
    }

    private void onTabClicked(MaterialTab tab) {
        MaterialTabListener listener = tab.getTabListener();
        if (tab.isSelected()) {
            if (listener != null) {
                listener.onTabReselected(tab);
            }
            return;
        }
        for (MaterialTab other : tabs) {
            if (other.isSelected() && other.getTabListener() != null) {
                other.getTabListener().onTabUnselected(other);
            }
        }
        setSelectedNavigationItem(tab.getPosition());
        if (listener != null) {
            listener.onTabSelected(tab);
        }
    }
}
