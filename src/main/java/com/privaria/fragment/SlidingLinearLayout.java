/*
 * A LinearLayout whose horizontal offset is set as a fraction of its own width. Before the first
 * layout the width is zero, so the fraction is stored and applied from a one-time pre-draw
 * listener once the view has been measured.
 */
package com.privaria.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class SlidingLinearLayout extends LinearLayout {

    /**
     * 0 means no offset, 1 shifts the view right by its full width, and -1 shifts it left by its
     * full width.
     */
    private float xFraction = 0;

    public SlidingLinearLayout(Context context) {
        super(context);
    }

    public SlidingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setXFraction(float xFraction) {
        this.xFraction = xFraction;

        // Before layout, width times any fraction would give 0, so applying the offset is
        // deferred.
        if (getWidth() == 0) {
            // Only one listener is registered, however many calls arrive before layout; it applies
            // whichever fraction was stored last.
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // Removes itself so it runs once, then re-enters setXFraction, which now
                        // sees a real width.
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        setXFraction(SlidingLinearLayout.this.xFraction);
                        return true;
                    }

                };

                // first time load
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
        } else {
            // For example, a width of 400 and a fraction of 0.25 give a translation of 100 px.
            float translationX = getWidth() * xFraction;
            setTranslationX(translationX);
        }
    }

    public float getXFraction() {
        return this.xFraction;
    }

    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;
}
