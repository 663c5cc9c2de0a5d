/*
 * Holds one sample's bytes and PTS, with a type that defaults to audio and a GPS flag; the
 * key-frame check looks for a four-byte start code at the front of the data.
 */
package com.media.tool;

/**
 * Class holding a media sample's data and timestamp.
 */
public final class MediaPacket {
  static final int AUDIO_PACKET = 0;
  static final int VIDEO_PACKET = 1;
  int mType = AUDIO_PACKET;  // 1: video, 0: audio
  boolean isGPSPacket = false;

  public MediaPacket(byte[] data, int PTS) {
    mData = data;
    mPTS = PTS;
  }

  /**
   * Leaves mType at audio.
   */
  public MediaPacket(byte[] data, int PTS, boolean isGPSPacket) {
    this(data, PTS);
    this.isGPSPacket = isGPSPacket;
  }

  public MediaPacket(byte[] data, int PTS, int type) {
    this(data, PTS);
    mType = type;
  }

  public byte[] mData;
  public int mPTS;

  /**
   * Needs at least five bytes in mData, else it throws ArrayIndexOutOfBoundsException; only the
   * low four bits of the byte after the start code are compared with 5.
   */
  boolean isVideoKeyFrame() {
    // 0x0, 0x0, 0x0, 0x1, (nal type & 0x0f) == 5;
    if (mType != VIDEO_PACKET) {
      return false;
    }
    if ((mData[0] == 0x0) &&
            (mData[1] == 0x0) &&
            (mData[2] == 0x0) &&
            (mData[3] == 0x1) &&
            ((mData[4] & 0x0F) == 0x5)) {
      return true;
    }
    return false;
  }

  String getPacketType() {
    // Any type other than AUDIO_PACKET prints as "Video", though isVideo is true only for
    // VIDEO_PACKET.
    return mType == AUDIO_PACKET ? "Audio" : "Video";
  }

  boolean isVideo() {
    return mType == VIDEO_PACKET;
  }

  boolean isAudio() {
    return mType == AUDIO_PACKET;
  }

  @Override
  public String toString() {
    return "type: " + getPacketType() + " videoKey: " + isVideoKeyFrame()
            + " size: " + size() + " time: " + mPTS;
  }

  public int size() {
    return mData.length;
  }


}
