/*
 * Builds a form that records one field observation and writes it to the local database before
 * closing. The observation is either new, tied to a stop or free-collected, or an edit of a saved
 * record. A static table of types, each with a list of field specs, drives the UI. The top spinner
 * has one row per ungrouped type or per group, and choosing a row rebuilds the input views, whose
 * key-to-view map is later read back into JSON. Photos and one voice memo are stored as files
 * under the app's files directory, and their paths are saved with the record. On save, edits of
 * records already sent are also patched to the server on a background thread, new stop-linked
 * records mark the stop completed, and the submit worker is kicked.
 */
package xyz.syvoro.groundboots.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

import xyz.syvoro.groundboots.R;
import xyz.syvoro.groundboots.api.ApiClient;
import xyz.syvoro.groundboots.api.SubmitWorker;
import xyz.syvoro.groundboots.data.Db;
import xyz.syvoro.groundboots.data.Observation;
import xyz.syvoro.groundboots.data.Prefs;
import xyz.syvoro.groundboots.data.Stop;

/**
 * Form state lives in instance fields that several methods share, and setupTypeSpinner must run
 * before findDisplayPos or renderDisplayPos, because both read the display arrays it fills.
 */
public class ObservationFormActivity extends AppCompatActivity {

    /**
     * String extra with the stop id, looked up through Db.getStop in onCreate, but only when no
     * edit id is given.
     */
    public static final String EXTRA_STOP_ID = "stop_id";
    /**
     * Long extra with the local id of an observation to edit; only values above 0 open the edit
     * flow.
     */
    public static final String EXTRA_EDIT_LOCAL_ID = "edit_local_id";
    /**
     * When true, the stop-specific steps in setupTypeSpinner, renderHeader and save are skipped,
     * even if a stop id was also passed.
     */
    public static final String EXTRA_FREE = "free"; // free-collect mode
    /**
     * Applied only to new observations and only when non-empty, after the stop name that
     * renderHeader writes, so it replaces that name.
     */
    public static final String EXTRA_PREFILL_NAME = "prefill_name";
    /**
     * Applied only to new observations and only when non-empty.
     */
    public static final String EXTRA_PREFILL_NOTES = "prefill_notes";
    /**
     * Resolved through findTypeIndex, so aliases and case differences are accepted; an unknown
     * code leaves the first spinner row selected.
     */
    public static final String EXTRA_PRESELECT_TYPE = "preselect_type";

    // ---------------- Type taxonomy ----------------

    private static class FieldSpec {
        /**
         * HINT renders read-only text, has no key and so never enters fieldViews or the saved
         * JSON.
         */
        enum Kind { SPINNER, NUMBER, CHECKBOX, HINT }
        /**
         * key is the JSON property name under which the value is saved and later restored; options
         * is used only by SPINNER, and hint only by NUMBER as placeholder text.
         */
        final Kind kind; final String key; final String label; final String[] options; final String hint;
        FieldSpec(Kind k, String key, String label, String[] options, String hint) {
            kind = k; this.key = key; this.label = label; this.options = options; this.hint = hint;
        }
        /**
         * The option strings are both what the user sees and what is saved, and on edit they are
         * matched back case-insensitively, so renaming an option stops old records from restoring
         * that choice.
         */
        static FieldSpec spinner(String k, String l, String... opts) { return new FieldSpec(Kind.SPINNER, k, l, opts, null); }
        /**
         * The hint is only a placeholder; the entered value is stored as a double when it parses,
         * otherwise as the raw string.
         */
        static FieldSpec number(String k, String l, String hint) { return new FieldSpec(Kind.NUMBER, k, l, null, hint); }
        /**
         * The label is drawn on the checkbox itself, and the value is always saved as a boolean,
         * false included.
         */
        static FieldSpec checkbox(String k, String l) { return new FieldSpec(Kind.CHECKBOX, k, l, null, null); }
        /**
         * The message travels in the label slot; key, options and hint stay null.
         */
        static FieldSpec hint(String msg) { return new FieldSpec(Kind.HINT, null, msg, null, null); }
    }

    /**
     * code is the value saved in Observation.type and matched by findTypeIndex, and the order of
     * fields is the order in which they are rendered.
     */
    private static class TypeSpec {
        final String code; final String label; final FieldSpec[] fields;
        TypeSpec(String code, String label, FieldSpec... fields) { this.code = code; this.label = label; this.fields = fields; }
    }

    /**
     * Order matters: spinner rows follow this array, and loadEdit and save fall back to the last
     * entry (TYPES.length - 1) when a type is unknown, so the field-less general note has to stay
     * last. With the current order the indices are 0 ev_charging, 1 wildlife, 2 hoofed, 3
     * small_mammal, 4 birds, 5 waterfowl and 14 general.
     */
    private static final TypeSpec[] TYPES = new TypeSpec[]{
            new TypeSpec("ev_charging", "⚡ EV Charger",
                    FieldSpec.spinner("network", "Network", "Tesla", "Petro-Canada", "FLO", "ChargePoint", "BC Hydro", "Electrify Canada", "Other"),
                    FieldSpec.spinner("status", "Status", "Working", "Partial", "Out of Service", "Construction"),
                    FieldSpec.spinner("connector", "Connector", "CCS", "CHAdeMO", "J1772", "Tesla", "NACS", "Multiple"),
                    FieldSpec.number("totalStalls", "Total stalls", "e.g. 8"),
                    FieldSpec.number("availableStalls", "Available stalls", "e.g. 3"),
                    FieldSpec.number("carsWaiting", "Cars waiting", "0"),
                    FieldSpec.number("maxKw", "Max kW (optional)", "e.g. 150")),
            new TypeSpec("wildlife", "🐾 Wildlife — Predators & Other",
                    FieldSpec.spinner("species", "Species", "Black bear", "Grizzly bear", "Coyote", "Gray wolf", "Red fox",
                            "Cougar (mountain lion)", "Canada lynx", "Bobcat", "Wolverine", "American marten", "Fisher",
                            "Short-tailed weasel (ermine)", "Long-tailed weasel", "Mink", "River otter", "American badger",
                            "Striped skunk", "Raccoon", "Bat", "Amphibian (frog/toad/salamander)", "Reptile (snake/turtle/lizard)",
                            "Fish", "Other"),
                    FieldSpec.number("count", "Count", "1"),
                    FieldSpec.number("distanceFromObserverM", "Distance from observer (m)", "e.g. 30"),
                    FieldSpec.spinner("behavior", "Behavior", "Foraging", "Hunting", "Resting", "Walking", "Crossing trail",
                            "Crossing road", "Fishing", "Fleeing", "Aggressive / charging", "Feeding on kill", "Dead (roadkill)"),
                    FieldSpec.spinner("habitat", "Habitat", "Forest", "Grassland", "Wetland", "Lakeshore", "Riverbank",
                            "Bog", "Mountain", "Alpine", "Meadow", "Beach", "Roadside", "Urban edge"),
                    FieldSpec.checkbox("youngPresent", "Young / cubs present")),
            new TypeSpec("hoofed", "🦌 Hoofed Mammals",
                    FieldSpec.spinner("species", "Species", "Mule deer", "White-tailed deer", "Elk (wapiti)", "Moose",
                            "Woodland caribou", "Plains bison", "Wood bison", "Bighorn sheep", "Stone sheep", "Dall sheep",
                            "Mountain goat", "Pronghorn", "Other"),
                    FieldSpec.number("count", "Count", "1"),
                    FieldSpec.spinner("sex", "Sex / herd", "Unknown", "Buck / Bull", "Doe / Cow", "Mixed herd"),
                    FieldSpec.checkbox("youngPresent", "Young (calf/fawn) present"),
                    FieldSpec.spinner("behavior", "Behavior", "Grazing", "Browsing", "Resting / bedded", "Walking",
                            "Crossing trail", "Crossing road", "Fleeing", "Rutting / sparring", "Wallowing", "Dead (roadkill)"),
                    FieldSpec.spinner("habitat", "Habitat", "Forest", "Meadow", "Grassland", "Wetland", "Lakeshore",
                            "Riverbank", "Alpine", "Mountain slope", "Roadside", "Agricultural field"),
                    FieldSpec.number("distanceFromObserverM", "Distance from observer (m)", "e.g. 50")),
            new TypeSpec("small_mammal", "🐿 Rabbits & Rodents",
                    FieldSpec.spinner("species", "Species", "Snowshoe hare", "White-tailed jackrabbit", "Mountain cottontail",
                            "Red squirrel", "Douglas squirrel", "Northern flying squirrel", "Columbian ground squirrel",
                            "Richardson's ground squirrel (gopher)", "Golden-mantled ground squirrel", "Least chipmunk",
                            "Yellow-pine chipmunk", "Hoary marmot", "Yellow-bellied marmot", "Woodchuck (groundhog)",
                            "American pika", "Beaver", "Muskrat", "Porcupine", "Bushy-tailed woodrat", "Deer mouse",
                            "Meadow vole", "Northern pocket gopher", "Other"),
                    FieldSpec.number("count", "Count", "1"),
                    FieldSpec.spinner("behavior", "Behavior", "Foraging", "Feeding", "Burrowing", "Running", "Climbing",
                            "Sunning", "Calling / whistling", "Carrying food", "Swimming", "Dead (roadkill)"),
                    FieldSpec.spinner("habitat", "Habitat", "Forest", "Meadow", "Grassland", "Talus / rocks", "Alpine",
                            "Wetland", "Riverbank", "Lakeshore", "Backyard", "Roadside", "Burrow / den")),
            new TypeSpec("birds", "🐦 Birds",
                    FieldSpec.spinner("group", "Group", "Songbird", "Raptor / Hawk", "Eagle", "Falcon", "Owl",
                            "Grouse / Ptarmigan", "Woodpecker", "Corvid (jay/magpie/raven)", "Hummingbird",
                            "Shorebird", "Gull / Tern", "Other"),
                    FieldSpec.spinner("species", "Species", "American Robin", "Black-capped Chickadee", "Mountain Chickadee",
                            "Black-billed Magpie", "Common Raven", "American Crow", "Blue Jay", "Steller's Jay",
                            "Gray Jay (Canada Jay)", "Clark's Nutcracker", "Northern Flicker", "Downy Woodpecker",
                            "Hairy Woodpecker", "Pileated Woodpecker", "Bald Eagle", "Golden Eagle", "Red-tailed Hawk",
                            "Swainson's Hawk", "Northern Harrier", "Osprey", "American Kestrel", "Merlin",
                            "Peregrine Falcon", "Cooper's Hawk", "Sharp-shinned Hawk", "Great Horned Owl", "Snowy Owl",
                            "Great Gray Owl", "Barred Owl", "Northern Saw-whet Owl", "Ruffed Grouse", "Spruce Grouse",
                            "Sharp-tailed Grouse", "Dusky Grouse", "White-tailed Ptarmigan", "Red-winged Blackbird",
                            "Western Meadowlark", "Mountain Bluebird", "Cedar Waxwing", "Bohemian Waxwing", "American Goldfinch",
                            "Pine Siskin", "Dark-eyed Junco", "White-crowned Sparrow", "Yellow Warbler", "Tree Swallow",
                            "Barn Swallow", "Rufous Hummingbird", "Calliope Hummingbird", "Evening Grosbeak", "Common Redpoll",
                            "House Finch", "Other / unsure"),
                    FieldSpec.number("count", "Count", "1"),
                    FieldSpec.spinner("activity", "Activity", "Perched", "Flying", "Feeding", "Foraging", "Nesting",
                            "Calling / singing", "Soaring", "Drumming", "On ground"),
                    FieldSpec.spinner("habitat", "Habitat", "Forest", "Grassland", "Shrub", "Wetland edge", "Riverbank",
                            "Alpine", "Cliff", "Backyard / feeder", "Urban edge", "Roadside"),
                    FieldSpec.checkbox("youngPresent", "Young / nest present")),
            new TypeSpec("waterfowl", "🦆 Waterfowl & Water Birds",
                    FieldSpec.spinner("species", "Species", "Mallard", "Canada Goose", "Cackling Goose", "Snow Goose",
                            "Greater White-fronted Goose", "Trumpeter Swan", "Tundra Swan", "Wood Duck", "Northern Pintail",
                            "American Wigeon", "Gadwall", "Green-winged Teal", "Blue-winged Teal", "Cinnamon Teal",
                            "Northern Shoveler", "Canvasback", "Redhead", "Ring-necked Duck", "Lesser Scaup",
                            "Greater Scaup", "Common Goldeneye", "Barrow's Goldeneye", "Bufflehead", "Common Merganser",
                            "Hooded Merganser", "Red-breasted Merganser", "Ruddy Duck", "Harlequin Duck", "Common Loon",
                            "Pacific Loon", "Red-necked Grebe", "Horned Grebe", "Western Grebe", "Eared Grebe",
                            "American Coot", "Great Blue Heron", "Sandhill Crane", "American White Pelican",
                            "Double-crested Cormorant", "Ring-billed Gull", "California Gull", "Franklin's Gull",
                            "Common Tern", "Black Tern", "Other / unsure"),
                    FieldSpec.number("count", "Count", "e.g. 12"),
                    FieldSpec.spinner("flockSize", "Flock size", "Single", "Pair", "Small group (3–10)", "Flock (10–50)", "Large flock (50+)", "Raft / huge"),
                    FieldSpec.spinner("behavior", "Behavior", "Swimming", "Dabbling", "Diving", "Resting", "Resting on ice",
                            "Flying", "Feeding", "Nesting", "With young", "Taking off"),
                    FieldSpec.spinner("waterType", "Water type", "Lake", "Pond", "River", "Creek", "Marsh / wetland",
                            "Reservoir", "Slough", "Bay / inlet", "Flooded field"),
                    FieldSpec.checkbox("youngPresent", "Young / brood present")),
            new TypeSpec("road_damage", "🛣 Road Damage",
                    FieldSpec.spinner("damageType", "Damage type", "Pothole", "Crack", "Debris", "Damaged sign", "Washout", "Buckling", "Faded markings"),
                    FieldSpec.spinner("severity", "Severity", "1 — minor", "2", "3 — moderate", "4", "5 — hazardous"),
                    FieldSpec.spinner("laneAffected", "Lane affected", "Travel lane", "Both lanes", "Shoulder", "Intersection")),
            new TypeSpec("scenic", "🏞 Scenic Viewpoint",
                    FieldSpec.spinner("featureType", "Feature", "Mountain view", "Waterfall", "Lake", "River", "Ocean", "Canyon",
                            "Glacier", "Hot spring", "Cave", "Rock formation", "Meadow", "Old growth", "Alpine meadow", "Forest", "Wildlife area", "Historic site"),
                    FieldSpec.spinner("accessibility", "Accessibility", "Roadside pull-off", "Short walk", "Hike required", "Backcountry", "Drive-by only"),
                    FieldSpec.spinner("crowdLevel", "Crowd level", "Empty", "Light", "Moderate", "Busy", "Packed"),
                    FieldSpec.spinner("scenicRating", "Scenic rating", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10")),
            new TypeSpec("water_body", "💧 Lake / Water Body",
                    FieldSpec.spinner("waterType", "Water type", "Lake", "Pond", "River", "Creek", "Wetland / Marsh", "Reservoir", "Waterfall", "Hot spring", "Slough", "Bay / Inlet"),
                    FieldSpec.spinner("clarity", "Water clarity", "Clear", "Slightly turbid", "Turbid", "Murky", "Algae bloom", "Frozen"),
                    FieldSpec.spinner("waterfowl", "Waterfowl present", "None", "Ducks", "Geese", "Loons", "Swans", "Grebes", "Herons", "Pelicans", "Gulls", "Coots", "Mixed flock"),
                    FieldSpec.number("birdCount", "Bird count", "e.g. 12"),
                    FieldSpec.spinner("activity", "Activity", "Viewing only", "Fishing", "Swimming", "Paddling", "Boating", "Birding"),
                    FieldSpec.spinner("shoreAccess", "Shore access", "Easy", "Moderate", "Difficult", "None / view only"),
                    FieldSpec.checkbox("iceCover", "Ice cover present")),
            new TypeSpec("trail", "🥾 Trail Condition",
                    FieldSpec.spinner("surface", "Surface", "Dirt", "Rock", "Gravel", "Boardwalk", "Mud", "Sand", "Roots", "Scree / talus", "Snow", "Ice", "Paved"),
                    FieldSpec.spinner("difficulty", "Difficulty", "Easy", "Moderate", "Hard", "Expert"),
                    FieldSpec.spinner("obstacle", "Obstacle", "None", "Blowdown / deadfall", "Washout", "Flooding", "Rockfall", "Overgrown", "Snow / ice", "Bridge out", "Steep drop-off"),
                    FieldSpec.spinner("signage", "Signage", "Clear", "Faded", "Missing", "Confusing"),
                    FieldSpec.spinner("condition", "Overall condition", "1 — impassable", "2", "3 — fair", "4", "5 — excellent")),
            new TypeSpec("flora", "🌸 Plant / Flora",
                    FieldSpec.hint("Photo strongly recommended — helps with ID."),
                    FieldSpec.spinner("plantType", "Plant type", "Wildflower", "Tree", "Shrub", "Berry", "Fungus / Mushroom", "Grass / Sedge", "Moss / Lichen", "Fern", "Aquatic plant"),
                    FieldSpec.spinner("bloomStage", "Stage", "Bud", "Blooming", "Fading", "Fruiting / berries", "Seeding", "N/A"),
                    FieldSpec.spinner("abundance", "Abundance", "Single", "Scattered", "Patches", "Abundant", "Carpet / continuous"),
                    FieldSpec.checkbox("edible", "Edible / forageable")),
            new TypeSpec("invasive", "🌿 Invasive Species",
                    FieldSpec.hint("Photo strongly recommended — used for ID confirmation."),
                    FieldSpec.spinner("species", "Species", "Knapweed", "Scotch Broom", "Himalayan Blackberry", "Leafy Spurge", "Purple Loosestrife", "Japanese Knotweed", "Yellow Starthistle", "Russian Olive", "Thistle (Canada)", "Other"),
                    FieldSpec.spinner("density", "Density", "Single plant", "Scattered", "Patches", "Dense", "Continuous cover")),
            new TypeSpec("connectivity", "📶 Connectivity",
                    FieldSpec.spinner("carrier", "Carrier", "Telus", "Rogers", "Bell", "Freedom", "Other"),
                    FieldSpec.spinner("signalBars", "Signal bars", "0 — none", "1", "2", "3", "4", "5 — full"),
                    FieldSpec.spinner("tech", "Network", "None / dead zone", "3G", "LTE", "5G")),
            new TypeSpec("ground_truth", "🛰 Satellite Ground-Truth",
                    FieldSpec.number("cloudCoverPct", "Cloud cover %", "0–100"),
                    FieldSpec.spinner("smoke", "Smoke", "None", "Light", "Moderate", "Heavy"),
                    FieldSpec.number("snowOnGroundPct", "Snow on ground %", "0–100"),
                    FieldSpec.spinner("surfaceState", "Surface", "Dry bare", "Wet bare", "Vegetated", "Snow", "Ice", "Water", "Burned", "Construction")),
            new TypeSpec("general", "📝 General Note"),
    };

    /**
     * Keys must be lowercase, because findTypeIndex lowercases before the lookup, and each target
     * must be a code in TYPES, or the lookup ends at -1.
     */
    private static final java.util.Map<String, String> TYPE_ALIASES = new HashMap<>();
    static {
        TYPE_ALIASES.put("ev_charger", "ev_charging");
        TYPE_ALIASES.put("water", "general");
        TYPE_ALIASES.put("air", "general");
        TYPE_ALIASES.put("fuel", "general");
        TYPE_ALIASES.put("beach", "general");
        TYPE_ALIASES.put("birding", "birds");
        TYPE_ALIASES.put("bird", "birds");
        TYPE_ALIASES.put("duck", "waterfowl");
        TYPE_ALIASES.put("goose", "waterfowl");
        TYPE_ALIASES.put("loon", "waterfowl");
        TYPE_ALIASES.put("ungulate", "hoofed");
        TYPE_ALIASES.put("deer", "hoofed");
        TYPE_ALIASES.put("elk", "hoofed");
        TYPE_ALIASES.put("moose", "hoofed");
        TYPE_ALIASES.put("rodent", "small_mammal");
        TYPE_ALIASES.put("rabbit", "small_mammal");
        TYPE_ALIASES.put("hare", "small_mammal");
        TYPE_ALIASES.put("squirrel", "small_mammal");
    }

    /**
     * A group collapses several types into one top-level spinner row with a sub-spinner; the
     * member order here is the sub-spinner order, and the LinkedHashMap keeps the groups in
     * insertion order.
     */
    private static final java.util.Map<String, String[]> GROUP_MEMBERS = new LinkedHashMap<>();
    /**
     * setupTypeSpinner reads the top-level row text from here for each group row, so every group
     * id in GROUP_MEMBERS needs an entry.
     */
    private static final java.util.Map<String, String> GROUP_LABEL = new LinkedHashMap<>();
    static {
        GROUP_LABEL.put("wildlife_all", "🐾 Wildlife");
        GROUP_MEMBERS.put("wildlife_all", new String[]{"birds", "waterfowl", "hoofed", "small_mammal", "wildlife"});
    }

    /**
     * Reverse index from type code to group id, built once from GROUP_MEMBERS; a type found in no
     * group gets its own spinner row.
     */
    private static final java.util.Map<String, String> TYPE_GROUP = new HashMap<>();
    static {
        for (java.util.Map.Entry<String, String[]> e : GROUP_MEMBERS.entrySet())
            for (String c : e.getValue()) TYPE_GROUP.put(c, e.getKey());
    }

    /**
     * Exact, case-sensitive match, unlike findTypeIndex, so group member codes must be written
     * exactly as in TYPES.
     */
    private static int indexOfCode(String code) {
        for (int i = 0; i < TYPES.length; i++) if (TYPES[i].code.equals(code)) return i;
        return -1;
    }

    /**
     * For each group, the first member type listed in the linked stop's types; it is the
     * sub-spinner default when no explicit preselect applies, and it is rebuilt by each
     * setupTypeSpinner call.
     */
    private final java.util.Map<String, Integer> groupDefaultSubtype = new HashMap<>();

    /**
     * Returns TYPES indices in the group's declared order and skips codes that are not in TYPES;
     * an unknown group id gives an empty list. For wildlife_all this is [4, 5, 2, 3, 1].
     */
    private static List<Integer> membersOf(String groupId) {
        List<Integer> out = new ArrayList<>();
        String[] mem = GROUP_MEMBERS.get(groupId);
        if (mem == null) return out;
        for (String c : mem) {
            int idx = indexOfCode(c);
            if (idx >= 0) out.add(idx);
        }
        return out;
    }

    /**
     * Trims and lowercases with a fixed locale, maps the result through TYPE_ALIASES, then
     * compares case-insensitively. For example, " Elk " becomes "elk", then "hoofed", which is
     * index 2; null or an unmatched code gives -1.
     */
    private static int findTypeIndex(String code) {
        if (code == null) return -1;
        String c = code.trim().toLowerCase(Locale.US);
        String aliased = TYPE_ALIASES.get(c);
        if (aliased != null) c = aliased;
        for (int i = 0; i < TYPES.length; i++) if (TYPES[i].code.equalsIgnoreCase(c)) return i;
        return -1;
    }

    // ---------------- UI refs ----------------

    private TextView tvHeader, tvLocation, tvPhotosLabel, tvVoiceLabel;
    private EditText etName, etNotes;
    private Spinner spType;
    /**
     * Host for the views built per type; each render empties it before adding new ones.
     */
    private LinearLayout llTypeFields;
    private Button btnPhoto, btnGallery, btnVoice, btnSave;
    private LinearLayout photoThumbs;

    // Voice memo player row
    private LinearLayout voicePlayer;
    private Button btnVoicePlay, btnVoiceDelete;
    private TextView tvVoiceDuration;
    private android.media.MediaPlayer player;
    /**
     * True only between a successful startPlayback and the next stopPlayback or releasePlayer, and
     * it gates the progress tick.
     */
    private boolean playing;
    /**
     * Read from the file's metadata in showVoicePlayer; it is 0 when the length is unknown or the
     * memo was deleted.
     */
    private long voiceDurationMs;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 200 ms while playing and stops once playing is false or the player
     * is gone; stopPlayback and releasePlayer also remove any queued post, so no stale tick runs.
     */
    private final Runnable playbackTick = new Runnable() {
        @Override public void run() {
            if (player != null && playing) {
                try {
                    // An exception from the player is swallowed here and the tick keeps its
                    // schedule.
                    int pos = player.getCurrentPosition();
                    tvVoiceDuration.setText(formatDuration(pos) + " / " + formatDuration(voiceDurationMs));
                } catch (Exception ignored) {}
                uiHandler.postDelayed(this, 200);
            }
        }
    };

    /**
     * Launched by the takePhoto() method with a FileProvider URI that the camera writes into.
     */
    private ActivityResultLauncher<Uri> takePhoto;
    private ActivityResultLauncher<String[]> pickGallery;
    /**
     * File handed to the camera, held between launch and result, and cleared in the result
     * callback whether or not the capture succeeded.
     */
    private File pendingPhoto;

    /**
     * Non-null only while a recording is running or was just abandoned; stopVoice, startVoice on
     * failure, and onDestroy release it.
     */
    private MediaRecorder recorder;
    private boolean recording;

    // State
    private Stop linkedStop;
    /**
     * Set only in the new-observation flow; in the edit flow it stays false.
     */
    private boolean freeCollect;
    /**
     * Non-null means the edit flow; save then updates this same object instead of creating one.
     */
    private Observation editing;
    /**
     * TYPES index whose fields fill fieldViews right now; renderGroup resets it to -1 before
     * building, and save falls back to the last type when it is out of range.
     */
    private int activeTypeIdx = -1;
    // Grouped spinner: one spinner row per group/type
    private int[] displayTypeIndex;   // representative TYPES index per spinner row
    /**
     * The spinner listener skips a row equal to this, so a repeat callback for the row already
     * drawn does not wipe the fields the user typed in.
     */
    private int shownDisplayPos = -1;
    private String[] displayGroupId;  // null if not a grouped picker
    private LinearLayout groupFieldsContainer;      // inner container for grouped subtype fields
    /**
     * Consumed, that is reset to -1, by the next renderGroup call, whether or not it matched a
     * member.
     */
    private int pendingSubtypeIdx = -1;             // preselect for group sub-spinner

    /**
     * Holds the active type's views only, in render order; each renderFieldsInto call rebuilds it,
     * and collectFieldData and applyEditData read it.
     */
    private final java.util.Map<String, View> fieldViews = new LinkedHashMap<>();
    /**
     * Never cleared once set, so every later rebuild, including a change of the group sub-spinner,
     * refills values for keys that match.
     */
    private JSONObject pendingEditData;             // applied after rebuild in edit flow

    /**
     * Absolute file paths in the order added; save joins them with "|".
     */
    private final List<String> photoPaths = new ArrayList<>();
    private String voicePath;
    /**
     * Set only by primeLocation, which runs only for new observations; while null, save keeps the
     * coordinates it already has.
     */
    private Location lastLoc;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The layout has to be inflated before the findViewById calls below.
        setContentView(R.layout.activity_observation_form);

        tvHeader = findViewById(R.id.tv_header);
        tvLocation = findViewById(R.id.tv_location);
        tvPhotosLabel = findViewById(R.id.tv_photos_label);
        tvVoiceLabel = findViewById(R.id.tv_voice_label);
        etName = findViewById(R.id.et_name);
        etNotes = findViewById(R.id.et_notes);
        spType = findViewById(R.id.sp_type);
        llTypeFields = findViewById(R.id.ll_type_fields);
        btnPhoto = findViewById(R.id.btn_photo);
        btnGallery = findViewById(R.id.btn_gallery);
        btnVoice = findViewById(R.id.btn_voice);
        btnSave = findViewById(R.id.btn_save);
        photoThumbs = findViewById(R.id.photo_thumbs);

        voicePlayer = findViewById(R.id.voice_player);
        btnVoicePlay = findViewById(R.id.btn_voice_play);
        btnVoiceDelete = findViewById(R.id.btn_voice_delete);
        tvVoiceDuration = findViewById(R.id.tv_voice_duration);
        btnVoicePlay.setOnClickListener(v -> togglePlayback());
        btnVoiceDelete.setOnClickListener(v -> deleteVoice());

        // The pos != shownDisplayPos guard makes the callback that follows the programmatic
        // setSelection in onCreate or loadEdit a no-op, since renderDisplayPos already drew that
        // row.
        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, android.view.View v, int pos, long id) {
                if (displayTypeIndex != null && pos >= 0 && pos < displayTypeIndex.length && pos != shownDisplayPos) renderDisplayPos(pos);
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });

        // The contract reports true only when the camera saved into the URI; the exists() check
        // guards against an empty result.
        takePhoto = registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> {
            if (success && pendingPhoto != null && pendingPhoto.exists()) {
                photoPaths.add(pendingPhoto.getAbsolutePath());
                refreshPhotos();
            }
            // Cleared so that a later, unrelated result cannot add the same file again.
            pendingPhoto = null;
        });

        // Copies each picked document into the private photos directory, so that every entry in
        // photoPaths is a local file path, like the ones from the camera.
        pickGallery = registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), uris -> {
            if (uris == null || uris.isEmpty()) return;
            File dir = new File(getFilesDir(), "photos");
            if (!dir.exists()) dir.mkdirs();
            int imported = 0;
            for (Uri u : uris) {
                // The file name uses the current time plus a counter that rises only on a
                // successful copy, so files copied within the same millisecond still get distinct
                // names.
                File dest = new File(dir, "gallery-" + System.currentTimeMillis() + "-" + imported + ".jpg");
                try (java.io.InputStream in = getContentResolver().openInputStream(u);
                     FileOutputStream out = new FileOutputStream(dest)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                } catch (Exception e) { dest.delete(); continue; }
                photoPaths.add(dest.getAbsolutePath());
                imported++;
            }
            refreshPhotos();
            // The toast appears only when at least one file was copied; refreshPhotos above runs
            // regardless.
            if (imported > 0) Toast.makeText(this, "Added " + imported + " photo(s)", Toast.LENGTH_SHORT).show();
        });

        btnPhoto.setOnClickListener(v -> takePhoto());
        // The MIME filter limits the picker to images, and several can be chosen at once.
        btnGallery.setOnClickListener(v -> pickGallery.launch(new String[]{"image/*"}));
        btnVoice.setOnClickListener(v -> toggleVoice());
        btnSave.setOnClickListener(v -> save());

        Intent in = getIntent();
        long editId = in.getLongExtra(EXTRA_EDIT_LOCAL_ID, -1L);
        // Only positive ids open the edit flow. A missing extra (-1) or 0 starts a new
        // observation. In the edit flow, linkedStop, freeCollect and lastLoc keep their defaults,
        // and save() keeps the record's own stopId.
        if (editId > 0) {
            // When no record is found, neither branch runs: the type spinner gets no adapter, and
            // a later save creates a new record of the last type.
            editing = Db.get(this).getObservation(editId);
            if (editing != null) loadEdit();
        } else {
            String stopId = in.getStringExtra(EXTRA_STOP_ID);
            freeCollect = in.getBooleanExtra(EXTRA_FREE, false);
            if (stopId != null) linkedStop = Db.get(this).getStop(stopId);
            String prefillName = in.getStringExtra(EXTRA_PREFILL_NAME);
            String prefillNotes = in.getStringExtra(EXTRA_PREFILL_NOTES);
            String preselectCode = in.getStringExtra(EXTRA_PRESELECT_TYPE);
            // Runs before the prefill lines below, so a non-empty prefill name replaces the stop
            // name this writes into etName.
            renderHeader();
            // Asynchronous: the coordinates arrive later in a callback, and a save before then
            // uses no GPS fix.
            primeLocation();
            // Must come before findDisplayPos and renderDisplayPos, which read the arrays it
            // fills.
            setupTypeSpinner();
            int displayPos = 0;
            int subIdx = -1;
            // For example, "duck" resolves to waterfowl (index 5), which lies in the wildlife_all
            // row, and subIdx 5 makes that group's sub-spinner open on waterfowl instead of its
            // default.
            if (preselectCode != null) {
                int ti = findTypeIndex(preselectCode);
                if (ti >= 0) {
                    subIdx = ti;
                    displayPos = findDisplayPos(ti);
                }
            }
            // Set before setSelection in case the listener renders a group during the call.
            pendingSubtypeIdx = subIdx;
            spType.setSelection(displayPos);
            // Set again because such a render resets it to -1; this lets the explicit render below
            // still apply the preselect.
            pendingSubtypeIdx = subIdx;
            // Renders at once instead of waiting for the listener, so fieldViews is filled
            // immediately; shownDisplayPos then turns the later callback into a no-op.
            renderDisplayPos(displayPos);
            // Runs after renderHeader, so it overrides the stop name written there.
            if (prefillName != null && !prefillName.isEmpty()) etName.setText(prefillName);
            if (prefillNotes != null && !prefillNotes.isEmpty()) etNotes.setText(prefillNotes);
        }
    }

    // ---- Type spinner / grouped rows ----

    private void setupTypeSpinner() {
        // Builds the parallel arrays for the rows: first a starred row for each of the linked
        // stop's types, in stop order, then each remaining type or group in TYPES order, with a
        // whole group shown as one row. For example, stop types "deer,ev_charger" give row 0 "★ 🐾
        // Wildlife" (representative hoofed) and row 1 "★ ⚡ EV Charger", then road_damage through
        // general, 11 rows in all.
        groupDefaultSubtype.clear();
        Set<Integer> addedTypes = new LinkedHashSet<>();
        Set<String> addedGroups = new LinkedHashSet<>();
        List<Integer> repTypes = new ArrayList<>();
        List<String> repGroups = new ArrayList<>();
        int starCount = 0;

        // types is a comma-separated list of codes or aliases; findTypeIndex trims each entry, and
        // unknown entries are skipped.
        if (linkedStop != null && !freeCollect && linkedStop.types != null && !linkedStop.types.isEmpty()) {
            for (String raw : linkedStop.types.split(",")) {
                int idx = findTypeIndex(raw);
                if (idx < 0) continue;
                String g = TYPE_GROUP.get(TYPES[idx].code);
                if (g != null) {
                    // When several stop types fall in one group, the first one listed becomes that
                    // group's default subtype.
                    if (!groupDefaultSubtype.containsKey(g)) groupDefaultSubtype.put(g, idx);
                    // The sets stop duplicates, so starCount counts only rows that are new, and a
                    // stop listing both deer and elk stars the wildlife row once.
                    if (addedGroups.add(g)) { repTypes.add(idx); repGroups.add(g); starCount++; }
                } else if (addedTypes.add(idx)) {
                    repTypes.add(idx); repGroups.add(null); starCount++;
                }
            }
        }

        // Adds each type or group not starred above; the same sets keep starred entries from
        // appearing twice.
        for (int i = 0; i < TYPES.length; i++) {
            String g = TYPE_GROUP.get(TYPES[i].code);
            if (g != null) {
                if (addedGroups.add(g)) { repTypes.add(i); repGroups.add(g); }
            } else if (addedTypes.add(i)) {
                repTypes.add(i); repGroups.add(null);
            }
        }

        displayTypeIndex = new int[repTypes.size()];
        displayGroupId = new String[repTypes.size()];
        String[] labels = new String[repTypes.size()];
        for (int i = 0; i < repTypes.size(); i++) {
            int ti = repTypes.get(i);
            String g = repGroups.get(i);
            displayTypeIndex[i] = ti;
            displayGroupId[i] = g;
            String base = g != null ? GROUP_LABEL.get(g) : TYPES[ti].label;
            // Starred rows are always the first starCount positions, so comparing the index is
            // enough to mark them.
            labels[i] = (i < starCount ? "★ " : "") + base;
        }
        ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spType.setAdapter(ad);
    }

    /**
     * Returns the row that shows typeIdx, either directly or through group membership; when the
     * arrays are not built yet or nothing matches, it returns 0. For example, small_mammal (3)
     * maps to the wildlife row.
     */
    private int findDisplayPos(int typeIdx) {
        if (displayTypeIndex == null) return 0;
        for (int i = 0; i < displayTypeIndex.length; i++) {
            String g = displayGroupId[i];
            if (g == null) { if (displayTypeIndex[i] == typeIdx) return i; }
            else if (membersOf(g).contains(typeIdx)) return i;
        }
        return 0;
    }

    /**
     * Positions out of range are ignored; shownDisplayPos is recorded before rendering, so
     * listener callbacks that follow see the row as already drawn.
     */
    private void renderDisplayPos(int pos) {
        if (displayGroupId == null || pos < 0 || pos >= displayGroupId.length) return;
        shownDisplayPos = pos;
        String g = displayGroupId[pos];
        if (g == null) renderTypeFields(displayTypeIndex[pos]);
        else renderGroup(g);
    }

    /**
     * Converts density-independent units to pixels and truncates the result; 16 at density 2.0
     * gives 32.
     */
    private int dp(int v) {
        return (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP,
                v, getResources().getDisplayMetrics());
    }

    private void renderTypeFields(int idx) {
        // Cleared so that a listener still held by an earlier group's sub-spinner finds no
        // container and does nothing.
        groupFieldsContainer = null;
        llTypeFields.removeAllViews();
        renderFieldsInto(llTypeFields, idx);
    }

    /**
     * Builds a CATEGORY label, a sub-spinner of member types and an inner container; changing the
     * sub-spinner rebuilds only the inner container, and the sub-spinner stays in place.
     */
    private void renderGroup(String groupId) {
        llTypeFields.removeAllViews();
        // Cleared first, so an empty group leaves no stale fields or type behind.
        fieldViews.clear();
        activeTypeIdx = -1;

        List<Integer> members = membersOf(groupId);
        // A group without valid members shows nothing, and save then falls back to the last type.
        if (members.isEmpty()) return;

        TextView lbl = new TextView(this);
        LinearLayout.LayoutParams lpLabel = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpLabel.topMargin = dp(16);
        lbl.setLayoutParams(lpLabel);
        lbl.setText("CATEGORY");
        lbl.setTextColor(0xFFD9B04E);
        lbl.setTextSize(11);
        lbl.setTypeface(android.graphics.Typeface.create("monospace", android.graphics.Typeface.BOLD));
        lbl.setLetterSpacing(0.22f);
        llTypeFields.addView(lbl);

        Spinner sub = new Spinner(this);
        LinearLayout.LayoutParams lpSpin = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpSpin.topMargin = dp(8);
        sub.setLayoutParams(lpSpin);
        sub.setBackgroundResource(R.drawable.bg_spinner);
        sub.setMinimumHeight(dp(56));
        sub.setPadding(dp(14), dp(10), dp(40), dp(10));
        String[] labels = new String[members.size()];
        // Labels follow membersOf order, so a sub-spinner position maps straight to
        // members.get(pos).
        for (int i = 0; i < members.size(); i++) labels[i] = TYPES[members.get(i)].label;
        ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sub.setAdapter(ad);
        llTypeFields.addView(sub);

        groupFieldsContainer = new LinearLayout(this);
        groupFieldsContainer.setOrientation(LinearLayout.VERTICAL);
        groupFieldsContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        llTypeFields.addView(groupFieldsContainer);

        // Priority is an explicit preselect that belongs to this group, then the stop's default
        // for the group, then the first member. With pending 5 in wildlife_all, [4, 5, 2, 3, 1],
        // the chosen position is 1.
        int defIdx = (pendingSubtypeIdx >= 0 && members.contains(pendingSubtypeIdx))
                ? pendingSubtypeIdx
                : (groupDefaultSubtype.containsKey(groupId) ? groupDefaultSubtype.get(groupId) : members.get(0));
        // Used once, so a later render of the same group, for example after the user moves away
        // and back, falls back to the stop default or the first member.
        pendingSubtypeIdx = -1;
        int selPos = members.indexOf(defIdx);
        if (selPos < 0) selPos = 0;

        // The listener captures members and draws into whichever inner container is current at
        // callback time.
        sub.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, android.view.View v, int pos, long id) {
                if (groupFieldsContainer != null && pos >= 0 && pos < members.size())
                    renderFieldsInto(groupFieldsContainer, members.get(pos));
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        // Selected before the direct render below; the selection callback that follows rebuilds
        // the same fields once more, and pendingEditData is reapplied in that rebuild.
        sub.setSelection(selPos);
        // Renders now so that fieldViews and activeTypeIdx are set before any callback arrives.
        renderFieldsInto(groupFieldsContainer, members.get(selPos));
    }

    /**
     * Records the active type, empties the target and fieldViews, then adds a label and an input
     * for each spec; HINT adds only text, and CHECKBOX drops the label again because the box
     * carries its own. Saved values from pendingEditData are applied last.
     */
    private void renderFieldsInto(ViewGroup target, int idx) {
        activeTypeIdx = idx;
        target.removeAllViews();
        fieldViews.clear();
        // An out-of-range index leaves the area empty while activeTypeIdx holds that index, so
        // save falls back to the last type.
        if (idx < 0 || idx >= TYPES.length) return;
        TypeSpec t = TYPES[idx];
        if (t.fields == null) return;
        for (FieldSpec f : t.fields) {
            if (f.kind == FieldSpec.Kind.HINT) {
                TextView hint = new TextView(this);
                LinearLayout.LayoutParams lpH = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpH.topMargin = dp(16);
                hint.setLayoutParams(lpH);
                hint.setText(f.label);
                hint.setTextColor(0xFF34D8C1);
                hint.setTextSize(12);
                hint.setTypeface(android.graphics.Typeface.create("monospace", android.graphics.Typeface.NORMAL));
                target.addView(hint);
                continue;
            }

            TextView lbl = new TextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(16);
            lbl.setLayoutParams(lp);
            // A fixed locale keeps the upper-casing independent of the device language.
            lbl.setText(f.label.toUpperCase(Locale.US));
            lbl.setTextColor(0xFFD9B04E);
            lbl.setTextSize(11);
            lbl.setTypeface(android.graphics.Typeface.create("monospace", android.graphics.Typeface.BOLD));
            lbl.setLetterSpacing(0.22f);
            target.addView(lbl);

            // Stays null for a kind without a case below, and then nothing is registered in
            // fieldViews.
            View created = null;
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp2.topMargin = dp(8);

            switch (f.kind) {
                case SPINNER: {
                    Spinner s = new Spinner(this);
                    s.setLayoutParams(lp2);
                    s.setBackgroundResource(R.drawable.bg_spinner);
                    s.setMinimumHeight(dp(56));
                    s.setPadding(dp(14), dp(10), dp(40), dp(10));
                    ArrayAdapter<String> ad = new ArrayAdapter<>(this,
                            android.R.layout.simple_spinner_item, f.options);
                    ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    s.setAdapter(ad);
                    created = s;
                    target.addView(s);
                    break;
                }
                case NUMBER: {
                    EditText e = new EditText(this);
                    e.setLayoutParams(lp2);
                    e.setBackgroundResource(R.drawable.bg_input_focused);
                    e.setPadding(dp(14), dp(14), dp(14), dp(14));
                    e.setMinimumHeight(dp(50));
                    e.setTextColor(0xFFE7E7F0);
                    e.setHintTextColor(0xFFA0A0B8);
                    e.setTextSize(15);
                    // Plain number input without signed or decimal flags, so the keyboard offers
                    // digits only; collectFieldData still parses the text as a double.
                    e.setInputType(InputType.TYPE_CLASS_NUMBER);
                    if (f.hint != null) e.setHint(f.hint);
                    created = e;
                    target.addView(e);
                    break;
                }
                case CHECKBOX: {
                    CheckBox cb = new CheckBox(this);
                    cb.setLayoutParams(lp2);
                    cb.setText(f.label);
                    cb.setTextColor(0xFFE7E7F0);
                    cb.setTextSize(14);
                    created = cb;
                    target.addView(cb);
                    // remove the outer label added above — checkbox has its own
                    target.removeView(lbl);
                    break;
                }
            }
            // Types reuse keys such as species or count, so a value saved under one type restores
            // into the field with the same key in another.
            if (created != null) fieldViews.put(f.key, created);
        }
        if (pendingEditData != null) {
            // Applied after every view exists, so each key present in the data finds its view.
            applyEditData(pendingEditData);
        }
    }

    /**
     * Touches only keys found in both the data and fieldViews; a spinner selects the option whose
     * text matches case-insensitively and keeps its first option when none does.
     */
    private void applyEditData(JSONObject data) {
        for (java.util.Map.Entry<String, View> en : fieldViews.entrySet()) {
            String key = en.getKey();
            View v = en.getValue();
            if (!data.has(key)) continue;
            String val = data.optString(key, "");
            if (v instanceof Spinner) {
                Spinner s = (Spinner) v;
                // The cast holds because every spinner built here gets an ArrayAdapter of strings.
                ArrayAdapter<String> ad = (ArrayAdapter<String>) s.getAdapter();
                if (ad == null) continue;
                for (int i = 0; i < ad.getCount(); i++) {
                    // Stops at the first matching option, so duplicate option texts always resolve
                    // to the earlier one.
                    if (val.equalsIgnoreCase(ad.getItem(i))) { s.setSelection(i); break; }
                }
            } else if (v instanceof EditText) {
                ((EditText) v).setText(val);
            } else if (v instanceof CheckBox) {
                ((CheckBox) v).setChecked(data.optBoolean(key, false));
            }
        }
    }

    /**
     * In the edit flow, the header falls back to the type code when the record has no stop name;
     * for a linked stop it also writes the stop name into the name field.
     */
    private void renderHeader() {
        if (editing != null) {
            tvHeader.setText("Edit · " + (editing.stopName == null ? editing.type : editing.stopName));
        } else if (!freeCollect && linkedStop != null) {
            tvHeader.setText(linkedStop.name);
            etName.setText(linkedStop.name);
        } else {
            tvHeader.setText("Free collect — name this spot");
        }
    }

    /**
     * Spinner setup, the pending data and the preselect all happen before the first render, so the
     * fields show the saved values right away.
     */
    private void loadEdit() {
        etName.setText(editing.stopName == null ? "" : editing.stopName);
        etNotes.setText(editing.notes != null ? editing.notes : "");

        // linkedStop is null in the edit flow, so no rows are starred and groupDefaultSubtype
        // stays empty.
        setupTypeSpinner();
        int typeIdx = findTypeIndex(editing.type);
        // An unknown saved type opens as the last type, the general note.
        if (typeIdx < 0) typeIdx = TYPES.length - 1;
        if (editing.dataJson != null && !editing.dataJson.isEmpty()) {
            // Malformed JSON is ignored, and the fields keep their defaults.
            try { pendingEditData = new JSONObject(editing.dataJson); } catch (Exception ignored) {}
        }
        int displayPos = findDisplayPos(typeIdx);
        // Set twice around setSelection, for the same reason as in onCreate.
        pendingSubtypeIdx = typeIdx;
        spType.setSelection(displayPos);
        pendingSubtypeIdx = typeIdx;
        renderDisplayPos(displayPos);

        // Paths are appended to the list, so refreshPhotos below lists the saved photos and new
        // ones are added after them.
        for (String p : editing.photoArray()) photoPaths.add(p);
        voicePath = editing.voicePath;
        // The player row only shows when the file still exists on disk, as checked in
        // showVoicePlayer.
        if (voicePath != null && !voicePath.isEmpty()) showVoicePlayer();

        // Coordinates of 0,0 count as unset, and the location label keeps its layout text;
        // primeLocation is not called in this flow.
        if (editing.lat != 0 || editing.lon != 0) {
            tvLocation.setText(String.format(Locale.US, "%.5f, %.5f", editing.lat, editing.lon));
        }

        // Run after editing is known, so the header takes its edit form.
        renderHeader();
        refreshPhotos();
    }

    // ---- location ----

    private void primeLocation() {
        // Only the fine-location permission is checked, and it is not requested here; without it
        // the label explains the gap and lastLoc stays null.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            tvLocation.setText("No location permission");
            return;
        }
        FusedLocationProviderClient fused = LocationServices.getFusedLocationProviderClient(this);
        // One-shot high-accuracy fix with no cancellation token; the success listener runs later,
        // so lastLoc is null until it fires.
        fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener(loc -> {
                    if (loc != null) {
                        lastLoc = loc;
                        // The label shows five decimal places and the accuracy radius in whole
                        // metres, or 0 when the fix has no accuracy.
                        tvLocation.setText(String.format(Locale.US, "%.5f, %.5f · ±%.0fm",
                                loc.getLatitude(), loc.getLongitude(),
                                loc.hasAccuracy() ? loc.getAccuracy() : 0f));
                    } else if (linkedStop != null) {
                        // With no fix, a linked stop's coordinates are shown, marked as coming
                        // from the stop; save uses them through its stop branch.
                        tvLocation.setText(String.format(Locale.US, "%.5f, %.5f (stop)", linkedStop.lat, linkedStop.lon));
                    } else {
                        tvLocation.setText("GPS pending…");
                    }
                });
    }

    // ---- camera/photo ----

    private void takePhoto() {
        // Photos share the files/photos directory with gallery imports; the name carries the
        // current time in milliseconds.
        File dir = new File(getFilesDir(), "photos");
        if (!dir.exists()) dir.mkdirs();
        pendingPhoto = new File(dir, "photo-" + System.currentTimeMillis() + ".jpg");
        // getUriForFile needs a provider registered under this authority whose paths include
        // files/photos, and it throws otherwise.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", pendingPhoto);
        takePhoto.launch(uri);
    }

    /**
     * Lists only file names as text, with no image previews; the label count matches photoPaths.
     */
    private void refreshPhotos() {
        tvPhotosLabel.setText("MEDIA · Photos: " + photoPaths.size());
        photoThumbs.removeAllViews();
        for (String p : photoPaths) {
            TextView t = new TextView(this);
            t.setText("• " + new File(p).getName());
            t.setTextColor(0xFF9CA3AF);
            photoThumbs.addView(t);
        }
    }

    // ---- voice ----

    private void toggleVoice() {
        // Only checks the microphone permission and shows a toast when it is missing; it does not
        // request it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Need mic permission", Toast.LENGTH_SHORT).show();
            return;
        }
        if (recording) stopVoice(); else startVoice();
    }

    private void startVoice() {
        // A player of the previous memo would go on playing it after this recording.
        stopPlayback();
        releasePlayer();
        // Memos go to files/voice as MPEG-4 with AAC audio, named by the current time.
        try {
            File dir = new File(getFilesDir(), "voice");
            if (!dir.exists()) dir.mkdirs();
            File f = new File(dir, "voice-" + System.currentTimeMillis() + ".m4a");
            // From Android 12 on, the recorder is created with a context; older versions use the
            // deprecated no-argument constructor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                recorder = new MediaRecorder(this);
            } else {
                @SuppressWarnings("deprecation") MediaRecorder mr = new MediaRecorder();
                recorder = mr;
            }
            // MediaRecorder needs this order: source, output format, encoder, output file, then
            // prepare and start; changing it throws IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(f.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // Set only now, so a failed start keeps the previous memo.
            voicePath = f.getAbsolutePath();
            recording = true;
            btnVoice.setText(R.string.stop_recording);
            tvVoiceLabel.setText("Recording…");
        } catch (Exception e) {
            Toast.makeText(this, "Recorder failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
            // Releases a recorder that was only partly set up, so the microphone is not held after
            // a failure.
            if (recorder != null) { try { recorder.release(); } catch (Exception ignored) {} }
            recorder = null;
            recording = false;
        }
    }

    private void stopVoice() {
        try {
            if (recorder != null) {
                // stop() throws when no audio was captured, for instance right after start. The
                // recorder is released regardless, and showVoicePlayer hides the row if no file
                // exists.
                try { recorder.stop(); } finally { recorder.release(); }
            }
        } catch (Exception ignored) {}
        // Reset even when stop failed, so the next press starts a fresh recording.
        recorder = null;
        recording = false;
        btnVoice.setText(R.string.record_voice);
        tvVoiceLabel.setText("");
        // Shows the new memo and its length, or hides the row if no file was produced.
        showVoicePlayer();
    }

    /**
     * Hides the row when the path is null, empty or missing on disk; otherwise it reads the length
     * and relabels the record button to re-record.
     */
    private void showVoicePlayer() {
        if (voicePath == null || voicePath.isEmpty() || !new File(voicePath).exists()) {
            voicePlayer.setVisibility(View.GONE);
            return;
        }
        voiceDurationMs = readDuration(voicePath);
        tvVoiceDuration.setText(formatDuration(voiceDurationMs));
        voicePlayer.setVisibility(View.VISIBLE);
        btnVoice.setText("🎤 RE-RECORD VOICE");
    }

    /**
     * Returns the duration metadata in milliseconds, or 0 when the key is absent or reading fails;
     * the retriever is released in every case.
     */
    private long readDuration(String path) {
        android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            String s = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
            return s == null ? 0 : Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        } finally {
            try { mmr.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Negative input is clamped to 0 and fractions of a second are dropped; 125400 ms becomes 125
     * s, shown as "2:05".
     */
    private String formatDuration(long ms) {
        long totalSec = Math.max(0, ms) / 1000;
        long m = totalSec / 60;
        long s = totalSec % 60;
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    private void togglePlayback() {
        // With no memo path there is nothing to play, so the tap is ignored.
        if (voicePath == null) return;
        if (playing) stopPlayback(); else startPlayback();
    }

    private void startPlayback() {
        try {
            // The player is created and prepared once per memo, then reused. stopPlayback rewinds
            // it to the start instead of releasing it; a new recording releases it.
            if (player == null) {
                player = new android.media.MediaPlayer();
                player.setDataSource(voicePath);
                // On completion the player is rewound rather than released, so the memo can be
                // played again at once.
                player.setOnCompletionListener(mp -> stopPlayback());
                player.prepare();
            }
            player.start();
            playing = true;
            btnVoicePlay.setText("⏸");
            // Starts the 200 ms progress tick, which runs until playing turns false.
            uiHandler.post(playbackTick);
        } catch (Exception e) {
            Toast.makeText(this, "Playback failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            // Resets the button and label after a failure and stops any tick.
            stopPlayback();
        }
    }

    /**
     * Pauses and rewinds but keeps the prepared player for the next play; use releasePlayer when
     * the file changes.
     */
    private void stopPlayback() {
        playing = false;
        uiHandler.removeCallbacks(playbackTick);
        try {
            if (player != null) {
                if (player.isPlaying()) player.pause();
                // Rewinding here makes the next play start from the beginning.
                player.seekTo(0);
            }
        } catch (Exception ignored) {}
        btnVoicePlay.setText("▶");
        // The label returns to the total length once progress stops.
        tvVoiceDuration.setText(formatDuration(voiceDurationMs));
    }

    /**
     * Needed whenever voicePath changes, so the next startPlayback prepares the new file instead
     * of reusing the old source.
     */
    private void releasePlayer() {
        playing = false;
        uiHandler.removeCallbacks(playbackTick);
        if (player != null) {
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    private void deleteVoice() {
        // Releases the player before deleting the file it reads from.
        releasePlayer();
        if (voicePath != null) {
            try { new File(voicePath).delete(); } catch (Exception ignored) {}
        }
        voicePath = null;
        voiceDurationMs = 0;
        voicePlayer.setVisibility(View.GONE);
        btnVoice.setText(R.string.record_voice);
        tvVoiceLabel.setText("");
    }

    // ---- save ----

    private JSONObject collectFieldData() {
        // Spinners give the selected option text; number fields give a double when the text
        // parses, otherwise the trimmed text, and are omitted when empty; checkboxes always give a
        // boolean. For example, "12" is saved as 12.0, and an empty field leaves no key.
        JSONObject d = new JSONObject();
        for (java.util.Map.Entry<String, View> en : fieldViews.entrySet()) {
            String key = en.getKey(); View v = en.getValue();
            try {
                if (v instanceof Spinner) {
                    Object val = ((Spinner) v).getSelectedItem();
                    if (val != null) d.put(key, val.toString());
                } else if (v instanceof EditText) {
                    String val = ((EditText) v).getText().toString().trim();
                    if (!TextUtils.isEmpty(val)) {
                        try { d.put(key, Double.parseDouble(val)); } catch (NumberFormatException nfe) { d.put(key, val); }
                    }
                } else if (v instanceof CheckBox) {
                    d.put(key, ((CheckBox) v).isChecked());
                }
            } catch (Exception ignored) {}
        }
        return d;
    }

    private void save() {
        // Finishes a running recording first, so the saved voicePath points to a completed file.
        if (recording) stopVoice();
        Db db = Db.get(this);
        Observation o = editing != null ? editing : Observation.create();
        // A group row with no valid subtype, or a record with no rendered type, saves as the last
        // type.
        int typeIdx = activeTypeIdx >= 0 && activeTypeIdx < TYPES.length ? activeTypeIdx : TYPES.length - 1;
        o.type = TYPES[typeIdx].code;
        o.notes = etNotes.getText().toString().trim();

        String name = etName.getText().toString().trim();
        if (linkedStop != null && !freeCollect) {
            o.stopId = linkedStop.stopId;
            o.stopName = name.isEmpty() ? linkedStop.name : name;
            // Stop coordinates fill in only when the record has none; a GPS fix below replaces
            // them.
            if (o.lat == 0 && o.lon == 0) { o.lat = linkedStop.lat; o.lon = linkedStop.lon; }
        } else {
            // Keeps the stop link of an edited record, which is also never starred or linked in
            // this flow.
            o.stopId = editing != null ? editing.stopId : null;
            // An empty name becomes "Ad-hoc — " followed by month abbreviation, day and 24-hour
            // time, formatted with a fixed locale.
            if (name.isEmpty()) name = "Ad-hoc — " + new SimpleDateFormat("MMM d HH:mm", Locale.US).format(new Date());
            o.stopName = name;
        }
        // A fresh fix always wins over stop or stored coordinates, together with its accuracy, or
        // 0 when it has none.
        if (lastLoc != null) {
            o.lat = lastLoc.getLatitude();
            o.lon = lastLoc.getLongitude();
            o.accuracy = lastLoc.hasAccuracy() ? lastLoc.getAccuracy() : 0;
        }
        // The current trip id is written on edits too, so an edited record moves to whichever trip
        // is active now.
        o.tripId = Prefs.tripId(this);
        StringBuilder joined = new StringBuilder();
        // Paths are joined with "|" and no separator at the ends; an empty list gives an empty
        // string.
        for (String p : photoPaths) { if (joined.length() > 0) joined.append("|"); joined.append(p); }
        o.photoPaths = joined.toString();
        o.voicePath = voicePath;

        try {
            JSONObject data = collectFieldData();
            // locationName is added after the fields, so it overrides any field of the same key.
            data.put("locationName", o.stopName);
            o.dataJson = data.toString();
        } catch (Exception ignored) {}

        if (editing != null) {
            // Only records already sent are patched to the server directly; others stay in the
            // local queue.
            boolean wasSent = "sent".equalsIgnoreCase(editing.status);
            if (wasSent) {
                o.status = "sent";
                String obsId = editing.observationId;
                // Values are copied before the thread starts, so the request sends exactly what
                // was saved here. The local record is updated either way; when the patch fails it
                // is marked for retry, so the queue sends it again.
                final String fNotes = o.notes;
                final String fStopName = o.stopName;
                final String fType = o.type;
                final double fLat = o.lat, fLon = o.lon;
                final String fData = o.dataJson;
                // The patch runs on its own thread, while the local update below runs at once on
                // the main thread.
                new Thread(() -> {
                    try {
                        JSONObject body = new JSONObject();
                        if (fNotes != null) body.put("notes", fNotes);
                        if (fType != null) body.put("type", fType);
                        if (fStopName != null) body.put("stop_name", fStopName);
                        // 0,0 is treated as no location and leaves both keys out of the patch.
                        if (fLat != 0 || fLon != 0) { body.put("latitude", fLat); body.put("longitude", fLon); }
                        if (fData != null) try { body.put("data", new JSONObject(fData)); } catch (Exception ignored) {}
                        // A successful patch ends the thread with no retry marking.
                        if (ApiClient.patchObservation(getApplicationContext(), obsId, body).ok()) return;
                    } catch (Exception ignored) {}
                    // Posted to the main thread, so it lands after the update below.
                    uiHandler.post(() -> { db.markRetry(o.localId); SubmitWorker.kick(getApplicationContext()); });
                }).start();
            } else {
                // Edits of unsent records are queued again, so the submit worker sends the new
                // version.
                o.status = "queued";
            }
            // The local record is saved before the activity finishes, whatever the network
            // outcome.
            db.updateObservation(o);
        } else {
            // New records enter the local queue; the submit worker kicked below sends them.
            db.enqueueObservation(o);
            if (linkedStop != null && !freeCollect) {
                // The stop is marked completed locally first; the server call that follows may
                // fail silently, and the local flag is not undone.
                db.markStopCompleted(linkedStop.stopId, true);
                final String stopName = linkedStop.name;
                final String trip = o.tripId;
                final double lat = linkedStop.lat, lon = linkedStop.lon;
                new Thread(() -> {
                    try {
                        ApiClient.markCompletion(getApplicationContext(), trip, stopName,
                                lat != 0 ? lat : null, lon != 0 ? lon : null);
                    } catch (Exception ignored) {}
                }).start();
            }
        }

        Toast.makeText(this, editing != null ? "Edits saved" : "Saved — syncing", Toast.LENGTH_SHORT).show();
        // Kicked on every save, so queued records are sent without waiting for another trigger.
        SubmitWorker.kick(this);
        // setPackage limits the broadcast to this app's own receivers.
        sendBroadcast(new Intent("xyz.syvoro.groundboots.STATE_CHANGED").setPackage(getPackageName()));
        // The form closes after every save; no validation can keep it open.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops when the screen leaves the foreground, but the prepared player is kept
        // for a return.
        if (playing) stopPlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The recorder is released without stop, so a recording still in progress when the screen
        // is destroyed is abandoned.
        if (recorder != null) { try { recorder.release(); } catch (Exception ignored) {} }
        // Frees the player and removes any pending progress tick, so none runs after destruction.
        releasePlayer();
    }
}
