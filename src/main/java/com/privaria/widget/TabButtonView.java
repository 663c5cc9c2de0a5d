/*
 * Builds a tab button in code: a centred 14 sp label filling the frame, plus an 8 dp red oval in
 * the top-right corner that starts hidden. The label turns the selected colour or the normal
 * colour whenever the selected state changes.
 */
package com.privaria.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvevan.veyes.R;

/**
 * One button of the bottom navigation bar: a label and a red dot (R.id.tab_imageview_redpoint,
 * hidden until the owner shows it) in the top right corner.
 */
public class TabButtonView extends FrameLayout {
    private TextView labelView;
    private View redPointView;

    public TabButtonView(Context context) {
        this(context, null);
    }

    public TabButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;

        labelView = new TextView(context);
        labelView.setGravity(Gravity.CENTER);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(labelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        redPointView = new View(context);
        // The id lets owners find the dot with findViewById, as TabControlView does.
        redPointView.setId(R.id.tab_imageview_redpoint);
        redPointView.setBackground(dot);
        redPointView.setVisibility(View.GONE);
        int size = (int) (8 * density);
        // The dot sits 6 dp from the top and 12 dp from the right.
        LayoutParams dotParams = new LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
        dotParams.topMargin = (int) (6 * density);
        dotParams.rightMargin = (int) (12 * density);
        addView(redPointView, dotParams);

        setClickable(true);
        // Applies the normal label colour from the start.
        setSelected(false);
    }

    public void setText(CharSequence text) {
        labelView.setText(text);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Skips the colouring until labelView has been assigned.
        if (labelView == null) {
            return;
        }
        labelView.setTextColor(getResources().getColor(
                selected ? R.color.item_tag_font_color : R.color.tab_text_normal));
    }
}
