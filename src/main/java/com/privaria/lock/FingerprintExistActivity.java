/*
 * Lists the fingerprints enrolled on one lock device and opens UpdateFingerActivity to edit a
 * tapped entry or, from the add button, with no entry. Each resume requests the list through
 * CloudUtil and shows a loading dialog. The su-fingerlist CloudEvent fills fingerList with raw
 * entries and gives the adapter a trimmed copy, with each entry cut after its first "-". It then
 * toggles the empty-state text and closes the dialog. A Handler sends a device wakeup every 20
 * seconds between onResume and onPause.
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
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;
import com.privaria.widget.dialogs.LoadingDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class FingerprintExistActivity extends Activity{
    private String deviceId, userId;
    /**
     * Raw entries, prefix included, in reply order. The adapter gets a separate trimmed list built
     * from this one, position for position.
     */
    private ArrayList<String> fingerList = new ArrayList<>() ;
    private TextView emptyView ;
    private FingerListAdapter adapter ;
    private ListView fingerListView ;
    private LoadingDialog loadingDialog ;
    private ImageView addButton;
    private static final String logTag = FingerprintActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint_exsit);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        userId = pref.getString("userid", "");
        deviceId = getIntent().getStringExtra("deviceid");
        // The first wakeup fires after 100 ms. It is still queued when onResume runs, so onResume
        // adds no second timer.
        handler.sendMessageDelayed(handler.obtainMessage(1, 1, 0), 100);

        findViewById(R.id.make_code_back_image).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = (TextView) findViewById(R.id.make_code_title);
        title.setText(R.string.fingerprint_exist);
        emptyView = (TextView) findViewById(R.id.no_fingerprint);
        fingerListView = (ListView) findViewById(R.id.finger_list);
        adapter = new FingerListAdapter(this);
        fingerListView.setAdapter(adapter);

        fingerListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(FingerprintExistActivity.this,UpdateFingerActivity.class);
                intent.putExtra("deviceid",deviceId);
                // Passes the raw entry, not the trimmed row text. Positions match because the
                // shown list is built from fingerList in the same order.
                intent.putExtra("fingerinfo",fingerList.get(position));
                startActivity(intent);
            }
        });

        addButton = (ImageView) findViewById(R.id.make_code_right_ctrl);
        addButton.setImageResource(R.drawable.main_add_device_selector);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Same target as the item click, but with no "fingerinfo" extra.
                Intent intent = new Intent(FingerprintExistActivity.this,UpdateFingerActivity.class);
                intent.putExtra("deviceid",deviceId);
                startActivity(intent);
            }
        });
        // Registration lasts until onDestroy, so replies also arrive while the screen is paused.
        EventBus.getDefault().register(this);
        loadingDialog = new LoadingDialog(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. The shown list changes only when a su-fingerlist event arrives.
        CloudUtil.getInstance().fingerlist(deviceId);
        if (!handler.hasMessages(1)) {
            handler.sendEmptyMessageDelayed(1, 20000);
        }
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the wakeup loop in the background. onResume restarts it after 20 seconds.
        handler.removeMessages(1);
    }
    /**
     * Each what=1 message sends a wakeup and queues the next one 20 seconds later. Removing
     * pending ones first keeps only one queued.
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
     * Runs on the main thread, so the list, the adapter and the views change only there. Other
     * messages are logged and then ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent event) {
        if (event == null || event.getType() != 6)
            return;
        JSONObject jso = event.getJso();
        String msg = jso.optString("msg");
        Log.d(logTag,"EventOnCloudSocketEvent: " + msg);
        String peer = jso.optString("peer");
        if (msg.equals("su-fingerlist")) {
            fingerList.clear();
            String fingerinfo = jso.optString("finger");
            // Skips the split for an empty field, since "".split(",") would add one blank entry.
            // For "1-a,2-b" fingerList becomes [1-a, 2-b].
            if (!TextUtils.isEmpty(fingerinfo)) {
                String[] fingers = fingerinfo.split(",");
                fingerList.addAll(Arrays.asList(fingers));
            }
            // A new list is built on each reply, so fingerList keeps the raw entries the click
            // handler sends.
            List<String> list = new ArrayList<>();

            // keep the part after the first "-"
            for(String s : fingerList){
                // Cuts everything up to and including the first "-". For example, "3-left thumb"
                // shows as "left thumb". An entry with no "-" is shown whole.
                list.add(s.substring(s.indexOf('-') + 1, s.length()));
            }
            adapter.setFingers(list);
            // Has the same size as the shown list, so either list decides the empty text.
            if(fingerList.size() > 0){
                emptyView.setVisibility(View.GONE);
            }else{
                emptyView.setVisibility(View.VISIBLE);
            }
            // Closes the dialog after every su-fingerlist reply, even an empty one.
            if(loadingDialog != null){
                loadingDialog.dismiss();
            }
        }
    }
}
