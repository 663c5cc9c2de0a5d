/*
 * Receives info events from a MediaPlayer as a code and two extra values.
 */
package com.media.tool.interfaces;

import com.media.tool.MediaPlayer;

public interface OnInfoListener {
	boolean onInfo(MediaPlayer mp, int whatInfo, int extra, int extra2);
}
