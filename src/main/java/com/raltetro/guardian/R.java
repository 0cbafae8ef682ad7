package com.raltetro.guardian;

public final class R {
    public static final class drawable {
        public static final int ic_sdm = 2130771968;
    }

    public static final class string {
        public static final int agent_cancelled = 2130837504;
        public static final int agent_downloading = 2130837505;
        public static final int agent_failed = 2130837506;
        public static final int agent_installing = 2130837507;
        public static final int agent_short = 2130837508;
        public static final int agent_starting = 2130837509;
        public static final int agent_title = 2130837510;
        public static final int agent_waiting_id = 2130837511;
        public static final int agent_why = 2130837512;
        public static final int app = 2130837513;
        public static final int battery_refused = 2130837514;
        public static final int battery_title = 2130837515;
        public static final int battery_why = 2130837516;
        public static final int code_hint = 2130837517;
        public static final int continue_ = 2130837518;
        public static final int continue_limited = 2130837519;
        public static final int finish = 2130837520;
        public static final int finish_confirm = 2130837521;
        public static final int home_refused = 2130837522;
        public static final int home_title = 2130837523;
        public static final int home_why = 2130837524;
        public static final int how_back = 2130837525;
        public static final int how_open = 2130837526;
        public static final int how_press = 2130837527;
        public static final int how_scroll = 2130837528;
        public static final int how_then = 2130837529;
        public static final int how_to_install = 2130837530;
        public static final int ill_not_allowed = 2130837531;
        public static final int ill_overlay = 2130837532;
        public static final int ill_sources = 2130837533;
        public static final int install = 2130837534;
        public static final int mode_limited_note = 2130837535;
        public static final int open_setting = 2130837536;
        public static final int overlay_denied = 2130837537;
        public static final int overlay_refused = 2130837538;
        public static final int overlay_short = 2130837539;
        public static final int overlay_title = 2130837540;
        public static final int overlay_tv_hint = 2130837541;
        public static final int overlay_why = 2130837542;
        public static final int pre_android_12 = 2130837543;
        public static final int pre_android_12_fix = 2130837544;
        public static final int pre_bg_launch = 2130837545;
        public static final int pre_bg_launch_fix = 2130837546;
        public static final int pre_device_admin = 2130837547;
        public static final int pre_device_admin_fix = 2130837548;
        public static final int pre_device_admin_limited = 2130837549;
        public static final int pre_device_admin_limited_fix = 2130837550;
        public static final int pre_net_443 = 2130837551;
        public static final int pre_net_443_fix = 2130837552;
        public static final int pre_play_protect = 2130837553;
        public static final int pre_play_protect_fix = 2130837554;
        public static final int pre_play_protect_ok = 2130837555;
        public static final int pre_web_player = 2130837556;
        public static final int pre_web_player_fix = 2130837557;
        public static final int precheck_blocked = 2130837558;
        public static final int precheck_running = 2130837559;
        public static final int precheck_title = 2130837560;
        public static final int precheck_title_blocked = 2130837561;
        public static final int precheck_title_ok = 2130837562;
        public static final int precheck_why = 2130837563;
        public static final int r_block = 2130837564;
        public static final int r_ok = 2130837565;
        public static final int r_warn = 2130837566;
        public static final int ready_1 = 2130837567;
        public static final int ready_2 = 2130837568;
        public static final int ready_3 = 2130837569;
        public static final int ready_mode_limited = 2130837570;
        public static final int ready_scanned = 2130837571;
        public static final int ready_title = 2130837572;
        public static final int ready_valid = 2130837573;
        public static final int ready_waiting = 2130837574;
        public static final int ready_why = 2130837575;
        public static final int retry = 2130837576;
        public static final int scanned_title = 2130837577;
        public static final int scanned_why = 2130837578;
        public static final int sources_refused = 2130837579;
        public static final int sources_short = 2130837580;
        public static final int sources_title = 2130837581;
        public static final int sources_tv_hint = 2130837582;
        public static final int sources_why = 2130837583;
        public static final int start = 2130837584;
        public static final int step_n = 2130837585;
    }

    public static final class xml {
        public static final int data_extraction_rules = 2130903040;
        public static final int device_admin = 2130903041;
        public static final int locales_config = 2130903042;
    }
}
