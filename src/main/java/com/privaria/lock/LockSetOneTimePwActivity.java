/*
 * Creates, shows, shares or deletes a single one-time lock password for a device, picking create
 * or edit mode by whether the launching intent carries a "pwd" record. A new code comes from
 * generateRandomPw and its validity window from the period picker; submitOneTimePw packs both into
 * an underscore-separated record and sends it through CloudUtil. An existing record is split back
 * into the same fields for display and for the share link. Replies arrive on the main thread as
 * type 6 EventBus events, and the sending and deleteRequested flags carry state from the tap to
 * that reply. While the screen is resumed, a handler loop wakes the device every 20 seconds.
 */
package com.privaria.lock;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.VEyesApplication;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;
import com.privaria.fragment.ListPicker;
import com.privaria.utils.ChannelConfig;
import com.privaria.widget.PasswordView;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class LockSetOneTimePwActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "LockSetOneTimePwActivity";
    private PasswordView passwordView;
    private View okView;
    private TextView noteView;
    private ScrollView scrollView;
    private TextView titleView;
    private String deviceId;
    private String userId;

    private LinearLayout effectTimeLayout;
    private LinearLayout endTimeLayout;

    private RelativeLayout effectTimeRelative;
    private RelativeLayout endTimeRelative;

    private TextView effectTimeText;
    private TextView endTimeText;

    private Button deleteButton;

    // 修改标志,传进来的oldPassword是否为空
    private String oldPassword;

    /**
     * Message 1 drives a keepalive loop: each run calls wakeup for deviceId and userId, then posts
     * itself again 20 seconds later.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Dropping any queued tick first keeps at most one loop alive, even when onCreate
                // and onResume have both posted one.
                removeMessages(1);
                CloudUtil.getInstance().wakeup(deviceId, userId, 30);
                sendMessageDelayed(obtainMessage(1), 20000);
            }
        };
    };
    private View listPickerLayout;
    private ListPicker pickerFragment;
    private TextView levelDetailsText;
    /**
     * Set while the period picker is shown and cleared by onBackPressed, so back closes the picker
     * before it leaves the screen.
     */
    private boolean pickerOpen = false;
    /**
     * Picker index: 0 to 4 map to 5, 10, 30, 60 and 120 minutes in submitOneTimePw and in the
     * labels; 0 is the 5-minute default.
     */
    private int selectedPeriod = 0;
    private ImageView shareIcon;

    @Override
    public void onBackPressed() {
        // A visible picker takes the first back press and returns to the form instead of closing
        // the activity.
        if (listPickerLayout.getVisibility() == View.VISIBLE) {
            hidePeriodPicker();
            pickerOpen = false;
            return;
        } else if (pickerOpen) {
            pickerOpen = false;
            return;
        }

        // The subscriber is unregistered before the activity closes; onDestroy unregisters again.
        EventBus.getDefault().unregister(this);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_set_one_time_pw);
        EventBus.getDefault().register(this);
        // bindViews must run before loadIntentState: setOnClickListener makes a view clickable,
        // and edit mode then turns that off for the password and note views.
        bindViews();
        loadIntentState();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        userId = sp.getString("userid", "");
        // The first wakeup tick fires 100 ms after creation; its arg1 is not read by the handler.
        handler.sendMessageDelayed(handler.obtainMessage(1, 1, 0), 100);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts only when no tick is queued, so the tick from onCreate is not doubled; after
        // onPause has removed it, the loop restarts 20 seconds later.
        if (!handler.hasMessages(1)) {
            handler.sendEmptyMessageDelayed(1, 20000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the wakeup loop while the screen is not in front.
        handler.removeMessages(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void loadIntentState() {
        Intent intent = getIntent();
        oldPassword = intent.getStringExtra("pwd");
        deviceId = intent.getStringExtra("deviceid");
        if (ChannelConfig.debugOn)
            Log.d(TAG, "mDeviceId:" + deviceId);

        // A missing or empty "pwd" extra means create mode; otherwise the record is shown
        // read-only, with share and end time visible.
        if (TextUtils.isEmpty(oldPassword)) {
            // 新建
            okView.setVisibility(View.VISIBLE);
            shareIcon.setVisibility(View.GONE);
            endTimeLayout.setVisibility(View.GONE);
            effectTimeLayout.setVisibility(View.VISIBLE);
            passwordView.setClickable(true);
            noteView.setClickable(true);
        } else {
            // 修改
            okView.setVisibility(View.GONE);
            shareIcon.setVisibility(View.VISIBLE);
            passwordView.setClickable(false);
            noteView.setClickable(false);
            effectTimeLayout.setVisibility(View.GONE);
            endTimeLayout.setVisibility(View.VISIBLE);
            // Record fields by index: 0 start date, 1 end date, 2 start time, 3 end time, 6 the
            // code. A record with fewer than seven fields makes this indexing throw.
            String[] oldpwds = oldPassword.split("_");
            // The stored code is fed into the password view one character at a time, the same way
            // generateRandomPw fills it.
            for (int i = 0; i < oldpwds[6].length(); i++) {
                passwordView.append(oldpwds[6].charAt(i) + "");
            }
            String year = oldpwds[1].substring(0, 4);
            String month = oldpwds[1].substring(4, 6);
            String day = oldpwds[1].substring(6);
            String hour = oldpwds[3].substring(0, 2);
            String minute = oldpwds[3].substring(2);
            // Date "yyyyMMdd" and time "HHmm" are split by position; for example, end time "0905"
            // shows as "09:05".
            endTimeText.setText(year + "-" + month + "-" + day + " " + hour + ":" + minute);
        }

    }

    private void bindViews() {
        deleteButton = (Button) findViewById(R.id.lock_one_bt_del);
        shareIcon = (ImageView) findViewById(R.id.share_iv);
        shareIcon.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        View backView = findViewById(R.id.back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        okView = findViewById(R.id.ok);
        okView.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.lock_one_title);
        scrollView = (ScrollView) findViewById(R.id.lock_one_sl);
        passwordView = (PasswordView) findViewById(R.id.lock_one_pd);
        noteView = (TextView) findViewById(R.id.lock_one_tv_note);
        passwordView.setOnClickListener(this);
        noteView.setOnClickListener(this);
        // Digits reach this view only through append calls, from the generator or the stored
        // record.
        passwordView.editable = false;

        effectTimeLayout = (LinearLayout) findViewById(R.id.lock_one_ll_effect_time);
        endTimeLayout = (LinearLayout) findViewById(R.id.lock_one_ll_end_time);
        effectTimeRelative = (RelativeLayout) findViewById(R.id.lock_one_rl_effect_time);
        endTimeRelative = (RelativeLayout) findViewById(R.id.lock_one_rl_end_time);

        effectTimeText = (TextView) findViewById(R.id.lock_one_tv_effect_time);
        endTimeText = (TextView) findViewById(R.id.lock_one_tv_end_time);

        // Only the effect-time row opens the picker; the end-time row is display-only.
        effectTimeRelative.setOnClickListener(this);

        listPickerLayout = findViewById(R.id.lock_one_list_layout);
        pickerFragment = (ListPicker) getFragmentManager().findFragmentById(R.id.lock_one_list_fragment);
        levelDetailsText = (TextView) findViewById(R.id.lock_one_level_details);
        // Picking an item closes the picker, and hidePeriodPicker then reads the checked position.
        pickerFragment.setListener(new ListPicker.PickerListener() {
            @Override
            public void onItemSelected(int type, int position) {
                hidePeriodPicker();
            }

            @Override
            public String[] getItems(int type) {
                // Items come from one string resource split on "|"; their order must match the 0
                // to 4 minute mapping used in this class.
                return getResources().getString(R.string.array_lock_one_effect_time).split("\\|");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lock_one_bt_del:
                // The flag is set before sending so the success reply shows the deletion dialog;
                // mode 0 is sent with the full stored record.
                deleteRequested = true;
                CloudUtil.getInstance().handleLockOneShotPw(deviceId, oldPassword, 0);
                break;

            case R.id.ok:
                // The first tap locks further submits until a failure reply clears sending; a
                // repeated tap shows a notice and disables OK.
                if (sending == false) {
                    sending = true;
                    submitOneTimePw();
                } else {
                    VEyesApplication.showToast(R.string.lock_set_do_not_send_twice);
                    okView.setClickable(false);
                }

                break;

            case R.id.lock_one_pd:
            case R.id.lock_one_tv_note:
                // Tapping the code or its note replaces it with a new random code.
                generateRandomPw();
                break;
            case R.id.lock_one_rl_effect_time:
                showPeriodPicker(0);
                break;

            case R.id.share_iv:
                try {
                    // A share needs a nickname and a stored record. The link joins date and time,
                    // e.g. start = field 0 + field 2 as "yyyyMMddHHmm". Any exception, such as a
                    // missing current user or a short record, ends the share silently.
                    if (!TextUtils.isEmpty(CloudConfig.curUser().nickname) && !TextUtils.isEmpty(oldPassword)) {
                        String[] strs = oldPassword.split("_");
                        String shareUrl = "http://cdn.lockshare.example/sharepwd/index.html?nick=" + CloudConfig.curUser().nickname;
                        shareUrl = shareUrl + "&password=" + strs[6];
                        shareUrl = shareUrl + "&start=" + strs[0] + strs[2];
                        shareUrl = shareUrl + "&end=" + strs[1] + strs[3];
                        shareUrl = shareUrl + "&num=" + strs[5];
                        shareUrl = shareUrl + "&repeat=" + strs[4];
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_password_content), CloudConfig.curUser().nickname, shareUrl));
                        intent.setType("text/plain");
                        startActivity(Intent.createChooser(intent, getString(R.string.share_to)));
                    }
                } catch (Exception e) {
                    // ignored, nothing is shared
                }
                break;
            default:
                break;
        }
    }

    private boolean deleteRequested = false;
    private boolean sending = false;

    /**
     * Builds the password record from the current time and the chosen period, then sends it with
     * mode 1. An empty password only shows a notice and leaves OK free for the next tap.
     */
    private void submitOneTimePw() {
        if (TextUtils.isEmpty(passwordView.getPassword())) {// 判断是否有填写密码
            VEyesApplication.showToast(R.string.lock_one_pw_notice);
            sending = false;
            return;
        }
        long nowmill = System.currentTimeMillis(); // 起始时间
        // Date and time are formatted together and split on "_" below. At 23:58 with period 1, the
        // end is 00:08 on the next day, so the two date fields differ.
        DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmm");
        String startTime = df.format(new Date());
        long endtime = 0;

        // An index outside 0 to 4 leaves endtime at 0, so the end equals the start.
        switch (selectedPeriod) {
            case 0:
                endtime = 5 * 60 * 1000;
                break;
            case 1:
                endtime = 10 * 60 * 1000;
                break;
            case 2:
                endtime = 30 * 60 * 1000;
                break;
            case 3:
                endtime = 60 * 60 * 1000;
                break;
            case 4:
                endtime = 120 * 60 * 1000;
                break;
        }
        long timeMills = nowmill + endtime;
        String endTime = df.format(new Date(timeMills));

        // The result is startDate_endDate_startTime_endTime_127_1_code_OneShotPassword, the layout
        // that loadIntentState and the share link read by index; the repeat and count fields are
        // fixed at 127 and 1.
        String oneShotPassword = startTime.split("_")[0] + "_" + endTime.split("_")[0] + "_" + startTime.split("_")[1] + "_" + endTime.split("_")[1] + "_127_1" + "_" + passwordView.getPassword() + "_OneShotPassword";
        /*
        * 0-1 开始日期
        * 1-2 结束日期
        * 2-3 开始时间
        * 3-4 结束时间
        * 4-5 重复类型
        * 5-6 开锁次数
        * 6-7 密码
        */

        CloudUtil.getInstance().handleLockOneShotPw(deviceId, oneShotPassword, 1);
    }

    private void generateRandomPw() {
        if (ChannelConfig.debugOn)
            Log.d(TAG, "generateRandomPd");
        passwordView.clear();
        // Each of the six digits comes from nextInt(9), so each lies in 0 to 8.
        SecureRandom random = new SecureRandom();
        String[] pd = new String[6];
        for (int i = 0; i < pd.length; i++) {
            pd[i] = random.nextInt(9) + "";
        }
        String password = pd[0] + pd[1] + pd[2] + pd[3] + pd[4] + pd[5];
        // The new code is checked against field 6 of each record in
        // FingerprintActivity.normalPasswords; on a match this method calls itself again.
        if (FingerprintActivity.normalPasswords != null && FingerprintActivity.normalPasswords.size() > 0) {
            for (int i = 0; i < FingerprintActivity.normalPasswords.size(); i++) {
                if (password.equals(FingerprintActivity.normalPasswords.get(i).split("_")[6])) {
                    generateRandomPw();
                }
            }
        }
        for (int i = 0; i < pd.length; i++) {
            passwordView.append(pd[i]);
        }

    }

    /**
     * Runs on the main thread, so the dialogs and view changes below are made directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent event) {
        if (event == null)
            return;
        switch (event.getType()) {
            case 6:
                JSONObject jso = event.getJso();
                if (ChannelConfig.debugOn)
                    Log.d(TAG, "lock relay:" + jso.toString());
                String msg = jso.optString("msg");
                jso.optString("peer");
                // Only one-shot password replies are handled; other relay messages fall through.
                if (msg.equals("su-oneshotpwd")) {
                    int result = jso.optInt("result");
                    String pwd = jso.optString("pwd", null);
                    // This branch runs only when the reply carries no pwd value.
                    if (TextUtils.isEmpty(pwd) && pwd == null) {
                        // Result 0 means success. A non-cancelable dialog confirms either the
                        // deletion or the save, and its OK button closes the activity.
                        if (result == 0) {
                            if (deleteRequested) {// 删除时
                                new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.lock_set_normal_pw_notice_9)).setIcon(R.drawable.ic_launcher).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        LockSetOneTimePwActivity.this.finish();
                                    }
                                }).create().show();
                            } else {
                                new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.lock_set_normal_pw_notice_4)).setIcon(R.drawable.ic_launcher).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        LockSetOneTimePwActivity.this.finish();
                                    }
                                }).create().show();
                            }
                            // Cleared so a later reply is not taken for a deletion.
                            deleteRequested = false;
                        } else if (result == 1) {
                            VEyesApplication.showToast(R.string.lock_set_normal_pw_notice_5);
                            okView.setClickable(true);
                            sending = false;
                        } else if (result == 2) {
                            VEyesApplication.showToast(R.string.lock_set_normal_pw_notice_6);
                            okView.setClickable(true);
                            sending = false;
                        } else if (result == 3) {
                            VEyesApplication.showToast(R.string.lock_set_normal_pw_notice_11);
                            okView.setClickable(true);
                            sending = false;
                        } else if (result == 4) {
                            VEyesApplication.showToast(R.string.lock_set_normal_pw_notice_5);
                            okView.setClickable(true);
                            sending = false;
                        } else if (result == 5) {
                            VEyesApplication.showToast(R.string.lock_set_normal_pw_notice_5);
                            okView.setClickable(true);
                            sending = false;
                        } else {
                            VEyesApplication.showToast(R.string.lock_set_normal_pw_notice_5);
                            okView.setClickable(true);
                            sending = false;
                        }
                    }
                }

                break;
        }
    }

    /**
     * Hides OK and the detail text, slides the list in over the form, and preselects the current
     * period so reopening shows the last choice.
     */
    private void showPeriodPicker(int type) {
        pickerOpen = true;
        levelDetailsText.setVisibility(View.GONE);
        okView.setVisibility(View.GONE);
        pickerFragment.setType(type);
        listPickerLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in));
        scrollView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_out));
        listPickerLayout.setVisibility(View.VISIBLE);
        setActionBarTitle(getString(R.string.lock_set_one_time_pw_effective_period));
        titleView.setText(getString(R.string.lock_set_one_time_pw_effective_period));
        pickerFragment.setSelection(selectedPeriod);
        String item = "";
        // Detail text follows the same 0 to 4 minute mapping; other indexes leave it empty.
        switch (selectedPeriod) {
            case 0:
                item = 5 + " min";
                break;
            case 1:
                item = 10 + " min";
                break;
            case 2:
                item = 30 + " min";
                break;
            case 3:
                item = 60 + " min";
                break;
            case 4:
                item = 120 + " min";
                break;

        }
        levelDetailsText.setText(item);

    }

    /**
     * Reverses showPeriodPicker, then stores the fragment's checked position as the new period. An
     * index outside 0 to 4 leaves the shown label unchanged.
     */
    private void hidePeriodPicker() {
        listPickerLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_out));
        scrollView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_in));
        listPickerLayout.setVisibility(View.GONE);
        okView.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.lock_set_one_time_pw_title));
        selectedPeriod = pickerFragment.getCheckedPosition();
        switch (selectedPeriod) {
            case 0:
                effectTimeText.setText(5 + " min");
                break;
            case 1:
                effectTimeText.setText(10 + " min");
                break;
            case 2:
                effectTimeText.setText(30 + " min");
                break;
            case 3:
                effectTimeText.setText(60 + " min");
                break;
            case 4:
                effectTimeText.setText(120 + " min");
                break;
        }
    }

    /**
     * Without an action bar this does nothing; otherwise the title is shown in a centered white
     * custom TextView sized from title_size.
     */
    private void setActionBarTitle(String title) {
        ActionBar bar = getActionBar();
        if (bar == null) {
            return;
        }
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setTitle(R.string.cancel);
        bar.setDisplayShowTitleEnabled(true);
        bar.setDisplayShowHomeEnabled(false);
        TextView text = new TextView(this);
        text.setText(title);
        text.setTextColor(0xffffffff);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
        bar.setCustomView(text, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        bar.setDisplayShowCustomEnabled(true);
    }
}
