/*
 * Counts ACTION_DOWN events on a view and calls the callback when two presses land less than a
 * second apart. The press count and the first press time persist across touches, so one detector
 * instance tracks one tap sequence.
 */
package com.privaria.utils;

import android.view.MotionEvent;
import android.view.View;

public class DoubleTapDetector implements View.OnTouchListener {
    private int clickCount = 0;
    private long firstClickTime = 0;
    private long secondClickTime = 0;
    private final int doubleClickInterval = 1000;
    private DoubleTapCallback listener = null;
    public DoubleTapDetector(DoubleTapCallback listener) {
        this.listener = listener;
    }

    public interface DoubleTapCallback {
        void onDoubleClick();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (MotionEvent.ACTION_DOWN == motionEvent.getAction()){
            ++clickCount;
            if (1 == clickCount){
                firstClickTime = System.currentTimeMillis();
            } else if (2 == clickCount){
                secondClickTime = System.currentTimeMillis();
                // Example: presses at 5000 and 5600 ms give 600 < 1000, so the callback fires and
                // counting restarts; presses at 5000 and 6200 ms go to the else branch, which
                // keeps 6200 as the new first press.
                if ((secondClickTime - firstClickTime) < doubleClickInterval){ // double click
                    if (null != listener) {
                        listener.onDoubleClick();
                    }
                    clickCount = 0;
                    firstClickTime = 0;
                } else {
                    firstClickTime = secondClickTime;
                    clickCount = 1;
                }
                secondClickTime = 0;
            }
        }

        // Returning true consumes every touch event, so the view's own touch handling does not
        // receive them while this listener is attached.
        return true;
    }
}
