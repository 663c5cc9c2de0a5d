/*
 * Adapts a list of CloudDeviceInfo entries into rows of a ListView, one device_list_item layout
 * per device. getView inflates a row or reuses a recycled one, caches its child views in a
 * ViewHolder stored as the row's tag, and hands the holder to refreshView, which binds every
 * widget from the device at that position. refreshView also attaches click listeners that start
 * the settings, share, share-management and payment screens, and forwards snapshot taps to the
 * OnDeviceActionListener. notifyItemChanged rebinds a single visible row through the same
 * refreshView path without a full list refresh. The fields currentProgress, timerStarted and
 * countDownTimer belong to the adapter, not to a row, so every row shares one simulated upgrade
 * progress.
 */
package com.privaria.camera.devicelist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.AppPrefs;
import com.privaria.camera.SettingActivity;
import com.privaria.camera.ShareManageActivity;
import com.privaria.camera.qrcode.ShareDeviceActivity;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.cloud.CloudUtil;
import com.privaria.utils.ChannelConfig;
import com.privaria.utils.PayActivity;
import com.privaria.widget.TextProgressBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DeviceAdapter extends BaseAdapter {

    private static final String TAG = "VEyes_DeviceAdapter";

    /**
     * Shared by every row; used only in the debug branch of refreshView to print a device's
     * last-seen time.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference, so changes a caller makes to this list show up on the next bind;
     * setDevices only swaps the reference and does not ask the list view to redraw.
     */
    private ArrayList<CloudDeviceInfo> devices;
    private ListView listView;
    private OnDeviceActionListener listener;

    /**
     * Simulated upgrade percentage for an AP box, advanced by countDownTimer ticks and reset to 0
     * when an upgrade ends or fails.
     */
    private int currentProgress;
    /**
     * Guards against starting a second countdown while one is already running; cleared together
     * with currentProgress.
     */
    private boolean timerStarted;
    private CountDownTimer countDownTimer;

    /**
     * The context, and with it the inflater, comes from the list view, so listView must be
     * non-null here.
     */
    public DeviceAdapter(ListView listView, ArrayList<CloudDeviceInfo> list) {
        this.listView = listView;
        this.context = this.listView.getContext();
        this.devices = list;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * Receives snapshot taps; the snapshot click handler calls it directly.
     */
    public void setListener(OnDeviceActionListener listener) {
        this.listener = listener;
    }

    public ArrayList<CloudDeviceInfo> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<CloudDeviceInfo> devices) {
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids are not stable when the list changes.
        return i;
    }

    /**
     * Rebinds only a row that is on screen; an off-screen row is bound by getView when it scrolls
     * into view. The child index is the adapter position minus the first visible position, e.g.
     * firstVisible 3 and pos 5 give child 2.
     */
    public void notifyItemChanged(final int pos) {
        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();
        if (pos < firstVisible || pos > lastVisible) {
            return;
        }
        View listItem = listView.getChildAt(pos - listView.getFirstVisiblePosition());
        ViewHolder holder = null;
        if (listItem != null) {
            holder = (ViewHolder) listItem.getTag();
        }
        // A row without a ViewHolder tag cannot be rebound, so the miss is only logged.
        if (holder != null) {
            refreshView(pos, holder);
        } else {
            Log.e(TAG, "notifyItemChanged (" + pos + "), firstVisible: " + firstVisible + ", listItem:" + listItem);
        }
    }

    /**
     * Binds one recycled row to the device at position. Because rows are reused, any widget a
     * branch below leaves alone keeps whatever state the previous device put there. Positions
     * outside the list are logged and skipped.
     */
    private void refreshView(final int position, final ViewHolder holder) {
        if (position < 0 || position >= devices.size()) {
            Log.e(TAG, "** refreshView ERR (" + position + "/" + devices.size() + ")");
            return;
        }

        final CloudDeviceInfo info = devices.get(position);
        final String displayName;

        // The AP box layout opens the settings screen directly, without the wakeup call that the
        // settings button makes first.
        holder.apboxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                String userid = preferences.getString("userid", "");
                Intent intent = new Intent(context, SettingActivity.class);
                intent.putExtra("CloudDeviceInfo", info);
                intent.putExtra("userid", userid);
                context.startActivity(intent);
            }
        });

        // Marks the device as having been rebound.
        info.refresh = false;
        // Devices without a name are shown by serial number; the same value goes to the payment
        // screen below.
        if (TextUtils.isEmpty(info.getDevicename())) {
            displayName = info.getSerialnum();
        } else {
            displayName = info.getDevicename();
        }
        holder.nameText.setText(displayName);

        // The thumbnail is looked up by serial number in the app's thumbnail folder and decoded on
        // every bind; without a file the bundled sample image is shown.
        File fn = new File(AppPrefs.thumbnailDir, info.getSerialnum() + ".jpg");
        if (fn.exists()) {
            holder.cameraImage.setImageBitmap(BitmapFactory.decodeFile(fn.getAbsolutePath()));
        } else {
            holder.cameraImage.setImageResource(R.drawable.device_snapshot_sample);
        }

        holder.snapshotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured when the row is bound, so the listener receives the
                // index the row had at that time.
                listener.onSnapshotClick(position);
            }
        });

        holder.settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                String userid = preferences.getString("userid", "");
                // wake up the device before opening its settings
                CloudUtil.getInstance().wakeup(info.deviceid, userid, 30);
                Intent intent = new Intent(context, SettingActivity.class);
                intent.putExtra("CloudDeviceInfo", info);
                intent.putExtra("userid", userid);
                context.startActivity(intent);
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent share_intent = new Intent(context, ShareDeviceActivity.class);
                share_intent.putExtra("CloudDeviceInfo", info);
                context.startActivity(share_intent);
            }
        });

        // Provisional; the final visibility of the manage button is decided again in the AP box
        // block further down.
        if (info.getUsertype() == 0) {
            holder.manageButton.setVisibility(View.INVISIBLE);
        } else {
            holder.manageButton.setVisibility(View.VISIBLE);
        }
        holder.manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent manage_intent = new Intent(context, ShareManageActivity.class);
                manage_intent.putExtra("device_nick_name", info.getDevicename());
                manage_intent.putExtra("device_id", info.getDeviceid());
                context.startActivity(manage_intent);
            }
        });

        // One branch per known status sets the status texts, flags, button states and upgrade bar.
        // A status matching none of these constants leaves all of them as the row had them. The
        // preparing, upgrading and upgrade-success branches make the buttons unclickable, and the
        // online branch re-enables share and manage but not the settings button.
        int status = info.getStatus();
        if (CloudDeviceInfo.DEVICE_STATUS_OFFLINE == status) {
            // offline
            holder.offlineFlag.setVisibility(View.VISIBLE);
            holder.offlineText.setText(context.getString(R.string.cloud_device_offline));
            holder.apboxStatus.setText(context.getString(R.string.cloud_device_offline));
            holder.offlineText.setVisibility(View.VISIBLE);
            holder.offlineRedFlag.setVisibility(View.VISIBLE);
            holder.shareButton.setImageResource(R.drawable.camera_share);
            holder.shareButton.setClickable(true);
            holder.manageButton.setImageResource(R.drawable.camera_setting);
            holder.manageButton.setClickable(true);
            holder.upgradeBar.setVisibility(View.GONE);
            holder.upgradeBar.setProgress(0);
        } else if (CloudDeviceInfo.DEVICE_STATUS_ONLINE == status) {
            // online - CloudDeviceInfo.DEVICE_STATUS_ONLINE
            holder.offlineFlag.setVisibility(View.GONE);
            holder.offlineText.setVisibility(View.GONE);
            holder.offlineRedFlag.setVisibility(View.GONE);
            holder.apboxStatus.setText(context.getResources().getString(R.string.on_line));
            holder.settingButton.setImageResource(R.drawable.camera_setting_btn);
            holder.shareButton.setImageResource(R.drawable.camera_share);
            holder.shareButton.setClickable(true);
            holder.manageButton.setImageResource(R.drawable.camera_setting);
            holder.manageButton.setClickable(true);
            holder.upgradeBar.setVisibility(View.GONE);
        } else if (CloudDeviceInfo.DEVICE_STATUS_SUSPEND == status) {
            // suspended
            holder.offlineFlag.setVisibility(View.VISIBLE);
            holder.offlineText.setText(context.getString(R.string.cloud_device_suspend));
            holder.offlineRedFlag.setVisibility(View.GONE);
            holder.apboxStatus.setText(context.getString(R.string.cloud_device_suspend));
            holder.offlineText.setVisibility(View.VISIBLE);
            holder.shareButton.setImageResource(R.drawable.camera_share);
            holder.shareButton.setClickable(true);
            holder.manageButton.setImageResource(R.drawable.camera_setting);
            holder.manageButton.setClickable(true);
            holder.upgradeBar.setVisibility(View.GONE);
        } else if (CloudDeviceInfo.DEVICE_STATUS_UPGRADE_PREPARING == status) {
            holder.offlineFlag.setVisibility(View.VISIBLE);
            holder.offlineText.setText(context.getString(R.string.msg_update_preparing));
            holder.offlineRedFlag.setVisibility(View.GONE);
            holder.apboxStatus.setText(context.getString(R.string.msg_update_preparing));
            holder.offlineText.setVisibility(View.VISIBLE);
            holder.settingButton.setClickable(false);
            holder.shareButton.setClickable(false);
            holder.manageButton.setClickable(false);
            holder.upgradeBar.setVisibility(View.GONE);
        } else if (CloudDeviceInfo.DEVICE_STATUS_UPGRADING == status) {
            holder.offlineFlag.setVisibility(View.VISIBLE);
            holder.offlineText.setText(context.getString(R.string.msg_push_usb_camera_tip));
            holder.offlineRedFlag.setVisibility(View.GONE);
            holder.apboxStatus.setText(context.getString(R.string.msg_push_usb_camera_tip));
            holder.offlineText.setVisibility(View.VISIBLE);
            holder.settingButton.setClickable(false);
            holder.shareButton.setClickable(false);
            holder.manageButton.setClickable(false);

            // A percent from 1 to 100 shows the bar, a negative percent means the upgrade failed,
            // and 0 changes nothing beyond the texts set above.
            final int percent = info.getPercent();
            if (percent > 0 && percent <= 100) {
                // For an AP box a single 15-second countdown ticking every 150 ms is started,
                // about 100 ticks, each adding 1 to currentProgress, so the bar keeps moving even
                // when the device reports progress rarely. The ticks write to the holder captured
                // when the timer started.
                if (!timerStarted && info.isApBox()) {
                    countDownTimer = new CountDownTimer(15000, 150) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                            currentProgress += 1;
                            // The bar never moves backwards: with the bar at 40 and
                            // currentProgress 41 it shows 41, with currentProgress 30 it stays at
                            // 40.
                            int max = holder.upgradeBar.getProgress();
                            if (currentProgress > max) {
                                max = currentProgress;
                            }
                            holder.upgradeBar.setProgress(max);
                        }

                        @Override
                        public void onFinish() {
                            // When the countdown runs out the simulated value is held at 95, so
                            // later binds show at least 95 until the device reports more.
                            currentProgress = 95;
                        }
                    };
                    countDownTimer.start();
                    timerStarted = true;
                }
                holder.offlineFlag.setVisibility(View.VISIBLE);
                holder.offlineText.setText(context.getString(R.string.msg_push_usb_camera_tip));
                holder.apboxStatus.setText(context.getString(R.string.msg_push_usb_camera_tip));
                holder.offlineText.setVisibility(View.VISIBLE);
                holder.upgradeBar.setVisibility(View.VISIBLE);
                // An AP box shows the larger of the simulated and reported percent, e.g. simulated
                // 25 and reported 40 give 40. Other devices show the reported percent directly.
                if (info.isApBox()) {
                    Log.d(TAG, "refreshView: mCurrentProgress=" + currentProgress + "    info.getPercent()=" + info.getPercent());
                    int max = currentProgress;
                    if (currentProgress < info.getPercent()) {
                        max = info.getPercent();
                    }
                    holder.upgradeBar.setProgress(max);
                } else {
                    holder.upgradeBar.setProgress(info.getPercent());
                }
            } else if (percent < 0) {
                // The shared countdown is stopped and reset only if one was ever created, so the
                // next upgrade starts from zero.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    currentProgress = 0;
                    timerStarted = false;
                }
                holder.offlineText.setText(context.getString(R.string.msg_update_fail));
                holder.apboxStatus.setText(context.getString(R.string.msg_update_fail));
                holder.offlineText.setVisibility(View.VISIBLE);
                holder.upgradeBar.setVisibility(View.GONE);
            }
        } else if (CloudDeviceInfo.DEVICE_STATUS_UPGRADING_OK == status) {
            holder.offlineFlag.setVisibility(View.VISIBLE);
            holder.offlineText.setText(context.getString(R.string.msg_update_successed));
            holder.offlineRedFlag.setVisibility(View.GONE);
            holder.apboxStatus.setText(context.getString(R.string.msg_update_successed));
            holder.offlineText.setVisibility(View.VISIBLE);
            if (1 == info.getUsertype()) {
                holder.upgradeBar.setProgress(100);
                holder.upgradeBar.setVisibility(View.VISIBLE);
            } else {
                holder.upgradeBar.setVisibility(View.GONE);
            }
            if (countDownTimer != null) {
                countDownTimer.cancel();
                currentProgress = 0;
                timerStarted = false;
            }
            holder.settingButton.setClickable(false);
            holder.shareButton.setClickable(false);
            holder.manageButton.setClickable(false);
        } else if (CloudDeviceInfo.DEVICE_STATUS_UPGRADING_ERROR == status) {
            holder.offlineText.setText(context.getString(R.string.msg_update_fail));
            holder.offlineRedFlag.setVisibility(View.GONE);
            holder.apboxStatus.setText(context.getString(R.string.msg_update_fail));
            holder.offlineText.setVisibility(View.VISIBLE);
            holder.upgradeBar.setVisibility(View.GONE);
            if (countDownTimer != null) {
                countDownTimer.cancel();
                currentProgress = 0;
                timerStarted = false;
            }
            holder.settingButton.setClickable(true);
            holder.shareButton.setClickable(true);
            holder.manageButton.setClickable(true);
        }

        // Debug builds add the last-seen time and the login reason to each row.
        if (ChannelConfig.debugOn) {
            if (CloudDeviceInfo.DEVICE_STATUS_OFFLINE == status || CloudDeviceInfo.DEVICE_STATUS_SUSPEND == status ||
                CloudDeviceInfo.DEVICE_STATUS_ONLINE == status) {
                String offlineTime;
                // lasttime is in seconds and is turned into milliseconds by appending three zeros,
                // e.g. 1234 becomes 1234000; a value of 0 shows a placeholder instead.
                if (info.lasttime != 0) {
                    // the timestamp is in seconds, we need to append "000" for Date constructor
                    offlineTime = dateFormat.format(new Date(Long.valueOf(info.lasttime + "000")));
                } else {
                    offlineTime = "-_-";
                }
                holder.offlineTime.setText(offlineTime);
            } else {
                holder.offlineTime.setText("");
            }

            String reasonMsg;
            // Reason 0 is labelled "normal"; any other code is described by CloudUtil.
            if (info.getLoginreason() == 0) {
                reasonMsg = context.getString(R.string.msg_online_reason, info.getLoginreason(), "normal");
            } else {
                reasonMsg = context.getString(R.string.msg_online_reason, info.getLoginreason(),
                        CloudUtil.getInstance().getLoginReasonMsg(info.getLoginreason()));
            }
            holder.loginReason.setText(reasonMsg);
            holder.loginReason.setVisibility(View.VISIBLE);
        }

        // && binds tighter than ||, so the icon shows when the battery is between 0 and 10
        // inclusive, or when a low-battery time is recorded and is not earlier than the last-seen
        // time. For example, battery 50, lasttime 100 and lastlowbatt 120 show it; a negative
        // battery skips the first test.
        if (info.battery >= 0 && info.battery <= 10 || info.getLasttime() <= info.getLastlowbatt()
                && info.getLastlowbatt() != 0) {
            holder.lowBatteryIcon.setVisibility(View.VISIBLE);
        } else {
            holder.lowBatteryIcon.setVisibility(View.INVISIBLE);
        }

        // getCat() must be non-null, since equals is called on it; only the doorbell and lock
        // categories get an icon.
        if (info.getCat().equals("doorbell") || info.getCat().equals("lock")) {
            holder.categoryIcon.setVisibility(View.VISIBLE);
            if (info.getCat().equals("doorbell")) {
                holder.categoryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.door_bell));
            } else {
                holder.categoryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.lock_icon));
            }
        } else {
            holder.categoryIcon.setVisibility(View.GONE);
        }

        /**
         * Show the AP mode icon in place of the category icon.
         */
        if (info.apmode) {
            // INVISIBLE rather than GONE keeps the category icon's space, so the AP mode icon
            // takes its place in the layout.
            holder.apModeIcon.setVisibility(View.VISIBLE);
            holder.categoryIcon.setVisibility(View.INVISIBLE);
        } else {
            holder.apModeIcon.setVisibility(View.GONE);
        }

        /**
         * Show the AP box related layout and hide other layout that is redundant.
         */
        if (info.isApBox()) {
            // An AP box row swaps the snapshot and all three buttons for the AP box layout and its
            // separator.
            holder.snapshotView.setVisibility(View.GONE);
            holder.manageButton.setVisibility(View.GONE);
            holder.shareButton.setVisibility(View.GONE);
            holder.settingButton.setVisibility(View.GONE);
            holder.apboxLayout.setVisibility(View.VISIBLE);
            holder.apboxSeparator.setVisibility(View.VISIBLE);
        } else {
            holder.snapshotView.setVisibility(View.VISIBLE);
            // While the app is in AP mode, sharing is hidden, and managing is hidden for
            // non-owners too.
            holder.shareButton.setVisibility(CloudUtil.getInstance().isApMode() ? View.GONE : View.VISIBLE);
            holder.settingButton.setVisibility(View.VISIBLE);
            holder.apboxLayout.setVisibility(View.GONE);
            holder.apboxSeparator.setVisibility(View.GONE);
            // User type 0 keeps the manage button's space but hides it, matching the earlier
            // check.
            if (info.getUsertype() == 0) {
                holder.manageButton.setVisibility(View.INVISIBLE);
            } else {
                holder.manageButton.setVisibility(CloudUtil.getInstance().isApMode() ? View.GONE : View.VISIBLE);
            }
        }

        // payRemainTime is in seconds and converted to whole days by integer division. For example
        // 200000 gives 2 days and shows the remaining-time text, 86399 gives 0 and shows the
        // recharge prompt, and 700000 gives 8 and hides the label. -1 means no package.
        if (info.payEnabled) {
            int remaintime = info.payRemainTime;
            if (remaintime == -1) {// no package
                holder.rechargeRemainTime.setVisibility(View.GONE);
            } else {
                int remaindays = remaintime / 86400;
                if (remaindays <= 0) {// no time
                    holder.rechargeRemainTime.setText(context.getResources().getString(R.string.go_recharge));
                    holder.rechargeRemainTime.setVisibility(View.VISIBLE);
                } else if (remaindays > 7) {// too long, nomore show
                    holder.rechargeRemainTime.setVisibility(View.GONE);
                } else {// less than some days, show remaintime
                    holder.rechargeRemainTime.setText(context.getString(R.string.time_remaining, remaindays + ""));
                    holder.rechargeRemainTime.setVisibility(View.VISIBLE);
                }
            }
        } else {
            holder.rechargeRemainTime.setVisibility(View.GONE);
        }
        // The recharge area stays clickable whether or not its label is shown, and it passes the
        // current cloud user, not the preference userid.
        holder.rechargeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PayActivity.class);
                intent.putExtra("uidx", CloudConfig.curUser().userid);
                intent.putExtra("dname", displayName);
                intent.putExtra("deviceid", info.getDeviceid());
                context.startActivity(intent);
            }
        });
    }

    /**
     * Standard recycling: a fresh row is inflated and tagged with its holder only when no
     * convertView is offered, and every row, new or reused, is fully rebound by refreshView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (convertView == null) {
            // Inflated with no parent, so the row's root layout parameters from the XML are not
            // applied against the list.
            convertView = LinearLayout.inflate(context, R.layout.device_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        refreshView(position, holder);
        return convertView;
    }

    /**
     * Caches the child views of one row so findViewById runs only once per inflated row;
     * refreshView reads and writes these fields.
     */
    class ViewHolder {
        ImageView batteryIcon;
        TextView nameText;
        ImageView offlineFlag;
        TextView offlineText;
        ImageView cameraImage;
        ImageView settingButton;
        ImageView shareButton;
        ImageView manageButton;
        TextProgressBar upgradeBar;
        ImageView lowBatteryIcon;
        ImageView categoryIcon;
        ImageView apModeIcon;
        View snapshotView;
        TextView offlineTime;
        ImageView offlineRedFlag;
        TextView loginReason;
        RelativeLayout apboxLayout;
        TextView apboxSeparator;
        TextView apboxName;
        TextView apboxStatus;
        TextView rechargeRemainTime;
        RelativeLayout rechargeView;

        public ViewHolder(View v) {
            batteryIcon = (ImageView) v.findViewById(R.id.battery_iv);
            nameText = (TextView) v.findViewById(R.id.textview_veyes_name);
            offlineFlag = (ImageView) v.findViewById(R.id.imageview_offline_flag);
            offlineText = (TextView) v.findViewById(R.id.textview_offline_flag);
            cameraImage = (ImageView) v.findViewById(R.id.imageview_veyes_camera);
            settingButton = (ImageView) v.findViewById(R.id.camera_setting_btn);
            shareButton = (ImageView) v.findViewById(R.id.camera_share_btn);
            manageButton = (ImageView) v.findViewById(R.id.camera_manage_btn);
            upgradeBar = (TextProgressBar) v.findViewById(R.id.firmware_upgrade_bar);
            lowBatteryIcon = (ImageView) v.findViewById(R.id.imageview_veyes_lowbatt);
            categoryIcon = (ImageView) v.findViewById(R.id.device_cat_img);
            apModeIcon = (ImageView) v.findViewById(R.id.device_cat_apmode);
            snapshotView = v.findViewById(R.id.imageview_veyes_snapshot);
            offlineTime = (TextView) v.findViewById(R.id.textview_offline_time);
            offlineRedFlag = (ImageView) v.findViewById(R.id.imageview_offline_red_flag);
            // In debug builds the offline-time label is made visible once, when the row is
            // created; refreshView only changes its text.
            if (ChannelConfig.debugOn) {
                offlineTime.setVisibility(View.VISIBLE);
            }
            loginReason = (TextView) v.findViewById(R.id.textview_login_reason);
            apboxLayout = (RelativeLayout) v.findViewById(R.id.apbox_layout);
            apboxSeparator = (TextView) v.findViewById(R.id.apbox_separator_line);
            apboxName = (TextView) v.findViewById(R.id.apbox_name);
            apboxStatus = (TextView) v.findViewById(R.id.apbox_status);
            rechargeRemainTime = (TextView) v.findViewById(R.id.recharge_remaintime);
            rechargeView = (RelativeLayout) v.findViewById(R.id.view_recharge);
        }
    }

    /**
     * Implemented by the owner of the list to handle taps on a device snapshot, identified by its
     * adapter position.
     */
    public interface OnDeviceActionListener {

        void onSnapshotClick(int position);
    }

}
