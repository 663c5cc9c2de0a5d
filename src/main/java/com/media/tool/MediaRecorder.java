/*
 * Records the stream that MediaPlayer is playing into an MP4 file on its own thread. It reads
 * packets from the player's shared AVBufferQueue. Call setOutputFile, then startRecord, which
 * creates the MediaMuxer and starts the thread. The thread builds the tracks from the queue's
 * config data, writes packets until stopRecord sets mExit, and then releases the muxer.
 */
package com.media.tool;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaRecorder extends Thread {
	private AVBufferQueue mAVBufferQueue = null;
	private boolean mExit = false;
	private String mRecordFile = null;
	private MediaMuxer mMediaMuxer = null;
	private int mAudioTrackIndex = -1;
	private int mVideoTrackIndex = -1;
	private String TAG = "MT_MediaRecorder";

	public MediaRecorder(MediaPlayer mMediaPlayer) {
		mAVBufferQueue = mMediaPlayer.getAVBufferQueue();
		Log.d(TAG, "MediaRecorder mAVBufferQueue = " + mAVBufferQueue);
	}

	/**
	 * Creates any missing parent directories before the muxer opens the file.
	 */
	public void setOutputFile(String filename) {
		File f = new File(filename);
		String parentDir = f.getParent();
		File dirF = new File(parentDir);
		if (!dirF.exists()) {
			dirF.mkdirs();
		}
		mRecordFile = filename;
		Log.d(TAG, "setOutputFile mRecordFile = " + mRecordFile);
	}

	public int startRecord() {
		// A Thread can only be started once, so each recording needs a new MediaRecorder.
		if (getState() != Thread.State.NEW) {
			Log.e(TAG, "startRecord: recorder thread already started");
			return -1;
		}
		synchronized (this) {
			mExit = false;
		}
		try {
			mMediaMuxer = new MediaMuxer(mRecordFile,
					MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			Log.e(TAG, "MediaMuxer Create Failed:" + e);
			return -1;
		}
		mAVBufferQueue.startRead();
		super.start();
		Log.d(TAG, "startRecord");
		return 0;
	}

	/**
	 * The loop checks mExit only between reads, so the muxer is released after the current
	 * readAVData returns.
	 */
	public void stopRecord() {
		synchronized (this) {
			mExit = true;
		}
		mAVBufferQueue.stopRead();
		Log.d(TAG, "stopRecord");
	}

	@Override
	public void run() {
		Log.d(TAG, "MediaRecorder Thread Start");
		if (mMediaMuxer == null) {
			return;
		}
		writeHeader();
		while (true) {
			synchronized (this) {
				if (mExit) {
					break;
				}
			}

			MediaPacket packet = mAVBufferQueue.readAVData();
			if (packet == null) {
				continue;
			}
			writePacket(packet);
		}
		writeTailer();
		Log.d(TAG, "MediaRecorder Thread Exit");
	}

	private void writeTailer() {
		mMediaMuxer.release();
	}

	private void writePacket(MediaPacket packet) {
		MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();
		bufInfo.offset = 0;
		bufInfo.size = packet.size();
		// Packet PTS is in milliseconds and the muxer expects microseconds; for example, 40 ms
		// becomes 40000.
		bufInfo.presentationTimeUs = 1000 * packet.mPTS;
		bufInfo.flags = (packet.isAudio() || packet.isVideoKeyFrame()) ? MediaCodec.BUFFER_FLAG_SYNC_FRAME
				: 0;
		ByteBuffer dataBuffer = ByteBuffer.wrap(packet.mData);
		// Packets for a track that writeHeader did not add are dropped.
		if (packet.isAudio() && mAudioTrackIndex != -1) {
			// skip the 7-byte header in front of audio data
			bufInfo.offset = 7;
			bufInfo.size = packet.size() - 7;
			mMediaMuxer.writeSampleData(mAudioTrackIndex, dataBuffer, bufInfo);
		}
		if (packet.isVideo() && mVideoTrackIndex != -1) {
			mMediaMuxer.writeSampleData(mVideoTrackIndex, dataBuffer, bufInfo);
		}
	}

	/**
	 * The tracks exist only if the configs had arrived before recording started. The video track
	 * has a fixed size of 1280x720, with SPS and PPS as csd-0 and csd-1. The audio track is 8000
	 * Hz mono AAC, with csd-0 taken from a stored audio packet. MediaMuxer requires every addTrack
	 * call to come before start.
	 */
	private void writeHeader() {
		byte[] videoConfigData = mAVBufferQueue.getVideoConfigData();
		byte[] audioConfigData = mAVBufferQueue.getAudioConfigData();
		byte[] audioPacket = mAVBufferQueue.getAudioPacket();

		if (videoConfigData != null) {
			MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc",
					1280, 720);
			ByteBuffer spsBuffer = utils.findSPSSize(videoConfigData);
			ByteBuffer ppsBuffer = utils.findPPSSize(videoConfigData);
			videoFormat.setByteBuffer("csd-0", spsBuffer);
			videoFormat.setByteBuffer("csd-1", ppsBuffer);
			mVideoTrackIndex = mMediaMuxer.addTrack(videoFormat);
		}

		if (audioConfigData != null) {
			MediaFormat audioFormat = MediaFormat.createAudioFormat(
					"audio/mp4a-latm", 8000, 1);
			Log.d(TAG, "writeHeader config: " + new String(audioConfigData));
			ByteBuffer bb = utils.retriveCSDfromAACPacket(audioPacket);
			audioFormat.setByteBuffer("csd-0", bb);
			mAudioTrackIndex = mMediaMuxer.addTrack(audioFormat);
		}
		mMediaMuxer.start();
		Log.d(TAG, "writeHeader mVideoTrackIndex = " + mVideoTrackIndex
				+ " mAudioTrackIndex " + mAudioTrackIndex);
	}
}
