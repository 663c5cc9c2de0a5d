/*
 * Keeps one user's device records in the SQLite table DeviceBindingInfo, in a database file chosen
 * per user ID, and maps each row to and from CloudDeviceInfo. Each public method opens the
 * database through dbHelper, does its read or write, and closes the database before returning, so
 * no connection stays open between calls. saveDevices replaces the whole table. updateDeviceStatus
 * and updateDevice change only a few columns of rows that already exist, and getDevices and
 * getDeviceInfo read rows back through fromCursor. Writes run inside a transaction and report
 * success as a boolean, while reads report failure as an empty list or null.
 */
package com.privaria.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.utils.EmailUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceDatabase {

	private static DeviceDatabase instance;
	private String userId;
	private DbHelper dbHelper;

	/**
	 * The file name is EmailUtil.toFileNamePrefix(userId) followed by "_veyes.db", so user IDs
	 * that give different prefixes get separate database files.
	 */
	public DeviceDatabase(Context ctx, String userId) {
		this.userId = userId;
		String cloudId = EmailUtil.toFileNamePrefix(this.userId);
		String fileName = cloudId + "_veyes.db";
		dbHelper = new DbHelper(ctx, fileName);
	}

	/**
	 * Fetches the database from the helper only to close it, and does nothing if the helper
	 * returns null.
	 */
	public void close() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db != null) {
			db.close();
		}
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Column names are not always the field names: module is stored as "mod" and manufacture as
	 * "man". fromCursor must read back exactly the same names.
	 */
	private ContentValues toValues(CloudDeviceInfo info) {
		ContentValues values = new ContentValues();
		values.put("serialnum", info.serialnum);
		values.put("deviceid", info.deviceid);
		values.put("macaddress", info.macaddress);
		values.put("mod", info.module);
		values.put("man", info.manufacture);
		values.put("firmware", info.firmware);
		values.put("updatetime", info.updatetime);
		values.put("devicename", info.devicename);
		values.put("status", info.status);
		values.put("usertype", info.usertype);
		values.put("mcu", info.mcu);
		values.put("lasttime", info.lasttime);
		values.put("lastlowbatt", info.lastlowbatt);
		values.put("cat", info.cat);
		values.put("ap_ssid", info.ap_ssid);
		values.put("ap_ip", info.ap_ip);
		values.put("expiretime", info.expiretime);
		values.put("disable", info.disable);
		values.put("battery", info.battery);
		return values;
	}

	/**
	 * Carries only deviceid, status and lasttime, so a status update leaves every other column of
	 * the row unchanged.
	 */
	private ContentValues toStatusValues(CloudDeviceInfo info) {
		ContentValues values = new ContentValues();
		values.put("deviceid", info.deviceid);
		values.put("status", info.status);
		values.put("lasttime", info.lasttime);
		return values;
	}

	/**
	 * The deviceid value comes from info, not from the id used in the where clause of
	 * updateDevice.
	 */
	private ContentValues toBatteryValues(CloudDeviceInfo info) {
		ContentValues values = new ContentValues();
		values.put("deviceid", info.deviceid);
		values.put("battery", info.battery);
		return values;
	}

	/**
	 * Reads the cursor's current row and looks up each column by name, so the order of columns in
	 * the table does not matter. The caller must position the cursor on a row first.
	 */
	private CloudDeviceInfo fromCursor(Cursor cursor) {
		CloudDeviceInfo info = new CloudDeviceInfo();
		info.macaddress = cursor.getString(cursor.getColumnIndex("macaddress"));
		info.serialnum = cursor.getString(cursor.getColumnIndex("serialnum"));
		info.deviceid = cursor.getString(cursor.getColumnIndex("deviceid"));
		info.manufacture = cursor.getString(cursor.getColumnIndex("man"));
		info.firmware = cursor.getInt(cursor.getColumnIndex("firmware"));
		info.updatetime = cursor.getInt(cursor.getColumnIndex("updatetime"));
		info.devicename = cursor.getString(cursor.getColumnIndex("devicename"));
		info.module = cursor.getString(cursor.getColumnIndex("mod"));
		info.status = cursor.getInt(cursor.getColumnIndex("status"));
		info.usertype = cursor.getInt(cursor.getColumnIndex("usertype"));
		info.mcu = cursor.getInt(cursor.getColumnIndex("mcu"));
		info.lasttime = cursor.getInt(cursor.getColumnIndex("lasttime"));
		info.lastlowbatt = cursor.getInt(cursor.getColumnIndex("lastlowbatt"));
		info.cat = cursor.getString(cursor.getColumnIndex("cat"));
		info.ap_ssid = cursor.getString(cursor.getColumnIndex("ap_ssid"));
		info.ap_ip = cursor.getString(cursor.getColumnIndex("ap_ip"));
		info.expiretime = cursor.getInt(cursor.getColumnIndex("expiretime"));
		info.disable = cursor.getInt(cursor.getColumnIndex("disable"));
		info.battery = cursor.getInt(cursor.getColumnIndex("battery"));

		return info;
	}

	/**
	 * Returns every row in table order. If the query or a row conversion throws, the exception is
	 * printed and the rows read so far are returned, so the result is never null but may be empty.
	 */
	public List<CloudDeviceInfo> getDevices() {
		List<CloudDeviceInfo> list = new ArrayList<CloudDeviceInfo>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select * from DeviceBindingInfo ";
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				list.add(fromCursor(cursor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		db.close();
		return list;
	}

	/**
	 * Updates only devices that appear in both lists, matched by deviceid, and writes status and
	 * lasttime from the entry in list. Example: list holds A and B and currentlist holds B and C,
	 * so only row B is updated. A null deviceid in currentlist throws, which rolls back the
	 * transaction and returns false.
	 */
	public boolean updateDeviceStatus(List<CloudDeviceInfo> currentlist,
			List<CloudDeviceInfo> list) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		boolean result = false;
		try {
			ContentValues values = new ContentValues();
			for (CloudDeviceInfo listdevice : list) {
				for (CloudDeviceInfo currentdevice : currentlist) {
					if (currentdevice.deviceid.equals(listdevice.deviceid)) {
						db.update("DeviceBindingInfo",
								toStatusValues(listdevice), "deviceid=?",
								new String[] { currentdevice.deviceid });
					}
				}
			}
			// Reached only if no update threw. endTransaction in finally then commits, and without
			// this call it rolls back every update in the loop.
			db.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		db.close();
		return result;
	}

	/**
	 * Writes battery, and also deviceid from info, into the row whose deviceid equals the deviceid
	 * parameter. If the two ids differ, the row's deviceid becomes info.deviceid.
	 */
	public boolean updateDevice(String deviceid, CloudDeviceInfo info) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		boolean result = false;
		try {
			ContentValues values = new ContentValues();
			db.update("DeviceBindingInfo", toBatteryValues(info),
					"deviceid=?", new String[] { deviceid });
			db.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		db.close();
		return result;
	}

	/**
	 * Deletes all rows and inserts the list in one transaction, so an exception keeps the previous
	 * rows. SQLiteDatabase.insert reports failure by returning -1 rather than throwing, and such a
	 * failure does not cause a rollback.
	 */
	public boolean saveDevices(List<CloudDeviceInfo> list) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		boolean result = false;
		try {
			db.execSQL("DELETE FROM DeviceBindingInfo");
			for (CloudDeviceInfo device : list) {
				db.insert("DeviceBindingInfo", null, toValues(device));
			}
			db.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		db.close();
		return result;
	}

	/**
	 * Returns null for an empty id without opening the database, and throws NullPointerException
	 * for a null id. Otherwise returns the first matching row, or null when none matches or the
	 * query fails.
	 */
	public CloudDeviceInfo getDeviceInfo(String deviceid) {
		CloudDeviceInfo info = null;
		if (deviceid.isEmpty()) {
			Log.d("VEyes_Device_Database", "-----deviceid==null");
			return null;
		}
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select * from DeviceBindingInfo where deviceid=?";
		try {
			Cursor cursor = db.rawQuery(sql, new String[] { deviceid });
			// moveToNext moves to the first result row and returns false when there is none, which
			// leaves info null.
			if (cursor.moveToNext() && cursor.getCount() > 0) {
				info = fromCursor(cursor);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
		return info;
	}

}
