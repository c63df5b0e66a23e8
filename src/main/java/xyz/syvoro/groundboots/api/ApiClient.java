/*
 * Wraps a server API in static HTTP calls. Every URL comes from urlFor, which joins
 * Prefs.API_BASE, the path and the stored token as a query parameter. Each call opens an
 * HttpURLConnection and sends JSON, a multipart body or nothing. It reads the body from the error
 * stream for status 400 and up, or from the input stream otherwise, and returns code and body as a
 * Result. Any exception becomes a Result with code -1 and the exception message. Each call builds
 * its request from scratch, and connections are disconnected in finally.
 */
package xyz.syvoro.groundboots.api;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import xyz.syvoro.groundboots.data.Observation;
import xyz.syvoro.groundboots.data.Prefs;

public class ApiClient {

    /**
     * Holds the outcome of one request. code is the HTTP status, or -1 when an exception was
     * thrown, in which case body holds the exception message and may be null.
     */
    public static class Result {
        public final int code;
        public final String body;
        public Result(int code, String body) { this.code = code; this.body = body; }
        /**
         * Only 2xx counts as success, so -1, redirects and error statuses all return false.
         */
        public boolean ok() { return code >= 200 && code < 300; }
    }

    /**
     * Appends the URL-encoded token with the correct separator. For example, "/trips" becomes
     * "/trips?token=...", while "/route?trip_id=a" becomes "/route?trip_id=a&token=...".
     */
    private static URL urlFor(Context ctx, String path) throws Exception {
        String token = URLEncoder.encode(Prefs.token(ctx), "UTF-8");
        String sep = path.contains("?") ? "&" : "?";
        return new URL(Prefs.API_BASE + path + sep + "token=" + token);
    }

    /**
     * Plain GET with a 15 s connect and 20 s read timeout. For status 400 and up, the body comes
     * from getErrorStream, because getInputStream throws for error statuses. A null error stream
     * reads as "".
     */
    public static Result get(Context ctx, String path) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) urlFor(ctx, path).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000); conn.setReadTimeout(20000);
            int code = conn.getResponseCode();
            String body = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            return new Result(code, body);
        } catch (Exception e) { return new Result(-1, e.getMessage()); }
        finally { if (conn != null) conn.disconnect(); }
    }

    /**
     * setDoOutput(true) must come before getOutputStream to allow a request body. The stream is
     * closed before getResponseCode so the full JSON body is sent first.
     */
    public static Result postJson(Context ctx, String path, JSONObject json) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) urlFor(ctx, path).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000); conn.setReadTimeout(20000);
            OutputStream os = conn.getOutputStream();
            os.write(json.toString().getBytes("UTF-8"));
            os.close();
            int code = conn.getResponseCode();
            String body = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            return new Result(code, body);
        } catch (Exception e) { return new Result(-1, e.getMessage()); }
        finally { if (conn != null) conn.disconnect(); }
    }

    /**
     * Submit an observation: multipart/form-data with JSON part "observation",
     * repeated binary "photos" parts and an optional "voice" part.
     */
    public static Result submitObservation(Context ctx, Observation o) {
        HttpURLConnection conn = null;
        try {
            // Builds the "observation" JSON part. type falls back to "general", accuracy is sent
            // only when positive, and each nullable field is left out when null.
            JSONObject obs = new JSONObject();
            obs.put("observation_id", o.observationId);
            obs.put("type", o.type == null ? "general" : o.type);
            obs.put("latitude", o.lat);
            obs.put("longitude", o.lon);
            if (o.accuracy > 0) obs.put("accuracy", o.accuracy);
            obs.put("timestamp", o.ts);
            if (o.stopName != null) obs.put("stop_name", o.stopName);
            if (o.stopId != null) obs.put("stop_id", o.stopId);
            if (o.notes != null) obs.put("notes", o.notes);
            if (o.tripId != null) obs.put("trip_id", o.tripId);
            obs.put("observer", "ground-boots");
            // When dataJson parses as a JSON object it is nested as an object. If parsing throws,
            // the raw string is sent under "data" instead.
            if (o.dataJson != null && !o.dataJson.isEmpty()) {
                try { obs.put("data", new JSONObject(o.dataJson)); }
                catch (Exception ignored) { obs.put("data", o.dataJson); }
            }

            String[] photoPaths = o.photoArray();
            // A voice part is considered only for a non-null, non-empty path. Whether the file
            // exists is checked later.
            File voice = (o.voicePath != null && !o.voicePath.isEmpty()) ? new File(o.voicePath) : null;

            conn = (HttpURLConnection) urlFor(ctx, "/observations").openConnection();
            // Each part starts with "--" plus this boundary, and the body ends with "--" plus the
            // boundary plus "--". The boundary varies with the current time in milliseconds.
            String boundary = "----GBBoundary" + System.currentTimeMillis();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // These timeouts are longer than the JSON calls use: 20 s to connect and 60 s to read.
            conn.setConnectTimeout(20000); conn.setReadTimeout(60000);

            // writeBytes keeps only the low byte of each char, so it is used only for ASCII
            // framing and header text. The JSON part goes through getBytes("UTF-8") so non-ASCII
            // text survives.
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // Multipart framing needs CRLF line ends. A blank line (CRLF + CRLF) ends each part's
            // headers, and the content follows it.
            String CRLF = "\r\n";
            String dash = "--";

            // observation json part
            out.writeBytes(dash + boundary + CRLF);
            // Two CRLFs end this part's headers. The part has no filename or Content-Type, just
            // the JSON text.
            out.writeBytes("Content-Disposition: form-data; name=\"observation\"" + CRLF + CRLF);
            out.write(obs.toString().getBytes("UTF-8"));
            out.writeBytes(CRLF);

            // i grows only when a photo is actually written, so filenames stay consecutive. For
            // example, paths [missing, a, b] give a as photo-0.jpg and b as photo-1.jpg.
            int i = 0;
            for (String p : photoPaths) {
                File f = new File(p);
                // Missing or zero-length files are skipped without writing any framing, so no
                // empty parts are sent.
                if (!f.exists() || f.length() == 0) continue;
                out.writeBytes(dash + boundary + CRLF);
                out.writeBytes("Content-Disposition: form-data; name=\"photos\"; filename=\"photo-" + (i++) + ".jpg\"" + CRLF);
                out.writeBytes("Content-Type: image/jpeg" + CRLF + CRLF);
                // streamCopy closes the FileInputStream but leaves out open for the following
                // parts.
                streamCopy(new FileInputStream(f), out);
                out.writeBytes(CRLF);
            }

            // Sent only when the file exists and has content, always under the fixed filename
            // voice.m4a with type audio/mp4.
            if (voice != null && voice.exists() && voice.length() > 0) {
                out.writeBytes(dash + boundary + CRLF);
                out.writeBytes("Content-Disposition: form-data; name=\"voice\"; filename=\"voice.m4a\"" + CRLF);
                out.writeBytes("Content-Type: audio/mp4" + CRLF + CRLF);
                streamCopy(new FileInputStream(voice), out);
                out.writeBytes(CRLF);
            }

            // The closing delimiter has a trailing "--", which marks the end of the multipart
            // body.
            out.writeBytes(dash + boundary + dash + CRLF);
            out.flush(); out.close();

            // The response is requested only after the output stream is flushed and closed, so the
            // whole body has been sent.
            int code = conn.getResponseCode();
            String body = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            return new Result(code, body);
        } catch (Exception e) {
            // Failures while reading photo or voice files also land here and yield code -1.
            return new Result(-1, e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Sends the start point and time of a drive session. A null mode is sent as "drive".
     */
    public static Result startDrive(Context ctx, String sessionId, double lat, double lon, long startTs, String mode) {
        try {
            JSONObject body = new JSONObject();
            body.put("session_id", sessionId);
            body.put("start_lat", lat);
            body.put("start_lon", lon);
            body.put("start_time", startTs);
            body.put("mode", mode == null ? "drive" : mode);
            return postJson(ctx, "/drive/start", body);
        } catch (Exception e) { return new Result(-1, e.getMessage()); }
    }

    /**
     * The end coordinates are boxed so they can be left out when unknown. The other fields are
     * always sent.
     */
    public static Result endDrive(Context ctx, String sessionId, Double lat, Double lon,
                                  long endTs, int totalPoints, double distanceKm, int deadZones, long durationSec) {
        try {
            JSONObject body = new JSONObject();
            body.put("session_id", sessionId);
            if (lat != null) body.put("end_lat", lat);
            if (lon != null) body.put("end_lon", lon);
            body.put("end_time", endTs);
            body.put("total_points", totalPoints);
            body.put("distance_km", distanceKm);
            body.put("dead_zones", deadZones);
            body.put("duration_sec", durationSec);
            return postJson(ctx, "/drive/end", body);
        } catch (Exception e) { return new Result(-1, e.getMessage()); }
    }

    /** Submit a single drive-mode observation with captureMode=drive. */
    public static Result submitDriveSample(Context ctx, JSONObject sampleData,
                                           String sessionId, double lat, double lon,
                                           double accuracy, long ts, int sequence, String mode) {
        try {
            JSONObject obs = new JSONObject();
            // The id combines the timestamp with a random number from 0 to 9999. For example, ts
            // 1000 and Math.random() 0.5 give 4999.5, which rounds to 5000, so the id is
            // "drv-1000-5000".
            obs.put("observation_id", "drv-" + ts + "-" + (Math.round(Math.random()*9999)));
            obs.put("type", "connectivity");
            obs.put("latitude", lat);
            obs.put("longitude", lon);
            if (accuracy > 0) obs.put("accuracy", accuracy);
            obs.put("timestamp", ts);
            obs.put("observer", "ground-boots");
            // The trip id is read from Prefs on each call, not passed in by the caller.
            obs.put("trip_id", Prefs.tripId(ctx));
            JSONObject data = new JSONObject();
            data.put("captureMode", "drive");
            data.put("mode", mode != null ? mode : "drive");
            data.put("sessionId", sessionId);
            data.put("sequenceNumber", sequence);
            // opt returns null for a missing key, and org.json's put with a null value removes the
            // key, so absent connectivity, roadSurface or speed are left out. deadZone instead
            // defaults to false.
            data.put("connectivity", sampleData.opt("connectivity"));
            data.put("roadSurface", sampleData.opt("roadSurface"));
            data.put("speed", sampleData.opt("speed"));
            data.put("deadZone", sampleData.optBoolean("deadZone", false));
            obs.put("data", data);
            // Drive samples are posted as plain JSON to the same endpoint as submitObservation,
            // with no multipart parts.
            return postJson(ctx, "/observations", obs);
        } catch (Exception e) { return new Result(-1, e.getMessage()); }
    }

    public static Result fetchRoute(Context ctx, String tripId) {
        // A null tripId still sends the parameter, as "trip_id=" with an empty value.
        return get(ctx, "/route?trip_id=" + (tripId == null ? "" : urlEncodeQuiet(tripId)));
    }

    public static Result fetchTrips(Context ctx) { return get(ctx, "/trips"); }

    /**
     * Returns null when the status is not 2xx, the body is not a JSON object, or trip_id is
     * missing or empty.
     */
    public static String fetchActiveTripId(Context ctx) {
        Result r = get(ctx, "/active-trip");
        if (!r.ok()) return null;
        try {
            String id = new JSONObject(r.body).optString("trip_id", "");
            return id.isEmpty() ? null : id;
        } catch (Exception e) { return null; }
    }

    /**
     * A null tripId is sent as "", so trip_id is always present in the body.
     */
    public static Result pushActiveTrip(Context ctx, String tripId) {
        try {
            JSONObject b = new JSONObject();
            b.put("trip_id", tripId == null ? "" : tripId);
            return postJson(ctx, "/active-trip", b);
        } catch (Exception e) { return new Result(-1, e.getMessage()); }
    }

    /** Fetch collector state from the server. Returns null on failure. */
    public static JSONObject fetchCollectorState(Context ctx) {
        // Uses the same endpoint as fetchActiveTripId but returns the whole parsed object, or null
        // if the status is not 2xx or the body is not valid JSON.
        Result r = get(ctx, "/active-trip");
        if (!r.ok()) return null;
        try { return new JSONObject(r.body); } catch (Exception e) { return null; }
    }

    /**
     * Send several collector state fields in one call.
     * Pass null for any field you don't want to change.
     */
    public static Result pushState(Context ctx, String tripId, Boolean autoMode, Boolean driveActive) {
        // Only non-null arguments become keys, so passing all nulls posts "{}".
        try {
            JSONObject b = new JSONObject();
            if (tripId != null) b.put("trip_id", tripId);
            if (autoMode != null) b.put("auto_mode", autoMode.booleanValue());
            if (driveActive != null) b.put("drive_active", driveActive.booleanValue());
            return postJson(ctx, "/active-trip", b);
        } catch (Exception e) { return new Result(-1, e.getMessage()); }
    }

    /**
     * Throws when the body is not a JSON object. Returns an empty array when there is no "trips"
     * key.
     */
    public static JSONArray parseTrips(String body) throws Exception {
        JSONObject obj = new JSONObject(body);
        if (obj.has("trips")) return obj.getJSONArray("trips");
        return new JSONArray();
    }

    // ---- editing helpers ----

    /** PATCH observation fields. Returns Result. */
    public static Result patchObservation(Context ctx, String observationId, JSONObject fields) {
        HttpURLConnection conn = null;
        try {
            // The id is form-URL-encoded before going into the path, and urlFor then adds
            // "?token=".
            conn = (HttpURLConnection) urlFor(ctx, "/observations/" + urlEncodeQuiet(observationId)).openConnection();
            // Follows the same request pattern as postJson, only with the PATCH method.
            conn.setRequestMethod("PATCH");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000); conn.setReadTimeout(20000);
            OutputStream os = conn.getOutputStream();
            os.write(fields.toString().getBytes("UTF-8"));
            os.close();
            int code = conn.getResponseCode();
            String body = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            return new Result(code, body);
        } catch (Exception e) { return new Result(-1, e.getMessage()); }
        finally { if (conn != null) conn.disconnect(); }
    }

    /** PATCH stop fields. */
    public static Result patchStop(Context ctx, String stopId, JSONObject fields) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) urlFor(ctx, "/stops/" + urlEncodeQuiet(stopId)).openConnection();
            conn.setRequestMethod("PATCH");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000); conn.setReadTimeout(20000);
            OutputStream os = conn.getOutputStream();
            os.write(fields.toString().getBytes("UTF-8"));
            os.close();
            int code = conn.getResponseCode();
            String body = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            return new Result(code, body);
        } catch (Exception e) { return new Result(-1, e.getMessage()); }
        finally { if (conn != null) conn.disconnect(); }
    }

    /** DELETE observation. */
    public static Result deleteObservation(Context ctx, String observationId) {
        // No request body is sent here, so setDoOutput and Content-Type are not set.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) urlFor(ctx, "/observations/" + urlEncodeQuiet(observationId)).openConnection();
            conn.setRequestMethod("DELETE");
            conn.setConnectTimeout(15000); conn.setReadTimeout(20000);
            int code = conn.getResponseCode();
            String body = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            return new Result(code, body);
        } catch (Exception e) { return new Result(-1, e.getMessage()); }
        finally { if (conn != null) conn.disconnect(); }
    }

    /** Mark a stop completed (POST /completions). */
    public static Result markCompletion(Context ctx, String tripId, String stopName,
                                        Double lat, Double lon) {
        try {
            JSONObject b = new JSONObject();
            if (tripId != null) b.put("trip_id", tripId);
            b.put("stop_name", stopName);
            b.put("action", "completed");
            b.put("count", 1);
            if (lat != null) b.put("latitude", lat);
            if (lon != null) b.put("longitude", lon);
            return postJson(ctx, "/completions", b);
        } catch (Exception e) { return new Result(-1, e.getMessage()); }
    }

    /** Clear completion(s): DELETE /completions?trip_id=&stop_name=  (stop_name omitted when null). */
    public static Result clearCompletion(Context ctx, String tripId, String stopName) {
        HttpURLConnection conn = null;
        try {
            // The path already contains "?", so urlFor appends the token with "&". A null tripId
            // is sent as an empty value.
            String path = "/completions?trip_id=" + urlEncodeQuiet(tripId == null ? "" : tripId);
            // Left out when stopName is null, so the request covers every stop for the trip.
            if (stopName != null) path += "&stop_name=" + urlEncodeQuiet(stopName);
            conn = (HttpURLConnection) urlFor(ctx, path).openConnection();
            conn.setRequestMethod("DELETE");
            conn.setConnectTimeout(15000); conn.setReadTimeout(20000);
            int code = conn.getResponseCode();
            String body = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            return new Result(code, body);
        } catch (Exception e) { return new Result(-1, e.getMessage()); }
        finally { if (conn != null) conn.disconnect(); }
    }

    /**
     * Returns the set of stop names marked completed server-side for this trip:
     * amalgamated entries with completed>0, or, if none, 'completed' rows in completions.
     */
    public static Set<String> fetchCompletedNames(Context ctx, String tripId) {
        HashSet<String> out = new HashSet<String>();
        Result r = get(ctx, "/completions?trip_id=" + urlEncodeQuiet(tripId == null ? "" : tripId));
        if (!r.ok()) return out;
        try {
            JSONObject obj = new JSONObject(r.body);
            JSONObject amalg = obj.optJSONObject("amalgamated");
            // Each key of "amalgamated" is a stop name. It counts only when its object has
            // completed > 0. For example, {"A":{"completed":2},"B":{"completed":0}} yields {A}.
            if (amalg != null) {
                Iterator<String> it = amalg.keys();
                while (it.hasNext()) {
                    String name = it.next();
                    JSONObject st = amalg.optJSONObject(name);
                    if (st != null && st.optInt("completed", 0) > 0) out.add(name);
                }
            }
            // The "completions" array is checked only when amalgamated gave no names. If
            // amalgamated yields {A}, completion rows are ignored.
            if (out.isEmpty()) {
                JSONArray comps = obj.optJSONArray("completions");
                if (comps != null) {
                    for (int i = 0; i < comps.length(); i++) {
                        JSONObject c = comps.optJSONObject(i);
                        if (c == null) continue;
                        if ("completed".equals(c.optString("action"))) {
                            // With null as the fallback, a row lacking stop_name is skipped rather
                            // than adding the text "null".
                            String n = c.optString("stop_name", null);
                            if (n != null) out.add(n);
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Create a trip. */
    public static Result createTrip(Context ctx, String tripId, String name, String description) {
        // trip_id and name are always sent. description is left out when null.
        try {
            JSONObject b = new JSONObject();
            b.put("trip_id", tripId);
            b.put("name", name);
            if (description != null) b.put("description", description);
            return postJson(ctx, "/trips", b);
        } catch (Exception e) { return new Result(-1, e.getMessage()); }
    }

    /** PATCH a trip. */
    public static Result patchTrip(Context ctx, String tripId, JSONObject fields) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) urlFor(ctx, "/trips/" + urlEncodeQuiet(tripId)).openConnection();
            conn.setRequestMethod("PATCH");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000); conn.setReadTimeout(20000);
            OutputStream os = conn.getOutputStream();
            os.write(fields.toString().getBytes("UTF-8"));
            os.close();
            int code = conn.getResponseCode();
            String body = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            return new Result(code, body);
        } catch (Exception e) { return new Result(-1, e.getMessage()); }
        finally { if (conn != null) conn.disconnect(); }
    }

    /** Add a stop. observationTypesCsv: comma-separated expected types, or null. */
    public static Result createStop(Context ctx, String tripId, String name, double lat, double lon, String observationTypesCsv) {
        try {
            JSONObject b = new JSONObject();
            b.put("trip_id", tripId);
            b.put("name", name);
            b.put("latitude", lat);
            b.put("longitude", lon);
            // Tokens are trimmed and empty ones dropped. For example, " bus, ,rail" becomes
            // ["bus","rail"], while "," sends an empty array.
            if (observationTypesCsv != null && !observationTypesCsv.isEmpty()) {
                JSONArray arr = new JSONArray();
                for (String t : observationTypesCsv.split(",")) {
                    t = t.trim();
                    if (!t.isEmpty()) arr.put(t);
                }
                b.put("observation_types", arr);
            }
            return postJson(ctx, "/stops", b);
        } catch (Exception e) { return new Result(-1, e.getMessage()); }
    }

    /** Build an authed absolute URL. */
    public static String authedUrl(Context ctx, String path) {
        // If building the URL throws, this falls back to base plus path with no token.
        try { return urlFor(ctx, path).toString(); } catch (Exception e) { return Prefs.API_BASE + path; }
    }

    private static String urlEncodeQuiet(String s) {
        // Uses form encoding, so a space becomes "+". If encoding throws, the input is returned
        // unchanged.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /**
     * Copies in 8 KB chunks until read returns 0 or -1. It closes only the input, even on error,
     * and leaves the output for the caller.
     */
    private static void streamCopy(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } finally {
            try { in.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Returns "" for a null stream or on any read error, dropping any bytes already read.
     * Otherwise it decodes the whole body as UTF-8 and always closes the stream.
     */
    private static String readAll(InputStream in) {
        if (in == null) return "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
            return baos.toString("UTF-8");
        } catch (Exception e) { return ""; }
        finally { try { in.close(); } catch (Exception ignored) {} }
    }

    /** Parse route response, trying several known stop-array keys. */
    public static JSONArray parseRouteStops(String routeBody) throws Exception {
        // Keys are checked in order: suggestedStops, then stops, then route.stops, and the first
        // one found wins. Invalid JSON, or a found key of the wrong type, throws. When no key
        // matches, an empty array is returned.
        JSONObject obj = new JSONObject(routeBody);
        if (obj.has("suggestedStops")) return obj.getJSONArray("suggestedStops");
        if (obj.has("stops")) return obj.getJSONArray("stops");
        if (obj.has("route")) {
            JSONObject r = obj.getJSONObject("route");
            if (r.has("stops")) return r.getJSONArray("stops");
        }
        return new JSONArray();
    }
}
