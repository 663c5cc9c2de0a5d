/*
 * Plays a media stream by feeding one MediaExtractor into an AudioPlayer and a VideoPlayer that
 * share the same audio clock. setDataSource creates the extractor and registers this object as its
 * listener, so every demuxed packet, codec config and status message returns through
 * OnExtractorMsg into writeExtractorData. That method routes the data to the players and copies
 * audio and video into an AVBufferQueue that MediaRecorder can read. The caller then runs start,
 * seekTo, pause or resume, and finally stop, which releases all three components. Duration,
 * end-of-file and seek state are kept here so the position can be reported when the players have
 * none.
 */
package com.media.tool;

import android.util.Log;
import android.view.Surface;

import com.media.tool.interfaces.ExtractorListener;
import com.media.tool.interfaces.OnBufferListener;
import com.media.tool.interfaces.OnInfoListener;
import com.media.tool.interfaces.VideoLocationListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class MediaPlayer implements ExtractorListener {
	private static String TAG = "MT_MediaPlayer";
	
	/* Recv HW Extractor Info Msg for some Event */
	public static final int MEDIA_DURATION_UPDATE = 1000;
	public static final int MEDIA_START_TIME_UPDATE = 1001;
	
	public static final int MEDIAPLAYER_BUFFERING_START = 0;
	public static final int MEDIAPLAYER_BUFFERING_END = 1;
	
	/**
	 * Set only by setDataSource and cleared by stop, so seekTo, flush and writeRawData depend on
	 * setDataSource having been called first.
	 */
	private MediaExtractor mMediaExtractor = null;
	private VideoPlayer mVideoPlayer = null;
	private AudioPlayer mAudioPlayer = null;
	private String mOnlineStreamingURL = "cb://localhost";
	
	/**
	 * Filled from the extractor's duration message and used as the clamp limit in
	 * getCurrentPosition and seekTo; it stays 0 until that message arrives.
	 */
	private int mDurationSeconds = 0;
	private int mEndOfFile = 0;
	/**
	 * Last seek target, reported by getCurrentPosition when neither player can give a position; it
	 * is -1 if no seek has happened.
	 */
	private int mSeekTime = -1;
	static final int TS_SYNC_BYTE = 71;
	
	private OnInfoListener mOnInfoListener = null;
	private VideoLocationListener mVideoLocationListener = null;
	/**
	 * Receives a copy of every audio and video packet and both codec configs, even when no
	 * recorder is attached.
	 */
	private AVBufferQueue mAVBufferQueue = new AVBufferQueue();
	private long mPacketDataSize = 0;
	/**
	 * Set to 1 only by setLiveStreamingFlag; when it is 1, writeRawData sends non-TS data to the
	 * extractor instead of the video player.
	 */
	private int mLivingFlag = 0;
	
	public MediaPlayer(Surface surface) {
		mAudioPlayer = new AudioPlayer();
		mVideoPlayer = new VideoPlayer(surface, mAudioPlayer);
	}

	/**
	 * Scans only the first 20 KiB as a run of boxes, each starting with a big-endian 4-byte size
	 * that includes those 4 bytes. The first 8 body bytes of each box are compared with the tag
	 * 'gpsi' written twice. On a match, 4 more bytes are skipped and size minus 16 bytes of
	 * payload are returned. For example, a 24-byte box gives an 8-byte payload. The method returns
	 * null if the file is shorter than 20 KiB, if no box matches, or if an IOException or
	 * OutOfMemoryError occurs. The stream is always closed.
	 */
	public static byte[] findMP4GPSData(String filename) {
		FileInputStream fIn = null;

		try {
			if (filename.startsWith("file://")) {
				filename = filename.substring(7); // remove "file://" prefix
			}
			int headerSize = 20 * 1024;
			byte[] headerArray = new byte[headerSize];
			byte[] upperLevelHeader = new byte[8];
			fIn = new FileInputStream(new File(filename));
			if (fIn.read(headerArray, 0, headerArray.length) < headerArray.length) {
				Log.d(TAG, "too little File:");
				return null;
			}

			ByteBuffer byteBufferFileContent = ByteBuffer.wrap(headerArray);
			byte[] gpspsi = new byte[] { 'g', 'p', 's', 'i', 'g', 'p', 's', 'i' };
			byteBufferFileContent.order(ByteOrder.BIG_ENDIAN);
			int remain = 0;
			int boxsizetemp = 0;

			while ((remain = byteBufferFileContent.remaining()) >= 4) {
				int boxsize = byteBufferFileContent.getInt();
				boxsizetemp = boxsize;
				remain = byteBufferFileContent.remaining();
				// Stops at a size that cannot hold its own header, or at one that runs past the 20
				// KiB window. Without this check, get(box) would underflow.
				if (boxsize < 4 || remain < boxsize - 4) {
					break;
				}
				byte[] box = new byte[boxsize - 4];
				byteBufferFileContent.get(box);
				// Bodies shorter than 8 bytes cannot hold the tag, so they are skipped whole.
				if (box.length < upperLevelHeader.length) {
					continue;
				}
				ByteBuffer bytebufferbox = ByteBuffer.wrap(box);
				bytebufferbox.get(upperLevelHeader);
				Log.d(TAG, "fourcc = " + upperLevelHeader[0] + upperLevelHeader[1]
					+ upperLevelHeader[2] + upperLevelHeader[3]);
				if (Arrays.equals(upperLevelHeader, gpspsi) && bytebufferbox.remaining() >= 4) {
					// payload follows 4 size bytes, 8 tag bytes and 4 more bytes
					bytebufferbox.getInt(); // skip 4 bytes after the tag
					boxsizetemp = boxsizetemp - 16;
					byte[] miniContent = new byte[boxsizetemp];
					bytebufferbox.get(miniContent);
					return miniContent;
				}				
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			if (fIn != null) {
				try {
					fIn.close();
				} catch (IOException ignored) {
				}
			}
		}
		return null;
	}
	
	/**
	 * Always returns 0. A null url falls back to the default streaming URL.
	 */
	public int setDataSource(String url) {
		if (null == url)
			url = mOnlineStreamingURL;
		mMediaExtractor = new MediaExtractor(url);
		mMediaExtractor.setListener(this);

		Log.d(TAG, "setDataSource url=" + url);
		if (url.endsWith(".mp4") && !url.startsWith("http://")) {
			final String filename = url;
			// The GPS scan runs on its own thread. It reads mVideoLocationListener only when the
			// scan finishes, so a listener set before that point still gets the data.
			new Thread() {
				public void run() {
					Log.d(TAG, "Current File name = " + filename);
					byte[] buffer = findMP4GPSData(filename);
					if (mVideoLocationListener != null && buffer != null) {
						mVideoLocationListener.onVideoLocationDataBuffer(ByteBuffer
								.wrap(buffer));
					}
				};
			}.start();
		}

		// Sets only the audio player's live flag; mLivingFlag is changed only by
		// setLiveStreamingFlag.
		if(url.startsWith("p2p://"))
			mAudioPlayer.setLiveStreamingFlag();

		return 0;
	}
	
	public int setLiveStreamingFlag() {
		this.mLivingFlag = 1;
		return mAudioPlayer.setLiveStreamingFlag();
	}
    
    /**
     * Stream ids 0 (audio) and 1 (video) are the values passed to the buffer queue. Config and
     * status messages use the 100000 range.
     */
    public void writeExtractorData(int type, byte[] buffer, int bufsize)
    {
    	switch (type) {
    	case 1: // audio packet
    		if(mAudioPlayer != null) {
    			mAudioPlayer.addAudioPacket(buffer, bufsize);
    			mAVBufferQueue.writeAVData(buffer, bufsize, 0);
    		}
    		break;
    	case 2: // video packet
    		if (mVideoPlayer != null) {
    			mVideoPlayer.addVideoPacket(buffer, bufsize);
    			// Adds the full array length, not bufsize.
    			mPacketDataSize += buffer.length;
    			mAVBufferQueue.writeAVData(buffer, bufsize, 1);
    		}
    		break;
    	case 3: // GPS packet
    		if (mVideoPlayer != null) {
    			mVideoPlayer.addGPSPacket(buffer, bufsize);
    		}
    		break;
    	case 100000: // audio config
    		Log.d(TAG, "MediaExtractor Audio STATUS_CONFIG coming size :" + buffer.length);
    		if (mAudioPlayer != null) {
    			mAudioPlayer.addAudioConfig(buffer);
    			mAVBufferQueue.setAudioConfigData(buffer);
    		}
    		break;
    	case 100001: // video config
    		Log.d(TAG, "MediaExtractor Video STATUS_CONFIG coming size :" + buffer.length);
    		if (mVideoPlayer != null) {
    			mVideoPlayer.addVideoConfig(buffer);
    			mAVBufferQueue.setVideoConfigData(buffer);
    		}
    		break;
    	case 100002: // duration
			// The first 4 bytes are read as a little-endian int. For example, bytes 10 27 00 00
			// (hex) give 10000, which is reported as MEDIA_DURATION_UPDATE.
			int mDuration = 0;
    		ByteBuffer byteBufferDuration = ByteBuffer.wrap(buffer);
			byteBufferDuration.order(ByteOrder.LITTLE_ENDIAN);
			mDuration = byteBufferDuration.getInt();
			mDurationSeconds = mDuration;
			Log.d(TAG, "MediaPlayer mDurationSeconds:" + mDurationSeconds);
			if (mOnInfoListener != null)
				mOnInfoListener.onInfo(this, 1000, mDurationSeconds, 0);
    		break;
    	case 100003: // end of file
    		// Only the first byte is stored, and seekTo resets it to 0.
    		mEndOfFile = buffer[0];
			Log.d(TAG, "End of File Reach: " + mEndOfFile);
    		break;
    	case 100004: // stream start absolute time
    		ByteBuffer absTimeBuf = ByteBuffer.wrap(buffer);
    		absTimeBuf.order(ByteOrder.LITTLE_ENDIAN);
    		int abs_time = absTimeBuf.getInt();

    		Log.d(TAG, "Stream Start Absolute time is: " + abs_time);
			if (mOnInfoListener != null)
				this.mOnInfoListener.onInfo(this, 1001, abs_time, 0);
    		break;
		default:
			Log.e(TAG, "MediaExtractor Error Happen:" + type);
			break;
    	}
    }
    
    // TS data goes to the extractor; other data is passed to the video player unless live streaming
    public int writeRawData(ByteBuffer byteBuffer) {
    	if (byteBuffer == null) {
    		return -1;
    	}
    	// Copies all remaining bytes, which moves the caller's buffer position to its limit.
    	byte[] inBytes = new byte[byteBuffer.remaining()];
    	byteBuffer.get(inBytes);
    	// 71 is the TS sync byte 0x47. Outside live mode, data that does not start with it goes
    	// straight to the video player with a size of 0, and the method returns -1.
    	if (inBytes[0] != TS_SYNC_BYTE) {
    		if (mLivingFlag != 1) {
	    		if (mVideoPlayer != null){
	    			mVideoPlayer.addVideoPacket(inBytes, 0);
	    		}
	    		return -1;
    		}
    	}
    	if (mMediaExtractor != null) {
    		return mMediaExtractor.writeBuffer(inBytes);
    	}
    	return -1;
    }
	
	/**
	 * Starts audio, then video, then the extractor, so packets only arrive once both players are
	 * running. It returns -1 at the first failure and does not start the remaining components.
	 */
	public int start() {
		if (mAudioPlayer != null) {
			if (mAudioPlayer.start() != 0) {
				Log.e(TAG, "AudioPlayer Start Failed");
				return -1;
			}
		}
		
		if (mVideoPlayer != null) {
			if (mVideoPlayer.start() != 0) {
				Log.e(TAG, "VideoPlayer Start Failed");
				return -1;
			}
		}
		
		if (mMediaExtractor != null) {
			if (mMediaExtractor.start() != 0) {
				Log.e(TAG, "MediaExtractor Start Failed");
				return -1;
			}
		}
		return 0;
	}

    /**
     * Each component is stopped even if another one fails, then set to null. No method here
     * creates the players again, so playback after stop needs a new MediaPlayer.
     */
    public int stop() {
    	if (mAudioPlayer != null) {
    		if (mAudioPlayer.stop() != 0) {
    			Log.e(TAG, "AudioPlayer stop Failed");
    		}
    		mAudioPlayer = null;
    	}
    	
    	if (mMediaExtractor != null) {
    		if (mMediaExtractor.stop() != 0) {
    			Log.e(TAG, "MediaExtractor stop Failed");
    		}
    		mMediaExtractor = null;
    	}
    	
    	if (mVideoPlayer != null) {
    		if (mVideoPlayer.stop() != 0) {
    			Log.e(TAG, "VideoPlayer stop Failed");
    		}
    		mVideoPlayer = null;
    	}
    	
    	return 0;
    }
    
    public int mute(int mute) {
    	if (mAudioPlayer != null) {
    		mAudioPlayer.mute(mute);
    	}
    	return 0;
    }

    /**
     * Prefers the audio position, where -1 means none is available, then falls back to video. The
     * result is capped at the duration; for example, 61000 with a duration of 60000 gives 60000.
     * If it is still -1, the last seek target is returned.
     */
    public int getCurrentPosition() {
		int audioposition = 0;
		audioposition = mAudioPlayer.getCurrentPosition();
		if (audioposition == -1) {
			audioposition = mVideoPlayer.getCurrentPosition();
		}
		if (audioposition > mDurationSeconds) {
			audioposition = mDurationSeconds;
		}
		if (audioposition == -1) {
			audioposition = mSeekTime;
		}
		return audioposition;
	}

    /**
     * A result of 0 from the audio player means no audio time, so the video player's elapsed time
     * is used instead.
     */
    public int getPastDurationFromLastPlayback() {
		int pastduration = 0;
		pastduration = mAudioPlayer.getPastDurationFromLastPlayback();

		if (pastduration != 0) {
			return pastduration;
		}
		return mVideoPlayer.getPastVideoTime();
    }
    
    public int pause() {
    	if (mAudioPlayer != null)
    		mAudioPlayer.pause();
    	if (mVideoPlayer != null)
    		mVideoPlayer.pause();
    	return 0;
    }
    
    public int resume() {
    	if (mAudioPlayer != null)
    		mAudioPlayer.resume();
    	if (mVideoPlayer != null)
    		mVideoPlayer.resume();
    	return 0;
    }
    
    /**
     * Resumes first if playback is paused and clears the end-of-file flag. The target is kept at
     * least 2000 below a duration of 2000 or more; for example, a duration of 10000 and a request
     * of 9500 gives 8000. The extractor seeks before flush drops the data already buffered in the
     * extractor and both players.
     */
    public int seekTo(int msec) {
    	
    	if (!isPlaying())
    		resume();
    	
    	mEndOfFile = 0;
    	if (mDurationSeconds >= 2000)
    		msec = Math.min(msec, mDurationSeconds - 2000);
    	mSeekTime = msec;
		mMediaExtractor.seek(msec);
		flush();
    	return 0;
    }

	public long getPacketDataSize() {
		return mPacketDataSize;
	}

	public void setPacketDataSize(long size) {
		mPacketDataSize = size;
	}

	public void setAudioMute(int audioMute) {
		mAudioPlayer.mute(audioMute);
	}

	/**
	 * Callback from the extractor that setDataSource registered.
	 */
	@Override
	public void OnExtractorMsg(int msg, byte[] buffer, int bufsize) {
		writeExtractorData(msg, buffer, bufsize);
	}
	
	public void flush() {
		if (mMediaExtractor != null) {
			mMediaExtractor.flush();
		}
		if (mAudioPlayer != null) {
			mAudioPlayer.flush();
		}
		if (mVideoPlayer != null) {
			mVideoPlayer.flush();
		}
	}

	public int setInfoListener(OnInfoListener mOnInfoListener) {
		this.mOnInfoListener = mOnInfoListener;
		return 0;
	}
	
	public void setLocationListener(VideoLocationListener listener) {
		mVideoLocationListener = listener;
		if (mVideoPlayer != null) {
			mVideoPlayer.setLocationListener(listener);
		}
	}

	public void setBufferingListener(OnBufferListener onBufferListener) {
		mAudioPlayer.setBufferListener(onBufferListener);
		
	}

	/**
	 * When the audio player exists, it alone decides the result, even if a video player is
	 * present.
	 */
	public boolean isPlaying() {
		if (mAudioPlayer != null)
			return mAudioPlayer.isPlaying();
		else
			return mVideoPlayer != null && mVideoPlayer.isPlaying();
	}

    public int getDuration() {
    	return mDurationSeconds;
    }
    
    public int isEOF() {
    	return mEndOfFile;
    }

	public int getVideoShowNumber() {
		int frameNumber = mVideoPlayer.getDisplayFrameNumber();

		return frameNumber;
	}

	public void setFastMode(boolean boost) {
		if (mVideoPlayer != null) {
			mVideoPlayer.setFastMode(boost);
		}

	}
	
	public void setVideoResolution(int width, int height) {
		if (mVideoPlayer != null) {
			mVideoPlayer.setVideoResolution(width, height);
		}
	}
	
	/**
	 * just for media recorder use
	 */
	AVBufferQueue getAVBufferQueue() {
		return mAVBufferQueue;
	}
}
