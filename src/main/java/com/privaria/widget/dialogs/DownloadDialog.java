/*
 * Fragment dialog that shows download progress and has a cancel button. Listener callbacks are
 * turned into Messages and posted to a Handler, so the views are updated on the Handler's thread.
 * A message with what 0 carries a percentage in arg1 for the bar and the label. A message with
 * what 1 carries a success flag in its data Bundle and ends with a toast and dismissal. The cancel
 * button calls cancelDownload.
 */
package com.privaria.widget.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.VEyesApplication;
import com.privaria.utils.DownloadTask;
import com.privaria.utils.HttpDownloadManager;

public class DownloadDialog extends DialogFragment implements View.OnClickListener {
    private static final String TAG = "DownloadDialog";

    private Button cancelButton;
    private TextView progressText;
    private ProgressBar progressBar;
    private DownloadTask downloadTask;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        cancelDownload();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_download, null);

        cancelButton = (Button) view.findViewById(R.id.bt_cancel);
        progressText = (TextView) view.findViewById(R.id.tv_download);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_download);

        cancelButton.setOnClickListener(this);

        // getDialog returns a dialog here only while the fragment is shown as a dialog.
        getDialog().setTitle(getResources().getString(R.string.wait_for_download));

        return view;
    }

    /**
     * Built with the looper of the thread that creates the fragment, so messages are handled there
     * and not on the thread calling the listener.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String info = "";
            switch (msg.what) {
                case 0: // progress
                    final int percentage = msg.arg1;
                    progressBar.setProgress(percentage);
                    // A value of 42 shows as "42%".
                    progressText.setText(percentage+"%");
                    break;

                case 1: // download result
                    Bundle data = msg.getData();
                    // Reads false if the key is absent, so a missing flag shows the error text.
                    boolean isSuccess = data.getBoolean("KEY_SUCCESS");
                    if (isSuccess) {
                        info = getResources().getString(R.string.download_success);
                    } else {
                        info = getResources().getString(R.string.download_error);
                    }

                    VEyesApplication.toastHelper.showToast(info);
                    DownloadDialog.this.dismiss();
                    break;
            }
        }
    };

    private HttpDownloadManager.DownloadListener downloadCallback = new HttpDownloadManager.DownloadListener() {
        @Override
        public void onStart(DownloadTask dltask) {

        }

        @Override
        public void onComplete(DownloadTask dltask, boolean success) {
            Message msg = Message.obtain();
            msg.what = 1;
            // getData creates an empty Bundle when the message has none, so putBoolean always has
            // a Bundle to write into.
            msg.getData().putBoolean("KEY_SUCCESS", success);
            progressHandler.sendMessage(msg);
        }

        @Override
        public void onProgress(DownloadTask dltask, int progress) {
            Message msg = Message.obtain();
            msg.arg1 = progress;
            msg.what = 0;
            progressHandler.sendMessage(msg);
        }
    };

    /**
     * Cancels the task, if one is set, and then closes the dialog.
     */
    public void cancelDownload() {
        if (downloadTask != null) {
            downloadTask.cancel();
        }
        // Dismisses even when no task is held.
        dismiss();
    }
}
