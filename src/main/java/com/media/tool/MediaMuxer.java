/*
 * Wraps a native muxer identified by the handle from MuxerInit; every public method forwards to a
 * native call with that handle. The expected order is construct with an output type, setOutput,
 * the config calls, start, writeEncodedData for each sample, then stop, which also calls
 * MuxerRelease. Events come back through nativeCallback, which posts a CallbackRunnable to the
 * main looper; the runnable reads the current listener under the class lock when it runs.
 */
package com.media.tool;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MediaMuxer {

    public interface Listener {
        void MediaMuxerCallback(int msgType, int value, int value2, String path);
    }

    public static final int MUXER_OUT_TYPE_TS   = 0;
    public static final int MUXER_OUT_TYPE_MP4  = 1;
    public static final int MUXER_OUT_TYPE_FLV  = 2;

    public static final int MUXER_DATA_TYPE_VIDEO  = 0x01;
    public static final int MUXER_DATA_TYPE_AUDIO  = 0x02;
    public static final int MUXER_DATA_TYPE_SUB    = 0x04;

    public static final int MUXER_DATA_MODE_UNDEF   = 0;
    public static final int MUXER_DATA_MODE_RAW     = 1;
    public static final int MUXER_DATA_MODE_ENCODED = 2;

    public static final int BUFFER_FLAG_KEY_FRAME = 0x01;
    public static final int BUFFER_FLAG_CODEC_CONFIG = 0x02;

    public static final int MEDIA_MUXER_ERROR   = -1;
   	public static final int MEDIA_MUXER_STARTED = 1;
   	public static final int MEDIA_MUXER_STOPPED = 2;
    public static final int MEDIA_MUXER_INFO	= 3;
    private final String TAG = "MediaMuxer";



    static {
        try {
            System.loadLibrary("ffmpeg");
            System.loadLibrary("vpaimedia");
        } catch (Throwable e) {
            Log.e("MediaMuxer", "can't load JNI library:" + e.toString());
        }
    }

    /**
     * Passed to every native call; stop hands it to MuxerRelease, and later calls still pass the
     * same value.
     */
    private final long mNativeObject;
    /**
     * Bound to the main looper, so listener callbacks run on the main thread.
     */
    private final Handler mUIHandler;
    public long mNativeCookie = 0;



    public MediaMuxer(int outType) {
        // outType is meant to be one of the MUXER_OUT_TYPE_* values.
        mNativeObject = MuxerInit(outType);
        mUIHandler = new Handler(Looper.getMainLooper());
    }

    public void setOutput(String fileName) {
        MuxerSetOutput(mNativeObject, fileName);
    }

    public void configVideo(int width, int height, int bitRate, int frameRate, int iFrameInterval) {
        MuxerConfigVideo(mNativeObject, width, height, bitRate, frameRate, iFrameInterval);
    }

    public void configAudio(int channels, int sampleRate, int bitRate) {
        MuxerConfigAudio(mNativeObject, channels, sampleRate, bitRate);
    }

    public int start() {
        return MuxerStart(mNativeObject);
    }

    public void stop() {
        // Stop and release run back to back, so one stop ends this muxer.
        MuxerStop(mNativeObject);
        MuxerRelease(mNativeObject);
    }

    public void writeEncodedData(int trackType, long pts, byte[] data, int offset, int flags) {
        // Logs the whole array length, not the length after offset; pts and flags pass through
        // unchanged.
        Log.d(TAG, "WriteEncodedData length:" + data.length +", pts:" + pts + ", flag:" + flags);
        MuxerWriteEncodedData(mNativeObject, trackType, pts, data, offset, flags);
    }

    private Listener mListener = null;

    public void setListener(Listener listener) {
        // Locks the class object, which all instances share.
        synchronized (MediaMuxer.class) {
            mListener = listener;
        }
    }

    // Post event from native code to the main thread
	@SuppressWarnings("unused")
	public void nativeCallback(int msgType, final int value, int arg2, Object obj) {


		// Posting makes delivery asynchronous and in post order; the log below usually runs before
		// the listener is called.
		mUIHandler.post(new CallbackRunnable(msgType, value, arg2, obj));

        Log.d(TAG, "nativeCallback msgType = " + msgType + " value = " + value + " value2 = " + arg2 + " obj = " + obj);
	}

    private final class CallbackRunnable implements Runnable {
        private int msgType;
        private int value;
        private int value2;
        private String obj;

        CallbackRunnable(int msgType, int value, int value2, Object obj) {
            this.msgType = msgType;
            this.value = value;
            this.value2 = value2;
            // A non-String obj throws ClassCastException here on the calling thread; null is
            // passed on.
            this.obj = (String)obj;
        }

        @Override
        public void run() {
            // The listener is read when the runnable runs, so one set after the post still gets
            // the event and a cleared one drops it.
            Listener listener = null;
            synchronized (MediaMuxer.class) {
                listener = mListener;
            }
            if (listener != null) {
                listener.MediaMuxerCallback(msgType, value, value2, obj);
            }
        }
    }

    private native long MuxerInit(int type);
    private native void MuxerSetOutput(long obj, String fileName);
    private native void MuxerConfigVideo(long obj, int width, int height, int bitRate, int frameRate, int iFrameInterval);
    private native void MuxerConfigAudio(long obj, int channels, int sampleRate, int bitRate);
    private native int  MuxerStart(long obj);
    private native void MuxerStop(long obj);
    private native void MuxerRelease(long obj);
    private native void MuxerWriteEncodedData(long obj, int dataType, long PTS, byte[] data, int offset, int flags);


}
