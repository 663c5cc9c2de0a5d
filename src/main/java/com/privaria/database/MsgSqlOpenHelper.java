/*
 * Creates and upgrades the SQLite store for device messages: DeviceMsgInfo holds one row per
 * message, and DeviceMsgDate holds one row per device and time. Android calls onCreate when the
 * database file is new and onUpgrade when its stored version is lower than VERSION. The upgrade
 * adds whichever DeviceMsgInfo columns the old schema lacked, so both paths end with the same
 * columns.
 */
package com.privaria.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MsgSqlOpenHelper extends SQLiteOpenHelper {
    /**
     * This is passed to the superclass as the schema version; raising it makes an existing
     * database go through onUpgrade with its old number.
     */
    private static final int VERSION = 45;

    public MsgSqlOpenHelper(Context context, String name) {
        super(context, name, null, VERSION);
        Log.d("VEyes_MsgSqlOpenHelper", "MsgSqlOpenHelper->version:" + VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("VEyes_MsgSqlOpenHelper", "MsgSqlOpenHelper->onCreate()");
        // Both statements share one try, so if the first fails, the second is skipped and the
        // error is only printed; IF NOT EXISTS leaves tables that already exist untouched.
        try {
            String sql = "CREATE TABLE IF NOT EXISTS DeviceMsgInfo (" +
                    "msgidx     INTEGER primary key," +
                    "deviceid   TEXT,"+
                    "type       TEXT,"+
                    "img        TEXT,"+
                    "video      TEXT,"+
                    "aeskey     TEXT,"+
                    "time       INTEGER,"+
                    "flag       INTEGER,"+
                    "category   TEXT, "+
                    "doorflag   INTEGER,"+
                    "downflag   INTEGER,"+
                    "username   TEXT );";

            db.execSQL(sql);

            // The composite key allows one row per device and time string, so inserting the same
            // pair again breaks the key constraint.
            String sql_devid_time = "CREATE TABLE IF NOT EXISTS DeviceMsgDate (" +
                    "deviceid   TEXT," +
                    "time       TEXT," +
                    "PRIMARY KEY(deviceid,time));";
            db.execSQL(sql_devid_time);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("VEyes_MsgSqlOpenHelper", "MsgSqlOpenHelper->onUpgrade()");
        Log.d("VEyes_MsgSqlOpenHelper", "upgrade database from " + oldVersion
                + " to " + VERSION);
        // Only the first matching branch runs, so each branch lists every column added after its
        // version. For example, oldVersion 40 fails the first two tests, matches <= 41, and adds
        // category, doorflag, downflag and username, since aeskey and flag already exist.
        if (oldVersion <= 36) {
            // One try wraps all the ALTERs in a branch, so a failing one stops the rest of that
            // branch and the error is only printed.
            try{
                db.execSQL("ALTER TABLE DeviceMsgInfo ADD COLUMN aeskey TEXT;");
                db.execSQL("ALTER TABLE DeviceMsgInfo ADD COLUMN flag INTEGER;");
                db.execSQL("ALTER TABLE DeviceMsgInfo ADD COLUMN category TEXT;");
                db.execSQL("ALTER TABLE DeviceMsgInfo ADD COLUMN doorflag INTEGER;");
                db.execSQL("ALTER TABLE DeviceMsgInfo ADD COLUMN downflag INTEGER;");
                db.execSQL("ALTER TABLE DeviceMsgInfo ADD COLUMN username TEXT;");

            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (oldVersion <= 37) {
            try {
                db.execSQL("ALTER TABLE DeviceMsgInfo ADD COLUMN flag INTEGER;");
                db.execSQL("ALTER TABLE DeviceMsgInfo ADD COLUMN category TEXT;");
                db.execSQL("ALTER TABLE DeviceMsgInfo ADD COLUMN doorflag INTEGER;");
                db.execSQL("ALTER TABLE DeviceMsgInfo ADD COLUMN downflag INTEGER;");
                db.execSQL("ALTER TABLE DeviceMsgInfo ADD COLUMN username TEXT;");

            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (oldVersion <= 41) {
            try {
                db.execSQL("ALTER TABLE DeviceMsgInfo ADD COLUMN category TEXT;");
                db.execSQL("ALTER TABLE DeviceMsgInfo ADD COLUMN doorflag INTEGER;");
                db.execSQL("ALTER TABLE DeviceMsgInfo ADD COLUMN downflag INTEGER;");
                db.execSQL("ALTER TABLE DeviceMsgInfo ADD COLUMN username TEXT;");

            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (oldVersion <= 42) {
            try {
                db.execSQL("ALTER TABLE DeviceMsgInfo ADD COLUMN doorflag INTEGER;");
                db.execSQL("ALTER TABLE DeviceMsgInfo ADD COLUMN downflag INTEGER;");
                db.execSQL("ALTER TABLE DeviceMsgInfo ADD COLUMN username TEXT;");

            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (oldVersion <= 43) {
            try {
                db.execSQL("ALTER TABLE DeviceMsgInfo ADD COLUMN downflag INTEGER;");
                db.execSQL("ALTER TABLE DeviceMsgInfo ADD COLUMN username TEXT;");

            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (oldVersion <= 44) {
            // A version 44 database lacks only username.
            try {
                db.execSQL("ALTER TABLE DeviceMsgInfo ADD COLUMN username TEXT;");

            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (oldVersion < 45) {
            try {
                Log.d("VEyes_MsgSqlOpenHelper", "upgrade : drop");
                db.execSQL("DROP TABLE DeviceMsgInfo");
                db.execSQL("DROP TABLE DeviceMsgDate");
            } catch (SQLException e) {
                e.printStackTrace();
            }
            onCreate(db);
        }
    }
}
