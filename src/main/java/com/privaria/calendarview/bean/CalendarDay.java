/*
 * Holds one calendar cell as a date array and a type. The array is stored as given, not copied, so
 * changing the array returned by getDate changes the cell.
 */
package com.privaria.calendarview.bean;

/**
 * One day cell of the calendar: the date as {year, month 1..12, day} and its type, TYPE_LAST_MONTH,
 * TYPE_THIS_MONTH or TYPE_NEXT_MONTH (days of the neighbour months fill the first and last week).
 */
public class CalendarDay {
    public static final int TYPE_LAST_MONTH = 0;
    public static final int TYPE_THIS_MONTH = 1;
    public static final int TYPE_NEXT_MONTH = 2;

    private int[] date;
    private int type;

    public CalendarDay(int[] date, int type) {
        this.date = date;
        this.type = type;
    }

    public int[] getDate() {
        return date;
    }

    public int getType() {
        return type;
    }
}
