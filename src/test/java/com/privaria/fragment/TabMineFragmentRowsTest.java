/*
 * Checks the mine tab's header and rows: the account name, avatar and message count after an
 * automatic login, and the about, FAQ and share screens its rows open. It also checks the
 * follow-state line the server controls and how back closes the bind-phone panel. Logged-in tests
 * save the current user under LENA's unionid before the app starts, then wait until the server
 * sees that account's client. The other tests start the app without that setup.
 */
package com.privaria.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.AboutActivity;
import com.privaria.FaqActivity;
import com.privaria.camera.ShareAppActivity;
import com.privaria.cloud.CloudConfig;
import com.privaria.stand.server.CloudServer;
import com.privaria.testing.StandInCloud;
import com.privaria.widget.TabControlView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** The mine tab's account header and its rows. */
@RunWith(RobolectricTestRunner.class)
public class TabMineFragmentRowsTest {
    private static final String LENA = "WX:lena-union";

    @Rule
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void showsTheLoggedInAccountWithItsAvatarAndMessageCount() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address; the avatar URL below
        // reads the chosen port back.
        HttpServer avatars = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The served avatar is a 300 by 200 PNG, written once into memory and sent whole for every
        // request.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        avatars.createContext("/lena.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                png.writeTo(body);
            }
        });
        avatars.start();
        try {
            // The camera is added under LENA with two messages, msgidx 1 and 2, one second apart,
            // which the header's message count should report as 2.
            CloudServer.Device camera = cloud.server.addDevice(LENA, new JSONObject()
                    .put("deviceid", "BC20240000000009").put("dname", "Porch camera").put("status", 1).put("usertype", 1));
            for (int msgidx = 1; msgidx <= 2; msgidx++) {
                camera.messages.add(new JSONObject().put("msgidx", msgidx)
                        .put("content", new JSONObject().put("time", 1735690000 + msgidx).put("type", "event_pir")));
            }
            MainActivity main = loggedInOnTheMineTab("http://127.0.0.1:" + avatars.getAddress().getPort() + "/lena.png");

            assertEquals("Lena", ((TextView) main.findViewById(R.id.txtview_user_name)).getText().toString());
            ImageView avatar = main.findViewById(R.id.imgview_user_header);
            // the image loader hands its results over in batches after a short delay
            StandInCloud.waitWhileTimePasses("the avatar", 20, () -> avatar.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 150);
            // The avatar above must end up as a BitmapDrawable 150 pixels wide, half the served
            // width.
            TextView count = main.findViewById(R.id.msg_count);
            StandInCloud.waitFor("the message count", 20, () -> {
                // Each poll advances the main looper's clock by two seconds, so work posted with a
                // delay runs before the text is read.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                return count.getText().toString().equals(main.getString(R.string.msg_count, "2"));
            });
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            avatars.stop(0);
        }
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity main = cloud.startApp();
        Intent about = tapRow(main, R.id.mine_about_wrapper);

        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The screen is built from the intent the row started and run through its lifecycle, so
        // its version text can be read.
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The label and the version string are joined with no space between them.
        assertEquals(main.getString(R.string.mine_version) + "1.0.0",
                ((TextView) screen.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void faqOpensWithTheAnswers() {
        MainActivity main = cloud.startApp();
        Intent faq = tapRow(main, R.id.layout_mine_faq);

        assertEquals(FaqActivity.class.getName(), faq.getComponent().getClassName());
        FaqActivity screen = Robolectric.buildActivity(FaqActivity.class, faq).setup().get();
        ArrayList<View> answers = new ArrayList<>();
        // Exactly one view in the FAQ screen must carry the full answers text.
        screen.getWindow().getDecorView().findViewsWithText(answers, main.getString(R.string.faq_content), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, answers.size());
    }

    @Test
    public void shareTheAppHandsTheStoreLinkToTheShareSheet() {
        MainActivity main = cloud.startApp();
        Intent share = tapRow(main, R.id.layout_mine_share);

        ShareAppActivity screen = Robolectric.buildActivity(ShareAppActivity.class, share).setup().get();
        screen.findViewById(R.id.share_app_send).performClick();
        // The share button starts a chooser whose wrapped SEND intent carries the store link as
        // its text.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Get the app: market://details?id=com.pelvevan.veyes", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A WeChat user on a phone without a SIM; the server pushes mpsubscribestatus after the login and on a follow. */
    @Test
    public void weChatFollowStateShowsWhatTheServerSends() throws Exception {
        // The SIM is set absent before the app starts, and the follow line is tested under that
        // phone state.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        MainActivity main = loggedInOnTheMineTab("");
        TextView follow = main.findViewById(R.id.wechat_subscriber);

        // Until the server's first push arrives the line may show other text, so the test waits
        // for the not-followed text.
        StandInCloud.waitFor("the follow offer", 20, () -> follow.getText().toString()
                .startsWith(main.getString(R.string.msg_wechat_accounts_nofollow)));
        assertEquals(View.VISIBLE, follow.getVisibility());
        follow.performClick();
        // The tap copies the account name to the clipboard and opens a dialog; the dialog's
        // positive button starts the messaging app's launcher screen.
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Demo-Account", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("com.tencent.mm.ui.LauncherUI", shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A pushed result of true should turn the line into the followed text and make it no
        // longer clickable.
        pushFollowState(true);
        StandInCloud.waitFor("the followed text", 20, () -> follow.getText().toString()
                .startsWith(main.getString(R.string.msg_wechat_accounts_followed)));
        assertFalse(follow.isClickable());
    }

    @Test
    public void backClosesTheBindPhonePanelBeforeAnythingElse() {
        MainActivity main = cloud.startApp();
        showMineTab(main);
        main.findViewById(R.id.layout_mine_bond_phone).performClick();
        View panel = main.findViewById(R.id.bond_phone_view);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Back with the panel open only hides the panel; the activity must not be finishing.
        main.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(main.isFinishing());
    }

    /** Lena's account as a WeChat sign-in leaves it; the app logs in by itself. */
    private MainActivity loggedInOnTheMineTab(String avatar) throws Exception {
        // The user is saved before the app starts, so the app finds a signed-in user and logs in
        // by itself; an empty avatar URL is used where the picture isn't needed.
        CloudConfig.LoginUser user = CloudConfig.curUser();
        user.unionid = LENA;
        user.nickname = "Lena";
        user.imageurl = avatar;
        user.save();
        MainActivity main = cloud.startApp();
        // The login counts as done once the server has the account and a client connected for it.
        StandInCloud.waitFor("the login", 20, () -> cloud.server.getAccount(LENA) != null
                && cloud.server.getAccount(LENA).client != null);
        showMineTab(main);
        return main;
    }

    private void pushFollowState(boolean followed) throws Exception {
        // The message is sent over the account's connected client, so it reaches the app as a
        // server push with ret 0 and the follow state in result.
        cloud.server.getAccount(LENA).client.send(new JSONObject().put("f", "mpsubscribestatus").put("ret", 0).put("result", followed));
    }

    private static Intent tapRow(MainActivity main, int row) {
        showMineTab(main);
        main.findViewById(row).performClick();
        // This returns the next started activity's intent, so the row's screen must be the first
        // thing started after the tap.
        return shadowOf(main).getNextStartedActivity();
    }

    private static void showMineTab(MainActivity main) {
        ((TabControlView) main.findViewById(R.id.main_navigation_bar)).getTabButton(3).performClick();
        // Tab 3 is the mine tab; idling the main looper lets it finish setting up before its rows
        // are clicked.
        ShadowLooper.idleMainLooper();
    }
}
