/*
 * Declares a renderer driven by its surface lifecycle (created, changed, draw, destroyed), touch
 * gestures and sensor values. It also has setters for media, photo, rotation, panorama and VR
 * mode, and it reports back through a RendererCallback. The constants select projection type,
 * media kind, panorama mode, interaction mode and split layout.
 */
package com.media.tool.interfaces;

import android.graphics.Bitmap;
import android.graphics.PointF;

public interface IMediaRenderer {
	final int RENDERER_TYPE_RECTANGULAR	= 0;
	final int RENDERER_TYPE_SPHERICAL	= 1;
	
	final int MEDIA_TYPE_VIDEO = 0;
	final int MEDIA_TYPE_PHOTO = 1;
	
	final int MODE_PANORAMA = 0;
	final int MODE_PLANET = 1;
	final int MODE_FISHEYE = 2;
	
	final int INTERACTIVE_MODE_MOTION = 1;
	final int INTERACTIVE_MODE_TOUCH = 2;
	/**
	 * Interaction modes are bit flags, so motion (1) with touch (2) gives 3.
	 */
	final int INTERACTIVE_MODE_MOTION_WITH_TOUCH = INTERACTIVE_MODE_MOTION | INTERACTIVE_MODE_TOUCH;
	
	final int SPLIT_VERTICAL		= 2;
	final int SPLIT_HORIZONTAL		= 4;
	
	public void onSurfaceCreated(int width, int height);
	
	public void onSurfaceChanged(int width, int height);
	
	public void onDrawFrame();
	
	public void onSurfaceDestroyed();
	
	void setCallback(RendererCallback callback);
	
	void setFrameSize(int width, int height);

	void onDown(float x, float y);

	void onScroll(float distanceX, float distancey);

	void onFling(float velocityX, float velocityY);

	void onScaleBegin();

	void onScale(float scaleFactor, PointF pfOrgSpan);

	void onScaleEnd();

	void onDoubleTap(PointF offset);

	void setMediaType(int type);

	void getImageTexture(Bitmap b);

	void setPhoto(Bitmap photo);

	boolean getSplitStatus();

	void setRotate(int rotate);

	void setBig();
	
	void onLinkage(boolean enable);
	
	public void onPanoMode(int mode);
	
	public void onPanoEnableVR(boolean enable);
	
	void onSensor(int w, float x, float y, float z);
}
