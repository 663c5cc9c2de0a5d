// Stands in for the devices' settings (relay getdevinfo and the set... commands), their SD card, factory reset, rename, removal and firmware upgrade.
package com.privaria.stand.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Each device of the requesting account keeps what the settings screen sends and returns it in
 * getdevinfo. Relays to a device the account doesn't hold get ret 509, to an offline one 508.
 */
public class SettingRequests {

    /** relay msg, the key it carries, the getdevinfo key that keeps it. */
    private static final String[][] VALUES = {
            {"setzone", "offset", "zone"},
            {"setalarm", "pir", "pir"},
            {"setalarm", "newpir", "newpir"},
            {"setalarm", "pirclip", "pirclip"},
            {"setalarm", "enablecloud", "enablecloud"},
            {"setalarm", "siren", "pirsiren"},
            {"setalarm", "period", "pirperiod"},
            {"setirthreshold", "threshold", "irthrd"},
            {"setaudio", "level", "audio_level"},
            {"settamper", "tamper", "tamper"},
            {"setdingdongvolume", "volume", "dingdongvol"},
            {"setdingdongring", "ring", "dingdongidx"},
            {"setlanguage", "language", "language"},
            {"setlanguage", "sex", "sex"},
            {"setregion", "region", "region"},
            {"setnetline", "netline", "netline"},
            {"setworkmode", "workmode", "workmode"},
            {"setnonsuspend", "apnonsuspend", "apnonsuspend"},
            {"su-openpush", "openpush", "openpush"},
            {"su-openpushshot", "openpushshot", "openpushshot"},
            {"setapinfo", "ssid", "ap_ssid"},
            {"setstationinfo", "ssid", "ssid"},
            {"setwifi", "ssid", "ssid"}};

    /** relay msg, the key it carries (on/off), the getdevinfo key and the bit it sets there. */
    private static final Object[][] BITS = {
            {"setaudio", "mute", "flags", 0x01},
            {"setled", "red", "flags", 0x02},
            {"setled", "green", "flags", 0x04},
            {"setlocalrecd", "allday", "flags", 0x10},
            {"setdebugflags", "p2p", "debugflags", 0x01}};

    private final CloudServer server;
    private final Map<String, JSONObject> settings = new HashMap<>();

    private SettingRequests(CloudServer server) {
        this.server = server;
    }

    public static void register(CloudServer server) {
        SettingRequests requests = new SettingRequests(server);
        for (String[] value : VALUES) {
            server.addRelay(value[0], requests::set);
        }
        for (Object[] bit : BITS) {
            server.addRelay((String) bit[0], requests::set);
        }
        server.addRelay("getdevinfo", requests::getdevinfo);
        server.addRelay("wakeup", (client, body) -> { });
        server.addRelay("formatsd", requests::formatsd);
        server.addRelay("unmountsd", requests::unmountsd);
        server.addRelay("factoryreset", requests::factoryreset);
        server.addHandler("bond", requests::bond);
        server.addHandler("deviceupgrade", requests::deviceupgrade);
    }

    /** The device drops off the cloud (out of battery, unplugged): its owner gets devicestatus 0. */
    public static void goOffline(CloudServer server, String deviceid) throws JSONException {
        synchronized (server) {
            CloudServer.Device device = server.device(deviceid);
            device.info.put("status", 0);
            pushStatus(server.getAccount(device.owner), device);
        }
    }

    private static JSONObject defaults(CloudServer.Device device) throws JSONException {
        return new JSONObject().put("ssid", "HomeNet").put("ip", "10.0.0.20")
                .put("mac", device.info.optString("mac")).put("zone", 0)
                .put("sdsize", 32000).put("frsize", 12000).put("pir", 2).put("newpir", 8).put("netline", 0)
                .put("ap_ssid", "").put("ap_ip", "").put("audio_level", 5).put("wifi_signal_level", 60)
                .put("workmode", 0).put("flags", 0).put("wificlients", new JSONArray()).put("rssi", -60)
                .put("pirperiod", "FFFFFF,FFFFFF,FFFFFF,FFFFFF,FFFFFF,FFFFFF,FFFFFF").put("pirclip", 10)
                .put("pirsiren", 0).put("tamper", 0).put("apnonsuspend", 0).put("openpush", 1)
                .put("enablecloud", 0).put("openpushshot", 1).put("dingdongidx", 2).put("dingdongvol", 15)
                .put("irthrd", 2).put("language", "en").put("sex", "female").put("region", "US")
                .put("debugflags", 0);
    }

    /** The account's device the request names ("peer" or "deviceid"), or null. */
    private CloudServer.Device deviceOf(CloudServer.Client client, String deviceid) {
        CloudServer.Device device = server.device(deviceid);
        if (device == null || client.account == null || !device.owner.equals(client.account.uuid)) {
            return null;
        }
        return device;
    }

    private JSONObject state(CloudServer.Device device) throws JSONException {
        String deviceid = device.info.optString("deviceid");
        if (!settings.containsKey(deviceid)) {
            settings.put(deviceid, defaults(device));
        }
        return settings.get(deviceid);
    }

    private static JSONObject relayReply(JSONObject body, int ret) throws JSONException {
        return CloudServer.reply("relay", ret).put("peer", body.optString("peer")).put("msg", body.optString("msg"));
    }

    /** The device of a relay when it can answer; otherwise the app gets 509 or 508 and null. */
    private CloudServer.Device reachable(CloudServer.Client client, JSONObject body) throws JSONException {
        CloudServer.Device device = deviceOf(client, body.optString("peer"));
        if (device == null) {
            client.send(relayReply(body, 509));
        } else if (device.info.optInt("status") == 0) {
            client.send(relayReply(body, 508));
            return null;
        }
        return device;
    }

    private void set(CloudServer.Client client, JSONObject body) throws JSONException {
        if (body.has("keepon")) {
            LiveDevices.of(server).setirthreshold(client, body);
            return;
        }
        CloudServer.Device device = reachable(client, body);
        if (device == null) {
            return;
        }
        JSONObject state = state(device);
        String msg = body.optString("msg");
        for (String[] value : VALUES) {
            if (value[0].equals(msg) && body.has(value[1])) {
                state.put(value[2], body.get(value[1]));
            }
        }
        for (Object[] bit : BITS) {
            if (bit[0].equals(msg) && body.has((String) bit[1])) {
                Object on = body.get((String) bit[1]);
                int mask = (Integer) bit[3];
                int flags = state.optInt((String) bit[2]) & ~mask;
                if (Boolean.TRUE.equals(on) || (on instanceof Number && ((Number) on).intValue() != 0)) {
                    flags |= mask;
                }
                state.put((String) bit[2], flags);
            }
        }
        JSONObject reply = relayReply(body, 0).put("result", 0);
        if (body.has("reboot")) {
            reply.put("reboot", body.optInt("reboot"));
        }
        client.send(reply);
    }

    private void getdevinfo(CloudServer.Client client, JSONObject body) throws JSONException {
        CloudServer.Device device = reachable(client, body);
        if (device == null) {
            return;
        }
        JSONObject reply = relayReply(body, 0);
        JSONObject state = state(device);
        for (Iterator<String> keys = state.keys(); keys.hasNext(); ) {
            String key = keys.next();
            reply.put(key, state.get(key));
        }
        LiveDevices.State live = LiveDevices.of(server).state(device.info.optString("deviceid"));
        reply.put("sensorres", live.sensorres).put("sensorrot", live.sensorrot).put("autolock", live.autolock);
        client.send(reply);
    }

    /** A formatted card is empty; with no card (unmounted) formatting fails. */
    private void formatsd(CloudServer.Client client, JSONObject body) throws JSONException {
        CloudServer.Device device = reachable(client, body);
        if (device == null) {
            return;
        }
        JSONObject state = state(device);
        int size = state.getInt("sdsize");
        state.put("frsize", size);
        client.send(relayReply(body, 0).put("result", size > 0 ? 0 : -1).put("sdsize", size).put("frsize", size));
    }

    private void unmountsd(CloudServer.Client client, JSONObject body) throws JSONException {
        CloudServer.Device device = reachable(client, body);
        if (device == null) {
            return;
        }
        state(device).put("sdsize", 0).put("frsize", 0);
        client.send(relayReply(body, 0).put("result", 0).put("sdsize", 0).put("frsize", 0));
    }

    /** The device answers, forgets its settings and restarts: it is offline until set up again. */
    private void factoryreset(CloudServer.Client client, JSONObject body) throws JSONException {
        CloudServer.Device device = reachable(client, body);
        if (device == null) {
            return;
        }
        settings.remove(device.info.optString("deviceid"));
        client.send(relayReply(body, 0).put("result", 0));
        device.info.put("status", 0);
        pushStatus(client.account, device);
    }

    /** bondtype -1: the owner removes the device; the app gets the answer and the list without it. */
    private void bond(CloudServer.Client client, JSONObject body) throws JSONException {
        String deviceid = body.optString("deviceid");
        if (body.optInt("bondtype") != -1) {
            client.send(CloudServer.reply("bond", 4));
            return;
        }
        if (deviceOf(client, deviceid) == null) {
            client.send(CloudServer.reply("bond", 505));
            return;
        }
        server.removeDevice(deviceid);
        settings.remove(deviceid);
        client.send(CloudServer.reply("bond", 0).put("bondtype", -1).put("deviceid", deviceid));
        server.sendBondList(client.account);
    }

    /**
     * The cloud hands the firmware to the device: status 10 (preparing), then the device's
     * progress, then the device comes back with the new version in the bondlist.
     */
    private void deviceupgrade(CloudServer.Client client, JSONObject body) throws JSONException {
        String deviceid = body.optString("deviceid");
        CloudServer.Device device = deviceOf(client, deviceid);
        if (device == null || device.info.optInt("status") == 0) {
            client.send(CloudServer.reply("deviceupgrade", 503).put("err", "device not online"));
            return;
        }
        client.send(CloudServer.reply("deviceupgrade", 0).put("deviceid", deviceid).put("status", 10));
        for (int progress = 0; progress <= 100; progress += 50) {
            client.send(CloudServer.reply("relay", 0).put("peer", deviceid).put("msg", "deviceupgradestatus")
                    .put("progress", progress));
        }
        device.info.put("fw", body.optInt("ver")).put("status", 1);
        server.sendBondList(client.account);
    }

    private static void pushStatus(CloudServer.Account account, CloudServer.Device device) throws JSONException {
        if (account == null || account.client == null) {
            return;
        }
        JSONObject status = new JSONObject().put("deviceid", device.info.optString("deviceid"))
                .put("status", device.info.optInt("status")).put("time", device.info.optLong("time")).put("AP", 0);
        account.client.send(new JSONObject().put("f", "devicestatus").put("list", new JSONArray().put(status)));
    }
}
