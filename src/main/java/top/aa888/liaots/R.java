package top.aa888.liaots;

public final class R {

    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f010000;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f020000;
        public static int ic_stat = 0x7f020001;

        private drawable() {}
    }

    public static final class id {
        public static int loading = 0x7f030000;
        public static int webview = 0x7f030001;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f040000;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;

        private mipmap() {}
    }

    public static final class raw {
        public static int notify = 0x7f060000;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f070000;
        public static int channel_service = 0x7f07000b;
        public static int channel_service_desc = 0x7f07000c;
        public static int channel_msg = 0x7f070009;
        public static int channel_msg_desc = 0x7f07000a;
        public static int new_msg_title = 0x7f07000e;
        public static int image_msg = 0x7f07000d;
        public static int service_running = 0x7f07000f;
        public static int service_running_text = 0x7f070010;
        public static int battery_guide_title = 0x7f070008;
        public static int battery_guide_msg = 0x7f070006;
        public static int battery_guide_ok = 0x7f070007;
        public static int battery_guide_later = 0x7f070005;
        public static int badge_guide_title = 0x7f070004;
        public static int badge_guide_msg = 0x7f070002;
        public static int badge_guide_ok = 0x7f070003;
        public static int badge_guide_later = 0x7f070001;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f080000;

        private style() {}
    }
}
