/*
 * Exercises ApiClient calls directly against the collector server that each test shares with its
 * app context and stored token. The first test checks that a trip rename, the active-trip lookup
 * and stop completions round-trip through the server. The second checks that refusals, a wrong
 * token and an unreachable server come back as Result codes, nulls or empty sets rather than
 * exceptions.
 */
package xyz.syvoro.groundboots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

import xyz.syvoro.groundboots.api.ApiClient;
import xyz.syvoro.groundboots.data.Prefs;

/** ApiClient against the collector stand-in: the calls no screen makes, refusals and failures. */
public class ApiTest extends TestBase {

    @Test
    public void tripPatchActiveTripAndCompletionClearing() throws Exception {
        assertTrue(ApiClient.patchTrip(app, "banff-loop", new JSONObject().put("name", "Banff Loop II")).ok());
        // The renamed trip is read from index 0 of the parsed list, so this relies on banff-loop
        // being the first trip the server returns.
        assertEquals("Banff Loop II", ApiClient.parseTrips(ApiClient.fetchTrips(app).body).getJSONObject(0).getString("name"));
        assertEquals("banff-loop", ApiClient.fetchActiveTripId(app));
        ApiClient.markCompletion(app, "banff-loop", "Cave and Basin", 51.17, -115.59);
        // Null coordinates are accepted, and this completion still counts among the two names
        // checked next.
        ApiClient.markCompletion(app, "banff-loop", "Johnston Canyon", null, null);
        assertEquals(2, ApiClient.fetchCompletedNames(app, "banff-loop").size());
        assertTrue(ApiClient.clearCompletion(app, "banff-loop", "Cave and Basin").ok());
        assertEquals(Collections.singleton("Johnston Canyon"), ApiClient.fetchCompletedNames(app, "banff-loop"));
        // A null stop name clears every completion of the trip, as the empty set that follows
        // shows.
        assertTrue(ApiClient.clearCompletion(app, "banff-loop", null).ok());
        assertTrue(ApiClient.fetchCompletedNames(app, "banff-loop").isEmpty());
    }

    @Test
    public void refusalsAndFailuresBecomeResultsNotExceptions() throws Exception {
        assertEquals(404, ApiClient.patchStop(app, "no-such-stop", new JSONObject().put("latitude", 1)).code);
        assertEquals(404, ApiClient.deleteObservation(app, "no-such-obs").code);
        // A token with a space and an ampersand serves two checks: the server refuses it with 401,
        // and the last line checks that authedUrl form-encodes it, with space as + and & as %26.
        Prefs.setToken(app, "wrong & token");
        assertEquals(401, ApiClient.fetchTrips(app).code);
        // With the token refused, fetchCollectorState gives null and fetchCompletedNames an empty
        // set.
        assertNull(ApiClient.fetchCollectorState(app));
        Set<String> none = ApiClient.fetchCompletedNames(app, "banff-loop");
        assertTrue(none.isEmpty());
        server.stop();
        ApiClient.Result down = ApiClient.pushActiveTrip(app, "banff-loop");
        // With the server stopped there is no HTTP status, so the Result carries -1.
        assertEquals(-1, down.code);
        assertTrue(ApiClient.authedUrl(app, "/trips").endsWith("/trips?token=wrong+%26+token"));
    }
}
