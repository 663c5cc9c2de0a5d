// Stands in for the devices' side of live view and playback, talk, doorbell and tamper alarms and lock opening, as the cloud relays it.
package com.privaria.stand.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Answers livestart/livestop and the relay commands of the preview, doorbell and tamper screens
 * from each device's State, which tests may read and set. A relay to a device the account does not
 * have gets ret 509, to an offline one 508. ring and tamper make a device push an event message to
 * its owner, as a pressed doorbell or a moved camera does.
 */
public class LiveDevices {

    public static class State {
        /** Recordings on the device's card, each {start (unix s), duration (s)}. */
        public final List<long[]> recordings = new ArrayList<>();
        /** The stream: streaming, time (0 live, else the playback start) and size. */
        public boolean streaming;
        public long time;
        public int width = 1280;
        public int height = 720;
        /** The sensor: 1088 (1080p) or 720 lines, turned 0/90/180/270 degrees. */
        public int sensorres = 1088;
        public int sensorrot = 0;
        /** Night vision kept on (setirthreshold keepon), -1 until set. */
        public int irKeepOn = -1;
        public int percent;
        public boolean charging;
        /** Object names of the voice clips the device was sent. */
        public final List<String> voiceClips = new ArrayList<>();
        /** The last doorbell answer's action (0 reject, 1 answer, 2 finish), -1 before any. */
        public int answer = -1;
        public boolean tamperAlarm;
        /** A lock: 1 when it may be locked remotely. */
        public int autolock = 1;
        /** A lock's password, the one su-lockpwd sets (LockRequests); it starts as the device object's "lockpwd". */
        public String lockPassword;
        public boolean locked = true;
        /** The user name of the last opening. */
        public String openedBy;
        /** How long the device takes to wake from suspend (status 2). */
        public long wakeMillis = 3000;
        /** Counted down to wake the device from suspend at once (a test's own call). */
        public final CountDownLatch woken = new CountDownLatch(1);
    }

    private static final Map<CloudServer, LiveDevices> instances = new WeakHashMap<>();

    private final CloudServer server;
    private final Map<String, State> states = new HashMap<>();
    private int plays;

    private LiveDevices(CloudServer server) {
        this.server = server;
    }

    public static void register(CloudServer server) {
        LiveDevices devices = new LiveDevices(server);
        synchronized (instances) {
            instances.put(server, devices);
        }
        server.addHandler("livestart", devices::livestart);
        server.addHandler("livestop", devices::livestop);
        server.addRelay("getbattery", devices::getbattery);
        server.addRelay("historylist", devices::historylist);
        server.addRelay("setres", devices::setres);
        server.addRelay("voicesend", devices::voicesend);
        server.addRelay("answer", devices::answer);
        server.addRelay("canceltamper", devices::canceltamper);
        server.addRelay("su-openlock", devices::openlock);
        server.addRelay("su-lockdoor", devices::lockdoor);
    }

    public static LiveDevices of(CloudServer server) {
        synchronized (instances) {
            return instances.get(server);
        }
    }

    /** The device's state, made on first use (its battery and lock password from the device object's). */
    public State state(String deviceid) {
        synchronized (server) {
            State state = states.get(deviceid);
            if (state == null) {
                state = new State();
                CloudServer.Device device = server.device(deviceid);
                state.percent = device == null ? 0 : device.info.optInt("percent");
                state.lockPassword = device == null ? "" : device.info.optString("lockpwd");
                states.put(deviceid, state);
            }
            return state;
        }
    }

    /** The doorbell is pressed: an event_doorbell message to its owner. */
    public void ring(String deviceid) throws JSONException {
        push(deviceid, "event_doorbell");
    }

    /** The camera is moved: its tamper alarm sounds and an event_tamper message goes to its owner. */
    public void tamper(String deviceid) throws JSONException {
        synchronized (server) {
            state(deviceid).tamperAlarm = true;
            push(deviceid, "event_tamper");
        }
    }

    /** Adds the message to the device's and sends it in a msglist when the owner is connected. */
    private void push(String deviceid, String type) throws JSONException {
        synchronized (server) {
            CloudServer.Device device = server.device(deviceid);
            CloudServer.Account owner = server.getAccount(device.owner);
            long msgidx = 0;
            for (CloudServer.Device each : server.devicesOf(owner)) {
                for (JSONObject message : each.messages) {
                    msgidx = Math.max(msgidx, message.getLong("msgidx"));
                }
            }
            msgidx++;
            JSONObject content = new JSONObject().put("time", System.currentTimeMillis() / 1000).put("type", type)
                    .put("img", "").put("video", "").put("aeskey", "").put("flag", 0).put("category", "")
                    .put("downflag", 0).put("username", "");
            device.messages.add(new JSONObject().put("msgidx", msgidx).put("content", content));
            if (owner.client != null) {
                JSONObject entry = new JSONObject().put("msgtype", "event").put("deviceid", deviceid)
                        .put("msgidx", msgidx).put("content", content.toString());
                owner.client.send(new JSONObject().put("f", "msglist").put("maxmsg", msgidx)
                        .put("list", new JSONArray().put(entry)));
            }
        }
    }

    /** The client's device, or null when its account has no such device (or none is logged in). */
    private CloudServer.Device device(CloudServer.Client client, String deviceid) {
        if (client.account == null) {
            return null;
        }
        for (CloudServer.Device device : server.devicesOf(client.account)) {
            if (device.info.optString("deviceid").equals(deviceid)) {
                return device;
            }
        }
        return null;
    }

    /** The state of the relay's device, or null after answering 509 or 508. */
    private State relayTo(CloudServer.Client client, JSONObject body) throws JSONException {
        CloudServer.Device device = device(client, body.optString("peer"));
        if (device == null || device.info.optInt("status") == 0) {
            client.send(CloudServer.relayReply(body, device == null ? 509 : 508));
            return null;
        }
        return state(body.optString("peer"));
    }

    /**
     * time 0 starts live at the asked size, another time plays the recording holding it; status 2
     * when the device is not the account's (ret 509), offline (ret 503) or has no such recording.
     * In AP mode the device streams straight to the phone: without the logged-in user's id (uid) and
     * the phone's address (addr) it is ret 509 too.
     * A suspended device is woken by the cloud and answers once awake (online), after its wakeMillis
     * or once woken is counted down.
     */
    private void livestart(CloudServer.Client client, JSONObject body) throws JSONException {
        String deviceid = body.optString("deviceid");
        CloudServer.Device device = device(client, deviceid);
        long time = body.optLong("time");
        JSONObject reply = CloudServer.reply("livestart", 0).put("deviceid", deviceid).put("status", 2);
        if (device == null || device.info.optInt("status") == 0) {
            client.send(reply.put("ret", device == null ? 509 : 503));
            return;
        }
        if (server.apDevice != null && (body.optInt("uid") != client.account.id || !body.has("addr"))) {
            client.send(reply.put("ret", 509));
            return;
        }
        State state = state(deviceid);
        if (device.info.optInt("status") == 2) {
            Thread wake = new Thread(() -> {
                try {
                    state.woken.await(state.wakeMillis, TimeUnit.MILLISECONDS);
                    synchronized (server) {
                        device.info.put("status", 1);
                        livestart(client, body);
                    }
                } catch (InterruptedException | JSONException ignored) {
                }
            }, "LiveDevices wake-up");
            wake.setDaemon(true);
            wake.start();
            return;
        }
        if (time > 0 && recordingAt(state, time) == null) {
            client.send(reply);
            return;
        }
        if (time == 0 && body.has("w")) {
            state.width = body.optInt("w");
            state.height = body.optInt("h");
        }
        state.streaming = true;
        state.time = time;
        client.send(reply.put("status", 0).put("playid", "play" + ++plays).put("bk", "standin").put("time", time)
                .put("w", state.width).put("h", state.height));
    }

    private static long[] recordingAt(State state, long time) {
        for (long[] recording : state.recordings) {
            if (time >= recording[0] && time < recording[0] + recording[1]) {
                return recording;
            }
        }
        return null;
    }

    private void livestop(CloudServer.Client client, JSONObject body) throws JSONException {
        String deviceid = body.optString("deviceid");
        if (device(client, deviceid) != null) {
            state(deviceid).streaming = false;
        }
        client.send(CloudServer.reply("livestop", 0).put("deviceid", deviceid).put("time", -1));
    }

    /** battery in mV (3200 empty to 4200 full), level 0-8, state 1 while charging, percent. */
    private void getbattery(CloudServer.Client client, JSONObject body) throws JSONException {
        State state = relayTo(client, body);
        if (state != null) {
            client.send(CloudServer.relayReply(body, 0).put("battery", 3200 + 10 * state.percent)
                    .put("level", state.percent * 8 / 100).put("state", state.charging ? 1 : 0)
                    .put("percent", state.percent));
        }
    }

    /** The recordings starting from starttime until endtime, as "[start,duration,...]". */
    private void historylist(CloudServer.Client client, JSONObject body) throws JSONException {
        State state = relayTo(client, body);
        if (state == null) {
            return;
        }
        long start = body.optLong("starttime");
        long end = body.optLong("endtime");
        StringBuilder list = new StringBuilder();
        for (long[] recording : state.recordings) {
            if (recording[0] >= start && recording[0] < end) {
                list.append(list.length() == 0 ? "" : ",").append(recording[0]).append(',').append(recording[1]);
            }
        }
        client.send(CloudServer.relayReply(body, 0).put("list", "[" + list + "]").put("starttime", start)
                .put("endtime", end));
    }

    private void setres(CloudServer.Client client, JSONObject body) throws JSONException {
        State state = relayTo(client, body);
        if (state != null) {
            state.width = body.optInt("w");
            state.height = body.optInt("h");
            client.send(CloudServer.relayReply(body, 0));
        }
    }

    /** Night vision kept on or off (keepon); SettingRequests hands it on. */
    void setirthreshold(CloudServer.Client client, JSONObject body) throws JSONException {
        State state = relayTo(client, body);
        if (state != null) {
            state.irKeepOn = body.optInt("keepon", state.irKeepOn);
            client.send(CloudServer.relayReply(body, 0));
        }
    }

    /** A voice clip for the device to play, named by its object name. */
    private void voicesend(CloudServer.Client client, JSONObject body) throws JSONException {
        State state = relayTo(client, body);
        if (state != null) {
            state.voiceClips.add(body.optString("url"));
            client.send(CloudServer.relayReply(body, 0));
        }
    }

    private void answer(CloudServer.Client client, JSONObject body) throws JSONException {
        State state = relayTo(client, body);
        if (state != null) {
            state.answer = body.optInt("action");
            client.send(CloudServer.relayReply(body, 0));
        }
    }

    private void canceltamper(CloudServer.Client client, JSONObject body) throws JSONException {
        State state = relayTo(client, body);
        if (state != null) {
            state.tamperAlarm = false;
            client.send(CloudServer.relayReply(body, 0));
        }
    }

    /** result 0 opened, -1 wrong password. */
    private void openlock(CloudServer.Client client, JSONObject body) throws JSONException {
        State state = relayTo(client, body);
        if (state == null) {
            return;
        }
        int result = -1;
        if (state.lockPassword.equals(body.optString("pwd"))) {
            state.locked = false;
            state.openedBy = body.optString("username");
            result = 0;
        }
        client.send(CloudServer.relayReply(body, 0).put("result", result));
    }

    /** result 0 locked, 1 when the lock may not be locked remotely. */
    private void lockdoor(CloudServer.Client client, JSONObject body) throws JSONException {
        State state = relayTo(client, body);
        if (state == null) {
            return;
        }
        if (state.autolock == 1) {
            state.locked = true;
        }
        client.send(CloudServer.relayReply(body, 0).put("result", state.autolock == 1 ? 0 : 1));
    }
}
