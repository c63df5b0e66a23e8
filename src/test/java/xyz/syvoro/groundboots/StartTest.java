/*
 * Tests the app's start-up. App.onCreate must close a drive session left open and run the
 * auto-drive migration only once. MainActivity must open on Collect, show and then delete a saved
 * crash report, switch between the five tabs, enqueue the unique sync work and start the route
 * watch. A STATE_CHANGED broadcast must refresh the queue count on the shown tab.
 */
package xyz.syvoro.groundboots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import xyz.syvoro.groundboots.api.SubmitWorker;
import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.ui.CollectFragment;
import xyz.syvoro.groundboots.ui.DriveFragment;
import xyz.syvoro.groundboots.ui.HistoryFragment;
import xyz.syvoro.groundboots.ui.RouteFragment;
import xyz.syvoro.groundboots.ui.SettingsFragment;

public class StartTest extends TestBase {

    @Test
    public void appStartClosesStaleSessionsAndMigratesAutoModeOnce() {
        // Session times are in epoch seconds; this one began an hour ago.
        long old = System.currentTimeMillis() / 1000 - 3600;
        db.startDriveSession("stale", old, "t", "drive");
        // A "0" for the migration key leaves the migration not yet done, so the first onCreate
        // below performs it.
        db.setKv("auto_drive_migrated_v110", "0");
        Prefs.setAutoDrive(app, true);
        // The anonymous subclass calls the protected attachBaseContext in its initializer, so
        // onCreate runs against the test's application context.
        new App() { { attachBaseContext(app); } }.onCreate();
        assertTrue(db.readSessionTotals("stale").containsKey("ended_ts"));
        assertFalse(db.getBool("drive_active", true));
        // Although auto drive was set, the first start leaves auto mode off. After auto drive is
        // set again, the second start keeps it on, which shows the migration did not repeat.
        assertFalse(Prefs.autoMode(app));
        Prefs.setAutoDrive(app, true);
        new App() { { attachBaseContext(app); } }.onCreate();
        assertTrue("migration runs once", Prefs.autoMode(app));
    }

    @Test
    public void mainOpensOnCollectSwitchesTabsAndShowsLastCrash() throws Exception {
        // A crash file is written before launch. The activity must show its text in a dialog and
        // then delete the file.
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), App.CRASH_FILE))) { w.write("CRASH at now\nboom\n"); }
        MainActivity a = launchMain();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CollectFragment);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("crash dialog", d);
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("boom"));
        assertFalse(new File(app.getFilesDir(), App.CRASH_FILE).exists());
        assertTrue(tab(a, R.id.tab_route) instanceof RouteFragment);
        assertTrue(tab(a, R.id.tab_history) instanceof HistoryFragment);
        assertTrue(tab(a, R.id.tab_drive) instanceof DriveFragment);
        assertTrue(tab(a, R.id.tab_settings) instanceof SettingsFragment);
        // The unique work name must hold exactly one entry after launch, proving a sync was
        // enqueued.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SubmitWorker.UNIQUE).get();
        assertEquals("sync kicked", 1, work.size());
        // the route watch is started for sky alerts, which are on by default
        assertEquals("xyz.syvoro.groundboots.service.RouteWatchService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void stateChangedNudgesTheShownTab() {
        MainActivity a = launchMain();
        TextView queue = a.findViewById(R.id.tv_queue);
        assertEquals("Queue: 0 pending", queue.getText().toString());
        xyz.syvoro.groundboots.data.Observation o = xyz.syvoro.groundboots.data.Observation.create();
        o.type = "general";
        db.enqueueObservation(o);
        // setPackage makes the broadcast explicit to the app's own receivers. Idling lets the
        // shown tab re-read the queue count from Db.
        app.sendBroadcast(new Intent("xyz.syvoro.groundboots.STATE_CHANGED").setPackage(app.getPackageName()));
        idle();
        assertEquals("Queue: 1 pending", queue.getText().toString());
    }
}
