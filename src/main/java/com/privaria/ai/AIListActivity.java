/*
 * Loads a device's face members in two hops. A cloud relay request asks for the face server
 * address and is answered by a CloudEvent of type 6; a FaceClient connection to that address then
 * sends the list reply as type 33. Both replies reach the main thread through EventBus, which is
 * registered before the address request and unregistered in onDestroy along with the FaceClient
 * disconnect. Full member strings and their short display names are kept in two parallel lists, so
 * a list position maps back to the full name passed to AddMemberActivity.
 */
package com.privaria.ai;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.AppPrefs;
import com.privaria.BaseActivity;
import com.privaria.ai.socket.ConnectionListener;
import com.privaria.ai.socket.FaceClient;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Face members of one device (extra "deviceid"). The device is asked for its face server's
 * address (relay getfaceaddr); FaceClient then connects there and its member list (CloudEvent 33,
 * "id_name" entries) is shown. A member opens AddMemberActivity in edit mode, the add button in
 * add mode.
 */
public class AIListActivity extends BaseActivity implements View.OnClickListener {

    private String deviceId;
    private String faceDirPath;
    /**
     * The raw comma-separated names from the last list reply, passed whole to AddMemberActivity;
     * empty until the first reply.
     */
    private String memberNames = "";
    /**
     * members holds each full entry and shownNames its part after the last underscore. The two
     * lists share indices, and the adapter displays shownNames.
     */
    private final List<String> members = new ArrayList<String>();
    private final List<String> shownNames = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private TextView stateTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_list);

        deviceId = getIntent().getStringExtra("deviceid");
        // This is a per-device folder under AppPrefs.vpaiDir. mkdirs does nothing if the folder
        // already exists, and its result is not checked.
        File faceDir = new File(AppPrefs.vpaiDir + "/face/" + deviceId);
        faceDir.mkdirs();
        faceDirPath = faceDir.getAbsolutePath();

        findViewById(R.id.ai_list_back).setOnClickListener(this);
        findViewById(R.id.ai_list_add).setOnClickListener(this);
        stateTV = (TextView) findViewById(R.id.ai_list_state);
        stateTV.setText(R.string.ai_connecting);
        ListView listView = (ListView) findViewById(R.id.ai_list_members);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, shownNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMember(members.get(position));
            }
        });

        // Registered before the address request goes out, so the reply event cannot arrive before
        // this screen is listening.
        EventBus.getDefault().register(this);
        CloudUtil.getInstance().getFaceServerAddr(deviceId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from AddMemberActivity: the list may have changed.
        if (FaceClient.getInstance().isConnected()) {
            requestList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Disconnects the shared FaceClient instance when this screen goes away.
        FaceClient.getInstance().disconnect();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ai_list_back:
                finish();
                break;
            case R.id.ai_list_add:
                // Adding does nothing until the face server connection is up.
                if (!FaceClient.getInstance().isConnected()) {
                    return;
                }
                openMember(null);
                break;
            default:
                break;
        }
    }

    private void openMember(String memberName) {
        Intent intent = new Intent(this, AddMemberActivity.class);
        intent.putExtra("deviceid", deviceId);
        intent.putExtra("facedirpath", faceDirPath);
        if (memberName != null) {
            intent.putExtra("membername", memberName);
        }
        intent.putExtra("membernames", memberNames);
        startActivity(intent);
    }

    private void requestList() {
        // Here getVipList runs on a new thread. onConnected calls it directly on whichever thread
        // delivers that callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FaceClient.getInstance().getVipList();
            }
        }, "GetVIPList_thread").start();
    }

    private ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onConnected() {
            FaceClient.getInstance().getVipList();
        }

        @Override
        public void onError() {
            // The view change goes through runOnUiThread because the thread that calls onError is
            // not fixed here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stateTV.setText(R.string.ai_connect_failed);
                    stateTV.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent event) {
        if (event == null) {
            return;
        }
        JSONObject jso = event.getJso();
        // Type 6 is taken only for getfaceaddr replies about this device. A reply without a peer
        // counts as for this device, because optString then returns the default, deviceId.
        if (event.getType() == 6 && "getfaceaddr".equals(jso.optString("msg"))
                && deviceId.equals(jso.optString("peer", deviceId))) {
            String ip = jso.optString("ip");
            int port = jso.optInt("port");
            // An empty ip or a port of 0 or less means no face server. A missing port also lands
            // here, since optInt gives 0.
            if (TextUtils.isEmpty(ip) || port <= 0) {
                stateTV.setText(R.string.ai_no_face_server);
                return;
            }
            FaceClient.getInstance().connect(ip, port, connectionListener);
        } else if (event.getType() == 33) {
            // Each reply replaces the whole list. For example, names "12_Kid,13_Guest" gives
            // members 12_Kid and 13_Guest and shows Kid and Guest.
            memberNames = jso.optString("names");
            members.clear();
            shownNames.clear();
            if (!TextUtils.isEmpty(memberNames)) {
                for (String member : memberNames.split(",")) {
                    // An entry without an underscore splits into one part and is shown whole.
                    String[] parts = member.split("_");
                    members.add(member);
                    shownNames.add(parts[parts.length - 1]);
                }
            }
            adapter.notifyDataSetChanged();
            // The no-member text is always set, but it is visible only when the list is empty;
            // this also replaces the connecting message.
            stateTV.setText(R.string.ai_no_member);
            stateTV.setVisibility(members.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
