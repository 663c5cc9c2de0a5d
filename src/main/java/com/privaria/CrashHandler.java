package com.privaria;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.pelvevan.veyes.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Global handler: instead of crashing it posts a toast, and falls back to the previous handler
 * when no toast was shown or the exception ended the thread that would show it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance = new CrashHandler();
	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * Created on the thread that first loads this class, and the toast is posted to that thread's
	 * looper.
	 */
	private Handler handler = new Handler();
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		// A second init keeps the previous handler of the first rather than this one.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// A null throwable goes to the previous handler, and so does one on the toast's own
		// thread, whose looper it ended. Any other throwable is consumed, so the default handler
		// is not called for it.
		if ((thread == handler.getLooper().getThread() || !showCrashToast(ex)) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private boolean showCrashToast(Throwable ex) {
		if (ex == null) {
			return false;
		}

		// Posted rather than shown directly, because the crash may happen on a thread without a
		// looper.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, R.string.crash_tip, Toast.LENGTH_LONG).show();
			}
		});

		return true;
	}
}
