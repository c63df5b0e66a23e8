/*
 * Base class for the Robolectric tests. Before each test it takes the fresh Robolectric
 * application, copies the seed collector state to a temp file, and starts a CollectorServer on a
 * free port that Prefs.API_BASE points at. It also opens Db for this application, stores the
 * server's token and grants every runtime permission the app uses. After each test it stops the
 * server and clears the static singletons that would still hold the previous application. The
 * helpers simulate a user and a host: they idle or poll the main looper, deliver GPS fixes, launch
 * MainActivity, switch tabs, click, build services from recorded start intents, load a trip's
 * stops and read the server's state.
 */
package xyz.syvoro.groundboots;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import collector.CollectorServer;
import xyz.syvoro.groundboots.data.Db;
import xyz.syvoro.groundboots.api.ApiClient;
import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.data.Stop;

/** The app under Robolectric with the collector stand-in seeded from stubs/collector/state.json. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
    /**
     * The server is started with this token, and Prefs is given the same one, so requests are
     * accepted unless a test replaces it.
     */
    protected static final String TOKEN = "test-token";
    protected Application app;
    protected CollectorServer server;
    protected Db db;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.prepare(app);
        // Each test gets its own temp copy of the seed state, so its writes never reach the seed
        // file or another test.
        File state = File.createTempFile("collector", ".json");
        state.deleteOnExit();
        Files.copy(new File("stubs/collector/state.json").toPath(), state.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = CollectorServer.start(0, TOKEN, state);
        Prefs.API_BASE = "http://127.0.0.1:" + server.port();
        db = Db.get(app);
        // A thread of the last test (its sky fetch, say) can reopen Db for the old app after stopHost:
        // this test starts from its own app's database all the same.
        if (!db.getReadableDatabase().getPath().equals(app.getDatabasePath(Db.NAME).getPath())) {
            db.close();
            Field fd = Db.class.getDeclaredField("sInstance");
            fd.setAccessible(true);
            fd.set(null, null);
            db = Db.get(app);
        }
        // The token is stored after Db is settled, because Prefs and the later helpers run against
        // this application.
        Prefs.setToken(app, TOKEN);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** Robolectric makes a new app each test but keeps statics: drop the singletons bound to the old one. */
    @After
    public void stopHost() throws Exception {
        server.stop();
        // Db is closed before its static instance is cleared, so the open database is released and
        // not just dropped.
        Db.get(app).close();
        // Each pair is a class name and a static field. Maps are emptied in place, and any other
        // value is set to null, so the next Robolectric application starts without instances tied
        // to this one.
        for (String[] f : new String[][]{{Db.class.getName(), "sInstance"},
                {WorkManagerImpl.class.getName(), "sDefaultInstance"}, {WorkManagerImpl.class.getName(), "sDelegatedInstance"},
                {"androidx.startup.AppInitializer", "sInstance"}, {"androidx.core.content.FileProvider", "sCache"}}) {
            Field fd = Class.forName(f[0]).getDeclaredField(f[1]);
            fd.setAccessible(true);
            if (fd.get(null) instanceof java.util.Map) ((java.util.Map<?, ?>) fd.get(null)).clear(); else fd.set(null, null);
        }
    }

    protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Idles the main looper until the condition holds (background threads post their results there). */
    protected static void waitFor(String what, BooleanSupplier ok) throws InterruptedException {
        // nanoTime gives a 15 s deadline unaffected by wall-clock changes. A condition never met
        // fails with the given description.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!ok.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what);
            idle();
            // Sleeping 20 ms between idles gives background threads time to post before the next
            // check.
            Thread.sleep(20);
        }
    }

    /** A fix from the device's GPS, as the host delivers it. */
    protected Location fix(double lat, double lon, float speed, long timeMs) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lon); l.setAccuracy(5); l.setSpeed(speed); l.setTime(timeMs);
        // The fix carries the current device uptime. Advancing the looper clock between fixes, as
        // RouteWatchTest does, spaces successive fixes apart.
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // The shadow delivers the fix to listeners registered with the LocationManager. Idling
        // runs any work they post to the main looper.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        idle();
        return l;
    }

    protected MainActivity launchMain() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c.get();
    }

    /**
     * Selecting the navigation item replaces the fragment in R.id.content, and the fragment shown
     * afterwards is returned, so earlier references go stale.
     */
    protected Fragment tab(MainActivity a, int itemId) {
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(itemId);
        idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    protected static void click(View v, int id) { v.findViewById(id).performClick(); idle(); }

    /** Creates the service that the app last asked the host to start, as Android would. */
    protected <T extends Service> T startedService(Class<T> cls) {
        // Recorded start intents are consumed in order, and those for other services are
        // discarded. The first match is created with start id 1, and if none matches the test
        // fails.
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (cls.getName().equals(i.getComponent().getClassName())) {
                return Robolectric.buildService(cls, i).create().startCommand(0, 1).get();
            }
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    /** The trip's stops from the collector into Db, as the Settings tab loads them. */
    protected List<Stop> loadRoute(String trip) throws Exception {
        // The route is fetched and parsed through ApiClient as the app does. Each stop gets its
        // list index as the second argument to Stop.fromJson.
        JSONArray arr = ApiClient.parseRouteStops(ApiClient.fetchRoute(app, trip).body);
        List<Stop> stops = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) stops.add(Stop.fromJson(arr.getJSONObject(i), i));
        db.replaceStops(stops, trip);
        return stops;
    }

    protected static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    protected static String text(android.app.Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

    /**
     * optJSONArray and optJSONObject give null when the key is absent, so callers read a missing
     * list or active state as null.
     */
    protected JSONArray serverList(String key) { return server.state().optJSONArray(key); }

    protected JSONObject serverActive() { return server.state().optJSONObject("active"); }
}
