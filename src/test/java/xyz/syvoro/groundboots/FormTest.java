/*
 * Tests ObservationFormActivity from intent to stored row and upload. It covers the type list that
 * stars a stop's own types, and the per-type fields built into ll_type_fields and saved as JSON
 * data. It also covers free collect with no stop, preselect and prefill extras, edits of queued
 * and sent rows, voice memo playback and gallery photos. form builds the activity from alternating
 * key/value extras, and fields lists the generated inputs of the chosen type in layout order.
 * serverObs finds an upload by observation id. Uploads complete asynchronously, so server-side
 * checks poll with waitFor.
 */
package xyz.syvoro.groundboots;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import xyz.syvoro.groundboots.api.ApiClient;
import xyz.syvoro.groundboots.api.SubmitWorker;
import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.data.Observation;
import xyz.syvoro.groundboots.ui.ObservationFormActivity;

public class FormTest extends TestBase {

    /**
     * Extras come in key, value pairs, so the list must have even length. A Boolean or Long value
     * is put with its own type; any other value is cast to String.
     */
    private ObservationFormActivity form(Object... extras) {
        Intent i = new Intent(app, ObservationFormActivity.class);
        for (int k = 0; k < extras.length; k += 2) {
            Object v = extras[k + 1];
            if (v instanceof Boolean) i.putExtra((String) extras[k], (Boolean) v);
            else if (v instanceof Long) i.putExtra((String) extras[k], (Long) v);
            else i.putExtra((String) extras[k], (String) v);
        }
        // setup drives the activity through its start lifecycle, and idle then runs the work it
        // posted on the main looper.
        ObservationFormActivity a = Robolectric.buildActivity(ObservationFormActivity.class, i).setup().get();
        idle();
        return a;
    }

    /**
     * String.valueOf turns a missing selection into "null" instead of throwing.
     */
    private static String selected(Spinner s) { return String.valueOf(s.getSelectedItem()); }

    /**
     * Depth-first walk that adds views of class c in child order, so index 0 is the first such
     * view in the layout.
     */
    private static <T extends View> List<T> all(View v, Class<T> c, List<T> out) {
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), c, out);
        return out;
    }

    /**
     * Only views inside ll_type_fields are searched; that area holds the fields built for the
     * selected type.
     */
    private static <T extends View> List<T> fields(Activity a, Class<T> c) { return all(a.findViewById(R.id.ll_type_fields), c, new ArrayList<>()); }

    private JSONObject serverObs(String id) {
        JSONArray obs = serverList("observations");
        for (int i = 0; i < obs.length(); i++) if (id.equals(obs.optJSONObject(i).optString("observation_id"))) return obs.optJSONObject(i);
        // null until the server holds that observation, which is what the waitFor calls poll for.
        return null;
    }

    @Test
    public void saveAtStopStarsItsTypesStoresFieldsAndCompletesTheStop() throws Exception {
        loadRoute("banff-loop");
        ObservationFormActivity a = form("stop_id", "stop-4");
        // The fix arrives after the form opens and is the location used on save.
        fix(51.3, -115.95, 0, System.currentTimeMillis());
        assertEquals("Castle Mountain Junction", text(a, R.id.tv_header));
        Spinner type = a.findViewById(R.id.sp_type);
        // Types belonging to the stop come first with a star, and the third entry is unstarred.
        assertEquals("★ ⚡ EV Charger", type.getItemAtPosition(0));
        assertEquals("★ 🐾 Wildlife", type.getItemAtPosition(1));
        assertFalse(type.getItemAtPosition(2).toString().startsWith("★"));
        // The first child of the fields area is the NETWORK label of the EV Charger type, selected
        // at position 0.
        assertEquals("NETWORK", ((TextView) ((ViewGroup) a.findViewById(R.id.ll_type_fields)).getChildAt(0)).getText().toString());

        // Selecting Wildlife rebuilds the fields, and its category spinner opens on the stop's own
        // member, Hoofed Mammals.
        type.setSelection(1);
        idle();
        Spinner category = fields(a, Spinner.class).get(0);
        assertEquals("the stop's own member first", "🦌 Hoofed Mammals", selected(category));
        // The text "3" is saved as the number 3, and the empty distance field is left out of data.
        fields(a, EditText.class).get(0).setText("3");
        fields(a, CheckBox.class).get(0).setChecked(true);
        ((EditText) a.findViewById(R.id.et_notes)).setText("two bulls");
        click(a.getWindow().getDecorView(), R.id.btn_save);
        assertTrue(a.isFinishing());

        List<Observation> saved = db.listAll(10);
        assertEquals(1, saved.size());
        Observation o = saved.get(0);
        assertEquals("hoofed", o.type);
        assertEquals("stop-4", o.stopId);
        assertEquals("Castle Mountain Junction", o.stopName);
        assertEquals("two bulls", o.notes);
        // The row's latitude comes from the fix, 51.3, not from stop-4's 51.2667. The completion
        // sent to the collector uses the stop's coordinates instead.
        assertEquals("the GPS fix wins over the stop", 51.3, o.lat, 1e-9);
        JSONObject data = new JSONObject(o.dataJson);
        // The species spinner is never changed, so the value it opened on, Mule deer, is what gets
        // saved.
        assertEquals("Mule deer", data.getString("species"));
        assertEquals("a number", 3, data.get("count"));
        assertTrue(data.getBoolean("youngPresent"));
        assertFalse("empty number left out", data.has("distanceFromObserverM"));
        // The stop name is also copied into data as locationName.
        assertEquals("Castle Mountain Junction", data.getString("locationName"));
        assertTrue(db.getStop("stop-4").completed);

        waitFor("completion", () -> serverList("completions").length() == 1);
        JSONObject c = serverList("completions").getJSONObject(0);
        assertEquals("banff-loop", c.getString("trip_id"));
        assertEquals("Castle Mountain Junction", c.getString("stop_name"));
        assertEquals("the stop's coordinates", 51.2667, c.getDouble("latitude"), 1e-9);
        waitFor("queued row sent", () -> serverObs(o.observationId) != null);
        assertEquals("hoofed", serverObs(o.observationId).getString("type"));
    }

    @Test
    public void freeCollectLinksNoStopAndNamesItAdHoc() throws Exception {
        loadRoute("banff-loop");
        // The free flag outweighs a passed stop id: the header asks for a name, the name starts
        // empty and no type is starred.
        ObservationFormActivity a = form("stop_id", "stop-4", "free", true);
        assertEquals("Free collect — name this spot", text(a, R.id.tv_header));
        assertEquals("", text(a, R.id.et_name));
        Spinner type = a.findViewById(R.id.sp_type);
        for (int i = 0; i < type.getCount(); i++) assertFalse(type.getItemAtPosition(i).toString().startsWith("★"));
        click(a.getWindow().getDecorView(), R.id.btn_save);
        Observation o = db.listAll(10).get(0);
        assertNull(o.stopId);
        // An unnamed free save gets an Ad-hoc name with a three-letter month, day and time, as the
        // pattern checks.
        assertTrue(o.stopName, o.stopName.matches("Ad-hoc — [A-Z][a-z]{2} \\d{1,2} \\d{2}:\\d{2}"));
        // stop-4 stays uncompleted, and no completion ever reaches the server.
        assertFalse(db.getStop("stop-4").completed);
        waitFor("queued row sent", () -> serverObs(o.observationId) != null);
        assertEquals(0, serverList("completions").length());
    }

    @Test
    public void preselectPicksTheTypeOrItsGroupMemberAndPrefills() throws Exception {
        // ground_truth selects the Satellite Ground-Truth type directly. The prefill extras fill
        // name and notes, and the name becomes the saved stopName.
        ObservationFormActivity a = form("free", true, "preselect_type", "ground_truth",
                "prefill_name", "Landsat 9 pass", "prefill_notes", "peak 18:05");
        assertEquals("🛰 Satellite Ground-Truth", selected(a.findViewById(R.id.sp_type)));
        assertEquals("Landsat 9 pass", text(a, R.id.et_name));
        assertEquals("peak 18:05", text(a, R.id.et_notes));
        // For this type the first text field is saved as cloudCoverPct, here the number 40.
        fields(a, EditText.class).get(0).setText("40");
        click(a.getWindow().getDecorView(), R.id.btn_save);
        Observation o = db.listAll(10).get(0);
        assertEquals("ground_truth", o.type);
        assertEquals("Landsat 9 pass", o.stopName);
        assertEquals(40, new JSONObject(o.dataJson).get("cloudCoverPct"));

        // an alias lands on its member inside the Wildlife group; an unknown code on the first row
        ObservationFormActivity deer = form("free", true, "preselect_type", " Deer ");
        assertEquals("🐾 Wildlife", selected(deer.findViewById(R.id.sp_type)));
        assertEquals("🦌 Hoofed Mammals", selected(fields(deer, Spinner.class).get(0)));
        ObservationFormActivity unknown = form("free", true, "preselect_type", "volcano");
        // volcano matches no type, so the selection stays at position 0.
        assertEquals(0, ((Spinner) unknown.findViewById(R.id.sp_type)).getSelectedItemPosition());
    }

    @Test
    public void editOfQueuedRefillsFieldsUpdatesTheRowAndLeavesItQueued() throws Exception {
        Observation o = Observation.create();
        o.type = "hoofed"; o.stopName = "Elk flats"; o.notes = "n1"; o.stopId = "stop-9";
        o.dataJson = "{\"species\":\"elk (wapiti)\",\"count\":2,\"youngPresent\":true}";
        // enqueueObservation returns the local row id. It is passed as a Long extra, so the form
        // opens in edit mode.
        long id = db.enqueueObservation(o);
        ObservationFormActivity a = form("edit_local_id", id);
        assertEquals("Edit · Elk flats", text(a, R.id.tv_header));
        assertEquals("🐾 Wildlife", selected(a.findViewById(R.id.sp_type)));
        List<Spinner> sp = fields(a, Spinner.class);
        assertEquals("🦌 Hoofed Mammals", selected(sp.get(0)));
        // The stored species "elk (wapiti)" selects the spinner entry "Elk (wapiti)".
        assertEquals("matched ignoring case", "Elk (wapiti)", selected(sp.get(1)));
        assertEquals("2", fields(a, EditText.class).get(0).getText().toString());
        assertTrue(fields(a, CheckBox.class).get(0).isChecked());

        ((EditText) a.findViewById(R.id.et_notes)).setText("n2");
        click(a.getWindow().getDecorView(), R.id.btn_save);
        // Saving an edit updates the same row instead of adding one, and stop-9 is kept even
        // though no stop extra was passed.
        assertEquals("updated in place", 1, db.listAll(10).size());
        assertEquals("n2", db.getObservation(id).notes);
        assertEquals("keeps its stop", "stop-9", db.getObservation(id).stopId);
        // only queued rows are sent by the queue
        waitFor("edited row sent", () -> serverObs(o.observationId) != null);
        assertEquals("n2", serverObs(o.observationId).getString("notes"));
        // The saved type stays the group member hoofed, not the Wildlife group shown in the type
        // spinner.
        assertEquals("hoofed", db.getObservation(id).type);
        assertEquals("Elk (wapiti)", serverObs(o.observationId).getJSONObject("data").getString("species"));
    }

    @Test
    public void editOfSentKeepsItSentAndPatchesTheCollector() throws Exception {
        Observation o = Observation.create();
        o.type = "general"; o.stopName = "Bow river"; o.notes = "before"; o.lat = 51.1; o.lon = -115.6;
        long id = db.enqueueObservation(o);
        assertTrue(ApiClient.submitObservation(app, o).ok());
        // Uploaded directly and marked sent with its observation id, so the form edits a sent row.
        db.markSent(id, o.observationId);
        ObservationFormActivity a = form("edit_local_id", id);
        ((EditText) a.findViewById(R.id.et_notes)).setText("after");
        click(a.getWindow().getDecorView(), R.id.btn_save);
        // The edited row stays sent. The server copy is patched in place: notes, locationName and
        // latitude are updated, and there is still one observation.
        assertEquals("sent", db.getObservation(id).status);
        assertEquals("after", db.getObservation(id).notes);
        waitFor("patch", () -> "after".equals(serverObs(o.observationId).optString("notes")));
        JSONObject s = serverObs(o.observationId);
        assertEquals("Bow river", s.getJSONObject("data").getString("locationName"));
        assertEquals(51.1, s.getDouble("latitude"), 1e-9);
        assertEquals("not resent", 1, serverList("observations").length());
        // observer comes from the first upload and survives the patch.
        assertTrue("the first upload's fields are kept", s.has("observer"));
    }

    @Test
    public void editOfSentThatTheCollectorRefusesIsQueuedAndSentAgain() throws Exception {
        Observation o = Observation.create();
        o.type = "general"; o.stopName = "Bow river"; o.notes = "before";
        long id = db.enqueueObservation(o);
        assertTrue(ApiClient.submitObservation(app, o).ok());
        db.markSent(id, o.observationId);
        // With a refused token the patch fails and the row moves to retry. After the real token is
        // restored, kicking SubmitWorker resends it and it becomes sent again.
        Prefs.setToken(app, "expired");
        ObservationFormActivity a = form("edit_local_id", id);
        ((EditText) a.findViewById(R.id.et_notes)).setText("after");
        click(a.getWindow().getDecorView(), R.id.btn_save);
        waitFor("queued for retry", () -> "retry".equals(db.getObservation(id).status));
        Prefs.setToken(app, TOKEN);
        SubmitWorker.kick(app);
        waitFor("sent again", () -> "sent".equals(db.getObservation(id).status));
        assertEquals("after", serverObs(o.observationId).getString("notes"));
    }

    @Test
    public void playAfterReRecordingPlaysTheNewMemo() throws Exception {
        // Every media source reports a 2000 ms duration, so idling 3 s plays the first memo to its
        // end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each created player is recorded in order, so the last one is the one started by the
        // final play press.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ObservationFormActivity a = form("free", true);
        View root = a.getWindow().getDecorView();
        click(root, R.id.btn_voice);
        click(root, R.id.btn_voice);
        click(root, R.id.btn_voice_play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // played to the end
        // This second record-and-stop replaces the first memo. The play press must then use the
        // new file, whose path is saved as voicePath.
        click(root, R.id.btn_voice);
        click(root, R.id.btn_voice);
        click(root, R.id.btn_voice_play);
        click(root, R.id.btn_save);
        String second = db.listAll(10).get(0).voicePath;
        ShadowMediaPlayer playing = players.get(players.size() - 1);
        // The last player's source is the saved voice path, and it is in the started state.
        assertEquals(DataSource.toDataSource(second), playing.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());
    }

    @Test
    public void galleryPhotoIsCopiedCountedAndUploaded() throws Exception {
        File dir = new File(app.getFilesDir(), "photos");
        dir.mkdirs();
        File picked = new File(dir, "picked.jpg");
        byte[] bytes = "not really a jpeg".getBytes("UTF-8");
        Files.write(picked.toPath(), bytes);
        // The file is exposed through the app's FileProvider authority, so the gallery result can
        // return a content Uri for it.
        Uri uri = FileProvider.getUriForFile(app, "xyz.syvoro.groundboots.fileprovider", picked);

        ObservationFormActivity a = form("free", true);
        click(a.getWindow().getDecorView(), R.id.btn_gallery);
        // The gallery button asks for ACTION_OPEN_DOCUMENT, and the result carrying the Uri is
        // delivered by hand.
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.getAction());
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        assertEquals("MEDIA · Photos: 1", text(a, R.id.tv_photos_label));
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.photo_thumbs)).getChildCount());
        // The pick is copied to a new gallery-*.jpg in the same folder with identical bytes. The
        // picked file's own name does not match that filter.
        File[] copies = dir.listFiles((d, n) -> n.startsWith("gallery-") && n.endsWith(".jpg"));
        assertEquals(1, copies.length);
        assertArrayEquals(bytes, Files.readAllBytes(copies[0].toPath()));

        click(a.getWindow().getDecorView(), R.id.btn_save);
        Observation o = db.listAll(10).get(0);
        // photoPaths holds the copy's absolute path, the only photo.
        assertEquals(copies[0].getAbsolutePath(), o.photoPaths);
        waitFor("photo uploaded", () -> serverObs(o.observationId) != null);
        // The server records the photo's size as the byte count of the written file.
        assertEquals(bytes.length, serverObs(o.observationId).getJSONArray("photos").getJSONObject(0).getInt("size"));
    }
}
