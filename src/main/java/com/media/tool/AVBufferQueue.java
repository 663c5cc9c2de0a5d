/*
 * Hands packets from the thread that writes player data to a reader thread. writeAVData always
 * refreshes the latest audio packet, but it queues packets only while reading is on, and
 * readAVData takes them oldest first with a bounded wait. startRead must come before any packets
 * are queued, and stopRead wakes a waiting reader so it returns null. All members share one
 * monitor.
 */
package com.media.tool;

import java.util.LinkedList;

/**
 * Copies of the packets MediaPlayer hands to its players, for MediaRecorder to read. Packets are
 * queued only between startRead and stopRead. The codec config blobs and the latest audio packet
 * are kept at all times, because the recorder builds its track formats from them when it starts.
 */
class AVBufferQueue {
	private static final int READ_WAIT_MS = 100;

	private final LinkedList<MediaPacket> mPackets = new LinkedList<MediaPacket>();
	private boolean mReading = false;
	private byte[] mAudioConfigData = null;
	private byte[] mVideoConfigData = null;
	private byte[] mAudioPacket = null;

	/**
	 * type is MediaPacket.AUDIO_PACKET (0) or MediaPacket.VIDEO_PACKET (1); pts is in ms.
	 */
	synchronized void writeAVData(byte[] data, int pts, int type) {
		if (type == MediaPacket.AUDIO_PACKET) {
			mAudioPacket = data;
		}
		// Outside startRead/stopRead the packet is dropped here, so the queue can't grow while
		// nobody reads it.
		if (!mReading) {
			return;
		}
		mPackets.add(new MediaPacket(data, pts, type));
		notifyAll();
	}

	/**
	 * Returns the oldest queued packet, or null when none came within READ_WAIT_MS.
	 */
	synchronized MediaPacket readAVData() {
		if (mPackets.isEmpty()) {
			try {
				// Waits once at most. A wakeup that finds nothing queued, such as the one stopRead
				// sends, falls through to poll, which returns null on an empty list.
				wait(READ_WAIT_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return mPackets.poll();
	}

	synchronized void startRead() {
		mPackets.clear();
		mReading = true;
	}

	synchronized void stopRead() {
		mReading = false;
		mPackets.clear();
		notifyAll();
	}

	synchronized void setAudioConfigData(byte[] data) {
		mAudioConfigData = data;
	}

	synchronized byte[] getAudioConfigData() {
		return mAudioConfigData;
	}

	synchronized void setVideoConfigData(byte[] data) {
		mVideoConfigData = data;
	}

	synchronized byte[] getVideoConfigData() {
		return mVideoConfigData;
	}

	synchronized byte[] getAudioPacket() {
		return mAudioPacket;
	}
}
