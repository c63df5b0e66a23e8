/*
 * Drives auto mode with simulated GPS fixes on the Robolectric main looper, checking when
 * AutoDriveService opens and closes a drive session in the Db and what it reports to the
 * collector. Fixes go through fixAfter, which advances the looper clock and the fix timestamp by
 * the same number of seconds, so the time-based idle rule sees real elapsed time. Other tests
 * cover a hand-started session that auto mode leaves alone, and the service stopping itself when
 * the mode is off. The last test covers the widget toggle, which turns the mode on through
 * ServiceTrampolineActivity but turns it off straight from the widget tap.
 */
package xyz.syvoro.groundboots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;

import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.service.AutoDriveService;
import xyz.syvoro.groundboots.service.AutoMode;
import xyz.syvoro.groundboots.service.DriveLiveService;
import xyz.syvoro.groundboots.ui.ServiceTrampolineActivity;
import xyz.syvoro.groundboots.widget.GroundBootsWidget;

public class AutoModeTest extends TestBase {
    /**
     * Timestamp of the last fix in milliseconds; fixAfter moves it on so fix times and the looper
     * clock stay in step.
     */
    private long fixTime = System.currentTimeMillis();

    /** Simple names of the services the app asked to start and that are not created yet. */
    private List<String> requested() {
        // Each class name is cut to the part after its last dot, and start order is kept, so tests
        // compare the result with an ordered List.of.
        return shadowOf(app).getAllStartedServices().stream()
                .map(i -> i.getComponent().getClassName().replaceAll(".*\\.", "")).collect(Collectors.toList());
    }

    /** A fix secs after the previous one, the device clock moved on as far. */
    private void fixAfter(long secs, double lat, float speed) {
        // Idling first runs any delayed main-looper work that falls due in the gap. Then fixTime
        // grows by secs * 1000, so fixAfter(60, …) dates the fix 60000 ms after the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secs));
        fix(lat, -115.60, speed, fixTime += secs * 1000);
    }

    @Test
    public void autoModeStartsADriveOnSpeedAndEndsItAfterTenIdleMinutes() throws Exception {
        AutoMode.set(app, true);
        assertTrue(Prefs.autoMode(app));
        // Turning the mode on requests AutoDriveService first and RouteWatchService second, in
        // that order.
        assertEquals(List.of("AutoDriveService", "RouteWatchService"), requested());
        waitFor("collector told auto_mode", () -> serverActive().optBoolean("auto_mode"));
        startedService(AutoDriveService.class);
        // Cleared so that the next requested() shows only what the drive start asks for.
        shadowOf(app).clearStartedServices();

        // Speed 3 opens no session; speed 15 one minute later opens a drive-mode session and
        // requests DriveLiveService.
        fixAfter(0, 51.17, 3);
        assertFalse("walking pace starts nothing", db.getBool("drive_active", false));
        fixAfter(60, 51.18, 15);
        assertTrue(db.getBool("drive_active", false));
        String sid = db.getKv("drive_session", null);
        assertEquals("drive", db.getKv("drive_mode", null));
        assertEquals(List.of("DriveLiveService"), requested());
        waitFor("collector told drive_active", () -> serverActive().optBoolean("drive_active"));

        fixAfter(60, 51.19, 16);
        assertEquals("a moving fix keeps the session", sid, db.getKv("drive_session", null));
        // Worked case: after 590 s at speed 0 the session is still open. Ten more seconds make 600
        // s idle, and the next fix ends the session and writes ended_ts to its totals.
        fixAfter(590, 51.19, 0);
        assertTrue("idle for less than 600 s", db.getBool("drive_active", false));
        fixAfter(10, 51.19, 0);
        assertFalse(db.getBool("drive_active", true));
        assertTrue(db.readSessionTotals(sid).containsKey("ended_ts"));
        waitFor("collector told drive ended", () -> !serverActive().optBoolean("drive_active"));
    }

    @Test
    public void aSessionStartedByHandIsNotEndedByAutoMode() throws Exception {
        // Only the auto-drive preference is set, and a foot session is opened by hand before any
        // fix arrives.
        Prefs.setAutoDrive(app, true);
        AutoDriveService.start(app);
        startedService(AutoDriveService.class);
        DriveLiveService.start(app, "foot");
        String sid = db.getKv("drive_session", null);
        fixAfter(0, 51.19, 12);
        assertEquals("moving during a hand-started session opens no other", sid, db.getKv("drive_session", null));
        // An hour at speed 0 is far past the idle limit, yet the hand-started foot session stays
        // active and keeps its mode.
        fixAfter(3600, 51.19, 0);
        assertTrue(db.getBool("drive_active", false));
        assertEquals("foot", db.getKv("drive_mode", null));
    }

    @Test
    public void serviceStopsItselfWhenAutoModeIsOff() {
        AutoDriveService.start(app);
        // With auto mode never turned on, the service stops itself as soon as it starts, so a fast
        // fix afterwards opens nothing.
        assertTrue(shadowOf(startedService(AutoDriveService.class)).isStoppedBySelf());
        fixAfter(0, 51.19, 20);
        assertFalse(db.getBool("drive_active", false));
    }

    @Test
    public void widgetAutoToggleGoesThroughTheTrampolineWhenOffAndTurnsOffDirectlyWhenOn() throws Exception {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(GroundBootsWidget.class, R.layout.widget_main);
        View w = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        // Tapping while the mode is off does not flip the preference. The tap starts the
        // trampoline activity instead, carrying OP_AUTO_ON as its operation.
        click(w, R.id.w_auto_toggle);
        assertFalse("not switched from the broadcast itself", Prefs.autoMode(app));
        Intent tramp = shadowOf(app).getNextStartedActivity();
        assertEquals(ServiceTrampolineActivity.class.getName(), tramp.getComponent().getClassName());
        assertEquals(ServiceTrampolineActivity.OP_AUTO_ON, tramp.getStringExtra(ServiceTrampolineActivity.EXTRA_OP));

        // Building the trampoline activity performs the switch and finishes it at once, after
        // which the mode is on and AutoDriveService is requested.
        assertTrue(Robolectric.buildActivity(ServiceTrampolineActivity.class, tramp).setup().get().isFinishing());
        assertTrue(Prefs.autoMode(app));
        assertTrue(requested().contains("AutoDriveService"));
        waitFor("collector told auto_mode", () -> serverActive().optBoolean("auto_mode"));
        // The view is fetched again because the widget is redrawn after the change.
        w = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals("🤖 ON", ((TextView) w.findViewById(R.id.w_auto_toggle)).getText().toString());
        assertEquals("Auto: armed · watching", ((TextView) w.findViewById(R.id.w_drive_state)).getText().toString());

        // With the mode on, the tap turns it off directly: no activity starts, and
        // AutoDriveService is the next stopped service.
        click(w, R.id.w_auto_toggle);
        assertNull("turned off without the trampoline", shadowOf(app).getNextStartedActivity());
        assertFalse(Prefs.autoMode(app));
        assertEquals(AutoDriveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        waitFor("collector told auto off", () -> !serverActive().optBoolean("auto_mode"));
    }
}
