/* Plain stand-in for Firebase Cloud Messaging (com.google.firebase.messaging) so the app's code runs on a JVM host (Robolectric), without Play services or a push service. */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /** One random registration token per process, standing in for the per-install FCM token. */
    private static final String TOKEN = UUID.randomUUID().toString();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() { return Tasks.forResult(TOKEN); }
}
