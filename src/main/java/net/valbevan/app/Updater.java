/*
 * Downloads an APK on a background thread straight into a new PackageInstaller session, then
 * commits it with a broadcast PendingIntent aimed at Status. Any failure before the commit
 * abandons the session and shows a toast on the main thread. After the commit, Status handles the
 * installer's answer: it starts the system's confirmation screen, or it shows the same toast.
 */
package net.valbevan.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Self-update: downloads the APK straight into a PackageInstaller session and commits it. The
// commit's status comes back to Status, which asks the user to confirm or reports a failure.
final class Updater {

    static void start(Context context, String apkUrl) {
        // The worker thread, the PendingIntent and the toast all use the application context, not
        // the caller's.
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            PackageInstaller installer = app.getPackageManager().getPackageInstaller();
            // Stays -1 until createSession succeeds, so the catch abandons only a session that
            // exists.
            int id = -1;
            try {
                id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
                HttpURLConnection c = (HttpURLConnection) new URL(apkUrl).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(20000);
                // Only a 200 answer is written to the session; any other code fails the update.
                if (c.getResponseCode() != 200) throw new java.io.IOException("HTTP " + c.getResponseCode());
                try (PackageInstaller.Session s = installer.openSession(id)) {
                    try (InputStream in = c.getInputStream();
                         OutputStream out = s.openWrite("app.apk", 0, c.getContentLengthLong())) {
                        byte[] buf = new byte[65536];
                        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                        // fsync flushes the written bytes to disk before the commit hands the file
                        // to the installer.
                        s.fsync(out);
                    }
                    // Using the session id as request code gives each session its own
                    // PendingIntent. FLAG_MUTABLE lets the installer add the status extras that
                    // Status reads.
                    s.commit(PendingIntent.getBroadcast(app, id, new Intent(app, Status.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
                }
            } catch (Exception e) {
                if (id >= 0) installer.abandonSession(id);
                new Handler(Looper.getMainLooper()).post(() -> failed(app));
            }
        }).start();
    }

    private static void failed(Context context) {
        Toast.makeText(context, R.string.update_failed, Toast.LENGTH_LONG).show();
    }

    // Install status: the system's confirmation when it needs the user, a toast when it failed.
    public static class Status extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // A broadcast without a status extra counts as a failure.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // FLAG_ACTIVITY_NEW_TASK is needed because the receiver's context is not an
                // activity.
                if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (status != PackageInstaller.STATUS_SUCCESS) {
                failed(context);
            }
        }
    }
}
