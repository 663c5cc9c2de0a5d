/*
 * Scans QR codes from the live camera preview or from an image chosen in a picker, and returns the
 * decoded text. Preview scanning is a loop of single frames. The main-thread handler asks the
 * camera for one frame, onPreviewFrame posts it to the decode thread, and the result comes back to
 * the main handler, which finishes on success or asks for the next frame on failure. The camera
 * opens only when the surface exists and the activity is resumed: whichever happens second calls
 * openCamera. onPause tears down both the camera and the decode thread.
 */
package com.pelvevan.zxing.scan.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelvevan.zxing.scan.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR-code scanner screen. Camera preview frames are decoded on a decode thread; the album button
 * decodes a picked image instead. The text found is returned to the caller as the extra "result".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";
    private static final int REQUEST_CODE_ALBUM = 1;
    // Album images are scaled down by powers of two until neither side exceeds this.
    private static final int MAX_ALBUM_IMAGE_SIZE = 1024;

    /**
     * The hint map is filled once in the static block and only read afterwards, so all decode
     * calls share it. TRY_HARDER trades speed for finding codes in harder images.
     */
    private static final Map<DecodeHintType, Object> HINTS = new EnumMap<>(DecodeHintType.class);

    static {
        HINTS.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    private SurfaceHolder surfaceHolder;
    private boolean hasSurface;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    /**
     * handler runs on the main thread and drives the frame loop. decodeHandler runs on
     * decodeThread and is null while the activity is paused.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        surfaceHolder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
        surfaceHolder.addCallback(this);
        findViewById(R.id.capture_toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.capture_toolbar_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CODE_ALBUM);
            }
        });
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // decode_failed and restart_preview both ask for one more frame, which keeps a
                // single frame in flight at a time.
                if (msg.what == R.id.decode_succeeded) {
                    handleDecode((String) msg.obj);
                } else if (msg.what == R.id.decode_failed || msg.what == R.id.restart_preview) {
                    requestPreviewFrame();
                }
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new decode thread starts on each resume because onPause ends the previous one.
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == R.id.decode) {
                    // Preview frames come in NV21, the camera's default format.
                    // PlanarYUVLuminanceSource reads only the leading width × height luminance
                    // bytes, using the whole frame as the crop area.
                    String text = decode(new PlanarYUVLuminanceSource((byte[]) msg.obj, msg.arg1, msg.arg2,
                            0, 0, msg.arg1, msg.arg2, false));
                    if (text != null) {
                        handler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
                    } else {
                        handler.sendEmptyMessage(R.id.decode_failed);
                    }
                } else if (msg.what == R.id.quit) {
                    // Quitting through a queued message ends the thread only after the frames
                    // queued before it have been decoded.
                    Looper.myLooper().quit();
                }
                return true;
            }
        });
        if (hasSurface) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        // Closing the camera first clears the one-shot callback, so no further frames are posted.
        closeCamera();
        decodeHandler.sendEmptyMessage(R.id.quit);
        decodeHandler = null;
        // Results already queued on the main thread are dropped, so a result from before the pause
        // doesn't act afterwards.
        handler.removeMessages(R.id.decode_succeeded);
        handler.removeMessages(R.id.decode_failed);
        handler.removeMessages(R.id.restart_preview);
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        // A non-null decodeHandler means onResume has already run. Otherwise onResume opens the
        // camera later.
        if (decodeHandler != null) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    // Without a camera (or when it can't be opened) the screen stays up for the album button.
    private void openCamera() {
        if (camera != null || Camera.getNumberOfCameras() == 0) {
            return;
        }
        try {
            camera = Camera.open(0);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            // getRotation returns 0–3 quarter turns, so degrees is 0, 90, 180 or 270. With a
            // sensor mounted at 90 and the display at ROTATION_90, the preview turns by (90 − 90 +
            // 360) % 360 = 0.
            int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // The decode step uses these reported preview dimensions as the size of every frame.
            previewWidth = parameters.getPreviewSize().width;
            previewHeight = parameters.getPreviewSize().height;
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            // Starts the frame loop through the main handler, the same path a failed decode takes.
            handler.sendEmptyMessage(R.id.restart_preview);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "camera not available", e);
            // Releases a partly opened camera.
            closeCamera();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // Removes a pending one-shot frame request before the preview stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void requestPreviewFrame() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A frame arriving after onPause has cleared decodeHandler is dropped.
        if (decodeHandler != null) {
            decodeHandler.obtainMessage(R.id.decode, previewWidth, previewHeight, data).sendToTarget();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Covers a cancelled picker and results of other requests.
        if (requestCode != REQUEST_CODE_ALBUM || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String text = decodeImage(data.getData());
        if (text == null) {
            Toast.makeText(this, R.string.decode_fail, Toast.LENGTH_SHORT).show();
        } else {
            handleDecode(text);
        }
    }

    private String decodeImage(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size, without allocating pixels.
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Example: a 4000 × 3000 image gives 4000, then 2000, then 1000 ≤ 1024, so
            // inSampleSize ends at 4 and the decoded bitmap is about 1000 × 750.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_ALBUM_IMAGE_SIZE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            // An image BitmapFactory can't decode ends here with null, and the caller shows the
            // failure toast.
            if (bitmap == null) {
                return null;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // The pixels are copied out first, so the bitmap can be recycled before the slower QR
            // decode.
            bitmap.recycle();
            return decode(new RGBLuminanceSource(width, height, pixels));
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "can't read " + uri, e);
            return null;
        }
    }

    private static String decode(LuminanceSource source) {
        try {
            // ReaderException covers both "no code found" and codes that fail checksum or format
            // checks; either way the caller sees null.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private void handleDecode(String text) {
        // create returns null when the sound can't be played, and scanning still finishes. The
        // player releases itself when the beep ends, which can be after the activity has gone.
        MediaPlayer beep = MediaPlayer.create(this, R.raw.beep);
        if (beep != null) {
            beep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
            beep.start();
        }
        Intent intent = new Intent();
        intent.putExtra("result", text);
        setResult(RESULT_OK, intent);
        finish();
    }
}
