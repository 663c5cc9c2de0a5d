/*
 * Declares the events a media player reports to its client: seek completion, preparation, playback
 * end, resolution change, first frame, end of file, taps, start time, stream mode, errors,
 * recording done, buffering and download size.
 */
package com.media.tool.interfaces;

public interface Callback {
	
	public abstract void onMediaSeekComplete ();
	
	public abstract void onMediaPrepared();
	
	public abstract void onPlaybackComplete();
	
	public abstract void onVideoResolutionChanged(int width, int height);
	
	public abstract void onFirstFrame();
	
	public abstract void onEndOfFile();
	
	public abstract void onClick ();

	public abstract void onDoubleClick ();
	
	public abstract void onStartUnixTime (int st);
	
	public abstract void onStreamMode (int mode);
	
	public abstract void onMediaErr (int err);
	
	public abstract void onRecorderDone ();
	
	public abstract void onBuffering(boolean b);
	
	public abstract void onDownloadSize(int size);
	
}
