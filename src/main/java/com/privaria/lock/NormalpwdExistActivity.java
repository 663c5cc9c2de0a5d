/*
 * Lists the normal passwords stored for a device and opens LockSetNormalPwActivity to edit one or
 * add another. Each resume asks CloudUtil for the list; the "su-normalpwds" reply, delivered on
 * the main thread through EventBus, refills pwdList with full records and the adapter with only
 * each record's last underscore field. A handler loop sends a wakeup every 20 seconds while the
 * screen is resumed.
 */
package com.privaria.lock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvevan.veyes.R;
import com.privaria.VEyesApplication;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class NormalpwdExistActivity extends Activity {
    private static final String TAG = "NormalpwdExistActivity";

    private ListView listView;
    /**
     * Static list of full records, index-aligned with the adapter rows so a row click can pass its
     * whole record; created in onCreate and cleared and set to null in onDestroy.
     */
    protected static ArrayList<String> pwdList;
    private String deviceId;
    private String userId;
    private FingerListAdapter adapter;
    /**
     * Keepalive loop like the one-time screen: each tick wakes the device and posts itself again
     * 20 seconds later.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                removeMessages(1);
                CloudUtil.getInstance().wakeup(deviceId, userId, 30);
                sendMessageDelayed(obtainMessage(1), 20 * 1000);
            }
        };
    };

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeMessages(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normalpwd_exist);
        Activity act = this;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act);
        userId = sp.getString("userid", "");
        deviceId = getIntent().getStringExtra("deviceid");
        // First tick after 100 ms; onResume adds none while one is queued.
        handler.sendMessageDelayed(handler.obtainMessage(1, 1, 0), 100);
        if (pwdList == null) {
            pwdList = new ArrayList<String>();
        }
        View backImageView = findViewById(R.id.back_image);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = (ListView) findViewById(R.id.tmppwd_list);
        adapter = new FingerListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(NormalpwdExistActivity.this, LockSetNormalPwActivity.class);
                intent.putExtra("deviceid", deviceId);
                // The editor receives the full record as "oldpw".
                intent.putExtra("oldpw", pwdList.get(position));
                startActivity(intent);
            }

        });
        findViewById(R.id.add_tmp_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is capped at 10 records; at exactly 10, adding is refused with a
                // notice.
                if (pwdList.size() == 10) {
                    VEyesApplication.showToast(R.string.lock_set_normal_pw_notice_8);
                } else {
                    Intent intent = new Intent(NormalpwdExistActivity.this, LockSetNormalPwActivity.class);
                    intent.putExtra("deviceid", deviceId);
                    startActivity(intent);
                }
            }
        });
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (pwdList != null) {
            pwdList.clear();
            pwdList = null;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Null arguments request the current list. Asking again on each resume refreshes it after
        // returning from the editor.
        CloudUtil.getInstance().handleLockNormalPw(deviceId, null, null);
        if (!handler.hasMessages(1)) {
            handler.sendEmptyMessageDelayed(1, 20 * 1000);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent event) {
        if (event == null)
            return;
        switch (event.getType()) {
            case 6:
                JSONObject jso = event.getJso();
                String msg = jso.optString("msg");
                Log.d(TAG, "EventOnCloudSocketEvent: " + msg);
                jso.optString("peer");
                if (msg.equals("su-normalpwds")) {
                    // PwdList
                    String pwd = jso.optString("pwd");
                    // optString returns "" when the field is missing, so an absent list also
                    // clears the rows.
                    if (pwd != null && !pwd.equals("")) {
                        // Records are comma-separated and the row shows the last "_" field; for
                        // example, "a_b_1234,c_d_5678" gives rows "1234" and "5678".
                        String[] newList = pwd.split(",");
                        pwdList.clear();
                        pwdList.addAll(Arrays.asList(newList));
                        List<String> strs = new ArrayList<String>();
                        for (String str : pwdList) {
                            String[] strr = str.split("_");
                            strs.add(strr[strr.length - 1]);
                        }
                        adapter.setFingers(strs);
                    } else {
                        pwdList.clear();
                        ArrayList<String> strs = new ArrayList<String>();
                        adapter.setFingers(strs);
                    }
                }
                break;
        }
    }
}
