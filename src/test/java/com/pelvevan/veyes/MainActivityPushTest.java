/*
 * Starts the app with a different manufacturer string and a saved account. It checks three things:
 * the push token is uploaded with its prefix and stored unchanged, an event payload in the start
 * intent opens the video screen, and doorbell extras open the ring screen. In each notification
 * test, the activity that MainActivity starts right after launch is inspected.
 */
package com.pelvevan.veyes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.privaria.camera.DoorRingActivity;
import com.privaria.cloud.CloudMsgInfo;
import com.privaria.gallery.VideoActivity;
import com.privaria.stand.server.CloudServer;
import com.privaria.testing.StandInCloud;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBuild;

/** On a Huawei phone (set before the app starts), anna logged in: push token and notification taps. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MainActivityPushTest {
    /**
     * Order 0, ahead of the cloud rule, so the manufacturer is fixed before the lazily loaded
     * application exists.
     */
    @Rule(order = 0)
    public ExternalResource huaweiPhone = new ExternalResource() {
        @Override
        protected void before() {
            ShadowBuild.setManufacturer("HUAWEI");
        }
    };
    @Rule(order = 1)
    public StandInCloud cloud = new StandInCloud();

    @Test
    public void huaweiPushTokenIsStoredWithItsPrefixAndUploaded() throws Exception {
        cloud.saveAccount("anna@home.example", "anna-secret");
        MainActivity activity = cloud.startApp();
        CloudServer.Account anna = cloud.server.getAccount("EM:anna@home.example");

        // Waits on the server's copy with its prefix, not on the local one.
        StandInCloud.waitFor("the push token on the server", 20, () -> anna.pushtoken.startsWith("H:"));
        // The preference holds the same prefixed string the server received, so the prefix is
        // stored along with the token.
        assertEquals(anna.pushtoken, PreferenceManager.getDefaultSharedPreferences(activity).getString("pushtoken", ""));
    }

    @Test
    public void tapOnAnEventNotificationOpensItsVideo() throws Exception {
        cloud.saveAccount("anna@home.example", "anna-secret");
        // This event travels as one JSON string in the "content" extra of a GET_CONTENT intent.
        // Here msgidx and time are numbers, unlike the doorbell case.
        JSONObject event = new JSONObject().put("type", "event_pir").put("deviceid", "BC20240000000001")
                .put("msgidx", 41).put("time", System.currentTimeMillis() / 1000)
                .put("img", "https://storage.example/41.jpg").put("video", "https://storage.example/41.mp4")
                .put("aeskey", "aes41").put("kid", "kid41").put("ksec", "ksec41");
        // The notification intent is handed in at start, so MainActivity handles it while it
        // launches.
        MainActivity activity = cloud.startApp(new Intent(Intent.ACTION_GET_CONTENT).putExtra("content", event.toString()));

        // The first activity MainActivity started, which is the screen the tap leads to.
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://storage.example/41.mp4", video.getStringExtra("media_url"));
        assertEquals("BC20240000000001", video.getStringExtra("media_device_id"));
    }

    @Test
    public void doorbellPushOpensTheRingScreen() throws Exception {
        cloud.saveAccount("anna@home.example", "anna-secret");
        // Here every value is a separate string extra, so msgidx arrives as "42". The assertion
        // below shows it was parsed into the integer 42.
        Intent tap = new Intent(Intent.ACTION_MAIN).putExtra("type", "event_doorbell").putExtra("deviceid", "DB20240000000002")
                .putExtra("msgidx", "42").putExtra("time", String.valueOf(System.currentTimeMillis() / 1000))
                .putExtra("img", "https://storage.example/42.jpg");
        MainActivity activity = cloud.startApp(tap);

        Intent ring = shadowOf(activity).getNextStartedActivity();
        assertEquals(DoorRingActivity.class.getName(), ring.getComponent().getClassName());
        // The ring screen receives the message as one serialized MsgContent under "key_door_data",
        // not as loose extras.
        CloudMsgInfo.MsgContent message = (CloudMsgInfo.MsgContent) ring.getSerializableExtra("key_door_data");
        assertEquals("DB20240000000002", message.getDeviceid());
        assertEquals(42, message.msgidx);
    }
}
