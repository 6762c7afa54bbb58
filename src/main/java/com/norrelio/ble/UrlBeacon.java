package com.norrelio.ble;

/**
 * A beacon that advertises a URL.
 */
public interface UrlBeacon {
    String getUrl();
}
