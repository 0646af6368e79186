package com.soldeza.umi;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static int popup = 2131493081;
    }

    public static final class id {
        private id() {
        }

        public static int popup = 2131296823;
    }
}
