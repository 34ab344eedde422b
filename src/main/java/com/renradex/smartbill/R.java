package com.renradex.smartbill;

/**
 * Resource identifiers of the SmartBill application.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_stat_print = 2131165277;
        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;
        private string() {
        }
    }

    public static final class style {
        public static int Theme_SmartBill = 2131624202;
        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131755008;
        private xml() {
        }
    }
}
