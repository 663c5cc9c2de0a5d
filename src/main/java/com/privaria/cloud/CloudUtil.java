/*
 * Builds the app's text commands, sends them to the server over one shared connection, and maps
 * server result codes and device power-on codes to readable strings. create(Context) makes the
 * single instance. That call initialises the static STCPServerConn and fills the hint and reason
 * tables; getInstance returns the instance afterwards. Each request method puts its fields into a
 * JSONObject and passes it to sendServerTextMsg. That method numbers the message with an
 * incrementing cookie and writes it only while the connection reports itself connected. Device
 * commands go under the relay key, with the target device in "peer" and the command name in "msg";
 * account and binding commands use their own keys. Most methods catch and log their own
 * exceptions, so a message that fails to build is simply not sent.
 */
package com.privaria.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.logger.json.JsonLog;
import com.pelvevan.veyes.R;
import com.privaria.VEyesApplication;
import com.privaria.utils.ChannelConfig;
import com.privaria.utils.EmailUtil;

import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudUtil {
    /**
     * KEY_* values are the command names that sendServerTextMsg writes before the colon and
     * cookie. The KEY_RELAY_* values are also the "msg" names inside relay payloads; some methods
     * below spell the same text as a literal instead of using the constant.
     */
    public final static String KEY_USERLOGIN = "login";
    public final static String KEY_USERLOGOUT = "logout";
    public final static String KEY_KEEPALIVE = "k";
    public final static String KEY_BONDREQ = "bond";
    public final static String KEY_FRIEND_LIST = "friendlist";
    public final static String KEY_FRIEND_DELETE = "frienddelete";
    public final static String KEY_DEVICEONLINELISTREQ = "deviceonlinelist";
    public final static String KEY_DEVICEBONDLIST = "bondlist";
    public final static String KEY_PREVIEWURL = "livestart";
    public final static String KEY_PREVIEWSTOP = "livestop";
    public final static String KEY_DEVICESTATUS = "devicestatus";
    public final static String KEY_DEVICE_UPGRADE = "deviceupgrade";
    /**
     * Every method that addresses a single device sends under this key. The device id goes in
     * "peer" and the device-level command in "msg", so one key covers many different commands.
     */
    public final static String KEY_RELAY = "relay";
    public final static String KEY_MSGLIST = "msglist";
    public final static String KEY_MSGDELETE = "msgdelete";
    public final static String KEY_DEVICESHARE = "deviceshare";
    public final static String KEY_PUSHTOKEN_UPDATE = "userupdate";
    public final static String KEY_DEVICE_UPDATE = "deviceupdate";
    public final static String KEY_RELAY_HISTORYLIST = "historylist";
    public final static String KEY_RELAY_SETDEBUG = "setdebugflags";
    public final static String KEY_RELAY_SETSTATIONINFO = "setstationinfo";
    public final static String KEY_RELAY_SETAUDIO = "setaudio";
    public final static String KEY_RELAY_SETALARM = "setalarm";
    public final static String KEY_RELAY_SETZONE = "setzone";
    public final static String KEY_RELAY_SETLOCAL_RECD = "setlocalrecd";
    public final static String KEY_RELAY_SETTAMPER = "settamper";

    public final static String KEY_RELAY_SETLED = "setled";
    public final static String KEY_RELAY_FORMATSD = "formatsd";
    public final static String KEY_RELAY_UMOUNTSD = "unmountsd";
    public final static String KEY_RELAY_FACTORYRESET = "factoryreset";
    public final static String KEY_RELAY_SETAPINFO = "setapinfo";
    public final static String KEY_RELAY_SETWIFI = "setwifi";
    public final static String KEY_RELAY_GETDEVINFO = "getdevinfo";
    public final static String KEY_RELAY_GETBATTERY = "getbattery";
    public final static String KEY_RELAY_UPGRADESTATUS = "deviceupgradestatus";
    public final static String KEY_ANSWER = "answer";
    public final static String KEY_WAKEUP = "wakeup";
    public final static String KEY_ACCOUNT_CANCEL = "userunreg";

    public final static String KEY_RELAY_CANCELTAMPER = "canceltamper";
    public final static String KEY_RELAY_SETREGION = "setregion";
    public final static String KEY_RELAY_SWITCHRESO = "setres";
    public final static String KEY_RELAY_VOICESEND = "voicesend";

    public final static String KEY_RELAY_SETFACEADDR = "setfaceaddr";
    public final static String KEY_RELAY_GETFACEADDR = "getfaceaddr";
    public final static String KEY_RELAY_SETOSSLINE = "setnetline";
    public final static String KEY_RELAY_SETDINGDONGRING = "setdingdongring";
    public final static String KEY_RELAY_SETDINGDONGVOLUME = "setdingdongvolume";

    public final static String KEY_RELAY_SETLANGUAGE = "setlanguage";
    public final static String KEY_RELAY_SETIRTHRESHOLD = "setirthreshold";

    public final static String KEY_MPSUBSCRIBESTATUS = "mpsubscribestatus";

    /**
     * Names with the "su-" prefix are used as the "msg" of lock-related relay commands: door
     * locking, password changes, cards, fingerprints and opening.
     */
    public final static String KEY_RELAY_LOCK_DOOR = "su-lockdoor";
    public final static String KEY_RELAY_CHANGE_PWD = "su-lockpwd";
    public final static String KEY_RELAY_NORMALPWDS = "su-normalpwds";//设置门锁普通用户密码
    public final static String KEY_RELAY_ONESHOTPWD = "su-oneshotpwd";//设置门锁临时密码
    public final static String KEY_RELAY_OPEN_LOCK = "su-openlock";

    public final static String KEY_RELAY_CARD_LIST = "su-cardlist";
    public final static String KEY_RELAY_CARD_ADD = "su-cardadd";
    public final static String KEY_RELAY_CARD_DEL = "su-carddel";
    public final static String KEY_RELAY_CARD_RENAME = "su-cardrename";

    public final static String KEY_RELAY_FINGER_LIST = "su-fingerlist";
    public final static String KEY_RELAY_FINGER_ADD = "su-fingeradd";
    public final static String KEY_RELAY_FINGER_DEL = "su-fingerdel";

    public final static String KEY_RELAY_WORKMODE = "setworkmode";

    public final static String KEY_RELAY_OPEN_PUSH = "su-openpush";
    public final static String KEY_RELAY_OPEN_PUSH_SHOT = "su-openpushshot";

    public final static String KEY_RELAY_NON_SUSPEND = "setnonsuspend";//ap待机

    /**
     * Defined alongside the other command keys; no method in this class sends under these two.
     */
    public static final String KEY_P2PSTAT = "p2pstat";
    public static final String KEY_P2PSTART = "p2pstart";


    private final static String TAG = "VEyes_CloudUtil";

    /**
     * Assigned by the constructor and replaced by every create call. It stays null until create
     * has run at least once.
     */
    private static CloudUtil sInstance;

    private final static int MSG_SEND_TEXT_MSG = 1000;

    // error codes returned by server
    public static final int ERR_UNMATCH_PROTOCOL = 500;
    public static final int ERR_SERVER_ERROR = 501;
    public static final int ERR_UNKNOWN = 502;          // unknown error
    /**
     * Except for 0, 4 and 404, the codes here sit in the 500 range. Only some of them get text in
     * initResultStringMap, so looking up any other code in mRetHintInfo returns null.
     */
    public static final int ERR_BAD_REQUEST = 4;
    public static final int ERR_HTTP_404 = 404; // Page not found
    public static final int ERR_NOT_ONLINE = 503;       // device is not online
    public static final int ERR_NO_SUCH_USER = 504;     // no user in databases
    public static final int ERR_NO_SUCH_DEVICE = 505;   // no device in databases
    public static final int ERR_DUPLICATE_BOND = 506;   // device already in friend list
    public static final int ERR_NOT_LOGIN = 507;    // user not login
    public static final int ERR_PEER_OFFLINE = 508; // peer is offline
    public static final int ERR_NOT_BOND = 509;         // user is not in friend list
    public static final int ERR_USER_NOT_LIVE = 510;    // user is not in living
    public static final int ERR_TOKEN_ERROR = 511;          // token is wrong
    public static final int ERR_TOKEN_EXPIRED = 512;    // token is expired
    public static final int ERR_DEVICE_ALREADY_BOND = 513; // device has been bond with others
    public static final int ERR_ILLEGAL_OPERATION = 514;
    public static final int ERR_NOT_FOUND_DEVICE_ADMIN = 515;
    public static final int ERR_LIVECOUNT_LIMIT = 521;
    public static final int ERR_DUPLICATED_LOGIN = 522;
    public static final int ERR_LOGIN_HASH_ERR = 517;
    public static final int ERR_LOGIN_UNMATCH_PROTOCAL = 518;

    public static final int ERR_PLAYBACK_ALREADY = 520;

    public static final int ERR_LOGIN_EMAIL_NOT_EXIST = 523;
    public static final int ERR_LOGIN_PASSWORD_WRONG = 524;

    public static final int ERR_OK = 0;

    /**
     * A static table shared by all instances and filled by initResultStringMap from the
     * constructor. A later create call puts the same keys again, so entries are overwritten rather
     * than duplicated.
     */
    public static HashMap<Integer, String> mRetHintInfo = new HashMap<Integer, String>();

    /**
     * bondtype values. The request methods below write them as literals: 1 for attach in
     * bondDeviceReq and clientDeviceShareReq, -1 for detach in cancelBondDeviceReq, and 3 for the
     * share result in hostConfirmDeviceShareReq.
     */
    public static final int BOND_TYPE_ATTACH = 1;
    public static final int BOND_TYPE_DETACH = -1;
    public static final int BOND_TYPE_UPDATE = 2;
    public static final int BOND_TYPE_ACK = 3;//share ack
    public static final int BOND_TYPE_UNKNOWN = 0;//unknown

    public static final int BOND_ATTACH = 1;
    public static final int BOND_DETACH = -1;

    /**
     * Candidate values for the action argument of answer(); that method sends the number as given
     * without checking it.
     */
    public static final int BELL_ANSWER_REJECT = 0;
    public static final int BELL_ANSWER = 1;
    public static final int BELL_ANSWER_FINISH = 2;

    /**
     * Candidate values for the bondstatus argument of hostConfirmDeviceShareReq, which sends the
     * number unchanged.
     */
    public static final int BOND_STATUS_DEFAULT = 0;
    public static final int BOND_STATUS_REJECT = 1;
    public static final int BOND_STATUS_PENDING = 2;
    public static final int BOND_STATUS_INBOND = 3;
    public static final int BOND_STATUS_REJECT_FOREVER = -1;

    public static final int SERVER_CONNECTION_STATUS_OPEN = 0;
    public static final int SERVER_CONNECTION_STATUS_CLOSE = 1;
    public static final int SERVER_CONNECTION_STATUS_ERR = 2;

    /**
     * Bit flags that wakeup() ORs together: both set gives 1 | 2 = 3, and FEATURE_CACHE alone
     * gives 2.
     */
    public static final int FEATURE_WAKEUP = 1;
    public static final int FEATURE_CACHE = 2;

    /**
     * Width and height pairs for three preview sizes; callers can pass a pair to previewVideo or
     * switchReso.
     */
    public static final int PRV_HIGH_RESOLUTION_W = 1920;
    public static final int PRV_HIGH_RESOLUTION_H = 1080;
    public static final int PRV_MID_RESOLUTION_W = 1280;
    public static final int PRV_MID_RESOLUTION_H = 720;
    public static final int PRV_LOW_RESOLUTION_W = 640;
    public static final int PRV_LOW_RESOLUTION_H = 368;
    /**
     * Assigned once during class initialisation, so it is non-null in every method. Because it is
     * static, all CloudUtil instances share this one connection and its state.
     */
    private static final STCPServerConn mServerConn = new STCPServerConn();

    /**
     * Per-instance message counter. It starts at 0 and is pre-incremented, so the first message
     * gets cookie 1; an instance made by a later create call starts again at 1.
     */
    private long mCookie = 0;
    private Context mContext;

    /**
     * Set by the static block after all native libraries load.
     */
    public static boolean sIsLoaded = false;
    /**
     * Filled by initLoginReason and read only by getLoginReasonMsg.
     */
    private HashMap<Integer, String> mLoginReasons = new HashMap<Integer, String>();

    /**
     * These numbers match the keys added in initLoginReason. Codes 1 to 64 and 128 to 16384 are
     * powers of two, while 100 to 112 are a consecutive range.
     */
    private static final int LOGIN_REASON_CODE_KEY = 1;
    private static final int LOGIN_REASON_CODE_PIR = 2;
    private static final int LOGIN_REASON_CODE_WATCHDOG = 4;
    private static final int LOGIN_REASON_CODE_WIFI = 8;
    private static final int LOGIN_REASON_CODE_REBOOT = 16;
    private static final int LOGIN_REASON_CODE_TIMER = 32;
    private static final int LOGIN_REASON_CODE_LOWBATTERY = 64;
    private static final int LOGIN_REASON_CODE_WIFI_UNKNOWN = 100;
    private static final int LOGIN_REASON_CODE_WIFI_DATA = 101;
    private static final int LOGIN_REASON_CODE_WIFI_DISCONNECT = 102;
    private static final int LOGIN_REASON_CODE_WIFI_NOT_WAKEUP = 103;
    private static final int LOGIN_REASON_CODE_WIFI_AUTO_RECOVERY_SUCCESS = 104;
    private static final int LOGIN_REASON_CODE_WIFI_AUTO_RECOVERY_FAIL = 105;
    private static final int LOGIN_REASON_CODE_WIFI_DHCP_OK = 106;
    private static final int LOGIN_REASON_CODE_WIFI_DHCP_NAK = 107;
    private static final int LOGIN_REASON_CODE_WIFI_DHCP_NO_RESP = 108;
    private static final int LOGIN_REASON_CODE_WIFI_KEEP_ALIVE_NO_RESP = 109;
    private static final int LOGIN_REASON_CODE_WIFI_HOST_WAKEUP = 110;
    private static final int LOGIN_REASON_CODE_WIFI_MAGIC_PACKET = 111;
    private static final int LOGIN_REASON_CODE_WIFI_PTK_REKEY = 112;
    //0x80
    private static final int LOGIN_REASON_CODE_RING = 128;
    private static final int LOGIN_REASON_CODE_PWRUP = 256;
    //0x200
    private static final int LOGIN_REASON_CODE_CHG = 512;

    private static final int LOGIN_REASON_CODE_ALARM = 1024;
    private static final int LOGIN_REASON_CODE_FPI = 2048;
    private static final int LOGIN_REASON_CODE_KPAD = 4096;
    private static final int LOGIN_REASON_CODE_CARD = 8192;
    private static final int LOGIN_REASON_CODE_LOCK = 16384;

    // native media libraries, loaded once
    static {
        // Runs once when the class is first initialised, before any constructor. The libraries
        // load in the order listed. If one cannot be found, System.loadLibrary throws
        // UnsatisfiedLinkError, class initialisation fails and the class cannot be used.
        if (!sIsLoaded) {
            System.loadLibrary("ffmpeg");
            System.loadLibrary("wmtutil");
            System.loadLibrary("wmtmedia");
            System.loadLibrary("turbojpeg");
            System.loadLibrary("MediaToolJNI");
            sIsLoaded = true;
        }
    }


    /**
     * Reached only through create. sInstance is set first, then the shared connection gets the
     * context, then both lookup tables are filled, so they are ready once create returns.
     */
    private CloudUtil(Context ctx) {
        sInstance = this;
        mContext = ctx;
        mServerConn.init(mContext);
        initResultStringMap();
        initLoginReason();
    }

    /**
     * Returns null until create has been called; callers that may run first must check for that.
     */
    public static CloudUtil getInstance() {
        return sInstance;
    }

    /**
     * Each call builds a new instance and runs init again on the same static connection. Older
     * references keep working against that connection but keep their own cookie counter.
     */
    public static void create(Context ctx) {
        sInstance = new CloudUtil(ctx);
    }

    /**
     * Acts on the static connection, so it affects every instance, not only this one.
     */
    public void destroy() {
        mServerConn.destroy();
    }

    public void startConn() {
        mServerConn.start();
    }

    public void stopConn() {
        mServerConn.stop();
    }

    public void clearServerAddress() {
        mServerConn.clearServerAddress();
    }

    public void addServerAddress() {
        mServerConn.addServerAddress();
    }

    /**
     * Clears the shared connection's server addresses first, then adds them again, in that order.
     */
    public void resetServerAddress() {
        clearServerAddress();
        addServerAddress();
    }

    public boolean isApMode() {
        return mServerConn.isApMode();
    }

    public boolean isDestroy() {
        return mServerConn.isDestroy();
    }

    /**
     * When binMsg is given it is sent and jsonMsg is ignored. Returns true only when the
     * connection reports connected and send does not throw. A closed connection or any exception
     * returns false and nothing is sent.
     */
    private boolean doSendServerTextMsg(String jsonMsg, byte[] binMsg) {
        try {
            if (mServerConn != null && mServerConn.isConnected()) {
                if (binMsg != null)
                    mServerConn.send(binMsg);
                else
                    mServerConn.send(jsonMsg);
                return true;
            }
        } catch (Exception e) {
            // ignore
        }

        return false;
    }

    /**
     * Allocates the next cookie and sends the frame "key:cookie" followed directly by the JSON
     * text. For example, the third message with key "bond" and body {"bondtype":1} becomes
     * bond:3{"bondtype":1}. The cookie is returned whether or not the send succeeded.
     */
    private long sendServerTextMsg(String key, JSONObject jso) {
        long cookie = ++mCookie;

        // A null body leaves only the prefix, such as deviceonlinelist:4 with nothing after it.
        String jsonStr = jso != null ? jso.toString() : "";

        String str = key + ":" + cookie + jsonStr;

        // Logs the key, cookie and pretty-printed body only in debug channels or in AP mode, which
        // keeps payloads out of the normal log.
        if (ChannelConfig.debugOn || mServerConn.isApMode()) {
            Log.d(TAG, "======>>>" + key + ":" + cookie);
            JsonLog.print(jsonStr);
        }
        // The success flag from doSendServerTextMsg is dropped, so callers learn nothing about
        // delivery from this call.
        doSendServerTextMsg(str, null);
        return cookie;
    }

    /**
     * getLocalInfo and getPeerInfo pass straight through to the shared connection's P2P address
     * information.
     */
    public STCPServerConn.P2PInfo getLocalInfo() {
        if (mServerConn != null) return mServerConn.getLocalInfo();

        return null;
    }

    public STCPServerConn.P2PInfo getPeerInfo() {
        if (mServerConn != null) return mServerConn.getPeerInfo();

        return null;
    }

    public STCPServerConn getSTCPConn() {
        if (mServerConn != null) return mServerConn;

        return null;
    }

    /**
     * Sends the login request under KEY_USERLOGIN. user must be non-null with non-null unionid,
     * and devicePushToken must be non-null. Otherwise an exception is thrown inside the try,
     * logged, and no login is sent.
     */
    public void userLogin(CloudConfig.LoginUser user, String dstoken, String devicePushToken, String voipPushToken, long but, long lastMaxID, boolean withUserInfo) {
        try {
            JSONObject jso = new JSONObject();
            JSONObject user_jso = new JSONObject();
            String unionid = user.unionid;

            // Keeps a unionid that already has one of the four known prefixes and adds "WX:" to
            // any other. For example, "abc" is sent as "WX:abc" and "EM:a@b" is sent unchanged.
            if (unionid.startsWith("WX:") || unionid.startsWith("FB:") || unionid.startsWith("LI:") || unionid.startsWith("EM:")) {
                user_jso.put("uuid", user.unionid);
            } else {
                user_jso.put("uuid", "WX:" + user.unionid);
            }
            user_jso.put("but", but);

            // 获取appversion
            String appversion = "1.0d";
            // The version name comes from the package manager; if the package cannot be found, the
            // "1.0d" default stays.
            try {
                PackageManager packageManager = mContext.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        mContext.getPackageName(), 0);
                appversion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The client description has the form "<prefix> <versionName>,Android
            // <SDK_INT>,<Build.BRAND>". It is sent as ver and is part of the ut hash.
            String ver = "VEyes " + appversion + ",Android " + Build.VERSION.SDK_INT + "," + Build.BRAND;
            // pushtoken stays empty unless devicePushToken has text. It is included in the ut hash
            // even when withUserInfo is false and the pushtoken field itself is not sent.
            String pushtoken = "";
            if (devicePushToken.length() != 0) {
                pushtoken = devicePushToken;
            }
            // A password is added only for accounts whose unionid starts with "EM:"; other account
            // types log in without one.
            if (unionid.startsWith("EM:")) {
                user_jso.put("passwd", user.password);
            }
            // The token, profile fields, client description and push token are sent only when
            // withUserInfo is true.
            if (withUserInfo) {
                user_jso.put("token", dstoken);
                user_jso.put("phone", user.phone);
                user_jso.put("nickname", user.nickname);
                user_jso.put("img", user.imageurl);
                user_jso.put("ver", ver);
                if (devicePushToken.length() > 0) {
                    pushtoken = devicePushToken;
                }
                user_jso.put("pushtoken", pushtoken);
            }
            // maxmsg sits on the outer object, not inside "user", and passes lastMaxID through
            // unchanged.
            jso.put("maxmsg", lastMaxID);
            // ut is String.hashCode of the concatenated fields, using the unprefixed unionid. A
            // null field becomes the text "null". pushTokenUpdate uses the same formula, so equal
            // inputs give equal ut values in both requests.
            int i = (user.unionid + user.phone + user.nickname + user.imageurl + ver + pushtoken).hashCode();
            Log.d(TAG, "userLogin : hash : " + i);
            user_jso.put("ut", i);
            // The VoIP token is optional and has its own catch, so a failure here does not stop
            // the login from being sent.
            if (null != voipPushToken) {
                try {
                    jso.put("key", voipPushToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            jso.put("user", user_jso);
            jso.put("app", user.appname);
            // Only in AP mode is the phone's clock attached: seconds since the epoch and the zone
            // offset in minutes. For example, an offset of 28800000 ms gives 28800000 / 60000 =
            // 480.
            if (mServerConn.isApMode()) {
                long t = System.currentTimeMillis();
                TimeZone curZone = TimeZone.getDefault();
                int timeZone = curZone.getOffset(t) / 60000;
                jso.put("synctime", t / 1000);
                jso.put("synctimezone", timeZone);
            }
            sendServerTextMsg(KEY_USERLOGIN, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * The "liveflag" preference, default 0, decides the keepalive flags. A value of 1 marks live
     * relay, 2 marks recording relay, and any other value sends both flags as 0.
     */
    public void clientKeepAlive() {
        try {
            JSONObject keepAliveJso = new JSONObject();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            int mLiveFlag = pref.getInt("liveflag", 0);
            if (mLiveFlag == 1) {
                keepAliveJso.put("relaylive", 1);
                keepAliveJso.put("relayrecd", 0);
            } else if (mLiveFlag == 2) {
                keepAliveJso.put("relaylive", 0);
                keepAliveJso.put("relayrecd", 1);
            } else {
                keepAliveJso.put("relayLive", 0);
                keepAliveJso.put("relayRecd", 0);
            }
            sendServerTextMsg(KEY_KEEPALIVE, keepAliveJso);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Builds an attach request with bondtype 1 and a fixed dname. Unlike userLogin, "WX:" is
     * always added to unionid, so a value that already has a prefix gets a second one.
     */
    public void bondDeviceReq(String unionid, String username, String snstr, String deviceid) {
        try {
            JSONObject jso = new JSONObject();
            jso.put("uuid", "WX:" + unionid);
            jso.put("sn", snstr);
            jso.put("bondtype", 1);
            jso.put("dname", "vpaiveyes");
            jso.put("uname", username);
            jso.put("deviceid", deviceid);
            Log.d(TAG, "bondDeviceReq : jso : " + jso.toString());

            sendServerTextMsg(KEY_BONDREQ, jso);//APP-服务器 长链接 绑定
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    public void friendListReq(String deviceid) {
        try {
            JSONObject jso = new JSONObject();
            jso.put("deviceid", deviceid);
            Log.d(TAG, "friendListReq : jso : " + jso.toString());
            sendServerTextMsg(KEY_FRIEND_LIST, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    public void friendDeleteReq(String deviceid, String frienduuid) {
        try {
            JSONObject jso = new JSONObject();
            jso.put("deviceid", deviceid);
            jso.put("frienduuid", frienduuid);
            Log.d(TAG, "friendDeleteReq : jso : " + jso.toString());
            sendServerTextMsg(KEY_FRIEND_DELETE, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Uses the same fields and key as bondDeviceReq; only bondtype -1 marks this as a detach.
     */
    public void cancelBondDeviceReq(String unionid, String username, String snstr, String deviceid) {
        try {
            JSONObject jso = new JSONObject();
            jso.put("uuid", "WX:" + unionid);
            jso.put("sn", snstr);
            jso.put("bondtype", -1);
            jso.put("dname", "vpaiveyes");
            jso.put("uname", username);
            jso.put("deviceid", deviceid);

            Log.d(TAG, "cancelBondDeviceReq : jso : " + jso.toString());
            sendServerTextMsg(KEY_BONDREQ, jso);//APP-服务器 长链接 绑定

        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Has no body, so the frame is just the key and cookie.
     */
    public void getDeviceOnlineListReq() {
        try {
            sendServerTextMsg(KEY_DEVICEONLINELISTREQ, null);//APP-服务器 监测设备在线状态
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * updatetime is always the string "0", and uuid gets the "WX:" prefix without any check.
     */
    public void getDeviceBindingList(String uuid) {
        try {
            JSONObject userjso = new JSONObject();
            userjso.put("uuid", "WX:" + uuid);
            userjso.put("updatetime", "0");
            Log.d(TAG, "getDeviceBindingList : jso : " + userjso.toString());
            sendServerTextMsg(KEY_DEVICEBONDLIST, userjso);//APP-服务器 长链接 获取绑定列表
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Starts a live preview. The uuid argument goes in "time". A positive size is sent as w and h;
     * any zero or negative value sends feature 3 instead, with no size.
     */
    public void previewVideo(String deviceId, long uuid, int w, int h) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("deviceid", deviceId);
            jso.put("time", uuid);
            // For example, 1280 by 720 sends w and h; 0 by 0, as the two-argument overload passes,
            // sends feature 3.
            if (w > 0 && h > 0) {
                jso.put("w", w);
                jso.put("h", h);
            } else {
                jso.put("feature", 3);
            }

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);

            // In AP mode the phone's local address and the AP user id are added as well.
            if (mServerConn.isApMode()) {
                jso.put("addr", mServerConn.getLocalInfo().addr);
                jso.put("uid", STCPServerConn.mAPUserid);
            }
            // The "enable_encrypt" preference defaults to true. When it is set, a new 16-character
            // random string from EmailUtil is sent as aeskey with every request.
            if (pref.getBoolean("enable_encrypt", true)) {
                String strKey = EmailUtil.randomString(16);
                jso.put("aeskey", strKey);
            }

            sendServerTextMsg(KEY_PREVIEWURL, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Always takes the feature 3 path, because width and height are 0.
     */
    public void previewVideo(String deviceId, long uuid) {
        previewVideo(deviceId, uuid, 0, 0);
    }

    /**
     * Sends the device id and time value; the AP user id is added only in AP mode, as in
     * previewVideo.
     */
    public void previewStop(String deviceId, long uuid) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("deviceid", deviceId);
            jso.put("time", uuid);
            if (mServerConn.isApMode())
                jso.put("uid", STCPServerConn.mAPUserid);
            sendServerTextMsg(KEY_PREVIEWSTOP, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Asks the device for recordings between starttime and endtime, with feature fixed at 2. The
     * range is sent as given, with no ordering check.
     */
    public void historyReq(String peerid, long time, long currenttime) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "historylist");
            jso.put("feature", 2);
            jso.put("starttime", time);
            jso.put("endtime", currenttime);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Changes the stream resolution through the relay; w and h are sent unchecked, so a zero or
     * negative size reaches the device as is.
     */
    public void switchReso(String peerid, int w, int h) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setres");
            jso.put("w", w);
            jso.put("h", h);

            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Sends two download URLs, a version number and feature 3 under the upgrade key, not through
     * the relay.
     */
    public void deviceUpgrade(String deviceid, String url1, String url2, int ver) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("deviceid", deviceid);
            jso.put("url", url1);
            jso.put("url2", url2);
            jso.put("ver", ver);
            jso.put("feature", 3);
            sendServerTextMsg(KEY_DEVICE_UPGRADE, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Renames a device through KEY_DEVICE_UPDATE with deviceid and nick.
     */
    public void deviceNickSet(String deviceId, String nick) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("deviceid", deviceId);
            jso.put("nick", nick);
            sendServerTextMsg(KEY_DEVICE_UPDATE, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Sends only the device id under KEY_DEVICESHARE.
     */
    public void hostDeviceShareReq(String deviceId) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("deviceid", deviceId);
            sendServerTextMsg(KEY_DEVICESHARE, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Returns the message cookie on success, -1 when neither token has text (nothing is sent), or
     * -2 when building throws. For example, strToken "123" with an empty dstoken sends t = 123.
     */
    public long clientDeviceShareReq(String strToken, String dstoken, String deviceTime, String deviceId) {
        JSONObject jso = new JSONObject();
        long ret = -1;
        boolean hasValidToken = false;

        try {
            if (strToken != null && strToken.length() > 0) {
                // strToken must be numeric. A value like "12a" makes parseLong throw, the partly
                // built request is dropped, and the method returns -2.
                long t = Long.parseLong(strToken);
                jso.put("t", t);
                hasValidToken = true;
            }

            if (dstoken != null && dstoken.length() > 0) {
                jso.put("dstoken", dstoken);
                hasValidToken = true;
            }

            // At least one of t or dstoken must be present; bondtype 1 is attach.
            if (hasValidToken) {
                jso.put("bondtype", 1);//attach
                jso.put("time", deviceTime);
                jso.put("deviceid", deviceId);
                ret = sendServerTextMsg(KEY_BONDREQ, jso);
            } else {
                Log.e(TAG, "clientDeviceShareReq failed: have no valid share token, t " + strToken + ", dstoken " + dstoken);
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            ret = -2;
        }

        return ret;
    }

    /**
     * Unlike the String overload, this one sends without checking the token and does not return
     * the cookie.
     */
    public void clientDeviceShareReq(long uuid, long deviceTime, String deviceId) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("t", uuid);
            jso.put("bondtype", 1);//attach
            jso.put("time", deviceTime);
            jso.put("deviceid", deviceId);
            sendServerTextMsg(KEY_BONDREQ, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * This variant sends only the token, attach bondtype and app name, with no device id or time.
     */
    public void clientDeviceShareReq(long uuid, String appname) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("t", uuid);
            jso.put("bondtype", 1);//attach
            jso.put("appname", appname);
            sendServerTextMsg(KEY_BONDREQ, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * bondtype 3 reports the host's decision on a share. frienduuid names the requester, and
     * msgidx ties the decision to a specific message index.
     */
    public void hostConfirmDeviceShareReq(String deviceId, String frienduuid, int bondstatus, long msgIdx) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("deviceid", deviceId);
            jso.put("bondtype", 3);//bond result
            jso.put("frienduuid", frienduuid);
            jso.put("bondstatus", bondstatus);
            jso.put("msgidx", msgIdx);
            sendServerTextMsg(KEY_BONDREQ, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Sends the URL and aeskey of a voice clip through the relay with msg "voicesend".
     */
    public void sendVoice(String peerid, String url, String aeskey) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "voicesend");
            jso.put("url", url);
            jso.put("aeskey", aeskey);

            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * user must be non-null, or the exception is caught and nothing is sent. imageurl is part of
     * the ut hash but is not sent as a field.
     */
    public void pushTokenUpdate(CloudConfig.LoginUser user, String pushtoken) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("pushtoken", pushtoken);
            jso.put("phone", user.phone);
            jso.put("nickname", user.nickname);

            // 获取appversion
            String appversion = "1.0d";
            try {
                PackageManager packageManager = mContext.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        mContext.getPackageName(), 0);
                appversion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String ver = "VEyes " + appversion + ",Android " + Build.VERSION.SDK_INT + "," + Build.BRAND;
            jso.put("ver", ver);
            // Same formula as in userLogin, so with the same profile, client description and
            // token, both requests carry the same ut.
            int i = (user.unionid + user.phone + user.nickname + user.imageurl + ver + pushtoken).hashCode();
            jso.put("ut", i);
            sendServerTextMsg(KEY_PUSHTOKEN_UPDATE, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * offset is sent exactly as the caller gives it; no unit conversion happens here.
     */
    public void setTimeZone(String peerid, int zone) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("offset", zone);
            jso.put("msg", "setzone");

            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Sends the motion setting under "pir"; setAlarmPirBasedVerAbove162 sends the same value under
     * "newpir" instead.
     */
    public void setAlarmPir(String peerid, int pir) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setalarm");
            jso.put("pir", pir);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    public void setAlarmPirBasedVerAbove162(String peerid, int pir) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setalarm");
            jso.put("newpir", pir);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Both setAlarmDuration overloads send pirclip. The three-argument form also sends enablecloud
     * as 1 or 0.
     */
    public void setAlarmDuration(String peerid, int pirclip) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setalarm");
            jso.put("pirclip", pirclip);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    public void setAlarmDuration(String peerid, int pirclip, boolean enablecloud) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setalarm");
            jso.put("pirclip", pirclip);
            jso.put("enablecloud", enablecloud ? 1 : 0);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Sends the siren value unchanged with msg "setalarm", like the other alarm setters.
     */
    public void setAlarmSiren(String peerid, int siren) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setalarm");
            jso.put("siren", siren);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    //pano
    public void setPanoAllDayRecord(String peerid, boolean allday) {
        // Sends allday as 0 when true and 1 when false.
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setlocalrecd");
            jso.put("allday", allday ? 0 : 1);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * pirPeriod is passed as a string, unparsed.
     */
    public void setPirPeriod(String peerid, String pirPeriod) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setalarm");
            jso.put("period", pirPeriod);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * In wos mode only a keepon flag is sent: 1 when the threshold is at least 255, else 0. For
     * example, 255 gives 1 and 200 gives 0. Otherwise the raw threshold is sent.
     */
    public void setIRThreshold(String peerid, int threshold, boolean iswos) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setirthreshold");
            if (iswos) {
                jso.put("keepon", threshold >= 255 ? 1 : 0);
            } else {
                jso.put("threshold", threshold);
            }
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Sends mute as 0 when true and 1 when false. The int overload below sends a volume level
     * under "level" with the same msg.
     */
    public void setAudio(String peerid, boolean mute) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setaudio");
            jso.put("mute", mute ? 0 : 1);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * tamper is sent as 1 or 0.
     */
    public void setTamper(String peerid, boolean tamper) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "settamper");
            jso.put("tamper", tamper ? 1 : 0);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * The volume level goes under "volume", unlike setAudio(int), which uses "level".
     */
    public void setDingDongVolume(String peerid, int level) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setdingdongvolume");
            jso.put("volume", level);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    public void setAudio(String peerid, int level) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setaudio");
            jso.put("level", level);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Language and voice gender are both sent as plain strings.
     */
    public void setLanguage(String peerid, String language, String sex) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setlanguage");
            jso.put("language", language);
            jso.put("sex", sex);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * The region string goes under "region"; the parameter is named language but no language field
     * is sent.
     */
    public void setRegion(String peerid, String language) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setregion");
            jso.put("region", language);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Sends the ring id unchanged under "ring".
     */
    public void setDingDongRing(String peerid, int ringid) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setdingdongring");
            jso.put("ring", ringid);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Sends the chosen line number under "netline" with msg "setnetline".
     */
    public void setOSSLine(String peerid, int line) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setnetline");
            jso.put("netline", line);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * setApInfo and setApStationInfo send the same fields and differ only in the msg name.
     */
    public void setApInfo(String peerid, String ssid, String passwd) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setapinfo");
            jso.put("ssid", ssid);
            jso.put("passwd", passwd);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    public void setApStationInfo(String peerid, String ssid, String passwd) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setstationinfo");
            jso.put("ssid", ssid);
            jso.put("passwd", passwd);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Along with p2p, asks the device to reboot and to reply, both flags fixed at 1.
     */
    public void setP2P(String peerid, int p2p) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setdebugflags");
            jso.put("p2p", p2p);
            jso.put("reboot", 1);
            jso.put("response", 1);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }


    /**
     * Sends the work mode number unchanged.
     */
    public void setWorkMode(String peerid, int workmode) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setworkmode");
            jso.put("workmode", workmode);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * The two LED setters send JSON booleans, unlike most setters here, which convert to 1 or 0.
     */
    public void setLedRed(String peerid, boolean red) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setled");
            jso.put("red", red);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    public void setLedGreen(String peerid, boolean green) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setled");
            jso.put("green", green);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * formatSD, umountSD and factoryReset send only the peer and a msg name.
     */
    public void formatSD(String peerid) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "formatsd");
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    public void umountSD(String peerid) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "unmountsd");
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    public void factoryReset(String peerid) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "factoryreset");
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Sends only peer and msg; any reply is handled outside this class.
     */
    public void getDeviceInfo(String peerid) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "getdevinfo");
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * isLevel picks the key: true sends the value as "level", false as "percent".
     */
    public void getBattery(String peerid, int power, boolean isLevel) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "getbattery");
            jso.put(isLevel ? "level" : "percent", power);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * ids must be non-null. The loop runs before the try block, so a null array throws to the
     * caller. An empty array sends an empty ids list alongside the all flag and time range.
     */
    public void msgDelete(String deviceid, boolean all, long[] ids, long stime, long etime) {
        JSONObject jso = new JSONObject();
        JSONArray ids_arr = new JSONArray();

        for (int i = 0; i < ids.length; i++) {
            ids_arr.put(ids[i]);
        }

        try {
            jso.put("deviceid", deviceid);
            jso.put("all", all);
            jso.put("ids", ids_arr);
            jso.put("stime", stime);
            jso.put("etime", etime);
            sendServerTextMsg(KEY_MSGDELETE, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Sends a fixed t of 0 as the whole body.
     */
    public void userLogout() {
        JSONObject jso = new JSONObject();
        try {
            jso.put("t", 0);
            sendServerTextMsg(KEY_USERLOGOUT, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * uidx must be a decimal integer string. If it is not, parseInt throws, the error is logged
     * and no answer is sent.
     */
    public void answer(String peerid, String uidx, int action) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "answer");
            jso.put("action", action);
            jso.put("uidx", Integer.parseInt(uidx));
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * A wait time above 1 sends feature 3 (both flags), and 1 or less sends 2. For example,
     * waittime 30 gives feature 3 and lease 30.
     */
    public void wakeup(String peerid, String uidx, int waittime) {
        JSONObject jso = new JSONObject();

        try {
            jso.put("peer", peerid);
            jso.put("msg", "wakeup");
            if (waittime > 1) {
                jso.put("feature", CloudUtil.FEATURE_WAKEUP | CloudUtil.FEATURE_CACHE);
            } else {
                jso.put("feature", CloudUtil.FEATURE_CACHE);
            }
            jso.put("lease", waittime);
            jso.put("uidx", Integer.parseInt(uidx));
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        } finally {
            // Because the send is in finally, it runs even when building fails. A non-numeric uidx
            // still sends the message, without the uidx field.
            sendServerTextMsg(KEY_RELAY, jso);
        }
    }

    public void cancelTamper(String peerid) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "canceltamper");
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Sends the IP string and port unvalidated.
     */
    public void setFaceServerAddr(String peerid, String ip, int port) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("ip", ip);
            jso.put("port", port);
            jso.put("msg", "setfaceaddr");
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    public void getFaceServerAddr(String peerid) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "getfaceaddr");
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * The "processing" toast appears before the request is built. It is outside the try block, so
     * it shows even if the send does nothing.
     */
    public void wifiSetting(String peerid, String ssid, String pw, String type) {
        VEyesApplication.toastHelper.showToast(R.string.cloud_processing, Toast.LENGTH_LONG);
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", peerid);
            jso.put("msg", "setwifi");
            jso.put("ssid", ssid);
            jso.put("pwd", pw);
            jso.put("type", type);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * An empty or null password is put as null, which org.json treats as removing the key. In that
     * case oldpwd or newpwd is absent from the message rather than sent empty.
     */
    public void handleLockNormalPw(String deviceId, String oldPW, String newPW) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", deviceId);
            jso.put("msg", KEY_RELAY_NORMALPWDS);
            if (TextUtils.isEmpty(oldPW)) {
                jso.put("oldpwd", null);
            } else {
                jso.put("oldpwd", oldPW);
            }
            if (TextUtils.isEmpty(newPW)) {
                jso.put("newpwd", null);
            } else {
                jso.put("newpwd", newPW);
            }
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * type carries op unchanged. An empty pwd is left out of the message through the same null
     * removal.
     */
    public void handleLockOneShotPw(String deviceId, String pwd, int op) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", deviceId);
            jso.put("msg", KEY_RELAY_ONESHOTPWD);
            jso.put("type", op);
            if (TextUtils.isEmpty(pwd)) {
                jso.put("pwd", null);
            } else {
                jso.put("pwd", pwd);
            }
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    public void fingerlist(String deviceId) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", deviceId);
            jso.put("msg", KEY_RELAY_FINGER_LIST);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Deletes the fingerprint at the given index; the index is not checked.
     */
    public void fingerdel(String deviceId, int index) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", deviceId);
            jso.put("index", index);
            jso.put("msg", KEY_RELAY_FINGER_DEL);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Sends a fingerprint add with the name. index is included only when it is 0 or more, so a
     * negative value leaves it out.
     */
    public void fingerupdate(String deviceId, String name, int index) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", deviceId);
            jso.put("name", name);
            if (index >= 0) {
                jso.put("index", index);
            }
            jso.put("msg", KEY_RELAY_FINGER_ADD);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * The rfid string is sent as "name" and localIndex as "index".
     */
    public void cardDel(String deviceId, String rfid, int localIndex) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", deviceId);
            jso.put("name", rfid);
            jso.put("index", localIndex);
            jso.put("msg", KEY_RELAY_CARD_DEL);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Sends an add-card request carrying only the name.
     */
    public void cardUpdate(String deviceId, String name) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", deviceId);
            jso.put("name", name);
            jso.put("msg", KEY_RELAY_CARD_ADD);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * The int parameter named rfid is sent as "index".
     */
    public void cardRename(String deviceId, String newName, int rfid) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", deviceId);
            jso.put("newname", newName);
            jso.put("index", rfid);
            jso.put("msg", KEY_RELAY_CARD_RENAME);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Requests the card list with just peer and msg.
     */
    public void getCardList(String deviceId) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", deviceId);
            jso.put("msg", KEY_RELAY_CARD_LIST);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * oldpwd is left out when empty or null, while newpwd is always added. The four-argument
     * overload also sends index as "bond".
     */
    public void pwdupdate(String deviceId, String oldpwd, String newpwd) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", deviceId);
            if (!TextUtils.isEmpty(oldpwd)) {
                jso.put("oldpwd", oldpwd);
            }
            jso.put("newpwd", newpwd);
            jso.put("msg", KEY_RELAY_CHANGE_PWD);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    public void pwdupdate(String deviceId, String oldpwd, String newpwd, int index) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", deviceId);
            if (!TextUtils.isEmpty(oldpwd)) {
                jso.put("oldpwd", oldpwd);
            }
            jso.put("newpwd", newpwd);
            jso.put("bond", index);
            jso.put("msg", KEY_RELAY_CHANGE_PWD);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * The overload below adds a username to the same open-lock request.
     */
    public void openLock(String deviceId, String pwd) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", deviceId);
            jso.put("pwd", pwd);
            jso.put("msg", KEY_RELAY_OPEN_LOCK);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    public void openLock(String deviceId, String user, String pwd) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", deviceId);
            jso.put("pwd", pwd);
            jso.put("username", user);
            jso.put("msg", KEY_RELAY_OPEN_LOCK);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Sends only peer and msg to lock the door.
     */
    public void lockDoor(String deviceId) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", deviceId);
            jso.put("msg", KEY_RELAY_LOCK_DOOR);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * The int value is sent unchanged under "openpush".
     */
    public void setOpenPush(String deviceId, int openpush) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", deviceId);
            jso.put("openpush", openpush);
            jso.put("msg", KEY_RELAY_OPEN_PUSH);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * The int value is sent unchanged under "openpushshot".
     */
    public void setOpenPushShot(String deviceId, int openPushShot) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", deviceId);
            jso.put("openpushshot", openPushShot);
            jso.put("msg", KEY_RELAY_OPEN_PUSH_SHOT);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * The int value is sent unchanged under "apnonsuspend".
     */
    public void setApNonSuspend(String deviceId, int ap_nonsuspend) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("peer", deviceId);
            jso.put("apnonsuspend", ap_nonsuspend);
            jso.put("msg", KEY_RELAY_NON_SUSPEND);
            sendServerTextMsg(KEY_RELAY, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Sends the reason text under KEY_ACCOUNT_CANCEL; no user id is added here.
     */
    public void setAccountCancel(String reason) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("reason", reason);
            sendServerTextMsg(KEY_ACCOUNT_CANCEL, jso);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Reads strings through the application context, not mContext. ERR_TOKEN_ERROR and
     * ERR_TOKEN_EXPIRED map to QR-code messages.
     */
    public void initResultStringMap() {
        mRetHintInfo.put(ERR_OK, VEyesApplication.getAppContext().getString(R.string.err_ok)); // code 0
        mRetHintInfo.put(ERR_BAD_REQUEST, VEyesApplication.getAppContext().getString(R.string.err_bad_request)); //code 4
        mRetHintInfo.put(ERR_HTTP_404, VEyesApplication.getAppContext().getString(R.string.err_http_404));
        // common error
        mRetHintInfo.put(ERR_UNMATCH_PROTOCOL, VEyesApplication.getAppContext().getString(R.string.err_unmatch_protocol));
        mRetHintInfo.put(ERR_SERVER_ERROR, VEyesApplication.getAppContext().getString(R.string.err_server_error));
        mRetHintInfo.put(ERR_UNKNOWN, VEyesApplication.getAppContext().getString(R.string.err_unknown));
        // user operation error
        mRetHintInfo.put(ERR_DUPLICATE_BOND, VEyesApplication.getAppContext().getString(R.string.err_duplicate_bond));
        mRetHintInfo.put(ERR_TOKEN_ERROR, VEyesApplication.getAppContext().getString(R.string.msg_wrong_format_qrcode));
        mRetHintInfo.put(ERR_TOKEN_EXPIRED, VEyesApplication.getAppContext().getString(R.string.msg_token_expired_qrcode));
        mRetHintInfo.put(ERR_PLAYBACK_ALREADY, VEyesApplication.getAppContext().getString(R.string.err_duplicate_playback));
        // server limit error
        mRetHintInfo.put(ERR_LIVECOUNT_LIMIT, VEyesApplication.getAppContext().getString(R.string.err_device_count_overflow));
    }


    /**
     * Fills the table with exact codes only. Single bits 1 to 16384 and the run 100 to 112 each
     * get their own text; combinations of bits get none.
     */
    public void initLoginReason() {

        mLoginReasons.put(1, "poweron by key");
        mLoginReasons.put(2, "poweron by pir");
        mLoginReasons.put(4, "poweron by watchdog");
        mLoginReasons.put(8, "poweron by wifi");
        mLoginReasons.put(16, "poweron by reboot");
        mLoginReasons.put(32, "poweron by timer");
        mLoginReasons.put(64, "poweron by low battery");//0x40
        mLoginReasons.put(100, "poweron wifi unknown");
        mLoginReasons.put(101, "poweron by wifi data");
        mLoginReasons.put(102, "poweron by wifi disconnect");
        mLoginReasons.put(103, "poweron by  wifi not wakeup");
        mLoginReasons.put(104, "poweron by wifi auto recovery success");
        mLoginReasons.put(105, "poweron by  wifi auto recovery fail");
        mLoginReasons.put(106, "poweron by wifi dhcp ok");
        mLoginReasons.put(107, "poweron by wifi dhcp nak");
        mLoginReasons.put(108, "poweron by wifi dhcp no response");
        mLoginReasons.put(109, "poweron by wifi keep alive no response");
        mLoginReasons.put(110, "poweron by wifi host wakeup");
        mLoginReasons.put(111, "poweron by  wifi magic packet");
        mLoginReasons.put(112, "poweron by  wifi ptk rekey");
        mLoginReasons.put(128, "power on by Ring button");//0x80
        mLoginReasons.put(256, "power on by Powerup");//0x100
        mLoginReasons.put(512, "power on by Charge");//0x200
        mLoginReasons.put(1024, "power on by Tamper alarm");
        mLoginReasons.put(2048, "power on by Fingerprint");
        mLoginReasons.put(4096, "power on by Kpad");
        mLoginReasons.put(8192, "power on by NFC Card");
        mLoginReasons.put(16384, "power on by Manul unlock,Indoor lock,Indoor");

    }

    /**
     * Looks up the exact code, so 2 returns the pir text. A combined value such as 3 (1 | 2), or
     * any unknown code, returns null. The map is created with the field and never set to null, so
     * the "unkown" branch is not reached.
     */
    public String getLoginReasonMsg(int reason) {
        if (mLoginReasons != null) {
            return mLoginReasons.get(reason);
        } else {
            return "unkown";
        }
    }
}
