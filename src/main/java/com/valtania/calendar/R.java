package com.valtania.calendar;

/**
 * Resource ID constants.
 */
public final class R {

    private R() {
    }

    /** R.string — application string resources. */
    public static final class string {
        public static int app_name = 0x7f0c001c;
        public static int widget_description = 0x7f0c0026;

        private string() {
        }
    }

    /** R.drawable — drawable resources. */
    public static final class drawable {
        public static int ic_calendar = 0x7f070057;
        public static int widget_background = 0x7f07006e;

        private drawable() {
        }
    }

    /** R.layout — inflated layouts. */
    public static final class layout {
        public static int family_widget = 0x7f0b001d;

        private layout() {
        }
    }

    /** R.id — view IDs. */
    public static final class id {
        public static int widget_root = 0x7f0800b4;
        public static int widget_title = 0x7f0800b5;
        public static int widget_events = 0x7f0800b3;
        public static int widget_badge = 0x7f0800b2;

        private id() {
        }
    }

    /** R.xml — XML resources (widget info, network config). */
    public static final class xml {
        public static int family_widget_info = 0x7f0f0000;
        public static int network_security_config = 0x7f0f0001;

        private xml() {
        }
    }

    /** R.style — style and theme resources. */
    public static final class style {
        public static int AppTheme = 0x7f0d0005;

        private style() {
        }
    }
}
