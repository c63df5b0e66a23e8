/*
 * Runs one service action chosen by the launching intent's extras, then closes without showing any
 * screen.
 */
package xyz.syvoro.groundboots.ui;

import android.app.Activity;
import android.os.Bundle;

import xyz.syvoro.groundboots.service.AutoMode;
import xyz.syvoro.groundboots.service.DriveLiveService;

/**
 * Performs the requested op (turn auto mode on, or start DriveLiveService) in
 * onCreate() and finish()es immediately.
 */
public class ServiceTrampolineActivity extends Activity {

    /**
     * Extra keys and op values that callers put into the launching intent.
     */
    public static final String EXTRA_OP = "op";
    public static final String EXTRA_MODE = "mode";
    public static final String OP_DRIVE = "drive";
    public static final String OP_AUTO_ON = "auto_on";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String op = getIntent().getStringExtra(EXTRA_OP);
        // auto_on turns AutoMode on; any other op, including none, starts DriveLiveService in the
        // mode extra, defaulting to "drive".
        if (OP_AUTO_ON.equals(op)) {
            AutoMode.set(this, true);
        } else {
            String mode = getIntent().getStringExtra(EXTRA_MODE);
            if (mode == null) mode = "drive";
            DriveLiveService.start(this, mode);
        }
        // Finishing inside onCreate ends the activity right after the action.
        finish();
    }
}
