/* Plain stand-in for the WebRTC Android library (org.webrtc) so the app's code runs on a JVM host (Robolectric), without the native media engine. */
package org.webrtc;

/** Carries no audio; only the enabled flag is kept. */
public class AudioTrack {
    private boolean enabled = true;

    AudioTrack() {}

    public boolean enabled() { return enabled; }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {}
}
