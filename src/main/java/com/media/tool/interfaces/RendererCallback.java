/*
 * Passes each drawn texture and its output size out, returning an int, and reports animation start
 * and end.
 */
package com.media.tool.interfaces;

public interface RendererCallback {
	int onDrawFrame(int cleanTextureID, int outWidth, int outHeight);
	
	void onAnimationStart();
	
	void onAnimationEnd();
}
