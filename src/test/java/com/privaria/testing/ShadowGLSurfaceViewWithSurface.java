/*
 * Replaces GLSurfaceView's holder under Robolectric with one that always returns the same Surface
 * made with the shadow, so code that checks the holder's surface finds one.
 */
package com.privaria.testing;

import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * A GLSurfaceView as on a device, whose holder has its Surface from the start (Robolectric's holder
 * gives none); PreviewActivity starts live view only when there is one.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceViewWithSurface extends ShadowGLSurfaceView {
    /**
     * Made once per shadowed view and handed out by every getSurface call.
     */
    private final Surface surface = new Surface();
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
