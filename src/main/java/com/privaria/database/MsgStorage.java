/*
 * Keeps a per-account local SQLite cache of cloud messages, with one row per message in
 * DeviceMsgInfo and, in DeviceMsgDate, one 'YYYY-MM-DD' day string per device that has messages on
 * that day. Each method gets its SQLiteDatabase from the shared MsgSqlOpenHelper, runs its
 * statements and mostly closes the database again, so no connection is held between calls.
 * Inserting writes to both tables, the flag updates rewrite a whole message row, and the day-based
 * pruning methods trim either table. The read methods rebuild CloudMsgInfo.MsgContent objects
 * column by column from the cursors.
 */
package com.privaria.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.privaria.cloud.CloudMsgInfo;
import com.privaria.utils.DateUtils;
import com.privaria.utils.EmailUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class MsgStorage {

	// Close database connection
	public void close() {
		SQLiteDatabase db = msgSqlOpenHelper.getReadableDatabase();
		if (db != null) {
			db.close();
		}
	}
	
	/**
	 * Opens the per-account database file; no method keeps an SQLiteDatabase in a field, each one
	 * asks this helper for one.
	 */
	private MsgSqlOpenHelper msgSqlOpenHelper; // must be closed by database
	/**
	 * Holds the account ID as passed in, before sanitizing.
	 */
	private String accountID = null;
	
	// Constructor
	public MsgStorage(Context context, String accid) {
		this.accountID = accid;
		// The file name uses the sanitized ID while getUserId returns the ID as given.
		accid = EmailUtil.sanitize(accid);
		// The file name is the sanitized account ID followed by "_veyes_msg.db", so each account
		// gets its own database file.
		msgSqlOpenHelper = new MsgSqlOpenHelper(context, accid + "_veyes_msg.db");
	}
	
	// Get account ID 
	public String getUserId(){
		return accountID;
	}
	
	// Delete all messages info
	public boolean deleteAllMsgInfo(){
		// Starts true, so only an exception thrown by the delete turns the result false.
		boolean b = true;
		SQLiteDatabase db = msgSqlOpenHelper.getWritableDatabase();
		
		// setTransactionSuccessful is reached only if execSQL did not throw, so endTransaction
		// commits the delete on success and rolls it back on failure.
		db.beginTransaction();
		try {
			db.execSQL("DELETE FROM DeviceMsgInfo");
			db.setTransactionSuccessful();
		}catch( Exception e){		  
			Log.d("VEyes_Msg_Database", "-----Delete fail:"+e.getMessage());
			b = false;
		}finally {
			db.endTransaction();
		}
		db.close();
		
		
		return b;
	}
	
	// Delete messages info with specified index
	public boolean deleteMsgs(String deviceid, boolean deleteall, long[] msgidx){
		// Stays false unless the index-based delete runs and removes exactly one row per given
		// index.
		boolean b = false;
		
		SQLiteDatabase db = msgSqlOpenHelper.getWritableDatabase();
		// Only this branch deletes anything, and its where clause uses msgidx alone; deviceid
		// takes no part in the query.
		if(deleteall == false){
			// An empty index array makes the method return false before any statement runs.
			if(msgidx.length <= 0){
				return false;
			}
			
			// Builds one placeholder per index; for example {5, 9} gives "msgidx=? or msgidx=?"
			// with the arguments {"5", "9"}.
			String delQuery = "msgidx=?";
			String[] delArgs = new String[msgidx.length];
			delArgs[0] = String.valueOf(msgidx[0]);
			
			if(msgidx.length == 1){
				Log.d("VEyes_Msg_Database", "ready to delete local idx:"+delArgs[0]);
			}else {
				for(int i = 1; i < msgidx.length; i++){
					delArgs[i] = String.valueOf(msgidx[i]);
					delQuery += " or msgidx=?";
				}
				
			}
			
			try{
				int ret = db.delete("DeviceMsgInfo", delQuery, delArgs);
				Log.d("VEyes_Msg_Database", "deleteMsginfoWithIdx affected rows ret: "+ret);
				
				// Success requires the affected row count to equal the number of indexes; if only
				// 2 of 3 indexes exist, 2 rows are deleted but false is returned.
				if(ret == msgidx.length) {
					b = true;
				} 
			
			}catch(Exception e){
				Log.d("VEyes_Msg_Database", "deleteMsginfoWithIdx"+"() fail:"+e.getMessage());
				e.printStackTrace();
			}
		}
		
		db.close();
		return b;
	}
	
	// Insert one message  
	public boolean insertMsg(CloudMsgInfo.MsgContent msginfo) {
		SQLiteDatabase db = msgSqlOpenHelper.getWritableDatabase();
		
		boolean b = false;
		// These twelve values are in the same order as the column list of the insert statement
		// below.
		Object[] args = new Object[12];
		args[0] = msginfo.getMsgidx();
		args[1] = msginfo.getDeviceid();
		args[2] = msginfo.getType();
		args[3] = msginfo.getImg();
		args[4] = msginfo.getVideo();
		args[5] = msginfo.getTime();
		args[6] = msginfo.aeskey;
		args[7] = msginfo.getFlag();
		args[8] = msginfo.getCategory();
		args[9] = msginfo.getDoorFlag();
		args[10] = msginfo.getDownFlag();
		args[11] = msginfo.getUsername();
		
		// The device and the event time are used to record that this device has a message on that
		// day.
		Object datearg[] = new Object[2];
		datearg[0] = msginfo.getDeviceid();
		datearg[1] = msginfo.getTime();
		try{
			// With OR IGNORE, a row that breaks a constraint is skipped without an exception, so a
			// duplicate message still reports true.
			db.execSQL("insert OR IGNORE into DeviceMsgInfo(msgidx,deviceid,type,img,video,time,aeskey,flag,category,doorflag,downflag,username) values(?,?,?,?,?,?,?,?,?,?,?,?)",args);
			// date(?, 'unixepoch') turns seconds into a UTC 'YYYY-MM-DD' string; for example 86400
			// gives '1970-01-02'.
			db.execSQL("insert OR IGNORE into DeviceMsgDate(deviceid,time) values(?,date(?, 'unixepoch'))",datearg);
			Log.d("VEyes_Msg_Database", "## insertMsginfo <<<<<"+", success: "+true);
			b = true;
		}catch(SQLException e){
			e.printStackTrace();
			Log.d("VEyes_Msg_Database", "## insertMsginfo <<<<<"+", fail: "+false);
			b = false;
		}
		
		db.close();
		return b;
	}
	
	// Insert list of messages
	public boolean insertMsgs(ArrayList<CloudMsgInfo.MsgContent> msglist) {
		// An empty list returns false without opening the database.
		if(msglist.size() <= 0) {
			return false;
		}
		Log.d("VEyes_Msg_Database", "## insertMsginfo >>>>>");
		boolean b = true;
		SQLiteDatabase db = msgSqlOpenHelper.getWritableDatabase();
		
		// Both argument arrays are reused for every message; execSQL binds their values during
		// each call.
		Object[] args = new Object[12];
		Object datearg[] = new Object[2];
		// Every insert of the batch shares this one transaction.
		db.beginTransaction();
		for (CloudMsgInfo.MsgContent msginfo : msglist) { 
			args[0] = msginfo.getMsgidx();
			args[1] = msginfo.getDeviceid();
			args[2] = msginfo.getType();
			args[3] = msginfo.getImg();
			args[4] = msginfo.getVideo();
			args[5] = msginfo.getTime();
			args[6] = msginfo.aeskey;
			args[7] = msginfo.getFlag();
			args[8] = msginfo.getCategory();
			args[9] = msginfo.getDoorFlag();
			args[10] = msginfo.getDownFlag();
			args[11] = msginfo.getUsername();
			datearg[0] = msginfo.getDeviceid();
			// Here the date is formatted in Java from seconds times 1000, while insertMsg lets
			// SQLite compute it with date(?, 'unixepoch'); both strings must match for
			// DeviceMsgDate lookups and duplicate checks to agree.
			datearg[1] = DateUtils.formatMillis(msginfo.getTime() * 1000L, 
					DateUtils.dateFormat);
			try{
				db.execSQL("insert OR IGNORE into DeviceMsgInfo(msgidx,deviceid,type,img,video,time,aeskey,flag,category,doorflag,downflag,username) values(?,?,?,?,?,?,?,?,?,?,?,?)",args);
				db.execSQL("insert OR IGNORE into DeviceMsgDate(deviceid,time) values(?,?)",datearg);
			}catch(SQLException e){
				e.printStackTrace();
				b = false;
			}
		}
		
		// When any insert failed, the transaction is not marked successful, so endTransaction
		// rolls back every insert of the batch, including those that succeeded.
		if(b == true) {
			db.setTransactionSuccessful();
		}
		db.endTransaction();
		db.close();
		Log.d("VEyes_Msg_Database", "## insertMsginfo <<<<<"+", success: "+b);
		return b;
	}
		
	// Update Date table	
	public void updateMsgDay(String devid, String date, String action) {
		String table = "DeviceMsgDate";
		long ret = -1;
		String whereClause = "deviceid=? and time=?";
		String[] whereArgs = new String[2];
		whereArgs[0] = devid;
		whereArgs[1] = date;
		ContentValues cv = new ContentValues(); 
		cv.put("deviceid", devid);
		cv.put("time", date);
		SQLiteDatabase db = msgSqlOpenHelper.getWritableDatabase();
		try {
			if(action.equals("delete")) {
				ret = db.delete(table, whereClause, whereArgs);
			}
			else if(action.equals("replace")) {
				ret = db.replace(table, null, cv);
			}
			Log.d("VEyes_Msg_Database", "updateDateFlaginfo" + " affected rows ret: " + ret);
			
		} catch (Exception e) {
			Log.d("VEyes_Msg_Database", "updateDateFlaginfo" + "() fail:"+ e.getMessage());
			e.printStackTrace();
		}
	}
	
	// Replace one message with new content in local database
	public void updateFlag(CloudMsgInfo.MsgContent msg, int flag) {
		String table = "DeviceMsgInfo";
		
		ContentValues cv = new ContentValues(); 
		cv.put("msgidx",  msg.getMsgidx());
		cv.put("deviceid", msg.getDeviceid());
		cv.put("type", msg.getType());
		cv.put("img", msg.getImg());
		cv.put("video", msg.getVideo());
		cv.put("time", msg.getTime());
		cv.put("aeskey", msg.getAeskey());
		cv.put("flag", flag);
		cv.put("category", msg.getCategory());
		cv.put("doorflag",  msg.getDoorFlag());
		cv.put("downflag",  msg.getDownFlag());
		cv.put("username",  msg.getUsername());
		
	
		SQLiteDatabase db = msgSqlOpenHelper.getWritableDatabase();
		try {
			long ret = db.replace(table, null,  cv);
			Log.d("VEyes_Msg_Database", "updateMsgFlaginfo" + " affected rows ret: " + ret);
		} catch (Exception e){
			Log.d("VEyes_Msg_Database", "updateMsgFlaginfo"+"() fail:"+e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Works like updateFlag, but overrides doorflag and keeps msg's own flag.
	 */
	public void updateDoorFlag(CloudMsgInfo.MsgContent msg, int doorflag) {
		String table = "DeviceMsgInfo";
		
		ContentValues cv = new ContentValues(); 
		cv.put("msgidx",  msg.getMsgidx());
		cv.put("deviceid", msg.getDeviceid());
		cv.put("type", msg.getType());
		cv.put("img", msg.getImg());
		cv.put("video", msg.getVideo());
		cv.put("time", msg.getTime());
		cv.put("aeskey", msg.getAeskey());
		cv.put("flag", msg.getFlag());
		cv.put("category", msg.getCategory());
		cv.put("doorflag", doorflag);
		cv.put("downflag",  msg.getDownFlag());
		cv.put("username",  msg.getUsername());
	
		SQLiteDatabase db = msgSqlOpenHelper.getWritableDatabase();
		try {
			long ret = db.replace(table, null,  cv);
			
			Log.d("VEyes_Msg_Database", "updateMsgDoorFlaginfo" + " affected rows ret: " + ret);
		} catch (Exception e){
			Log.d("VEyes_Msg_Database", "updateMsgDoorFlaginfo"+"() fail:"+e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Works like updateFlag, but overrides downflag and keeps the other flags as stored in msg.
	 */
	public void updateDownFlag(CloudMsgInfo.MsgContent msg, int downflag) {
		String table = "DeviceMsgInfo";
		
		ContentValues cv = new ContentValues(); 
		cv.put("msgidx",  msg.getMsgidx());
		cv.put("deviceid", msg.getDeviceid());
		cv.put("type", msg.getType());
		cv.put("img", msg.getImg());
		cv.put("video", msg.getVideo());
		cv.put("time", msg.getTime());
		cv.put("aeskey", msg.getAeskey());
		cv.put("flag", msg.getFlag());
		cv.put("category", msg.getCategory());
		cv.put("doorflag", msg.getDoorFlag());
		cv.put("downflag",  downflag);
		cv.put("username",  msg.getUsername());
	
		SQLiteDatabase db = msgSqlOpenHelper.getWritableDatabase();
		try {
			long ret = db.replace(table, null,  cv);
			
			Log.d("VEyes_Msg_Database", "updateMsgDownFlaginfo" + " affected rows ret: " + ret);
		} catch (Exception e){
			Log.d("VEyes_Msg_Database", "updateMsgDownFlaginfo"+"() fail:"+e.getMessage());
			e.printStackTrace();
		}
	}
	
	// Clean date table
	public void deleteCachedMessages(int days) {
		long ret = -1;
		SQLiteDatabase db = msgSqlOpenHelper.getWritableDatabase();
		try {
			if(days == 3){
				ret = db.delete("DeviceMsgDate", "time < date(?,?,?)", new String[]{"now", "start of day", "-3 day"});
		
			}
			else if(days ==  7){
				ret = db.delete("DeviceMsgDate", "time < date(?,?,?)", new String[]{"now", "start of day", "-7 day"});
			}
			else if(days ==  -1){
				ret = db.delete("DeviceMsgDate", null, null);
			}
			
			Log.d("VEyes_Msg_Database", "deleteDateFlaginfo" + " affected rows ret: " + ret);
		} catch (Exception e) {
			Log.d("VEyes_Msg_Database", "deleteDateFlaginfo" + "() fail:"+ e.getMessage());
			e.printStackTrace();
		}		
	}
	
	// Fetch the number of messages in the local database
	public long getTotalCount() {
		// Stays 0 if the query throws.
		long count = 0;
		SQLiteDatabase db = msgSqlOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try{
			cursor = db.rawQuery("select count(*)" + 
					" from DeviceMsgInfo", null);
			cursor.moveToFirst();
			count = cursor.getLong(0);
		}catch(Exception e){
			Log.d("VEyes_Msg_Database", "getMsgCount" + "() fail:"+ e.getMessage());
			e.printStackTrace();
		}
		return count;
	}
	
	// Delete the records in message table older than the given number of days, or all of them for -1
	public void deleteStoredMessages(int days) {
		Object[] args = new Object[1];
		// Positive days prune by time, -1 clears the whole table through deleteAllMsgInfo, and 0
		// or other negative values do nothing.
		if(days > 0) {
			
			Calendar cal = Calendar.getInstance(TimeZone.getDefault());
			// Start of the current local day in seconds
			long start = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH)).getTimeInMillis() / 1000L;
			// For example, days = 7 subtracts 604800 seconds, so every message timed at or before
			// local midnight seven days back is deleted.
			long res = start- days * 86400;
			
			args[0] = (Object) res;
			
			SQLiteDatabase db = msgSqlOpenHelper.getWritableDatabase();
			try {
				db.execSQL("delete from DeviceMsgInfo where time <= ?",
						args);
			} catch (Exception e) {
				Log.d("VEyes_Msg_Database", "deleteMsg" + "() fail:"+ e.getMessage());
				e.printStackTrace();
			}
		}
		else if(days == -1) {
			deleteAllMsgInfo();
		}
			
	}
	
	// Fetch last low battery msg 
	public CloudMsgInfo.MsgContent getLatestMsg(String deviceID) {
		
		// If no battery event matches, an empty MsgContent is returned instead of null.
		CloudMsgInfo.MsgContent msg = new CloudMsgInfo.MsgContent();
		SQLiteDatabase db = msgSqlOpenHelper.getReadableDatabase();
		Cursor c = null;	// must be closed
		try
		{
			String type = "event_battery";
			
			// The subquery takes the newest time among this device's battery events; if
			// several rows match, the last one read wins.
			c = db.rawQuery("select * from DeviceMsgInfo where deviceid=? and type=? and time=(select max(time) from DeviceMsgInfo where deviceid=? and type=?)", new String[] {deviceID, type, deviceID, type });
			// Each matching row replaces msg, so only the last row read is returned.
			while(c.moveToNext()){
				Log.d("VEyes_Msg_Database", "cursor.getInt(cursor.getColumnIndex(time)" + c.getInt(c.getColumnIndex("time")));
				
				msg = new CloudMsgInfo.MsgContent();
				
				msg.type = c.getString(c.getColumnIndex("type"));
				msg.img = c.getString(c.getColumnIndex("img"));
				msg.video = c.getString(c.getColumnIndex("video"));
				msg.time = c.getInt(c.getColumnIndex("time"));
				msg.msgidx = c.getLong(c.getColumnIndex("msgidx"));
				msg.deviceid = c.getString(c.getColumnIndex("deviceid"));
				int aeskeyindex = c.getColumnIndex("aeskey"); 
				// getColumnIndex gives -1 for a missing column, so aeskey is read only when the
				// table has that column.
				if (aeskeyindex != -1) {
					msg.aeskey = c.getString(aeskeyindex);
				}
				msg.flag = c.getInt(c.getColumnIndex("flag"));
				msg.category = c.getString(c.getColumnIndex("category"));
				msg.doorflag = c.getInt(c.getColumnIndex("doorflag"));
				msg.downflag = c.getInt(c.getColumnIndex("downflag"));
				msg.username = c.getString(c.getColumnIndex("username"));
			}
			
		}catch(Exception e){
			Log.d("VEyes_Msg_Database", "getLastLowBattTime" + "() fail:"+ e.getMessage());
			e.printStackTrace();
		}finally {
			if(c != null) {
				c.close();
			}
			// The database is closed after the cursor, in the finally block, so this runs on both
			// success and failure.
			db.close();
		}
		return msg;
	}
	
	// Fetch date flag info
	public ArrayList<String> getMsgDays(String deviceID) {
		ArrayList<String> datelist = new ArrayList<String> ();
		SQLiteDatabase db = msgSqlOpenHelper.getReadableDatabase();
		Cursor c = null;
		try{
			// Grouping on deviceid and time returns each day string for this device only once.
			c = db.rawQuery("select * from DeviceMsgDate where deviceid=? group by deviceid, time", new String[]{deviceID });
			while(c.moveToNext()){
				datelist.add(c.getString(c.getColumnIndex("time")));
			}
		}catch(Exception e){
			Log.d("VEyes_Msg_Database", "getDateFlaginfo" + "() fail:"+ e.getMessage());
			e.printStackTrace();
		}finally {
			if(c != null) {
				c.close();
			}
			db.close();
		}
		return datelist;
	}
	
	// Get day msg info
	public List<CloudMsgInfo.MsgContent> getDayMessages(String deviceID, long time) {
		List<CloudMsgInfo.MsgContent> list = new ArrayList<CloudMsgInfo.MsgContent> ();
		SQLiteDatabase db = msgSqlOpenHelper.getReadableDatabase();
		// Must be closed
		Cursor c = null;
		try{
			
			c = db.rawQuery("select * from DeviceMsgInfo where deviceid=? and time>? and time<?",
					new String[]{deviceID, String.valueOf(time), String.valueOf(time+86400L)});
			while(c.moveToNext()){
				CloudMsgInfo.MsgContent msg = new CloudMsgInfo.MsgContent();
				msg.type = c.getString(c.getColumnIndex("type"));
				msg.img = c.getString(c.getColumnIndex("img"));
				msg.video = c.getString(c.getColumnIndex("video"));
				msg.time = c.getInt(c.getColumnIndex("time"));
				msg.msgidx = c.getLong(c.getColumnIndex("msgidx"));
				msg.deviceid = c.getString(c.getColumnIndex("deviceid"));
				int aeskeyindex = c.getColumnIndex("aeskey"); 
				if (aeskeyindex != -1) {
					msg.aeskey = c.getString(aeskeyindex);
				}
				msg.flag = c.getInt(c.getColumnIndex("flag"));
				msg.category = c.getString(c.getColumnIndex("category"));
				msg.doorflag = c.getInt(c.getColumnIndex("doorflag"));
				msg.downflag = c.getInt(c.getColumnIndex("downflag"));
				msg.username = c.getString(c.getColumnIndex("username"));
				list.add(msg);
				
			}
		}catch(Exception e){
			Log.d("VEyes_Msg_Database", "getDayMsginfo"+"() fail:"+e.getMessage());
			e.printStackTrace();
		}finally {
			if(c != null)
				c.close();
			db.close();
		}
		return list;
	}
	
	
}
