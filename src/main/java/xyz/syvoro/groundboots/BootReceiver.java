/*
 * Acts on the boot-completed broadcast and restarts each background service the stored state still
 * calls for. Live drive resumes only if the persisted drive_active flag is set. Route watching
 * also needs at least one stored stop.
 */
package xyz.syvoro.groundboots;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import xyz.syvoro.groundboots.api.SubmitWorker;
import xyz.syvoro.groundboots.data.Db;
import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.service.AutoDriveService;
import xyz.syvoro.groundboots.service.AutoMode;
import xyz.syvoro.groundboots.service.DriveLiveService;
import xyz.syvoro.groundboots.service.RouteWatchService;

/** Re-arm services after reboot and flush any unsent submissions. */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Any other action returns at once, so the restarts below happen only after a boot.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        Db db = Db.get(ctx);
        if (db.getBool("drive_active", false)) DriveLiveService.start(ctx);
        if (AutoMode.watchNeeded(ctx) && !db.listStops().isEmpty()) RouteWatchService.start(ctx);
        if (Prefs.autoMode(ctx)) AutoDriveService.start(ctx);
        SubmitWorker.kick(ctx);
    }
}
