/*
 * Runs the logcat command as a child process and copies its output line by line into a new
 * timestamped file on a background thread. start and stop are synchronized on the single instance
 * and share the process field and the static started flag. copy runs on the worker thread and
 * clears that state itself when logcat's output ends, but only if the process it copied is still
 * the current one. That way a stop followed by a new start isn't undone when the old thread
 * finishes.
 */
package com.privaria.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Copies the logcat output the app can read (its own) into a file under the app's external files
 * folder ("logcat"), one file per start, until stop() or the end of the process.
 */
public class LogcatManager {
    private static final String TAG = "VEyes_LogcatManager";
    /**
     * Public and static so any caller can read it; it is true from a successful exec until stop
     * runs or the copy thread ends.
     */
    public static boolean started = false;
    private static LogcatManager instance;
    private Process process;

    public static synchronized LogcatManager getInstance() {
        if (instance == null) {
            instance = new LogcatManager();
        }
        return instance;
    }

    public synchronized void start(Context context) {
        if (started) {
            return;
        }
        // getExternalFilesDir returns null when external storage isn't available, so the internal
        // files folder is used instead.
        File dir = context.getExternalFilesDir("logcat");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "logcat");
        }
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "can't create " + dir);
            return;
        }
        // Locale.US keeps the digits ASCII whatever the device locale is; the name has one-second
        // resolution.
        String name = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".log";
        final File file = new File(dir, name);
        try {
            process = Runtime.getRuntime().exec(new String[] {"logcat", "-v", "time"});
        } catch (IOException e) {
            Log.e(TAG, "can't run logcat", e);
            return;
        }
        started = true;
        // A local copy for the thread, since stop may null the field while the thread still needs
        // the process and copy later compares against it.
        final Process running = process;
        new Thread(new Runnable() {
            @Override
            public void run() {
                copy(running, file);
            }
        }, "LogcatManager").start();
    }

    public synchronized void stop() {
        if (process != null) {
            process.destroy();
            process = null;
        }
        started = false;
    }

    private void copy(Process running, File file) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(running.getInputStream()));
             Writer writer = new FileWriter(file)) {
            String line;
            while ((line = reader.readLine()) != null) {
                writer.write(line);
                writer.write('\n');
                // Flushing every line keeps the file current even if the process is destroyed or
                // killed mid-stream.
                writer.flush();
            }
        } catch (IOException e) {
            Log.e(TAG, "logcat copy ended", e);
        }
        synchronized (this) {
            // Clears the state only if no stop and start replaced the process while this thread
            // was copying.
            if (process == running) {
                process = null;
                started = false;
            }
        }
    }
}
