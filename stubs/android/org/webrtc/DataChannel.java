/* Plain stand-in for the WebRTC Android library (org.webrtc) so the app's code runs on a JVM host (Robolectric), without the native media engine. */
package org.webrtc;

public class DataChannel {
    DataChannel() {}
}
