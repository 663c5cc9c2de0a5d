/*
 * Drives a WeChat login from the mine tab with no real WeChat app. A WeChatWebApi server is
 * started and its URL put in a system property, and a package named like WeChat's is installed
 * with the signature the opensdk holds. The test then catches the auth request the button sends,
 * and answers by starting WXEntryActivity with an intent built like the WeChat app's reply. One
 * test checks that a successful answer logs in a "WX:" account and shows its nickname; the other
 * checks that a cancelled answer changes nothing and shows no toast.
 */
package com.pelvevan.veyes.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.widget.TextView;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.cloud.CloudConfig;
import com.privaria.stand.server.CloudServer;
import com.privaria.stand.server.WeChatWebApi;
import com.privaria.testing.StandInCloud;
import com.privaria.utils.wechat.WxApiHelper;
import com.privaria.widget.TabControlView;
import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** The mine tab's WeChat button; the test plays the WeChat app, which answers WXEntryActivity. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();
    private final WeChatWebApi weChatApi = new WeChatWebApi();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installWeChat() throws Exception {
        // Started before each test and stopped after it, so every test gets a new server.
        weChatApi.start(0);
        System.setProperty("veyes.wechat.api", weChatApi.getUrl());
        // WeChat's package, signed as the opensdk expects it
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // The signature value is read by reflection from the opensdk class itself, so it always
        // matches what that library holds.
        weChat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    @After
    public void stopWeChatApi() {
        // Cleared after each test so the URL of a stopped server doesn't leak into later tests in
        // the same JVM.
        System.clearProperty("veyes.wechat.api");
        weChatApi.stop();
    }

    @Test
    public void weChatAnswerLogsInTheWeChatAccount() throws Exception {
        // Waits for the connection first, so the WeChat login travels over a live link to the
        // server.
        MainActivity activity = cloud.startAppAndWaitForConnection();
        SendAuth.Req request = tapWeChatLogin(activity);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "wechat-code-1";
        // The answer carries the request's own state value.
        resp.state = request.state;
        Robolectric.buildActivity(WXEntryActivity.class, answer(resp)).setup();

        // The current user's unionid changes with the login, so the account is looked up again on
        // every poll until it has a connected client.
        StandInCloud.waitFor("the WeChat account logged in", 20, () -> {
            CloudServer.Account account = cloud.server.getAccount(CloudConfig.curUser().unionid);
            return account != null && account.client != null;
        });
        assertTrue(CloudConfig.curUser().unionid.startsWith("WX:"));
        // The name shown on the mine tab must be the nickname the login returned.
        assertEquals(CloudConfig.curUser().nickname,
                ((TextView) activity.findViewById(R.id.txtview_user_name)).getText().toString());
    }

    @Test
    public void cancelledWeChatLoginClosesQuietlyAndStaysLoggedOut() throws Exception {
        MainActivity activity = cloud.startApp();
        tapWeChatLogin(activity);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer(resp)).setup().get();
        // Runs the looper for 2 seconds so any delayed finish or toast would have happened before
        // the checks.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertTrue(entry.isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());
        // An empty unionid shows that no account was logged in.
        assertEquals("", CloudConfig.curUser().unionid);
    }

    /** Taps the mine tab's WeChat button and returns the auth request the WeChat app was sent. */
    private SendAuth.Req tapWeChatLogin(MainActivity activity) {
        ((TabControlView) activity.findViewById(R.id.main_navigation_bar)).getTabButton(3).performClick();
        // Tab 3 is the mine tab, where the login button lives.
        activity.findViewById(R.id.login_wx).performClick();
        // The start is recorded on the application, not on the activity, so it is read through the
        // application's shadow.
        Intent toWeChat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // Rebuilds the request from the extras that were sent, so the test can echo its state.
        return new SendAuth.Req(toWeChat.getExtras());
    }

    /** What the WeChat app hands WXEntryActivity, in the opensdk's message form. */
    private Intent answer(BaseResp resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        // The content names the app's WeChat id, and the checksum below is computed from this same
        // string.
        String content = "weixin://sendresp?appid=" + WxApiHelper.APP_ID;
        // The package name and SDK version given to b.a are the same values sent in the other
        // extras, so the checksum and the extras agree.
        return new Intent(app, WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_checksum", b.a(content, Build.SDK_INT, "com.tencent.mm"));
    }
}
