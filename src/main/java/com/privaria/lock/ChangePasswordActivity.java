/*
 * Lets the user set or change the six-digit administrator password of a lock device, and offers a
 * factory reset of that device. The "first" Intent extra selects first-setup mode, which hides the
 * old-password row and changes the title and tip text. While the screen is in the foreground a
 * Handler loop sends cloud wakeups for the device every 20 seconds, starting 100 ms after
 * creation. submitPassword validates the three fields locally and rejects values equal to
 * passwords held by FingerprintActivity. It then sends a pwdupdate request and sets a flag that
 * blocks further submits until the "su-lockpwd" reply arrives through EventBus and is shown in a
 * dialog.
 */
package com.privaria.lock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.BaseActivity;
import com.privaria.VEyesApplication;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;
import com.privaria.utils.EmailUtil;
import com.privaria.widget.dialogs.AlertBuilders;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity {

    private LinearLayout oldPsdLayout;
    private EditText oldPsdEdit;
    private EditText newPsdEdit;
    private EditText confirmPsdEdit;
    private ImageView oldPsdShow;
    private ImageView newPsdShow;
    private ImageView confirmPsdShow;
    private boolean oldPsdVisible;
    private boolean newPsdVisible;
    /**
     * The three visibility flags all start false, matching masked fields; each toggle flips one of
     * them.
     */
    private boolean confirmPsdVisible = false;
    private TextView okView;

    private TextView titleView;
    private ImageView backImage;
    private TextView tipsIgnore;
    private TextView tipsReset;
    private TextView resetDevice;
    
    
    /**
     * Read from the "first" extra; it decides the layout in onCreate and which pwdupdate overload
     * submitPassword calls.
     */
    private boolean firstSetup = false;
    /**
     * True from the sending of a pwdupdate request until a "su-lockpwd" reply is handled. While it
     * is true, submitPassword returns at once, so repeated taps on OK send nothing. With no reply
     * it stays true for the life of this activity.
     */
    private boolean submitting = false;
    private String deviceId;
    private String userId;
    
    //wakes the device up every 20 seconds
    private Handler wakeupHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
            	// Clearing queued what=1 messages before re-posting keeps a single wakeup chain
            	// even when onResume has also queued one.
            	removeMessages(1);
                CloudUtil.getInstance()
                        .wakeup(deviceId, userId, 30);
            	sendMessageDelayed(obtainMessage(1), 20*1000);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // After onCreate the first message is still pending and nothing is added; after onPause
        // has cleared the queue, wakeups restart with a 20-second delay.
        if (!wakeupHandler.hasMessages(1)) {
			wakeupHandler.sendEmptyMessageDelayed(1, 20*1000);
		}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from EventBus here rather than in onPause, so replies are still received
        // while the screen is paused.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the wakeup loop while the screen is not in the foreground.
        wakeupHandler.removeMessages(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_passwrod);
        Intent intent = getIntent();
        // Null if the extra is absent; it is passed unchanged to every CloudUtil call in this
        // class.
        deviceId = intent.getStringExtra("deviceid");
        firstSetup = intent.getBooleanExtra("first", false);

        oldPsdEdit = (EditText) findViewById(R.id.old_psd);
        oldPsdLayout = (LinearLayout) findViewById(R.id.old_psd_layout);
        newPsdEdit = (EditText) findViewById(R.id.new_psd);
        confirmPsdEdit = (EditText) findViewById(R.id.confirm_new_psd);

        okView = (TextView) findViewById(R.id.ok);
        backImage = (ImageView) findViewById(R.id.back_image);
        titleView = (TextView) findViewById(R.id.manager_pd_set_title);
        tipsIgnore = (TextView) findViewById(R.id.tips_ignore);
        tipsReset = (TextView) findViewById(R.id.tips_reset);
        
        resetDevice = (TextView) findViewById(R.id.reset_device);
        // The factory reset asks for confirmation first; factoryReset is sent only from the
        // dialog's OK button.
        resetDevice.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			    AlertBuilders.CustomAlertBuilder builder = new AlertBuilders.CustomAlertBuilder(
                            ChangePasswordActivity.this);
                    builder.setTitle(R.string.mine_reset);
                    builder.setMessage(R.string.alert_factory_reset_lock);
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                	CloudUtil.getInstance().factoryReset(deviceId);
                                }
                            });
                    // Cancel has an empty handler, so it just closes the dialog.
                    builder.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    // Touching outside the dialog also cancels without a reset.
                    alert.setCanceledOnTouchOutside(true);
                    alert.show();
			}});
        
        oldPsdShow = (ImageView) findViewById(R.id.old_psd_show);
        newPsdShow = (ImageView) findViewById(R.id.new_psd_show);
        confirmPsdShow = (ImageView) findViewById(R.id.confirm_new_psd_show);
        // The three show/hide buttons pass indexes 0, 1 and 2 to togglePasswordVisibility for the
        // old, new and confirm fields.
        oldPsdShow.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                togglePasswordVisibility(0);
            }
            
        });
        newPsdShow.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                togglePasswordVisibility(1);
            }
            
        });
        confirmPsdShow.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                togglePasswordVisibility(2);
            }
            
        });

        okView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                submitPassword();
            }
            
        });
        backImage.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                finish();
            }
            
        });
        EventBus.getDefault().register(this);
        userId = PreferenceManager
			    .getDefaultSharedPreferences(this).getString("userid", "");
		// The first wakeup is sent 100 ms after creation, after EventBus registration and after
		// userId has been read for the handler to use.
		wakeupHandler.sendMessageDelayed(wakeupHandler.obtainMessage(1, 1, 0), 100);
        // Both modes show the tip view; only its text, the title and the visibility of the
        // old-password row differ.
        if (firstSetup) {
            oldPsdLayout.setVisibility(View.GONE);
            titleView.setText(getString(R.string.manager_password));
            tipsIgnore.setVisibility(View.VISIBLE);
            tipsIgnore.setText(R.string.ignore_set_administrator_password);
        } else {
            oldPsdLayout.setVisibility(View.VISIBLE);
            titleView.setText(getString(R.string.change_password));
            tipsIgnore.setVisibility(View.VISIBLE);
            tipsIgnore.setText(R.string.first_set_administrator_password);
        }
    }

    private void submitPassword() {
        // Checks run in a fixed order, and the first failing one shows a toast and returns:
        // pending request, empty new, empty confirm, format, mismatch, clash with a normal
        // password, then clash with the one-shot password.
        if (submitting) return;
        String old = oldPsdEdit.getText().toString();
        String newPsd = newPsdEdit.getText().toString();
        String confirmNewPsd = confirmPsdEdit.getText().toString();
        if(firstSetup){
        	// In first setup the local old value is forced to "" because its row is hidden; only
        	// this local copy takes part in the checks below.
        	old = "";
        }

        if (TextUtils.isEmpty(newPsd)) {
            VEyesApplication.showToast(R.string.pd_is_null);
            return;
        }
        if (TextUtils.isEmpty(confirmNewPsd)) {
            VEyesApplication.showToast(R.string.confirm_pd_is_null);
            return;
        }
        if(firstSetup){
        	// Both branches apply the same rule: the new password must be exactly 6 characters and
        	// pass EmailUtil.isNumeric, and the old value must pass isNumeric too. For example
        	// "12345" and "1234567" both fail on length.
        	if (newPsd.length()!=6 || !EmailUtil.isNumeric(newPsd) || !EmailUtil.isNumeric(old)) {
                VEyesApplication.showToast(R.string.illegal_psd);
                return;
            }
        }else{
            if (newPsd.length()!=6 || !EmailUtil.isNumeric(newPsd) || !EmailUtil.isNumeric(old)) {
                VEyesApplication.showToast(R.string.illegal_psd);
                return;
            }
        }

        // Compared only after the format check, so the mismatch toast appears only for well-formed
        // new passwords.
        if (!newPsd.equals(confirmNewPsd)) {
            VEyesApplication.showToast(R.string.pd_not_equal_confirm_pd);
            return;
        }
        
        // FingerprintActivity.normalPasswords is a shared static list; each entry is split on "_"
        // and its seventh part compared, e.g. "a_b_c_d_e_f_123456" yields "123456". An entry with
        // fewer than seven parts throws ArrayIndexOutOfBoundsException here.
        if( FingerprintActivity.normalPasswords!=null &&
        	FingerprintActivity.normalPasswords.size()>0 ) 
	    	for( int i=0; i< FingerprintActivity.normalPasswords.size(); i++){
    		String pwd = FingerprintActivity.normalPasswords.get(i)
    		            .split("_")[6];
    		if(newPsd.equals(pwd)){
    			VEyesApplication.showToast(R.string.lock_set_normal_pw_notice_6);
    			return;
    		}
    	}                  
                     
    	// The one-shot password string is parsed the same way, by its seventh "_"-separated part,
    	// and is skipped when null or empty.
    	if(!TextUtils.isEmpty(FingerprintActivity.oneShotPassword)){
    		String pwd = FingerprintActivity.oneShotPassword.split("_")[6];
    		if(newPsd.equals(pwd)){
    			VEyesApplication.showToast(R.string.lock_set_normal_pw_notice_10);
    			return;
    		}
    	}
    	
    	// Set before the request is sent, so a second tap during the call is ignored.
    	submitting = true;

        // First setup uses the four-argument pwdupdate with 1 as the last argument.
        if(firstSetup){
        	CloudUtil.getInstance().pwdupdate(deviceId, oldPsdEdit.getText().
        			toString(), newPsdEdit.getText().toString(), 1);
        } else{
        	CloudUtil.getInstance().pwdupdate(deviceId, oldPsdEdit.getText().
        			toString(), newPsdEdit.getText().toString());
        }
    }

    /**
     * Each case flips one flag and swaps the icon and transformation:
     * HideReturnsTransformationMethod shows the text, PasswordTransformationMethod masks it.
     * setSelection then puts the cursor back at the end of the text. A type other than 0, 1 or 2
     * changes nothing.
     */
    private void togglePasswordVisibility(int type) {
        switch(type){
        case 0:
            oldPsdVisible = !oldPsdVisible;
            if(oldPsdVisible){
                oldPsdShow.setImageDrawable(this.getResources().getDrawable(R.drawable.show_password_icon));
                oldPsdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                oldPsdEdit.setSelection(oldPsdEdit.getText().toString().length());
            }else{
                oldPsdShow.setImageDrawable(this.getResources().getDrawable(R.drawable.hide_password_icon));
                oldPsdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                oldPsdEdit.setSelection(oldPsdEdit.getText().toString().length());
            }
            break;
        case 1:
            newPsdVisible = !newPsdVisible;
            if(newPsdVisible){
                newPsdShow.setImageDrawable(this.getResources().getDrawable(R.drawable.show_password_icon));
                newPsdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                newPsdEdit.setSelection(newPsdEdit.getText().toString().length());
            }else{
                newPsdShow.setImageDrawable(this.getResources().getDrawable(R.drawable.hide_password_icon));
                newPsdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                newPsdEdit.setSelection(newPsdEdit.getText().toString().length());
            }
            break;
        case 2:
            confirmPsdVisible = !confirmPsdVisible;
            if(confirmPsdVisible){
                confirmPsdShow.setImageDrawable(this.getResources().getDrawable(R.drawable.show_password_icon));
                confirmPsdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                confirmPsdEdit.setSelection(confirmPsdEdit.getText().toString().length());
            }else{
                confirmPsdShow.setImageDrawable(this.getResources().getDrawable(R.drawable.hide_password_icon));
                confirmPsdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                confirmPsdEdit.setSelection(confirmPsdEdit.getText().toString().length());
            }
            break;
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent e) {
        // Only type-6 cloud events carrying msg "su-lockpwd" are handled; optString returns "" for
        // a missing "msg", so such events are ignored.
        if (e != null && e.getType()==6) {
            JSONObject jso = e.getJso();
            String msg = jso.optString("msg");
            String from = jso.optString("peer");
            if(msg.equals("su-lockpwd")){
            	// optInt gives 0 when "result" is absent, which is treated as success.
            	int ret = jso.optInt("result");
            	// Cleared for every su-lockpwd reply, whatever the result, so the user can submit
            	// again.
            	submitting = false;
            	switch(ret){
            	// Success: the dialog cannot be dismissed by Back or by an outside touch, and its
            	// OK button closes this screen.
            	case 0:
            		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.change_pd_success))
                    .setIcon(R.drawable.ic_launcher)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), 
                    		new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int which) {
                        		dialog.dismiss();
                        		finish();
                        }
                    }).create().show(); 
            		break;
            	// Result 1 shows the fretcode_card_err_code_1 string and clears all three fields
            	// after OK.
            	case 1:
            		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(
                    		getString(R.string.fretcode_card_err_code_1))
                    .setIcon(R.drawable.ic_launcher)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), 
                    		new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int which) {
                        		dialog.dismiss();
                        		newPsdEdit.setText("");
                                oldPsdEdit.setText("");
                                confirmPsdEdit.setText("");
                        }
                    }).create().show(); 
            		break;
            	// Result 6 only dismisses the dialog and keeps the typed fields.
            	case 6: 
            		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.open_lock_ret6))
                    .setIcon(R.drawable.ic_launcher)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), 
                    		new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int which) {
                        		dialog.dismiss();
                        }
                    }).create().show(); 
            		break;
            	// Result 2 shows the open_lock_ret1 string and clears the fields, like result 1.
            	case 2:
            		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.open_lock_ret1))
                    .setIcon(R.drawable.ic_launcher)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), 
                    		new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int which) {
                        		dialog.dismiss();
                        		newPsdEdit.setText("");
                                oldPsdEdit.setText("");
                                confirmPsdEdit.setText("");
                        }
                    }).create().show(); 
            		break;
            	// Any other code is shown by number through the generic error string and also
            	// clears the fields.
            	default:
            		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.fretcode_err_code_x, ret))
                    .setIcon(R.drawable.ic_launcher)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), 
                    		new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int which) {
                        		dialog.dismiss();
                        		newPsdEdit.setText("");
                                oldPsdEdit.setText("");
                                confirmPsdEdit.setText("");
                        }
                    }).create().show(); 
            	}
            }
        }
    }

}
