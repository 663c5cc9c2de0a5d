// Stands in for the cloud's device requests (deviceonlinelist, bond, deviceupdate) and for devices joining it after set-up.
package com.privaria.stand.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Devices online but bound to no one have the owner "" (CloudServer.addDevice("", info)); a device
 * set up with a user id is bound to that user's account and the user is told with a bond push.
 */
public class DeviceRequests {
    /** The app sends the user id less this (the id of its login answer minus 1000000000). */
    public static final int USER_ID_BASE = 1000000000;

    public static void register(CloudServer server) {
        server.addHandler("deviceonlinelist", (client, body) -> deviceonlinelist(server, client));
        // other bond requests (removal) go on to the handler registered before
        CloudServer.Handler otherBond = server.handler("bond");
        server.addHandler("bond", (client, body) -> {
            if (body.optInt("bondtype") == 1 && body.has("sn")) {
                bond(server, client, body);
            } else if (otherBond != null) {
                otherBond.handle(client, body);
            } else {
                client.send(CloudServer.reply("bond", 4));
            }
        });
        server.addHandler("deviceupdate", (client, body) -> deviceupdate(server, client, body));
    }

    /**
     * A configured device reaching the cloud: bound to the account of uuid (the user id as the
     * set-up sent it) and pushed to that user, or online unbound when no account has that id.
     */
    public static void join(CloudServer server, Integer uuid, JSONObject info) throws JSONException {
        synchronized (server) {
            info.put("status", 1).put("time", System.currentTimeMillis() / 1000);
            CloudServer.Account account = uuid == null ? null : server.account(uuid + USER_ID_BASE);
            if (account == null) {
                server.addDevice("", info);
                return;
            }
            bind(server, account, info);
            if (account.client != null) {
                account.client.send(bondReply(info));
                server.sendBondList(account);
            }
        }
    }

    private static void deviceonlinelist(CloudServer server, CloudServer.Client client) throws JSONException {
        JSONArray list = new JSONArray();
        for (CloudServer.Device device : server.devicesOf("")) {
            list.put(device.info);
        }
        client.send(CloudServer.reply("deviceonlinelist", 0).put("list", list));
    }

    /** Binds an online unbound device (bondtype 1 with its sn and deviceid) to the logged-in user. */
    private static void bond(CloudServer server, CloudServer.Client client, JSONObject body) throws JSONException {
        if (client.account == null) {
            client.send(CloudServer.reply("bond", 507));
            return;
        }
        String deviceid = body.optString("deviceid");
        for (CloudServer.Device device : server.devicesOf("")) {
            if (device.info.optString("deviceid").equals(deviceid) && device.info.optString("sn").equals(body.optString("sn"))) {
                bind(server, client.account, device.info);
                client.send(bondReply(device.info));
                server.sendBondList(client.account);
                return;
            }
        }
        client.send(CloudServer.reply("bond", 505));
    }

    private static void deviceupdate(CloudServer server, CloudServer.Client client, JSONObject body) throws JSONException {
        String deviceid = body.optString("deviceid");
        if (client.account != null) {
            for (CloudServer.Device device : server.devicesOf(client.account)) {
                if (device.info.optString("deviceid").equals(deviceid)) {
                    device.info.put("dname", body.optString("nick"));
                    client.send(CloudServer.reply("deviceupdate", 0).put("deviceid", deviceid)
                            .put("nick", device.info.optString("dname")));
                    return;
                }
            }
        }
        client.send(CloudServer.reply("deviceupdate", 505).put("err", "no such device").put("deviceid", deviceid));
    }

    static void bind(CloudServer server, CloudServer.Account account, JSONObject info) throws JSONException {
        info.put("usertype", 1).put("updatetime", System.currentTimeMillis() / 1000);
        server.addDevice(account.uuid, info);
    }

    private static JSONObject bondReply(JSONObject info) throws JSONException {
        return CloudServer.reply("bond", 0).put("bondtype", 1).put("bondstatus", 0)
                .put("deviceid", info.optString("deviceid"));
    }
}
