package com.calnorex.bombevolution;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int unity_static_splash = 2131231653;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131689472;
        public static int app_icon_round = 2131689473;
        public static int ic_launcher_background = 2131689474;
        public static int ic_launcher_foreground = 2131689475;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131886125;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131886214;

        private string() {
        }
    }
}
