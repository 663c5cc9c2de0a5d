/*
 * Receives a processing result as a method code, an int and a Bitmap.
 */
package com.media.tool.interfaces;

import android.graphics.Bitmap;

public interface MediaProcessListener {
	public abstract void MediaProcessCallback(int method, int res0, Bitmap bmp);
}
