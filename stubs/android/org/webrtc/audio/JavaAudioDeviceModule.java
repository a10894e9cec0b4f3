/* Plain stand-in for the WebRTC Android library (org.webrtc) so the app's code runs on a JVM host (Robolectric), without the native media engine. */
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule {
    private JavaAudioDeviceModule() {}

    public static Builder builder(Context context) { return new Builder(); }

    public static class Builder {
        private Builder() {}

        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) { return this; }

        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) { return this; }

        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }
}
