/* Plain stand-in for the WebRTC Android library (org.webrtc) so the app's code runs on a JVM host (Robolectric), without the native media engine. */
package org.webrtc;

public class SessionDescription {
    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    public enum Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}
