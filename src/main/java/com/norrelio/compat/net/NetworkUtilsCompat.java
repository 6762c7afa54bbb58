package com.norrelio.compat.net;

import android.net.NetworkUtils;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * Static helpers of the hidden {@link android.net.NetworkUtils NetworkUtils}. Netmask ints are in
 * network byte order read as a little-endian int, as the platform has them.
 */
public class NetworkUtilsCompat {
    public static int prefixLengthToNetmaskInt(int prefixLength) {
        return NetworkUtils.prefixLengthToNetmaskInt(prefixLength);
    }

    public static InetAddress intToInetAddress(int hostAddress) {
        return NetworkUtils.intToInetAddress(hostAddress);
    }

    /**
     * @throws IllegalArgumentException If the text is not a numeric address
     */
    public static InetAddress numericToInetAddress(String addrString) {
        return NetworkUtils.numericToInetAddress(addrString);
    }

    public static int netmaskToPrefixLength(Inet4Address netmask) {
        return NetworkUtils.netmaskToPrefixLength(netmask);
    }
}
