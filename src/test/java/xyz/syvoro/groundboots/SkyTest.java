/*
 * Checks the sky alert end to end. A satellite pass ten minutes ahead is written into the
 * collector's state, and the server is restarted from that file. A location fix to the route watch
 * then has to post notification 4301 once, and a second nearby fix must not post it again. The
 * alert's content intent, replayed into ObservationFormActivity, must open a form already filled
 * in with the satellite's name, its products and the satellite ground-truth type.
 */
package xyz.syvoro.groundboots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.FileWriter;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import collector.CollectorServer;
import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.service.RouteWatchService;
import xyz.syvoro.groundboots.ui.ObservationFormActivity;

public class SkyTest extends TestBase {

    @Test
    public void passTenMinutesAheadAlertsOnceAndOpensPrefilledForm() throws Exception {
        // The pass goes into a copy of the current server state, which a fresh server is then
        // started from.
        JSONObject seed = server.state();
        seed.put("passes", new JSONArray().put(new JSONObject().put("satellite", "Sentinel-2B")
                .put("peakTime", Instant.now().plusSeconds(600).toString()).put("maxElevationDeg", 71.6)
                .put("products", new JSONArray().put("MSI L1C").put("MSI L2A"))));
        File f = File.createTempFile("sky", ".json");
        try (FileWriter w = new FileWriter(f)) { w.write(seed.toString()); }
        server.stop();
        // Port 0 lets the system pick a free port, so API_BASE is rebuilt from the new server's
        // port.
        server = CollectorServer.start(0, TOKEN, f);
        Prefs.API_BASE = "http://127.0.0.1:" + server.port();

        RouteWatchService.start(app);
        startedService(RouteWatchService.class);
        fix(51.18, -115.6, 0, System.currentTimeMillis());
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // The pass is fetched off the main thread, so the test polls for the notification instead
        // of checking right after the fix.
        waitFor("sky alert", () -> nm.getNotification(4301) != null);
        Notification n = nm.getNotification(4301);
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).contains("Sentinel-2B imaging your spot"));
        assertEquals("Sentinel-2B", db.getKv("sat_next_label", ""));
        app.getSystemService(NotificationManager.class).cancel(4301);
        // This fix is about 70 m west of the first, for the same pass, so it must not alert again
        // after the cancel.
        fix(51.18, -115.601, 0, System.currentTimeMillis());
        assertEquals("no second alert for the same pass", null, nm.getNotification(4301));

        // The PendingIntent's saved intent is what the notification would launch. Building the
        // activity from it checks the prefilled fields.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        ObservationFormActivity form = Robolectric.buildActivity(ObservationFormActivity.class, open).setup().get();
        assertEquals("🛰 Sentinel-2B ground-truth", ((EditText) form.findViewById(R.id.et_name)).getText().toString());
        assertTrue(((EditText) form.findViewById(R.id.et_notes)).getText().toString().contains("capturing: MSI L1C, MSI L2A"));
        assertEquals("🛰 Satellite Ground-Truth", ((Spinner) form.findViewById(R.id.sp_type)).getSelectedItem().toString());
    }
}
