// Stands in for the app's HTTPS services (mail accounts, app update check, work-mode serial list, firmware check, PC login) and the host of the files they hand out.
package com.privaria.stand.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers on 127.0.0.1:443, where stubs/server/hosts sends the app's host names, with the
 * certificate build/certificate.sh made (target/stand-in/server.p12). A request is a command name
 * followed by JSON, in a POST body ("cmd{json}") or in the query ("?d=cmd{json}", spaces as %20);
 * the answer is JSON with a Content-Length. The request line is read here: com.sun.net.httpserver
 * refuses the unencoded JSON of the app's queries. Firmware versions per module and the work-mode
 * serial prefixes come from http.json, the app release from offerApp; files handed out (APK,
 * firmware images) are served over plain HTTP on a free loopback port.
 */
public class HttpServices {
    private static final int HTTPS_PORT = 443;
    private static final int MAX_BODY = 1 << 20;
    private static final File KEY_STORE = new File("target/stand-in/server.p12");
    private static final char[] KEY_STORE_PASSWORD = "stand-in".toCharArray();
    private static final SecureRandom random = new SecureRandom();

    private final CloudServer server;
    /** module → {"module","version","changelog"} of http.json. */
    private final Map<String, JSONObject> firmware = new HashMap<>();
    private final List<String> workModeSerialPrefixes = new ArrayList<>();
    /** e-mail → the verification code last sent to it. */
    private final Map<String, String> codes = new HashMap<>();
    /** PC-login token → the account that scanned it, "" until then. */
    private final Map<String, String> pcLogins = new HashMap<>();
    /** path on the download host → content. */
    private final Map<String, byte[]> files = new HashMap<>();
    private JSONObject appRelease;
    private String appFile;
    private final List<Thread> threads = new ArrayList<>();
    private ServerSocket httpsSocket;
    private ServerSocket downloadSocket;

    HttpServices(CloudServer server, File dataFolder) throws IOException, JSONException {
        this.server = server;
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(dataFolder, "http.json").toPath()),
                StandardCharsets.UTF_8));
        JSONArray firmwareList = data.getJSONArray("firmware");
        for (int i = 0; i < firmwareList.length(); i++) {
            JSONObject entry = firmwareList.getJSONObject(i);
            firmware.put(entry.getString("module"), entry);
            files.put(firmwareFile(entry), (entry.getString("module") + " firmware " + entry.getInt("version") + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        JSONArray prefixes = data.getJSONArray("workmodesns");
        for (int i = 0; i < prefixes.length(); i++) {
            workModeSerialPrefixes.add(prefixes.getString(i));
        }
    }

    /** The code checkemailactive last sent to email, null when none is pending. */
    public synchronized String verificationCode(String email) {
        return codes.get(email);
    }

    /** The release appcheck offers from now on; its APK is served on the download host. */
    public synchronized void offerApp(String versionName, int versionCode, String changelog, byte[] apk)
            throws JSONException {
        appFile = "apk/VPaiHome-" + versionCode + ".apk";
        files.put(appFile, apk);
        appRelease = new JSONObject().put("latestversion", versionName).put("latestversioncode", versionCode)
                .put("changelog", changelog);
    }

    /** A token as a PC would show it in its QR code; printed, as the PC's screen. */
    public synchronized String issuePcLoginToken() {
        String token = Long.toHexString(random.nextLong());
        pcLogins.put(token, "");
        System.out.println("HttpServices: PC login QR {\"platform\":\"VPaiHome\",\"func\":\"pclogin\",\"token\":\""
                + token + "\"}");
        return token;
    }

    /** The account uuid that paired with token, "" or null when none did. */
    public synchronized String pcLoginUser(String token) {
        return pcLogins.get(token);
    }

    synchronized void start() throws IOException {
        downloadSocket = new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
        listen(downloadSocket, false);
        try {
            httpsSocket = sslContext().getServerSocketFactory()
                    .createServerSocket(HTTPS_PORT, 16, InetAddress.getLoopbackAddress());
            listen(httpsSocket, true);
        } catch (IOException | GeneralSecurityException e) {
            System.err.println("HttpServices: no HTTPS on port " + HTTPS_PORT + " (" + e
                    + "); a port below 1024 needs root, the key store build/certificate.sh");
        }
    }

    void stop() throws InterruptedException {
        List<Thread> running;
        synchronized (this) {
            for (ServerSocket socket : new ServerSocket[] {httpsSocket, downloadSocket}) {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException ignored) {
                }
            }
            running = new ArrayList<>(threads);
        }
        for (Thread thread : running) {
            thread.join(5000);
        }
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void listen(ServerSocket socket, boolean https) {
        Thread thread = new Thread(() -> {
            while (true) {
                Socket connection;
                try {
                    connection = socket.accept();
                } catch (IOException e) {
                    return;
                }
                new Thread(() -> exchange(connection, https), "HttpServices exchange").start();
            }
        }, https ? "HttpServices" : "HttpServices downloads");
        threads.add(thread);
        thread.start();
    }

    /** One request and its answer on a connection, which then closes. */
    private void exchange(Socket connection, boolean https) {
        try (Socket socket = connection) {
            socket.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            int length = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }
            OutputStream out = socket.getOutputStream();
            if (requestLine.length < 2 || length < 0 || length > MAX_BODY) {
                respond(out, 400, "text/plain", new byte[0]);
                return;
            }
            byte[] body = new byte[length];
            new DataInputStream(in).readFully(body);
            String target = requestLine[1];
            int question = target.indexOf('?');
            String path = question < 0 ? target : target.substring(0, question);
            if (!https) {
                byte[] file = file(path.substring(1));
                respond(out, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
                return;
            }
            String query = question < 0 ? "" : target.substring(question + 1);
            String text = query.startsWith("d=") ? query.substring(2).replace("%20", " ")
                    : new String(body, StandardCharsets.UTF_8);
            int brace = text.indexOf('{');
            String command = brace < 0 ? text : text.substring(0, brace);
            JSONObject answer = answer(path, command, new JSONObject(brace < 0 ? "{}" : text.substring(brace)));
            respond(out, answer == null ? 404 : 200, "application/json; charset=utf-8",
                    answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException | RuntimeException e) {
            System.err.println("HttpServices: " + e);
        }
    }

    private JSONObject answer(String path, String command, JSONObject request) throws JSONException {
        switch (path + " " + command) {
            case "/mailaccount/api/ checkemailactive":
                return checkEmailActive(request);
            case "/mailaccount/api/ registeremailaccount":
                return registerEmailAccount(request);
            case "/mailaccount/api/ resetemailaccount":
                return resetEmailAccount(request);
            case "/admin/api/ appcheck":
                return appCheck(request);
            case "/admin/api/ switchsuspendsns":
                return new JSONObject().put("ret", 0).put("sns", new JSONArray(workModeSerialPrefixes));
            case "/admin/api/ deviceupgrade":
                return deviceUpgrade(request);
            case "/pcapi/scan_token ":
                return scanToken(request);
            default:
                return null;
        }
    }

    /**
     * iscreate 1: 530 when the e-mail has an account; 0: 532 when it has none. Otherwise a new
     * code, printed as the e-mail that would carry it.
     */
    private synchronized JSONObject checkEmailActive(JSONObject request) throws JSONException {
        String email = request.optString("email");
        boolean exists = server.getAccount("EM:" + email) != null;
        boolean create = request.optInt("iscreate") == 1;
        if (create && exists) {
            return ret(530);
        }
        if (!create && !exists) {
            return ret(532);
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(email, code);
        System.out.println("HttpServices: verification code for " + email + ": " + code);
        return ret(0);
    }

    /** 530 taken, 531 a code other than the one last sent (the app has no text of its own for it). */
    private synchronized JSONObject registerEmailAccount(JSONObject request) throws JSONException {
        String uuid = request.optString("uuid");
        if (server.getAccount(uuid) != null) {
            return ret(530);
        }
        if (!useCode(uuid, request.optString("code"))) {
            return ret(531);
        }
        synchronized (server) {
            server.addAccount(uuid, "").passwdMd5 = request.optString("passwd");
        }
        return ret(0);
    }

    /** 532 no such account, 531 a wrong code; else the account's new password (MD5) holds. */
    private synchronized JSONObject resetEmailAccount(JSONObject request) throws JSONException {
        String uuid = request.optString("uuid");
        CloudServer.Account account = server.getAccount(uuid);
        if (account == null) {
            return ret(532);
        }
        if (!useCode(uuid, request.optString("code"))) {
            return ret(531);
        }
        synchronized (server) {
            account.passwdMd5 = request.optString("passwd");
        }
        return ret(0);
    }

    /** A code is good for one use. */
    private boolean useCode(String uuid, String code) {
        String email = uuid.startsWith("EM:") ? uuid.substring(3) : "";
        if (!code.equals(codes.get(email))) {
            return false;
        }
        codes.remove(email);
        return true;
    }

    /** The release offerApp set; without one, the version the app runs is the latest. */
    private synchronized JSONObject appCheck(JSONObject request) throws JSONException {
        if (appRelease == null) {
            return new JSONObject().put("latestversioncode", request.optInt("version"));
        }
        return new JSONObject(appRelease.toString()).put("url", downloadUrl(appFile));
    }

    /** canupgrade for each device whose module has a higher firmware version here. */
    private synchronized JSONObject deviceUpgrade(JSONObject request) throws JSONException {
        JSONArray answers = new JSONArray();
        JSONArray devices = request.optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            JSONObject known = firmware.get(device.optString("module"));
            boolean newer = known != null && known.getInt("version") > device.optInt("version");
            JSONObject answer = new JSONObject().put("canupgrade", newer).put("deviceid", device.optString("deviceid"))
                    .put("devicename", device.optString("devicename"));
            if (newer) {
                answer.put("version", known.getInt("version")).put("url", downloadUrl(firmwareFile(known)))
                        .put("url2", "").put("changelog", known.optString("changelog"));
            }
            answers.put(answer);
        }
        return new JSONObject().put("ret", 0).put("devices", answers);
    }

    /**
     * Pairs a token issued here with a known account when "pair" is the lower-case hex MD5 of
     * "saltforpc" + token; ret 1 otherwise.
     */
    private synchronized JSONObject scanToken(JSONObject request) throws JSONException {
        String token = request.optString("token");
        String uuid = request.optString("userUUID");
        if (!"".equals(pcLogins.get(token)) || server.getAccount(uuid) == null
                || !CloudServer.md5("saltforpc" + token).equals(request.optString("pair"))) {
            return ret(1);
        }
        pcLogins.put(token, uuid);
        return ret(0);
    }

    private synchronized byte[] file(String path) {
        return files.get(path);
    }

    private String downloadUrl(String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + downloadSocket.getLocalPort()
                + "/" + path;
    }

    private static String firmwareFile(JSONObject entry) throws JSONException {
        return "firmware/" + entry.getString("module").replace(' ', '_') + "-" + entry.getInt("version") + ".bin";
    }

    private static JSONObject ret(int ret) throws JSONException {
        return new JSONObject().put("ret", ret);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException();
            }
            if (line.size() > 8192) {
                throw new IOException("line too long");
            }
            line.write(c);
        }
        String text = line.toString(StandardCharsets.ISO_8859_1);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    private static void respond(OutputStream out, int status, String type, byte[] content) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + content.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(content);
        out.flush();
    }
}
