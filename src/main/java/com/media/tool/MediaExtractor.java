/*
 * Java side of a native demuxer. The static block loads two native libraries, the constructor
 * opens the path and hands native code a 1 MiB direct buffer, and each onExtractorMsg call copies
 * size bytes out of that buffer into a new array for the listener, then resets it for the next
 * message. mNativeContext holds the native state.
 */
package com.media.tool;

import android.util.Log;

import com.media.tool.interfaces.ExtractorListener;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class MediaExtractor {
    private static final String TAG = "MT_MediaExtractor";
    static {
        // A load failure is only logged; later native calls then throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("ffmpeg");
            System.loadLibrary("MediaToolJNI");
        } catch (Throwable e) {
            Log.e(TAG, "can't load libMediaToolJNI.so library:" + e.toString());
        }
    }

    private long mNativeContext; // accessed by native methods
    public static final int MEDIAEXTRACTOR_OPEN_ERROR = -1;
    public static final int MEDIAEXTRACTOR_READ_ERROR = -2;
    static final int MEDIAEXTRACTOR_AUDIO_PACKET = 1;
    static final int MEDIAEXTRACTOR_VIDEO_PACKET = 2;
    static final int MEDIAEXTRACTOR_GPS_PACKET = 3;
    static final int MEDIAEXTRACTOR_AUDIO_CONFIG_DATA = 100000;
    static final int MEDIAEXTRACTOR_VIDEO_CONFIG_DATA = 100001;
    static final int MEDIAEXTRACTOR_META_DURATION = 100002;
    static final int MEDIAEXTRACTOR_META_END_OF_FILE = 100003;
    static final int MEDIAEXTRACTOR_META_STREAM_START_UNIXTIME = 100004;
    private static final int DIRECT_BUFFER_SIZE = 1024 * 1024;
    private ByteBuffer mOutputDirectBuffer = null;
    private ExtractorListener mExtractorListener = null;



    MediaExtractor(String string) {
        // The result of setDataSource is ignored; the buffer is registered whether or not opening
        // succeeded.
        setDataSource(string);
        mOutputDirectBuffer = ByteBuffer.allocateDirect(DIRECT_BUFFER_SIZE);
        nativeSetOutputBuffer(mOutputDirectBuffer, DIRECT_BUFFER_SIZE);
    }

    void setListener(ExtractorListener mExtractorListener) {
        this.mExtractorListener = mExtractorListener;
    }

    /**
     * Reads from the buffer's current position and clear resets it to offset 0; size beyond the
     * remaining bytes throws BufferUnderflowException, and with no listener the buffer is neither
     * read nor cleared.
     */
    public void onExtractorMsg(int msgType, int value, int size) {
        if (mExtractorListener != null) {
            byte[] bytes = new byte[size];
            mOutputDirectBuffer.get(bytes, 0, size);
            ((Buffer) mOutputDirectBuffer).clear();
            mExtractorListener.OnExtractorMsg(msgType, bytes, value);
        }
    }



    private native int nativeSetOutputBuffer(Object buffer, int capacity);

    public native int          setDataSource(String path);
	public native int          start();
	public native int          flush();
	public native int          stop();
	public native int          writeBuffer(byte[] byteBuffer);
    public native int          seek(int PTS);
    public native int          getDuration();

}
