/*
 * Callbacks that FaceClient calls from its background threads when a connection succeeds or fails.
 */
package com.privaria.ai.socket;

public interface ConnectionListener {
    void onConnected();
    void onError();
}
