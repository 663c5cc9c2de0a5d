/*
 * Receives the calendar view and the day whenever a day is chosen.
 */
package com.privaria.calendarview.listener;

import android.view.View;

import com.privaria.calendarview.bean.CalendarDay;

public interface OnDaySingleChooseListener {
    public void onSingleChoose(View view, CalendarDay day);
}
