// Stands in for the cloud's device sharing: deviceshare, the share bond requests (guest bondtype 1 with a token, owner bondtype 3), friendlist and frienddelete.
package com.privaria.stand.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * deviceshare gives the owner a token pair (t, dstoken) for one device. A guest's bond with either
 * token is pushed to the owner as bond bondtype 3 and answered bondstatus 2 (waiting); the owner's
 * bond bondtype 3 with bondstatus 3 shares the device with the guest (usertype 0), 1 refuses, and
 * the guest is told with bond bondtype 1 and that bondstatus. Other bond requests go to the bond
 * handler registered before this one.
 */
public class ShareRequests {

    private static class Share {
        final long t;
        final String dstoken;
        final String deviceid;

        Share(long t, String dstoken, String deviceid) {
            this.t = t;
            this.dstoken = dstoken;
            this.deviceid = deviceid;
        }
    }

    private static class Request {
        final String deviceid;
        final String guest;
        final long msgidx;

        Request(String deviceid, String guest, long msgidx) {
            this.deviceid = deviceid;
            this.guest = guest;
            this.msgidx = msgidx;
        }
    }

    private static final SecureRandom random = new SecureRandom();

    private final CloudServer server;
    private final CloudServer.Handler otherBond;
    private final List<Share> shares = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();
    private long nextMsgidx = 1;

    private ShareRequests(CloudServer server) {
        this.server = server;
        this.otherBond = server.handler("bond");
    }

    public static void register(CloudServer server) {
        ShareRequests share = new ShareRequests(server);
        server.addHandler("deviceshare", share::deviceshare);
        server.addHandler("bond", share::bond);
        server.addHandler("friendlist", share::friendlist);
        server.addHandler("frienddelete", share::frienddelete);
    }

    private void deviceshare(CloudServer.Client client, JSONObject body) throws JSONException {
        String deviceid = body.optString("deviceid");
        int ret = ownerCheck(client, deviceid);
        if (ret != 0) {
            client.send(CloudServer.reply("deviceshare", ret));
            return;
        }
        Share share = new Share(random.nextLong() & Long.MAX_VALUE, Long.toHexString(random.nextLong()), deviceid);
        shares.add(share);
        client.send(CloudServer.reply("deviceshare", 0).put("deviceid", deviceid).put("t", share.t)
                .put("dstoken", share.dstoken));
    }

    private void bond(CloudServer.Client client, JSONObject body) throws JSONException {
        int bondtype = body.optInt("bondtype");
        if (bondtype == 1 && (body.has("t") || body.has("dstoken"))) {
            guestRequest(client, body);
        } else if (bondtype == 3) {
            ownerDecision(client, body);
        } else if (otherBond != null) {
            otherBond.handle(client, body);
        }
    }

    /** 507 not logged in, 511 unknown token, 505 device gone, 506 already bound. */
    private void guestRequest(CloudServer.Client client, JSONObject body) throws JSONException {
        CloudServer.Account guest = client.account;
        if (guest == null) {
            client.send(CloudServer.reply("bond", 507));
            return;
        }
        Share share = share(body);
        if (share == null) {
            client.send(CloudServer.reply("bond", 511));
            return;
        }
        CloudServer.Device device = server.device(share.deviceid);
        if (device == null) {
            client.send(CloudServer.reply("bond", 505));
            return;
        }
        if (device.owner.equals(guest.uuid) || device.guests.contains(guest.uuid)) {
            client.send(CloudServer.reply("bond", 506));
            return;
        }
        requests.removeIf(request -> request.deviceid.equals(share.deviceid) && request.guest.equals(guest.uuid));
        Request request = new Request(share.deviceid, guest.uuid, nextMsgidx++);
        requests.add(request);
        CloudServer.Account owner = server.getAccount(device.owner);
        if (owner != null && owner.client != null) {
            owner.client.send(CloudServer.reply("bond", 0).put("bondtype", 3).put("friendname", name(guest.uuid))
                    .put("frienduuid", guest.uuid).put("friendimg", "").put("devicesn", device.info.optString("sn"))
                    .put("deviceid", share.deviceid).put("time", System.currentTimeMillis() / 1000)
                    .put("msgidx", request.msgidx));
        }
        client.send(CloudServer.reply("bond", 0).put("bondtype", 1).put("bondstatus", 2).put("deviceid", share.deviceid));
    }

    /** The owner's bondstatus 3 (accept) or 1 (refuse); the answer goes to the guest only. */
    private void ownerDecision(CloudServer.Client client, JSONObject body) throws JSONException {
        String deviceid = body.optString("deviceid");
        int ret = ownerCheck(client, deviceid);
        int bondstatus = body.optInt("bondstatus");
        Request request = null;
        for (Request each : requests) {
            if (each.deviceid.equals(deviceid) && each.guest.equals(body.optString("frienduuid"))) {
                request = each;
            }
        }
        if (ret == 0 && request == null) {
            ret = 504;
        } else if (ret == 0 && bondstatus != 3 && bondstatus != 1) {
            ret = 4;
        }
        if (ret != 0) {
            client.send(CloudServer.reply("bond", ret));
            return;
        }
        requests.remove(request);
        if (bondstatus == 3) {
            server.device(deviceid).guests.add(request.guest);
        }
        CloudServer.Account guest = server.getAccount(request.guest);
        if (guest != null && guest.client != null) {
            guest.client.send(CloudServer.reply("bond", 0).put("bondtype", 1).put("bondstatus", bondstatus)
                    .put("deviceid", deviceid));
            if (bondstatus == 3) {
                server.sendBondList(guest);
            }
        }
    }

    private void friendlist(CloudServer.Client client, JSONObject body) throws JSONException {
        String deviceid = body.optString("deviceid");
        int ret = ownerCheck(client, deviceid);
        if (ret != 0) {
            client.send(CloudServer.reply("friendlist", ret).put("err", error(ret)));
            return;
        }
        JSONArray list = new JSONArray();
        for (String uuid : server.device(deviceid).guests) {
            list.put(new JSONObject().put("uuid", uuid).put("nickname", name(uuid)).put("img", ""));
        }
        client.send(CloudServer.reply("friendlist", 0).put("deviceid", deviceid).put("list", list));
    }

    /** The removed guest is pushed bond bondtype -1 and its new bondlist. */
    private void frienddelete(CloudServer.Client client, JSONObject body) throws JSONException {
        String deviceid = body.optString("deviceid");
        String frienduuid = body.optString("frienduuid");
        int ret = ownerCheck(client, deviceid);
        if (ret == 0 && !server.device(deviceid).guests.remove(frienduuid)) {
            ret = 504;
        }
        if (ret != 0) {
            client.send(CloudServer.reply("frienddelete", ret).put("err", error(ret)));
            return;
        }
        client.send(CloudServer.reply("frienddelete", 0).put("deviceid", deviceid).put("frienduuid", frienduuid));
        CloudServer.Account guest = server.getAccount(frienduuid);
        if (guest != null && guest.client != null) {
            guest.client.send(CloudServer.reply("bond", 0).put("bondtype", -1).put("deviceid", deviceid));
            server.sendBondList(guest);
        }
    }

    /** The share whose tokens the request names (t, dstoken or both), or null. */
    private Share share(JSONObject body) {
        for (Share share : shares) {
            if ((!body.has("t") || share.t == body.optLong("t"))
                    && (!body.has("dstoken") || share.dstoken.equals(body.optString("dstoken")))) {
                return share;
            }
        }
        return null;
    }

    /** 0 when the connection's account owns the device; else 507, 505 or 514. */
    private int ownerCheck(CloudServer.Client client, String deviceid) {
        if (client.account == null) {
            return 507;
        }
        CloudServer.Device device = server.device(deviceid);
        if (device == null) {
            return 505;
        }
        return device.owner.equals(client.account.uuid) ? 0 : 514;
    }

    /** The account's name without its "EM:"-style prefix. */
    private static String name(String uuid) {
        return uuid.substring(uuid.indexOf(':') + 1);
    }

    private static String error(int ret) {
        return ret == 507 ? "not logged in" : ret == 505 ? "no such device" : ret == 514 ? "not the device's owner"
                : "no such user";
    }
}
