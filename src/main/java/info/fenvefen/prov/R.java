package info.fenvefen.prov;

public final class R {

    private R() {}

    public static final class raw {
        private raw() {}
        public static int feed = 0x7f0a0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0001;
    }

    public static final class color {
        private color() {}
        public static int brand_bg = 0x7f030002;
        public static int brand_surface = 0x7f030005;
        public static int brand_surface_high = 0x7f030006;
        public static int brand_orange = 0x7f030003;
        public static int brand_orange_dim = 0x7f030004;
        public static int brand_text = 0x7f030007;
        public static int brand_text_dim = 0x7f030008;
    }

    public static final class style {
        private style() {}
        public static int Theme_GnomeProv = 0x7f0c000a;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_fenvefen_logo = 0x7f050000;
        public static int ic_fenvefen_logo_outline = 0x7f050003;
        public static int ic_fenvefen_logo_lines = 0x7f050002;
        public static int ic_fenvefen_logo_avd = 0x7f050001;
        public static int ic_launcher_background = 0x7f05000a;
        public static int ic_launcher_foreground = 0x7f05000b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class animator {
        private animator() {}
        public static int logo_draw_ring = 0x7f010002;
        public static int logo_draw_letter = 0x7f010001;
        public static int logo_draw_counter = 0x7f010000;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0e0000;
        public static int network_security_config = 0x7f0e0001;
    }
}
