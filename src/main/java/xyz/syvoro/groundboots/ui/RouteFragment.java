/*
 * Shows the current trip's stops as a list under a total, done and remaining summary, and lets the
 * user sort, filter, add, complete and repin stops. onCreateView wires the views. The sort
 * buttons, the remaining checkbox, onResume, a new GPS fix and onStateChanged all lead to
 * refresh(), which reads the stop list from Db, filters and sorts it, and hands it to the inner
 * adapter. The last fix in lastLoc is shared by distance sorting, the row distance labels, adding
 * a stop and moving a pin. Server calls run on plain threads and post their results back through
 * the activity's UI thread.
 */
package xyz.syvoro.groundboots.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

import xyz.syvoro.groundboots.MainActivity;
import xyz.syvoro.groundboots.R;
import xyz.syvoro.groundboots.api.ApiClient;
import xyz.syvoro.groundboots.data.Db;
import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.data.Stop;

/** Route tab: trip summary + stops list, sort + show-remaining toggles. */
public class RouteFragment extends Fragment implements MainActivity.StateAware {

    private RecyclerView rv;
    private TextView tvTrip;
    private TextView tvMeta;
    private TextView tvEmpty;
    private StopAdapter adapter;
    private ToggleButton btnSortOrder;
    private ToggleButton btnSortDistance;
    private CheckBox cbRemaining;
    private android.widget.Button btnOpenMap;

    /**
     * Most recent fix from fetchLocation, null until one arrives; while null, rows show no
     * distance, distance sorting falls back to route order, and adding or repinning a stop is
     * refused.
     */
    private Location lastLoc;
    /**
     * sortByDistance mirrors the value saved in Prefs; remainingOnly is set only by the checkbox
     * listener and is never saved.
     */
    private boolean sortByDistance = false;
    private boolean remainingOnly = false;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_route, container, false);
        rv = v.findViewById(R.id.rv_stops);
        tvTrip = v.findViewById(R.id.tv_trip_name);
        tvMeta = v.findViewById(R.id.tv_route_meta);
        tvEmpty = v.findViewById(R.id.tv_empty);
        btnSortOrder = v.findViewById(R.id.btn_sort_order);
        btnSortDistance = v.findViewById(R.id.btn_sort_distance);
        cbRemaining = v.findViewById(R.id.cb_remaining);
        btnOpenMap = v.findViewById(R.id.btn_open_map);

        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new StopAdapter();
        rv.setAdapter(adapter);

        // Restore the saved sort mode before wiring listeners; the two toggles act as a radio
        // pair, so one is checked and the other is not.
        sortByDistance = Prefs.sortByDistance(requireContext());
        btnSortOrder.setChecked(!sortByDistance);
        btnSortDistance.setChecked(sortByDistance);
        // Each sort button forces both toggle states itself, because a ToggleButton click flips
        // its own checked state and would otherwise uncheck a button tapped while already on.
        btnSortOrder.setOnClickListener(x -> {
            sortByDistance = false;
            Prefs.setSortByDistance(requireContext(), false);
            btnSortDistance.setChecked(false); btnSortOrder.setChecked(true);
            refresh();
        });
        btnSortDistance.setOnClickListener(x -> {
            sortByDistance = true;
            Prefs.setSortByDistance(requireContext(), true);
            btnSortOrder.setChecked(false); btnSortDistance.setChecked(true);
            refresh();
        });
        // Filtering is applied in refresh(), so the checkbox only records the flag and redraws.
        cbRemaining.setOnCheckedChangeListener((b, checked) -> { remainingOnly = checked; refresh(); });
        btnOpenMap.setOnClickListener(x ->
                startActivity(new Intent(requireContext(), MapActivity.class)));

        v.findViewById(R.id.btn_add_stop).setOnClickListener(x -> promptAddStop());

        return v;
    }

    private void promptAddStop() {
        // With no fix there is no position to drop the stop at; a location request is started so a
        // later tap can succeed.
        if (lastLoc == null) {
            android.widget.Toast.makeText(requireContext(),
                    "No GPS fix yet — wait a moment then try again",
                    android.widget.Toast.LENGTH_LONG).show();
            fetchLocation();
            return;
        }
        android.widget.LinearLayout ll = new android.widget.LinearLayout(requireContext());
        ll.setOrientation(android.widget.LinearLayout.VERTICAL);
        // 16 dp converted to pixels, e.g. 48 px at a density of 3.0.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        ll.setPadding(pad, pad, pad, 0);

        android.widget.EditText etName = new android.widget.EditText(requireContext());
        etName.setHint("Stop name");
        etName.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        ll.addView(etName);

        android.widget.EditText etTypes = new android.widget.EditText(requireContext());
        etTypes.setHint("Types (comma list, e.g. fuel,scenic)");
        etTypes.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        ll.addView(etTypes);

        android.widget.TextView tvCoords = new android.widget.TextView(requireContext());
        // US locale keeps the decimal separator a dot, and five decimals show a position such as
        // 48.85837, 2.29448.
        tvCoords.setText(String.format(java.util.Locale.US, "Drop at: %.5f, %.5f",
                lastLoc.getLatitude(), lastLoc.getLongitude()));
        tvCoords.setTextColor(getResources().getColor(R.color.text2, null));
        ll.addView(tvCoords);

        new android.app.AlertDialog.Builder(requireContext())
                .setTitle("Add custom stop here")
                .setView(ll)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (d, w) -> {
                    String name = etName.getText().toString().trim();
                    String types = etTypes.getText().toString().trim();
                    // A blank name (after trim) saves nothing; the toast shows and the dialog
                    // still closes, since the positive button dismisses it.
                    if (name.isEmpty()) {
                        android.widget.Toast.makeText(requireContext(),
                                "Name required", android.widget.Toast.LENGTH_SHORT).show();
                        return;
                    }
                    doSaveCustomStop(name, types);
                })
                .show();
    }

    private void doSaveCustomStop(String name, String types) {
        // Position and trip are read now on the UI thread, so a fix arriving during the request
        // does not move where the stop is placed.
        double lat = lastLoc.getLatitude(), lon = lastLoc.getLongitude();
        String trip = Prefs.tripId(requireContext());
        android.widget.Toast.makeText(requireContext(), "Saving stop…",
                android.widget.Toast.LENGTH_SHORT).show();
        // Network call runs off the main thread, on its own thread. The reply is handled with the
        // app context, so it also lands when the tab is gone by then.
        android.content.Context app = requireContext().getApplicationContext();
        android.app.Activity act = requireActivity();
        new Thread(() -> {
            ApiClient.Result r = ApiClient.createStop(app,
                    trip, name, lat, lon, types);
            act.runOnUiThread(() -> {
                if (r.ok()) {
                    android.widget.Toast.makeText(app,
                            "Stop saved · reload trip in Settings to see it",
                            android.widget.Toast.LENGTH_LONG).show();
                    // Add locally (best-effort) so it shows up in the list now.
                    Stop s = new Stop();
                    try {
                        // The server's stop_id is used when the reply is JSON containing it;
                        // otherwise a time-based id of the form custom-<millis> keeps the local
                        // row distinct.
                        JSONObject body = new JSONObject(r.body);
                        s.stopId = body.optString("stop_id", "custom-" + System.currentTimeMillis());
                    } catch (Exception e) {
                        s.stopId = "custom-" + System.currentTimeMillis();
                    }
                    s.name = name; s.lat = lat; s.lon = lon; s.types = types; s.kind = "custom";
                    Db db = Db.get(app);
                    java.util.List<Stop> all = db.listStops();
                    // The new stop goes after all existing ones: with 5 stops it gets ord 5 and is
                    // shown as number 6.
                    s.ord = all.size();
                    all.add(s);
                    // The whole list, including the new stop, is written back under the trip id
                    // read before the request.
                    db.replaceStops(all, trip);
                    // refresh() returns early if the tab was detached while the request ran.
                    refresh();
                } else {
                    android.widget.Toast.makeText(app,
                            "Save failed: " + r.code + " " + r.body,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /**
     * Each return to the tab requests a new fix and redraws from Db, so stored changes and the
     * current position are picked up.
     */
    @Override public void onResume() { super.onResume(); fetchLocation(); refresh(); }
    @Override public void onStateChanged() { refresh(); }

    private void fetchLocation() {
        if (!isAdded()) return;
        // Without fine-location permission nothing is requested and lastLoc keeps its previous
        // value.
        if (ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        FusedLocationProviderClient fused = LocationServices.getFusedLocationProviderClient(requireContext());
        try {
            // A null location in the success callback means no fix was available; the previous
            // lastLoc is kept and no redraw happens.
            fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                    .addOnSuccessListener(loc -> {
                        if (!isAdded()) return;          // fragment detached while GPS was in flight
                        if (loc != null) { lastLoc = loc; refresh(); }
                    });
        } catch (SecurityException ignored) {}
    }

    private void refresh() {
        if (!isAdded()) return;          // refresh() is called from several listener callbacks; bail if detached
        // Counts use the full list before filtering, so the summary does not change with
        // remainingOnly: 10 stops with 3 completed read "10 stops · 3 done · 7 remaining".
        Db db = Db.get(requireContext());
        java.util.List<Stop> all = db.listStops();
        String tripId = Prefs.tripId(requireContext());
        tvTrip.setText(tripId == null ? "—" : tripId);
        int total = all.size();
        int done = 0;
        for (Stop s : all) if (s.completed) done++;
        tvMeta.setText(total + " stops · " + done + " done · " + (total - done) + " remaining");

        java.util.List<Stop> show = new java.util.ArrayList<>();
        // Keep a stop unless the remaining-only filter is on and the stop is completed.
        for (Stop s : all) if (!remainingOnly || !s.completed) show.add(s);

        // Both orderings put pending stops before completed ones; within each group, distance
        // order needs a fix, otherwise route order by ord is used.
        if (sortByDistance && lastLoc != null) {
            double mlat = lastLoc.getLatitude(), mlon = lastLoc.getLongitude();
            Collections.sort(show, (a, b) -> {
                if (a.completed != b.completed) return a.completed ? 1 : -1;
                // Distances are recomputed for every comparison from the position captured just
                // above.
                return Double.compare(a.distanceKm(mlat, mlon), b.distanceKm(mlat, mlon));
            });
        } else {
            Collections.sort(show, (a, b) -> {
                if (a.completed != b.completed) return a.completed ? 1 : -1;
                return Integer.compare(a.ord, b.ord);
            });
        }

        // The adapter copies the list, so show is not kept after this call.
        adapter.setData(show);
        boolean empty = show.isEmpty();
        tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        rv.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private void openStop(Stop s) {
        Intent i = new Intent(requireContext(), ObservationFormActivity.class);
        // The form activity receives the stop only by its id under the key stop_id.
        i.putExtra("stop_id", s.stopId);
        startActivity(i);
    }

    private void showMenu(View anchor, Stop s) {
        PopupMenu m = new PopupMenu(requireContext(), anchor);
        // Item ids 1 to 4 are matched in the switch below; item 3's label follows the stop's
        // current completed state.
        m.getMenu().add(0, 1, 0, getString(R.string.collect_at));
        m.getMenu().add(0, 2, 0, getString(R.string.directions));
        m.getMenu().add(0, 3, 0, getString(s.completed
                ? R.string.mark_incomplete : R.string.mark_complete));
        m.getMenu().add(0, 4, 0, getString(R.string.move_pin_here));
        m.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1: openStop(s); return true;
                case 2: openDirections(s); return true;
                case 3: toggleComplete(s); return true;
                case 4: movePinHere(s); return true;
                default: return false;
            }
        });
        m.show();
    }

    private void openDirections(Stop s) {
        // First try turn-by-turn navigation in the Google Maps app; any exception, such as the app
        // being absent, falls back to a geo: URI that any map app can handle, and only if none
        // exists is a toast shown.
        Uri uri = Uri.parse("google.navigation:q=" + s.lat + "," + s.lon);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.setPackage("com.google.android.apps.maps");
        try { startActivity(i); }
        catch (Exception e) {
            Uri gen = Uri.parse("geo:" + s.lat + "," + s.lon + "?q=" + s.lat + "," + s.lon);
            try { startActivity(new Intent(Intent.ACTION_VIEW, gen)); }
            catch (android.content.ActivityNotFoundException none) {
                android.widget.Toast.makeText(requireContext(), "No map app installed", android.widget.Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void toggleComplete(Stop s) {
        // The local write and redraw come first so the list updates at once; the server call
        // follows on a background thread.
        boolean newDone = !s.completed;
        Db.get(requireContext()).markStopCompleted(s.stopId, newDone);
        refresh();
        String trip = Prefs.tripId(requireContext());
        String name = s.name;
        // A coordinate of exactly 0 is sent as null rather than as 0.
        Double lat = s.lat != 0 ? s.lat : null;
        Double lon = s.lon != 0 ? s.lon : null;
        android.content.Context app = requireContext().getApplicationContext();
        new Thread(() -> {
            if (newDone) {
                // The server call identifies the stop by trip and stop name, not by stopId;
                // clearing sends no coordinates.
                ApiClient.markCompletion(app,
                        trip, name, lat, lon);
            } else {
                ApiClient.clearCompletion(app,
                        trip, name);
            }
        }).start();
    }

    /** Repin a stop to the user's current GPS position. */
    private void movePinHere(Stop s) {
        // Unlike adding a stop, no location request is started here.
        if (lastLoc == null) {
            android.widget.Toast.makeText(requireContext(),
                    "No GPS fix yet — open Drive tab to warm GPS",
                    android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        double lat = lastLoc.getLatitude(), lon = lastLoc.getLongitude();
        android.widget.Toast.makeText(requireContext(),
                "Moving pin…", android.widget.Toast.LENGTH_SHORT).show();
        // The app context and activity are taken now, so the reply is handled after the tab is gone.
        android.content.Context app = requireContext().getApplicationContext();
        android.app.Activity act = requireActivity();
        new Thread(() -> {
            try {
                // The patch carries only the two coordinate fields.
                org.json.JSONObject patch = new org.json.JSONObject();
                patch.put("latitude", lat);
                patch.put("longitude", lon);
                ApiClient.Result r = ApiClient.patchStop(app, s.stopId, patch);
                if (r.ok()) {
                    // The Stop object is updated on the worker thread, then the UI-thread refresh
                    // reloads all rows from Db.
                    s.lat = lat; s.lon = lon;
                    // Only this stop's row is written, so a completion toggled meanwhile stays.
                    Db.get(app).updateStopLocation(s.stopId, lat, lon);
                    act.runOnUiThread(() -> {
                        android.widget.Toast.makeText(app,
                                "Pin moved to current GPS", android.widget.Toast.LENGTH_SHORT).show();
                        refresh();
                    });
                } else {
                    act.runOnUiThread(() ->
                            android.widget.Toast.makeText(app,
                                    "Move failed: " + r.code,
                                    android.widget.Toast.LENGTH_LONG).show());
                }
            } catch (Exception e) {
                // Catches JSON errors from put and anything thrown by patchStop, showing the
                // message on the UI thread.
                act.runOnUiThread(() ->
                        android.widget.Toast.makeText(app,
                                "Move error: " + e.getMessage(),
                                android.widget.Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private class StopAdapter extends RecyclerView.Adapter<StopAdapter.VH> {
        /**
         * The adapter holds its own list, filled by setData.
         */
        final java.util.List<Stop> data = new ArrayList<>();
        /**
         * notifyDataSetChanged redraws every row, since the whole order may have changed.
         */
        void setData(java.util.List<Stop> s) { data.clear(); data.addAll(s); notifyDataSetChanged(); }

        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int t) {
            View v = LayoutInflater.from(p.getContext()).inflate(R.layout.row_stop, p, false);
            return new VH(v);
        }
        @Override public int getItemCount() { return data.size(); }

        @Override public void onBindViewHolder(@NonNull VH h, int position) {
            Stop s = data.get(position);
            // ord is zero-based, so a stop with ord 0 is shown as 1.
            h.tvOrd.setText(String.valueOf(s.ord + 1));
            h.tvName.setText(s.name == null ? "—" : s.name);
            h.tvTypes.setText(s.types != null ? s.types : "—");
            if (lastLoc != null) {
                double km = s.distanceKm(lastLoc.getLatitude(), lastLoc.getLongitude());
                // Under 1 km shows rounded metres, e.g. 0.4567 km gives "457 m"; otherwise one
                // decimal, e.g. 12.34 km gives "12.3 km".
                String dist = km < 1.0
                        ? (Math.round(km * 1000) + " m")
                        : (String.format("%.1f km", km));
                h.tvDistance.setText("📍 " + dist + " away");
                h.tvDistance.setVisibility(View.VISIBLE);
            } else h.tvDistance.setVisibility(View.GONE);

            // The status pill text, background and colour all follow the completed flag.
            if (s.completed) {
                h.tvStatus.setText("DONE");
                h.tvStatus.setBackgroundResource(R.drawable.bg_pill_done);
                h.tvStatus.setTextColor(getResources().getColor(R.color.green, null));
            } else {
                h.tvStatus.setText("PENDING");
                h.tvStatus.setBackgroundResource(R.drawable.bg_pill_pending);
                h.tvStatus.setTextColor(getResources().getColor(R.color.accent, null));
            }
            // Listeners are set on every bind because a recycled holder may now show a different
            // stop.
            h.itemView.setOnClickListener(x -> openStop(s));
            h.itemView.setOnLongClickListener(x -> { showMenu(h.itemView, s); return true; });
        }

        class VH extends RecyclerView.ViewHolder {
            TextView tvOrd, tvName, tvTypes, tvDistance, tvStatus;
            VH(View v) { super(v);
                tvOrd = v.findViewById(R.id.tv_ord);
                tvName = v.findViewById(R.id.tv_name);
                tvTypes = v.findViewById(R.id.tv_types);
                tvDistance = v.findViewById(R.id.tv_distance);
                tvStatus = v.findViewById(R.id.tv_status);
            }
        }
    }
}
