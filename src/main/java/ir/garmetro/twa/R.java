package ir.garmetro.twa;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int brand = 2131034145;
        public static int ic_launcher_background = 2131034166;
        public static int splash_bg = 2131034195;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_intro_close = 2131165277;
        public static int ic_intro_volume_off = 2131165278;
        public static int ic_intro_volume_on = 2131165279;
        public static int lsintro_circle = 2131165280;
    }

    public static final class id {
        private id() {}

        public static int introMute = 2131230813;
        public static int introOverlay = 2131230814;
        public static int introSkip = 2131230815;
        public static int introVideo = 2131230816;
        public static int root = 2131230840;
        public static int swipe = 2131230868;
        public static int webView = 2131230902;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class raw {
        private raw() {}

        public static int intro = 2131558400;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
        public static int download_started = 2131623972;
        public static int intro_close = 2131623973;
        public static int intro_sound = 2131623974;
        public static int no_app_to_open = 2131623975;
    }

    public static final class style {
        private style() {}

        public static int Theme_GarmeTro = 2131689738;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131820544;
    }
}
