/*
 * Checks what BootReceiver restarts after ACTION_BOOT_COMPLETED. An unfinished session is resumed,
 * and route watching and auto mode are armed only when their stored conditions hold. Sync work is
 * enqueued on each boot tested. The boot helper sends the broadcast and returns the requested
 * services. loadStops seeds the Db with the first two stops of the server's trip.
 */
package xyz.syvoro.groundboots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

import xyz.syvoro.groundboots.api.SubmitWorker;
import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.data.Stop;
import xyz.syvoro.groundboots.service.AutoDriveService;
import xyz.syvoro.groundboots.service.DriveLiveService;
import xyz.syvoro.groundboots.service.RouteWatchService;

public class BootTest extends TestBase {

    /** The services the boot asked to start, by simple name; the requests stay for startedService. */
    private List<String> boot() {
        // Cleared first so each call reports only this boot's requests. The requests are left in
        // place afterward so startedService can create the resumed service.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getAllStartedServices()) out.add(i.getComponent().getClassName().replaceAll(".*\\.", ""));
        return out;
    }

    private int syncWork() throws Exception {
        // Counts the WorkInfos under SubmitWorker.UNIQUE; 1 means the boot enqueued the sync job.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(SubmitWorker.UNIQUE).get().size();
    }

    private void loadStops() throws Exception {
        JSONArray all = serverList("stops");
        List<Stop> stops = new ArrayList<>();
        // Each stop takes its list index as its order.
        for (int i = 0; i < 2; i++) stops.add(Stop.fromJson(all.getJSONObject(i), i));
        db.replaceStops(stops, "banff-loop");
    }

    @Test
    public void bootResumesTheActiveHikeArmsWatchAndAutoModeAndKicksSync() throws Exception {
        loadStops();
        Prefs.setAutoDrive(app, true);
        // A foot session opened 120 s earlier with no end is what the boot should resume.
        db.startDriveSession("drv-before-boot", System.currentTimeMillis() / 1000 - 120, "banff-loop", "foot");
        // The expected order is DriveLiveService, RouteWatchService, AutoDriveService.
        assertEquals(List.of("DriveLiveService", "RouteWatchService", "AutoDriveService"), boot());
        assertEquals(1, syncWork());
        startedService(DriveLiveService.class);
        fix(51.18, -115.60, 1, System.currentTimeMillis());
        // The first fix after boot adds its sample to the old session instead of opening a new
        // one.
        assertEquals("the same session continues", "drv-before-boot", db.getKv("drive_session", null));
        assertEquals("foot", db.getKv("drive_mode", null));
        assertEquals(1, db.sampleCount("drv-before-boot"));
        waitFor("collector told drive_active", () -> serverActive().optBoolean("drive_active"));
        // The collector should hold exactly one drive session, and it should carry mode foot.
        waitFor("/drive/start", () -> serverList("drive_sessions").length() == 1
                && "foot".equals(serverList("drive_sessions").optJSONObject(0).optString("mode")));
    }

    @Test
    public void bootArmsOnlyWhatIsWanted() throws Exception {
        // With no stops loaded nothing starts, even with sky alerts on, but the sync job is still
        // enqueued.
        assertEquals("sky alerts on but no stops", List.of(), boot());
        assertEquals(1, syncWork());

        loadStops();
        Prefs.setSkyNotify(app, false);
        // Stops alone start nothing; stops plus sky alerts start RouteWatchService only.
        assertEquals("stops but neither sky nor auto", List.of(), boot());
        Prefs.setSkyNotify(app, true);
        assertEquals(List.of("RouteWatchService"), boot());

        shadowOf(app).clearStartedServices();
        // The locked-boot action, delivered straight to the receiver, starts no service.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
