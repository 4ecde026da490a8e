// Stand-in for it.neokree.materialtabs.MaterialTabHost (MaterialTabs library, not served): a
// horizontal row of equally wide text tabs. A click selects the tab and calls its listener
// (onTabUnselected for the old tab, then onTabSelected; onTabReselected for the current one).
// setSelectedNavigationItem only changes which tab is shown selected and calls no listener
// (the app calls it from inside onTabSelected). The first tab added starts selected.
package it.neokree.materialtabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MaterialTabHost extends LinearLayout {
    private final List<MaterialTab> mTabs = new ArrayList<MaterialTab>();
    private int mSelected = -1;

    public MaterialTabHost(Context context) {
        super(context);
        init();
    }

    public MaterialTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaterialTabHost(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
    }

    public MaterialTab newTab() {
        return new MaterialTab(getContext());
    }

    public void addTab(final MaterialTab tab) {
        tab.setPosition(mTabs.size());
        mTabs.add(tab);
        View view = tab.getView();
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClicked(tab);
            }
        });
        addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        if (mSelected < 0) {
            setSelectedNavigationItem(0);
        } else {
            tab.setSelected(false);
        }
    }

    public void setSelectedNavigationItem(int position) {
        if (position < 0 || position >= mTabs.size()) {
            throw new IndexOutOfBoundsException("tab position " + position + " of " + mTabs.size());
        }
        mSelected = position;
        for (int i = 0; i < mTabs.size(); i++) {
            mTabs.get(i).setSelected(i == position);
        }
    }

    private void onTabClicked(MaterialTab tab) {
        int position = tab.getPosition();
        if (position == mSelected) {
            if (tab.getTabListener() != null) {
                tab.getTabListener().onTabReselected(tab);
            }
            return;
        }
        MaterialTab previous = mSelected >= 0 ? mTabs.get(mSelected) : null;
        setSelectedNavigationItem(position);
        if (previous != null && previous.getTabListener() != null) {
            previous.getTabListener().onTabUnselected(previous);
        }
        if (tab.getTabListener() != null) {
            tab.getTabListener().onTabSelected(tab);
        }
    }
}
