/*
 * Callback for month changes; each call gets a newly built array.
 */
package com.privaria.calendarview.listener;

/**
 * Told the month shown, as {year, month 1..12}, when the calendar moves to another month.
 */
public interface OnPagerChangeListener {
    public void onPagerChanged(int[] date);
}
