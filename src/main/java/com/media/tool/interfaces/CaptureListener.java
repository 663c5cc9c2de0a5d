/*
 * Reports capture progress and completion, each returning an int to the caller.
 */
package com.media.tool.interfaces;

public interface CaptureListener {
	public abstract int onCaptureProcess (int progress);
	
	public abstract int onCaptureFinish ();
}
