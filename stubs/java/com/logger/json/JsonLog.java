// Stand-in for a JSON log helper: writes the text to the Android log.
package com.logger.json;

import android.util.Log;

public class JsonLog {

    private static final String TAG = "JsonLog";

    public static void print(String json) {
        Log.d(TAG, json);
    }
}
