// Stands in for a smart lock behind the cloud: its fingerprints, door cards, administrator password and passwords, reached by relay su-* commands.
package com.privaria.stand.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Each lock (a device of cat "lock" bound to the asking account) starts empty. Replies are
 * {"f":"relay","peer","msg","ret":0,...} with the lock's "result":
 * su-lockpwd: 1 new password not six digits, 2 wrong old password, 6 a first setting ("bond")
 * while one is set; with none set any old password is taken. The password is the one su-openlock
 * checks (LiveDevices.State.lockPassword, starting as the device object's "lockpwd").
 * su-normalpwds, su-oneshotpwd: 1 malformed record or unknown old record, 2 password already
 * kept, 4 ten scheduled passwords already kept.
 * Fingerprints and cards: 1 name refused (empty, with "," "_" or space, over 16 bytes), 2 no such
 * index, 5 name already used. A new fingerprint or card is answered twice: accepted at once,
 * then, after ENROLMENT_MILLIS (the user presents the finger or card), the enrolment's outcome.
 */
final class LockRequests {
    static final long ENROLMENT_MILLIS = 2000;
    private static final int MAX_PASSWORDS = 10;
    private static final String RECORD = "\\d{8}_\\d{8}_\\d{4}_\\d{4}_\\d+_-?\\d+_\\d{6}_[^,_ ]+";

    private static class Lock {
        /** index → name */
        final TreeMap<Integer, String> fingers = new TreeMap<>();
        final List<String> cards = new ArrayList<>();
        /** Records yyyyMMdd_yyyyMMdd_HHmm_HHmm_weekdays_count_password_name. */
        final List<String> passwords = new ArrayList<>();
        String oneShotPassword = "";
    }

    private final CloudServer server;
    private final Map<String, Lock> locks = new HashMap<>();

    private LockRequests(CloudServer server) {
        this.server = server;
    }

    static void register(CloudServer server) {
        LockRequests lock = new LockRequests(server);
        server.addRelay("su-fingerlist", lock::fingerList);
        server.addRelay("su-fingeradd", lock::fingerAdd);
        server.addRelay("su-fingerdel", lock::fingerDel);
        server.addRelay("su-cardlist", lock::cardList);
        server.addRelay("su-cardadd", lock::cardAdd);
        server.addRelay("su-cardrename", lock::cardRename);
        server.addRelay("su-carddel", lock::cardDel);
        server.addRelay("su-lockpwd", lock::lockPassword);
        server.addRelay("su-normalpwds", lock::normalPasswords);
        server.addRelay("su-oneshotpwd", lock::oneShotPassword);
    }

    /** The asked lock of the client's account; null (and no answer) for anything else. */
    private Lock lock(CloudServer.Client client, JSONObject body) {
        String peer = body.optString("peer");
        if (client.account != null) {
            for (CloudServer.Device device : server.devicesOf(client.account)) {
                if (device.info.optString("deviceid").equals(peer) && device.info.optString("cat").equals("lock")) {
                    return locks.computeIfAbsent(peer, id -> new Lock());
                }
            }
        }
        System.err.println("LockRequests: no lock " + peer);
        return null;
    }

    private static JSONObject reply(JSONObject body) throws JSONException {
        return CloudServer.relayReply(body, 0);
    }

    private static boolean nameRefused(String name) {
        return name.isEmpty() || name.contains(",") || name.contains("_") || name.contains(" ")
                || name.getBytes(StandardCharsets.UTF_8).length > 16;
    }

    /** Sends the enrolment's outcome later, as the lock does once the finger or card was read. */
    private void enrol(CloudServer.Client client, JSONObject body, CloudServer.Handler outcome) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(ENROLMENT_MILLIS);
                synchronized (server) {
                    outcome.handle(client, body);
                }
            } catch (InterruptedException | JSONException ignored) {
            }
        }, "LockRequests enrolment");
        thread.setDaemon(true);
        thread.start();
    }

    private void fingerList(CloudServer.Client client, JSONObject body) throws JSONException {
        Lock lock = lock(client, body);
        if (lock != null) {
            List<String> entries = new ArrayList<>();
            lock.fingers.forEach((index, name) -> entries.add(index + "-" + name));
            client.send(reply(body).put("finger", String.join(",", entries)));
        }
    }

    /** With "index" a rename, without it a new fingerprint. */
    private void fingerAdd(CloudServer.Client client, JSONObject body) throws JSONException {
        Lock lock = lock(client, body);
        if (lock == null) {
            return;
        }
        String name = body.optString("name");
        int result = 0;
        if (body.has("index") && !lock.fingers.containsKey(body.optInt("index"))) {
            result = 2;
        } else if (nameRefused(name)) {
            result = 1;
        } else if (lock.fingers.containsValue(name)) {
            result = 5;
        } else if (body.has("index")) {
            lock.fingers.put(body.optInt("index"), name);
        } else {
            enrol(client, body, (c, b) -> {
                int index = lock.fingers.isEmpty() ? 1 : lock.fingers.lastKey() + 1;
                lock.fingers.put(index, name);
                c.send(reply(b).put("result", 0).put("added", index));
            });
        }
        client.send(reply(body).put("result", result));
    }

    private void fingerDel(CloudServer.Client client, JSONObject body) throws JSONException {
        Lock lock = lock(client, body);
        if (lock != null) {
            client.send(reply(body).put("result", lock.fingers.remove(body.optInt("index")) == null ? 2 : 0));
        }
    }

    private void cardList(CloudServer.Client client, JSONObject body) throws JSONException {
        Lock lock = lock(client, body);
        if (lock != null) {
            client.send(reply(body).put("card", String.join(",", lock.cards)));
        }
    }

    private void cardAdd(CloudServer.Client client, JSONObject body) throws JSONException {
        Lock lock = lock(client, body);
        if (lock == null) {
            return;
        }
        String name = body.optString("name");
        int result = nameRefused(name) ? 1 : lock.cards.contains(name) ? 5 : 0;
        if (result == 0) {
            enrol(client, body, (c, b) -> {
                lock.cards.add(name);
                c.send(reply(b).put("result", 0).put("name", name));
            });
        }
        client.send(reply(body).put("result", result));
    }

    /** "index" is the card's place in the list. */
    private void cardRename(CloudServer.Client client, JSONObject body) throws JSONException {
        Lock lock = lock(client, body);
        if (lock == null) {
            return;
        }
        int index = body.optInt("index", -1);
        String name = body.optString("newname");
        int result = 0;
        if (index < 0 || index >= lock.cards.size()) {
            result = 2;
        } else if (nameRefused(name)) {
            result = 1;
        } else if (lock.cards.contains(name)) {
            result = 5;
        } else {
            lock.cards.set(index, name);
        }
        client.send(reply(body).put("result", result));
    }

    private void cardDel(CloudServer.Client client, JSONObject body) throws JSONException {
        Lock lock = lock(client, body);
        if (lock == null) {
            return;
        }
        int index = body.optInt("index", -1);
        int result = 2;
        if (index >= 0 && index < lock.cards.size() && lock.cards.get(index).equals(body.optString("name"))) {
            lock.cards.remove(index);
            result = 0;
        }
        client.send(reply(body).put("result", result));
    }

    private void lockPassword(CloudServer.Client client, JSONObject body) throws JSONException {
        if (lock(client, body) == null) {
            return;
        }
        LiveDevices.State lock = LiveDevices.of(server).state(body.optString("peer"));
        String newPassword = body.optString("newpwd");
        int result = 0;
        if (!newPassword.matches("\\d{6}")) {
            result = 1;
        } else if (body.optInt("bond") == 1 && !lock.lockPassword.isEmpty()) {
            result = 6;
        } else if (!lock.lockPassword.isEmpty() && !lock.lockPassword.equals(body.optString("oldpwd"))) {
            result = 2;
        } else {
            lock.lockPassword = newPassword;
        }
        client.send(reply(body).put("result", result));
    }

    private static String password(String record) {
        return record.split("_")[6];
    }

    /** Whether another kept password (scheduled or one-time) but the record "except" is this one. */
    private static boolean kept(Lock lock, String password, String except) {
        for (String record : lock.passwords) {
            if (!record.equals(except) && password(record).equals(password)) {
                return true;
            }
        }
        return !lock.oneShotPassword.isEmpty() && !lock.oneShotPassword.equals(except)
                && password(lock.oneShotPassword).equals(password);
    }

    /** Neither "oldpwd" nor "newpwd": the list; "newpwd" alone adds, both replace, "oldpwd" alone deletes. */
    private void normalPasswords(CloudServer.Client client, JSONObject body) throws JSONException {
        Lock lock = lock(client, body);
        if (lock == null) {
            return;
        }
        String oldRecord = body.optString("oldpwd");
        String newRecord = body.optString("newpwd");
        if (oldRecord.isEmpty() && newRecord.isEmpty()) {
            client.send(reply(body).put("pwd", String.join(",", lock.passwords)));
            return;
        }
        int place = oldRecord.isEmpty() ? lock.passwords.size() : lock.passwords.indexOf(oldRecord);
        int result = 0;
        if (place < 0 || !newRecord.isEmpty() && !newRecord.matches(RECORD)) {
            result = 1;
        } else if (!newRecord.isEmpty() && kept(lock, password(newRecord), oldRecord)) {
            result = 2;
        } else if (oldRecord.isEmpty() && lock.passwords.size() >= MAX_PASSWORDS) {
            result = 4;
        } else if (newRecord.isEmpty()) {
            lock.passwords.remove(place);
        } else if (oldRecord.isEmpty()) {
            lock.passwords.add(newRecord);
        } else {
            lock.passwords.set(place, newRecord);
        }
        client.send(reply(body).put("result", result));
    }

    /** "type" 1 without "pwd": the kept one ("" when none); 1 with "pwd" sets it, 0 deletes it. */
    private void oneShotPassword(CloudServer.Client client, JSONObject body) throws JSONException {
        Lock lock = lock(client, body);
        if (lock == null) {
            return;
        }
        String record = body.optString("pwd");
        int result = 0;
        if (body.optInt("type") == 1 && record.isEmpty()) {
            client.send(reply(body).put("pwd", lock.oneShotPassword));
            return;
        } else if (body.optInt("type") == 0) {
            if (record.isEmpty() || !record.equals(lock.oneShotPassword)) {
                result = 1;
            } else {
                lock.oneShotPassword = "";
            }
        } else if (!record.matches(RECORD)) {
            result = 1;
        } else if (kept(lock, password(record), lock.oneShotPassword)) {
            result = 2;
        } else {
            lock.oneShotPassword = record;
        }
        client.send(reply(body).put("result", result));
    }
}
