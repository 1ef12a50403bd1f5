/*
 * Turns signalling JSON into WebRTC peer connections keyed by peer id, and passes Bluetooth audio
 * bytes through one shared AudioFrameSplitter to every open data channel. Each offer first closes
 * the peer's earlier connection, builds a new one, then chains setRemoteDescription, createAnswer
 * and setLocalDescription through Step callbacks before the answer goes out through the signal
 * consumer. Local ICE candidates leave the same way. The data channel is stored when the remote
 * side opens it, and close drops both map entries for the peer.
 */
package org.calteto.n7500gateway;

import android.content.Context;

import dev.onvoid.webrtc.*;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Sends whole radio audio frames to each browser's open WebRTC data channel. */
class WebRtcAudioBridge {
    private final Consumer<String> signal;
    private final AudioFrameSplitter splitter = new AudioFrameSplitter();
    /**
     * onBluetoothAudio and the observer callbacks reach these maps without the monitor that guards
     * handleSignal, so the maps must tolerate concurrent access.
     */
    private final Map<String, RTCPeerConnection> peers = new ConcurrentHashMap<>();
    private final Map<String, RTCDataChannel> channels = new ConcurrentHashMap<>();
    /**
     * Volatile because isReady reads the field without the lock, while dispose clears it under the
     * lock.
     */
    private volatile PeerConnectionFactory factory;

    WebRtcAudioBridge(Context context, Consumer<String> signal) {
        this.signal = signal;
        // Where the native engine can't load (a phone), the bridge is not ready.
        try { factory = new PeerConnectionFactory(new HeadlessAudioDeviceModule()); } catch (Throwable ignored) {}
    }

    boolean isReady() { return factory != null; }
    void resetAudioStream() { splitter.reset(); }

    /**
     * Every type except webrtc_ice tears the peer down first, and only webrtc_offer builds a new
     * one, so a close or an unknown type just closes. A missing "peer" or "type" throws to the
     * caller.
     */
    synchronized void handleSignal(JSONObject o) throws Exception {
        String peer = o.getString("peer"), type = o.getString("type"); RTCPeerConnection pc = peers.get(peer);
        // ICE for a peer with no connection is dropped.
        if (type.equals("webrtc_ice")) { if (pc != null) pc.addIceCandidate(candidate(o)); return; }
        close(peer);
        // Without a factory an offer still closes the old peer, but no answer is ever sent.
        if (!type.equals("webrtc_offer") || factory == null) return;
        RTCPeerConnection p = factory.createPeerConnection(new RTCConfiguration(), new PeerConnectionObserver() {
            @Override public void onIceCandidate(RTCIceCandidate c) { signal.accept(ice(peer, c)); }
            @Override public void onDataChannel(RTCDataChannel ch) { channels.put(peer, ch); }
        });
        peers.put(peer, p);
        // Each Step continues only on success. A failure at any stage ends the chain and leaves
        // the peer in the map with no answer, until another signal for that peer or closeAll
        // closes it.
        p.setRemoteDescription(new RTCSessionDescription(RTCSdpType.OFFER, o.getString("sdp")), new Step(x -> p.createAnswer(new RTCAnswerOptions(), new Step(d -> p.setLocalDescription(d, new Step(y -> signal.accept(json("type", "webrtc_answer", "peer", peer, "sdp", d.sdp))))))));
    }

    void onBluetoothAudio(byte[] data, int offset, int length) {
        // Frames come from one stream shared by all peers, so every open channel gets the same
        // frames. A null result means no whole frame is ready yet.
        var frames = splitter.feed(data, offset, length);
        // A send error abandons the rest of this batch for that channel only; other channels still
        // get every frame. The true flag sends the buffer as binary.
        if (frames != null) for (RTCDataChannel ch : channels.values()) if (ch.getState() == RTCDataChannelState.OPEN) try { for (byte[] f : frames) ch.send(new RTCDataChannelBuffer(ByteBuffer.wrap(f), true)); } catch (Exception ignored) {}
    }

    synchronized void closeAll() { for (String p : peers.keySet()) close(p); }
    /**
     * The factory is cleared after disposal, so later offers close their peer and return without
     * building.
     */
    synchronized void dispose() { closeAll(); if (factory != null) factory.dispose(); factory = null; }
    private void close(String peer) { channels.remove(peer); RTCPeerConnection pc = peers.remove(peer); if (pc != null) pc.close(); }

    static String ice(String peer, RTCIceCandidate c) { return json("type", "webrtc_ice", "peer", peer, "candidate", c.sdp, "sdpMid", c.sdpMid, "sdpMLineIndex", c.sdpMLineIndex); }
    static RTCIceCandidate candidate(JSONObject o) throws Exception { return new RTCIceCandidate(o.getString("sdpMid"), o.getInt("sdpMLineIndex"), o.getString("candidate")); }
    /**
     * Takes key and value pairs in turn. An index or cast error is caught, so an odd trailing key
     * is dropped and the pairs before it stay in the output.
     */
    static String json(Object... pairs) { JSONObject o = new JSONObject(); try { for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]); } catch (Exception ignored) {} return o.toString(); }

    /** One step of the answer; a failed peer waits for its close. */
    record Step(Consumer<RTCSessionDescription> next) implements SetSessionDescriptionObserver, CreateSessionDescriptionObserver {
        /**
         * Setting a description reports no description, so next receives null here; the callers
         * that use this path ignore their argument.
         */
        @Override public void onSuccess() { next.accept(null); }
        @Override public void onSuccess(RTCSessionDescription d) { next.accept(d); }
        @Override public void onFailure(String error) {}
    }
}
