/*
 * Small GL ES 2.0 utilities shared by the renderer classes: texture creation for video planes and
 * error logging after GL calls. They must run on a thread with a current GL context.
 */
package com.media.tool;

import android.opengl.GLES20;
import android.util.Log;

public class GLHelpers {
    private static final String TAG = "GLHelpers";

    /**
     * Creates a 2D texture on the given texture unit (GL_TEXTURE0, GL_TEXTURE1, ...) and leaves it
     * bound there. Linear filtering and edge clamping let video planes of any size be sampled.
     */
    public static int generateTexture(int textureUnit) {
        int[] textures = new int[1];
        GLES20.glActiveTexture(textureUnit);
        GLES20.glGenTextures(1, textures, 0);
        checkGlError("glGenTextures");
        // Binding after glActiveTexture ties the new texture to the requested unit, so a following
        // glTexImage2D or glTexSubImage2D uploads into it.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameteri");
        return textures[0];
    }

    /**
     * Logs every pending GL error with the name of the operation that was just done.
     */
    public static void checkGlError(String op) {
        int error;
        // glGetError returns one flag per call, so the loop drains all of them. A stale error
        // would otherwise be reported under the next operation's name.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
