/*
 * Displays live tracking status and session totals read from the Db, and drops quick observation
 * pins at the current GPS fix. Two toggle buttons ask DriveLiveService to toggle "drive" or "foot"
 * mode; this fragment only reads the resulting state back. refresh redraws everything and runs on
 * resume, on onStateChanged, and every 1.5 s through the ticker while the fragment is resumed. A
 * quick pin is queued locally as an Observation, then SubmitWorker is kicked and a state broadcast
 * limited to this package is sent.
 */
package xyz.syvoro.groundboots.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import xyz.syvoro.groundboots.MainActivity;
import xyz.syvoro.groundboots.R;
import xyz.syvoro.groundboots.api.SubmitWorker;
import xyz.syvoro.groundboots.data.Db;
import xyz.syvoro.groundboots.data.Observation;
import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.service.DriveLiveService;

/**
 * DriveFragment shows live drive mode status, recording state, and quick-pin buttons.
 */
public class DriveFragment extends Fragment implements MainActivity.StateAware {

    private TextView tvState;
    private TextView tvPulse;
    private View vLiveDot;
    private TextView tvSession;
    private TextView tvSamples;
    private TextView tvPoints;
    private TextView tvDistance;
    private TextView tvDeadZones;
    private TextView tvDuration;
    private TextView tvModeLabel;
    private Button btnToggle;
    private Button btnHike;

    /**
     * The handler is bound to the main looper, so tick and refresh run on the UI thread.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh();
            // Reposting itself makes a 1.5 s loop that runs until onPause removes the pending
            // callback.
            ticker.postDelayed(this, 1500);
        }
    };

    @Nullable
    @Override
    public View onCreateView(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.fragment_drive, container, false);
        tvState = v.findViewById(R.id.tv_drive_state);
        tvPulse = v.findViewById(R.id.tv_drive_pulse);
        vLiveDot = v.findViewById(R.id.v_live_dot);
        tvSession = v.findViewById(R.id.tv_drive_session);
        tvSamples = v.findViewById(R.id.tv_drive_samples);
        tvPoints = v.findViewById(R.id.tv_drive_points);
        tvDistance = v.findViewById(R.id.tv_drive_distance);
        tvDeadZones = v.findViewById(R.id.tv_drive_deadzones);
        tvDuration = v.findViewById(R.id.tv_drive_duration);
        tvModeLabel = v.findViewById(R.id.tv_mode_label);
        btnToggle = v.findViewById(R.id.btn_drive_toggle);
        btnToggle.setOnClickListener(x -> DriveLiveService.toggle(requireContext(), "drive"));

        btnHike = v.findViewById(R.id.btn_hike_toggle);
        btnHike.setOnClickListener(x -> DriveLiveService.toggle(requireContext(), "foot"));

        // Each quick button passes a type key stored on the observation and a label used in its
        // name and toast.
        v.findViewById(R.id.btn_quick_ev).setOnClickListener(x -> quickPin("ev_charging", "EV charger"));
        v.findViewById(R.id.btn_quick_fuel).setOnClickListener(x -> quickPin("fuel", "Fuel station"));
        v.findViewById(R.id.btn_quick_wildlife).setOnClickListener(x -> quickPin("roadkill", "Wildlife"));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
        // The first tick comes 1.5 s after this immediate refresh.
        ticker.postDelayed(tick, 1500);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending callback breaks the self-reposting chain, so refresh stops while
        // paused; onResume starts a new chain.
        ticker.removeCallbacks(tick);
    }

    @Override
    public void onStateChanged() {
        refresh();
    }

    private void quickPin(String type, String label) {
        if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(requireContext(), "Need location permission", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(requireContext(), "Getting GPS…", Toast.LENGTH_SHORT).show();
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(requireContext());
        // The fix arrives asynchronously, and both listeners check isAdded because the fragment
        // may be detached by then.
        client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
            .addOnSuccessListener(loc -> {
                if (!isAdded()) return;
                if (loc == null) {
                    Toast.makeText(requireContext(), "No GPS fix", Toast.LENGTH_SHORT).show();
                    return;
                }
                savePin(type, label, loc);
            })
            .addOnFailureListener(e -> {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "GPS error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            });
    }

    private void savePin(String type, String label, Location loc) {
        Observation o = Observation.create();
        o.type = type;
        o.lat = loc.getLatitude();
        o.lon = loc.getLongitude();
        // Without an accuracy estimate, 0.0 is stored.
        o.accuracy = loc.hasAccuracy() ? loc.getAccuracy() : 0.0;
        // The name joins the label with the local time in a fixed US format of month, day and
        // 24-hour time.
        o.stopName = label + " — " + new SimpleDateFormat("MMM d HH:mm", Locale.US).format(new Date());
        o.notes = "Quick pin from Drive tab";
        o.tripId = Prefs.tripId(requireContext());
        // put declares a checked JSONException. If it were thrown, dataJson would keep the value
        // Observation.create gave it.
        try {
            JSONObject details = new JSONObject();
            details.put("locationName", o.stopName);
            details.put("quickPin", true);
            o.dataJson = details.toString();
        } catch (Exception ignored) {}

        Db.get(requireContext()).enqueueObservation(o);
        Toast.makeText(requireContext(),
            "Pinned " + label + " at " + String.format(Locale.US, "%.4f,%.4f", o.lat, o.lon),
            Toast.LENGTH_LONG).show();

        SubmitWorker.kick(requireContext());
        // setPackage limits the broadcast to this app's own package.
        requireContext().sendBroadcast(new Intent("xyz.syvoro.groundboots.STATE_CHANGED")
            .setPackage(requireContext().getPackageName()));
    }

    private void refresh() {
        if (!isAdded()) return;
        Db db = Db.get(requireContext());
        boolean active = db.getBool("drive_active", false);
        // drive_mode defaults to "drive", so any stored value other than "foot" counts as driving.
        boolean foot = "foot".equals(db.getKv("drive_mode", "drive"));
        boolean footActive = active && foot;
        boolean driveActive = active && !foot;
        if (tvModeLabel != null) tvModeLabel.setText(footActive ? "HIKE LIVE" : "DRIVE LIVE");
        tvState.setText(active ? (foot ? "Hike: On" : "Drive: On") : "Idle");
        // Each button reflects only its own mode. While a drive runs, the hike button still reads
        // Start Hike.
        btnToggle.setText(driveActive ? "🚗 Stop Drive" : "🚗 Start Drive");
        btnHike.setText(footActive ? "🥾 Stop Hike" : "🥾 Start Hike (on foot)");

        String sessionId = db.getKv("drive_session", null);
        tvSession.setText(sessionId == null ? "—" : sessionId);

        int points = 0;
        int deadZones = 0;
        double distanceM = 0.0;
        long startedTs = 0;
        // Without a session id or stored totals, all counters show zero and the duration stays
        // hidden.
        if (sessionId != null) {
            ContentValues session = db.readSessionTotals(sessionId);
            if (session != null) {
                points = session.getAsInteger("samples");
                deadZones = session.getAsInteger("dead_zones");
                distanceM = session.getAsDouble("distance_m");
                startedTs = session.getAsLong("started_ts");
            }
        }
        tvPoints.setText(String.valueOf(points));
        tvDistance.setText(String.format(Locale.US, "%.1f km", distanceM / 1000.0));
        tvDeadZones.setText(String.valueOf(deadZones));

        if (active && startedTs > 0) {
            // started_ts is treated as seconds, matching currentTimeMillis divided by 1000.
            long durSec = (System.currentTimeMillis() / 1000) - startedTs;
            tvDuration.setText("Duration: " + formatDuration(durSec));
            tvPulse.setVisibility(View.VISIBLE);
            tvPulse.setText("LIVE");
            if (vLiveDot != null) {
                vLiveDot.setVisibility(View.VISIBLE);
                // Each refresh fades the dot to 0.3 over 700 ms and back over 700 ms. That is 1.4
                // s in all, inside the 1.5 s tick, so the pulse plays once per refresh.
                vLiveDot.animate().alpha(0.3f).setDuration(700)
                    .withEndAction(() -> vLiveDot.animate().alpha(1f).setDuration(700).start())
                    .start();
            }
        } else {
            tvDuration.setText("");
            tvPulse.setVisibility(View.GONE);
            if (vLiveDot != null) {
                vLiveDot.setVisibility(View.GONE);
                // Cancelling stops any fade still running from the last active refresh.
                vLiveDot.animate().cancel();
            }
        }

        int queued = db.queuedCount();
        int unsyncedSamples = db.unsyncedSampleCount();
        // Queued observations and unsynced samples are counted separately from the session totals
        // above.
        tvSamples.setText("Queued obs: " + queued + " · Unsynced samples: " + unsyncedSamples);
    }

    private static String formatDuration(long seconds) {
        // Example: 3725 s gives h=1, m=2, s=5 and "1:02:05". 125 s gives "2:05", because hours are
        // dropped when zero and minutes are not zero-padded.
        long h = seconds / 3600;
        long m = (seconds / 60) % 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }
}
