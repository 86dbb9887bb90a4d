/*
 * Shadows WebView for the tests and for StartApp, recording each WebView's loaded URLs and
 * evaluated scripts. It adds shadows for the file chooser's result parsing and for the installer
 * session. A static block reroutes this JVM's https requests to a local HTTP server on SITE_PORT.
 * Static helpers find an activity's WebView, overlay and WBNative bridge, replay main-frame loads,
 * and wait on the main looper.
 */
package net.valbevan.app;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.*;

import java.io.*;
import java.net.*;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowWebView;

// The host's part for the tests and StartApp: the WebView, which keeps every URL the app loads and
// every script it evaluates; the installer's session; and the product site's https requests, sent
// to a server of this machine on SITE_PORT.
@Implements(WebView.class)
public class Host extends ShadowWebView {
    static final String ENGINE = "http://127.0.0.1:8777/";
    static final int SITE_PORT = 8778;
    /**
     * One pair of lists per shadowed WebView; tests read them through host(activity).
     */
    final List<String> loads = new ArrayList<>(), js = new ArrayList<>();

    static {
        try {
            // The factory can be set only once per JVM, so a second attempt throws an Error, which
            // is ignored. Returning null for other protocols leaves them to the default handlers.
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http", "127.0.0.1", SITE_PORT, u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {}
    }

    @Implementation protected void loadUrl(String url) { loads.add(url); super.loadUrl(url); }

    @Implementation protected void evaluateJavascript(String s, ValueCallback<String> cb) { js.add(s); super.evaluateJavascript(s, cb); }

    // The WebView's reading of a file chooser's result.
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class Chooser {
        @Implementation protected static Uri[] parseResult(int code, Intent data) {
            // A result reaches the page only with RESULT_OK and a data URI; anything else gives
            // null.
            return code == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] { data.getData() } : null;
        }
    }

    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        static Session committed;
        /**
         * Collects every byte written into the session. FilterOutputStream sends array writes
         * through write(int) one byte at a time, so the override sees all of them.
         */
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        IntentSender receiver;

        @Implementation @Override protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                @Override public void write(int b) throws IOException { written.write(b); super.write(b); }
            };
        }

        /**
         * Keeps the status receiver and the most recently committed session for reading after the
         * commit.
         */
        @Implementation @Override protected void commit(IntentSender s) { super.commit(s); receiver = s; committed = this; }
    }

    // EngineService started as Android starts it, with the engine of stubs/engine.
    static ServiceController<EngineService> startService(Intent started) {
        // Points the native library directory at stubs/engine, so the service runs the
        // libengine.so found there. The start command uses flags 0 and start id 1.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("stubs/engine").getAbsolutePath();
        return Robolectric.buildService(EngineService.class, started).create().startCommand(0, 1);
    }

    static WebView web(Activity a) { return (WebView) root(a).getChildAt(0); }
    static View overlay(Activity a) { return root(a).getChildAt(1); }
    static Host host(Activity a) { return Shadow.extract(web(a)); }
    static MainActivity.Bridge bridge(Activity a) { return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("WBNative"); }
    /**
     * The content view holds one root layout: its child 0 is the WebView and its child 1 is the
     * overlay.
     */
    private static ViewGroup root(Activity a) { return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

    // A main-frame load as the WebView does it: fetched, then finished or failed.
    static String load(WebView w, String url) {
        WebViewClient c = shadowOf(w).getWebViewClient();
        c.onPageStarted(w, url, null);
        // -1 means no answer. The main-frame error is reported before onPageFinished, the same
        // order the retry test uses.
        int code = get(url);
        if (code == -1) c.onReceivedError(w, mainFrame(), mock(WebResourceError.class));
        c.onPageFinished(w, url);
        // A refused connection gives "no answer", and a 404 answer gives "HTTP 404".
        return code == -1 ? "no answer" : "HTTP " + code;
    }

    static int get(String url) {
        try { return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode(); }
        catch (IOException e) { return -1; }
    }

    static WebResourceRequest mainFrame() {
        WebResourceRequest r = mock(WebResourceRequest.class);
        when(r.isForMainFrame()).thenReturn(true);
        return r;
    }

    // Runs the main looper until ok holds, for ten seconds at most.
    static void await(BooleanSupplier ok) throws InterruptedException {
        // 500 passes of 20 ms make the ten seconds. Each pass idles the main looper, so work
        // posted from other threads gets to run.
        for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if ok still does not hold after the last pass.
        assertTrue(ok.getAsBoolean());
    }
}
