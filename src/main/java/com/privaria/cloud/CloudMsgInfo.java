/*
 * Models cloud push messages and saves their alarm images to local storage. fromJson and
 * MsgNotification.fromNotifyJson turn server JSON into the nested MsgContent and MsgNotification
 * holders, and return null when parsing throws. downloadImage takes a MsgContent and picks one of
 * two routes. With a non-empty aeskey it hands the job to CloudStorage.getFile; otherwise it
 * fetches img over HTTP with OkHttp and writes the body itself. Both routes target
 * getLocalImgPath, which builds and creates folders under AppPrefs.alarmDir from the message time
 * and device id, and results reach the caller only through ICloudStorageCallback.onFile.
 */
package com.privaria.cloud;

import android.text.TextUtils;
import android.util.Log;

import com.privaria.AppPrefs;
import com.privaria.utils.ChannelConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Top-level message holder with public fields and plain accessors; its static methods neither read
 * nor write these instance fields.
 */
public class CloudMsgInfo {

    private static final String TAG = "VEyes_CloudMsgInfo";
    public long msgidx;
    public String msgtype;
    public int time;
    public MsgNotification notification;
    public  MsgContent content;

    public long getMsgidx() {
        return msgidx;
    }

    public void setMsgidx(long msgidx) {
        this.msgidx = msgidx;
    }

    public String getMsgtype() {
        return msgtype;
    }

    public void setMsgtype(String msgtype) {
        this.msgtype = msgtype;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public MsgNotification getNotification() {
        return notification;
    }

    public void setNotification(MsgNotification notification) {
        this.notification = notification;
    }

    public MsgContent getContent() {
        return content;
    }

    public void setContent(MsgContent content) {
        this.content = content;
    }

    /**
     * Builds a MsgContent, not a CloudMsgInfo. deviceid and msgidx come from the outer object and
     * every other field from the parsed content. Missing keys fall back to the opt defaults of 0
     * or an empty string, so category becomes "" rather than its "0" initial value when the key is
     * absent. Any exception gives null, for example a null jsonObj or a missing content key,
     * because new JSONObject("") throws JSONException.
     */
    public static MsgContent fromJson(JSONObject jsonObj) {
        try{
            MsgContent msgInfo = new MsgContent();
            // content is read as text and parsed again, so this works whether the server sends it
            // as a quoted JSON string or as an embedded object, whose optString is its JSON text.
            JSONObject contentObj = new JSONObject(jsonObj.optString("content"));

            msgInfo.time = contentObj.optInt("time");
            msgInfo.type = contentObj.optString("type");
            msgInfo.img = contentObj.optString("img");
            msgInfo.video = contentObj.optString("video");
            msgInfo.deviceid = jsonObj.optString("deviceid");
            msgInfo.msgidx = jsonObj.optLong("msgidx");
            msgInfo.aeskey = contentObj.optString("aeskey");
            msgInfo.flag = contentObj.optInt("flag");
            msgInfo.category = contentObj.optString("category");
            msgInfo.downflag = contentObj.optInt("downflag");
            msgInfo.username =contentObj.optString("username");
            return msgInfo;
        }
        catch(Exception e){
            return null;
        }
    }

    public static void downloadImage(final MsgContent msgInfo, final ICloudStorageCallback listener) {
        //已经有加密密码的情况下，都使用解密获取的文件方式，否则使用原常用下载方式
        if(!TextUtils.isEmpty(msgInfo.aeskey)){
            CloudConfig.curUser();
            // Logged only when debugOn, and with the key replaced by *** so its value does not
            // reach the log.
            if(ChannelConfig.debugOn) Log.d(TAG, "## downloadImg: " + msgInfo.img + ", aesKey:***");
            // The target path is computed, and its folders created, on the calling thread before
            // CloudStorage queues the native job.
            String file = msgInfo.getLocalImgPath();
            CloudStorage.getFile(msgInfo.img, msgInfo.aeskey, file, (listener != null) ? listener : new ICloudStorageCallback() {
                @Override
                public void onFile(int error, String file) {
                    Log.d(TAG, "## downloadImg, onFile: " + error + ", file:" + file);
                }
            });
        }else{
            final ICloudStorageCallback finalCallback = listener;
            String url = msgInfo.getImg();
            // enqueue runs the request asynchronously, so downloadImage returns before any byte is
            // fetched and all results come later through the callback.
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .get()
                    .url(url)
                    .build();
            // Result codes sent to finalCallback: -1 for a network failure or a failed write, the
            // raw HTTP status for anything other than 200, and 0 once a 200 body is fully on disk.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // On failure the listener gets -1 as the error.
                    Log.d(TAG, "onFailure: ");
                    if(finalCallback != null) {
                        finalCallback.onFile(-1, msgInfo.getLocalImgPath());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is written to disk only for status 200; other codes go straight to
                    // the listener.
                    int error = response.code();
                    Log.d(TAG, "onResponse: " + response.code());

                    String filePath = msgInfo.getLocalImgPath();
                    // A non-200 reply closes the response without opening the file, so any image
                    // already at filePath is left untouched.
                    if(error != 200) {
                        response.close();
                        if(finalCallback != null) {
                            finalCallback.onFile(error, filePath);
                        }
                        return;
                    }
                    // FileOutputStream truncates an existing file, so a repeated download replaces
                    // the earlier image at the same path.
                    File f = new File(filePath);
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(f);
                        InputStream inputStream = response.body().byteStream();
                        int len = 0;
                        byte[] bytes = new byte[1024];
                        while((len = inputStream.read(bytes)) != -1){
                            fos.write(bytes,0,len);
                        }
                        fos.close();
                        inputStream.close();
                    } catch (IOException e) {
                        Log.d(TAG, "onResponse: write failed");
                        if(finalCallback != null) {
                            finalCallback.onFile(-1, filePath);
                        }
                        return;
                    } finally {
                        if(fos != null) {
                            try {
                                fos.close();
                            } catch (IOException ignored) {
                            }
                        }
                        response.close();
                    }

                    if(finalCallback != null) {
                        // Only a 200 reply gets this far, so success is always reported as 0
                        // rather than 200.
                        if(error == 200){
                            error = 0;
                        }
                        finalCallback.onFile(error, filePath);
                    }
                }
            });
        }
    }

    /**
     * Holds the friend, sn, ret, time and type fields of a notification, filled from a flat JSON
     * object by fromNotifyJson.
     */
    public static class MsgNotification {
        private String f;
        private String friendimg;
        private String sn;
        private String friendname;
        private String frienduuid;
        private int ret;
        private int time;
        private int type;

        public String getFriendimg() {
            return friendimg;
        }

        public void setFriendeimg(String friendimg) {
            this.friendimg = friendimg;
        }

        public String getF() {
            return f;
        }

        public void setF(String f) {
            this.f = f;
        }

        public String getFriendname() { return friendname; }

        public void setFriendname(String friendname) { this.friendname = friendname; }

        public String getFrienduuid() {
            return frienduuid;
        }

        public void setFrienduuid(String frienduuid) {
            this.frienduuid = frienduuid;
        }

        public int getRet() {
            return ret;
        }

        public void setRet(int ret) {
            this.ret = ret;
        }

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        /**
         * type is read from the "bondtype" key, not "type". Missing keys become 0 or "", and since
         * the opt reads never throw, only a null jsonObj (NullPointerException) leads to the null
         * return.
         */
        public static MsgNotification fromNotifyJson(JSONObject jsonObj) {
            try{
                MsgNotification notifyInfo = new MsgNotification();
                notifyInfo.type = jsonObj.optInt("bondtype");
                notifyInfo.sn = jsonObj.optString("sn");
                notifyInfo.time = jsonObj.optInt("time");
                notifyInfo.ret = jsonObj.optInt("ret");
                notifyInfo.f =jsonObj.optString("f");
                notifyInfo.frienduuid = jsonObj.optString("frienduuid");
                notifyInfo.friendname = jsonObj.optString("friendname");
                notifyInfo.friendimg = jsonObj.optString("friendimg");
                return notifyInfo;
            }
            catch(Exception e){
                return null;
            }
        }
    }

    /**
     * Serializable record of one alarm message. fromJson fills the server fields, while selected,
     * doorflag, kid and ksec keep their defaults until set through their setters or direct field
     * access.
     */
    public static class MsgContent implements Serializable {
        public long   msgidx;
        public int    time;
        public String type;
        public String img;
        public String video;
        public String  deviceid;
        public String aeskey;
        public String username;
        public int    flag;
        public int downflag;
        public int    doorflag;
        public boolean selected;

        public String kid;
        public String ksec;

        public String category = "0";

        @Override
        public String toString() {
            return "MsgContent{" +
                    "time='" + time + "', type='" + type + "', img='" + img + "', video='" + video + "'"
                    + ", msgidx='" + msgidx + "'"
                    + ", selected=" + selected
                    + ", deviceid=" + deviceid
                    + ", aeskey=" + aeskey
                    + ", kid=" + kid
                    + ", ksec=" + ksec
                    + ", selected=" + selected
                    + ", downflag=" + downflag
                    + ", flag=" + flag
                    + ", doorflag=" + doorflag
                    + ", category=" + category
                    + ", username=" + username
                    + '}';
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getDeviceid() {
            return deviceid;
        }

        public void setDeviceid(String deviceid) {
            this.deviceid = deviceid;

        }

        public long getMsgidx() {
            return msgidx;
        }

        public void setMsgidx(long msgidx) {
            this.msgidx = msgidx;
        }

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getImg() {
            return img;
        }

        public void setImg(String img) {
            this.img = img;
        }

        public String getVideo() {
            return video;
        }

        public void setAeskey(String aeskey) {
            this.aeskey = aeskey;
        }

        public String getAeskey() {
            return aeskey;
        }

        public void setVideo(String video) {
            this.video = video;
        }

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public int getDoorFlag() {
            return doorflag;
        }

        public void setDoorFlag(int doorflag) {
            this.doorflag = doorflag;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public int getDownFlag() {
            return downflag;
        }

        public void setDownFlag(int downflag) {
            this.downflag = downflag;
        }

        /**
         * Builds alarmDir/yyyy-MM-dd/deviceid/P_yyyy_MM_dd_HH_mm_ss_SSS.jpg from time, creating
         * both folders when they are missing. time is in seconds and is widened to long before the
         * multiplication by 1000, because 1,700,000,000 × 1000 would overflow an int. Dates follow
         * the device's default time zone, and SSS is always 000 because time carries no fraction
         * of a second.
         */
        public String getLocalImgPath() {
            String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date(((long)time)*1000));
            File alarmFolder = new File(AppPrefs.alarmDir, dateStr);
            try {
                if(!alarmFolder.exists()) {
                    alarmFolder.mkdirs();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            // deviceid must not be null, because File(File, String) throws NullPointerException
            // for a null child name.
            File devFolder = new File(alarmFolder, deviceid);
            // A deviceid that resolves outside the date folder, for example one containing "..",
            // clears devFolder, so the placeholder path below is returned instead.
            if(!isWithinFolder(alarmFolder, devFolder)) {
                devFolder = null;
            }
            try {
                if(devFolder != null && !devFolder.exists()) {
                    devFolder.mkdirs();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            String localPath;
            if(devFolder != null && devFolder.exists()) {
                SimpleDateFormat imgFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
                localPath = devFolder.getAbsolutePath() + "/P_" + imgFormat.format(new Date(((long) time) * 1000)) + ".jpg";
                return localPath;
            } else {
                // Used when the device folder was rejected or could not be created; every message
                // that falls back here shares this single file name.
                return AppPrefs.alarmDir  + "/P_placeholder.jpg";
            }
        }

        /**
         * Same naming scheme as getLocalImgPath but without the device subfolder, so two devices'
         * images from the same second map to one path.
         */
        public String getLocalImgPathOld() {
            String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date(((long)time)*1000));
            File alarmFolder = new File(AppPrefs.alarmDir, dateStr);
            try {
                if(!alarmFolder.exists()) {
                    alarmFolder.mkdirs();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            String localPath;
            if(alarmFolder != null && alarmFolder.exists()) {
                SimpleDateFormat imgFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
                localPath = alarmFolder.getAbsolutePath() + "/P_" + imgFormat.format(new Date(((long) time)*1000)) + ".jpg";
                return localPath;
            } else {
                return AppPrefs.alarmDir  + "/P_placeholder.jpg";
            }
        }

        /**
         * Same date and device folders as the image, but the file is named by the raw seconds
         * value, for example 1700000000.mp4, with V_placeholder.mp4 in alarmDir as the fallback.
         */
        public String getLocalVideoPath() {
            String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date(((long)time)*1000));
            File alarmFolder = new File(AppPrefs.alarmDir, dateStr);
            try {
                if(!alarmFolder.exists()) {
                    alarmFolder.mkdirs();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            File devFolder = new File(alarmFolder, deviceid);
            if(!isWithinFolder(alarmFolder, devFolder)) {
                devFolder = null;
            }
            try {
                if(devFolder != null && !devFolder.exists()) {
                    devFolder.mkdirs();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            String localPath;
            if(devFolder != null && devFolder.exists()) {
                localPath = devFolder.getAbsolutePath()+ "/" + time + ".mp4";
                return localPath;
            } else {
                return AppPrefs.alarmDir  + "/V_placeholder.mp4";
            }
        }

        /**
         * Compares canonical paths, which resolve ".", ".." and symbolic links, and accepts child
         * only when it equals base or lies below it. Appending the separator stops a sibling such
         * as /alarms/day-old from matching base /alarms/day. An IOException during resolution
         * counts as outside.
         */
        private static boolean isWithinFolder(File base, File child) {
            try {
                String basePath = base.getCanonicalPath();
                String childPath = child.getCanonicalPath();
                return childPath.equals(basePath) || childPath.startsWith(basePath + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getCategory() {
            return category;
        }
    }

}
