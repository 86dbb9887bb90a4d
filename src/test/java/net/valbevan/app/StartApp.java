package net.valbevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

// Starts the app under Robolectric as Android would (not a test; the README's start command runs
// it): MainActivity from the launch intent given as -Dlaunch (empty: the launcher's; "scan": the
// scan shortcut; "text:CODE": shared text; else a VIEW of that URI), EngineService as asked for,
// with the engine stand-in of stubs/engine, and the WebView's page loads. Prints what the app did.
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String l = System.getProperty("launch", "");
        Intent launch = l.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : l.equals("scan") ? new Intent(MainActivity.ACTION_SHOW_SCAN)
            : l.startsWith("text:") ? new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, l.substring(5))
            : new Intent(Intent.ACTION_VIEW, Uri.parse(l));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent svc = shadowOf(app).getNextStartedService();
        ServiceController<EngineService> engine = Host.startService(svc);
        try {
            say("service started", svc.getComponent().getClassName()
                + (shadowOf(engine.get()).getLastForegroundNotification() != null ? ", in the foreground" : ""));
            Host host = Host.host(a);
            for (int done = 0, n = 0; n < 100 && (done < host.loads.size() || Host.overlay(a).getVisibility() == View.VISIBLE); n++) {
                while (done < host.loads.size()) {
                    String url = host.loads.get(done++);
                    say("WebView loads", url + " -> " + Host.load(Host.web(a), url));
                }
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            say("loading overlay", Host.overlay(a).getVisibility() == View.VISIBLE ? "showing" : "gone");
            for (String js : host.js) say("JavaScript", js);
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) say("activity started", i.toUri(0));
            if (ShadowToast.shownToastCount() > 0) say("last toast", ShadowToast.getTextOfLatestToast());
        } finally {
            engine.destroy();
        }
    }

    private static void say(String what, String value) { System.out.println("[app] " + what + ": " + value); }
}
