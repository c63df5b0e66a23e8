/*
 * Tests MainActivity's Collect tab. It checks which stop the tab offers next: route order by
 * default, or the nearest uncompleted stop when sort-by-distance is on and a fix exists. It checks
 * the intents the collect and free buttons send to ObservationFormActivity, and that skip marks
 * the shown stop completed. The move-pin flow needs a fresh fix and a confirmation, then saves the
 * new latitude to the Db and patches the collector. On failure it keeps the local change and shows
 * a toast.
 */
package xyz.syvoro.groundboots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.ui.ObservationFormActivity;

public class CollectTest extends TestBase {

    @Test
    public void nextStopInRouteOrderOpensFormFreeCollectAndSkipMovesOn() throws Exception {
        MainActivity a = launchMain();
        View s = tab(a, R.id.tab_settings).requireView();
        ((EditText) s.findViewById(R.id.et_trip)).setText("banff-loop");
        // Loading through the Settings tab fetches the trip's four stops. The wait ends when the
        // status line reports them.
        click(s, R.id.btn_load_trip);
        waitFor("trip loaded", () -> text(s, R.id.tv_settings_status).equals("4 stops loaded for banff-loop"));
        View v = tab(a, R.id.tab_collect).requireView();
        assertEquals("Vermilion Lakes", text(v, R.id.tv_stop));
        // The meta line joins the ordering mode, the stop's coordinates to four decimals and its
        // type codes, separated by middle dots.
        assertEquals("next in order · 51.1805, -115.6044 · waterfowl,birds,hoofed", text(v, R.id.tv_meta));
        assertEquals("Queue: 0 pending", text(v, R.id.tv_queue));

        click(v, R.id.btn_collect);
        // The collect button passes the shown stop's id and no free flag. The free button passes
        // free=true and no stop id.
        Intent form = shadowOf(app).getNextStartedActivity();
        assertEquals(ObservationFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("stop-1", form.getStringExtra("stop_id"));
        assertFalse(form.hasExtra("free"));
        click(v, R.id.btn_free);
        form = shadowOf(app).getNextStartedActivity();
        assertTrue(form.getBooleanExtra("free", false));
        assertFalse(form.hasExtra("stop_id"));

        // Skip marks stop-1 completed in the Db, so the next stop in route order is shown.
        click(v, R.id.btn_skip);
        assertTrue(db.getStop("stop-1").completed);
        assertEquals("Cave and Basin", text(v, R.id.tv_stop));
        click(v, R.id.btn_collect);
        assertEquals("stop-2", shadowOf(app).getNextStartedActivity().getStringExtra("stop_id"));
    }

    @Test
    public void sortByDistanceNeedsAFixThenPicksNearestUncompletedUntilNoneLeft() throws Exception {
        loadRoute("banff-loop");
        Prefs.setSortByDistance(app, true);
        View v = tab(launchMain(), R.id.tab_collect).requireView();
        // With sort-by-distance on but no fix yet, the tab still falls back to route order.
        assertEquals("no fix yet: route order", "Vermilion Lakes", text(v, R.id.tv_stop));
        // A fix at Castle Mountain Junction's own position makes it the nearest stop, at 0 m.
        fix(51.2667, -115.9197, 0, System.currentTimeMillis());
        assertEquals("Castle Mountain Junction", text(v, R.id.tv_stop));
        assertTrue(text(v, R.id.tv_meta), text(v, R.id.tv_meta).matches("nearest · .* · 📍 0 m"));
        click(v, R.id.btn_skip);
        // Once it is skipped, Johnston Canyon is the nearest remaining stop, shown as 6.1 km away.
        assertEquals("Johnston Canyon", text(v, R.id.tv_stop));
        assertTrue(text(v, R.id.tv_meta), text(v, R.id.tv_meta).endsWith("📍 6.1 km"));
        db.markStopCompleted("stop-1", true);
        db.markStopCompleted("stop-2", true);
        // With stops 1 and 2 completed directly and the last one skipped, none remain, so skip and
        // move-pin are disabled.
        click(v, R.id.btn_skip);
        assertEquals("No next stop", text(v, R.id.tv_stop));
        assertFalse(v.findViewById(R.id.btn_skip).isEnabled());
        assertFalse(v.findViewById(R.id.btn_move_pin).isEnabled());
    }

    @Test
    public void movePinWaitsForFixConfirmsThenUpdatesDbAndPatchesCollector() throws Exception {
        loadRoute("banff-loop");
        View v = tab(launchMain(), R.id.tab_collect).requireView();
        click(v, R.id.btn_move_pin);
        // With no fix the press only shows a toast. The dialog opens once the fix arrives, without
        // a second press.
        assertEquals("Getting a GPS fix…", ShadowToast.getTextOfLatestToast());
        assertNull("no dialog before a fix", ShadowDialog.getLatestDialog());
        fix(51.2, -115.7, 0, System.currentTimeMillis());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message names the stop and gives the fix to five decimals.
        assertTrue(shadowOf(d).getMessage().toString().startsWith("Move \"Vermilion Lakes\" to your current position?\n\n51.20000, -115.70000"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(51.2, db.getStop("stop-1").lat, 1e-9);
        // The Db is already updated after idle, but the collector patch finishes later, hence the
        // wait for the toast.
        waitFor("toast", () -> "Pin moved".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject st = serverList("stops").getJSONObject(0);
        assertEquals("stop-1", st.getString("stop_id"));
        assertEquals(51.2, st.getDouble("latitude"), 1e-9);
    }

    @Test
    public void movePinCancelNoFixNoPermissionAndServerDownPaths() throws Exception {
        loadRoute("banff-loop");
        View v = tab(launchMain(), R.id.tab_collect).requireView();
        fix(51.2, -115.7, 0, System.currentTimeMillis());
        click(v, R.id.btn_move_pin);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel leaves stop-1 at its loaded latitude, 51.1805.
        assertEquals("cancel keeps the pin", 51.1805, db.getStop("stop-1").lat, 1e-9);

        // With the server stopped, confirming still moves the pin locally and reports that the
        // sync failed.
        server.stop();
        click(v, R.id.btn_move_pin);
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitFor("failure toast", () -> "Pin saved locally — server sync failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("kept locally", 51.2, db.getStop("stop-1").lat, 1e-9);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // the last fix goes stale
        // The stale fix is not reused: this press starts a new request, which ends in the no-fix
        // toast once it times out.
        click(v, R.id.btn_move_pin);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // the request times out with no fix
        assertEquals("No GPS fix — try again", ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location denied, the press stops at the permission toast.
        click(v, R.id.btn_move_pin);
        assertEquals("Location permission needed", ShadowToast.getTextOfLatestToast());
    }
}
