/*
 * Lets the user pick one of three server options, auto, China or overseas, stored as 0, 1 and 2
 * under "server_choice". Clicks only move the checkmark and set pendingSelect. Nothing is saved
 * until the user leaves with a changed choice and confirms the dialog. Confirming writes the
 * choice, drops the cached "stcp_url", ends the cloud connection, resets the server address, posts
 * a CloudEvent and closes the screen.
 */
package com.privaria;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;
import com.privaria.widget.dialogs.AlertBuilders;

import org.greenrobot.eventbus.EventBus;

public class ServerManageActivity extends BaseActivity implements View.OnClickListener{
	
	private ImageView backBtn;
	private RelativeLayout layoutAuto;
	private RelativeLayout layoutChina;
	private RelativeLayout layoutOverSea;
	private ImageView ivAuto;
	private ImageView ivChina;
	private ImageView ivOverSea;
	private SharedPreferences sharedPreferences;
	
	/**
	 * selected is the saved choice read in onCreate, and pendingSelect is what the checkmarks
	 * show. The screen can be left without a dialog only while the two are equal.
	 */
	private int selected = 0;
	private int pendingSelect = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_manage);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		initViews();
		initServer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	

	private void initViews() {
		backBtn = (ImageView)findViewById(R.id.server_manage_back);
		backBtn.setOnClickListener(this);
		layoutAuto = (RelativeLayout)findViewById(R.id.server_layout_auto);
		layoutAuto.setOnClickListener(this);
		layoutChina = (RelativeLayout)findViewById(R.id.server_layout_china);
		layoutChina.setOnClickListener(this);
		layoutOverSea = (RelativeLayout)findViewById(R.id.server_layout_oversea);
		layoutOverSea.setOnClickListener(this);
		ivAuto = (ImageView)findViewById(R.id.server_iv_auto);
		ivChina = (ImageView)findViewById(R.id.server_iv_china);
		ivOverSea = (ImageView)findViewById(R.id.server_iv_oversea);
	}
	
	
	/**
	 * 初始化服务器
	 */
	private void initServer() {
		// Passing the saved value through changeServerLayout also sets pendingSelect to it, so the
		// screen opens with no pending change.
		selected = sharedPreferences.getInt("server_choice", 0);
		changeServerLayout(selected);
	}
	
	@Override
	public void onBackPressed() {
		// Example: with 0 saved, tapping China sets pendingSelect to 1, so back shows the dialog.
		// Tapping Auto first restores 0, and back then leaves directly.
		if(selected != pendingSelect) {
			showSaveDialog();
		}else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.server_layout_auto:
			changeServerLayout(0);
			break;
		case R.id.server_layout_china:
			changeServerLayout(1);
			break;
		case R.id.server_layout_oversea:
			changeServerLayout(2);
			break;
		case R.id.server_manage_back:
			// Routed through onBackPressed so the on-screen back button gets the same
			// unsaved-change check as the system back key.
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 改变布局
	 * @param choice
	 */
	public void changeServerLayout(int choice) {
		switch (choice) {
		case 1:
			ivAuto.setVisibility(View.INVISIBLE);
			ivChina.setVisibility(View.VISIBLE);
			ivOverSea.setVisibility(View.INVISIBLE);
			pendingSelect = 1;
			break;
		case 2:
			ivAuto.setVisibility(View.INVISIBLE);
			ivChina.setVisibility(View.INVISIBLE);
			ivOverSea.setVisibility(View.VISIBLE);
			pendingSelect = 2;
			break;
		// Any value other than 1 or 2, including an unexpected stored number, shows and selects
		// auto (0).
		default:
			ivAuto.setVisibility(View.VISIBLE);
			ivChina.setVisibility(View.INVISIBLE);
			ivOverSea.setVisibility(View.INVISIBLE);
			pendingSelect = 0;
			break;
		}
	}
	
	/**
	 * 显示是否需要更改  服务器提示对话框
	 */
	private void showSaveDialog() {
		
		AlertBuilders.CustomAlertBuilder builder = new AlertBuilders.CustomAlertBuilder(this);
		builder.setTitle(R.string.server_management_change_alert_title);
		builder.setMessage(R.string.server_management_change_alert_message);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor sharedEditor = sharedPreferences.edit();
						sharedEditor.putInt("server_choice", pendingSelect);
						// A null value removes the key in SharedPreferences, so no address cached
						// under the previous choice survives.
						sharedEditor.putString("stcp_url", null);
						sharedEditor.commit();
						// Only social-login users are logged out here; other users keep their
						// session while the connection is stopped and the address reset.
						if (CloudConfig.curUser() != null && CloudConfig.curUser().isSocialLogin()) {
							CloudUtil.getInstance().userLogout();
						}
						CloudUtil.getInstance().stopConn();
						CloudUtil.getInstance().resetServerAddress();
						CloudEvent cevt = new CloudEvent(7);
						EventBus.getDefault().post(cevt);
						// The activity closes without updating selected, since it is not read
						// again.
						finish();
					}
				});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			// Cancelling keeps the screen open with the pending choice, so pressing back again
			// shows the dialog again.
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dg = builder.create();
		// A touch outside the dialog does not close it.
		dg.setCanceledOnTouchOutside(false);
		dg.show();
	}
	
}
