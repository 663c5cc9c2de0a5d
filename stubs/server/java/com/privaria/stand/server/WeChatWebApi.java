// Stands in for WeChat's sign-in web API (the code exchange and user info GETs), as plain HTTP on loopback.
package com.privaria.stand.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * /sns/oauth2/access_token?appid=&secret=&code=&grant_type=authorization_code answers
 * {"access_token","expires_in","refresh_token","openid","scope","unionid"}, the user's ids made
 * from the code (the same code is the same WeChat user); /sns/userinfo?access_token=&openid=
 * answers {"openid","nickname","headimgurl","unionid"} for a token it issued. Errors are
 * {"errcode","errmsg"}: 40029 no code, 40014 unknown token or another user's openid.
 */
public class WeChatWebApi {

    /** access_token -> {openid, unionid} */
    private final Map<String, String[]> tokens = new HashMap<>();
    private HttpServer server;

    /** port 0 takes any free port (see getUrl). */
    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sns/oauth2/access_token", this::accessToken);
        server.createContext("/sns/userinfo", this::userInfo);
        server.start();
    }

    /** What the app's system property "veyes.wechat.api" takes. */
    public synchronized String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    private void accessToken(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String code = query.getOrDefault("code", "");
        try {
            if (code.isEmpty()) {
                answer(exchange, error(40029, "invalid code"));
                return;
            }
            // The secret and grant_type are never read and any appid is accepted, unlike WeChat,
            // which rejects a wrong appid or secret; the same code can also be exchanged any
            // number of times here, while WeChat takes each code only once.
            String openid = "o" + CloudServer.md5(query.get("appid") + ":" + code).substring(0, 27);
            String unionid = "u" + CloudServer.md5(code).substring(0, 27);
            String accessToken = CloudServer.md5("token:" + code);
            synchronized (this) {
                // Tokens are never removed, so they stay valid for as long as the server runs,
                // whereas WeChat expires them after the expires_in seconds sent below.
                tokens.put(accessToken, new String[] {openid, unionid});
            }
            answer(exchange, new JSONObject().put("access_token", accessToken).put("expires_in", 7200)
                    .put("refresh_token", CloudServer.md5("refresh:" + code)).put("openid", openid)
                    .put("scope", "snsapi_userinfo").put("unionid", unionid));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void userInfo(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String[] user;
        synchronized (this) {
            user = tokens.get(query.get("access_token"));
        }
        try {
            if (user == null || !user[0].equals(query.get("openid"))) {
                answer(exchange, error(40014, "invalid access_token"));
                return;
            }
            answer(exchange, new JSONObject().put("openid", user[0]).put("nickname", "WeChat " + user[1].substring(1, 7))
                    .put("headimgurl", "").put("unionid", user[1]));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("errcode", code).put("errmsg", message);
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
