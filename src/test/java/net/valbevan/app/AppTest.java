/*
 * Drives MainActivity through Robolectric as Android starts it, and checks the jobs of its page
 * bridge: engine loading and retry, signals, permissions, links, sign-in, connect codes, the scan
 * shortcut, the file chooser, insets, back, sensors and billing. Host shadows the WebView, so each
 * activity's loaded URLs and evaluated scripts can be read back. The helpers below reach the
 * WebView, its clients and the WBNative bridge through Host. Billing is checked against the exact
 * JavaScript calls the bridge evaluates.
 */
package net.valbevan.app;

import static android.Manifest.permission.*;
import static net.valbevan.app.Host.ENGINE;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.ProductDetails;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

// The jobs of MainActivity and its bridge, through the activity as Android starts it; billing with
// the billing stand-in of stubs/ as Play.
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Custom scheme used by the deep-link cases in the connect-code test.
     */
    static final String SCHEME = "wavebeast://";
    final Application app = RuntimeEnvironment.getApplication();
    final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

    /**
     * setup() takes the activity through create, start, resume and visible, so the first load of
     * the engine URL has already happened.
     */
    static ActivityController<MainActivity> start(Intent launch) { return Robolectric.buildActivity(MainActivity.class, launch).setup(); }
    static MainActivity launch() { return start(new Intent(Intent.ACTION_MAIN)).get(); }
    static Intent view(String uri) { return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)); }
    static WebViewClient client(Activity a) { return shadowOf(Host.web(a)).getWebViewClient(); }
    /**
     * Fails with an index error when no script has been evaluated yet.
     */
    static String lastJs(Activity a) { List<String> js = Host.host(a).js; return js.get(js.size() - 1); }

    @Test public void startLoadsTheEngineUiRetriesFailuresAndDropsTheOverlay() {
        MainActivity a = launch();
        WebView w = Host.web(a);
        assertEquals(List.of(ENGINE), Host.host(a).loads);
        assertEquals(EngineService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        // Each pass fails the main frame and then idles 399 ms. The load count still equals i at
        // that point, so no reload came early; one more millisecond lets the reload due 400 ms
        // after the failure run. Pass 1 checks the single first load, and pass 61 checks the
        // sixtieth reload.
        for (int i = 1; i <= 61; i++) {
            assertEquals(View.VISIBLE, Host.overlay(a).getVisibility());
            client(a).onPageStarted(w, ENGINE, null);
            client(a).onReceivedError(w, Host.mainFrame(), mock(WebResourceError.class));
            client(a).onPageFinished(w, ENGINE);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
            assertEquals(i, Host.host(a).loads.size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        // Index 60 is the 61st load. After the 61st failure the overlay is hidden even though the
        // engine never answered.
        assertEquals(ENGINE, Host.host(a).loads.get(60)); // sixty reloads, then the overlay goes
        assertEquals(View.GONE, Host.overlay(a).getVisibility());

        // A fresh activity whose load finishes without an error hides the overlay at once, with no
        // wait.
        MainActivity b = launch();
        client(b).onPageStarted(Host.web(b), ENGINE, null);
        client(b).onPageFinished(Host.web(b), ENGINE);
        assertEquals(View.GONE, Host.overlay(b).getVisibility());
    }

    @Test public void bridgeIdentity() {
        assertTrue(Host.bridge(launch()).available());
        assertEquals("sideload", Host.bridge(launch()).channel());
    }

    @Test public void signalsGiveSensorsWifiBehindTheGrantAndCellBars() throws Exception {
        // With no sensors or scan results registered yet, the list is empty.
        assertEquals("[]", Host.bridge(launch()).signals());
        int[] types = { Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LIGHT, Sensor.TYPE_ACCELEROMETER };
        for (int t : types) shadowOf(sensors).addSensor(ShadowSensor.newInstance(t));
        List<ScanResult> scan = new ArrayList<>();
        // Twenty-one networks, all at -60 dBm, which is one more than the bridge reports.
        for (int i = 0; i < 21; i++) {
            scan.add(new ScanResult());
            scan.get(i).level = -60;
        }
        shadowOf((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(
            SignalStrengthBuilder.newBuilder().setCellSignalStrengths(List.of(
                CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).build())).build());
        MainActivity a = launch();
        // The values give round results: the field (30, 40, 0) has magnitude 50 µT, and 9.81 × 1.3
        // along z is 1.3 g.
        float[][] values = { { 30, 40, 0 }, { 99 }, { 0, 0, 9.81f * 1.3f } };
        for (int i = 0; i < 3; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(types[i]), values[i]).build());
        }
        JSONArray out = new JSONArray(Host.bridge(a).signals());
        assertEquals(4, out.length()); // no Wi-Fi without the location grant
        String[] metrics = { "emf_ut", "lux", "motion_g" };
        // The expected reading and strength for each sensor: 50 µT at 50/120, 99 lux at 0.4, and
        // 1.3 g at 0.5.
        double[][] expected = { { 50, 50 / 120.0 }, { 99, 0.4 }, { 1.3, 0.5 } };
        for (int i = 0; i < 3; i++) {
            JSONObject v = out.getJSONObject(i).getJSONObject("value");
            assertEquals(metrics[i], v.getString("metric"));
            assertEquals(expected[i][0], v.getDouble("n"), 1e-3);
            assertEquals(expected[i][1], out.getJSONObject(i).getDouble("strength"), 1e-3);
        }
        JSONObject cell = out.getJSONObject(3);
        assertTrue(cell.getDouble("strength") > 0);
        // The cell strength is its bars out of four, so two bars would give 0.5.
        assertEquals(cell.getJSONObject("value").getInt("bars") / 4.0, cell.getDouble("strength"), 1e-6);

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        out = new JSONArray(Host.bridge(a).signals());
        // Three sensor entries, twenty Wi-Fi entries and the cell entry make 24; the 21st scan
        // result is left out.
        assertEquals(24, out.length()); // the first 20 scan results
        assertEquals("wifi", out.getJSONObject(22).getString("kind"));
        // Every network is at -60 dBm, so each Wi-Fi entry has strength 0.5.
        assertEquals(0.5, out.getJSONObject(22).getDouble("strength"), 1e-6);
    }

    @Test public void missingPermissionsAreAskedForAndThePagesRequestsGranted() {
        MainActivity a = launch();
        // The first launch asks for all three missing permissions, in this order.
        assertArrayEquals(new String[] { ACCESS_FINE_LOCATION, CAMERA, POST_NOTIFICATIONS },
            shadowOf(a).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        // With two of them granted, a second call asks only for the camera, and the light sensor
        // now has the activity as its listener.
        Host.bridge(a).ensurePerms();
        assertArrayEquals(new String[] { CAMERA }, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertTrue(shadowOf(sensors).hasListener(a));

        WebChromeClient chrome = shadowOf(Host.web(a)).getWebChromeClient();
        GeolocationPermissions.Callback geo = mock(GeolocationPermissions.Callback.class);
        chrome.onGeolocationPermissionsShowPrompt(ENGINE, geo);
        // Geolocation is allowed for the engine origin, without being retained.
        verify(geo).invoke(ENGINE, true, false);
        PermissionRequest media = mock(PermissionRequest.class);
        String[] resources = { PermissionRequest.RESOURCE_VIDEO_CAPTURE };
        when(media.getResources()).thenReturn(resources);
        chrome.onPermissionRequest(media);
        // The page's media request is granted exactly the resources it asked for.
        verify(media).grant(resources);
    }

    @Test public void externalLinksOpenOutsideAndLoopbackStaysInside() {
        MainActivity a = launch();
        shadowOf(a).clearNextStartedActivities();
        Host.bridge(a).openExternal("https://example.org/help");
        Intent tab = shadowOf(a).getNextStartedActivity();
        assertEquals("https://example.org/help", tab.getDataString());
        // This extra marks the intent as a Custom Tab, not a plain view intent.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION")); // a Custom Tab
        // Neither a non-http scheme nor an empty string starts anything; the null check after the
        // loopback case confirms this.
        Host.bridge(a).openExternal("ftp://example.org/x");
        Host.bridge(a).openExternal("");
        WebResourceRequest inside = Host.mainFrame(), outside = Host.mainFrame();
        when(inside.getUrl()).thenReturn(Uri.parse("http://localhost:8777/scan"));
        when(outside.getUrl()).thenReturn(Uri.parse("https://example.org/"));
        // localhost on the engine port stays in the WebView. Any other site returns true and opens
        // in an outside activity.
        assertFalse(client(a).shouldOverrideUrlLoading(Host.web(a), inside));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(client(a).shouldOverrideUrlLoading(Host.web(a), outside));
        assertEquals("https://example.org/", shadowOf(a).getNextStartedActivity().getDataString());

        // With activity checks on, a view intent that no activity resolves fails, and the bridge
        // shows the no-browser toast instead.
        shadowOf(app).checkActivities(true); // no browser at all
        Host.bridge(a).openExternal("https://example.org/");
        assertEquals(a.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
    }

    @Test public void signInStoresAFreshStateWithTheSiteAndOpensItsConnectPage() {
        MainActivity a = launch();
        shadowOf(a).clearNextStartedActivities();
        android.content.SharedPreferences p = a.getSharedPreferences("valbevan", Context.MODE_PRIVATE);
        // Surrounding spaces and trailing slashes are stripped before the site is stored and used.
        Host.bridge(a).signIn(" https://my.site// ");
        String state = p.getString("link_state", "");
        // The state is 48 lowercase hex digits and is stored together with the site.
        assertTrue(state.matches("[0-9a-f]{48}"));
        assertEquals("https://my.site", p.getString("link_site", ""));
        // The device model is URL-encoded with spaces as plus signs, so a model with a space in
        // its name shows a plus there.
        assertEquals("https://my.site/app/connect?state=" + state + "&device=" + Uri.encode(Build.MODEL).replace("%20", "+"),
            shadowOf(a).getNextStartedActivity().getDataString());
        Host.bridge(a).signIn("");
        assertNotEquals(state, p.getString("link_state", ""));
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("https://site.example/app/connect?state="));
    }

    @Test public void connectCodesFromSharesAndDeepLinksReachTheStartUrlColdAndWarm() {
        // Each pair is an input and its expected start URL. A null input stands for shared text "
        // AB-12 ", which is trimmed. The code can be the scheme's host or the code query of an
        // open link. An open link without a code, and an https link with one, both load the plain
        // engine URL.
        String[][] cases = { { null, ENGINE + "#code=AB-12" }, { SCHEME + "XY34", ENGINE + "#code=XY34" },
            { SCHEME + "open?code=CD56", ENGINE + "#code=CD56" }, { SCHEME + "open", ENGINE },
            { "https://site.example/app/x?code=XY34", ENGINE } };
        ActivityController<MainActivity> warm = start(new Intent(Intent.ACTION_MAIN));
        for (String[] c : cases) {
            Intent i = c[0] != null ? view(c[0])
                : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " AB-12 ");
            // Each case runs cold in a fresh activity, and warm as a new intent to one activity
            // that stays alive across all the cases.
            assertEquals(c[1], shadowOf(Host.web(start(i).get())).getLastLoadedUrl());
            warm.newIntent(i);
            assertEquals(c[1], shadowOf(Host.web(warm.get())).getLastLoadedUrl());
        }
    }

    @Test public void scanShortcutOpensTheScanPageColdAfterTheLoadAndWarmAtOnce() {
        String scan = "if(window.WBOpenScan) window.WBOpenScan();";
        MainActivity cold = start(new Intent(MainActivity.ACTION_SHOW_SCAN)).get();
        // Cold, the scan call is held until onPageFinished. Warm, it is the last script, evaluated
        // straight away.
        assertFalse(Host.host(cold).js.contains(scan));
        client(cold).onPageFinished(Host.web(cold), ENGINE);
        assertTrue(Host.host(cold).js.contains(scan));
        ActivityController<MainActivity> warm = start(new Intent(Intent.ACTION_MAIN));
        warm.newIntent(new Intent(MainActivity.ACTION_SHOW_SCAN));
        assertEquals(scan, lastJs(warm.get()));
    }

    @Test @SuppressWarnings("unchecked") public void fileChooserHandsTheChoiceOrNullBackToThePage() {
        MainActivity a = launch();
        WebChromeClient.FileChooserParams params = mock(WebChromeClient.FileChooserParams.class);
        when(params.createIntent()).thenReturn(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
        ValueCallback<Uri[]> page = mock(ValueCallback.class);
        Uri file = Uri.parse("content://docs/photo.jpg");
        // The first pass returns a picked file with RESULT_OK; the second is a cancel with no
        // data.
        for (Intent result : new Intent[] { new Intent().setData(file), null }) {
            assertTrue(shadowOf(Host.web(a)).getWebChromeClient().onShowFileChooser(Host.web(a), page, params));
            Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
            // The page's intent is wrapped in a chooser and started for a result.
            assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
            shadowOf(a).receiveResult(picker, result != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        }
        // The picked file reaches the page as a one-element array, and the cancel reaches it as
        // null.
        verify(page).onReceiveValue(new Uri[] { file });
        verify(page).onReceiveValue(null);
    }

    /**
     * xhdpi gives density 2, so device pixels are halved into CSS pixels.
     */
    @Test @Config(qualifiers = "xhdpi") public void insetsReachThePageInCssPixels() {
        MainActivity a = launch();
        Host.web(a).dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(8, 48, 4, 96))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 696)).build());
        // Bars of (8, 48, 4, 96) give left 4, top 24, right 2 and bottom 48. The keyboard is (696
        // − 96) / 2 = 300, which is the IME bottom minus the bottom bar.
        assertTrue(lastJs(a).matches(".*'--wb-safe-top','24.0px'.*'--wb-safe-bottom','48.0px'.*'--wb-safe-left','4.0px'"
            + ".*'--wb-safe-right','2.0px'.*'--wb-kb','300.0px'.*"));
    }

    @Test public void backGoesBackInTheWebViewWhileItCan() {
        MainActivity a = launch();
        // On the first pass back navigates in the WebView and the activity stays. On the second,
        // goBack is not called again and the activity finishes.
        for (boolean can : new boolean[] { true, false }) {
            shadowOf(Host.web(a)).setCanGoBack(can);
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(1, shadowOf(Host.web(a)).getGoBackInvocations());
            assertEquals(!can, a.isFinishing());
        }
    }

    @Test public void sensorsFollowPauseAndResume() {
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        ActivityController<MainActivity> c = start(new Intent(Intent.ACTION_MAIN));
        // Pausing unregisters the sensor listener, and resuming registers it again.
        assertFalse(shadowOf(sensors).hasListener(c.pause().get()));
        assertTrue(shadowOf(sensors).hasListener(c.resume().get()));
    }

    /**
     * The page call for a single completed premium_monthly purchase, in the format send builds.
     */
    static final String PURCHASES = "window.WBBillingPurchases&&WBBillingPurchases("
        + "[{\"products\":[\"premium_monthly\"],\"token\":\"token-1\",\"state\":1}]);";

    /**
     * The message is inserted without escaping, so it must contain no quotes.
     */
    static String failed(String message) { return "window.WBBillingFailed&&WBBillingFailed(\"" + message + "\");"; }

    @Test public void productsPurchasesFailuresRestoreManageAndEnd() {
        ActivityController<MainActivity> c = start(new Intent(Intent.ACTION_MAIN));
        MainActivity.Bridge bridge = Host.bridge(c.get());
        List<String> js = Host.host(c.get()).js;
        BillingClient play = BillingClient.latest;
        assertTrue(bridge.billingAvailable());
        // Buying before billingProducts has listed the product fails at once.
        bridge.buy("premium_monthly", null); // not queried
        assertEquals(failed("unknown product: premium_monthly"), lastJs(c.get()));
        play.products.add(new ProductDetails("premium_monthly", "Premium", "4,99 €", "offer-1"));
        bridge.billingProducts();
        assertEquals("window.WBBillingProducts&&WBBillingProducts("
            + "[{\"id\":\"premium_monthly\",\"title\":\"Premium\",\"price\":\"4,99 €\"}]);", lastJs(c.get()));

        bridge.buy("premium_monthly", null);
        play.finishFlow(BillingResponseCode.USER_CANCELED);
        assertEquals(failed("canceled"), lastJs(c.get()));
        bridge.buy("premium_monthly", "account-7");
        // The launch carries the first offer's token and the account id passed in by the page.
        assertEquals("offer-1", play.launched.productDetailsParams.get(0).offerToken);
        assertEquals("account-7", play.launched.obfuscatedAccountId);
        play.finishFlow(BillingResponseCode.OK);
        // An OK flow result acknowledges the completed purchase and sends it to the page.
        assertTrue(play.purchases.get(0).isAcknowledged());
        assertEquals(PURCHASES, lastJs(c.get()));
        js.clear();
        bridge.restorePurchases();
        c.pause().resume(); // re-checked on resume
        // Restore and the resume check each send the same list, in that order.
        assertEquals(List.of(PURCHASES, PURCHASES), js.subList(0, 2));

        bridge.manageSubscription();
        assertEquals("https://play.google.com/store/account/subscriptions?package=net.valbevan.app",
            shadowOf(c.get()).getNextStartedActivity().getDataString());
        c.pause().stop().destroy();
        // Destroying the activity ends the billing connection.
        assertFalse(play.isReady());
    }
}
