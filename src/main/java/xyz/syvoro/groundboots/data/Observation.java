/*
 * Plain mutable record for one observations row. create() builds a new client-side entry with a
 * generated id, the current time in seconds and queued status, and fromCursor rebuilds one from a
 * full table row. photoArray unpacks the pipe-joined photo paths. Db stores these fields with
 * enqueueObservation and updateObservation.
 */
package xyz.syvoro.groundboots.data;

import android.database.Cursor;

import java.util.UUID;

/**
 * One observations row, returned by Db.getObservation / Db.listQueued /
 * Db.listAll. create() assigns a fresh ``observationId``.
 */
public class Observation {
    /**
     * 0 until the row is stored; Db.enqueueObservation returns the new value but does not set it
     * here.
     */
    public long localId;
    public String observationId;
    public String type;
    public double lat, lon, accuracy;
    public long ts;           // seconds
    public String stopId;
    public String stopName;
    public String notes;
    public String dataJson;   // JSON of additional fields
    public String photoPaths; // pipe-delimited local file paths
    public String voicePath;
    public String status;     // queued | retry | sent
    public String tripId;
    /**
     * Changed only by Db.markRetry in SQL; enqueueObservation and updateObservation never write
     * it.
     */
    public int retryCount;

    public static Observation create() {
        Observation o = new Observation();
        // Shape is obs-, then epoch milliseconds, then a dash and the first 6 characters of a
        // random UUID; the UUID part separates ids created within the same millisecond.
        o.observationId = "obs-" + System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 6);
        // Seconds, unlike the millisecond value inside the id.
        o.ts = System.currentTimeMillis() / 1000;
        o.status = "queued";
        return o;
    }

    public static Observation fromCursor(Cursor c) {
        Observation o = new Observation();
        // getColumnIndexOrThrow makes every column mandatory, so the cursor must select all of
        // them.
        o.localId = c.getLong(c.getColumnIndexOrThrow("local_id"));
        o.observationId = c.getString(c.getColumnIndexOrThrow("observation_id"));
        o.type = c.getString(c.getColumnIndexOrThrow("type"));
        o.lat = c.getDouble(c.getColumnIndexOrThrow("lat"));
        o.lon = c.getDouble(c.getColumnIndexOrThrow("lon"));
        o.accuracy = c.getDouble(c.getColumnIndexOrThrow("accuracy"));
        o.ts = c.getLong(c.getColumnIndexOrThrow("ts"));
        o.stopId = c.getString(c.getColumnIndexOrThrow("stop_id"));
        o.stopName = c.getString(c.getColumnIndexOrThrow("stop_name"));
        o.notes = c.getString(c.getColumnIndexOrThrow("notes"));
        o.dataJson = c.getString(c.getColumnIndexOrThrow("data_json"));
        o.photoPaths = c.getString(c.getColumnIndexOrThrow("photo_paths"));
        o.voicePath = c.getString(c.getColumnIndexOrThrow("voice_path"));
        o.status = c.getString(c.getColumnIndexOrThrow("status"));
        o.tripId = c.getString(c.getColumnIndexOrThrow("trip_id"));
        o.retryCount = c.getInt(c.getColumnIndexOrThrow("retry_count"));
        return o;
    }

    public String[] photoArray() {
        if (photoPaths == null || photoPaths.isEmpty()) return new String[0];
        // Splits on a literal pipe; String.split drops trailing empty segments, so "a|b|" yields
        // two paths.
        return photoPaths.split("\\|");
    }
}
