package com.zenberel.remote;

/** Resource ids. */
public final class R {
    public static final class color {
        public static final int border = 0x7f010001;
        public static final int bg = 0x7f010000;
        public static final int surface = 0x7f010009;
        public static final int surface_alt = 0x7f01000a;
        public static final int primary = 0x7f010008;
        public static final int on_primary = 0x7f010007;
        public static final int text = 0x7f01000b;
        public static final int text_muted = 0x7f01000c;
        public static final int danger = 0x7f010006;
        public static final int color_red = 0x7f010004;
        public static final int color_green = 0x7f010003;
        public static final int color_yellow = 0x7f010005;
        public static final int color_blue = 0x7f010002;
    }

    public static final class drawable {
        public static final int bg_pad = 0x7f020003;
        public static final int bg_card = 0x7f020002;
        public static final int bg_btn = 0x7f020000;
        public static final int bg_btn_power = 0x7f020001;
        public static final int ic_up = 0x7f020009;
        public static final int ic_down = 0x7f020004;
        public static final int ic_left = 0x7f020006;
        public static final int ic_right = 0x7f020008;
        public static final int ic_power = 0x7f020007;
        public static final int ic_launcher_foreground = 0x7f020005;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }
}
