/*
 * Draws a 24-hour scale that scrolls under a fixed centre marker, with recorded minutes shown as a
 * coloured band along the bottom. The float centerMinute is the one piece of shared state:
 * setTimeText sets it from outside, touch drags change it through moveBy, and onDraw places every
 * minute at an x position around it through xOf. While a finger is down, dragging blocks outside
 * time updates so they can't pull the scale away from the finger. On release, reportTime splits
 * the chosen moment into hour, slot and fraction for the handler.
 */
package com.privaria.camera.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Time line of one day under the video. The time under the red centre line is written above it;
 * recorded minutes (setUnit) are drawn as a band. Dragging moves the day under the line: a touch
 * calls the handler's onReset, and the release reports the chosen time through onZoomChanged as
 * (hour, six-minute slot of the hour 0..9, position inside the slot 0..1).
 */
public class Ruler extends View {
    /**
     * Bound for drawing and dragging; the scale covers minutes 0..1439 only.
     */
    private static final int MINUTES_PER_DAY = 1440;

    /**
     * setUnit replaces this map rather than changing it, so later changes to the caller's map
     * don't show. Only a value of exactly 1 draws a band.
     */
    private Map<Integer, Integer> units = new HashMap<Integer, Integer>();
    private CameraEventListener rulerHandler;
    private String timeText = "";
    /**
     * Minute of the day under the centre line, with fractions.
     */
    private float centerMinute = 0;
    private boolean dragging = false;
    private float lastX;
    /**
     * Scale of the day: 2 dp per minute. One hour therefore spans 120 dp, and a 360 dp wide view
     * shows about three hours.
     */
    private float pixelsPerMinute;

    private Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint recordPaint = new Paint();
    private Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Ruler(Context context) {
        this(context, null);
    }

    public Ruler(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        pixelsPerMinute = 2 * density;
        tickPaint.setColor(Color.GRAY);
        tickPaint.setStrokeWidth(density);
        labelPaint.setColor(Color.DKGRAY);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(10 * scaledDensity);
        recordPaint.setColor(Color.rgb(0x2e, 0x9b, 0xe6));
        centerPaint.setColor(Color.RED);
        centerPaint.setStrokeWidth(2 * density);
        timePaint.setColor(Color.RED);
        timePaint.setTextAlign(Paint.Align.CENTER);
        timePaint.setTextSize(12 * scaledDensity);
    }

    public void setRulerHandler(CameraEventListener rulerHandler) {
        this.rulerHandler = rulerHandler;
    }

    /**
     * Shows the time ("HH:mm") and moves the day so that it is under the centre line; ignored
     * while the user drags.
     */
    public void setTimeText(String text) {
        // An update that arrives mid-drag is dropped, not queued, so both the text and the
        // position stay as the finger set them. The first update after release applies normally.
        if (dragging) {
            return;
        }
        timeText = text;
        String[] parts = text.split(":");
        try {
            // For "13:05" this gives 785. On malformed text the old centerMinute stays, while
            // timeText already shows the new text.
            centerMinute = Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        invalidate();
    }

    /**
     * Minute of the day (0..1439) to 1 when something was recorded in it.
     */
    public void setUnit(Map<Integer, Integer> unit) {
        units = new HashMap<Integer, Integer>(unit);
        invalidate();
    }

    public void clear() {
        units.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN must return true so that the following MOVE and UP events are
                // delivered to this view.
                dragging = true;
                lastX = event.getX();
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the horizontal drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (rulerHandler != null) {
                    // The handler hears of the drag before any change of position.
                    rulerHandler.onReset();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // lastX is updated after each move, so dx is always the step since the previous
                // event, not since the touch began.
                moveBy(event.getX() - lastX);
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                // The last step between the final MOVE and the UP is applied before the time is
                // reported.
                moveBy(event.getX() - lastX);
                dragging = false;
                reportTime();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag keeps the moved position and text but reports nothing; the next
                // setTimeText moves the scale again.
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveBy(float dx) {
        // Dragging right (dx > 0) moves to earlier minutes, because the day slides with the
        // finger. For example, 40 px to the right at density 2 (4 px per minute) subtracts 10
        // minutes.
        centerMinute -= dx / pixelsPerMinute;
        // The clamp stops one second short of 1440, so the shown time reads at most 23:59 and the
        // hour in reportTime stays at most 23.
        float last = MINUTES_PER_DAY - 1f / 60;
        centerMinute = Math.max(0, Math.min(centerMinute, last));
        int minute = (int) centerMinute;
        timeText = String.format("%02d:%02d", minute / 60, minute % 60);
        invalidate();
    }

    private void reportTime() {
        if (rulerHandler == null) {
            return;
        }
        // Worked through: centerMinute 754.5 gives 45270 s, which is hour 12 and secondOfHour
        // 2070. That makes slot 5 (minutes 30..36) and progress (2070 - 1800) / 360 = 0.75.
        int seconds = (int) (centerMinute * 60);
        int hour = seconds / 3600;
        int secondOfHour = seconds % 3600;
        int slot = secondOfHour / 360;
        float progress = (secondOfHour - slot * 360) / 360f;
        rulerHandler.onZoomChanged(hour, slot, progress);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Height is 64 dp unless the layout asks for an exact size or a smaller limit; width takes
        // whatever the parent offers.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (64 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float center = width / 2;
        // A top strip of 1.5 text heights holds the current time label. The scale starts below it,
        // and the record band fills the lower 45 % of the rest.
        float timeHeight = timePaint.getTextSize() * 1.5f;
        float scaleTop = timeHeight;
        float bandTop = scaleTop + (height - scaleTop) * 0.55f;

        // Only the minutes visible on either side of the centre, plus one minute of margin, are
        // walked, and the range is clipped to the day.
        int firstMinute = Math.max(0, (int) (centerMinute - center / pixelsPerMinute) - 1);
        int lastMinute = Math.min(MINUTES_PER_DAY, (int) (centerMinute + center / pixelsPerMinute) + 1);

        // Recorded minutes, joined into runs.
        int runStart = -1;
        for (int m = firstMinute; m <= lastMinute; m++) {
            Integer value = units.get(m);
            // The m < lastMinute test makes the final pass always count as unrecorded, so a run
            // still open at the right edge is closed and drawn up to lastMinute.
            boolean recorded = m < lastMinute && value != null && value == 1;
            if (recorded && runStart < 0) {
                runStart = m;
            } else if (!recorded && runStart >= 0) {
                canvas.drawRect(xOf(runStart, center), bandTop, xOf(m, center), height, recordPaint);
                runStart = -1;
            }
        }

        // A short tick every six minutes, a long one with its label every hour.
        for (int m = firstMinute - firstMinute % 6; m <= lastMinute; m += 6) {
            float x = xOf(m, center);
            if (m % 60 == 0) {
                canvas.drawLine(x, scaleTop, x, scaleTop + (bandTop - scaleTop) * 0.5f, tickPaint);
                // Hour labels sit just above the band; their descent is taken off so the text
                // doesn't dip into it.
                canvas.drawText(String.format("%02d:00", m / 60), x,
                        bandTop - labelPaint.descent(), labelPaint);
            } else {
                canvas.drawLine(x, scaleTop, x, scaleTop + (bandTop - scaleTop) * 0.25f, tickPaint);
            }
        }
        canvas.drawLine(0, scaleTop, width, scaleTop, tickPaint);

        canvas.drawLine(center, scaleTop, center, height, centerPaint);
        // Drawn last, so the time text sits on top of the scale and the centre line.
        canvas.drawText(timeText, center, timeHeight - timePaint.descent(), timePaint);
    }

    private float xOf(float minute, float center) {
        return center + (minute - centerMinute) * pixelsPerMinute;
    }
}
