/* Plain stand-in for Firebase Cloud Messaging (com.google.firebase.messaging) so the app's code runs on a JVM host (Robolectric), without Play services or a push service. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Nothing delivers pushes: a test calls onMessageReceived / onNewToken on the service itself. */
public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
