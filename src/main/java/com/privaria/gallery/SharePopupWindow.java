/*
 * Shows a full-width share panel that slides up and offers five share targets. All the buttons
 * report to the single click listener the caller passes in, so that listener must tell the targets
 * apart by view id. Touches released above the panel's share_view dismiss the popup.
 */
package com.privaria.gallery;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.pelvevan.veyes.R;

public class SharePopupWindow extends PopupWindow {

	private View contentView;
	
	private View facebookButton;
	private View youtubeButton;
	private View vpaicloudButton;
	private View othersButton;
	private View weixinButton;
	
    public SharePopupWindow(final Activity context, View.OnClickListener clickListener) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.share_window, null);
        
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the popup takes input focus while it is shown.
        setFocusable(true);
        setAnimationStyle(R.style.PopupAnimation_up);
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.control_bg)));

        // dismiss when touched above the share panel
        contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The top of share_view in contentView coordinates marks the panel's edge; an
				// ACTION_UP with y above it, for example y = 100 against a top of 400, dismisses
				// the popup.
				int height = contentView.findViewById(R.id.share_view).getTop();
				int y=(int) event.getY();
				if(event.getAction()==MotionEvent.ACTION_UP){
                	if(y<height){
                		dismiss();
                	}
                }				
				// Every touch on the content view is consumed, including those inside the panel
				// that don't dismiss it.
				return true;
			}
		});
        
        // Each button is wired to the caller's listener, so a missing id in share_window would
        // throw a NullPointerException during construction.
        facebookButton = contentView.findViewById(R.id.share_to_facebook);
        facebookButton.setOnClickListener(clickListener);
        
        youtubeButton = contentView.findViewById(R.id.share_to_youtube);
        youtubeButton.setOnClickListener(clickListener);
        
        vpaicloudButton = contentView.findViewById(R.id.share_to_vpaicloud);
        vpaicloudButton.setOnClickListener(clickListener);
        
        othersButton = contentView.findViewById(R.id.share_to_others);
        othersButton.setOnClickListener(clickListener);
        
        weixinButton = contentView.findViewById(R.id.share_to_weixin);
        weixinButton.setOnClickListener(clickListener);
    }

}
