package com.jalvaro.pure_visionhd_online;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int brand_navy = 2131034144;
        public static int splash_bg = 2131034194;
    }

    public static final class drawable {
        private drawable() {}

        public static int launch_background = 2131165285;
        public static int splash_logo = 2131165300;
        public static int tv_banner = 2131165303;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 2131624098;
        public static int NormalTheme = 2131624099;
    }

    public static final class xml {
        private xml() {}

        public static int filepaths = 2131755008;
    }
}
