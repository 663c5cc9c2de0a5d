// Stands in for the cloud's storage of event pictures and clips (plain HTTP on loopback) and for the request msgdelete.
package com.privaria.stand.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Serves the files under the data folder's "storage" while the CloudServer runs. A message's
 * "img" and "video" hold a storage path ("/<deviceid>/<name>"), sent to the app as that file's
 * URL. msgdelete drops the account's messages it names.
 */
public class EventStorage {
    private final CloudServer server;
    private final File folder;
    private HttpServer http;

    private EventStorage(CloudServer server, File folder) {
        this.server = server;
        this.folder = folder;
    }

    public static EventStorage register(CloudServer server, File dataFolder) {
        EventStorage storage = new EventStorage(server, new File(dataFolder, "storage"));
        server.addHandler("msgdelete", storage::msgdelete);
        return storage;
    }

    void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    /** A copy of a message's content with its storage paths given as URLs. */
    JSONObject withUrls(JSONObject content) throws JSONException {
        JSONObject sent = new JSONObject(content.toString());
        for (String key : new String[]{"img", "video"}) {
            String path = sent.optString(key);
            if (path.startsWith("/") && http != null) {
                InetSocketAddress address = http.getAddress();
                sent.put(key, "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + path);
            }
        }
        return sent;
    }

    private void serve(HttpExchange exchange) throws IOException {
        File root = folder.getCanonicalFile();
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!"GET".equals(exchange.getRequestMethod()) || !file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * {"deviceid" ("" for all the account's devices), "all", "ids", "stime", "etime"}: all drops
     * every message, else the ids given, else those whose time lies from stime to etime.
     */
    private void msgdelete(CloudServer.Client client, JSONObject body) throws JSONException {
        if (client.account == null) {
            client.send(CloudServer.reply("msgdelete", 507));
            return;
        }
        String deviceid = body.optString("deviceid");
        boolean all = body.optBoolean("all");
        Set<Long> ids = new HashSet<>();
        JSONArray idList = body.optJSONArray("ids");
        for (int i = 0; idList != null && i < idList.length(); i++) {
            ids.add(idList.getLong(i));
        }
        long stime = body.optLong("stime");
        long etime = body.optLong("etime");
        for (CloudServer.Device device : server.devicesOf(client.account)) {
            if (deviceid.isEmpty() || deviceid.equals(device.info.optString("deviceid"))) {
                device.messages.removeIf(message -> {
                    JSONObject content = message.optJSONObject("content");
                    long time = content == null ? 0 : content.optLong("time");
                    return all || (ids.isEmpty() ? time >= stime && time <= etime : ids.contains(message.optLong("msgidx")));
                });
            }
        }
        client.send(CloudServer.reply("msgdelete", 0));
    }
}
