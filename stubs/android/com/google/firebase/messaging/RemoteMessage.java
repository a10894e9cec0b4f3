/* Plain stand-in for Firebase Cloud Messaging (com.google.firebase.messaging) so the app's code runs on a JVM host (Robolectric), without Play services or a push service. */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() { return data; }
}
