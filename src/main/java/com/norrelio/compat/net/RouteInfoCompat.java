package com.norrelio.compat.net;

import android.net.RouteInfo;

import java.net.InetAddress;

/**
 * Compat wrapper for {@link android.net.RouteInfo RouteInfo} class
 *
 */
public class RouteInfoCompat {
    private final RouteInfo mRouteInfo;

    public RouteInfoCompat(RouteInfo routeInfo) {
        mRouteInfo = routeInfo;
    }

    /**
     * See {@link android.net.RouteInfo#getDestination() getDestination()}
     *
     * @return The {@link android.net.IpPrefix IpPrefix}, printed as "address/prefixLength"
     */
    public Object getDestination() {
        return mRouteInfo.getDestination();
    }

    /**
     * See {@link android.net.RouteInfo#getGateway() getGateway()}
     */
    public InetAddress getGateway() {
        return mRouteInfo.getGateway();
    }

    /**
     * See {@link android.net.RouteInfo#isDefaultRoute() isDefaultRoute()}
     */
    public boolean isDefaultRoute() {
        return mRouteInfo.isDefaultRoute();
    }
}
