/*
 * Holds the process-wide cloud settings and the logged-in user. initialize must be called exactly
 * once with a Context before inst, curUser or the storage getters, each of which throws otherwise.
 * LoginUser mirrors its fields to default SharedPreferences and owns a DeviceDatabase and a
 * MsgStorage opened for the current unionid; load and save close and reopen them when that id
 * changes.
 */
package com.privaria.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.privaria.database.DeviceDatabase;
import com.privaria.database.MsgStorage;

public final class CloudConfig {

    public static final String CLOUDSERVER = "iot-home.example";
    public static final String CLOUDSERVER_PAY_URL_PREFIX = "https://iot-pay.example/page/planlist";
    public static final int CLOUDSERVER_PORT = 8080;
    public static final int CLOUDSERVER_STUN_PORT = 3478;
    public static final String APSERVER = "192.168.35.1";
    public static final int APSERVER_PORT = 8000;
    private static final String KEY_OPENID = "openid";
    private static final String KEY_USERID = "userid";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_IMAGE_URL = "image_url";
    private static final String KEY_PASSWD_MD5 = "passwd";
    private static final String KEY_UNIONID = "unionid";
    private static final String KEY_APPNAME = "appname";
    private static final String KEY_P2PLIVEFIRST = "p2plivefirst";
    private static CloudConfig sInst;
    private Context mContext;
    private final LoginUser mCurUser;

    /**
     * Loads the saved user, which also opens that user's storages, before initializing
     * CloudDeviceInfo.
     */
    private CloudConfig(Context appContext) {
        mContext = appContext;
        mCurUser = new LoginUser(mContext);
        mCurUser.load();
        CloudDeviceInfo.init();
    }

    public static void initialize(Context appContext) {
        if (sInst != null)
            throw new RuntimeException("CloudConfig.initialize already called");
        // The application context is stored so the singleton does not hold on to an activity.
        sInst = new CloudConfig(appContext.getApplicationContext());
    }

    public static CloudConfig inst() {
        if (sInst == null)
            throw new RuntimeException("CloudConfig.initialize has not been called");
        return sInst;
    }

    public static LoginUser curUser() {
        return CloudConfig.inst().mCurUser;
    }

    public static DeviceDatabase getCloudStorage() {
        return CloudConfig.inst().mCurUser.mCloudStorage;
    }

    public static MsgStorage getMsgStorage() {
        return CloudConfig.inst().mCurUser.mMsgStorage;
    }

    /**
     * Tests the package name in order, so a package containing both markers gets "VPaiHome"; a
     * package with neither gets an empty string.
     */
    public static String getAppname(Context context) {
        String appName = context.getPackageName();
        if (appName.contains("veyes")) {
            return "VPaiHome";
        } else if (appName.contains("mieye")) {
            return "mieye";
        } else {
            return "";
        }
    }

    /**
     * Reads the "server_choice" preference: 1 gives "sz." + CLOUDSERVER, 2 gives "hk1." +
     * CLOUDSERVER, and 0, a missing value or any other value gives CLOUDSERVER itself.
     */
    public String getCloudServerAddr() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        int server_cp = sp.getInt("server_choice", 0);
        String addr;
        if (server_cp == 1) {
            addr = "sz." + CLOUDSERVER;
        } else if (server_cp == 2) {
            addr = "hk1." + CLOUDSERVER;
        } else {
            addr = CLOUDSERVER;
        }
        return addr;
    }

    public static final class LoginUser {

        private static final String TAG = "LoginUser";
        public String openid;
        public String unionid;
        public String imageurl;
        public String nickname;
        public String userid;
        public String password;
        public String appname;
        /**
         * Not part of load or save, so it is kept only in memory.
         */
        public String phone = "";
        private DeviceDatabase mCloudStorage;
        private MsgStorage mMsgStorage;
        private Context mContext;

        private LoginUser(Context context) {
            mContext = context;
        }

        /**
         * Blanks every persisted field and saves; because unionid becomes empty, save closes both
         * storages and leaves them null.
         */
        public void reset() {
            appname = "";
            password = "";
            imageurl = "";
            nickname = "";
            unionid = "";
            openid = "";
            userid = "";
            save();
        }

        /**
         * Both checks assume load has run, since the fields start as null and isEmpty would then
         * throw.
         */
        public boolean isWXLogin() {
            if (unionid.isEmpty() || nickname.isEmpty())
                return false;
            return unionid.startsWith("WX:");
        }

        public boolean isSocialLogin() {
            if (this.unionid.isEmpty() || this.nickname.isEmpty())
                return false;
            return true;
        }

        public boolean isCloudLogin() {
            return userid != null && !userid.isEmpty();
        }

        /**
         * Always closes any open storages and opens new ones only for a non-empty unionid, so
         * after loading a logged-out profile both getters return null.
         */
        public void load() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            openid = sp.getString(KEY_OPENID, "");
            unionid = sp.getString(KEY_UNIONID, "");
            nickname = sp.getString(KEY_NICKNAME, "");
            imageurl = sp.getString(KEY_IMAGE_URL, "");
            userid = sp.getString(KEY_USERID, "");
            password = sp.getString(KEY_PASSWD_MD5, "");
            appname = sp.getString(KEY_APPNAME, "");

            if (mCloudStorage != null) {
                mCloudStorage.close();
            }
            if (mMsgStorage != null) {
                mMsgStorage.close();
            }
            mCloudStorage = null;
            mMsgStorage = null;
            if (!unionid.isEmpty()) {
                mCloudStorage = new DeviceDatabase(this.mContext, unionid);
                mMsgStorage = new MsgStorage(this.mContext, unionid);
            }
        }

        @Override
        public String toString() {
            // Leaves out password and openid.
            return "unionid=" + unionid + ",nickname=" + nickname + ",imageurl=" + imageurl + ",authorid=" + userid + ",appname=" + appname;
        }

        public void save() {
            SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            sp.putString(KEY_OPENID, openid);
            sp.putString(KEY_UNIONID, unionid);
            sp.putString(KEY_IMAGE_URL, imageurl);
            sp.putString(KEY_NICKNAME, nickname);
            sp.putString(KEY_USERID, userid);
            sp.putString(KEY_PASSWD_MD5, password);
            sp.putString(KEY_APPNAME, appname);
            // Only for an "EM:" unionid is the nickname also stored under "email_account".
            if (unionid.startsWith("EM:")) {
                sp.putString("email_account", nickname);
            }
            // commit writes synchronously, so the preferences are on disk before the storages are
            // switched below.
            sp.commit();

            // Reopens a storage only when it is missing or belongs to a different user id, so
            // saving the same user again keeps the open databases.
            if (mCloudStorage == null || !(mCloudStorage.getUserId().equals(unionid))) {
                if (mCloudStorage != null) {
                    mCloudStorage.close();
                }
                mCloudStorage = null;
                if (!unionid.isEmpty()) {
                    mCloudStorage = new DeviceDatabase(this.mContext, unionid);
                }
            }

            if (mMsgStorage == null || !(mMsgStorage.getUserId().equals(unionid))) {
                if (mMsgStorage != null) {
                    mMsgStorage.close();
                }
                mMsgStorage = null;
                if (!unionid.isEmpty()) {
                    mMsgStorage = new MsgStorage(this.mContext, unionid);
                }
            }
        }
    }
}
