package com.beltelix.pos;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int bg = 2131034114;
        public static int bg2 = 2131034115;
        public static int brand = 2131034116;
        public static int brand_light = 2131034117;
        public static int danger = 2131034131;
        public static int ic_launcher_background = 2131034132;
        public static int muted = 2131034133;
        public static int ok = 2131034136;
        public static int text = 2131034137;
    }

    public static final class drawable {
        private drawable() {}
        public static int beltelix_logo = 2131165184;
        public static int ic_launcher = 2131165212;
        public static int ic_launcher_foreground = 2131165213;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;
    }

    public static final class string {
        private string() {}
        public static int activate = 2131492864;
        public static int activation_hint = 2131492865;
        public static int activation_invalid = 2131492866;
        public static int activation_title = 2131492867;
        public static int app_name = 2131492869;
        public static int checking_backend = 2131492877;
        public static int kiosk_offline = 2131492903;
        public static int no_internet = 2131492961;
        public static int node_channel_name = 2131492962;
        public static int node_running = 2131492963;
        public static int pos_unavailable = 2131492967;
        public static int reload = 2131492970;
        public static int retry = 2131492971;
        public static int start_pos = 2131492973;
        public static int svc_channel_desc = 2131492975;
        public static int svc_channel_name = 2131492976;
        public static int svc_running = 2131492977;
        public static int tagline = 2131492980;
    }

    public static final class style {
        private style() {}
        public static int Theme_BelteLixPos = 2131558408;
        public static int Theme_BelteLixPos_Dialog = 2131558409;
    }

    public static final class xml {
        private xml() {}
        public static int device_admin = 2131689472;
        public static int file_paths = 2131689473;
        public static int network_security_config = 2131689474;
    }
}
