/*
 * Holds one device-share record parsed from a flat JSON object by fromJson; the other members are
 * plain accessors over the same fields.
 */
package com.privaria.cloud;

import org.json.JSONObject;

public class CloudShareInfo {
    private long msgidx;
    private String friendimg;
    private int time;
    private int type;
    private String devicesn;
    private String frienduuid;
    private String friendname;

    public long getMsgidx() {
        return msgidx;
    }

    public void setMsgidx(long msgidx) {
        this.msgidx = msgidx;
    }

    public String getFriendimg() {
        return friendimg;
    }

    public void setFriendimg(String friendimg) {
        this.friendimg = friendimg;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    private String deviceid;

    public String getFriendname() {
        return friendname;
    }

    public void setFriendname(String friendname) {
        this.friendname = friendname;
    }

    public String getFrienduuid() {
        return frienduuid;
    }

    public void setFrienduuid(String frienduuid) {
        this.frienduuid = frienduuid;
    }

    public String getDevicesn() {
        return devicesn;
    }

    public void setDevicesn(String devicesn) {
        this.devicesn = devicesn;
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
     * Each key is copied into the field of the same name with opt defaults of 0 or "" for missing
     * keys. Since those reads never throw, null is returned only when jsonObj itself is null.
     */
    public static CloudShareInfo fromJson(JSONObject jsonObj) {
        try{
            CloudShareInfo shareInfo = new CloudShareInfo();
            shareInfo.friendname = jsonObj.optString("friendname");
            shareInfo.frienduuid = jsonObj.optString("frienduuid");
            shareInfo.devicesn = jsonObj.optString("devicesn");
            shareInfo.deviceid = jsonObj.optString("deviceid");
            // optInt coerces a numeric string such as "12" to 12 and turns a non-numeric value
            // into 0.
            shareInfo.time = jsonObj.optInt("time");
            shareInfo.type = jsonObj.optInt("type");
            shareInfo.friendimg = jsonObj.optString("friendimg");
            shareInfo.msgidx = jsonObj.optLong("msgidx");
            return shareInfo;
        }
        catch(Exception e){
            return null;
        }
    }
}
