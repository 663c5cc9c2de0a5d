/*
 * Carries one cloud event between the cloud layer and its listeners: an int type code fixed at
 * construction, and payloads the sender fills with setters as the event needs. The payloads are a
 * URL, a JSON object, device, friend and message lists, and an int result. Any payload not set
 * stays null, 0 or false. The getters return the stored references, so the list a sender passes in
 * is the one a receiver sees and changes.
 */
package com.privaria.cloud;

import java.util.ArrayList;

import org.json.JSONObject;

public class CloudEvent {
   /**
    * Event type codes run from 1 to 38 with no constant for 19. The constructor accepts any int,
    * so nothing ties type to this set.
    */
   public static final int LOGIN_TYPE = 1;
   public static final int CONNETED_TYPE = 2;
   public static final int GETBONDLIST_TYPE = 3;
   public static final int GETDEVICEURL_TYPE = 4;
   public static final int DISCONNETED_TYPE = 5;
   public static final int RELAY_TYPE = 6;
   public static final int LOGOUT_TYPE = 7;
   public static final int GETDEVICEONLINELIST_TYPE = 8;
   public static final int DEVICESHARE_TYPE = 9;
   public static final int MSGLIST_TYPE = 10;
   public static final int LOGIN_TOKEN_EXPIRED = 11;
   public static final int GETUSERLIST_TYPE = 12;
   public static final int DELETEUSER_TYPE = 13;
   public static final int BONDREQ_TYPE = 14;
   public static final int UPGRADEFIRMWARE_TYPE = 15;
   public static final int OPENNING_TYPE = 16;
   public static final int FCM_PUSHMSG_TYPE = 17;
   public static final int UPDATEDEVICE_TYPE = 18;
   public static final int GETDEVICESTATUS_TYPE = 20;
   public static final int NOTIFYLOWBATTERY_TYPE = 21;
   public static final int AP_CONFIG_SUCCESS_TYPE = 22;
   public static final int WECHAT_MPSUBSCRIBE_TYPE = 23;
   public static final int PLAYBACK_LASTOVER_TYPE = 24;
   public static final int MESSAGE_EDIT_TYPE = 25;
   public static final int DUPLICATE_LOGIN_TYPE = 26;
   public static final int P2P_START = 27;
   public static final int DEVICE_P2P_STAT = 28;
   public static final int LOGIN_EM_FAIL_TYPE_NOT_EXIST_EMAIL = 29;
   public static final int LOGIN_EM_FAIL_TYPE_WRONG_PW = 30;
   public static final int SERVER_PORT_BLOCKED = 31;
   public static final int SERVER_KEEP = 32;
   public static final int GET_VIP_LIST = 33;
   public static final int ADD_VIP = 34;
   public static final int MODIFY_VIP = 35;
   public static final int DELETE_VIP = 36;
   public static final int UPDATE_NEW_VERSION = 37;
   public static final int ACCOUNT_CANCEL_RET = 38;
   private int type;
   /**
    * Public and never set by the constructor; it stays false unless a sender assigns it.
    */
   public boolean apmode;
   private String url;
   private JSONObject jso;
   private ArrayList<CloudDeviceInfo> deviceList;
   private ArrayList<CloudFriendInfo> friendList;
   private ArrayList<CloudMsgInfo.MsgContent> msgList;
   private int result;

   /**
    * type is final in practice: no setter exists, so the kind of event is fixed once it is built.
    */
   public CloudEvent(int type) {
      this.type = type;
   }

   public int getType() {
      return this.type;
   }

   public ArrayList<CloudDeviceInfo> getDeviceList() {
      return this.deviceList;
   }

   public void setDeviceList(ArrayList<CloudDeviceInfo> deviceList) {
      // Stores the caller's list itself, not a copy.
      this.deviceList = deviceList;
   }

   public ArrayList<CloudFriendInfo> getFriendList() {
      return this.friendList;
   }

   public void setFriendList(ArrayList<CloudFriendInfo> friendList) {
      this.friendList = friendList;
   }

   public String getUrl() {
      return this.url;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public JSONObject getJso() {
      return this.jso;
   }

   public void setJso(JSONObject jso) {
      this.jso = jso;
   }

   public ArrayList<CloudMsgInfo.MsgContent> getMsgList() {
      return this.msgList;
   }

   public void setMsgList(ArrayList<CloudMsgInfo.MsgContent> msgList) {
      this.msgList = msgList;
   }

   /**
    * The code carries no range for result; its meaning depends on the event type.
    */
   public void setResult(int result) {
      this.result = result;
   }

   public int getResult() {
      return this.result;
   }
}
