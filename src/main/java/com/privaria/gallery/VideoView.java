/*
 * Plays one video inside a custom layout, either from a local file or, when that file is missing,
 * as a stream. The stream is described by a descriptor string built from the source URL and keys
 * given to setSource. setSource must run before setTitle and startPlayback, because both read the
 * fields it sets. Playback events from GLMediaPlayer come back through the Callback methods and
 * are turned into handler messages that drive the seek bar, the duration label and a restart after
 * completion. While a stream plays, the player records a temporary part file, and that file is
 * renamed onto the local path when recording finishes. Touch and motion choices are stored in
 * AppPrefs and reapplied on the next setSource.
 */
package com.privaria.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.media.tool.GLMediaPlayer;
import com.media.tool.interfaces.Callback;
import com.pelvevan.veyes.R;
import com.privaria.AppPrefs;
import com.privaria.VEyesApplication;
import com.privaria.camera.PreviewActivity;
import com.privaria.camera.anim.FadeAnimation;
import com.privaria.camera.anim.ViewToggleAnimator;
import com.privaria.cloud.CloudConfig;
import com.privaria.utils.ShareHelper;
import com.privaria.widget.HorizontalImageText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Registers itself with the player as its Callback in initViews, so the player's events land in
 * the override methods below.
 */
public class VideoView extends RelativeLayout implements View.OnClickListener, Callback{

    private Context context;
    /**
     * Decryption key used to build the stream descriptor; an empty value stops stream playback
     * with an error toast.
     */
    private String aesKey;
    private String secret;
    private String kid;
    private ImageView backButton;
    private TextView titleText;
    private GLMediaPlayer player;
    private LinearLayout bottomBar;
    private RelativeLayout progressBar;
    private LinearLayout functionBar;
    private RelativeLayout titleLayout;
    private FadeAnimation showAnimation;
    private FadeAnimation hideAnimation;
    private boolean isPir;
    private boolean isPano;
    private ImageView playButton;
    private TextView durationText;
    private SeekBar seekBar;
    private TextView timeText;
    private RelativeLayout progressView;
    private TextView percentText;
    /**
     * Length in milliseconds, read from the player in onMediaPrepared; it stays 0 until then,
     * which turns off the end clamp in updateProgress.
     */
    private int duration;
    /**
     * The play or pause state the user asked for; pausePlayback leaves it unchanged, so
     * resumePlayback can restart only what was playing.
     */
    private boolean playing;
    private String url;
    private String filePath;
    /**
     * Set by each startPlayback call; it decides local or stream playback, whether pause and
     * resume act, and whether the player records.
     */
    private boolean fileExists;
    private AlertDialog deleteDialog;
    private ViewToggleAnimator titleAnimator;
    private ViewToggleAnimator bottomBarAnimator;
    private ImageView shareButton;
    private ImageView deleteButton;
    /**
     * Index 0 is the panorama button and index 1 is the VR button.
     */
    private HorizontalImageText[] displayModeButtons = new HorizontalImageText[2];
    private HorizontalImageText touchModeButton;
    private HorizontalImageText motionModeButton;
    private ImageView playerSettingButton;
    private View playerModeView;
    private TextView downloadPirText;
    private boolean fullScreen = false;
    private boolean linkageOn = false;
    /**
     * Starts true so that entering full screen registers the motion sensor.
     */
    private boolean gyroscopeOn = true;
    private boolean vrOn =false;
    private ImageView gyroscopeButton;
    private ImageView linkageButton;
    private ImageView vrButton;
    private LinearLayout rightBar;

    /**
     * All three constructors chain down to the last one, so every inflation path runs initViews
     * exactly once.
     */
    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The handler and the button array are field initializers, so they already exist when
     * initViews posts the first percent message.
     */
    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Maps the stored mode back to two switches: 2 turns motion off, 1 turns touch off, any other
     * value keeps both on. These are the inverse of the values applyInteractiveMode writes, so the
     * last choice survives between views.
     */
    public void setSource(String aes, String ksec, String kid, boolean isPano, boolean isPir, String filePath, String url) {
        Log.d("VEyes_PirVideoActivity", "init: isPano = " + isPano + "  mIsPir = " + isPir + "  mFilePath = " + filePath + "  mUrl = " + url);
        this.aesKey = aes;
        this.secret = ksec;
        this.kid = kid;
        this.filePath = filePath;
        this.url = url;
        this.isPir = isPir;
        this.isPano = isPano;
        // The second argument picks the panoramic renderer (1) or the plain one (0).
        if (this.isPano) {
            player.setPlayerType(0, 1);
        } else {
            player.setPlayerType(0, 0);
        }
        int mode = AppPrefs.getInstance().getMode();
        boolean touchMode = true;
        boolean motionMode = true;
        if (mode == 2) {
            motionMode = false;
        } else if (mode == 1) {
            touchMode = false;
        }
        touchModeButton.setSelect(touchMode);
        motionModeButton.setSelect(motionMode);
        // Writing the mode straight back keeps the stored preference and the player in step with
        // the two buttons.
        applyInteractiveMode(touchMode, motionMode);
    }

    public void setTitle(String title) {
        // For non-PIR clips the given title is ignored and replaced with a time taken from the
        // file name. If the name has no parsable time, the file's last-modified time is used
        // instead.
        if (!isPir) {
            String[] fileName = filePath.split("/");
            title = formatFileTime(fileName[fileName.length - 1]);
            if (title == null) {
                title = new SimpleDateFormat("yyyy/MM/dd\nHH:mm:ss", Locale.US).format(new Date(new File(filePath).lastModified()));
            }
        }
        titleText.setText(title);
    }

    /**
     * Takes the text before the first dot, splits it on '-', and parses the last piece as
     * yyyyMMddHHmmss. A name made of a prefix, a dash, 14 digits and an extension comes back as
     * date, newline, time. Any failure, such as a name without a dot, gives null.
     */
    public static String formatFileTime(String fileName) {
        try {
            String[] fileNameNoExt = fileName.substring(0, fileName.indexOf('.')).split("-");
            String timeString = fileNameNoExt[fileNameNoExt.length - 1];
            SimpleDateFormat formate = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = formate.parse(timeString);
            formate.applyPattern("yyyy-MM-dd\nHH:mm:ss");
            return formate.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The duration labels are filled from the player at once. The authoritative value arrives
     * later through MSG_R_SET_DURATION, which also sets the seek bar's range.
     */
    private void playLocalFile() {
        player.stop();
        progressBar.setVisibility(View.VISIBLE);
        if (isPir) {
            downloadPirText.setVisibility(View.VISIBLE);
        }
        player.setDataSource("file://" + filePath, false);
        player.start();
        playButton.setImageResource(R.drawable.btn_pause);
        playing = true;
        durationText.setText(formatDuration(player.getDuration()));
        timeText.setText(formatDuration(player.getDuration()));
    }

    private void playRemoteStream() {
        player.stop();
        CloudConfig.curUser();
        String[] strs = url.replace("http://", "").split("/");
        String uid = strs[0].split("\\.")[0];
        String epip = strs[0].replace(uid + ".", "");
        String bk = joinPathParts(strs);
        String media = "url://aeskey=" + aesKey;
        // The key id and secret are added only as a pair; if either is empty, both are left out.
        if (!TextUtils.isEmpty(secret) && !TextUtils.isEmpty(kid)) {
            media += "//kid=" + kid;
            media += "//ksec=" + secret;
        }
        // Endpoint, bucket and file are added together, and only when all three parsed as
        // non-empty.
        if (!epip.isEmpty() && !uid.isEmpty() && !bk.isEmpty()) {
            media += "//ep=" + epip;
            if (!"".isEmpty()) {
                media += "//epip=";
            }
            media += "//bk=" + uid;
            media += "//file=" + bk;
        }
        // This check runs after stop, so with no key the player stays stopped and only a toast is
        // shown.
        if(TextUtils.isEmpty(aesKey)){
            VEyesApplication.showToast(R.string.err_unknown);
            return;
        }
        player.setParameter("media-decrypt-key", aesKey);
        player.setDataSource(media, false);
        player.start();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * An empty URL means there is nothing to play. Otherwise the seek position and bar reset to
     * zero, and the local file is preferred whenever it exists on disk.
     */
    public void startPlayback() {
        if ("".equals(url)) return;
        player.seekTo(0);
        seekBar.setProgress(0);
        fileExists = new File(filePath).exists();
        if (fileExists) {
            playLocalFile();
        } else {
            playRemoteStream();
        }
    }

    /**
     * Inflates the layout into this view, then wires every control to this class's onClick so one
     * switch handles all of them.
     */
    private void initViews() {
        context = getContext();
        View rootView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.video_view, this);
        backButton = (ImageView) rootView.findViewById(R.id.back_image);
        backButton.setOnClickListener(this);
        titleText = (TextView) rootView.findViewById(R.id.file_title);
        player = (GLMediaPlayer) rootView.findViewById(R.id.gl_media_player);
        player.registerCallback(this);
        bottomBar = (LinearLayout) rootView.findViewById(R.id.video_bar_bottom);
        progressBar = (RelativeLayout) rootView.findViewById(R.id.progress_bar);
        functionBar = (LinearLayout) rootView.findViewById(R.id.function_bar);
        titleLayout = (RelativeLayout) rootView.findViewById(R.id.video_title_layout);

        titleAnimator = new ViewToggleAnimator(titleLayout, R.anim.bar_top_in, R.anim.bar_top_out);
        bottomBarAnimator = new ViewToggleAnimator(bottomBar, R.anim.bar_bottom_in, R.anim.bar_bottom_out);

        playButton = (ImageView) rootView.findViewById(R.id.video_play);
        playButton.setOnClickListener(this);
        durationText = (TextView) rootView.findViewById(R.id.video_duration);
        seekBar = (SeekBar) rootView.findViewById(R.id.player_seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing and stopping the progress tick keeps the one-second refresh from moving
                // the thumb while the user drags it.
                player.pause();

                handler.removeMessages(MSG_R_UPDATE_PROGRESS);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Playback resumes only if the user had it playing before the drag; the seek then
                // goes to the thumb position in milliseconds, the same unit as the bar's max.
                if (playing) {
                    playButton.setImageResource(R.drawable.btn_pause);
                    player.start();
                    handler.sendEmptyMessage(MSG_R_UPDATE_PROGRESS);
                }
                player.seekTo(seekBar.getProgress());
            }
        });
        timeText = (TextView) rootView.findViewById(R.id.video_time);
        progressView = (RelativeLayout) rootView.findViewById(R.id.progress_view);
        percentText = (TextView) rootView.findViewById(R.id.percent_tv);
        // Starts the one-second percentage counter, whose start value comes from the text already
        // in the layout.
        advancePercent();
        shareButton = (ImageView) rootView.findViewById(R.id.id_share);
        shareButton.setOnClickListener(this);
        deleteButton = (ImageView) rootView.findViewById(R.id.id_delete);
        deleteButton.setOnClickListener(this);

        displayModeButtons[0] = (HorizontalImageText) findViewById(R.id.displaymode_panorama);
        displayModeButtons[0].setOnClickListener(this);
        displayModeButtons[1] = (HorizontalImageText) findViewById(R.id.displaymode_vr);
        displayModeButtons[1].setOnClickListener(this);
        displayModeButtons[0].setSelect(true);
        displayModeButtons[1].setSelect(false);
        touchModeButton = (HorizontalImageText) findViewById(R.id.interactivemode_touch);
        touchModeButton.setOnClickListener(this);
        motionModeButton = (HorizontalImageText) findViewById(R.id.interactivemode_motion);
        motionModeButton.setOnClickListener(this);
        playerSettingButton = (ImageView) findViewById(R.id.id_player_setting);
        playerSettingButton.setOnClickListener(this);
        playerModeView = (View) findViewById(R.id.player_mode_view);
        // The mode panel starts hidden and is then faded in and out by the settings button.
        playerModeView.setVisibility(View.GONE);

        showAnimation = new FadeAnimation(0f, 1f);
        showAnimation.setDuration(300);
        hideAnimation = new FadeAnimation(1f, 0f);
        hideAnimation.setDuration(300);

        downloadPirText = (TextView) findViewById(R.id.id_download_pir);
        downloadPirText.setOnClickListener(this);

        gyroscopeButton = (ImageView) rootView.findViewById(R.id.pano_land_gyroscope);
        gyroscopeButton.setOnClickListener(this);
        linkageButton = (ImageView) rootView.findViewById(R.id.pano_land_linkage);
        linkageButton.setOnClickListener(this);
        vrButton = (ImageView) rootView.findViewById(R.id.pano_land_vr);
        vrButton.setOnClickListener(this);
        rightBar = (LinearLayout) rootView.findViewById(R.id.control_view_pano_land_rightbar);
    }

    // Counts the shown percentage up by one each second until it reaches 85
    private void advancePercent() {
        // The text must be an integer followed by one trailing character such as '%'; anything
        // else throws NumberFormatException.
        CharSequence percent = percentText.getText();
        int i = Integer.parseInt((String) percent.subSequence(0, percent.length() - 1));
        if (i != 85) {
            Message message = new Message();
            message.what = MSG_R_UPDATE_PERCENT;
            message.arg1 = i + 1;
            handler.sendMessageDelayed(message, 1000);
        }
    }

    /**
     * The cast binds to durationMs before the division, so seconds come from an int. For 3725000
     * ms that is 3725 s, which gives 1:02:05. For 65000 ms it gives 01:05, with no hours field
     * when hours are zero.
     */
    private String formatDuration(long durationMs) {
        int duration = (int) durationMs / 1000;
        int seconds = duration % 60;
        int minutes = (duration / 60) % 60;
        int hours = duration / 3600;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : String.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Joins every part after index 0 with '/', with no trailing slash. For [U.H, A, B] it returns
     * A/B, and for a single part it returns an empty string.
     */
    private String joinPathParts(String[] pathParts) {
        String joinedPathParts = "";
        for (int i = 1; i < pathParts.length; i++) {
            if (i == pathParts.length - 1) {
                joinedPathParts = joinedPathParts + pathParts[i];
            } else {
                joinedPathParts = joinedPathParts + pathParts[i] + "/";
            }
        }
        return joinedPathParts;
    }

    /**
     * Level 0 maps to mode 1, level 1 to mode 2, and any other level to 0. The mode goes to the
     * player and to the panorama button's display.
     */
    private void syncPlayerMode() {
        int level = AppPrefs.getInstance().getLevel();
        int mode = 0;

        if (level == 0)
            mode = 1;
        else if (level == 1)
            mode = 2;
        player.onMode(mode);
        onModeChanged(mode);
    }

    /**
     * Both on stores 3, touch only stores 2, and motion only stores 1. With neither on, nothing is
     * written, but the click handlers never let both switches go off.
     */
    private void applyInteractiveMode(boolean isTouchOn, boolean isMotionOn) {
        if (isTouchOn && isMotionOn) {
            AppPrefs.getInstance().setMode(3);
            player.setInteractiveMode(3);
        } else if (isTouchOn) {
            AppPrefs.getInstance().setMode(2);
            player.setInteractiveMode(2);
        } else if (isMotionOn) {
            AppPrefs.getInstance().setMode(1);
            player.setInteractiveMode(1);
        }
    }

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the view. Every message it handles touches views.
     */
    protected final Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_R_UPDATE_PROGRESS:
                    // Removing first leaves only one pending tick, however many times
                    // MSG_R_UPDATE_PROGRESS was sent.
                    removeMessages(MSG_R_UPDATE_PROGRESS);
                    sendEmptyMessageDelayed(MSG_R_UPDATE_PROGRESS, 1000);
                    updateProgress();
                    break;
                case MSG_R_UPDATE_PERCENT:
                    percentText.setText(msg.arg1 + "%");
                    advancePercent();
                    break;
                case MSG_R_PLAYBACK_COMPLETED:
                    titleLayout.setVisibility(View.VISIBLE);
                    playButton.setImageResource(R.drawable.btn_play);
                    // Restarts through startPlayback, which checks the disk again. If a recorded
                    // copy now sits at filePath, the replay reads that file instead of the stream.
                    startPlayback();
                    break;
                case MSG_R_SET_DURATION:
                    // arg1 carries the duration in milliseconds, which becomes the seek bar's
                    // range.
                    seekBar.setMax(msg.arg1);
                    Log.d("VEyes_PirVideoActivity", "handleMessage: " + msg.arg1);
                    durationText.setText(formatDuration(msg.arg1));
                    break;
            }

        }
    };

    @Override
    public void onClick(View v) {
        // Every branch that casts the context needs this view to be hosted directly by an
        // Activity.
        switch (v.getId()) {
            case R.id.back_image:
                ((Activity) context).finish();
                break;
            case R.id.pano_land_gyroscope:
                if (gyroscopeOn) {
                    player.unregisterSensor();
                    gyroscopeOn = false;
                    gyroscopeButton.setImageResource(R.drawable.gyro);
                } else {
                    player.registerSensor();
                    gyroscopeOn = true;
                    gyroscopeButton.setImageResource(R.drawable.gyro_state_on);
                }
                break;
            case R.id.pano_land_linkage:
                if (linkageOn) {
                    player.setLinkage(false);
                    linkageOn = false;
                    linkageButton.setImageResource(R.drawable.linkage);
                } else {
                    player.setLinkage(true);
                    linkageOn = true;
                    linkageButton.setImageResource(R.drawable.linkage_state_on);
                }
                break;
            case R.id.pano_land_vr:
                if (vrOn) {
                    player.setVR(false);
                    vrOn = false;
                    vrButton.setImageResource(R.drawable.vr);
                } else {
                    player.setVR(true);
                    vrOn = true;
                    vrButton.setImageResource(R.drawable.vr_state_on);
                }
                break;
            case R.id.video_play:
                // Flips the user's intent after acting on it; the progress tick runs only while
                // playing.
                if (playing) {
                    playButton.setImageResource(R.drawable.btn_play);
                    player.pause();
                    handler.removeMessages(MSG_R_UPDATE_PROGRESS);
                } else {
                    playButton.setImageResource(R.drawable.btn_pause);
                    player.start();
                    handler.sendEmptyMessage(MSG_R_UPDATE_PROGRESS);
                }
                playing = !playing;
                break;
            case R.id.displaymode_panorama: {
                syncPlayerMode();
                break;
            }
            case R.id.id_player_setting:
                if (playerModeView.getVisibility() == View.VISIBLE) {
                    hideAnimation.animateView(playerModeView);
                } else {
                    showAnimation.animateView(playerModeView);
                }
                break;
            case R.id.displaymode_vr: {
                boolean select = true;
                // Turning VR on also forces motion control on and, outside full screen, asks for
                // sensor landscape orientation. Turning it off leaves the other switches as they
                // are.
                if (displayModeButtons[1].isSelected()) {
                    select = false;
                    displayModeButtons[1].setSelect(false);
                } else {
                    displayModeButtons[1].setSelect(true);
                    motionModeButton.setSelect(true);
                    applyInteractiveMode(touchModeButton.isSelected(), true);
                    if (!fullScreen) {
                        ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                    select = true;
                }
                player.setVR(select);
                break;
            }
            case R.id.interactivemode_touch: {
                // Refuses to switch off the only active mode, so at least one of touch and motion
                // stays selected.
                if (touchModeButton.isSelected() && !motionModeButton.isSelected())
                    break;
                touchModeButton.setSelect(!touchModeButton.isSelected());
                applyInteractiveMode(touchModeButton.isSelected(), motionModeButton.isSelected());
                break;
            }
            case R.id.interactivemode_motion: {
                if (motionModeButton.isSelected() && !touchModeButton.isSelected())
                    break;
                motionModeButton.setSelect(!motionModeButton.isSelected());
                applyInteractiveMode(touchModeButton.isSelected(), motionModeButton.isSelected());
                break;
            }
            case R.id.id_download_pir: {
                // The copy is named from the current time, with a different prefix for panoramic
                // clips. It goes into the camera directory, which is created first if needed.
                String dest = AppPrefs.cameraDir + "/livestream-" + formatTimestamp(System.currentTimeMillis()) + ".mp4";
                if (isPano) {
                    dest = AppPrefs.cameraDir + "/Panolivestream-" + formatTimestamp(System.currentTimeMillis()) + ".mp4";
                }
                File fileDir = new File(AppPrefs.cameraDir);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                try {
                    FileChannel sourceChannel = new FileInputStream(new File(filePath)).getChannel();
                    FileChannel destChannel = new FileOutputStream(new File(dest)).getChannel();
                    // Copies the whole source channel in one transferFrom call. An IOException is
                    // only logged, so the success toast appears only when the copy finished.
                    destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
                    sourceChannel.close();
                    destChannel.close();
                    VEyesApplication.showToast(R.string.msg_live_storaged);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.id_delete:
                showDeleteDialog();
                break;
            case R.id.id_share:
                // A URI from ShareHelper is used only when the app targets 26 or higher and the
                // device runs N or later; every other case shares a plain file URI.
                int sdkVersion = context.getApplicationInfo().targetSdkVersion;
                if (sdkVersion >= 26) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri uri = com.privaria.utils.ShareHelper.getUriForFile(context, new File(
                                filePath
                        ));
                        ShareHelper.getInstance().share((Activity) context, uri);
                    } else {
                        ShareHelper.getInstance().share((Activity) context, Uri.fromFile(new File(
                                filePath
                        )));
                    }
                } else {
                    ShareHelper.getInstance().share((Activity) context, Uri.fromFile(new File(
                            filePath
                    )));
                }
                break;
        }
    }

    private String formatTimestamp(long ms) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(new Date(ms));
    }

    /**
     * Returns early when a delete dialog is already showing, so repeated taps do not stack
     * dialogs.
     */
    private void showDeleteDialog() {
        if (deleteDialog != null && deleteDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(R.string.delete_dlg_title);
        builder.setMessage(R.string.delete_dlg_msg);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The deletion is posted to the handler and the dialog is dismissed at once, so
                // the dialog closes before the file work and the toast.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        File f = new File(filePath);
                        if (deleteFile(f)) {
                            VEyesApplication.showToast(R.string.tip_delete_success);
                            ((Activity) context).finish();
                        } else {
                            VEyesApplication.showToast(R.string.tip_delete_fail);
                        }
                    }
                });
                deleteDialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteDialog.dismiss();
            }
        });
        deleteDialog = builder.create();
        deleteDialog.show();
    }

    /**
     * A file that is already gone counts as deleted. A failed delete or an exception returns
     * false.
     */
    private boolean deleteFile(File file) {
        boolean ret = false;
        try {
            if (file.exists()) {
                ret = file.delete();
            } else {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * These are compile-time constants, so the handler's switch and the anonymous listeners can
     * use them.
     */
    private static final int MSG_R_SET_DURATION = 1001;
    private static final int MSG_R_UPDATE_PROGRESS = 1002;
    private static final int MSG_R_UPDATE_PERCENT = 1003;
    private static final int MSG_R_PLAYBACK_COMPLETED = 1004;

    /**
     * Clamps the shown time to the full length once the player reports a position at or past the
     * end. For example, a duration of 10000 and a position of 10040 give leftTime -40, so 10000 is
     * shown.
     */
    private void updateProgress() {
        if (player != null) {
            int position = player.getCurrentPosition();
            int leftTime = duration - position;
            if (duration > 0 && leftTime <= 0) {
                position = duration;
            }
            timeText.setText(formatDuration(position));
            seekBar.setProgress(position);
        }
    }

    /**
     * Only a local file is paused here; for a stream, only the progress tick stops.
     */
    protected void pausePlayback() {
        if (fileExists && player != null) {
            player.pause();
            playButton.setImageResource(R.drawable.play);
        }
        handler.removeMessages(MSG_R_UPDATE_PROGRESS);
    }

    /**
     * Restarts only when the user had playback running before the pause.
     */
    protected void resumePlayback() {
        if (player != null && fileExists) {
            if (playing) {
                player.start();
                playButton.setImageResource(R.drawable.pause);
                handler.sendEmptyMessage(MSG_R_UPDATE_PROGRESS);
            }
        }
    }

    /**
     * Stops any recording before stopping and destroying the player, and unregisters first so no
     * callbacks reach this view afterwards.
     */
    protected void releasePlayer() {
        if (player != null) {
            player.stopRecord();
            player.stop();
            player.unregisterCallback(this);
            player.destroy();
        }
    }

    @Override
    public void onMediaPrepared() {
        Log.d("VEyes_PirVideoActivity", "onMediaPrepared: ");
        playButton.setImageResource(R.drawable.btn_pause);
        playing = true;
        progressView.setVisibility(View.GONE);
        duration = player.getDuration();
        if (duration > 0) {
            Message message = handler.obtainMessage(MSG_R_SET_DURATION, duration, 0);
            handler.sendMessage(message);
        }
        handler.sendEmptyMessageDelayed(MSG_R_UPDATE_PROGRESS,1000);
    }

    @Override
    public void onVideoResolutionChanged(int width, int height) {

    }

    @Override
    public void onEndOfFile() {
        Log.d("VEyes_PirVideoActivity", "onEndOfFile: ");
        if (!fileExists) {
            player.startRecord(getTmpFilePath(), 60);
        }
        if (VideoActivity.msgContent != null) {
            CloudConfig.getMsgStorage().updateFlag(VideoActivity.msgContent, 1);
        }
    }

    @Override
    public void onStartUnixTime(int time) {

    }

    @Override
    public void onMediaSeekComplete() {

    }

    @Override
    public void onBuffering(boolean bufferBegin) {

    }

    @Override
    public void onFirstFrame() {

    }

    @Override
    public void onDownloadSize(int size) {

    }

    /**
     * Keeps the path up to its first dot, wherever that dot is, and appends part.mp4. For example,
     * /d/clip.mp4 becomes /d/clippart.mp4.
     */
    public String getTmpFilePath() {
        return filePath.split("\\.")[0] + "part" + ".mp4";
    }

    @Override
    public void onPlaybackComplete() {
        Log.d("VEyes_PirVideoActivity", "onPlaybackComplete: ");
        if (!fileExists) {
            player.stopRecord();
        }
        playing = false;
        handler.removeMessages(MSG_R_UPDATE_PROGRESS);
        handler.sendEmptyMessage(MSG_R_PLAYBACK_COMPLETED);
    }

    @Override
    public void onMediaErr(int errCode) {

    }

    @Override
    public void onDoubleClick() {
        boolean unjoined = isPano;
        if (player.getSplitStatus()) {
            linkageButton.setVisibility(View.VISIBLE);
            gyroscopeButton.setVisibility(View.INVISIBLE);
            vrButton.setVisibility(View.INVISIBLE);
        } else {
            linkageButton.setVisibility(View.INVISIBLE);
            gyroscopeButton.setVisibility(View.VISIBLE);
            vrButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick() {
        titleAnimator.toggle();
        if (isPano || fileExists) {
            bottomBarAnimator.toggle();
        }
    }

    @Override
    public void onRecorderDone() {
        Log.d("VEyes_PirVideoActivity", "onRecorderDone");
        File partFile = new File(getTmpFilePath());
        if (partFile.exists()) {
            partFile.renameTo(new File(filePath));
        }
    }

    @Override
    public void onStreamMode(int streamMode) {

    }

    private void onModeChanged(int mode){
        // Shows the new mode on the panorama button.
        PreviewActivity.setDisplayMode(displayModeButtons[0], mode);
    }

    /**
     * Only panoramic clips change on entering full screen. They show the right bar with the
     * linkage button, reapply the saved gyroscope state to the player and force VR off. Leaving
     * full screen hides the right bar in every case.
     */
    public void setFullScreen(boolean flag){
        fullScreen = flag;
        if(fullScreen){
            boolean joined = isPano;
            if (joined) {
                rightBar.setVisibility(VISIBLE);
                linkageButton.setVisibility(View.VISIBLE);
                gyroscopeButton.setVisibility(View.INVISIBLE);
                vrButton.setVisibility(View.INVISIBLE);
                if (gyroscopeOn) {
                    player.registerSensor();
                    gyroscopeButton.setImageResource(R.drawable.gyro_state_on);
                } else {
                    player.unregisterSensor();
                    gyroscopeButton.setImageResource(R.drawable.gyro);
                }
                player.setVR(false);
                vrOn = false;
                vrButton.setImageResource(R.drawable.vr);
            }
        }else{
            rightBar.setVisibility(GONE);
        }
    }
}
