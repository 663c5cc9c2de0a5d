/*
 * Runs HTTP requests one at a time on a single background HandlerThread and passes the response
 * text to a callback on that same thread. A lazily created static instance owns the thread and its
 * Handler. The request methods post Runnables to that Handler, and the static httpGet and httpPost
 * do the blocking work, so they can also be called directly. Failures reach the callback as null,
 * except when httpPost throws.
 */
package com.privaria.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.privaria.net.SslConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class HttpRequestManager {

    /**
     * Set by initialize() or by the first getInstance(); every initialize() call replaces it with
     * a new instance that has its own worker thread.
     */
    private static HttpRequestManager instance = null;
    private HandlerThread workerThread = null;
    /**
     * Bound to the worker thread's looper, so posted requests run there one after another in
     * posting order.
     */
    private Handler handler = null;
    final static HostnameVerifier trustAllHostnames = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    public interface HttpResponseCallback {
        void onHttpResponse(String httpResponse);
    }

    /**
     * The thread is started before getLooper() is called, because an unstarted HandlerThread has
     * no looper to give the Handler.
     */
    private HttpRequestManager () {
        workerThread = new HandlerThread("http work");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
    }

    public static void initialize (){
        instance = new HttpRequestManager();
    }

    /**
     * Only quits the looper; the field keeps the instance, so getInstance() still returns it, and
     * its posts no longer run until initialize() creates a new one.
     */
    public static void release (){
        instance.workerThread.quit();
    }

    public static HttpRequestManager getInstance (){
        if (null == instance){
            initialize();
        }

        return instance;
    }

    /**
     * Only status 200 counts as success: the body is read in 1 KB chunks and decoded as UTF-8. Any
     * other status, a malformed URL or an I/O error reaches the callback as null. The connect
     * timeout is 2 seconds.
     */
    public void requestHttp2(final String url, final HttpResponseCallback callback){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("VEyes_HttpRequestManager","requestHttp()");
                HttpURLConnection connection = null;
                try {
                    URL urlObj = new URL(url);
                    connection = (HttpURLConnection) urlObj.openConnection();
                    connection.setConnectTimeout(2000);
                    int code = connection.getResponseCode();
                    if (HttpURLConnection.HTTP_OK == code ){
                        InputStream is = connection.getInputStream();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);
                            bos.flush();
                        }
                        callback.onHttpResponse(bos.toString("utf-8"));
                    } else {
                        callback.onHttpResponse(null);
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    callback.onHttpResponse(null);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onHttpResponse(null);
                } finally {
                    // connection is still null when the URL is malformed, so only a connection
                    // that was opened gets disconnected.
                    if (connection !=null ) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Only spaces are escaped before parsing, so "a b" becomes "a%20b" and other characters pass
     * unchanged. httpGet's result, possibly null, goes to the callback on the worker thread.
     */
    public void requestHttpGet(final String url, final HttpResponseCallback callback){
        handler.post(new Runnable() {
            @Override
            public void run() {
                String urlNmae = url;
                String response = httpGet(urlNmae.replace(" ", "%20"));
                callback.onHttpResponse(response);
            }
        });
    }

    /**
     * Blocks the calling thread. Any status from 200 to 399 is read as text, and every line gets a
     * trailing newline, so the body "a\r\nb" returns "a\nb\n". Other statuses, malformed URLs and
     * I/O errors return null, because response is only created on the success path.
     */
    public static  String httpGet(String urlName) {
        String result = null;
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        StringBuilder response = null;

        SslConfig.installDefaultSsl(null);
        try {
            URL url = new URL(urlName);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Charset", "UTF-8");

            int code = connection.getResponseCode();
            Log.d("VEyes_HttpRequestManager","openConnection getResponseCode:"+code);
            if (code >= 200 && code < 400) {
                // InputStreamReader without a charset decodes with the platform default, whatever
                // the Charset request header says.
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String line;
                response = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    response.append(line);
                    response.append("\n");
                }
            } else {
                // Only the error stream object is logged; its content is never read.
                Log.e("VEyes_HttpRequestManager","error stream: " + connection.getErrorStream());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (null != response) {
            result = response.toString();
        }

        return result;
    }

    /**
     * If httpPost throws, the exception is only printed and the callback is never called, so a
     * caller gets no null in that case.
     */
    public void requestHttpsPost(final String post, final String path,
                                 final HttpResponseCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("VEyes_HttpRequestManager","requestHttpsPost");
                try {
                    String response = httpPost(post, path);
                    callback.onHttpResponse(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends post as the request body with 5-second connect and read timeouts, then reads the reply
     * the same way httpGet does. getBytes() without a charset encodes with the platform default.
     * I/O and URL errors are caught and return null. Other exceptions, such as the one a null post
     * causes, escape through the throws clause.
     */
    public static  String httpPost(String post, String pathName)  throws Exception{
        String result = null;
        URL url = null;
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        StringBuilder response = null;

        SslConfig.installDefaultSsl(null);
        try {
            url = new URL(pathName);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestMethod("POST");
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // The body is written before getResponseCode(), which completes the request; the
            // output stream cannot be written once the response has been read.
            OutputStream out = connection.getOutputStream();
            out.write(post.getBytes());
            out.flush();

            int code = connection.getResponseCode();
            Log.d("VEyes_HttpRequestManager","openConnection getResponseCode:"+code);
            if (code >= 200 && code < 400) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String line;
                response = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    response.append(line);
                    response.append("\n");
                }
            } else {
                Log.e("VEyes_HttpRequestManager","error stream: " + connection.getErrorStream());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (null != response) {
            result = response.toString();
        }

        return result;
    }
}
