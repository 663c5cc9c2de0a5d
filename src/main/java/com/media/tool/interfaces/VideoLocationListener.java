/*
 * Receives location updates from video as parsed GPSData or a raw ByteBuffer.
 */
package com.media.tool.interfaces;

import com.media.tool.GPSData;

import java.nio.ByteBuffer;

public interface VideoLocationListener {
	public int onVideoLocationChange(GPSData g);
	public int onVideoLocationDataBuffer(ByteBuffer g);
}
