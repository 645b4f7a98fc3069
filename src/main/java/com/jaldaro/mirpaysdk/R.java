package com.jaldaro.mirpaysdk;

public final class R {

    private R() {
    }

    public static final class string {

        private string() {
        }

        public static final int app_name = 0x7f10001c;
        public static final int market_web_link = 0x7f10006b;
        public static final int remote_app_id = 0x7f1000b9;
        public static final int remote_service_package_name = 0x7f1000ba;

        // here come parameters needed by the sdk only
        public static final int rxm_environment_name = 0x7f1000c6;

    }
}
