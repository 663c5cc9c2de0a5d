/*
 * Lets the user pick an alarm duration from a list and switch cloud storage on or off, then sends
 * both to the cloud when the screen is left with back. The choice lives in clipIndex and
 * cloudEnabled, seeded from intent extras and updated by the list and toggle listeners.
 * onBackPressed maps clipIndex through durations and calls setAlarmDuration. The activity adds
 * itself to SettingActivity.activityStack on create, removes itself on destroy, and stamps
 * SettingActivity.lastInteractTime on each interaction. onPause finishes it, so any exit other
 * than back closes it without sending.
 */
package com.privaria.camera;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.BaseActivity;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.cloud.CloudUtil;
import com.privaria.widget.SwitchButton;
import com.zcw.togglebutton.ToggleButton;

public class SetPirCloudActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backView;
    private TextView titleView;
    private TextView okView;
    private ArrayAdapter<String> adapter;
    private SwitchButton cloudSwitch;

    private CloudDeviceInfo deviceInfo;
    private int clipIndex;
    private boolean cloudEnabled;

    /**
     * Indexed by list position, so the list must have at most five entries: position 0 sends 0,
     * position 3 sends 20.
     */
    private int durations[] = new int[]{
            0, 10, 15, 20, 30
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingActivity.activityStack.add(this);
        setContentView(R.layout.activity_set_pir_cloud);

        Intent intent = getIntent();
        deviceInfo = (CloudDeviceInfo) intent.getSerializableExtra("device");
        // Defaults to position 0 when the extra is absent.
        clipIndex = intent.getIntExtra("pirclipindex", 0);
        // Cloud storage starts enabled when the extra is absent.
        cloudEnabled = intent.getBooleanExtra("enablecloud", true);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every entry that is this instance; i and size step back after each removal so
        // the element that shifted into slot i is still checked.
        int size = SettingActivity.activityStack.size();
        for (int i = 0; i < size; i++) {
            if (SettingActivity.activityStack.get(i) == this) {
                SettingActivity.activityStack.remove(i);
                i--;
                size--;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means the screen never resumes; its settings are sent only from
        // onBackPressed.
        finish();
    }

    private void initViews() {
        backView = (ImageView) findViewById(R.id.pir_cloud_back);
        titleView = (TextView) findViewById(R.id.pir_cloud_title);
        okView = (TextView) findViewById(R.id.pir_cloud_ok);

        backView.setOnClickListener(this);
        okView.setOnClickListener(this);

        ListView mListView = (ListView) findViewById(android.R.id.list);
        mListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        mListView.setClipToPadding(false);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        String array = getResources().getString(R.string.array_alarm_duration);
        // The labels come from one string resource split on '|', escaped because split takes a
        // regex.
        String[] items = array.split("\\|");
        adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item, items);
        mListView.setAdapter(adapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only records the position; nothing is sent until back is pressed.
                clipIndex = position;
            }
        });
        // Preselects the row for the incoming clipIndex in single-choice mode.
        mListView.setItemChecked(clipIndex, true);

        cloudSwitch = (SwitchButton) findViewById(R.id.switch_cloud_storage);
        cloudSwitch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                cloudEnabled = on;
            }
        });
        if (cloudEnabled) {
            cloudSwitch.switchOn();
        } else {
            cloudSwitch.switchOff();
        }
    }


    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Updates the shared timestamp on every touch or key event in this screen.
        SettingActivity.lastInteractTime = System.currentTimeMillis();
        Log.d("VEyes_SetPirCloudActivity", "## onUserInteraction, sLastInteract >> " + SettingActivity.lastInteractTime);
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.pir_cloud_back) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sent after the activity begins finishing; deviceInfo comes from the "device" extra and
        // clipIndex must still be 0 to 4.
        CloudUtil.getInstance().setAlarmDuration(deviceInfo.getDeviceid(), durations[clipIndex], cloudEnabled);
    }
}
