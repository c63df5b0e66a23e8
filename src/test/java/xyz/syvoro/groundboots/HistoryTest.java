/*
 * Tests the history tab under Robolectric. Each test puts observations straight into the local
 * database, opens the main activity on the history tab and then drives its list, type filter,
 * exports, refresh and row actions. The helpers run in a fixed order: seed() fills the database,
 * history() opens the tab, filter() picks a spinner position, and rows() or export() read back the
 * result. Rows added or deleted after the tab is open are picked up by sending the STATE_CHANGED
 * broadcast and then idling.
 */
package xyz.syvoro.groundboots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import xyz.syvoro.groundboots.api.ApiClient;
import xyz.syvoro.groundboots.data.Observation;
import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.ui.ObservationFormActivity;

public class HistoryTest extends TestBase {

    /**
     * Every seeded row has status "sent", and its latitude is derived from its timestamp (51.0 +
     * ts/1e4). For example, ts 1000 gives 51.1 and ts 3000 gives 51.3, which are the values the
     * CSV and GeoJSON assertions expect. Returns the local id from enqueueObservation.
     */
    private long seed(String type, String name, String notes, long ts) {
        Observation o = Observation.create();
        o.type = type; o.stopName = name; o.notes = notes; o.ts = ts; o.status = "sent";
        o.lat = 51.0 + ts / 1e4; o.lon = -115.0;
        return db.enqueueObservation(o);
    }

    private View history() {
        // export() checks that file names start with this trip id, and the stats line ends with
        // it.
        Prefs.setTripId(app, "banff-loop"); // the collector's active trip, which the app adopts anyway
        MainActivity a = launchMain();
        return tab(a, R.id.tab_history).requireView();
    }

    /**
     * Counts adapter items rather than laid-out children, so the result does not depend on screen
     * height.
     */
    private static int rows(View h) { return ((RecyclerView) h.findViewById(R.id.rv_history)).getAdapter().getItemCount(); }

    /**
     * The idle() call lets the spinner's selection listener re-filter the list before the caller
     * asserts anything.
     */
    private static void filter(View h, int pos) { ((Spinner) h.findViewById(R.id.sp_hist_filter)).setSelection(pos); idle(); }

    private static String filterLabel(View h) { return String.valueOf(((Spinner) h.findViewById(R.id.sp_hist_filter)).getSelectedItem()); }

    /** Clicks an export button; returns the new file's text and checks the share chooser it started. */
    private String export(View h, int button, String ext, String mime) throws Exception {
        // The directory listing is taken before the click, so only the file this click creates is
        // counted. Because of this, each export must get a file name not used before, or made
        // stays empty and the count check fails.
        File dir = new File(app.getExternalFilesDir(null), "exports");
        // The directory may not exist before the first export.
        String[] before = dir.exists() ? dir.list() : new String[0];
        click(h, button);
        File[] made = dir.listFiles((d, n) -> n.endsWith(ext) && !Arrays.asList(before).contains(n));
        assertEquals(1, made.length);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mime, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream must be a content URI under the exports path for the new file, not a
        // file path.
        assertEquals("content://xyz.syvoro.groundboots.fileprovider/exports/" + made[0].getName(), uri.toString());
        assertTrue(made[0].getName().startsWith("banff-loop-"));
        return new String(Files.readAllBytes(made[0].toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void listsFiltersByTypeAndExportsTheFilteredRows() throws Exception {
        seed("hoofed", "Elk meadow", "bulls", 1000);
        seed("birds", "Eagle, \"big\" nest", "line1\nline2", 2000);
        seed("hoofed", "Moose pond", null, 3000);
        View h = history();
        assertEquals(3, rows(h));
        assertEquals("3 obs · 3 sent · 0 queued · banff-loop", ((TextView) h.findViewById(R.id.tv_hist_stats)).getText().toString());
        Spinner sp = h.findViewById(R.id.sp_hist_filter);
        assertEquals("all (3)", sp.getItemAtPosition(0));
        assertEquals("hoofed (2)", sp.getItemAtPosition(1));
        assertEquals("birds (1)", sp.getItemAtPosition(2));

        filter(h, 1);
        assertEquals(2, rows(h));
        // Splitting on newlines works here only because neither hoofed row has a multi-line field.
        // The export holds a header plus the two rows that pass the filter.
        String[] csv = export(h, R.id.btn_export_csv, ".csv", "text/csv").split("\n");
        assertEquals("observation_id,timestamp,iso,type,stop_id,stop_name,latitude,longitude,accuracy,notes,status", csv[0]);
        assertEquals(3, csv.length);
        // Rows come newest first. Moose pond has ts 3000 and latitude 51.0 + 0.3 = 51.3, an empty
        // stop_id, accuracy 0.0, and null notes written as an empty field.
        assertTrue(csv[1], csv[1].matches("obs-[^,]+,3000,[^,]+,hoofed,,Moose pond,51\\.3,-115\\.0,0\\.0,,sent"));
        assertTrue(csv[2], csv[2].contains(",1000,") && csv[2].contains(",Elk meadow,"));

        // GeoJSON features follow the same newest-first order, so index 1 is Elk meadow (ts 1000,
        // latitude 51.1), with coordinates given longitude first.
        JSONArray features = new JSONObject(export(h, R.id.btn_export_geojson, ".geojson", "application/geo+json")).getJSONArray("features");
        assertEquals(2, features.length());
        JSONObject f = features.getJSONObject(1);
        assertEquals("[-115,51.1]", f.getJSONObject("geometry").getJSONArray("coordinates").toString());
        assertEquals("Elk meadow", f.getJSONObject("properties").getString("stop_name"));
        assertEquals("bulls", f.getJSONObject("properties").getString("notes"));

        filter(h, 2);
        String birds = export(h, R.id.btn_export_csv, ".csv", "text/csv");
        // The CSV quoting is checked on the whole text rather than per line. A field with a comma
        // or quote is wrapped in quotes with inner quotes doubled, and the embedded newline stays
        // inside its quoted notes field.
        assertTrue(birds, birds.contains(",\"Eagle, \"\"big\"\" nest\",") && birds.contains(",\"line1\nline2\",sent\n"));
    }

    @Test
    public void untypedRowsFilterAsGeneralAndTheFilterSurvivesOrFallsBackOnRefresh() {
        // An observation with a null type is listed under the "general" filter entry.
        long untyped = seed(null, "Note", null, 1000);
        seed("hoofed", "Elk", null, 2000);
        View h = history();
        assertEquals("general (1)", ((Spinner) h.findViewById(R.id.sp_hist_filter)).getItemAtPosition(2));
        filter(h, 2);
        assertEquals(1, rows(h));

        // This row is added while the tab is open; the broadcast makes the tab reload. The
        // selected "general" entry stays selected and its count goes from 1 to 2.
        long untyped2 = seed(null, "Note 2", null, 3000);
        app.sendBroadcast(new Intent("xyz.syvoro.groundboots.STATE_CHANGED").setPackage(app.getPackageName()));
        idle();
        assertEquals("general (2)", filterLabel(h));
        assertEquals(2, rows(h));

        // Deleting every untyped row removes the "general" entry, so the selection falls back to
        // "all", which has the one hoofed row.
        db.deleteObservation(untyped);
        db.deleteObservation(untyped2);
        app.sendBroadcast(new Intent("xyz.syvoro.groundboots.STATE_CHANGED").setPackage(app.getPackageName()));
        idle();
        assertEquals("all (1)", filterLabel(h));
        assertEquals(1, rows(h));
    }

    @Test
    public void tapOpensTheFormOnTheRowAndLongPressDeletesItHereAndOnTheCollector() throws Exception {
        // This observation is submitted to the collector and marked sent with the server's
        // observationId, so a server copy exists for the delete to remove.
        Observation o = Observation.create();
        o.type = "birds"; o.stopName = "Osprey nest"; o.lat = 51.2; o.lon = -115.7;
        long id = db.enqueueObservation(o);
        assertTrue(ApiClient.submitObservation(app, o).ok());
        db.markSent(id, o.observationId);
        View h = history();
        RecyclerView rv = h.findViewById(R.id.rv_history);
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Osprey nest", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());

        row.performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(ObservationFormActivity.class.getName(), edit.getComponent().getClassName());
        // The edit form is given the local database id, not the server observation id.
        assertEquals(id, edit.getLongExtra(ObservationFormActivity.EXTRA_EDIT_LOCAL_ID, -1));

        row.performLongClick();
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete observation?", shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(db.getObservation(id));
        assertEquals(0, rows(h));
        // The server-side delete finishes after the local one, so it is polled instead of asserted
        // at once.
        waitFor("server delete", () -> serverList("observations").length() == 0);
    }
}
