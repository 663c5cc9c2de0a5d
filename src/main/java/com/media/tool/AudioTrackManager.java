/*
 * Plays 8 kHz mono 16-bit PCM through a single AudioTrack that it owns, optionally fed from a raw
 * file by a background thread. startPlay first tears down the previous track and thread through
 * stopPlay, so only one track exists at a time. mAudioTrack and mPlaying are volatile because the
 * file thread reads them without the lock. stopPlay clears both before waiting for that thread,
 * which ends its loop, and it releases the track only after the wait.
 */
package com.media.tool;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Audio output of GLMediaPlayer: an AudioTrack for 8 kHz mono 16-bit PCM on a given audio
 * session id (0 lets the system pick one). The player writes the decoded audio into it.
 */
public class AudioTrackManager {
    private static final String TAG = "AudioTrackManager";
    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    private final int mSessionId;
    private volatile AudioTrack mAudioTrack;
    private volatile boolean mPlaying;
    private Thread mFileThread;

    public AudioTrackManager(int sessionId) {
        mSessionId = sessionId;
    }

    /**
     * Opens and starts the track. When a raw PCM file in the same format exists at path, it is
     * played into the track on a thread until it ends or stopPlay is called.
     */
    public synchronized void startPlay(String path) {
        stopPlay();
        // Doubles the minimum size the platform reports. The same size is used for each file
        // chunk, so one write covers at most the whole buffer.
        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT) * 2;
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, CHANNEL_CONFIG,
                AUDIO_FORMAT, bufferSize, AudioTrack.MODE_STREAM, mSessionId);
        // A failed init returns with mAudioTrack still null and mPlaying false from stopPlay, so
        // getAudioTrack reports no track.
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            Log.e(TAG, "AudioTrack init failed, session " + mSessionId);
            track.release();
            return;
        }
        track.play();
        mAudioTrack = track;
        mPlaying = true;
        Log.d(TAG, "startPlay session " + mSessionId + " bufferSize " + bufferSize);

        final File file = path == null ? null : new File(path);
        if (file != null && file.isFile()) {
            final int chunkSize = bufferSize;
            mFileThread = new Thread("AudioTrackFile") {
                @Override
                public void run() {
                    byte[] chunk = new byte[chunkSize];
                    FileInputStream in = null;
                    try {
                        in = new FileInputStream(file);
                        int read;
                        // The loop ends at end of file, when read returns -1, or once stopPlay
                        // clears mPlaying. In streaming mode write blocks until the track takes
                        // the chunk, which paces reading to playback.
                        while (mPlaying && (read = in.read(chunk)) > 0) {
                            // Reads the volatile field once, so the null check and the write use
                            // the same track.
                            AudioTrack current = mAudioTrack;
                            if (current == null) {
                                break;
                            }
                            current.write(chunk, 0, read);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "play " + file + " failed: " + e);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
            };
            mFileThread.start();
        }
    }

    public synchronized void stopPlay() {
        mPlaying = false;
        AudioTrack track = mAudioTrack;
        mAudioTrack = null;
        if (track != null) {
            try {
                // pause then flush discards audio still queued in the track, so stop ends output
                // at once instead of draining it.
                track.pause();
                track.flush();
                track.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "stop: " + e);
            }
        }
        if (mFileThread != null) {
            try {
                // Waits up to 500 ms for the file thread to see mPlaying false before the track is
                // released below.
                mFileThread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mFileThread = null;
        }
        if (track != null) {
            track.release();
            Log.d(TAG, "stopPlay session " + mSessionId);
        }
    }

    /**
     * The open track, or null before startPlay and after stopPlay.
     */
    public AudioTrack getAudioTrack() {
        return mAudioTrack;
    }

    /**
     * The same track, opened on the session id given to the constructor.
     */
    public AudioTrack getAudioTrackWithId() {
        return mAudioTrack;
    }
}
