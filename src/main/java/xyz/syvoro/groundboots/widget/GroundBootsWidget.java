/*
 * Drives a home-screen widget: it reads session state, queue counts, the next open stop, the last
 * known position and satellite pass data from Db and Prefs, then renders them into one RemoteViews
 * layout with a click target on every button. Toggle taps come back as broadcasts to this same
 * provider. onReceive routes them to DriveLiveService or AutoMode and then re-renders every placed
 * instance through refreshAll. renderOne builds a fresh RemoteViews each time instead of patching
 * the old one, so each render must set every text, color and click target itself.
 */
package xyz.syvoro.groundboots.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.Collections;
import java.util.List;

import xyz.syvoro.groundboots.MainActivity;
import xyz.syvoro.groundboots.R;
import xyz.syvoro.groundboots.data.Db;
import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.data.Stop;
import xyz.syvoro.groundboots.service.AutoMode;
import xyz.syvoro.groundboots.service.DriveLiveService;
import xyz.syvoro.groundboots.ui.ObservationFormActivity;

public class GroundBootsWidget extends AppWidgetProvider {

    public static final String ACTION_DRIVE_TOGGLE = "xyz.syvoro.groundboots.WIDGET_DRIVE_TOGGLE";
    public static final String ACTION_HIKE_TOGGLE  = "xyz.syvoro.groundboots.WIDGET_HIKE_TOGGLE";
    public static final String ACTION_AUTO_TOGGLE  = "xyz.syvoro.groundboots.WIDGET_AUTO_TOGGLE";
    public static final String ACTION_REFRESH      = "xyz.syvoro.groundboots.WIDGET_REFRESH";
    /**
     * Any broadcast with this action only triggers a re-render of all instances; it changes no
     * state itself.
     */
    public static final String ACTION_STATE_CHANGED = "xyz.syvoro.groundboots.STATE_CHANGED";

    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) renderOne(ctx, mgr, id);
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        // Called first so the standard widget broadcasts still reach onUpdate; the custom actions
        // below are not matched there and fall through to this chain.
        super.onReceive(ctx, intent);
        String action = intent.getAction();
        if (ACTION_REFRESH.equals(action) || ACTION_STATE_CHANGED.equals(action)) {
            refreshAll(ctx);
        } else if (ACTION_DRIVE_TOGGLE.equals(action)) {
            // refreshAll runs as soon as the toggle call returns, so the buttons show whatever
            // state the toggle has written to Db or Prefs by that point.
            DriveLiveService.toggleFromWidget(ctx, "drive");
            refreshAll(ctx);
        } else if (ACTION_HIKE_TOGGLE.equals(action)) {
            DriveLiveService.toggleFromWidget(ctx, "foot");
            refreshAll(ctx);
        } else if (ACTION_AUTO_TOGGLE.equals(action)) {
            AutoMode.toggleFromWidget(ctx);
            refreshAll(ctx);
        }
    }

    public static void refreshAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        ComponentName cn = new ComponentName(ctx, GroundBootsWidget.class);
        // With no widgets placed, the array is empty and nothing is rendered, so other components
        // can call this at any time.
        int[] ids = mgr.getAppWidgetIds(cn);
        for (int id : ids) renderOne(ctx, mgr, id);
    }

    private static void renderOne(Context ctx, AppWidgetManager mgr, int id) {
        final Db db = Db.get(ctx);
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_main);

        // --- DRIVE/HIKE state ---
        boolean driveActive = db.getBool("drive_active", false);
        // Queue counts are read whether or not a session is running, because the queue line is
        // always shown.
        int queued = db.queuedCount();
        int unsynced = db.unsyncedSampleCount();

        int liveSamples = 0, liveDead = 0;
        String sidActive = db.getKv("drive_session", null);
        // Live totals are read only for a running session with a known id; otherwise both stay 0,
        // so an active session without an id shows "0 pts · 0 dz".
        if (driveActive && sidActive != null) {
            ContentValues totals = db.readSessionTotals(sidActive);
            if (totals != null) {
                liveSamples = totals.getAsInteger("samples");
                liveDead    = totals.getAsInteger("dead_zones");
            }
        }

        // Next stop: the preferred one if still open, else the first open stop by order
        Stop next = null;
        // Any exception here is swallowed and leaves next as found so far, usually null, which
        // renders "No upcoming stop" rather than failing the whole update.
        try {
            List<Stop> stops = db.listStops();
            // Sorting ascending by ord makes the fallback scan pick the lowest-ordered incomplete
            // stop.
            Collections.sort(stops, (first, second) -> Integer.compare(first.ord, second.ord));
            String nid = db.getKv("next_stop_id", null);
            if (nid != null) {
                // The preferred id wins only if it still exists and is not completed; if it points
                // at a completed stop, the next line picks the first incomplete stop instead.
                for (Stop s : stops) if (nid.equals(s.stopId) && !s.completed) { next = s; break; }
            }
            if (next == null) for (Stop s : stops) if (!s.completed) { next = s; break; }
        } catch (Exception ignore) {}

        if (next != null) {
            rv.setTextViewText(R.id.w_stop_name, next.name);
            // Positions are stored as strings, and the "0" defaults parse to 0.0, so lat and lon
            // both at zero are treated as no fix and a dash is shown.
            double lat = Double.parseDouble(db.getKv("last_lat", "0"));
            double lon = Double.parseDouble(db.getKv("last_lon", "0"));
            if (lat != 0 || lon != 0) {
                double km = next.distanceKm(lat, lon);
                // For example, km = 0.4567 gives round(456.7) = 457 and "457 m", while 12.345
                // gives "12.3 km"; String.format uses the default locale, so the decimal separator
                // may differ.
                String distStr = (km < 1.0)
                        ? Math.round(km * 1000) + " m"
                        : String.format("%.1f km", km);
                rv.setTextViewText(R.id.w_stop_dist, distStr);
            } else {
                rv.setTextViewText(R.id.w_stop_dist, "—");
            }
        } else {
            rv.setTextViewText(R.id.w_stop_name, "No upcoming stop");
            rv.setTextViewText(R.id.w_stop_dist, "");
        }

        // Mode: "drive" or "foot". Active = the running mode.
        String mode = db.getKv("drive_mode", "drive");
        boolean footMode = "foot".equals(mode);
        // One driveActive flag serves both modes, so at most one of these two is true, and
        // drive_mode only tells foot apart from everything else.
        boolean driveActiveMode = driveActive && !footMode;
        boolean hikeActiveMode  = driveActive && footMode;
        boolean autoOn = Prefs.autoMode(ctx);

        // State line
        String stateStr;
        // A running session takes precedence over auto mode. For example, an active foot session
        // with 120 samples and 3 dead zones shows "Hike: ON · 120 pts · 3 dz".
        if (driveActive) {
            stateStr = (footMode ? "Hike" : "Drive") + ": ON · " + liveSamples + " pts · " + liveDead + " dz";
        } else if (autoOn) {
            stateStr = "Auto: armed · watching";
        } else {
            stateStr = "Idle";
        }
        rv.setTextViewText(R.id.w_drive_state, stateStr);
        // ARGB colors follow the same precedence as the state line: active, then armed auto, then
        // idle.
        int liveColor = driveActive ? 0xFF22C55E : (autoOn ? 0xFF60A5FA : 0xFF9CA3AF);
        rv.setInt(R.id.w_drive_state, "setTextColor", liveColor);

        // Mode buttons — flip text + background to reflect on/off.
        rv.setTextViewText(R.id.w_auto_toggle,  autoOn ? "🤖 ON"  : "🤖 AUTO");
        rv.setTextViewText(R.id.w_drive_toggle, driveActiveMode ? "🚗 STOP" : "🚗 DRIVE");
        rv.setTextViewText(R.id.w_hike_toggle,  hikeActiveMode  ? "🥾 STOP" : "🥾 HIKE");

        // setInt calls the named View method on the remote view, here to swap the button's
        // background drawable.
        rv.setInt(R.id.w_auto_toggle,  "setBackgroundResource",
                autoOn           ? R.drawable.bg_btn_mode_active : R.drawable.bg_btn_mode_idle);
        rv.setInt(R.id.w_drive_toggle, "setBackgroundResource",
                driveActiveMode  ? R.drawable.bg_btn_mode_active : R.drawable.bg_btn_mode_idle);
        rv.setInt(R.id.w_hike_toggle,  "setBackgroundResource",
                hikeActiveMode   ? R.drawable.bg_btn_mode_active : R.drawable.bg_btn_mode_idle);

        // Button text colors: dark when active, light when idle.
        int activeText = 0xFF06140C;
        int idleText   = 0xFFF1EDE6;
        // Text colors follow the same condition as each button's background, so active and idle
        // buttons keep readable contrast.
        rv.setTextColor(R.id.w_auto_toggle,  autoOn          ? activeText : idleText);
        rv.setTextColor(R.id.w_drive_toggle, driveActiveMode ? activeText : idleText);
        rv.setTextColor(R.id.w_hike_toggle,  hikeActiveMode  ? activeText : idleText);

        // Queue line
        rv.setTextViewText(R.id.w_queue, "Queue: " + queued + " · Unsynced: " + unsynced);

        // Satellite next-pass line
        rv.setTextViewText(R.id.w_sat, satLine(db));

        // --- Tap handlers ---
        Intent openApp = new Intent(ctx, MainActivity.class);
        openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each PendingIntent gets its own request code (0–6) so they do not collide. Codes do not
        // vary by widget id, so every instance shares the same intents, and FLAG_UPDATE_CURRENT
        // refreshes their extras on each render.
        rv.setOnClickPendingIntent(R.id.w_root,
                PendingIntent.getActivity(ctx, 0, openApp,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Intent collect = new Intent(ctx, ObservationFormActivity.class);
        // The stop_id extra is set only when a stop was found; because of FLAG_UPDATE_CURRENT, a
        // render without a stop replaces the earlier extras.
        if (next != null) collect.putExtra("stop_id", next.stopId);
        collect.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        rv.setOnClickPendingIntent(R.id.w_collect,
                PendingIntent.getActivity(ctx, 1, collect,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // The explicit component means the broadcast is delivered to this provider, where only the
        // action string tells the buttons apart.
        Intent driveT = new Intent(ctx, GroundBootsWidget.class).setAction(ACTION_DRIVE_TOGGLE);
        rv.setOnClickPendingIntent(R.id.w_drive_toggle,
                PendingIntent.getBroadcast(ctx, 2, driveT,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Intent hikeT = new Intent(ctx, GroundBootsWidget.class).setAction(ACTION_HIKE_TOGGLE);
        rv.setOnClickPendingIntent(R.id.w_hike_toggle,
                PendingIntent.getBroadcast(ctx, 4, hikeT,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Intent autoT = new Intent(ctx, GroundBootsWidget.class).setAction(ACTION_AUTO_TOGGLE);
        rv.setOnClickPendingIntent(R.id.w_auto_toggle,
                PendingIntent.getBroadcast(ctx, 5, autoT,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // DIRECT button: open Google Maps navigation to the next stop. If no stop,
        // fall back to opening the app.
        if (next != null) {
            // The navigation URI carries the stop's "lat,lon", and setPackage limits handling to
            // the Maps app.
            Intent nav = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:q=" + next.lat + "," + next.lon));
            nav.setPackage("com.google.android.apps.maps");
            nav.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            rv.setOnClickPendingIntent(R.id.w_directions,
                    PendingIntent.getActivity(ctx, 6, nav,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            // Both branches use request code 6 for the same button, so the directions button
            // always has a click target.
            Intent openAppInstead = new Intent(ctx, MainActivity.class);
            openAppInstead.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            rv.setOnClickPendingIntent(R.id.w_directions,
                    PendingIntent.getActivity(ctx, 6, openAppInstead,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        Intent refresh = new Intent(ctx, GroundBootsWidget.class).setAction(ACTION_REFRESH);
        rv.setOnClickPendingIntent(R.id.w_refresh,
                PendingIntent.getBroadcast(ctx, 3, refresh,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Pushes the fully built views for this one instance, replacing whatever it showed before.
        mgr.updateAppWidget(id, rv);
    }

    /**
     * Build the widget's satellite line from the next-pass values stored in Db.kv.
     * Falls back to a placeholder if there's no pass data yet.
     */
    private static String satLine(Db db) {
        try {
            String label = db.getKv("sat_next_label", "");
            long   ts    = parseLong(db.getKv("sat_next_ts",  "0"));
            long   last  = parseLong(db.getKv("sat_last_check", "0"));
            // With no pass stored, a recorded check (last > 0) means nothing was found, while no
            // check yet gives the ellipsis placeholder.
            if (label == null || label.isEmpty() || ts <= 0) {
                return last > 0 ? "🛰 No imaging pass (24h)" : "🛰 …";
            }
            // Integer division truncates, so a pass 150.5 minutes away gives 150 and "in 2h30m".
            // Minutes are not zero-padded (125 gives "in 2h5m"), and passes already due give
            // "now".
            long mins = (ts - System.currentTimeMillis()) / 60000L;
            String when;
            if (mins <= 0)        when = "now";
            else if (mins < 60)   when = "in " + mins + "m";
            else                  when = "in " + (mins / 60) + "h" + (mins % 60) + "m";
            String prod = db.getKv("sat_next_products", "");
            // The product list is appended with its separator only when non-empty.
            String tail = (prod == null || prod.isEmpty()) ? "" : " · " + prod;
            return "🛰 " + label + " " + when + tail;
        } catch (Exception e) {
            // Any failure while reading or formatting collapses to a dash, so the widget still
            // renders.
            return "🛰 —";
        }
    }

    private static long parseLong(String s) {
        // Null, empty or non-numeric input all yield 0, which satLine treats as no value.
        if (s == null || s.isEmpty()) return 0L;
        try { return Long.parseLong(s); } catch (Exception e) { return 0L; }
    }
}
