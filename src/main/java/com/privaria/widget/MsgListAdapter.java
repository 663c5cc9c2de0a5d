/*
 * Binds a list of cloud event messages to recycled row views, one row per entry of the messages
 * list. getView inflates a row once, caches its child views in a ViewHolder stored as the view
 * tag, then fills the time, title, icon, thumbnail, lock or doorbell tag and selection checkbox
 * from the message type and flags. A thumbnail comes from a local file when one exists. Otherwise
 * it comes from the network through Picasso, or, for messages with an aeskey, through
 * CloudMsgInfo.downloadImage with a retrying callback. The messages list is held by reference from
 * the caller, and selectMode switches every row between normal and checkbox display.
 */
package com.privaria.widget;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudMsgInfo;
import com.privaria.cloud.ICloudStorageCallback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MsgListAdapter extends BaseAdapter {
    Activity activity;
    ArrayList<CloudMsgInfo.MsgContent> messages;
    LayoutInflater inflater;
    /**
     * When true, every row shows its checkbox bound to the message's selected flag.
     */
    private boolean selectMode = false;

    /**
     * Cached child views of one inflated row, stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        TextView timeView;
        TextView titleView;
        TextView cameraNameView;
        TextView tagView;
        RelativeLayout visitItemLayout;
        LinearLayout selectBoxWrap;
        ImageView snapshotView;
        ImageView cloudIcon;
        ImageView videoIcon;
        TextView outDateView;
        ImageView iconView;
        CheckBox selectBox;
        LinearLayout containerLayout;
        TextView separatorView;

        /**
         * Index of the message this row was last bound to; async thumbnail callbacks compare
         * against it because the row may since have been recycled for another message.
         */
        public long msgIndex;
    }

    public MsgListAdapter(Activity act, ArrayList<CloudMsgInfo.MsgContent> msgs) {
        activity = act;
        // Keeps the caller's list reference, so changes the caller makes to that list show after
        // notifyDataSetChanged.
        messages = msgs;
        inflater = LayoutInflater.from(activity);
    }

    public void setMessages(ArrayList<CloudMsgInfo.MsgContent> msgs) {
        // Only swaps the reference; the list redraws after notifyDataSetChanged is called.
        messages = msgs;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Positions at or past the size return null instead of throwing.
        if (messages != null
                && messages.size() > arg0) {
            return messages.get(arg0);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int arg0) {
        // The row position doubles as the id, so ids follow positions rather than messages.
        return arg0;
    }

    public void setSelectMode(boolean inSelectMode) {
        selectMode = inSelectMode;
        // Redraws all rows so the checkboxes appear or disappear.
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // holder built. Otherwise the holder from the tag is reused, and every field below must be
        // reset because it still shows a previous message.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.msg_list_item, null);
            holder = new ViewHolder();
            holder.timeView = (TextView) convertView.findViewById(R.id.msg_time);
            holder.titleView = (TextView) convertView.findViewById(R.id.msg_title);
            holder.cameraNameView = (TextView) convertView.findViewById(R.id.msg_camera_name);
            holder.selectBox = (CheckBox) convertView.findViewById(R.id.msg_select_box);
            holder.selectBoxWrap = (LinearLayout) convertView.findViewById(R.id.msg_select_box_wrap);
            holder.iconView = (ImageView) convertView.findViewById(R.id.msg_icon);
            holder.snapshotView = (ImageView) convertView
                    .findViewById(R.id.msg_imageview_veyes);
            holder.cloudIcon = (ImageView) convertView.findViewById(R.id.msg_is_cloud);
            holder.outDateView = (TextView) convertView.findViewById(R.id.msg_out_date);
            holder.videoIcon = (ImageView) convertView.findViewById(R.id.msg_has_video);
            holder.containerLayout = (LinearLayout) convertView.findViewById(R.id.layout_container_msg);
            holder.separatorView = (TextView) convertView.findViewById(R.id.list_separator);
            holder.visitItemLayout = (RelativeLayout) convertView.findViewById(R.id.msg_visit_item_rl);
            holder.tagView = (TextView) convertView.findViewById(R.id.msg_visit_item_rl_tv_msg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final CloudMsgInfo.MsgContent msg = messages.get(position);
        //视频标示TAG和云标示TAG是否显示
        if (TextUtils.isEmpty(msg.getVideo())) {
            holder.videoIcon.setVisibility(View.GONE);
            holder.cloudIcon.setVisibility(View.GONE);
        } else {
            holder.videoIcon.setVisibility(View.VISIBLE);
            if (msg.downflag == 1) {
                holder.cloudIcon.setVisibility(View.GONE);
            } else {
                holder.cloudIcon.setVisibility(View.VISIBLE);
            }
        }
        // Written before any download starts so that the callback's check sees the current
        // binding.
        holder.msgIndex = msg.msgidx;
        holder.timeView.setText(formatTime(msg.getTime()));
        //消息读后改变颜色
        if (msg.flag == 1) {
            // Only flag 1 counts as read; any other value, including 0, gives red.
            holder.timeView.setTextColor(Color.GRAY);
        } else {
            holder.timeView.setTextColor(Color.RED);
        }

        String type = msg.getType();
        // Battery events use fixed snapshot and icon images and skip the thumbnail lookup below.
        if (type.equals("event_battery")) {
            holder.titleView.setText(R.string.event_battery);
            holder.snapshotView.setImageResource(R.drawable.device_snap_battery);
            holder.iconView.setImageResource(R.drawable.low_battery_icon);
        } else if (type.equals("event_batlow_poff")) {
            // Same look as event_battery, with its own title.
            holder.titleView.setText(R.string.event_batlow_poff);
            holder.snapshotView.setImageResource(R.drawable.device_snap_battery);
            holder.iconView.setImageResource(R.drawable.low_battery_icon);
        } else {
            // The default case clears the title but leaves the icon image untouched.
            switch (type) {
                case "event_pir":
                    holder.titleView.setText(R.string.event_pir);
                    holder.iconView.setImageResource(R.drawable.pir_msg_icon);
                    break;
                case "event_tamper":
                    holder.titleView.setText(R.string.event_tamper_title);
                    holder.iconView.setImageResource(R.drawable.tample_msg_icon);
                    break;
                case "event_snapshot":
                    holder.titleView.setText(R.string.event_snapshot);
                    holder.iconView.setImageResource(R.drawable.snapshot_msg_icon);
                    break;
                case "lock_open":
                    holder.titleView.setText(R.string.lock_open_title);
                    holder.iconView.setImageResource(R.drawable.fingerprint_msg_icon);
                    break;
                case "lock_visitor":
                    holder.titleView.setText(R.string.lock_visitor_title);
                    holder.iconView.setImageResource(R.drawable.doorbell_msg_icon);
                    break;
                case "event_doorbell":
                    holder.titleView.setText(R.string.event_doorbell_title);
                    holder.iconView.setImageResource(R.drawable.doorbell_msg_icon);
                    break;
                default:
                    holder.titleView.setText("");
                    break;
            }

            //是否显示缩略图url的图片
            final String snapImgUrl = msg.getImg();
            // Lookup order is primary local file, then older local file, then the network; every
            // path requests 480x270 center-cropped with the sample placeholder.
            if (!TextUtils.isEmpty(snapImgUrl)) {
                // file is also captured by the download callback, which loads from this path once
                // a download reports success.
                final File file = new File(msg.getLocalImgPath());
                File fileOld = new File(msg.getLocalImgPathOld());
                if (file.exists()) {
                    Picasso.with(activity)
                            .load(file)
                            .resize(480, 270)
                            .centerCrop()
                            .placeholder(R.drawable.device_snap_sample)
                            .into(holder.snapshotView);
                } else if (fileOld.exists()) {
                    Picasso.with(activity)
                            .load(fileOld)
                            .resize(480, 270)
                            .centerCrop()
                            .placeholder(R.drawable.device_snap_sample)
                            .into(holder.snapshotView);
                } else {
                    // With no aeskey, Picasso loads the URL directly; otherwise the image goes
                    // through CloudMsgInfo.downloadImage.
                    if (TextUtils.isEmpty(msg.aeskey)) {
                        Picasso.with(activity)
                                .load(snapImgUrl)
                                .resize(480, 270)
                                .centerCrop()
                                .placeholder(R.drawable.device_snap_sample)
                                .into(holder.snapshotView);
                    } else {
                        // Captured so the callback can tell whether the holder still shows this
                        // message.
                        final long msgIdx = msg.msgidx;
                        // One-element arrays give the anonymous callback mutable state, since
                        // captured locals must be effectively final. Both persist across retries
                        // because the same callback is passed again.
                        final long[] lastRequestTime = {System.currentTimeMillis()};
                        final int[] count = {0};
                        // The placeholder shows right away while the download runs.
                        holder.snapshotView.setImageResource(R.drawable.device_snap_sample);
                        ICloudStorageCallback callback = new ICloudStorageCallback() {
                            @Override
                            public void onFile(int code, final String path) {
                                Log.d("MsgListWithIconAdapter", "## getView >> downloadImg, " + count[0] + "  onFile: "
                                        + code + ", file:" + path);
                                // count is bumped on every onFile call, so calls 1 to 30 are
                                // handled and any later result, including a success, is ignored.
                                if (count[0]++ < 30) {
                                    // Success needs code 0 and a non-empty path; the image is then
                                    // read from the primary local file captured above.
                                    if (code == 0 && !TextUtils.isEmpty(path)) {
                                        // Posted to the UI thread because Picasso's into() and the
                                        // view must be touched there.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // only if the recycled view still shows this message
                                                if (holder.msgIndex == msgIdx) {
                                                    Picasso.with(activity)
                                                            .load(file)
                                                            .resize(480, 270)
                                                            .centerCrop()
                                                            .placeholder(R.drawable.device_snap_sample)
                                                            .into(holder.snapshotView);
                                                }
                                            }
                                        });
                                    } else {
                                        try {
                                            // Spaces retries about one second apart on whatever
                                            // thread delivers onFile. Example: 300 ms since the
                                            // last request sleeps 700 ms, while 1500 ms gives a
                                            // negative value and sleeps the 10 ms floor.
                                            Thread.sleep(Math.max(1000 - (System.currentTimeMillis() - lastRequestTime[0]), 10));
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        lastRequestTime[0] = System.currentTimeMillis();
                                        // Passes this same callback so that count and
                                        // lastRequestTime carry over to the retry.
                                        CloudMsgInfo.downloadImage(msg, this);
                                    }
                                }
                            }
                        };
                        CloudMsgInfo.downloadImage(msg, callback);
                    }
                }
            } else {
                // With no image URL, only the sample snapshot is shown.
                holder.snapshotView.setImageDrawable(activity.getResources().getDrawable(R.drawable.device_snap_sample));
            }
        }
        // Lock and doorbell types show the tag row and hide the camera name; all other types hide
        // both.
        if (type.equals("lock_visitor")
                || type.equals("lock_open")
                || type.equals("event_doorbell")) {
            if (type.equals("lock_visitor")
                    || type.equals("event_doorbell")) {
                holder.cameraNameView.setVisibility(View.GONE);
                holder.visitItemLayout.setVisibility(View.VISIBLE);
                // doorflag 1 picks the door_ring_anwser text in gray; any other value picks
                // door_ring_not_anwser in red.
                if (msg.doorflag == 1) {
                    holder.tagView.setText(activity.getString(R.string.door_ring_anwser));
                    holder.tagView.setTextColor(Color.GRAY);
                } else {
                    holder.tagView.setText(activity.getString(R.string.door_ring_not_anwser));
                    holder.tagView.setTextColor(Color.RED);
                }
            } else if (type.equals("lock_open")) {
                holder.cameraNameView.setVisibility(View.GONE);
                holder.visitItemLayout.setVisibility(View.VISIBLE);
                // The tag starts empty; parsing errors are logged and the row keeps whatever was
                // set before the error.
                holder.tagView.setText("");
                try {
                    String user = "";
                    // category has the form number, number_name or number_name_result, and the
                    // part before the first underscore picks the title and icon below. Example:
                    // 2_OneShotPassword_1 gives the one_time_password tag, the open_push_type2
                    // title and the password icon.
                    String category = msg.getCategory();
                    if (!TextUtils.isEmpty(category)) {
                        if (category.contains("_")) {
                            String[] strTemp = category.split("_");
                            // category is cut to its leading part here, before the switch below
                            // reads it.
                            category = strTemp[0];
                            if (strTemp.length == 3) {
                                // Result 1 is success: the tag names the method or user in the
                                // item_tag_font_color colour.
                                if (strTemp[2].equals("1")) {
                                    if (strTemp[1].equalsIgnoreCase("OneShotPassword")) {
                                        holder.tagView
                                                .setText(activity.getString(R.string.one_time_password));
                                    } else if (strTemp[1].equalsIgnoreCase("administrator")) {
                                        if (TextUtils.isEmpty(msg.username)) {
                                            holder.tagView
                                                    .setText(activity.getString(R.string.manager_password));
                                        } else {
                                            holder.tagView
                                                    .setText(activity.getString(R.string.manager_password) + "(" + msg.username + ")");
                                        }
                                    } else {
                                        // Any other middle part is shown as it is; for example,
                                        // 1_abc_1 gives the tag abc.
                                        user = strTemp[1];
                                        holder.tagView.setText(user);
                                    }
                                    holder.tagView.setTextColor(activity.getResources().getColor(R.color.item_tag_font_color));
                                } else if (strTemp[2].equals("0")) {
                                    if (category.equals("5")) {
                                        holder.tagView.setText(activity.getString(R.string.open_lock_failed) + "(" + msg.username + ")");
                                    } else {
                                        holder.tagView.setText(activity.getString(R.string.open_lock_failed));
                                    }
                                    holder.tagView.setTextColor(Color.RED);
                                } else if (strTemp[2].equals("2")) {
                                    if (category.equals("5")) {
                                        holder.tagView.setText(activity.getString(R.string.open_lock_refused) + "(" + msg.username + ")");
                                    } else {
                                        holder.tagView.setText(activity.getString(R.string.open_lock_refused));
                                    }
                                    holder.tagView.setTextColor(Color.RED);
                                }
                            } else if (strTemp.length == 2) {
                                user = strTemp[1];
                                holder.tagView.setText(user);
                                holder.tagView.setTextColor(activity.getResources().getColor(R.color.item_tag_font_color));
                            }
                        }
                        // Unknown categories keep the lock_open_title title and fingerprint icon
                        // set by the switch above.
                        switch (category) {
                            case "1":
                                holder.titleView.setText(activity.getString(R.string.open_push_type1));
                                holder.iconView.setImageResource(R.drawable.fingerprint_msg_icon);
                                break;
                            case "2":
                                holder.titleView.setText(activity.getString(R.string.open_push_type2));
                                holder.iconView.setImageResource(R.drawable.password_msg_icon);
                                break;
                            case "3":
                                holder.titleView.setText(activity.getString(R.string.open_push_type3));
                                holder.iconView.setImageResource(R.drawable.card_msg_icon);
                                break;
                            case "4":
                                holder.titleView.setText(activity.getString(R.string.open_push_type4));
                                holder.iconView.setImageResource(R.drawable.password_msg_icon);
                                break;
                            case "5":
                                holder.titleView.setText(activity.getString(R.string.open_push_type5));
                                holder.iconView.setImageResource(R.drawable.remote_msg_icon);
                                break;
                        }
                    }
                    // The gray background is set only when the message has neither an image nor a
                    // video.
                    if (TextUtils.isEmpty(msg.getImg()) && TextUtils.isEmpty(msg.getVideo())) {
                        holder.snapshotView.setBackgroundColor(activity.getResources().getColor(R.color.grey));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            holder.cameraNameView.setVisibility(View.GONE);
            holder.visitItemLayout.setVisibility(View.GONE);
        }
        if (selectMode) {
            holder.selectBox.setVisibility(View.VISIBLE);
            holder.selectBoxWrap.setVisibility(View.VISIBLE);
            // The checkbox mirrors msg.selected; this method never writes the checked state back.
            holder.selectBox.setChecked(msg.selected);
        } else {
            holder.selectBox.setVisibility(View.GONE);
            holder.selectBoxWrap.setVisibility(View.GONE);
        }
        return convertView;
    }

    private String formatTime(long msgTime) {
        long curTime = System.currentTimeMillis();
        long msgTime1000 = 1000L * msgTime;
        // msgTime is in seconds and is scaled to milliseconds before subtracting. Integer division
        // floors, so a message 150 s old gives 2 minutes.
        int diffMinutes = (int) ((curTime - msgTime1000) / 60000);
        // Also covers timestamps in the future, whose difference is zero or negative.
        if (diffMinutes < 1) {
            return activity.getString(R.string.just_now);
        } else if (diffMinutes >= 60) {
            // A message an hour or more old shows only the clock time, in the default time zone,
            // without a date.
            return new SimpleDateFormat("HH:mm").format(new Date(msgTime1000));
        } else {
            return diffMinutes + " " + activity.getString(R.string.minute_ago);
        }
    }
}
