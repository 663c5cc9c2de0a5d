// Stand-in for a Firebase Cloud Messaging message: its data payload.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data = new HashMap<String, String>();

    public Map<String, String> getData() {
        return data;
    }
}
