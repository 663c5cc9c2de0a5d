/*
 * Works as a touch-driven state machine. prepare sets recording and starts VoiceRecorder2;
 * ACTION_MOVE switches between STATE_RECORDING and STATE_WANT_TO_CANCEL; ACTION_UP or
 * ACTION_CANCEL calls finish once, which clears recording so later events are ignored. The clip
 * length is measured from the recorder's start callback, not from prepare. levelUpdater polls the
 * level every 100 ms on the view's message queue while recording is true. finish drops the
 * recorder and puts the state back to STATE_NORMAL.
 */
package com.privaria.voice;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Hold-to-talk button. The owner calls prepare() and changeState(STATE_RECORDING) from its long
 * click; from then on the clip is recorded with VoiceRecorder2 while RecordingDialog shows the
 * level. Releasing the finger ends the clip; sliding it up off the button and releasing cancels.
 * The result goes to OnRecordFinishListener with the state it ended in.
 */
public class AudioRecorderButton extends ImageView {
    public static final int STATE_NORMAL = 1;
    public static final int STATE_RECORDING = 2;
    public static final int STATE_WANT_TO_CANCEL = 3;
    /** Reported when the clip was too short; it is already deleted and the path is null. */
    public static final int STATE_TOO_SHORT = 4;

    /**
     * Clips shorter than one second are discarded as too short.
     */
    private static final float MIN_SECONDS = 1.0f;
    /**
     * Passed to getVoiceLevel as the top level for the dialog.
     */
    private static final int MAX_VOICE_LEVEL = 7;
    private static final int LEVEL_INTERVAL_MS = 100;
    private static final int TOO_SHORT_HINT_MS = 1000;
    /**
     * Distance above the button's top, in dp, past which a release cancels; at density 3 the
     * finger must be above y = -150 px.
     */
    private static final int CANCEL_DISTANCE_DP = 50;

    public interface OnRecordFinishListener {
        /**
         * seconds is the length of the clip, state is STATE_RECORDING (send it),
         * STATE_WANT_TO_CANCEL (cancelled; the file still exists) or STATE_TOO_SHORT.
         */
        void onRecordFinish(float seconds, String filePath, int state);
    }

    private OnRecordFinishListener onRecordFinishListener;
    private VoiceRecorder2 voiceRecorder;
    private RecordingDialog recordingDialog;
    private boolean recording = false;
    private int state = STATE_NORMAL;
    private long startTime = 0;

    private final Runnable levelUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself until recording turns false; finish also removes any pending run, so
            // no update follows the end of a clip.
            if (recording && voiceRecorder != null) {
                recordingDialog.setVoiceLevel(voiceRecorder.getVoiceLevel(MAX_VOICE_LEVEL));
                postDelayed(this, LEVEL_INTERVAL_MS);
            }
        }
    };

    private final Runnable dialogDismisser = new Runnable() {
        @Override
        public void run() {
            // Posted after the too-short hint so the hint stays visible for TOO_SHORT_HINT_MS.
            recordingDialog.dismiss();
        }
    };

    public AudioRecorderButton(Context context) {
        this(context, null);
    }

    public AudioRecorderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        recordingDialog = new RecordingDialog(context);
    }

    public void setOnRecordFinishListener(OnRecordFinishListener listener) {
        this.onRecordFinishListener = listener;
    }

    /**
     * Starts recording a clip and shows the recording dialog.
     */
    public void prepare() {
        // A second long click while a clip is recording is ignored, so the recorder isn't replaced
        // mid-clip.
        if (recording) {
            return;
        }
        recording = true;
        // 0 means the recorder hasn't reported its start yet; finish treats that as a zero-length
        // clip.
        startTime = 0;
        voiceRecorder = new VoiceRecorder2();
        voiceRecorder.setListener(new VoiceRecorder2.RecordStartListener() {
            @Override
            public void onRecordStarted() {
                startTime = SystemClock.elapsedRealtime();
            }
        });
        voiceRecorder.startRecording();
        // Cancels a pending dismiss from an earlier too-short clip, which would otherwise close
        // this new dialog moments later; dismissing first also resets a dialog still showing that
        // hint.
        removeCallbacks(dialogDismisser);
        recordingDialog.dismiss();
        recordingDialog.show();
        recordingDialog.showRecordHint();
        post(levelUpdater);
    }

    public void changeState(int state) {
        // Repeated move events in the same zone don't redo the dialog hint.
        if (this.state == state) {
            return;
        }
        this.state = state;
        if (state == STATE_RECORDING) {
            recordingDialog.showRecordHint();
        } else if (state == STATE_WANT_TO_CANCEL) {
            recordingDialog.showCancelHint();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (recording) {
                    // y is relative to the view's top, so only sliding up past CANCEL_DISTANCE_DP
                    // counts; sliding sideways or down keeps recording.
                    changeState(isCancelPosition(event.getY()) ? STATE_WANT_TO_CANCEL : STATE_RECORDING);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (recording) {
                    // Ends with the current state, so a release while in the cancel zone cancels.
                    finish(state);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (recording) {
                    // When the gesture is taken away, the clip is always treated as cancelled and
                    // its file is kept, as with a slide-up cancel.
                    finish(STATE_WANT_TO_CANCEL);
                }
                break;
            default:
                break;
        }
        // The view's own handling finds the long click that starts recording, and the click.
        return super.onTouchEvent(event);
    }

    private boolean isCancelPosition(float y) {
        return y < -CANCEL_DISTANCE_DP * getResources().getDisplayMetrics().density;
    }

    private void finish(int endState) {
        recording = false;
        removeCallbacks(levelUpdater);
        // Example: a start at 10000 ms and a release at 10750 ms give 0.75 s, below MIN_SECONDS,
        // so the clip is too short; with no reported start the length is 0.
        float seconds = startTime == 0 ? 0 : (SystemClock.elapsedRealtime() - startTime) / 1000f;
        String filePath = null;
        int reportState = endState;
        // Cancel takes priority over length: a cancelled clip is stopped, its file kept, and it is
        // reported whatever its length.
        if (endState == STATE_WANT_TO_CANCEL) {
            voiceRecorder.stopRecording();
            filePath = voiceRecorder.getFilePath();
            recordingDialog.dismiss();
        } else if (seconds < MIN_SECONDS) {
            voiceRecorder.cancelRecording();
            reportState = STATE_TOO_SHORT;
            recordingDialog.showTooShortHint();
            postDelayed(dialogDismisser, TOO_SHORT_HINT_MS);
        } else {
            voiceRecorder.stopRecording();
            filePath = voiceRecorder.getFilePath();
            reportState = STATE_RECORDING;
            recordingDialog.dismiss();
        }
        voiceRecorder = null;
        // recording is already false and the state reset, so the listener may start a new clip
        // right away.
        state = STATE_NORMAL;
        if (onRecordFinishListener != null) {
            onRecordFinishListener.onRecordFinish(seconds, filePath, reportState);
        }
    }
}
