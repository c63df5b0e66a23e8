// Stand-in for the collector server, written for tests and the local start; not the real server.
package collector;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import org.json.*;

/**
 * Small in-memory collector answering what the app's ApiClient sends. State is seeded from a JSON
 * file and written back to it (pretty-printed) after every successful non-GET request. Requests
 * run on a small pool; state is only touched inside the synchronized dispatch().
 */
public final class CollectorServer {
    private static final String[] LISTS =
            {"trips", "stops", "observations", "completions", "drive_sessions", "passes"};

    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final String token;
    private final File stateFile;
    private final JSONObject st;

    /** Thrown by a handler to answer with this status and an {"error": message} body. */
    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        HttpError(int code, String msg) { super(msg); this.code = code; }
    }

    private record Part(String name, String filename, byte[] data) { }

    private CollectorServer(HttpServer server, String token, File stateFile, JSONObject st) {
        this.server = server;
        this.token = token;
        this.stateFile = stateFile;
        this.st = st;
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    /** Starts on 127.0.0.1 (port 0 = any free port). stateFile may be null to keep state in memory only. */
    public static CollectorServer start(int port, String token, File stateFile) throws IOException {
        Objects.requireNonNull(token, "token");
        JSONObject st;
        try {
            st = stateFile != null && stateFile.exists()
                    ? new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), UTF_8)) : new JSONObject();
            for (String k : LISTS) if (st.optJSONArray(k) == null) st.put(k, new JSONArray());
            JSONObject active = st.optJSONObject("active");
            if (active == null) st.put("active", active = new JSONObject());
            if (!active.has("trip_id")) active.put("trip_id", "");
            if (!active.has("auto_mode")) active.put("auto_mode", false);
            if (!active.has("drive_active")) active.put("drive_active", false);
        } catch (JSONException e) {
            throw new IOException("bad state file " + stateFile + ": " + e.getMessage(), e);
        }
        CollectorServer cs = new CollectorServer(
                HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), token, stateFile, st);
        cs.server.start();
        return cs;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    /** A deep copy of the current state. */
    public synchronized JSONObject state() {
        try { return new JSONObject(st.toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** --port N --token T --state FILE; keeps running until the process is stopped. */
    public static void main(String[] a) throws Exception {
        int port = 8765;
        String token = null;
        File state = null;
        for (int i = 0; i + 1 < a.length; i += 2) {
            if (a[i].equals("--port")) port = Integer.parseInt(a[i + 1]);
            else if (a[i].equals("--token")) token = a[i + 1];
            else if (a[i].equals("--state")) state = new File(a[i + 1]);
            else throw new IllegalArgumentException("unknown option " + a[i]);
        }
        if (token == null || a.length % 2 != 0) {
            System.err.println("usage: CollectorServer [--port N] --token T [--state FILE]");
            System.exit(2);
        }
        CollectorServer s = start(port, token, state);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("collector stand-in on http://127.0.0.1:" + s.port() + " state=" + state);
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
        int code = 200;
        String out;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (!token.equals(q.get("token"))) throw new HttpError(401, "missing or wrong token");
            out = dispatch(method, segments(path), q, body, ex.getRequestHeaders().getFirst("Content-Type"));
        } catch (HttpError e) {
            code = e.code; out = error(e.getMessage());
        } catch (JSONException e) {
            code = 400; out = error("bad request: " + e.getMessage());
        } catch (Exception e) {
            code = 500; out = error(String.valueOf(e));
        }
        System.out.println(method + " " + path + " " + code);
        byte[] bytes = out.getBytes(UTF_8);
        try (OutputStream os = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, bytes.length);
            os.write(bytes);
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static String error(String msg) { return "{\"error\":" + JSONObject.quote(msg) + "}"; }

    private static Map<String, String> query(String raw) throws HttpError {
        Map<String, String> q = new HashMap<>();
        if (raw != null && !raw.isEmpty()) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            q.put(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
        }
        return q;
    }

    private static List<String> segments(String rawPath) throws HttpError {
        List<String> p = new ArrayList<>();
        for (String s : rawPath.split("/")) if (!s.isEmpty()) p.add(decode(s));
        return p;
    }

    private static String decode(String s) throws HttpError {
        try { return URLDecoder.decode(s, UTF_8); }
        catch (IllegalArgumentException e) { throw new HttpError(400, "bad URL encoding: " + s); }
    }

    // ---- routing ----

    private synchronized String dispatch(String m, List<String> p, Map<String, String> q, byte[] body,
                                         String ctype) throws Exception {
        String out = route(m, p, q, body, ctype).toString();
        if (!m.equals("GET")) save();
        return out;
    }

    private JSONObject route(String m, List<String> p, Map<String, String> q, byte[] body, String ctype)
            throws Exception {
        String trip = q.getOrDefault("trip_id", "");
        switch (m + " /" + String.join("/", p)) {
            case "GET /trips": return obj("trips", list("trips"));
            case "POST /trips": return addTrip(json(body));
            case "GET /route": return obj("stops", select("stops", "trip_id", trip));
            case "POST /stops": return addStop(json(body));
            case "GET /active-trip": return st.getJSONObject("active");
            case "POST /active-trip": return setActive(json(body));
            case "POST /observations": return addObservation(body, ctype);
            case "POST /completions": return addCompletion(json(body));
            case "GET /completions": return completions(trip);
            case "DELETE /completions": return clearCompletions(trip, q.get("stop_name"));
            case "POST /drive/start": case "POST /drive/end": return drive(json(body));
            case "GET /sat/passes": return passes(q);
            default: break;
        }
        if (p.size() == 2) {
            String id = p.get(1);
            switch (m + " /" + p.get(0) + "/*") {
                case "PATCH /trips/*": return patch("trips", "trip_id", id, json(body));
                case "PATCH /stops/*": return patch("stops", "stop_id", id, json(body));
                case "PATCH /observations/*": return patch("observations", "observation_id", id, json(body));
                case "DELETE /observations/*": return remove("observations", "observation_id", id);
                default: break;
            }
        }
        throw new HttpError(404, "no such endpoint: " + m + " /" + String.join("/", p));
    }

    // ---- endpoints ----

    private JSONObject addTrip(JSONObject b) throws Exception {
        String id = b.optString("trip_id", "").trim();
        if (id.isEmpty()) throw new HttpError(400, "trip_id is required");
        if (indexOf("trips", "trip_id", id) >= 0) throw new HttpError(409, "trip exists: " + id);
        JSONObject t = obj("trip_id", id, "name", b.optString("name", id),
                "description", b.optString("description", ""));
        list("trips").put(t);
        return t;
    }

    private JSONObject addStop(JSONObject b) throws Exception {
        String trip = b.optString("trip_id", "").trim(), name = b.optString("name", "").trim();
        if (trip.isEmpty() || name.isEmpty()) throw new HttpError(400, "trip_id and name are required");
        JSONArray types = b.optJSONArray("observation_types");
        JSONObject s = obj("stop_id", newId("stop-", "stops", "stop_id"), "trip_id", trip, "name", name,
                "latitude", b.getDouble("latitude"), "longitude", b.getDouble("longitude"),
                "observation_types", types == null ? new JSONArray() : types);
        list("stops").put(s);
        return s;
    }

    private JSONObject setActive(JSONObject b) throws Exception {
        JSONObject a = st.getJSONObject("active");
        if (b.has("trip_id")) a.put("trip_id", b.getString("trip_id"));
        if (b.has("auto_mode")) a.put("auto_mode", b.getBoolean("auto_mode"));
        if (b.has("drive_active")) a.put("drive_active", b.getBoolean("drive_active"));
        return a;
    }

    /** Multipart (observation JSON part + photos/voice files, stored as name and size) or plain JSON. */
    private JSONObject addObservation(byte[] body, String ctype) throws Exception {
        JSONObject o = null;
        if (ctype != null && ctype.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            JSONArray photos = new JSONArray();
            JSONObject voice = null;
            for (Part part : multipart(body, boundary(ctype))) {
                if ("observation".equals(part.name())) o = new JSONObject(new String(part.data(), UTF_8));
                else if ("photos".equals(part.name())) photos.put(fileInfo(part));
                else if ("voice".equals(part.name())) voice = fileInfo(part);
            }
            if (o == null) throw new HttpError(400, "multipart body has no observation part");
            o.put("photos", photos);
            if (voice != null) o.put("voice", voice);
        } else {
            o = json(body);
        }
        String id = o.optString("observation_id", "").trim();
        if (id.isEmpty()) o.put("observation_id", id = newId("obs-srv-", "observations", "observation_id"));
        int i = indexOf("observations", "observation_id", id);
        if (i >= 0) list("observations").put(i, o); // a resent observation replaces the earlier copy
        else list("observations").put(o);
        return obj("results", new JSONArray().put(obj("observation_id", id)));
    }

    private JSONObject addCompletion(JSONObject b) throws Exception {
        String name = b.optString("stop_name", "").trim();
        if (name.isEmpty()) throw new HttpError(400, "stop_name is required");
        JSONObject row = obj("trip_id", b.optString("trip_id", ""), "stop_name", name,
                "action", b.optString("action", "completed"), "count", b.optInt("count", 1),
                "recorded_at", Instant.now().toString());
        if (b.has("latitude")) row.put("latitude", b.getDouble("latitude"));
        if (b.has("longitude")) row.put("longitude", b.getDouble("longitude"));
        list("completions").put(row);
        return row;
    }

    /** The trip's rows, plus per stop name the summed count of each action ("completed" always present). */
    private JSONObject completions(String trip) throws Exception {
        JSONArray rows = select("completions", "trip_id", trip);
        JSONObject am = new JSONObject();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            String name = r.optString("stop_name", ""), action = r.optString("action", "completed");
            JSONObject e = am.optJSONObject(name);
            if (e == null) am.put(name, e = obj("completed", 0));
            e.put(action, e.optInt(action, 0) + r.optInt("count", 1));
        }
        return obj("completions", rows, "amalgamated", am);
    }

    private JSONObject clearCompletions(String trip, String stop) throws Exception {
        JSONArray rows = list("completions"), keep = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            if (!trip.equals(r.optString("trip_id", ""))
                    || (stop != null && !stop.equals(r.optString("stop_name", "")))) keep.put(r);
        }
        st.put("completions", keep);
        return obj("removed", rows.length() - keep.length());
    }

    /** /drive/start and /drive/end both merge the body into the session, creating it if needed. */
    private JSONObject drive(JSONObject b) throws Exception {
        String id = b.optString("session_id", "").trim();
        if (id.isEmpty()) throw new HttpError(400, "session_id is required");
        int i = indexOf("drive_sessions", "session_id", id);
        JSONObject s = i >= 0 ? list("drive_sessions").getJSONObject(i) : obj("session_id", id);
        if (i < 0) list("drive_sessions").put(s);
        merge(s, b, "session_id");
        return s;
    }

    /** No orbits: stored passes whose peakTime is in [now, now + hours]; imagingOnly keeps those with products. */
    private JSONObject passes(Map<String, String> q) throws Exception {
        double hours;
        try { hours = Double.parseDouble(q.getOrDefault("hours", "24")); }
        catch (NumberFormatException e) { throw new HttpError(400, "bad hours: " + q.get("hours")); }
        String io = q.getOrDefault("imagingOnly", "0");
        boolean imagingOnly = io.equals("1") || io.equalsIgnoreCase("true");
        long now = System.currentTimeMillis(), until = now + (long) (hours * 3_600_000L);
        JSONArray all = list("passes"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            long t;
            try { t = Instant.parse(p.optString("peakTime", "")).toEpochMilli(); }
            catch (RuntimeException e) { continue; }
            JSONArray products = p.optJSONArray("products");
            boolean imaging = products != null && products.length() > 0;
            if (t >= now && t <= until && (imaging || !imagingOnly)) out.put(p);
        }
        return obj("passes", out);
    }

    private JSONObject patch(String list, String key, String id, JSONObject b) throws Exception {
        int i = indexOf(list, key, id);
        if (i < 0) throw new HttpError(404, "unknown " + key + ": " + id);
        JSONObject t = list(list).getJSONObject(i);
        merge(t, b, key);
        return t;
    }

    private JSONObject remove(String list, String key, String id) throws Exception {
        int i = indexOf(list, key, id);
        if (i < 0) throw new HttpError(404, "unknown " + key + ": " + id);
        list(list).remove(i);
        return obj("deleted", id);
    }

    // ---- helpers ----

    private JSONArray list(String k) throws JSONException { return st.getJSONArray(k); }

    private int indexOf(String list, String key, String id) throws JSONException {
        JSONArray a = list(list);
        for (int i = 0; i < a.length(); i++) if (id.equals(a.getJSONObject(i).optString(key, null))) return i;
        return -1;
    }

    private JSONArray select(String list, String key, String value) throws JSONException {
        JSONArray a = list(list), out = new JSONArray();
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optString(key, "").equals(value)) out.put(a.get(i));
        return out;
    }

    /** prefix + (highest number already used with that prefix + 1), e.g. "stop-9". */
    private String newId(String prefix, String list, String key) throws JSONException {
        int max = 0;
        JSONArray a = list(list);
        for (int i = 0; i < a.length(); i++) {
            String n = a.getJSONObject(i).optString(key, "");
            if (n.startsWith(prefix) && n.substring(prefix.length()).matches("\\d{1,9}"))
                max = Math.max(max, Integer.parseInt(n.substring(prefix.length())));
        }
        return prefix + (max + 1);
    }

    /** Copies every field of b into t except the id key, which never changes. */
    private static void merge(JSONObject t, JSONObject b, String idKey) throws JSONException {
        for (Iterator<String> it = b.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals(idKey)) t.put(k, b.get(k));
        }
    }

    private static JSONObject json(byte[] body) throws JSONException { return new JSONObject(new String(body, UTF_8)); }

    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject fileInfo(Part p) throws JSONException {
        return obj("filename", p.filename() == null ? "" : p.filename(), "size", p.data().length);
    }

    private void save() throws IOException, JSONException {
        if (stateFile == null) return;
        Path target = stateFile.getAbsoluteFile().toPath(), tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(tmp, (st.toString(2) + "\n").getBytes(UTF_8));
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // ---- multipart/form-data ----

    private static String boundary(String ctype) throws HttpError {
        Matcher mt = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(ctype);
        if (!mt.find()) throw new HttpError(400, "multipart Content-Type without boundary");
        return mt.group(1).trim();
    }

    private static List<Part> multipart(byte[] b, String boundary) throws HttpError {
        byte[] first = ("--" + boundary).getBytes(ISO_8859_1), next = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = find(b, first, 0);
        if (pos < 0) throw new HttpError(400, "multipart boundary not found in body");
        pos += first.length;
        while (!(pos + 1 < b.length && b[pos] == '-' && b[pos + 1] == '-')) { // "--" after a boundary ends the body
            int headerEnd = find(b, blank, pos);
            if (headerEnd < 0) throw new HttpError(400, "multipart part without headers");
            String headers = new String(b, pos, headerEnd - pos, UTF_8);
            int start = headerEnd + blank.length, end = find(b, next, start);
            if (end < 0) throw new HttpError(400, "unterminated multipart part");
            parts.add(new Part(param(headers, "name"), param(headers, "filename"), Arrays.copyOfRange(b, start, end)));
            pos = end + next.length;
        }
        return parts;
    }

    private static String param(String headers, String key) {
        Matcher mt = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return mt.find() ? mt.group(1) : null;
    }

    private static int find(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
