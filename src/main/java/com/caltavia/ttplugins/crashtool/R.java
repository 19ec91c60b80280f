package com.caltavia.ttplugins.crashtool;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131886125;

        private string() {
        }
    }
}
