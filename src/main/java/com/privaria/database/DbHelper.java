package com.privaria.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

// Basic SQLite Database Creator
public class DbHelper extends SQLiteOpenHelper{

	public DbHelper(Context context, String name){
		// Version 139 must be raised together with a new step in onUpgrade whenever the schema
		// changes.
		super(context, name, null, 139);
		Log.d("SqlOpenHelper", "SqlOpenHelper->version:139");
	}
	
	// This method is only called when the database is created for the first 
	// time, allowing the application to initialize the database.
	// Create device binding info table
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("SqlOpenHelper", "SqlOpenHelper->onCreate()");
			
		createDeviceBindingTable(db);
	}

	// This method is called when the database needs to be upgraded. 
	// Adds the columns missing from older versions of DeviceBindingInfo.
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("SqlOpenHelper", "SqlOpenHelper->onUpgrade()");
		
		if (oldVersion < 139)			
		{
			Log.d("SqlOpenHelper", "upgrade database from "+oldVersion+" to 139");
			// Steps are cumulative: a database at 137 or older runs both blocks, adding expiretime
			// and disable here and battery below.
			if(oldVersion <= 137){	// for DeviceBindingInfo table
				try {
					db.execSQL("ALTER TABLE DeviceBindingInfo ADD expiretime INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE DeviceBindingInfo ADD disable INTEGER");
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(oldVersion <= 138){	// for DeviceBindingInfo table
				try {
					db.execSQL("ALTER TABLE DeviceBindingInfo ADD battery INTEGER DEFAULT -1");
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	// Create device binding information table
	private void createDeviceBindingTable(SQLiteDatabase db){
		try {
			
			// New installs create every column at once, so this list must match the columns the
			// upgrade steps add.
			db.execSQL("CREATE TABLE IF NOT EXISTS DeviceBindingInfo (serialnum       TEXT,deviceid        TEXT,mcu             TEXT,macaddress      TEXT,mod             TEXT,man             TEXT,firmware        TEXT,updatetime      INTEGER,devicename      TEXT,status          INTEGER,usertype        INTEGER,lasttime       INTEGER,lastlowbatt     INTEGER,cat     TEXT,ap_ssid     TEXT,ap_ip     TEXT,expiretime     INTEGER,disable     INTEGER,battery     INTEGER);");
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
