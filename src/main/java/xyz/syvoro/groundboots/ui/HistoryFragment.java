/*
 * Lists locally stored observations, lets the user narrow them by type with a spinner, and exports
 * the visible rows as CSV or GeoJSON to share. refresh reloads from Db on resume and on state
 * change, rebuilds the spinner labels with per-type counts and the stats line, then calls
 * applyFilter, which copies matching rows from the field all into the adapter's items. Both
 * exports and the count in the share toast read adapter.items, so they cover only what the current
 * filter shows. Tapping a row opens the edit form; long-pressing confirms and deletes it locally,
 * and deletes sent rows on the server too.
 */
package xyz.syvoro.groundboots.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import xyz.syvoro.groundboots.MainActivity;
import xyz.syvoro.groundboots.R;
import xyz.syvoro.groundboots.api.ApiClient;
import xyz.syvoro.groundboots.data.Db;
import xyz.syvoro.groundboots.data.Observation;
import xyz.syvoro.groundboots.data.Prefs;

public class HistoryFragment extends Fragment implements MainActivity.StateAware {

    private RecyclerView rv;
    private Adapter adapter;
    private TextView tvStats;
    private Spinner spFilter;

    // Filter: "all" or a specific type slug. Driven by the Spinner.
    private final List<String> filterTypes = new ArrayList<>();
    private String currentFilter = "all";
    /**
     * Snapshot from the last refresh; applyFilter rebuilds the visible rows from it without
     * querying Db again.
     */
    private List<Observation> all = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history, container, false);
        rv = v.findViewById(R.id.rv_history);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new Adapter();
        rv.setAdapter(adapter);

        tvStats = v.findViewById(R.id.tv_hist_stats);
        spFilter = v.findViewById(R.id.sp_hist_filter);
        spFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position indexes filterTypes, which refresh fills in the same order as the
                // spinner labels; the bounds check skips any position with no matching key.
                if (pos >= 0 && pos < filterTypes.size()) {
                    currentFilter = filterTypes.get(pos);
                    applyFilter();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });

        v.findViewById(R.id.btn_export_csv).setOnClickListener(b -> exportCsv());
        v.findViewById(R.id.btn_export_geojson).setOnClickListener(b -> exportGeoJson());

        return v;
    }

    /**
     * Reloading on resume makes edits saved in ObservationFormActivity show up when the user comes
     * back.
     */
    @Override public void onResume() { super.onResume(); refresh(); }
    @Override public void onStateChanged() { refresh(); }

    /**
     * Rebuilds the spinner adapter on every call, so labels and counts always match the list just
     * loaded from Db.listAll(500).
     */
    private void refresh() {
        all = Db.get(requireContext()).listAll(500);

        // Build filter spinner labels with counts.
        Map<String, Integer> counts = new LinkedHashMap<>();
        counts.put("all", all.size());
        int queued = 0, sent = 0;
        for (Observation o : all) {
            // A null type is counted as "general", the same mapping applyFilter uses, so the
            // spinner key and the filter test agree.
            String t = o.type == null ? "general" : o.type;
            counts.put(t, counts.getOrDefault(t, 0) + 1);
            // Any status other than "sent" (case ignored), including null, counts as queued.
            if ("sent".equalsIgnoreCase(o.status)) sent++; else queued++;
        }
        filterTypes.clear();
        List<String> labels = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            filterTypes.add(e.getKey());
            labels.add(e.getKey() + " (" + e.getValue() + ")");
        }
        ArrayAdapter<String> ad = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, labels);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spFilter.setAdapter(ad);
        // Keeps the previous filter selected across refreshes; if that type no longer appears,
        // index 0 is used, which is always "all" because it was inserted first.
        int idx = filterTypes.indexOf(currentFilter);
        if (idx < 0) idx = 0;
        spFilter.setSelection(idx);

        // Locale.US keeps the number formatting independent of the device locale.
        tvStats.setText(String.format(Locale.US,
                "%d obs · %d sent · %d queued · %s",
                all.size(), sent, queued, Prefs.tripId(requireContext())));

        applyFilter();
    }

    /**
     * Clears and refills the adapter's own list, so the RecyclerView must be told the whole data
     * set changed.
     */
    private void applyFilter() {
        adapter.items.clear();
        for (Observation o : all) {
            String t = o.type == null ? "general" : o.type;
            if ("all".equals(currentFilter) || currentFilter.equals(t)) {
                adapter.items.add(o);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The message falls back to the type when there is no stop name; o.ts is in seconds, so it is
     * multiplied by 1000 for Date.
     */
    private void confirmDelete(Observation o) {
        new AlertDialog.Builder(requireContext())
            .setTitle("Delete observation?")
            .setMessage((o.stopName != null ? o.stopName : o.type)
                + "\n" + new SimpleDateFormat("MMM d HH:mm", Locale.US).format(new Date(o.ts * 1000L)))
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete", (d, w) -> doDelete(o))
            .show();
    }

    /**
     * The status and server id are read from the in-memory object before the local row is removed.
     */
    private void doDelete(Observation o) {
        Db db = Db.get(requireContext());
        boolean wasSent = "sent".equalsIgnoreCase(o.status);
        String obsId = o.observationId;
        db.deleteObservation(o.localId);
        // Only rows marked sent that carry a non-empty server id trigger a server delete; other
        // rows are removed locally only.
        if (wasSent && obsId != null && !obsId.isEmpty()) {
            // Best-effort server delete in a background thread; the row is
            // already gone locally.
            Context appContext = requireContext().getApplicationContext();
            new Thread(() -> ApiClient.deleteObservation(appContext, obsId)).start();
        }
        Toast.makeText(requireContext(), "Deleted", Toast.LENGTH_SHORT).show();
        // Refreshing rebuilds counts and stats as well as the list, so the deleted row disappears
        // everywhere.
        refresh();
    }

    /**
     * Writes one row per visible observation to exports/<trip>-<millis>.csv under the app's
     * external files directory, then offers it for sharing.
     */
    private void exportCsv() {
        try {
            File dir = new File(requireContext().getExternalFilesDir(null), "exports");
            if (!dir.exists()) dir.mkdirs();
            // Characters outside the regex class become underscores, so a trip id like "Trip 3/A"
            // gives the file-name-safe "Trip_3_A".
            String tripSlug = Prefs.tripId(requireContext())
                    .replaceAll("[^a-zA-Z0-9-_]", "_");
            File f = new File(dir, tripSlug + "-" + System.currentTimeMillis() + ".csv");
            try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8")) {
                // Column order here must match the append order below.
                w.write("observation_id,timestamp,iso,type,stop_id,stop_name,latitude,longitude,accuracy,notes,status\n");
                for (Observation o : adapter.items) {
                    StringBuilder line = new StringBuilder();
                    line.append(csv(o.observationId)).append(',');
                    line.append(o.ts).append(',');
                    // Built per row; the XXX pattern writes the offset of the device's default
                    // time zone, e.g. 2024-01-05T14:30:00+01:00 style values.
                    line.append(csv(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                            .format(new Date(o.ts * 1000L)))).append(',');
                    line.append(csv(o.type)).append(',');
                    line.append(csv(o.stopId)).append(',');
                    line.append(csv(o.stopName)).append(',');
                    // Numeric fields are written raw; only text fields pass through csv().
                    line.append(o.lat).append(',');
                    line.append(o.lon).append(',');
                    line.append(o.accuracy).append(',');
                    line.append(csv(o.notes)).append(',');
                    line.append(csv(o.status)).append('\n');
                    w.write(line.toString());
                }
            }
            // Sharing happens after the try-with-resources block has closed the writer, so the
            // file is fully flushed first.
            shareFile(f, "text/csv");
        } catch (Exception e) {
            Toast.makeText(requireContext(), "CSV failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** Emit a GeoJSON FeatureCollection of the currently filtered observations. */
    private void exportGeoJson() {
        try {
            File dir = new File(requireContext().getExternalFilesDir(null), "exports");
            if (!dir.exists()) dir.mkdirs();
            String tripSlug = Prefs.tripId(requireContext())
                    .replaceAll("[^a-zA-Z0-9-_]", "_");
            File f = new File(dir, tripSlug + "-" + System.currentTimeMillis() + ".geojson");
            JSONObject root = new JSONObject();
            root.put("type", "FeatureCollection");
            JSONArray features = new JSONArray();
            for (Observation o : adapter.items) {
                JSONObject feat = new JSONObject();
                feat.put("type", "Feature");
                JSONObject geom = new JSONObject();
                geom.put("type", "Point");
                // GeoJSON orders coordinates longitude first, then latitude.
                geom.put("coordinates", new JSONArray().put(o.lon).put(o.lat));
                feat.put("geometry", geom);
                JSONObject props = new JSONObject();
                // With org.json, putting a null value leaves that key out, so missing fields are
                // omitted rather than written as null.
                props.put("observation_id", o.observationId);
                props.put("type", o.type);
                props.put("stop_name", o.stopName);
                props.put("stop_id", o.stopId);
                props.put("timestamp", o.ts);
                props.put("notes", o.notes);
                props.put("status", o.status);
                feat.put("properties", props);
                features.put(feat);
            }
            root.put("features", features);
            try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8")) {
                // toString(2) pretty-prints with a two-space indent.
                w.write(root.toString(2));
            }
            shareFile(f, "application/geo+json");
        } catch (Exception e) {
            Toast.makeText(requireContext(), "GeoJSON failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wraps the file in a content URI from FileProvider under the authority package name plus
     * ".fileprovider", which must match a declared provider covering the exports directory.
     */
    private void shareFile(File f, String mime) {
        try {
            Uri uri = FileProvider.getUriForFile(requireContext(),
                    requireContext().getPackageName() + ".fileprovider", f);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType(mime);
            i.putExtra(Intent.EXTRA_STREAM, uri);
            i.putExtra(Intent.EXTRA_SUBJECT, "Ground Boots export — " + f.getName());
            // Lets the app chosen in the share sheet read the content URI.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(i, "Share " + f.getName()));
            Toast.makeText(requireContext(), "Saved " + f.getName() + " (" + adapter.items.size() + " obs)", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(requireContext(), "Saved to " + f.getAbsolutePath(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empty string for null; values containing a comma, quote or newline are wrapped in quotes
     * with inner quotes doubled, e.g. a,"b" becomes "a,""b""".
     */
    private static String csv(String s) {
        if (s == null) return "";
        if (s.contains(",") || s.contains("\"") || s.contains("\n")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    /**
     * Holds the three text views of a row_observation row so binding does not look them up again.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView title, subtitle, status;
        VH(@NonNull View v) {
            super(v);
            title = v.findViewById(R.id.tv_title);
            subtitle = v.findViewById(R.id.tv_subtitle);
            status = v.findViewById(R.id.tv_status);
        }
    }

    /**
     * items is filled only by applyFilter; the exports and share toast read it directly.
     */
    private class Adapter extends RecyclerView.Adapter<VH> {
        List<Observation> items = new ArrayList<>();

        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_observation, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            Observation o = items.get(position);
            // Title falls back to the type when the stop name is null or empty.
            h.title.setText(o.stopName != null && !o.stopName.isEmpty() ? o.stopName : o.type);
            h.subtitle.setText(o.type + " · " +
                new SimpleDateFormat("MMM d HH:mm", Locale.US).format(new Date(o.ts * 1000L)));
            h.status.setText(o.status);
            // Tap a row to edit; long-press to delete.
            h.itemView.setOnClickListener(v -> {
                Intent i = new Intent(requireContext(), ObservationFormActivity.class);
                // The form receives the row's local id under "edit_local_id".
                i.putExtra("edit_local_id", o.localId);
                startActivity(i);
            });
            h.itemView.setOnLongClickListener(v -> {
                confirmDelete(o);
                return true;
            });
        }

        @Override public int getItemCount() { return items.size(); }
    }
}
