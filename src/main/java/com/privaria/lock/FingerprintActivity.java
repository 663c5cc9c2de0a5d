/*
 * Acts as the lock's credential menu. Each button opens a screen for fingerprints, door cards,
 * password change, normal passwords or the one-time password, and each passes "deviceid". On each
 * resume, four CloudUtil requests go out, and EventOnCloudSocketEvent stores the matching su-
 * replies in static caches. onCreate creates those caches if absent, and onDestroy empties and
 * nulls them. While the screen is in the foreground, a Handler sends a wakeup for the device every
 * 20 seconds.
 */
package com.privaria.lock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class FingerprintActivity extends Activity {
    private String deviceId, userId;
    /**
     * The caches are static and protected, so they are shared by all instances and visible to
     * other classes in this package. Each one is null before onCreate and after onDestroy.
     */
    protected static List<String> normalPasswords;// 缓存所有普通密码信息
    protected static List<String> fingerprintList;// 缓存所有指纹信息
    protected static List<String> cardList;// 缓存所有门卡信息
    /**
     * Holds the pwd of the latest su-oneshotpwd reply. optString gives "" when that field is
     * absent, so null means no such reply since onCreate.
     */
    protected static String oneShotPassword;// 缓存一次性密码
    private static final String logTag = FingerprintActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        userId = pref.getString("userid", "");
        deviceId = getIntent().getStringExtra("deviceid");
        // The first wakeup fires after 100 ms. It is still queued when onResume runs, so onResume
        // does not post its 20-second one.
        handler.sendMessageDelayed(handler.obtainMessage(1, 1, 0), 100);
        // Lists are created only when null, so an instance reuses lists another one already
        // filled.
        if (normalPasswords == null) {
            normalPasswords = new ArrayList<>();
        }
        if (fingerprintList == null) {
            fingerprintList = new ArrayList<String>();
        }
        if (cardList == null) {
            cardList = new ArrayList<String>();
        }

        findViewById(R.id.make_code_back_image).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        TextView title = (TextView) findViewById(R.id.make_code_title);
        title.setText(R.string.id_password);

        findViewById(R.id.fingerprint_exist).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FingerprintActivity.this, FingerprintExistActivity.class);
                        intent.putExtra("deviceid", deviceId);
                        startActivity(intent);
                    }
                });

        findViewById(R.id.add_fingerprint).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FingerprintActivity.this, UpdateFingerActivity.class);
                        intent.putExtra("deviceid", deviceId);
                        startActivity(intent);
                    }
                }
        );

        findViewById(R.id.door_card_exist).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FingerprintActivity.this, DoorCardExistActivity.class);
                        intent.putExtra("deviceid", deviceId);
                        startActivity(intent);
                    }
                }
        );
        findViewById(R.id.add_door_card).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FingerprintActivity.this, UpdateCardActivity.class);
                        intent.putExtra("deviceid", deviceId);
                        startActivity(intent);
                    }
                }
        );

        findViewById(R.id.change_password).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FingerprintActivity.this, ChangePasswordActivity.class);
                        intent.putExtra("deviceid", deviceId);
                        startActivity(intent);
                    }
                }
        );

        findViewById(R.id.temporary_psd).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FingerprintActivity.this, NormalpwdExistActivity.class);
                        intent.putExtra("deviceid", deviceId);
                        startActivity(intent);
                    }
                });

        findViewById(R.id.one_time_psd).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FingerprintActivity.this, LockSetOneTimePwActivity.class);
                        intent.putExtra("deviceid", deviceId);
                        // Passes whatever oneShotPassword holds at tap time: null if no
                        // su-oneshotpwd reply has arrived yet, or "" if the reply had no pwd.
                        intent.putExtra("pwd", oneShotPassword);
                        startActivity(intent);
                    }
                });
        // Registration comes after the caches are created above, so no reply is applied to a null
        // list during setup.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering comes before the caches are nulled, so no reply reaches this instance once
        // its lists are gone.
        EventBus.getDefault().unregister(this);
        if (normalPasswords != null) {
            normalPasswords.clear();
            normalPasswords = null;
        }
        if (fingerprintList != null) {
            fingerprintList.clear();
            fingerprintList = null;
        }
        if (cardList != null) {
            cardList.clear();
            cardList = null;
        }
        if (oneShotPassword != null) {
            oneShotPassword = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 拉取缓存列表
        CloudUtil.getInstance().handleLockOneShotPw(deviceId, null, 1);
        CloudUtil.getInstance().handleLockNormalPw(deviceId, null, null);
        CloudUtil.getInstance().fingerlist(deviceId);
        CloudUtil.getInstance().getCardList(deviceId);
        // Skips the post when a wakeup is already queued, such as the one from onCreate.
        if (!handler.hasMessages(1)) {
            handler.sendEmptyMessageDelayed(1, 20000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the wakeup loop while the screen is in the background. onResume restarts it after
        // a full 20 seconds.
        handler.removeMessages(1);
    }

    /**
     * Each what=1 message sends a wakeup and queues the next one 20 seconds later. Removing
     * pending what=1 messages first keeps only one queued.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                removeMessages(msg.what);
                CloudUtil.getInstance().wakeup(deviceId,userId,30);
                sendMessageDelayed(obtainMessage(msg.what), 20000);
            }
        }
    };

    /**
     * Runs on the main thread. Each su- message updates only its own cache and redraws nothing
     * here; type-6 events with any other msg change nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent event) {
        if (event == null || event.getType() != 6)
            return;
        JSONObject jso = event.getJso();
        String msg = jso.optString("msg");
         String peer = jso.optString("peer");
        if (msg.equals("su-fingerlist")) {
            String fingerinfo = jso.optString("finger");
            fingerprintList.clear();// 清空集合
            // The clear above runs first, so an empty or missing field leaves the cache empty. For
            // "1-a,2-b" the cache becomes [1-a, 2-b].
            if (!TextUtils.isEmpty(fingerinfo)) {
                String[] fingers = fingerinfo.split(",");
                fingerprintList.addAll(Arrays.asList(fingers));
            }
        }
        if (msg.equals("su-cardlist")) {
            String fingerinfo = jso.optString("card");
            cardList.clear();// 清空原有的卡信息
            // Same rule as the fingerprint branch: "".split(",") would add one blank entry, so
            // empty input is skipped.
            if (!TextUtils.isEmpty(fingerinfo)) {
                String[] cards = fingerinfo.split(",");
                cardList.addAll(Arrays.asList(cards));
            }
        }

        if (msg.equals("su-oneshotpwd")) {
            // A reply with no pwd stores "" here, not null.
            oneShotPassword = jso.optString("pwd");
        }

        if (msg.equals("su-normalpwds")) {
            // optString gives "" when pwd is absent, so nothing is appended and the cache stays.
            // With "1111,2222" the list is cleared and then holds both entries; with pwd present
            // but empty, the list ends up empty.
            String pwds = jso.optString("pwd");
            // A reply carrying "pwd" is the whole list and replaces the cache; set and delete
            // replies carry none.
            if (jso.has("pwd")) {
                normalPasswords.clear();
            }
            if (pwds != null && !pwds.equals("")) {
                String[] pwd = pwds.split(",");
                for (int i = 0; i < pwd.length; i++)
                    normalPasswords.add(pwd[i]);
            }
        }
    }
}
