package vn.io.tempmail47;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131361793;
        public static int notif_channel_inbox = 2131361867;
        public static int notif_channel_inbox_desc = 2131361868;
        private string() {}
    }

    public static final class drawable {
        public static int brand_logo_47 = 2131034112;
        public static int ic_launcher_background = 2131034121;
        public static int ic_launcher_foreground = 2131034122;
        public static int ic_launcher_foreground_png = 2131034123;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_TempMail47 = 2131427348;
        public static int Theme_TempMail47_Splash = 2131427349;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131558400;
        public static int network_security_config = 2131558401;
        private xml() {}
    }
}
