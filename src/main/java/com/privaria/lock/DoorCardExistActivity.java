/*
 * Shows the door cards stored on one lock device and opens UpdateCardActivity to edit a tapped
 * card or, from the add button, to open it with no card. Each resume requests the card list
 * through CloudUtil and shows a loading dialog. A later su-cardlist CloudEvent refills cardList,
 * hands it to the adapter, toggles the empty-state text and closes the dialog. While the screen is
 * in the foreground, a Handler sends a wakeup for the device every 20 seconds.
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class DoorCardExistActivity extends Activity {
    /**
     * deviceId comes from the "deviceid" intent extra; userId comes from default shared
     * preferences and is "" when no "userid" is saved. The wakeup loop uses both.
     */
    private String deviceId, userId;
    private TextView emptyView ;
    private CardListAdapter adapter ;
    private ListView cardListView ;
    private LoadingDialog loadingDialog ;
    private ImageView addButton;
    /**
     * Entries of the latest su-cardlist reply, in reply order; the item click listener reads from
     * it by list position.
     */
    private ArrayList<String> cardList = new ArrayList<>() ;
    private static final String logTag = DoorCardExistActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_exsit);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        userId = pref.getString("userid", "");
        deviceId = getIntent().getStringExtra("deviceid");
        // Posts the first wakeup 100 ms after creation. This message is still pending when
        // onResume runs, so onResume skips its own 20-second post, and on first launch the wakeup
        // fires after about 100 ms.
        handler.sendMessageDelayed(handler.obtainMessage(1, 1, 0), 100);

        findViewById(R.id.make_code_back_image).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = (TextView) findViewById(R.id.make_code_title);
        title.setText(R.string.door_card_exist);
        emptyView = (TextView) findViewById(R.id.no_card);
        cardListView = (ListView) findViewById(R.id.card_list);
        adapter = new CardListAdapter(this);
        cardListView.setAdapter(adapter);

        cardListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(DoorCardExistActivity.this,UpdateCardActivity.class);
                intent.putExtra("deviceid",deviceId);
                // Sends the card string as it came in the reply, with the list position as
                // "cardindex".
                intent.putExtra("cardinfo",cardList.get(position));
                intent.putExtra("cardindex",position);
                startActivity(intent);
            }
        });

        addButton = (ImageView) findViewById(R.id.make_code_right_ctrl);
        addButton.setImageResource(R.drawable.main_add_device_selector);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Same target as the item click, but with no "cardinfo" or "cardindex" extras.
                Intent intent = new Intent(DoorCardExistActivity.this,UpdateCardActivity.class);
                intent.putExtra("deviceid",deviceId);
                startActivity(intent);
            }
        });
        // Registration lasts until onDestroy, so replies still reach this screen while it is
        // paused or stopped.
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
        // Runs on every resume, including a return from UpdateCardActivity. The shown list changes
        // only when a su-cardlist event arrives.
        CloudUtil.getInstance().getCardList(deviceId);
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
        // Stops the wakeup loop outside the foreground. onResume restarts it with a full 20-second
        // delay.
        handler.removeMessages(1);
    }
    /**
     * Each what=1 message sends a wakeup and then queues the next one 20 seconds later. Removing
     * pending what=1 messages first keeps at most one in the queue.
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
        if (msg.equals("su-cardlist")) {
            cardList.clear();
            String fingerinfo = jso.optString("card");
            // "".split(",") yields one empty string, so without this check an empty reply would
            // show one blank card. For "A1,B2" the list becomes [A1, B2].
            if (!TextUtils.isEmpty(fingerinfo)) {
                String[] cards = fingerinfo.split(",");
                cardList.addAll(Arrays.asList(cards));
            }
            adapter.setCards(cardList);
            if(cardList.size() > 0){
                emptyView.setVisibility(View.GONE);
            }else{
                emptyView.setVisibility(View.VISIBLE);
            }
            // Closes the dialog after every su-cardlist reply, whether or not it holds any cards.
            if(loadingDialog != null){
                loadingDialog.dismiss();
            }
        }
    }
}
