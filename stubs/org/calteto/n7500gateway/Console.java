/*
 * Runs the app under Robolectric as an interactive console. Each 50 ms turn advances the looper,
 * starts or stops the service as asked, and prints the status, server messages, browser frames and
 * radio output, then reads at most one command line.
 */
package org.calteto.n7500gateway;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.os.Looper;

import java.io.*;
import java.math.BigInteger;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The program's start: the phone's OS under Robolectric, with the stand-in radio, server and browser. */
@RunWith(RobolectricTestRunner.class)
public class Console {
    static ServiceController<GatewayService> service;

    /** Stand-in for the radio: a new socket per RFCOMM connect, kept as "control" (SPP) or "audio". */
    @Implements(BluetoothDevice.class)
    public static class Radio extends ShadowBluetoothDevice {
        static final Map<String, BluetoothSocket> sockets = new ConcurrentHashMap<>();
        /**
         * Unlike Android, no remote device is involved here. The socket's streams are Robolectric
         * buffers that the tests write and read, and a later call replaces the earlier socket
         * under the same key.
         */
        @Implementation @Override protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) { BluetoothSocket s = Shadow.newInstanceOf(BluetoothSocket.class); sockets.put(uuid.toString().startsWith("00001101-") ? "control" : "audio", s); return s; }
    }

    /** One turn of the OS: the main looper runs, the service starts or stops as asked. */
    static void os(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        var app = shadowOf(RuntimeEnvironment.getApplication()); var i = app.getNextStartedService();
        if (i != null) service = (service == null ? Robolectric.buildService(GatewayService.class, i).create() : service).startCommand(0, 1);
        if (app.getNextStoppedService() != null && service != null) { service.destroy(); service = null; }
    }

    static void bluetooth(boolean on) { shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on); }
    static void radio(String channel, String hex) throws IOException { shadowOf(Radio.sockets.get(channel)).getInputStreamFeeder().write(bytes(hex)); }
    static byte[] bytes(String hex) { byte[] b = new BigInteger("1" + hex.replaceAll("\\s", ""), 16).toByteArray(); return Arrays.copyOfRange(b, 1, b.length); }
    static String hex(byte[] b) { String s = ""; for (byte x : b) s += String.format(" %02x", x); return s; }

    @Test public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.POST_NOTIFICATIONS");
        bluetooth(true);
        ControlServer server = new ControlServer();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        PrintStream out = System.out; BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        out.println("server " + server.url() + " token secret");
        for (String shown = "", l; ; Thread.sleep(50)) {
            os(50);
            if (!shown.equals(shown = a.status.getText().toString())) out.println("status: " + shown);
            for (String m; (m = server.received.poll()) != null; ) out.println("server got: " + m);
            for (String f; (f = server.frames.poll()) != null; ) out.println("browser got frame:" + f);
            for (String c : Radio.sockets.keySet()) { InputStream o = shadowOf(Radio.sockets.get(c)).getOutputStreamSink(); if (o.available() > 0) out.println("radio got on " + c + ":" + hex(o.readNBytes(o.available()))); }
            if (!in.ready()) continue;
            String[] w = ((l = in.readLine().trim()) + "  ").split(" ", 3);
            try {
                switch (w[0]) {
                    case "device": a.device.setText(w[1]); break;
                    case "url": a.url.setText(w[1]); break;
                    case "token": a.token.setText(w[1]); break;
                    case "start": a.start.performClick(); break;
                    case "stop": a.stop.performClick(); break;
                    case "radio": radio(w[1], w[2]); break;
                    case "server": if (w[1].matches("control|audio")) server.send(w[1].equals("control") ? 1 : 2, w[2]); else server.ws.send(l.substring(6).trim()); break;
                    case "browser": if (w[1].equals("offer")) server.offer(); else server.closeBrowser(); break;
                    case "quit": if (service != null) service.destroy(); server.shutdown(); return;
                }
            } catch (Exception e) { out.println("not done: " + e); }
        }
    }
}
