package xyz.syvoro.groundboots.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import xyz.syvoro.groundboots.R;
import xyz.syvoro.groundboots.api.ApiClient;
import xyz.syvoro.groundboots.data.Db;
import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.ui.ObservationFormActivity;

/**
 * Sky-pass alerts. Fetches /sat/passes, caches the next pass in Db KV keys,
 * and posts a proximity-style notification that PRE-FILLS a cal/val
 * observation form with the imaging metadata (satellite label + peak time +
 * elevation + products).
 *
 * Lead window: we notify when the next overhead pass's peak is within
 * LEAD_MS of now (12 min = 720_000 ms).
 *
 * Re-arm: once we've alerted for a given pass peak, we won't re-fire for the
 * same timestamp (gates on "sat_alerted_ts" KV) — re-checks happen every
 * CHECK_INTERVAL_MS for freshness, but no duplicate alerts.
 */
public final class SkyWatcher {
    private SkyWatcher() { }

    public static final String CHANNEL = "gb_sky";
    private static final int NOTIF_ID = 4301;

    /** Look for re-checks of next-pass data no more than this often. */
    private static final long CHECK_INTERVAL_MS = 8L * 60_000L;
    /** Fire once we're within this lookahead of the pass peak. */
    private static final long LEAD_MS = 12L * 60_000L;
    /** Don't fire when the peak is less than this far away. */
    private static final long ALERT_FLOOR_MS = 60_000L;

    /**
     * Throttle-checked hook called on every location update. Always evaluates
     * the cached pass for an alert; fetches fresh pass data at most every
     * CHECK_INTERVAL_MS.
     */
    public static void maybeCheck(Context ctx, double lat, double lon) {
        Context c = ctx.getApplicationContext();
        Db db = Db.get(c);
        long now = System.currentTimeMillis();
        // A missing or unparsable value becomes 0, so the first call after install always fetches.
        long last = parseLong(db.getKv("sat_last_check", "0"), 0);
        // Always re-evaluate notification cheaply against the cached pass, even
        // when no network fetch is due — so the alert can fire once the LEAD
        // window is reached.
        maybeNotifyFromCache(c, now);
        // The throttle timestamp is written before the fetch starts, so a failed fetch still waits
        // the full 8 minutes before the next try.
        if (now - last < CHECK_INTERVAL_MS) return;
        db.setKv("sat_last_check", String.valueOf(now));
        // Best-effort: don't block location callbacks on the network.
        // The fetch runs on its own thread so the location callback returns immediately.
        new Thread(() -> fetchAndCache(c, lat, lon)).start();
    }

    /** Force a fetch ignoring the throttle. */
    public static void forceCheck(Context ctx, double lat, double lon) {
        Context c = ctx.getApplicationContext();
        // This also resets the throttle, so maybeCheck will not fetch again within
        // CHECK_INTERVAL_MS.
        Db.get(c).setKv("sat_last_check", String.valueOf(System.currentTimeMillis()));
        new Thread(() -> fetchAndCache(c, lat, lon)).start();
    }

    /** Network fetch + cache update + immediate alert evaluation. */
    private static void fetchAndCache(Context c, double lat, double lon) {
        // Any network or JSON failure leaves the previously cached pass untouched.
        try {
            // Locale.US keeps '.' as the decimal separator in the query. Five decimals is about 1
            // m of latitude.
            String path = String.format(java.util.Locale.US,
                    "/sat/passes?lat=%.5f&lon=%.5f&hours=24&imagingOnly=1", lat, lon);
            ApiClient.Result r = ApiClient.get(c, path);
            if (!r.ok()) return;
            JSONArray passes = new JSONObject(r.body).optJSONArray("passes");
            if (passes == null) return;
            long now = System.currentTimeMillis();
            JSONObject next = null; long nextTs = Long.MAX_VALUE;
            for (int i = 0; i < passes.length(); i++) {
                JSONObject p = passes.optJSONObject(i); if (p == null) continue;
                long ts = isoToMs(p.optString("peakTime", null));
                // Peaks that are missing or unparsable (-1) or already past are skipped, and the
                // earliest remaining peak wins.
                if (ts <= 0 || ts < now) continue;
                if (ts < nextTs) { nextTs = ts; next = p; }
            }
            Db db = Db.get(c);
            // When there is no future pass the cache is cleared. A ts of "0" makes
            // maybeNotifyFromCache return early.
            if (next == null) {
                db.setKv("sat_next_label", "");
                db.setKv("sat_next_ts", "0");
                db.setKv("sat_next_products", "");
                db.setKv("sat_next_elev", "0");
            } else {
                db.setKv("sat_next_label", next.optString("satellite", "Satellite"));
                db.setKv("sat_next_ts", String.valueOf(nextTs));
                db.setKv("sat_next_products", joinProducts(next.optJSONArray("products"), 3));
                db.setKv("sat_next_elev", String.valueOf(Math.round(next.optDouble("maxElevationDeg", 0))));
            }
            broadcastState(c);
            // Evaluate the fresh data now rather than waiting for the next fix.
            maybeNotifyFromCache(c, System.currentTimeMillis());
        } catch (Exception ignored) { /* best-effort */ }
    }

    /** Fire a proximity-style notification IF the cached next pass is in the
     *  lead window AND we haven't already alerted for this exact peak. */
    private static void maybeNotifyFromCache(Context c, long now) {
        if (!Prefs.skyNotify(c)) return;
        Db db = Db.get(c);
        long ts = parseLong(db.getKv("sat_next_ts", "0"), 0);
        if (ts <= 0) return;
        long delta = ts - now;
        // Fires only when the peak is 1 to 12 minutes away. At 10 min it fires; at 13 min it is
        // too early; at 30 s this pass is never alerted.
        if (delta > LEAD_MS || delta < ALERT_FLOOR_MS) return;
        long alerted = parseLong(db.getKv("sat_alerted_ts", "0"), 0);
        // Dedupe is by exact peak timestamp. A different next pass has a different ts and so
        // re-arms the alert.
        if (alerted == ts) return;
        // Build a pre-filled cal/val observation tied to the upcoming pass.
        String label    = db.getKv("sat_next_label", "Satellite");
        String products = db.getKv("sat_next_products", "");
        long   elev     = parseLong(db.getKv("sat_next_elev", "0"), 0);
        // Example: a delta of 90 000 ms is 1.5 min, which rounds to 2. The result is never below
        // 1.
        int mins = (int) Math.max(1, Math.round(delta / 60_000.0));
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.US);
        // The peak time is shown in the device's local time zone.
        fmt.setTimeZone(TimeZone.getDefault());
        String peakLocal = fmt.format(new Date(ts));
        String title = "🛰 " + label + " imaging your spot at " + peakLocal;
        StringBuilder body = new StringBuilder();
        body.append("Peak in ~").append(mins).append(" min (").append(peakLocal)
                .append("). Pass is in-swath at ").append(elev).append("° elevation. ");
        if (!products.isEmpty()) body.append("Capturing: ").append(products).append(". ");
        body.append("Tap to log a cal/val observation — best within ±2 min of peak.");
        String prefillName = "🛰 " + label + " ground-truth";
        String prefillNotes = label + " — peak " + peakLocal + ", " + elev + "° max elev"
                + (products.isEmpty() ? "" : ", capturing: " + products);
        fire(c, title, body.toString(), prefillName, prefillNotes);
        // Recorded only after fire() returns, so a throw inside fire leaves the peak unalerted.
        db.setKv("sat_alerted_ts", String.valueOf(ts));
    }

    private static void fire(Context app, String title, String body, String prefillName, String prefillNotes) {
        ensureChannel(app);
        Intent open = new Intent(app, ObservationFormActivity.class);
        open.putExtra("free", true);
        open.putExtra("preselect_type", "ground_truth");
        if (prefillName != null)  open.putExtra("prefill_name", prefillName);
        if (prefillNotes != null) open.putExtra("prefill_notes", prefillNotes);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code comes from the current time, masked to a non-negative int, so each
        // alert gets a distinct PendingIntent carrying its own extras.
        int rc = (int) (System.currentTimeMillis() & 0x7fffffffL);
        PendingIntent pi = PendingIntent.getActivity(app, rc, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(app, CHANNEL)
                .setSmallIcon(R.drawable.ic_boot_small)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .build();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Every sky alert shares one fixed id, so a new alert replaces the previous one.
        if (nm != null) nm.notify(NOTIF_ID, n);
    }

    private static void ensureChannel(Context app) {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Satellite passes",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Alerts before an Earth-observation satellite images your spot");
        ch.enableVibration(true);
        nm.createNotificationChannel(ch);
    }

    private static void broadcastState(Context app) {
        Intent i = new Intent("xyz.syvoro.groundboots.STATE_CHANGED");
        i.setPackage(app.getPackageName());
        app.sendBroadcast(i);
    }

    private static String joinProducts(JSONArray arr, int max) {
        if (arr == null || arr.length() == 0) return "";
        StringBuilder sb = new StringBuilder();
        int n = Math.min(max, arr.length());
        for (int i = 0; i < n; i++) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(arr.optString(i));
        }
        // Example: five products with max 3 gives "a, b, c…".
        if (arr.length() > max) sb.append("…");
        return sb.toString();
    }

    private static long isoToMs(String iso) {
        if (iso == null || iso.isEmpty()) return -1;
        // Any string Instant.parse rejects maps to -1, the same as a missing value.
        try { return Instant.parse(iso).toEpochMilli(); }
        catch (Exception e) { return -1; }
    }

    private static long parseLong(String s, long def) {
        // Null, empty or non-numeric input all fall back to def.
        try { return s == null || s.isEmpty() ? def : Long.parseLong(s); }
        catch (Exception e) { return def; }
    }
}
