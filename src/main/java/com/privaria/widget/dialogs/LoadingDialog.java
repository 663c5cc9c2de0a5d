/*
 * Loading dialog in the app's dialog style, with no title bar and its loading layout set up in the
 * constructor. It keeps references to the message text and the progress image from that layout.
 */
package com.privaria.widget.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevan.veyes.R;

public class LoadingDialog extends Dialog {
    private Context context;

    private TextView messageText;
    private ImageView progressImage;

    public LoadingDialog(Context context, int style)
    {
        super(context, style);
    }
    
    public LoadingDialog(Context context)
    {
        this(context, R.style.veyes_dialog_theme);
        this.context = context;

        // Requested in the constructor before setContentView, because window features must be set
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);

        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initViews() {
        messageText = (TextView) findViewById(R.id.dialog_load_msg);
        progressImage = (ImageView) findViewById(R.id.dialog_load_pb);
    }
}
