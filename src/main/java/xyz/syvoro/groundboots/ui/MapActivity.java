/*
 * Shows the stored stops on a Leaflet map inside a WebView, with a bottom sheet for the tapped
 * stop. onCreate wires the views and buttons, loads stops from Db into the stops list, then loads
 * an HTML page that embeds those stops as JSON; the page draws markers and calls back into Java
 * through the "GB" bridge when one is tapped. Bridge finds the stop by id in the same list and
 * shows the sheet on the UI thread, setting selectedStop for the collect and directions buttons. A
 * failure anywhere in onCreate is logged, shown in a toast, written to the crash file, and the
 * activity then closes.
 */
package xyz.syvoro.groundboots.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import xyz.syvoro.groundboots.App;
import xyz.syvoro.groundboots.R;
import xyz.syvoro.groundboots.data.Db;
import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.data.Stop;

public class MapActivity extends AppCompatActivity {

    private WebView web;
    private TextView tvTitle;
    private TextView tvSheetName;
    private TextView tvSheetMeta;
    private LinearLayout sheet;
    private Button btnLocate;
    private Button btnFit;
    private Button btnCollect;
    private Button btnDirections;
    /**
     * Filled once by loadStops before the page is built; Bridge searches this same list, so the
     * JSON ids and these objects stay in step.
     */
    private final List<Stop> stops = new ArrayList<>();
    /**
     * Null until a marker is tapped; the sheet buttons return early while it is null.
     */
    private Stop selectedStop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_map);

            web = findViewById(R.id.map);
            tvTitle = findViewById(R.id.tv_map_title);
            tvSheetName = findViewById(R.id.tv_sheet_name);
            tvSheetMeta = findViewById(R.id.tv_sheet_meta);
            sheet = findViewById(R.id.sheet_stop);
            btnLocate = findViewById(R.id.btn_locate);
            btnFit = findViewById(R.id.btn_fit);
            btnCollect = findViewById(R.id.btn_sheet_collect);
            btnDirections = findViewById(R.id.btn_sheet_directions);

            // Hidden until the first marker tap calls showSheet.
            sheet.setVisibility(View.GONE);

            WebSettings ws = web.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setDomStorageEnabled(true);
            ws.setCacheMode(WebSettings.LOAD_DEFAULT);
            ws.setGeolocationEnabled(true);
            ws.setLoadWithOverviewMode(true);
            ws.setUseWideViewPort(true);
            web.setBackgroundColor(0xFF0A0A0A);
            // The page calls GB.onMarkerClick(id); the name "GB" must match the script in
            // buildHtml.
            web.addJavascriptInterface(new Bridge(), "GB");
            web.setWebViewClient(new WebViewClient());
            // The page's locateMe() asks for the position; without this the WebView refuses it.
            web.setWebChromeClient(new WebChromeClient() {
                @Override public void onGeolocationPermissionsShowPrompt(String origin,
                        GeolocationPermissions.Callback callback) {
                    // Grants the request; the false means the grant is not remembered between
                    // prompts.
                    callback.invoke(origin, true, false);
                }
            });

            // These call functions defined in the script from buildHtml, so renaming one side
            // breaks the other.
            btnLocate.setOnClickListener(v -> web.evaluateJavascript("locateMe();", null));
            btnFit.setOnClickListener(v -> web.evaluateJavascript("fitStops();", null));
            btnCollect.setOnClickListener(v -> {
                if (selectedStop == null) return;
                Intent i = new Intent(this, ObservationFormActivity.class);
                i.putExtra("stop_id", selectedStop.stopId);
                startActivity(i);
            });
            btnDirections.setOnClickListener(v -> {
                if (selectedStop == null) return;
                openDirections(selectedStop);
            });

            // Must run before buildHtml, because the page embeds the stop list at build time;
            // stops added later appear only when the activity is recreated.
            loadStops();
            web.loadDataWithBaseURL("https://gb.local/",
                buildHtml(),
                "text/html", "utf-8", null);
        } catch (Throwable t) {
            // Catching Throwable here covers layout inflation and WebView setup failures as well
            // as exceptions.
            Log.e("GB-Map", "MapActivity onCreate crashed", t);
            // Surface the problem to the user instead of failing silently.
            String msg = t.getClass().getSimpleName() + ": " + t.getMessage();
            Toast.makeText(getApplicationContext(),
                "Map failed: " + msg, Toast.LENGTH_LONG).show();
            // Also persist a stack trace to a crash file we can read later.
            try {
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                // The false flag overwrites any earlier crash file rather than appending.
                try (FileWriter fw = new FileWriter(
                        new File(getFilesDir(), App.CRASH_FILE), false)) {
                    fw.write("MapActivity caught crash:\n" + sw.toString());
                }
            } catch (Throwable ignored) { }
            // Give the toast a moment, then close this screen.
            new Handler(getMainLooper()).postDelayed(this::finish, 600);
        }
    }

    /**
     * The list is cleared first, so a failing query leaves it empty and the title reads "0 stops ·
     * 0 done".
     */
    private void loadStops() {
        stops.clear();
        try {
            stops.addAll(Db.get(this).listStops());
        } catch (Throwable t) {
            Log.e("GB-Map", "listStops failed", t);
        }
        String tripId = Prefs.tripId(this);
        int done = 0;
        for (Stop s : stops) if (s.completed) done++;
        // E.g. trip-7 with five stops, two completed, gives "trip-7 · 5 stops · 2 done".
        tvTitle.setText(tripId + " · " + stops.size() + " stops · " + done + " done");
    }

    /**
     * Besides filling the sheet, sets selectedStop, which the collect and directions buttons act
     * on.
     */
    private void showSheet(Stop s) {
        selectedStop = s;
        tvSheetName.setText(s.name == null ? "—" : s.name);
        StringBuilder meta = new StringBuilder();
        // Meta line example with no types: "51.12345, -116.54321 · PENDING".
        meta.append(String.format("%.5f, %.5f", s.lat, s.lon));
        if (s.types != null && !s.types.isEmpty()) meta.append(" · ").append(s.types);
        meta.append(s.completed ? " · DONE" : " · PENDING");
        tvSheetMeta.setText(meta);
        sheet.setVisibility(View.VISIBLE);
    }

    /**
     * Tries the Google Maps navigation intent first; if no activity can take it, startActivity
     * throws and the generic geo: URI is used, with the coordinates as the query so map apps place
     * a pin.
     */
    private void openDirections(Stop s) {
        Uri uri = Uri.parse("google.navigation:q=" + s.lat + "," + s.lon);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.setPackage("com.google.android.apps.maps");
        try {
            startActivity(i);
        } catch (Exception e) {
            // Google Maps not installed — fall back to a generic geo: intent.
            Intent geo = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + s.lat + "," + s.lon + "?q=" + s.lat + "," + s.lon));
            try { startActivity(geo); }
            catch (ActivityNotFoundException none) { Toast.makeText(this, "No map app installed", Toast.LENGTH_SHORT).show(); }
        }
    }

    /**
     * Null ids and names become empty strings so every marker has a string id to pass back through
     * the bridge.
     */
    private String buildHtml() {
        JSONArray arr = new JSONArray();
        try {
            for (Stop s : stops) {
                JSONObject o = new JSONObject();
                o.put("id", s.stopId == null ? "" : s.stopId);
                o.put("name", s.name == null ? "" : s.name);
                o.put("lat", s.lat);
                o.put("lon", s.lon);
                o.put("done", s.completed);
                arr.put(o);
            }
        } catch (Exception e) {
            // A JSON error stops the loop but keeps the stops added so far.
            Log.e("GB-Map", "json build failed", e);
        }
        // The array text is spliced in as the script's stops literal: done picks the green or gold
        // marker, markers are joined by a line in list order when there are two or more, and
        // fitStops runs once at load to frame them.
        String stopsJson = arr.toString();

        // Plain OSM tile layer with Leaflet; no API key or token needed.
        return "<!DOCTYPE html><html><head>"
            + "<meta charset='utf-8'>"
            + "<meta name='viewport' content='width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=no'>"
            + "<link rel='stylesheet' href='https://unpkg.com/leaflet@1.9.4/dist/leaflet.css'>"
            + "<style>"
            + "html,body,#m{margin:0;padding:0;height:100%;background:#0a0a0a}"
            + ".leaflet-control-attribution{font-size:9px!important;background:rgba(0,0,0,0.5)!important;color:#888!important}"
            + ".leaflet-control-attribution a{color:#aaa!important}"
            + "</style>"
            + "</head><body>"
            + "<div id='m'></div>"
            + "<script src='https://unpkg.com/leaflet@1.9.4/dist/leaflet.js'></script>"
            + "<script>"
            + "var stops=" + stopsJson + ";"
            + "var m=L.map('m',{zoomControl:true}).setView([51.0,-116.0],6);"
            + "L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png',"
            + "{maxZoom:19,attribution:'\u00a9 OpenStreetMap'}).addTo(m);"
            + "var pts=[];"
            + "stops.forEach(function(s){"
            + "  var c=s.done?'#33d27a':'#c9a84c';"
            + "  var html='<div style=\"width:18px;height:18px;border-radius:50%;background:'+c+';border:2px solid #000;box-shadow:0 0 6px '+c+'\"></div>';"
            + "  var ico=L.divIcon({className:'p',html:html,iconSize:[22,22],iconAnchor:[11,11]});"
            + "  var mk=L.marker([s.lat,s.lon],{icon:ico}).addTo(m);"
            + "  mk.on('click',function(){GB.onMarkerClick(s.id);});"
            + "  pts.push([s.lat,s.lon]);"
            + "});"
            + "if(pts.length>1){L.polyline(pts,{color:'#c9a84c',weight:3,opacity:0.5}).addTo(m);}"
            + "function fitStops(){if(pts.length){m.fitBounds(pts,{padding:[40,40]});}}"
            + "var meDot=null;"
            + "function locateMe(){m.locate({setView:true,maxZoom:14,enableHighAccuracy:true});}"
            + "m.on('locationfound',function(e){"
            + "  if(meDot){m.removeLayer(meDot);}"
            + "  meDot=L.circleMarker(e.latlng,{radius:8,color:'#fff',fillColor:'#2db4d9',fillOpacity:1,weight:2}).addTo(m);"
            + "});"
            + "fitStops();"
            + "</script>"
            + "</body></html>";
    }

    /**
     * web is null if setContentView failed in onCreate, hence the checks; forwarding pause and
     * resume lets the WebView suspend and resume its work with the activity.
     */
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
    @Override protected void onPause() { super.onPause(); if (web != null) web.onPause(); }

    @Override
    protected void onDestroy() {
        if (web != null) {
            // Child views are removed before destroy, and errors during teardown are ignored so
            // super.onDestroy still runs.
            try { web.removeAllViews(); web.destroy(); } catch (Exception ignored) {}
        }
        super.onDestroy();
    }

    public class Bridge {
        @JavascriptInterface
        public void onMarkerClick(String stopId) {
            // Called on a WebView thread, not the UI thread, so showSheet is posted with
            // runOnUiThread; a null or unknown id does nothing, and with duplicate ids the first
            // match wins.
            for (Stop s : stops) {
                if (stopId != null && stopId.equals(s.stopId)) {
                    runOnUiThread(() -> showSheet(s));
                    return;
                }
            }
        }
    }
}
