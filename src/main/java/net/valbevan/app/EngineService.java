package net.valbevan.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.File;

// Foreground service that keeps the local engine running with the UI closed. The engine is an
// executable shipped as libengine.so in the app's native library dir; it serves the web UI and
// API on the port of MainActivity's URL.
public class EngineService extends Service {

    private static final String CHANNEL = "engine";
    private Process engine;

    @Override public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, getString(R.string.engine_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        startForeground(1, b.setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(getString(R.string.engine_running)).setOngoing(true).build());
        if (engine == null || !engine.isAlive()) startEngine(); // first start, or the engine died
        return START_STICKY;
    }

    private void startEngine() {
        try {
            File data = new File(getFilesDir(), "engine");
            data.mkdirs();
            engine = new ProcessBuilder(new File(getApplicationInfo().nativeLibraryDir, "libengine.so").getPath(),
                    "--port", "8777", "--data", data.getPath())
                .redirectErrorStream(true)
                .redirectOutput(new File(getFilesDir(), "engine.log"))
                .start();
        } catch (Exception e) {
            engine = null; // retried on the next start command
        }
    }

    @Override public void onDestroy() {
        if (engine != null) engine.destroy();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
