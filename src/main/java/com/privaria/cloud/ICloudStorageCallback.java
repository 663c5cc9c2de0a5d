/*
 * Receives a result code and a file path or message.
 */
package com.privaria.cloud;

public interface ICloudStorageCallback {
    public void onFile(int error, String fileOrMessage);
}
