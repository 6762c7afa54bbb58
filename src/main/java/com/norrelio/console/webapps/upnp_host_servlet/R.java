package com.norrelio.console.webapps.upnp_host_servlet;

public final class R {
    private R() {
    }

    public static final class xml {
        public static final int device_admin = 0x7f0c0001;

        private xml() {
        }
    }

    public static final class string {
        public static final int internal_storage = 0x7f09000e;
        public static final int primary_shared_storage = 0x7f09001b;

        private string() {
        }
    }
}
