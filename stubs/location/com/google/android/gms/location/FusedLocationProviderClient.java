// Stand-in for the device's Google Play services location provider: fixes come from the GPS provider of
// android.location.LocationManager; the Task is the real play-services-tasks one. Not the real library.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> LISTENERS = new HashMap<>();
    private final Context ctx;
    private final LocationManager lm;

    FusedLocationProviderClient(Context ctx) {
        this.ctx = ctx;
        this.lm = ctx.getSystemService(LocationManager.class);
    }

    /** One fresh fix; null when the provider gives none. Throws SecurityException without permission. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        TaskCompletionSource<Location> tcs = new TaskCompletionSource<>();
        CancellationSignal signal = new CancellationSignal();
        if (token != null) token.onCanceledRequested(signal::cancel);
        // The priority argument is ignored and only the GPS provider is asked, unlike the library,
        // which chooses its location sources by priority.
        lm.getCurrentLocation(LocationManager.GPS_PROVIDER, signal, ctx.getMainExecutor(), tcs::trySetResult);
        return tcs.getTask();
    }

    public Task<Void> requestLocationUpdates(LocationRequest req, LocationCallback cb, Looper looper) {
        LocationListener l = loc -> cb.onLocationResult(LocationResult.create(Collections.singletonList(loc)));
        synchronized (LISTENERS) {
            LocationListener old = LISTENERS.put(cb, l);
            if (old != null) lm.removeUpdates(old);
        }
        // Only the minimum interval and distance reach the provider; the request's priority and
        // intervalMillis are ignored here, unlike in the library.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, req.minUpdateIntervalMillis,
                req.minUpdateDistanceMeters, l, looper);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback cb) {
        LocationListener l;
        synchronized (LISTENERS) { l = LISTENERS.remove(cb); }
        if (l != null) lm.removeUpdates(l);
        return Tasks.forResult(null);
    }
}
