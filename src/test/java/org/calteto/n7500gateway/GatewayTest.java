/*
 * Drives the whole app under Robolectric. MainActivity is filled in and clicked, Console.os runs
 * the main looper and starts or stops GatewayService, Console.Radio holds the radio's two RFCOMM
 * sockets, and ControlServer acts as the WebSocket server and browser peer. Each test starts with
 * an empty status, Bluetooth on and a fresh server, and ends by destroying the service and
 * shutting the server down. The helpers poll for up to 10 seconds while advancing the looper, so
 * socket and WebRTC work on other threads can finish.
 */
package org.calteto.n7500gateway;

import static org.calteto.n7500gateway.Console.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    /**
     * END2 is two 11-byte frames, each 7e, 01, eight zero bytes and 7e, so 22 bytes in all. The
     * tests read it from the radio's audio channel after start, disarm, watchdog and stop.
     */
    private static final String READY = "{\"type\":\"ready\",\"protocol\":1,\"webrtc\":true}", END2 = (" 7e 01" + " 00".repeat(8) + " 7e").repeat(2);
    private ControlServer server;
    private MainActivity a;

    /**
     * The status is static on GatewayService, so it is cleared to keep one test's text from
     * satisfying the next test's status wait.
     */
    @Before public void setUp() throws Exception { GatewayService.status = ""; bluetooth(true); server = new ControlServer(); }
    /**
     * service is Console's static controller, imported statically.
     */
    @After public void tearDown() throws Exception { if (service != null) service.destroy(); service = null; server.shutdown(); }

    private void start(String token) {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.device.setText("00:11:22:33:44:55"); a.url.setText(server.url()); a.token.setText(token);
        a.start.performClick();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        // Expecting both names ties the run to an SDK level of 33 or above.
        assertArrayEquals(new String[]{"android.permission.BLUETOOTH_CONNECT", "android.permission.POST_NOTIFICATIONS"}, asked);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // os(0) picks up the pending startForegroundService intent and creates and starts the
        // service.
        a.onRequestPermissionsResult(1, asked, new int[2]); os(0);
    }

    /**
     * Each round checks done, then sleeps 20 ms of real time and advances the looper 20 ms, and
     * fails by assertion once 10 seconds have passed.
     */
    private static void await(Callable<Boolean> done) throws Exception { for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20), os(20)) assertTrue(System.currentTimeMillis() < end); }
    private String next() throws Exception { await(() -> !server.received.isEmpty()); return server.received.poll(); }
    private void status(String prefix) throws Exception { await(() -> a.status.getText().toString().startsWith(prefix)); }
    private void cmd(String type) { server.ws.send("{\"type\":\"" + type + "\"}"); }
    private void arm() throws Exception { cmd("arm"); assertEquals("{\"type\":\"armed\"}", next()); }
    /**
     * The read comes after the wait so readNBytes never blocks. The result has a leading space
     * before each byte, for example " 05 06".
     */
    private static String radioGot(String channel, int n) throws Exception { var o = shadowOf(Radio.sockets.get(channel)).getOutputStreamSink(); await(() -> o.available() >= n); return hex(o.readNBytes(n)); }

    @Test public void startLinksAndRelaysInTheForeground() throws Exception {
        start("secret"); assertEquals(READY, next());
        // Uplink bytes arrive as a binary message prefixed by a tag, 01 for control and 02 for
        // audio, the same tags that server.send uses downlink.
        radio("control", "1020"); assertEquals("binary 01 10 20", next());
        radio("audio", "7e00"); assertEquals("binary 02 7e 00", next());
        status("蓝牙与服务器已连接 · 等待网页控制");
        var s = shadowOf(service.get());
        assertTrue(s.getLastForegroundNotificationId() == 1 && ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(MainActivity.class.getName(), shadowOf(s.getLastForegroundNotification().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test public void downlinkGatedByPttGuardAndWatchdog() throws Exception {
        start("secret"); next();
        assertEquals(END2, radioGot("audio", 22));
        // Audio 09 is sent while unarmed and must never reach the radio, which the " 01" read
        // after arming proves. Control 05 06 passes without any arming.
        server.send(2, "09"); server.send(1, "0506"); assertEquals(" 05 06", radioGot("control", 2)); arm();
        // The looper advances 800 ms before each lease, so the second send happens 1600 ms after
        // arm, past LEASE_MS of 1500. It only succeeds because the first lease moved the deadline
        // to 2300.
        for (int i = 1; i <= 2; i++) { os(800); cmd("lease"); server.send(2, "0" + i); assertEquals(" 0" + i, radioGot("audio", 1)); }
        cmd("disarm"); assertEquals(END2, radioGot("audio", 22));
        // 08 is sent after disarm and is dropped. Arming without a lease then leaves the watchdog
        // to fire while next() advances the looper.
        server.send(2, "08"); arm();
        assertEquals("{\"type\":\"watchdog\"}", next()); assertEquals(END2, radioGot("audio", 22));
        status("PTT 看门狗已释放发射");
    }

    @Test public void failuresSetStatusAndRetry() throws Exception {
        bluetooth(false); start("wrong"); status("连接失败：IOException");
        bluetooth(true); status("服务器拒绝连接 HTTP 401"); long t = System.nanoTime();
        // Matching the server token lets a later retry in, and at least 4 seconds of real time
        // pass between the 401 status and that retry.
        server.token = "wrong"; assertEquals(READY, next()); assertTrue(System.nanoTime() - t > 4e9);
        // Invalid JSON from the server sets a status, and the gateway reconnects and sends ready
        // again.
        server.ws.send("{no"); status("服务器控制消息无效"); assertEquals(READY, next());
    }

    @Test public void browserGetsWholeFramesUntilClosed() throws Exception {
        start("secret"); next(); server.offer();
        await(() -> { radio("audio", "7e00017e"); return !server.frames.isEmpty(); });
        // A frame is split across two writes, and 7d 5e comes back as a single 7e. The 02 09 frame
        // is not forwarded.
        radio("audio", "7e017d"); radio("audio", "5e027e02097e03047e");
        String f; while ((f = server.frames.poll(9, TimeUnit.SECONDS)).equals(" 00 01"));
        assertEquals(" 01 7e 02", f); assertEquals(" 03 04", server.frames.poll(9, TimeUnit.SECONDS));
        server.closeBrowser();
        // The webrtc_close makes the gateway close the peer, and the browser's channel then
        // reaches CLOSED.
        await(() -> server.channel.getState() == dev.onvoid.webrtc.RTCDataChannelState.CLOSED);
    }

    @Test public void stopReleasesPttAndEnds() throws Exception {
        start("secret"); next();
        a.stop.performClick(); os(0); status("网关已停止 · 已请求释放 PTT");
        assertTrue(a.start.isEnabled() && !a.stop.isEnabled());
        // 44 bytes are END2 twice, once from start and once sent at stop.
        assertTrue(radioGot("audio", 44).endsWith(END2));
    }
}
