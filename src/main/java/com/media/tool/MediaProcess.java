/*
 * Wraps a native media-processing object that either converts a file or produces thumbnails. It
 * loads the ffmpeg and MediaToolJNI libraries once when the class is first used. The constructor
 * creates the native side for one process type, and the setters, start, stop and writeInput drive
 * it. Native progress and thumbnail events come back through nativeCallback and are passed to the
 * listener on the main thread.
 */
package com.media.tool;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.media.tool.interfaces.MediaProcessListener;

public final class MediaProcess {
	private static final String TAG = "MT_MediaProcess";

	static {
		// A load failure is only logged, so the error appears later when a native method is first
		// called.
		try {
			System.loadLibrary("ffmpeg");
			System.loadLibrary("MediaToolJNI");
		} catch (Throwable e) {
			Log.e(TAG, "can't load JNI library:" + e.toString());
		}
	}

	private long mMediaProcess = 0;

	private MediaProcessListener mListener;
	private Handler mUIHandler;

	public static final int CONVERT = 1;
	public static final int THUMBNAIL = 2;

	public static final int MSG_CONVERT_PROGRESS = 1;
	public static final int MSG_THUMBNAIL = 2;

	public MediaProcess(int mediaProcessType) {
		mUIHandler = new Handler(Looper.getMainLooper());
		create(mediaProcessType);
	}

	public void setListener(MediaProcessListener listener) {
		synchronized (this) {
			mListener = listener;
		}
	}

	/**
	 * Called only from native code. The dimensions arrive packed, with height in the high 16 bits
	 * and width in the low 16; for example, 0x02D00500 gives a height of 720 and a width of 1280.
	 * The listener is read under the lock and the event is posted to the main looper, so the
	 * callback never runs on the native thread.
	 */
	private void nativeCallback(int msgType, int value, int width_height, Object ref) {
		MediaProcessListener listener;
		synchronized (this) {
			listener = mListener;
		}

		if (listener != null) {
			int height = width_height >> 16;
			int width = width_height & 0x0000FFFF;
			Bitmap bmp = null;
			if (msgType == MSG_THUMBNAIL) {
				// For thumbnails, ref holds ARGB_8888 pixels, width times height ints. If
				// createBitmap throws, the event is still posted with a null bitmap.
				int data[] = (int[]) ref;
				try {
					bmp = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
					if (bmp == null) {
						return;
					}
				} catch (Exception e) {
					Log.d(TAG, e.toString());
				}
			}

			CallbackRunnable r = new CallbackRunnable(listener, msgType, value, bmp);
			mUIHandler.post(r);
		}
	}

	private static final class CallbackRunnable implements Runnable {
		private MediaProcessListener listener;
		private int msgType;
		private int value;
		private Bitmap bmp;

		public CallbackRunnable(MediaProcessListener listener, int msgType, int value, Bitmap bmp) {
			this.listener = listener;
			this.msgType = msgType;
			this.value = value;
			this.bmp = bmp;
		}

		@Override
		public void run() {
			listener.MediaProcessCallback(msgType, value, bmp);
		}
	}

	public native void create(int mediaProcessType);

	public native void destroy();

	public native int start();

	public native int stop();

	public native int setOutClip(int beginMS, int endMS);

	public native int setOutFile(String filePath);

	public native int setOutAudio(boolean convert, String filePath, int nChannel, int sampleRate);

	public native int setOutResolution(int frameWidth, int frameHeight);

	public native int setInputFile(String filePath);

	public native int setThumbnailInfo(int intervalSeconds, int thumbnailNumber);

	public native int writeInput(byte[] offset, int bufferSize, int isLastBuffer);

}
