package com.caltavia.ttplugins.adproviders;

public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131886125;
        public static int admob_app_id = 2131886118;
    }
}
