/*
 * Foreground Android service that bridges a Bluetooth device's control and audio RFCOMM channels
 * to a WebSocket server. A worker thread in runLoop connects both sockets to the address saved in
 * preferences, then opens the WebSocket and blocks on a latch. fail counts the latch down, after
 * which the loop tears everything down and retries with backoff. Binary messages carry a leading
 * type byte (1 for control, 2 for audio) in both directions. A 100 ms timer enforces the TxGuard
 * watchdog, and releasePtt ends transmission by writing the END frame twice.
 */
package org.calteto.n7500gateway;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public class GatewayService extends Service {
    public static volatile boolean running;
    public static volatile String status = "网关未启动";
    private static final UUID CONTROL = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private static final UUID AUDIO = UUID.fromString("39144315-32fa-40db-85ed-fbfeba2d86e6");
    /**
     * A 0x7e-delimited frame with type byte 1 and zero payload, sent by releasePtt.
     */
    private static final byte[] END = {0x7e, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0x7e};
    /**
     * Serializes audio socket writes between WebSocket audio and the END frames from releasePtt.
     */
    private final Object audioLock = new Object();
    private final TxGuard txGuard = new TxGuard();
    private OkHttpClient client;
    private volatile WebSocket ws;
    private WebRtcAudioBridge webrtc;
    /**
     * These are set by connect before connecting, so teardown and onDestroy can close a socket
     * that is still blocked in connect.
     */
    private volatile BluetoothSocket control, audio;
    private volatile boolean stopping;
    /**
     * A new latch is created for each connection attempt, and fail releases the current one.
     */
    private volatile CountDownLatch done;
    private Thread worker;
    private ScheduledExecutorService timer;
    private PowerManager.WakeLock wake;

    @Override public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("gateway", "N7500 蓝牙网关", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, "gateway").setSmallIcon(android.R.drawable.stat_sys_data_bluetooth).setContentTitle("N7500 远程网关").setContentText("正在保持电台与服务器连接").setContentIntent(open).setOngoing(true).build();
        // From API 29 the foreground service type must be given.
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE); else startForeground(1, n);
        wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "n7500:gateway");
        // The lock is held for at most 12 hours, and the timer task reacquires it if it has lapsed
        // while the service runs.
        wake.acquire(12 * 60 * 60 * 1000L);
        // A read timeout of 0 disables it for the long-lived socket, while the 5 s pings detect a
        // dead connection.
        client = new OkHttpClient.Builder().pingInterval(5,TimeUnit.SECONDS).connectTimeout(15,TimeUnit.SECONDS).readTimeout(0,TimeUnit.MILLISECONDS).build();
        webrtc = new WebRtcAudioBridge(this, this::sendJson);
        timer = Executors.newScheduledThreadPool(2);
        timer.scheduleWithFixedDelay(() -> {
            long now = SystemClock.elapsedRealtime();
            if (txGuard.expired(now)) { releasePtt(); sendJson("{\"type\":\"watchdog\"}"); status = "PTT 看门狗已释放发射"; }
            if (wake != null && !wake.isHeld() && !stopping) wake.acquire(12 * 60 * 60 * 1000L);
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    @Override public int onStartCommand(Intent i, int f, int id) {
        // Starting only when worker is null keeps repeated start commands from launching a second
        // loop.
        if (worker == null) { running = true; worker = new Thread(this::runLoop, "n7500-gateway"); worker.start(); }
        return START_NOT_STICKY;
    }

    private BluetoothSocket connect(BluetoothDevice d, UUID u) throws IOException {
        BluetoothSocket s = d.createRfcommSocketToServiceRecord(u);
        if (u.equals(CONTROL)) control=s; else audio=s;
        // If the socket is still unconnected after 20 s, closing it makes the blocking connect
        // below throw.
        timer.schedule(() -> { if (!s.isConnected()) close(s); }, 20, TimeUnit.SECONDS);
        s.connect(); return s;
    }

    private void runLoop() {
        int delay = 3;
        while (!stopping) {
            done = new CountDownLatch(1);
            try {
                SharedPreferences p = getSharedPreferences("gateway", MODE_PRIVATE);
                BluetoothAdapter ad = getSystemService(BluetoothManager.class).getAdapter();
                if (ad == null || !ad.isEnabled()) throw new IOException("请开启蓝牙");
                // An invalid address, including the empty default, makes getRemoteDevice throw,
                // which leads to the retry path.
                BluetoothDevice d = ad.getRemoteDevice(p.getString("device", ""));
                status = "正在连接 N7500 控制通道…";
                connect(d, CONTROL);
                status = "正在连接 N7500 音频通道…";
                connect(d, AUDIO);
                // Sends END frames on a fresh link so that no transmission is left keyed from
                // before.
                releasePtt();
                status = "蓝牙已连接，正在连接服务器…";
                Request r = new Request.Builder().url(p.getString("url","")).header("Authorization", "Bearer " + SecurePrefs.token(this)).build();
                AtomicBoolean opened = new AtomicBoolean();
                ws = client.newWebSocket(r, new WebSocketListener() {
                    // Reader threads start only after the socket opens, and each one is bound to
                    // this WebSocket instance.
                    @Override public void onOpen(WebSocket x, Response res) { ws=x; opened.set(true); status="蓝牙与服务器已连接 · 等待网页控制"; boolean rtc = webrtc != null && webrtc.isReady(); if (webrtc != null) webrtc.resetAudioStream(); x.send("{\"type\":\"ready\",\"protocol\":1,\"webrtc\":" + rtc + "}"); readSocket(control,1,x); readSocket(audio,2,x); }
                    @Override public void onMessage(WebSocket x, String text) {
                        // Callbacks from a replaced WebSocket are ignored by comparing it with the
                        // current ws.
                        if (x != ws || stopping) return;
                        // A message that is not valid JSON fails the connection, while an unknown
                        // type is ignored.
                        try { JSONObject o=new JSONObject(text); String type=o.optString("type"); long now=SystemClock.elapsedRealtime(); switch(type){case "arm":txGuard.arm(now);x.send("{\"type\":\"armed\"}");break;case "lease":txGuard.lease(now);break;case "disarm":releasePtt();break;case "webrtc_offer":case "webrtc_ice":case "webrtc_close":if(webrtc!=null)webrtc.handleSignal(o);break;} }
                        catch(Exception e){fail("服务器控制消息无效");}
                    }
                    @Override public void onMessage(WebSocket x, ByteString bs) {
                        // A message needs at least the type byte plus one payload byte and may be
                        // at most 65536 bytes.
                        if (x != ws || stopping || bs.size() < 2 || bs.size() > 65536) return;
                        byte[] b=bs.toByteArray(); try { if (b[0]==1) { synchronized(control){ control.getOutputStream().write(b,1,b.length-1);} } else if (b[0]==2) {
                            // Audio is dropped silently while TxGuard does not allow sending.
                            long now=SystemClock.elapsedRealtime(); if(!txGuard.canSend(now)) return;
                            synchronized(audioLock){audio.getOutputStream().write(b,1,b.length-1);} }
                        } catch(Exception e){fail("蓝牙写入失败");} }
                    @Override public void onFailure(WebSocket x, Throwable t, Response res){ if(x==ws) fail(res!=null?"服务器拒绝连接 HTTP "+res.code():"服务器连接中断，检查域名、证书和网络"); }
                    @Override public void onClosed(WebSocket x,int c,String s){ if(x==ws) fail("服务器已断开"); }
                    // Answers the server's close handshake with the same code.
                    @Override public void onClosing(WebSocket x,int c,String s){ if(x==ws) fail("服务器正在断开"); x.close(c,null); }
                });
                // Blocks until fail or onDestroy counts the latch down.
                done.await();
                // Backoff resets only after a connection that opened. Failed attempts wait
                // 3, 6, 12, 24, then 30 s.
                if (opened.get()) delay = 3;
            } catch(Exception e){ if(!stopping) status="连接失败："+e.getClass().getSimpleName()+"。请检查蓝牙配对、HT 占用和配置；即将重试。"; }
            finally { releasePtt(); if(webrtc!=null) webrtc.closeAll(); WebSocket w=ws; ws=null; if(w!=null)w.cancel(); close(control); close(audio); control=audio=null; }
            // onDestroy interrupts this sleep so the loop can see stopping and exit.
            if (!stopping) { try { Thread.sleep(delay*1000L); } catch(InterruptedException ignored){} delay=Math.min(30, delay*2); }
        }
    }

    /**
     * One buffer is reused for each read, with byte 0 holding the type and up to 4096 payload
     * bytes after it. If more than 256 KiB is queued or send is refused, the reader stops and
     * fails the connection. The reader also ends quietly once ws points to another socket.
     */
    private void readSocket(BluetoothSocket s,int type,WebSocket x) { new Thread(() -> { try { byte[] b=new byte[4097]; b[0]=(byte)type; InputStream in=s.getInputStream(); while(!stopping&&ws==x){ int n=in.read(b,1,4096); if(n<0)throw new EOFException(); if(type==2&&webrtc!=null)webrtc.onBluetoothAudio(b,1,n); if(x.queueSize()>256*1024||!x.send(ByteString.of(b,0,n+1)))throw new IOException("network congestion"); } } catch(Exception e){ if(ws==x)fail("蓝牙或网络中断，正在重连"); } }, "n7500-rx-"+type).start(); }
    private void sendJson(String text) { WebSocket x=ws; if(x!=null)x.send(text); }
    /**
     * Repeated calls do no harm, because counting down a latch that is already at zero does
     * nothing.
     */
    private void fail(String msg){ if(!stopping) status=msg; releasePtt(); CountDownLatch c=done; if(c!=null)c.countDown(); }
    /**
     * The END writes run under audioLock, and a 500 ms timer closes the socket if they have not
     * finished by then. Without a live timer the socket is closed directly. A write error also
     * closes it.
     */
    private void releasePtt(){ txGuard.release(); BluetoothSocket s=audio; if(s!=null&&s.isConnected()){ if(timer==null||timer.isShutdown()){ close(s); return; } AtomicBoolean done=new AtomicBoolean(false); timer.schedule(() -> { if(!done.get()) close(s); }, 500, TimeUnit.MILLISECONDS); try{ synchronized(audioLock){ s.getOutputStream().write(END); s.getOutputStream().write(END); } }catch(Exception e){ close(s); }finally{done.set(true);} } }
    private static void close(BluetoothSocket s){ if(s!=null)try{s.close();}catch(Exception ignored){} }
    @Override public IBinder onBind(Intent i){return null;}
    /**
     * stopping is set first so callbacks and reader threads stop reporting errors, then the latch,
     * sockets, worker, timer, wake lock and HTTP dispatcher are released.
     */
    @Override public void onDestroy(){ stopping=true; running=false; releasePtt(); if(webrtc!=null)webrtc.dispose(); if(done!=null)done.countDown(); if(ws!=null)ws.cancel(); close(control); close(audio); if(worker!=null)worker.interrupt(); if(timer!=null)timer.shutdownNow(); if(wake!=null&&wake.isHeld())wake.release(); if(client!=null)client.dispatcher().executorService().shutdown(); status="网关已停止 · 已请求释放 PTT"; super.onDestroy(); }
}
