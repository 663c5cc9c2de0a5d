/*
 * Keeps all calendar state in plain int arrays and compares dates as monthKey and dayKey integers
 * instead of Calendar objects. The setters only store parsed values. init, lastMonth and nextMonth
 * go through showMonth, which rebuilds the day cells, redraws and notifies the pager listener.
 * onDraw and chooseAt share one grid: seven equal rows, the first for weekday names and the other
 * six for the days array in row-major order, so a cell index maps to the same rectangle in both.
 */
package com.privaria.calendarview.weiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;

import com.privaria.calendarview.bean.CalendarDay;
import com.privaria.calendarview.listener.OnDaySingleChooseListener;
import com.privaria.calendarview.listener.OnPagerChangeListener;
import com.privaria.calendarview.utils.CalendarDefaults;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Month calendar: a row of weekday names (Sunday first) and six weeks of days, the first and last
 * filled with days of the neighbour months. Configured with "yyyy.M" months and "yyyy.M.d" days,
 * then init(). lastMonth/nextMonth page within the month range; a tap on a day inside the date
 * range reports it and, if it belongs to the month shown, selects it. Days listed by
 * setAvailableDay ("yyyy-MM-dd") carry a dot.
 */
public class CalendarView extends View {
    /**
     * ROWS includes the weekday header row, so the days fill ROWS - 1 = 6 weeks.
     */
    private static final int ROWS = 7;
    private static final int COLUMNS = 7;
    private static final int COLOR_ACCENT = Color.rgb(0x2e, 0x9b, 0xe6);

    /**
     * These defaults apply until a setter runs. parse keeps as many numbers as the string holds,
     * so month strings must give two numbers and day strings three.
     */
    private int[] monthStart = {1970, 1};
    private int[] monthEnd = {2049, 12};
    private int[] dateStart = {1970, 1, 1};
    private int[] dateEnd = {2049, 12, 31};
    private int[] initMonth;
    /**
     * Drawn as selected only when it falls in the month shown.
     */
    private int[] selectedDate;
    private int shownYear;
    private int shownMonth;
    private List<String> availableDays;

    private OnDaySingleChooseListener singleChooseListener;
    private OnPagerChangeListener pagerChangeListener;

    /**
     * 42 cells, rebuilt for each month shown.
     */
    private CalendarDay[] days = new CalendarDay[(ROWS - 1) * COLUMNS];
    private String[] weekdayNames = new String[COLUMNS];
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        String[] shortWeekdays = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < COLUMNS; i++) {
            // Calendar.SUNDAY is 1 and getShortWeekdays is indexed by those constants, so entries
            // 1 to 7 give Sunday through Saturday in the default locale.
            weekdayNames[i] = shortWeekdays[Calendar.SUNDAY + i];
        }
        // Builds today's month here so the view can draw before init; the pager listener is not
        // told.
        int[] today = CalendarDefaults.getCurrentDate();
        shownYear = today[0];
        shownMonth = today[1];
        buildDays();
    }

    /** First and last month that paging reaches, "yyyy.M". */
    public CalendarView setStartEndDate(String start, String end) {
        monthStart = parse(start);
        monthEnd = parse(end);
        return this;
    }

    public CalendarView setMonthRange(String start, String end) {
        return setStartEndDate(start, end);
    }

    /** First and last day that can be chosen, "yyyy.M.d"; days outside are greyed out. */
    public CalendarView setDisableStartEndDate(String start, String end) {
        dateStart = parse(start);
        dateEnd = parse(end);
        return this;
    }

    public CalendarView setDateRange(String start, String end) {
        return setDisableStartEndDate(start, end);
    }

    /** Month shown by init(), "yyyy.M". */
    public CalendarView setInitDate(String month) {
        initMonth = parse(month);
        return this;
    }

    public CalendarView setInitMonth(String month) {
        return setInitDate(month);
    }

    /** Day shown as chosen, "yyyy.M.d". */
    public CalendarView setSingleDate(String date) {
        selectedDate = parse(date);
        return this;
    }

    public CalendarView setSelectedDate(String date) {
        return setSingleDate(date);
    }

    /**
     * Applies the settings: shows the initial month (today's if none was set) and tells the
     * pager listener.
     */
    public void init() {
        int[] month = initMonth != null ? initMonth : CalendarDefaults.getCurrentDate();
        // Clamped into the month range. For example, an init month of 2050.3 with the default end
        // 2049.12 shows 2049.12.
        int key = monthKey(month[0], month[1]);
        if (key < monthKey(monthStart[0], monthStart[1])) {
            month = monthStart;
        } else if (key > monthKey(monthEnd[0], monthEnd[1])) {
            month = monthEnd;
        }
        showMonth(month[0], month[1]);
    }

    public void lastMonth() {
        // Wraps across years, so January 2024 goes to December 2023. A month before monthStart is
        // ignored, so the call does nothing at the first month.
        int year = shownMonth == 1 ? shownYear - 1 : shownYear;
        int month = shownMonth == 1 ? 12 : shownMonth - 1;
        if (monthKey(year, month) >= monthKey(monthStart[0], monthStart[1])) {
            showMonth(year, month);
        }
    }

    public void nextMonth() {
        int year = shownMonth == 12 ? shownYear + 1 : shownYear;
        int month = shownMonth == 12 ? 1 : shownMonth + 1;
        if (monthKey(year, month) <= monthKey(monthEnd[0], monthEnd[1])) {
            showMonth(year, month);
        }
    }

    /**
     * Days to mark, as "yyyy-MM-dd"; null marks none. The list is read each time the view is
     * drawn, so later changes to it show on the next redraw.
     */
    public void setAvailableDay(ArrayList<String> days) {
        availableDays = days;
        invalidate();
    }

    public void setOnSingleChooseListener(OnDaySingleChooseListener listener) {
        singleChooseListener = listener;
    }

    public void setOnPagerChangeListener(OnPagerChangeListener listener) {
        pagerChangeListener = listener;
    }

    private void showMonth(int year, int month) {
        shownYear = year;
        shownMonth = month;
        buildDays();
        invalidate();
        if (pagerChangeListener != null) {
            // A new array is built for each call, so a listener may keep it.
            pagerChangeListener.onPagerChanged(new int[] {year, month});
        }
    }

    private void buildDays() {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time of day and other fields, so set gives the very start of
        // the 1st.
        calendar.clear();
        calendar.set(shownYear, shownMonth - 1, 1);
        // Counts the days before the 1st in its week. A month starting on Wednesday (DAY_OF_WEEK
        // 4) gives 4 - 1 = 3, so the grid starts on the previous month's third-to-last day.
        int leading = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        calendar.add(Calendar.DAY_OF_MONTH, -leading);
        for (int i = 0; i < days.length; i++) {
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int type;
            // Neighbour days are typed by monthKey. December 2023 (24288) is below January 2024
            // (24289), so it is TYPE_LAST_MONTH.
            if (month == shownMonth && year == shownYear) {
                type = CalendarDay.TYPE_THIS_MONTH;
            } else if (monthKey(year, month) < monthKey(shownYear, shownMonth)) {
                type = CalendarDay.TYPE_LAST_MONTH;
            } else {
                type = CalendarDay.TYPE_NEXT_MONTH;
            }
            days[i] = new CalendarDay(new int[] {year, month, calendar.get(Calendar.DAY_OF_MONTH)}, type);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private boolean isEnabledDay(int[] date) {
        int key = dayKey(date);
        // An inclusive range on dayKey. This orders dates correctly because month and day each fit
        // in two digits; for example, 2024.3.5 becomes 20240305.
        return key >= dayKey(dateStart) && key <= dayKey(dateEnd);
    }

    private boolean isAvailableDay(int[] date) {
        // Compares zero-padded text, so entries must look exactly like 2024-03-05; 2024-3-5 never
        // matches.
        return availableDays != null
                && availableDays.contains(String.format(Locale.US, "%04d-%02d-%02d", date[0], date[1], date[2]));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Returning true on DOWN is what lets the view receive the matching UP.
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Only a tap counts. An UP at least the touch slop away from the DOWN on either
                // axis, such as a swipe, chooses nothing.
                if (Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop) {
                    chooseAt(event.getX(), event.getY());
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void chooseAt(float x, float y) {
        float cellWidth = (float) getWidth() / COLUMNS;
        float cellHeight = (float) getHeight() / ROWS;
        // Minus one skips the weekday header row; a tap in the header gives -1 and is ignored.
        int row = (int) (y / cellHeight) - 1;
        int column = (int) (x / cellWidth);
        if (row < 0 || row >= ROWS - 1 || column < 0 || column >= COLUMNS) {
            return;
        }
        CalendarDay day = days[row * COLUMNS + column];
        // Days outside the date range are neither selected nor reported.
        if (!isEnabledDay(day.getDate())) {
            return;
        }
        // Neighbour-month days inside the range are reported to the listener but never become
        // selected.
        if (day.getType() == CalendarDay.TYPE_THIS_MONTH) {
            selectedDate = day.getDate();
            invalidate();
        }
        playSoundEffect(SoundEffectConstants.CLICK);
        if (singleChooseListener != null) {
            singleChooseListener.onSingleChoose(this, day);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (ROWS * 36 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float cellWidth = (float) getWidth() / COLUMNS;
        float cellHeight = (float) getHeight() / ROWS;
        // Moves from the cell centre to the text baseline, so digits sit vertically centred on cy.
        float textOffset = -(textPaint.descent() + textPaint.ascent()) / 2;
        int[] today = CalendarDefaults.getCurrentDate();

        textPaint.setColor(Color.GRAY);
        for (int i = 0; i < COLUMNS; i++) {
            canvas.drawText(weekdayNames[i], cellWidth * (i + 0.5f), cellHeight / 2 + textOffset, textPaint);
        }

        for (int i = 0; i < days.length; i++) {
            CalendarDay day = days[i];
            int[] date = day.getDate();
            float cx = cellWidth * (i % COLUMNS + 0.5f);
            // The row (i / COLUMNS) is shifted down one for the header, plus half a row to reach
            // the cell centre.
            float cy = cellHeight * (i / COLUMNS + 1.5f);
            boolean thisMonth = day.getType() == CalendarDay.TYPE_THIS_MONTH;
            boolean selected = thisMonth && selectedDate != null && dayKey(date) == dayKey(selectedDate);

            // Colour order: selected first, then grey for neighbour-month or disabled days, then
            // today's accent, then black.
            if (selected) {
                markPaint.setColor(COLOR_ACCENT);
                canvas.drawCircle(cx, cy, Math.min(cellWidth, cellHeight) * 0.4f, markPaint);
                textPaint.setColor(Color.WHITE);
            } else if (!thisMonth || !isEnabledDay(date)) {
                textPaint.setColor(Color.LTGRAY);
            } else if (dayKey(date) == dayKey(today)) {
                textPaint.setColor(COLOR_ACCENT);
            } else {
                textPaint.setColor(Color.BLACK);
            }
            canvas.drawText(String.valueOf(date[2]), cx, cy + textOffset, textPaint);

            if (isAvailableDay(date)) {
                // The dot is white on the selected circle so it stays visible against the accent
                // fill.
                markPaint.setColor(selected ? Color.WHITE : Color.RED);
                canvas.drawCircle(cx, cy + cellHeight * 0.3f, 2 * density, markPaint);
            }
        }
    }

    private static int[] parse(String text) {
        // Splits on literal dots; a part that is not a number throws NumberFormatException.
        String[] parts = text.split("\\.");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i].trim());
        }
        return values;
    }

    private static int monthKey(int year, int month) {
        // Gives one increasing number per month, so the range checks compare plain ints.
        return year * 12 + month;
    }

    private static int dayKey(int[] date) {
        return date[0] * 10000 + date[1] * 100 + date[2];
    }
}
