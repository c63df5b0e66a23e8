/*
 * Drives the Settings tab against the local CollectorServer. Saving the token and trip makes the
 * collector's active trip follow, refreshing fills the trip spinner, and loading a trip fills Db
 * with stops that the Route and Collect tabs then show. Creating a trip appends it on the
 * collector, and creating it a second time shows the 409 refusal. A second test covers the blank
 * trip id guard and the two checkboxes, whose new values land in Prefs and, for auto mode, on the
 * collector. Network results come back on the main looper, so each is awaited with waitFor.
 */
package xyz.syvoro.groundboots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.junit.Test;

import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.data.Stop;

public class SettingsTest extends TestBase {

    @Test
    public void settingsListTripsLoadStopsSaveAndCreate() throws Exception {
        // The token is cleared first so the saved value can only come from the text field.
        Prefs.setToken(app, "");
        MainActivity a = launchMain();
        Fragment f = tab(a, R.id.tab_settings);
        TextView status = a.findViewById(R.id.tv_settings_status);
        EditText token = a.findViewById(R.id.et_token), trip = a.findViewById(R.id.et_trip);

        token.setText(TOKEN);
        trip.setText("kootenay-run");
        click(f.requireView(), R.id.btn_save);
        // The save pushes state off the main thread, so the test polls the collector's "active"
        // object instead of asserting at once.
        waitFor("active trip on the collector", () -> "kootenay-run".equals(serverActive().optString("trip_id")));
        assertEquals(TOKEN, Prefs.token(app));

        click(f.requireView(), R.id.btn_refresh_trips);
        waitFor("trips listed", () -> status.getText().toString().equals("2 trips found"));
        Spinner sp = a.findViewById(R.id.sp_trips);
        // The spinner holds one entry more than the two trips reported, and position 1 is the one
        // that puts banff-loop into the trip field.
        assertEquals(3, sp.getAdapter().getCount());
        sp.setSelection(1);
        idle();
        assertEquals("banff-loop", trip.getText().toString());

        click(f.requireView(), R.id.btn_load_trip);
        waitFor("stops loaded", () -> status.getText().toString().startsWith("4 stops loaded"));
        assertEquals("banff-loop", Prefs.tripId(app));
        // Stops are read back from Db. The first one's types field keeps the comma-joined form.
        Stop first = db.listStops().get(0);
        assertEquals("Vermilion Lakes", first.name);
        assertEquals("waterfowl,birds,hoofed", first.types);
        tab(a, R.id.tab_route);
        // The meta line counts stops from Db: four loaded, none completed.
        assertEquals("4 stops · 0 done · 4 remaining", ((TextView) a.findViewById(R.id.tv_route_meta)).getText().toString());
        tab(a, R.id.tab_collect);
        assertEquals("Vermilion Lakes", ((TextView) a.findViewById(R.id.tv_stop)).getText().toString());

        // The tab switches replace the shown fragment, so the fragment and the status view are
        // looked up again, not reused.
        f = tab(a, R.id.tab_settings);
        ((EditText) a.findViewById(R.id.et_trip)).setText("yoho-day");
        click(f.requireView(), R.id.btn_new_trip);
        TextView st = a.findViewById(R.id.tv_settings_status);
        waitFor("trip created", () -> st.getText().toString().equals("Trip yoho-day created"));
        JSONArray trips = server.state().getJSONArray("trips");
        // The new trip is appended after the two seeded trips, at index 2, and also becomes the
        // local trip id.
        assertEquals("yoho-day", trips.getJSONObject(2).getString("trip_id"));
        assertEquals("yoho-day", Prefs.tripId(app));
        // the same id again: the collector's refusal is shown
        click(f.requireView(), R.id.btn_new_trip);
        waitFor("refusal shown", () -> st.getText().toString().startsWith("Create failed: 409"));
    }

    @Test
    public void settingsRefusesEmptyTripAndFlipsSwitches() throws Exception {
        MainActivity a = launchMain();
        Fragment f = tab(a, R.id.tab_settings);
        ((EditText) a.findViewById(R.id.et_trip)).setText(" ");
        click(f.requireView(), R.id.btn_load_trip);
        assertEquals("Enter a trip id first", ((TextView) a.findViewById(R.id.tv_settings_status)).getText().toString());
        assertTrue(db.listStops().isEmpty());

        CheckBox auto = a.findViewById(R.id.cb_auto_drive), sky = a.findViewById(R.id.cb_sky_notify);
        // The defaults are auto drive off and sky notifications on. Each click flips one of them.
        assertFalse(auto.isChecked());
        assertTrue(sky.isChecked());
        auto.performClick();
        sky.performClick();
        idle();
        assertTrue(Prefs.autoMode(app));
        assertFalse(Prefs.skyNotify(app));
        // Only auto mode is checked on the collector; the sky setting is checked in Prefs alone.
        waitFor("auto mode on the collector", () -> serverActive().optBoolean("auto_mode"));
    }
}
