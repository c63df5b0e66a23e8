/*
 * Runs the app end to end as a single JUnit method, without assertions. It boots the application,
 * grants every permission the app asks for, and starts a CollectorServer on a seeded copy of the
 * state. Then it enters the token and trip in Settings, presses save, load and refresh, and draws
 * each of the five tabs to a PNG file. Background network calls finish only while the main looper
 * is idled, so every step is followed by a timed idle.
 */
package xyz.syvoro.groundboots;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import collector.CollectorServer;
import xyz.syvoro.groundboots.data.Prefs;

/**
 * The start (not a test): App, then MainActivity launched under Robolectric with the collector
 * stand-in running; the Settings tab given the stand-in's token and a trip, as a user would; each
 * tab drawn to target/screens/&lt;tab&gt;.png. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.prepare(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // The seed state is copied over the working file on each run, replacing what is there, so
        // every run starts from the seed contents.
        File state = new File("target/collector-state.json");
        Files.copy(new File("stubs/collector/state.json").toPath(), state.toPath(), StandardCopyOption.REPLACE_EXISTING);
        CollectorServer server = CollectorServer.start(0, "demo-token", state);
        Prefs.API_BASE = "http://127.0.0.1:" + server.port();

        // setup() creates, starts and resumes the activity. The Settings tab is then selected by
        // its navigation item id.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = a.findViewById(R.id.bottom_nav);
        nav.setSelectedItemId(R.id.tab_settings);
        idle(1000);
        ((EditText) a.findViewById(R.id.et_token)).setText("demo-token");
        ((EditText) a.findViewById(R.id.et_trip)).setText("banff-loop");
        // Save, load and refresh each reach the collector in the background. Each gets 1.5 s of
        // looper idling for its result to be shown.
        a.findViewById(R.id.btn_save).performClick();
        idle(1500);
        a.findViewById(R.id.btn_load_trip).performClick();
        idle(1500);
        a.findViewById(R.id.btn_refresh_trips).performClick();
        idle(1500);
        new File("target/screens").mkdirs();
        // These two arrays are parallel: names[i] is the file name for tabs[i], so both must keep
        // the same length and order.
        String[] names = {"settings", "collect", "route", "history", "drive"};
        int[] tabs = {R.id.tab_settings, R.id.tab_collect, R.id.tab_route, R.id.tab_history, R.id.tab_drive};
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            idle(500);
            View root = a.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. Drawing gives real pixels because
            // the class runs in Robolectric's native graphics mode.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            File png = new File("target/screens/" + names[i] + ".png");
            try (FileOutputStream o = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, o); }
            System.out.println("screen: " + png.getAbsolutePath());
        }
        // The server is stopped only after all five tabs are drawn, because a tab may still fetch
        // from it.
        server.stop();
    }

    /**
     * Idles the main looper every 20 ms until the given wall-clock time has passed. Unlike
     * TestBase.waitFor, it checks no condition and always waits the full duration.
     */
    private static void idle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
