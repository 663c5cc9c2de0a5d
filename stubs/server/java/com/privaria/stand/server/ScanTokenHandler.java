// Stands in for the cloud's PC-client login API (POST /pcapi/scan_token), as a handler for a com.sun.net.httpserver HTTP(S) stand-in.
package com.privaria.stand.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * A PC client shows a QR {"platform":"VPaiHome","func":"pclogin","token":<issueToken()>}; the app
 * posts {"token","userUUID","pair"} here. {"ret":0} when the token was issued and not yet used,
 * pair is the MD5 hex of "saltforpc" + token and userUUID is an account of the CloudServer;
 * {"ret":511} otherwise. Mount it at "/pcapi/scan_token".
 */
public class ScanTokenHandler implements HttpHandler {
    private static final SecureRandom random = new SecureRandom();

    private final CloudServer server;
    private final Set<String> tokens = new HashSet<>();

    public ScanTokenHandler(CloudServer server) {
        this.server = server;
    }

    /** A new token, as a PC client would get one to show in its QR. */
    public synchronized String issueToken() {
        String token = Long.toHexString(random.nextLong());
        tokens.add(token);
        return token;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int ret = 511;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String token = body.optString("token");
            synchronized (this) {
                if ("POST".equals(exchange.getRequestMethod())
                        && CloudServer.md5("saltforpc" + token).equals(body.optString("pair"))
                        && server.getAccount(body.optString("userUUID")) != null && tokens.remove(token)) {
                    ret = 0;
                }
            }
        } catch (JSONException e) {
            ret = 4;
        }
        byte[] answer = ("{\"ret\":" + ret + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
