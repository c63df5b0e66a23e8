package xyz.syvoro.groundboots.data;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;

/** One stops row, returned by Db.listStops / Db.getStop and written by Db.replaceStops. */
public class Stop {
    public String stopId;
    public String name;
    public double lat, lon;
    public String kind;
    public String types;      // comma list of observation type codes
    public int ord;           // place in the route, zero-based
    public boolean completed;

    public static Stop fromCursor(Cursor c) {
        Stop s = new Stop();
        s.stopId = c.getString(c.getColumnIndexOrThrow("stop_id"));
        s.name = c.getString(c.getColumnIndexOrThrow("name"));
        s.lat = c.getDouble(c.getColumnIndexOrThrow("lat"));
        s.lon = c.getDouble(c.getColumnIndexOrThrow("lon"));
        s.kind = c.getString(c.getColumnIndexOrThrow("kind"));
        s.types = c.getString(c.getColumnIndexOrThrow("types"));
        s.ord = c.getInt(c.getColumnIndexOrThrow("ord"));
        s.completed = c.getInt(c.getColumnIndexOrThrow("completed")) == 1;
        return s;
    }

    /**
     * A stop of the collector's route, with the keys ApiClient.createStop sends: stop_id, name,
     * latitude, longitude and observation_types as an array. ord is its place in the route.
     */
    public static Stop fromJson(JSONObject o, int ord) {
        Stop s = new Stop();
        s.stopId = o.optString("stop_id", null);
        s.name = o.optString("name", null);
        s.lat = o.optDouble("latitude", 0);
        s.lon = o.optDouble("longitude", 0);
        s.kind = o.optString("kind", null);
        JSONArray types = o.optJSONArray("observation_types");
        if (types != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < types.length(); i++) {
                if (sb.length() > 0) sb.append(',');
                sb.append(types.optString(i));
            }
            s.types = sb.toString();
        }
        s.ord = ord;
        return s;
    }

    /** Great-circle (haversine) distance in km from this stop to the given point. */
    public double distanceKm(double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat);
        double dLon = Math.toRadians(lon2 - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0088 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
