/*
 * Tests the Drive tab. Starting a drive or a hike opens a Db session, and DriveLiveService stores
 * one sample per fix. The tab shows points, distance and dead zones. The collector receives the
 * session start and end and then the samples as connectivity observations. Other tests cover a
 * hike that loses network, which counts dead zones, and quick-pin buttons that queue a typed
 * observation at the next fix. driveTab waits out MainActivity's background state pull, and
 * fixAfter keeps fix timestamps and the looper clock in step.
 */
package xyz.syvoro.groundboots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import xyz.syvoro.groundboots.data.Observation;
import xyz.syvoro.groundboots.service.DriveLiveService;

public class DriveTest extends TestBase {

    /** MainActivity's onResume pulls the collector state on a thread; let it finish before a session starts. */
    private View driveTab() throws InterruptedException {
        MainActivity a = launchMain();
        // Two conditions must hold: the trip id is stored, and no live thread has SyncState
        // anywhere in its stack trace.
        waitFor("state pull", () -> "banff-loop".equals(db.getKv("trip_id", "")) && Thread.getAllStackTraces().keySet()
                .stream().noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("SyncState")));
        return tab(a, R.id.tab_drive).getView();
    }

    private long fixTime = System.currentTimeMillis();

    /** A fix secs after the previous one, the device clock moved on as far. */
    private void fixAfter(long secs, double lat, float speed) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secs));
        fix(lat, -115.6044, speed, fixTime += secs * 1000);
    }

    private JSONObject serverSession(String sid) {
        JSONArray a = serverList("drive_sessions");
        for (int i = 0; i < a.length(); i++) if (sid.equals(a.optJSONObject(i).optString("session_id"))) return a.optJSONObject(i);
        // An empty object is returned when no session matches, so callers' opt reads give defaults
        // while they wait.
        return new JSONObject();
    }

    private int serverObs(String type, String mode) {
        JSONArray a = serverList("observations");
        int n = 0;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // A null mode counts every observation of the type; otherwise the data object's mode
            // must match too.
            if (type.equals(o.optString("type")) && (mode == null || mode.equals(o.optJSONObject("data").optString("mode")))) n++;
        }
        return n;
    }

    @Test
    public void startDriveRecordsSamplesTellsCollectorAndStopUploads() throws Exception {
        View v = driveTab();
        click(v, R.id.btn_drive_toggle);
        String sid = db.getKv("drive_session", null);
        assertTrue(db.getBool("drive_active", false));
        assertEquals("drive", db.getKv("drive_mode", null));
        assertEquals("Drive: On", text(v, R.id.tv_drive_state));
        assertEquals("🚗 Stop Drive", text(v, R.id.btn_drive_toggle));
        waitFor("collector told drive_active", () -> serverActive().optBoolean("drive_active"));

        DriveLiveService svc = startedService(DriveLiveService.class);
        fixAfter(0, 51.1805, 12);
        // Worked case: the two fixes are 0.01° of latitude apart, about 1112 m. That is accepted
        // within 5 m and shown as 1.1 km.
        fixAfter(60, 51.1905, 12);
        assertEquals(2, db.sampleCount(sid));
        assertEquals(1112, db.readSessionTotals(sid).getAsDouble("distance_m"), 5);
        assertEquals("2", text(v, R.id.tv_drive_points));
        assertEquals("1.1 km", text(v, R.id.tv_drive_distance));
        assertEquals("0", text(v, R.id.tv_drive_deadzones));
        // start_lat on the server session shows the start call carried the first fix.
        waitFor("/drive/start", () -> serverSession(sid).has("start_lat"));
        assertEquals("drive", serverSession(sid).optString("mode"));

        click(v, R.id.btn_drive_toggle);
        assertFalse(db.getBool("drive_active", true));
        assertEquals("Idle", text(v, R.id.tv_drive_state));
        assertEquals("🚗 Start Drive", text(v, R.id.btn_drive_toggle));
        // Once onDestroy is called directly, the service's notification title reads Capture
        // stopped.
        svc.onDestroy(); // the host ends the stopped service
        assertEquals("Capture stopped", shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(DriveLiveService.NOTIF_ID).extras.getString("android.title"));
        // The end is done when the server session's total_points equals the two samples; its
        // end_lat is the last fix.
        waitFor("/drive/end", () -> serverSession(sid).optInt("total_points") == 2);
        assertEquals(51.1905, serverSession(sid).optDouble("end_lat"), 1e-6);
        waitFor("collector told drive ended", () -> !serverActive().optBoolean("drive_active"));
        // Both samples must arrive as drive-mode connectivity observations with none left unsynced
        // locally.
        waitFor("samples uploaded", () -> serverObs("connectivity", "drive") == 2 && db.unsyncedSampleCount() == 0);
    }

    @Test
    public void hikeCountsDeadZonesWithoutNetworkAndUploadsFootSamples() throws Exception {
        View v = driveTab();
        click(v, R.id.btn_hike_toggle);
        String sid = db.getKv("drive_session", null);
        assertEquals("foot", db.getKv("drive_mode", null));
        assertEquals("Hike: On", text(v, R.id.tv_drive_state));
        assertEquals("🥾 Stop Hike", text(v, R.id.btn_hike_toggle));
        assertEquals("🚗 Start Drive", text(v, R.id.btn_drive_toggle));
        startedService(DriveLiveService.class);

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities good = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // Blank capabilities count as no network for the first two fixes. Restoring the saved ones
        // before the third gives three samples and two dead zones.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        fixAfter(0, 51.1805, 1.2f);
        fixAfter(10, 51.1806, 1.2f);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), good);
        fixAfter(10, 51.1807, 1.2f);
        assertEquals(3, db.sampleCount(sid));
        assertEquals(2, db.deadZoneCount(sid));
        assertEquals("2", text(v, R.id.tv_drive_deadzones));
        waitFor("/drive/start foot", () -> "foot".equals(serverSession(sid).optString("mode")));

        // the drive button, pressed during a hike, stops the hike
        click(v, R.id.btn_drive_toggle);
        assertFalse(db.getBool("drive_active", true));
        // The hike's three samples upload with mode foot.
        waitFor("foot samples uploaded", () -> serverObs("connectivity", "foot") == 3 && db.unsyncedSampleCount() == 0);
    }

    @Test
    public void quickPinQueuesAnObservationAtTheFixAndSyncsIt() throws Exception {
        View v = driveTab();
        // The pin waits for the next fix. Then one ev_charging observation is queued at that fix
        // with the current trip id.
        click(v, R.id.btn_quick_ev);
        fix(51.2667, -115.9197, 0, System.currentTimeMillis());
        assertEquals(1, db.listAll(5).size());
        Observation o = db.listAll(5).get(0);
        assertEquals("ev_charging", o.type);
        assertEquals(51.2667, o.lat, 1e-6);
        assertEquals(-115.9197, o.lon, 1e-6);
        assertEquals("banff-loop", o.tripId);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pinned EV charger at 51.2667,-115.9197"));
        waitFor("pin synced", () -> serverObs("ev_charging", null) == 1);

        // With location denied, the fuel pin only shows a toast and queues nothing, leaving one
        // row.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(v, R.id.btn_quick_fuel);
        assertEquals("Need location permission", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.listAll(5).size());
    }
}
