package xyz.syvoro.groundboots.service;

import android.content.Context;
import android.content.Intent;

import xyz.syvoro.groundboots.api.ApiClient;
import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.ui.ServiceTrampolineActivity;
import xyz.syvoro.groundboots.widget.GroundBootsWidget;

/**
 * The one auto-mode switch: it arms the route watch's proximity alerts and lets AutoDriveService
 * start and stop drive capture on movement. Mirrored to the collector.
 */
public final class AutoMode {
    private AutoMode() { }

    /** RouteWatchService runs for proximity alerts (auto mode) or for the sky check on its fixes. */
    public static boolean watchNeeded(Context ctx) {
        return Prefs.autoMode(ctx) || Prefs.skyNotify(ctx);
    }

    public static void set(Context ctx, boolean on) {
        Context app = ctx.getApplicationContext();
        Prefs.setAutoDrive(app, on);
        if (on) AutoDriveService.start(app); else AutoDriveService.stop(app);
        if (watchNeeded(app)) RouteWatchService.start(app); else RouteWatchService.stop(app);
        // The collector is told too, or the next SyncState.pull would turn the flag back.
        new Thread(() -> ApiClient.pushState(app, null, on, null)).start();
        GroundBootsWidget.refreshAll(app);
    }

    /** A widget broadcast may not start a foreground service, so "on" goes through the trampoline. */
    public static void toggleFromWidget(Context ctx) {
        if (Prefs.autoMode(ctx)) { set(ctx, false); return; }
        ctx.startActivity(new Intent(ctx, ServiceTrampolineActivity.class)
                .putExtra(ServiceTrampolineActivity.EXTRA_OP, ServiceTrampolineActivity.OP_AUTO_ON)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
