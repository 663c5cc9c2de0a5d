/*
 * Grid view that measures itself to the full height of all its rows rather than a limited
 * viewport, such as when placed inside a scrolling parent.
 */
package com.privaria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class DragSelectGridView extends GridView {
    
    public DragSelectGridView(Context context) {
        super(context);
    }

    public DragSelectGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSelectGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {   
        // MAX_VALUE >> 2 is the largest size that fits a MeasureSpec's size bits; with AT_MOST the
        // grid takes as much height as its rows need.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);   
    }
}
