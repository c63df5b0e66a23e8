package xyz.syvoro.groundboots.service;

import android.content.Context;

import java.util.Set;

import org.json.JSONObject;

import xyz.syvoro.groundboots.api.ApiClient;
import xyz.syvoro.groundboots.data.Db;
import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.widget.GroundBootsWidget;

/**
 * Pulls state from the collector and reconciles it into the local app:
 * the server-held {@code trip_id}, auto-log mode, collector-vs-local
 * {@code drive_active}, and the completed-stop set.
 *
 * Network I/O — call from a background thread.
 */
public final class SyncState {
    private SyncState() { }

    /** Fetch collector state and apply it to local prefs/DB; refreshes the widget if anything changed. */
    public static void pull(Context ctx) {
        JSONObject st = ApiClient.fetchCollectorState(ctx);
        // If there is no collector state, nothing is touched and the widget is not refreshed.
        if (st == null) return;
        String remoteTrip = st.optString("trip_id", "");
        boolean remoteAuto = st.optBoolean("auto_mode", false);
        boolean remoteDrive = st.optBoolean("drive_active", false);

        Db db = Db.get(ctx);
        boolean changed = false;

        // Trip: adopt the server's (so collector + phone agree) — never clear it.
        if (!remoteTrip.isEmpty() && !remoteTrip.equals(Prefs.tripId(ctx))) {
            // An empty remote trip never overwrites or clears the local one.
            db.setKv("trip_id", remoteTrip);
            changed = true;
        }
        // Auto-log mirrors the collector.
        if (remoteAuto != Prefs.autoMode(ctx)) {
            AutoMode.set(ctx, remoteAuto);
            changed = true;
        }
        boolean localDrive = db.getBool("drive_active", false);
        // Drive: collector is the source of truth for the continuous capture service.
        if (remoteDrive != localDrive) {
            // The service is started with the locally stored drive mode, not a remote one.
            if (remoteDrive) DriveLiveService.start(ctx, Prefs.driveMode(ctx));
            else DriveLiveService.stop(ctx);
            changed = true;
        }
        // Mark stops the server reports as completed for the current trip.
        try {
            // The trip is read again so that a trip adopted above is the one used here.
            String trip = Prefs.tripId(ctx);
            if (trip != null && !trip.isEmpty()) {
                Set<String> done = ApiClient.fetchCompletedNames(ctx, trip);
                // This counts as a change only when at least one stop was newly marked.
                if (db.markCompletedByNames(done) > 0) changed = true;
            }
        } catch (Exception ignored) { /* non-fatal */ }
        // The widget is redrawn only when at least one of the steps above changed local state.
        if (changed) GroundBootsWidget.refreshAll(ctx);
    }
}
