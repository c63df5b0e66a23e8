/*
 * Hosts a five-tab bottom navigation, swapping a fresh fragment into the content container for
 * each tab. On creation it requests runtime permissions, kicks the submission worker, starts route
 * watching when AutoMode asks for it, and shows any crash report App saved. While resumed, it
 * forwards the app's state-change broadcast to the visible fragment if that fragment implements
 * StateAware. Each resume also starts a background SyncState pull. Permissions come in two stages:
 * foreground ones first, then background location from the result callback.
 */
package xyz.syvoro.groundboots;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import xyz.syvoro.groundboots.api.SubmitWorker;
import xyz.syvoro.groundboots.service.AutoMode;
import xyz.syvoro.groundboots.service.RouteWatchService;
import xyz.syvoro.groundboots.service.SyncState;
import xyz.syvoro.groundboots.ui.CollectFragment;
import xyz.syvoro.groundboots.ui.DriveFragment;
import xyz.syvoro.groundboots.ui.HistoryFragment;
import xyz.syvoro.groundboots.ui.RouteFragment;
import xyz.syvoro.groundboots.ui.SettingsFragment;

public class MainActivity extends AppCompatActivity {

    /**
     * The two request codes let onRequestPermissionsResult tell the first batch of permissions
     * apart from the later background-location prompt.
     */
    private static final int REQ_PERMS = 9001;
    private static final int REQ_BG_LOCATION = 9002;
    /**
     * Built once in onCreate, registered in onResume and unregistered in onPause, so fragments are
     * nudged only while the activity is resumed.
     */
    private BroadcastReceiver stateRx;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView nav = findViewById(R.id.bottom_nav);
        nav.setOnItemSelectedListener(item -> {
            // Every selection builds a new fragment, so a tab's state is not kept across switches.
            // An unknown item id returns false and leaves the selection unchanged.
            Fragment f = null;
            int id = item.getItemId();
            if      (id == R.id.tab_collect)  f = new CollectFragment();
            else if (id == R.id.tab_route)    f = new RouteFragment();
            else if (id == R.id.tab_history)  f = new HistoryFragment();
            else if (id == R.id.tab_drive)    f = new DriveFragment();
            else if (id == R.id.tab_settings) f = new SettingsFragment();
            if (f != null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, f).commit();
                return true;
            }
            return false;
        });
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and selecting again would replace it with a fresh one.
        if (savedInstanceState == null) nav.setSelectedItemId(R.id.tab_collect);

        requestPermissions();
        SubmitWorker.kick(this);
        if (AutoMode.watchNeeded(this)) RouteWatchService.start(this);
        surfaceLastCrash();

        stateRx = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                Fragment cur = getSupportFragmentManager().findFragmentById(R.id.content);
                // Fragments that do not implement StateAware simply ignore the broadcast.
                if (cur instanceof StateAware) ((StateAware) cur).onStateChanged();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter f = new IntentFilter("xyz.syvoro.groundboots.STATE_CHANGED");
        // From API 33 the receiver is registered as not exported, so only broadcasts from inside
        // the app reach it; older versions have no such flag.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(stateRx, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(stateRx, f);
        // Runs on a new plain thread, off the main thread, on every resume; nothing waits for it
        // or cancels it.
        new Thread(() -> SyncState.pull(getApplicationContext())).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An exception here, such as unregistering a receiver that is not registered, is ignored
        // so pausing never fails.
        try { unregisterReceiver(stateRx); } catch (Exception ignored) {}
    }

    private void requestPermissions() {
        List<String> need = new ArrayList<>();
        addIfMissing(need, Manifest.permission.ACCESS_FINE_LOCATION);
        addIfMissing(need, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= 33)
            addIfMissing(need, Manifest.permission.POST_NOTIFICATIONS);
        addIfMissing(need, Manifest.permission.CAMERA);
        addIfMissing(need, Manifest.permission.RECORD_AUDIO);
        addIfMissing(need, Manifest.permission.READ_PHONE_STATE);
        // When anything is missing, background location is deferred to the result callback; when
        // nothing is missing, it is asked for straight away.
        if (!need.isEmpty()) {
            ActivityCompat.requestPermissions(this, need.toArray(new String[0]), REQ_PERMS);
        } else {
            requestBackgroundLocationIfNeeded();
        }
    }

    /** Android 10+: background location must be requested separately after fg is granted. */
    private void requestBackgroundLocationIfNeeded() {
        // Before Android 10 there is no separate background-location permission, so there is
        // nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        boolean fg = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Either fine or coarse location counts as foreground access; without it, background
        // location is not requested.
        if (!fg) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED) return;
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                REQ_BG_LOCATION);
    }

    private void addIfMissing(List<String> list, String perm) {
        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
            list.add(perm);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_PERMS) {
            // Runs whether or not the user granted the first batch; the foreground check inside
            // decides. Route watching is retried because new grants may now allow it.
            requestBackgroundLocationIfNeeded();
            if (AutoMode.watchNeeded(this)) RouteWatchService.start(this);
        } else if (requestCode == REQ_BG_LOCATION) {
            if (AutoMode.watchNeeded(this)) RouteWatchService.start(this);
        }
    }

    private void surfaceLastCrash() {
        try {
            File f = new File(getFilesDir(), App.CRASH_FILE);
            // A missing or empty file means no crash was recorded.
            if (!f.exists() || f.length() == 0) return;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new FileReader(f))) {
                String line; int n = 0;
                // Reads at most 30 lines, so a long stack trace is cut off in the dialog and the
                // copied text.
                while ((line = r.readLine()) != null && n < 30) { sb.append(line).append('\n'); n++; }
            }
            // Deleted before the dialog is built, so each report is shown only once, even if
            // showing it fails.
            f.delete();
            String text = sb.toString();
            Toast.makeText(getApplicationContext(),
                    "Last crash recovered \u2014 tap to view", Toast.LENGTH_LONG).show();
            new AlertDialog.Builder(this)
                    .setTitle("Last crash")
                    .setMessage(text)
                    .setNeutralButton("Copy", (d, w) -> {
                        ClipboardManager cm =
                                (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("crash", text));
                        Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show();
                    })
                    .setPositiveButton("OK", null)
                    .show();
        } catch (Throwable ignored) {}
    }

    /** Fragments implementing this are nudged when a state-change broadcast arrives. */
    public interface StateAware { void onStateChanged(); }
}
