/*
 * Collects an email address and asks the server, through ApiClient.checkEmailActive, whether a
 * code can be sent to it. action_type 1 runs the registration flow and 2 the password-reset flow.
 * Input is checked locally first and a loading dialog covers the request. The result callback then
 * either opens RegisterConfirmActivity with the same action type and email, or shows an alert or a
 * toast. In registration mode a policy dialog appears at start, and declining it closes the
 * screen.
 */
package com.privaria;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.net.ApiClient;
import com.privaria.net.ResultCallback;
import com.privaria.net.request.CheckEmailRequest;
import com.privaria.cloud.CloudConfig;
import com.privaria.utils.EmailUtil;
import com.privaria.widget.dialogs.LoadingDialog;
import com.privaria.widget.dialogs.PolicyDialog;

import java.util.Locale;

public class RegisterEmailActivity extends BaseActivity implements View.OnClickListener{

	private View backBtn;
	private TextView titleTV;
	private TextView identifyTV;
	private EditText emailAddressET;
	private int actionType;
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_mail);
		
		// A missing extra defaults to 1, so the screen opens in registration mode.
		actionType = getIntent().getIntExtra("action_type", 1);
		
		backBtn = findViewById(R.id.register_email_back);
		titleTV = (TextView)findViewById(R.id.register_email_title);
		identifyTV = (TextView)findViewById(R.id.register_tv_identify);
		emailAddressET = (EditText)findViewById(R.id.register_ed_email_address);
		
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(RegisterEmailActivity.this);
		String mEmail = sharedPreferences.getString("email_account", "");  
		// A stored address is prefilled only when it passes EmailUtil.isValidEmail; an empty or
		// malformed value leaves the field blank.
		if(mEmail.length() != 0 && EmailUtil.isValidEmail(mEmail))
			emailAddressET.setText(mEmail);
		
		if(actionType == 1)
			titleTV.setText(R.string.register_email_title1);
		else
			titleTV.setText(R.string.register_email_title2);
		loadingDialog = new LoadingDialog(this);
		// Touches outside do not close the loading dialog, so it stays up while a request is
		// pending until dismissLoading hides it.
		loadingDialog.setCanceledOnTouchOutside(false);
		
		backBtn.setOnClickListener(this);
		identifyTV.setOnClickListener(this);
		
		if(actionType == 1) {
			PolicyDialog policyDialog = new PolicyDialog(this);
			policyDialog.setListener(new PolicyDialog.PolicyResultListener() {
				@Override
				public void onPolicyResult(boolean agreed) {
					// Declining the policy closes the registration screen before any email can be
					// submitted.
					if(!agreed)
						finish();
				}
			});
			policyDialog.show();
		}

	}
	

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.register_email_back:
			this.finish();
			break;
		case R.id.register_tv_identify:
			submitEmail();
			break;
		default:
			break;
		}
		
	}
	
	private void submitEmail() {
		final String email = emailAddressET.getText().toString();
		// Both checks return before the loading dialog is shown, so invalid input never reaches
		// the server and leaves no dialog to close.
		if(TextUtils.isEmpty(email)) {
			VEyesApplication.showToast(R.string.email_is_null);
			return;
		}
		if(!EmailUtil.isValidEmail(email)) {
			VEyesApplication.showToast(R.string.email_is_wrong);
			return;
		}
		if(loadingDialog != null)
			loadingDialog.show();
		
		//验证邮箱接口
		if(actionType == 1) {
			sendRegisterCode(email);
		}else if(actionType == 2){
			sendResetCode(email);
		}
	}
	
	/**
	 * Requests a registration code (isCreate 1). Server codes handled: 0 goes to the next screen, 530
	 * means the email is already active, 533 means too many requests. Every other code is reported
	 * as a timeout.
	 */
	private void sendRegisterCode(final String email){
		ApiClient client = ApiClient.getInstance();
		CheckEmailRequest request = new CheckEmailRequest();
		// The request language comes from the locale. For "zh", a country containing "TW" or "HK"
		// gives "tc" and any other country gives "sc"; other languages pass through as-is. So
		// zh_HK becomes "tc", zh_CN becomes "sc" and fr_FR becomes "fr".
		String language = Locale.getDefault().getLanguage();
		Log.d("VEyes_BaseActivity", "language:"+language);
		if(language.contains("zh")) {
			String country =Locale.getDefault().getCountry();
			if(country.contains("TW") || 
					country.contains("HK")){
				request.language = "tc";
			}else{
				request.language = "sc";
			}
		}else {
			request.language = language;
		}
		request.email = email;
		request.app = CloudConfig.getAppname(this);
		// 1 marks the check as creating an account; sendResetCode sends 0 instead.
		request.isCreate = 1;
		client.checkEmailActive(request, new ResultCallback() {
			
			@Override
			public void onResult(int code) {
				// Runs before the switch, so the loading dialog closes on every result code,
				// including the ones that then show an alert.
				dismissLoading();
				switch (code) {
				case 0:			//邮箱验证成功,跳转到下一界面
					Intent intent = new Intent(RegisterEmailActivity.this, RegisterConfirmActivity.class);
					intent.putExtra("action_type", actionType);
					intent.putExtra("email", email);
					startActivity(intent);
					// Finishing here means pressing back on the confirmation screen does not
					// return to this one.
					RegisterEmailActivity.this.finish();
					break;
				case 530: 		//邮箱已经激活
					// The alert is not cancelable, so the user must press OK; the screen stays
					// open with the entered address for another try.
					new AlertDialog.Builder(RegisterEmailActivity.this, AlertDialog.THEME_HOLO_DARK)
					.setTitle(getString(R.string.app_name))
					.setMessage(getString(R.string.email_is_already_exist))
					.setIcon(R.drawable.ic_launcher)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
					break;
				case 533:		//http请求超过限制
					new AlertDialog.Builder(RegisterEmailActivity.this, AlertDialog.THEME_HOLO_DARK)
					.setTitle(getString(R.string.app_name))
					.setMessage(getString(R.string.http_request_is_too_much))
					.setIcon(R.drawable.ic_launcher)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
					break;
				default:
					// Any code not listed, including 532 in this flow, gets the same timeout
					// toast.
					VEyesApplication.showToast(R.string.http_request_out_of_time);
					break;
				}
			}
		});

	}
	
	/**
	 * Reset variant (isCreate 0). It mirrors sendRegisterCode, except that 532 means the email is not
	 * registered. Keep the language mapping in both methods in step.
	 */
	private void sendResetCode(final String email){
		ApiClient client = ApiClient.getInstance();
		CheckEmailRequest request = new CheckEmailRequest();
		String language = Locale.getDefault().getLanguage();
		Log.d("VEyes_BaseActivity", "language:"+language);
		if(language.contains("zh")) {
			String country =Locale.getDefault().getCountry();
			if(country.contains("TW") || 
					country.contains("HK")){
				request.language = "tc";
			}else{
				request.language = "sc";
			}
		}else {
			request.language = language;
		}
		request.email = email;
		request.app = CloudConfig.getAppname(this);
		request.isCreate = 0;
		client.checkEmailActive(request, new ResultCallback() {
			
			@Override
			public void onResult(int code) {
				// As in the registration flow, the dialog is closed before any code is handled.
				dismissLoading();
				switch (code) {
				case 0:			//邮箱验证成功,跳转到下一界面
					Intent intent = new Intent(RegisterEmailActivity.this, RegisterConfirmActivity.class);
					intent.putExtra("action_type", actionType);
					intent.putExtra("email", email);
					startActivity(intent);
					RegisterEmailActivity.this.finish();
					break;
				case 532: 		//邮箱不存在
					new AlertDialog.Builder(RegisterEmailActivity.this, AlertDialog.THEME_HOLO_DARK)
					.setTitle(getString(R.string.app_name))
					.setMessage(getString(R.string.email_not_exist))
					.setIcon(R.drawable.ic_launcher)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
					break;
				case 533:		//http请求超过限制
					new AlertDialog.Builder(RegisterEmailActivity.this, AlertDialog.THEME_HOLO_DARK)
					.setTitle(getString(R.string.app_name))
					.setMessage(getString(R.string.http_request_is_too_much))
					.setIcon(R.drawable.ic_launcher)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
					break;
				default:
					// Codes not listed, including 530 in this flow, show the timeout toast.
					VEyesApplication.showToast(R.string.http_request_out_of_time);
					break;
				}
			}
		});

	}
	
	private void dismissLoading() {
		// The isShowing check makes this a no-op when the dialog was never shown or is already
		// closed.
		if(loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
	}

}
