package ru.solnovan.messenger;

public final class R {

    private R() {}

    public static final class drawable {
        public static int app_icon = 2131099648;
        public static int ic_call = 2131099670;

        private drawable() {}
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131427358;
        public static int google_api_key = 2131427359;
        public static int google_app_id = 2131427360;
        public static int google_crash_reporting_api_key = 2131427361;
        public static int google_storage_bucket = 2131427362;
        public static int project_id = 2131427363;

        private string() {}
    }

    public static final class raw {
        public static int dial = 2131361792;

        private raw() {}
    }
}
