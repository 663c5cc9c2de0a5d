/*
 * Plays a single video clip in a full-window, title-less screen that stays awake. It reads the
 * media source and, for PIR clips, the key extras from the launching intent, works out a local
 * .mp4 path, and hands it all to the VideoView before starting playback. Playback pauses and
 * resumes with the activity lifecycle, and each configuration change flips immersive full-screen
 * mode. On destroy it releases the player and asks the media scanner to index the local file.
 */
package com.privaria.gallery;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.pelvevan.veyes.R;
import com.privaria.AppPrefs;
import com.privaria.cloud.CloudMsgInfo;
import com.privaria.fragment.TabMessageFragment;
import com.privaria.utils.RotationObserver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoActivity extends Activity {
    private static final String TAG = "VPaiHome_PirVideoActivity";

    /**
     * Static and protected, so it is shared with other classes in the package and replaced by each
     * new launch of this activity.
     */
    protected static CloudMsgInfo.MsgContent msgContent;

    private boolean fullScreen;
    private RotationObserver lifecycleHelper;
    private VideoView videoView;

    private String mediaUrl;
    private String deviceId;
    private int mediaTime;
    private boolean isPir;
    private String aesKey;
    private String keySecret;
    private String keyId;
    private boolean isPano;
    private String localPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        // Window features must be requested before any content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        // Follows the system auto-rotate setting, which reads as 0 (off) when unset, so the screen
        // stays portrait unless the user has enabled rotation.
        boolean autoRotateOn = (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1);
        if (autoRotateOn)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_pir_video);

        // Must run before setSource below, because it fills every field that call passes.
        loadMediaExtras();

        lifecycleHelper = new RotationObserver(this);
        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setSource(aesKey, keySecret, keyId, isPano, isPir, localPath, mediaUrl);
        // The stored time is in seconds and is widened to milliseconds by the long multiply. A
        // non-PIR clip leaves mediaTime at 0, so its title shows the epoch.
        String titleStr = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss").format(new Date(mediaTime * 1000L));
        videoView.setTitle(titleStr);
        videoView.startPlayback();
    }

    private void loadMediaExtras() {
        isPir = getIntent().getBooleanExtra("media_is_pir", false); // is pir content
        isPano = getIntent().getBooleanExtra("media_is_pano", false);
        mediaUrl = getIntent().getStringExtra("media_url");
        deviceId = getIntent().getStringExtra("media_device_id");
        msgContent = (CloudMsgInfo.MsgContent) getIntent().getSerializableExtra("media_msg_bundle");
        if (isPir) {
            aesKey = getIntent().getStringExtra("media_aes");
            keySecret = getIntent().getStringExtra("media_ksec");
            keyId = getIntent().getStringExtra("media_kid");
            mediaTime = getIntent().getIntExtra("media_time", 0);
            // A null URL also passes this check, because only an exact empty string is skipped.
            if (!"".equals(mediaUrl)) {
                String dirName = new SimpleDateFormat("yyyy-MM-dd").format(new Date(mediaTime * 1000L));
                // For example, mediaTime 1000 gives alarmDir/<that day>/<deviceId>/1000.mp4,
                // grouping clips by day and then by device.
                localPath = AppPrefs.alarmDir + "/" + dirName + "/" + deviceId + "/" + mediaTime + ".mp4";
            }
        } else {
            // Non-PIR media is played straight from its URL, which is also the path scanned on
            // destroy.
            localPath = mediaUrl;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");
        toggleFullScreen();
    }

    private void toggleFullScreen() {
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        // Each XOR flips a flag, so calling this twice restores the original UI state.
        if (Build.VERSION.SDK_INT >= 14)
            uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (Build.VERSION.SDK_INT >= 16)
            uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= 18)
            uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The field starts false, so the first configuration change turns full screen on and the
        // next one turns it off.
        fullScreen = !fullScreen;
        videoView.setFullScreen(fullScreen);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        videoView.pausePlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        videoView.resumePlayback();
        // Registered here and unregistered in onDestroy.
        lifecycleHelper.register();

        TabMessageFragment.msgFlagSensitive = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        videoView.releasePlayer();
        lifecycleHelper.unregister();

        // no local file to scan when the media url was empty or missing
        if (localPath == null)
            return;
        // Asks the media scanner to index the clip so that gallery apps can list it.
        Uri uri = Uri.fromFile(new File(localPath));
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }
}
