package com.synovia.apptracker;

public final class R {
    public final static class attr {

    }
    public final static class string {
        public static int app_name = 0x7f020000;

    }
}
