/*
 * Keeps one TCP client connection to a device and frames each text message as the bytes 'A','P', a
 * two-byte big-endian body length, then the body. mSocketHandler runs on its own HandlerThread and
 * opens, checks, times out and closes the socket. mHandler runs on the constructing thread's
 * looper; it parses received frames and delivers status and message callbacks. After a connect, an
 * InputThread appends raw reads to the shared mInputBuffers and an OutputThread drains the shared
 * mOutputBuffers queue, and both wait on the stream objects until notified. Replies carrying a
 * registered cookie go once to the callback that sendCommand registered, and replies without a
 * cookie go to the Listener.
 */
package com.privaria.cloud;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that every message posted to mSocketHandler is handled by
 * handleMessage on the socket thread.
 */
public class TCPSocket implements android.os.Handler.Callback {

    /**
     * Receives the decoded JSON text of one received frame.
     */
    public interface SocketCallBack {
        public void onSocketMessage(String msg);
    }

    /**
     * Also receives status changes: either an error code from SOCKET_ERR_* or the current
     * SOCKET_STATE_* value.
     */
    public interface Listener extends SocketCallBack {
        public void onSocketStatus(int status, String msg);
    }

    private static final String TAG = "SelfTest_TCPSocket";
    /**
     * In handleMessage the count is pre-incremented and compared with "<", so values 1 to 4 run
     * connectCheck and the fifth MSG_SOCKET_OPEN schedules a close instead.
     */
    private static final int CONNECT_RETRY_MAX = 5;

    /**
     * Codes in the 100 range go to mHandler (parsing and listener delivery).
     */
    private static final int MSG_RECEIVE_BUFFER = 100;

    private static final int MSG_ONSTATUS = 101;

    /**
     * Codes in the 200 range go to mSocketHandler and run on the HandlerThread.
     */
    private static final int MSG_SOCKET_OPEN = 200;
    private static final int MSG_SOCKET_CLOSE = 201;
    private static final int MSG_SOCKET_OPEN_CHECK = 202;
    private static final int MSG_SOCKET_TIMEOUT = 203;
    private static final int MSG_SOCKET_NOTIFY = 204;


    public static final int SOCKET_STATE_DISCONNECT = 1;
    public static final int SOCKET_STATE_CONNECTING = 2;
    public static final int SOCKET_STATE_CONNECTED = 3;

    /**
     * These are all above zero, so when sent in arg1 of MSG_ONSTATUS they are reported instead of
     * mStatus.
     */
    public static final int SOCKET_ERR_READ = 10;
    public static final int SOCKET_ERR_WRITE = 11;
    public static final int SOCKET_ERR_TIMEOUT = 12;

    /**
     * Only a timeout whose message text equals this value closes the socket; other command
     * timeouts are just reported.
     */
    private static final String CHECK_ALIVE_MSG = "alive";


    private Listener mListener;

    private int mStatus = SOCKET_STATE_DISCONNECT;
    /**
     * System properties, when set, replace the default host and port.
     */
    private String mIp = System.getProperty("veyes.devicesocket", "192.168.100.1");
    private int mPort = Integer.getInteger("veyes.devicesocket.port", 8686);
    /**
     * Static, so setCaller changes the caller for every instance and for the handshake built by
     * later OutputThreads.
     */
    private static String mCaller = "app"; //caller
    /**
     * Static and shared by all instances; it is also the connect timeout in connectCheck and the
     * delay of each MSG_SOCKET_TIMEOUT.
     */
    private static int mSocketTimeout = 3000; //timeout for each command operate

    /**
     * Post-incremented by sendCommand, so each command gets the next number, starting at 0.
     */
    private int mCookie = 0; //current command cookie
    private int mConnectRetry = 0; //current connect retry time
    private HandlerThread mHandlerThread;
    private Handler mSocketHandler;
    private Socket mSocket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;

    /**
     * Maps a command cookie to the callback for its reply; an entry is removed after the first
     * reply with that cookie.
     */
    private HashMap<Integer, SocketCallBack> mDeviceMessageCallbackList = new HashMap<Integer, SocketCallBack>();
    /**
     * Holds fully framed packets waiting for OutputThread; code that touches it locks the list
     * itself.
     */
    private ArrayList<byte[]> mOutputBuffers = new ArrayList<byte[]>();
    /**
     * Stays in write mode: position is the count of received bytes not yet parsed, and InputThread
     * may replace it with a larger buffer.
     */
    private ByteBuffer mInputBuffers = ByteBuffer.allocate(1024);
    /**
     * Non-null means the handshake has not yet been written on the current connection.
     */
    private byte[] mHandshakeBytes = null;
    private static final byte[] PROTOCOL = new byte[] { 'A', 'P' };
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructs TCPSocket.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ONSTATUS:
                    if (mListener != null) {
                        // A positive arg1 carries an error code; otherwise the current state is
                        // reported. A missing text becomes an empty string.
                        mListener.onSocketStatus(msg.arg1 > 0 ? msg.arg1 : mStatus, msg.obj != null ? (String) msg.obj : "");
                    }

                    break;
                case MSG_RECEIVE_BUFFER:
                    // Locks against InputThread appending while a frame is taken out.
                    synchronized (mInputBuffers) {
                        //parse message, reset mInputBuffers and re-generate a new string
                        byte[] inputBuffers = mInputBuffers.array();
                        // Because the buffer is never flipped, position equals the number of
                        // received bytes.
                        int totalsize = mInputBuffers.position();

                        // A frame needs at least the 4 header bytes, and the first two must equal
                        // PROTOCOL; otherwise nothing is consumed here.
                        if (totalsize >= 4
                                && inputBuffers[0] == PROTOCOL[0]
                                && inputBuffers[1] == PROTOCOL[1]) {

                            // Big-endian length: bytes 0x01,0x2C give 0x2C | 0x0100 = 300.
                            int bodysize = (inputBuffers[3] & 0xFF) | (inputBuffers[2] << 8);
                            // inputBuffers[2] is a signed byte, so 0x80 becomes -128 << 8 =
                            // 0xFFFF8000; the mask keeps 0x8000 = 32768.
                            bodysize &= 0xFFFF;
                            Log.w(TAG, "## MSG_RECEIVE_BUFFER, bodysize: " + bodysize + ", buffersize:" + totalsize);

                            // Waits for the whole body; an incomplete frame stays in the buffer
                            // until a later read schedules parsing again.
                            if (totalsize >= bodysize + 4) { //success receive a server command, parse

                                if (bodysize > 0) {
                                    byte[] buffer = new byte[bodysize];
                                    // Skips the 4 header bytes so that get copies only the body.
                                    mInputBuffers.position(4);
                                    mInputBuffers.get(buffer, 0, bodysize);

                                    // byte2String also stops at a NUL byte inside the body.
                                    String devicemsg = byte2String(buffer, 0, bodysize);
                                    Log.w(TAG, "## MSG_RECEIVE_BUFFER, parse message success: " + devicemsg);
                                    try {
                                        JSONObject jSONObject = new JSONObject(devicemsg);
                                        int cookie = jSONObject.optInt("cookie", -1);
                                        // A frame with handshake "apbox" is answered with a
                                        // handshake command placed at the front of the send queue.
                                        String handshake = jSONObject.optString("handshake", null);
                                        if (handshake != null && handshake.equals("apbox")) {
                                            sendCommand("handshake", "", null, true);
                                        }
                                        // A reply with a cookie goes only to its registered
                                        // callback; if none is registered, it is dropped and the
                                        // Listener does not see it.
                                        if (cookie != -1) {
                                            messageCallback(cookie, devicemsg);
                                        } else if (mListener != null) {
                                            mListener.onSocketMessage(devicemsg);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Removes the consumed frame: compact moves the bytes after it to
                                // index 0.
                                int lastpos = 4 + bodysize;
                                mInputBuffers.position(lastpos);
                                mInputBuffers.compact();
                                // compact leaves position at capacity minus lastpos, so it is
                                // reset to the real leftover. With totalsize 30 and bodysize 10,
                                // lastpos is 14 and position becomes 16.
                                mInputBuffers.position(totalsize - 4 - bodysize);
                                mHandler.removeMessages(MSG_RECEIVE_BUFFER);
                                // Parses again so that a further frame already in the buffer is
                                // handled without waiting for new input.
                                mHandler.sendEmptyMessageDelayed(MSG_RECEIVE_BUFFER, 50);

                            }

                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public TCPSocket() {
        this(null);
    }

    /**
     * Starts a dedicated HandlerThread; all socket open, check, timeout and close work is
     * serialized on it through handleMessage.
     */
    public TCPSocket(Listener l) {
        super();
        setListener(l);

        mHandlerThread = new HandlerThread("TCPSocket");
        mHandlerThread.start();
        mSocketHandler = new Handler(mHandlerThread.getLooper(), this);
    }

    public void setListener(Listener l) {
        mListener = l;
    }
    public void setCaller(String caller) {
        mCaller = caller;
    }

    public void setTimeout(int timeout) {
        mSocketTimeout = timeout;
    }

    /**
     * Opening happens on the socket thread 50 ms later, and repeated calls collapse into one
     * pending open.
     */
    public void connect() {
        mConnectRetry = 0; //reset retry count
        mSocketHandler.removeMessages(MSG_SOCKET_OPEN);
        mSocketHandler.sendEmptyMessageDelayed(MSG_SOCKET_OPEN, 50);
    }

    public void connect(String ip, int port) {
        mIp = ip;
        mPort = port;
        connect();
    }

    /**
     * DhcpInfo.gateway holds its lowest byte first, which long2ip reads; a set port property still
     * overrides the port argument.
     */
    public void connectGetway(WifiManager wifiManager, int port) { //connect to the Wi-Fi gateway
        DhcpInfo detail = wifiManager.getDhcpInfo();
        connect(long2ip(detail.gateway), Integer.getInteger("veyes.devicesocket.port", port));
    }

    public void close() {
        close("no reason");
    }

    /**
     * Calls from other threads are re-posted to the socket thread, so the teardown always runs
     * there, one at a time.
     */
    public void close(String reason) {
        //ensure executed at own Thread
        if (Looper.myLooper() != mSocketHandler.getLooper()) {
            mSocketHandler.removeMessages(MSG_SOCKET_CLOSE);
            mSocketHandler.sendMessageDelayed(mSocketHandler.obtainMessage(MSG_SOCKET_CLOSE, reason), 50);
            return;
        }

        // Drops the pending timeout, unsent packets, unparsed input and registered callbacks, so
        // callbacks pending at close never fire.
        mSocketHandler.removeMessages(MSG_SOCKET_TIMEOUT);
        mOutputBuffers.clear();
        mInputBuffers.clear();
        mDeviceMessageCallbackList.clear();

        //wake-up InputThread and OutputThread
        mSocketHandler.sendEmptyMessage(MSG_SOCKET_NOTIFY);

        // A null socket here means no connection was made, so no status change is reported.
        if (mSocket != null) {
            Log.e(TAG, "## Socket close as [ " + reason
                    + " ], at status: " + mSocket.isConnected()
                    + ", " + mSocket.isClosed()
                    + ", " + mSocket.isInputShutdown()
                    + ", " + mSocket.isOutputShutdown());
            try {
                mSocket.close();
                // The worker threads loop while mStatus is not DISCONNECT, so this lets them end
                // after they are woken.
                mStatus = SOCKET_STATE_DISCONNECT;
                mHandler.sendEmptyMessage(MSG_ONSTATUS);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // Cleared even if close threw, so the next MSG_SOCKET_OPEN creates a new Socket.
            mSocket = null;
        }
    }

    public int sendCommand(String msg, String param, SocketCallBack l) {
        return sendCommand(msg, param, l, false);
    }

    /**
     * param is appended as raw JSON fields: param "\"a\":1" gives
     * {"cookie":5,"caller":"app","msg":"x","a":1}. A comma is added unless param is empty or
     * already starts with one. Returns send's result, not the cookie.
     */
    public int sendCommand(String msg, String param, SocketCallBack l, boolean first) {
        String comma = (TextUtils.isEmpty(param) || param.startsWith(",")) ? "" : ",";
        String command = "{"
                + "\"cookie\":" + mCookie
                + ",\"caller\":\"" + mCaller + "\""
                + ",\"msg\":\"" + msg + "\""
                + comma + param
                + "}";
        return send(command, mCookie++, l, first);
    }

    /**
     * Counts bytes from off up to length, the array end or the first NUL; -1 means no length
     * limit. For data {'a','b',0,'c'} it gives "ab". Decoding uses the platform default charset.
     */
    public static String byte2String(byte[] data, int off, int length) {
        int size = 0;
        for (int i = off; (length == -1 || i < (off + length)) && i < data.length && data[i] != '\0'; i++) {
            size++;
        }
        return new String(data, off, size);
    }


    /**
     * A null callback is ignored, and a second registration for the same cookie replaces the
     * first.
     */
    public void registerDeviceMessageCallback(int cookie, SocketCallBack l) {
        if (l == null) return;
        synchronized (mDeviceMessageCallbackList) {
            mDeviceMessageCallbackList.put(cookie, l);
        }
    }

    public void unregisterDeviceMessageCallback(int cookie) {
        synchronized (mDeviceMessageCallbackList) {
            mDeviceMessageCallbackList.remove(cookie);
        }
    }

    public void clearDeviceMessageCallback() {
        synchronized (mDeviceMessageCallbackList) {
            mDeviceMessageCallbackList.clear();
        }
    }

    /**
     * The entry is removed whether or not a callback was found, so each cookie is answered at most
     * once.
     */
    private void messageCallback(int cookie, String msg) {
        SocketCallBack callback = mDeviceMessageCallbackList.get(cookie);
        if (callback != null) {
            callback.onSocketMessage(msg);
            unregisterDeviceMessageCallback(cookie); //one call one command
        } else {
            unregisterDeviceMessageCallback(cookie); //ensure unregister cookie
        }
    }

    public static String long2ip(long ipAddress) {
        StringBuffer sb = new StringBuffer();
        sb.append(String.valueOf((int) (ipAddress & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int) ((ipAddress >> 8) & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int) ((ipAddress >> 16) & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int) ((ipAddress >> 24) & 0xff)));

        return sb.toString();
    }

    /**
     * @return 0 success
     *         -1 fail
     */
    private int send(String msg, int cookie, SocketCallBack callBack, boolean first) {
        // Builds the frame and queues it under the queue lock, then wakes both worker threads.
        synchronized (mOutputBuffers) {
            // The header counts encoded bytes, not characters.
            byte[] value = msg.getBytes();
            byte[] buffer = new byte[value.length + 4]; //A P MM MM ...

            //XX XX (protrocol header)
            buffer[0] = PROTOCOL[0];
            buffer[1] = PROTOCOL[1];

            //YY YY (body size)
            buffer[2] = (byte) ((value.length >> 8) & 0xFF);
            buffer[3] = (byte) (value.length & 0xFF);

            //MM MM (message body)
            for (int i = 0; i < value.length; i++) {
                buffer[4 + i] = value[i];
            }

            Log.w(TAG, "## send cookie:" + cookie + ", count: " + mOutputBuffers.size() + ", msg: " + new String(buffer));
            // first puts the packet ahead of everything already queued.
            if (first) {
                mOutputBuffers.add(0, buffer);
            } else {
                mOutputBuffers.add(buffer);
            }


            // Cookie -1, as used by the keep-alive, never registers a callback.
            if (callBack != null && cookie != -1) {
                registerDeviceMessageCallback(cookie, callBack);
            }

            // The packet stays queued even though -1 is returned; close clears it, or OutputThread
            // sends it after a later connect.
            if (mOutputStream == null) {
                Log.e(TAG, "## send without OutputStream!");
                return -1;
            }

            // Each send arms its own timeout. Any received bytes cancel every pending timeout in
            // InputThread.
            mSocketHandler.sendMessageDelayed(mSocketHandler.obtainMessage(MSG_SOCKET_TIMEOUT, msg), mSocketTimeout);

            if (mOutputStream != null) {
                synchronized (mOutputStream) {
                    mOutputStream.notify();
                }
            }

            if (mInputStream != null) {
                synchronized (mInputStream) {
                    mInputStream.notify();
                }
            }
        }

        return 0;
    }

    //handle Socket - Connect/disconnect status
    private void connectCheck() {
        // Skips when a socket is already connected or still connecting, so repeated open messages
        // do not create extra sockets.
        if (mSocket != null && (mSocket.isConnected() || mStatus == SOCKET_STATE_CONNECTING)) {
            Log.e(TAG, "## connectCheck skip as socket no disconnect!, mStatus: " + mStatus);
        } else {
            try {
                // Marks DISCONNECT first so that old worker loops can end before new ones start.
                mStatus = SOCKET_STATE_DISCONNECT;
                Log.e(TAG, "## connectCheck with [" + mIp + "] [" + mPort + "], mConnectRetry: " + mConnectRetry);

                mSocket = new Socket();
                SocketAddress socketAddress = new InetSocketAddress(mIp, mPort);
                // Blocks the socket thread for up to mSocketTimeout ms; other socket messages wait
                // until it returns.
                mSocket.connect(socketAddress, mSocketTimeout);
                Log.d(TAG, "## connectServer connecting ...");
                // Must be set before the worker threads start, because their loops exit at once
                // while the state is DISCONNECT.
                mStatus = SOCKET_STATE_CONNECTING;
                if (mListener != null) mHandler.sendEmptyMessage(MSG_ONSTATUS);

                // MSG_SOCKET_OPEN_CHECK is what moves the state to CONNECTED.
                mSocketHandler.sendEmptyMessage(MSG_SOCKET_OPEN_CHECK);
                mOutputStream = mSocket.getOutputStream();
                mInputStream = mSocket.getInputStream();
                // Each successful connect starts a new pair of reader and writer threads.
                new Thread(new InputThread(), "TCPSocket InputThread").start();
                new Thread(new OutputThread(), "TCPSocket OutputThread").start();
                Log.d(TAG, "## connectServer success.");

            } catch (Exception e) {
                Log.e(TAG, "## connectServer err as: " + e.getMessage());
                e.printStackTrace();

                // Failures after a connection exists close it; otherwise a retry is scheduled
                // while attempts remain.
                if (mSocket != null && mSocket.isConnected()) {
                    close("connect err");
                } else {
                    if (mConnectRetry < CONNECT_RETRY_MAX) {
                        // A retry in 500 ms is added only when no open message is already pending.
                        if (!mSocketHandler.hasMessages(MSG_SOCKET_OPEN))
                            mSocketHandler.sendEmptyMessageDelayed(MSG_SOCKET_OPEN, 500);
                    } else {
                        mSocketHandler.sendMessageDelayed(mSocketHandler.obtainMessage(MSG_SOCKET_CLOSE, "connect fail"), 50);
                    }
                }

                return;
            }
        }

        //wake-up InputThread and OutputThread
        if (mInputStream != null) {
            // Wakes threads waiting on the streams so they check the state again.
            synchronized (mInputStream) {
                mInputStream.notify();
            }
        }
        if (mOutputStream != null) {
            synchronized (mOutputStream) {
                mOutputStream.notify();
            }
        }
    }

    //socket input, recv server events
    class InputThread implements Runnable {
        /**
         * Holds at most 4096 bytes per read before they are copied into mInputBuffers.
         */
        byte[] buffer = new byte[4096];
        int size = 0;

        @Override
        public void run() {
            while (mStatus != SOCKET_STATE_DISCONNECT) {
                try {
                    // read blocks until data arrives; -1 (end of stream) ends this inner loop.
                    while ((size = mInputStream.read(buffer)) != -1) {
                        Log.i(TAG, "IutputThread    <<<<<<<<<<<<<    recv(" + size + ") : [" + new String(buffer, 0, size) + "]");

                        synchronized (mInputBuffers) {
                            int pos = mInputBuffers.position();
                            Log.v(TAG, "IutputThread    <<<<<<<<<<<<<    InputBuffers  position: " + pos);
                            // Grows to exactly pos + size. With pos 1000 and size 100, 1100 bytes
                            // are allocated and the old 1000 copied.
                            if (size + pos > mInputBuffers.capacity()) { //must be extend
                                Log.e(TAG, ">>>>  InputThread, extend mInputBuffers");
                                ByteBuffer newBuffers = ByteBuffer.allocate(pos + size);
                                newBuffers.put(mInputBuffers.array(), 0, pos);
                                mInputBuffers.clear();
                                mInputBuffers = newBuffers;
                            }

                            mInputBuffers.put(buffer, 0, size);
                        }

                        // Any incoming data cancels every pending timeout, including the
                        // keep-alive's.
                        mSocketHandler.removeMessages(MSG_SOCKET_TIMEOUT);
                        mHandler.removeMessages(MSG_RECEIVE_BUFFER);
                        // Parsing runs 50 ms after the last read, so a burst of reads is parsed
                        // once.
                        mHandler.sendEmptyMessageDelayed(MSG_RECEIVE_BUFFER, 50);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "## InputThread read err as: " + e.getMessage());
                    e.printStackTrace();

                    // Reports the read error before the close is posted to the socket thread.
                    if (mListener != null)
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_ONSTATUS, SOCKET_ERR_READ, 0, e.getMessage()));
                    close("input err");
                }

                Log.d(TAG, "IutputThread    <<<<<<<<<<<<<    wait ...");
                // After end of stream or an error, a raw "alive" probe with cookie -1 is queued;
                // if no bytes arrive within mSocketTimeout, its timeout closes the socket.
                send("alive", -1, null, false);
                try {
                    // Sleeps until send, connectCheck or MSG_SOCKET_NOTIFY notifies; the outer
                    // loop then checks mStatus again.
                    synchronized (mInputStream) {
                        mInputStream.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.e(TAG, "IutputThread    <<<<<<<<<<<<<    exit!");
        }
    }

    //socket output, send app command to server
    class OutputThread implements Runnable {
        /**
         * Built once per thread, with cookie -1 and the caller value at the time the thread is
         * created.
         */
        private byte[] mHandshake =  ("{"
                + "\"cookie\":-1"
                + ",\"caller\":\"" + mCaller + "\""
                + ",\"msg\":\"handshake\""
                + "}").getBytes();

        @Override
        public void run() {
            // Setting the shared header makes the handshake go out before the first packet written
            // on this connection.
            mHandshakeBytes = new byte[] {
                    PROTOCOL[0], PROTOCOL[1],
                    (byte) ((mHandshake.length >> 8) & 0xFF),
                    (byte) (mHandshake.length & 0xFF)
            };

            while (mStatus != SOCKET_STATE_DISCONNECT) {
                boolean failed = false;
                try {

                    synchronized (mOutputBuffers) {
                        // Sent entries are removed at index i, so i only moves past empty arrays.
                        for (int i = 0; i < mOutputBuffers.size();) {
                            byte[] buf = mOutputBuffers.get(i);

                            if (buf.length > 0) {
                                Log.i(TAG, "OutputThread    >>>>>>>>>>>>>    send: " + i + "/" + mOutputBuffers.size() + ", (" + buf.length + ") : [" + new String(buf) + "]");
                                // The handshake is written lazily, before the first non-empty
                                // packet, not when the connection opens.
                                if (mHandshakeBytes != null) { //first connect to server, write handshake msg
                                    mOutputStream.write(mHandshakeBytes);
                                    mOutputStream.write(mHandshake);
                                    mHandshakeBytes = null;
                                }
                                mOutputStream.write(buf);
                                mOutputBuffers.remove(i);
                            } else i++;
                        }
                    }

                    // One flush follows each batch of writes.
                    mOutputStream.flush();

                } catch (Exception e) {
                    Log.e(TAG, "## OutputThread write err as: " + e.getMessage());
                    e.printStackTrace();
                    // A failed write forces a wait instead of an immediate retry.
                    failed = true;

                    if (mListener != null)
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_ONSTATUS, SOCKET_ERR_WRITE, 0, e.getMessage()));
                    close("output err");
                }

                Log.d(TAG, "OutputThread    >>>>>>>>>>>>>    wait ...");

                try {
                    synchronized (mOutputStream) {
                        // Waits only when nothing is queued or a write failed; otherwise the loop
                        // runs again at once for newly queued packets.
                        if (failed || mOutputBuffers.isEmpty()) {
                            mOutputStream.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.e(TAG, "OutputThread    >>>>>>>>>>>>>    exit!");

        }
    }

    /**
     * Runs on the socket HandlerThread and always returns true, so these messages are never passed
     * on.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SOCKET_OPEN:
                // Drops duplicate pending opens, such as the 500 ms retry from connectCheck.
                mSocketHandler.removeMessages(MSG_SOCKET_OPEN);
                if (mSocket != null) {
                    Log.v(TAG, "## MSG_SOCKET_OPEN (" + mConnectRetry + "), Status: " + mStatus
                            + ", " + mSocket.isConnected()
                            + ", " + mSocket.isClosed()
                            + ", " + mSocket.isInputShutdown()
                            + ", " + mSocket.isOutputShutdown());
                } else {
                    Log.v(TAG, "## MSG_SOCKET_OPEN (" + mConnectRetry + "), NO Socket!");
                }

                // Opening is tried only while not fully connected; once connected, this message
                // does nothing and is not rescheduled.
                if (mSocket == null
                        || !mSocket.isConnected()
                        || mStatus != SOCKET_STATE_CONNECTED) {
                    // Pre-increment: connect() resets the count to 0, so attempts run at counts 1
                    // to 4.
                    if (++mConnectRetry < CONNECT_RETRY_MAX) {
                        connectCheck();
                        // The second term is multiplied by zero, so every re-check comes 800 ms
                        // later.
                        mSocketHandler.sendEmptyMessageDelayed(MSG_SOCKET_OPEN, 800 + 0 * 300 * mConnectRetry);
                    } else {
                        mSocketHandler.sendMessageDelayed(mSocketHandler.obtainMessage(MSG_SOCKET_CLOSE, "connect fail"), 50);
                    }

                }
                break;
            case MSG_SOCKET_CLOSE:
                mSocketHandler.removeMessages(MSG_SOCKET_CLOSE);
                Log.v(TAG, "## >>>>> MSG_SOCKET_CLOSE, mStatus: " + mStatus);
                // Runs close directly because this is already the socket thread.
                close(msg.obj != null ? (String) msg.obj : "");
                break;
            case MSG_SOCKET_OPEN_CHECK:
                mHandler.removeMessages(MSG_SOCKET_OPEN_CHECK);

                if (mSocket != null) {
                    Log.v(TAG, "## MSG_SOCKET_OPEN_CHECK Status: " + mSocket.isConnected()
                            + ", " + mSocket.isClosed()
                            + ", " + mSocket.isInputShutdown()
                            + ", " + mSocket.isOutputShutdown());

                    // Polls every 20 ms until the socket reports connected, then announces
                    // CONNECTED.
                    if (mSocket.isConnected()) {
                        mStatus = SOCKET_STATE_CONNECTED;
                        mHandler.sendEmptyMessage(MSG_ONSTATUS);
                    } else {
                        mSocketHandler.sendEmptyMessageDelayed(MSG_SOCKET_OPEN_CHECK, 20);
                    }

                } else {
                    Log.v(TAG, "## MSG_SOCKET_OPEN_CHECK Status: NO CREATE");
                }

                break;

            // Reports SOCKET_ERR_TIMEOUT with the timed-out message text.
            case MSG_SOCKET_TIMEOUT: {
                Log.e(TAG, "## MSG_SOCKET_TIMEOUT msg: " + (msg.obj != null ? (String) msg.obj : ""));
                if (mListener != null)
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_ONSTATUS, SOCKET_ERR_TIMEOUT, 0, msg.obj));

                //socket command no response, wait check alive command timeout, reconnect
                if (msg.obj != null && CHECK_ALIVE_MSG.equals((String) msg.obj)) {
                    close("alive timeout");
                }
            }

            break;

            // Wakes both waiting threads, then closes the streams, which also closes the socket
            // and ends any blocked read or write with an exception.
            case MSG_SOCKET_NOTIFY:
                Log.v(TAG, "## MSG_SOCKET_NOTIFY ");

                try {
                    if (mInputStream != null) {
                        synchronized (mInputStream) {
                            mInputStream.notify();
                            mInputStream.close();
                        }
                    }

                    if (mOutputStream != null) {
                        synchronized (mOutputStream) {
                            mOutputStream.notify();
                            mOutputStream.close();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
        return true;
    }
}
