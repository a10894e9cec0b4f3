package tr.com.ixbetia.sofor;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c0001;
    }

    public static final class color {
        private color() {}

        public static int accent = 0x7f040000;
        public static int brand = 0x7f040003;
        public static int launcher_bg = 0x7f040011;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_car_top = 0x7f06001b;
        public static int ic_launcher_foreground = 0x7f06001c;
        public static int ic_notification = 0x7f06001d;
        public static int karga_logo = 0x7f06001e;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class style {
        private style() {}

        public static int Theme_Sofor = 0x7f0d000a;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0f0000;
        public static int network_security_config = 0x7f0f0001;
    }
}
