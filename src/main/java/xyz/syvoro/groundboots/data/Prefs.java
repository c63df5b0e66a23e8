package xyz.syvoro.groundboots.data;

import android.content.Context;

/**
 * App settings. Values live in Db's kv table, beside the trip_id and drive_mode that Db and
 * SyncState already write there.
 */
public final class Prefs {
    private Prefs() { }

    /**
     * The collector's base URL, from the system property groundboots.api; by default the collector
     * on this machine's loopback.
     */
    public static String API_BASE = System.getProperty("groundboots.api", "http://127.0.0.1:8765");

    public static String token(Context ctx) { return Db.get(ctx).getKv("token", ""); }

    public static void setToken(Context ctx, String token) { Db.get(ctx).setKv("token", token); }

    /** Never null: "" when no trip is chosen. */
    public static String tripId(Context ctx) { return Db.get(ctx).getKv("trip_id", ""); }

    public static void setTripId(Context ctx, String tripId) { Db.get(ctx).setKv("trip_id", tripId); }

    /** "drive" or "foot", as Db.startDriveSession stores it. */
    public static String driveMode(Context ctx) { return Db.get(ctx).getKv("drive_mode", "drive"); }

    /** Auto mode: proximity alerts and drive capture started by movement. */
    public static boolean autoMode(Context ctx) { return Db.get(ctx).getBool("auto_drive", false); }

    public static void setAutoDrive(Context ctx, boolean on) { Db.get(ctx).setBool("auto_drive", on); }

    public static boolean skyNotify(Context ctx) { return Db.get(ctx).getBool("sky_notify", true); }

    public static void setSkyNotify(Context ctx, boolean on) { Db.get(ctx).setBool("sky_notify", on); }

    public static boolean sortByDistance(Context ctx) { return Db.get(ctx).getBool("sort_by_distance", false); }

    public static void setSortByDistance(Context ctx, boolean on) { Db.get(ctx).setBool("sort_by_distance", on); }
}
