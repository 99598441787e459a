package app.selvirex;

/**
 * Resource identifiers of the app.
 */
public final class R {

    private R() {}

    public static final class layout {
        private layout() {}

        public static int activity_home    = 2131492894;
        public static int activity_reader  = 2131492897;
        public static int activity_list    = 2131492895;
        public static int activity_prepare = 2131492896;
        public static int activity_controls = 2131492892;
        public static int activity_credits = 2131492893;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_home_button_outline = 2131165264;
        public static int ic_quran_logo = 2131165287;
        public static int ic_scroll_down = 2131165288;
        /** Control gesture icons. */
        public static int ic_ctl_volume = 2131165284;
        public static int ic_ctl_swipe = 2131165282;
        public static int ic_ctl_triple_tap = 2131165283;
        public static int ic_ctl_double_hold = 2131165279;
        public static int ic_ctl_hold = 2131165280;
        public static int ic_ctl_layers = 2131165281;
        public static int ic_ctl_wbw = 2131165285;
        public static int ic_logo = 2131165286;
        public static int app_icon = 2131165263;
    }

    public static final class id {
        private id() {}

        public static int footer = 2131296417;
        public static int header = 2131296427;
        public static int logo = 2131296457;
        public static int btnBack = 2131296349;
        public static int btnSurahs = 2131296354;
        public static int btnJuz = 2131296353;
        public static int btnBookmark = 2131296350;
        public static int btnControls = 2131296351;
        public static int btnTranslation = 2131296355;
        public static int btnCredits = 2131296352;
        public static int status = 2131296543;
        public static int body = 2131296343;
        public static int listTitle = 2131296455;
        public static int recycler = 2131296495;
        public static int progress = 2131296489;
        public static int title = 2131296567;
        public static int controlsList = 2131296376;
        public static int controlsScroll = 2131296377;
        public static int controlsTitle = 2131296378;
        public static int creditsList = 2131296380;
        public static int creditsScroll = 2131296381;
        public static int creditsTitle = 2131296382;
        public static int overflowArrow = 2131296477;
        public static int contArrow = 2131296372;
        public static int scrollDownArrow = 2131296502;
        public static int wbwOverlay = 2131296592;
        public static int translationScrollView = 2131296575;
        public static int translationText     = 2131296576;
        public static int translitScrollView  = 2131296577;
        public static int translitText        = 2131296578;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131755008;
    }

    public static final class style {
        private style() {}

        public static int Theme_SelviRex = 2131624202;
    }

    public static final class font {
        private font() {}

        public static int gelasio_regular     = 2131230725;
        public static int gelasio_bold        = 2131230722;
        public static int gelasio_italic      = 2131230724;
        public static int gelasio_bolditalic  = 2131230723;
        public static int gelasio             = 2131230721;
        public static int amiriquran          = 2131230720;
        public static int kfgqpc_hafs_uthmanic = 2131230726;
        public static int uthmantsver1 = 2131230727;
    }
}
