/*
 * Posts a JSON configuration message to a sysconfig.cgi endpoint over HTTP and reports the outcome
 * through a listener. The base URL comes from the "veyes.sysconfig" system property, or a built-in
 * default when that property is unset.
 */
package com.privaria.camera.qrcode;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SysConfigClient {

    /**
     * Returns a new object on every call rather than a shared instance.
     */
    public static SysConfigClient getInstance(){
        return new SysConfigClient();
    }

    public void postConfig(String jsonMsg, final ResponseListener listener){
        // A new OkHttpClient is built for each request; nothing is shared between calls.
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, jsonMsg);
        Request request=new Request.Builder()
                .post(body)
                .url(System.getProperty("veyes.sysconfig", "http://192.168.100.1:4678") + "/sysconfig.cgi")
                .build();
        // enqueue returns at once, and OkHttp calls both callbacks on its own worker thread, so a
        // listener that touches views must switch to the main thread itself.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("VEyes_HttpManager", "onFailure: ");
                listener.onFailure2();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("VEyes_HttpManager", "onResponse: ");
                listener.onResponse2(response.body().string());
            }
        });
    }

    public interface ResponseListener{
        void onFailure2();
        void onResponse2(String result);
    }
}
