/*
 * Tests RouteWatchService in three ways: its proximity alert for a route stop, teardown after stop
 * follows two starts, and its refusal to run in the foreground without location permission. Each
 * test feeds simulated GPS fixes through TestBase.fix, which idles the main looper so the
 * service's listener has run before the assertions. Results are read from the shadow
 * NotificationManager and from the Db key "last_lat". The first test needs a loaded route and auto
 * mode on before the service is built from the start intent the app recorded.
 */
package xyz.syvoro.groundboots;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.location.LocationManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import xyz.syvoro.groundboots.data.Stop;
import xyz.syvoro.groundboots.service.AutoDriveService;
import xyz.syvoro.groundboots.service.AutoMode;
import xyz.syvoro.groundboots.service.RouteWatchService;

public class RouteWatchTest extends TestBase {

    @Test
    public void proximityAlertFiresOnceAndAgainOnlyAfterLeaving() throws Exception {
        List<Stop> stops = loadRoute("banff-loop");
        AutoMode.set(app, true);
        RouteWatchService svc = startedService(RouteWatchService.class);
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        Stop cave = stops.get(1);
        // The test expects the stop's alert to be posted under the hash of its stop id, so every
        // notification lookup below uses this id.
        int id = cave.stopId.hashCode();

        long t = System.currentTimeMillis();
        // the watch asks for fixes 30 s apart at least: let that much device uptime pass before each
        Runnable later = () -> shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        // A degree of latitude is about 111 km, so an offset of 0.002 is about 222 m north of the
        // stop, near enough for the alert.
        fix(cave.lat + 0.002, cave.lon, 0, t);             // ~220 m away
        assertEquals("Near Cave and Basin", nm.getNotification(id).extras.getString("android.title"));
        // The first alert is cancelled so that a null from getNotification later means nothing new
        // was posted, not that the old one lingers.
        app.getSystemService(NotificationManager.class).cancel(id);
        later.run();
        // Fix times advance 60 s each while the looper clock advances 31 s. An offset of 0.001 is
        // about 111 m, still inside the area that already fired.
        fix(cave.lat + 0.001, cave.lon, 0, t += 60_000);   // still near: no second alert
        assertEquals(null, nm.getNotification(id));
        later.run();
        // An offset of 0.02 is about 2.2 km. This fix takes the position away from the stop, which
        // lets the next approach alert again.
        fix(cave.lat + 0.02, cave.lon, 0, t += 60_000);    // ~2.2 km: re-armed
        later.run();
        fix(cave.lat + 0.002, cave.lon, 0, t += 60_000);
        assertEquals("Near Cave and Basin", nm.getNotification(id).extras.getString("android.title"));
        // The comparison is on text, so the stored value must read exactly as String.valueOf of
        // the last fix's latitude.
        assertEquals(String.valueOf(cave.lat + 0.002), db.getKv("last_lat", null));
    }

    @Test
    public void stopAfterTwoStartsLeavesNoCallback() {
        // The start intent recorded by the host is replayed twice, as start ids 1 and 2. Then the
        // intent from stop is delivered as start id 3 before the service is destroyed.
        RouteWatchService.start(app);
        ServiceController<RouteWatchService> c = Robolectric.buildService(RouteWatchService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).startCommand(0, 2);
        RouteWatchService.stop(app);
        c.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3).destroy();
        // After teardown, a fix must neither be stored nor leave any location listener registered
        // with the LocationManager.
        fix(51.41, -115.6, 0, System.currentTimeMillis());
        assertEquals(null, db.getKv("last_lat", null));
        assertEquals(0, shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().size());
    }

    @Test
    public void noLocationStartsNoForegroundServiceAndCoarseAloneGetsFixes() {
        // With both location permissions denied, neither service may record a start request,
        // because a foreground start could not be kept.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        RouteWatchService.start(app);
        AutoDriveService.start(app);
        assertEquals("a foreground start it could not keep", null, shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        RouteWatchService.start(app);
        // Coarse permission alone is enough for the service to be created and for a GPS fix to
        // reach it and be stored.
        startedService(RouteWatchService.class);
        fix(51.41, -115.6, 0, System.currentTimeMillis());
        assertEquals("51.41", db.getKv("last_lat", null));
    }
}
