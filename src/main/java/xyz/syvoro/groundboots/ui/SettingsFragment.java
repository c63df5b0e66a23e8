/*
 * Settings screen that edits the token and trip id, lists the collector's trips, loads a trip's
 * stops into Db and switches auto mode and sky alerts. Network calls run on plain background
 * threads and report back through show, which only touches the view while the fragment is
 * attached. onStateChanged pulls both switches from Prefs, and the auto listener acts only when
 * the new value differs from Prefs, so these refreshes don't call AutoMode.set again. Loading a
 * trip writes the stops to Db, tells the collector, then broadcasts STATE_CHANGED and refreshes
 * the widgets so other screens reread the data.
 */
package xyz.syvoro.groundboots.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import xyz.syvoro.groundboots.MainActivity;
import xyz.syvoro.groundboots.R;
import xyz.syvoro.groundboots.api.ApiClient;
import xyz.syvoro.groundboots.data.Db;
import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.data.Stop;
import xyz.syvoro.groundboots.service.AutoMode;
import xyz.syvoro.groundboots.service.RouteWatchService;
import xyz.syvoro.groundboots.widget.GroundBootsWidget;

/** Settings tab: server token and trip, the collector's trips, loading a trip's stops, the switches. */
public class SettingsFragment extends Fragment implements MainActivity.StateAware {

    private EditText etToken, etTrip;
    private Spinner spTrips;
    private CheckBox cbAuto, cbSky;
    private TextView tvStatus;
    /** Trip ids behind the spinner rows; row 0 is the "pick a trip" placeholder. */
    private final List<String> tripIds = new ArrayList<>();

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        Context ctx = requireContext();
        etToken = v.findViewById(R.id.et_token);
        etTrip = v.findViewById(R.id.et_trip);
        spTrips = v.findViewById(R.id.sp_trips);
        cbAuto = v.findViewById(R.id.cb_auto_drive);
        cbSky = v.findViewById(R.id.cb_sky_notify);
        tvStatus = v.findViewById(R.id.tv_settings_status);

        etToken.setText(Prefs.token(ctx));
        etTrip.setText(Prefs.tripId(ctx));
        // Sets the checkboxes before their listeners are attached below, so this first fill
        // triggers no service starts or collector pushes.
        onStateChanged();

        v.findViewById(R.id.btn_save).setOnClickListener(x -> save());
        v.findViewById(R.id.btn_refresh_trips).setOnClickListener(x -> refreshTrips());
        v.findViewById(R.id.btn_load_trip).setOnClickListener(x -> loadTrip());
        v.findViewById(R.id.btn_new_trip).setOnClickListener(x -> newTrip());
        spTrips.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View view, int pos, long id) {
                // Row 0 is the placeholder and is ignored; the size check covers a selection
                // before the list is filled.
                if (pos > 0 && pos < tripIds.size()) etTrip.setText(tripIds.get(pos));
            }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });
        cbAuto.setOnCheckedChangeListener((b, on) -> {
            // onStateChanged's setChecked also reaches this listener; comparing with Prefs means
            // only a real change calls AutoMode.set.
            if (on != Prefs.autoMode(requireContext())) AutoMode.set(requireContext(), on);
        });
        cbSky.setOnCheckedChangeListener((b, on) -> {
            Prefs.setSkyNotify(requireContext(), on);
            // Recomputed after every change, since the route watch is also needed while auto mode
            // is on.
            if (AutoMode.watchNeeded(requireContext())) RouteWatchService.start(requireContext());
            else RouteWatchService.stop(requireContext());
        });
        return v;
    }

    @Override
    public void onStateChanged() {
        // Called from outside the view's lifetime too, so it returns while detached, before the
        // views are touched.
        if (!isAdded()) return;
        cbAuto.setChecked(Prefs.autoMode(requireContext()));
        cbSky.setChecked(Prefs.skyNotify(requireContext()));
    }

    private void save() {
        Context app = requireContext().getApplicationContext();
        // Saved locally before the collector call, so the local values stand even when the push
        // fails.
        Prefs.setToken(app, etToken.getText().toString().trim());
        String trip = etTrip.getText().toString().trim();
        Prefs.setTripId(app, trip);
        new Thread(() -> {
            ApiClient.Result r = ApiClient.pushActiveTrip(app, trip);
            // On failure the message shows the HTTP code and body that ApiClient returned.
            show(r.ok() ? "Saved · collector on trip " + trip : "Saved locally · collector: " + r.code + " " + r.body);
        }).start();
    }

    private void refreshTrips() {
        Context app = requireContext().getApplicationContext();
        tvStatus.setText("Fetching trips…");
        new Thread(() -> {
            ApiClient.Result r = ApiClient.fetchTrips(app);
            List<String> ids = new ArrayList<>(), labels = new ArrayList<>();
            // A null id paired with the placeholder label keeps row positions the same in tripIds
            // and the adapter.
            ids.add(null); labels.add("— pick a trip —");
            String msg;
            try {
                // Thrown so a failed request and a bad reply share the one failure message.
                if (!r.ok()) throw new Exception(r.code + " " + r.body);
                JSONArray arr = ApiClient.parseTrips(r.body);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject t = arr.getJSONObject(i);
                    ids.add(t.optString("trip_id"));
                    labels.add(t.optString("trip_id") + " — " + t.optString("name", ""));
                }
                msg = arr.length() + " trips found";
            } catch (Exception e) { msg = "Trips failed: " + e.getMessage(); }
            final String status = msg;
            // Checked again inside the posted runnable, since the fragment can be detached between
            // posting and running.
            if (!isAdded()) return;
            requireActivity().runOnUiThread(() -> {
                if (!isAdded()) return;
                // The id list is replaced on the UI thread, together with the adapter, so the
                // selection listener always sees matching rows.
                tripIds.clear(); tripIds.addAll(ids);
                ArrayAdapter<String> ad = new ArrayAdapter<>(requireContext(),
                        android.R.layout.simple_spinner_item, labels);
                ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spTrips.setAdapter(ad);
                tvStatus.setText(status);
            });
        }).start();
    }

    private void loadTrip() {
        String trip = tripOrRefuse();
        if (trip == null) return;
        Context app = requireContext().getApplicationContext();
        tvStatus.setText("Loading " + trip + "…");
        new Thread(() -> {
            ApiClient.Result r = ApiClient.fetchRoute(app, trip);
            if (!r.ok()) { show("Load failed: " + r.code + " " + r.body); return; }
            List<Stop> stops = new ArrayList<>();
            try {
                JSONArray arr = ApiClient.parseRouteStops(r.body);
                // Each stop's ord is its index in the collector's list, so route order follows the
                // reply.
                for (int i = 0; i < arr.length(); i++) stops.add(Stop.fromJson(arr.getJSONObject(i), i));
            } catch (Exception e) { show("Load failed: " + e.getMessage()); return; }
            // Stops are stored before the collector push and the broadcast, so listeners read the
            // new stops.
            Db.get(app).replaceStops(stops, trip);
            ApiClient.pushActiveTrip(app, trip);
            app.sendBroadcast(new Intent("xyz.syvoro.groundboots.STATE_CHANGED").setPackage(app.getPackageName()));
            GroundBootsWidget.refreshAll(app);
            // Only starts the watch; one already running for the old trip is left as it is.
            if (AutoMode.watchNeeded(app)) RouteWatchService.start(app);
            show(stops.size() + " stops loaded for " + trip);
        }).start();
    }

    private void newTrip() {
        String trip = tripOrRefuse();
        if (trip == null) return;
        Context app = requireContext().getApplicationContext();
        new Thread(() -> {
            // The typed id is passed for both of the first two arguments.
            ApiClient.Result r = ApiClient.createTrip(app, trip, trip, null);
            if (!r.ok()) { show("Create failed: " + r.code + " " + r.body); return; }
            // The trip id is stored only after the collector accepts the trip.
            Prefs.setTripId(app, trip);
            ApiClient.pushActiveTrip(app, trip);
            show("Trip " + trip + " created");
        }).start();
    }

    /** The typed trip id, or null with a message when it is empty. */
    private String tripOrRefuse() {
        String trip = etTrip.getText().toString().trim();
        if (trip.isEmpty()) tvStatus.setText("Enter a trip id first");
        // An empty or blank entry returns null, and the caller then does nothing.
        return trip.isEmpty() ? null : trip;
    }

    /**
     * Callable from any thread; both checks skip the update once the fragment is detached.
     */
    private void show(String msg) {
        if (!isAdded()) return;
        requireActivity().runOnUiThread(() -> { if (isAdded()) tvStatus.setText(msg); });
    }
}
