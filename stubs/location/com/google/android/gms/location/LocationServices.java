// Stand-in for the device's Google Play services location provider (only what the app calls), built on
// android.location.LocationManager so that the host's location fixes reach the app. Not the real library.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() { }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context ctx) {
        return new FusedLocationProviderClient(ctx.getApplicationContext());
    }
}
