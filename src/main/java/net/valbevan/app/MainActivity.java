package net.valbevan.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity implements SensorEventListener {

    private static final String URL = "http://127.0.0.1:8777/";

    public class Bridge {
        @JavascriptInterface public boolean available() { return true; }
        @JavascriptInterface public String channel() {
            return "sideload";
        }
        @JavascriptInterface public String signals() {
            JSONArray out = new JSONArray();
            try {
                if (magUt >= 0) out.put(scalar("emf_ut", magUt, clamp01(magUt / 120.0))); // µT
                if (lux >= 0) out.put(scalar("lux", lux, clamp01(Math.log10(lux + 1) / 5.0))); // brightness
                if (accelG >= 0) out.put(scalar("motion_g", accelG, clamp01(Math.abs(accelG - 1f) / 0.60))); // disturbance vs rest
                // Wi-Fi (bounded to the first 20 scan results).
                if (wifi != null
                        && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                    requestWifiScan(); // throttled; keeps results fresh
                    int n = 0;
                    for (ScanResult s : wifi.getScanResults()) {
                        if (n++ >= 20) break;
                        JSONObject it = new JSONObject();
                        it.put("kind", "wifi"); it.put("id", s.BSSID);
                        it.put("strength", clamp01((s.level + 90) / 60.0)); // 0 at -90 → 1 at -30 dBm
                        JSONObject v = new JSONObject();
                        v.put("ssid", ssidOf(s));
                        v.put("bssid", s.BSSID);
                        v.put("rssi", s.level);
                        it.put("value", v);
                        out.put(it);
                    }
                }
            } catch (Exception ignored) {}
            // Cellular signal level (best-effort, defensive).
            try {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    SignalStrength ss = tm.getSignalStrength();
                    if (ss != null) {
                        int bars = ss.getLevel(); // 0..4
                        JSONObject it = new JSONObject();
                        it.put("kind", "cell"); it.put("strength", clamp01(bars / 4.0));
                        JSONObject v = new JSONObject();
                        v.put("bars", bars);
                        it.put("value", v);
                        out.put(it);
                    }
                }
            } catch (Exception ignored) {}
            return out.toString();
        }
        // Async permission prompt; also re-registers sensors and triggers a Wi-Fi scan.
        @JavascriptInterface public void ensurePerms() {
            runOnUiThread(() -> {
                // Location + notifications + camera.
                requestMissingPerms();
                // Sensors need no runtime permission; re-register so readings start right away.
                registerSensors();
                // Reset the throttle so the first scan runs immediately.
                lastWifiScanMs = 0;
                requestWifiScan();
            });
        }
        // Open an external http(s) link in the browser.
        @JavascriptInterface public void openExternal(final String url) {
            runOnUiThread(() -> MainActivity.this.openExternal(url));
        }
        // Start the account-link flow in the browser. The callback re-enters via wavebeast://link.
        @JavascriptInterface public void signIn(final String site) {
            runOnUiThread(() -> MainActivity.this.startSignIn(site));
        }
        // Billing bridge.
        @JavascriptInterface public boolean billingAvailable() {
            return billing != null && billing.available();
        }
        @JavascriptInterface public void billingProducts() {
            runOnUiThread(() -> { if (billing != null) billing.queryProducts(); });
        }
        @JavascriptInterface public void buy(final String productId, final String obfuscatedAccountId) {
            runOnUiThread(() -> {
                if (billing != null) billing.buy(productId, obfuscatedAccountId == null ? "" : obfuscatedAccountId);
            });
        }
        @JavascriptInterface public void restorePurchases() {
            runOnUiThread(() -> { if (billing != null) billing.restore(); });
        }
        @JavascriptInterface public void manageSubscription() {
            runOnUiThread(() -> { if (billing != null) billing.manageSubscription(); });
        }
    }

    private WebView web;
    private BillingBridge billing;
    private View loading;            // cold-start overlay (progress ring + label)
    private SensorManager sensors;
    private WifiManager wifi;
    private long lastWifiScanMs = 0;
    private static final long WIFI_SCAN_MIN_INTERVAL_MS = 30_000;
    private volatile float magUt = -1, lux = -1, accelG = -1; // -1 = sensor absent / not yet sampled

    private static final int FILE_CHOOSER_RC = 8123;
    private ValueCallback<Uri[]> filePathCallback;

    // Open an external http(s) link in a Custom Tab; if that fails, fall back to a plain
    // VIEW intent, and if nothing can handle it, show a toast.
    private void openExternal(String url) {
        if (url == null || url.isEmpty()) return;
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || !(uri.getScheme().equals("https") || uri.getScheme().equals("http"))) return;
        try {
            new androidx.browser.customtabs.CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .setDefaultColorSchemeParams(new androidx.browser.customtabs.CustomTabColorSchemeParams.Builder()
                            .setToolbarColor(Color.parseColor("#090b0e")).build())
                    .build().launchUrl(this, uri);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception e2) {
                Toast.makeText(this, R.string.no_browser, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ---- Account link: the user signs in on the website in the browser; the site sends
    // the device back a one-time code together with the state nonce. A custom site origin
    // passed to signIn() is persisted alongside the state nonce so the deep-link callback
    // can redeem against the right site.
    private static final String DEFAULT_SITE = "https://site.example";
    private static final String PREFS = "valbevan";
    private static final long LINK_STATE_TTL_MS = 10 * 60 * 1000L;

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private void startSignIn(String origin) {
        String site = (origin == null || origin.trim().isEmpty())
            ? DEFAULT_SITE : origin.trim().replaceAll("/+$", "");
        byte[] nonce = new byte[24];
        new java.security.SecureRandom().nextBytes(nonce);
        StringBuilder sb = new StringBuilder();
        for (byte b : nonce) sb.append(String.format("%02x", b));
        String state = sb.toString();
        prefs().edit()
            .putString("link_state", state)
            .putLong("link_state_at", System.currentTimeMillis())
            .putString("link_site", site)
            .apply();
        String device = Build.MODEL != null ? Build.MODEL : "Android phone";
        String url;
        try {
            url = site + "/app/connect?state=" + state
                + "&device=" + java.net.URLEncoder.encode(device, "UTF-8");
        } catch (Exception e) {
            url = site + "/app/connect?state=" + state;
        }
        openExternal(url);
    }

    // Link callback carrying code and state. The state must match the stored nonce and be
    // fresh; redemption against the local engine runs off the UI thread.
    private void handleLinkCallback(Intent intent) {
        Uri data = intent.getData();
        String code = data == null ? null : data.getQueryParameter("code");
        String state = data == null ? null : data.getQueryParameter("state");
        final SharedPreferences p = prefs();
        String expected = p.getString("link_state", "");
        long storedAt = p.getLong("link_state_at", 0);
        final String site = p.getString("link_site", DEFAULT_SITE);
        if (code == null || code.isEmpty() || state == null || expected.isEmpty()
                || !constantEquals(expected, state)
                || System.currentTimeMillis() - storedAt > LINK_STATE_TTL_MS) {
            linkFailed(getString(R.string.link_state_mismatch));
            return;
        }
        p.edit().remove("link_state").remove("link_state_at").apply();
        new Thread(() -> {
            // Retry briefly while the engine isn't accepting connections yet: both a
            // refused connection and a timeout trigger the retry.
            String error = null;
            for (int attempt = 0; attempt < 8; attempt++) {
                try {
                    JSONObject body = new JSONObject();
                    body.put("site", site);
                    body.put("code", code);
                    body.put("state", state);
                    HttpURLConnection conn = (HttpURLConnection)
                        new URL(URL + "node/config").openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(20000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    try (java.io.OutputStream os = conn.getOutputStream()) {
                        os.write(body.toString().getBytes("UTF-8"));
                    }
                    int status = conn.getResponseCode();
                    String resp = readStream(status < 400 ? conn.getInputStream() : conn.getErrorStream());
                    if (status == 200) {
                        runOnUiThread(() -> web.evaluateJavascript("window.WBLinked&&WBLinked();", null));
                        return;
                    }
                    error = "";
                    try { error = new JSONObject(resp).optString("error", ""); } catch (Exception ignored) {}
                    if (error == null || error.isEmpty()) error = getString(R.string.link_failed);
                    break; // clean HTTP error — don't retry
                } catch (java.net.ConnectException | java.net.SocketTimeoutException e) {
                    // engine not accepting connections yet — retry shortly
                    try { Thread.sleep(700); } catch (InterruptedException ignored) {}
                } catch (Exception e) {
                    error = getString(R.string.link_failed);
                    break;
                }
            }
            linkFailed(error == null ? getString(R.string.link_failed) : error);
        }).start();
    }

    private void linkFailed(final String message) {
        runOnUiThread(() -> {
            Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
            if (web != null) {
                web.evaluateJavascript("window.WBLinkFailed&&WBLinkFailed(" + JSONObject.quote(message) + ");", null);
            }
        });
    }

    private static boolean constantEquals(String a, String b) {
        if (a.length() != b.length()) return false;
        int diff = 0;
        for (int i = 0; i < a.length(); i++) diff |= a.charAt(i) ^ b.charAt(i);
        return diff == 0;
    }

    // ---- Cold-start overlay, shown until the engine's web UI has loaded: a progress
    // ring and a label on the app's dark background. Dismissed in onPageFinished.
    private View buildLoadingView() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.parseColor("#090b0e"));
        box.setClickable(true);

        ProgressBar ring = new ProgressBar(this);
        ring.setIndeterminate(true);
        ring.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#e0362f")));

        TextView label = new TextView(this);
        label.setText(R.string.loading_engine);
        label.setTextColor(Color.parseColor("#9095a0"));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setPadding(0, dp(16), 0, 0);

        box.addView(ring, new LinearLayout.LayoutParams(dp(40), dp(40)));
        box.addView(label);
        return box;
    }

    private void showLoading(boolean show) {
        if (loading != null) loading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private int dp(int v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
            getResources().getDisplayMetrics()));
    }

    // ---- Native shell: the page gets the system insets as CSS vars. Resent on keyboard
    // open/close so the layout keeps clearing the IME.
    private int insTop, insBottom, insLeft, insRight, insKb;

    private static boolean isLoopback(Uri u) {
        String host = u.getHost();
        return host != null && (host.equals("127.0.0.1") || host.equals("localhost"));
    }

    private void applyInsetsToWeb() {
        if (web == null) return;
        float d = getResources().getDisplayMetrics().density;
        if (d <= 0f) d = 1f;
        String js = "(function(){var s=document.documentElement.style;"
            + "s.setProperty('--wb-safe-top','" + (insTop / d) + "px');"
            + "s.setProperty('--wb-safe-bottom','" + (insBottom / d) + "px');"
            + "s.setProperty('--wb-safe-left','" + (insLeft / d) + "px');"
            + "s.setProperty('--wb-safe-right','" + (insRight / d) + "px');"
            + "s.setProperty('--wb-kb','" + (insKb / d) + "px');})();";
        try { web.evaluateJavascript(js, null); } catch (Exception ignored) {}
    }

    // Start the foreground service so the engine keeps running with the UI closed.
    private void startEngineService() {
        Intent svc = new Intent(this, EngineService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc);
        else startService(svc);
    }

    // Launcher shortcut action: asks the live UI to open its scan page.
    public static final String ACTION_SHOW_SCAN = "net.valbevan.app.SHOW_SCAN";

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (ACTION_SHOW_SCAN.equals(intent.getAction())) {
            startUrl = URL;
            openScanPage();
        } else if (isLinkCallback(intent)) {
            if (firstLoadDone) handleLinkCallback(intent); else pendingLink = intent; // after cold start
        } else {
            // Share/deep-link while running: navigate the live WebView to the new start URL.
            startUrl = computeStartUrl(intent);
            if (web != null) web.loadUrl(startUrl);
        }
    }

    // Route system-file-picker results back to the WebChromeClient caller.
    // If the user cancels, hand back null so the page promise settles.
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_RC && filePathCallback != null) {
            filePathCallback.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            filePathCallback = null;
        }
    }

    private void openScanPage() {
        if (web != null) {
            web.evaluateJavascript("if(window.WBOpenScan) window.WBOpenScan();", null);
        }
    }

    private String computeStartUrl(Intent intent) {
        String code = extractCode(intent);
        if (code != null && !code.isEmpty()) {
            try { return URL + "#code=" + java.net.URLEncoder.encode(code, "UTF-8"); }
            catch (Exception e) { return URL; }
        }
        return URL;
    }

    private static boolean isLinkCallback(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return false;
        Uri data = intent.getData();
        if (data == null) return false;
        if ("wavebeast".equals(data.getScheme())) return "link".equals(data.getHost());
        if ("https".equals(data.getScheme())) return data.getPath() != null && data.getPath().startsWith("/app/callback");
        return false;
    }

    // Pull a connect code out of a share sheet / deep link: returns the raw code.
    // Accepts shared text or a wavebeast:// view link.
    private String extractCode(Intent intent) {
        if (intent == null) return null;
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            return text == null ? null : text.trim();
        }
        if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            Uri u = intent.getData();
            if ("wavebeast".equals(u.getScheme())) {
                String c = u.getQueryParameter("code");
                if (c == null || c.isEmpty()) c = u.getHost();
                if ("open".equals(c) || "launch".equals(c) || "app".equals(c) || "link".equals(c)) return null;
                return c; // wavebeast://<code> (bare code fallback)
            }
            return null; // an https link is never fed to the connect-code flow
        }
        return null;
    }

    // Request only the permissions still missing (location, camera, notifications). Safe to
    // call repeatedly (the JS bridge's ensurePerms() re-prompts after a denial).
    void requestMissingPerms() {
        java.util.List<String> want = new java.util.ArrayList<>();
        for (String p : new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION,
                                       android.Manifest.permission.CAMERA }) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) want.add(p);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            want.add(android.Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!want.isEmpty()) {
            requestPermissions(want.toArray(new String[0]), 1);
        }
    }

    // Register the physical-signal sensors. Sensors need no runtime permission, so calling
    // this on every resume is safe. Wi-Fi results are read at bridge time behind the
    // location grant.
    private void registerSensors() {
        reg(Sensor.TYPE_MAGNETIC_FIELD);          // EMF (ambient magnetometer, µT)
        reg(Sensor.TYPE_LIGHT);                   // ambient brightness (lux)
        reg(Sensor.TYPE_ACCELEROMETER);           // accelerometer (g) — disturbance level
        requestWifiScan();                        // Wi-Fi (throttled)
    }

    // Ask the OS for a fresh Wi-Fi scan, at most once per WIFI_SCAN_MIN_INTERVAL_MS;
    // getScanResults() in between returns the latest completed results.
    private void requestWifiScan() {
        if (wifi == null) return;
        long now = android.os.SystemClock.elapsedRealtime();
        if (now - lastWifiScanMs < WIFI_SCAN_MIN_INTERVAL_MS) return;
        lastWifiScanMs = now;
        try { wifi.startScan(); } catch (Exception ignored) {}
    }

    private void reg(int type) {
        Sensor s = sensors.getDefaultSensor(type);
        if (s != null) sensors.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override public void onSensorChanged(SensorEvent e) {
        switch (e.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                magUt = (float)Math.sqrt(e.values[0]*e.values[0] + e.values[1]*e.values[1] + e.values[2]*e.values[2]);
                break;
            case Sensor.TYPE_ACCELEROMETER: {
                float a = (float)Math.sqrt(e.values[0]*e.values[0] + e.values[1]*e.values[1] + e.values[2]*e.values[2]);
                accelG = a / 9.81f; // ≈1.0 at rest
                break;
            }
            case Sensor.TYPE_LIGHT:
                lux = e.values[0];
                break;
        }
    }
    @Override public void onAccuracyChanged(Sensor s, int a) {}

    // When the grant comes back, (re)register sensors and request a Wi-Fi scan.
    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        registerSensors();
    }

    // Unwrap the plaintext SSID (API 33+ exposes it as a WifiSsid; older via the SSID field).
    @SuppressWarnings("deprecation")
    private static String ssidOf(ScanResult s) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && s.getWifiSsid() != null) {
            return s.getWifiSsid().toString().replace("\"", "");
        }
        return s.SSID == null ? "" : s.SSID;
    }

    private JSONObject scalar(String metric, double n, float strength) throws Exception {
        JSONObject it = new JSONObject();
        it.put("kind", "scalar"); it.put("strength", strength);
        JSONObject v = new JSONObject(); v.put("metric", metric); v.put("n", n);
        it.put("value", v);
        return it;
    }

    private static float clamp01(double x) { return (float) (x < 0 ? 0 : (x > 1 ? 1 : x)); }

    // URL the WebView loads and retries; carries a connect code fragment when the app was
    // launched by a share or deep link.
    private String startUrl = URL;
    // Update manifest, checked once per launch.
    private static final String VERSION_URL = "https://site.example/api/app/version";
    private boolean firstLoadDone = false;
    private Intent pendingLink; // deep-link that arrived before first load

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override protected void onCreate(Bundle savedInstanceState) {
        // Install the splash screen before super.onCreate.
        androidx.core.splashscreen.SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Use the application context for the Wi-Fi service.
        wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        requestMissingPerms();
        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#090b0e"));
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setGeolocationEnabled(true);
        web.addJavascriptInterface(new Bridge(), "WBNative");
        billing = new BillingBridge(this, web);
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                cb.invoke(origin, true, false);
            }
            @Override public void onPermissionRequest(PermissionRequest request) {
                request.grant(request.getResources());
            }
            // Let the page's file input open the system picker.
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                    WebChromeClient.FileChooserParams params) {
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = cb;
                try {
                    Intent chooser = params.createIntent();
                    chooser.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(Intent.createChooser(chooser, getString(R.string.file_chooser_title)), FILE_CHOOSER_RC);
                    return true;
                } catch (Exception e) { filePathCallback = null; return false; }
            }
        });
        // Loopback navigations stay inside the WebView; any other link opens externally.
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                if (u != null && !isLoopback(u)) {
                    openExternal(u.toString()); // external link → Custom Tab
                    return true;
                }
                return false; // loopback: let the WebView handle it
            }
            @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                mainFrameFailed = false; // a fresh main-frame load is underway
            }
            // When the main frame fails (the engine may not be up yet), reload the start URL
            // after a short delay, up to 60 times; then give up the splash.
            private boolean mainFrameFailed = false;
            private int retries = 0;
            @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                if (!req.isForMainFrame()) return;
                mainFrameFailed = true;
                if (retries < 60) {
                    retries++;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> view.loadUrl(startUrl), 400);
                } else {
                    showLoading(false); // give up the splash; the user sees the page/error, not a hang
                }
            }
            @Override public void onPageFinished(WebView view, String url) {
                if (!mainFrameFailed) { // errored loads must not end the cold-start flow
                    firstLoadDone = true;
                    showLoading(false); // engine is up — dismiss the cold-start ring
                    if (pendingLink != null) { Intent l = pendingLink; pendingLink = null; handleLinkCallback(l); }
                }
                if (ACTION_SHOW_SCAN.equals(getIntent().getAction())) openScanPage(); // cold start via the scan shortcut
                applyInsetsToWeb(); // landed page needs the current insets (incl. the keyboard var)
            }
        });
        // Native shell: publish the system/IME insets for the CSS safe-area vars. The
        // IME inset includes the system bar bottom, so subtract it to get the keyboard
        // DELTA. Returning the insets unconsumed keeps any framework handling downstream.
        web.setOnApplyWindowInsetsListener((v, in) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.graphics.Insets sys = in.getInsets(android.view.WindowInsets.Type.systemBars());
                insTop = sys.top; insBottom = sys.bottom; insLeft = sys.left; insRight = sys.right;
                android.graphics.Insets ime = in.getInsets(android.view.WindowInsets.Type.ime());
                insKb = Math.max(0, ime.bottom - sys.bottom);
            } else {
                insTop = in.getSystemWindowInsetTop(); insBottom = in.getSystemWindowInsetBottom();
                insLeft = in.getSystemWindowInsetLeft(); insRight = in.getSystemWindowInsetRight();
            }
            applyInsetsToWeb();
            return in;
        });
        // Stack the web view under the cold-start loading overlay (dismissed in onPageFinished).
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#090b0e"));
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        loading = buildLoadingView();
        root.addView(loading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        startEngineService(); // keep the engine alive with the UI closed
        // Load the local engine UI. A connect code from a share or deep link rides in the
        // URL fragment; a link callback waits until the first page load.
        Intent launch = getIntent();
        if (isLinkCallback(launch)) { pendingLink = launch; startUrl = URL; }
        else startUrl = computeStartUrl(launch);
        web.loadUrl(startUrl);
        checkForUpdate();
    }

    // Read the update manifest and, if its version_code beats ours, offer the update.
    // Best-effort: any network/parse error is silent.
    private void checkForUpdate() {
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(VERSION_URL).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                if (c.getResponseCode() != 200) return;
                JSONObject m = new JSONObject(readStream(c.getInputStream()));
                if (m.optInt("version_code", 0) <= installedVersionCode()) return;
                final String name = m.optString("version_name", "");
                final String notes = m.optString("notes", "");
                final String apkUrl = m.optString("apk_url", "https://site.example/download/app.apk");
                runOnUiThread(() -> promptUpdate(name, notes, apkUrl));
            } catch (Exception ignored) {
            }
        }).start();
    }

    private int installedVersionCode() {
        try {
            android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (int) pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            return Integer.MAX_VALUE; // can't tell what's installed → never nag
        }
    }

    private void promptUpdate(String name, String notes, String apkUrl) {
        if (isFinishing()) return;
        new android.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.update_title) + (name.isEmpty() ? "" : " · " + name))
            .setMessage(notes.isEmpty() ? getString(R.string.update_default_message) : notes)
            .setPositiveButton(R.string.update_action, (d, w) -> Updater.start(this, apkUrl))
            .setNegativeButton(R.string.update_later, null)
            .show();
    }

    private static String readStream(InputStream in) {
        if (in == null) return "";
        try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Override protected void onResume() { super.onResume(); registerSensors(); if (billing != null) billing.checkOnResume(); }
    @Override protected void onDestroy() { if (billing != null) billing.destroy(); super.onDestroy(); }
    @Override protected void onPause() { super.onPause(); if (sensors != null) sensors.unregisterListener(this); }
    @SuppressWarnings("MissingSuperCall")
    @Override public void onBackPressed() {
        if (web.canGoBack()) {
            web.goBack();
            return;
        }

        super.onBackPressed();
    }
}
