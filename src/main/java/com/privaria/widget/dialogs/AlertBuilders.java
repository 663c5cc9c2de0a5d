/*
 * Builds AlertDialogs whose whole body is one inflated custom layout with a title panel, a message
 * panel and a panel for views the caller supplies. The title, message and view setters write into
 * that layout instead of the stock dialog parts. create then installs the layout as the dialog's
 * view and builds the dialog. The last dialog built is kept, so callers can reach it later through
 * getDialog.
 */
package com.privaria.widget.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevan.veyes.R;

public class AlertBuilders {

    /**
     * AlertDialog builder with a custom layout that supports a custom view
     */
    public static class CustomAlertBuilder extends AlertDialog.Builder {
        private View rootView;
        private View titlePanel;
        private View contentPanel;
        private LinearLayout customPanel;
        private LayoutInflater inflater;
        private TextView titleText;
        private TextView contentText;
        private AlertDialog dialog;

        public CustomAlertBuilder(Context context) {
            // Defaults to the platform's dark Holo theme.
            this(context, AlertDialog.THEME_HOLO_DARK);
        }

        public CustomAlertBuilder(Context context, int theme) {
            super(context, theme);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated with no parent, so the layout's root parameters are applied only when
            // create hands the view to the dialog.
            rootView = inflater.inflate(R.layout.custom_alert_dialog, null);

            titlePanel = rootView.findViewById(R.id.alert_title_panel);
            titleText = (TextView) rootView.findViewById(R.id.alert_title_text);
            contentPanel = rootView.findViewById(R.id.alert_content_panel);
            contentText = (TextView) rootView.findViewById(R.id.alert_content_text);
            customPanel = (LinearLayout) rootView.findViewById(R.id.alert_custom_panel);
        }

        /**
         * Returns null until create has run, and after that the most recent dialog this builder
         * made.
         */
        public AlertDialog getDialog() {
            return dialog;
        }

        @Override
        public AlertDialog.Builder setView(View view) {
            // Hides the plain message panel so the supplied view takes its place. Views are
            // appended, so calling this twice stacks both views in the custom panel.
            contentPanel.setVisibility(View.GONE);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            customPanel.addView(view, lParams);
            return this;
        }

        @Override
        public AlertDialog.Builder setView(int layoutResId) {
            View view = inflater.inflate(layoutResId, null);
            return this.setView(view);
        }

        @Override
        public AlertDialog create() {
            // The custom root reaches the parent builder only here, so every setter called before
            // create has already filled the layout.
            super.setView(rootView);
            dialog = super.create();
            return dialog;
        }

        @Override
        public AlertDialog.Builder setTitle(@StringRes int titleId) {
            setTitle(getContext().getString(titleId));
            return this;
        }

        @Override
        public AlertDialog.Builder setTitle(CharSequence title) {
            // A null or empty title leaves the title panel as the layout declares it and keeps any
            // earlier text.
            if (!TextUtils.isEmpty(title)) {
                titlePanel.setVisibility(View.VISIBLE);
                titleText.setText(title);
            }
            return this;
        }

        @Override
        public AlertDialog.Builder setMessage(@StringRes int messageId) {
            setMessage(getContext().getResources().getString(messageId));
            return this;
        }

        @Override
        public AlertDialog.Builder setMessage(CharSequence message) {
            contentText.setText(message);
            return this;
        }
    }
}
