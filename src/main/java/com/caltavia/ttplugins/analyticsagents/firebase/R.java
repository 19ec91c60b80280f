package com.caltavia.ttplugins.analyticsagents.firebase;

public final class R {

    public static final class string {
        public static int firebase_database_url = 0x7f1200fc;
        public static int google_api_key = 0x7f1200ff;
        public static int google_app_id = 0x7f120100;
        public static int google_storage_bucket = 0x7f120102;

        private string() {
        }
    }

    private R() {
    }
}
