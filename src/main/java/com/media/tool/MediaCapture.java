/*
 * Records a stream of MPEG-TS packets to a temporary file on its own handler thread and, on stop,
 * converts that file to MP4 through MediaProcess. startCapture, WriteTSData, stopCapture and
 * cancelCapture run on the caller's thread: they only change the shared mCapturing flag under
 * mObject and post START, PACKET, STOP or CANCEL messages, so the handler does all file work in
 * posting order. While packets arrive, PCR timestamps on one PID count down the requested duration
 * and report progress or the end through the CaptureListener. STOP and CANCEL quit the worker
 * thread, so messages posted after that are not handled.
 */
package com.media.tool;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.media.tool.interfaces.CaptureListener;
import com.media.tool.interfaces.MediaProcessListener;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaCapture implements MediaProcessListener{
	final private Object mObject = new Object();
	private String TAG = "MT_MediaCapture";
	/**
	 * 1 while packets are accepted and 0 otherwise; read and written only under mObject.
	 */
	private int mCapturing = 0;
	/**
	 * PCR time in ms of the previous timed packet; -1 until the first one after startCapture.
	 */
	private long mStartTimeMS = -1;
	private CaptureHandler mCaptureHandler = null;
	private String mFileName = null;
	private String mTmpFileName;
	/**
	 * Remaining capture time in ms, reduced by PCR deltas on the handler thread.
	 */
	private long mCaptureDuration = 0;
	static private final int PCR_PID = 0x1e3;
	private CaptureListener mCaptureListener = null;
	private FileOutputStream mOutputStream = null;
	private DataOutputStream mDataStream = null;
	/**
	 * Started in the constructor and quit by STOP or CANCEL.
	 */
	private HandlerThread mWorkThread = new HandlerThread("CaptureThread");
	
	private static final int MSG_CAPTURE_START = 0;
	private static final int MSG_CAPTURE_PACKET = 1;
	private static final int MSG_CAPTURE_STOP = 2;
	private static final int MSG_CAPTURE_CANCEL = 3;

	private class CaptureHandler extends Handler
	{
		CaptureHandler(Looper looper) {
            super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what) {
			case MSG_CAPTURE_START:
				try {
					// Opened in append mode, so bytes already at the temp path are kept and new
					// packets follow them.
					mOutputStream = new FileOutputStream(mTmpFileName, true);
					mDataStream = new DataOutputStream(new BufferedOutputStream(mOutputStream, 2048));
					Log.d(TAG, "startCapture filename:" + mTmpFileName + " captureDuration=" + mCaptureDuration);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// Nothing can be written, so the capture ends here and takes no packets.
					synchronized (mObject) {
						mCapturing = 0;
					}
				}	
				break;
			case MSG_CAPTURE_PACKET:
	    		// The same buffer the caller passed to WriteTSData, so the caller must not change
	    		// it until this message is handled.
	    		ByteBuffer packet = (ByteBuffer)msg.obj;
				parseTSPacket(packet);
				break;
			case MSG_CAPTURE_STOP:
				// Drops packets posted after STOP; WriteTSData can check the flag before
				// stopCapture clears it and still post once the lock is released.
				removeMessages(MSG_CAPTURE_PACKET);
				try {
					if (mDataStream != null) {
						mDataStream.close();
					}
					if (mOutputStream != null) {
						mOutputStream.close();
					}
					// Runs on the capture thread and deletes the TS file afterwards, so STOP
					// blocks this thread for the whole conversion; a temp file that never opened
					// is not converted.
					if (mOutputStream != null) {
						ConvertfromTStoMP4(mTmpFileName, mFileName);
					}
					// mCapturing is cleared here only while a listener is still set; stopCapture
					// has already set it to 0.
					if (mCaptureListener != null) {
						mCaptureListener.onCaptureFinish();
						mCaptureListener = null;
					    synchronized (mObject) {
				        	mCapturing = 0;
				        }
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				mWorkThread.quit();
				break;
			case MSG_CAPTURE_CANCEL:
				removeMessages(MSG_CAPTURE_PACKET);
				try {
					if (mDataStream != null) {
						mDataStream.close();
					}
					if (mOutputStream != null) {
						mOutputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				mWorkThread.quit();
				break;
			}
			
		}
	}
	 public MediaCapture() {
		 mWorkThread.start();
		 mCaptureHandler = new CaptureHandler(mWorkThread.getLooper());
	 }
	 
	 /**
	  * Adds 999 ms to the budget, e.g. duration 5000 becomes 5999, so the countdown reaches zero
	  * only once PCR time has advanced at least 5999 ms.
	  */
	 public int startCapture(String tmpFileName, String fileName, long duration) {
		
		synchronized (mObject)
    	{
			mCapturing = 1;
			mStartTimeMS = -1;
			mFileName = fileName;
			mTmpFileName = tmpFileName;
			mCaptureDuration = duration + 999;
			Message msg = mCaptureHandler.obtainMessage(MSG_CAPTURE_START);
			mCaptureHandler.sendMessage(msg);
        	return 0;
    	}
	 }
	 
	 public int setCaptureListener(CaptureListener captureListener) {
		 synchronized (mObject)
     	 {
			 mCaptureListener = captureListener;
        	 return 0;
     	 }
	 }
	 
	 public int stopCapture() {
		 
		 synchronized (mObject)
     	 {
			 mCapturing = 0;
			 Message msg = mCaptureHandler.obtainMessage(MSG_CAPTURE_STOP);
			 mCaptureHandler.sendMessage(msg);
        	 return 0;
     	 }
	 }
	 
	 public int cancelCapture() {
		 
		 synchronized (mObject)
     	 {
			 mCapturing = 0;
			 Message msg = mCaptureHandler.obtainMessage(MSG_CAPTURE_CANCEL);
			 mCaptureHandler.sendMessage(msg);
        	 return 0;
     	 }
	 }
	 
	 public int isCapturing() {
		 synchronized (mObject)
     	 {
			 return mCapturing;
     	 }
	 }
	
	 /**
	  * The flag is checked under the lock but the message is sent outside it; the result is always
	  * 0.
	  */
	 public int WriteTSData(ByteBuffer packet) {
		 
		 synchronized (mObject)
    	 {
			if (mCapturing != 1) {
				return 0;
			}
    	 }
			
		 Message msg = mCaptureHandler.obtainMessage(MSG_CAPTURE_PACKET, packet);
		 mCaptureHandler.sendMessage(msg);

		 return 0;
	 }
	 
	 /**
	  * Writes the buffer's remaining bytes first, then walks them in 188-byte TS packets to find
	  * PCRs; a tail shorter than 188 bytes is written but not timed.
	  */
	 private int parseTSPacket(ByteBuffer packet) {
		
			byte[] buf = new byte[188];
			
			synchronized (mObject)
	    	{
				// Packets still queued after the countdown ends or the file failed to open are
				// dropped here.
				if (mCapturing == 0) {
					return 0;
				}
	    	}
			
			if (mDataStream != null) {
				try {
					// Reads through the backing array without moving the position, so the loop
					// below still sees every byte.
					mDataStream.write(packet.array(), packet.position(), packet.remaining());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	
			while (packet.remaining() >= 188) {
				packet.get(buf);
				// The 13-bit PID comes from bytes 1 and 2; the packet also needs the
				// adaptation-field bit in byte 3, an adaptation length of at least 7 so the PCR
				// fits, and the PCR flag in byte 5.
				if (((buf[1]<<8 & 0x1f00) | (buf[2] & 0x00ff)) == PCR_PID
						&& (buf[3] & 0x20) != 0 && (buf[4] & 0xff) >= 7 && (buf[5] & 0x10) != 0) {
					// pcr is carried in buf[6-11]
					long pcr_high = ((long)buf[6] & 0xff) << 25 | ((long)buf[7] & 0xff) << 17 | ((long)buf[8] & 0xff) << 9 | ((long)buf[9] & 0xff) << 1 | ((long)buf[10] & 0xff) >> 7;
					// The 9-bit PCR extension.
					long pcr_low = ((long)buf[10] & 0x01) << 8 | ((long)buf[11] & 0xff);
					// PCR ticks are base*300+extension at 27 MHz; dividing by 27 gives µs, by 1000
					// ms. E.g. base 90000, extension 0: 27000000/27 = 1000000 µs, so 1000 ms.
					int timeMS = (int) (((pcr_high * 300 + pcr_low) / 27) / 1000);
					Log.d(TAG, "The First pcr_high " + pcr_high + " pcr_low = " + pcr_low + " timeMS = " + timeMS);
					if (mStartTimeMS == -1 && timeMS != -1) {
						mStartTimeMS = timeMS;
						Log.d(TAG, "The First mStartTimeMS = " + mStartTimeMS);
	            	}
	            	// Each PCR subtracts the time since the previous one, e.g. 1000 then 1040 ms
	            	// takes 40 from the budget, and then becomes the new reference.
	            	if (mStartTimeMS != -1) {
	            		// time went backwards, only remove 500 ms.
	            		if (timeMS < mStartTimeMS) {
	            			mCaptureDuration -= 500;
	            		} else {
	            			mCaptureDuration -= (timeMS - mStartTimeMS); 
	            		}		
	            		Log.d(TAG, "mStartTimeMS = " + mStartTimeMS + " timeMS = " + timeMS + " mCaptureDuration = " + mCaptureDuration);
	            		mStartTimeMS = timeMS;
	            		// With a listener, the end is reported once, the listener cleared and
	            		// capture stopped, leaving later PCRs in this buffer unparsed; without
	            		// one, capture goes on until stopCapture and progress is no longer
	            		// reported.
	            		if (mCaptureDuration <= 0) {
	            			if (mCaptureListener != null) {
		            			mCaptureListener.onCaptureFinish();
		            			mCaptureListener = null;
		            			synchronized (mObject) {
		            				mCapturing = 0;
		            			}
		            			return 0;
	            			}
		            		continue;
		            	}
	            		if (mCaptureListener != null) {
	            			// Reports the remaining ms, cast to int.
	            			mCaptureListener.onCaptureProcess((int)mCaptureDuration);
	            		}
	            	}
				}
			}

		 return 0;
	 }
	 
	/**
	 * Deletes the TS input once destroy returns, whatever the conversion did; the result is always
	 * 0.
	 */
	private int ConvertfromTStoMP4(String inFile, String outFile) {
		
		 // Logs the fields, not the arguments.
		 Log.d(TAG, "mTmpFileName " + mTmpFileName + " =>");
		 Log.d(TAG, "mFileName " + mFileName);
		 MediaProcess mediaProcess = new MediaProcess(1);
		 mediaProcess.setInputFile(inFile);
		 mediaProcess.setOutFile(outFile);
		 mediaProcess.setListener(this);
			
		 mediaProcess.start();
		 mediaProcess.destroy();
		 (new File(inFile)).delete();
		 return 0;
	}


	/**
	 * Events from MediaProcess are only logged.
	 */
	@Override
	public void MediaProcessCallback(int msgType, int value, Bitmap ArtBitmap) {
		Log.d(TAG, "MediaProcessCallback msgType " + msgType + " value " + value);
	}
	
	
}
