/*
 * Holds one cloud device record and answers capability questions from its category, module,
 * firmware and AP flag. fromJson builds a full record and fromJsonStatus builds a partial one;
 * updateDeviceList, updateStatus and updateLowBatt merge AP, status and low-battery data into a
 * caller's list in place, and updateLowBatt persists it through CloudConfig's storage. A static
 * list of serial-number prefixes is shared across threads behind a lock. init() fills that list
 * asynchronously; until a usable reply arrives it stays empty, and isSupportWokeMode then relies
 * only on the status bit.
 */
package com.privaria.cloud;

import android.text.TextUtils;
import android.util.Log;

import com.privaria.utils.HttpRequestManager;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudDeviceInfo implements Serializable {
   private static final String TAG = "VEyes_CloudDeviceInfo";
   /**
    * Status codes: updateDeviceList writes 0 (offline) into entries that are not the AP device.
    */
   public static int DEVICE_STATUS_OFFLINE = 0;
   public static int DEVICE_STATUS_ONLINE = 1;
   public static int DEVICE_STATUS_SUSPEND = 2;
   public static int DEVICE_STATUS_UPGRADE_PREPARING = 10;
   public static int DEVICE_STATUS_UPGRADING_ERROR = 11;
   public static int DEVICE_STATUS_UPGRADING = 12;
   public static int DEVICE_STATUS_UPGRADING_OK = 13;
   public static final String CAT_BatCam = "batcam";
   public static final String CAT_DoorBell = "doorbell";
   public static final String CAT_PanoCam = "panocam";
   public static final String CAT_Lock = "lock";
   /**
    * Same value as the bit that isSupportWokeMode tests in its status argument.
    */
   private static final int DEVFLAG_SUSPEND_OFF = 0x20;
   /**
    * Starts as an empty array, so prefix matching finds nothing until a reply has been applied; it
    * is only replaced as a whole, never changed in place.
    */
   private static String[] supportWorkModeSerialNums = new String[0];
   /**
    * Guards reads and writes of supportWorkModeSerialNums between the HTTP callback thread and
    * callers.
    */
   private static Object mSupportWorkModeSerialNumsLock = new Object();

   public String deviceid;
   public String serialnum;
   public String macaddress;
   public String module;
   public String manufacture;
   public String cat;
   public int firmware;
   public String ap_ssid;
   public String ap_ip;

   public int updatetime;

   public String devicename;
   /**
    * Starts at -1 until set; updateLowBatt writes 0 when a low-battery message matches this
    * device.
    */
   public int battery = -1;
   public int percent;
   public int mcu;
   public int lastlowbatt;
   public int lasttime;
   public int status;
   public int loginreason;
   public int usertype;
   public int expiretime;
   public int disable;
   public int workmode;
   //Pay
   public boolean payEnabled;
   public int payRemainTime;
   public int cloudFilePeriod;
   /**
    * Set to true whenever updateStatus or updateLowBatt copies new data into this entry.
    */
   public boolean refresh;

   /**
    * Set from the "AP" JSON flag or by updateDeviceList; it also makes isSupportRealtimeVoice true
    * for any batcam.
    */
   public boolean apmode = false;
   public static final int sLowBattery = 10;

   public String getCat() {
      return cat;
   }
   public boolean hasBattery(){
      // True for an empty or null category with firmware 103 or lower, or for batcam, doorbell and
      // lock. For example, cat "" with fw 100 gives true, cat "" with fw 104 gives false, and cat
      // "panocam" gives false.
      return (TextUtils.isEmpty(cat) && firmware<=103) || (cat !=null && (cat.equals(CAT_BatCam) || cat.equals(CAT_DoorBell) || cat.equals(CAT_Lock)));
   }
   public String getAp_ssid() {
      return ap_ssid;
   }

   public void setAp_ssid(String ap_ssid) {
      this.ap_ssid = ap_ssid;
   }

   public String getAp_ip() {
      return ap_ip;
   }

   public void setAp_ip(String ap_ip) {
      this.ap_ip = ap_ip;
   }

   public boolean hasSDCard() {
      // The module check comes first, so a "PN001" module reports an SD card whatever its
      // category, even lock.
      if (this.isPetCam()) {
         return true;
      } else if (this.isBatCam()) {
         return true;
      } else if (this.isPano()) {
         return true;
      } else if (this.isDoorBell()) {
         // Calls equals on getModule(), so module must be non-null for a doorbell; fromJson sets
         // it to "" when the key is absent.
         return !getModule().equals("VH820 M01") && !getModule().equals("VH820 M06");
      } else {
         // Any other category, including an empty one, has a card unless it is a lock.
         return !this.isLock();
      }
   }

   public boolean isBatCam() {
      return CAT_BatCam.equals(this.cat);
   }

   public boolean isDoorBell() {
      return CAT_DoorBell.equals(this.cat);
   }

   public boolean isLock() {
      return CAT_Lock.equals(this.cat);
   }

   public boolean isPano() {
      return CAT_PanoCam.equals(this.cat);
   }

   public boolean isApBox() {
      return "apbox".equals(this.cat);
   }

   public boolean isPetCam() {
      return "PN001".equals(this.module);
   }

   public boolean isSupportOssline() {
      // Batcam and doorbell need firmware 137 or higher; a panocam qualifies at any firmware, and
      // every other category gets false.
      if (this.isBatCam() && this.getFirmware() >= 137) {
         return true;
      } else if (this.isDoorBell() && this.getFirmware() >= 137) {
         return true;
      } else if (this.isPano()) {
         return true;
      } else {
         return this.isApBox() ? false : false;
      }
   }

   public boolean isSupportRealtimeVoice() {
      // Thresholds differ by category: batcam fw 125 or AP mode, doorbell fw 120, panocam fw 38,
      // and a lock at any firmware. For example, a batcam on fw 124 qualifies only while apmode is
      // true.
      if (this.isBatCam() && (this.getFirmware() >= 125 || this.apmode)) {
         return true;
      } else if (this.isDoorBell() && this.getFirmware() >= 120) {
         return true;
      } else if (this.isPano() && this.getFirmware() >= 38) {
         return true;
      } else {
         return this.isLock();
      }
   }

   public boolean isForceRelayInP2PMode() {
      // For batcam and doorbell these firmware limits are the exact complement of the
      // realtime-voice limits, so firmware alone decides between the two; panocam is always forced
      // to relay.
      if (this.isBatCam() && this.getFirmware() < 125) {
         return true;
      } else if (this.isDoorBell() && this.getFirmware() < 120) {
         return true;
      } else {
         return this.isPano();
      }
   }

   /**
    * Returns true if bit 32 of status is set; otherwise it checks whether sn starts with any of
    * the fetched prefixes. A null sn or an empty prefix list gives false unless the bit is set.
    */
   public static boolean isSupportWokeMode(int status, String sn) {
      if ((status & 32) != 0) {
         return true;
      } else {
         if (sn != null) {
            // Works on a copy taken under the lock, so a concurrent replacement cannot change the
            // array during the loop.
            String[] allSN = getSupportWorkModeSerialNums();

            for (int i = 0; i < allSN.length; ++i) {
               if (sn.startsWith(allSN[i])) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   public void setCat(String cat) {
      this.cat = cat;
   }

   public int getLastlowbatt() {
      return this.lastlowbatt;
   }

   public void setLastlowbatt(int lastlowbatt) {
      this.lastlowbatt = lastlowbatt;
   }

   public int getLasttime() {
      return this.lasttime;
   }

   public void setLasttime(int lasttime) {
      this.lasttime = lasttime;
   }

   public int getMcu() {
      return this.mcu;
   }

   public void setMcu(int mcu) {
      this.mcu = mcu;
   }

   public String getDeviceid() {
      return this.deviceid;
   }

   public void setDeviceid(String deviceid) {
      this.deviceid = deviceid;
   }

   public int getUsertype() {
      return this.usertype;
   }

   public void setUsertype(int usertype) {
      this.usertype = usertype;
   }

   public int getStatus() {
      return this.status;
   }

   public void setStatus(int status) {
      this.status = status;
   }

   public int getPercent() {
      return this.percent;
   }

   public void setPercent(int percent) {
      this.percent = percent;
   }

   public String getSerialnum() {
      return this.serialnum;
   }

   public void setSerialnum(String serialnum) {
      this.serialnum = serialnum;
   }

   public String getMacaddress() {
      return this.macaddress;
   }

   public void setMacaddress(String macaddress) {
      this.macaddress = macaddress;
   }

   public String getModule() {
      return this.module;
   }

   public void setModule(String module) {
      this.module = module;
   }

   public String getManufacture() {
      return this.manufacture;
   }

   public void setManufacture(String manufacture) {
      this.manufacture = manufacture;
   }

   public int getFirmware() {
      return this.firmware;
   }

   public void setFirmware(int firmware) {
      this.firmware = firmware;
   }

   public int getUpdatetime() {
      return this.updatetime;
   }

   public void setUpdatetime(int updatetime) {
      this.updatetime = updatetime;
   }

   public String getDevicename() {
      return this.devicename;
   }

   public void setDevicename(String devicename) {
      this.devicename = devicename;
   }

   public int getLoginreason() {
      return this.loginreason;
   }

   public void setLoginreason(int loginreason) {
      this.loginreason = loginreason;
   }

   public int getExpiretime() {
      return this.expiretime;
   }

   public void setExpiretime(int expiretime) {
      this.expiretime = expiretime;
   }

   public int getDisable() {
      return this.disable;
   }

   public void setDisable(int disable) {
      this.disable = disable;
   }

   public int getBattery() {
      return this.battery;
   }

   public void setBattery(int battery) {
      this.battery = battery;
   }

   public int getWorkmode() {
      return this.workmode;
   }

   public void setWorkmode(int workmode) {
      this.workmode = workmode;
   }

   /**
    * Absent string keys come back as "" and absent int keys as 0, so a sparse object still yields
    * a device. The AP field counts only as 1, and pay fields keep their Java defaults here.
    */
   public static CloudDeviceInfo fromJson(JSONObject json) {
      try {
         CloudDeviceInfo device = new CloudDeviceInfo();
         device.deviceid = json.optString("deviceid");
         device.serialnum = json.optString("sn");
         device.macaddress = json.optString("mac");
         device.module = json.optString("mod");
         device.manufacture = json.optString("man");
         device.devicename = json.optString("dname");
         device.firmware = json.optInt("fw");
         device.updatetime = json.optInt("updatetime");
         device.status = json.optInt("status");
         device.usertype = json.optInt("usertype");
         device.percent = json.optInt("percent");
         device.mcu = json.optInt("mcu");
         device.lasttime = json.optInt("time");
         device.lastlowbatt = json.optInt("lastlowbatt");
         device.loginreason = json.optInt("loginreason");
         device.cat = json.optString("cat");
         device.ap_ssid = json.optString("ap_ssid");
         device.ap_ip = json.optString("ap_ip");
         device.expiretime = json.optInt("expiretime");
         device.disable = json.optInt("disable");
         device.workmode = json.optInt("workmode");
         if (json.optInt("AP", 0) == 1) {
            device.apmode = true;
         }

         return device;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Every entry whose deviceid equals apDevice's is put into AP mode and renamed to the AP name
    * when that name is non-empty. Every other entry leaves AP mode and is set to status 0. If
    * nothing matched, apDevice itself is marked and appended. Each entry's deviceid must be
    * non-null.
    */
   public static void updateDeviceList(List<CloudDeviceInfo> deviceList, CloudDeviceInfo apDevice) {
      boolean isNewDevice = true;
      Iterator<CloudDeviceInfo> deviceIterator = deviceList.iterator();

      while(deviceIterator.hasNext()) {
         CloudDeviceInfo e = deviceIterator.next();
         if (e.deviceid.equals(apDevice.deviceid)) {
            e.apmode = true;
            String ssid = STCPServerConn.getAPName();
            if (!TextUtils.isEmpty(ssid)) {
               e.setDevicename(ssid);
            }

            isNewDevice = false;
         } else {
            e.apmode = false;
            e.status = 0;
         }
      }

      if (isNewDevice) {
         apDevice.apmode = true;
         String apName = STCPServerConn.getAPName();
         if (!TextUtils.isEmpty(apName)) {
            apDevice.setDevicename(apName);
         }

         deviceList.add(apDevice);
      }

   }

   /**
    * Builds a partial device holding only status-related fields, for use with updateStatus.
    * payRemainTime defaults to -1 and cloudFilePeriod to 3 when the keys are absent.
    */
   public static CloudDeviceInfo fromJsonStatus(JSONObject json) {
      try {
         CloudDeviceInfo device = new CloudDeviceInfo();
         device.deviceid = json.optString("deviceid");
         device.status = json.optInt("status");
         device.lasttime = json.optInt("time");
         device.loginreason = json.optInt("loginreason");
         device.apmode = json.optInt("AP", 0) == 1;
         device.payEnabled = json.optBoolean("payEnabled", false);
         device.payRemainTime = json.optInt("payRemainTime", -1);
         device.cloudFilePeriod = json.optInt("cloudFilePeriod", 3);
         return device;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * First hands both lists to the cloud storage, then copies status, time, login reason and pay
    * fields from each reported entry into the first device with the same id.
    */
   public static void updateStatus(List<CloudDeviceInfo> deviceList, List<CloudDeviceInfo> devicelist) {
      CloudConfig.getCloudStorage().updateDeviceStatus(deviceList, devicelist);
      boolean needupdate = false;
      Iterator<CloudDeviceInfo> statusIterator = devicelist.iterator();

      nextStatus:
      while(statusIterator.hasNext()) {
         CloudDeviceInfo reported = statusIterator.next();
         Iterator<CloudDeviceInfo> deviceIterator = deviceList.iterator();

         // The inner loops end only through continue nextStatus, either after the first match or
         // when the devices run out; a reported id with no matching device is skipped.
         while(true) {
            while(true) {
               if (!deviceIterator.hasNext()) {
                  continue nextStatus;
               }

               CloudDeviceInfo device = deviceIterator.next();
               if (device.deviceid.equals(reported.deviceid)) {
                  if (!needupdate && (device.status != reported.status || device.lasttime != reported.lasttime)) {
                     needupdate = true;
                  }

                  device.status = reported.status;
                  device.lasttime = reported.lasttime;
                  device.loginreason = reported.loginreason;
                  device.payEnabled = reported.payEnabled;
                  device.payRemainTime = reported.payRemainTime;
                  device.cloudFilePeriod = reported.cloudFilePeriod;
                  device.refresh = true;
                  continue nextStatus;
               }
            }
         }
      }

   }

   /**
    * For each message, the first device with the same id gets the message time as lastlowbatt,
    * battery 0 and refresh set.
    */
   public static void updateLowBatt(List<CloudDeviceInfo> deviceList, List<CloudMsgInfo.MsgContent> lowbattlist) {
      boolean needupdate = false;
      Iterator<CloudMsgInfo.MsgContent> lowBattIterator = lowbattlist.iterator();

      nextMessage:
      while(lowBattIterator.hasNext()) {
         CloudMsgInfo.MsgContent message = lowBattIterator.next();
         Iterator<CloudDeviceInfo> deviceIterator = deviceList.iterator();

         while(true) {
            while(true) {
               if (!deviceIterator.hasNext()) {
                  continue nextMessage;
               }

               CloudDeviceInfo device = deviceIterator.next();
               if (device.deviceid.equals(message.deviceid)) {
                  // Only a changed timestamp triggers the save; re-sending the same time still
                  // resets battery in memory but does not persist the list.
                  if (!needupdate && device.lastlowbatt != message.time) {
                     needupdate = true;
                  }

                  device.lastlowbatt = message.time;
                  device.battery = 0;
                  device.refresh = true;
                  continue nextMessage;
               }
            }
         }
      }

      if (needupdate) {
         CloudConfig.getCloudStorage().saveDevices(deviceList);
      }

   }

   @Override
   public String toString() {
      // Starts with the identity hash in hex, so two objects with equal fields still print
      // differently.
      return "@" + Integer.toHexString(this.hashCode()) + ">> id:" + this.deviceid + ", serial:" + this.serialnum + ", status:" + this.status + ", apmode:" + this.apmode + ", firmware:" + this.firmware + ", mcu:" + this.mcu + ", mac:" + this.macaddress + ", module:" + this.module + ", manufacture:" + this.manufacture + ", updatetime:" + this.updatetime + ", usertype:" + this.usertype + ", battery:" + this.battery + ", percent:" + this.percent + ", lasttime:" + this.lasttime + ", lastlowbatt:" + this.lastlowbatt + ", loginreason:" + this.loginreason + ", expiretime:" + this.expiretime + ", disable:" + this.disable;
   }

   public static void init() {
      // Must be called before prefix-based checks can match anything; the request runs
      // asynchronously, so the list fills later.
      ayncRequestSupportWorkModeSerialNums();
   }

   private static String[] getSupportWorkModeSerialNums() {
      synchronized(mSupportWorkModeSerialNumsLock) {
         // Returns a copy, so callers iterate a fixed snapshot outside the lock.
         return (String[])supportWorkModeSerialNums.clone();
      }
   }

   private static void setSupportWorkModeSerialNums(String[] sns) {
      synchronized(mSupportWorkModeSerialNumsLock) {
         // Replaces the reference; readers holding an earlier copy keep the old contents.
         supportWorkModeSerialNums = sns;
      }
   }

   private static void ayncRequestSupportWorkModeSerialNums() {
      JSONObject param = new JSONObject();

      try {
         // Puts the current epoch milliseconds into the request parameters.
         param.put("time", (new Date()).getTime());
      } catch (JSONException e) {
         e.printStackTrace();
      }

      // The parameter object is appended to the URL as raw JSON text.
      String url = "https://iot-api.cloud-service.example/admin/api/?d=switchsuspendsns" + param.toString();
      HttpRequestManager.getInstance().requestHttpGet(url, new HttpRequestManager.HttpResponseCallback() {
         @Override
         public void onHttpResponse(String result) {
            if (result != null) {
               try {
                  JSONObject e = new JSONObject(result);
                  int ret = e.optInt("ret");
                  JSONArray jsonArray = e.optJSONArray("sns");
                  // The stored prefixes change only when ret is 0 and sns is a non-empty array;
                  // otherwise the earlier list stays.
                  if (ret == 0 && jsonArray != null && jsonArray.length() > 0) {
                     String[] sns = new String[jsonArray.length()];

                     for(int i = 0; i < jsonArray.length(); ++i) {
                        // A non-string element throws here before setSupportWorkModeSerialNums
                        // runs, so a bad reply leaves the earlier list in place and only logs the
                        // error.
                        sns[i] = (String)jsonArray.get(i);
                     }

                     CloudDeviceInfo.setSupportWorkModeSerialNums(sns);
                  }
               } catch (Exception ex) {
                  Log.e("VEyes_CloudDeviceInfo", "ayncRequestSupportWorkModeSerialNums failed: " + ex.getMessage());
               }

            }
         }
      });
   }
}
