package com.caltavia.ttplugins.privacysettings;

public final class R {
    private R() {}
    public static final class string {
        public static int app_name=0x7f12002d;

        private string() {}
    }
}
