/*
 * Keeps one STCP client connection to the cloud or local AP server and turns its callbacks into
 * app-wide EventBus CloudEvents. init creates the client and registers server addresses: the AP
 * server at once, and the cloud host once a background thread has resolved it. When the link
 * opens, the code logs in with stored credentials. Each incoming JSON message is routed by its "f"
 * field, which may store tokens, ids and counters in SharedPreferences and posts a typed
 * CloudEvent. The static context and login flag are shared by every instance, so init must run
 * before any method that reads preferences.
 */
package com.privaria.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelvevan.veyes.R;
import com.privaria.VEyesApplication;
import com.privaria.utils.ChannelConfig;
import com.privaria.utils.Base64Codec;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class STCPServerConn implements STCPClient.Listener {

    /**
     * NAT type codes as reported by STCPClient.getP2PNatType and by the peer's "nattype" field;
     * P2PInfo.getNatTypeString maps them to log labels.
     */
    public static final int NATError = 0;
    public static final int NATUnknown = 1;
    public static final int NATNone = 2;
    public static final int NATBlocked = 3;
    public static final int NATFull = 4;
    public static final int NATSymmetric = 5;
    public static final int NATRestricted = 6;
    public static final int NATPortRestricted = 7;
    public static final int NATSymmetricUDPFirewall = 8;
    public static final int NATGood = 9;

    /**
     * User id from the last successful login made in AP mode; it stays -1 until such a login.
     * Cloud-mode logins store their id in preferences instead.
     */
    public static int mAPUserid = -1;
    /**
     * Application context set by init and read by the resolver thread, parseMessage, userLogin and
     * the static getAPName, so none of these may run before init.
     */
    public static Context mContext;
    private static final String TAG = "VEyes_STCPServerConn";
    private static final String SP_NatType = "nattype";
    private static final String SP_Addr = "addrb64";
    private static final String SP_Stat = "stat";

    private STCPClient mConn = null;
    /**
     * Filled only by a "p2pstat" reply with stat 0, and replaced on each such reply; it is null
     * until then.
     */
    private P2PInfo mPeerInfo;

    /**
     * Connection address and NAT type for one side of a peer-to-peer link, either read from the
     * local client or decoded from a "p2pstat" message.
     */
    static public class P2PInfo {
        public String addr;
        public int nattype;

        /**
         * NATError and NATUnknown share one label. NATNone has no case, so it falls to default and
         * is shown as its number, "2"; any value outside 0..9 is shown the same way.
         */
        public static String getNatTypeString(int nat) {
            switch (nat) {
                case NATError:
                case NATUnknown:
                    return "NatUnkown";
                case NATBlocked:
                    return "NatBlocked";
                case NATFull:
                    return "FullCone";
                case NATSymmetric:
                    return "Symmetric";
                case NATRestricted:
                    return "IPRestricted";
                case NATPortRestricted:
                    return "PortRestricted";
                case NATSymmetricUDPFirewall:
                    return "SymmetricUDPFirewall";
                case NATGood:
                    return "NatGood";
                default:
                    return Integer.toString(nat);
            }
        }
    }

    /**
     * Builds a new snapshot on each call. When the connection has been destroyed, addr stays null
     * and nattype stays 0, which is NATError.
     */
    P2PInfo getLocalInfo() {
        P2PInfo info = new P2PInfo();
        if (mConn != null) {
            info.addr = mConn.getP2PPublicAddr();
            info.nattype = mConn.getP2PNatType();
        }
        return info;
    }

    P2PInfo getPeerInfo() {
        return mPeerInfo;
    }

    /**
     * Does nothing while a client exists. After destroy sets mConn to null, a later init builds a
     * fresh client and registers the addresses again.
     */
    public void init(Context context) {
        if (mConn != null) {
            return;
        }
        mContext = context.getApplicationContext();
        mConn = new STCPClient(this);
        addServerAddress();
    }

    /**
     * Resolves a cloud host name on its own thread, because getHostIP may block and is retried,
     * and then hands the IP to the client.
     */
    class getHostRunnable implements Runnable {
        String mHost;
        int mPort;

        getHostRunnable(String host, int port) {
            mHost = host;
            mPort = port;
        }

        @Override
        public void run() {
            try {

                // Keeps trying until the host resolves or the connection is destroyed, then
                // returns. In AP mode it gives up at once, since the cloud host is not needed there.
                while (mConn != null) {
                    if (mConn != null) {
                        // A null result means the name did not resolve. The loop then sleeps 3
                        // seconds and tries again until the name resolves or destroy clears mConn.
                        String ip = mConn.getHostIP(mHost);
                        if (ip != null) {
                            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                            // The resolved IP is cached under one of two keys, chosen by whether
                            // this host is the configured cloud server or a custom host taken from
                            // "stcp_url".
                            if (mHost.equals(CloudConfig.inst().getCloudServerAddr())) {
                                e.putString("iot_home_ipaddr", ip);
                            } else {
                                e.putString("iot_home_ipaddr2", ip);
                            }
                            e.commit();

                            mConn.addServerAddress(ip, mPort);
                            return;
                        } else {
                            if (mConn.isApMode()) {
                                return;
                            }
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } // run
    }

    /**
     * Reads "stcp_url" as "host:port", which defaults to the cloud address with port 8080. For
     * example, "myhost:9999" splits into host "myhost" and port 9999. With no colon, the cloud
     * address and 8080 are kept. A port that is not a number is logged and the port stays 8080.
     */
    public void addServerAddress() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String host;
        int port = 8080;
        String customAddress = sharedPreferences.getString("stcp_url",
                CloudConfig.inst().getCloudServerAddr() + ":8080");
        String[] tmpArr = customAddress.split(":");
        host = CloudConfig.inst().getCloudServerAddr();

        if (tmpArr.length >= 2) {
            host = tmpArr[0];
            try {
                port = Integer.parseInt(tmpArr[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // connect
        if (mConn != null) {
            // The AP server address comes from system properties, with fixed defaults. It is
            // registered at once, because it needs no lookup, while the cloud host is added later
            // by the resolver thread.
            mConn.addServerAddress(System.getProperty("veyes.apserver", "192.168.35.1"), Integer.getInteger("veyes.apserver.port", 8000));
            new Thread(new getHostRunnable(host, port)).start();
        }
    }

    /**
     * Locks on mConn, so it must only be called between init and destroy; on a null mConn the
     * synchronized block throws NullPointerException.
     */
    public boolean isConnected() {
        synchronized (mConn) {
            return mConn.isConnected();
        }
    }

    public boolean isDestroy() {
        return mConn == null;
    }

    public boolean isApMode() {
        if (mConn == null) {
            return false;
        }
        return mConn.isApMode();
    }

    /**
     * Clearing mConn makes isDestroy return true, stops the resolver loop at its next check, and
     * turns start, stop and clearServerAddress into no-ops. It also resets the static login flag,
     * so the next login reuses the stored token.
     */
    public synchronized void destroy() {
        Log.d(TAG, "destroy");
        if (mConn != null) {
            mConn.destroy();
        }
        mConn = null;
        isUserLoginStatus = false;
    }

    public void start() {
        if (mConn != null) {
            mConn.start();
        }

    }

    public void stop() {
        if (mConn != null) {
            mConn.stop();
        }
    }

    public void clearServerAddress() {
        if (mConn != null) {
            mConn.clearServerAddress();
        }
    }

    /**
     * Maps STCPClient event codes to CloudEvent types. A close and a network error both post type
     * 5; setResult tells them apart with 0 for a close and 5 for a network error.
     */
    @Override
    public void onConnEvent(int event, int error) {
        switch (event) {
            case 1: // connecting
                EventBus.getDefault().post(new CloudEvent(16));
                Log.d(TAG, "onConnEvent: connecting");
                break;
            case 2: // connection opened
                EventBus.getDefault().post(new CloudEvent(2));
                Log.d(TAG, "onConnEvent: Conn opened" + " isApMode:" + isApMode()
                        + " EventBus:" + EventBus.getDefault().hashCode());
                // Logs in as soon as the link opens, passing the client's current key and no
                // notify flag.
                userLogin(mConn.getKey(), false);
                break;
            case 0: // connection closed
                // Error -1001 marks a close that the client started itself. It posts type 31
                // instead of type 5, so listeners waiting for a real disconnect are not triggered.
                if (error == -1001) {
                    // closed by the client itself
                    EventBus.getDefault().post(new CloudEvent(31));
                    break;
                }
                CloudEvent ce = new CloudEvent(5);
                ce.setResult(0);
                EventBus.getDefault().post(ce);
                break;
            case 5: // network error
                Log.d(TAG, "onConnEvent: STCP_NETWORK_ERR");
                CloudEvent ce2 = new CloudEvent(5);
                ce2.setResult(5);
                EventBus.getDefault().post(ce2);
                break;
            case 6: // keep-alive request
                CloudUtil.getInstance().clientKeepAlive();
                break;
            default:
                break;
        }
    }

    /**
     * Any exception from parsing, such as text that is not JSON or a required "list" array that is
     * missing, is printed and dropped here. It does not reach STCPClient.
     */
    @Override
    public void onMessage(String message) {
        if (ChannelConfig.debugOn) {
            Log.w(TAG, "<<<======   onMessage: " + message);
        }
        try {
            parseMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same precondition as isConnected: mConn must be non-null. Returns whatever STCPClient.send
     * reports.
     */
    public int send(String str) {
        synchronized (mConn) {
            return mConn.send(str);
        }
    }

    public int send(byte[] bytes) {
        synchronized (mConn) {
            return mConn.sendBytes(bytes);
        }
    }

    /**
     * Dispatches on the "f" field. At most one branch matches, since "f" holds a single value.
     * Parts of the code are chained with else-if and parts are separate ifs, so the order of
     * branches does not matter. A missing "ret" reads as -1.
     */
    @SuppressWarnings("deprecation")
    private void parseMessage(String message) throws Exception {
        JSONObject jso;
        jso = new JSONObject(message);
        String f = jso.optString("f", null);
        int ret = jso.optInt("ret", -1);
        if (f == null) {
            Log.w(TAG, "received unknown message: " + message);
        } else {
            if (f.equals("k")) {
                CloudEvent event = new CloudEvent(32);
                event.setJso(jso);
                EventBus.getDefault().post(event);
            }
            if (f.equals("login")) {
                // Login codes 512, 517, 518, 523 and 524 are handled on their own. Code 517 logs
                // in again with a null key and the notify flag set. Every other code, including -1
                // and 0, falls to the else branch and stores the reply's fields.
                if (ret == 512) {
                    CloudEvent event = new CloudEvent(11);
                    EventBus.getDefault().post(event);
                } else if (ret == 517) {
                    userLogin(null, true);
                } else if (ret == 518) {
                    VEyesApplication.showToast(R.string.login_unmatch_protocal);
                } else if (ret == 524) {
                    CloudEvent event = new CloudEvent(30);
                    event.setJso(jso);
                    EventBus.getDefault().post(event);
                } else if (ret == 523) {
                    CloudEvent event = new CloudEvent(29);
                    event.setJso(jso);
                    EventBus.getDefault().post(event);
                } else {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    String token = jso.optString("token");
                    if (!TextUtils.isEmpty(token)) {
                        editor.putString("token", token);
                    }
                    // optInt gives 0 when "id" is absent, so a zero id never overwrites the stored
                    // cloud user id. In AP mode the id goes only to mAPUserid.
                    int userid = jso.optInt("id");
                    if (!isApMode()) {
                        if (userid != 0) {
                            editor.putString("userid", String.valueOf(userid));
                            CloudConfig.curUser().userid = String.valueOf(userid);
                        }
                    } else {
                        mAPUserid = userid;
                    }
                    int debugFlags = jso.optInt("flags");
                    editor.putInt("debug_flag", debugFlags);
                    editor.commit();
                    int flags = debugFlags;
                    String customAddress = sharedPreferences.getString("stcp_url",
                            CloudConfig.inst().getCloudServerAddr() + ":8080");
                    // A custom address on port 9999 forces bit 0 of the switches on top of the
                    // server flags. For example, flags 4 become 5.
                    if (customAddress.contains(":9999")) {
                        // debug
                        flags |= 0x01;
                    }
                    ChannelConfig.setSwitches(flags);
                }
                // Only ret 0 posts the login-success event, after the credentials have been
                // stored.
                if (ret == 0) {
                    CloudEvent event = new CloudEvent(1);
                    event.setJso(jso);
                    EventBus.getDefault().post(event);
                }
            } else if (f.equals("bondlist")) {
                ArrayList<CloudDeviceInfo> list = new ArrayList<CloudDeviceInfo>();
                JSONArray jsonArr = jso.getJSONArray("list");
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                // The server's "but" timestamp is saved here and sent back by userLogin on the
                // next login.
                editor.putLong("bondupdatetime", jso.optLong("but", 0));
                editor.commit();
                for (int i = 0; i < jsonArr.length(); i++) {
                    list.add(CloudDeviceInfo.fromJson(jsonArr.getJSONObject(i)));
                }
                editor.putString("exit_type", "homelike");
                editor.commit();
                CloudEvent event = new CloudEvent(3);
                // The AP flag is taken from the message, where "AP":1 marks a list served in AP
                // mode; a missing flag counts as cloud mode.
                event.apmode = jso.optInt("AP", 0) == 1;
                event.setDeviceList(list);
                EventBus.getDefault().post(event);
            }

            else if (f.equals("devicestatus")) {
                ArrayList<CloudDeviceInfo> list = new ArrayList<CloudDeviceInfo>();
                // optJSONArray lets a status message without "list" still post type 20, with an
                // empty device list.
                JSONArray jsonArr = jso.optJSONArray("list");
                if (jsonArr != null) {
                    for (int i = 0; i < jsonArr.length(); i++) {
                        list.add(CloudDeviceInfo.fromJsonStatus(jsonArr.getJSONObject(i)));
                    }
                }
                CloudEvent event = new CloudEvent(20);
                event.setDeviceList(list);
                EventBus.getDefault().post(event);
            }

            if (f.equals("livestart")) {
                // Code 520 shows its hint text from CloudUtil.mRetHintInfo and posts no live-start
                // event.
                if (ret == 520) {
                    VEyesApplication.toastHelper.showToast(CloudUtil.mRetHintInfo.get(ret));
                    return;
                }
                CloudEvent event = new CloudEvent(4);
                event.setJso(jso);
                EventBus.getDefault().post(event);
            }

            if (f.equals("livestop")) {
                CloudEvent event = new CloudEvent(24);
                event.setJso(jso);
                EventBus.getDefault().post(event);
            }

            if (f.equals("bond")) {
                // Any nonzero code shows its hint text and suppresses the type 14 event.
                if (ret != 0) {
                    VEyesApplication.toastHelper.showToast(CloudUtil.mRetHintInfo.get(ret));
                    return;
                }
                CloudEvent event = new CloudEvent(14);
                event.setJso(jso);
                EventBus.getDefault().post(event);
            }

            if (f.equals("deviceonlinelist")) {
                ArrayList<CloudDeviceInfo> list = new ArrayList<CloudDeviceInfo>();
                JSONArray jsonArr = jso.getJSONArray("list");
                for (int i = 0; i < jsonArr.length(); i++) {
                    list.add(CloudDeviceInfo.fromJson(jsonArr.getJSONObject(i)));
                }
                CloudEvent event = new CloudEvent(8);
                event.setDeviceList(list);
                EventBus.getDefault().post(event);
            }

            if (f.equals("relay")) {
                CloudEvent event = new CloudEvent(6);
                event.setJso(jso);
                EventBus.getDefault().post(event);
            }

            if (f.equals("deviceshare")) {
                CloudEvent event = new CloudEvent(9);
                String url;
                // Code 521 posts a fixed marker in place of a share URL, and listeners check for
                // that marker.
                if (ret == 521) {
                    url = "LIVECOUNT_LIMIT";
                } else {
                    String t = jso.optString("t");
                    String shareToken = jso.optString("dstoken");
                    String baseUrl = "https://share.example/sharedevice/";
                    url = baseUrl + "?t=" + t + "?deviceid=" + "NANANANANANANANA" + "?time=" + "0000000000";
                    if (shareToken.length() > 0) {
                        url += "?dstoken=" + shareToken;
                    }
                }
                event.setUrl(url);
                EventBus.getDefault().post(event);
            }

            if (f.equals("msglist")) {
                ArrayList<CloudMsgInfo.MsgContent> list = new ArrayList<CloudMsgInfo.MsgContent>();
                long MaxMsg = jso.optLong("maxmsg");
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                // "maxmsg" only ever rises: a reply with a lower value leaves the stored value as
                // it is. userLogin sends this stored value back.
                if (MaxMsg > sharedPreferences.getLong("maxmsg", 0)) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong("maxmsg", MaxMsg);
                    editor.commit();
                }
                Log.d(TAG, "Utils.SP_MaxMsg:" + MaxMsg);

                JSONArray jsonArr = jso.optJSONArray("list");
                if (jsonArr != null) {
                    for (int i = 0; i < jsonArr.length(); i++) {
                        String msgtype = jsonArr.getJSONObject(i).optString("msgtype");
                        if (msgtype.equals("event")) {
                            CloudMsgInfo.MsgContent msgcontent = CloudMsgInfo.fromJson(jsonArr.getJSONObject(i));
                            if (msgcontent != null) {
                                list.add(msgcontent);
                            }
                        } else if (msgtype.equals("cmd")) {
                            String content = jsonArr.getJSONObject(i).optString("content");
                            JSONObject jso1 = new JSONObject(content);
                            jso1.put("msgidx", jsonArr.getJSONObject(i).optLong("msgidx"));
                            parseMessage(jso1.toString());
                        }
                    }
                }

                // Only "event" entries that parse to non-null content are collected, and type 10
                // is posted only if at least one was found.
                if (!list.isEmpty()) {
                    CloudEvent event = new CloudEvent(10);
                    event.setMsgList(list);
                    EventBus.getDefault().post(event);
                }
            }

            if (f.equals("friendlist")) {
                // For friend, upgrade and update replies, a nonzero code shows the server's "err"
                // text and posts nothing.
                if (ret != 0) {
                    String err = jso.optString("err");
                    VEyesApplication.toastHelper.showToast(err);
                    return;
                }
                ArrayList<CloudFriendInfo> list = new ArrayList<CloudFriendInfo>();
                JSONArray jsonArr = jso.getJSONArray("list");
                for (int i = 0; i < jsonArr.length(); i++) {
                    list.add(CloudFriendInfo.fromJson(jsonArr.getJSONObject(i)));
                }
                CloudEvent event = new CloudEvent(12);
                event.setFriendList(list);
                EventBus.getDefault().post(event);
            }

            if (f.equals("frienddelete")) {
                if (ret != 0) {
                    String err = jso.optString("err");
                    VEyesApplication.toastHelper.showToast(err);
                    return;
                }
                CloudEvent event = new CloudEvent(13);
                event.setJso(jso);
                EventBus.getDefault().post(event);
            }

            if (f.equals("deviceupgrade")) {
                if (ret != 0) {
                    String err = jso.optString("err");
                    VEyesApplication.toastHelper.showToast(err);
                    return;
                }
                CloudEvent event = new CloudEvent(15);
                event.setJso(jso);
                EventBus.getDefault().post(event);
            }

            if (f.equals("deviceupdate")) {
                if (ret != 0) {
                    String err = jso.optString("err");
                    VEyesApplication.toastHelper.showToast(err);
                    return;
                }
                CloudEvent event = new CloudEvent(18);
                event.setJso(jso);
                EventBus.getDefault().post(event);
            }

            if (f.equals("mpsubscribestatus")) {
                CloudEvent event = new CloudEvent(23);
                event.setJso(jso);
                EventBus.getDefault().post(event);
            }

            if (f.equals("p2pstat")) {
                long stat = jso.optLong(SP_Stat);
                // Peer info is replaced only when stat is 0. Any other stat keeps the previous
                // mPeerInfo and posts no event. The address arrives Base64-encoded and is decoded
                // to a string.
                if (stat == 0) {
                    mPeerInfo = new P2PInfo();
                    byte[] bytes = Base64Codec.decode(jso.optString(SP_Addr).getBytes());
                    mPeerInfo.addr = new String(bytes);
                    mPeerInfo.nattype = jso.optInt(SP_NatType);

                    CloudEvent event = new CloudEvent(28);
                    event.setJso(jso);
                    EventBus.getDefault().post(event);
                }
            }

            if (f.equals("p2pstart")) {
                CloudEvent event = new CloudEvent(27);
                event.setJso(jso);
                EventBus.getDefault().post(event);
            }

            if (f.equals("logout")) {
                // Code 522 and code 0 map to different events, and any other code is ignored.
                if (ret == 522) {
                    CloudEvent event = new CloudEvent(26);
                    event.setJso(jso);
                    EventBus.getDefault().post(event);
                } else if (ret == 0) {
                    CloudEvent event = new CloudEvent(7);
                    event.setJso(jso);
                    EventBus.getDefault().post(event);
                }
            }

            if (f.equals("userunreg")) {
                CloudEvent event = new CloudEvent(38);
                event.setJso(jso);
                EventBus.getDefault().post(event);
            }
        }
    }

    /**
     * Static flag set through setUserLoginStatus and shared by every instance. It is used once by
     * the next userLogin and then reset.
     */
    private static boolean isUserLoginStatus = false;

    public static void setUserLoginStatus(boolean status) {
        isUserLoginStatus = status;
    }

    private CloudConfig.LoginUser mCurUser;

    /**
     * Skips the login when there is no current user or the user has an empty unionid. When the
     * flag is set, the login sends empty token and push token and a maxMsg of 0, and clears the
     * flag. Otherwise it sends the stored values. The stored bond update time is sent in both
     * cases.
     */
    private void userLogin(String mKey, boolean isNotify) {

        mCurUser = CloudConfig.curUser();
        if (mCurUser == null) {
            return;
        }

        if (TextUtils.isEmpty(mCurUser.unionid)) {
            return;
        }
        String token = "";
        String pushToken = "";

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        long bondUpdateTime = sharedPreferences.getLong("bondupdatetime", 0);
        long maxMsg = 0;
        if (isUserLoginStatus) {
            isUserLoginStatus = false;
        } else {
            token = sharedPreferences.getString("token", "");
            pushToken = sharedPreferences.getString("pushtoken", "");
            maxMsg = sharedPreferences.getLong("maxmsg", 0);
        }
        Log.i(TAG, "start userLogin:" + isUserLoginStatus + ", but:" + bondUpdateTime);

        CloudUtil.getInstance().userLogin(mCurUser, token, pushToken, 
                mKey, bondUpdateTime, maxMsg, isNotify);
    }

    /**
     * Requires init to have set mContext. It returns "" unless the supplicant state is COMPLETED.
     * Otherwise it drops the SSID's first and last characters, the quotes Android adds, so
     * "\"Home\"" becomes Home. SSIDs of two characters or fewer are returned as they are.
     */
    public static String getAPName() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        Log.d(TAG, "## getAPName, " + wifiInfo);
        if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            String ssid = wifiInfo.getSSID();
            if (ssid.length() > 2) {
                return ssid.substring(1, ssid.length() - 1);
            } else {
                return ssid;
            }
        } else {
            return "";
        }
    }

} // end class
