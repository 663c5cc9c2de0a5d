/*
 * Receives typed messages carrying a byte array and its valid length.
 */
package com.media.tool.interfaces;

public interface ExtractorListener {
	public abstract void OnExtractorMsg (int type, byte[] data, int len);
}
