/*
 * Prepares process-wide state each time the app process starts. It first installs an
 * uncaught-exception handler that writes the latest crash to a file in app storage, which
 * MainActivity later reads and deletes. It then creates the sync notification channel, closes
 * stale drive sessions in Db, and runs a one-time migration that turns auto drive off. Last, it
 * starts AutoDriveService when Prefs.autoMode reports auto mode on.
 */
package xyz.syvoro.groundboots;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import xyz.syvoro.groundboots.data.Db;
import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.service.AutoDriveService;

public class App extends Application {

    public static final String CRASH_FILE = "last_crash.txt";

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed before the other steps, so an uncaught exception thrown later in startup is
        // also written to the crash file.
        installCrashHandler();
        ensureChannels();
        try {
            // Each startup step has its own try block, so a database failure here still lets the
            // migration and service start below run.
            int closed = Db.get(this).endStaleDriveSessions(600L);
            if (closed > 0) Log.i("GB-App", "closed " + closed + " stale drive sessions");
        } catch (Exception e) { Log.w("GB-App", "stale session cleanup failed: " + e.getMessage()); }
        try {
            Db db = Db.get(this);
            // A missing key reads as "0", so the migration runs on first start. The flag is
            // written last, so if an earlier step throws, the migration runs again on the next
            // start.
            if (!"1".equals(db.getKv("auto_drive_migrated_v110", "0"))) {
                Prefs.setAutoDrive(this, false);
                db.setBool("drive_active", false);
                db.setKv("auto_drive_migrated_v110", "1");
            }
        } catch (Exception ignored) {}
        if (Prefs.autoMode(this)) {
            try { AutoDriveService.start(this); }
            catch (Exception ignored) {}
        }
    }

    private void installCrashHandler() {
        // The previous handler is captured so that, after the crash is recorded, the exception
        // still goes on to the default handling instead of being swallowed.
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                pw.println("CRASH at " + ts);
                pw.println("Thread: " + t.getName());
                e.printStackTrace(pw);
                pw.flush();
                File f = new File(getFilesDir(), CRASH_FILE);
                // Append is false, so the file is overwritten and only the most recent crash is
                // kept.
                try (FileWriter fw = new FileWriter(f, false)) { fw.write(sw.toString()); }
                Log.e("GB-Crash", sw.toString());
            } catch (Throwable ignored) {}
            // Reached even when writing the report failed, because the catch above takes any
            // Throwable.
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    private void ensureChannels() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Creating a channel that already exists with the same values does nothing, so this can
        // run on every process start.
        NotificationChannel sync = new NotificationChannel(
                "gb_sync", getString(R.string.channel_sync), NotificationManager.IMPORTANCE_MIN);
        nm.createNotificationChannel(sync);
    }
}
