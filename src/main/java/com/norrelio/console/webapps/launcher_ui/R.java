package com.norrelio.console.webapps.launcher_ui;

public final class R {
    private R() {
    }
}
