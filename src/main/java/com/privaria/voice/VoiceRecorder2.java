/*
 * Records microphone audio into an AMR-NB file under AppPrefs.voiceDir and reports its loudness
 * and path. A caller runs startRecording, may poll getVoiceLevel while recording, then ends with
 * stopRecording to keep the file or cancelRecording to delete it. The MediaRecorder and the output
 * file are held in fields between these calls, and getFilePath returns the file from the last
 * start. The optional listener hears only about a start that succeeded.
 */
package com.privaria.voice;

import android.media.MediaRecorder;
import android.util.Log;

import com.pelvevan.veyes.R;
import com.privaria.AppPrefs;
import com.privaria.VEyesApplication;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VoiceRecorder2 {
    private final static String TAG = "c";

    public interface RecordStartListener {
        void onRecordStarted();
    }

    private RecordStartListener listener;

    private MediaRecorder recorder;
    private File outputFile;
    private boolean recording;
    public void setListener(RecordStartListener listener) {
        this.listener = listener;
    }

    private boolean stopped = false;
    /**
     * Each call builds the file name from month, day, hour, minute and second, so two starts
     * within the same second map to one file.
     */
    public void startRecording() {
        // create folder if not exist
        File folder = new File(AppPrefs.voiceDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        // create recording file
        String fileName = "voice_"
                + (new SimpleDateFormat("MM_dd_HH_mm_ss")).format(new Date(System
                .currentTimeMillis())) + ".amr";
        outputFile = new File(AppPrefs.voiceDir, fileName);

        if (!outputFile.exists()) {
            try {
                outputFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "curFile path:" + outputFile.getAbsolutePath());

        // Cleared before setup so that if any step below throws, getVoiceLevel keeps returning the
        // resting level 1.
        recording = false;
        // prepare to recording
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            recording = true;

            // Reached only after start() returned, so the listener is never told about a start
            // that threw.
            if (listener != null) {
                listener.onRecordStarted();
            }
        } catch (Exception e) {
            Log.w(TAG, "record prepare and start error:", e);
        }

        Log.d(TAG, "record started");
    }

    /**
     * Scales the peak amplitude since the last read into 1..maxLevel with integer division; for
     * maxLevel 7, an amplitude of 16384 gives 7*16384/32768 + 1 = 4, and 32767 gives 7. Returns 1
     * when not recording or when the read throws.
     */
    public int getVoiceLevel(int maxLevel) {
        if (this.recording && this.recorder != null) {
            try {
                // mRecorder.getMaxAmplitude() :0-32767
                return maxLevel * this.recorder.getMaxAmplitude() / 32768 + 1;
            } catch (Exception e) {
                Log.e(TAG, "get voice level exception");
                e.printStackTrace();
            }
        }
        return 1;
    }

    public void stopRecording() {
        try {
            recorder.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            VEyesApplication.toastHelper.showToast(R.string.str_audiorecbtn_nopermissions);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // Release runs whether or not stop() threw, so the recorder is freed before the field
            // is cleared.
            if (recorder != null) {
                recorder.release();
            }
        }

        recorder = null;
        stopped = true;
    }

    public void cancelRecording() {
        // stop recording, and release recorder internal
        stopRecording();

        // delete recorder file
        if (outputFile != null) {
            // Deleting and clearing the file makes getFilePath return null after a cancel.
            outputFile.delete();
            outputFile = null;
        }
    }

    public String getFilePath() {
        return outputFile != null ? outputFile.getAbsolutePath() : null;
    }
}
