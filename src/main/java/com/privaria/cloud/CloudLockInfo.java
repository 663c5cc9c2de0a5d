/*
 * Parses lock message JSON into LockContent records and maps each record's timestamp to a local
 * image path. The outer message supplies deviceid and msgidx, while the other fields come from a
 * nested JSON object stored as a string under "content".
 */
package com.privaria.cloud;

import com.privaria.AppPrefs;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CloudLockInfo
{
    private static final String TAG = "CloudVisitInfo";
    public String msgtype;
    public LockContent content;
    public long msgidx;

    /**
     * Returns a LockContent, not a CloudLockInfo; the outer fields here are left untouched. A
     * missing "content" key yields "", which cannot be parsed as a JSON object, so the method
     * returns null.
     */
    public static LockContent fromJson(JSONObject json)
    {
        try
        {
            LockContent lockContent = new LockContent();

            JSONObject contentObj = new JSONObject(json.optString("content"));

            lockContent.time = contentObj.optLong("time");
            lockContent.type = contentObj.optString("type");
            lockContent.img = contentObj.optString("img");
            lockContent.deviceid = json.optString("deviceid");
            lockContent.msgidx = json.optLong("msgidx");
            lockContent.aeskey = contentObj.optString("aeskey");
            lockContent.flag = contentObj.optInt("flag");
            lockContent.video = contentObj.optString("video");
            lockContent.lasttime = contentObj.optString("lasttime");

            return lockContent;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public static class LockContent implements Serializable
    {
        public long time;
        public String type;
        public String img;
        public String deviceid;
        public long msgidx;
        public String aeskey;
        public int flag;
        public String video;
        public String lasttime;

        /**
         * Treats time as seconds and formats it in the default time zone. It creates a yyyy-MM-dd
         * folder under alarmDir if needed and returns "P_" plus the full timestamp plus ".jpg".
         * The millisecond part is always 000 because time holds whole seconds.
         */
        public String getLocalImgPath()
        {
            SimpleDateFormat dirSdf = new SimpleDateFormat("yyyy-MM-dd");

            Date d = new Date(this.time * 1000L);
            File dir = new File(AppPrefs.alarmDir, dirSdf.format(d));
            if(!dir.exists())
            {
                dir.mkdirs();
            }

            SimpleDateFormat timeSdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
            Date d1 = new Date(this.time * 1000L);

            return dir.getAbsolutePath() + "/P_" + timeSdf.format(d1) + ".jpg";
        }
    }
}
