package xyz.syvoro.groundboots.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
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

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import xyz.syvoro.groundboots.R;
import xyz.syvoro.groundboots.data.Db;
import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.data.Stop;
import xyz.syvoro.groundboots.ui.ObservationFormActivity;

/**
 * Foreground location service. Watches the planned stops and raises a proximity
 * notification when the operator is within range of one in auto-log mode; on
 * every fix it also runs the sky-pass check and broadcasts a state change.
 */
public class RouteWatchService extends Service {

    public static final String ACTION_START = "xyz.syvoro.groundboots.WATCH_START";
    public static final String ACTION_STOP = "xyz.syvoro.groundboots.WATCH_STOP";
    public static final String CHANNEL = "gb_proximity";
    public static final int NOTIF_ID = 4201;

    /** Fire once you're inside ~400 m of a stop. */
    public static final double PROXIMITY_KM = 0.4;
    /** Re-arm (allow another fire) once you've moved this far away. */
    public static final double LEAVE_KM = 1.5;

    /**
     * Holds the stopIds already notified. It lives in memory only, so it starts empty whenever the
     * service instance is recreated.
     */
    private final Set<String> alerted = new HashSet<>();
    private FusedLocationProviderClient fused;
    private LocationCallback locCb;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service after START_STICKY; it is treated
        // as a start.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopAll();
            stopSelf();
            return START_NOT_STICKY;
        }
        startWatching();
        return START_STICKY;
    }

    private void startWatching() {
        // The service stops only when neither fine nor coarse location is granted, and it does so
        // before it calls startForeground (start() then starts no service, so only a restart gets here).
        if (!hasLocation(this)) {
            stopSelf();
            return;
        }
        ensureChannel();
        // A service started through startForegroundService must call startForeground promptly, so
        // this runs before any location setup.
        startForeground(NOTIF_ID, persistentNotification());

        stopAll();
        fused = LocationServices.getFusedLocationProviderClient(this);
        // Fixes arrive about every 60 s, never faster than every 30 s, and only after at least 50
        // m of movement.
        LocationRequest req = new LocationRequest.Builder(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, 60_000)
                .setMinUpdateIntervalMillis(30_000)
                .setMinUpdateDistanceMeters(50)
                .build();
        locCb = new LocationCallback() {
            @Override public void onLocationResult(LocationResult result) {
                Location loc = result.getLastLocation();
                if (loc != null) check(loc);
            }
        };
        // Fine or coarse location (checked above) is enough for balanced-power updates.
        fused.requestLocationUpdates(req, locCb, Looper.getMainLooper());
    }

    private void stopAll() {
        // Failures while removing updates are ignored so that stopping always completes.
        try { if (fused != null && locCb != null) fused.removeLocationUpdates(locCb); } catch (Exception ignored) { }
    }

    private void check(Location loc) {
        Db db = Db.get(this);
        db.setKv("last_lat", String.valueOf(loc.getLatitude()));
        db.setKv("last_lon", String.valueOf(loc.getLongitude()));

        List<Stop> stops = db.listStops();
        // Track the nearest incomplete stop.
        Stop nearest = null;
        double nearestKm = Double.MAX_VALUE;
        for (Stop s : stops) {
            // Completed stops are never candidates, and they are dropped from alerted so that
            // reopening one can alert again.
            if (s.completed) { alerted.remove(s.stopId); continue; }
            double km = s.distanceKm(loc.getLatitude(), loc.getLongitude());
            if (km < nearestKm) { nearestKm = km; nearest = s; }
            // Hysteresis: a stop that fired at 0.3 km fires again only after a fix beyond 1.5 km
            // and a later return within 0.4 km.
            if (km > LEAVE_KM) alerted.remove(s.stopId); // re-arm once clear
        }

        // Only the nearest stop can fire per fix. A second stop that is also within range waits
        // until it becomes the nearest.
        if (nearest != null && Prefs.autoMode(this)
                && nearestKm <= PROXIMITY_KM && !alerted.contains(nearest.stopId)) {
            fireProximity(nearest, nearestKm);
            alerted.add(nearest.stopId);
        }
        // The sky check runs on every fix whether or not auto mode is on.
        SkyWatcher.maybeCheck(this, loc.getLatitude(), loc.getLongitude());
        // Broadcast even if no state changed (distance shifts).
        broadcastState();
    }

    private void fireProximity(Stop s, double km) {
        Intent open = new Intent(this, ObservationFormActivity.class);
        open.putExtra("stop_id", s.stopId);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code and the notify id are both derived from the stopId, so each stop has
        // its own PendingIntent. A re-fire for the same stop replaces its earlier notification.
        PendingIntent pi = PendingIntent.getActivity(this, s.stopId.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The only caller passes at most PROXIMITY_KM, so the metre form is used, e.g. 0.234 km
        // becomes "234 m".
        String dist = km < 1.0 ? Math.round(km * 1000) + " m" : String.format("%.1f km", km);
        Notification n = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_boot_small)
                .setContentTitle(getString(R.string.proximity_title, s.name))
                .setContentText(getString(R.string.proximity_text, dist))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
                .build();
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(s.stopId.hashCode(), n);
    }

    private void ensureChannel() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                getString(R.string.channel_proximity), NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(getString(R.string.channel_proximity_desc));
        ch.enableVibration(true);
        nm.createNotificationChannel(ch);
    }

    private Notification persistentNotification() {
        String title = Prefs.autoMode(this)
                ? "Ground Boots — watching for stops"
                : "Ground Boots — watching sky passes";
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_boot_small)
                .setContentTitle(title)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
    }

    private void broadcastState() {
        Intent i = new Intent("xyz.syvoro.groundboots.STATE_CHANGED");
        // setPackage limits delivery to this app's own receivers.
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    public static void start(Context ctx) {
        // Without a location permission the service would stop before startForeground, which a
        // foreground start does not allow, so it is not started.
        if (!hasLocation(ctx)) return;
        ContextCompat.startForegroundService(ctx,
                new Intent(ctx, RouteWatchService.class).setAction(ACTION_START));
    }

    /** Fine or coarse location is granted. */
    private static boolean hasLocation(Context ctx) {
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void stop(Context ctx) {
        // startService (not stop) so the already-running instance receives the intent.
        ctx.startService(new Intent(ctx, RouteWatchService.class).setAction(ACTION_STOP));
    }
}
