/*
 * A single-choice list fragment whose rows come from a PickerListener. The listener supplies the
 * strings for the current type and is told when the user taps a row other than the last one
 * tapped. The adapter is first built in onActivityCreated, so the listener should be set before
 * then, or the list starts empty. After that, setType rebuilds the adapter straight away; before
 * it, setType only records the type, which the first build then uses.
 */
package com.privaria.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvevan.veyes.R;

public class ListPicker extends ListFragment {

    public interface PickerListener {
        /**
         * Returns the row labels for the given type; the returned array becomes the adapter's
         * backing data.
         */
        public String[] getItems(int type);
        public void onItemSelected(int type, int position);
    }

    private Activity activity;

    private ArrayAdapter<String> adapter;

    private PickerListener listener;

    /**
     * Picks which item set getItems returns; the default is 0.
     */
    public int type = 0;
    /**
     * Holds the last tapped row, or -1 before any tap, and suppresses repeat notifications for
     * that row.
     */
    public int selectedPosition = -1;
    public void setType(int type) {
        this.type = type;
        Log.d("Veyes_ListPicker", "## setType >> " + type + ", "+ activity);
        // The activity is only known after onActivityCreated, so an earlier call leaves the
        // rebuild to that callback.
        if (activity != null) {
            updateAdapter();
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void setSelection(int position) {
        // Overrides ListFragment's scroll-based setSelection to mark the row as checked, which
        // works because the list uses single-choice mode.
        final ListView list = getListView();
        if (list !=null) {
            list.setItemChecked(position, true);
        }
    }

    public int getCheckedPosition() {
        final ListView list = getListView();
        if (list !=null) {
            // Returns -1 (ListView.INVALID_POSITION) when no row is checked.
            return list.getCheckedItemPosition();
        }
        return -1;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();

        updateAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // ListFragment requires a ListView with the id android.R.id.list in the layout, and it is
        // looked up here by that id.
        View view = inflater.inflate(R.layout.simple_list, container, false);
        ListView list = (ListView) view.findViewById(android.R.id.list);
        list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        list.setClipToPadding(false);
        // Single-choice mode is what makes setItemChecked and getCheckedItemPosition meaningful.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        return view;
    }

    public void setListener(PickerListener listener) {
        this.listener = listener;
    }

    private void updateAdapter() {
        // Builds a new adapter on each call, with the activity as context and the listener's
        // current items.
        adapter = new ArrayAdapter<String>(activity,
                R.layout.simple_list_item, loadItems());
        setListAdapter(adapter);
    }

    private String[] loadItems() {
        // With no listener the list is empty rather than failing.
        if (listener != null) {
            return listener.getItems(type);
        } else {
            return new String[0];
        }
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long rowId) {
    	Log.d("Veyes_ListPicker", " POS: " + position + ", " + getListView().getCheckedItemPosition());
        if (listener != null) {
            // For example, tapping row 2 twice notifies the listener once. selectedPosition is
            // updated even when no listener is set.
            if (selectedPosition != position) {
                listener.onItemSelected(type, position);
            }
        }
        this.selectedPosition = position;
    }
}
