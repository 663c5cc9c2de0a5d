// Stands in for the cloud server the app reaches through STCPClient (frames of a 4-byte big-endian length and UTF-8 text).
package com.privaria.stand.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the app's requests "key:cookie{json}" (or "key:cookie") and answers JSON with "f" and
 * "ret". Accounts and devices come from accounts.json and devices.json in the data folder, plus
 * addAccount/addDevice. Each request key has a Handler (addHandler); handlers run one at a time.
 * Loopback only. In AP mode it is a device's own server on its hotspot (see apDevice).
 */
public class CloudServer {

    public interface Handler {
        /** body is the request's JSON, empty when it had none. */
        void handle(Client client, JSONObject body) throws JSONException;
    }

    public static class Account {
        public final String uuid;
        public final String passwd;
        /** What login checks: the MD5 of passwd, or the one the mail API was sent (HttpServices). */
        public String passwdMd5;
        public final int id;
        public final long bondUpdateTime = System.currentTimeMillis() / 1000;
        public String token = "";
        /** The login reply's "flags": bit 0 turns the app's debug rows on, bit 1 its voice stream. */
        public int flags;
        /** The push token last sent with userupdate or with the user information of a login. */
        public String pushtoken = "";
        /** The nickname and picture URL of the last login with the user information. */
        public String nickname = "";
        public String img = "";
        /** The "ut" of that login; null until one came, and a login with another one is answered 517. */
        public String ut;
        /** WeChat accounts: whether the user follows the official account (mpsubscribestatus after login). */
        public boolean followed;
        public Client client;

        Account(String uuid, String passwd, int id) {
            this.uuid = uuid;
            this.passwd = passwd;
            this.passwdMd5 = md5(passwd);
            this.id = id;
        }
    }

    public static class Device {
        public final String owner;
        /** The device object of bondlist; its "status" is the one devicestatus sends. */
        public final JSONObject info;
        /** Each {"msgidx":n,"content":{...}}. */
        public final List<JSONObject> messages = new ArrayList<>();
        /** uuids of the accounts the owner shared the device with (usertype 0 in their bondlist). */
        public final List<String> guests = new ArrayList<>();

        Device(String owner, JSONObject info) {
            this.owner = owner;
            this.info = info;
        }
    }

    public class Client {
        private final Socket socket;
        private final DataOutputStream out;
        /** The account logged in on this connection, or null. */
        public Account account;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
        }

        public void send(JSONObject message) {
            byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);
            synchronized (out) {
                try {
                    out.writeInt(bytes.length);
                    out.write(bytes);
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void serve() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    int length = in.readInt();
                    if (length < 0 || length > MAX_FRAME) {
                        break;
                    }
                    byte[] bytes = new byte[length];
                    in.readFully(bytes);
                    receive(this, new String(bytes, StandardCharsets.UTF_8));
                }
            } catch (IOException | JSONException e) {
                // dropped or unreadable: the connection ends
            } finally {
                close();
                synchronized (CloudServer.this) {
                    if (account != null && account.client == this) {
                        account.client = null;
                    }
                    clients.remove(this);
                }
            }
        }
    }

    private static final int MAX_CLIENTS = 16;
    private static final int MAX_FRAME = 1 << 20;
    private static final SecureRandom random = new SecureRandom();

    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, Handler> relays = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<Client> clients = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();
    public final HttpServices httpServices;
    private int nextId = 1000000001;
    private ServerSocket serverSocket;
    private final EventStorage storage;
    /**
     * In AP mode, the device serving itself on its hotspot, null for the cloud: whoever logs in (the
     * phone that joined the hotspot) makes an account, gets the device and sets its clock (synctime);
     * bondlist and devicestatus carry "AP":1, and the HTTPS services don't start.
     */
    public final JSONObject apDevice;

    /** Loads accounts.json and devices.json from dataFolder (stubs/server). */
    public CloudServer(File dataFolder) throws IOException, JSONException {
        this(dataFolder, null);
    }

    /** A device's own server in AP mode when apDevice (its bondlist object) is given; it reads no accounts or devices. */
    public CloudServer(File dataFolder, JSONObject apDevice) throws IOException, JSONException {
        this.apDevice = apDevice;
        JSONArray accountList = new JSONArray(apDevice != null ? "[]" : read(new File(dataFolder, "accounts.json")));
        for (int i = 0; i < accountList.length(); i++) {
            JSONObject account = accountList.getJSONObject(i);
            addAccount(account.getString("uuid"), account.optString("passwd"));
        }
        JSONArray deviceList = new JSONArray(apDevice != null ? "[]" : read(new File(dataFolder, "devices.json")));
        for (int i = 0; i < deviceList.length(); i++) {
            JSONObject entry = deviceList.getJSONObject(i);
            Device device = addDevice(entry.getString("owner"), entry.getJSONObject("device"));
            JSONArray messages = entry.optJSONArray("messages");
            for (int j = 0; messages != null && j < messages.length(); j++) {
                device.messages.add(messages.getJSONObject(j));
            }
        }
        addHandler("login", this::login);
        addHandler("k", (client, body) -> client.send(reply("k", 0)));
        addHandler("logout", this::logout);
        addHandler("userunreg", this::userunreg);
        PushRequests.register(this);
        addHandler("relay", this::relay);
        LiveDevices.register(this);
        SettingRequests.register(this);
        DeviceRequests.register(this);
        ShareRequests.register(this);
        LockRequests.register(this);
        FaceServer.register(this);
        httpServices = new HttpServices(this, dataFolder);
        storage = EventStorage.register(this, dataFolder);
    }

    public CloudServer() throws IOException, JSONException {
        this(new File("stubs/server"));
    }

    public synchronized void addHandler(String key, Handler handler) {
        handlers.put(key, handler);
    }

    /** A relay command to a device, by its "msg"; the request body also holds "peer", the device. */
    public synchronized void addRelay(String msg, Handler handler) {
        relays.put(msg, handler);
    }

    /** The device's answer to a relay command: {"f":"relay","peer","msg","ret"}. */
    public static JSONObject relayReply(JSONObject body, int ret) throws JSONException {
        return reply("relay", ret).put("peer", body.optString("peer")).put("msg", body.optString("msg"));
    }

    /** The handler for key, or null. */
    public synchronized Handler handler(String key) {
        return handlers.get(key);
    }

    public synchronized Device device(String deviceid) {
        return devices.get(deviceid);
    }

    /** uuid as the app sends it: "EM:<email>", "WX:..", "FB:..", "LI:..". */
    public synchronized Account addAccount(String uuid, String passwd) {
        Account account = new Account(uuid, passwd, nextId++);
        accounts.put(uuid, account);
        return account;
    }

    /** The account with this uuid, or null. */
    public synchronized Account getAccount(String uuid) {
        return accounts.get(uuid);
    }

    /** Binds a device (a bondlist object with at least "deviceid") to the account owner. */
    public synchronized Device addDevice(String owner, JSONObject info) {
        Device device = new Device(owner, info);
        devices.put(info.optString("deviceid"), device);
        return device;
    }

    public synchronized void removeDevice(String deviceid) {
        devices.remove(deviceid);
    }

    /** The devices the account owns or that were shared with it. */
    public synchronized List<Device> devicesOf(Account account) {
        return devicesOf(account.uuid);
    }

    /** owner "" lists the devices online but bound to no one. */
    public synchronized List<Device> devicesOf(String owner) {
        List<Device> list = new ArrayList<>();
        for (Device device : devices.values()) {
            if (device.owner.equals(owner) || device.guests.contains(owner)) {
                list.add(device);
            }
        }
        return list;
    }

    /** The account whose login answer carried this id, or null. */
    public synchronized Account account(int id) {
        for (Account account : accounts.values()) {
            if (account.id == id) {
                return account;
            }
        }
        return null;
    }

    public static String md5(String text) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject reply(String f, int ret) throws JSONException {
        return new JSONObject().put("f", f).put("ret", ret);
    }

    /** port 0 takes any free port (see getPort). */
    public synchronized void start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
        storage.start();
        Thread accept = new Thread(this::accept, "CloudServer");
        threads.add(accept);
        accept.start();
        if (apDevice == null) {
            httpServices.start();
        }
    }

    public synchronized int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws InterruptedException {
        httpServices.stop();
        List<Thread> running;
        synchronized (this) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            for (Client client : clients) {
                client.close();
            }
            running = new ArrayList<>(threads);
        }
        storage.stop();
        for (Thread thread : running) {
            thread.join(5000);
        }
    }

    /** Closes every client's connection, as a server that drops them. */
    public synchronized void dropClients() {
        for (Client client : clients) {
            client.close();
        }
    }

    private void accept() {
        while (true) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            synchronized (this) {
                threads.removeIf(thread -> !thread.isAlive());
                try {
                    if (clients.size() >= MAX_CLIENTS || serverSocket.isClosed()) {
                        throw new IOException("no room");
                    }
                    Client client = new Client(socket);
                    clients.add(client);
                    Thread thread = new Thread(client::serve, "CloudServer client");
                    threads.add(thread);
                    thread.start();
                } catch (IOException e) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    private synchronized void receive(Client client, String text) throws JSONException {
        int colon = text.indexOf(':');
        int brace = text.indexOf('{');
        String key = colon < 0 ? text : text.substring(0, colon);
        JSONObject body = brace < 0 ? new JSONObject() : new JSONObject(text.substring(brace));
        Handler handler = handlers.get(key);
        if (handler == null) {
            System.err.println("CloudServer: no handler for " + key);
            return;
        }
        handler.handle(client, body);
    }

    private void relay(Client client, JSONObject body) throws JSONException {
        Handler handler = relays.get(body.optString("msg"));
        if (handler == null) {
            System.err.println("CloudServer: no relay handler for " + body.optString("msg"));
            return;
        }
        handler.handle(client, body);
    }

    /**
     * 523 unknown e-mail, 524 wrong password (the app sends the password's MD5 in lower-case hex);
     * other accounts, and in AP mode every account, are made on first login. 517 when the login
     * carries no user information ("pushtoken" and the rest) and its "ut" is not the one of the last
     * that did.
     */
    private void login(Client client, JSONObject body) throws JSONException {
        JSONObject user = body.optJSONObject("user");
        String uuid = user == null ? "" : user.optString("uuid");
        Account account = accounts.get(uuid);
        if (uuid.startsWith("EM:") && apDevice == null) {
            if (account == null) {
                client.send(reply("login", 523));
                return;
            }
            if (!account.passwdMd5.equals(user.optString("passwd"))) {
                client.send(reply("login", 524));
                return;
            }
        } else if (account == null) {
            account = addAccount(uuid, "");
        }
        if (user != null && user.has("pushtoken")) {
            account.pushtoken = user.optString("pushtoken");
            account.nickname = user.optString("nickname");
            account.img = user.optString("img");
            account.ut = user.optString("ut");
        } else if (user == null || !user.optString("ut").equals(account.ut)) {
            client.send(reply("login", 517));
            return;
        }
        if (account.client != null && account.client != client) {
            account.client.send(reply("logout", 522));
            account.client.account = null;
        }
        if (client.account != null && client.account != account) {
            client.account.client = null;
        }
        account.client = client;
        client.account = account;
        if (apDevice != null) {
            apDevice.put("status", 1).put("time", body.optLong("synctime"));
            DeviceRequests.bind(this, account, apDevice);
        }
        account.token = Long.toHexString(random.nextLong());
        client.send(reply("login", 0).put("token", account.token).put("id", account.id).put("flags", account.flags));

        sendBondList(account);
        JSONArray messageList = new JSONArray();
        long maxMsg = body.optLong("maxmsg");
        long highest = maxMsg;
        for (Device device : devicesOf(account)) {
            String deviceid = device.info.optString("deviceid");
            for (JSONObject message : device.messages) {
                long msgidx = message.getLong("msgidx");
                if (msgidx > maxMsg) {
                    messageList.put(new JSONObject().put("msgtype", "event").put("deviceid", deviceid)
                            .put("msgidx", msgidx).put("content", storage.withUrls(message.getJSONObject("content")).toString()));
                    highest = Math.max(highest, msgidx);
                }
            }
        }
        client.send(new JSONObject().put("f", "msglist").put("maxmsg", highest).put("list", messageList));
        if (uuid.startsWith("WX:")) {
            client.send(reply("mpsubscribestatus", 0).put("result", account.followed));
        }
    }

    /** Pushes bondlist and devicestatus to the account's connection, if any. */
    public synchronized void sendBondList(Account account) throws JSONException {
        if (account.client == null) {
            return;
        }
        JSONArray bondList = new JSONArray();
        JSONArray statusList = new JSONArray();
        for (Device device : devicesOf(account)) {
            bondList.put(device.owner.equals(account.uuid) ? device.info
                    : new JSONObject(device.info.toString()).put("usertype", 0));
            JSONObject status = new JSONObject().put("deviceid", device.info.optString("deviceid"))
                    .put("status", device.info.optInt("status")).put("time", device.info.optLong("time"))
                    .put("AP", apDevice == null ? 0 : 1);
            for (String plan : new String[] {"payEnabled", "payRemainTime", "cloudFilePeriod"}) {
                if (device.info.has(plan)) {
                    status.put(plan, device.info.get(plan));
                }
            }
            statusList.put(status);
        }
        account.client.send(new JSONObject().put("f", "bondlist").put("but", account.bondUpdateTime).put("AP", apDevice == null ? 0 : 1)
                .put("list", bondList));
        account.client.send(new JSONObject().put("f", "devicestatus").put("list", statusList));
    }

    /** Ends the session: the account's token is no longer valid. */
    private void logout(Client client, JSONObject body) throws JSONException {
        if (client.account != null) {
            client.account.token = "";
            client.account.client = null;
            client.account = null;
        }
        client.send(reply("logout", 0));
    }

    /** Removes the logged-in account and its devices; 507 when not logged in. */
    private void userunreg(Client client, JSONObject body) throws JSONException {
        Account account = client.account;
        if (account == null) {
            client.send(reply("userunreg", 507));
            return;
        }
        accounts.remove(account.uuid);
        devices.values().removeIf(device -> device.owner.equals(account.uuid));
        devices.values().forEach(device -> device.guests.remove(account.uuid));
        account.client = null;
        client.account = null;
        client.send(reply("userunreg", 0));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** args: [port] (9100), [data folder] (stubs/server). */
    public static void main(String[] args) throws Exception {
        CloudServer server = new CloudServer(new File(args.length > 1 ? args[1] : "stubs/server"));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 9100);
        System.out.println("CloudServer on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort());
        Thread.currentThread().join();
    }
}
