package com.caltavia.ttplugins.pushnotifications;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_id = 2131886124;
        public static int app_name = 2131886125;

        private string() {
        }
    }
}
