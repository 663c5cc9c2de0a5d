/*
 * Java side of a native client connection, exposing native calls to configure servers, connect,
 * send data and query addresses. onConnEvent and onPackageArrived record the latest event code in
 * mSTCPClientStatus and forward events and packages to the Listener given at construction.
 */
package com.privaria.cloud;

import android.util.Log;

import com.privaria.utils.ChannelConfig;

class STCPClient {

    private static final String TAG = "VEyes_STCPClient";
    private static boolean sIsLoaded = false;

    public final static int STCP_CLOSED = 0;
    public final static int STCP_CONNECTING = 1;
    public final static int STCP_CONNECTED = 2;
    public final static int KEEPALIVE_TIMEOUT = 3;
    public final static int STCP_DESTROY = 4;
    public final static int STCP_NETWORK_ERR = 5;
    public final static int KEEPALIVE = 6;
    public final static int SERVER_PORT_BLOCKED = -1001;

    public int mSTCPClientStatus;

    private long mConn;
    private Listener mListener;

    static {
        // Both libraries load when the class initialises; a missing one throws
        // UnsatisfiedLinkError out of initialisation, and the class is not usable afterwards.
        if (sIsLoaded == false) {
            System.loadLibrary("wmtnet");
            System.loadLibrary("wmtnetjni");
            sIsLoaded = true;
        }
    }

    /**
     * The status starts at STCP_CLOSED before native create runs. The native log level is set to
     * "=d" when debugOn and to "=i" otherwise, and the listener is stored last.
     */
    public STCPClient(Listener listener) {
        mSTCPClientStatus = STCP_CLOSED;

        long id = create();
        if(ChannelConfig.debugOn) {
            Log.d(TAG, "## create, id: " + id + ", " + this.mConn);
            setLoggerLevel("=d");
        } else {
            setLoggerLevel("=i");
        }
        mListener = listener;
    }

    public native long create();

    public native void destroy();

    public native void clearServerAddress();

    public native void addServerAddress(String host, int port);

    public native String getHostIP(String host);

    public native void start();

    public native void stop();

    public native boolean isConnected();

    public native boolean isApMode();

    public native int sendBytes(byte[] output);

    public native int send(String contentdata);

    public native String getKey();

    public native int getP2PNatType();

    public native String getP2PPublicAddr();

    public native int setLoggerLevel(String loggerLevel);

    public interface Listener {
        void onConnEvent(int connEvent, int err);

        void onMessage(String message);
    }

    public void onConnEvent(int connEvent, int err) {
        Log.d(TAG, "onConnEvent: " + mSTCPClientStatus + " >>> " + connEvent);
        // Stores whatever code arrives, so mSTCPClientStatus can also hold values such as
        // KEEPALIVE, not only the STCP_ states.
        mSTCPClientStatus = connEvent;
        mListener.onConnEvent(connEvent, err);
    }

    /**
     * Only the string reaches the listener; length is not passed on.
     */
    public void onPackageArrived(String jsonpackage, int length) {
        mListener.onMessage(jsonpackage);
    }
}
