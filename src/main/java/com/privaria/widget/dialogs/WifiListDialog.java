/*
 * Lists scanned Wi-Fi networks and reports three user actions to a WifiListListener: picking a
 * network, pulling to refresh, and choosing another network. The window is sized to 60% of the
 * activity's display height and centred. Callers push scan results through setWifiList, which
 * refreshes the rows, stops the refresh spinner and shows a note while location services are off.
 * Every handler calls the listener directly, so it must be set before the user can interact.
 */
package com.privaria.widget.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.veyes.R;

import java.util.ArrayList;
import java.util.List;

public class WifiListDialog extends Dialog
{
    private ListView wifiListView;
    private SwipeRefreshLayout refreshLayout;
    private TextView otherNetworkButton;
    private TextView noteText;

    private Context context;
    /**
     * Must be set before any row, the refresh gesture or the other-network button is used, since
     * each handler calls it without a null check.
     */
    private WifiListListener listener;
    private List<ScanResult> wifiList = new ArrayList<>();
    private WifiListAdapter adapter;

    public WifiListDialog(Context context, int style)
    {
        super(context, style);
        this.context = context;
    }

    public void setListener(WifiListListener listener) {
        this.listener = listener;
    }

    public WifiListDialog(Context context)
    {
        // A theme id of 0 makes the dialog use the default dialog theme from the context.
        this(context, 0);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, as the framework requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wifi_list_view);

        initViews();
        setupList();
    }

    private void initViews() {
        wifiListView = (ListView) findViewById(R.id.wifi_list);
        // set height and center the dialog
        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The context must be an Activity here; any other Context makes this cast throw a
        // ClassCastException.
        Display deviceDisplay = ((Activity) context).getWindowManager().getDefaultDisplay();
        // Example: a display 1920 pixels tall gives a dialog 1152 pixels tall, with the fraction
        // truncated by the cast.
        params.height = (int) (deviceDisplay.getHeight() * 0.6);
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only forwards the gesture. The spinner keeps turning until setWifiList is next
                // called.
                listener.onRefresh2();
            }
        });

        otherNetworkButton = (TextView) findViewById(R.id.other_network);
        otherNetworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOtherNetworkClick();
            }
        });

        noteText = (TextView) findViewById(R.id.wifi_list_note);
    }

    /**
     * Works only after onCreate has found the button; earlier calls do nothing.
     */
    public void hideOtherNetwork() {
        if (otherNetworkButton != null)
            otherNetworkButton.setVisibility(View.GONE);
    }

    private void setupList(){

        adapter = new WifiListAdapter();
        wifiListView.setAdapter(adapter);

        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id)
            {
                // The position is also the index into wifiList, the same list the adapter draws
                // from.
                listener.onWifiSelected(position, wifiList.get(position));
            }
        });
    }

    public boolean isLocationEnabled() {
        // API 19 and later read the single location mode setting, while older versions check
        // whether any location provider is allowed.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Location mode setting, available since API 19
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                // If the setting is missing, the mode stays OFF and location counts as disabled.
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // This is deprecated method
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // A null or empty provider list counts as location off.
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Must be called after onCreate, because noteText is assigned only there. The contents are
     * replaced in place, so the adapter keeps reading the same list.
     */
    public void setWifiList(List networks) {
        wifiList.clear();
        wifiList.addAll(networks);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // Ends any running pull-to-refresh once new results arrive.
            refreshLayout.setRefreshing(false);
        }

        // The note is visible only while location is off.
        if (isLocationEnabled()) {
            noteText.setVisibility(View.GONE);
        } else {
            noteText.setVisibility(View.VISIBLE);
        }
    }

    public interface WifiListListener {
        void onWifiSelected(int position, ScanResult wifi);
        void onRefresh2();
        void onOtherNetworkClick();
    }

    private class WifiListAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            if (wifiList != null)
                return wifiList.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            if (wifiList != null)
                return wifiList.get(position);
            else
                return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WifiViewHolder holder;
            if (convertView == null) {
                // Inflated without a parent. The holder kept in the tag saves repeated lookups
                // when the row is recycled.
                convertView = LayoutInflater.from(context).inflate(R.layout.wifi_name_view, null);
                holder = new WifiViewHolder(convertView);
                convertView.setTag(holder);
            }else {
                holder = (WifiViewHolder)convertView.getTag();
            }
            // The SSID is shown exactly as the scan result gives it.
            holder.nameText.setText(wifiList.get(position).SSID);
            return convertView;
        }
    }

    class WifiViewHolder {
        private TextView nameText;

        public WifiViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.wifi_name);
        }
    }
}
