/*
 * Tests the route tab. They cover loading a trip, the stop rows and counts, and the long-press
 * popup actions: collect, mark complete or incomplete, and move pin. They also cover distance
 * sorting, the remaining-only filter and adding a stop through a dialog. Server-backed actions are
 * checked against the collector's lists with waitFor, including a stopped server, a server error
 * and a server that holds requests open. menu() opens a row's popup and fires the item with the
 * given title directly. row() and rows() idle first and read laid-out RecyclerView children, so
 * their indexes are screen positions.
 */
package xyz.syvoro.groundboots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.data.Stop;
import xyz.syvoro.groundboots.ui.ObservationFormActivity;

/** A tall screen so every stop row is laid out. */
@Config(qualifiers = "h2000dp")
public class RouteTest extends TestBase {

    @Test
    public void listShowsStopsAndLongPressCollectsMarksCompleteAndIncomplete() throws Exception {
        MainActivity a = launchMain();
        View s = tab(a, R.id.tab_settings).requireView();
        ((EditText) s.findViewById(R.id.et_trip)).setText("banff-loop");
        // This test loads the trip through the settings tab rather than loadRoute(), then waits
        // for all four stops to reach the database.
        click(s, R.id.btn_load_trip);
        waitFor("trip loaded", () -> db.listStops().size() == 4);
        View v = tab(a, R.id.tab_route).requireView();
        assertEquals("banff-loop", text(v, R.id.tv_trip_name));
        assertEquals("4 stops · 0 done · 4 remaining", text(v, R.id.tv_route_meta));
        assertEquals(Arrays.asList("1 Vermilion Lakes PENDING", "2 Cave and Basin PENDING",
                "3 Johnston Canyon PENDING", "4 Castle Mountain Junction PENDING"), rows(v));

        menu(v, 0, "Collect at this stop");
        Intent form = shadowOf(app).getNextStartedActivity();
        assertEquals(ObservationFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("stop-1", form.getStringExtra("stop_id"));

        // Completing stop-1 moves it to the end, so the later "Mark incomplete" uses row index 3.
        // The completion reaches the server asynchronously, carrying the trip id, stop name and
        // latitude.
        menu(v, 0, "Mark complete");
        assertTrue(db.getStop("stop-1").completed);
        assertEquals("4 stops · 1 done · 3 remaining", text(v, R.id.tv_route_meta));
        assertEquals("done sinks to the end", "1 Vermilion Lakes DONE", rows(v).get(3));
        waitFor("completion posted", () -> serverList("completions").length() == 1);
        JSONObject c = serverList("completions").getJSONObject(0);
        assertEquals("banff-loop", c.getString("trip_id"));
        assertEquals("Vermilion Lakes", c.getString("stop_name"));
        assertEquals(51.1805, c.getDouble("latitude"), 1e-9);

        // Marking stop-1 incomplete puts it back at the top and deletes its server completion.
        menu(v, 3, "Mark incomplete");
        assertFalse(db.getStop("stop-1").completed);
        assertEquals("1 Vermilion Lakes PENDING", rows(v).get(0));
        waitFor("completion deleted", () -> serverList("completions").length() == 0);
    }

    @Test
    public void sortByDistanceWaitsForFixAndRemainingOnlyHidesDone() throws Exception {
        loadRoute("banff-loop");
        db.markStopCompleted("stop-1", true);
        View v = tab(launchMain(), R.id.tab_route).requireView();
        // Turning on distance sort leaves the order toggle unchecked. With no GPS fix yet, rows
        // stay in route order with the done stop last and no distance label.
        click(v, R.id.btn_sort_distance);
        assertTrue(Prefs.sortByDistance(app));
        assertFalse(((ToggleButton) v.findViewById(R.id.btn_sort_order)).isChecked());
        assertEquals("no fix: route order", Arrays.asList("2 Cave and Basin PENDING", "3 Johnston Canyon PENDING",
                "4 Castle Mountain Junction PENDING", "1 Vermilion Lakes DONE"), rows(v));
        assertEquals(View.GONE, row(v, 0).findViewById(R.id.tv_distance).getVisibility());

        // This fix sits on Castle Mountain Junction, so that stop shows 0 m. Johnston Canyon
        // (51.2453, -115.8397) is about 2.4 km north and 5.6 km east of it, which gives about 6.1
        // km. The done stop still sorts last.
        fix(51.2667, -115.9197, 0, System.currentTimeMillis());
        assertEquals(Arrays.asList("4 Castle Mountain Junction PENDING", "3 Johnston Canyon PENDING",
                "2 Cave and Basin PENDING", "1 Vermilion Lakes DONE"), rows(v));
        assertEquals("📍 0 m away", text(row(v, 0), R.id.tv_distance));
        assertEquals("📍 6.1 km away", text(row(v, 1), R.id.tv_distance));

        // The order toggle turns distance sort off and is itself checked, restoring route order
        // with stop-2 first because stop-1 is done.
        click(v, R.id.btn_sort_order);
        assertFalse(Prefs.sortByDistance(app));
        assertTrue(((ToggleButton) v.findViewById(R.id.btn_sort_order)).isChecked());
        assertEquals("2 Cave and Basin PENDING", rows(v).get(0));

        ((CompoundButton) v.findViewById(R.id.cb_remaining)).setChecked(true);
        idle();
        assertEquals(Arrays.asList("2 Cave and Basin PENDING", "3 Johnston Canyon PENDING",
                "4 Castle Mountain Junction PENDING"), rows(v));
        assertEquals("counts cover all stops", "4 stops · 1 done · 3 remaining", text(v, R.id.tv_route_meta));
        // Once every stop is done and the tab reloads on the broadcast, no rows are left and the
        // empty view appears.
        for (String id : new String[]{"stop-2", "stop-3", "stop-4"}) db.markStopCompleted(id, true);
        app.sendBroadcast(new Intent("xyz.syvoro.groundboots.STATE_CHANGED").setPackage(app.getPackageName()));
        idle();
        assertEquals(View.VISIBLE, v.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void addStopHereNeedsFixAndNameThenPostsAndListsItOrReportsFailure() throws Exception {
        loadRoute("banff-loop");
        View v = tab(launchMain(), R.id.tab_route).requireView();
        // Without a fix the add action only shows a toast and opens no dialog.
        click(v, R.id.btn_add_stop);
        assertEquals("No GPS fix yet — wait a moment then try again", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        fix(51.3, -116.0, 0, System.currentTimeMillis());

        addStopDialog(v, "", "fuel");
        assertEquals("Name required", ShadowToast.getTextOfLatestToast());
        addStopDialog(v, "Lake Louise Lookout", "fuel,scenic");
        waitFor("stop added", () -> db.listStops().size() == 5);
        // The server keeps the types as a JSON array split on commas, while the local stop keeps
        // the comma string. Local ord 4 places the stop after the four loaded ones, and it is
        // shown as number 5.
        JSONObject srv = serverList("stops").getJSONObject(8);
        assertEquals("banff-loop", srv.getString("trip_id"));
        assertEquals(51.3, srv.getDouble("latitude"), 1e-9);
        assertEquals("[\"fuel\",\"scenic\"]", srv.getJSONArray("observation_types").toString());
        Stop s = db.getStop(srv.getString("stop_id"));
        assertEquals("fuel,scenic", s.types);
        assertEquals(4, s.ord);
        assertEquals("5 Lake Louise Lookout PENDING", rows(v).get(4));

        // With the server stopped the save reports code -1, and no local stop is added.
        server.stop();
        addStopDialog(v, "Nowhere", "");
        waitFor("failure toast", () -> ShadowToast.getTextOfLatestToast().startsWith("Save failed: -1"));
        assertEquals(5, db.listStops().size());
    }

    @Test
    public void movePinHereNeedsFixThenPatchesCollectorBeforeDb() throws Exception {
        loadRoute("banff-loop");
        List<Stop> all = db.listStops();
        Stop local = new Stop();
        // local-1 exists only in the local database and lands in row 4. Moving its pin gets a 404
        // from the server, and the local coordinates must not change.
        local.stopId = "local-1"; local.name = "Not on server"; local.lat = 51.0; local.lon = -115.0; local.ord = 4;
        all.add(local);
        db.replaceStops(all, "banff-loop");
        View v = tab(launchMain(), R.id.tab_route).requireView();
        menu(v, 1, "Move pin here");
        // Row 1 is stop-2, since no stop is done and the list is in route order.
        assertEquals("No GPS fix yet — open Drive tab to warm GPS", ShadowToast.getTextOfLatestToast());

        fix(51.17, -115.6, 0, System.currentTimeMillis());
        menu(v, 1, "Move pin here");
        waitFor("moved", () -> "Pin moved to current GPS".equals(ShadowToast.getTextOfLatestToast()));
        // The local latitude is checked only after the success toast, because the server is
        // patched first.
        assertEquals(51.17, db.getStop("stop-2").lat, 1e-9);
        JSONObject srv = serverList("stops").getJSONObject(1);
        assertEquals("stop-2", srv.getString("stop_id"));
        assertEquals(51.17, srv.getDouble("latitude"), 1e-9);

        menu(v, 4, "Move pin here");
        waitFor("refused", () -> "Move failed: 404".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("unchanged when the server refuses", 51.0, db.getStop("local-1").lat, 1e-9);
    }

    @Test
    public void stopSaveAndPinMoveStillRunningWhenTheTabGoesEndWithoutACrash() throws Exception {
        loadRoute("banff-loop");
        MainActivity a = launchMain();
        View v = tab(a, R.id.tab_route).requireView();
        // a collector that takes both calls and answers neither until the tab is gone
        try (ServerSocket held = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Prefs.API_BASE = "http://127.0.0.1:" + held.getLocalPort();
            fix(51.3, -116.0, 0, System.currentTimeMillis());
            addStopDialog(v, "Late stop", "");
            // accept() blocks until the save request has connected, so the pin move starts only
            // after the save is in flight.
            Socket save = held.accept();
            menu(v, 1, "Move pin here");
            Socket move = held.accept();
            // Switching to the settings tab while both calls are pending is the case under test;
            // closing the sockets then makes each call fail with -1.
            tab(a, R.id.tab_settings);
            held.close();
            save.close();
            waitFor("save failure reported", () -> ShadowToast.getTextOfLatestToast().startsWith("Save failed: -1"));
            move.close();
            // showedToast checks every toast shown, not only the latest one.
            waitFor("move failure reported", () -> ShadowToast.showedToast("Move failed: -1"));
        }
    }

    /**
     * The dialog's view is a LinearLayout with the name field as child 0 and the types field as
     * child 1. This helper is only called once a fix exists, since without one no dialog opens.
     */
    private void addStopDialog(View v, String name, String types) {
        click(v, R.id.btn_add_stop);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout ll = (LinearLayout) shadowOf(d).getView();
        ((EditText) ll.getChildAt(0)).setText(name);
        ((EditText) ll.getChildAt(1)).setText(types);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The popup's click listener is called directly with the matching item. An unknown title fails
     * the test instead of silently doing nothing.
     */
    private void menu(View v, int row, String title) {
        row(v, row).performLongClick();
        idle();
        PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
        Menu items = m.getMenu();
        for (int i = 0; i < items.size(); i++) {
            if (title.equals(items.getItem(i).getTitle().toString())) {
                shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(items.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static View row(View v, int i) {
        RecyclerView rv = v.findViewById(R.id.rv_stops);
        idle();
        // getChildAt counts only laid-out children, so the index is a screen position; the tall
        // screen config keeps every row laid out.
        return rv.getChildAt(i);
    }

    private static List<String> rows(View v) {
        RecyclerView rv = v.findViewById(R.id.rv_stops);
        idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View r = rv.getChildAt(i);
            // Each row is rendered as its order number, name and status joined by spaces, for
            // example "1 Vermilion Lakes PENDING".
            out.add(text(r, R.id.tv_ord) + " " + text(r, R.id.tv_name) + " " + text(r, R.id.tv_status));
        }
        return out;
    }
}
