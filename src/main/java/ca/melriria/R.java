package ca.melriria;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int accent = 0x7f020000;
        public static int fond = 0x7f020005;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_fond = 0x7f040007;
        public static int ic_launcher_fond_blanc = 0x7f040008;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_avant = 0x7f080001;
        public static int ic_launcher_blanc = 0x7f080002;
        public static int ic_launcher_blanc_avant = 0x7f080003;
    }
    public static final class style {
        private style() {}
        public static int Theme_Melriria = 0x7f0a0009;
    }
}
