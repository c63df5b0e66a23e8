/*
 * Watches location while auto mode is on and drives DriveLiveService from the fixes.
 * onStartCommand checks the auto-mode pref and fine-location permission, enters the foreground and
 * registers one fused-location callback. Each fix goes to onFix, which starts a "drive" session on
 * fast movement and stops it after IDLE_SEC of slow fixes. State is shared through Db's kv table:
 * drive_active and drive_session come from DriveLiveService, and auto_last_move and auto_session
 * are kept here so this service only ends the session it opened.
 */
package xyz.syvoro.groundboots.service;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import xyz.syvoro.groundboots.R;
import xyz.syvoro.groundboots.data.Db;
import xyz.syvoro.groundboots.data.Prefs;

/**
 * Runs while auto mode is on. Starts a drive session when the fixes show driving speed and none is
 * active, and ends a session it started itself after IDLE_SEC without such movement.
 */
public class AutoDriveService extends Service {

    public static final int NOTIF_ID = 4401;
    /** About 25 km/h. */
    public static final float DRIVING_MPS = 7f;
    /** The same stale span App uses for drive sessions. */
    public static final long IDLE_SEC = 600L;

    /**
     * Both stay null until the first start command that passes the checks, and onDestroy uses that
     * to know whether updates were requested.
     */
    private FusedLocationProviderClient fused;
    private LocationCallback locCb;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Re-checked on every start, including a sticky restart by the system, so turning auto
        // mode off or revoking location ends the service here.
        if (!Prefs.autoMode(this)
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Notification n = new NotificationCompat.Builder(this, "gb_sync")
                .setSmallIcon(R.drawable.ic_boot_small)
                .setContentTitle("Ground Boots — auto mode armed")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
        // Called before the early return below because each startForegroundService call must be
        // followed by startForeground, even when the callback already exists.
        startForeground(NOTIF_ID, n);
        // A non-null callback means updates were already requested; a second request would deliver
        // every fix twice.
        if (locCb != null) return START_STICKY;
        fused = LocationServices.getFusedLocationProviderClient(this);
        locCb = new LocationCallback() {
            @Override public void onLocationResult(LocationResult result) {
                Location loc = result.getLastLocation();
                if (loc != null) onFix(loc);
            }
        };
        // Fixes every 15 s, at most every 5 s; delivered on the main looper, so onFix runs on the
        // main thread.
        fused.requestLocationUpdates(new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 15_000)
                .setMinUpdateIntervalMillis(5_000).build(), locCb, Looper.getMainLooper());
        return START_STICKY;
    }

    private void onFix(Location loc) {
        Db db = Db.get(this);
        // Fix time rather than wall clock, so the idle span is measured between fixes.
        long fixSec = loc.getTime() / 1000;
        boolean active = db.getBool("drive_active", false);
        if (loc.getSpeed() >= DRIVING_MPS) {
            // Refreshed on every fast fix, so the idle countdown restarts whenever the speed
            // reaches the threshold again.
            db.setKv("auto_last_move", String.valueOf(fixSec));
            if (!active) {
                DriveLiveService.start(this, "drive");
                // DriveLiveService.start writes the new drive_session to Db before returning, so
                // this reads the id of the session just opened.
                db.setKv("auto_session", db.getKv("drive_session", ""));
            }
            return;
        }
        // Default 0 means no fast fix has been seen yet, so the idle test below passes at once for
        // any real fix time.
        long lastMove = Long.parseLong(db.getKv("auto_last_move", "0"));
        // Only a session this service started is ended; one started by hand is left alone.
        if (active && db.getKv("drive_session", "").equals(db.getKv("auto_session", null))
                && fixSec - lastMove >= IDLE_SEC) {
            DriveLiveService.stop(this);
        }
    }

    @Override
    public void onDestroy() {
        if (fused != null && locCb != null) fused.removeLocationUpdates(locCb);
        super.onDestroy();
    }

    public static void start(Context ctx) {
        // onStartCommand stops without entering the foreground when fine location is missing.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        ContextCompat.startForegroundService(ctx, new Intent(ctx, AutoDriveService.class));
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, AutoDriveService.class));
    }
}
