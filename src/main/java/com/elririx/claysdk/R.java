package com.elririx.claysdk;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int ic_launcher_api = 2131231157;

        private drawable() {
        }
    }

    public static final class string {
        public static final int aiddescription = 2131886169;
        public static final int app_name = 2131886175;
        public static final int servicedesc = 2131887799;

        private string() {
        }
    }
}
