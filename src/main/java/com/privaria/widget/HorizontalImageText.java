/*
 * Icon-and-label item that switches between a normal and a selected look. Its icon, selected icon
 * and label come from XML attributes or from setContent and are applied once the layout is
 * inflated; setSelect then swaps the icon and the text colour. A missing resource is held as -1,
 * which skips setting the icon or hides the label.
 */
package com.privaria.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevan.veyes.R;

@SuppressLint("Recycle")
public class HorizontalImageText extends RelativeLayout {
    private ImageView iconView;
    private TextView textView;

    private int iconRes = -1;
    private int selectedIconRes = -1;
    private int textRes = -1;
    private boolean selected = false;

    /**
     * The icon changes only when a normal icon was given; the label colour changes in either case.
     */
    public void setSelect(boolean isSelect) {
        selected = isSelect;
        if (isSelect) {
            if (iconRes != -1) {
                iconView.setImageResource(selectedIconRes);
            }
            textView.setTextColor(getContext().getResources().getColor(R.color.item_tag_font_color));
        } else {
            if (iconRes != -1) {
                iconView.setImageResource(iconRes);
            }
            textView.setTextColor(getContext().getResources().getColor(R.color.tab_text_normal));
        }
    }

    /**
     * Reports the flag set through setSelect, not the View's own selected state.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    public HorizontalImageText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // 获得这个控件对应的属性。
        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.HorizontalImageTextStyle);
        // Attributes are read by position in the HorizontalImageTextStyle array: icon, selected
        // icon, then text; -1 stands for an attribute that was not set.
        iconRes = a.getResourceId(0, -1);
        selectedIconRes = a.getResourceId(1, -1);
        textRes = a.getResourceId(2, -1);
        // Must follow the attribute reads, since initView applies iconRes and textRes.
        initView();
    }

    public HorizontalImageText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.HorizontalImageTextStyle);

        iconRes = a.getResourceId(0, -1);
        selectedIconRes = a.getResourceId(1, -1);
        textRes = a.getResourceId(2, -1);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.horizontal_image_text_view, this);
        iconView = (ImageView) findViewById(R.id.imagetext_imageview);
        if (iconRes != -1) {
            iconView.setImageResource(iconRes);
        }
        textView = (TextView) findViewById(R.id.imagetext_text);
        if (textRes != -1) {
            textView.setText(textRes);
        } else {
            // Without a text resource the label is removed from layout so the icon stands alone.
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * All three resources are applied without a -1 check and the label's visibility is left as it
     * is; the current selection decides which icon and colour show.
     */
    public void setContent(int iconRes, int selectedIconRes, int textRes) {
        this.iconRes = iconRes;
        this.selectedIconRes = selectedIconRes;
        this.textRes = textRes;
        textView.setText(this.textRes);
        if (selected) {
            iconView.setImageResource(this.selectedIconRes);
            textView.setTextColor(getContext().getResources().getColor(R.color.item_tag_font_color));
        } else {
            iconView.setImageResource(this.iconRes);
            textView.setTextColor((getContext().getResources().getColor(R.color.tab_text_normal)));
        }
    }
}
