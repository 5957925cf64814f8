package com.WelbeDex;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0700a6;

        public static int ic_launcher_foreground = 0x7f0700a7;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_foreground = 0x7f0d0001;

        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f11000b;

        private style() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f05006a;

        private color() {}
    }

    public static final class id {
        public static int error_console = 0x7f0800a2;

        public static int fullscreen_custom_content = 0x7f0800b6;

        public static int main_content = 0x7f0800e0;

        public static int progress_indicator = 0x7f08014d;

        private id() {}
    }

    public static final class layout {
        public static int custom_screen = 0x7f0b001d;

        public static int main = 0x7f0b0034;

        public static int video_loading_progress = 0x7f0b0077;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;

        public static int fcm_sender_id = 0x7f100047;

        public static int firebase_database_url = 0x7f100048;

        public static int gcm_defaultSenderId = 0x7f100049;

        public static int google_api_key = 0x7f10004a;

        public static int google_app_id = 0x7f10004b;

        public static int google_crash_reporting_api_key = 0x7f10004c;

        public static int google_storage_bucket = 0x7f10004d;

        public static int project_id = 0x7f1000ba;

        private string() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;

        public static int data_extraction_rules = 0x7f130001;

        private xml() {}
    }
}
