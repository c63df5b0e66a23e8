/*
 * Tests upload and download against the local collector. queuedWithPhoto builds a queue of one
 * bird observation with a 1234-byte photo, plus a drive session holding one unsynced connectivity
 * sample. SubmitWorker must upload all of it and delete the photo; with a wrong token, everything
 * stays queued and the observation is marked for retry. SyncState.pull must adopt the collector's
 * trip, modes and stop completions, yet keep the local trip when the collector's trip is empty.
 */
package xyz.syvoro.groundboots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import xyz.syvoro.groundboots.api.ApiClient;
import xyz.syvoro.groundboots.api.SubmitWorker;
import xyz.syvoro.groundboots.data.Observation;
import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.data.Stop;
import xyz.syvoro.groundboots.service.DriveLiveService;
import xyz.syvoro.groundboots.service.SyncState;

public class SyncTest extends TestBase {

    private Observation queuedWithPhoto() throws Exception {
        File photo = new File(app.getFilesDir(), "photos/p1.jpg");
        photo.getParentFile().mkdirs();
        // The 1234 zero bytes give a known size that the upload assertion compares with the photo
        // record on the collector.
        try (FileOutputStream o = new FileOutputStream(photo)) { o.write(new byte[1234]); }
        Observation o = Observation.create();
        o.type = "birds"; o.lat = 51.18; o.lon = -115.6; o.stopName = "Vermilion Lakes"; o.tripId = "banff-loop";
        o.dataJson = "{\"species\":\"Osprey\"}";
        o.photoPaths = photo.getAbsolutePath();
        // The Db row id is kept on the object so tests can poll the row's status by it.
        o.localId = db.enqueueObservation(o);
        db.startDriveSession("s1", System.currentTimeMillis() / 1000, "banff-loop", "drive");
        // This single sample in session s1 is what the sync uploads. The upload assertion expects
        // its road surface to be rated "rough".
        db.addDriveSample("s1", System.currentTimeMillis() / 1000, 51.1, -115.5, 8, 20, 40, "cellular", "4g",
                12.0, -95, 3, "Telus", false, "drive");
        return o;
    }

    @Test
    public void submitWorkerUploadsObservationPhotoAndSample() throws Exception {
        Observation o = queuedWithPhoto();
        SubmitWorker.kick(app);
        // The observation and the sample sync separately, so each is awaited on its own Db
        // condition.
        waitFor("observation sent", () -> "sent".equals(db.getObservation(o.localId).status));
        waitFor("sample synced", () -> db.unsyncedSampleCount() == 0);
        JSONArray obs = server.state().getJSONArray("observations");
        JSONObject up = obs.getJSONObject(0);
        assertEquals(o.observationId, up.getString("observation_id"));
        assertEquals("Osprey", up.getJSONObject("data").getString("species"));
        assertEquals(1234, up.getJSONArray("photos").getJSONObject(0).getInt("size"));
        // The sample lands in the same "observations" list, at index 1 after the observation, with
        // type "connectivity".
        JSONObject sample = obs.getJSONObject(1);
        assertEquals("connectivity", sample.getString("type"));
        assertEquals("rough", sample.getJSONObject("data").getJSONObject("roadSurface").getString("rating"));
        assertFalse("photo deleted once sent", new File(o.photoPaths).exists());
    }

    @Test
    public void refusedUploadStaysQueuedForRetry() throws Exception {
        Observation o = queuedWithPhoto();
        // With a token the collector does not accept, the upload is refused. The observation goes
        // to "retry" with one retry counted, and the photo, the unsynced sample and the queue
        // entry all stay.
        Prefs.setToken(app, "wrong");
        SubmitWorker.kick(app);
        waitFor("marked for retry", () -> "retry".equals(db.getObservation(o.localId).status));
        Observation r = db.getObservation(o.localId);
        assertEquals(1, r.retryCount);
        assertTrue(new File(o.photoPaths).exists());
        assertEquals(1, db.unsyncedSampleCount());
        assertEquals(1, db.queuedCount());
    }

    @Test
    public void pullAdoptsCollectorTripModesAndCompletions() throws Exception {
        loadRoute("kootenay-run");
        // The local trip is set to differ from the one pushed to the collector, so adopting it
        // shows in Prefs.
        Prefs.setTripId(app, "banff-loop");
        // The collector's state and a completion are written through ApiClient first, so pull has
        // something to adopt.
        assertTrue(ApiClient.pushState(app, "kootenay-run", true, true).ok());
        assertTrue(ApiClient.markCompletion(app, "kootenay-run", "Paint Pots", null, null).ok());

        SyncState.pull(app);
        assertEquals("kootenay-run", Prefs.tripId(app));
        assertTrue(Prefs.autoMode(app));
        assertTrue(db.getBool("drive_active", false));
        // Each stop's completed flag must be true only for Paint Pots; the stop name is the
        // failure message.
        for (Stop s : db.listStops()) assertEquals(s.name, "Paint Pots".equals(s.name), s.completed);

        // an empty trip on the collector never clears the local one; drive off stops capture
        // (once the capture start's own drive_active=true has reached the collector)
        java.lang.reflect.Field net = DriveLiveService.class.getDeclaredField("NET");
        net.setAccessible(true);
        ((java.util.concurrent.ExecutorService) net.get(null)).submit(() -> { }).get();
        // An empty trip id is pushed here. The last flag is false, and after the pull drive_active
        // reads false locally.
        assertTrue(ApiClient.pushState(app, "", true, false).ok());
        SyncState.pull(app);
        assertEquals("kootenay-run", Prefs.tripId(app));
        assertFalse(db.getBool("drive_active", true));
    }
}
