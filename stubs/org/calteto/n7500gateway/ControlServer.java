/*
 * Accepts the WebSocket upgrade only when Authorization is "Bearer " plus the current token, and
 * otherwise answers 401. It queues every text and binary message it receives and answers the
 * gateway's WebRTC signalling as one browser peer, whose data-channel messages are queued in
 * frames.
 */
package org.calteto.n7500gateway;

import static org.calteto.n7500gateway.WebRtcAudioBridge.json;

import dev.onvoid.webrtc.*;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

import java.net.InetAddress;
import java.util.concurrent.*;

import okhttp3.*;
import okhttp3.mockwebserver.*;
import okhttp3.mockwebserver.Dispatcher;
import okio.ByteString;

import org.json.JSONObject;

/** Stand-in for the web control server (401 for a wrong token) and its browser page "b1", a WebRTC peer. */
public class ControlServer extends WebSocketListener {
    final MockWebServer server = new MockWebServer();
    final BlockingQueue<String> received = new LinkedBlockingQueue<>(), frames = new LinkedBlockingQueue<>();
    volatile String token = "secret";
    volatile WebSocket ws;
    RTCDataChannel channel;
    private PeerConnectionFactory factory;
    private RTCPeerConnection browser;

    ControlServer() throws Exception {
        server.setDispatcher(new Dispatcher() { @Override public MockResponse dispatch(RecordedRequest r) { return ("Bearer " + token).equals(r.getHeader("Authorization")) ? new MockResponse().withWebSocketUpgrade(ControlServer.this) : new MockResponse().setResponseCode(401); } });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    String url() { return "ws://127.0.0.1:" + server.getPort() + "/"; }
    void send(int tag, String hex) { ws.send(ByteString.of(Console.bytes("0" + tag + hex))); }

    @Override public void onOpen(WebSocket w, Response r) { ws = w; }
    @Override public void onMessage(WebSocket w, ByteString b) { received.add("binary" + Console.hex(b.toByteArray())); }
    @Override public synchronized void onMessage(WebSocket w, String text) {
        received.add(text);
        try { JSONObject o = new JSONObject(text); String t = o.getString("type");
            if (t.equals("webrtc_answer")) browser.setRemoteDescription(new RTCSessionDescription(RTCSdpType.ANSWER, o.getString("sdp")), new WebRtcAudioBridge.Step(x -> {}));
            if (t.equals("webrtc_ice")) browser.addIceCandidate(WebRtcAudioBridge.candidate(o));
        } catch (Exception ignored) {}
    }

    synchronized void offer() {
        if (factory == null) factory = new PeerConnectionFactory(new HeadlessAudioDeviceModule()); else browser.close();
        RTCPeerConnection pc = browser = factory.createPeerConnection(new RTCConfiguration(), c -> ws.send(WebRtcAudioBridge.ice("b1", c)));
        (channel = pc.createDataChannel("audio", new RTCDataChannelInit())).registerObserver(new RTCDataChannelObserver() {
            @Override public void onBufferedAmountChange(long amount) {}
            @Override public void onStateChange() {}
            @Override public void onMessage(RTCDataChannelBuffer b) { byte[] f = new byte[b.data.remaining()]; b.data.get(f); frames.add(Console.hex(f)); }
        });
        pc.createOffer(new RTCOfferOptions(), new WebRtcAudioBridge.Step(d -> { ws.send(json("type", "webrtc_offer", "peer", "b1", "sdp", d.sdp)); pc.setLocalDescription(d, new WebRtcAudioBridge.Step(x -> {})); }));
    }

    void closeBrowser() { ws.send(json("type", "webrtc_close", "peer", "b1")); }
    synchronized void shutdown() throws Exception { if (browser != null) browser.close(); if (factory != null) factory.dispose(); server.shutdown(); }
}
