package com.privaria.voice;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevan.veyes.R;

/**
 * Class for showing recording, slide up to cancel and too short hint dialogs.
 */
public class RecordingDialog {
    ////////////////////////////////////////////////////////////////////////////
    // class field members
    ////////////////////////////////////////////////////////////////////////////
    private final static String TAG = "b";

    /**
     * Activity or application context; it is used to build the dialog and to resolve level
     * drawables by name.
     */
    private Context context;
    private Dialog dialog;

    private ImageView iconView;
    private ImageView voiceLevelView;
    private TextView textView;

    public RecordingDialog(Context context) {
        this.context = context;
    }

    public void show() {
        // A new dialog is built on every call, so calling show() twice without dismiss() leaves
        // the first one on screen and unreachable.
        this.dialog = new Dialog(this.context, R.style.Theme_AudioDialog);
        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_voice_show, null);
        this.dialog.setContentView(view);

        // Views are looked up again each time show() runs; the hint and level methods use
        // whichever set the last show() produced.
        this.iconView = (ImageView) this.dialog.findViewById(R.id.dialog_icon);
        this.voiceLevelView = (ImageView) this.dialog.findViewById(R.id.dialog_voice);
        this.textView = (TextView) this.dialog.findViewById(R.id.recorder_dialogtext);

        Window dialogWindow = this.dialog.getWindow();
        LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);// 居中
        // Raising y by 200 pixels from the centred position moves the dialog above the middle of
        // the screen.
        lp.y = -200;
        this.dialog.show();
    }

    /**
     * Show the recording state with the voice level indicator.
     */
    public void showRecordHint() {
        // Every hint method does nothing unless the dialog exists and is showing, so calls made
        // before show() or after dismiss() are dropped.
        if ((this.dialog != null) && this.dialog.isShowing()) {
            this.iconView.setVisibility(View.VISIBLE);
            this.voiceLevelView.setVisibility(View.VISIBLE);
            this.textView.setVisibility(View.VISIBLE);
            this.iconView.setImageResource(R.drawable.audiorec_recorder);
            this.textView.setText(R.string.str_audiorecbtn_shouzhishanghua);
        }
    }

    /**
     * Show message to prompt user want to cancel recording.
     */
    public void showCancelHint() {
        if ((this.dialog != null) && this.dialog.isShowing()) {
            this.iconView.setVisibility(View.VISIBLE);
            // The level image is hidden for the cancel and too-short hints and made visible again
            // only by showRecordHint().
            this.voiceLevelView.setVisibility(View.GONE);
            this.textView.setVisibility(View.VISIBLE);
            this.iconView.setImageResource(R.drawable.audiorec_cancel);
            this.textView.setText(R.string.str_audiorecbtn_want_cancel);
        }
    }

    /**
     * Show message to notify user that the recording time is too short.
     */
    public void showTooShortHint() {
        if ((this.dialog != null) && this.dialog.isShowing()) {
            this.iconView.setVisibility(View.VISIBLE);
            this.voiceLevelView.setVisibility(View.GONE);
            this.textView.setVisibility(View.VISIBLE);
            this.iconView.setImageResource(R.drawable.audiorec_voice_too_short);
            this.textView.setText(R.string.str_audiorecbtn_tooshort);
        }
    }

    /**
     * Dismiss current dialog if currently showing.
     */
    public void dismiss() {
        if ((this.dialog != null) && this.dialog.isShowing()) {
            this.dialog.dismiss();
            // Clearing the field makes the later isShowing() guards fail, so hints and level
            // updates after dismissal do nothing.
            this.dialog = null;
        }
    }

    /**
     * Set the voice level image shown in the dialog.
     * 
     * @param level Voice level used as the index of the level drawable.
     */
    public void setVoiceLevel(int level) {
        if ((this.dialog != null) && this.dialog.isShowing()) {
            // Level 3 gives the drawable name "audiorec_v3"; the value must match an existing
            // drawable name.
            String index = "audiorec_v" + level;
            // getIdentifier returns 0 when no drawable has that name.
            int resId = this.context.getResources().getIdentifier(index,
                "drawable", this.context.getPackageName());
            this.voiceLevelView.setImageResource(resId);
        }
    }

}
