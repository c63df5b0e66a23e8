/*
 * Shows the next uncompleted stop and lets the user open the observation form, skip the stop,
 * navigate to it, or move its stored coordinates to the current GPS fix. refresh is the one place
 * that picks the stop and redraws the views. It runs on resume, on onStateChanged, after a skip,
 * after a pin move and whenever fetchLocation gets a fix. currentStop and lastLoc are the shared
 * state: pickNext uses lastLoc to choose currentStop, and the button handlers act on whatever
 * currentStop holds when clicked. Moving a pin writes the local Db first, then sends a patch to
 * the server on a background thread.
 */
package xyz.syvoro.groundboots.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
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

import java.util.List;

import org.json.JSONObject;

import xyz.syvoro.groundboots.MainActivity;
import xyz.syvoro.groundboots.R;
import xyz.syvoro.groundboots.api.ApiClient;
import xyz.syvoro.groundboots.api.SubmitWorker;
import xyz.syvoro.groundboots.data.Db;
import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.data.Stop;

/**
 * CollectFragment shows the next stop to navigate to and provides
 * buttons for data collection, navigation, and skip.
 */
public class CollectFragment extends Fragment implements MainActivity.StateAware {

    private TextView tvStop;
    private TextView tvMeta;
    private TextView tvQueue;
    private Button btnCollect;
    private Button btnFree;
    private Button btnSkip;
    private Button btnDirections;
    private Button btnMovePin;

    /**
     * Set only by refresh. It is null when every stop is completed or the list is empty, which is
     * why each handler checks it first.
     */
    private Stop currentStop;
    /**
     * Last fix from fetchLocation. It stays null until a fix arrives; until then pickNext falls
     * back to list order and no distance is shown.
     */
    private Location lastLoc;

    @Nullable
    @Override
    public View onCreateView(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.fragment_collect, container, false);
        tvStop = v.findViewById(R.id.tv_stop);
        tvMeta = v.findViewById(R.id.tv_meta);
        tvQueue = v.findViewById(R.id.tv_queue);
        btnCollect = v.findViewById(R.id.btn_collect);
        btnFree = v.findViewById(R.id.btn_free);
        btnSkip = v.findViewById(R.id.btn_skip);
        btnDirections = v.findViewById(R.id.btn_directions);
        btnMovePin = v.findViewById(R.id.btn_move_pin);

        // With no current stop the form opens without a stop id. The free button always opens it
        // without a stop.
        btnCollect.setOnClickListener(x -> openForm(currentStop != null ? currentStop.stopId : null, false));
        btnFree.setOnClickListener(x -> openForm(null, true));
        btnSkip.setOnClickListener(x -> {
            if (currentStop != null) {
                // Once the stop is completed, pickNext passes over it, so the refresh below shows
                // the following stop.
                Db.get(requireContext()).markStopCompleted(currentStop.stopId, true);
                refresh();
            }
        });
        btnDirections.setOnClickListener(x -> openDirections());
        btnMovePin.setOnClickListener(x -> confirmMovePin());

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The location request is asynchronous, so refresh first runs with the previous lastLoc,
        // and fetchLocation triggers a second refresh when a fix arrives.
        fetchLocation();
        refresh();
    }

    @Override
    public void onStateChanged() {
        refresh();
    }

    private void fetchLocation() {
        if (!isAdded()) return;
        // Without fine-location permission nothing is requested and lastLoc keeps its old value.
        if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        FusedLocationProviderClient fused = LocationServices.getFusedLocationProviderClient(requireContext());
        // Permission can be revoked between the check and the call, which shows up as a
        // SecurityException; the request is then dropped without a message.
        try {
            fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener(loc -> {
                    // The callback can arrive after the fragment is detached, when requireContext
                    // would throw.
                    if (!isAdded()) return;
                    if (loc != null) {
                        lastLoc = loc;
                        refresh();
                    }
                });
        } catch (SecurityException ignored) { }
    }

    private void refresh() {
        if (!isAdded()) return;
        Db db = Db.get(requireContext());
        List<Stop> stops = db.listStops();
        boolean sortByDist = Prefs.sortByDistance(requireContext());
        currentStop = pickNext(stops, sortByDist);

        boolean hasStop = (currentStop != null);
        // Directions and move-pin need a stop, so they are disabled when there is none; skip is
        // set in the branches below.
        btnDirections.setEnabled(hasStop);
        btnMovePin.setEnabled(hasStop);

        if (currentStop == null) {
            tvStop.setText(getString(R.string.no_next_stop));
            tvMeta.setText("");
            btnSkip.setEnabled(false);
        } else {
            tvStop.setText(currentStop.name);
            String distPart = "";
            if (lastLoc != null) {
                double km = currentStop.distanceKm(lastLoc.getLatitude(), lastLoc.getLongitude());
                // Under 1 km the distance is shown in whole metres, otherwise in km with one
                // decimal: 0.4567 km gives Math.round(456.7) = 457 m, and 2.345 km gives 2.3 km.
                String dStr = km < 1.0 ? Math.round(km * 1000) + " m" : String.format("%.1f km", km);
                distPart = " · 📍 " + dStr;
            }
            String mode = sortByDist ? "nearest" : "next in order";
            tvMeta.setText(String.format("%s · %.4f, %.4f · %s%s",
                mode, currentStop.lat, currentStop.lon,
                currentStop.types == null ? "—" : currentStop.types, distPart));
            btnSkip.setEnabled(true);
        }

        int q = db.queuedCount();
        tvQueue.setText(getString(R.string.queue_pending, q));
        // Every refresh with a non-empty queue calls SubmitWorker.kick again.
        if (q > 0) SubmitWorker.kick(requireContext());
    }

    private Stop pickNext(List<Stop> stops, boolean sortByDist) {
        // Nearest mode needs a fix. Without lastLoc it uses list order, the same as when sorting
        // is off.
        if (sortByDist && lastLoc != null) {
            Stop best = null;
            double bestD = Double.MAX_VALUE;
            double mlat = lastLoc.getLatitude();
            double mlon = lastLoc.getLongitude();
            for (Stop s : stops) {
                if (s.completed) continue;
                double d = s.distanceKm(mlat, mlon);
                // Strict less-than keeps the earlier stop in the list when distances are equal. If
                // all stops are completed, best stays null.
                if (d < bestD) {
                    bestD = d;
                    best = s;
                }
            }
            return best;
        }
        // Returns the first uncompleted stop in the order listStops gives, or null for an empty or
        // fully completed list.
        for (Stop s : stops) {
            if (!s.completed) return s;
        }
        return null;
    }

    private void openDirections() {
        if (currentStop == null) return;
        // Prefer Google Maps navigation intent, fall back to a generic geo URI.
        Uri nav = Uri.parse("google.navigation:q=" + currentStop.lat + "," + currentStop.lon);
        Intent i = new Intent(Intent.ACTION_VIEW, nav);
        i.setPackage("com.google.android.apps.maps");
        // If no activity in the named maps package handles the navigation URI, a generic geo URI
        // is used instead, labelled with the URI-encoded stop name, so any map app can take it.
        if (i.resolveActivity(requireContext().getPackageManager()) == null) {
            i = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + currentStop.lat + "," + currentStop.lon
                    + "?q=" + currentStop.lat + "," + currentStop.lon
                    + "(" + Uri.encode(currentStop.name) + ")"));
        }
        // Even the geo fallback may have no handler, which startActivity reports as
        // ActivityNotFoundException.
        try { startActivity(i); }
        catch (android.content.ActivityNotFoundException none) {
            Toast.makeText(requireContext(), "No map app installed", Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmMovePin() {
        if (currentStop == null) return;
        if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(requireContext(), "Location permission needed", Toast.LENGTH_SHORT).show();
            return;
        }
        // A fresh high-accuracy fix is requested here rather than reusing lastLoc, which may be
        // old.
        Toast.makeText(requireContext(), "Getting a GPS fix…", Toast.LENGTH_SHORT).show();
        FusedLocationProviderClient fused = LocationServices.getFusedLocationProviderClient(requireContext());
        try {
            fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener(loc -> {
                    if (!isAdded()) return;
                    if (loc == null) {
                        Toast.makeText(requireContext(), "No GPS fix — try again", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The fix's accuracy is passed along so the dialog can show it as ± metres,
                    // rounded to whole metres.
                    promptMovePin(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy());
                });
        } catch (SecurityException e) {
            Toast.makeText(requireContext(), "Location permission needed", Toast.LENGTH_SHORT).show();
        }
    }

    private void promptMovePin(double lat, double lon, float accuracy) {
        // The stop is captured now so the dialog moves this stop even if a refresh changes
        // currentStop while the dialog is open.
        Stop stop = currentStop;
        String msg = String.format("Move \"%s\" to your current position?\n\n%.5f, %.5f  (±%.0f m)",
            stop.name, lat, lon, accuracy);
        new AlertDialog.Builder(requireContext())
            .setTitle("Move pin to me")
            .setMessage(msg)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Move pin", (d, w) -> doMovePin(stop, lat, lon))
            .show();
    }

    private void doMovePin(Stop stop, double lat, double lon) {
        // The local row is updated and the view redrawn before the network call, so the new
        // position is kept even if the server patch fails.
        Db.get(requireContext()).updateStopLocation(stop.stopId, lat, lon);
        refresh();
        new Thread(() -> {
            ApiClient.Result r;
            try {
                JSONObject patch = new JSONObject();
                patch.put("latitude", lat);
                patch.put("longitude", lon);
                r = ApiClient.patchStop(requireContext(), stop.stopId, patch);
            } catch (Exception e) {
                // Any exception, including one from building the JSON, becomes a Result with code
                // -1 and the exception message instead of escaping the thread.
                r = new ApiClient.Result(-1, e.getMessage());
            }
            final boolean ok = r.ok();
            // No toast if the fragment was detached while the request ran, or before the toast.
            android.app.Activity act = getActivity();
            if (!isAdded() || act == null) return;
            // Toasts are shown on the UI thread, so the result message is posted there.
            act.runOnUiThread(() -> {
                if (isAdded()) Toast.makeText(requireContext(),
                    ok ? "Pin moved" : "Pin saved locally — server sync failed",
                    Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    private void openForm(@Nullable String stopId, boolean free) {
        Intent i = new Intent(requireContext(), ObservationFormActivity.class);
        // The stop_id and free extras are the only inputs given to the form. A collect click with
        // no current stop sets neither.
        if (stopId != null) i.putExtra("stop_id", stopId);
        if (free) i.putExtra("free", true);
        startActivity(i);
    }
}
