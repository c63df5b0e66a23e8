/*
 * Records a live drive or hike: each fused-location fix is stored as one sample in the Db session
 * named by drive_session, while accelerometer readings collected between fixes become that
 * sample's roughness. The static start and stop write the session state to Db first and then start
 * or stop the service, so onStartCommand and onFix only act while drive_active is set. Server
 * calls go through the single-thread NET executor in queue order, so a session's startDrive is
 * sent ahead of a later endDrive. Every change is announced with a package-local STATE_CHANGED
 * broadcast, and the ongoing notification is rebuilt from the session totals on each fix.
 */
package xyz.syvoro.groundboots.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import xyz.syvoro.groundboots.MainActivity;
import xyz.syvoro.groundboots.R;
import xyz.syvoro.groundboots.api.ApiClient;
import xyz.syvoro.groundboots.api.SubmitWorker;
import xyz.syvoro.groundboots.data.Db;
import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.ui.ServiceTrampolineActivity;
import xyz.syvoro.groundboots.widget.GroundBootsWidget;

/**
 * Live drive / hike capture: a foreground location service that stores one drive sample per fix
 * (location, speed, connectivity, signal, carrier, road roughness, dead zone) in the session that
 * Db holds, sums the distance, and tells the collector when the session starts and ends.
 */
public class DriveLiveService extends Service implements SensorEventListener {

    public static final String CHANNEL = "gb_drive";
    public static final int NOTIF_ID = 4101;
    /** Server calls run in order, off the main thread. */
    private static final ExecutorService NET = Executors.newSingleThreadExecutor();

    private FusedLocationProviderClient fused;
    private LocationCallback locCb;
    private SensorManager sensors;
    /**
     * Previous fix of this service instance, used for distance; null at first, so the first fix
     * after a (re)start adds no distance.
     */
    private Location prev;
    /**
     * Set before the request is queued so later fixes don't queue duplicates; the NET thread
     * clears it on failure so the next fix retries, hence volatile.
     */
    private volatile boolean serverStartSent;
    // Accelerometer magnitudes since the previous sample, for the roughness score.
    private double accSum, accSqSum;
    private int accN;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Db db = Db.get(this);
        // start() sets drive_active before starting the service, so a sticky restart after the
        // session ended lands here and stops.
        if (!db.getBool("drive_active", false)) { stopSelf(); return START_NOT_STICKY; }
        ensureChannel();
        // Entered before the permission check so the foreground requirement of
        // startForegroundService is met even when capture can't begin.
        startForeground(NOTIF_ID, notification(db.readSessionTotals(db.getKv("drive_session", "")),
                db.getKv("drive_mode", "drive")));
        // A non-null callback means this instance is already capturing; without fine location the
        // service stays in the foreground but records nothing.
        if (locCb != null
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return START_STICKY;
        fused = LocationServices.getFusedLocationProviderClient(this);
        locCb = new LocationCallback() {
            @Override public void onLocationResult(LocationResult result) {
                Location loc = result.getLastLocation();
                if (loc != null) onFix(loc);
            }
        };
        // Fixes every 2 s, at most every 1 s, on the main looper.
        fused.requestLocationUpdates(new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2_000)
                .setMinUpdateIntervalMillis(1_000).build(), locCb, Looper.getMainLooper());
        sensors = getSystemService(SensorManager.class);
        Sensor acc = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (acc != null) sensors.registerListener(this, acc, SensorManager.SENSOR_DELAY_GAME);
        return START_STICKY;
    }

    private void onFix(Location loc) {
        Db db = Db.get(this);
        // Re-read from Db on every fix, so a session ended by stop() between fixes is not written
        // to.
        String sid = db.getKv("drive_session", null);
        if (!db.getBool("drive_active", false) || sid == null) return;
        String mode = db.getKv("drive_mode", "drive");
        Context app = getApplicationContext();
        if (!serverStartSent) {
            serverStartSent = true;
            ContentValues t = db.readSessionTotals(sid);
            // Uses the session's stored start time, falling back to now when no totals exist, so
            // the collector's start matches the local session.
            long started = t != null ? t.getAsLong("started_ts") : System.currentTimeMillis() / 1000;
            double lat = loc.getLatitude(), lon = loc.getLongitude();
            NET.execute(() -> {
                // markSessionServerStarted is written only on success; on failure the next fix
                // tries again with that fix's position.
                if (ApiClient.startDrive(app, sid, lat, lon, started, mode).ok()) db.markSessionServerStarted(sid);
                else serverStartSent = false;
            });
        }

        // Defaults stand for the case of no active network: netType and effType stay "none" and
        // the sample counts as a dead zone.
        String netType = "none", effType = "none", carrier = null;
        Double downlink = null;
        Integer dbm = null, level = null;
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        // A network counts as usable only with the internet capability; the sample's dead-zone
        // flag is the negation of this.
        boolean usable = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (caps != null) {
            netType = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                    : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular"
                    : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other";
            // Reported in kbps and stored in Mbps, e.g. 25000 → 25.0; zero or less is left null as
            // unknown.
            if (caps.getLinkDownstreamBandwidthKbps() > 0) downlink = caps.getLinkDownstreamBandwidthKbps() / 1000.0;
        }
        TelephonyManager tm = getSystemService(TelephonyManager.class);
        if (tm != null) {
            // These readings can throw SecurityException without phone permission; whatever was
            // read before the exception is kept and the rest stays null.
            try {
                carrier = tm.getNetworkOperatorName();
                SignalStrength ss = tm.getSignalStrength();
                if (ss != null) {
                    level = ss.getLevel();
                    List<CellSignalStrength> cells = ss.getCellSignalStrengths();
                    // Only the first listed cell's dBm is stored.
                    if (!cells.isEmpty()) dbm = cells.get(0).getDbm();
                }
                // The cellular generation is set only when the cellular link is usable; otherwise
                // effType stays "none".
                if (usable && "cellular".equals(netType)) effType = generation(tm.getDataNetworkType());
            } catch (SecurityException ignored) { }
        }
        // A usable non-cellular link uses its transport name as effType, e.g. "wifi".
        if (usable && !"cellular".equals(netType)) effType = netType;

        // The sample time is wall clock, not the fix time; missing accuracy or speed is stored as
        // 0, and roughness() resets the accelerometer sums it reads.
        db.addDriveSample(sid, System.currentTimeMillis() / 1000, loc.getLatitude(), loc.getLongitude(),
                loc.hasAccuracy() ? loc.getAccuracy() : 0, loc.hasSpeed() ? loc.getSpeed() : 0, roughness(),
                netType, effType, downlink, dbm, level, carrier, !usable, mode);
        // distanceTo gives metres, so the session total builds up in metres.
        if (prev != null) db.addDistance(sid, prev.distanceTo(loc));
        prev = loc;
        // Kept in kv so stop() can send an end position after this service is gone.
        db.setKv("last_lat", String.valueOf(loc.getLatitude()));
        db.setKv("last_lon", String.valueOf(loc.getLongitude()));

        ContentValues totals = db.readSessionTotals(sid);
        // Read after the sample is added, so the worker is kicked at 20, 40, 60 samples and so on.
        if (totals != null && totals.getAsInteger("samples") % 20 == 0) SubmitWorker.kick(this);
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Notifying with the same id updates the ongoing notification in place; setOnlyAlertOnce
        // keeps these updates silent.
        if (nm != null) nm.notify(NOTIF_ID, notification(totals, mode));
        broadcastState(this);
    }

    /** 0–100: the spread of the acceleration magnitude since the previous sample. */
    private double roughness() {
        // With fewer than two readings it returns 0 without clearing, so a single reading carries
        // into the next sample.
        if (accN < 2) return 0;
        double mean = accSum / accN;
        // Variance as mean of squares minus square of mean; max(0, …) stops rounding from giving a
        // negative under the root.
        double sd = Math.sqrt(Math.max(0, accSqSum / accN - mean * mean));
        accSum = 0; accSqSum = 0; accN = 0;
        // Scaled by 20 and capped, e.g. a spread of 2.5 m/s² gives 50 and any spread of 5 or more
        // gives 100.
        return Math.min(100, sd * 20);
    }

    @Override public void onSensorChanged(SensorEvent e) {
        // Magnitude of the 3-axis vector, which includes gravity; a steady offset does not raise
        // the spread, only shaking does.
        double m = Math.sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2]);
        accSum += m; accSqSum += m * m; accN++;
    }

    @Override public void onAccuracyChanged(Sensor s, int accuracy) { }

    /**
     * Any type not listed, including ones the switch doesn't name, falls into the default "3g".
     */
    private static String generation(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_NR: return "5g";
            case TelephonyManager.NETWORK_TYPE_LTE: return "4g";
            case TelephonyManager.NETWORK_TYPE_GPRS: case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA: case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_GSM: return "2g";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN: return "unknown";
            default: return "3g";
        }
    }

    /** t: the session's totals from Db.readSessionTotals, or null. */
    private Notification notification(ContentValues t, String mode) {
        // A null t shows zeros, e.g. for the first notification before any totals exist.
        int samples = t == null ? 0 : t.getAsInteger("samples");
        int dead = t == null ? 0 : t.getAsInteger("dead_zones");
        double km = t == null ? 0 : t.getAsDouble("distance_m") / 1000.0;
        // Any mode other than "foot" is labelled as a drive.
        String what = "foot".equals(mode) ? "hike" : "drive";
        // Tapping opens MainActivity; FLAG_IMMUTABLE is needed for PendingIntents on newer Android
        // versions.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_boot_small)
                .setContentTitle(getString(R.string.drive_live, what))
                .setContentText(getString(R.string.drive_on, samples, km, dead))
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    /**
     * Called on each start command; creating a channel that already exists keeps its importance
     * and only updates name and description.
     */
    private void ensureChannel() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, getString(R.string.channel_drive),
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription(getString(R.string.channel_drive_desc));
        nm.createNotificationChannel(ch);
    }

    @Override
    public void onDestroy() {
        if (fused != null && locCb != null) fused.removeLocationUpdates(locCb);
        if (sensors != null) sensors.unregisterListener(this);
        // DETACH leaves the notification showing after the foreground ends, and the notify below
        // then replaces it, under the same id, with a non-ongoing "drive off" one.
        stopForeground(STOP_FOREGROUND_DETACH);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(NOTIF_ID, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_boot_small).setContentTitle(getString(R.string.drive_off)).build());
        super.onDestroy();
    }

    private static void broadcastState(Context ctx) {
        // setPackage keeps the broadcast inside this app.
        ctx.sendBroadcast(new Intent("xyz.syvoro.groundboots.STATE_CHANGED").setPackage(ctx.getPackageName()));
    }

    /** Start capture in the mode of the last session. */
    public static void start(Context ctx) { start(ctx, Prefs.driveMode(ctx)); }

    /**
     * Opens a session in mode "drive" or "foot" unless one is active (re-armed after boot or process
     * death), which then goes on.
     */
    public static void start(Context ctx, String mode) {
        Context app = ctx.getApplicationContext();
        Db db = Db.get(app);
        // A new session opens when none is active or its id is missing; otherwise the active one
        // goes on, keeping its id and start time.
        if (!db.getBool("drive_active", false) || db.getKv("drive_session", null) == null) {
            // Id is "drv-", the current millis, "-" and the first six characters of a random UUID.
            String sid = "drv-" + System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 6);
            db.startDriveSession(sid, System.currentTimeMillis() / 1000, Prefs.tripId(app), mode);
        }
        // The collector is told, or the next SyncState.pull would undo it.
        NET.execute(() -> ApiClient.pushState(app, null, null, true));
        // Started after the Db write so onStartCommand finds drive_active set.
        ContextCompat.startForegroundService(app, new Intent(app, DriveLiveService.class));
        broadcastState(app);
    }

    /** Ends the active session here and on the collector, then stops the service. */
    public static void stop(Context ctx) {
        Context app = ctx.getApplicationContext();
        Db db = Db.get(app);
        // Read before ending so the id of the session being closed is still at hand.
        String sid = db.getKv("drive_session", null);
        if (db.getBool("drive_active", false) && sid != null) {
            long now = System.currentTimeMillis() / 1000;
            // Ended locally at once; the totals are read afterwards and captured for the
            // background call.
            db.endDriveSession(sid, now);
            ContentValues t = db.readSessionTotals(sid);
            // Positions written by onFix; both are null if no fix was ever stored, and endDrive
            // gets nulls.
            String lat = db.getKv("last_lat", null), lon = db.getKv("last_lon", null);
            Double endLat = lat == null ? null : Double.valueOf(lat);
            Double endLon = lon == null ? null : Double.valueOf(lon);
            NET.execute(() -> {
                // Duration is now minus started_ts, e.g. started 1000 and ended 4600 gives 3600 s;
                // the distance goes out in km.
                if (t != null && ApiClient.endDrive(app, sid, endLat, endLon, now, t.getAsInteger("samples"),
                        t.getAsDouble("distance_m") / 1000.0, t.getAsInteger("dead_zones"),
                        now - t.getAsLong("started_ts")).ok()) db.markSessionServerEnded(sid);
                // Sent whether or not endDrive succeeded, after it in the NET queue.
                ApiClient.pushState(app, null, null, false);
            });
            SubmitWorker.kick(app);
        }
        // Runs even when no session was active, so a stray service is stopped too.
        app.stopService(new Intent(app, DriveLiveService.class));
        broadcastState(app);
        GroundBootsWidget.refreshAll(app);
    }

    public static void toggle(Context ctx, String mode) {
        // drive_active decides the direction; mode only matters when starting.
        if (Db.get(ctx).getBool("drive_active", false)) stop(ctx); else start(ctx, mode);
    }

    /** A widget broadcast may not start a foreground service, so a start goes through the trampoline. */
    public static void toggleFromWidget(Context ctx, String mode) {
        // Stopping needs no foreground start, so it runs directly from the broadcast.
        if (Db.get(ctx).getBool("drive_active", false)) { stop(ctx); return; }
        ctx.startActivity(new Intent(ctx, ServiceTrampolineActivity.class)
                .putExtra(ServiceTrampolineActivity.EXTRA_OP, ServiceTrampolineActivity.OP_DRIVE)
                .putExtra(ServiceTrampolineActivity.EXTRA_MODE, mode)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
