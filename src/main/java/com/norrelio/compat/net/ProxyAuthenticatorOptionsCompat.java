package com.norrelio.compat.net;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Immutable set of proxy authenticator options backed by a Bundle. Getters fall back to the
 * DEFAULT_ values when a key was never set.
 */
public class ProxyAuthenticatorOptionsCompat {
    public static final String EXTRA_LOCAL_PORT = "com.norrelio.proxy.extra.LOCAL_PORT";
    public static final String EXTRA_UPSTREAM_PROXY = "com.norrelio.proxy.extra.UPSTREAM_PROXY";
    /* Usable HTTP Authentication Schemes. */
    public static final String EXTRA_AUTH_METHOD = "com.norrelio.proxy.extra.AUTH_METHOD";
    public static final String EXTRA_USER_NAME = "com.norrelio.proxy.extra.USER_NAME";
    public static final String EXTRA_DOMAIN = "com.norrelio.proxy.extra.DOMAIN";
    public static final String EXTRA_PASSWORD = "com.norrelio.proxy.extra.PASSWORD";
    public static final int DEFAULT_LOCAL_PORT = 3128;
    /**
     * -1 has every bit set, so as a mask it contains every scheme. ORing it with any other value
     * stays -1.
     */
    public static final int HTTPAUTH_ANY = -1;
    /**
     * 0x0A is HTTPAUTH_DIGEST | HTTPAUTH_NTLMv2 (0x02 | 0x08), so it is also a valid bitmask of
     * those two schemes.
     */
    public static final int HTTPAUTH_ANYSAFE = 0x0A;
    public static final int HTTPAUTH_BASIC = 0x01;
    public static final int HTTPAUTH_DIGEST = 0x02;
    public static final int HTTPAUTH_NTLMv1 = 0x04;
    public static final int HTTPAUTH_NTLMv2 = 0x08;
    public static final int DEFAULT_AUTH_METHOD = HTTPAUTH_ANYSAFE;
    public static final String DEFAULT_DOMAIN = "local";
    public static final String DEFAULT_USER_NAME = "anonymous";
    public static final String DEFAULT_PASSWORD = "";
    private final Bundle mOptions;

    private ProxyAuthenticatorOptionsCompat(Bundle options) {
        // Copied so that later setter calls on the Builder cannot change an instance that was
        // already built.
        mOptions = new Bundle(options);
    }

    /**
     * Gets the local port for the Android Proxy Authenticator to bind.<br>
     *
     * @return The local port
     */
    public int getLocalPort() {
        return mOptions.getInt(EXTRA_LOCAL_PORT, DEFAULT_LOCAL_PORT);
    }

    /**
     * Gets the upstream proxy that the Android Proxy Authenticator
     * will forward its traffic to.
     *
     * @return The upstream proxy
     */
    public ProxyInfoCompat getUpstreamProxy() {
        final Parcelable proxy = mOptions.getParcelable(EXTRA_UPSTREAM_PROXY);
        return (proxy != null) ? new ProxyInfoCompat(proxy) : null;
    }

    /**
     * Gets the HTTP Authentication Scheme
     *
     * @return The Authentication Scheme
     */
    public int getAuthMethod() {
        return mOptions.getInt(EXTRA_AUTH_METHOD, DEFAULT_AUTH_METHOD);
    }

    /**
     * Gets the user name
     *
     * @return The user name
     */
    public String getUserName() {
        // Bundle.getString with a default also returns the default when null was stored.
        // setUserName(null) therefore reads back as "anonymous".
        return mOptions.getString(EXTRA_USER_NAME, DEFAULT_USER_NAME);
    }

    /**
     * Gets the domain name
     *
     * @return The domain name
     */
    public String getDomain() {
        return mOptions.getString(EXTRA_DOMAIN, DEFAULT_DOMAIN);
    }

    /**
     * Gets the password
     *
     * @return The password
     */
    public String getPassword() {
        return mOptions.getString(EXTRA_PASSWORD, DEFAULT_PASSWORD);
    }

    /**
     * Gets a new bundle copied from the internal
     * <code>Bundle</code> instance that contains
     * this options.
     *
     * @return Copy of the internal Bundle
     */
    public Bundle toBundle() {
        return new Bundle(mOptions);
    }

    /**
     * Gets a new <code>JSONObject</code> copied from
     * this object's internal <code>Bundle</code> instance
     * which contains this options.
     *
     * @return Copy of this options instance as a <code>JSONObject</code>
     */
    public JSONObject toJSONObject() {
        // Only keys explicitly present in the Bundle are written. Defaults are never serialized,
        // so a round trip through fromJSONObject keeps keys unset.
        final ProxyInfoCompat upstreamProxy = getUpstreamProxy();
        final JSONObject result = (upstreamProxy != null) ? upstreamProxy.toJSONObject() : new JSONObject();
        try {
            if (mOptions.containsKey(EXTRA_USER_NAME)) {
                result.put("username", getUserName());
            }
            if (mOptions.containsKey(EXTRA_PASSWORD)) {
                result.put("password", getPassword());
            }
            if (mOptions.containsKey(EXTRA_DOMAIN)) {
                result.put("domain", getDomain());
            }
            if (mOptions.containsKey(EXTRA_AUTH_METHOD)) {
                final ArrayList<String> methods = new ArrayList<>();
                final int authMethod = getAuthMethod();
                // The exact combined values are checked before the bit tests. Otherwise 0x0A would
                // be written as "digest,ntlmv2" and -1 would list all four schemes. For example,
                // 0x03 becomes "basic,digest".
                if (authMethod == HTTPAUTH_ANYSAFE) {
                    methods.add("anysafe");
                } else if (authMethod == HTTPAUTH_ANY) {
                    methods.add("any");
                } else {
                    if ((authMethod & HTTPAUTH_BASIC) != 0) {
                        methods.add("basic");
                    }
                    if ((authMethod & HTTPAUTH_DIGEST) != 0) {
                        methods.add("digest");
                    }
                    if ((authMethod & HTTPAUTH_NTLMv1) != 0) {
                        methods.add("ntlm");
                    }
                    if ((authMethod & HTTPAUTH_NTLMv2) != 0) {
                        methods.add("ntlmv2");
                    }
                }
                result.put("authMethod", TextUtils.join(",", methods));
            }
            if (mOptions.containsKey(EXTRA_LOCAL_PORT)) {
                result.put("localPort", getLocalPort());
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Creates a new <code>ProxyAuthenticatorOptionsCompat</code> from the provided JSON object.
     *
     * @param options The JSON form of this options
     * @return The new instance of <code>ProxyAuthenticatorOptionsCompat</code> created from the <code>options</code>
     */
    public static ProxyAuthenticatorOptionsCompat fromJSONObject(JSONObject options) {
        final Builder builder = new Builder();
        builder.setUpstreamProxy(ProxyInfoCompat.fromJSONObject(options));
        if (options != null) {
            if (options.has("username")) {
                builder.setUserName(options.optString("username"));
            }
            if (options.has("password")) {
                builder.setPassword(options.optString("password"));
            }
            if (options.has("domain")) {
                builder.setDomain(options.optString("domain"));
            }
            if (options.has("authMethod")) {
                // Names are comma separated, trimmed and case-insensitive, and unknown ones are
                // ignored. For example, "Basic, NTLM" gives 0x01 | 0x04 = 0x05.
                final String[] methods = options.optString("authMethod", "").split(",");
                int authMethod = 0;
                for (final String method : methods) {
                    switch (method.trim().toLowerCase()) {
                        case "basic":
                            authMethod |= HTTPAUTH_BASIC;
                            break;
                        case "digest":
                            authMethod |= HTTPAUTH_DIGEST;
                            break;
                        // Both spellings map to the same bit. toJSONObject always writes it back
                        // as "ntlm".
                        case "ntlmv1":
                        case "ntlm":
                            authMethod |= HTTPAUTH_NTLMv1;
                            break;
                        case "ntlmv2":
                            authMethod |= HTTPAUTH_NTLMv2;
                            break;
                        case "anysafe":
                            authMethod |= HTTPAUTH_ANYSAFE;
                            break;
                        case "any":
                            authMethod |= HTTPAUTH_ANY;
                            break;
                    }
                }
                // If no recognized name was found, the key is left unset, so the default ANYSAFE
                // applies.
                if (authMethod != 0) {
                    builder.setAuthMethod(authMethod);
                }
            }
            if (options.has("localPort")) {
                final int localPort = options.optInt("localPort");
                // optInt yields 0 for a missing or non-numeric value. That value and anything
                // outside 1..65535 are dropped, leaving the default 3128.
                if ((localPort > 0) && (localPort < 65536)) {
                    builder.setLocalPort(localPort);
                }
            }
        }
        return builder.build();
    }

    public static final class Builder {
        private final Bundle mOptions;

        public Builder() {
            mOptions = new Bundle();
        }

        public Builder(Bundle extras) {
            mOptions = new Bundle();
            mOptions.putAll(extras);
        }

        /**
         * Sets the local port for the Android Proxy Authenticator to bind.<br>
         * Defaults to {@value #DEFAULT_LOCAL_PORT}
         *
         * @param port The local port that the Android Proxy Authenticator
         *             will bind to.
         * @return This same Builder instance
         */
        public Builder setLocalPort(int port) {
            mOptions.putInt(EXTRA_LOCAL_PORT, port);
            return this;
        }

        /**
         * Sets the upstream proxy that the Android Proxy Authenticator
         * will forward its traffic to.
         *
         * @param proxy The upstream proxy
         * @return This same Builder instance
         */
        public Builder setUpstreamProxy(ProxyInfoCompat proxy) {
            // proxy must be non-null, because its wrapped ProxyInfo is stored as a Parcelable.
            mOptions.putParcelable(EXTRA_UPSTREAM_PROXY, (Parcelable) proxy.getProxyInfo());
            return this;
        }

        /**
         * Sets the HTTP Authentication Scheme.<br>
         * Default to {@link #HTTPAUTH_ANYSAFE}
         *
         * @param authMethod The HTTP Authentication Scheme to set
         * @return This same Builder instance
         */
        public Builder setAuthMethod(int authMethod) {
            mOptions.putInt(EXTRA_AUTH_METHOD, authMethod);
            return this;
        }

        /**
         * Sets the user name.<br>
         * Defaults to {@link #DEFAULT_USER_NAME}
         *
         * @param userName The user name to set
         * @return This same Builder instance
         */
        public Builder setUserName(String userName) {
            mOptions.putString(EXTRA_USER_NAME, userName);
            return this;
        }

        /**
         * Sets the domain name.<br>
         * Defaults to {@link #DEFAULT_DOMAIN}
         *
         * @param domain The domain name to set
         * @return This same Builder instance
         */
        public Builder setDomain(String domain) {
            mOptions.putString(EXTRA_DOMAIN, domain);
            return this;
        }

        /**
         * Sets the password.<br>
         * Defaults to {@link #DEFAULT_PASSWORD}
         *
         * @param password The password to set
         * @return This same Builder instance
         */
        public Builder setPassword(String password) {
            mOptions.putString(EXTRA_PASSWORD, password);
            return this;
        }

        /**
         * Creates a new instance of {@link ProxyAuthenticatorOptionsCompat ProxyAuthenticatorOptionsCompat}
         * with the specified options
         *
         * @return The new <code>ProxyAuthenticatorOptionsCompat</code> instance
         */
        public ProxyAuthenticatorOptionsCompat build() {
            // The constructor copies the Bundle, so build can be called repeatedly and later
            // changes to the builder do not reach earlier results.
            return new ProxyAuthenticatorOptionsCompat(mOptions);
        }
    }
}
