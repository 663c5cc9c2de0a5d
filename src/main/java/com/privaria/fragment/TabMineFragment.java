/*
 * Builds and runs the account tab: email and social logins (Facebook, LINE and the Wx login
 * manager), account cancel and logout, links to other screens, a version check, and debug-only
 * switches kept in the default SharedPreferences. onCreate registers the fragment with EventBus
 * and onDestroy unregisters it. onCreateView binds the views before it attaches the shared click
 * listener, so the view fields are usable only after the view exists. Login callbacks post to the
 * fragment's Handler and end in updateLoginUI, which redraws the account area from
 * CloudConfig.curUser(). Cloud events reach EventOnCloudSocketEvent on the main thread, and a type
 * 7 event there clears the whole login state.
 */
package com.privaria.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.pelvevan.veyes.R;
import com.privaria.AboutActivity;
import com.privaria.FaqActivity;
import com.privaria.LoginEmailActivity;
import com.privaria.PushManageActivity;
import com.privaria.ServerManageActivity;
import com.privaria.VEyesApplication;
import com.privaria.camera.MsgManageActivity;
import com.privaria.camera.ShareAppActivity;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;
import com.privaria.cloud.STCPServerConn;
import com.privaria.utils.ChannelConfig;
import com.privaria.utils.EmailUtil;
import com.squareup.picasso.Picasso;
import com.privaria.utils.LogcatManager;
import com.privaria.utils.OnlineUpgradeManager;
import com.privaria.utils.PayActivity;
import com.privaria.utils.facebook.FacebookManager;
import com.privaria.utils.line.LineManager;
import com.privaria.utils.session.SessionState;
import com.privaria.utils.wechat.WxLoginManager;
import com.privaria.widget.TabPageView;
import com.privaria.widget.dialogs.AlertBuilders;
import com.privaria.widget.dialogs.LoadingDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Acts as the click listener for the plain navigation rows; onClick picks the action by view id.
 */
public class TabMineFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "VEyes_TabMineFragment";
    private Context mContext;

    /**
     * Request code for the LINE login activity, matched again in handleActivityResult.
     */
    private static final int REQUEST_CODE_LINE_LOGIN = 10002;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the context from BaseFragment; dialogs, preferences, Picasso and the SDK managers
        // all use mContext.
        mContext = context;

        // Paired with the unregister in onDestroy; without that call the bus would keep delivering
        // events to a destroyed fragment.
        EventBus.getDefault().register(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_mine, null);
        // bindViews must run first: registerClickListeners dereferences the fields it fills and
        // would throw a NullPointerException on null ones.
        bindViews(view);
        registerClickListeners();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes the loading dialog that loginByWX shows, since the user comes back to this
        // fragment after the external login screen.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Passes the static loginState flag, so a true value also starts the cloud connection
        // inside updateLoginUI.
        updateLoginUI(loginState);
        updatePushType();
        updateMsgCount();
    }

    /**
     * Shows the total stored message count, but only for a social login; otherwise the label keeps
     * its text.
     */
    private void updateMsgCount() {
        CloudConfig.LoginUser user = CloudConfig.curUser();
        boolean isSocialLogin = user.isSocialLogin();
        if (isSocialLogin) {
            // getString needs an attached fragment, and this method also runs from a delayed
            // Handler post, when the fragment may already be detached.
            if (getActivity() != null) {
                long rowid = CloudConfig.getMsgStorage().getTotalCount();
                // For example, a total of 12 rows is formatted into the msg_count string as "12".
                msgCountView.setText(String.format(getString(R.string.msg_count), String.valueOf(rowid)));
            } else {
                Log.d(TAG, "frag not attached to activity");
            }
        }
    }

    /**
     * Sets the push service label from the first letter of the saved push token, and only for a
     * social login.
     */
    private void updatePushType() {
        CloudConfig.LoginUser user = CloudConfig.curUser();
        boolean isSocialLogin = user.isSocialLogin();
        if (isSocialLogin) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            String token = prefs.getString("pushtoken", "");
            // An empty token, or one whose first letter is not in the list below, leaves the label
            // as it was.
            if (!TextUtils.isEmpty(token)) {
                if (token.startsWith("A")) {
                    pushTypeView.setText(R.string.fcm_push_type);
                } else if (token.startsWith("H")) {
                    pushTypeView.setText(R.string.hw_push_type);
                } else if (token.startsWith("M")) {
                    pushTypeView.setText(R.string.xm_push_type);
                } else if (token.startsWith("V")) {
                    pushTypeView.setText(R.string.push_management_vivo);
                } else if (token.startsWith("O")) {
                    pushTypeView.setText(R.string.push_management_oppo);
                }
            }
        }

    }

    private View accountLayout;
    private View shareLayout;
    private View aboutWrapper;
    private TextView aboutValueView;
    private View msgManageLayout;
    private View pushManageLayout;
    private View serverManageLayout;
    private View faqLayout;
    private View visitLayout;
    private View bondPhoneLayout;
    private View serverLayout;
    private View logcatLayout;
    private View encryptLayout;
    private View mobileFlowLayout;
    private CheckBox logcatBox, encryptBox;
    private CheckBox mobileFlowBox;
    private TextView pushTypeView;
    private TextView msgCountView;

    private View udpInfoLayout;
    private TextView udpInfoValue;

    private View rechargeLayout;
    private EditText payTestUrl;

    private TextView versionView;
    private TextView versionValueView;
    private ImageView versionCheckIcon;
    private Button logoutButton;
    private View versionWrapper;

    private TextView userNameView;
    private TextView userStatusView;
    private CircleImageView userHeaderView;

    private View loginInfoView;
    private View loginListView;

    private View bondPhoneView;
    private ImageView bondPhoneBack;
    private TextView bondConfirmView;

    private TabPageView fbLoginView;
    private TabPageView wxLoginView;
    private TextView loginEmailView;
    private TextView wechatSubscriber;
    private TabPageView lineLoginView;

    /**
     * Kept in a field so the OK handler in showServerSetting can cancel the same dialog it belongs
     * to.
     */
    private AlertDialog settingDialog;

    /**
     * Looks up every view, fills in the initial values, and attaches all listeners except the
     * shared ones; the debug rows are wired only when ChannelConfig.debugOn is set.
     */
    private void bindViews(View v) {
        pushTypeView = (TextView) v.findViewById(R.id.push_type);
        msgCountView = (TextView) v.findViewById(R.id.msg_count);
        accountLayout = v.findViewById(R.id.layout_mine_account);
        shareLayout = v.findViewById(R.id.layout_mine_share);
        aboutWrapper = v.findViewById(R.id.mine_about_wrapper);
        aboutValueView = (TextView) v.findViewById(R.id.tv_mine_about_value);
        // Starts empty; the type 37 event later fills it with the new-version text.
        aboutValueView.setText("");
        // OEM builds hide the share row and the version row's drawables (see below).
        if (ChannelConfig.oemChannel) {
            shareLayout.setVisibility(View.GONE);
        }
        msgManageLayout = v.findViewById(R.id.layout_mine_msg_manage);
        pushManageLayout = v.findViewById(R.id.layout_mine_push_manage);
        serverManageLayout = v.findViewById(R.id.layout_mine_server_manage);

        faqLayout = v.findViewById(R.id.layout_mine_faq);
        visitLayout = v.findViewById(R.id.layout_mine_visit);
        bondPhoneLayout = v.findViewById(R.id.layout_mine_bond_phone);
        serverLayout = v.findViewById(R.id.layout_server);
        logcatLayout = v.findViewById(R.id.layout_logcat);
        encryptLayout = v.findViewById(R.id.layout_encrypt);
        mobileFlowLayout = v.findViewById(R.id.layout_mobile_flow);

        loginEmailView = (TextView) v.findViewById(R.id.view_login_and_register);
        logcatBox = (CheckBox) v.findViewById(R.id.logcat_box);
        encryptBox = (CheckBox) v.findViewById(R.id.encrypt_box);
        udpInfoLayout = v.findViewById(R.id.layout_udpinfo);
        udpInfoValue = (TextView) v.findViewById(R.id.value_udpinfo);

        loginEmailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent gotoLogin = new Intent(getActivity(), LoginEmailActivity.class);
                startActivity(gotoLogin);
            }
        });

        mobileFlowBox = (CheckBox) v.findViewById(R.id.mobile_flow_box);
        // The mobile data tip setting defaults to on when no value has been saved yet.
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean enable = pre.getBoolean("enable_mobile_tip", true);
        mobileFlowBox.setChecked(enable);
        mobileFlowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The whole row toggles the box, and the new state is stored at once with apply(),
                // which writes asynchronously.
                boolean checked = mobileFlowBox.isChecked();
                mobileFlowBox.setChecked(!checked);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("enable_mobile_tip", !checked);
                edit.apply();
            }
        });

        wechatSubscriber = (TextView) v.findViewById(R.id.wechat_subscriber);
        wechatSubscriber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the fixed account name so the user can paste it into the other app that
                // the dialog's positive button opens.
                ClipData clip = ClipData.newPlainText(null, "Demo-Account");
                clipboard.setPrimaryClip(clip);

                AlertBuilders.CustomAlertBuilder builder1 = new AlertBuilders.CustomAlertBuilder(mContext);
                builder1.setTitle(android.R.string.dialog_alert_title);
                builder1.setMessage(R.string.wechat_follow_tip);
                builder1.setPositiveButton(R.string.open_wechat, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent commponent = new Intent(Intent.ACTION_MAIN);
                                // An explicit component: it targets that package's launcher
                                // activity directly rather than resolving an implicit intent.
                                ComponentName cn = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                                commponent.addCategory(Intent.CATEGORY_LAUNCHER);
                                commponent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                commponent.setComponent(cn);
                                startActivity(commponent);
                            }
                        });
                builder1.setNegativeButton(android.R.string.cancel, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog dialog1 = builder1.create();
                dialog1.setCanceledOnTouchOutside(true);
                dialog1.show();
            }
        });

        if (ChannelConfig.debugOn) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Both debug toggles default to true when nothing is saved.
            boolean enableLogcat = prefs.getBoolean("enable_logcat", true);
            logcatBox.setChecked(enableLogcat);
            serverLayout.setVisibility(View.VISIBLE);
            serverLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showServerSetting();
                }
            });

            boolean enableEncrypt = prefs.getBoolean("enable_encrypt", true);
            encryptBox.setChecked(enableEncrypt);

            // The encrypt row is hidden, but its listener is still attached.
            encryptLayout.setVisibility(View.GONE);
            encryptLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean checked = encryptBox.isChecked();
                    encryptBox.setChecked(!checked);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("enable_encrypt", !checked);
                    edit.apply();
                }
            });
            logcatLayout.setVisibility(View.VISIBLE);
            logcatLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same toggle-and-store pattern as the mobile data row; turning logging on
                    // also starts LogcatManager once, while turning it off only stores the
                    // preference.
                    boolean checked = logcatBox.isChecked();
                    logcatBox.setChecked(!checked);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("enable_logcat", !checked);
                    edit.apply();
                    if (!checked) {
                        if (!LogcatManager.started) {
                            LogcatManager.getInstance().start(getActivity());
                        }
                    }
                }
            });

            // This is the only place in this code that makes the UDP info row visible, which
            // onHiddenChanged checks before it refreshes the P2P info.
            udpInfoLayout.setVisibility(View.VISIBLE);
        }

        rechargeLayout = v.findViewById(R.id.layout_recharge);
        payTestUrl = (EditText) v.findViewById(R.id.pay_test_url);
        // Prefilled test address; the recharge click passes whatever text the field holds at that
        // moment to PayActivity.
        payTestUrl.setText("https://pay.example/index.html#/?userindex=1000000007&channel=1");

        versionView = (TextView) v.findViewById(R.id.tv_mine_version);
        versionValueView = (TextView) v.findViewById(R.id.tv_mine_version_value);
        versionCheckIcon = (ImageView) v.findViewById(R.id.check_version_pro);
        logoutButton = (Button) v.findViewById(R.id.btn_mine_logout);
        // getAppVersion also updates the stored version name, so each view creation records the
        // current version.
        versionValueView.setText(getAppVersion());

        if (ChannelConfig.oemChannel) {
            versionValueView.setCompoundDrawables(null, null, null, null);
        }

        versionWrapper = v.findViewById(R.id.tv_mine_version_wrapper);

        userNameView = (TextView) v.findViewById(R.id.txtview_user_name);
        userStatusView = (TextView) v.findViewById(R.id.txtview_user_status);
        userHeaderView = (CircleImageView) v.findViewById(R.id.imgview_user_header);
        // wxLoginListener is a field initializer, so it already exists when this runs; the Wx
        // helper and the loading dialog are created only here, and loginByWX relies on them.
        wxLoginHelper = new WxLoginManager(mContext, wxLoginListener);
        loadingDialog = new LoadingDialog(mContext);
        loginInfoView = v.findViewById(R.id.view_login_info);
        loginInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginInfoClick();
            }
        });
        loginListView = v.findViewById(R.id.view_login_list);

        bondPhoneView = v.findViewById(R.id.bond_phone_view);
        bondPhoneBack = (ImageView) v.findViewById(R.id.bond_phone_view_back);
        bondPhoneBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBondPhone();
            }
        });
        bondConfirmView = (TextView) v.findViewById(R.id.bond_confirm_txtview);
        // The confirm label gets an empty listener, so taps on it are taken but do nothing.
        bondConfirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        fbLoginView = (TabPageView) v.findViewById(R.id.login_fb);
        fbLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginByFb();
            }
        });
        wxLoginView = (TabPageView) v.findViewById(R.id.login_wx);
        wxLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginByWX();
            }
        });

        lineLoginView = (TabPageView) v.findViewById(R.id.login_line);
        lineLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // LineLoginApi builds the login intent. It is started on the hosting activity,
                    // so the result arrives there rather than at this fragment, and
                    // handleActivityResult exists to receive it. A context that is not an Activity
                    // fails the cast, and the catch below takes that.
                    Intent loginIntent = LineLoginApi.getLoginIntent(mContext, "YOUR_LINE_CHANNEL_ID");
                    ((Activity) (mContext)).startActivityForResult(loginIntent, REQUEST_CODE_LINE_LOGIN);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Debug dialog for editing the stored "host:port" server address; saving it restarts the app.
     */
    private void showServerSetting() {
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.stcp_setting, null);

        final EditText serverUrlView = (EditText) dialogView.findViewById(R.id.server_url);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Falls back to the default address when nothing is saved; the cursor is placed at the end
        // of the text.
        String sturl = prefs.getString("stcp_url", "iot-server.example:8080");
        serverUrlView.setText(sturl);
        serverUrlView.setSelection(sturl.length());

        AlertBuilders.CustomAlertBuilder builder = new AlertBuilders.CustomAlertBuilder(mContext, 3);
        TextView dialogTitle = (TextView) serverLayout.findViewById(R.id.text_server);
        // Reuses the label of the server row as the dialog title.
        builder.setTitle(dialogTitle.getText());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        builder.setView(dialogView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newurl = null;
                if (serverUrlView.getText() != null) {
                    newurl = serverUrlView.getText().toString().trim();
                    // Only an entry with exactly one colon is kept: "host:8080" splits into 2
                    // parts and is saved; "host" (1 part) or "a:b:c" (3 parts) becomes null.
                    String[] urlinfo = newurl.split(":");
                    if (urlinfo.length != 2) {
                        newurl = null;
                    }
                }
                SharedPreferences.Editor edit = prefs.edit();
                // A null value makes the editor remove the key, so the next read gets the default
                // address again.
                edit.putString("stcp_url", newurl);
                // commit() writes synchronously, so the value is on disk before restartApp is
                // called.
                edit.commit();
                settingDialog.cancel();
                VEyesApplication.showToast("Setting success. Restar APP!");
                EmailUtil.restartApp(mContext);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        settingDialog = builder.create();
        settingDialog.setCanceledOnTouchOutside(true);
        settingDialog.show();
        // Clears the flag that keeps the input method away from the dialog window, so the soft
        // keyboard can open for the URL field.
        settingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }


    private void showP2pInfo() {
        STCPServerConn.P2PInfo stcpInfo = CloudUtil.getInstance().getLocalInfo();
        if (stcpInfo != null) {
            // Produces text such as "Addr:<addr>,<NAT type name>"; with no local info the label is
            // cleared.
            String value = "Addr:" + stcpInfo.addr + "," + STCPServerConn.P2PInfo.getNatTypeString(stcpInfo.nattype);
            Log.d(TAG, "P2PInfo : " + value);
            udpInfoValue.setText(value);
        } else {
            Log.d(TAG, "P2PInfo : none");
            udpInfoValue.setText("");
        }
    }

    /**
     * Routes these rows and buttons to onClick below; the three version views share one branch
     * there.
     */
    private void registerClickListeners() {
        accountLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        msgManageLayout.setOnClickListener(this);
        pushManageLayout.setOnClickListener(this);
        serverManageLayout.setOnClickListener(this);
        faqLayout.setOnClickListener(this);
        visitLayout.setOnClickListener(this);
        bondPhoneLayout.setOnClickListener(this);
        versionView.setOnClickListener(this);
        versionValueView.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        rechargeLayout.setOnClickListener(this);
        versionWrapper.setOnClickListener(this);
        aboutWrapper.setOnClickListener(this);
    }

    /**
     * Returns the package's versionName, or "" if the lookup throws, for example when
     * getActivity() returns null.
     */
    private String getAppVersion() {
        String version = "";
        try {
            Activity activity = getActivity();
            String packageName = activity.getPackageName();
            PackageManager pManager = activity.getPackageManager();
            PackageInfo packageInfo = pManager.getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            String oldversion = prefs.getString("versionname", "");
            SharedPreferences.Editor edit = prefs.edit();
            // When the stored version name differs from the current one, "bondupdatetime" is also
            // reset to 0; both branches write the name.
            if (!version.equals(oldversion)) {
                edit.putString("versionname", version);
                edit.putLong("bondupdatetime", 0);
            } else {
                edit.putString("versionname", version);
            }
            edit.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Refreshes the P2P info only when the tab becomes visible and the debug UDP row is
        // visible.
        if (!hidden) {
            if (udpInfoLayout != null && udpInfoLayout.getVisibility() == View.VISIBLE) {
                showP2pInfo();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // loginState is static, so this reset is seen by every instance and by the next fragment
        // created.
        loginState = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_mine_account:
                openAccount();
                break;
            case R.id.layout_mine_share:
                openShare();
                break;
            case R.id.mine_about_wrapper:
                openAbout();
                break;
            case R.id.layout_mine_msg_manage:
                openMsgManage();
                break;
            case R.id.layout_mine_push_manage:
                openPushManage();
                break;
            case R.id.layout_mine_server_manage:
                openServerManage();
                break;
            case R.id.layout_mine_bond_phone:
                showBondPhone();
                break;
            case R.id.layout_mine_faq:
                openFaq();
                break;
            case R.id.layout_mine_visit:
                openVisit();
                break;
            case R.id.tv_mine_version:
            case R.id.tv_mine_version_value:
            case R.id.tv_mine_version_wrapper:
                // No version action on OEM builds. Test builds open the store page for this
                // package. Other builds run the online upgrade check when logged in, or open the
                // login screen otherwise.
                if (ChannelConfig.oemChannel) {
                    // no version check on this channel
                } else if (ChannelConfig.prepareTest) {
                    openMarket(mContext.getPackageName(), "");
                } else {
                    boolean loggedIn = CloudConfig.curUser().isSocialLogin();
                    if (loggedIn) {
                        // Shows the progress icon while the check runs; the dismiss listener set
                        // below hides it again.
                        versionCheckIcon.setVisibility(View.VISIBLE);
                        OnlineUpgradeManager.init(getActivity());
                        OnlineUpgradeManager upgradeManager = OnlineUpgradeManager.getInstance();
                        upgradeManager.setDismissListener(new OnlineUpgradeManager.DismissListener() {
                            @Override
                            public void onDismissed() {
                                versionCheckIcon.setVisibility(View.GONE);
                            }
                        });
                        upgradeManager.checkUpgrade(true, true);
                    } else {
                        Intent intent = new Intent(mContext, LoginEmailActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.btn_mine_logout:
                logout();
                break;
            case R.id.layout_recharge:
                Intent gotoPay = new Intent(mContext, PayActivity.class);
                // Hands the current text of the test URL field to PayActivity as the
                // "pay_test_url" extra.
                gotoPay.putExtra("pay_test_url", payTestUrl.getText().toString());
                startActivity(gotoPay);
                break;
        }
    }

    /**
     * Public entry point for results received by the host activity: the LINE code goes to
     * LineManager, and every other code goes to FacebookManager.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_LINE_LOGIN:
                LineManager.getInstance(mContext).login(data, new LineManager.LineLoginListener() {
                    @Override
                    public void onLoginSuccess() {
                        // The login callbacks may arrive off the main thread, so the UI update is
                        // posted to the fragment's Handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateLoginUI(true);
                            }
                        });

                    }

                    @Override
                    public void onLoginFailed() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateLoginUI(false);
                            }
                        });
                    }
                });
                break;
            default:
                // any other request belongs to the Facebook login
                FacebookManager.getInstance(mContext).onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void openShare() {
        Intent share = new Intent(getActivity(), ShareAppActivity.class);
        startActivity(share);
    }

    private void openAbout() {
        Intent about = new Intent(getActivity(), AboutActivity.class);
        startActivity(about);
    }

    /**
     * This row, like the push row below, requires a social login and opens the email login screen
     * otherwise.
     */
    private void openMsgManage() {
        boolean isSocialLogin = CloudConfig.curUser().isSocialLogin();
        if (isSocialLogin) {
            Intent msg = new Intent(getActivity(), MsgManageActivity.class);
            startActivity(msg);
        } else {
            Intent gotoLogin = new Intent(mContext, LoginEmailActivity.class);
            startActivity(gotoLogin);
        }
    }

    private void openPushManage() {
        boolean isSocialLogin = CloudConfig.curUser().isSocialLogin();
        if (isSocialLogin) {
            Intent push = new Intent(getActivity(), PushManageActivity.class);
            startActivity(push);
        } else {
            Intent gotoLogin = new Intent(mContext, LoginEmailActivity.class);
            startActivity(gotoLogin);
        }
    }

    private void openServerManage() {
        Intent push = new Intent(getActivity(), ServerManageActivity.class);
        startActivity(push);
    }

    private void openFaq() {
        Intent faq = new Intent(getActivity(), FaqActivity.class);
        startActivity(faq);
    }

    /**
     * For a logged-in user, shows a dialog asking for a reason and sends the trimmed text to
     * CloudUtil.setAccountCancel; the subscriber's type 38 branch shows the account-cancelled
     * toast when ret is 0.
     */
    private void openAccount() {
        if (!CloudConfig.curUser().isSocialLogin()) {
            Intent gotoLogin = new Intent(mContext, LoginEmailActivity.class);
            startActivity(gotoLogin);
            return;
        }
        final EditText reasonView = new EditText(mContext);
        reasonView.setHint(R.string.mine_account_cancel_reason);
        AlertBuilders.CustomAlertBuilder builder = new AlertBuilders.CustomAlertBuilder(mContext, 3);
        builder.setTitle(R.string.mine_account_cancel);
        builder.setView(reasonView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CloudUtil.getInstance().setAccountCancel(reasonView.getText().toString().trim());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Same keyboard fix as in showServerSetting, for the reason field.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    private void openVisit() {
        Uri uri = Uri.parse("http://www.product.example");
        Intent visit = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets the browser open as its own task.
        visit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(visit);
    }

    private void showBondPhone() {
        showBondPhoneView();
    }

    /**
     * Asks CloudUtil to log out; the local UI is reset only by clearLoginState, for example on a
     * type 7 event.
     */
    private void logout() {
        CloudUtil.getInstance().userLogout();
    }

    private WxLoginManager wxLoginHelper;
    /**
     * Created in bindViews; shown by loginByWX and dismissed in onResume.
     */
    private LoadingDialog loadingDialog;

    private void loginByFb() {
        FacebookManager.getInstance(mContext).login(new FacebookManager.LoginListener() {
            @Override
            public void onLoginSuccess() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateLoginUI(true);
                    }
                });
            }

            @Override
            public void onLoginFailed(final FacebookException exception) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateLoginUI(false);
                    }
                });

            }

            // A cancelled Facebook login changes nothing in the UI.
            @Override
            public void onLoginCancel() {
            }
        });
    }

    private void loginByWX() {
        // Shows the dialog and resets the current user before starting, so a failed login redraws
        // the UI as logged out.
        loadingDialog.show();
        CloudConfig.curUser().reset();
        Log.d(TAG, "WXLoginHelper.loginWX()");
        wxLoginHelper.startLogin();
    }

    /**
     * Resets the user and every logged-in view, stores "maxmsg" 0 and the exit type, clears the
     * Facebook manager's instance and stops the cloud connection.
     */
    private void clearLoginState() {
        CloudConfig.curUser().reset();
        loginEmailView.setVisibility(View.VISIBLE);
        userNameView.setText("");
        userStatusView.setText("");
        userHeaderView.setImageDrawable(null);
        loginInfoView.setVisibility(View.GONE);
        logoutButton.setVisibility(View.GONE);
        wechatSubscriber.setVisibility(View.GONE);
        msgCountView.setText("");
        pushTypeView.setText("");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("maxmsg", 0);
        edit.putString("exit_type", "non-homelike");
        // commit() writes synchronously, so the reset values are stored before the connection is
        // stopped.
        edit.commit();
        FacebookManager.getInstance(mContext).clearInstance();
        CloudUtil.getInstance().stopConn();
    }

    /**
     * Callbacks from the Wx login manager; both post to the Handler and redraw the UI, with true
     * only on success.
     */
    private WxLoginManager.WxLoginListener wxLoginListener = new WxLoginManager.WxLoginListener() {
        @Override
        public void onLoginFailed(int errno) {
            Log.d(TAG, "onWXLoginError errno: " + errno);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateLoginUI(false);
                }
            });
        }

        @Override
        public void onLoginSuccess() {
            Log.d(TAG, "onWXLoginSuccess");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateLoginUI(true);
                }
            });
        }
    };

    private void onLoginInfoClick() {
    }

    /**
     * Bound to the looper of the thread that builds the fragment; the login callbacks and the
     * delayed count refresh post to it.
     */
    private Handler handler = new Handler();
    /**
     * Static flag shared by all instances. onResume passes it to updateLoginUI, and onDestroy
     * clears it.
     */
    public static boolean loginState;

    /**
     * Redraws the account area from CloudConfig.curUser(). The isLogin argument matters only for a
     * social login, where true also starts the cloud connection and marks the user as logged in.
     */
    private void updateLoginUI(boolean isLogin) {
        CloudConfig.LoginUser user = CloudConfig.curUser();
        String strHeaderUrl = user.imageurl;
        String strNickName = user.nickname;
        if (user.isSocialLogin()) {
            userNameView.setTextColor(getResources().getColor(R.color.item_tag_font_color));
            userNameView.setText(strNickName);
            // The status text is set to the offline string in both branches; this method never
            // shows an online state.
            String status = getResources().getString(R.string.cloud_offline);
            userStatusView.setText(status);
            String urlImg = strHeaderUrl;
            // A blank URL becomes null, so Picasso shows the placeholder instead of requesting an
            // empty path.
            if (urlImg == null || urlImg.trim().length() == 0) {
                urlImg = null;
            }
            // Loads the avatar resized to 150x150 and center-cropped.
            Picasso.with(mContext).load(urlImg).resize(150, 150).centerCrop().placeholder(R.drawable.me_selected).into(userHeaderView);
            loginEmailView.setVisibility(View.GONE);
            loginInfoView.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.VISIBLE);
            if (isLogin) {
                CloudUtil.getInstance().startConn();
                STCPServerConn.setUserLoginStatus(isLogin);
            }
        } else {
            loginEmailView.setVisibility(View.VISIBLE);
            userNameView.setText("");
            String status = getResources().getString(R.string.cloud_offline);
            userStatusView.setText(status);
            userHeaderView.setImageDrawable(null);
            loginInfoView.setVisibility(View.GONE);
            logoutButton.setVisibility(View.GONE);
        }
    }

    /**
     * Slides the bond-phone panel in with the enter animation and makes it visible.
     */
    private void showBondPhoneView() {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.view_enter);
        bondPhoneView.startAnimation(anim);
        bondPhoneView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns false when it actually hid the panel and true when there was nothing to hide;
     * handleBackPress depends on this inverted sense.
     */
    private boolean hideBondPhone() {
        if (bondPhoneView.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.view_exit);
            bondPhoneView.setAnimation(anim);
            bondPhoneView.setVisibility(View.GONE);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean handleBackPress() {
        boolean hideBond = hideBondPhone();
        // A back press that closes the panel is consumed here; otherwise the base class decides.
        if (!hideBond) {
            return true;
        }
        return super.handleBackPress();
    }

    /**
     * ThreadMode.MAIN delivers on the main thread, so each branch can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnCloudSocketEvent(CloudEvent message) {
        if (message == null) {
            return;
        }
        switch (message.getType()) {
            case 1:
                // Type 1 hides the follow banner unless the current user logged in through the Wx
                // manager.
                boolean isWXLogin = CloudConfig.curUser().isWXLogin();
                if (!isWXLogin) {
                    wechatSubscriber.setVisibility(View.GONE);
                }
                break;
            case 2:
                // Type 2 stops the connection when no social login is active.
                if (!CloudConfig.curUser().isSocialLogin()) {
                    Log.d(TAG, "stop conn while social login false");
                    CloudUtil.getInstance().stopConn();
                }
                break;
            case 7:
                clearLoginState();
                break;
            case 10:
                // The message count is read two seconds after the event rather than at once,
                // presumably giving the message storage time to take the new row before
                // getTotalCount is called.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateMsgCount();
                    }
                }, 2000);
                break;
            case 11:
                // Type 11 logs out; type 30 also clears the local state and posts type 7 to any
                // other subscribers.
                logout();
                break;
            case 23:
                Log.d(TAG, "receive mpsubscribe type");
                // Only logs the session state; the branch works from the Wx login check and the
                // "result" flag in the event's JSON.
                Log.d(TAG, "google service supported:" + SessionState.getInstance().isLoggedIn());
                boolean isWxLogin = CloudConfig.curUser().isWXLogin();
                if (isWxLogin) {
                    JSONObject response = message.getJso();
                    boolean result = response.optBoolean("result");
                    updateWechatFollow(result);
                }
                break;
            case 26:
                // Type 26 posts type 7, which clears the login state, and then shows a
                // duplicate-login notice that a touch outside cannot dismiss.
                EventBus.getDefault().post(new CloudEvent(7));
                AlertBuilders.CustomAlertBuilder builder = new AlertBuilders.CustomAlertBuilder(mContext);
                builder.setTitle(android.R.string.dialog_alert_title);
                builder.setMessage(R.string.msg_duplicate_login);
                builder.setPositiveButton(R.string.ok, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                break;
            case 30:
                Log.d(TAG, "wrong psd, stop connection retry");
                logout();
                clearLoginState();
                EventBus.getDefault().post(new CloudEvent(7));
                break;
            case 37:
                // Type 37 marks the about row with the new-version text.
                aboutValueView.setText(R.string.new_version);
                break;
            case 38:
                // Type 38 reads "ret", defaulting to -1 when it is missing. A value of 0 clears
                // the login and shows the cancelled toast; any other value is shown inside the
                // failure message.
                int ret = message.getJso().optInt("ret", -1);
                if (ret == 0) {
                    EventBus.getDefault().post(new CloudEvent(7));
                    VEyesApplication.showToast(R.string.mine_account_cancelled);
                } else {
                    VEyesApplication.showToast(getString(R.string.register_confirm_failed, ret));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the follow-state banner, but skips it in two cases: on devices of two named
     * manufacturers whose saved push token starts with "M:" or "H:", and when a ready SIM's
     * operator code does not start with "460".
     */
    private void updateWechatFollow(boolean followed) {
        boolean sendReq = true;
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer.equalsIgnoreCase("xiaomi") || manufacturer.equalsIgnoreCase("huawei")) {
            SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(mContext);
            String type = pre.getString("pushtoken", "");
            boolean isgoogle = type.startsWith("M:") || type.startsWith("H:");
            if (isgoogle) {
                sendReq = false;
            }
        }
        if(!sendReq){
            return;
        }
        String simOperator = "";

        TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // With no ready SIM the check is skipped and the banner is still shown; if getSimOperator
        // throws, the operator stays "" and the banner is skipped.
        if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            try {
                simOperator = telManager.getSimOperator();
            } catch (Exception e) {
                e.printStackTrace();
            }
            boolean domestic = simOperator.startsWith("460");
            if (!domestic) {
                sendReq = false;
            }
        } else {
            Log.d(TAG, "SIM not ready or absent.");
        }
        if (!sendReq) {
            return;
        }

        // When the user follows the account, the banner is not clickable and the app push type is
        // set to WX_PUSH; otherwise a tap runs the copy-and-open flow from bindViews.
        if (followed) {
            wechatSubscriber.setText(Html.fromHtml(getString(R.string.msg_wechat_accounts_followed) + "&ensp" + "<font color=#ffd700>" + "Demo-Account" + "</font>&ensp;" + getString(R.string.msg_wechat_notify_info)));
            wechatSubscriber.setClickable(false);
            VEyesApplication.pushType = VEyesApplication.PushType.WX_PUSH;
        } else {
            wechatSubscriber.setText(Html.fromHtml(getString(R.string.msg_wechat_accounts_nofollow) + "&ensp" + "<font color=#ffd700>" + "Demo-Account" + "</font>&ensp;" + getString(R.string.msg_wechat_notify_info)));
            wechatSubscriber.setClickable(true);
        }
        wechatSubscriber.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the store details page for pkg, limited to marketPkg when that is non-empty. An empty
     * pkg does nothing, and any failure to start the activity is caught and only printed.
     */
    public void openMarket(String pkg, String marketPkg) {
        try {
            if (TextUtils.isEmpty(pkg)) {
                return;
            }
            String uri = "market://details?id=" + pkg;
            Uri uriObj = Uri.parse(uri);
            Intent openMarket = new Intent(Intent.ACTION_VIEW, uriObj);
            if (!TextUtils.isEmpty(marketPkg)) {
                openMarket.setPackage(marketPkg);
            }
            openMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(openMarket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
