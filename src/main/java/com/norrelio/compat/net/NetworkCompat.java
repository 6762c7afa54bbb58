package com.norrelio.compat.net;

import android.net.Network;

/**
 * Compat wrapper for {@link android.net.Network Network} class
 *
 */
public class NetworkCompat {

    /**
     * -1 here stands for "no type". It marks a wrapper built from a Network.
     */
    private final int mNetworkType;
    /**
     * Null whenever the wrapper was built from a type. getNetwork then returns null.
     */
    private final Object mNetwork;

    /**
     * Creates a shallow copy of another <code>NetworkCompat</code>
     *
     * @param network The instance from which create the new one
     */
    public NetworkCompat(NetworkCompat network) {
        mNetwork = network.mNetwork;
        mNetworkType = network.mNetworkType;
    }

    /**
     * The constructor specifying {@link android.net.Network Network}
     * to be wrapped
     *
     * @param network The {@link android.net.Network Network} to be wrapped
     */
    public NetworkCompat(Network network) {
        mNetwork = network;
        // A Network-based wrapper carries no type, so callers must check for -1 before using
        // getNetworkType.
        mNetworkType = -1;
    }

    /**
     * The constructor specifying the network type
     * associated with this wrapper
     *
     * @param networkType The Network type
     * @see android.net.ConnectivityManager#TYPE_MOBILE ConnectivityManager.TYPE_MOBILE
     * @see android.net.ConnectivityManager#TYPE_WIFI ConnectivityManager.TYPE_WIFI
     * @see android.net.ConnectivityManager#TYPE_WIMAX ConnectivityManager.TYPE_WIMAX
     * @see android.net.ConnectivityManager#TYPE_ETHERNET ConnectivityManager.TYPE_ETHERNET
     * @see android.net.ConnectivityManager#TYPE_BLUETOOTH ConnectivityManager.TYPE_BLUETOOTH
     * @see android.net.ConnectivityManager#TYPE_DUMMY ConnectivityManager.TYPE_DUMMY
     * @see android.net.ConnectivityManager#TYPE_PROXY ConnectivityManager.TYPE_PROXY
     */
    public NetworkCompat(int networkType) {
        mNetwork = null;
        mNetworkType = networkType;
    }

    /**
     * Gets the underling {@link android.net.Network Network} instance
     * that this instance is wrapping
     *
     * @return The <code>android.net.Network</code> instance
     */
    public Network getNetwork() {
        // The cast cannot fail: only the Network constructor, or a copy of one, stores a non-null
        // value.
        return (Network)mNetwork;
    }

    /**
     * Gets the network type.
     *
     * @return The network type
     * @see android.net.ConnectivityManager#TYPE_MOBILE ConnectivityManager.TYPE_MOBILE
     * @see android.net.ConnectivityManager#TYPE_WIFI ConnectivityManager.TYPE_WIFI
     * @see android.net.ConnectivityManager#TYPE_WIMAX ConnectivityManager.TYPE_WIMAX
     * @see android.net.ConnectivityManager#TYPE_ETHERNET ConnectivityManager.TYPE_ETHERNET
     * @see android.net.ConnectivityManager#TYPE_BLUETOOTH ConnectivityManager.TYPE_BLUETOOTH
     * @see android.net.ConnectivityManager#TYPE_DUMMY ConnectivityManager.TYPE_DUMMY
     * @see android.net.ConnectivityManager#TYPE_PROXY ConnectivityManager.TYPE_PROXY
     */
    public int getNetworkType() {
        return mNetworkType;
    }
}
