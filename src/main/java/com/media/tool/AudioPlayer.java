/*
 * Decodes audio packets with a MediaCodec and plays the decoded PCM through a streaming
 * AudioTrack, with decoding done on a private HandlerThread. Callers pass a "key:value," config to
 * addAudioConfig, which builds the track, and then pass packets to addAudioPacket, where the first
 * packet configures the decoder. A decode message that reposts itself takes the oldest queued
 * packet, records its PTS as the clock base and decodes it outside the lock. The queue and all
 * flags share the mObject monitor, whose wait/notify ties together producer back-pressure, pause,
 * buffering and the decode loop.
 */
package com.media.tool;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.media.tool.interfaces.OnBufferListener;

import java.lang.reflect.Method;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * start must be called after construction; stop quits the worker looper, so decode messages posted
 * after stop are not handled.
 */
class AudioPlayer {
    private final String MT8227_CARCENTER_PRODUCT = "generic_ac8317";
    /**
     * Lock and monitor for the packet queue, the flags and mAudioTrack, shared by producer threads
     * and the worker thread.
     */
    private final Object mObject = new Object();
    /**
     * Compared with getBufferDuration, a PTS span that the logs treat as milliseconds.
     */
    private final int AUDIO_MAX_BUFFER_TIME = 5000;
    private final int AUDIO_MIN_BUFFER_TIME = 1000;
    private static final int PCM_S16LE_ID= 65536;
    private static final int MP3_CODEC_ID = 86017;
    private static final int AAC_CODEC_ID = 86018;
    private static final int MSG_AUDIO_DECODER_DECODE = 10000;
    private String TAG = "MT_AudioPlayer";
    private String mMimeString = "audio/mp4a-latm";
    private MediaCodec mMediaCodec = null;
    private AudioTrack mAudioTrack = null;
    private HandlerThread mWorkThread = null;
    private AudioHandler mAudioHandler= null;
    private ByteBuffer[] mCodecInputBuffers = null;
    private ByteBuffer[] mCodecOutputBuffers = null;
    /**
     * Last position returned while playing; getCurrentPosition returns it unchanged while paused,
     * which freezes the clock.
     */
    private int mCurrentPosition = -1;
    /**
     * PTS of the packet most recently handed to the decoder; -1 until the first one and again
     * after flush.
     */
    private int mCurrentMediaPosition = -1;
    /**
     * Wall-clock ms at which mCurrentMediaPosition was taken, used to extrapolate the position.
     */
    private long mAudioUpdateTime = -1;
    private int mStartPlaybackPosition = -1;
    private int mCodecId = 0;
    private int mSampleRate = 8000;
    private int mPlaybackSampleRate = 8000;
    private int mChannel = 1;
    private int mBitDepth = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Stays 0 until initDecode succeeds on an incoming packet.
     */
    private int mCodecInited = 0;
    private List<MediaPacket> mDataList = new ArrayList<>();
    private OnBufferListener mOnBufferListener = null;
    /**
     * 1 while buffering: the worker sets it when the queue runs dry, and addAudioPacket clears it
     * once more than AUDIO_MIN_BUFFER_TIME is queued.
     */
    private int mWaitBuffer = 1;
    private int mPaused = 0;
    private int mStopped = 0;
    /**
     * Flush request set by flush and consumed by decodeAndOutput, so MediaCodec.flush runs on the
     * thread that feeds the codec.
     */
    private int mAudioFlush = 0;
    /**
     * When set, addAudioPacket trims the queue or speeds up playback instead of blocking the
     * producer.
     */
    private int mLivingFlag = 0;//Living stream flag

    private class AudioHandler extends Handler {
        AudioHandler(Looper looper) {
            super(looper);
            // setThreadPriority(int) acts on the calling thread, so this applies to whichever
            // thread constructs the handler.
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUDIO_DECODER_DECODE : {
                    // Queues the next pass first, so every exit below, including the empty-queue
                    // break and the stopped return, is followed by another pass; the loop ends
                    // only when stop removes pending messages and quits the looper.
                    sendEmptyMessage(MSG_AUDIO_DECODER_DECODE);

                    MediaPacket mp = null;
                    synchronized (mObject) {
                        // Polls in 10 ms waits while paused; each wait releases the lock so
                        // producers and resume can run.
                        while (mPaused == 1) {
                            try {
                                mObject.wait(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // On an empty queue, reports buffering start, raises mWaitBuffer and
                        // blocks until a producer, flush, pause, resume or stop notifies.
                        if (mDataList.isEmpty()) {
                            try {
                                if (mOnBufferListener != null) {
                                    mOnBufferListener.onBuffeing(0, 0, 0);
                                }

                                mWaitBuffer = 1;
                                if (mStopped == 1) {
                                    Log.d(TAG, "start wait mStopped = " + mStopped);
                                    return;
                                } else {
                                    Log.d(TAG, "start mObject wait");
                                    mObject.wait();
                                    Log.d(TAG, "stop mObject wait");
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // After waking, this pass ends; the message already posted retries the
                            // dequeue.
                            break;
                        }

                        mp = mDataList.get(0);
                        // This PTS becomes the clock base for getCurrentPosition.
                        mCurrentMediaPosition = mp.mPTS;

                        mAudioUpdateTime = System.currentTimeMillis();
                        mDataList.remove(0);
                        // Wakes one waiter, such as a producer held by back-pressure, which also
                        // times out every 5 ms on its own.
                        mObject.notify();
                    }

                    // Runs outside the lock so producers can keep queuing while dequeueInputBuffer
                    // blocks.
                    decodeAndOutput(mp.mData);
                    break;
                }
            }
        }
    }

    AudioPlayer() {
        mWorkThread = new HandlerThread("AudioPlayer");
        mWorkThread.start();
        // getLooper blocks until the new thread has prepared its looper.
        mAudioHandler = new AudioHandler(mWorkThread.getLooper());
    }

    int start() {
        mStopped = 0;
        // Posts only the first decode message; the handler keeps the loop going from then on.
        mAudioHandler.sendEmptyMessage(MSG_AUDIO_DECODER_DECODE);
        return 0;
    }

    /**
     * Drops queued packets and leaves the codec flush to the worker; resetting the positions makes
     * getCurrentPosition return -1 and makes the next packet the new start.
     */
    void flush() {
        synchronized (mObject) {
            mDataList.clear();
            mObject.notify();

            mAudioFlush = 1;
            mCurrentMediaPosition = -1;
            mStartPlaybackPosition = -1;
        }
    }

    void setBufferListener(OnBufferListener listener) {
        mOnBufferListener = listener;
    }

    /**
     * The notify wakes a worker blocked on an empty queue so it enters the pause poll.
     */
    void pause() {
        synchronized (mObject) {
            if (mPaused == 0) {
                mPaused = 1;
                mObject.notify();
            }
        }
    }

    /**
     * The notify wakes a worker waiting on an empty queue; the pause poll also ends by timeout.
     */
    void resume() {
        synchronized (mObject) {
            if (mPaused == 1) {
                mPaused = 0;
                mObject.notify();
            }
        }
    }

    boolean isPlaying() {
        synchronized (mObject) {
            return mPaused == 0;
        }
    }

    /**
     * Example: a packet with PTS 2000 dequeued at wall time T and a call at T+250 give 2250.
     */
    int getCurrentPosition() {
        if (mCurrentMediaPosition == -1) {
            return -1;
        }

        if (mPaused == 1) {
            return mCurrentPosition;
        } else {
            mCurrentPosition = (int)(mCurrentMediaPosition + System.currentTimeMillis() - mAudioUpdateTime);
            return mCurrentPosition;
        }
    }

    /**
     * Subtracts the first PTS queued since construction or flush from the latest dequeued PTS; if
     * either is still -1, the result is off by that value.
     */
    int getPastDurationFromLastPlayback() {
        Log.d(TAG, "mStartPlaybackPosition = " + mStartPlaybackPosition + " mCurrentMediaPosition = " + mCurrentMediaPosition);
        return (mCurrentMediaPosition - mStartPlaybackPosition);
    }

    /**
     * Sets the flags, empties the queue and wakes the worker before removing messages, quitting
     * the looper and releasing codec and track; any exception is printed and 0 is still returned.
     */
    int stop() {
        try {
            synchronized (mObject) {
                mPaused = 0;
                mStopped = 1;
                Log.d(TAG, "stop call mStopped = " + mStopped);
                mDataList.clear();
            
                mObject.notify();
            
                mAudioHandler.removeMessages(MSG_AUDIO_DECODER_DECODE);
                mWorkThread.quit();
            
                if (mMediaCodec != null) {
                    mMediaCodec.stop();
                    mMediaCodec.release();
                }
            
                if (mAudioTrack != null) {
                    mAudioTrack.stop();
                    mAudioTrack.release();
                    mAudioTrack = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Each call queues one packet and drains at most one output buffer, waiting up to 5000 µs, so
     * output left in the codec comes out on later calls.
     */
    private void decodeAndOutput(byte[] data) {
        try {
            synchronized (mObject) {
                if (mAudioFlush == 1) {
                    mMediaCodec.flush();
                    mAudioFlush = 0;
                }
            }

            // A timeout of -1 blocks until an input buffer is free.
            int inputBufferIndex = mMediaCodec.dequeueInputBuffer(-1);

            if (inputBufferIndex < 0) {
                Log.d(TAG, "failed to dequeueInputBuffer buffer");
                return;
            }

            int skipByte = 0;

            // skip the 7-byte ADTS header
            if (data[0] == -1 && data[1] == -15) {
                skipByte = 7;
            }

            // rewind sets the position to 0 but keeps the limit, so a packet larger than the
            // buffer throws BufferOverflowException, which is caught below.
            mCodecInputBuffers[inputBufferIndex].rewind();
            mCodecInputBuffers[inputBufferIndex].put(data, skipByte, data.length - skipByte);
            // Presentation time and flags are 0; timing comes from the queued PTS, not from the
            // codec.
            mMediaCodec.queueInputBuffer(inputBufferIndex, 0, data.length - skipByte, 0, 0);

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(info, 5000);

            if (outputBufferIndex >= 0) {
                // Copies info.size bytes starting at the buffer's current position.
                final byte[] d = new byte[info.size];
                mCodecOutputBuffers[outputBufferIndex].get(d);
                mCodecOutputBuffers[outputBufferIndex].clear();

                AudioTrack track = mAudioTrack;
                if (d.length > 0 && track != null) {
                    // In MODE_STREAM a blocking write paces the decode loop to the playback rate.
                    track.write(d, 0, d.length);
                }

                mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // Refreshes the cached array that indexes from dequeueOutputBuffer refer to.
                mCodecOutputBuffers = mMediaCodec.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Subsequent data will conform to new format.
                MediaFormat newFormat = mMediaCodec.getOutputFormat();
                Log.d(TAG, "Output format has changed to " + newFormat);
                // Plays at the decoder's reported output sample rate.
                mAudioTrack.setPlaybackRate(newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            }
        } catch (IllegalStateException | ArrayIndexOutOfBoundsException| BufferOverflowException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example input "codec_id:86018,samplerate:44100,channel:2"; keys are matched by substring,
     * absent keys keep earlier values, and a matched key without ':' throws.
     */
    void addAudioConfig(byte[] data) {
        String str = new String(data);
        String[] aryPacket = str.split(",");
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;

        for (String aryPacket1 : aryPacket) {
            String[] aryMessage = aryPacket1.split(":");
            if (aryMessage[0].contains("codec_id")) {
                mCodecId = Integer.parseInt(aryMessage[1]);
            }

            if (aryMessage[0].contains("samplerate")) {
                // The parsed sample rate is stored in mSampleRate and used when the track is
                // built.
                mSampleRate = Integer.parseInt(aryMessage[1]);
            }

            if (aryMessage[0].contains("channel")) {
                mChannel = Integer.parseInt(aryMessage[1]);
                // Any channel count other than 2 is played as mono.
                if (mChannel == 2) {
                    channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                } else {
                    channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                }
            }
        }

        Log.d(TAG, "Create Audio Track mSampleRate = " + mSampleRate + " mChannel = " + mChannel + " bit = " + mBitDepth);
        // Twice the platform minimum, and ten times the minimum for MP3 after the factor below.
        int mAudioBufferSize = AudioTrack.getMinBufferSize(mSampleRate, channelConfig, mBitDepth) * 2;
        if (mCodecId == MP3_CODEC_ID) {
            mAudioBufferSize = 5 * mAudioBufferSize;//five times the usual size for MP3
        }
        // Built under the lock because the worker and mute read mAudioTrack.
        synchronized (mObject) {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, channelConfig,
            mBitDepth, mAudioBufferSize, AudioTrack.MODE_STREAM);
            mAudioTrack.play();
        }
        Log.d(TAG, "mAudioTrack = " + mAudioTrack + " audioBufferSize = " + mAudioBufferSize);
    }

    /**
     * Span between the oldest and newest queued PTS, not a sum of durations; one packet gives 0.
     */
    private int getBufferDuration() {
        synchronized (mObject) {
            if (mDataList.size() == 0) {
                return 0;
            }

            MediaPacket mp = mDataList.get(0);
            MediaPacket mpLast = mDataList.get(mDataList.size() - 1);
            return (mpLast.mPTS - mp.mPTS);
        }
    }

    /**
     * The first packet configures the decoder from its own bytes; if that fails the packet is
     * dropped and the next call tries again.
     */
    void addAudioPacket(byte[] data, int pts) {
        synchronized (mObject) {
            if (mCodecInited == 0) {
                if (initDecode(data) == -1) {
                    return;
                }

                mCodecInited = 1;
            }

            MediaPacket mp = new MediaPacket(data, pts);
            if (mStartPlaybackPosition == -1) {
                mStartPlaybackPosition = pts;
            }
            mDataList.add(mp);
            if (mLivingFlag == 0) {
                // Non-live back-pressure: with 0..5100 queued, the producer waits in 5 ms steps,
                // releasing the lock, until the worker has removed packets up to PTS 100.
                while (getBufferDuration() > AUDIO_MAX_BUFFER_TIME) {
                    try {
                        mObject.wait(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Live streams: above 50000 the queue is emptied, above 5000 playback runs at
                // 21/20 of the rate (44100 gives 46305), and below 1000 the rate is restored;
                // between 1000 and 5000 nothing changes.
                if (getBufferDuration() > 50000) {//buffer more than 50s
                    Log.d(TAG, "Living Stream buffer too big " + getBufferDuration() + "ms, drop the buffer");
                    mDataList.clear();
                    // Returns before the buffering check, so the queue is empty while mWaitBuffer
                    // keeps its value.
                    return;
                } else if (getBufferDuration() > 5000) {
                    if (mPlaybackSampleRate != mSampleRate * 21 / 20) {//buffer more than 5s, play 5% faster
                        mPlaybackSampleRate = mSampleRate * 21 / 20;
                        if (mAudioTrack != null) {
                            mAudioTrack.setPlaybackRate(mPlaybackSampleRate);
                        }
                        Log.d(TAG, "Living Stream buffer a little big " + getBufferDuration() + "ms, set audio samplerate to " + mPlaybackSampleRate);
                    }
                } else if (getBufferDuration() < 1000) {
                    if (mPlaybackSampleRate != mSampleRate) {//buffer less than 1s, back to normal rate
                        mPlaybackSampleRate = mSampleRate;
                        if (mAudioTrack != null) {
                            mAudioTrack.setPlaybackRate(mPlaybackSampleRate);
                        }
                        Log.d(TAG, "Living Stream buffer " + getBufferDuration() + "ms, set audio samplerate to " + mPlaybackSampleRate);
                    }
                }
            }

            // While buffering, once the span exceeds the minimum, notifyAll wakes the worker and
            // checkBuffering callers; otherwise progress is reported, for example 400 gives 40.
            if (mWaitBuffer == 1) {
                if (getBufferDuration() > AUDIO_MIN_BUFFER_TIME) {
                    mWaitBuffer = 0;
                    mObject.notifyAll();

                    if (mOnBufferListener != null) {
                        mOnBufferListener.onBuffeing(1, 0, 0);
                    }
                } else if (mOnBufferListener != null) {
                    int buffering = getBufferDuration() * 100 / AUDIO_MIN_BUFFER_TIME;
                    // Negative when the PTS values go backwards; nothing is reported in that case.
                    if (buffering < 0) {
                        return;
                    }
                    if (buffering > 100) {
                        buffering = 100;
                    }
                    mOnBufferListener.onBuffeing(0, buffering, 0);
                }
            }
        }
    }

    /**
     * Returns 0 when the codec is started and -1 on any failure, which leaves mCodecInited at 0.
     */
    private int initDecode(byte[] data) {
        byte[] extradata = null;
        try {
            if (mCodecId == AAC_CODEC_ID) {
                if (data[0] == -1 && data[1] == -15) {
                    mMimeString = "audio/mp4a-latm";

                    // Extracts the ADTS sampling-frequency index, the channel configuration spread
                    // over bytes 2 and 3, and the profile; the masks remove sign extension from
                    // the shifted bytes.
                    int samplingFrequencyIndex = (data[2] >> 2) & 0x0f;
                    int channelIndex = (((data[2] & 0x01) << 2) | ((data[3] >> 6) & 0x03));

                    int profile = data[2] >> 6 & 0x03;
                    // Audio object type is the ADTS profile plus 1, so profile 1 gives 2.
                    int codecProfile = (profile + 1) & 0x1f;
                    int freqIdx = samplingFrequencyIndex;
                    int chanCfg	= channelIndex;

                    // AudioSpecificConfig built from the ADTS header
                    extradata = new byte[2];
                    // Packs 5 bits of object type, 4 bits of frequency index and 4 bits of channel
                    // configuration; type 2, index 4, channels 2 give bytes 18 and 16.
                    extradata[0] = (byte)((codecProfile << 3) + ((freqIdx >> 1) & 0x07));
                    extradata[1] = (byte)(((freqIdx & 0x01) << 7) + (chanCfg << 3));

                    int[] mSampleRateTable = new int[] {
                        96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                        16000, 12000, 11025, 8000, 7350
                    };
                    // Index 4 gives 44100; an index of 13 to 15 throws
                    // ArrayIndexOutOfBoundsException, which the catch below turns into -1.
                    mSampleRate = mSampleRateTable[samplingFrequencyIndex];

                    int[] mChannelTable = new int[]{
                        0, 1/* mono */, 2/* STEREO */
                    };
                    // A channel configuration above 2 throws and yields -1 in the same way.
                    mChannel = mChannelTable[channelIndex];
                } else {
                    Log.e(TAG, "Only Support ADTS AAC now " + data[0] + " " + data[1]);
                    return -1;
                }
            } else if (mCodecId == MP3_CODEC_ID) {
                // MP3 and raw PCM get no csd-0; sample rate and channels come from addAudioConfig
                // or the defaults.
                mMimeString = "audio/mpeg";
            } else if (mCodecId == PCM_S16LE_ID) {
                mMimeString = "audio/raw";
            } else {
                Log.e(TAG, "Audio Codec ID Error = " + mCodecId);
                return -1;
            }

            // On products matching that constant, the named decoder is created whatever the MIME
            // type.
            if (android.os.Build.PRODUCT.contains(MT8227_CARCENTER_PRODUCT)) {
                mMediaCodec = MediaCodec.createByCodecName("OMX.google.aac.decoder");
                Log.d(TAG, "Build.Product = " + android.os.Build.PRODUCT + " Create Audio MediaCodec by name: OMX.google.aac.decoder");
            } else {
                mMediaCodec = MediaCodec.createDecoderByType(mMimeString);
                Log.d(TAG, "Build.Product = " + android.os.Build.PRODUCT + " Create Audio MediaCodec by tyoe: " + mMimeString);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(TAG, "ArrayIndexOutOfBoundsException:", e);
            return -1;
        } catch (Exception e) {
            Log.e(TAG, "createDecoderByType:" + mMimeString + " Failed", e);
            return -1;
        }

        Log.d(TAG, "mCodecId = " + mCodecId + " mSampleRate = " + mSampleRate + " mChanel = " + mChannel);

        final MediaFormat format = MediaFormat.createAudioFormat(mMimeString, mSampleRate, mChannel);
        if (extradata != null) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(extradata));
        }

        try {
            // No surface and no crypto; on failure the codec is released and nulled.
            mMediaCodec.configure(format, null, null, 0);
            mMediaCodec.start();
            mCodecInputBuffers = mMediaCodec.getInputBuffers();
            mCodecOutputBuffers = mMediaCodec.getOutputBuffers();
        } catch (Exception e) {
            e.printStackTrace();
            mMediaCodec.release();
            mMediaCodec = null;
            return -1;
        }

        Log.d(TAG, "Audio MediaCodec Create OK " + mMediaCodec);

        return 0;
    }

    /**
     * Reports buffering end only when the queue is empty; the list is read without the lock.
     */
    void fireBufferingEnd() {
        if (mOnBufferListener != null && mDataList.isEmpty()) {
            mOnBufferListener.onBuffeing(1, 0, 0);
        }
    }

    /**
     * Blocks the caller in 10 ms waits while buffering and data are queued and not stopped; it
     * returns at once if the queue is empty.
     */
    void checkBuffering() {
        synchronized (mObject) {
            while (mWaitBuffer == 1 && mStopped == 0 && !mDataList.isEmpty()) {
                try {
                    mObject.wait(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One-way switch; nothing here clears it.
     */
    int setLiveStreamingFlag() {
        mLivingFlag = 1;
        return 0;
    }

    //1 means mute, any other value restores full volume
    int mute(int muteFlag) {
        // Gain 0 or 1 goes to AudioTrack.setVolume; without a track nothing happens, yet 0 is
        // returned.
        synchronized (mObject) {
            if (mAudioTrack != null) {
                if (muteFlag == 1) {
                    setVolume(mAudioTrack, (float)0);
                } else {
                    setVolume(mAudioTrack, (float)1);
                }
            }
        }

        return 0;
    }

    /**
     * Looks up setVolume(float) by reflection; a missing method or a failed call ends in the catch
     * and returns -1, otherwise the call's int result is returned.
     */
    private int setVolume(AudioTrack audioTrack, float leftGain) {
        try {
            Class<?> audioTrackClass = Class.forName("android.media.AudioTrack");
            Method m = audioTrackClass.getMethod("setVolume", float.class);
            if (m == null) {
                Log.w(TAG, "not found setVolume");
                return -1;
            } else {
                Object ret = m.invoke(audioTrack, leftGain);

                Log.d(TAG, "setVolume return " + ret);
                return (Integer)ret;
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to call setVolume()");
            e.printStackTrace();
        }

        return -1;
    }
}
