/*
 * Shows how many messages are stored and lets the user clear alarm history, keeping the last 3 or
 * 7 days or removing everything (days value -1). A confirmed choice deletes from local message
 * storage, sends a matching delete request to the cloud, and starts a background thread that
 * prunes the per-day folders under the alarm directory. The thread then posts message 5000 to the
 * main-thread handler. That handler broadcasts a CloudEvent of type 25, refreshes the count, and
 * swaps the progress bar back for it. A cloud event of type 10 triggers a delayed count refresh
 * through message 5001.
 */
package com.privaria.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.AppPrefs;
import com.privaria.BaseActivity;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MsgManageActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "MsgManageActivity";

    private ImageView backView;
    private TextView totalMsgView;
    private ProgressBar progressBar;
    private RelativeLayout clear3Layout;
    private RelativeLayout clear7Layout;
    private RelativeLayout clearAllLayout;

    private AlertDialog clearDialog;
    private ClearHistoryThread clearThread;
    /**
     * Rebuilt by buildDateList on every clear; it is written from the worker thread.
     */
    private ArrayList<String> selectedDates = new ArrayList<String>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_manage);

        initViews();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }


    private void initViews() {
        backView = (ImageView) findViewById(R.id.msg_manage_back);
        backView.setOnClickListener(this);
        totalMsgView = (TextView) findViewById(R.id.layout_total_msg_detail);
        progressBar = (ProgressBar) findViewById(R.id.msgedit_progressBarNormal);
        clear3Layout = (RelativeLayout) findViewById(R.id.layout_clear_3);
        clear7Layout = (RelativeLayout) findViewById(R.id.layout_clear_7);
        clearAllLayout = (RelativeLayout) findViewById(R.id.layout_clear_all);
        clear3Layout.setOnClickListener(this);
        clear7Layout.setOnClickListener(this);
        clearAllLayout.setOnClickListener(this);

        long total = CloudConfig.getMsgStorage().getTotalCount();
        totalMsgView.setText(String.valueOf(total));
    }

    private void showClearDialog(final int days) {
        // Only 3, 7 and -1 are accepted; any other value returns before a dialog is built or
        // shown.
        AlertDialog.Builder clearDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        clearDialogBuilder.setTitle(R.string.quit_title);
        if (days == 3) {
            clearDialogBuilder.setMessage(R.string.msg_clear_3);
        } else if (days == 7) {
            clearDialogBuilder.setMessage(R.string.msg_clear_7);
        } else if (days == -1) {
            clearDialogBuilder.setMessage(R.string.msg_clear_all);
        } else {
            return;
        }
        clearDialogBuilder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The count stays hidden behind the spinner until handler message 5000
                        // restores it.
                        totalMsgView.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        CloudConfig.getMsgStorage().deleteStoredMessages(days);
                        CloudConfig.getMsgStorage().deleteCachedMessages(days);
                        if (days == -1) {
                            // Clearing everything passes true and zero times. The 3 and 7 day case
                            // below passes false and puts its cutoff in the last argument.
                            CloudUtil.getInstance().msgDelete("", true, new long[]{}, 0L, 0L);
                        } else if (days == 3 || days == 7) {
                            // start of today in local time, in seconds
                            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                            // Midnight at the start of today in the default time zone, in
                            // milliseconds, then converted to seconds.
                            long now = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
                            now /= 1000L;
                            // Cutoff is midnight N days back: for 7 days it subtracts 7*86400 =
                            // 604800 seconds, for 3 days 259200.
                            long from = now - (days * 24 * 3600);
                            CloudUtil.getInstance().msgDelete("", false, new long[]{}, 0L, from);
                        }

                        // Folder deletion runs on its own thread, off the main thread; only the
                        // handler touches the views afterwards.
                        clearThread = new ClearHistoryThread(days);
                        clearThread.start();
                    }
                }
        );
        clearDialogBuilder.setNeutralButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }
        );

        clearDialog = clearDialogBuilder.create();
        clearDialog.show();
    }


    private class ClearHistoryThread extends Thread {
        private int days;

        public ClearHistoryThread(int days) {
            this.days = days;
        }

        @Override
        public void run() {
            // The exception is swallowed so the message below is still sent and the spinner is
            // always replaced.
            try {
                clearDirectory(AppPrefs.alarmDir, days);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Message 5000 goes to the handler created on the main thread, one second after
            // pruning ends.
            handler.sendEmptyMessageDelayed(5000, 1000);
        }
    }

    /**
     * Collects today's date and the previous days-1 dates as yyyy-MM-dd strings in local time, so
     * 3 gives today, yesterday and the day before. Returns the list's toString form, a bracketed
     * comma-separated string that deleteRecursive uses as its keep filter.
     */
    private String buildDateList(int days) {
        selectedDates.clear();
        Date date = new Date();
        Calendar cal = new GregorianCalendar();
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        cal.setTime(date);
        selectedDates.add(dayFormat.format(cal.getTime()));
        if (days == 3 || days == 7) {
            for (int i = 0; i < (days - 1); i++) {
                cal.add(Calendar.DATE, -1);
                selectedDates.add(dayFormat.format(cal.getTime()));
            }
        }
        return selectedDates.toString();
    }

    /**
     * Any days value other than 3, 7 or -1 leaves the directory untouched.
     */
    private void clearDirectory(String src, int days) throws Exception {
        File path = new File(src);
        if (days == 3 || days == 7) {
            deleteRecursive(path, buildDateList(days));
        } else if (days == -1) {
            deleteRecursive(path, null);
        }
    }

    // Deletes files and sub directories; with a filter, directories named in it are kept.
    private void deleteRecursive(File path, String filter) throws Exception {
        // A missing path, or one that is not a directory, is skipped without error.
        if (null != path && path.exists() && path.isDirectory()) {
            if (filter != null) {
                for (File file : path.listFiles()) {
                    if (file.isFile()) {
                        file.delete();
                    } else if (file.isDirectory()) {
                        // Matches by substring against the whole list string, so a subdirectory is
                        // kept whenever its name occurs anywhere in that string, such as a folder
                        // named with one of the kept dates.
                        if (!filter.contains(file.getName())) {
                            Log.d(TAG, "filter delete dir:" + file.getName());
                            deleteRecursive(file, null);
                        }
                    }
                }
                // File.delete fails on a non-empty directory, so the alarm directory itself
                // survives whenever kept subfolders remain.
                path.delete();
            } else {
                // Without a filter, everything below is removed depth-first, so the final delete
                // of this directory can succeed once it is empty.
                for (File file : path.listFiles()) {
                    if (file.isFile()) {
                        file.delete();
                    } else if (file.isDirectory()) {
                        Log.d(TAG, "delete dir:" + file.getName());
                        deleteRecursive(file, null);
                    }
                }
                path.delete();
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent event) {
        if (event != null) {
            int type = event.getType();
            // Waits two seconds before recounting, without touching the spinner state.
            if (type == 10) {
                handler.sendEmptyMessageDelayed(5001, 2000);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5000:
                    // Posts a type 25 event on the default bus; this activity's own subscriber
                    // ignores it, since it reacts only to type 10.
                    CloudEvent eventAll = new CloudEvent(25);
                    EventBus.getDefault().post(eventAll);
                    long total = CloudConfig.getMsgStorage().getTotalCount();
                    totalMsgView.setText(String.valueOf(total));
                    totalMsgView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    break;

                // Updates only the number; the visibility of the count and spinner is left as it
                // is.
                case 5001:
                    long totalMsg = CloudConfig.getMsgStorage().getTotalCount();
                    totalMsgView.setText(String.valueOf(totalMsg));
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.msg_manage_back:
                onBackPressed();
                break;

            case R.id.layout_clear_3:
                showClearDialog(3);
                break;

            case R.id.layout_clear_7:
                showClearDialog(7);
                break;

            case R.id.layout_clear_all:
                // -1 is the value showClearDialog and clearDirectory treat as "all".
                showClearDialog(-1);
                break;
        }
    }
}
