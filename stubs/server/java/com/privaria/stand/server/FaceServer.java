// Stands in for the devices' face-recognition server (FaceClient's frames: little-endian ints, 32-byte names, JPEG photos) and for the devices' getfaceaddr answer.
package com.privaria.stand.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One face server for all stand-in devices, listening on a free loopback port from the first
 * getfaceaddr on. Each request is code | group[32] | ...; AddVIP, DeleteVIP and ModifyVIPPhoto are
 * answered code | status (0 done, -1 no such member), GetVIPList with code | count and then, in a
 * later write, the group's entries id | name[32], as FaceClient reads them in two reads.
 */
public class FaceServer {

    public static class Member {
        public final int id;
        public final String group;
        public final String name;
        public byte[] photo;

        Member(int id, String group, String name, byte[] photo) {
            this.id = id;
            this.group = group;
            this.name = name;
            this.photo = photo;
        }
    }

    private static final int ADD = 1;
    private static final int LIST = 2;
    private static final int DELETE = 3;
    private static final int MODIFY = 4;
    private static final int MAX_PHOTO = 1 << 22;
    private static final Map<CloudServer, FaceServer> instances = new WeakHashMap<>();

    private final CloudServer server;
    private final List<Member> members = new ArrayList<>();
    private int nextId = 1;
    private ServerSocket serverSocket;

    private FaceServer(CloudServer server) {
        this.server = server;
    }

    public static void register(CloudServer server) {
        FaceServer faces = new FaceServer(server);
        synchronized (instances) {
            instances.put(server, faces);
        }
        server.addRelay("getfaceaddr", faces::getfaceaddr);
    }

    public static FaceServer of(CloudServer server) {
        synchronized (instances) {
            return instances.get(server);
        }
    }

    /** Adds a member as AddVIP does; FaceClient's group is "DefaultGroup". */
    public synchronized Member add(String group, String name, byte[] photo) {
        Member member = new Member(nextId++, group, name, photo);
        members.add(member);
        return member;
    }

    public synchronized List<Member> members() {
        return new ArrayList<>(members);
    }

    private synchronized Member find(String group, int id) {
        for (Member member : members) {
            if (member.id == id && member.group.equals(group)) {
                return member;
            }
        }
        return null;
    }

    /** The device's face server address: ret 509 when the device is not the account's, 508 offline. */
    private void getfaceaddr(CloudServer.Client client, JSONObject body) throws JSONException {
        CloudServer.Device device = server.device(body.optString("peer"));
        if (client.account == null || device == null || !device.owner.equals(client.account.uuid)) {
            client.send(CloudServer.relayReply(body, 509));
        } else if (device.info.optInt("status") == 0) {
            client.send(CloudServer.relayReply(body, 508));
        } else {
            JSONObject reply = CloudServer.relayReply(body, 0);
            int port = port();
            if (port > 0) {
                reply.put("ip", InetAddress.getLoopbackAddress().getHostAddress()).put("port", port);
            }
            client.send(reply);
        }
    }

    /** Starts listening on first use; 0 when it cannot. */
    private synchronized int port() {
        if (serverSocket == null) {
            try {
                serverSocket = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                return 0;
            }
            daemon(this::accept, "FaceServer");
        }
        return serverSocket.getLocalPort();
    }

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                daemon(() -> serve(socket), "FaceServer client");
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket open = socket; DataInputStream in = new DataInputStream(open.getInputStream())) {
            OutputStream out = open.getOutputStream();
            while (true) {
                int code = readInt(in);
                String group = readName(in);
                int status = 0;
                if (code == ADD) {
                    String name = readName(in);
                    add(group, name, readPhoto(in));
                } else if (code == LIST) {
                    list(out, code, group);
                    continue;
                } else if (code == DELETE) {
                    Member member = find(group, readInt(in));
                    synchronized (this) {
                        status = members.remove(member) ? 0 : -1;
                    }
                } else if (code == MODIFY) {
                    Member member = find(group, readInt(in));
                    byte[] photo = readPhoto(in);
                    if (member == null) {
                        status = -1;
                    } else {
                        synchronized (this) {
                            member.photo = photo;
                        }
                    }
                } else {
                    return;
                }
                out.write(ints(code, status));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the client left or sent what this server does not read
        }
    }

    private void list(OutputStream out, int code, String group) throws IOException, InterruptedException {
        List<Member> all = members();
        ByteBuffer entries = ByteBuffer.allocate(36 * all.size()).order(ByteOrder.LITTLE_ENDIAN);
        int count = 0;
        for (Member member : all) {
            if (member.group.equals(group)) {
                entries.putInt(member.id).put(Arrays.copyOf(member.name.getBytes(StandardCharsets.UTF_8), 32));
                count++;
            }
        }
        out.write(ints(code, count));
        out.flush();
        if (count > 0) {
            // FaceClient takes the entries from the read after the count's.
            Thread.sleep(200);
            out.write(entries.array(), 0, entries.position());
            out.flush();
        }
    }

    private static byte[] ints(int first, int second) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(first).putInt(second).array();
    }

    private static int readInt(DataInputStream in) throws IOException {
        byte[] bytes = new byte[4];
        in.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** 32 bytes, the name ending at the first zero. */
    private static String readName(DataInputStream in) throws IOException {
        byte[] bytes = new byte[32];
        in.readFully(bytes);
        int length = 0;
        while (length < 32 && bytes[length] != 0) {
            length++;
        }
        return new String(bytes, 0, length, StandardCharsets.UTF_8);
    }

    private static byte[] readPhoto(DataInputStream in) throws IOException {
        int length = readInt(in);
        if (length < 0 || length > MAX_PHOTO) {
            throw new IOException("photo length " + length);
        }
        byte[] photo = new byte[length];
        in.readFully(photo);
        return photo;
    }
}
