/*
 * A single shared manager that runs download tasks one after another on a dedicated HandlerThread
 * and queues a sweep of leftover ".tmp" files when it is created. Tasks report start, progress and
 * outcome through DownloadListener and call cancel on this manager when they finish. release
 * cancels the listed tasks, drops queued ones and quits the thread.
 */
package com.privaria.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.privaria.AppPrefs;
import com.privaria.gallery.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpDownloadManager {
	public interface DownloadListener {
		void onStart(DownloadTask task);
		void onProgress(DownloadTask task, int progress);
		void onComplete(DownloadTask task, boolean completed);
	}
	
	private List<DownloadTask> tasks = new ArrayList<>();
	private Map<DownloadTask, FileInfo> taskInfo = new HashMap<>();
	/**
	 * One looper thread means posted tasks and the temp cleanup run strictly in posting order, so
	 * a long download delays everything queued behind it.
	 */
	private HandlerThread thread = new HandlerThread("HttpDownload");
	private Handler handler;
	private static HttpDownloadManager instance;
	
	private HttpDownloadManager() {
		// The thread must be started before getLooper, which waits until the looper is ready.
		thread.start();
		handler = new Handler(thread.getLooper());

		// This is posted, so it runs on the worker before any task submitted afterwards.
		cleanTempFiles();
	}
	
	public static void init() {
		instance = new HttpDownloadManager();
	}
	
	public static void release() {
		if (instance == null) return;
		// Locks the list just as cancel does. removeCallbacks drops tasks still waiting in the
		// queue, while a running task only sees its cancelled flag.
		synchronized(instance.tasks) {
			for (DownloadTask task : instance.tasks) {
				task.cancel();
				instance.handler.removeCallbacks(task);
			}
			instance.tasks.clear();
		}
		instance.thread.quit();
	}
	
	public static HttpDownloadManager getInstance() {
		// Created on first use if init has not run yet.
		if (instance == null) init();
		return instance;
	}
	
	public void submit(DownloadTask task) {
		handler.post(task);
	}
	
	public void cancel(DownloadTask task) {
		synchronized(tasks) {
			tasks.remove(task);
		}
		task.cancel();
		// Removes the task if it is still queued; a download already running stops at its next
		// read check.
		handler.removeCallbacks(task);
	}

	// removes leftover ".tmp" files of unfinished downloads
	public void cleanTempFiles() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				File path = new File(AppPrefs.cameraDir);
				if (!path.isDirectory() || !path.exists()) {
					return;
				}
				File[] files = path.listFiles();
				if (files == null) {
					return;
				}
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (file.isDirectory()) {
						continue;
					}
					String fileName = file.getName();
					// Names starting with a dot are skipped even if they end in ".tmp".
					if (fileName.length() <= 0 || fileName.startsWith(".")) {
						continue;
					}
					if (fileName.endsWith(".tmp")) {
						Log.d("Vpai_HttpDownloadManager", "delete tmp file: " + fileName);
						file.delete();
					}
				}
			}
		});
	}
}
