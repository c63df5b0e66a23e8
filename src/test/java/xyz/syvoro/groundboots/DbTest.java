/*
 * Checks two Db rules. First, reloading stops keeps completions only within the same trip, matched
 * by stop id or by name. Second, endStaleDriveSessions closes only idle sessions, dating the end
 * at their last sample. The stop helper builds each Stop from JSON with latitude 51 plus its
 * order.
 */
package xyz.syvoro.groundboots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import xyz.syvoro.groundboots.data.Stop;

/** The Db rules the route, sync and drive jobs rest on. */
public class DbTest extends TestBase {

    /**
     * Example: ord 2 gives latitude 53.0 and order 2.
     */
    private static Stop stop(String id, String name, int ord) throws Exception {
        return Stop.fromJson(new JSONObject().put("stop_id", id).put("name", name)
                .put("latitude", 51.0 + ord).put("longitude", -115.0), ord);
    }

    @Test
    public void reloadingStopsKeepsCompletionsOnlyForTheSameTrip() throws Exception {
        db.replaceStops(Arrays.asList(stop("a", "Alpha", 0), stop("b", "Bravo", 1), stop("c", "Charlie", 2)), "t1");
        db.markStopCompleted("a", true);
        // Of Bravo, the empty name and Nowhere, only Bravo matches a stop, so one flip is
        // reported. Asking again returns 0 because Bravo is already completed.
        assertEquals(1, db.markCompletedByNames(new HashSet<>(Arrays.asList("Bravo", "", "Nowhere"))));
        assertEquals("already done: no new flip", 0, db.markCompletedByNames(new HashSet<>(Arrays.asList("Bravo"))));
        // same trip: "a" kept by id, "Bravo" kept by name under a new id
        db.replaceStops(Arrays.asList(stop("a", "Alpha", 0), stop("b2", "Bravo", 1), stop("c", "Charlie", 2)), "t1");
        List<Stop> s = db.listStops();
        assertTrue(s.get(0).completed && s.get(1).completed);
        assertFalse(s.get(2).completed);
        // A different trip id drops all completions and stores t2 as trip_id.
        db.replaceStops(Arrays.asList(stop("a", "Alpha", 0)), "t2");
        assertFalse("a new trip starts fresh", db.listStops().get(0).completed);
        assertEquals("t2", db.getKv("trip_id", null));
    }

    @Test
    public void onlyStaleDriveSessionsAreClosedAtTheirLastActivity() {
        long now = System.currentTimeMillis() / 1000;
        // old started 4000 s ago with its last sample 3000 s ago; fresh started 100 s ago. With a
        // 600 s cutoff only old is closed, and its ended_ts is the sample's time, now - 3000, not
        // now.
        db.startDriveSession("old", now - 4000, "t", "foot");
        db.addDriveSample("old", now - 3000, 51, -115, 5, 1, 0, "none", "none", null, null, null, null, true, "foot");
        db.startDriveSession("fresh", now - 100, "t", "drive");
        assertEquals(1, db.endStaleDriveSessions(600));
        assertEquals(now - 3000, (long) db.readSessionTotals("old").getAsLong("ended_ts"));
        // Its single sample is counted as one dead zone in the totals.
        assertEquals(1, (int) db.readSessionTotals("old").getAsInteger("dead_zones"));
        assertFalse(db.readSessionTotals("fresh").containsKey("ended_ts"));
    }
}
