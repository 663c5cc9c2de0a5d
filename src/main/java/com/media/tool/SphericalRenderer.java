/*
 * Draws a 360-degree photo or a YUV video frame onto a sphere mesh with OpenGL ES 2.0, seen from a
 * camera that orbits the mesh centre and looks at it. Input callbacks (onDown, onScroll, onFling,
 * onScale, onSensor, onDoubleTap and the mode switches) only change plain fields and set
 * pendingCameraUpdate. onDrawFrame then advances the eased animations, the split transition and
 * the fling, rebuilds every matrix in updateCamera, and draws in one of three layouts: VR side by
 * side, 2 or 4 split panes, or one full view. onSurfaceCreated must run before any draw, because
 * it compiles the shaders, creates the YUV plane textures and builds the meshes;
 * onSurfaceDestroyed frees most of them.
 */
package com.media.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.media.tool.interfaces.IMediaRenderer;
import com.media.tool.interfaces.RendererCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * All view state lives in plain fields that the input callbacks and the draw path share, and the
 * shown code uses no synchronization around them.
 */
public class SphericalRenderer implements IMediaRenderer {

    private static final String TAG = "SphericalRenderer";

    private static final float INITIAL_PITCH_DEGREES = 90.0f;

    /**
     * projectionMode holds one of these three values; SUM_MODE is their count, and onMode uses it
     * to cycle 0, 1, 2, 0.
     */
    private static final int MODE_PANORAMA = 0;
    private static final int MODE_PLANET = 1;
    private static final int MODE_FISHEYE = 2;
    private static final int SUM_MODE = 3;

    /**
     * onDrawLogo reads these as follows: 2 draws only the bottom cap, 1 only the top cap, and any
     * other value draws both.
     */
    public static final int LOGO_TYPE_TOPBOTTOM = 0;
    public static final int LOGO_TYPE_TOP = 1;
    public static final int LOGO_TYPE_BOTTOM = 2;

    /**
     * Length in milliseconds of both the scale, angle and FOV animation (updateAnimation) and the
     * pane-split animation (updateSplit); both measure from the same startTime field.
     */
    private static final int ANIMATION_DURATION = 250; // animation time
    private static final float SCROLL_FRICTION = 0.15f;
    /**
     * Converts scroll and fling offsets into degrees; for example, a scroll offset of 100 turns
     * the view by 15 degrees.
     */
    private static final float DRAG_FRICTION = 0.15f;
    /**
     * Near and far planes for every perspectiveM call. With scale at most 2.5 the camera sits 1250
     * from the centre, so the far side of the sphere is at most 1750 away, well inside Z_FAR.
     */
    private static final float Z_NEAR = 1.0f;
    private static final float Z_FAR = 10000.0f;
    private static final float SPHERE_RADIUS = 500.0f;
    /**
     * The camera orbits at CAMERA_RADIUS * scale, so scale 1.0 puts it on the mesh surface, values
     * below 1 put it inside, and values above 1 put it outside.
     */
    private static final float CAMERA_RADIUS = SPHERE_RADIUS;
    private static final int SPHERE_INDICES_PER_VERTEX = 1;

    /**
     * 0 selects the YUV video path in onDrawFrame; any other value selects the RGBA photo path.
     */
    private int mMediaType = 0;
    private int mRotateDegree;
    /**
     * Holds a pending photo until the first photo draw uploads it; that draw then recycles the
     * bitmap and clears this field.
     */
    private Bitmap mBmp;
    private boolean mIsBig;
    private int frameWidht;
    private int frameHeight;
    /**
     * Chooses the FOV table row in getFOVYBySize, the doubled zoom in onScale, and the targets and
     * limits in onPanoMode.
     */
    private int projectionMode = MODE_PANORAMA;

    /**
     * The three meshes are built in createRenderer: the full sphere carries the media, and the two
     * partial ones carry the logo caps.
     */
    private Sphere sphere;
    private Sphere sphereTopPart;
    private Sphere sphereBottomPart;
    private boolean vrEnabled = false;
    public static final int SPHERE_SLICES = 180;

    /**
     * Locations in the flat-colour program that onDrawLine uses to draw the pane dividers.
     */
    private int aPositionLocationShape;
    private int uColorLocationShape;
    private ShaderProgram shaderProgramShape;

    /**
     * Locations in the video program, which samples three single-channel plane textures.
     */
    private int aPositionLocationVideo;
    private int aTextureCoordLocationVideo;
    private int uTextureMatrixLocationVideo;
    private int uMVPMatrixLocationVideo;
    private int uSampleYLocation;
    private int uSampleULocation;
    private int uSampleVLocation;
    private ShaderProgram shaderProgramVideo;

    /**
     * Locations in the photo program, which onDrawLogo also uses for the logo caps.
     */
    private int aPositionLocationPhoto;
    private int aTextureCoordLocationPhoto;
    private int uTextureMatrixLocationPhoto;
    private int uMVPMatrixLocationPhoto;
    private int uTextureLocationPhoto;
    private ShaderProgram shaderProgramPhoto;

    private Interpolator interpolator = new AccelerateDecelerateInterpolator();
    /**
     * When true, updateAnimation interpolates FOVY, scale, lon and lat from the from* values to
     * the to* values on each frame.
     */
    private boolean doAnimation = false;

    /**
     * When true, updateSplit moves splitX and splitY, and the split drawing uses the per-pane
     * projections.
     */
    private boolean doSplitAnimation = false;
    /**
     * Longitude and latitude captured at fling start when split screen is off; updateFling offsets
     * from these instead of adding up frame deltas.
     */
    private float startLon;
    private float startLat;
    /**
     * When true, the running animation also interpolates roll from fromRoll to toRoll.
     */
    private boolean doRegulateAnimation = false;
    /**
     * The video branch of onDrawFrame calls this without a null check, so it must be set before
     * the first video draw. The animation notifications do check for null.
     */
    RendererCallback rendererCallback;
    /**
     * Bounds that onScale clamps scale to; onPanoMode resets them for each mode.
     */
    private float scaleMax = 1.5f;
    private float scaleMin = 0.2f;
    private float scaleMaxThreshold = 2.0f;
    private float scaleMinThreshold = 0.1f;
    /**
     * Surface size in pixels, used for viewports, pane layout, aspect ratios and hit-testing
     * touches.
     */
    private int viewBoundsWidth;
    private int viewBoundsHeight;
    /**
     * Fling state: flingVelocity is the gesture speed, flingDuration is the time in ms until that
     * speed decays to zero at mDeceleration, and flingFinished stops updateFling.
     */
    private boolean flingFinished = true;
    private long flingStartTime;
    private float flingVelocity;
    private float flingDuration;

    /**
     * Vertical field of view in degrees, taken from getFOVYBySize when the surface size changes
     * and animated by updateAnimation.
     */
    private float FOVY = 100;
    /**
     * -1 means no texture exists; onSurfaceDestroyed deletes the media and plane textures and
     * resets them to -1.
     */
    private int mediaTextureY = -1;
    private int mediaTextureU = -1;
    private int mediaTextureV = -1;
    private int mediaTextureId = -1;
    private int logoTextureId = -1;
    /**
     * Logo state that onLogoChanged sets and onDrawLogo reads; by default only the bottom cap is
     * drawn.
     */
    private boolean logoEnabled = false;
    private int logoType = 2;
    /**
     * Recomputed by each draw path and by updateCamera before the final perspectiveM;
     * aspectRatioArray holds per-pane ratios during split animation.
     */
    private float aspectRatio;
    private float[] aspectRatioArray = new float[4];
    /**
     * Direct float buffer in native byte order that feeds positionVertices to
     * glVertexAttribPointer for the divider lines.
     */
    private FloatBuffer positionVertexBuffer;

    /**
     * When all panes are shown and this is true, scrolls and flings move every pane together
     * instead of only the focused one.
     */
    private boolean splitSync = false;
    /**
     * Split screen is the default layout; onPanoEnableVR turns it off while VR is on.
     */
    private boolean splitScreen = true;
    private int splitFocus = 0; // 总是表示触摸点在4屏中哪一块
    /**
     * A value equal to visibleSize means all panes are shown; a smaller value is the index of the
     * pane that fills the screen.
     */
    private int splitSelected = 2; // 选中的一块，选中后有动画形成此切屏铺满全屏效果
    /**
     * 4 panes (2x2) when width >= height, otherwise 2 panes stacked vertically; set on surface
     * creation and resize.
     */
    private int visibleSize = 2;
    /**
     * Fractions of the view width and height where the panes divide; 0.5 is the centre, and the
     * split animation moves them towards 0 or 1.
     */
    private float splitX = 0.5f;
    private float splitY = 0.5f;

    /**
     * Per-pane model and projection matrices, indexed like lonArray and latArray; 4 slots cover
     * the largest layout.
     */
    private float[][] modelMatrixArray = new float[4][16];
    private float[][] projectionMatrixArray = new float[4][16];
    /**
     * lon and lat are in degrees for the unsplit view; yaw, pitch and roll are in radians as given
     * by onSensor and are turned into degrees by multiplying by 57.2957795, which is 180/PI.
     */
    private float lon, lat, yaw, pitch, roll;
    /**
     * Per-pane angles in degrees, plus their values captured at fling start.
     */
    private float[] lonArray = new float[4];
    private float[] latArray = new float[4];
    private float[] startLonArray = new float[4];
    private float[] startLatArray = new float[4];

    /**
     * Endpoints of the running animation; updateAnimation and updateSplit blend from* to to* by
     * the interpolated t.
     */
    private float toScale;
    private float toLon;
    private float toLat;
    private float fromScale;
    private float fromLon;
    private float fromLat;
    private float fromFOVY;
    private float toFOVY;
    private float toX, toY;
    private float fromX, fromY;
    private long startTime;
    /**
     * Two lines in normalized device coordinates: vertices 0 and 1 form the horizontal divider,
     * and 2 and 3 the vertical one. onDrawLine rewrites the y of the first pair (indices 1, 3) and
     * the x of the second pair (indices 4, 6).
     */
    private float[] positionVertices = {
            -1, 0,  // 0 left
            1, 0,  // 1 right
            0, -1,  // 2 bottom
            0, 1,  // 3 top
    };
    /**
     * Texture matrix passed unchanged to both shaders; it is set to identity in onSurfaceCreated.
     */
    private float[] mediaTextureMatrix = new float[16];
    private float[] modelMatrix = new float[16];
    /**
     * The second view matrix is filled only when VR is on and is used for the right half of the
     * screen.
     */
    private float[] viewMatrix = new float[16]; // left
    private float[] viewMatrix2 = new float[16];// right
    private float[] projectionMatrix = new float[16];


    /**
     * Scratch space for the camera position that updateCamera computes.
     */
    private float[] camera = new float[3];
    /**
     * Multiplies CAMERA_RADIUS to give the camera distance, so changing scale zooms by moving the
     * camera rather than by changing FOV.
     */
    private float scale = 0.5f;
    private float toRoll;
    private float fromRoll;
    /**
     * onDrawFrame returns early only when both flags are false; after onSurfaceDestroyed clears
     * them, drawing resumes once onFrameAvailable or an input callback sets one again.
     */
    private boolean frameAvailable = true;
    private boolean pendingCameraUpdate = true;
    /**
     * Reused every draw to avoid allocating; onDrawLogo reads mvpMatrix as the preceding
     * onDrawFrame left it.
     */
    private float[] pvMatrix = new float[16];  // reused
    private float[] mvpMatrix = new float[16]; // reused

    /**
     * Compiles the three programs, looks up their locations, creates the YUV plane textures, sets
     * cull state and builds the meshes. It needs a current GL context and must run before any
     * draw.
     */
    private void createRenderer() {
        Log.d(TAG, "createRenderer in");
        // The shape program passes positions through untransformed, so the divider vertices are in
        // normalized device coordinates.
        shaderProgramShape = new ShaderProgram(
                "attribute vec4 aPosition;" +
                        "void main() {" +
                        "gl_Position = aPosition;" +
                        "}",

                "precision mediump float;" +
                        "uniform vec4 uColor;" +
                        "void main() {" +
                        "gl_FragColor = uColor;" +
                        "}");
        // The vertex stage multiplies the clip-space result by (1, -1, 1, 1), which negates y. The
        // fragment stage reads the red channel of each plane texture, combines the three values
        // linearly with constant offsets, and clamps each RGB channel to [0, 1].
        shaderProgramVideo = new ShaderProgram(
                "uniform mat4 uMVPMatrix;" +
                        "uniform mat4 uTextureMatrix;" +
                        "attribute vec4 aPosition;" +
                        "attribute vec4 aTextureCoord;" +
                        "varying mediump vec2 vTextureCoord;" +
                        "void main () {" +
                        "gl_Position = uMVPMatrix * aPosition * vec4(1, -1, 1, 1);" +
                        "vTextureCoord = (uTextureMatrix * aTextureCoord).xy;" +
                        "}",

                "varying mediump vec2 vTextureCoord;" +
                        "uniform sampler2D SamplerY;" +
                        "uniform sampler2D SamplerU;" +
                        "uniform sampler2D SamplerV;" +
                        "void main () {" +
                        "highp float y = texture2D(SamplerY, vTextureCoord).r;" +
                        "highp float u = texture2D(SamplerU, vTextureCoord).r;" +
                        "highp float v = texture2D(SamplerV, vTextureCoord).r;" +
                        "highp float r = clamp(y + 1.4022 * v - 0.7011, 0.0, 1.0);" +
                        "highp float g = clamp(y - 0.3456 * u - 0.7145 * v + 0.53005, 0.0, 1.0);" +
                        "highp float b = clamp(y + 1.771 * u - 0.8855, 0.0, 1.0);" +
                        "gl_FragColor = vec4(r,g,b,1.0);" +
                        "}");
        // Uses the same vertex stage as the video program; the fragment stage outputs the RGBA
        // texel unchanged, so alpha reaches the blending set up in onDrawLogo.
        shaderProgramPhoto = new ShaderProgram(
                "uniform mat4 uMVPMatrix;" +
                        "uniform mat4 uTextureMatrix;" +
                        "attribute vec4 aPosition;" +
                        "attribute vec4 aTextureCoord;" +
                        "varying mediump vec2 vTextureCoord;" +
                        "void main () {" +
                        "gl_Position = uMVPMatrix * aPosition * vec4(1, -1, 1, 1);" +
                        "vTextureCoord = (uTextureMatrix * aTextureCoord).xy;" +
                        "}",

                "precision mediump float;" +
                        "varying mediump vec2 vTextureCoord;" +
                        "uniform sampler2D sTexture;" +
                        "void main () {" +
                        "vec4 color = texture2D(sTexture, vTextureCoord);" +
                        "gl_FragColor = color;" +
                        "}");

        aPositionLocationShape = shaderProgramShape.getAttribute("aPosition");
        uColorLocationShape = shaderProgramShape.getUniform("uColor");

        aPositionLocationVideo = shaderProgramVideo.getAttribute("aPosition");
        aTextureCoordLocationVideo = shaderProgramVideo.getAttribute("aTextureCoord");
        uTextureMatrixLocationVideo = shaderProgramVideo.getUniform("uTextureMatrix");
        uMVPMatrixLocationVideo = shaderProgramVideo.getUniform("uMVPMatrix");
        uSampleYLocation = shaderProgramVideo.getUniform("SamplerY");
        uSampleULocation = shaderProgramVideo.getUniform("SamplerU");
        uSampleVLocation = shaderProgramVideo.getUniform("SamplerV");

        // Each plane texture is created with unit 0, 1 or 2, matching the sampler values 0, 1 and
        // 2 that onDrawFrame sets for SamplerY, SamplerU and SamplerV.
        mediaTextureY = GLHelpers.generateTexture(GLES20.GL_TEXTURE0);
        mediaTextureU = GLHelpers.generateTexture(GLES20.GL_TEXTURE1);
        mediaTextureV = GLHelpers.generateTexture(GLES20.GL_TEXTURE2);

        aPositionLocationPhoto = shaderProgramPhoto.getAttribute("aPosition");
        aTextureCoordLocationPhoto = shaderProgramPhoto.getAttribute("aTextureCoord");
        uTextureMatrixLocationPhoto = shaderProgramPhoto.getUniform("uTextureMatrix");
        uMVPMatrixLocationPhoto = shaderProgramPhoto.getUniform("uMVPMatrix");
        uTextureLocationPhoto = shaderProgramPhoto.getUniform("sTexture");

        // With depth testing off, draw order decides what shows, so a logo drawn after the sphere
        // appears over it. Culling with clockwise front faces discards triangles wound the other
        // way.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glFrontFace(GLES20.GL_CW);

        // The three meshes share slices, centre and radius and differ only in their last argument;
        // only the first is used for the media.
        sphere = new Sphere(SPHERE_SLICES,
                0f, 0f, 0f,
                SPHERE_RADIUS, SPHERE_INDICES_PER_VERTEX, 1.0f);
        sphereTopPart = new Sphere(SPHERE_SLICES,
                0f, 0f, 0f,
                SPHERE_RADIUS, SPHERE_INDICES_PER_VERTEX, 0.075f);
        sphereBottomPart = new Sphere(SPHERE_SLICES,
                0f, 0f, 0f,
                SPHERE_RADIUS, SPHERE_INDICES_PER_VERTEX, -0.075f);
        Log.d(TAG, "createRenderer out");
    }

    /**
     * COORDS_PER_VERTEX (2) is the component count that onDrawLine passes for the divider
     * vertices.
     */
    public static final int POSITION_COMPONENT_COUNT = 4; // vec4
    public static final int BYTES_PER_FLOAT = 4;
    public static final int COORDS_PER_VERTEX = 2;

    /**
     * Makes no GL calls. For example, at display density 2.0, mDeceleration comes to 2 * 160 *
     * 386.0878 * 0.15, about 18532. position(0) after put makes GL read the line vertices from the
     * start.
     */
    public SphericalRenderer(Context context, int mediaType) {
        mDeceleration = context.getResources().getDisplayMetrics().density * 160.0f * 386.0878f * 0.15f;
        mMediaType = mediaType;
        positionVertexBuffer = ByteBuffer
                .allocateDirect(positionVertices.length * BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        positionVertexBuffer.put(positionVertices);
        positionVertexBuffer.position(0);
    }

    @Override
    public void setMediaType(int type) {
        mMediaType = type;
    }

    /**
     * Creates a fresh logo texture and uploads the bitmap; the upload targets whatever is bound to
     * GL_TEXTURE_2D, so generating first and uploading second is required.
     */
    public void getLogoTexture(Bitmap bitmap) {
        logoTextureId = GLHelpers.generateTexture(GLES20.GL_TEXTURE0);
        texImage2D(bitmap);
    }

    @Override
    public void getImageTexture(Bitmap bitmap) {
        // Besides external callers, onDrawFrame calls this lazily on the GL thread the first time
        // a photo is drawn.
        mediaTextureId = GLHelpers.generateTexture(GLES20.GL_TEXTURE0);
        texImage2D(bitmap);
    }

    /**
     * Uploads mip level 0 as RGBA unsigned bytes with no border and then checks the GL error
     * state.
     */
    private void texImage2D(Bitmap bitmap) {
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                bitmap, GLES20.GL_UNSIGNED_BYTE, 0);//上传图像数据到纹理对象
        GLHelpers.checkGlError("glTexImage2D");
    }

    @Override
    public void onSurfaceCreated(int width, int height) {
        Log.d(TAG, "onSurfaceCreated w: " + width + ", h: " + height);

        viewBoundsWidth = width;
        viewBoundsHeight = height;
        if (width >= height) {
            visibleSize = 4;
            splitSelected = 4;
        } else {
            visibleSize = 2;
            splitSelected = 2;
        }

        // Must come before the rest of the surface setup and before any draw, since every location
        // and mesh used later comes from here.
        createRenderer();

        GLES20.glViewport(0, 0, width, height);
        GLHelpers.checkGlError("glViewport");

        if (splitScreen) {
            aspectRatio = visibleSize == 2 ? width * 1.0f / (height / 2.0f) : width * 1.0f
                    / height;
        } else {
            aspectRatio = vrEnabled ? width / 2.0f * 1.0f / height : width * 1.0f / height;
        }
        FOVY = getFOVYBySize(width, height);
        Matrix.perspectiveM(projectionMatrix, 0, FOVY, aspectRatio, Z_NEAR, Z_FAR);

        // Placeholders only: pendingCameraUpdate is set, so updateCamera overwrites the view
        // matrices on the next draw.
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setIdentityM(viewMatrix2, 0);
        Matrix.setIdentityM(mediaTextureMatrix, 0);


        GLES20.glClearColor(0x30 / 255.0F, 0x32 / 255.0F, 0x3F / 255.0F, 1.0F);

        pendingCameraUpdate = true;
        Log.d(TAG, "onSurfaceCreated");
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        Log.d(TAG, "onSurfaceChanged w: " + width + ", h: " + height);

        if (viewBoundsWidth == width && viewBoundsHeight == height) {
            return;
        }

        viewBoundsWidth = width;
        viewBoundsHeight = height;
        if (width >= height) {
            visibleSize = 4;
            splitSelected = 4;
        } else {
            visibleSize = 2;
            splitSelected = 2;
        }

        GLES20.glViewport(0, 0, width, height);
        GLHelpers.checkGlError("glViewport");

        if (splitScreen) {
            aspectRatio = visibleSize == 2 ? width * 1.0f / (height / 2.0f) : width * 1.0f
                    / height;
        } else {
            aspectRatio = vrEnabled ? width / 2.0f * 1.0f / height : width * 1.0f / height;
        }
        FOVY = getFOVYBySize(width, height);
        Matrix.perspectiveM(projectionMatrix, 0, FOVY, aspectRatio, Z_NEAR, Z_FAR);

        pendingCameraUpdate = true;
    }

    @Override
    public void onSurfaceDestroyed() {
        if (mediaTextureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{mediaTextureId}, 0);//!!!生命周期
            mediaTextureId = -1;
        }
        if (mediaTextureY != -1) {
            GLES20.glDeleteTextures(1, new int[]{mediaTextureY}, 0);//!!!生命周期
            mediaTextureY = -1;
        }
        if (mediaTextureU != -1) {
            GLES20.glDeleteTextures(1, new int[]{mediaTextureU}, 0);//!!!生命周期
            mediaTextureU = -1;
        }
        if (mediaTextureV != -1) {
            GLES20.glDeleteTextures(1, new int[]{mediaTextureV}, 0);//!!!生命周期
            mediaTextureV = -1;
        }
        frameAvailable = false;
        pendingCameraUpdate = false;
        if (shaderProgramShape != null) {
            shaderProgramShape.release();
        }
        if (shaderProgramVideo != null) {
            shaderProgramVideo.release();
        }
        if (shaderProgramPhoto != null) {
            shaderProgramPhoto.release();
        }
    }

    /**
     * Any nonzero enable turns the logo on; type follows the LOGO_TYPE_* values.
     */
    public void onLogoChanged(int enable, int type) {
        Log.d(TAG, "onLogoChanged enabled: " + enable + " type: " + type);

        logoEnabled = enable == 0 ? false : true;
        logoType = type;
        pendingCameraUpdate = true;
    }

    @Override
    public void onDrawFrame() {
        if (!frameAvailable && !pendingCameraUpdate) {
            return;
        }

        updateAnimation();
        updateSplit();
        updateFling();
        updateCamera();

        // VR takes precedence over split screen; onPanoEnableVR keeps the two from being on
        // together.
        if (vrEnabled) {
            onDrawVR();
        } else if (splitScreen) {
            onDrawSplit();
            // The dividers are drawn after the panes so they lie over the pane edges.
            onDrawLine();
        } else {
            onDrawNormal();
        }

        boolean moreFrames = frameAvailable;
        boolean animationUnfinished = pendingCameraUpdate && !doAnimation;
    }

    /**
     * Each eye gets half the width; with width 2000 the left half starts at x 0 and the right half
     * at x 1000, each 1000 wide. The scissor is needed because onDrawFrame calls glClear, which
     * would otherwise wipe the other half. The right eye uses viewMatrix2.
     */
    private void onDrawVR() {
        aspectRatio = viewBoundsWidth / 2.0f * 1.0f / viewBoundsHeight;
        int iWidth = (int) (viewBoundsWidth * 1.0f / 2);
        int iHeight = viewBoundsHeight;

        for (int i = 0; i < 2; i++) {
            GLES20.glViewport(iWidth * i, 0, iWidth, iHeight);

            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor(iWidth * i, 0, iWidth, iHeight);
            if (i == 1) {
                onDrawFrame(mediaTextureMatrix, modelMatrix, viewMatrix2, projectionMatrix);
            } else {
                onDrawFrame(mediaTextureMatrix, modelMatrix, viewMatrix, projectionMatrix);
            }
            onDrawLogo(logoEnabled, logoType, mediaTextureMatrix);
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }
    }

    /**
     * Full-surface viewport with the unsplit model matrix built from lon and lat.
     */
    private void onDrawNormal() {
        aspectRatio = viewBoundsWidth * 1.0f / viewBoundsHeight;
        GLES20.glViewport(0, 0, viewBoundsWidth, viewBoundsHeight);

        onDrawFrame(mediaTextureMatrix, modelMatrix, viewMatrix, projectionMatrix);
        onDrawLogo(logoEnabled, logoType, mediaTextureMatrix);
    }

    private void onDrawSplit() {
        // Handles three cases: one selected pane drawn full screen, 2 stacked panes, and a 2x2
        // grid. In the last two, the panes use per-pane projections while the split animates.
        aspectRatio = visibleSize == 2 ? viewBoundsWidth * 1.0f / (viewBoundsHeight / 2.0f) :
                viewBoundsWidth * 1.0f / viewBoundsHeight;
        int iWidth = (int) (visibleSize == 2 ? viewBoundsWidth : viewBoundsWidth / 2.0f);
        int iHeight = (int) (viewBoundsHeight / 2.0f);

        // A single pane is drawn only after the split animation ends, so the shrinking panes stay
        // visible while it runs.
        if ((splitSelected < visibleSize) && !doSplitAnimation) { // draw single
            GLES20.glViewport(0, 0, viewBoundsWidth, viewBoundsHeight);
            onDrawFrame(mediaTextureMatrix, modelMatrixArray[splitSelected], viewMatrix,
                    projectionMatrix);
            onDrawLogo(logoEnabled, logoType, mediaTextureMatrix);
        } else if (visibleSize == 2) { // 单切 draw two and animation
            // GL viewports start at the bottom-left, so pane 0 is the lower half (sy 0) and pane 1
            // the upper half. While animating, pane 0 is H * splitY tall; for example, splitY 0.75
            // on a 1920-pixel height gives 1440 for pane 0 and 480 for pane 1, starting at y 1440.
            for (int i = 0; i < visibleSize; i++) {
                float sx = 0;
                float sy = 0;
                if (doSplitAnimation) {
                    iWidth = viewBoundsWidth;
                    iHeight = viewBoundsHeight;
                    switch (i) {
                        case 0:
                            iHeight *= splitY;
                            sy = 0;
                            break;
                        case 1:
                            sy = viewBoundsHeight * splitY;
                            iHeight *= (1 - splitY);
                            break;
                        default:
                            break;
                    }
                } else {
                    sx = 0;
                    sy = iHeight * i;
                }

                GLES20.glViewport((int) sx, (int) sy, iWidth, iHeight);

                GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                // Scissor restricts onDrawFrame's glClear to this pane so the panes drawn earlier
                // survive.
                GLES20.glScissor((int) sx, (int) sy, iWidth, iHeight);
                onDrawFrame(mediaTextureMatrix, modelMatrixArray[i], viewMatrix,
                        doSplitAnimation ? projectionMatrixArray[i] : projectionMatrix);
                onDrawLogo(logoEnabled, logoType, mediaTextureMatrix);
                GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            }
        } else { // draw four and animation
            // i is the row from the bottom and j the column from the left, so index 0 is
            // bottom-left and 3 is top-right. While animating, splitX and splitY divide the
            // surface; at splitX = splitY = 1, pane 0 covers everything and the others have zero
            // width or height.
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    int index = i * 2 + j;
                    float sx = 0;
                    float sy = 0;

                    if (doSplitAnimation) {
                        iWidth = viewBoundsWidth;
                        iHeight = viewBoundsHeight;
                        switch (index) {
                            case 0:
                                iWidth *= splitX;
                                iHeight *= splitY;
                                sx = 0;
                                sy = 0; // 可省略
                                break;
                            case 1:
                                sx = viewBoundsWidth * splitX;
                                iWidth *= (1 - splitX);
                                iHeight *= splitY;
                                sy = 0; // 可省略
                                break;
                            case 2:
                                sy = viewBoundsHeight * splitY;
                                iWidth *= splitX;
                                iHeight *= (1 - splitY);
                                sx = 0; // 可省略
                                break;
                            case 3:
                                sx = viewBoundsWidth * splitX;
                                sy = viewBoundsHeight * splitY;
                                iWidth *= (1 - splitX);
                                iHeight *= (1 - splitY);
                                break;
                            default:
                                break;
                        }
                    } else {
                        sx = iWidth * j;
                        sy = iHeight * i;
                    }

                    GLES20.glViewport((int) sx, (int) sy, iWidth, iHeight);

                    GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                    GLES20.glScissor((int) sx, (int) sy, iWidth, iHeight);
                    onDrawFrame(mediaTextureMatrix, modelMatrixArray[i * 2 + j], viewMatrix,
                            doSplitAnimation ? projectionMatrixArray[i * 2 + j] :
                                    projectionMatrix);
                    onDrawLogo(logoEnabled, logoType, mediaTextureMatrix);
                    GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
                }
            }
        }
    }

    private void onDrawLine() { // draw center line for 2 or 4 parts
        // Divider lines are drawn only when all panes are shown or while the split animates.
        if (splitSelected == visibleSize || doSplitAnimation) {
            GLES20.glUseProgram(shaderProgramShape.getShaderHandle());
            GLES20.glViewport(0, 0, viewBoundsWidth, viewBoundsHeight);

            if (doSplitAnimation) {
                // Turns a split fraction into NDC: 0.5 maps to 0 (centre), 1.0 to 1 (top or right
                // edge), and 0.0 to -1.
                positionVertices[1] = (splitY - 0.5f) * 2.0f;
                positionVertices[3] = (splitY - 0.5f) * 2.0f;
                positionVertices[4] = (splitX - 0.5f) * 2.0f;
                positionVertices[6] = (splitX - 0.5f) * 2.0f;
            } else {
                positionVertices[1] = 0;
                positionVertices[3] = 0;
                positionVertices[4] = 0;
                positionVertices[6] = 0;
            }
            // put starts at position 0 because the buffer was rewound after the previous put;
            // rewinding again afterwards lets GL read from the first vertex.
            positionVertexBuffer.put(positionVertices);
            positionVertexBuffer.position(0);

            GLES20.glEnableVertexAttribArray(aPositionLocationShape);

            GLES20.glVertexAttribPointer(aPositionLocationShape, COORDS_PER_VERTEX, GLES20
                    .GL_FLOAT, false, 0, positionVertexBuffer);
            GLHelpers.checkGlError("glVertexAttribPointer");
            GLES20.glUniform4f(uColorLocationShape, 0.0F, 0.0F, 0.0F, 1.0f); // black
            // Drivers may clamp line width to their supported range. The count is 4 vertices (both
            // lines) for the 2x2 grid and only the horizontal pair for 2 panes.
            GLES20.glLineWidth(10.0f);
            GLES20.glDrawArrays(GLES20.GL_LINES, 0, visibleSize != 2 ? 4 : 2);
        }
    }

    private void onDrawFrame(float[] textureMatrix, float[] modelMatrix, float[] viewMatrix, float[] mProjectionMatrix) {
        // Builds MVP as projection * view * model into the reused arrays; onDrawLogo reuses the
        // result.
        Matrix.multiplyMM(pvMatrix, 0, mProjectionMatrix, 0, viewMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, pvMatrix, 0, modelMatrix, 0);

        // Clears the whole surface unless a scissor rectangle is active, which is why the split
        // and VR paths enable one per pane.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glClearColor(0x30 / 255.0F, 0x32 / 255.0F, 0x3F / 255.0F, 1.0F);
        // Restored on every draw because onDrawLogo leaves GL_CCW set after drawing the bottom
        // cap.
        GLES20.glFrontFace(GLES20.GL_CW);

        int positionLoc;
        int texCoordLoc;
        int texMtxLoc;
        int mtxLoc;

        if (mMediaType == 0) {

            GLES20.glUseProgram(shaderProgramVideo.getShaderHandle());
            // The callback fills the three plane textures; a return of 0 skips this pane after it
            // has already been cleared. The sampler values 0, 1 and 2 are texture unit numbers.
            if (rendererCallback.onDrawFrame(mediaTextureY, mediaTextureU, mediaTextureV) == 0)
                return;
            GLES20.glUniform1i(uSampleYLocation, 0);
            GLES20.glUniform1i(uSampleULocation, 1);
            GLES20.glUniform1i(uSampleVLocation, 2);

            positionLoc = aPositionLocationVideo;
            texCoordLoc = aTextureCoordLocationVideo;
            texMtxLoc = uTextureMatrixLocationVideo;
            mtxLoc = uMVPMatrixLocationVideo;
        } else {
            GLES20.glUseProgram(shaderProgramPhoto.getShaderHandle());
            // The first photo draw uploads the pending bitmap, records its size, recycles it and
            // drops the reference. With neither a texture nor a bitmap, the pane is left cleared.
            if (mediaTextureId == -1) {
                if (mBmp == null) {
                    return;
                }
                getImageTexture(mBmp);
                setFrameSize(mBmp.getWidth(), mBmp.getHeight());
                mBmp.recycle();
                mBmp = null;
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mediaTextureId);
            GLES20.glUniform1i(uTextureLocationPhoto, 0);

            positionLoc = aPositionLocationPhoto;
            texCoordLoc = aTextureCoordLocationPhoto;
            texMtxLoc = uTextureMatrixLocationPhoto;
            mtxLoc = uMVPMatrixLocationPhoto;
        }

        // Vertices are interleaved: 3 position floats, then 2 texture coordinates starting at
        // float offset 3, with the stride the mesh reports.
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 3,
                GLES20.GL_FLOAT, false, sphere.getVerticesStride(), sphere.getVertices());
        GLHelpers.checkGlError("glVertexAttribPointer");

        GLES20.glEnableVertexAttribArray(texCoordLoc);
        // Positioning a duplicate leaves the original buffer's position at 0, which the position
        // attribute needs on the next draw.
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT,
                false, sphere.getVerticesStride(), sphere.getVertices().duplicate().position(3));
        //duplicate()得到一个原始的父缓冲区的共享的子缓冲区
        GLHelpers.checkGlError("glVertexAttribPointer");

        GLES20.glUniformMatrix4fv(texMtxLoc, 1, false, textureMatrix, 0); //4x4变换矩阵来确保纹理被正确地缩放和偏移
        GLES20.glUniformMatrix4fv(mtxLoc, 1, false, mvpMatrix, 0);

        // The mesh exposes its indices as several buffers, each with its own count, and each
        // buffer gets a separate draw call.
        for (int i = 0; i < sphere.getNumIndices().length; ++i) {
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, sphere.getNumIndices()[i], GLES20.GL_UNSIGNED_SHORT, sphere.getIndices()[i]);//索引法绘制,顶点数据来自最后一次glVertexAtribPointer()的调用
        }
    }

    /**
     * Draws alpha-blended logo caps over the pane just drawn, reusing that pane's mvpMatrix, so it
     * must follow onDrawFrame for the same viewport. Blending is disabled again at the end so
     * sphere draws stay opaque.
     */
    private void onDrawLogo(boolean enable, int type, float[] textureMatrix) {
        if (!enable) {
            return;
        }
        boolean top = false, bottom = false;
        if (type == 2) {
            top = false;
            bottom = true;
        } else if (type == 1) {
            top = true;
            bottom = false;
        } else {
            top = true;
            bottom = true;
        }

        int positionLoc = aPositionLocationPhoto;
        int texCoordLoc = aTextureCoordLocationPhoto;
        int texMtxLoc = uTextureMatrixLocationPhoto;
        int mtxLoc = uMVPMatrixLocationPhoto;

        GLES20.glUseProgram(shaderProgramPhoto.getShaderHandle());
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, logoTextureId);
        GLES20.glUniform1i(uTextureLocationPhoto, 0);
        GLES20.glUniformMatrix4fv(texMtxLoc, 1, false, textureMatrix, 0); //4x4变换矩阵来确保纹理被正确地缩放和偏移
        GLES20.glUniformMatrix4fv(mtxLoc, 1, false, mvpMatrix, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        // src.alpha * src + (1.0 - src.alpha) * dst
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
                GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // The top cap uses clockwise front faces and the bottom cap counter-clockwise; with
        // culling on, this choice decides which side of each cap is visible.
        if (top) {
            GLES20.glFrontFace(GLES20.GL_CW);
            GLES20.glEnableVertexAttribArray(positionLoc);
            GLES20.glVertexAttribPointer(positionLoc, 3,
                    GLES20.GL_FLOAT, false, sphereTopPart.getVerticesStride(), sphereTopPart.getVertices());
            GLHelpers.checkGlError("glVertexAttribPointer");

            GLES20.glEnableVertexAttribArray(texCoordLoc);
            GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT,
                    false, sphereTopPart.getVerticesStride(), sphereTopPart.getVertices().duplicate().position(3));
            //duplicate()得到一个原始的父缓冲区的共享的子缓冲区
            GLHelpers.checkGlError("glVertexAttribPointer");

            for (int i = 0; i < sphereBottomPart.getNumIndices().length; ++i) {
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, sphereTopPart.getNumIndices()[i], GLES20.GL_UNSIGNED_SHORT, sphereTopPart.getIndices()[i]);//索引法绘制,顶点数据来自最后一次glVertexAtribPointer()的调用
            }
        }
        if (bottom) {
            GLES20.glFrontFace(GLES20.GL_CCW);
            GLES20.glEnableVertexAttribArray(positionLoc);
            GLES20.glVertexAttribPointer(positionLoc, 3,
                    GLES20.GL_FLOAT, false, sphereBottomPart.getVerticesStride(), sphereBottomPart.getVertices());
            GLHelpers.checkGlError("glVertexAttribPointer");

            GLES20.glEnableVertexAttribArray(texCoordLoc);
            GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20
                            .GL_FLOAT,
                    false, sphereBottomPart.getVerticesStride(), sphereBottomPart.getVertices()
                            .duplicate().position(3));
            //duplicate()得到一个原始的父缓冲区的共享的子缓冲区
            GLHelpers.checkGlError("glVertexAttribPointer");

            for (int i = 0; i < sphereBottomPart.getNumIndices().length; ++i) {
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, sphereBottomPart.getNumIndices()[i], GLES20.GL_UNSIGNED_SHORT, sphereBottomPart.getIndices()[i]);//索引法绘制,顶点数据来自最后一次glVertexAtribPointer()的调用
            }
        }

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Eye separation in degrees of longitude used in VR; the eyes sit at clon = -IPD and clon2 =
     * +IPD, 3 degrees apart.
     */
    private final float IPD = 1.5f; // default degree
    /**
     * Camera direction in degrees; clon2 is the right eye's longitude in VR.
     */
    private float clon = 0, clat = 0;// current center direction
    private float clon2 = IPD, clat2 = 0;// current center direction

    /**
     * Places the camera on a sphere of radius CAMERA_RADIUS * scale. For example, clat 0, clon 0
     * and scale 0.5 give (250, 0, 0), looking at the origin with +Y up. clat is clamped to ±85 so
     * the view direction never lines up with the up vector. The media orientation itself comes
     * from the model matrices, not the camera.
     */
    private void updateCamera() {
        // Recompute the view matrix.
        clat = Math.max(-85, Math.min(85, clat));
        float radPhi = (float) Math.toRadians(90 - clat);
        float radTheta = (float) Math.toRadians(clon);
        camera[0] = (float) (CAMERA_RADIUS * scale * Math.sin(radPhi) * Math.cos(radTheta));
        camera[1] = (float) (CAMERA_RADIUS * scale * Math.cos(radPhi));
        camera[2] = (float) (CAMERA_RADIUS * scale * Math.sin(radPhi) * Math.sin(radTheta));
        Matrix.setLookAtM(viewMatrix, 0, camera[0], camera[1], camera[2], 0, 0, 0, 0, 1, 0);
        if (vrEnabled) {
            radTheta = (float) Math.toRadians(clon2);
            camera[0] = (float) (CAMERA_RADIUS * scale * Math.sin(radPhi) * Math.cos(radTheta));
            camera[1] = (float) (CAMERA_RADIUS * scale * Math.cos(radPhi));
            camera[2] = (float) (CAMERA_RADIUS * scale * Math.sin(radPhi) * Math.sin(radTheta));
            Matrix.setLookAtM(viewMatrix2, 0, camera[0], camera[1], camera[2], 0, 0, 0, 0, 1, 0);
        }

        if (splitScreen) {
            // Each pane starts from a different longitude: 180 degrees apart for 2 panes, and 0,
            // 90, 180, 270 for 4.
            int angle = 360 / visibleSize;

            aspectRatio = visibleSize == 2 ? viewBoundsWidth / (viewBoundsHeight / 2.0f) :
                    viewBoundsWidth * 1.0f / viewBoundsHeight;
            // With one pane selected, only the focused pane's matrix is rebuilt; onDown sets
            // splitFocus to the selected pane, so this is the pane being drawn. rotateM
            // post-multiplies, so the longitude turn about Y is applied to vertices first, then
            // latitude about -Z, then roll plus 180 about X.
            if ((splitSelected != visibleSize) && !doSplitAnimation) {
                aspectRatio = viewBoundsWidth * 1.0f / viewBoundsHeight;
                Matrix.setIdentityM(modelMatrixArray[splitFocus], 0);
                Matrix.rotateM(modelMatrixArray[splitFocus], 0, 180 + roll * 57.2957795f, 1.0f,
                        0.0f, 0.0f);
                Matrix.rotateM(modelMatrixArray[splitFocus], 0, latArray[splitFocus] + pitch *
                        57.2957795f, 0.0f, 0.0f, -1.0f);
                Matrix.rotateM(modelMatrixArray[splitFocus], 0, angle * (splitFocus) + 180 + lonArray[splitFocus]
                        - yaw * 57.2957795f, 0.0f, 1.0f, 0.0f);
            } else {
                for (int i = 0; i < visibleSize; i++) {
                    Matrix.setIdentityM(modelMatrixArray[i], 0);
                    Matrix.rotateM(modelMatrixArray[i], 0, 180 + roll * 57.2957795f, 1.0f, 0.0f,
                            0.0f);
                    Matrix.rotateM(modelMatrixArray[i], 0, latArray[i] + pitch * 57.2957795f,
                            0.0f, 0.0f, -1.0f);
                    Matrix.rotateM(modelMatrixArray[i], 0, angle * (i) + 180 + lonArray[i] - yaw * 57.2957795f,
                            0.0f, 1.0f, 0.0f);

                    // During the split animation each pane's projection follows its shrinking or
                    // growing viewport. For example, 1920x1080 with splitX 0.75 and splitY 0.5
                    // gives pane 0 an aspect of 1440 / 540, about 2.67.
                    if (doSplitAnimation) {
                        float iWidth = (float) viewBoundsWidth;
                        float iHeight = (float) viewBoundsHeight;
                        if (visibleSize == 2) {
                            switch (i) {
                                case 0:
                                    iHeight *= splitY;
                                    break;
                                case 1:
                                    iHeight *= (1 - splitY);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (i) {
                                case 0:
                                    iWidth *= splitX;
                                    iHeight *= splitY;
                                    break;
                                case 1:
                                    iWidth *= (1 - splitX);
                                    iHeight *= splitY;
                                    break;
                                case 2:
                                    iWidth *= splitX;
                                    iHeight *= (1 - splitY);
                                    break;
                                case 3:
                                    iWidth *= (1 - splitX);
                                    iHeight *= (1 - splitY);
                                    break;
                                default:
                                    break;
                            }
                        }
                        aspectRatioArray[i] = iWidth / iHeight;
                        Matrix.perspectiveM(projectionMatrixArray[i], 0, FOVY, aspectRatioArray[i],
                                Z_NEAR, Z_FAR);
                    }
                }
            }
        } else {
            // The unsplit view combines the scrolled lon and lat with the live sensor angles,
            // subtracting yaw and adding pitch, in degrees.
            aspectRatio = vrEnabled ? viewBoundsWidth / 2.0f * 1.0f / viewBoundsHeight : viewBoundsWidth * 1.0f / viewBoundsHeight;
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.rotateM(modelMatrix, 0, 180 + roll * 57.2957795f, 1.0f, 0.0f, 0.0f);
            Matrix.rotateM(modelMatrix, 0, lat + pitch * 57.2957795f, 0.0f, 0.0f, -1.0f);
            Matrix.rotateM(modelMatrix, 0, 180 + lon - yaw * 57.2957795f, 0.0f, 1.0f, 0.0f);
        }

        // Rebuilt every frame with the aspectRatio chosen above, so FOVY animations and layout
        // changes take effect at once.
        Matrix.perspectiveM(projectionMatrix, 0, FOVY, aspectRatio, Z_NEAR, Z_FAR);
    }

    /**
     * For example, 125 ms in gives an input of 0.5 and t 0.5 from the accelerate-decelerate curve.
     * yaw and pitch are added back because onPanoMode stored fromLon and fromLat with them
     * removed, so at t 0 lon and lat equal their values before the mode switch. It stops once 250
     * ms have passed.
     */
    private void updateAnimation() {
        if (doAnimation) {
            long elapsed = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
            float t = interpolator.getInterpolation((float) elapsed / ANIMATION_DURATION);
            FOVY = fromFOVY + (toFOVY - fromFOVY) * t;
            scale = fromScale + (toScale - fromScale) * t;
            lon = fromLon + (toLon - fromLon) * t + yaw * (float) (180 / Math.PI);
            lat = fromLat + (toLat - fromLat) * t - pitch * (float) (180 / Math.PI);
            if (doRegulateAnimation) {
                roll = fromRoll + t * (toRoll - fromRoll);
            }
            if (elapsed >= ANIMATION_DURATION) {
                doAnimation = false;
                doRegulateAnimation = false;
                if (rendererCallback != null) {
                    rendererCallback.onAnimationEnd();
                }
            }
        }
    }

    /**
     * Eases splitX and splitY over the same 250 ms; for example, fromY 0.5 to toY 1.0 gives 0.75
     * at t 0.5.
     */
    private void updateSplit() {
        if (doSplitAnimation) {
            long elapsed = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
            float t = interpolator.getInterpolation((float) elapsed / ANIMATION_DURATION);
            splitX = fromX + (toX - fromX) * t;
            splitY = fromY + (toY - fromY) * t;

            if (elapsed >= ANIMATION_DURATION) {
                doSplitAnimation = false;
                if (rendererCallback != null) {
                    rendererCallback.onAnimationEnd(); // callback
                }
            }
        }
    }

    /**
     * Distance follows v·t - a·t²/2, which peaks at v²/(2a) when t = v/a, the fling duration. For
     * example, v 3000 with a 18532 ends after about 162 ms at about 243, or about 36 degrees once
     * scaled by 0.15 and split by the direction coefficients. Angles are set from the start values
     * each frame, so dropped frames add no error.
     */
    private void updateFling() {
        if (!flingFinished) {
            float elapsed = (AnimationUtils.currentAnimationTimeMillis() - flingStartTime);
            float elapsedSeconds = elapsed / 1000.0f;

            float distance = flingVelocity * elapsedSeconds
                    - (mDeceleration * elapsedSeconds * elapsedSeconds / 2.0f);

            if (splitScreen) {
                if (splitSelected == visibleSize && splitSync) {
                    for (int i = 0; i < visibleSize; i++) {
                        lonArray[i] = startLonArray[i] + distance * coeffLon * DRAG_FRICTION;
                        latArray[i] = startLatArray[i] + distance * coeffLat * DRAG_FRICTION;
                    }
                } else {
                    lonArray[splitFocus] = startLonArray[splitFocus] + distance * coeffLon * DRAG_FRICTION;
                    latArray[splitFocus] = startLatArray[splitFocus] + distance * coeffLat * DRAG_FRICTION;
                }
            } else {
                lon = startLon + distance * coeffLon * DRAG_FRICTION;
                lat = startLat + distance * coeffLat * DRAG_FRICTION;
            }

            if (elapsed >= flingDuration) {
                flingFinished = true;
                if (rendererCallback != null) {
                    rendererCallback.onAnimationEnd(); // callback
                }
            }
        }
    }

    /**
     * Wide screens (ratio above 1.2) get the narrowest FOV and tall ones (below 0.833) the widest,
     * with planet mode always widest. For example, 1920x1080 (ratio 1.78) in panorama mode gives
     * 70.
     */
    private float getFOVYBySize(int w, int h) {
        // Choose vertical field of view based on aspect ratio.
        float fovY;
        if ((float) w / h > 1.2f) {
            if (projectionMode == MODE_PANORAMA) {
                fovY = 70;
            } else if (projectionMode == MODE_PLANET) {
                fovY = 120;
            } else {
                fovY = 60;
            }
        } else if ((float) w / h < 0.833f) {
            if (projectionMode == MODE_PANORAMA) {
                fovY = 100;
            } else if (projectionMode == MODE_PLANET) {
                fovY = 145;
            } else {
                fovY = 90;
            }
        } else {
            if (projectionMode == MODE_PANORAMA) {
                fovY = 85;
            } else if (projectionMode == MODE_PLANET) {
                fovY = 130;
            } else {
                fovY = 70;
            }
        }
        return fovY;
    }

    /**
     * Re-arms drawing after onSurfaceDestroyed cleared the flags.
     */
    public void onFrameAvailable() {
        frameAvailable = true;
    }

    @Override
    public void onDown(float x, float y) {
        if (splitScreen) {
            if (splitSelected < visibleSize) {
                splitFocus = splitSelected;
            } else if (visibleSize == 2) { // 2
                if (viewBoundsHeight - y < viewBoundsHeight / 2.0f) {
                    splitFocus = 0;
                } else {
                    splitFocus = 1;
                }
            } else { // 4
                if (viewBoundsHeight - y < viewBoundsHeight / 2.0f) {
                    if (x < viewBoundsWidth / 2.0f) {
                        splitFocus = 0;
                    } else {
                        splitFocus = 1;
                    }
                } else {
                    if (x < viewBoundsWidth / 2.0f) {
                        splitFocus = 2;
                    } else {
                        splitFocus = 3;
                    }
                }
            }
            pendingCameraUpdate = true;
            flingFinished = true;
        }
    }

    @Override
    public void onDoubleTap(final PointF pointF) {
        if (splitScreen) {
            onDown(pointF.x, pointF.y);
            onSplitMode();
        }
    }

    @Override
    public void onScroll(float lonOffset, float latOffset) {
        // 分屏会滚动单块
        if (splitScreen) {
            if (splitSelected == visibleSize && splitSync) {
                for (int i = 0; i < visibleSize; i++) {
                    lonArray[i] += -lonOffset * DRAG_FRICTION;
                    latArray[i] += latOffset * DRAG_FRICTION;
                }
            } else {
                lonArray[splitFocus] += -lonOffset * DRAG_FRICTION;
                latArray[splitFocus] += latOffset * DRAG_FRICTION;
            }
        } else {
            lon += -lonOffset * DRAG_FRICTION;
            lat += latOffset * DRAG_FRICTION;
        }
        pendingCameraUpdate = true;
        flingFinished = true;
    }

    // density * 160 dpi * gravity in inches/s^2 * friction
    private final float mDeceleration;

    /**
     * Direction components of the fling; when the speed is zero both are 1.
     */
    private float coeffLon = 0, coeffLat = 0;//以平面的xy单位横纵投影该多的变换

    @Override
    public void onFling(float lonOffset, float latOffset) {
        float distance = (float) Math.hypot(lonOffset, latOffset);
        flingVelocity = distance;
        flingDuration = (distance / mDeceleration) * 1000; // velocity / deceleration = duration v1/a *1000 = t1
        flingStartTime = AnimationUtils.currentAnimationTimeMillis();

        if (splitScreen) {
            if (splitSelected == visibleSize && splitSync) {
                for (int i = 0; i < visibleSize; i++) {
                    startLonArray[i] = lonArray[i];
                    startLatArray[i] = latArray[i];
                }
            } else {
                startLonArray[splitFocus] = lonArray[splitFocus];
                startLatArray[splitFocus] = latArray[splitFocus];
            }
        } else {
            startLon = lon;
            startLat = lat;
        }

        coeffLon = distance == 0 ? 1.0f : lonOffset / distance;
        coeffLat = distance == 0 ? 1.0f : latOffset / distance;

        pendingCameraUpdate = true;
        flingFinished = false;
        if (rendererCallback != null) {
            rendererCallback.onAnimationStart();
        }
    }

    @Override
    public void onScale(float detectorScale, PointF point) {
        Log.d(TAG, "onScale : " + detectorScale);

        scale *= 1.0f / detectorScale;
        if (projectionMode == MODE_PANORAMA) {
            scale *= 1.0f / detectorScale;
        }
        scale = Math.min(scale, scaleMax);//resize +
        scale = Math.max(scale, scaleMin);//resize -

        pendingCameraUpdate = true;
        flingFinished = true;
    }

    @Override
    public void onScaleBegin() {

    }

    @Override
    public void onScaleEnd() {
        if (scale > scaleMax || scale < scaleMin) {
            fromFOVY = FOVY;
            toFOVY = FOVY;
            fromScale = scale;
            toScale = scale > scaleMax ? scaleMax : scaleMin; // 还原
            fromLon = lon;
            toLon = lon;
            fromLat = lat;
            toLat = lat;
            fromRoll = roll;
            toRoll = roll;

            doAnimation = true;
            doRegulateAnimation = false;
            startTime = AnimationUtils.currentAnimationTimeMillis();
        }
    }

    @Override
    public void onLinkage(boolean sync) {
        splitSync = sync;
    }

    @Override
    public boolean getSplitStatus() {
        return splitSelected == visibleSize;
    }

    @Override
    public void onPanoEnableVR(boolean enabled) {
        if (vrEnabled == enabled) {
            return;
        }

        vrEnabled = enabled;

        if (vrEnabled) {
            splitScreen = false;
            clon = -IPD;
        } else {
            splitScreen = true;
            clon = 0;
        }

        aspectRatio = viewBoundsWidth * 1.0f / 2.0f / viewBoundsHeight;
        pendingCameraUpdate = true;
        flingFinished = true;
    }

    @Override
    public void onPanoMode(int newProjectionMode) {
        projectionMode = newProjectionMode;
        toFOVY = getFOVYBySize(viewBoundsWidth, viewBoundsHeight);

        if (projectionMode == MODE_PANORAMA) {
            toScale = 0.5f;
            toLon = 0;
            toLat = 0;
            scaleMax = 1.5f;
            scaleMin = 0.2f;
            scaleMaxThreshold = 2.0f;
            scaleMinThreshold = 0.1f;
        } else if (projectionMode == MODE_PLANET) {
            toScale = 1.0f;
            toLon = 0;
            toLat = 85;
            scaleMax = 1.0f;
            scaleMin = 0.2f;
            scaleMaxThreshold = 1.05f;
            scaleMinThreshold = 0.1f;
        } else {
            toScale = 2.0f;
            toLon = 0;
            toLat = 0;
            scaleMax = 2.5f;
            scaleMin = 1.75f;
            scaleMaxThreshold = 3.0f;
            scaleMinThreshold = 1.5f;
        }

        lon %= 360.0;
        lat %= 360.0;
        doAnimation = true;
        if (rendererCallback != null) {
            rendererCallback.onAnimationStart();
        }
        fromFOVY = FOVY;
        fromScale = scale;
        fromLon = lon - yaw * 57.2957795f;
        fromLat = lat + pitch * 57.2957795f;
        startTime = AnimationUtils.currentAnimationTimeMillis();

        pendingCameraUpdate = true;
        flingFinished = true;
    }

    /**
     * Steps to the next projection mode, wrapping from the last back to 0.
     */
    public void onMode() {
        onPanoMode((projectionMode + 1) % SUM_MODE);
    }

    /**
     * Toggles between all panes and the focused pane alone by animating the split point. For
     * example, in the 2x2 grid, focusing pane 0 (bottom-left) moves the split from (0.5, 0.5) to
     * (1, 1) so that pane fills the screen; leaving runs the reverse. In the 2-pane layout only
     * splitY moves. splitSelected changes at once, but drawing keeps the multi-pane layout until
     * the animation ends.
     */
    public void onSplitMode() {
        if (splitSelected == visibleSize) {
            splitSelected = splitFocus;
            if (visibleSize == 4) {
                fromX = 0.5f;
                fromY = 0.5f;
                if (splitFocus == 0) {
                    toX = 1.0f;
                    toY = 1.0f;
                } else if (splitFocus == 1) {
                    toX = 0.0f;
                    toY = 1.0f;
                } else if (splitFocus == 2) {
                    toX = 1.0f;
                    toY = 0.0f;
                } else {
                    toX = 0.0f;
                    toY = 0.0f;
                }
            } else {
                fromX = 0.0f;
                fromY = 0.5f;
                toX = 0.0f;
                if (splitFocus == 0) {
                    toY = 1.0f;
                } else {
                    toY = 0.0f;
                }
            }
        } else {
            splitSelected = visibleSize;
            if (visibleSize == 4) {
                if (splitFocus == 0) {
                    fromX = 1.0f;
                    fromY = 1.0f;
                } else if (splitFocus == 1) {
                    fromX = 0.0f;
                    fromY = 1.0f;
                } else if (splitFocus == 2) {
                    fromX = 1.0f;
                    fromY = 0.0f;
                } else {
                    fromX = 0.0f;
                    fromY = 0.0f;
                }
                toX = 0.5f;
                toY = 0.5f;
            } else {
                fromX = 0.0f;
                if (splitFocus == 0) {
                    fromY = 1.0f;
                } else {
                    fromY = 0.0f;
                }
                toX = 0.0f;
                toY = 0.5f;
            }
        }
        doSplitAnimation = true;
        if (rendererCallback != null) {
            rendererCallback.onAnimationStart();
        }
        startTime = AnimationUtils.currentAnimationTimeMillis();
        pendingCameraUpdate = true;
        flingFinished = true;
    }

    /**
     * Set by a state-1 sensor event so the next state-0 event can absorb the starting orientation.
     */
    private boolean firstEvent = false;

    @Override
    public void onSensor(int state, float yaw, float pitch, float roll) { // state==1表示sensor刚开始
        if (state == 1) {
            firstEvent = true;
        } else if (state == 0) {
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
            if (firstEvent) { // 第一次调用onSensor
                firstEvent = false;
                if (splitScreen) {
                    for (int i = 0; i < visibleSize; i++) {
                        latArray[i] -= this.pitch * (float) (180 / Math.PI);
                        lonArray[i] += this.yaw * (float) (180 / Math.PI);
                    }
                } else {
                    lat -= this.pitch * (float) (180 / Math.PI);
                    lon += this.yaw * (float) (180 / Math.PI);
                }
            } // end of first
        } else {
            if (splitScreen) {
                for (int i = 0; i < visibleSize; i++) {
                    latArray[i] += this.pitch * 57.2957795f;
                    lonArray[i] -= this.yaw * 57.2957795f;
                }
            } else {
                lat += this.pitch * (float) (180 / Math.PI);
                lon -= this.yaw * (float) (180 / Math.PI);
            }

            // While a regulating animation is active, roll eases from its current value to 0 over
            // 250 ms with the other values held; otherwise roll is zeroed at once.
            if (doRegulateAnimation) {
                this.yaw = this.pitch = 0.0f; // 结束节点
                fromFOVY = FOVY;
                toFOVY = FOVY;
                // 临时取消scale animation
                fromScale = toScale = scale;
                fromLon = lon;
                toLon = lon;
                fromLat = lat;
                toLat = lat;
                toRoll = 0.0f;
                fromRoll = this.roll;
                doAnimation = true;
                doRegulateAnimation = true;
                startTime = AnimationUtils.currentAnimationTimeMillis();
            } else {
                this.roll = this.yaw = this.pitch = 0.0f; // 结束节点
            }
        }
        pendingCameraUpdate = true;
    }

    @Override
    public void setPhoto(Bitmap bitmap) {
        this.mBmp = bitmap;
    }

    @Override
    public void setFrameSize(int w, int h) {
        frameWidht = w;
        frameHeight = h;
    }

    @Override
    public void setCallback(RendererCallback callback) {
        this.rendererCallback = callback;
    }

    @Override
    public void setBig() {
        mIsBig = true;
    }

    @Override
    public void setRotate(int degree) {
        mRotateDegree = degree;
    }
}
