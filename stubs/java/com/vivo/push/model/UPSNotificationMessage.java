// Stand-in for a vivo push notification; notifications come from the vivo service, which isn't here.
package com.vivo.push.model;

public class UPSNotificationMessage {

    private long msgId;
    private String skipContent;

    public long getMsgId() {
        return msgId;
    }

    public String getSkipContent() {
        return skipContent;
    }
}
