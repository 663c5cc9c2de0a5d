/*
 * Talks to a CloudServer directly through STCPClient, with no app screens. The listener pushes
 * connection events and raw message strings onto two blocking queues, which the test reads with
 * timeouts. It connects, then sends a login with a wrong password followed by a correct one. It
 * expects an error answer, then success, then a bond list.
 */
package com.privaria.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.privaria.stand.server.CloudServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudConnectionTest {

    /**
     * Written by the listener callbacks and read by the test with ten-second poll timeouts.
     */
    private final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

    @Test
    public void loginThroughTheNativeClientGetsAnswerAndBondList() throws Exception {
        CloudServer server = new CloudServer();
        // Port 0 lets the server take any free port, and getPort passes it to the client.
        server.start(0);
        STCPClient client = new STCPClient(new STCPClient.Listener() {
            @Override
            public void onConnEvent(int connEvent, int err) {
                events.add(connEvent);
            }

            @Override
            public void onMessage(String message) {
                messages.add(message);
            }
        });
        try {
            client.addServerAddress("127.0.0.1", server.getPort());
            client.start();
            Integer event;
            // Events other than STCP_CONNECTED are skipped. A poll that waits 10 s with no event
            // yields null, which ends the loop and fails the assert below.
            do {
                event = events.poll(10, TimeUnit.SECONDS);
            } while (event != null && event != STCPClient.STCP_CONNECTED);
            assertEquals(Integer.valueOf(STCPClient.STCP_CONNECTED), event);
            assertTrue(client.isConnected());

            // The wrong attempt sends the password as plain text, and the good one sends
            // CloudServer.md5 of it. Both carry the client's own key.
            client.send("login:1{\"maxmsg\":0,\"user\":{\"uuid\":\"EM:anna@home.example\",\"passwd\":\"wrong\"},"
                    + "\"key\":\"" + client.getKey() + "\",\"app\":\"VPaiHome\"}");
            assertEquals(524, next("login").getInt("ret"));

            client.send("login:2{\"maxmsg\":0,\"user\":{\"uuid\":\"EM:anna@home.example\",\"passwd\":\"" + CloudServer.md5("anna-secret") + "\",\"pushtoken\":\"\"},"
                    + "\"key\":\"" + client.getKey() + "\",\"app\":\"VPaiHome\"}");
            JSONObject login = next("login");
            assertEquals(0, login.getInt("ret"));
            assertTrue(login.getLong("id") >= 1000000000L);
            // After a good login the server also sends the bond list, with three entries for this
            // account.
            assertEquals(3, next("bondlist").getJSONArray("list").length());
        } finally {
            client.stop();
            client.destroy();
            server.stop();
        }
    }

    private JSONObject next(String f) throws Exception {
        // Each message is a JSON object whose f field names its kind. A message of another kind
        // fails at once rather than being skipped.
        JSONObject message = new JSONObject(messages.poll(10, TimeUnit.SECONDS));
        assertEquals(f, message.getString("f"));
        return message;
    }
}
