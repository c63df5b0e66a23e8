/*
 * Background job that sends locally stored data to the server: each queued observation goes
 * through ApiClient, then up to 100 unsynced drive samples are rebuilt from their stored columns
 * into JSON and posted. Outcomes are written back to Db as sent, retry or synced flags, a
 * last-sync time is saved, and a broadcast limited to this app announces the change. kick
 * schedules the job as unique work that needs a network; with REPLACE, a new kick cancels a
 * running pass, whose isStopped checks then return retry. Any failure makes the run return retry,
 * so WorkManager reschedules it with backoff.
 */
package xyz.syvoro.groundboots.api;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

import org.json.JSONObject;

import xyz.syvoro.groundboots.data.Db;
import xyz.syvoro.groundboots.data.Observation;

/**
 * Submits queued local observations and unsynced drive samples through the
 * API. On success an observation is marked sent and its photos and voice
 * recording are deleted.
 */
public class SubmitWorker extends Worker {
    private static final String TAG = "GB-Submit";
    /**
     * Unique work name used by kick, so at most one submit job is queued or running at a time.
     */
    public static final String UNIQUE = "gb-submit";

    public SubmitWorker(@NonNull Context ctx, @NonNull WorkerParameters p) {
        super(ctx, p);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        Db db = Db.get(ctx);
        List<Observation> queued = db.listQueued();
        Log.i(TAG, "queued=" + queued.size());
        int sent = 0, failed = 0;

        for (Observation o : queued) {
            // A later kick replaces this run; the new run sends what is left.
            if (isStopped()) return Result.retry();
            ApiClient.Result r = ApiClient.submitObservation(ctx, o);
            if (r.ok()) {
                // Uses the first server result's observation_id, or keeps the local observationId
                // when the body can't be parsed or has no results.
                String obsId = extractServerId(r.body, o.observationId);
                db.markSent(o.localId, obsId);
                // Media is removed only after markSent, so a failed send keeps the photos and
                // recording for the next attempt.
                deleteMediaFiles(o);
                sent++;
            } else {
                // Mark for retry; WorkManager backs off when we return retry().
                db.markRetry(o.localId);
                failed++;
                Log.w(TAG, "submit failed code=" + r.code + " body=" + r.body);
            }
        }
        // Submit unsynced drive samples
        int sSent = 0, sFailed = 0;
        // At most 100 samples per run; if all of them succeed the run returns success, and the
        // remaining samples wait until the job is kicked again.
        for (long[] row : db.listUnsyncedSampleIds(100)) {
            if (isStopped()) return Result.retry();
            ContentValues cv = db.readSample(row[0]);
            // A row that cannot be read is skipped without counting as a failure, so it does not
            // force a retry.
            if (cv == null) continue;
            try {
                org.json.JSONObject sample = new org.json.JSONObject();
                org.json.JSONObject conn = new org.json.JSONObject();
                conn.put("effectiveType", cv.getAsString("effective_type"));
                if (cv.containsKey("downlink")) conn.put("downlink", cv.getAsDouble("downlink"));
                if (cv.containsKey("signal_dbm")) conn.put("signal_dbm", cv.getAsInteger("signal_dbm"));
                if (cv.containsKey("signal_level")) conn.put("signal_level", cv.getAsInteger("signal_level"));
                if (cv.containsKey("carrier")) conn.put("carrier", cv.getAsString("carrier"));
                conn.put("network_type", cv.getAsString("network_type"));
                sample.put("connectivity", conn);
                Double rough = cv.getAsDouble("roughness");
                // A missing or zero roughness leaves roadSurface out of the sample entirely.
                if (rough != null && rough > 0) {
                    org.json.JSONObject road = new org.json.JSONObject();
                    int score = (int) Math.round(rough);
                    road.put("roughnessScore", score);
                    // Rounded score picks the band, e.g. 14.6 rounds to 15 and gives "fair", while
                    // 59.4 rounds to 59 and gives "rough".
                    road.put("rating", score < 15 ? "smooth" : score < 35 ? "fair" : score < 60 ? "rough" : "very rough");
                    sample.put("roadSurface", road);
                }
                Double speed = cv.getAsDouble("speed");
                if (speed != null) sample.put("speed", speed);
                // A null is_dead_zone counts as false; only the stored value 1 means true.
                boolean dz = cv.getAsInteger("is_dead_zone") != null && cv.getAsInteger("is_dead_zone") == 1;
                sample.put("deadZone", dz);
                String sessionId = cv.getAsString("session_id");
                // Unboxing a missing lat, lon, accuracy or ts throws NullPointerException, which
                // the catch below counts as a failure, so the sample stays unsynced.
                double lat = cv.getAsDouble("lat"), lon = cv.getAsDouble("lon"), acc = cv.getAsDouble("accuracy");
                long ts = cv.getAsLong("ts");
                int sampleLocalId = (int) cv.getAsLong("id").longValue();
                String mode = cv.getAsString("mode");
                ApiClient.Result r = ApiClient.submitDriveSample(ctx, sample, sessionId, lat, lon, acc, ts, sampleLocalId, mode);
                if (r.ok()) { db.markSampleSynced(row[0]); sSent++; } else { sFailed++; Log.w(TAG, "sample submit failed code=" + r.code); }
            } catch (Exception ex) { sFailed++; Log.w(TAG, "sample submit ex " + ex.getMessage()); }
        }
        Log.i(TAG, "drive samples sent=" + sSent + " failed=" + sFailed);
        // Stored in epoch seconds, and written even when some submissions failed.
        db.setKv("last_sync_ts", String.valueOf(System.currentTimeMillis() / 1000L));

        // Notify the app that sync state changed
        android.content.Intent sync = new android.content.Intent("xyz.syvoro.groundboots.STATE_CHANGED");
        // Setting the package keeps the broadcast inside this app.
        sync.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(sync);

        // Retry is returned if either loop had any failure, even when most items were sent.
        if (failed == 0 && sFailed == 0) return Result.success();
        return Result.retry();
    }

    private void deleteMediaFiles(Observation o) {
        // Delete results are ignored; a file that is missing or cannot be deleted does not affect
        // the run's result.
        for (String p : o.photoArray()) {
            try { new java.io.File(p).delete(); } catch (Exception ignored) {}
        }
        if (o.voicePath != null && !o.voicePath.isEmpty()) {
            try { new java.io.File(o.voicePath).delete(); } catch (Exception ignored) {}
        }
    }

    private String extractServerId(String body, String fallback) {
        try {
            JSONObject j = new JSONObject(body);
            if (j.has("results") && j.getJSONArray("results").length() > 0) {
                return j.getJSONArray("results").getJSONObject(0).optString("observation_id", fallback);
            }
        } catch (Exception ignored) {}
        return fallback;
    }

    public static void kick(Context ctx) {
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(SubmitWorker.class)
            .setConstraints(constraints)
            .build();
        WorkManager.getInstance(ctx).enqueueUniqueWork(UNIQUE, ExistingWorkPolicy.REPLACE, req);
    }
}
