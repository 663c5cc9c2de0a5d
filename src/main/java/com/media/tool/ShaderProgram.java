/*
 * Compiles two shader sources and links them into one program, keeping all three GL handles so
 * release can delete them. Both shaders are compiled first, and if either fails nothing is linked.
 * Callers use getShaderHandle to select the program and getUniform/getAttribute for locations, all
 * on the GL thread.
 */
package com.media.tool;

import android.opengl.GLES20;
import android.util.Log;

/**
 * A linked vertex and fragment shader pair. It must be built, used and released on the GL thread.
 * A shader that fails to compile or link is logged and leaves the handle at 0.
 */
public class ShaderProgram {
    private static final String TAG = "ShaderProgram";

    private int programHandle;
    private int vertexShaderHandle;
    private int fragmentShaderHandle;

    public ShaderProgram(String vertexShader, String fragmentShader) {
        vertexShaderHandle = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        fragmentShaderHandle = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        // release here deletes whichever shader did compile, so a half-built program holds no GL
        // objects.
        if (vertexShaderHandle == 0 || fragmentShaderHandle == 0) {
            release();
            return;
        }
        programHandle = GLES20.glCreateProgram();
        GLES20.glAttachShader(programHandle, vertexShaderHandle);
        GLES20.glAttachShader(programHandle, fragmentShaderHandle);
        GLES20.glLinkProgram(programHandle);
        int[] status = new int[1];
        GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, status, 0);
        // On a link failure release deletes the program and both shaders, and the handle reads 0
        // afterwards.
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(programHandle));
            release();
            return;
        }
        GLHelpers.checkGlError("glLinkProgram");
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            GLHelpers.checkGlError("glCreateShader");
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "compile failed (type " + type + "): " + GLES20.glGetShaderInfoLog(shader));
            // The failed shader is deleted here because the caller only gets 0 back and could
            // never free it.
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public int getShaderHandle() {
        return programHandle;
    }

    public int getUniform(String name) {
        // Returns -1 when the name is not an active uniform of the linked program, for example one
        // the compiler optimised away.
        return GLES20.glGetUniformLocation(programHandle, name);
    }

    public int getAttribute(String name) {
        return GLES20.glGetAttribLocation(programHandle, name);
    }

    /**
     * Each handle is zeroed after deletion, so calling release again, or after a failed
     * constructor, deletes nothing twice.
     */
    public void release() {
        if (programHandle != 0) {
            GLES20.glDeleteProgram(programHandle);
            programHandle = 0;
        }
        if (vertexShaderHandle != 0) {
            GLES20.glDeleteShader(vertexShaderHandle);
            vertexShaderHandle = 0;
        }
        if (fragmentShaderHandle != 0) {
            GLES20.glDeleteShader(fragmentShaderHandle);
            fragmentShaderHandle = 0;
        }
    }
}
