/*
 * Tests the home-screen widget through Robolectric's AppWidgetManager shadow. The widget must show
 * the next stop with its distance, the queue and unsynced counts, the next satellite pass and the
 * drive state, and fall back to placeholders when these are missing. It must re-render on
 * STATE_CHANGED or ACTION_REFRESH. Its drive and hike toggles start a session only through
 * ServiceTrampolineActivity, but stop an active session directly.
 */
package xyz.syvoro.groundboots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import xyz.syvoro.groundboots.data.Observation;
import xyz.syvoro.groundboots.data.Stop;
import xyz.syvoro.groundboots.service.DriveLiveService;
import xyz.syvoro.groundboots.ui.ServiceTrampolineActivity;
import xyz.syvoro.groundboots.widget.GroundBootsWidget;

public class WidgetTest extends TestBase {

    private ShadowAppWidgetManager widgets() { return shadowOf(AppWidgetManager.getInstance(app)); }

    /**
     * Reads a TextView from the widget's current rendered view, so each call sees the latest
     * update.
     */
    private String text(int widget, int id) {
        return ((TextView) widgets().getViewFor(widget).findViewById(id)).getText().toString();
    }

    /** The banff-loop stops of the collector stand-in, as the app caches them. */
    private void loadStops() throws Exception {
        // Stops are taken from the server's state without HTTP, and only banff-loop ones are kept.
        // stops.size() numbers the kept stops from 0 with no gaps.
        JSONArray all = serverList("stops");
        List<Stop> stops = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if ("banff-loop".equals(all.getJSONObject(i).getString("trip_id"))) stops.add(Stop.fromJson(all.getJSONObject(i), stops.size()));
        }
        db.replaceStops(stops, "banff-loop");
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        idle();
    }

    @Test
    public void showsNextStopDistanceQueueAndSatellitePass() throws Exception {
        loadStops();
        // The expected 456 m is the distance from this stored position to the first stop,
        // Vermilion Lakes.
        db.setKv("last_lat", "51.1846");
        db.setKv("last_lon", "-115.6044");
        db.setKv("sat_next_label", "Sentinel-2A");
        // The pass is 95 minutes plus 30 s ahead, so the display still reads 1h35m after a few
        // seconds pass before rendering, not 1h34m.
        db.setKv("sat_next_ts", String.valueOf(System.currentTimeMillis() + 95 * 60_000 + 30_000));
        db.setKv("sat_next_products", "MSI L1C");
        Observation o = Observation.create();
        o.type = "birds";
        db.enqueueObservation(o);
        // Creating the widget renders it at once, so the fields can be read with no broadcast.
        int id = widgets().createWidget(GroundBootsWidget.class, R.layout.widget_main);
        assertEquals("Vermilion Lakes", text(id, R.id.w_stop_name));
        assertEquals("456 m", text(id, R.id.w_stop_dist));
        assertEquals("Queue: 1 · Unsynced: 0", text(id, R.id.w_queue));
        assertEquals("🛰 Sentinel-2A in 1h35m · MSI L1C", text(id, R.id.w_sat));
        assertEquals("Idle", text(id, R.id.w_drive_state));

        // the preferred next stop; once completed, the first open one; farther than 1 km in km
        db.setKv("next_stop_id", "stop-3");
        db.markStopCompleted("stop-1", true);
        broadcast("xyz.syvoro.groundboots.STATE_CHANGED");
        assertEquals("Johnston Canyon", text(id, R.id.w_stop_name));
        db.markStopCompleted("stop-3", true);
        // Calling onReceive directly with ACTION_REFRESH re-renders the same as the STATE_CHANGED
        // broadcast.
        new GroundBootsWidget().onReceive(app, new Intent(GroundBootsWidget.ACTION_REFRESH));
        assertEquals("Cave and Basin", text(id, R.id.w_stop_name));
        // Beyond 1 km the distance switches to kilometres with one decimal place.
        assertEquals("2.0 km", text(id, R.id.w_stop_dist));
    }

    @Test
    public void placeholdersWithoutStopsPositionOrPass() {
        // With no stops, no position and no recorded satellite check, the widget shows its stop
        // and satellite placeholders.
        int id = widgets().createWidget(GroundBootsWidget.class, R.layout.widget_main);
        assertEquals("No upcoming stop", text(id, R.id.w_stop_name));
        assertEquals("🛰 …", text(id, R.id.w_sat));
        // A stop built from empty JSON has no coordinates, so its distance shows a dash.
        db.replaceStops(List.of(Stop.fromJson(new org.json.JSONObject(), 0)), "t");
        db.setKv("sat_last_check", String.valueOf(System.currentTimeMillis()));
        db.setKv("sat_next_label", "Landsat 9");
        // A recorded check with a pass time already past shows the pass as "now". A recent check
        // with an empty label shows that there is no pass in the window.
        db.setKv("sat_next_ts", String.valueOf(System.currentTimeMillis() - 60_000));
        broadcast("xyz.syvoro.groundboots.STATE_CHANGED");
        assertEquals("—", text(id, R.id.w_stop_dist));
        assertEquals("🛰 Landsat 9 now", text(id, R.id.w_sat));
        db.setKv("sat_next_label", "");
        broadcast("xyz.syvoro.groundboots.STATE_CHANGED");
        assertEquals("🛰 No imaging pass (24h)", text(id, R.id.w_sat));
    }

    @Test
    public void driveAndHikeTogglesStartThroughTheTrampolineAndStopAnActiveSession() throws Exception {
        int id = widgets().createWidget(GroundBootsWidget.class, R.layout.widget_main);
        // Clicking the toggle fires its broadcast. A broadcast receiver may not start the service,
        // so only the trampoline activity is launched, with the drive operation and the "drive"
        // mode.
        widgets().getViewFor(id).findViewById(R.id.w_drive_toggle).performClick();
        idle();
        assertFalse("a broadcast may not start the service", db.getBool("drive_active", false));
        Intent tramp = shadowOf(app).getNextStartedActivity();
        assertEquals(ServiceTrampolineActivity.class.getName(), tramp.getComponent().getClassName());
        assertEquals(ServiceTrampolineActivity.OP_DRIVE, tramp.getStringExtra(ServiceTrampolineActivity.EXTRA_OP));
        assertEquals("drive", tramp.getStringExtra(ServiceTrampolineActivity.EXTRA_MODE));

        // Running the trampoline activity starts the session: drive_active is set, and the mode
        // and session id are stored in Db.
        Robolectric.buildActivity(ServiceTrampolineActivity.class, tramp).setup();
        idle();
        assertTrue(db.getBool("drive_active", false));
        assertEquals("drive", db.getKv("drive_mode", null));
        String sid = db.getKv("drive_session", null);
        // The live service is built from its recorded start intent so it can receive the fix,
        // which gives the one point shown.
        startedService(DriveLiveService.class);
        fix(51.18, -115.60, 12, System.currentTimeMillis());
        assertEquals("🚗 STOP", text(id, R.id.w_drive_toggle));
        assertEquals("🥾 HIKE", text(id, R.id.w_hike_toggle));
        assertEquals("Drive: ON · 1 pts · 0 dz", text(id, R.id.w_drive_state));
        waitFor("collector told drive_active", () -> serverActive().optBoolean("drive_active"));

        // While a session is active the toggle stops it directly, with no activity. The session
        // gets an end time and the collector is told.
        widgets().getViewFor(id).findViewById(R.id.w_drive_toggle).performClick();
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(db.getBool("drive_active", true));
        assertTrue(db.readSessionTotals(sid).containsKey("ended_ts"));
        assertEquals("🚗 DRIVE", text(id, R.id.w_drive_toggle));
        waitFor("collector told drive ended", () -> !serverActive().optBoolean("drive_active"));

        // The hike toggle takes the same trampoline path, with mode "foot".
        widgets().getViewFor(id).findViewById(R.id.w_hike_toggle).performClick();
        idle();
        tramp = shadowOf(app).getNextStartedActivity();
        assertEquals("foot", tramp.getStringExtra(ServiceTrampolineActivity.EXTRA_MODE));
        Robolectric.buildActivity(ServiceTrampolineActivity.class, tramp).setup();
        idle();
        assertEquals("foot", db.getKv("drive_mode", null));
        assertEquals("🥾 STOP", text(id, R.id.w_hike_toggle));
        // No fix has arrived since the hike began, so the new session shows zero points.
        assertEquals("Hike: ON · 0 pts · 0 dz", text(id, R.id.w_drive_state));
    }
}
