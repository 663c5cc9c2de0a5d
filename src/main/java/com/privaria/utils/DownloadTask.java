/*
 * Downloads one URL over HTTP into a file. It first writes to a ".tmp" sibling and renames that
 * into place only when the whole body arrives without cancellation. It runs on the manager's
 * handler thread and reports start, rising whole-number percentages and a final success flag
 * through the listener. Every outcome ends by asking HttpDownloadManager to drop the task. The
 * cancelled flag is polled between reads, so cancel takes effect only after the current read
 * returns.
 */
package com.privaria.utils;

import android.util.Log;

import com.privaria.AppPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadTask implements Runnable {
	
	private String url;
	private String fileName;
	private String filePath;
	private boolean running=false;
	private boolean cancelled = false;
	private boolean completed = false;
	private int progress = 0;
	private HttpDownloadManager.DownloadListener listener;

    /**
     * Default directory. The four-argument constructor overrides it and rebuilds filePath, because
     * the three-argument constructor has already joined the old directory.
     */
    private String savePath = AppPrefs.cameraDir;

	public DownloadTask(String fileName, String url, HttpDownloadManager.DownloadListener listener) {
		this.fileName = fileName;
		this.filePath = savePath + "/" + fileName;
		this.url = url;
		this.listener = listener;
	}

    public DownloadTask(String fileName, String url, HttpDownloadManager.DownloadListener listener, final String savePath) {
        this(fileName, url, listener);
        this.savePath = savePath;
        this.filePath = this.savePath + "/" + fileName;
    }
	
	public void cancel() {
		if (!cancelled) {
			cancelled = true;
		}
	}

	@Override
	public void run() {
		if (listener != null){
			listener.onStart(this);
			listener.onProgress(this, 0);
		}
		HttpURLConnection connection = null;
		try {
			//下载的地址
		    URL httpUrl = new URL(url);
		    //打开网络连接
		    connection = (HttpURLConnection) httpUrl.openConnection();
			final String pathName = filePath;
			final String pathNameTemp = pathName + ".tmp";
			Log.d("VPai_DownloadTask", "pathName = " + pathName);
			
			int total = connection.getContentLength();
			// The body must leave at least 300,000,000 bytes free in savePath. For example, with
			// 1,000,000,000 bytes available, bodies up to 700,000,000 are accepted. Otherwise
			// nothing is written and the listener gets a false completion.
			if (total <= (EmailUtil.getAvailableSize(savePath) - 300*1000*1000)) {	// keep 300 MB free
				File file = new File(pathName);
				File fileTemp = new File(pathNameTemp);
				InputStream is = connection.getInputStream();
				// Old final and temp files are deleted first, so a new download fully replaces
				// them.
				if (file.exists()) {
					Log.i("VPai_DownloadTask", "file exists,delete it");
					file.delete();
				}
				if (fileTemp.exists()) {
					fileTemp.delete();
				}
				String dir = file.getParentFile().getAbsolutePath();
				Log.i("VPai_DownloadTask", "dir = " + dir);
				File parentDir = new File(dir);
				if (!parentDir.exists()) {
					parentDir.mkdirs();
				}
				fileTemp.createNewFile();
				OutputStream os = new FileOutputStream(fileTemp);
				int size;
				int downloadedSize = 0;
				byte[] b = new byte[1024];  //每次读取一这么多
                int lastProgress = 0;
				while ((size = is.read(b)) != -1 && !cancelled) {
					os.write(b, 0, size);
					downloadedSize += size;
                    // Example: 5,120 of 10,240 bytes gives 50. The listener hears only percentages
                    // higher than the last one reported, not every chunk.
                    int currentProgress = (int) (downloadedSize * 1.0f / total * 100);
                    if (currentProgress > lastProgress) {
						progress = currentProgress;
						if (listener != null) {
							listener.onProgress(this, currentProgress);
						}
                        lastProgress = currentProgress;
					}
				}
				os.flush();
				os.close();
				is.close();
				// On cancellation the target file stays absent, and the check below deletes the
				// partial temp file.
				if (cancelled) {
					if (listener != null) {
						listener.onComplete(this, false);
					}
				} else {
					fileTemp.renameTo(file);
					// progress and completed are set before the callbacks, so a listener reading
					// the task sees the finished state.
					progress = 100;
					completed = true;
					if (listener != null) {
						listener.onProgress(this, 100);
						listener.onComplete(this, true);
					}
				}
				// Deletes the partial file after a cancellation; after a successful rename the
				// temp name no longer exists.
				if (fileTemp.exists()) {
					fileTemp.delete();
				}
			} else {
				if (listener != null) {
					listener.onComplete(this, false);
				}
			}
		} catch (MalformedURLException e) {
			Log.e("VPai_DownloadTask", e.getMessage());
			if (listener != null) {
				listener.onComplete(this, false);
			}
		} catch (IOException e) {
			Log.e("VPai_DownloadTask", e.getMessage());
			if (listener != null) {
				listener.onComplete(this, false);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Runs on every outcome, removing the task from the manager's list and setting its
			// cancelled flag, which nothing reads after this point.
			HttpDownloadManager.getInstance().cancel(this);
		}
	}
}
