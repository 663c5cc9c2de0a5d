/*
 * Turns one entry of the friend list reply into a plain value holding the user's id, nickname and
 * picture string. fromJson is the only way to fill it, as there are no setters, so an instance
 * doesn't change after parsing.
 */
package com.privaria.cloud;

import org.json.JSONObject;

/**
 * A user a device is shared with, from one entry of the server's friendlist reply.
 */
public class CloudFriendInfo {
    private String uuid;
    private String nickname;
    private String img;

    public String getUuid() {
        return uuid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getImg() {
        return img;
    }

    /**
     * Missing keys give empty strings.
     */
    public static CloudFriendInfo fromJson(JSONObject jsonObj) {
        CloudFriendInfo info = new CloudFriendInfo();
        info.uuid = jsonObj.optString("uuid");
        info.nickname = jsonObj.optString("nickname");
        info.img = jsonObj.optString("img");
        return info;
    }
}
