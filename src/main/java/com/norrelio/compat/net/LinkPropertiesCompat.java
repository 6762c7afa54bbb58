package com.norrelio.compat.net;

import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Compat wrapper for {@link android.net.LinkProperties LinkProperties} class
 *
 */
public class LinkPropertiesCompat {

    /**
     * Looked up only below API 21. From 21 on, all three stay null and the public getters are
     * called directly.
     */
    private final static Method LINK_PROPERTIES_GET_LINK_ADDRESSES;
    private final static Method LINK_PROPERTIES_GET_ROUTES;
    private final static Method LINK_PROPERTIES_GET_DNSES;
    static {
        Method linkProperties_getLinkAddresses = null;
        Method linkProperties_getRoutes = null;
        Method linkProperties_getDnses = null;
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                linkProperties_getRoutes = null;
                linkProperties_getDnses = null;
            } else {
                // If one lookup throws, it and the later ones stay null. The matching getter then
                // returns an empty list instead of failing.
                linkProperties_getLinkAddresses = LinkProperties.class.getMethod("getLinkAddresses");
                linkProperties_getRoutes = LinkProperties.class.getMethod("getRoutes");
                linkProperties_getDnses = LinkProperties.class.getMethod("getDnses");
            }
        } catch (Exception e) {
        }
        LINK_PROPERTIES_GET_LINK_ADDRESSES = linkProperties_getLinkAddresses;
        LINK_PROPERTIES_GET_ROUTES = linkProperties_getRoutes;
        LINK_PROPERTIES_GET_DNSES = linkProperties_getDnses;
    }
    /**
     * May be null. toString, hashCode and equals handle that, but the getters need a non-null
     * value.
     */
    private final LinkProperties mLinkProperties;

    /**
     * Creates a <code>LinkPropertiesCompat</code> as a shallow copy of another instance
     *
     * @param linkProperties The instance from which create the new one
     */
    public LinkPropertiesCompat(LinkPropertiesCompat linkProperties) {
        mLinkProperties = linkProperties.mLinkProperties;
    }

    /**
     * Creates a <code>LinkPropertiesCompat</code> from an object of type
     * {@link android.net.LinkProperties LinkProperties}
     *
     * @param linkProperties Object of type {@link android.net.LinkProperties LinkProperties}
     *
     * @throws ClassCastException If <code>linkProperties</code> is not a {@link android.net.LinkProperties LinkProperties} instance
     */
    public LinkPropertiesCompat(Object linkProperties) {
        // A non-LinkProperties argument fails here with ClassCastException. A null argument passes
        // the cast and gives a wrapper of null.
        mLinkProperties = (LinkProperties)linkProperties;
    }

    /**
     * Gets the underling {@link android.net.LinkProperties LinkProperties} instance
     * that this instance is wrapping
     *
     * @return The <code>android.net.LinkProperties</code> instance
     */
    public Object getLinkProperties() {
        return mLinkProperties;
    }

    /**
     * See {@link android.net.LinkProperties#getInterfaceName() getInterfaceName()}
     */
    public String getInterfaceName() {
        return mLinkProperties.getInterfaceName();
    }

    /**
     * See {@link android.net.LinkProperties#getLinkAddresses() getLinkAddresses()}
     *
     * @return List of {@link LinkAddressCompat LinkAddressCompat} instances copied
     *     one by one from <code>LinkProperties.getLinkAddresses()</code>
     */
    @SuppressWarnings("unchecked")
    public List<LinkAddressCompat> getLinkAddresses() {
        final List<LinkAddressCompat> resultList = new ArrayList<>();
        Collection<LinkAddress> results = null;
        if (Build.VERSION.SDK_INT >= 21) {
            results = mLinkProperties.getLinkAddresses();
        } else {
            try {
                // An exception thrown by getLinkAddresses itself is rethrown wrapped. Any other
                // reflection failure leaves results null, which yields an empty list.
                results = (Collection<LinkAddress>) LINK_PROPERTIES_GET_LINK_ADDRESSES.invoke(mLinkProperties);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getTargetException());
            } catch (Exception e) {
            }
        }
        if (results != null) {
            for (final LinkAddress elem : results) {
                // Each wrapper shares the platform LinkAddress. The list itself is new, so
                // changing it never alters the LinkProperties.
                resultList.add(new LinkAddressCompat(elem));
            }
        }
        // From API 24 callers get a read-only list. Below that they get the mutable ArrayList.
        return (Build.VERSION.SDK_INT >= 24) ? Collections.unmodifiableList(resultList) : resultList;
    }

    /**
     * See {@link android.net.LinkProperties#getRoutes() getRoutes()}
     *
     * @return List of {@link RouteInfoCompat RouteInfoCompat} instances copied
     *     one by one from <code>LinkProperties.getRoutes()</code>
     */
    @SuppressWarnings("unchecked")
    public List<RouteInfoCompat> getRoutes() {
        final List<RouteInfoCompat> resultList = new ArrayList<>();
        Collection<RouteInfo> results = null;
        if (Build.VERSION.SDK_INT >= 21) {
            results = mLinkProperties.getRoutes();
        } else {
            try {
                results = (Collection<RouteInfo>) LINK_PROPERTIES_GET_ROUTES.invoke(mLinkProperties);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getTargetException());
            } catch (Exception e) {
            }
        }
        if (results != null) {
            for (final RouteInfo elem : results) {
                resultList.add(new RouteInfoCompat(elem));
            }
        }
        return (Build.VERSION.SDK_INT >= 24) ? Collections.unmodifiableList(resultList) : resultList;
    }

    /**
     * See {@link android.net.LinkProperties#getDnsServers() getDnsServers()}
     *
     * @return List of DNS addresses copied one by one from
     *     <code>LinkProperties.getDnsServers()</code>
     */
    @SuppressWarnings("unchecked")
    public List<InetAddress> getDnsServers() {
        final List<InetAddress> resultList = new ArrayList<>();
        Collection<InetAddress> results = null;
        if (Build.VERSION.SDK_INT >= 21) {
            // getDnsServers() is public from API 21. Below that, the hidden getDnses() is reached
            // by reflection.
            results = mLinkProperties.getDnsServers();
        } else {
            try {
                results = (Collection<InetAddress>) LINK_PROPERTIES_GET_DNSES.invoke(mLinkProperties);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getTargetException());
            } catch (Exception e) {
            }
        }
        if (results != null) {
            resultList.addAll(results);
        }
        return (Build.VERSION.SDK_INT >= 24) ? Collections.unmodifiableList(resultList) : resultList;
    }

    /**
     * See {@link android.net.LinkProperties#getDomains() getDomains()}
     */
    public String getDomains() {
        return mLinkProperties.getDomains();
    }

    /**
     * Delegates to the inner <code>android.net.LinkProperties</code> {@link android.net.LinkProperties#toString() toString()}
     *
     * @return String representation of this LinkProperties
     */
    @Override
    public String toString() {
        // Gives "null" instead of throwing when nothing is wrapped.
        return String.valueOf(mLinkProperties);
    }

    /**
     * Delegates to the inner <code>android.net.LinkProperties</code> {@link android.net.LinkProperties#hashCode() hashCode()}
     *
     * @return Hash code of the inner <code>android.net.LinkProperties</code>
     */
    @Override
    public int hashCode() {
        // A null wrapped value hashes to 0, consistent with equals treating two null-wrapping
        // instances as equal.
        return (mLinkProperties != null) ? mLinkProperties.hashCode() : 0;
    }

    /**
     * Delegates to the inner <code>android.net.LinkProperties</code> {@link android.net.LinkProperties#equals(Object) equals(Object)}
     *
     * @return True if the two LinkProperties are equal
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof LinkPropertiesCompat)) return false;

        LinkPropertiesCompat that = (LinkPropertiesCompat)obj;

        // Null-safe: equal only if both wrap equal objects, or both wrap null.
        if (mLinkProperties != null) {
            return mLinkProperties.equals(that.mLinkProperties);
        }

        if (that.mLinkProperties != null) return false;

        return true;
    }
}
