package com.caltavia.ttplugins.core;

public final class R {
    private R() {
    }

    public static final class xml {
        static public int file_paths = 2132082693;
        static public int network_security_config = 2132082695;

        private xml() {
        }
    }

    public static final class string {
        static public int app_name = 2131886125;

        private string() {
        }
    }
}
