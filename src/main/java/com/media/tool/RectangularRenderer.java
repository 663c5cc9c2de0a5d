/*
 * Draws either a video frame, supplied as three separate Y, U and V textures, or a single bitmap
 * photo onto one rectangle in an OpenGL ES 2.0 surface, and lets the user zoom and pan that
 * rectangle. onSurfaceCreated compiles both shader programs and creates the textures, so it must
 * run with the GL context current before onDrawFrame, which uses them. setFrameSize and
 * initRectData fit the frame inside the view. onScroll, onScale and the double-tap animation then
 * move and resize vertexRect in pixels, within the curScale limits. Each onDrawFrame converts
 * vertexRect to clip space and draws it as a four-vertex triangle strip, taking texture
 * coordinates from the rotation set by setRotate.
 */
package com.media.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.media.tool.interfaces.IMediaRenderer;
import com.media.tool.interfaces.RendererCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.*;

public class RectangularRenderer implements IMediaRenderer {
    private final static String TAG = "RectangularRenderer";
    /**
     * Length of the double-tap zoom animation in milliseconds, compared against elapsed animation
     * time in updateAnimation.
     */
    private static final int ANIMATION_DURATION = 300;
    private static final float DRAG_FRICTION = 0.3f;
    /**
     * Bytes per float, used to size the direct buffers and as half the stride of each two-float
     * vertex.
     */
    public static final int FLOAT_SIZE = 4;

    /**
     * Set by onFrameAvailable; together with pendingCameraUpdate it decides whether onDrawFrame
     * draws anything.
     */
    private boolean frameAvailable;

    /**
     * 0 selects the YUV video program in onDrawFrame; any other value selects the bitmap photo
     * program.
     */
    private int mMediaType = 0;
    private ShaderProgram shaderProgramVideo;
    private int uniformPreferredRotationVideo;
    private ShaderProgram shaderProgramPhoto;
    private int uniformPreferredRotationPhoto;

    private int uniformTexture;
    private int attributePositionPhoto;
    private int attributeTexCoordPhoto;
    private int attributePositionVideo;
    private int attributeTexCoordVideo;
    private int uSampleYLocation;
    private int uSampleULocation;
    private int uSampleVLocation;
    private Interpolator interpolator = new AccelerateDecelerateInterpolator();
    /**
     * Set whenever the view size or the rectangle changes, so onDrawFrame redraws even without a
     * new frame.
     */
    private boolean pendingCameraUpdate;
    private boolean doAnimation = false;

    private long startTime;
    private float viewBoundsWidth = 0, viewBoundsHeight = 0;
    private float frameWidth = 0, frameHeight = 0;
    /**
     * Texture names start at -1, meaning none exists; onSurfaceDestroyed and the photo path test
     * for -1 before deleting.
     */
    private int mediaTextureId = -1;
    private int mediaTextureY = -1;
    private int mediaTextureU = -1;
    private int mediaTextureV = -1;

    /**
     * curScale is the current zoom relative to the fitted rectangle; initRectData sets min to 1,
     * mid to the scale that fills the view in the other direction, and max to mid plus 3.
     */
    private float curScale = 1.0f;
    private float maxScale = 1.0f;
    private float minScale = 1.0f;
    private float midScale = 1.0f;
    private float fromScale = 1.0f;
    private float toScale = 1.0f;
    /**
     * Zoom focus for the double-tap animation, in touch coordinates whose y onScaleInternal flips
     * against the view height.
     */
    private PointF tapLocation = new PointF();

    /**
     * vertexRect is the quad currently drawn, in view pixels with y growing upward as in clip
     * space; vertexInitRect is the fitted rectangle at scale 1.
     */
    private RectF vertexRect = new RectF();
    private RectF vertexInitRect = new RectF();
    /**
     * setRotate accepts only 0, 90 and -90; either quarter turn swaps the stored frame width and
     * height.
     */
    private int mRotateDegree = 0;

    RendererCallback rendererCallback;

    /**
     * Bitmap waiting to be uploaded on the next photo draw; it is recycled and cleared once it
     * becomes a texture.
     */
    private Bitmap mBmp ;
    /**
     * When set, initRectData starts zoomed to midScale instead of at the plain fitted rectangle.
     */
    private boolean mIsBig;

    public RectangularRenderer(Context context,int type) {
        mMediaType = type;
    }

    public void setMediaType(int type) {
        mMediaType = type;
    }

    /**
     * Needs a current GL context; it also creates the three video textures on units 0, 1 and 2,
     * which the sampler uniforms in onDrawFrame point at.
     */
    private void createRenderer() {
        // The rotation uniform is set to 0 on every draw, giving cos 1 and sin 0, so this matrix
        // is the identity and rotation is done through texture coordinates instead.
        String vertex_shader_photo =
                "attribute vec4 aPosition;" +
                        "attribute vec2 aTextureCoord;" +
                        "uniform float uPreferredRotation;" +
                        "varying mediump vec2 vTextureCoord;" +

                        "void main () {" +
                        "mat4 rotationMatrix = mat4(cos(uPreferredRotation), -sin(uPreferredRotation), 0.0, 0.0,"
                        + "sin(uPreferredRotation), cos(uPreferredRotation), 0.0, 0.0,"
                        + "0.0, 0.0, 1.0, 0.0,"
                        + "0.0, 0.0, 0.0, 1.0);" +
                        "gl_Position = aPosition * rotationMatrix;" +
                        "vTextureCoord = aTextureCoord;" +
                        "}";

        // Each plane is read from the red channel of its own texture; the chroma offset of one
        // half is folded into the constants, for example 1.4022 * (v - 0.5) gives 1.4022 * v -
        // 0.7011.
        String fragment_shader_video =
                "varying mediump vec2 vTextureCoord;" +
                        "uniform sampler2D SamplerY;" +
                        "uniform sampler2D SamplerU;" +
                        "uniform sampler2D SamplerV;" +
                        "void main () {" +
                        // YUV to RGB conversion
                        "highp float y = texture2D(SamplerY, vTextureCoord).r;" +
                        "highp float u = texture2D(SamplerU, vTextureCoord).r;" +
                        "highp float v = texture2D(SamplerV, vTextureCoord).r;" +
                        "highp float r = clamp(y + 1.4022 * v - 0.7011, 0.0, 1.0);" +
                        "highp float g = clamp(y - 0.3456 * u - 0.7145 * v + 0.53005, 0.0, 1.0);" +
                        "highp float b = clamp(y + 1.771 * u - 0.8855, 0.0, 1.0);" +

                        "gl_FragColor = vec4(r,g,b,1.0);" +
                        "}";

        String vertex_shader_video =
                "attribute vec4 aPosition;" +
                        "attribute vec2 aTextureCoord;" +
                        "uniform float uPreferredRotation;" +
                        "varying mediump vec2 vTextureCoord;" +

                        "void main () {" +
                        "mat4 rotationMatrix = mat4(cos(uPreferredRotation), -sin(uPreferredRotation), 0.0, 0.0,"
                        + "sin(uPreferredRotation), cos(uPreferredRotation), 0.0, 0.0,"
                        + "0.0, 0.0, 1.0, 0.0,"
                        + "0.0, 0.0, 0.0, 1.0);" +
                        "gl_Position = aPosition * rotationMatrix;" +
                        "vTextureCoord = aTextureCoord;" +
                        "}";

        String fragment_shader_photo =
                "precision mediump float;" +
                        "varying mediump vec2 vTextureCoord;" +
                        "uniform sampler2D sTexture;" +
                        "void main () {" +
                        "vec4 color = texture2D(sTexture, vTextureCoord);" +
                        "gl_FragColor = color;" +
                        "}";

        shaderProgramVideo = new ShaderProgram(vertex_shader_video, fragment_shader_video);
        shaderProgramPhoto = new ShaderProgram(vertex_shader_photo, fragment_shader_photo);

        uniformPreferredRotationVideo = shaderProgramVideo.getUniform("uPreferredRotation");
        attributePositionVideo = shaderProgramVideo.getAttribute("aPosition");
        attributeTexCoordVideo = shaderProgramVideo.getAttribute("aTextureCoord");
        uSampleYLocation = shaderProgramVideo.getUniform("SamplerY");
        uSampleULocation = shaderProgramVideo.getUniform("SamplerU");
        uSampleVLocation = shaderProgramVideo.getUniform("SamplerV");
        mediaTextureY = GLHelpers.generateTexture(GL_TEXTURE0);
        mediaTextureU = GLHelpers.generateTexture(GL_TEXTURE1);
        mediaTextureV = GLHelpers.generateTexture(GL_TEXTURE2);

        uniformPreferredRotationPhoto = shaderProgramPhoto.getUniform("uPreferredRotation");
        attributePositionPhoto = shaderProgramPhoto.getAttribute("aPosition");
        attributeTexCoordPhoto = shaderProgramPhoto.getAttribute("aTextureCoord");
        uniformTexture = shaderProgramPhoto.getUniform("sTexture");

        // Only one flat quad is drawn, so depth testing is turned off.
        glDisable(GL_DEPTH_TEST);

    }

    /**
     * Creates a new texture on every call and uploads the bitmap as RGBA level 0; the caller
     * deletes any previous texture first, as onDrawFrame does.
     */
    public void getImageTexture(Bitmap bitmap){
        mediaTextureId = GLHelpers.generateTexture(GL_TEXTURE0);
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, GL_RGBA, bitmap, GL_UNSIGNED_BYTE, 0);
        GLHelpers.checkGlError("glTexImage2D");
    }

    public void onSurfaceCreated(int width, int height) {
        Log.d(TAG, "onSurfaceCreated w: " + width + ", h: " + height);
        viewBoundsWidth = width;
        viewBoundsHeight = height;
        // Fits the rectangle for the new size; it returns early while no frame size is known,
        // leaving setFrameSize to fit it later.
        initRectData();
        createRenderer();
        glViewport(0, 0, width, height);
        GLHelpers.checkGlError("glViewport");
        glClearColor(0.1882353f, 0.19607843f, 0.24705882f, 1.0f);
        // Forces the first onDrawFrame to draw even if no frame has arrived.
        pendingCameraUpdate = true;
    }

    public void onSurfaceChanged(int width, int height) {
        Log.d(TAG, "onSurfaceChanged w: " + width + ", h: " + height);
        // Repeated calls with an unchanged size keep the current zoom and pan instead of resetting
        // them through initRectData.
        if (viewBoundsWidth != width || viewBoundsHeight != height) {
            viewBoundsWidth = width;
            viewBoundsHeight = height;
            initRectData();
            glViewport(0, 0, width, height);
            GLHelpers.checkGlError("glViewport");
            pendingCameraUpdate = true;
        }
    }

    public void onSurfaceDestroyed() {
        Log.d(TAG, "onSurfaceDestroyed");

        // Each texture id is reset to -1 after deletion, so a second destroy, or the photo path
        // after a new surface, does not delete a stale name.
        try {
            if (mediaTextureId != -1) {
                glDeleteTextures(1, new int[]{mediaTextureId}, 0);
                mediaTextureId = -1;
            }
            if (mediaTextureY != -1) {
                glDeleteTextures(1, new int[]{mediaTextureY}, 0);
                mediaTextureY = -1;
            }
            if (mediaTextureU != -1) {
                glDeleteTextures(1, new int[]{mediaTextureU}, 0);
                mediaTextureU = -1;
            }
            if (mediaTextureV != -1) {
                glDeleteTextures(1, new int[]{mediaTextureV}, 0);
                mediaTextureV = -1;
            }

            frameAvailable = false;
            pendingCameraUpdate = false;

            if (shaderProgramVideo != null) {
                shaderProgramVideo.release();
            }

            if (shaderProgramPhoto != null) {
                shaderProgramPhoto.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDrawFrame() {
        // Skips all GL work when nothing changed; the previous image stays on screen.
        if (!frameAvailable && !pendingCameraUpdate) {
            return;
        }

        // Applies the animation step first, so the rectangle drawn below already holds this
        // frame's scale.
        updateAnimation();
        glViewport(0, 0, (int) viewBoundsWidth, (int) viewBoundsHeight);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        glClearColor(0.1882353f, 0.19607843f, 0.24705882f, 1.0f);
        int aPosition = 0;
        int aTextureCoord = 0;
        // Get a new frame texture
        if (mMediaType == 0) {

            glUseProgram(shaderProgramVideo.getShaderHandle());
            GLES20.glUniform1f(uniformPreferredRotationVideo, 0);
            aPosition = attributePositionVideo;
            aTextureCoord = attributeTexCoordVideo;

            // The callback fills the Y, U and V textures; a result of 0 means no frame was
            // produced, and the method returns with the view only cleared.
            int result = this.rendererCallback.onDrawFrame(this.mediaTextureY, this.mediaTextureU, this.mediaTextureV);

            if(result == 0){
                return;
            }

            // Sampler units 0, 1 and 2 match the units the Y, U and V textures were created on in
            // createRenderer.
            glUniform1i(this.uSampleYLocation, 0);
            glUniform1i(this.uSampleULocation, 1);
            glUniform1i(this.uSampleVLocation, 2);

        } else {
            glUseProgram(shaderProgramPhoto.getShaderHandle());
            GLES20.glUniform1f(uniformPreferredRotationPhoto, 0);
            aPosition = attributePositionPhoto;
            aTextureCoord = attributeTexCoordPhoto;

            // Uploads a newly set bitmap, replacing the old texture; with no texture and no bitmap
            // there is nothing to draw, so it returns.
            if (mBmp != null || mediaTextureId == -1) {
                if(mBmp==null){
                    return;
                }
                if (mediaTextureId != -1) {
                    glDeleteTextures(1, new int[]{mediaTextureId}, 0);
                }
                getImageTexture(mBmp);
                // The frame size is taken from the bitmap, so the fitted rectangle follows each
                // new photo.
                setFrameSize(mBmp.getWidth(),mBmp.getHeight());
                mBmp.recycle();
                mBmp = null;
            }
            glActiveTexture(GL_TEXTURE0);
            glBindTexture(GL_TEXTURE_2D, mediaTextureId);
            glUniform1i(uniformTexture, 0);
        }

        // Converts the pixel rectangle to clip space with x / w * 2 - 1; for w = 1080, left 0
        // becomes -1 and right 540 becomes 0.
        float w = viewBoundsWidth;
        float h = viewBoundsHeight;
        float left = vertexRect.left / w * 2 - 1;
        float right = vertexRect.right / w * 2 - 1;
        float top = vertexRect.top / h * 2 - 1;
        float bottom = vertexRect.bottom / h * 2 - 1;
        // The order left-top, right-top, left-bottom, right-bottom forms two triangles as a strip;
        // top here is the lower edge on screen because y grows upward.
        float VERTEX[] = {
                left, top,
                right, top,
                left, bottom,
                right, bottom,
        };


        FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(VERTEX.length * FLOAT_SIZE)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(VERTEX, 0, VERTEX.length);
        vertexBuffer.position(0);

        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 2 * FLOAT_SIZE, vertexBuffer);
        GLES20.glEnableVertexAttribArray(aPosition);

        // Texture t = 1 is the last bitmap row, placed on the lower rectangle edge so the image is
        // upright; the two rotation tables turn the same corners a quarter turn each way.
        float[] TEXTURE_NORMAL = {
                0, 1,
                1, 1,
                0, 0,
                1, 0,
        };
        float[] TEXTURE_ROTATION_LEFT = {
                1, 1,
                1, 0,
                0, 1,
                0, 0,
        };

        float[] TEXTURE_ROTATION_RIGHT = {
                0, 0,
                0, 1,
                1, 0,
                1, 1,
        };

        FloatBuffer textureBuffer = ByteBuffer.allocateDirect(TEXTURE_NORMAL.length * FLOAT_SIZE)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        if (mRotateDegree == 90) {
            textureBuffer.put(TEXTURE_ROTATION_LEFT, 0, TEXTURE_ROTATION_LEFT.length);
        } else if (mRotateDegree == -90) {
            textureBuffer.put(TEXTURE_ROTATION_RIGHT, 0, TEXTURE_ROTATION_RIGHT.length);
        } else {
            textureBuffer.put(TEXTURE_NORMAL, 0, TEXTURE_NORMAL.length);
        }
        textureBuffer.position(0);

        GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 2 * FLOAT_SIZE, textureBuffer);
        GLES20.glEnableVertexAttribArray(aTextureCoord);

        // Four vertices, since VERTEX holds two floats per vertex.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX.length / 2);

        boolean availableUpdateFrame = frameAvailable;
        boolean isPendingCameraUpdate = pendingCameraUpdate;

        if (this.pendingCameraUpdate) {
        }
        if (doAnimation) {

        }
    }


    private void updateAnimation() {
        if (doAnimation) {
            // Interpolates the absolute scale between fromScale and toScale and passes its ratio
            // to curScale, because onScaleInternal multiplies; at 150 of 300 ms the interpolator
            // gets input 0.5.
            int time = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
            if (time < ANIMATION_DURATION) {
                float delta = fromScale + interpolator.getInterpolation(time / (float) ANIMATION_DURATION) * (toScale - fromScale);
                onScaleInternal(delta / curScale, tapLocation);
            } else {
                // On the last step the exact target ratio is applied and curScale pinned to
                // toScale, so rounding cannot leave the zoom slightly off.
                onScaleInternal(toScale / curScale, tapLocation);
                curScale = toScale;
                doAnimation = false;

                if (rendererCallback != null) {
                    rendererCallback.onAnimationEnd();
                }
            }
        }
    }

    private void initRectData() {
        // Needs a positive view height and a known frame height, otherwise the aspect ratios would
        // divide by zero.
        if (viewBoundsHeight <= 0 || frameHeight <= 0) {
            return;
        }
        float aspectViewBounds = viewBoundsWidth / viewBoundsHeight;
        float aspectFrame = frameWidth / frameHeight;
        // For a 1080 by 1920 view and a 1920 by 1080 frame, the view aspect 0.5625 is below 1.778,
        // so the rectangle spans the full width with height 607.5 and top 656.25.
        if (aspectViewBounds >= aspectFrame) {
            vertexInitRect.set((viewBoundsWidth - viewBoundsHeight * aspectFrame) / 2,
                    0,
                    (viewBoundsWidth - viewBoundsHeight * aspectFrame) / 2 + viewBoundsHeight * aspectFrame,
                    viewBoundsHeight);
        } else {
            vertexInitRect.set(0,
                    (viewBoundsHeight - viewBoundsWidth / aspectFrame) / 2,
                    viewBoundsWidth,
                    (viewBoundsHeight - viewBoundsWidth / aspectFrame) / 2 + viewBoundsWidth / aspectFrame);
        }
        vertexRect.set(vertexInitRect);
        minScale = 1.0f;
        curScale = 1.0f;
        // A rectangle touching the left edge already fills the width, so midScale fills the
        // height; in the example above it is 1920 / 607.5, about 3.16, and maxScale about 6.16.
        if (vertexRect.left == 0.0f) {
            midScale = viewBoundsHeight / vertexRect.height();
        } else {
            midScale = viewBoundsWidth / vertexRect.width();
        }
        maxScale = midScale + 3;
        Log.d(TAG, "initQuadData minScale: " + minScale + ", midScale: " + midScale + ", maxScale: " + maxScale);
        if (this.mIsBig) {
            // curScale is 1 here, so this zooms to midScale around the origin, and
            // validateRectData then pulls the rectangle back inside the view.
            onScaleInternal(midScale / curScale, new PointF(0, 0));
        }
    }

    private void validateRectData() {
        float left = 0;
        float right = viewBoundsWidth;
        // When the rectangle is narrower than the view, both bounds become its centred position,
        // so the two checks below centre it; when it is wider, they stop its edges from moving
        // inside the view and showing a gap.
        if (vertexRect.width() < viewBoundsWidth) {
            left = (viewBoundsWidth - vertexRect.width()) / 2;
            right = (viewBoundsWidth + vertexRect.width()) / 2;
        }
        if (vertexRect.left > left) {
            vertexRect.offset(left - vertexRect.left, 0);
        }
        if (vertexRect.right < right) {
            vertexRect.offset(right - vertexRect.right, 0);
        }

        float top = 0;
        float bottom = viewBoundsHeight;
        if (vertexRect.height() < viewBoundsHeight) {
            top = (viewBoundsHeight - vertexRect.height()) / 2;
            bottom = (viewBoundsHeight + vertexRect.height()) / 2;
        }
        if (vertexRect.top > top) {
            vertexRect.offset(0, top - vertexRect.top);
        }
        if (vertexRect.bottom < bottom) {
            vertexRect.offset(0, bottom - vertexRect.bottom);
        }
    }

    private void onScaleInternal(float scale, PointF location) {
        // Clamps the resulting zoom to the range; with curScale 2, scale 4 and maxScale 5, scale
        // becomes 2.5.
        if (curScale * scale > maxScale) {
            scale = maxScale / curScale;
        } else if (curScale * scale < minScale) {
            scale = minScale / curScale;
        }
        curScale *= scale;
        float scaleWidth = vertexRect.width() * scale;
        float scaleHeight = vertexRect.height() * scale;
        // Shifts the rectangle so the point under location stays fixed, splitting the growth by
        // where location falls across the width; the y term flips the touch y, measured from the
        // top, into the rectangle's upward y.
        float dx = (scaleWidth - vertexRect.width()) * (location.x - vertexRect.left) / (vertexRect.width());
        float dy = (scaleHeight - vertexRect.height()) * (viewBoundsHeight - location.y - vertexRect.top) / (vertexRect.height());
        vertexRect.set(vertexRect.left - dx,
                vertexRect.top - dy,
                vertexRect.left - dx + scaleWidth,
                vertexRect.top - dy + scaleHeight);
        // Pan limits are reapplied after every zoom.
        validateRectData();

        pendingCameraUpdate = true;
    }


    @Override
    public boolean getSplitStatus() {
        return false;
    }

    @Override
    public void onPanoEnableVR(boolean enable) {

    }

    /**
     * For a quarter-turn rotation the width and height are swapped, so the fit uses the size as
     * shown on screen.
     */
    public void setFrameSize(int align_w, int align_h) {
        if (mRotateDegree == 90 || mRotateDegree == -90) {
            int tmp = align_h;
            align_h = align_w;
            align_w = tmp;
        }
        Log.d(TAG, "setFrameSize new_w: " + align_w + ", new_h: " + align_h + ", old_w: " + frameWidth + ", old_h: " + frameHeight);
        if (frameWidth != align_w || frameHeight != align_h) {
            // Keep the current layout when switching between these two wide aspect ratios
            float newAspect = (float) align_w / align_h;
            // Also true for a first size, when an old dimension is 0, so the first frame always
            // gets fitted; the ratios are compared exactly as floats.
            boolean isInit = frameWidth == 0 || frameHeight == 0 ||
                    (frameWidth / frameHeight != 16f / 9 && frameWidth / frameHeight != 40f / 23)
                    || (newAspect != 16f / 9 && newAspect != 40f / 23);
            frameWidth = align_w;
            frameHeight = align_h;
            if (isInit) {
                initRectData();
            }
        }
    }


    @Override
    public void setCallback(RendererCallback callback) {
        rendererCallback = callback;
    }

    public void onFrameAvailable() {
        frameAvailable = true;
    }

    @Override
    public void onDown(float x, float y) {
    }

    @Override
    public void onFling(float velocityX, float velocityY) {
    }

    @Override
    public void onScroll(float dx, float dy) {
        // Pans only along axes where the rectangle is larger than the view; dy is added, not
        // subtracted, because the rectangle's y grows upward while touch y grows downward.
        if (vertexRect.width() > viewBoundsWidth) {
            vertexRect.offset(-dx, 0);
        }
        if (vertexRect.height() > viewBoundsHeight) {
            vertexRect.offset(0, dy);
        }
        validateRectData();
        pendingCameraUpdate = true;
    }

    @Override
    public void onScale(float scale, PointF center) {
        // The gesture scale factor is squared before clamping, so a factor of 1.1 zooms by 1.21.
        onScaleInternal(scale * scale, center);
    }

    @Override
    public void onDoubleTap(PointF location) {
        // Above midScale it goes back to mid; at the start scale where mid equals min it goes to
        // max; otherwise it goes to mid when curScale is geometrically nearer min, else to min.
        // With min 1 and mid 3.16, from 2 the ratios are 1.58 and 2, so it goes to 1.
        tapLocation = location;
        fromScale = curScale;
        if (curScale > midScale) {
            toScale = midScale;
        } else if (midScale == curScale && curScale == minScale) {
            toScale = maxScale;
        } else if (midScale / curScale > curScale / minScale) {
            toScale = midScale;
        } else {
            toScale = minScale;
        }
        // The zoom steps are applied by updateAnimation from onDrawFrame, measured from this start
        // time.
        startTime = AnimationUtils.currentAnimationTimeMillis();
        doAnimation = true;
        if (rendererCallback != null) {
            rendererCallback.onAnimationStart();
        }
    }

    @Override
    public void onScaleBegin() {
    }

    @Override
    public void onScaleEnd() {
    }


    /**
     * Only stored; the upload happens during the next photo draw, where a GL context is current.
     */
    public void setPhoto(Bitmap bmp){
        this.mBmp = bmp;
    }

    /**
     * Takes effect the next time initRectData runs, such as on a new surface size or frame size.
     */
    public void setBig(){
        this.mIsBig = true;
    }

    public void setRotate(int rotate) {
        // Other angles are ignored, as are repeats of the current angle.
        if (rotate != 0 && rotate != 90 && rotate != -90) {
            return;
        }

        if (rotate == mRotateDegree) {
            return;
        }

        boolean wasSwapped = mRotateDegree == 90 || mRotateDegree == -90;
        mRotateDegree = rotate;

        // A 1920 by 1080 frame stored as 1080 by 1920 under 90 is passed back as 1920 by 1080 when
        // rotating to 0, and stored unswapped.
        if (frameHeight > 0 && frameWidth > 0) {
            // Reapplies the stored size, restored to the frame's own width and height order, under
            // the new rotation.
            if (wasSwapped) {
                setFrameSize((int) frameHeight, (int) frameWidth);
            } else {
                setFrameSize((int) frameWidth, (int) frameHeight);
            }
        }
    }

    public void onPanoMode(int mode) {

    }

    public void onSensor(int type, float x, float y, float z) {

    }

    public void onLinkage(boolean enable) {

    }
}
