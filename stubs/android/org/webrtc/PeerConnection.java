/* Plain stand-in for the WebRTC Android library (org.webrtc) so the app's code runs on a JVM host (Robolectric), without the native media engine. */
package org.webrtc;

import android.os.Handler;
import android.os.Looper;
import java.util.List;
import java.util.UUID;

/**
 * No media flows, but signalling does: createOffer/createAnswer succeed at once with generated SDP,
 * set*Description stores the description and succeeds at once. After each setLocalDescription one
 * host ICE candidate is posted to the main looper, and once both descriptions are set the observer
 * gets ICE and peer connection state CONNECTED, also posted to the main looper. close() moves to
 * CLOSED, and nothing still posted is delivered after that.
 */
public class PeerConnection {
    private final Observer observer;
    private final Handler main = new Handler(Looper.getMainLooper());
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;
    private boolean connectPosted;
    private boolean closed;

    PeerConnection(RTCConfiguration rtcConfig, Observer observer) { this.observer = observer; }

    /**
     * Calls onCreateSuccess synchronously on the caller's thread before returning, whereas the
     * library reports through the observer later, from its own thread.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) { sdpObserver.onCreateFailure("PeerConnection is closed."); return; }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, fakeSdp("actpass")));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed || remoteDescription == null) { sdpObserver.onCreateFailure("No remote offer."); return; }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, fakeSdp("active")));
    }

    /**
     * Succeeds synchronously and keeps the description without parsing it. It then queues one
     * loopback host candidate with a random port from 40000 to 59999, whereas the library parses
     * the SDP and gathers real candidates.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed) { sdpObserver.onSetFailure("PeerConnection is closed."); return; }
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        int port = 40000 + (int) (Math.random() * 20000);
        IceCandidate candidate = new IceCandidate("0", 0,
            "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0");
        post(() -> observer.onIceCandidate(candidate));
        maybeConnect();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed) { sdpObserver.onSetFailure("PeerConnection is closed."); return; }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        maybeConnect();
    }

    public SessionDescription getLocalDescription() { return localDescription; }

    public SessionDescription getRemoteDescription() { return remoteDescription; }

    /**
     * Returns true unless closed, without checking or storing the candidate.
     */
    public boolean addIceCandidate(IceCandidate candidate) { return !closed; }

    /**
     * The body is empty and no RtpSender comes back, unlike the library, so the track is dropped.
     */
    public void addTrack(AudioTrack track, List<String> streamIds) {}

    public PeerConnectionState connectionState() { return connectionState; }

    public void close() {
        closed = true;
        connectionState = PeerConnectionState.CLOSED;
    }

    public void dispose() { close(); }

    private void maybeConnect() {
        if (localDescription == null || remoteDescription == null || connectPosted) return;
        connectPosted = true;
        post(() -> {
            connectionState = PeerConnectionState.CONNECTED;
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        });
    }

    /**
     * Delivers on the main looper rather than a WebRTC thread, and drops the task if close() ran
     * before it.
     */
    private void post(Runnable r) {
        main.post(() -> { if (!closed) r.run(); });
    }

    private static String fakeSdp(String setup) {
        long session = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
        return "v=0\r\n"
            + "o=- " + session + " 2 IN IP4 127.0.0.1\r\n"
            + "s=-\r\n"
            + "t=0 0\r\n"
            + "a=group:BUNDLE 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
            + "c=IN IP4 0.0.0.0\r\n"
            + "a=setup:" + setup + "\r\n"
            + "a=mid:0\r\n"
            + "a=sendrecv\r\n"
            + "a=rtpmap:111 opus/48000/2\r\n";
    }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {}

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) { this.urls = urls; }

            public Builder setUsername(String username) { this.username = username; return this; }

            public Builder setPassword(String password) { this.password = password; return this; }

            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }
}
