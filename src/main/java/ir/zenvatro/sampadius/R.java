package ir.zenvatro.sampadius;

public final class R {
    private R() {}

    public static final class anim {
        public static int slide_in_left = 2130772012;
        public static int slide_in_right = 2130772013;
        public static int slide_out_left = 2130772014;
        public static int slide_out_right = 2130772015;

        private anim() {
        }
    }

    public static final class animator {
        public static int fab_scale_animator = 2130837507;

        private animator() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int brand = 2131034146;
        public static int ic_launcher_background = 2131034209;
        public static int white = 2131034888;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_btn_outline = 2131165319;
        public static int bg_btn_primary = 2131165320;
        public static int bg_chip_warn = 2131165321;
        public static int bg_dialog_card = 2131165322;
        public static int bg_msg_box = 2131165323;
        public static int btn_outline = 2131165328;
        public static int btn_primary = 2131165329;
        public static int home_bg_radial = 2131165339;
        public static int ic_launcher_background = 2131165350;
        public static int ic_launcher_foreground = 2131165351;
        public static int ic_refresh_centered_24 = 2131165359;
        public static int ic_refresh_white_24 = 2131165360;
        public static int ic_rocket_white_24 = 2131165361;
        public static int logo = 2131165364;
        public static int offline_planet = 2131165437;

        private drawable() {
        }
    }

    public static final class font {
        public static int farhang_bold = 2131230720;
        public static int farhang_regular = 2131230721;
        public static int mahoor_black = 2131230722;
        public static int mahoor_bold = 2131230723;
        public static int mahoor_regular = 2131230724;

        private font() {
        }
    }

    public static final class id {
        public static int backLoadingLayout = 2131296345;
        public static int btnCancel = 2131296358;
        public static int btnOk = 2131296359;
        public static int globalNotificationCard = 2131296464;
        public static int helpFab = 2131296472;
        public static int homeWebView = 2131296477;
        public static int menuFab = 2131296533;
        public static int micFab = 2131296535;
        public static int notificationText = 2131296584;
        public static int progress = 2131296623;
        public static int refreshFab = 2131296629;
        public static int root = 2131296636;
        public static int tvChip = 2131296751;
        public static int tvMsg = 2131296752;
        public static int tvTitle = 2131296753;
        public static int voiceWebView = 2131296770;
        public static int webView = 2131296771;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_daily_question = 2131492892;
        public static int activity_home = 2131492893;
        public static int activity_main = 2131492894;
        public static int activity_upcoming_event = 2131492895;
        public static int dialog_webview_confirm = 2131492912;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int planet_anim = 2131755008;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int refresh = 2131820704;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_سمپادیوس = 2131886200;
        public static int Theme_Sampadius = 2131886709;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
        public static int provider_paths = 2132017155;

        private xml() {
        }
    }

}
