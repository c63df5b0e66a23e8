// Stand-in for the device's Google Play services location provider: how often and how far apart fixes come.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = Priority.PRIORITY_BALANCED_POWER_ACCURACY;

    final int priority;
    final long intervalMillis;
    long minUpdateIntervalMillis;
    float minUpdateDistanceMeters;

    private LocationRequest(int priority, long intervalMillis) {
        this.priority = priority;
        this.intervalMillis = intervalMillis;
        this.minUpdateIntervalMillis = intervalMillis;
    }

    public static final class Builder {
        private final LocationRequest r;

        public Builder(int priority, long intervalMillis) { r = new LocationRequest(priority, intervalMillis); }

        public Builder setMinUpdateIntervalMillis(long ms) { r.minUpdateIntervalMillis = ms; return this; }

        public Builder setMinUpdateDistanceMeters(float m) { r.minUpdateDistanceMeters = m; return this; }

        /**
         * Later setter calls still change the returned request here; the library's build() makes a
         * new one.
         */
        public LocationRequest build() { return r; }
    }
}
