package com.norrelio.compat.net;

import android.net.InetAddresses;

public class InetAddressCompat {
    /**
     * See {@link android.net.InetAddresses#isNumericAddress(String) isNumericAddress(String)}.
     * Null gives false.
     */
    public static boolean isNumeric(String address) {
        return (address != null) && InetAddresses.isNumericAddress(address);
    }
}
