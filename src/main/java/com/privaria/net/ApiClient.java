/*
 * Sends account-email requests (check, register, reset) to one HTTPS endpoint and reports an
 * integer result on the main thread. Each public method queues a Runnable on
 * BackgroundTasks.getRunner(). On that worker thread a run method builds a JSON body, and callApi
 * posts it and reads the response synchronously into a ResponseCallback. That callback turns the
 * HTTP status and the "ret" field of the JSON reply into one number, which notifyResult posts
 * through the main-looper Handler to the caller's ResultCallback. The result is 0 or the server's
 * nonzero "ret" value, -1 for a request or status failure, and -2 for a reply that cannot be
 * parsed.
 */
package com.privaria.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privaria.utils.BackgroundTasks;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
	public final static String TAG = "Veyes_"
			+ ApiClient.class.getSimpleName();
	private static ApiClient instance;
	private Handler handler;

	/**
	 * The handler is bound to the main looper, so results reach ResultCallback on the main thread
	 * no matter which thread ran the request.
	 */
	private ApiClient() {
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Creates the single instance lazily. Later calls return that same instance.
	 */
	public static ApiClient getInstance() {
		if (instance == null) {
			synchronized (ApiClient.class) {
				if (instance == null) {
					instance = new ApiClient();
				}
			}
		}
		return instance;
	}

	/**
	 * code is the HTTP status, or -1 when callApi failed. data is the read buffer, of which only
	 * the first buffersize bytes are valid, and it is null on failure.
	 */
	interface ResponseCallback {
		void onResponse(int code, byte[] data, int buffersize);
	}

	/**
	 * Returns at once. The outcome arrives later through callback on the main thread.
	 */
	public void checkEmailActive(
			final com.privaria.net.request.CheckEmailRequest request,
			final ResultCallback callback) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				runCheckEmail(request, callback);
			}
		};
		BackgroundTasks.getRunner().execute(runnable);
	}

	public void registerEmailAccount(
			final com.privaria.net.request.RegisterEmailRequest request,
			final ResultCallback callback) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				runRegisterEmail(request, callback);
			}
		};
		BackgroundTasks.getRunner().execute(runnable);
	}

	public void resetEmailAccount(
			final com.privaria.net.request.ResetEmailRequest request,
			final ResultCallback callback) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				runResetEmail(request, callback);
			}
		};
		BackgroundTasks.getRunner().execute(runnable);
	}

	/**
	 * Runs on the calling thread and blocks until the response is read or fails. The body is the
	 * command text followed directly by the JSON text, for example "checkemailactive" then
	 * "{"email":...}", posted to one fixed URL.
	 */
	private void callApi(String cmd, JSONObject json,
			final ResponseCallback callback) {
		// The response must declare a Content-Length from 1 to 1048575 bytes. A reply with no
		// declared length reports -1, because getContentLength returns -1 for it.
		int APISERVER_MAX_LEN = 1024 * 1024;

		// 请求体为命令名后直接拼接 JSON
		String url_send = cmd + json.toString();
		Log.d(TAG, "callAPIServer request: " + cmd);

		HttpsURLConnection conn = null;
		try {
			// With a null context no certificate assets are loaded, so this installs a factory
			// that uses platform trust. It replaces the process-wide default factory on every
			// call.
			SslConfig.installDefaultSsl(null);
			URL url = new URL("https://iot-api.example/mailaccount/api/");
			Log.d(TAG, "callAPIServer url: " + url.toString());
			conn = (HttpsURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			byte[] content = url_send.getBytes("UTF-8");
			// The declared length is the UTF-8 byte count, which is larger than the character
			// count when the body has non-ASCII text.
			conn.setFixedLengthStreamingMode(content.length);
			OutputStream out = conn.getOutputStream();
			out.write(content);
			out.flush();

			// Asking for the length sends the request and waits for the response headers.
			int length = conn.getContentLength();

			if (length > 0 && length < APISERVER_MAX_LEN) {
				byte[] buffer = new byte[APISERVER_MAX_LEN];

				InputStream in = conn.getInputStream();

				int totalRead = 0;
				int read = 0;
				// A single read may return fewer bytes than requested, so reading continues until
				// length bytes arrive or read returns 0 or -1 at end of stream. Example: a length
				// of 300 delivered as 200 and then 100 bytes leaves totalRead at 300.
				for (; totalRead < length; totalRead += read) {
					read = in.read(buffer, totalRead, APISERVER_MAX_LEN
							- totalRead);
					if (read <= 0)
						break;
				}

				// A body shorter than the declared length is reported as -1 with no data.
				if (totalRead != length) {
					callback.onResponse(-1, null, 0);
					Log.w(TAG, "Unmatch ContentLength:" + length + ",read:"
							+ totalRead);
					return;
				}
				Log.d(TAG, "Read ContentLength:" + length);

				// The status is read only after the body. For error statuses getInputStream throws
				// first, so the catch reports -1 instead of the status.
				int code = conn.getResponseCode();
				callback.onResponse(code, buffer, totalRead);
			} else {
				callback.onResponse(-1, null, 0);
				Log.e(TAG, "ContentLength:" + length + " err");
			}
		} catch (Exception e) {
			Log.w(TAG, "callAPIServer err:", e);
			callback.onResponse(-1, null, 0);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Posts the result to the main thread. A null callback is allowed and receives nothing.
	 */
	private void notifyResult(final int ret, final ResultCallback callback) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (callback != null) {
					callback.onResult(ret);
				}
			}
		};
		handler.post(runnable);
	}

	/**
	 * Runs on the worker thread. Only HTTP 200 or 210 with a body is parsed. Example: a body
	 * {"ret":3} gives onResult(3), a body with no "ret" gives -1, an unparseable body gives -2,
	 * and any other status gives -1.
	 */
	private void runCheckEmail(com.privaria.net.request.CheckEmailRequest request, final ResultCallback callback) {
		String cmd = "checkemailactive";
		JSONObject json = new JSONObject();
		try {
			json.put("email", request.email);
			json.put("app", request.app);
			json.put("language", request.language);
			json.put("iscreate", request.isCreate);
			Log.d(TAG, "checkEmailActive:" + json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			notifyResult(-1, callback);
			return;
		}

		callApi(cmd, json, new ResponseCallback() {

			@Override
			public void onResponse(int code, byte[] responseContent, int buffersize) {
				int ret = code;
				String responseString = null;
				if ((code == 200 || code == 210) && responseContent != null) {
					try {
						responseString = new String(responseContent, 0,
								buffersize, "UTF-8");
						Log.d(TAG, "checkEmailActive: responseString:" + responseString);
						JSONObject rtn = new JSONObject(responseString);
						int result = rtn.optInt("ret", -1);
						if(result==0){
							notifyResult(result, callback);
							return;
						}else{
							Log.w(TAG, "checkEmailActive err:" + responseString);
							notifyResult(result, callback);
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
						ret = -2;
					}
				} else {
					Log.w(TAG, "checkEmailActive code:" + code);
					ret = -1;
				}

				notifyResult(ret, callback);
			}
		});
	}


	/**
	 * Handles the reply exactly like runCheckEmail. The body carries uuid, passwd, code and app,
	 * but only uuid is logged.
	 */
	private void runRegisterEmail(com.privaria.net.request.RegisterEmailRequest request, final ResultCallback callback) {
		String cmd = "registeremailaccount";
		JSONObject json = new JSONObject();
		try {
			json.put("uuid", request.uuid);
			json.put("passwd", request.passwd);
			json.put("code", request.code);
			json.put("app", request.app);
			Log.d(TAG, "registerEmailAccount:" + request.uuid);
		} catch (JSONException e) {
			e.printStackTrace();
			notifyResult(-1, callback);
			return;
		}

		callApi(cmd, json, new ResponseCallback() {

			@Override
			public void onResponse(int code, byte[] responseContent, int buffersize) {
				int ret = code;
				String responseString = null;
				if ((code == 200 || code == 210) && responseContent != null) {
					try {
						responseString = new String(responseContent, 0,
								buffersize, "UTF-8");
						Log.d(TAG, "registerEmailAccount: responseString:" + responseString);
						JSONObject rtn = new JSONObject(responseString);
						int result = rtn.optInt("ret", -1);
						if(result==0){
							notifyResult(result, callback);
							return;
						}else{
							Log.w(TAG, "registerEmailAccount err:" + responseString);
							notifyResult(result, callback);
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
						ret = -2;
					}
				} else {
					Log.w(TAG, "registerEmailAccount code:" + code);
					ret = -1;
				}

				notifyResult(ret, callback);
			}
		});
	}

	/**
	 * Same request fields, reply handling and logging as runRegisterEmail, sent with the command
	 * "resetemailaccount".
	 */
	private void runResetEmail(com.privaria.net.request.ResetEmailRequest request, final ResultCallback callback) {
		String cmd = "resetemailaccount";
		JSONObject json = new JSONObject();
		try {
			json.put("uuid", request.uuid);
			json.put("passwd", request.passwd);
			json.put("code", request.code);
			json.put("app", request.app);
			Log.d(TAG, "resetEmailAccount:" + request.uuid);
		} catch (JSONException e) {
			e.printStackTrace();
			notifyResult(-1, callback);
			return;
		}

		callApi(cmd, json, new ResponseCallback() {

			@Override
			public void onResponse(int code, byte[] responseContent, int buffersize) {
				int ret = code;
				String responseString = null;
				if ((code == 200 || code == 210) && responseContent != null) {
					try {
						responseString = new String(responseContent, 0,
								buffersize, "UTF-8");
						Log.d(TAG, "resetEmailAccount: responseString:" + responseString);
						JSONObject rtn = new JSONObject(responseString);
						int result = rtn.optInt("ret", -1);
						if(result==0){
							notifyResult(result, callback);
							return;
						}else{
							Log.w(TAG, "resetEmailAccount err:" + responseString);
							notifyResult(result, callback);
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
						ret = -2;
					}
				} else {
					Log.w(TAG, "resetEmailAccount code:" + code);
					ret = -1;
				}

				notifyResult(ret, callback);
			}
		});
	}

}
