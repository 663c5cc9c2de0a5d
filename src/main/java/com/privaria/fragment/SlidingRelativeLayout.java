/*
 * A RelativeLayout that can be offset horizontally by a fraction of its width. When the width is
 * still zero because layout has not happened, the fraction is kept and applied by a pre-draw
 * listener that runs once.
 */
package com.privaria.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class SlidingRelativeLayout extends RelativeLayout {

    /**
     * The offset as a multiple of the view's width: 0 for no offset, ±1 for a full width to either
     * side.
     */
    private float xFraction = 0;

    public SlidingRelativeLayout(Context context) {
        super(context);
    }

    public SlidingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setXFraction(float xFraction) {
        this.xFraction = xFraction;

        // A zero width means the view has not been laid out yet, so any translation computed now
        // would be 0.
        if (getWidth() == 0) {
            // Guards against registering a second listener; the latest stored fraction wins when
            // the listener fires.
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // Unregisters first so the listener fires once, then reapplies the stored
                        // fraction using the measured width.
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        setXFraction(SlidingRelativeLayout.this.xFraction);
                        return true;
                    }

                };

                // first time load
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
        } else {
            // For example, a width of 300 and a fraction of -1 move the view 300 px to the left.
            float translationX = getWidth() * xFraction;
            setTranslationX(translationX);
        }
    }

    public float getXFraction() {
        return this.xFraction;
    }

    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;
}
