/*
 * Decodes a stream of H.264 or MPEG-4 packets, plus embedded location records, onto a Surface
 * through a MediaCodec driven by its own handler thread. Callers push packets with addVideoPacket,
 * which detects the format from the leading bytes, posts one CONFIG message carrying the codec
 * configuration and then one DECODE message per packet. The handler feeds each packet to the
 * codec, and a SHOW message drains decoded frames, paces them against the audio clock or an
 * estimated frame interval, and renders them. Flags shared between the caller and handler threads
 * are guarded by mObject, while a static counter guarded by sMutex lets only one instance hold a
 * codec at a time.
 */
package com.media.tool;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.media.tool.interfaces.VideoLocationListener;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class VideoPlayer {
	private final String mH264MimeString = "video/avc";
	private final String mMPEG4MimeString = "video/mp4v-es";
	/**
	 * Message codes handled by VideoHandler; all codec work happens on the handler thread in the
	 * order these messages are queued.
	 */
	private static final int MSG_VIDEO_DECODER_START = 10000;
	private static final int MSG_VIDEO_DECODER_CONFIG = 10001;
	private static final int MSG_VIDEO_DECODER_DECODE = 10002;
	private static final int MSG_VIDEO_DECODER_SHOW = 10003;
	private static final int MSG_VIDEO_DECODER_STOP = 10004;
	// H.264 Advanced Video
	private final int SLICE_TYPE = 1;
	private final int IDR_TYPE = 5;
	private final int SEI_TYPE = 6;
	private final int SPS_TYPE = 7;
	/**
	 * Bits of mVideoFlush: PACKET_FLUSH is cleared on the caller thread once a packet the decoder
	 * can restart from arrives, FRAME_FLUSH on the handler thread when the next packet is decoded.
	 */
	private final int PACKET_FLUSH = 0x1;
	private final int FRAME_FLUSH = 0x2;

	private final Object mObject = new Object();

	/**
	 * Process-wide count of live decoders (0 or 1 in practice), so a new instance's CONFIG waits
	 * until the previous instance's STOP has released its codec.
	 */
	private static final Object sMutex = new Object();
	private static int sMediaCodecCount = 0;
	private String TAG = "MT_VideoPlayer";

	/* mime type used to create MediaCodec*/
	private String mMimeString = mH264MimeString;

	private Surface mSurface = null;
	private MediaCodec mMediaCodec = null;
	private ByteBuffer[] mCodecInputBuffers = null;
	private HandlerThread mWorkThread = null;
	private VideoHandler mVideoHandler = null;
	private AudioPlayer mAudioPlayer = null;

	/* support 1920x1080 by default */
	private int mWidth = 1920;
	private int mHeight = 1080;
	/**
	 * Moves 0 to 1 on the caller thread when a CONFIG message is posted, and 1 to 2 on the handler
	 * thread after configure; packets are dropped while it is still 0.
	 */
	private int mConfiged = 0; /*0: Not configed, 1: Building MediaCodec, 2: MediaCodec configed*/
	private byte[] mConfigData = null;
	private int mInputFrame = 0;
	private int mOutputFrame = 0;
	private long mLastDecodeTime = 0;
	private int mLastPacketVideoTime = -1;
	private int mStartVideoTime = -1;
	/* default 30 ms decoder interval*/
	private long mDecodeInterval = 30;
	private long mStartUnixTime = -1;

	private int mVideoFlush = 0;

	/* Location Listeners */
	private VideoLocationListener mLocationListener = null;

	/* Player State */
	private int mPaused = 0;
	private int mStop = 0;
	
	/* DEBUG */
	private int mAddFrameNumbers = 0;
	private int mDisplayFrameNumbers = 0;
	private int mBufferedFrameNumbers = 0;
	/* default 200 buffered frame numbers */
	private int mMaxBufferFrameNumber = 200;
	
	private boolean mFastMode = false;
	private int mFastModeInterval = 100;


	/* Key APIs */
	VideoPlayer(Surface surface, AudioPlayer player) {
		mSurface = surface;
		mAudioPlayer = player;
		// The handler thread is started here so its looper exists before VideoHandler is built on
		// it.
		mWorkThread = new HandlerThread("VideoPlayer");
		mWorkThread.start();
		mVideoHandler = new VideoHandler(mWorkThread.getLooper());
		Log.d(TAG, "VideoPlayer Created sMediaCodecCount = " + sMediaCodecCount + "this = " + this);
	}

	int start() {
		Log.d(TAG, "VideoPlayer start sMediaCodecCount = " + sMediaCodecCount + "this = " + this);
		mVideoHandler.sendEmptyMessage(MSG_VIDEO_DECODER_START);
		return 0;
	}

	void flush() {
		synchronized (mObject) {
			// Setting both flush bits makes the caller drop packets until a restart point and
			// makes the handler show no frame until the next packet is fed.
			mVideoFlush = PACKET_FLUSH | FRAME_FLUSH;
			mDisplayFrameNumbers = 0;
			mBufferedFrameNumbers = 0;
			mLastPacketVideoTime = -1;
			mStartVideoTime = -1;
			mInputFrame = 0;
			mOutputFrame = 0;
			mAddFrameNumbers = 0;
		}
		// Queued packets and pending drains are discarded so no pre-flush data reaches the codec.
		mVideoHandler.removeMessages(MSG_VIDEO_DECODER_DECODE);
		mVideoHandler.removeMessages(MSG_VIDEO_DECODER_SHOW);
	}

	void setLocationListener(VideoLocationListener listener) {
		mLocationListener = listener;
	}

	void pause() {
		synchronized (mObject) {
			if (0 == mPaused) {
				mPaused = 1;
				mObject.notify();
			}
		}
	}

	void resume() {
		synchronized (mObject) {
			if (1 == mPaused) {
				mPaused = 0;
				mObject.notifyAll();
			}
		}
	}

	boolean isPlaying() {
		synchronized (mObject) {
			return 0 == mPaused ? true : false;
		}
	}

	/*
	 * 0 : stop ok
	 */
	int stop() {
		Log.d(TAG, "VideoPlayer stop sMediaCodecCount = " + sMediaCodecCount + "this = " + this);
		synchronized (mObject) {
			mPaused = 0;
			mStop = 1;
			mObject.notifyAll();
		}
		// flush runs before STOP is posted so queued DECODE and SHOW messages are removed and STOP
		// is handled next.
		flush();
		mVideoHandler.sendEmptyMessage(MSG_VIDEO_DECODER_STOP);

		// Blocks the caller until the handler thread has released the codec and decremented the
		// shared counter; an interrupt does not end the wait.
		synchronized (sMutex) {
			while (sMediaCodecCount > 0) {
				try {
					sMutex.wait();
				} catch (InterruptedException e) {
				}
			}
		}

		return 0;
	}

	/* Support H264 and MPEG4 */
	int addVideoPacket(byte[] data, int time) {
		// Shorter packets cannot hold a start code or the four-byte location tag and are ignored.
		if (data.length < 4) {
			return 0;
		}

		if (data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1 && data.length > 4) {
			// H.264 Header, 0x00000001
			if (processH264Packet(data, time) == -1) {
				return 0;
			}
		} else if (data[0] == 0 && data[1] == 0 && data[2] == 1
				&& ((data[3] & 0xFF) == 0xB0 || ((data[3] & 0xFF) == 0xB6 && data.length > 4 && (data[4] & 0xC0) == 0))) {
			processMPEG4Packet(data, time);
		} else if (data[0] == 'I' && data[1] == 'S' && data[2] == 'P' && data[3] == 'G') {
			// GPS Info;
			byte copy[] = new byte[data.length - 4];
			System.arraycopy(data, 4, copy, 0, copy.length);
			addGPSPacket(copy, time);
			return 0;
		} else{
			return 0;
		}

		// This test also drops the packet that triggered configuration, because mConfiged is
		// already 1 once CONFIG was posted.
		if (0 == mConfiged) {
			Log.d(TAG, "Raw Stream Error, VOS/SPS should come first, Current Data " + data[0] + " " + data[1] + " " + data[2] + " " + data[3] + " " + data[4]);
			return 0;
		}

		synchronized (mObject) {
			// Back-pressure: once the backlog reaches the limit the caller waits once for at most
			// 50 ms (or until a packet is fed to the codec) and then queues the packet anyway.
			mBufferedFrameNumbers++;
			if(mBufferedFrameNumbers >= mMaxBufferFrameNumber){
				try {
					mObject.wait(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		MediaPacket packet = new MediaPacket(data, time, false);
		Message msg = mVideoHandler.obtainMessage(MSG_VIDEO_DECODER_DECODE, packet);
		mVideoHandler.sendMessage(msg);

		mAddFrameNumbers++;
		if (mStartVideoTime == -1) {
			mStartVideoTime = time;
		}
		if (mStartUnixTime == -1) {
			mStartUnixTime = System.nanoTime();
		}
		// Every 30 packets the interval is rederived from the time those 30 took. Example: 1.5 s
		// gives 20 fps and an interval of 1000 / 20 - 5 = 45 ms; 0.5 s gives 60 fps, clamped to
		// 30, so 33 - 5 = 28 ms.
		if ((mAddFrameNumbers % 30) == 0) {
			double fps = 30 * 1000 * 1000 * 1000.0 / (System.nanoTime() - mStartUnixTime);
			if (fps > 30) {
				fps = 30;
			} else if (fps < 15) {
				fps = 15;
			}
			mDecodeInterval = (long) (1000.0 / fps) - 5;
			mStartUnixTime = System.nanoTime();
		}

		return 0;
	}
	
	void addVideoConfig(byte[] data) {
		this.mConfigData = data;
	}

	int getCurrentPosition() {
		return mLastPacketVideoTime;
	}
	
	int getPastVideoTime() {
		Log.d(TAG, "getPastVideoTime mLastPacketVideoTime = " + mLastPacketVideoTime + " mStartVideoTime = " + mStartVideoTime);
		// Both values start at -1 and are reset by flush, so the result is only meaningful after a
		// frame has been shown.
		return mLastPacketVideoTime - mStartVideoTime;
	}

	/* DEBUG */
	int getDisplayFrameNumber() {
		synchronized (mObject) {
			return mDisplayFrameNumbers;
		}
	}

	/**
	 * Location records share the DECODE queue so they are reported in order with the surrounding
	 * video.
	 */
	int addGPSPacket(byte[] data, int time) {
		MediaPacket packet = new MediaPacket(data, time, true);
		Message msg = mVideoHandler.obtainMessage(MSG_VIDEO_DECODER_DECODE, packet);
		mVideoHandler.sendMessage(msg);
		return 0;
	}
	

	private int addDisplayFrameNumber() {
		synchronized (mObject) {
			mDisplayFrameNumbers++;
			return 0;
		}
	}

	private int processMPEG4Packet(byte[] data, int time) {
		// Only the first MPEG-4 packet while unconfigured becomes the codec configuration; later
		// ones just clear the packet flush bit.
		if (0 == mConfiged) {
			mMimeString = mMPEG4MimeString;
			Message msg = mVideoHandler.obtainMessage(MSG_VIDEO_DECODER_CONFIG, data);
			mVideoHandler.sendMessage(msg);
			mConfiged = 1;
		}

		synchronized (mObject) {
			if ((mVideoFlush & PACKET_FLUSH) != 0) {
				mVideoFlush &= ~PACKET_FLUSH;
			}
		}

		return 0;
	}

	private int processH264Packet(byte[] data, int time) {
		// Only the low four bits of the byte after the start code are taken as the NAL type.
		int NalType = data[4] & 0xF;

		synchronized (mObject) {
			// After a flush, H.264 packets are skipped until an IDR, SPS or SEI unit arrives.
			if ((mVideoFlush & PACKET_FLUSH) != 0) {
				if (NalType == IDR_TYPE || NalType == SPS_TYPE
						|| NalType == SEI_TYPE) {
					mVideoFlush &= ~PACKET_FLUSH;
				} else {
					Log.d(TAG, "Skip the naltype " + NalType + " after flush");
					return -1;
				}
			}
		}

		// SPS packets are never decoded as frames: the first one becomes the codec configuration
		// and all of them return -1 so addVideoPacket drops them.
		if (NalType == SPS_TYPE) {
			Log.d(TAG,"H264 Config Data Coming NALType = " + NalType);

			if (0 == mConfiged) {
				Message msg = mVideoHandler.obtainMessage(MSG_VIDEO_DECODER_CONFIG, data);
				mVideoHandler.sendMessage(msg);
				mConfiged = 1;
				mMimeString = mH264MimeString;
			}
			return -1;
		}

		if (NalType == SEI_TYPE) {
			// When an SEI unit arrives before configuration, the configuration is cut from within
			// it: from the start code of an embedded SPS up to the start code of the first IDR or
			// slice unit.
			if (mConfiged == 0) {
				int spsbegin = -1, spsend = -1;
				int sData = 0;

				for (int i = 0; i < data.length; i++) {
					// sData holds the last four bytes seen, so it equals 1 exactly after the bytes
					// 00 00 00 01, whose first byte is at i - 3.
					sData = (sData << 8) | data[i];
					if (sData == 1 && i + 1 < data.length) {
						int type = data[i + 1] & 0xF;
						if (type == SPS_TYPE) {
							spsbegin = i - 3;
							Log.d(TAG,"Find SPS after SEI, Pos = " + spsbegin);
						}

						if (type == IDR_TYPE || type == SLICE_TYPE) {
							spsend = i - 3;
							Log.d(TAG,"Find NAL " + type + " after SEI, Pos = " + spsend);
							break;
						}
					}
				}

				Log.d(TAG, "spsstart = " + spsbegin + " spsend = " + spsend);
				// Configuration is sent only if both boundaries were found in order; otherwise the
				// SEI is kept and mConfiged stays 0.
				if (spsbegin != -1 && spsend > spsbegin) {
					byte[] spsData = new byte[spsend - spsbegin];
					System.arraycopy(data, spsbegin, spsData, 0, spsData.length);
					Message msg = mVideoHandler.obtainMessage(MSG_VIDEO_DECODER_CONFIG, spsData);
					mVideoHandler.sendMessage(msg);
					mConfiged = 1;
				}
			}

			return 0;
		}

		return 0;
	}

	private void updateLocation(byte[] data) {
		if (mLocationListener != null) {
			if (data.length < 16) {
				Log.d(TAG, "GPS packet too short, length = " + data.length);
				return;
			}
			// The record is four 32-bit ints: time, latitude and longitude in millionths of a
			// degree (31230416 gives 31.230416), then a packed flag word.
			ByteBuffer buffer = ByteBuffer.wrap(data);
			buffer.order(null);
			GPSData ainfo = new GPSData();
			ainfo.time = buffer.getInt();
			ainfo.latitude = buffer.getInt() / 1000000.0;
			ainfo.longitude = buffer.getInt() / 1000000.0;
			int flag = buffer.getInt();
			// top two bits both set mark a GPS coordinate
			if ((flag & 0xC0000000) == 0xC0000000) {
				ainfo.coordType = GPSData.COORD_TYPE_GPS;
				ainfo.altitude = flag >> 16;
				ainfo.angle = (flag & 0xFFFF) >>> 7;
				ainfo.speed = flag & 0x7F;
			} else {
				// Here the top two bits are the coordinate type and bits 16 to 29 a signed 14-bit
				// altitude, restored by shifting left 2 then arithmetic right 18.
				ainfo.coordType = flag >>> 30;
				ainfo.altitude = (flag << 2) >> 18;
				ainfo.angle = (flag & 0xFFFF) >>> 7;
				ainfo.speed = flag & 0x7F;
			}

			/* notify Location */
			mLocationListener.onVideoLocationChange(ainfo);
			
			Log.i(TAG, "data = " + ainfo);
		}else{
			Log.d(TAG, "Please set the Location Listener");
		}
	}

	private void syncAudio(int pT) throws InterruptedException {
		// A zero timestamp (the first frame after a flush, or a stream without times) is paced by
		// the fixed interval. Example: 28 ms interval with 10 ms elapsed since the last frame
		// sleeps 18 ms.
		if (pT == 0) {
			long buffertime = mDecodeInterval;
			synchronized (mObject) {
				if(mFastMode){
					buffertime = mFastModeInterval;
				}
			}
			long time = buffertime - (System.currentTimeMillis() - mLastDecodeTime);
			if (time > 0) {
				Thread.sleep(Math.min(time, buffertime));
			}
			mLastDecodeTime = System.currentTimeMillis();
			return;
		}

		/*  Check if need buffering */
		if (mOutputFrame > 1){
			mAudioPlayer.checkBuffering();
		}
		long timeDiff = 0;
		long curPos = mAudioPlayer.getCurrentPosition();
		// Without an audio clock, frames are spaced by their timestamp difference, capped at 100
		// ms and reduced by time already lost. Example: timestamps 40 ms apart but 60 ms elapsed
		// leaves 40 - 20 = 20 ms of sleep.
		if (curPos == -1) {
			if (mLastPacketVideoTime == -1) {
				mLastPacketVideoTime = pT;
				return;
			}
			long time = Math.abs(pT - mLastPacketVideoTime);
			timeDiff = Math.min(time, 100); 
			if ((pT - mLastPacketVideoTime) < (System.currentTimeMillis() - mLastDecodeTime)) {
				timeDiff -= (System.currentTimeMillis() - mLastDecodeTime) - (pT - mLastPacketVideoTime);
			}
			mLastDecodeTime = System.currentTimeMillis();
			mLastPacketVideoTime = pT;
			if (timeDiff > 0) {
				Thread.sleep(timeDiff);
			}
			return;
		}
		// With an audio clock, a frame behind audio is shown at once and a frame ahead waits the
		// gap, at most 100 ms.
		timeDiff = curPos - pT;

		if (timeDiff > 0) {
			;
		} else {
			timeDiff = Math.min(Math.abs(timeDiff), 100);
			Thread.sleep(timeDiff);
		}
		mLastPacketVideoTime = pT;
	}
	
	void setFastMode(boolean fastMode) {
		synchronized (mObject) {
			mFastMode = fastMode;
			if (mFastMode) {
				// Fast mode allows about three seconds of backlog at its interval: 3 * 1000 / 100
				// = 30 packets.
				mMaxBufferFrameNumber = 3 * 1000 / mFastModeInterval;
			} else {
				mMaxBufferFrameNumber = 200;
			}
		}
	}
	
	void setVideoResolution(int width, int height) {
		this.mWidth = width;
		this.mHeight = height;
		Log.d(TAG, "device report camera resolution " + mWidth + "x" + mHeight);
	}

	private class VideoHandler extends Handler {
		VideoHandler(Looper looper) {
			super(looper);
			// Process.setThreadPriority(int) applies to the calling thread, which here is the one
			// running the VideoPlayer constructor.
			android.os.Process.setThreadPriority(-16);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_VIDEO_DECODER_START: {
				Log.d(TAG, "Video Decoder start Finish sMediaCodecCount = "
						+ sMediaCodecCount + "this = " + this);
				break;
			}
			case MSG_VIDEO_DECODER_STOP: {
				Log.d(TAG, "MSG_VIDEO_DECODER_STOP sMediaCodecCount = "
						+ sMediaCodecCount + "this = " + this);

				// Wakes anything waiting for the pause to end so the thread can finish.
				synchronized (mObject) {
					if (1 == mPaused) {
						mPaused = 0;
						mObject.notifyAll();
					}
				}

				// The counter is decremented only when this instance created a codec, which is
				// what releases a waiting stop() or another instance's CONFIG.
				if (mMediaCodec != null) {
					try {
						mMediaCodec.stop();
						mMediaCodec.release();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
					synchronized (sMutex) {
						if (sMediaCodecCount > 0) {
							sMediaCodecCount--;
						}
						sMutex.notifyAll();
					}
				}

				// Quitting the looper ends the handler thread, so this player cannot be restarted.
				mWorkThread.quit();
				Log.d(TAG, "Video Decoder stop Finish sMediaCodecCount = "
						+ sMediaCodecCount + "this = " + this);
				break;
			}
			case MSG_VIDEO_DECODER_CONFIG: {
				Log.d(TAG, "MSG_VIDEO_DECODER_CONFIG sMediaCodecCount = "
						+ sMediaCodecCount + "this = " + this);

				if (mConfiged == 2) {
					Log.e(TAG, "Video Decoder Has been configed");
					break;
				}

				synchronized (sMutex) {
					// Waits for any other instance to release its codec; an interrupt stops the
					// wait and the count is incremented regardless.
					while (sMediaCodecCount > 0) {
						try {
							sMutex.wait();
						} catch (InterruptedException e) {
							break;
						}
					}
					sMediaCodecCount++;
				}

				try {
					mMediaCodec = MediaCodec.createDecoderByType(mMimeString);
				} catch (Exception e) {
					Log.e(TAG, "createDecoderByType:" + mMimeString, e);
					mMediaCodec = null;
				}

				// On failure the counter is given back, mConfiged stays 1 and every later DECODE
				// is dropped for lack of a codec.
				if (null == mMediaCodec) {
					synchronized (sMutex) {
						Log.e(TAG, "mMediaCodec Create Failed, sMediaCodecCount="
								+ sMediaCodecCount);
						if (sMediaCodecCount > 0) {
							sMediaCodecCount--;
						}
						sMutex.notifyAll();
					}
					break;
				}
				Log.d(TAG, "mMediaCodec Create OK mMimeString = " + mMimeString
						+ " mWidth = " + mWidth + " mHeight = " + mHeight);
				MediaFormat format = MediaFormat.createVideoFormat(mMimeString,
						mWidth, mHeight);
				mConfigData = (byte[]) msg.obj;
				// The configuration bytes are handed to the decoder as csd-0 rather than as a
				// queued input buffer.
				format.setByteBuffer("csd-0", ByteBuffer.wrap(mConfigData));

				try {
					mMediaCodec.configure(format, mSurface, null, 0);
					mMediaCodec.start();
					mCodecInputBuffers = mMediaCodec.getInputBuffers();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.d(TAG, "Video Decoder confige Finish sMediaCodecCount = "
						+ sMediaCodecCount + "this = " + this);
				mConfiged = 2;
				break;
			}
			case MSG_VIDEO_DECODER_DECODE: {
				if (null == mMediaCodec) {
					Log.e(TAG, "mMediaCodec not inited");
					break;
				}
				
				synchronized (mObject) {
					// While paused the handler thread holds here, polling every 10 ms, so later
					// messages also wait.
					while (1 == mPaused) {
						try {
							mObject.wait(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				try {
					MediaPacket p = (MediaPacket) msg.obj;
					if (p.isGPSPacket) {
						updateLocation(p.mData);
						break;
					}
					
					// The first packet after a flush has its timestamp zeroed so syncAudio uses
					// interval pacing instead of comparing against old positions.
					if ((mVideoFlush & FRAME_FLUSH) != 0) {
						mVideoFlush &= ~FRAME_FLUSH;
						p.mPTS = 0;
					}
					// Waits up to 5 ms for an input buffer; if none is free the packet is put back
					// at the head of the queue unless stopping.
					int inputBufferIndex = mMediaCodec.dequeueInputBuffer(5000);
					if (inputBufferIndex < 0) {
						if (mStop != 1) {
							sendMessageAtFrontOfQueue(mVideoHandler.obtainMessage(MSG_VIDEO_DECODER_DECODE, p));
						}
					} else {
						ByteBuffer inputBuffer = mCodecInputBuffers[inputBufferIndex];
						((Buffer) inputBuffer).rewind();
						inputBuffer.put(p.mData);
						// Packet times are in milliseconds and the codec takes microseconds; SHOW
						// divides by 1000 again.
						mMediaCodec.queueInputBuffer(inputBufferIndex, 0, p.size(), p.mPTS * 1000L, 0);
						mInputFrame++;
						
						synchronized (mObject) {
							mBufferedFrameNumbers--;
							mObject.notifyAll();
						}
					}

					// Each decode attempt is followed by an immediate drain of the output side.
					sendMessageAtFrontOfQueue(obtainMessage(MSG_VIDEO_DECODER_SHOW));
				} catch (IllegalStateException|ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				break;
			}
			case MSG_VIDEO_DECODER_SHOW: {
				try {
					MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
					int outputBufIndex = mMediaCodec.dequeueOutputBuffer(info, 1000);
					if (outputBufIndex >= 0) {
						// The first frame decoded since a flush ends audio buffering.
						if ((0 == mOutputFrame) && (mAudioPlayer != null)) {
							mAudioPlayer.fireBufferingEnd();
						}
						mOutputFrame++;

						syncAudio((int) (info.presentationTimeUs / 1000));

						// The frame is rendered only when no flush bit remains set; otherwise it
						// is released without being shown.
						mMediaCodec.releaseOutputBuffer(outputBufIndex, ((mVideoFlush == 0) ? true : false));
						addDisplayFrameNumber();
						removeMessages(MSG_VIDEO_DECODER_SHOW);
						// A shown frame schedules another drain 30 ms later; if no output was
						// ready, the next DECODE triggers the next drain.
						sendEmptyMessageDelayed(MSG_VIDEO_DECODER_SHOW, 30);
					}
				} catch (IllegalStateException|ArrayIndexOutOfBoundsException|InterruptedException e) {
					e.printStackTrace();
				}
				break;
			}
			default: {
				break;
			}
			}
		}
	}
}
