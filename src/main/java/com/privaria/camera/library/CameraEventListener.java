/*
 * Callback for a camera reset and for zoom changes, reporting height, width and ratio.
 */
package com.privaria.camera.library;

public interface CameraEventListener {
    public void onReset();

    public void onZoomChanged(int height, int width, float ratio);
}
