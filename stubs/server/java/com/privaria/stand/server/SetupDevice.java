// Stands in for a camera, doorbell, lock or sync module in set-up mode: sysconfig.cgi over HTTP, the AP-framed command channel over TCP, its lens reading the app's Wi-Fi or hotspot QR code, and its own server on its hotspot (AP mode).
package com.privaria.stand.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Answers getconfig with its hotspot (apssid, apkey, apencry), station Wi-Fi and region; setconfig
 * stores what it is sent, and with a station Wi-Fi the device joins the cloud
 * (DeviceRequests.join) for the user id it carried. Given a hotspot (AP mode) it serves the app
 * itself at the AP address, as a CloudServer holding only this device. Loopback only; ports are
 * free ones, but the AP address's port is veyes.apserver.port.
 */
public class SetupDevice {
    private final CloudServer cloud;
    private final JSONObject info;
    private final JSONObject config = new JSONObject();
    private HttpServer http;
    private ServerSocket tcp;
    /** Its own server once it opened its hotspot, else null. */
    public CloudServer hotspot;

    /** info: the device object the cloud will list (deviceid, sn, cat...). */
    public SetupDevice(CloudServer cloud, JSONObject info, String apssid, String apkey) throws JSONException {
        this.cloud = cloud;
        this.info = info;
        config.put("apssid", apssid).put("apkey", apkey).put("apencry", "WPA2").put("region", "US")
                .put("stationssid", "").put("stationkey", "");
    }

    /** POST /sysconfig.cgi with {"func":"getconfig"|"setconfig",...}; returns the port. */
    public int startHttp() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4);
        http.createContext("/sysconfig.cgi", this::serveHttp);
        http.start();
        return http.getAddress().getPort();
    }

    /** Frames of 'A','P', a two-byte big-endian length and a JSON body; returns the port. */
    public int startTcp() throws IOException {
        tcp = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        new Thread(this::acceptTcp, "SetupDevice TCP").start();
        return tcp.getLocalPort();
    }

    public void stop() throws InterruptedException {
        if (hotspot != null) {
            hotspot.stop();
        }
        if (http != null) {
            http.stop(0);
        }
        try {
            if (tcp != null) {
                tcp.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * The lens: text is what the app's QR code holds, "secType\nssid\npassword\nuserid\nvpai"
     * (userid as the app sends it), and the device joins the cloud with it; or
     * {"cmd":"AP","name","key"}, and it opens its hotspot with that name and key and answers at the
     * AP address. False for any other text.
     */
    public boolean scanQrCode(String text) throws JSONException, IOException {
        JSONObject command = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
        if (command.optString("cmd").equals("AP")) {
            synchronized (this) {
                config.put("apssid", command.getString("name")).put("apkey", command.getString("key"));
            }
            hotspot = new CloudServer(new File("stubs/server"), info);
            hotspot.start(Integer.getInteger("veyes.apserver.port", 8000));
            return true;
        }
        String[] lines = text.split("\n", -1);
        if (lines.length != 5 || !lines[4].equals("vpai")) {
            return false;
        }
        int uuid;
        try {
            uuid = Integer.parseInt(lines[3]);
        } catch (NumberFormatException e) {
            return false;
        }
        setconfig(new JSONObject().put("stationssid", lines[1]).put("stationkey", lines[2]).put("uuid", uuid));
        return true;
    }

    private synchronized JSONObject answer(JSONObject request, String command) throws JSONException {
        if (command.equals("getconfig")) {
            return new JSONObject(config.toString());
        }
        if (command.equals("setconfig")) {
            setconfig(request);
            return new JSONObject().put("result", 0);
        }
        return new JSONObject().put("result", -1);
    }

    private synchronized void setconfig(JSONObject request) throws JSONException {
        for (String key : new String[] {"apssid", "apkey", "stationssid", "stationkey", "region"}) {
            if (request.has(key)) {
                config.put(key, request.getString(key));
            }
        }
        if (!config.getString("stationssid").isEmpty()) {
            DeviceRequests.join(cloud, request.has("uuid") ? request.getInt("uuid") : null, info);
        }
    }

    private void serveHttp(HttpExchange exchange) throws IOException {
        byte[] reply;
        int status = 200;
        try {
            JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            reply = answer(request, request.optString("func")).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 400;
            reply = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private void acceptTcp() {
        while (true) {
            Socket socket;
            try {
                socket = tcp.accept();
            } catch (IOException e) {
                return;
            }
            new Thread(() -> serveTcp(socket), "SetupDevice TCP client").start();
        }
    }

    /** Answers each command with its cookie; the handshake and the "alive" probe get no answer. */
    private void serveTcp(Socket socket) {
        try (Socket open = socket;
             DataInputStream in = new DataInputStream(open.getInputStream())) {
            DataOutputStream out = new DataOutputStream(open.getOutputStream());
            while (true) {
                if (in.readUnsignedByte() != 'A' || in.readUnsignedByte() != 'P') {
                    return;
                }
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                JSONObject request;
                try {
                    request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    continue;
                }
                String command = request.optString("msg");
                if (command.equals("handshake")) {
                    continue;
                }
                byte[] reply = answer(request, command).put("cookie", request.optInt("cookie"))
                        .put("msg", command).toString().getBytes(StandardCharsets.UTF_8);
                out.write('A');
                out.write('P');
                out.writeShort(reply.length);
                out.write(reply);
                out.flush();
            }
        } catch (IOException | JSONException e) {
            // the app closed the connection, or sent what isn't a frame
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
