/*
 * Shows a grid of device kinds and opens BondDeviceActivity for the one tapped, passing its grid
 * position as "device_type". The position also serves as the type code that BondDeviceActivity
 * switches on, so the order in which DeviceTypeAdapter fills typeNames and typeIcons must match
 * that switch. The back image closes the screen, and so does a CloudEvent of type 14.
 */
package com.privaria.camera.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChooseDeviceActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private ImageView backImage;
    private GridView deviceGrid;
    /**
     * Parallel lists of resource ids indexed by grid position: entry i in each list describes the
     * same device kind, so both lists must stay the same length.
     */
    private List<Integer> typeNames = new ArrayList<Integer>();
    private List<Integer> typeIcons = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_device);
        initViews();
        EventBus.getDefault().register(this);
    }

    private void initViews() {
        backImage = (ImageView) findViewById(R.id.back_image);
        backImage.setOnClickListener(this);
        deviceGrid = (GridView) findViewById(R.id.device_type);
        deviceGrid.setOnItemClickListener(this);
        deviceGrid.setAdapter(new DeviceTypeAdapter());
    }

    class DeviceTypeAdapter extends BaseAdapter {
        /**
         * Appends to the activity's lists rather than replacing them, so creating a second adapter
         * would add a second set of entries. Positions 4 and 5 share the same name string and
         * differ only in their icons.
         */
        public DeviceTypeAdapter() {
            typeNames.add(R.string.sync_module);
            typeNames.add(R.string.ip_camera);
            typeNames.add(R.string.doorbell);
            typeNames.add(R.string.pano_camera);
            typeNames.add(R.string.solar_camera);
            typeNames.add(R.string.solar_camera);
            typeNames.add(R.string.solar_camera_smart);
            typeNames.add(R.string.lock);
            typeNames.add(R.string.pets_cam);
            typeIcons.add(R.drawable.type_ap);
            typeIcons.add(R.drawable.type_batcam);
            typeIcons.add(R.drawable.type_doorbell);
            typeIcons.add(R.drawable.type_pano);
            typeIcons.add(R.drawable.type_solar);
            typeIcons.add(R.drawable.type_solar2);
            typeIcons.add(R.drawable.type_solar_smart);
            typeIcons.add(R.drawable.lock);
            typeIcons.add(R.drawable.pets_cam);
        }

        @Override
        public int getCount() {
            return typeNames.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; onItemClick uses the position directly and never calls
            // this.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses a recycled row through the ViewHolder stored in its tag, and inflates a new
            // row only when none is passed in.
            if (convertView == null) {
                convertView = LayoutInflater.from(ChooseDeviceActivity.this)
                        .inflate(R.layout.device_type_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameText.setText(typeNames.get(position));
            holder.picImage.setImageResource(typeIcons.get(position));
            return convertView;
        }
    }

    class ViewHolder {
        private TextView nameText;
        private ImageView picImage;

        public ViewHolder(View convertView) {
            nameText = (TextView) convertView
                    .findViewById(R.id.device_type_name);
            picImage = (ImageView) convertView
                    .findViewById(R.id.device_type_pic);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_image) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Intent intent = new Intent(ChooseDeviceActivity.this,
                BondDeviceActivity.class);
        // Positions 0 to 8 line up with the cases in BondDeviceActivity's switches.
        intent.putExtra("device_type", position);
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent event) {
        if (event != null) {
            // Only type 14 closes this screen, whereas the bonding and config screens also close
            // on type 22.
            if (event.getType() == 14) {
                finish();
            }
        }
    }

}
