/*
 * Draws a light grey ring inside the largest centred square the padding allows, then a rounded
 * blue arc over it for progress out of max. Setters store the value and redraw.
 */
package com.privaria.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress: a grey ring with an arc, starting at the top and running clockwise, for the
 * share of progress in max (the ring screen's countdown).
 */
public class RoundProgressBar extends View {
    private Paint ringPaint;
    private Paint arcPaint;
    private RectF arcRect = new RectF();
    private int max = 100;
    private int progress = 0;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float strokeWidth = 4 * getResources().getDisplayMetrics().density;
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setColor(Color.LTGRAY);
        // Copies the ring's stroke style and width, so ring and arc line up.
        arcPaint = new Paint(ringPaint);
        arcPaint.setColor(Color.rgb(0x2e, 0x9b, 0xe6));
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamped to 0..max using the current max. With max 100, 150 is stored as 100 and -5 as 0.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rect is inset by half the stroke so the whole stroke stays inside the square.
        float half = ringPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        arcRect.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawOval(arcRect, ringPaint);
        if (max > 0) {
            // Starts at -90 degrees, the top. 25 of 100 sweeps 90 degrees clockwise. The max > 0
            // check keeps the division safe.
            canvas.drawArc(arcRect, -90, 360f * progress / max, false, arcPaint);
        }
    }
}
