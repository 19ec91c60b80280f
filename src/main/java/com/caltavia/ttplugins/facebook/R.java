package com.caltavia.ttplugins.facebook;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int FacebookAppID = 0x7f120001;
        public static int FacebookAutoLogEvents = 0x7f120002;
        public static int FacebookClientToken = 0x7f120003;
        public static int FacebookDisplayName = 0x7f120004;
    }
}
