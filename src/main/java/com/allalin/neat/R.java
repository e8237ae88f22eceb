package com.allalin.neat;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int app_icon = 2130903040;
        public static int app_icon_round = 2130903041;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2130968581;
    }
}
