/*
 * Keeps one TCP connection to a server and sends binary requests to add, list, delete or re-photo
 * the members of a named group. connect opens the socket on a pooled thread and then starts a
 * reader thread; the send methods write on the caller's thread to the shared buffered stream. Each
 * request starts with a 4-byte command code and a 32-byte group name, and the command field
 * records the last request sent. The reader uses that field to interpret each reply and posts a
 * CloudEvent on EventBus: 34, 35 or 36 for add, modify or delete, and 33 with a names list for a
 * list reply.
 */
package com.privaria.ai.socket;

import android.text.TextUtils;
import android.util.Log;

import com.privaria.ai.codec.ByteCodec;
import com.privaria.cloud.CloudEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class FaceClient {
    /**
     * Created by getInstance on first call; later calls return the same object.
     */
    private static FaceClient instance=null;
    private Socket socket = null;

    /**
     * Set by ConnectTask once the socket opens; every send writes through these buffered streams
     * and must end with flush.
     */
    private BufferedOutputStream outputStream = null;
    private BufferedInputStream inputStream = null;
    private ExecutorService executor;
    private final String logTag = "VIAFace";
    /**
     * Set by each send method and read by the reader thread to decide what the next reply means,
     * so a reply that arrives after a newer request was sent is treated as a reply to the newer
     * one.
     */
    private Command command;

    /**
     * Written into every request, cut or zero-padded to 32 bytes; it is "DefaultGroup" until
     * setGroupName is called.
     */
    private String groupName = "DefaultGroup";

    public FaceClient(){
        // The cached pool creates threads as needed; each connect uses one of them for the
        // blocking socket open.
        executor = Executors.newCachedThreadPool();
    }

    public static FaceClient getInstance(){
        if (instance == null){
            instance =new FaceClient();
        }
        return instance;
    }

    public void setGroupName(String groupName){
        this.groupName = groupName;
    }

    public boolean isConnected(){
        // Socket.isConnected stays true after close once a connection was made, so isClosed must
        // be checked as well.
        if (socket!=null && socket.isConnected() && !socket.isClosed()){
            return true;
        }else {
            return false;
        }
    }

    public void connect(String ip, int port, ConnectionListener listener){
        // Closes any previously connected socket first, which makes the old reader's read fail and
        // report onError to the old listener.
        if (socket!=null && socket.isConnected()){
            disconnect();
            executor.execute(new ConnectTask(ip, port,listener));
        }else {
            executor.execute(new ConnectTask(ip, port,listener));
        }
    }

    public void disconnect() {
        // Does nothing for a socket that never connected; closing also ends the reader thread's
        // blocking read.
        if (socket!=null && socket.isConnected()){
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each send method calls this first, so a missing or closed socket throws here, the exception
     * is logged by that method's catch, and nothing is written.
     */
    private void checkConnected() throws Exception {
        if (socket==null || !socket.isConnected() || socket.isClosed()){
            throw new Exception("Socket is not connected");
        }
    }
    /**
     * Layout: code (4 bytes), group (32), name (32), image length (4), then the image bytes. The
     * name is encoded with the platform default charset and cut or zero-padded to 32 bytes, so a
     * longer name is truncated.
     */
    public void addVip(String name, byte[] image){
        try {
            checkConnected();
            // Set before writing, so the reader already sees this command when the reply arrives.
            command = Command.AddVIP;
            byte command_byte[] = ByteCodec.intToBytes(command.code);
            outputStream.write(command_byte);
            outputStream.write(Arrays.copyOf(groupName.getBytes(),32));
            outputStream.write(Arrays.copyOf(name.getBytes(), 32));
            byte length_byte[] = ByteCodec.intToBytes(image.length);
            outputStream.write(length_byte);
            outputStream.write(image);
            outputStream.flush();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Layout: code and group only; the reply is parsed in the reader's GetVIPList case.
     */
    public void getVipList(){
        try {
            checkConnected();
            command = Command.GetVIPList;
            byte command_byte[] = ByteCodec.intToBytes(command.code);
            outputStream.write(command_byte);
            outputStream.write(Arrays.copyOf(groupName.getBytes(),32));
            outputStream.flush();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Layout: code, group, then the 4-byte member id.
     */
    public void deleteVip(int id){
        try {
            checkConnected();
            command = Command.DeleteVIP;
            byte command_byte[] = ByteCodec.intToBytes(command.code);
            outputStream.write(command_byte);
            outputStream.write(Arrays.copyOf(groupName.getBytes(),32));
            byte id_byte[] = ByteCodec.intToBytes(id);
            outputStream.write(id_byte);
            outputStream.flush();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Layout: code, group, 4-byte id, image length, then the image bytes.
     */
    public void modifyVipPhoto(int id, byte[] image){
        try {
            checkConnected();
            command = Command.ModifyVIPPhoto;
            byte command_byte[] = ByteCodec.intToBytes(command.code);
            outputStream.write(command_byte);
            outputStream.write(Arrays.copyOf(groupName.getBytes(),32));
            byte id_byte[] = ByteCodec.intToBytes(id);
            outputStream.write(id_byte);
            byte length_byte[] = ByteCodec.intToBytes(image.length);
            outputStream.write(length_byte);
            outputStream.write(image);
            outputStream.flush();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs on the executor: opens the socket, sets the shared streams, reports onConnected on this
     * pool thread, then passes reading to a new thread so the pool thread can return.
     */
    public class ConnectTask implements Runnable{
        private String host;
        private int port;
        private ConnectionListener listener;
        private ConnectTask(String host , int port,ConnectionListener listener){
            this.host = host;
            this.port = port;
            this.listener = listener;
        }
        @Override
        public void run() {
            try {
                Log.d(logTag, "run: connect");
                // Blocks until the connection is made or throws IOException, which leads to
                // onError below.
                socket = new Socket(host,port);
                outputStream = new BufferedOutputStream(socket.getOutputStream());
                inputStream = new BufferedInputStream(socket.getInputStream());
                Log.d(logTag, "run: connected");
                listener.onConnected();
                // Keeps this connection's socket so the reader closes its own socket, not one
                // opened later by another connect.
                final Socket readerSocket = socket;
                // Reader thread: each read is one reply, handled according to the last command
                // sent. A read error reports onError, and end of stream closes the socket.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            byte []buff = new byte[1024];
                            int index = -1;
                            // Each read returns however many bytes are available, up to 1024, so
                            // one reply may be split across reads; only the list case reads
                            // further from the stream itself.
                            while ((index=inputStream.read(buff))!=-1){
                                Log.d(logTag, "run: ");
                                ByteCodec.bytesToHex(Arrays.copyOf(buff,index),":");
                                //只处理添加，修改，删除，获取列表的命令
                                switch (command){
                                    // The add, modify and delete events are posted for any bytes
                                    // received, without examining the reply's contents.
                                    case AddVIP:
                                        Log.d(logTag, "run: add");
                                        EventBus.getDefault().post(new CloudEvent(34));
                                        break;
                                    case ModifyVIPPhoto:
                                        Log.d(logTag, "run: modify");
                                        EventBus.getDefault().post(new CloudEvent(35));
                                        break;
                                    case DeleteVIP:
                                        Log.d(logTag, "run: delete");
                                        EventBus.getDefault().post(new CloudEvent(36));
                                        break;
                                    case GetVIPList:
                                        Log.d(logTag, "run: list");
                                        // Bytes 4 to 7 of the list reply hold the member count;
                                        // the entries follow, in this read or later ones.
                                        DataInputStream in = new DataInputStream(inputStream);
                                        // If the first read was shorter than 8 bytes, the header
                                        // is filled up to 8 bytes.
                                        if (index < 8){
                                            in.readFully(buff, index, 8 - index);
                                            index = 8;
                                        }
                                        int total = ByteCodec.bytesToInt(Arrays.copyOfRange(buff, 4, 8));
                                        StringBuilder usernames = new StringBuilder();
                                        if (total>0){
                                            // Each entry is 36 bytes, so total 2 needs 72 bytes.
                                            // Bytes already read past the header are copied first
                                            // and the rest is read in full; if the first read held
                                            // 50 bytes, have is 42 and 30 more bytes are read.
                                            byte buff2[] = new byte[total * (4 + 32)];
                                            int have = Math.min(index - 8, buff2.length);
                                            System.arraycopy(buff, 8, buff2, 0, have);
                                            in.readFully(buff2, have, buff2.length - have);
                                            // each entry: 4-byte id followed by a 32-byte zero-padded name
                                            int entries = Math.min(total, buff2.length / (4 + 32));
                                            for (int i=0 ;i<entries;i++){
                                                int size=0;
                                                // The name ends at the first zero byte or after 32
                                                // bytes; an entry with id 7 and name "Ann" appends
                                                // "7_Ann,".
                                                while (size<32 && buff2[i*(4+32)+4+size]!=0){
                                                    size++;
                                                }
                                                int name_id = ByteCodec.bytesToInt(Arrays.copyOfRange(buff2,i*(4+32),i*(4+32)+4));
                                                // Decoded with the platform default charset,
                                                // matching how addVip encodes names.
                                                String username = new String(buff2, i*(4+32)+4, size);
                                                usernames.append(name_id+"_"+username+",");
                                            }
                                        }
                                        CloudEvent cloudEvent = new CloudEvent(33);
                                        JSONObject jso = new JSONObject();
                                        // An empty list gives ""; otherwise the trailing comma is
                                        // dropped, e.g. "7_Ann,12_Bob".
                                        if (TextUtils.isEmpty(usernames)){
                                            jso.put("names",usernames.toString());
                                        }else {
                                            jso.put("names",usernames.toString().substring(0,usernames.length()-1));
                                        }
                                        cloudEvent.setJso(jso);
                                        EventBus.getDefault().post(cloudEvent);
                                        break;
                                }
                            }
                            // End of stream closes this connection's socket without calling
                            // onError.
                            readerSocket.close();
                        }catch (Exception e){
                            e.printStackTrace();
                            Log.d(logTag, "run: error"+e.getMessage());
                            // Any exception in the reader, including a read that fails after
                            // disconnect, reports onError on the reader thread.
                            listener.onError();
                        }
                    }
                }).start();
            } catch (IOException e) {
                e.printStackTrace();
                // A connect failure is reported on the pool thread, and no reader is started.
                listener.onError();
            }
        }
    }
    /**
     * Each code is written as the first 4 bytes of a request via ByteCodec.intToBytes; the
     * reader's switch has cases only for AddVIP, GetVIPList, DeleteVIP and ModifyVIPPhoto.
     */
    private enum Command{
        RecognizeVIP(0),
        AddVIP(1),
        GetVIPList(2),
        DeleteVIP(3),
        ModifyVIPPhoto(4),
        StartDetection(10),
        StopDetection(11),
        StartDetectionReturnPhoto(12),
        StartDetectionWithInfo(14),
        StartDetectionWithImageAndInfo(15),
        StartDetectionWithAudienceStats(16),
        StartDetectionWithOTSCount(17),
        StartDetectionWithCamera(18),
        StartDetectionWithImageAndCamera(19),
        SendVendorInfoToSocketServer(20),
        AddVIPWithGenderAndAge(21),
        RecognizeVIPWithUsername(23),
        GetAPIVersion(24);
        private int code;
        Command(int code){
            this.code = code;
        }
    }

}
