/*
 * A horizontal bar of three selectable display-mode items inflated from a layout. Clicking an item
 * highlights it, hides the bar and reports a mode number to the listener; a touch delivered
 * through onTouch also hides it. Hiding makes the bar invisible and shows the view set with
 * setOtherParentView, so the two take turns on screen. The highlighted item index and the mode
 * number sent to the listener are kept apart.
 */
package com.privaria.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelvevan.veyes.R;
import com.privaria.gallery.GalleryUtil;

public class DisplayModeSwitcher extends LinearLayout implements View.OnClickListener,
        View.OnTouchListener {

    /**
     * Receives 1, 2 or 3 for the first, second or third item, one more than the item index passed
     * to setCurrentMode.
     */
    public interface DisplayModeListener {
        public void onModeSelected(int displayMode);
    }

    private DisplayModeListener listener;
    private Context context;
    private View otherParentView = null;
    private float touchDownX = 0;
    private float touchDownY = 0;
    private int modeBarHeight;
    private int itemWidth;
    private View contentView;
    /**
     * Filled in init in the order panorama, crystal ball, asteroid; this index is what
     * setCurrentMode takes.
     */
    private HorizontalImageText[] modeItems = new HorizontalImageText[3];
    /** mode switcher show status */
    private boolean shown;
    private int currentMode;

    public DisplayModeSwitcher(Context context) {
        super(context);
        init(context);
    }

    public DisplayModeSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DisplayModeSwitcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The context must be an Activity, since the screen width is read through its window manager;
     * any other context fails the cast.
     */
    private void init(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.displsy_mode_switcher, this);

        int screenWidth = ((Activity) this.context).getWindowManager().getDefaultDisplay()
                .getWidth();
        modeBarHeight = GalleryUtil.dpToPx(this.context, 50);
        // A quarter of the screen width plus 20 is passed through dpToPx; for a 1080 pixel wide
        // screen that is dpToPx(290).
        itemWidth = GalleryUtil.dpToPx(this.context, (screenWidth / 4 + 20));
        Log.d("Vpai_DisplayModeControl", "screenWidth=" + screenWidth + ",mItemWidth=" + itemWidth);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);

        contentView = this.findViewById(R.id.mode_switcher_content);

        modeItems[0] = (HorizontalImageText) this.findViewById(R.id.panorama_mode);
        modeItems[0].setOnClickListener(this);
        modeItems[1] = (HorizontalImageText) this.findViewById(R.id.displaymode_crystalball);
        modeItems[1].setOnClickListener(this);
        modeItems[2] = (HorizontalImageText) this.findViewById(R.id.displaymode_asteroid);
        modeItems[2].setOnClickListener(this);

        // -1 marks that no item has been highlighted yet; nothing is selected until setCurrentMode
        // is called.
        currentMode = -1;
    }

    @Override
    public void onClick(View v) {
        // Each branch highlights before hiding and notifying, so the listener already sees the new
        // item selected.
        switch (v.getId()) {
            case R.id.panorama_mode:
                Log.d("Vpai_DisplayModeControl", "onClick() panorama_mode");
                this.setCurrentMode(0);
                hideIfShowing();
                if (listener != null) {
                    listener.onModeSelected(1);
                }
                break;
            case R.id.displaymode_crystalball:
                Log.d("Vpai_DisplayModeControl", "onClick() fisheye mode");
                this.setCurrentMode(1);
                hideIfShowing();
                if (listener != null) {
                    listener.onModeSelected(2);
                }
                break;
            case R.id.displaymode_asteroid:
                Log.d("Vpai_DisplayModeControl", "onClick() asteroid  mode");
                this.setCurrentMode(2);
                hideIfShowing();
                if (listener != null) {
                    listener.onModeSelected(3);
                }
                break;
            default:
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch on the view it is attached to and closes the bar, such as a tap
        // outside the switcher.
        hideIfShowing();
        return true;
    }

    public void setOnDisplayModeSwitchListener(DisplayModeListener listener) {
        this.listener = listener;
    }

    /**
     * mode must be 0, 1 or 2 because it indexes modeItems directly; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setCurrentMode(int mode) {
        currentMode = mode;
        updateSelection(currentMode);
    }

    private void updateSelection(int selectItemIndex) {
        // All items are cleared first so exactly one ends up highlighted.
        for (HorizontalImageText horizontalImageText : modeItems) {
            horizontalImageText.setSelect(false);
        }
        modeItems[selectItemIndex].setSelect(true);
    }

    public void setOtherParentView(View otherParentView) {
        this.otherParentView = otherParentView;
    }

    public void hideIfShowing() {
        // Either the flag or plain visibility triggers hiding, so a bar made visible through
        // setVisibility alone is still closed.
        if (this.isSwitcherShown() || this.getVisibility() == View.VISIBLE) {
            hide();
        }

    }

    /**
     * Whether mode switcher is marked as shown.
     * 
     * @return True if the switcher is marked as shown; it is cleared by {@link #hideIfShowing()}.
     */
    public boolean isSwitcherShown() {
        return this.shown;
    }

    private void hide() {
        // INVISIBLE rather than GONE keeps the space the bar takes in its parent's layout.
        this.setVisibility(View.INVISIBLE);
        this.shown = false;
        if (otherParentView != null) {
            otherParentView.setVisibility(View.VISIBLE);
        }
    }
}
