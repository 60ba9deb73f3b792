package com.quavilin.broadcast;

/**
 * Wrapper class for the application's resources.
 */
public final class R {

    /**
     * No instances allowed.
     */
    private R() {
    }

    /**
     * String resources.
     */
    public static final class string {
        public static int app_name = 0x7F0D001C;

        private string() {
        }
    }

    /**
     * Style resources.
     */
    public static final class style {
        public static int Theme_Quavilin = 0x7F0E010A;

        private style() {
        }
    }

    /**
     * XML resources for this application.
     */
    public static final class xml {

        public static int file_paths = 0x7F100000;

        private xml() {
        }
    }

    /**
     * Mipmap resources.
     */
    public static final class mipmap {
        public static int ic_launcher = 0x7F0C0000;
        public static int ic_launcher_round = 0x7F0C0001;

        private mipmap() {
        }
    }

    /**
     * Drawable resources.
     */
    public static final class drawable {
        public static int ic_launcher_background = 0x7F070057;
        public static int ic_launcher_foreground = 0x7F070058;

        private drawable() {
        }
    }
}
