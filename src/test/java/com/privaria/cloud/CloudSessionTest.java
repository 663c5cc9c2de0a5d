/*
 * Tests how the app reacts to losing its cloud connection. Before each test it registers on the
 * default EventBus and logs in with the saved account. It then waits for both a server-side client
 * and a cloud event of type 1. The test drops the server's clients and expects the network-error
 * status, then a fresh login on a new connection, then the status hidden again.
 */
package com.privaria.cloud;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.stand.server.CloudServer;
import com.privaria.testing.StandInCloud;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app logged in with anna's saved account. */
@RunWith(RobolectricTestRunner.class)
public class CloudSessionTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    /**
     * onCloudEvent appends on the main thread while find iterates during waits; a copy-on-write
     * list allows iterating while the list grows.
     */
    private final List<CloudEvent> events = new CopyOnWriteArrayList<CloudEvent>();
    private CloudServer.Account anna;
    private MainActivity main;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloudEvent(CloudEvent event) {
        events.add(event);
    }

    @Before
    public void logIn() throws Exception {
        // Registered before the app starts, so the login's events are not missed.
        EventBus.getDefault().register(this);
        anna = cloud.server.getAccount("EM:anna@home.example");
        cloud.saveAccount("anna@home.example", "anna-secret");
        main = cloud.startApp();
        StandInCloud.waitFor("the login", 20, () -> anna.client != null && find(1) != null);
    }

    @After
    public void stopListening() {
        // Unregistering keeps the default bus from holding this test instance after the test ends.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void droppedConnectionShowsNetworkErrorAndTheAppLogsInAgain() throws Exception {
        // The current client is kept so the later wait can tell a new connection from the old one.
        final CloudServer.Client first = anna.client;
        final TextView status = (TextView) main.findViewById(R.id.connect_status);
        cloud.server.dropClients();

        StandInCloud.waitFor("the network error", 10, () -> status.getVisibility() == View.VISIBLE
                && status.getText().toString().equals(main.getString(R.string.network_error)));
        StandInCloud.waitFor("the login on a new connection", 20,
                () -> anna.client != null && anna.client != first);
        StandInCloud.waitFor("the status to clear", 10, () -> status.getVisibility() == View.GONE);
    }

    private CloudEvent find(int type) {
        // Returns the first event of the given type, or null if none has arrived yet.
        for (CloudEvent event : events) {
            if (event.getType() == type) {
                return event;
            }
        }
        return null;
    }
}
