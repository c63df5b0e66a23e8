/*
 * Keeps the app's local state in one SQLite database, reached through a single process-wide helper
 * returned by get(). Trip stops are cached and replaced wholesale per trip. Observations wait in a
 * queue whose status moves from queued to retry or sent. Drive sessions collect samples plus
 * running totals, with flags recording upload progress. A small key-value table ties these
 * together: replaceStops records the trip id, startDriveSession and endDriveSession keep the
 * active session, mode and drive_active flag, and endStaleDriveSessions clears that flag after
 * closing abandoned sessions, comparing timestamps in seconds.
 */
package xyz.syvoro.groundboots.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Single SQLite database backing:
 *  - trip stops (cached)
 *  - observation queue
 *  - drive sessions & samples
 *  - small KV store (current trip id, active drive session id, mode and flag)
 */
public class Db extends SQLiteOpenHelper {

    public static final String NAME = "groundboots.db";
    /**
     * Bump this together with a new oldVersion block in onUpgrade and the matching column in
     * onCreate, since fresh installs take onCreate and never run the upgrade steps.
     */
    public static final int VERSION = 4;

    /**
     * volatile plus the synchronized get yields one shared helper per process; every method below
     * opens its database through it.
     */
    private static volatile Db sInstance;

    public static synchronized Db get(Context ctx) {
        // Holding the application context keeps the long-lived singleton from pinning the caller's
        // Activity or Service.
        if (sInstance == null) sInstance = new Db(ctx.getApplicationContext());
        return sInstance;
    }

    private Db(Context ctx) { super(ctx, NAME, null, VERSION); }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // stop_id is the primary key, so repeated ids in one replaceStops batch collapse to the
        // last one inserted; completed holds 0 or 1.
        db.execSQL("CREATE TABLE stops (" +
                "stop_id TEXT PRIMARY KEY, name TEXT, lat REAL, lon REAL, kind TEXT, types TEXT, " +
                "ord INTEGER, completed INTEGER DEFAULT 0)");

        // local_id is the client-side key used by every update and delete; observation_id starts
        // as the id from Observation.create and may be replaced by the server's id in markSent.
        db.execSQL("CREATE TABLE observations (" +
                "local_id INTEGER PRIMARY KEY AUTOINCREMENT, observation_id TEXT, type TEXT, " +
                "lat REAL, lon REAL, accuracy REAL, ts INTEGER, stop_id TEXT, stop_name TEXT, " +
                "notes TEXT, data_json TEXT, photo_paths TEXT, voice_path TEXT, " +
                "status TEXT DEFAULT 'queued', trip_id TEXT, retry_count INTEGER DEFAULT 0)");
        // Backs the status IN ('queued','retry') filters used by listQueued and queuedCount.
        db.execSQL("CREATE INDEX idx_obs_status ON observations(status)");

        // samples, dead_zones and distance_m are running totals bumped by addDriveSample and
        // addDistance rather than recomputed; ended_ts stays NULL while a session is open, which
        // is what endStaleDriveSessions looks for.
        db.execSQL("CREATE TABLE drive_sessions (" +
                "session_id TEXT PRIMARY KEY, started_ts INTEGER, ended_ts INTEGER, trip_id TEXT, " +
                "distance_m REAL DEFAULT 0, samples INTEGER DEFAULT 0, dead_zones INTEGER DEFAULT 0, " +
                "server_started INTEGER DEFAULT 0, server_ended INTEGER DEFAULT 0, " +
                "mode TEXT DEFAULT 'drive')");

        db.execSQL("CREATE TABLE drive_samples (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT, ts INTEGER, " +
                "lat REAL, lon REAL, accuracy REAL, speed REAL, roughness REAL, " +
                "network_type TEXT, effective_type TEXT, downlink REAL, " +
                "signal_dbm INTEGER, signal_level INTEGER, carrier TEXT, " +
                "is_dead_zone INTEGER DEFAULT 0, synced INTEGER DEFAULT 0, " +
                "mode TEXT DEFAULT 'drive')");
        // Backs the synced = 0 scans used for upload batching and counting.
        db.execSQL("CREATE INDEX idx_samples_synced ON drive_samples(synced)");

        // Holds strings only; booleans are stored as "1" or "0" by setBool.
        db.execSQL("CREATE TABLE kv (k TEXT PRIMARY KEY, v TEXT)");
    }

    /**
     * The oldVersion checks have no else, so they cascade: a version-1 install runs the steps for
     * 2, 3 and 4 in order, while a version-3 install runs only the step for 4.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Incremental ALTERs so existing installs migrate in place without dropping
        // data. Each step is wrapped in try/catch so a column that already exists
        // doesn't abort the upgrade.
        if (oldVersion < 2) {
            try { db.execSQL("ALTER TABLE drive_samples ADD COLUMN is_dead_zone INTEGER DEFAULT 0"); } catch (Exception ignore) {}
            try { db.execSQL("ALTER TABLE drive_sessions ADD COLUMN dead_zones INTEGER DEFAULT 0"); } catch (Exception ignore) {}
            try { db.execSQL("ALTER TABLE drive_sessions ADD COLUMN server_started INTEGER DEFAULT 0"); } catch (Exception ignore) {}
            try { db.execSQL("ALTER TABLE drive_sessions ADD COLUMN server_ended INTEGER DEFAULT 0"); } catch (Exception ignore) {}
        }
        if (oldVersion < 3) {
            // Session/sample mode. Existing rows backfill to 'drive'.
            try { db.execSQL("ALTER TABLE drive_sessions ADD COLUMN mode TEXT DEFAULT 'drive'"); } catch (Exception ignore) {}
            try { db.execSQL("ALTER TABLE drive_samples ADD COLUMN mode TEXT DEFAULT 'drive'"); } catch (Exception ignore) {}
        }
        if (oldVersion < 4) {
            // Per-sample signal level and carrier. Existing rows stay NULL.
            try { db.execSQL("ALTER TABLE drive_samples ADD COLUMN signal_level INTEGER"); } catch (Exception ignore) {}
            try { db.execSQL("ALTER TABLE drive_samples ADD COLUMN carrier TEXT"); } catch (Exception ignore) {}
        }
    }

    // --- KV ---

    public String getKv(String key, String def) {
        // Returns the stored value, which may itself be null if null was saved, and falls back to
        // def only when no row exists for the key.
        try (Cursor c = getReadableDatabase().query("kv", new String[]{"v"}, "k=?",
                new String[]{key}, null, null, null)) {
            if (c.moveToFirst()) return c.getString(0);
        }
        return def;
    }

    public void setKv(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("k", key);
        cv.put("v", value);
        // CONFLICT_REPLACE on the k primary key makes this an upsert: a second write for the same
        // key overwrites the first instead of failing.
        getWritableDatabase().insertWithOnConflict("kv", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean getBool(String key, boolean def) {
        String v = getKv(key, null);
        // Only the exact string "1" reads true; "0", "true" or any other stored text reads false,
        // and def applies only to a missing key.
        return v == null ? def : "1".equals(v);
    }

    public void setBool(String key, boolean v) { setKv(key, v ? "1" : "0"); }

    // --- Stops ---

    /**
     * Replace the cached trip's stops. For the same trip_id, a stop already
     * completed locally (matched by stop_id, or by name) stays completed.
     * A new trip_id starts fresh.
     */
    public void replaceStops(List<Stop> stops, String tripId) {
        SQLiteDatabase db = getWritableDatabase();
        // Carry completions forward for the SAME trip, by id or by name.
        HashMap<String, Boolean> carryById = new HashMap<>();
        HashMap<String, Boolean> carryByName = new HashMap<>();
        // The previous trip id is read before it is overwritten at the end; a null tripId never
        // counts as the same trip, so it always drops old completions.
        String prevTrip = getKv("trip_id", "");
        boolean sameTrip = tripId != null && tripId.equals(prevTrip);
        // Example: same trip, old row s1 named "Depot" completed; the new list brings s1
        // uncompleted and a stop s9 also named "Depot"; both come out completed, one through the
        // id map and one through the name map.
        if (sameTrip) {
            try (Cursor c = db.query("stops", new String[]{"stop_id", "name", "completed"},
                    null, null, null, null, null)) {
                while (c.moveToNext()) {
                    if (c.getInt(2) == 1) {
                        String oid = c.getString(0), oname = c.getString(1);
                        if (oid != null) carryById.put(oid, true);
                        if (oname != null) carryByName.put(oname, true);
                    }
                }
            }
        }
        db.beginTransaction();
        try {
            // Delete and reinsert happen inside the transaction, so a failure part way leaves the
            // old stops in place.
            db.delete("stops", null, null);
            for (Stop s : stops) {
                // A stop ends up completed if the incoming data says so or a carried completion
                // matches; completions are only added here, never cleared.
                boolean completed = s.completed
                        || (s.stopId != null && carryById.containsKey(s.stopId))
                        || (s.name != null && carryByName.containsKey(s.name));
                ContentValues cv = new ContentValues();
                cv.put("stop_id", s.stopId);
                cv.put("name", s.name);
                cv.put("lat", s.lat);
                cv.put("lon", s.lon);
                cv.put("kind", s.kind);
                cv.put("types", s.types);
                cv.put("ord", s.ord);
                cv.put("completed", completed ? 1 : 0);
                // CONFLICT_REPLACE means a stop_id repeated in the list keeps only its last
                // occurrence.
                db.insertWithOnConflict("stops", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // setKv goes through the same helper database, so this write joins the open
            // transaction and commits or rolls back together with the stops.
            setKv("trip_id", tripId != null ? tripId : "");
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Mark not-yet-completed stops as completed by name.
     * <p>
     * Skipped names (empty, null) are ignored. Returns the number of rows flipped.
     */
    public int markCompletedByNames(Set<String> names) {
        // Returns before opening a transaction when there is nothing to match.
        if (names == null || names.isEmpty()) return 0;
        SQLiteDatabase db = getWritableDatabase();
        int flipped = 0;
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("completed", 1);
            for (String name : names) {
                if (name == null || name.isEmpty()) continue;
                // The completed=0 condition makes the count reflect only real changes, and every
                // stop sharing a name is flipped; example: names {"A","B"} with one uncompleted
                // row named A and row B already done returns 1.
                flipped += db.update("stops", cv,
                        "name=? AND completed=0", new String[]{name});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return flipped;
    }

    public List<Stop> listStops() {
        List<Stop> out = new ArrayList<>();
        // Ordered by ord so callers get trip order regardless of insert order.
        try (Cursor c = getReadableDatabase().query("stops", null, null, null, null, null, "ord ASC")) {
            while (c.moveToNext()) out.add(Stop.fromCursor(c));
        }
        return out;
    }

    public Stop getStop(String stopId) {
        // Returns null when no stop has this id.
        try (Cursor c = getReadableDatabase().query("stops", null, "stop_id=?", new String[]{stopId}, null, null, null)) {
            if (c.moveToFirst()) return Stop.fromCursor(c);
        }
        return null;
    }

    public void markStopCompleted(String stopId, boolean completed) {
        ContentValues cv = new ContentValues();
        cv.put("completed", completed ? 1 : 0);
        // Unlike replaceStops this can also clear a completion; an unknown stopId updates no row.
        getWritableDatabase().update("stops", cv, "stop_id=?", new String[]{stopId});
    }

    public void updateStopLocation(String stopId, double lat, double lon) {
        ContentValues cv = new ContentValues();
        cv.put("lat", lat); cv.put("lon", lon);
        // Changes only the coordinates; the next replaceStops deletes every row and reinserts the
        // coordinates from its list.
        getWritableDatabase().update("stops", cv, "stop_id=?", new String[]{stopId});
    }

    // --- Observations ---

    public long enqueueObservation(Observation o) {
        ContentValues cv = new ContentValues();
        cv.put("observation_id", o.observationId);
        cv.put("type", o.type);
        cv.put("lat", o.lat); cv.put("lon", o.lon); cv.put("accuracy", o.accuracy);
        cv.put("ts", o.ts);
        cv.put("stop_id", o.stopId); cv.put("stop_name", o.stopName);
        cv.put("notes", o.notes); cv.put("data_json", o.dataJson);
        cv.put("photo_paths", o.photoPaths); cv.put("voice_path", o.voicePath);
        // A null status falls back to queued so listQueued picks the row up; local_id and
        // retry_count take their column defaults.
        cv.put("status", o.status == null ? "queued" : o.status);
        cv.put("trip_id", o.tripId);
        // Returns the new local_id, or -1 if the insert failed; the value is not written back into
        // o.
        return getWritableDatabase().insert("observations", null, cv);
    }

    /**
     * Update an observation in place by local_id. Leaves observation_id,
     * accuracy, trip_id and retry_count untouched.
     */
    public void updateObservation(Observation o) {
        ContentValues cv = new ContentValues();
        cv.put("type", o.type);
        cv.put("lat", o.lat); cv.put("lon", o.lon);
        cv.put("ts", o.ts);
        cv.put("stop_id", o.stopId); cv.put("stop_name", o.stopName);
        cv.put("notes", o.notes); cv.put("data_json", o.dataJson);
        cv.put("photo_paths", o.photoPaths); cv.put("voice_path", o.voicePath);
        cv.put("status", o.status);
        // Matches on o.localId, so o must come from a stored row such as getObservation returns; a
        // fresh Observation from create() has localId 0, which no AUTOINCREMENT row carries.
        getWritableDatabase().update("observations", cv, "local_id=?",
                new String[]{String.valueOf(o.localId)});
    }

    public List<Observation> listQueued() {
        // Oldest first by ts, so new and retried items are read in capture order; sent rows are
        // excluded.
        return listObservations("status IN ('queued','retry')", null, "ts ASC", null);
    }

    public List<Observation> listAll(int limit) {
        // Newest first, and unlike listQueued it includes sent rows.
        return listObservations(null, null, "ts DESC", String.valueOf(limit));
    }

    public Observation getObservation(long localId) {
        // Limit 1 since local_id is unique; null when no such row exists.
        List<Observation> r = listObservations("local_id=?", new String[]{String.valueOf(localId)}, null, "1");
        return r.isEmpty() ? null : r.get(0);
    }

    private List<Observation> listObservations(String where, String[] args, String order, String limit) {
        List<Observation> out = new ArrayList<>();
        // A null projection selects every column, which Observation.fromCursor needs because it
        // throws on any missing one.
        try (Cursor c = getReadableDatabase().query("observations", null, where, args, null, null, order, limit)) {
            while (c.moveToNext()) out.add(Observation.fromCursor(c));
        }
        return out;
    }

    public int queuedCount() {
        // Same predicate as listQueued; keep the two in step so the count matches what that list
        // returns.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM observations WHERE status IN ('queued','retry')", null)) {
            if (c.moveToFirst()) return c.getInt(0);
        }
        return 0;
    }

    public void markSent(long localId, String serverId) {
        ContentValues cv = new ContentValues();
        cv.put("status", "sent");
        // A null serverId keeps the client-generated observation_id.
        if (serverId != null) cv.put("observation_id", serverId);
        getWritableDatabase().update("observations", cv, "local_id=?",
                new String[]{String.valueOf(localId)});
    }

    public void markRetry(long localId) {
        // The counter is incremented inside the SQL statement rather than read and rewritten; the
        // row stays queued for listQueued because retry is part of its filter.
        getWritableDatabase().execSQL(
                "UPDATE observations SET status='retry', retry_count=retry_count+1 WHERE local_id=?",
                new Object[]{localId});
    }

    public void deleteObservation(long localId) {
        // Removes the row outright, whereas a row marked sent stays and still shows in listAll.
        getWritableDatabase().delete("observations", "local_id=?", new String[]{String.valueOf(localId)});
    }

    // --- Drive sessions / samples ---

    public void startDriveSession(String sessionId, long ts, String tripId, String mode) {
        ContentValues cv = new ContentValues();
        cv.put("session_id", sessionId);
        cv.put("started_ts", ts);
        cv.put("trip_id", tripId);
        // A null mode is stored as drive, matching the column default.
        cv.put("mode", mode == null ? "drive" : mode);
        // CONFLICT_REPLACE replaces any existing session with this id by a fresh row, so its
        // totals return to 0 and ended_ts to NULL.
        getWritableDatabase().insertWithOnConflict("drive_sessions", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        // Records the active session id, mode and flag in kv; endDriveSession later clears only
        // drive_active and leaves these two keys set.
        setKv("drive_session", sessionId);
        setKv("drive_mode", mode != null ? mode : "drive");
        setBool("drive_active", true);
    }

    public void endDriveSession(String sessionId, long ts) {
        ContentValues cv = new ContentValues();
        cv.put("ended_ts", ts);
        getWritableDatabase().update("drive_sessions", cv, "session_id=?", new String[]{sessionId});
        // drive_active is cleared whichever session ended.
        setBool("drive_active", false);
    }

    public long addDriveSample(String sessionId, long ts, double lat, double lon, double accuracy,
                                double speed, double roughness, String networkType, String effectiveType,
                                Double downlink, Integer signalDbm, Integer signalLevel, String carrier,
                                boolean isDeadZone, String mode) {
        ContentValues cv = new ContentValues();
        cv.put("session_id", sessionId);
        cv.put("ts", ts);
        cv.put("lat", lat); cv.put("lon", lon); cv.put("accuracy", accuracy);
        cv.put("speed", speed);
        cv.put("roughness", roughness);
        cv.put("network_type", networkType);
        cv.put("effective_type", effectiveType);
        if (downlink != null) cv.put("downlink", downlink);
        if (signalDbm != null) cv.put("signal_dbm", signalDbm);
        if (signalLevel != null) cv.put("signal_level", signalLevel);
        // Null values and an empty carrier are left out so the column stays NULL, which readSample
        // then omits from its result.
        if (carrier != null && !carrier.isEmpty()) cv.put("carrier", carrier);
        cv.put("is_dead_zone", isDeadZone ? 1 : 0);
        cv.put("mode", mode == null ? "drive" : mode);
        long id = getWritableDatabase().insert("drive_samples", null, cv);
        // Keeps the session's samples and dead_zones totals moving with each inserted row;
        // sampleCount and deadZoneCount recount the same figures from drive_samples. A sessionId
        // with no drive_sessions row still gets its sample but no totals.
        if (isDeadZone) {
            getWritableDatabase().execSQL(
                    "UPDATE drive_sessions SET samples = samples + 1, " +
                            "dead_zones = dead_zones + 1 WHERE session_id = ?",
                    new Object[]{sessionId});
        } else {
            getWritableDatabase().execSQL(
                    "UPDATE drive_sessions SET samples = samples + 1 WHERE session_id = ?",
                    new Object[]{sessionId});
        }
        return id;
    }

    public int unsyncedSampleCount() {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM drive_samples WHERE synced = 0", null)) {
            if (c.moveToFirst()) return c.getInt(0);
        }
        return 0;
    }

    public long lastSampleTs(String sessionId) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT MAX(ts) FROM drive_samples WHERE session_id = ?",
                new String[]{sessionId})) {
            // MAX over no rows is NULL, which the cursor reads as 0, so a session without samples
            // reports 0.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    public int sampleCount(String sessionId) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM drive_samples WHERE session_id = ?",
                new String[]{sessionId})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public int deadZoneCount(String sessionId) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM drive_samples WHERE session_id = ? AND is_dead_zone = 1",
                new String[]{sessionId})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Ids only, oldest first; full rows are read with readSample. */
    public List<long[]> listUnsyncedSampleIds(int limit) {
        List<long[]> out = new ArrayList<>();
        // Oldest first by ts; each entry is a one-element array holding the id, and the limit caps
        // how many ids one batch returns.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id FROM drive_samples WHERE synced = 0 ORDER BY ts ASC LIMIT ?",
                new String[]{String.valueOf(limit)})) {
            while (c.moveToNext()) {
                out.add(new long[]{c.getLong(0)});
            }
        }
        return out;
    }

    public ContentValues readSample(long id) {
        try (Cursor c = getReadableDatabase().query("drive_samples", null, "id=?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            // Returns null when no sample has this id.
            if (!c.moveToFirst()) return null;
            ContentValues cv = new ContentValues();
            cv.put("id", c.getLong(c.getColumnIndexOrThrow("id")));
            cv.put("session_id", c.getString(c.getColumnIndexOrThrow("session_id")));
            cv.put("ts", c.getLong(c.getColumnIndexOrThrow("ts")));
            cv.put("lat", c.getDouble(c.getColumnIndexOrThrow("lat")));
            cv.put("lon", c.getDouble(c.getColumnIndexOrThrow("lon")));
            cv.put("accuracy", c.getDouble(c.getColumnIndexOrThrow("accuracy")));
            cv.put("speed", c.getDouble(c.getColumnIndexOrThrow("speed")));
            cv.put("roughness", c.getDouble(c.getColumnIndexOrThrow("roughness")));
            cv.put("network_type", c.getString(c.getColumnIndexOrThrow("network_type")));
            cv.put("effective_type", c.getString(c.getColumnIndexOrThrow("effective_type")));
            // downlink and signal_dbm are copied only when set, so a missing key means no reading
            // rather than a reading of 0.
            int dlIdx = c.getColumnIndexOrThrow("downlink");
            if (!c.isNull(dlIdx)) cv.put("downlink", c.getDouble(dlIdx));
            int sigIdx = c.getColumnIndexOrThrow("signal_dbm");
            if (!c.isNull(sigIdx)) cv.put("signal_dbm", c.getInt(sigIdx));
            // getColumnIndex returns -1 for a column the row lacks, so these reads tolerate a
            // table without signal_level, carrier or mode; mode then falls back to drive.
            int lvlIdx = c.getColumnIndex("signal_level");
            if (lvlIdx >= 0 && !c.isNull(lvlIdx)) cv.put("signal_level", c.getInt(lvlIdx));
            int carrIdx = c.getColumnIndex("carrier");
            if (carrIdx >= 0 && !c.isNull(carrIdx)) cv.put("carrier", c.getString(carrIdx));
            cv.put("is_dead_zone", c.getInt(c.getColumnIndexOrThrow("is_dead_zone")));
            int modeIdx = c.getColumnIndex("mode");
            cv.put("mode", (modeIdx >= 0 && !c.isNull(modeIdx))
                    ? c.getString(modeIdx) : "drive");
            return cv;
        }
    }

    public void markSampleSynced(long id) {
        // Once set, the sample drops out of listUnsyncedSampleIds and unsyncedSampleCount.
        getWritableDatabase().execSQL(
                "UPDATE drive_samples SET synced = 1 WHERE id = ?", new Object[]{id});
    }

    public void markSessionServerStarted(String sessionId) {
        // Sets the flag to 1 rather than incrementing, so repeated calls leave the same result.
        getWritableDatabase().execSQL(
                "UPDATE drive_sessions SET server_started = 1 WHERE session_id = ?",
                new Object[]{sessionId});
    }

    public void markSessionServerEnded(String sessionId) {
        getWritableDatabase().execSQL(
                "UPDATE drive_sessions SET server_ended = 1 WHERE session_id = ?",
                new Object[]{sessionId});
    }

    /**
     * Force-end any drive_session that still has no ended_ts but whose newest
     * sample (or, if it had none, its started_ts) is more than {@code staleSec}
     * seconds in the past. Clears the drive_active flag if any session was closed.
     *
     * @return number of sessions that were closed by this call
     */
    public int endStaleDriveSessions(long staleSec) {
        // Seconds, so this comparison assumes started_ts and sample ts were stored in seconds too.
        long now = System.currentTimeMillis() / 1000;
        long cutoff = now - staleSec;
        int closed = 0;
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT session_id, started_ts FROM drive_sessions WHERE ended_ts IS NULL",
                null)) {
            while (c.moveToNext()) {
                String sid = c.getString(0);
                long started = c.getLong(1);
                // With no samples lastSampleTs gives 0, so Math.max falls back to started_ts.
                long latest = lastSampleTs(sid);
                long lastActivity = Math.max(latest, started);
                // Example: now 10000 and staleSec 600 give cutoff 9400; a session started at 8000
                // whose last sample is at 9300 has lastActivity 9300, below 9400, and closes with
                // ended_ts 9300, while one with a sample at 9500 stays open.
                if (lastActivity >= cutoff) continue;
                ContentValues cv = new ContentValues();
                // Anchor ended_ts at the last activity, or now if there was none.
                cv.put("ended_ts", lastActivity > 0 ? lastActivity : now);
                getWritableDatabase().update("drive_sessions", cv,
                        "session_id=?", new String[]{sid});
                closed++;
            }
        }
        // The flag is cleared whenever any session closed, not only the one stored under
        // drive_session.
        if (closed > 0) setBool("drive_active", false);
        return closed;
    }

    public ContentValues readSessionTotals(String sessionId) {
        try (Cursor c = getReadableDatabase().query("drive_sessions", null, "session_id=?",
                new String[]{sessionId}, null, null, null)) {
            if (!c.moveToFirst()) return null;
            ContentValues cv = new ContentValues();
            cv.put("session_id", sessionId);
            cv.put("started_ts", c.getLong(c.getColumnIndexOrThrow("started_ts")));
            int endIdx = c.getColumnIndexOrThrow("ended_ts");
            // ended_ts is omitted while the session is open, so its absence from the result marks
            // an open session.
            if (!c.isNull(endIdx)) cv.put("ended_ts", c.getLong(endIdx));
            cv.put("distance_m", c.getDouble(c.getColumnIndexOrThrow("distance_m")));
            cv.put("samples", c.getInt(c.getColumnIndexOrThrow("samples")));
            cv.put("dead_zones", c.getInt(c.getColumnIndexOrThrow("dead_zones")));
            return cv;
        }
    }

    public void addDistance(String sessionId, double meters) {
        // Accumulates in SQL, so the session's distance is the sum of every call; an unknown
        // sessionId updates no row.
        getWritableDatabase().execSQL(
                "UPDATE drive_sessions SET distance_m = distance_m + ? WHERE session_id = ?",
                new Object[]{meters, sessionId});
    }
}
