/*
 * Shows an alert that cannot be cancelled, with the app name, the app icon and a message. Its OK
 * button dismisses the alert and, when asked, also finishes the parent activity.
 */
package com.privaria.widget.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelvevan.veyes.R;

public class MessageDialogs
{
    public static void showMessage(final Activity parent, String message, final boolean finishOnConfirm) {
        // A null activity shows nothing.
        if (parent == null) {
            return;
        }
        try {
            AlertDialog dialog = new AlertDialog.Builder(parent, AlertDialog.THEME_HOLO_DARK).setTitle(parent.getString(R.string.app_name))
                    .setMessage(message)
                    .setIcon(R.drawable.ic_launcher)
                    .setCancelable(false)
                    .setPositiveButton(parent.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            if (finishOnConfirm && parent != null) {
                                parent.finish();
                            }
                        }
                    }).create();
            dialog.show();

        } catch (Exception ex) {
            // Any exception while building or showing the alert is printed and not rethrown.
            ex.printStackTrace();
        }
    }
}
