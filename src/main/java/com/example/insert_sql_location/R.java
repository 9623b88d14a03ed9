package com.example.insert_sql_location;

public final class R {
    private R() {
    }
    public static final class anim {
        private anim() {
        }
        public static int blink_animation = 2130771980;
    }
    public static final class color {
        private color() {
        }
        public static int black = 2131034145;
        public static int dark_blue = 2131034171;
        public static int dark_green = 2131034172;
        public static int dark_red = 2131034173;
        public static int purple_200 = 2131034883;
        public static int purple_500 = 2131034884;
        public static int purple_700 = 2131034885;
        public static int red = 2131034886;
        public static int teal_200 = 2131034899;
        public static int teal_700 = 2131034900;
        public static int white = 2131034903;
    }
    public static final class drawable {
        private drawable() {
        }
        public static int crosshair_point = 2131165333;
        public static int distress_icon = 2131165339;
        public static int distress_icon2 = 2131165340;
        public static int ic_custom_marker = 2131165352;
        public static int ic_hamburger_menu = 2131165353;
        public static int ic_launcher_background = 2131165355;
        public static int ic_launcher_foreground = 2131165356;
        public static int marker_red = 2131165376;
        public static int marker_white = 2131165377;
        public static int rounded_button_blue = 2131165439;
        public static int rounded_button_red = 2131165440;
        public static int seabank_logo = 2131165441;
        public static int toggle_selector = 2131165443;
    }
    public static final class font {
        private font() {
        }
        public static int hakgyoansimjiugaer = 2131230720;
    }
    public static final class id {
        private id() {
        }
        public static int LAT_LNG = 2131296261;
        public static int action_logout = 2131296319;
        public static int btnConfirm = 2131296358;
        public static int btnCurrentLocation = 2131296359;
        public static int btnLogin = 2131296360;
        public static int btn_menu = 2131296361;
        public static int button = 2131296362;
        public static int button_latest = 2131296364;
        public static int button_search = 2131296365;
        public static int calendar_device_id = 2131296367;
        public static int calendar_list = 2131296368;
        public static int cancle = 2131296371;
        public static int date_cell = 2131296408;
        public static int day_cell = 2131296410;
        public static int day_root_item = 2131296411;
        public static int drawer_layout = 2131296439;
        public static int edit_device_id = 2131296446;
        public static int edit_server_address = 2131296448;
        public static int etEmail = 2131296456;
        public static int etPassword = 2131296457;
        public static int frameLayout = 2131296476;
        public static int image = 2131296501;
        public static int inviteCode = 2131296507;
        public static int locationTextView = 2131296524;
        public static int location_send_start = 2131296525;
        public static int location_send_stop = 2131296526;
        public static int loginTimer = 2131296527;
        public static int logs = 2131296528;
        public static int map = 2131296530;
        public static int marker_text1 = 2131296531;
        public static int marker_text2 = 2131296532;
        public static int marker_text3 = 2131296533;
        public static int message = 2131296559;
        public static int month_year_tv = 2131296568;
        public static int next_month = 2131296604;
        public static int previous_month = 2131296648;
        public static int progressBar = 2131296649;
        public static int radioGroup = 2131296653;
        public static int radio_off = 2131296654;
        public static int radio_on = 2131296655;
        public static int rootView = 2131296664;
        public static int root_layout = 2131296665;
        public static int save_login_data = 2131296669;
        public static int seabank_website = 2131296680;
        public static int sensors = 2131296694;
        public static int snippet = 2131296709;
        public static int switch_firebase_alert = 2131296734;
        public static int table_fragment = 2131296736;
        public static int title = 2131296768;
        public static int toolbar = 2131296772;
        public static int tvLogo = 2131296784;
        public static int tvLogo_kr = 2131296785;
        public static int tvSignUp = 2131296786;
        public static int web_site_go = 2131296801;
    }
    public static final class layout {
        private layout() {
        }
        public static int activity_main = 2131492892;
        public static int calendar_item = 2131492893;
        public static int custom_info_window = 2131492895;
        public static int custom_marker_layout = 2131492896;
        public static int fragment_calendar = 2131492912;
        public static int index = 2131492915;
        public static int logtext_in_scrollview = 2131492916;
        public static int notification_layout = 2131492970;
        public static int signin = 2131492978;
        public static int table_view_fragment = 2131492980;
    }
    public static final class menu {
        private menu() {
        }
        public static int drawer_view = 2131623936;
    }
    public static final class mipmap {
        private mipmap() {
        }
        public static int app_icon = 2131689472;
        public static int ic_launcher = 2131689473;
        public static int ic_launcher_adaptive_back = 2131689474;
        public static int ic_launcher_adaptive_fore = 2131689475;
        public static int ic_launcher_round = 2131689476;
    }
    public static final class raw {
        private raw() {
        }
        public static int rescue = 2131820545;
    }
    public static final class string {
        private string() {
        }
        public static int app_name = 2131886108;
        public static int backup_channel_description = 2131886110;
        public static int backup_channel_name = 2131886111;
        public static int gcm_defaultSenderId = 2131886153;
        public static int google_api_key = 2131886154;
        public static int google_app_id = 2131886155;
        public static int google_crash_reporting_api_key = 2131886156;
        public static int google_maps_key = 2131886157;
        public static int google_storage_bucket = 2131886158;
        public static int navigation_drawer_close = 2131886262;
        public static int navigation_drawer_open = 2131886263;
        public static int project_id = 2131886269;
    }
    public static final class style {
        private style() {
        }
        public static int CalendarDateTextAppearance = 2131951903;
        public static int Theme_Insert_sql_location = 2131952168;
    }
    public static final class xml {
        private xml() {
        }
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int network_security_config = 2132082690;
    }
}
