/*
 * Builds one equally wide TabButtonView per title and keeps them in a list. A tap calls selectTab,
 * which ignores the tab already shown, hides that tab's red dot, restyles every button through
 * refresh, then tells the listener the position. setupTabs must run before getTabButton, whose
 * list is empty until then.
 */
package com.privaria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvevan.veyes.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom navigation bar of the main screen: one TabButtonView per tab (cameras, album, messages,
 * mine). A tap selects the tab and tells the listener.
 */
public class TabControlView extends LinearLayout {

    public interface OnClickTabPageListener {
        public void onTabSelected(int position);
    }

    /**
     * The order here sets the positions passed to onTabSelected: 0 through 3.
     */
    private static final int[] TAB_TITLES = {R.string.tab_camera, R.string.album,
            R.string.navigation_message, R.string.tab_mine};

    private List<TabButtonView> tabButtons = new ArrayList<TabButtonView>();
    private OnClickTabPageListener listener;
    /**
     * -1 means nothing is selected, so the first selectTab(0) is not taken for a repeat.
     */
    private int selectedTab = -1;

    public TabControlView(Context context) {
        this(context, null);
    }

    public TabControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnClickTabPageListener(OnClickTabPageListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the buttons and selects the first tab, so the listener shows its page.
     */
    public void setupTabs() {
        removeAllViews();
        tabButtons.clear();
        // Reset so that running setup again still selects tab 0 and notifies the listener.
        selectedTab = -1;
        for (int i = 0; i < TAB_TITLES.length; i++) {
            final int position = i;
            TabButtonView button = new TabButtonView(getContext());
            button.setText(getContext().getString(TAB_TITLES[i]));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(position);
                }
            });
            // Zero width with weight 1 gives every tab the same share of the bar.
            addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            tabButtons.add(button);
        }
        selectTab(0);
    }

    /**
     * Throws for a position outside the list, including any position before setupTabs has run.
     */
    public TabButtonView getTabButton(int position) {
        return tabButtons.get(position);
    }

    /**
     * Shows the buttons again in the selected state they should have.
     */
    public void refresh() {
        for (int i = 0; i < tabButtons.size(); i++) {
            tabButtons.get(i).setSelected(i == selectedTab);
        }
        requestLayout();
        invalidate();
    }

    private void selectTab(int position) {
        // Tapping the tab already shown neither restyles the buttons nor calls the listener.
        if (position == selectedTab) {
            return;
        }
        selectedTab = position;
        // The red dot marks news on a tab that is not shown; opening the tab clears it.
        tabButtons.get(position).findViewById(R.id.tab_imageview_redpoint).setVisibility(View.GONE);
        refresh();
        if (listener != null) {
            listener.onTabSelected(position);
        }
    }
}
