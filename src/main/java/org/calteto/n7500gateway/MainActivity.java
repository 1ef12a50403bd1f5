/*
 * Builds a single-column form in code with three single-line fields, start and stop buttons and a
 * status line. Start saves the device and URL to the "gateway" preferences and the token through
 * SecurePrefs. It then asks for the runtime permissions that the SDK level needs before starting
 * GatewayService in the foreground. While the activity is resumed, a handler loop copies
 * GatewayService's static status text and running flag onto the screen every 500 ms, and stop only
 * asks the OS to stop the service.
 */
package org.calteto.n7500gateway;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.*;
import android.widget.*;

import java.util.*;

/** The start: the radio's address, the server URL and token, start and stop, and the status. */
public class MainActivity extends Activity {
    /**
     * Kept as a string literal because it is checked in two places, in start and again in
     * onRequestPermissionsResult.
     */
    private static final String BT = "android.permission.BLUETOOTH_CONNECT";
    private final Handler handler = new Handler();
    /**
     * A single Runnable instance lets onPause's removeCallbacks find and cancel the exact callback
     * that show keeps reposting.
     */
    private final Runnable refresh = this::show;
    /**
     * Package-private, so the tests in this package can set the text and click the buttons
     * directly.
     */
    EditText device, url, token;
    Button start, stop;
    TextView status;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL);
        // Each field is prefilled from the last saved value, and a key that has never been saved
        // gives an empty field.
        device = field(l, "电台蓝牙地址", prefs().getString("device", "")); url = field(l, "服务器地址 wss://…", prefs().getString("url", "")); token = field(l, "访问令牌", SecurePrefs.token(this));
        start = new Button(this); start.setText("启动网关"); start.setOnClickListener(v -> start()); l.addView(start);
        stop = new Button(this); stop.setText("停止网关"); stop.setOnClickListener(v -> stopService(new Intent(this, GatewayService.class))); l.addView(stop);
        l.addView(status = new TextView(this));
        setContentView(l);
    }

    private android.content.SharedPreferences prefs() { return getSharedPreferences("gateway", MODE_PRIVATE); }
    private EditText field(LinearLayout l, String hint, String value) { EditText e = new EditText(this); e.setHint(hint); e.setText(value); e.setSingleLine(); l.addView(e); return e; }

    private void start() {
        prefs().edit().putString("device", device.getText().toString().trim()).putString("url", url.getText().toString().trim()).apply();
        SecurePrefs.setToken(this, token.getText().toString().trim());
        // At SDK 33 or above both permissions are needed, at 31 and 32 only BLUETOOTH_CONNECT, and
        // below 31 none. An empty array makes allMatch true, so launch runs at once.
        String[] need = Build.VERSION.SDK_INT >= 33 ? new String[]{BT, "android.permission.POST_NOTIFICATIONS"} : Build.VERSION.SDK_INT >= 31 ? new String[]{BT} : new String[0];
        if (Arrays.stream(need).allMatch(p -> checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED)) launch(); else requestPermissions(need, 1);
    }

    /**
     * The request code and results are ignored, and only the Bluetooth permission is checked
     * again. A denied notification permission still launches the service, while a denied Bluetooth
     * permission leaves it unstarted without any message.
     */
    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) { if (checkSelfPermission(BT) == PackageManager.PERMISSION_GRANTED) launch(); }
    private void launch() { startForegroundService(new Intent(this, GatewayService.class)); }
    /**
     * Reposts itself, so the poll keeps running until onPause removes it. The buttons mirror the
     * running flag, so only one of them is enabled at a time.
     */
    private void show() { status.setText(GatewayService.status); start.setEnabled(!GatewayService.running); stop.setEnabled(GatewayService.running); handler.postDelayed(refresh, 500); }
    @Override protected void onResume() { super.onResume(); handler.post(refresh); }
    @Override protected void onPause() { handler.removeCallbacks(refresh); super.onPause(); }
}
