package com.norrelio.adapi.proto;

public final class R {
    private R() {}
}
