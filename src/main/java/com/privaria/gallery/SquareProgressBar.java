/*
 * Holds one clamped percent and redraws on each change. onDraw first covers the whole view with a
 * translucent dark layer. It then walks the four sides in order, drawing full sides until the
 * wanted length runs out, and draws a partial piece of the side where it ends.
 */
package com.privaria.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Download progress over a gallery thumbnail: the thumbnail is dimmed and a line runs clockwise
 * round its edge from the top left corner, covering progress percent (0..100) of the border.
 */
public class SquareProgressBar extends View {
    private Paint dimPaint;
    private Paint linePaint;
    private Path path = new Path();
    private int progress = 0;

    public SquareProgressBar(Context context) {
        this(context, null);
    }

    public SquareProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint = new Paint();
        // Black with partial alpha, so the thumbnail below stays visible but darker.
        dimPaint.setColor(0x66000000);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        linePaint.setColor(Color.rgb(0x2e, 0x9b, 0xe6));
    }

    public void setProgress(int progress) {
        // Values outside 0..100 are clamped, so the line never runs past the full border.
        this.progress = Math.max(0, Math.min(progress, 100));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        canvas.drawRect(0, 0, w, h, dimPaint);

        // The stroke is centred on the path, so insetting by half its width keeps the whole line
        // inside the view.
        float inset = linePaint.getStrokeWidth() / 2;
        float left = inset, top = inset, right = w - inset, bottom = h - inset;
        // The last corner repeats the first, so the fourth side closes the square.
        float[][] corners = {{left, top}, {right, top}, {right, bottom}, {left, bottom}, {left, top}};
        float perimeter = 2 * ((right - left) + (bottom - top));
        // Example: a 100 x 60 path rectangle has perimeter 320. At 50 %, 160 is drawn: the top
        // side (100) plus the full right side (60), ending at the bottom right corner.
        float remaining = perimeter * progress / 100f;

        path.reset();
        path.moveTo(left, top);
        for (int i = 1; i < corners.length && remaining > 0; i++) {
            float dx = corners[i][0] - corners[i - 1][0];
            float dy = corners[i][1] - corners[i - 1][1];
            float length = Math.abs(dx) + Math.abs(dy);
            // Zero-length sides occur when the view is no wider or taller than the stroke. They
            // are skipped, which also keeps remaining / length from dividing by zero.
            if (length <= 0) {
                continue;
            }
            float part = Math.min(1f, remaining / length);
            path.lineTo(corners[i - 1][0] + dx * part, corners[i - 1][1] + dy * part);
            remaining -= length;
        }
        // At 0 % the path holds only its starting point, so nothing is stroked.
        canvas.drawPath(path, linePaint);
    }
}
