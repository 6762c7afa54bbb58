package com.norrelio.compat.net;

import android.net.LinkAddress;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InterfaceAddress;

/**
 * Compat wrapper for {@link android.net.LinkAddress LinkAddress} class
 *
 */
public class LinkAddressCompat {

    /**
     * Resolved once when the class loads. Constructor lookups run in order, so if one throws, it
     * and every later constructor handle stay null. The prefix-length method is looked up on its own.
     */
    public static final Constructor LINK_ADDRESS_CONSTRUCT_FROM_INET_ADDRESS;
    public static final Constructor LINK_ADDRESS_CONSTRUCT_FROM_INTERFACE_ADDRESS;
    public static final Constructor LINK_ADDRESS_CONSTRUCT_FROM_STRING;
    public static final Method LINK_ADDRESS_GET_NETWORK_PREFIX_LENGTH;
    static {
        Constructor linkAddress_constructFromInetAddress = null;
        Constructor linkAddress_constructFromInterfaceAddress = null;
        Constructor linkAddress_constructFromString = null;
        Method linkAddress_getNetworkPrefixLength = null;
        try {
            final Class linkAddressClass = Class.forName("android.net.LinkAddress");
            linkAddress_constructFromInetAddress = linkAddressClass.getConstructor(
                    InetAddress.class,
                    Integer.TYPE
            );
            linkAddress_constructFromInterfaceAddress = linkAddressClass.getConstructor(
                    InterfaceAddress.class
            );
            linkAddress_constructFromString = linkAddressClass.getConstructor(String.class);
        } catch (Exception e) {
        }
        try {
            linkAddress_getNetworkPrefixLength = Class.forName("android.net.LinkAddress").getMethod("getNetworkPrefixLength");
        } catch (Exception e) {
        }
        LINK_ADDRESS_CONSTRUCT_FROM_INET_ADDRESS = linkAddress_constructFromInetAddress;
        LINK_ADDRESS_CONSTRUCT_FROM_INTERFACE_ADDRESS = linkAddress_constructFromInterfaceAddress;
        LINK_ADDRESS_CONSTRUCT_FROM_STRING = linkAddress_constructFromString;
        LINK_ADDRESS_GET_NETWORK_PREFIX_LENGTH = linkAddress_getNetworkPrefixLength;
    }
    /**
     * Holds an android.net.LinkAddress typed as Object. It is null when the reflective constructor
     * was missing or could not be called.
     */
    private final Object mLinkAddress;

    /**
     * See {@link android.net.LinkAddress LinkAddress(InetAddress, int)}
     */
    public LinkAddressCompat(InetAddress address, int prefixLength) {
        Object linkAddress = null;
        try {
            // Only an exception thrown by LinkAddress itself is rethrown, wrapped with its
            // original cause. A missing handle or an access failure is swallowed and leaves the
            // wrapper holding null.
            linkAddress = LINK_ADDRESS_CONSTRUCT_FROM_INET_ADDRESS.newInstance(address, prefixLength);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getTargetException());
        } catch (Exception e) {
        }
        mLinkAddress = linkAddress;
    }

    /**
     * See {@link android.net.LinkAddress#LinkAddress(InterfaceAddress) LinkAddress(InterfaceAddress)}
     */
    public LinkAddressCompat(InterfaceAddress address) {
        Object linkAddress = null;
        try {
            linkAddress = LINK_ADDRESS_CONSTRUCT_FROM_INTERFACE_ADDRESS.newInstance(address);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getTargetException());
        } catch (Exception e) {
        }
        mLinkAddress = linkAddress;
    }

    /**
     * See {@link android.net.LinkAddress#LinkAddress(String) LinkAddress(String)}
     */
    public LinkAddressCompat(String address) {
        Object linkAddress = null;
        try {
            linkAddress = LINK_ADDRESS_CONSTRUCT_FROM_STRING.newInstance(address);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getTargetException());
        } catch (Exception e) {
        }
        mLinkAddress = linkAddress;
    }

    /**
     * Creates a <code>LinkAddressCompat</code> as a shallow copy of another instance
     *
     * @param linkAddress The instance from which create the new one
     */
    public LinkAddressCompat(LinkAddressCompat linkAddress) {
        // Shares the same inner object rather than copying it.
        mLinkAddress = linkAddress.mLinkAddress;
    }

    /**
     * Creates a <code>LinkAddressCompat</code> from an object of type
     * {@link android.net.LinkAddress LinkAddress}
     *
     * @param linkAddress Object of type {@link android.net.LinkAddress LinkAddress}
     *
     * @throws ClassCastException If <code>linkAddress</code> is not a {@link android.net.LinkAddress LinkAddress} instance
     */
    public LinkAddressCompat(Object linkAddress) {
        // A null argument is rejected too, with "null" as the source class name in the message.
        if (!(linkAddress instanceof LinkAddress)) {
            final String argumentClassName = (linkAddress != null) ? linkAddress.getClass().getName() : "null";
            final String platoformLinkAddressClassName = LinkAddress.class.getName();
            throw new ClassCastException(
                    String.format(
                            "%s cannot be cast to %s",
                            argumentClassName,
                            platoformLinkAddressClassName
                    )
            );
        }

        mLinkAddress = linkAddress;
    }

    /**
     * Gets the underling {@link android.net.LinkAddress LinkAddress} instance
     * that this instance is wrapping
     *
     * @return The <code>android.net.LinkAddress</code> instance
     */
    public Object getLinkAddress() {
        return mLinkAddress;
    }

    /**
     * See {@link android.net.LinkAddress#getAddress() getAddress()}
     */
    public InetAddress getAddress() {
        return ((LinkAddress)mLinkAddress).getAddress();
    }

    /**
     * See {@link android.net.LinkAddress#getPrefixLength() getPrefixLength()}
     */
    public int getPrefixLength() {
        final int networkPrefixLength;
        // From API 21 the public getPrefixLength() is called directly. Below that, the reflected
        // getNetworkPrefixLength() is used, and 0 is returned if it cannot be invoked.
        if (Build.VERSION.SDK_INT >= 21) {
            networkPrefixLength = ((LinkAddress)mLinkAddress).getPrefixLength();
        } else {
            int _networkPrefixLength = 0;
            try {
                _networkPrefixLength = (Integer)LINK_ADDRESS_GET_NETWORK_PREFIX_LENGTH.invoke(mLinkAddress);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getTargetException());
            } catch (Exception e) {}
            networkPrefixLength = _networkPrefixLength;
        }
        return networkPrefixLength;
    }

    /**
     * Delegates to the inner <code>android.net.LinkAddress</code> {@link android.net.LinkAddress#toString() toString()}
     *
     * @return String representation of this LinkAddress
     */
    @Override
    public String toString() {
        // Requires a non-null wrapped object, as do hashCode and equals.
        return mLinkAddress.toString();
    }

    /**
     * Delegates to the inner <code>android.net.LinkAddress</code> {@link android.net.LinkAddress#hashCode() hashCode()}
     *
     * @return Hash code of the inner <code>android.net.LinkAddress</code>
     */
    @Override
    public int hashCode() {
        return mLinkAddress.hashCode();
    }

    /**
     * Delegates to the inner <code>android.net.LinkAddress</code> {@link android.net.LinkAddress#equals(Object) equals(Object)}
     *
     * @return True if the two LinkAddress are equal
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof LinkAddressCompat)) return false;
        LinkAddressCompat that = (LinkAddressCompat)obj;
        // Equality and hash both come from the wrapped object, so two wrappers around equal
        // addresses are interchangeable as map keys.
        return mLinkAddress.equals(that.mLinkAddress);
    }
}
