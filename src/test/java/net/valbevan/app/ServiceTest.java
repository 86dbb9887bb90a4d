package net.valbevan.app;

import static net.valbevan.app.Host.ENGINE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// The jobs that reach a server: EngineService with the engine stand-in of stubs/engine, the account
// link it redeems, and the self-update against the site's stand-in on this machine.
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * JavaScript the page receives after a redeem succeeds; the tests wait until it shows up in
     * the host's js list.
     */
    static final String LINKED = "window.WBLinked&&WBLinked();";
    /**
     * Its version_code 2 is one above the version_code 1 that the same-version case answers with,
     * and version_name 1.1 ends the expected dialog title.
     */
    static final String UPDATE = "{\"version_code\":2,\"version_name\":\"1.1\",\"notes\":\"Faster scans\",\"apk_url\":\"https://site.example/app.apk\"}";
    final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("valbevan", 0);
    /**
     * File the redeemed code is written to; the tests parse it and compare its fields.
     */
    final File config = new File(RuntimeEnvironment.getApplication().getFilesDir(), "engine/node_config.json");
    /**
     * Counts requests on every path of the context, so tests can assert that nothing, or exactly
     * one request, reached the server.
     */
    final AtomicInteger hits = new AtomicInteger();
    /**
     * Stays all zero unless a test fills it; it is the body served for /app.apk.
     */
    final byte[] apk = new byte[100_000];
    HttpServer server;

    // A server of this machine answering path with code and body, and the APK at /app.apk.
    void serve(int port, String path, int code, String body) throws Exception {
        // Ports are fixed, so a second serve on the same port needs stopServer first, or the bind
        // fails.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, x -> {
            hits.incrementAndGet();
            // An /app.apk request always gets 200 and the APK bytes, whatever code says; only a
            // "/" context receives that path.
            boolean isApk = x.getRequestURI().getPath().equals("/app.apk");
            byte[] b = isApk ? apk : body.getBytes();
            x.sendResponseHeaders(isApk ? 200 : code, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
    }

    /**
     * stop(0) frees the port at once for the next test; tests that never call serve leave server
     * null.
     */
    @After public void stopServer() { if (server != null) server.stop(0); }

    /**
     * started may be null, as in the link test, which needs only a running engine.
     */
    static ServiceController<EngineService> engine(Intent started) throws Exception {
        ServiceController<EngineService> s = Host.startService(started);
        Host.await(() -> Host.get(ENGINE) == 200);
        return s;
    }

    static void stop(ServiceController<EngineService> engine) throws Exception {
        engine.destroy();
        // Waiting for -1 keeps a later test from finding this engine still answering.
        Host.await(() -> Host.get(ENGINE) == -1);
    }

    /**
     * The query ends with "state=", so the stored state is appended: "code=C1&state=" gives a
     * matching state, while "code=C&state=x" gives "x" plus the state and cannot match.
     */
    Intent callback(String query) { return AppTest.view(AppTest.SCHEME + "link?" + query + prefs.getString("link_state", "")); }

    @Test public void serviceKeepsTheEngineRunningWithTheUiClosed() throws Exception {
        ActivityController<MainActivity> ui = AppTest.start(new Intent(Intent.ACTION_MAIN));
        ServiceController<EngineService> engine = engine(shadowOf(ui.get()).getNextStartedService());
        assertNotNull(shadowOf(engine.get()).getLastForegroundNotification());
        ui.pause().stop().destroy();
        // A second start command with startId 2, sent after the activity has been destroyed; the
        // engine must still answer 200.
        engine.startCommand(0, 2);
        assertEquals(200, Host.get(ENGINE));
        stop(engine);
    }

    @Test public void linkCallbackRedeemsTheCodeWithTheEngineWarmAndCold() throws Exception {
        ServiceController<EngineService> engine = engine(null);
        try {
            ActivityController<MainActivity> warm = AppTest.start(new Intent(Intent.ACTION_MAIN));
            Host.bridge(warm.get()).signIn("https://my.site/");
            // Read right after signIn because the redeemed config must carry this exact state.
            String state = prefs.getString("link_state", "");
            Host.load(Host.web(warm.get()), ENGINE);
            warm.newIntent(callback("code=C1&state="));
            Host.await(() -> Host.host(warm.get()).js.contains(LINKED));
            assertEquals(new JSONObject().put("site", "https://my.site").put("code", "C1").put("state", state).toString(),
                new JSONObject(Files.readString(config.toPath())).toString());

            // A fresh sign-in gives the cold start its own state.
            Host.bridge(warm.get()).signIn("");
            MainActivity cold = AppTest.start(AppTest.view("https://site.example/app/callback?code=C2&state="
                + prefs.getString("link_state", ""))).get();
            assertFalse(Host.host(cold).js.contains(LINKED)); // waits for the first load
            Host.load(Host.web(cold), ENGINE);
            Host.await(() -> Host.host(cold).js.contains(LINKED));
            assertEquals("C2", new JSONObject(Files.readString(config.toPath())).getString("code"));
        } finally {
            stop(engine);
        }
    }

    @Test public void badCallbacksFailWithoutRedeemingAndEngineErrorsReachThePage() throws Exception {
        // Answers the redeem with 409 and an error body, so the final callback's failure text has
        // to come from the server.
        serve(8777, "/node/config", 409, "{\"error\":\"code expired\"}");
        ActivityController<MainActivity> c = AppTest.start(new Intent(Intent.ACTION_MAIN));
        Host.bridge(c.get()).signIn("");
        AppTest.client(c.get()).onPageFinished(Host.web(c.get()), ENGINE);
        String mismatch = c.get().getString(R.string.link_state_mismatch);
        for (String query : new String[] { "code=C&state=x", "state=", "code=C&state=" }) { // wrong, no code, stale
            // The stale case sets link_state_at 660,000 ms, eleven minutes, in the past; commit
            // writes it before the intent arrives.
            if (query.equals("code=C&state=")) prefs.edit().putLong("link_state_at", System.currentTimeMillis() - 660_000).commit();
            c.newIntent(callback(query));
            assertEquals(mismatch, ShadowToast.getTextOfLatestToast());
            assertEquals("window.WBLinkFailed&&WBLinkFailed(" + JSONObject.quote(mismatch) + ");", AppTest.lastJs(c.get()));
        }
        // None of the three bad callbacks reached the server.
        assertEquals(0, hits.get());

        // Signs in again because the loop left the stored link time eleven minutes old.
        Host.bridge(c.get()).signIn("");
        c.newIntent(callback("code=C&state="));
        // The 409 body's error text reaches both the page and the toast.
        Host.await(() -> Host.host(c.get()).js.contains("window.WBLinkFailed&&WBLinkFailed(\"code expired\");"));
        assertEquals("code expired", ShadowToast.getTextOfLatestToast());
        assertEquals(1, hits.get());
    }

    // Launches the app, checks the update it offers and presses Update.
    static MainActivity update() throws Exception {
        // Cleared so that a session from an earlier test cannot satisfy the checks that follow.
        Host.Session.committed = null;
        MainActivity a = AppTest.launch();
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The title is update_title, a middle dot, and the answer's version_name.
        assertEquals(a.getString(R.string.update_title) + " · 1.1", dialog.getTitle().toString());
        assertEquals("Faster scans", dialog.getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return a;
    }

    @Test public void newerVersionIsOfferedAndItsApkInstalled() throws Exception {
        // A fixed seed gives varied, repeatable bytes, so a cut-off or reordered download fails
        // assertArrayEquals.
        new Random(7).nextBytes(apk);
        // The "/" context serves both the version answer and /app.apk.
        serve(Host.SITE_PORT, "/", 200, UPDATE);
        MainActivity a = update();
        Host.await(() -> Host.Session.committed != null);
        assertArrayEquals(apk, Host.Session.committed.written.toByteArray());
        // Cleared so that the next started activity can only be the one the status intent causes.
        shadowOf(a).clearNextStartedActivities();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Sends the installer status "pending user action" with the confirmation intent; the app
        // must start that intent.
        Host.Session.committed.receiver.sendIntent(a, 0, new Intent().putExtra(Intent.EXTRA_INTENT, confirm)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION), null, null);
        // Runs the receiver's work, which is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(confirm.getAction(), shadowOf(a).getNextStartedActivity().getAction()); // the system's confirmation
    }

    @Test public void sameVersionOrAFailedAnswerOffersNothingAndAFailedDownloadCommitsNothing() throws Exception {
        // A same version_code answer, and a 500 that still carries a valid update body, so the
        // status code alone must stop the offer.
        String[][] answers = { { "200", "{\"version_code\":1}" }, { "500", UPDATE } };
        for (String[] answer : answers) {
            serve(Host.SITE_PORT, "/api/app/version", Integer.parseInt(answer[0]), answer[1]);
            AppTest.launch();
            Host.await(() -> hits.get() == 1);
            // Gives a late answer time to post a dialog before the check that none appeared.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            // Stopping and resetting lets the next answer bind the same port and count from zero.
            stopServer();
            hits.set(0);
        }
        // Points the APK at gone.apk so the download fails.
        serve(Host.SITE_PORT, "/api/app/version", 200, UPDATE.replace("app.apk", "gone.apk"));
        MainActivity a = update();
        Host.await(() -> a.getString(R.string.update_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Host.Session.committed);
        // A failed download leaves no installer session open.
        assertTrue(a.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
