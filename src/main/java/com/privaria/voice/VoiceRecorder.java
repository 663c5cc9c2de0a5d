/*
 * Streams microphone audio to the player for two-way talk. startRecording sets up an AudioRecord,
 * attaches an echo canceller to its session when one can be made, and starts a thread. The thread
 * reads 640-byte blocks, copies each one, sends it with the flag string, posts its level to the
 * handler and can also write it to a file. stopRecording clears the volatile flag, waits briefly
 * for the thread, then stops and releases the recorder and the player's session playback. The
 * canceller stays in place after a stop until releaseEchoCanceler is called.
 */
package com.privaria.voice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Handler;
import android.util.Log;

import com.media.tool.GLMediaPlayer;
import com.privaria.AppPrefs;
import com.privaria.cloud.CloudDeviceInfo;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Real-time two-way talk: reads the microphone (8 kHz mono 16-bit PCM) on a thread and hands each
 * block to the player's send path with "//playid=<playid>//realtime=1[//forcerelay=1]". Where the
 * phone has an echo canceller it runs on the recording's audio session, and the player's audio is
 * played on that session while talking. The level of each block goes to the handler.
 */
public class VoiceRecorder {
    private static final String TAG = "VoiceRecorder";
    private static final int SAMPLE_RATE = 8000;
    /**
     * 8000 samples per second times 0.04 s is 320 samples, and at 2 bytes each that makes 640
     * bytes.
     */
    private static final int BLOCK_BYTES = 640; // 40 ms
    /** The caller's handler shows arg1 (0..100) as the talk level. */
    private static final int MSG_VOICE_LEVEL = 1025;
    /** The file GLMediaPlayer.startAudioTrackSessionId plays back. */
    private static final String SAVE_FILE = AppPrefs.vpaiDir + "/test.pcm";

    private final Handler handler;
    private final CloudDeviceInfo deviceInfo;
    private final String playId;
    private final GLMediaPlayer player;

    private AudioRecord audioRecord;
    private AcousticEchoCanceler echoCanceler;
    private Thread recordThread;
    private volatile boolean recording;

    public VoiceRecorder(Context context, Handler handler, CloudDeviceInfo deviceInfo, String playId, GLMediaPlayer player) {
        this.handler = handler;
        this.deviceInfo = deviceInfo;
        this.playId = playId;
        this.player = player;
    }

    /**
     * Starts talking. With saveToFile the sent PCM is also written to SAVE_FILE.
     */
    public void startRecording(final boolean saveToFile) {
        // A second call while talking is ignored. The flag is only set once setup has succeeded,
        // so a failed start leaves the object ready to try again.
        if (recording) {
            return;
        }
        // getMinBufferSize returns a negative error code on failure. In that case Math.max below
        // falls back to four blocks (2560 bytes, 160 ms).
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, BLOCK_BYTES * 4));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "AudioRecord: " + e);
            return;
        }
        // The constructor can return an object that failed to initialise, for example when the
        // microphone is unavailable. It is released here so its native resources are not held.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord not initialized");
            audioRecord.release();
            audioRecord = null;
            return;
        }
        int sessionId = audioRecord.getAudioSessionId();
        // The player is moved onto the recording's session only when a canceller was actually
        // created. Otherwise playback is left as it was.
        if (AcousticEchoCanceler.isAvailable()) {
            echoCanceler = AcousticEchoCanceler.create(sessionId);
            if (echoCanceler != null) {
                echoCanceler.setEnabled(true);
                player.startAudioTrackSessionId(sessionId);
            }
        }
        Log.d(TAG, "startRecording session " + sessionId + " echoCanceler " + echoCanceler);

        // Built once per start, so a change to the force-relay setting only takes effect on the
        // next startRecording.
        final String flag = "//playid=" + playId + "//realtime=1"
                + (deviceInfo.isForceRelayInP2PMode() ? "//forcerelay=1" : "");
        // The thread keeps its own reference because stopRecording nulls the field.
        final AudioRecord record = audioRecord;
        // Set before the thread starts so that its loop runs at least once.
        recording = true;
        record.startRecording();
        recordThread = new Thread("VoiceRecorder") {
            @Override
            public void run() {
                FileOutputStream out = null;
                if (saveToFile) {
                    try {
                        // If the file cannot be opened, the error is logged and streaming goes on
                        // without saving.
                        out = new FileOutputStream(SAVE_FILE);
                    } catch (IOException e) {
                        Log.e(TAG, "open " + SAVE_FILE + ": " + e);
                    }
                }
                byte[] block = new byte[BLOCK_BYTES];
                while (recording) {
                    // A negative result is an error code and ends the thread. A zero read is
                    // skipped and retried.
                    int read = record.read(block, 0, block.length);
                    if (read < 0) {
                        Log.e(TAG, "read: " + read);
                        break;
                    }
                    if (read == 0) {
                        continue;
                    }
                    // block is reused by the next read, so each send gets its own array sized to
                    // the bytes actually read.
                    byte[] data = new byte[read];
                    System.arraycopy(block, 0, data, 0, read);
                    player.sendData(flag, data);
                    // Posted once per block, so roughly 25 times a second.
                    handler.obtainMessage(MSG_VOICE_LEVEL, level(data), 0).sendToTarget();
                    if (out != null) {
                        try {
                            out.write(data);
                        } catch (IOException e) {
                            Log.e(TAG, "write " + SAVE_FILE + ": " + e);
                        }
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        };
        recordThread.start();
    }

    /** Peak of a little-endian 16-bit block, 0..100. */
    private static int level(byte[] pcm) {
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // The high byte is sign-extended and the short cast keeps the low 16 bits. Math.abs
            // works on the int, so -32768 gives 32768. For example, bytes 0x00, 0x40 give 16384.
            int sample = Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
            if (sample > peak) {
                peak = sample;
            }
        }
        // 16384 gives 16384*100/32768 = 50, and 32768 gives exactly 100. A trailing odd byte is
        // skipped by the loop condition.
        return peak * 100 / 32768;
    }

    public void stopRecording() {
        // The thread sees this only after its current read returns.
        recording = false;
        if (recordThread != null) {
            try {
                // The recorder is stopped and released even if the thread has not ended within 500
                // ms.
                recordThread.join(500);
            } catch (InterruptedException e) {
                // Restores the interrupt status for the caller.
                Thread.currentThread().interrupt();
            }
            recordThread = null;
        }
        if (audioRecord != null) {
            try {
                // If stop throws, it is logged and release still runs.
                audioRecord.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "stop: " + e);
            }
            audioRecord.release();
            audioRecord = null;
        }
        // Called on every stop, whether or not a session was handed to the player.
        player.stopAudioTrackSessionId();
        // Resets the shown level to zero.
        handler.obtainMessage(MSG_VOICE_LEVEL, 0, 0).sendToTarget();
        Log.d(TAG, "stopRecording");
    }

    /**
     * Separate from stopRecording. The canceller created in startRecording lives until this is
     * called.
     */
    public void releaseEchoCanceler() {
        if (echoCanceler != null) {
            echoCanceler.setEnabled(false);
            echoCanceler.release();
            echoCanceler = null;
        }
    }
}
