package xyz.syvoro.groundboots;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2131034137;
        public static int accent2 = 2131034138;
        public static int accent_dim = 2131034139;
        public static int amber = 2131034142;
        public static int bg = 2131034149;
        public static int bg_bottom = 2131034150;
        public static int bg_top = 2131034151;
        public static int boot_brown = 2131034152;
        public static int boot_brown_dark = 2131034153;
        public static int border = 2131034154;
        public static int border_strong = 2131034155;
        public static int cyan = 2131034179;
        public static int green = 2131034226;
        public static int green_dim = 2131034227;
        public static int ic_launcher_background = 2131034230;
        public static int purple = 2131034892;
        public static int red = 2131034893;
        public static int red_dim = 2131034894;
        public static int surface = 2131034901;
        public static int surface2 = 2131034902;
        public static int surface3 = 2131034903;
        public static int teal = 2131034910;
        public static int teal_dim = 2131034911;
        public static int text = 2131034912;
        public static int text2 = 2131034913;
        public static int text3 = 2131034914;

        private color() {}
    }

    public static final class dimen {
        public static int widget_radius = 2131100444;

        private dimen() {}
    }

    public static final class drawable {
        public static int bg_btn_danger = 2131165305;
        public static int bg_btn_mode_active = 2131165306;
        public static int bg_btn_mode_idle = 2131165307;
        public static int bg_btn_primary = 2131165308;
        public static int bg_btn_quick_ev = 2131165309;
        public static int bg_btn_quick_fuel = 2131165310;
        public static int bg_btn_quick_wild = 2131165311;
        public static int bg_btn_surface = 2131165312;
        public static int bg_card = 2131165313;
        public static int bg_card_accent = 2131165314;
        public static int bg_hero = 2131165315;
        public static int bg_input = 2131165316;
        public static int bg_input_focused = 2131165317;
        public static int bg_ord_circle = 2131165318;
        public static int bg_pill = 2131165319;
        public static int bg_pill_done = 2131165320;
        public static int bg_pill_live = 2131165321;
        public static int bg_pill_pending = 2131165322;
        public static int bg_spinner = 2131165323;
        public static int bg_widget = 2131165324;
        public static int bg_window = 2131165325;
        public static int divider_gold = 2131165358;
        public static int dot_live = 2131165359;
        public static int ic_boot = 2131165363;
        public static int ic_boot_small = 2131165364;
        public static int ic_chevron_down = 2131165365;
        public static int ic_launcher_background = 2131165369;
        public static int ic_launcher_foreground = 2131165370;
        public static int ic_map = 2131165374;
        public static int ic_pin = 2131165379;
        public static int ic_pin_done = 2131165380;
        public static int ic_pin_me = 2131165381;
        public static int ic_refresh = 2131165382;
        public static int ic_tab_collect = 2131165384;
        public static int ic_tab_drive = 2131165385;
        public static int ic_tab_history = 2131165386;
        public static int ic_tab_route = 2131165387;
        public static int ic_tab_settings = 2131165388;

        private drawable() {}
    }

    public static final class id {
        public static int bottom_nav = 2131230816;
        public static int btn_add_stop = 2131230821;
        public static int btn_collect = 2131230822;
        public static int btn_directions = 2131230823;
        public static int btn_drive_toggle = 2131230824;
        public static int btn_export_csv = 2131230825;
        public static int btn_export_geojson = 2131230826;
        public static int btn_fit = 2131230827;
        public static int btn_free = 2131230828;
        public static int btn_gallery = 2131230829;
        public static int btn_hike_toggle = 2131230830;
        public static int btn_load_trip = 2131230831;
        public static int btn_locate = 2131230832;
        public static int btn_move_pin = 2131230833;
        public static int btn_new_trip = 2131230834;
        public static int btn_open_map = 2131230835;
        public static int btn_open_report = 2131230836;
        public static int btn_photo = 2131230837;
        public static int btn_quick_ev = 2131230838;
        public static int btn_quick_fuel = 2131230839;
        public static int btn_quick_wildlife = 2131230840;
        public static int btn_refresh_trips = 2131230841;
        public static int btn_save = 2131230842;
        public static int btn_sheet_collect = 2131230843;
        public static int btn_sheet_directions = 2131230844;
        public static int btn_skip = 2131230845;
        public static int btn_sort_distance = 2131230846;
        public static int btn_sort_order = 2131230847;
        public static int btn_trip_manager = 2131230848;
        public static int btn_voice = 2131230849;
        public static int btn_voice_delete = 2131230850;
        public static int btn_voice_play = 2131230851;
        public static int btn_wrap_up = 2131230852;
        public static int cb_auto_drive = 2131230858;
        public static int cb_remaining = 2131230859;
        public static int cb_sky_notify = 2131230860;
        public static int content = 2131230883;
        public static int et_name = 2131230937;
        public static int et_notes = 2131230938;
        public static int et_token = 2131230939;
        public static int et_trip = 2131230940;
        public static int ll_type_fields = 2131231004;
        public static int map = 2131231006;
        public static int photo_thumbs = 2131231115;
        public static int rv_history = 2131231134;
        public static int rv_stops = 2131231135;
        public static int sheet_stop = 2131231161;
        public static int sp_hist_filter = 2131231175;
        public static int sp_trips = 2131231176;
        public static int sp_type = 2131231177;
        public static int tab_collect = 2131231202;
        public static int tab_drive = 2131231203;
        public static int tab_history = 2131231204;
        public static int tab_route = 2131231205;
        public static int tab_settings = 2131231206;
        public static int tv_distance = 2131231252;
        public static int tv_drive_deadzones = 2131231253;
        public static int tv_drive_distance = 2131231254;
        public static int tv_drive_duration = 2131231255;
        public static int tv_drive_points = 2131231256;
        public static int tv_drive_pulse = 2131231257;
        public static int tv_drive_samples = 2131231258;
        public static int tv_drive_session = 2131231259;
        public static int tv_drive_state = 2131231260;
        public static int tv_empty = 2131231261;
        public static int tv_header = 2131231262;
        public static int tv_hist_stats = 2131231263;
        public static int tv_location = 2131231264;
        public static int tv_map_title = 2131231265;
        public static int tv_meta = 2131231266;
        public static int tv_mode_label = 2131231267;
        public static int tv_name = 2131231268;
        public static int tv_ord = 2131231269;
        public static int tv_photos_label = 2131231270;
        public static int tv_queue = 2131231271;
        public static int tv_quick_hint = 2131231272;
        public static int tv_route_meta = 2131231273;
        public static int tv_settings_status = 2131231274;
        public static int tv_sheet_meta = 2131231275;
        public static int tv_sheet_name = 2131231276;
        public static int tv_sky_status = 2131231277;
        public static int tv_status = 2131231278;
        public static int tv_stop = 2131231279;
        public static int tv_subtitle = 2131231280;
        public static int tv_title = 2131231281;
        public static int tv_trip_name = 2131231282;
        public static int tv_types = 2131231283;
        public static int tv_voice_duration = 2131231284;
        public static int tv_voice_label = 2131231285;
        public static int tv_voice_title = 2131231286;
        public static int v_live_dot = 2131231292;
        public static int voice_player = 2131231302;
        public static int w_auto_toggle = 2131231303;
        public static int w_collect = 2131231304;
        public static int w_directions = 2131231305;
        public static int w_drive_state = 2131231306;
        public static int w_drive_toggle = 2131231307;
        public static int w_hike_toggle = 2131231308;
        public static int w_queue = 2131231309;
        public static int w_refresh = 2131231310;
        public static int w_root = 2131231311;
        public static int w_sat = 2131231312;
        public static int w_stop_dist = 2131231313;
        public static int w_stop_name = 2131231314;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_map = 2131427357;
        public static int activity_observation_form = 2131427358;
        public static int fragment_collect = 2131427375;
        public static int fragment_drive = 2131427376;
        public static int fragment_history = 2131427377;
        public static int fragment_route = 2131427378;
        public static int fragment_settings = 2131427379;
        public static int row_observation = 2131427437;
        public static int row_stop = 2131427438;
        public static int widget_main = 2131427443;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static int add_photo = 2131755035;
        public static int app_name = 2131755037;
        public static int channel_drive = 2131755045;
        public static int channel_drive_desc = 2131755046;
        public static int channel_proximity = 2131755047;
        public static int channel_proximity_desc = 2131755048;
        public static int channel_sync = 2131755049;
        public static int collect_at = 2131755054;
        public static int collect_free = 2131755055;
        public static int collect_here = 2131755056;
        public static int directions = 2131755075;
        public static int drive_live = 2131755076;
        public static int drive_off = 2131755077;
        public static int drive_on = 2131755078;
        public static int filter_remaining = 2131755084;
        public static int mark_complete = 2131755104;
        public static int mark_incomplete = 2131755105;
        public static int move_pin_here = 2131755128;
        public static int no_next_stop = 2131755191;
        public static int no_stops_loaded = 2131755192;
        public static int notes = 2131755193;
        public static int open_map = 2131755194;
        public static int proximity_text = 2131755200;
        public static int proximity_title = 2131755201;
        public static int queue_pending = 2131755202;
        public static int record_voice = 2131755203;
        public static int reset_completion = 2131755204;
        public static int save_offline = 2131755205;
        public static int settings_load_trip = 2131755210;
        public static int settings_save = 2131755211;
        public static int settings_token = 2131755212;
        public static int settings_trip = 2131755213;
        public static int skip_stop = 2131755216;
        public static int sort_distance = 2131755217;
        public static int sort_order = 2131755218;
        public static int start_drive = 2131755219;
        public static int stop_drive = 2131755221;
        public static int stop_recording = 2131755222;
        public static int submit = 2131755223;
        public static int tab_collect = 2131755224;
        public static int tab_drive = 2131755225;
        public static int tab_history = 2131755226;
        public static int tab_route = 2131755227;
        public static int tab_settings = 2131755228;
        public static int title_map = 2131755229;
        public static int title_observation = 2131755230;
        public static int widget_label = 2131755231;

        private string() {}
    }

    public static final class style {
        public static int Button_Primary = 2131820831;
        public static int Button_Surface = 2131820832;
        public static int Input_Edit = 2131820836;
        public static int Input_Spinner = 2131820837;
        public static int Label_Caps = 2131820838;
        public static int Theme_GroundBoots = 2131821100;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;
        public static int widget_info = 2131951617;

        private xml() {}
    }
}
