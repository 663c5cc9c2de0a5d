/*
 * A GLSurfaceView that is its own GL renderer and passes drawing to an IMediaRenderer: the
 * rectangular one when the renderer type is 0, the spherical one otherwise. Playback itself is
 * driven through native methods. setPlayerType must run before any surface, touch or sensor
 * callback, because all of them use mRenderer. Touch gestures and rotation-vector sensor readings
 * go to the renderer, and each change asks for a redraw, since the view renders only when dirty
 * except while the renderer animates. onEvent turns integer event codes into callbacks posted to
 * registered listeners, and decodes the packed frame size from frame events.
 */
package com.media.tool;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.media.tool.interfaces.Callback;
import com.media.tool.interfaces.CallbackList;
import com.media.tool.interfaces.IMediaRenderer;
import com.media.tool.interfaces.RendererCallback;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLMediaPlayer extends GLSurfaceView implements GLSurfaceView.Renderer {
    private static final String TAG = "GLMediaPlayer";
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_ORIENTATION = false;
    /**
     * Static, so the value is shared by every instance of this view; setAbsoluteSize writes it.
     */
    private static int mAbsWidth;
    private static int mAbsHeight;
    /**
     * Event type codes handled by onEvent. VIDEO_FRAME_FAKE is raised by the surface callbacks to
     * force a redraw without any new frame data.
     */
    public static final int VIDEO_FRAME_COME = 1000;
    public static final int VIDEO_FRAME_FAKE = 999;
    public static final int AUDIO_FRAME_COME = 1001;

    public static final int VIDEO_RECORD_FILE_TOO_BIG = 2000;   //视频录制文件大小超过最大限制

    /**
     * Media event types switched on in onEvent; for MEDIA_INFO and MEDIA_BUFFERING the subtype
     * travels in param and the value or stream kind in param2.
     */
    public static final int MEDIA_ERROR = 100;
    public static final int MEDIA_PREPARED = 1;
    public static final int MEDIA_PLAYBACK_COMPLETE = 2;
    public static final int MEDIA_BUFFERING = 3;
    public static final int MEDIA_SEEK_COMPLETE = 4;
    public static final int MEDIA_SET_VIDEO_SIZE = 5;
    public static final int MEDIA_INFO = 200;

    public static final int MEDIA_EOF = 201;

    public static final int ERROR_CODE_INVALID_PARAMETER = -2;
    public static final int ERROR_CODE_INVALID_DATA = -3;
    public static final int ERROR_CODE_NO_DATA = -1;
    public static final int ERROR_CODE_NO_ERROR = 0;
    public static final int ERROR_CODE_OPEN_FILE_FAILED = -4;

    /**
     * BUFFERING_BEGIN/END are compared with param, and the BUFFERING_TYPE values with param2; only
     * video buffering reaches listeners.
     */
    public static final int BUFFERING_BEGIN = 1;
    public static final int BUFFERING_END = 0;
    public static final int BUFFERING_TYPE_AUDIO = 0;
    public static final int BUFFERING_TYPE_VIDEO = 1;

    /**
     * Subtypes carried in param of a MEDIA_INFO event; the matching value is in param2.
     */
    public static final int MEDIA_INFO_STARTTIME = 0;
    public static final int MEDIA_INFO_DOWNLOAD_SIZE = 1;
    public static final int MEDIA_INFO_RECORD_FINISH = 2;
    public static final int MEDIA_INFO_STREAM_MODE = 3;

    public static final int SCALE_MODE_BEST_FIT = 0;
    public static final int SCALE_MODE_FULL_SCREEN = 1;

    /**
     * First argument of mRenderer.onSensor: ON and OFF pass zero angles, and CHANGED carries the
     * orientation angles.
     */
    public static final int SENSOR_OFF = -1;
    public static final int SENSOR_CHANGED = 0;
    public static final int SENSOR_ON = 1;

    /**
     * Keys for setParameter; setPlayerType sends MEDIA_PANORAMA_VIDEO as "0" for the rectangular
     * renderer and "1" otherwise.
     */
    public static final String MEDIA_PANORAMA_VIDEO = "media-panorama-video";
    public static final String MEDIA_DECREYPT_KEY = "media-decrypt-key";

    /**
     * Static scratch matrix for the raw rotation before remapping, shared by all instances;
     * mDeviceRotation is also static and is refreshed in init and onSurfaceChanged.
     */
    private static float[] mTmp = new float[16];
    private static int mDeviceRotation;

    /**
     * Cleared by the first VIDEO_FRAME_COME handled while the surface is ready, so onFirstFrame is
     * posted once per instance.
     */
    private boolean mFirstFrameCome = true;
    /**
     * Set by onSurfaceCreated and onSurfaceChanged; until then frame events in onEvent request no
     * render and are not decoded.
     */
    private boolean mIsSurfaceReady = false;

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the view, so posted
     * callbacks run on that thread.
     */
    private final Handler mHandler = new Handler();
    private IMediaRenderer mRenderer;
    private CallbackList<Callback> mCallbacks = new CallbackList<Callback>();
    /**
     * Stay -1 until a frame event carries a non-zero packed size.
     */
    private int mVideoW = -1;
    private int mVideoH = -1;
    /**
     * Media type 0 enables the native surface hooks; renderer type 0 selects RectangularRenderer
     * and makes setInteractiveMode a no-op.
     */
    private int mMediaType = 0;
    private int mRendererType = 0;

    /**
     * Mode 1 makes scroll, fling and pinch return false so only the sensor steers; modes 1 and 3
     * register the sensor.
     */
    private int mInteractiveMode;
    private AudioTrackManager mATManager;
    private AudioTrackManager mATManagerWithId;
    private int mAudioSessionId;
    /**
     * Kept only so surfaceCreated can log it when it is positive.
     */
    private long mDataSourceHandle;

    /**
     * The renderer switches this view to continuous rendering for the length of an animation and
     * back to on-demand after it; onDrawFrame hands the Y, U and V texture ids to native drawing.
     */
    RendererCallback mRendererCallback = new RendererCallback() {
        @Override
        public void onAnimationStart() {
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }

        @Override
        public void onAnimationEnd() {
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }

        @Override
        public int onDrawFrame(int mTexY, int mTexU, int mTexV) {
            return onDrawFrameNative(mTexY, mTexU, mTexV);
        }
    };

    private GestureDetector.SimpleOnGestureListener mDragListener =  new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is what lets GestureDetector go on to report scroll and
            // fling for this gesture.
            mRenderer.onDown(e.getX(), e.getY());
            requestRender();
            return true;
        }

        public boolean onDoubleTap(MotionEvent e) {
            
            if (mHandler == null) {
                return false;
            }
            PointF pt = new PointF(e.getX(), e.getY());
            mRenderer.onDoubleTap(pt);
            requestRender();
            // Listeners are called through the handler, not on the touch dispatch thread's call
            // stack.
            mCallbacks.postCall(mHandler, new CallbackList.CallbackRunnable<Callback>() {
                @Override
                public void fireEvent(Callback callback) {
                    callback.onDoubleClick();
                }
            });
            return true;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            if (mHandler == null) {
                return false;
            }

            // when interactive mode set to sensor, ignore scroll
            if (mInteractiveMode == 1) {
                return false;
            }

            // when sensor on, rotate the scroll vector
            if (mSensorRegistered) {
                // rotate left
                double sy = Math.sin(mOrientation[1]);
                double cy = Math.cos(mOrientation[1]);
                double dx = distanceX;
                double dy = distanceY;
                distanceX = (float)(dx * cy + dy * sy);
                distanceY = (float)(dy * cy - dx * sy);
            }

            mRenderer.onScroll(distanceX, distanceY);
            requestRender();
            return true;
        }

      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            if (mHandler == null) {
                return false;
            }

            // when interactive mode set to sensor, ignore fling
            if (mInteractiveMode == 1) {
                return false;
            }

            // when sensor on, rotate the fling vector
            if (mSensorRegistered) {
                // rotate left
                double sy = Math.sin(mOrientation[1]);
                double cy = Math.cos(mOrientation[1]);
                double vx = velocityX;
                double vy = velocityY;
                velocityX = (float)(vx * cy + vy * sy);
                velocityY = (float)(vy * cy - vx * sy);
            }

            // render uses different y-axes, so convert the velocity
            mRenderer.onFling(velocityX, -velocityY);
            requestRender();
            return true;
        }

        // GestureDetector fires this only once the double-tap timeout has passed, so a double tap
        // does not also post onClick.
        public boolean onSingleTapConfirmed (MotionEvent e) {
            mCallbacks.postCall(mHandler, new CallbackList.CallbackRunnable<Callback>() {
                @Override
                public void fireEvent(Callback callback) {
                    callback.onClick();
                }
            });
            return true;
        }
    };

    /**
     * Pinch zoom passes the scale factor and focus point to the renderer; mode 1 disables it.
     */
    private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListner = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if ((mHandler == null) || (mInteractiveMode == 1)) {
                return false;
            }

            Math.round(detector.getScaleFactor() * 1.0f * 100);

            PointF pt = new PointF(detector.getFocusX(), detector.getFocusY());
            mRenderer.onScale(detector.getScaleFactor(), pt);
            requestRender();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true here is required for the detector to deliver onScale calls for this
            // gesture.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    };

    /**
     * Guards register/unregister so repeated calls are no-ops, and makes scroll and fling rotate
     * their vectors while set.
     */
    private boolean mSensorRegistered = false;
    /**
     * 16 floats is the 4x4 form accepted by SensorManager; mOrientation receives azimuth, pitch
     * and roll in that order, in radians.
     */
    private float[] mRotationMatrix = new float[16];
    private float[] mOrientation = new float[3];
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Readings flagged unreliable are dropped without updating the renderer.
            if ((mHandler == null) || (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE)) {
                return;
            }
            switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
                // Remaps axes to match the display rotation: ROTATION_0 and ROTATION_180 share one
                // mapping, ROTATION_90 uses the raw matrix, and any other rotation gets the
                // minus-X, minus-Y mapping.
                if (mDeviceRotation == Surface.ROTATION_0 || mDeviceRotation == Surface.ROTATION_180) {
                    SensorManager.getRotationMatrixFromVector(mTmp, event.values);
                    SensorManager.remapCoordinateSystem(mTmp, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, mRotationMatrix);
                } else if (mDeviceRotation == Surface.ROTATION_90){
                    SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
                } else {
                    SensorManager.getRotationMatrixFromVector(mTmp, event.values);
                    SensorManager.remapCoordinateSystem(mTmp, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, mRotationMatrix);
                }
                SensorManager.getOrientation(mRotationMatrix, mOrientation);

                // Angles are passed as azimuth, roll, pitch, i.e. indices 0, 2, 1, not in array
                // order.
                mRenderer.onSensor(SENSOR_CHANGED, mOrientation[0], mOrientation[2], mOrientation[1]);
                requestRender();
                break;
             default:
                break;
            }
        }
    };

    public native void setParameter(String key, String value);

    private native boolean setDataSourceHandle(long datasource, boolean hasAudio);

    public native boolean setDataSourceUrl(String path, boolean hasAudio);

    public native void pause();

    public native void start();

    public native boolean stop();

    public native void seekTo(int sec);

    public native int getDuration();

    public native int getCurrentPosition();

    public native void mute(boolean is_mute);

    public native int snapshot(String file);

    public native int startRecord(String file, int splitTime);

    public native void stopRecord();

    public native int sendData(String flag, byte[] info);

    public native int writeBuffer(byte[] data);

    public GLMediaPlayer(Context context) {
        super(context);
        init(context);
    }

    public GLMediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GLMediaPlayer(Context context,  AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        init(context);
    }

    /**
     * Ignored while the renderer type is 0, so it has to follow setPlayerType with a non-zero
     * type; modes 1 and 3 turn the sensor on, and any other value turns it off.
     */
    public void setInteractiveMode(int mode) {

        if(mRendererType == 0) {
            return;
        }

        mInteractiveMode = mode;
        if ((mode == 1)
                || (mode == 3)) {
            registerSensor();
            Log.d(TAG, "setInteractiveMode: registerSensor");
        } else {
            unregisterSensor();
            Log.d(TAG, "setInteractiveMode: unregisterSensor");
        }
    }

    public void setPhoto(Bitmap bmp) {
        mRenderer.setPhoto(bmp);

        requestRender();
        Log.d(TAG, "setPhoto: " + bmp);
    }

    public boolean getSplitStatus() {
        return mRenderer.getSplitStatus();
    }

    public void setLinkage(boolean linkaged) {
        mRenderer.onLinkage(linkaged);
    }

    public void setBig() {
        mRenderer.setBig();
    }

    public void registerCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Builds a new renderer each call and wires mRendererCallback into it. It must run before the
     * surface exists, since onSurfaceCreated calls mRenderer.
     */
    public void setPlayerType(int videoType, int rendererType)
    {

        Log.d(TAG,"setPlayerType: mMediaType=" + videoType + ", mRendererType=" + rendererType);

        mMediaType = videoType;
        mRendererType = rendererType;

        if(mRendererType == 0) {
            mRenderer = new RectangularRenderer(getContext(), mMediaType);
        }
        else {
            mRenderer = new SphericalRenderer(getContext(), mMediaType);
        }

        // Tells the native layer whether the video is panoramic, i.e. whether a non-rectangular
        // renderer is used.
        setParameter(MEDIA_PANORAMA_VIDEO, String.valueOf(mRendererType == 0 ? 0 : 1));
        mRenderer.setCallback(mRendererCallback);
    }

    public void setPlayerRotate(int degree) {
        mRenderer.setRotate(degree);
    }

    private void init(Context context) {

        Log.d(TAG, "API OK," + Build.VERSION.SDK_INT);

        // GLSurfaceView requires the client version before setRenderer, and setRenderMode only
        // after it, so this order must hold.
        setEGLContextClientVersion(2);
        setFocusable(true);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mGestureDetector = new GestureDetector(getContext(), mDragListener);
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), mScaleListner);
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Both detectors see every event, but only the gesture detector's result decides
                // whether the touch is consumed.
                mScaleGestureDetector.onTouchEvent(event);
                return mGestureDetector.onTouchEvent(event);
            }
        });
        // The cast requires the view's context to be an Activity; any other context throws
        // ClassCastException here.
        mDeviceRotation = ((Activity)getContext()).getWindowManager().getDefaultDisplay().getRotation();

    }

    public void setAbsoluteSize(int absWidth, int absHeight)
    {
        mAbsWidth = absWidth;
        mAbsHeight = absHeight;
    }

    /**
     * The handle is stored so surfaceCreated can log it, then passed on to native code.
     */
    public void setDataSource(long datasource, boolean hasAudio) {
        mDataSourceHandle = datasource;
        setDataSourceHandle(mDataSourceHandle, hasAudio);
    }

    public void setDataSource(String path, boolean hasAudio) {
        setDataSourceUrl(path, hasAudio);
    }

    /**
     * Creates an AudioTrackManager for the given session id and starts it on a fixed PCM path
     * under external storage; stopAudioTrackSessionId stops it.
     */
    public void startAudioTrackSessionId(int sessionId) {
        mAudioSessionId = sessionId;
        mATManagerWithId = new AudioTrackManager(mAudioSessionId);
        mATManagerWithId.startPlay(Environment.getExternalStorageDirectory().getAbsolutePath()+"/VPaiHome/test.pcm");
    }

    public void stopAudioTrackSessionId() {
        if(mATManagerWithId != null) {
            mATManagerWithId.stopPlay();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        setAbsoluteSize(mAbsWidth, mAbsHeight);
    }

    /**
     * Called on the GLSurfaceView render thread, as are onSurfaceCreated and onSurfaceChanged, not
     * on the UI thread.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        mRenderer.onDrawFrame();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "onSurfaceChanged");
        // Re-reading the rotation here keeps the sensor axis remapping in step after the display
        // rotates.
        mDeviceRotation = ((Activity)getContext()).getWindowManager().getDefaultDisplay().getRotation();
        mRenderer.onSurfaceChanged(width, height);
        if (mMediaType == 0) {
            onSurfaceChangedNative(width, height);
        }
        // Forces a redraw at the new size even if no new video frame arrives.
        onEvent(VIDEO_FRAME_FAKE, 0, 0, null);
        mIsSurfaceReady = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated");
        // Uses the view's current size; onSurfaceChanged then follows with the actual surface
        // size.
        mRenderer.onSurfaceCreated(getWidth(), getHeight());
        if (mMediaType == 0){
            onSurfaceCreatedNative();
        }
        onEvent(VIDEO_FRAME_FAKE, 0, 0, null);
        mIsSurfaceReady = true;
        Log.i(TAG, "onSurfaceCreated1");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
        super.surfaceCreated(holder);
        if (mDataSourceHandle > 0) {
            Log.i(TAG, "datasource = " + mDataSourceHandle);
        }
    }

    /**
     * Only forwards teardown to the renderer; the surface callbacks here do not call it.
     */
    public void destroy() {
        mRenderer.onSurfaceDestroyed();

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
        // Native teardown runs before super.surfaceDestroyed, which shuts down the view's EGL
        // surface.
        if (mMediaType == 0){
            onSurfaceDestroyedNative();
        }
        if(mRendererType == 1) {
            unregisterSensor();
        }
        super.surfaceDestroyed(holder);
    }

    /**
     * Returns early if already registered or if there is no rotation-vector sensor; in the latter
     * case mSensorRegistered stays false, so scroll and fling are not rotated.
     */
    public void registerSensor() {
        if (mSensorRegistered) {
            return;
        }
        SensorManager sensorManager =
                (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor s = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (s == null) {
            Log.e(TAG, "TYPE_ROTATION_VECTOR sensor not support!");
            return;
        }
        sensorManager.registerListener(sensorListener, s, SensorManager.SENSOR_DELAY_GAME);
        mRenderer.onSensor(SENSOR_ON, 0, 0, 0);
        mSensorRegistered = true;
    }

    public void unregisterSensor() {
        if (!mSensorRegistered) {
            return;
        }
        SensorManager sensorManager =
                (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(sensorListener);
        mRenderer.onSensor(SENSOR_OFF, 0, 0, 0);
        mSensorRegistered = false;
    }

    public void onMode(int mode) {
        mRenderer.onPanoMode(mode);
    }

    public void setVR(boolean vrMode) {
        mRenderer.onPanoEnableVR(vrMode);
        requestRender();
    }

    /**
     * Joins byte pairs little-endian into 16-bit samples, and an odd trailing byte is dropped.
     * Example: bytes 0x34, 0x12 give 0x1234.
     */
    private short[] toShortArray(byte[] src) {

        int count = src.length>>1;
        short[] dest = new short[count];
        for (int i = 0; i < count; i ++) {
            dest[i] = (short)(src[i*2]&0xff| (src[2*i + 1]&0xff)<<8);
        }

        return dest;
    }

    /**
     * Writes dataLen samples to the track and calls play() after every write; returns 0 whatever
     * the write result.
     */
    private int playAudioStream(short[] audiodata, int dataLen) {
        if(mATManager != null && mATManager.getAudioTrack() != null) {
            int write_size = mATManager.getAudioTrack().write(audiodata, 0, dataLen);
            Log.d(TAG, "audio track write size:" + write_size);
            mATManager.getAudioTrack().play();
        }

        return 0;
    }

    private int playAudioStreamWithId(short[] audiodata, int dataLen) {
        if(mATManagerWithId != null && mATManagerWithId.getAudioTrackWithId() != null) {
            int write_size = mATManagerWithId.getAudioTrackWithId().write(audiodata, 0, dataLen);
            Log.d(TAG, "audio track write size:" + write_size);
            mATManagerWithId.getAudioTrackWithId().play();
        }

        return 0;
    }

    /**
     * Maps an event code to listener callbacks; every listener call is posted through mHandler so
     * it runs on the handler's thread.
     */
    private void onEvent(final int type, final int param, final int param2, final byte[] info) {

        switch (type) {
            case MEDIA_PREPARED:
            mCallbacks.postCall(mHandler, new CallbackList.CallbackRunnable<Callback>() {
                @Override
                public void fireEvent(Callback callback) {
                    callback.onMediaPrepared();
                        Log.d(TAG, "onMediaPrepared:" + param + "," +param2);
                }
            });
            break;
            case MEDIA_SET_VIDEO_SIZE: {
                Log.d(TAG, "Video size is " + param + "x" + param2);
            }
                break;
            case MEDIA_SEEK_COMPLETE:
                mCallbacks.postCall(mHandler, new CallbackList.CallbackRunnable<Callback>() {
                    @Override
                    public void fireEvent(Callback callback) {
                        callback.onMediaSeekComplete();
                        Log.d(TAG, "onMediaSeekComplete:" + param + "," +param2);
                    }
                });
                break;
            case MEDIA_ERROR:
                mCallbacks.postCall(mHandler, new CallbackList.CallbackRunnable<Callback>() {
                    @Override
                    public void fireEvent(Callback callback) {
                        callback.onMediaErr(param);
                        Log.d(TAG, "Media error status code:" + param);
                    }
                });
                break;
            case MEDIA_EOF:
                mCallbacks.postCall(mHandler, new CallbackList.CallbackRunnable<Callback>() {
                    @Override
                    public void fireEvent(Callback callback) {
                        callback.onEndOfFile();
                        Log.d(TAG, "EOF reach!");
                    }
                });
            break;
            case MEDIA_INFO:
                mCallbacks.postCall(mHandler, new CallbackList.CallbackRunnable<Callback>() {
                    @Override
                    public void fireEvent(Callback callback) {
                        if (param == MEDIA_INFO_STARTTIME) {
                            callback.onStartUnixTime(param2);
                        } else if(param == MEDIA_INFO_DOWNLOAD_SIZE) {
                            callback.onDownloadSize(param2);
                        } else if (param == MEDIA_INFO_RECORD_FINISH) {
                            callback.onRecorderDone();
                        } else if (param == MEDIA_INFO_STREAM_MODE) {
                            callback.onStreamMode(param2);
                        }
                    }
                });
                break;
            case MEDIA_BUFFERING:
                mCallbacks.postCall(mHandler, new CallbackList.CallbackRunnable<Callback>() {
                    @Override
                    public void fireEvent(Callback callback) {
                        // Only video buffering is forwarded; param equal to BUFFERING_BEGIN means
                        // true, and any other value means false.
                        if (param2 == BUFFERING_TYPE_VIDEO) {
                            callback.onBuffering(param == BUFFERING_BEGIN);
                        }
                    }
                });
                break;
            case MEDIA_PLAYBACK_COMPLETE:
                mCallbacks.postCall(mHandler, new CallbackList.CallbackRunnable<Callback>() {
                    @Override
                    public void fireEvent(Callback callback) {
                        callback.onPlaybackComplete();
                    }
                });

                break;
            case VIDEO_FRAME_COME:
                if (mIsSurfaceReady) {
                    requestRender();
                    // frame size is packed into param2 in units of 8 pixels
                    int h = (param2 & 0xff) << 3;
                    int w = ((param2 >> 8) & 0xff) << 3;
                    if(h > 0 && w > 0) {
                        // Listeners hear only actual changes; the posted runnable reads mVideoW
                        // and mVideoH when it runs, not the values at posting time.
                        if (w != mVideoW || h != mVideoH) {
                            mVideoW = w;
                            mVideoH = h;
                            mRenderer.setFrameSize(w, h);
                            mCallbacks.postCall(mHandler, new CallbackList.CallbackRunnable<Callback>() {
                                @Override
                                public void fireEvent(Callback callback) {
                                    callback.onVideoResolutionChanged(mVideoW, mVideoH);
                                    Log.d(TAG, "onVideoResolutionChanged: " + mVideoW + "x" + mVideoH);
                                }
                            });
                        }
                    }
                    if (mFirstFrameCome) {
                        mFirstFrameCome = false;
                        mCallbacks.postCall(mHandler, new CallbackList.CallbackRunnable<Callback>() {
                            @Override
                            public void fireEvent(Callback callback) {
                                callback.onFirstFrame();
                            }
                        });
                    }

                }
                break;

            case VIDEO_FRAME_FAKE:
                if (mIsSurfaceReady) {
                    requestRender();
                }
                break;
            case VIDEO_RECORD_FILE_TOO_BIG:
                Log.w(TAG, "video reached max file size, force stop record!");
                break;

            case AUDIO_FRAME_COME:
                break;

            default:
                Log.w(TAG, "unsupported video event, type:" + type + ",param:" + param);
                break;
        }
    }

    /**
     * -1 until a frame with a non-zero size has arrived.
     */
    public int getVideoWidth() {
        return mVideoW;
    }

    public int getVideoHeight() {
        return mVideoH;
    }

    private native void onSurfaceChangedNative(int w, int h);
    private native void onSurfaceCreatedNative();
    private native void onSurfaceDestroyedNative();
    private native int onDrawFrameNative(int y, int u, int v);
}
