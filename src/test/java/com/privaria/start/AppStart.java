/*
 * Drives the app end to end. It brings up a local CloudServer with a stored account, starts
 * whatever activity the package declares as its launcher, agrees to the policy dialog only if one
 * is showing, and opens every tab. It then waits for the device list to fill, prints the visible
 * text of the window using print and showsText, and draws the window into a bitmap saved as a PNG.
 * Native graphics mode is what lets decor.draw put real pixels into the bitmap. The activity and
 * server are torn down at the end.
 */
package com.privaria.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.VEyesApplication;
import com.privaria.cloud.CloudConfig;
import com.privaria.stand.server.CloudServer;
import com.privaria.widget.TabControlView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The app started as its host would: the stand-in cloud with a saved account, the launcher
 * activity through the real application, the policy dialog agreed to, each tab opened, and the
 * screen printed and saved to target/start.png. Run with
 * mvn -q test -Dtest=AppStart (pom.xml keeps it out of the normal test run).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VEyesApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        CloudServer server = new CloudServer();
        // The port the server reports after start(0) is written into stcp_url before any screen
        // starts, so the app connects to this server.
        server.start(0);
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("stcp_url", "127.0.0.1:" + server.getPort()).commit();
        CloudConfig.LoginUser user = CloudConfig.curUser();
        user.unionid = "EM:anna@home.example";
        user.nickname = "anna@home.example";
        user.password = CloudServer.md5("anna-secret");
        user.save();

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is looked up from the package's launch intent rather than fixed, and
        // the same intent is passed to the activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();
        ShadowLooper.idleMainLooper();

        Dialog policy = ShadowDialog.getLatestDialog();
        if (policy != null && policy.isShowing()) {
            System.out.println("== policy dialog");
            print(policy.getWindow().getDecorView(), "  ");
            WebView page = (WebView) policy.findViewById(R.id.dialog_web_policy);
            String url = Shadows.shadowOf(page).getLastLoadedUrl();
            // The raw resource name is the URL's last path part without its extension: for
            // example, .../privacy.html gives privacy. That resource's text is printed in place of
            // the web page.
            String name = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
            InputStream text = context.getResources().openRawResource(
                    context.getResources().getIdentifier(name, "raw", context.getPackageName()));
            // A delimiter of \A makes the first token the whole stream, so next() returns the full
            // text; its lines are indented to sit under the dialog's texts.
            System.out.println("  " + new Scanner(text, "UTF-8").useDelimiter("\\A").next().trim().replace("\n", "\n  "));
            policy.findViewById(R.id.tv_policy_agree).performClick();
            ShadowLooper.idleMainLooper();
        }

        TabControlView tabs = (TabControlView) activity.findViewById(R.id.main_navigation_bar);
        // Tab 0 is clicked last, so the first tab is the one left showing for the print and the
        // picture.
        for (int tab : new int[] {1, 2, 3, 0}) {
            tabs.getTabButton(tab).performClick();
            ShadowLooper.idleMainLooper();
        }
        ListView devices = (ListView) activity.findViewById(R.id.lv_camera_device_list);
        // Waits up to 30 seconds for the device list to get an adapter with rows, but goes on
        // without failing if it never does.
        long end = System.currentTimeMillis() + 30000;
        while ((devices.getAdapter() == null || devices.getAdapter().getCount() == 0)
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();

        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(decor, "  ");
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");

        controller.pause().stop().destroy();
        server.stop();
    }

    /** The visible texts of the view tree, indented where it branches into several texts. */
    private static void print(View view, String indent) {
        // Prints this view's own text, then goes down only into children that show text; when two
        // or more do, they go two spaces deeper. A frame with one labelled child keeps the same
        // indent, while a row of a title and a value indents both.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int branches = 0;
            for (int i = 0; i < group.getChildCount(); i++) {
                branches += showsText(group.getChildAt(i)) ? 1 : 0;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i))) {
                    print(group.getChildAt(i), branches > 1 ? indent + "  " : indent);
                }
            }
        }
    }

    private static boolean showsText(View view) {
        // Anything not VISIBLE, whether GONE or INVISIBLE, hides its whole subtree. Otherwise the
        // view counts if it, or any view below it, is a TextView with text.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
