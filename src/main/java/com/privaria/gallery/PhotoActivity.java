/*
 * Shows one local photo in a GL player, flat or panoramic, and lets the user change how it is
 * viewed, share it or delete it. onCreate reads the path and the PIR and pano flags from the
 * intent, builds the player, then wires the views, and each later step reads fields the earlier
 * ones set. Touch and motion choices are saved to AppPrefs as one mode number and pushed to the
 * player, while the display level saved in AppPrefs picks the player's view mode. Rotation, the VR
 * button and a delayed handler message all read or change a single fullscreen flag. For panoramas,
 * entering fullscreen by rotation shows a right-hand control bar, and leaving fullscreen hides it.
 * Sharing and deleting end in toasts, and a successful delete closes the screen.
 */
package com.privaria.gallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.media.tool.GLMediaPlayer;
import com.media.tool.interfaces.Callback;
import com.pelvevan.veyes.R;
import com.privaria.AppPrefs;
import com.privaria.VEyesApplication;
import com.privaria.camera.PreviewActivity;
import com.privaria.camera.anim.FadeAnimation;
import com.privaria.camera.anim.ViewToggleAnimator;
import com.privaria.cloud.CloudConfig;
import com.privaria.fragment.TabMessageFragment;
import com.privaria.utils.NetworkUtils;
import com.privaria.utils.RotationObserver;
import com.privaria.utils.ShareHelper;
import com.privaria.widget.DisplayModeSwitcher;
import com.privaria.widget.HorizontalImageText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends FragmentActivity implements View.OnClickListener, View.OnTouchListener,
		Callback {

	private static final String TAG = "VEyes_PhotoActivity";
	/**
	 * True while the window is in fullscreen; toggleFullscreen flips the system UI flags with XOR,
	 * so those flags stay in step with this field only if both always change together.
	 */
	private boolean fullscreen = false;
	private View functionBar;
	/**
	 * Absolute file path from the media_url extra; initPlayer decodes it and the delete dialog
	 * removes it.
	 */
	private String mediaPath;
	/**
	 * When set, the function bar is hidden and no bottom bar animator is created, so
	 * bottomBarAnimator stays null.
	 */
	private boolean isPir;
	/**
	 * Chooses the player type in initPlayer and whether entering fullscreen shows the right bar.
	 */
	private boolean isPano;
	private TextView fileTitle;
	private View playerModeView;
	private ViewToggleAnimator titleBarAnimator;
	private View titleLayout;
	private RotationObserver lifecycleHelper;
	private GLMediaPlayer mediaPlayer;
	private ViewToggleAnimator bottomBarAnimator;
	private FadeAnimation fadeInAnimation, fadeOutAnimation;

	private ImageView settingButton;
	private ImageView shareButton, deleteButton;
	private View systemBar;
	private ProgressBar progressBar;

	/**
	 * Reset to true by handler messages 277 and 278; message 277 shows its failure toast only
	 * while this is false.
	 */
	private boolean deleteInProgress = true;
	/**
	 * Last path segment of mediaPath, used for the title and as the name of the shared FileInfo;
	 * stays null when the intent carries no path.
	 */
	private String fileName;

	private DisplayModeSwitcher displayModeSwitcher;


	private SharePopupWindow shareDialog;


	private HorizontalImageText touchModeButton, motionModeButton;
	/**
	 * Index 0 is the panorama display-mode button, which also reflects the current view mode;
	 * index 1 is the portrait VR toggle.
	 */
	private HorizontalImageText[] displayModeButtons = new HorizontalImageText[2];
	private ImageView gyroscopeButton, linkageButton, vrButton;

	private boolean linkageOn = false;

	/**
	 * Starts on; the gyroscope button and toggleFullscreen register or unregister the player's
	 * sensor according to it.
	 */
	private boolean gyroscopeOn = true;


	/**
	 * Tracks only the landscape VR button; the portrait VR toggle keeps its state in the selection
	 * of displayModeButtons[1].
	 */
	private boolean vrOn = false;

	private LinearLayout rightBar;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// The system auto-rotate setting picks the allowed orientations: 1 lets the sensor rotate
		// the screen, and anything else, including a missing setting read as 0, locks portrait.
		int autoRotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		Log.d(TAG, "onConfigurationChanged: " + autoRotate);
		if (autoRotate == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		lifecycleHelper = new RotationObserver(this);

		setContentView(R.layout.activity_photo);
		// Order matters: parseIntent fills mediaPath and the flags initPlayer reads, and initViews
		// calls into mediaPlayer, so the player must exist before the views are wired.
		parseIntent(getIntent());
		initPlayer();
		initViews();
	}

	/**
	 * Finds the GL player, sets its type from isPano, registers this activity for its callbacks
	 * and loads the photo.
	 */
	private void initPlayer() {
		mediaPlayer = (GLMediaPlayer) findViewById(R.id.gl_media_player);
		if (isPano) {
			mediaPlayer.setPlayerType(1, 1);
		} else {
			mediaPlayer.setPlayerType(1, 0);
		}
		mediaPlayer.registerCallback(this);
		// One-element array so the anonymous Runnable can keep counting attempts across its
		// reposts.
		final int[] i = {0};
		// retry decoding until the file is readable, at most 100 times
		new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = BitmapFactory.decodeFile(mediaPath);
				Log.d(TAG, "downloadImg, " + i[0] + "  mCurrentPath:" + mediaPath);
				if (bitmap == null) {
					// i[0]++ compares the old count, so a failed decode reposts for counts 0 to
					// 99: up to 101 decodes 200 ms apart, roughly 20 seconds, after which setPhoto
					// receives null.
					if (i[0]++ < 100) {
						uiHandler.postDelayed(this, 200);
						return;
					}
				}
				mediaPlayer.setPhoto(bitmap);
			}
		}.run();
	}

	/**
	 * Handles player, delete and bar-timer events on the main thread; only the bar-hide code has a
	 * named constant.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1002: // texture reset
					progressBar.setVisibility(View.VISIBLE);
					break;
				case 1003: // texture set
					progressBar.setVisibility(View.INVISIBLE);
					// Removes any other texture-set messages still queued, so they do not act on
					// the progress bar again.
					uiHandler.removeMessages(1003);
					Bitmap bitmap = (Bitmap) msg.obj;
					if (bitmap != null) {
						Log.d(TAG, "Callback. set texture() bitmap ");
					}
					break;

				case 277: // delete finished
					if (!deleteInProgress) {
						progressBar.setVisibility(View.INVISIBLE);
						VEyesApplication.showToast(R.string.tip_delete_fail);
						deleteInProgress = true;
					}
					break;

				case HIDE_BARS_WHEN_TIMEOUT:
					// Runs 6 seconds after enterFullscreen; hideBars still checks fullscreen, so
					// nothing is hidden if the screen has left fullscreen by then.
					barsHideEnabled = false;
					hideBars();
					break;
				case 278: // delete finished, result in arg1
					progressBar.setVisibility(View.INVISIBLE);
					deleteInProgress = true;

					// An arg1 of 0 means success and closes the activity; any other value keeps it
					// open with a failure toast.
					int r = msg.arg1;
					if (r == 0) {
						VEyesApplication.showToast(R.string.tip_delete_success);
						finish();
					} else {
						VEyesApplication.showToast(R.string.tip_delete_fail);
					}
					break;
			}
		}
	};

	/**
	 * Looks up and wires every view, then applies the saved interactive and display modes to the
	 * player; needs mediaPlayer and the intent fields already set.
	 */
	private void initViews() {
		fadeInAnimation = new FadeAnimation(0, 1.0f);
		fadeInAnimation.setDuration(300);
		fadeOutAnimation = new FadeAnimation(1.0f, 0);
		fadeOutAnimation.setDuration(300);

		systemBar = findViewById(R.id.id_player_system_bar);
		functionBar = findViewById(R.id.function_bar);
		if (isPir) {
			functionBar.setVisibility(View.GONE);
		} else {
			// Only non-PIR media get a bottom bar animator, which is why onClick() null-checks it.
			bottomBarAnimator = new ViewToggleAnimator(systemBar, R.anim.bar_bottom_in, R.anim.bar_bottom_out);
		}

		fileTitle = (TextView) findViewById(R.id.file_title);
		// formatTitle may return a line break and small tags, hence Html.fromHtml.
		fileTitle.setText(Html.fromHtml(formatTitle(fileName)));
		playerModeView = findViewById(R.id.player_mode_view);

		titleLayout = findViewById(R.id.title_layout);
		titleBarAnimator = new ViewToggleAnimator(titleLayout, R.anim.bar_top_in, R.anim.bar_top_out);


		findViewById(R.id.back_image).setOnClickListener(this);
		findViewById(R.id.back_text).setOnClickListener(this);

		displayModeButtons[0] = (HorizontalImageText) findViewById(R.id.displaymode_panorama);
		displayModeButtons[0].setOnClickListener(this);
		displayModeButtons[1] = (HorizontalImageText) findViewById(R.id.displaymode_vr);
		displayModeButtons[1].setOnClickListener(this);
		displayModeButtons[0].setSelect(true);

		touchModeButton = (HorizontalImageText) findViewById(R.id.interactivemode_touch);
		touchModeButton.setOnClickListener(this);
		motionModeButton = (HorizontalImageText) findViewById(R.id.interactivemode_motion);
		motionModeButton.setOnClickListener(this);
		// Saved mode 1 means motion only, so touch starts off; any other saved value starts with
		// touch on. Motion is always selected here, so the call below rewrites the saved mode as 1
		// or 3.
		int mode = AppPrefs.getInstance().getMode();
		boolean isTouchOn = true;
		if (mode == 2) {
			isTouchOn = true;
		} else if (mode == 1) {
			isTouchOn = false;
		}
		touchModeButton.setSelect(isTouchOn);
		motionModeButton.setSelect(true);
		applyInteractiveMode(isTouchOn, true);

		progressBar = (ProgressBar) findViewById(R.id.remote_file_progressbar);

		shareButton = (ImageView) findViewById(R.id.id_share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Share type 4 takes the generic Uri path in shareMedia, with no network or login
				// check.
				shareMedia(4);

			}
		});
		deleteButton = (ImageView) findViewById(R.id.id_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDialog();
			}
		});


		settingButton = (ImageView) findViewById(R.id.id_player_setting);
		settingButton.setOnClickListener(this);

		playerModeView.setVisibility(View.GONE);

		shareDialog = new SharePopupWindow(this, this);
		displayModeSwitcher = (DisplayModeSwitcher) findViewById(R.id.displsy_mode_switcher);
		displayModeSwitcher.setOnDisplayModeSwitchListener(new DisplayModeSwitcher.DisplayModeListener() {
			@Override
			public void onModeSelected(int which) {
				// Switcher choices 1, 2 and 3 map to player modes 0, 2 and 1, and the panorama
				// button is updated to match; any other value is ignored.
				switch (which) {
					case 1:
						mediaPlayer.onMode(0);
						onDisplayModeChanged(0);
						break;
					case 2:
						mediaPlayer.onMode(2);
						onDisplayModeChanged(2);
						break;
					case 3:
						mediaPlayer.onMode(1);
						onDisplayModeChanged(1);
						break;
					default:
						break;
				}
			}
		});
		displayModeSwitcher.setOtherParentView(displayModeButtons[0]);
		// Applies the display level saved in AppPrefs so the player and the panorama button start
		// in step.
		applyDisplayMode();

		gyroscopeButton = (ImageView) findViewById(R.id.pano_land_gyroscope);
		gyroscopeButton.setOnClickListener(this);
		linkageButton = (ImageView) findViewById(R.id.pano_land_linkage);
		linkageButton.setOnClickListener(this);
		vrButton = (ImageView) findViewById(R.id.pano_land_vr);
		vrButton.setOnClickListener(this);
		rightBar = (LinearLayout) findViewById(R.id.control_view_pano_land_rightbar);




	}

	/**
	 * Turns a file name into an HTML date and time title: with ".jpg" stripped and the rest split
	 * on "_", a name like a_b_c_d_e_f_g.jpg becomes b/c/d, a line break, then e:f:g in small text.
	 * Token 0 is dropped and tokens past index 6 are ignored; null or empty input is returned
	 * unchanged.
	 */
	private String formatTitle(String s) {
		if (s == null || s.isEmpty()) {
			return s;
		}

		// The index must be above 0, so a name that is only ".jpg" keeps its extension.
		int i = s.lastIndexOf(".jpg");
		if (i > 0) {
			s = s.substring(0, i);
		}

		String[] stk = s.split("_");

		// Names with fewer than seven parts come back without the extension but otherwise
		// unformatted.
		if (stk == null || stk.length < 7) {
			return s;
		}

		String date = String.format(
				"%s/%s/%s<br/><small>%s:%s:%s</small>",
				stk[1], stk[2], stk[3], stk[4], stk[5], stk[6]);
		return date;
	}

	/**
	 * Maps the two toggles to a mode number, saves it and pushes it to the player: both on gives
	 * 3, touch only 2, motion only 1. With both off nothing changes, and the click handlers never
	 * let both be cleared.
	 */
	private void applyInteractiveMode(boolean touchOn, boolean motionOn) {
		if (touchOn && motionOn) {
			AppPrefs.getInstance().setMode(3);
			mediaPlayer.setInteractiveMode(3);
		} else if (touchOn && !motionOn) {
			AppPrefs.getInstance().setMode(2);
			mediaPlayer.setInteractiveMode(2);
		} else if (!touchOn && motionOn) {
			AppPrefs.getInstance().setMode(1);
			mediaPlayer.setInteractiveMode(1);
		}
	}


	@Override
	protected void onResume() {
		Log.d(TAG, "onResume: ");
		super.onResume();
		// Registered here and unregistered only in onDestroy, so it stays registered while the
		// activity is paused.
		lifecycleHelper.register();
		TabMessageFragment.msgFlagSensitive = true;

	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause: ");
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy: ");
		// Releases the player before the base class tears the activity down.
		mediaPlayer.destroy();
		lifecycleHelper.unregister();
		super.onDestroy();
	}

	/**
	 * A null or empty path returns early, leaving fileName null and isPir and isPano false.
	 * Otherwise the name is the last "/" segment, so /x/y/z.jpg gives z.jpg.
	 */
	private void parseIntent(Intent intent) {
		mediaPath = intent.getStringExtra("media_url");
		if ((mediaPath == null) || mediaPath.equals("")) {
			return;
		}
		String[] stk = mediaPath.split("/");
		if (stk.length >= 1) {
			fileName = stk[stk.length - 1];
		}
		isPir = intent.getBooleanExtra("media_is_pir", false);
		isPano = intent.getBooleanExtra("media_is_pano", false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		// Returns true for every item, so menu events never reach the base class.
		return true;
	}

	/**
	 * Saved level 0 gives view mode 1, level 1 gives 2, and any other level gives 0; the same
	 * number goes to the player and to the panorama button.
	 */
	private void applyDisplayMode() {
		int mode = AppPrefs.getInstance().getLevel();
		int viewMode = 0;
		if (mode == 0) {
			viewMode = 1;
		} else if (mode == 1) {
			viewMode = 2;
		}
		mediaPlayer.onMode(viewMode);
		onDisplayModeChanged(viewMode);
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.back_image:
			case R.id.back_text:
				if (fullscreen) {
					finish();
					break;
				}
				finish();
				break;
			case R.id.displaymode_panorama:
				applyDisplayMode();
				break;
			case R.id.id_player_setting:
				// The settings button toggles the mode panel: if it is visible it fades out,
				// otherwise it fades in.
				setBarsVisible(playerModeView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				break;
			// Turning VR on also forces motion control on and enters fullscreen; turning it off
			// leaves fullscreen and the interactive mode as they are.
			case R.id.displaymode_vr:
				boolean isSel = displayModeButtons[1].isSelected();
				if (isSel) {
					displayModeButtons[1].setSelect(false);
					isSel = false;
				} else {
					displayModeButtons[1].setSelect(true);
					motionModeButton.setSelect(true);
					applyInteractiveMode(touchModeButton.isSelected(), true);
					if (!fullscreen) {
						enterFullscreen();
					}
					isSel = true;
				}
				mediaPlayer.setVR(isSel);
				break;
			case R.id.interactivemode_motion:
				isSel = motionModeButton.isSelected();
				// Motion cannot be switched off while touch is off, so at least one interactive
				// mode always stays selected.
				if (isSel && !touchModeButton.isSelected()) {
					break;
				}
				isSel = !isSel;
				motionModeButton.setSelect(isSel);
				applyInteractiveMode(touchModeButton.isSelected(), motionModeButton.isSelected());
				break;
			case R.id.interactivemode_touch:
				isSel = touchModeButton.isSelected();
				// Same guard for touch: it stays on while it is the only mode selected.
				if (isSel && !motionModeButton.isSelected()) {
					break;
				}

				isSel = !isSel;
				touchModeButton.setSelect(isSel);
				applyInteractiveMode(touchModeButton.isSelected(), motionModeButton.isSelected());
				break;

			case R.id.pano_land_gyroscope:
				// Each landscape toggle keeps its boolean, the player call and the button icon in
				// step.
				if(gyroscopeOn){
					mediaPlayer.unregisterSensor();
					gyroscopeOn = false;
					gyroscopeButton.setImageResource(R.drawable.gyro);
				}else {
					mediaPlayer.registerSensor();
					gyroscopeOn = true;
					gyroscopeButton.setImageResource(R.drawable.gyro_state_on);
				}
				break;

			case R.id.pano_land_linkage:
				if(linkageOn){
					mediaPlayer.setLinkage(false);
					linkageOn = false;
					linkageButton.setImageResource(R.drawable.linkage);
				}else {
					mediaPlayer.setLinkage(true);
					linkageOn = true;
					linkageButton.setImageResource(R.drawable.linkage_state_on);
				}
				break;

			case R.id.pano_land_vr:
				if(vrOn){
					mediaPlayer.setVR(false);
					vrOn = false;
					vrButton.setImageResource(R.drawable.vr);
				}else {
					mediaPlayer.setVR(true);
					vrOn = true;
					vrButton.setImageResource(R.drawable.vr_state_on);
				}
				break;

			case R.id.share_to_facebook: {
				// The first three network share types need a connection, and types 3 and 5 also
				// need a cloud login. An early return here skips shareMedia, so the share popup
				// stays open.
				if (!NetworkUtils.isNetworkAvailable(this)) {
					VEyesApplication.showToast(R.string.error_network_not_available);
					return;
				}
				shareMedia(1);

			}
			break;
			case R.id.share_to_youtube:
				if (!NetworkUtils.isNetworkAvailable(this)) {
					VEyesApplication.showToast(R.string.error_network_not_available);
					return;
				}
				shareMedia(2);

				break;
			case R.id.share_to_vpaicloud:
				if (!NetworkUtils.isNetworkAvailable(this)) {
					VEyesApplication.showToast(R.string.error_network_not_available);
					return;
				}
				CloudConfig.LoginUser user = CloudConfig.curUser();
				if (user == null || !user.isCloudLogin()) {
					VEyesApplication.showToast(R.string.msg_err_not_login_cloud);
					return;
				}

				shareMedia(3);

				break;
			case R.id.share_to_weixin:
				if (!NetworkUtils.isNetworkAvailable(this)) {
					VEyesApplication.showToast(R.string.error_network_not_available);
					return;
				}
				user = CloudConfig.curUser();
				if (user == null || !user.isCloudLogin()) {
					VEyesApplication.showToast(R.string.msg_err_not_login_cloud);
					return;
				}
				shareMedia(5);
				break;

			// Type 4 needs no network or login check before sharing.
			case R.id.share_to_others:
				shareMedia(4);
				break;
		}
	}

	/**
	 * Builds a FileInfo for the current photo and hands it to ShareHelper by type: 1 goes to the
	 * Facebook share with this activity's callbacks, 3 and 5 go to shareFiles and differ only in
	 * the last flag, and every other type, 2 and 4 included, shares a file Uri. The share popup is
	 * dismissed afterwards in every case.
	 */
	private void shareMedia(int type) {
		//type:
		//1:to facebook, 2:to youchtube,3:to Vpaicloud,4:to others, 5:WeiXin
		FileInfo fileInfo = new FileInfo();
		fileInfo.fileType = 1;
		fileInfo.name = fileName;
		File f = new File(fileInfo.getLocalPath());

		if (type == 1) {
			ShareHelper.getInstance().shareToFacebook(this, Uri.fromFile(f), facebookCallbackManager, facebookCallback, shareCallback);
		} else if (type == 3) { //go Vpaicloud
			List<FileInfo> li = new ArrayList<FileInfo>();
			li.add(fileInfo);
			ShareHelper.getInstance().shareFiles(this, li, false, false);
		} else if (type == 5) { //go WeiXin
			List<FileInfo> li = new ArrayList<FileInfo>();
			li.add(fileInfo);
			ShareHelper.getInstance().shareFiles(this, li, false, true);
		} else if (getApplicationInfo().targetSdkVersion >= 26) {
			if (Build.VERSION.SDK_INT >= 24) {
				Uri uri = ShareHelper.getFileUri(this, f);
				ShareHelper.getInstance().shareUri(this, uri);
			} else {
				ShareHelper.getInstance().shareUri(this, Uri.fromFile(f));
			}
		} else {
			ShareHelper.getInstance().shareUri(this, Uri.fromFile(f));
		}

		shareDialog.dismiss();
	}

	/**
	 * Fed by onActivityResult; that is how Facebook share results reach facebookCallback.
	 */
	private CallbackManager facebookCallbackManager = CallbackManager.Factory.create();
	/**
	 * Each share outcome only logs and shows a toast.
	 */
	private FacebookCallback facebookCallback = new FacebookCallback() {
		@Override
		public void onSuccess(Object o) {
			handleSuccess((Sharer.Result) o);
		}

		public void handleSuccess(Sharer.Result result) {
			Log.d(TAG, "facebook onSuccess");

			VEyesApplication.showToast(R.string.fb_share_success);
		}

		@Override
		public void onCancel() {
			Log.d(TAG, "facebook onCancel");

			VEyesApplication.showToast(R.string.share_canceled);
		}

		@Override
		public void onError(FacebookException error) {
			Log.d(TAG, "facebook onError: " + error.toString());

			VEyesApplication.showToast(R.string.share_error);
		}
	};

	/**
	 * Called by ShareHelper when the Facebook publish permission is missing; it tells the user and
	 * requests the permission from this activity.
	 */
	private ShareHelper.ShareCallback shareCallback = new ShareHelper.ShareCallback() {
		@Override
		public void onPublishPermissionNeeded() {
			VEyesApplication.showToast(R.string.fb_request_publish_permission);
			ShareHelper.getInstance().requestPublishPermission(PhotoActivity.this);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + ", " + resultCode);
		facebookCallbackManager.onActivityResult(requestCode, resultCode, data);    //Pass to facebook callback.
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Returns false so touches are never consumed here.
		return false;
	}

	/**
	 * A configuration change flips the fullscreen state only when it does not already match the
	 * new orientation, where landscape means fullscreen.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// enterFullscreen sets fullscreen before locking landscape, so the landscape change it
		// triggers already matches and does not toggle back.
		if ((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) != fullscreen) {
			toggleFullscreen();
		}
	}

	/**
	 * Flips the hide-navigation, fullscreen and immersive-sticky system UI flags with XOR, each
	 * only on API levels that define it, then flips the fullscreen field. FLAG_FULLSCREEN is
	 * cleared in both directions, leaving the hiding to the system UI flags.
	 */
	private void toggleFullscreen() {
		int flags = getWindow().getDecorView().getSystemUiVisibility();
		if (Build.VERSION.SDK_INT >= 14) // SDK version 14 (android 4.0.0)
			flags = flags ^ View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		if (Build.VERSION.SDK_INT >= 16) // SDK version 16 (android 4.1.0)
			flags = flags ^ View.SYSTEM_UI_FLAG_FULLSCREEN;
		if (Build.VERSION.SDK_INT >= 18) // SDK version 18 (android 4.3)
			flags = flags ^ View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		getWindow().getDecorView().setSystemUiVisibility(flags);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		fullscreen = !fullscreen;
		if (fullscreen) {

			// Panoramas in fullscreen show the right bar with only linkage visible, reapply the
			// gyroscope choice to the player and always start with VR off.
			if (isPano) {
				rightBar.setVisibility(View.VISIBLE);
				linkageButton.setVisibility(View.VISIBLE);
				gyroscopeButton.setVisibility(View.INVISIBLE);
				vrButton.setVisibility(View.INVISIBLE);
				if (gyroscopeOn) {
					mediaPlayer.registerSensor();
					gyroscopeButton.setImageResource(R.drawable.gyro_state_on);
				} else {
					mediaPlayer.unregisterSensor();
					gyroscopeButton.setImageResource(R.drawable.gyro);
				}
				mediaPlayer.setVR(false);
				vrOn = false;
				vrButton.setImageResource(R.drawable.vr);
			}
		} else {
			rightBar.setVisibility(View.GONE);
		}

	}



	@Override
	public void onVideoResolutionChanged(int width, int height) {

	}

	@Override
	public void onMediaPrepared() {

	}

	@Override
	public void onStartUnixTime(int unixTime) {

	}

	@Override
	public void onFirstFrame() {

	}

	@Override
	public void onPlaybackComplete() {

	}

	@Override
	public void onRecorderDone() {

	}

	@Override
	public void onMediaSeekComplete() {

	}

	@Override
	public void onDownloadSize(int nSize) {

	}

	@Override
	public void onBuffering(boolean isBuffering) {

	}

	@Override
	public void onEndOfFile() {

	}

	@Override
	public void onStreamMode(int rtsp) {

	}

	@Override
	public void onMediaErr(int errorCode) {

	}

	@Override
	public void onClick() {
		// A player single tap toggles the title bar and, for non-PIR media, the bottom bar.
		titleBarAnimator.toggle();
		if (bottomBarAnimator != null) {
			bottomBarAnimator.toggle();
		}
	}

	@Override
	public void onDoubleClick() {
		boolean isPano = this.isPano;
		// When the player reports split status, only the linkage button is shown; otherwise
		// gyroscope and VR are shown and linkage is hidden.
		if(mediaPlayer.getSplitStatus()) {
			linkageButton.setVisibility(View.VISIBLE);
			gyroscopeButton.setVisibility(View.INVISIBLE);
			vrButton.setVisibility(View.INVISIBLE);
		}else {
			linkageButton.setVisibility(View.INVISIBLE);
			gyroscopeButton.setVisibility(View.VISIBLE);
			vrButton.setVisibility(View.VISIBLE);

		}
	}


	public void hideBars() {
		// Does nothing outside fullscreen; otherwise fades out the mode panel and hides the system
		// and title bars.
		if (!fullscreen) {
			return;
		}
		Log.d(TAG, "hidePlayerSystembar()");
		setBarsVisible(View.GONE);
		systemBar.setVisibility(View.INVISIBLE);
		titleLayout.setVisibility(View.INVISIBLE);
	}

	private void enterFullscreen() {
		// Sets fullscreen first, locks sensor landscape and ORs in the same system UI flags
		// toggleFullscreen flips, plus FLAG_FULLSCREEN.
		fullscreen = true;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		int flags = getWindow().getDecorView().getSystemUiVisibility();
		if (Build.VERSION.SDK_INT >= 14) // SDK version 14 (android 4.0.0)
			flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		if (Build.VERSION.SDK_INT >= 16) // SDK version 16 (android 4.1.0)
			flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		if (Build.VERSION.SDK_INT >= 18) // SDK version 18 (android 4.3)
			flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		getWindow().getDecorView().setSystemUiVisibility(flags);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Cancels any pending hide so only one 6000 ms timer is queued; repeated calls restart the
		// countdown.
		uiHandler.removeMessages(HIDE_BARS_WHEN_TIMEOUT);
		uiHandler.sendEmptyMessageDelayed(HIDE_BARS_WHEN_TIMEOUT, 6 * 1000);

	}

	/**
	 * Message code for the bar-hide timer, kept apart from the handler's other codes 277, 278,
	 * 1002 and 1003.
	 */
	private static final int HIDE_BARS_WHEN_TIMEOUT = 0x1004;

	private AlertDialog deleteDialog;
	private boolean barsHideEnabled = true;

	private void showDeleteDialog() {
		// Returns early while a dialog is showing, so repeated taps do not stack dialogs.
		if (deleteDialog != null && deleteDialog.isShowing()) {
			return;
		}
		AlertDialog.Builder dlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		dlg.setTitle(R.string.delete_dlg_title);
		dlg.setMessage(R.string.delete_dlg_msg);
		dlg.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The delete runs on the main thread through uiHandler after the click returns;
				// success shows a toast and closes the activity, and failure keeps it open.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.VISIBLE);
						File file = new File(mediaPath);
						if (deleteFile(file)) {
							VEyesApplication.showToast(R.string.tip_delete_success);
							progressBar.setVisibility(View.INVISIBLE);
							finish();
						} else {
							progressBar.setVisibility(View.INVISIBLE);
							VEyesApplication.showToast(R.string.tip_delete_fail);
						}
					}
				});
				deleteDialog.dismiss();
			}
		});
		dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteDialog.dismiss();
			}
		});
		deleteDialog = dlg.create();
		deleteDialog.show();
	}

	/**
	 * A file that is already gone counts as deleted, so the activity still closes; delete()
	 * returning false, or any exception, gives false.
	 */
	private boolean deleteFile(File file) {
		try {
			if (file.exists()) {
				return file.delete();
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void setBarsVisible(int visibility) {
		// Only VISIBLE fades the mode panel in; GONE, INVISIBLE or any other value closes the
		// display mode switcher and fades the panel out.
		if (visibility == View.VISIBLE) {
			fadeInAnimation.animateView(playerModeView);
		} else {
			displayModeSwitcher.hideIfShowing();
			fadeOutAnimation.animateView(playerModeView);
		}

	}

	private void onDisplayModeChanged(int viewMode) {
		// Passes the panorama button and the new view mode to PreviewActivity.setDisplayMode;
		// called wherever the player's view mode changes.
		PreviewActivity.setDisplayMode(displayModeButtons[0], viewMode);
	}

}
