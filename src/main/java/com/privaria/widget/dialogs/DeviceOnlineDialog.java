/*
 * Shows the cloud devices that are online and binds the one the user taps to the current logged-in
 * user. Creating the dialog sends a request for the online list, and the rows are filled
 * separately through setDevices. A tap sends a bond request with the user's unionid and nickname
 * plus the tapped device's serial number and device id, then closes the dialog.
 */
package com.privaria.widget.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.cloud.CloudUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceOnlineDialog extends Dialog
{
    private ListView deviceListView;

    private Context context;
    /**
     * Shared by the adapter and the click handler, so a row's position is also its index in this
     * list.
     */
    private List<CloudDeviceInfo> deviceList = new ArrayList<>();
    private DeviceListAdapter adapter;

    public DeviceOnlineDialog(Context context, int style)
    {
        super(context, style);
    }
    
    public DeviceOnlineDialog(Context context)
    {
        // Uses the app's shared dialog style.
        this(context, R.style.veyes_dialog_theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because the framework accepts window features only
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_device_online_list);

        initViews();
        setupList();
    }

    private void initViews() {
        deviceListView = (ListView) findViewById(R.id.device_listview);
    }

    private void setupList(){

        // Only sends the request. This class reads no reply, and rows appear only when setDevices
        // is called.
        CloudUtil.getInstance().getDeviceOnlineListReq();

        adapter = new DeviceListAdapter();
        deviceListView.setAdapter(adapter);

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id)
            {
                CloudConfig.LoginUser user = CloudConfig.curUser();

                CloudUtil.getInstance().bondDeviceReq(user.unionid, user.nickname,
                        deviceList.get(position).getSerialnum(), deviceList.get(position).getDeviceid());

                dismiss();
            }
        });
    }

    /**
     * Replaces the contents rather than the list reference, so the adapter keeps reading the same
     * list. Before onCreate the adapter is null, so the data is stored and shown once the list is
     * built.
     */
    public void setDevices(List devices) {
        deviceList.clear();
        deviceList.addAll(devices);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private class DeviceListAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            if (deviceList != null)
                return deviceList.size();
            else return 0;
        }

        @Override
        public Object getItem(int position) {
            if (deviceList != null)
                return deviceList.get(position);
            else
                return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            DeviceViewHolder holder;
            if (convertView == null) {
                // Rows are recycled. A new row is inflated only when no convertView is offered,
                // and the holder kept in its tag avoids repeated findViewById calls.
                convertView = View.inflate(getContext(), R.layout.dialog_device_online_list_item, null);
                holder = new DeviceViewHolder();
                holder.serialView = (TextView) convertView.findViewById(R.id.sn_tv);
                convertView.setTag(holder);
            }else{
                holder = (DeviceViewHolder)convertView.getTag();
            }

            if (deviceList != null) {
                holder.serialView.setText(deviceList.get(position).getSerialnum());
            }
            return convertView;
        }
    }

    private class DeviceViewHolder{
        TextView serialView;
    }
}
