/*
 * Builds the zone list in onActivityCreated, shows each zone with its long name and current GMT
 * offset, and hands the tapped zone to the listener. The same zones list backs both the adapter
 * and onListItemClick, so a row position always maps to the zone drawn in that row. Offsets are
 * read at the current time, so they include daylight saving where it is in effect.
 */
package com.privaria.fragment;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * List of the world's time zones (region/city ids), ordered by their current offset from GMT;
 * a tap reports the zone to the listener.
 */
public class TimeZonePicker extends ListFragment {

    public interface TimeZoneListener {
        public void onTimeZoneSelected(TimeZone tz);
    }

    private TimeZoneListener listener;
    private List<TimeZone> zones;

    public void setListener(TimeZoneListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        zones = loadZones();
        // now is fixed when the list is built, so the labels don't change while the list stays
        // open.
        final long now = System.currentTimeMillis();
        setListAdapter(new ArrayAdapter<TimeZone>(getActivity(),
                android.R.layout.simple_list_item_2, android.R.id.text1, zones) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView fills text1 with the zone's toString; both lines are overwritten
                // right after.
                View view = super.getView(position, convertView, parent);
                TimeZone zone = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(
                        zone.getDisplayName(zone.inDaylightTime(new Date(now)), TimeZone.LONG));
                ((TextView) view.findViewById(android.R.id.text2)).setText(
                        formatOffset(zone.getOffset(now)) + "  " + zone.getID());
                return view;
            }
        });
        // Single-choice mode lets the list mark the tapped row.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long rowId) {
        if (listener != null) {
            // Without a listener, a tap only marks the row.
            listener.onTimeZoneSelected(zones.get(position));
        }
    }

    private static List<TimeZone> loadZones() {
        final long now = System.currentTimeMillis();
        List<TimeZone> result = new ArrayList<TimeZone>();
        for (String id : TimeZone.getAvailableIDs()) {
            // Region/city ids only; Etc/..., SystemV/... and bare abbreviations repeat them.
            if (!id.contains("/") || id.startsWith("Etc/") || id.startsWith("SystemV/")) {
                continue;
            }
            result.add(TimeZone.getTimeZone(id));
        }
        Collections.sort(result, new Comparator<TimeZone>() {
            @Override
            public int compare(TimeZone lhs, TimeZone rhs) {
                // getOffset(now) includes daylight saving, so a zone's place in the list can
                // differ between seasons.
                int lhsOffset = lhs.getOffset(now);
                int rhsOffset = rhs.getOffset(now);
                if (lhsOffset != rhsOffset) {
                    return lhsOffset < rhsOffset ? -1 : 1;
                }
                // Zones with equal offsets are ordered by id, which keeps the order stable.
                return lhs.getID().compareTo(rhs.getID());
            }
        });
        return result;
    }

    private static String formatOffset(int offset) {
        char sign = offset < 0 ? '-' : '+';
        // Works from the absolute value, so negative offsets format the same way: -12600000 ms is
        // 210 minutes, giving "GMT-03:30".
        int minutes = Math.abs(offset) / 60000;
        // Locale.US keeps the digits ASCII whatever the device language.
        return String.format(Locale.US, "GMT%c%02d:%02d", sign, minutes / 60, minutes % 60);
    }
}
