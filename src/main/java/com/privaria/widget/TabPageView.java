/*
 * Sets itself up as a vertical, centred, clickable and focusable container for the children the
 * layout supplies.
 */
package com.privaria.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * Clickable tile (the login choices of the Mine tab): a vertical, centred container for the icon
 * and label given in the layout, darkened while pressed.
 */
public class TabPageView extends LinearLayout {

    public TabPageView(Context context) {
        this(context, null);
    }

    public TabPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        // Only used when the layout gave no background of its own.
        if (getBackground() == null) {
            StateListDrawable background = new StateListDrawable();
            // A StateListDrawable uses the first state that matches. Pressed must come before the
            // empty set, which matches every state, or the 0x33 black tint would never show.
            background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(0x33000000));
            background.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
            setBackground(background);
        }
    }
}
