package com.norrelio.compat.net;

import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wraps a WifiEnterpriseConfig and reaches the certificate alias and CA path accessors by
 * reflection, so this class loads on releases that lack them. Each accessor reports an unsupported
 * call as an empty value or false rather than throwing.
 */
public class WifiEnterpriseConfigCompat {
    public final WifiEnterpriseConfig mWifiEnterpriseConfig;

    public static final Method WIFI_ENTERPRISE_CONFIG_GET_CLIENT_CERTIFICATE_ALIAS;
    public static final Method WIFI_ENTERPRISE_CONFIG_SET_CLIENT_CERTIFICATE_ALIAS;
    public static final Method WIFI_ENTERPRISE_CONFIG_GET_CA_CERTIFICATE_ALIAS;
    public static final Method WIFI_ENTERPRISE_CONFIG_SET_CA_CERTIFICATE_ALIAS;
    public static final Method WIFI_ENTERPRISE_CONFIG_GET_CA_CERTIFICATE_ALIASES;
    public static final Method WIFI_ENTERPRISE_CONFIG_SET_CA_CERTIFICATE_ALIASES;
    public static final Method WIFI_ENTERPRISE_CONFIG_GET_CA_PATH;
    public static final Method WIFI_ENTERPRISE_CONFIG_SET_CA_PATH;
    
    static {
        Method get_client_certificate_alias = null;
        Method set_client_certificate_alias = null;
        Method get_ca_certificate_alias = null;
        Method set_ca_certificate_alias = null;
        Method get_ca_certificate_aliases = null;
        Method set_ca_certificate_aliases = null;
        Method get_ca_path = null;
        Method set_ca_path = null;
        // The lookups sit in two try blocks split by API level, so a failed 24-level lookup cannot
        // undo the 19-level ones. Any method not found stays null, and null means unsupported.
        try {
            if (Build.VERSION.SDK_INT >= 19) {
                get_client_certificate_alias = WifiEnterpriseConfig.class.getMethod("getClientCertificateAlias");
                set_client_certificate_alias = WifiEnterpriseConfig.class.getMethod("setClientCertificateAlias", String.class);
                get_ca_certificate_alias = WifiEnterpriseConfig.class.getMethod("getCaCertificateAlias");
                set_ca_certificate_alias = WifiEnterpriseConfig.class.getMethod("setCaCertificateAlias", String.class);
            }
        }
        catch (Exception e) {
        }
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                get_ca_certificate_aliases = WifiEnterpriseConfig.class.getMethod("getCaCertificateAliases");
                set_ca_certificate_aliases = WifiEnterpriseConfig.class.getMethod("setCaCertificateAliases", String[].class);
                get_ca_path = WifiEnterpriseConfig.class.getMethod("getCaPath");
                set_ca_path = WifiEnterpriseConfig.class.getMethod("setCaPath", String.class);
            }
        }
        catch (Exception e) {
        }
        // The finals are assigned once, after both lookups, and take whatever was resolved,
        // including null.
        WIFI_ENTERPRISE_CONFIG_GET_CLIENT_CERTIFICATE_ALIAS = get_client_certificate_alias;
        WIFI_ENTERPRISE_CONFIG_SET_CLIENT_CERTIFICATE_ALIAS = set_client_certificate_alias;
        WIFI_ENTERPRISE_CONFIG_GET_CA_CERTIFICATE_ALIAS = get_ca_certificate_alias;
        WIFI_ENTERPRISE_CONFIG_SET_CA_CERTIFICATE_ALIAS = set_ca_certificate_alias;
        WIFI_ENTERPRISE_CONFIG_GET_CA_CERTIFICATE_ALIASES = get_ca_certificate_aliases;
        WIFI_ENTERPRISE_CONFIG_SET_CA_CERTIFICATE_ALIASES = set_ca_certificate_aliases;
        WIFI_ENTERPRISE_CONFIG_GET_CA_PATH = get_ca_path;
        WIFI_ENTERPRISE_CONFIG_SET_CA_PATH = set_ca_path;
    }
    
    public WifiEnterpriseConfigCompat() {
        mWifiEnterpriseConfig = new WifiEnterpriseConfig();
    }

    public WifiEnterpriseConfigCompat(WifiEnterpriseConfig source) {
        // Builds a new config from the source instead of holding the source object itself.
        mWifiEnterpriseConfig = new WifiEnterpriseConfig(source);
    }

    public WifiEnterpriseConfigCompat(WifiEnterpriseConfigCompat source) {
        mWifiEnterpriseConfig = new WifiEnterpriseConfig(source.mWifiEnterpriseConfig);
    }
    
    /**
     * Returns the wrapped instance itself, so changes made through it also show in this wrapper.
     */
    public WifiEnterpriseConfig getWifiEnterpriseConfig() {
        return mWifiEnterpriseConfig;
    }

    /**
     * getClientCertificateAlias Returns an alias to client certificate for use
     * with EAP methods that use certificate-based authentication.
     *
     * @return the alias to the name of client certificate
     */
    public String getClientCertificateAlias() {
        try {
            if (WIFI_ENTERPRISE_CONFIG_GET_CLIENT_CERTIFICATE_ALIAS != null) {
                return (String) WIFI_ENTERPRISE_CONFIG_GET_CLIENT_CERTIFICATE_ALIAS.invoke(mWifiEnterpriseConfig);
            }
        }
        catch (InvocationTargetException e) {
            // An exception thrown inside the platform method is rethrown unchecked with its
            // original cause. Reflection failures are swallowed and give the same result as an
            // unsupported call.
            throw new RuntimeException(e.getTargetException());
        }
        catch (Exception e) {
        }
        return "";
    }

    /**
     * setClientCertificateAlias Specifies a client certificate to use for EAP
     * methods that use certificate-based authentication.
     *
     * @param alias identifies the certificate
     * @return true if the alias was set
     */
    public boolean setClientCertificateAlias(String alias) {
        try {
            if (WIFI_ENTERPRISE_CONFIG_SET_CLIENT_CERTIFICATE_ALIAS != null) {
                WIFI_ENTERPRISE_CONFIG_SET_CLIENT_CERTIFICATE_ALIAS.invoke(mWifiEnterpriseConfig, alias);
                return true;
            }
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e.getTargetException());
        }
        catch (Exception e) {
        }
        return false;
    }

    /**
     * getCaCertificateAliases Returns the aliases to the CA certificates provided to
     * validate the authentication server.
     *
     * @return the aliases to the names of CA certificates
     */
    public String[] getCaCertificateAliases() {
        try {
            // Prefers the array getter from API 24. On 19 to 23 it falls back to the single-alias
            // getter, whose result always has length one.
            if (WIFI_ENTERPRISE_CONFIG_GET_CA_CERTIFICATE_ALIASES != null) {
                return (String[]) WIFI_ENTERPRISE_CONFIG_GET_CA_CERTIFICATE_ALIASES.invoke(mWifiEnterpriseConfig);
            }
            if (WIFI_ENTERPRISE_CONFIG_GET_CA_CERTIFICATE_ALIAS != null) {
                return new String[] { (String) WIFI_ENTERPRISE_CONFIG_GET_CA_CERTIFICATE_ALIAS.invoke(mWifiEnterpriseConfig) };
            }
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e.getTargetException());
        }
        catch (Exception e) {
        }
        // With neither getter available, returns an empty array, never null.
        return new String[0];
    }

    /**
     * setCaCertificateAliases Specifies aliases to the CA certificates to use for
     * EAP methods that use certificate-based authentication. Where only a single
     * alias is supported, at most one alias can be set.
     *
     * @param aliases identifies the certificates
     * @return true if the aliases were set
     */
    public boolean setCaCertificateAliases(String[] aliases) {
        try {
            if (WIFI_ENTERPRISE_CONFIG_SET_CA_CERTIFICATE_ALIASES != null) {
                // The array is wrapped in Object[] so invoke passes it as the single String[]
                // argument rather than spreading its elements as separate arguments.
                WIFI_ENTERPRISE_CONFIG_SET_CA_CERTIFICATE_ALIASES.invoke(mWifiEnterpriseConfig, new Object[] { aliases });
                return true;
            }
            if (WIFI_ENTERPRISE_CONFIG_SET_CA_CERTIFICATE_ALIAS != null) {
                if (aliases == null || aliases.length == 0) {
                    // A null or empty array clears the single alias. The String cast makes null
                    // one argument rather than a null argument array.
                    WIFI_ENTERPRISE_CONFIG_SET_CA_CERTIFICATE_ALIAS.invoke(mWifiEnterpriseConfig, (String) null);
                    return true;
                }
                // More than one alias cannot be stored on single-alias releases, so it falls
                // through to false and nothing is changed.
                if (aliases.length == 1) {
                    WIFI_ENTERPRISE_CONFIG_SET_CA_CERTIFICATE_ALIAS.invoke(mWifiEnterpriseConfig, aliases[0]);
                    return true;
                }
            }
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e.getTargetException());
        }
        catch (Exception e) {
        }
        return false;
    }

    /**
     * Get match domain. The server domain must end with the match domain.
     * @return the required domain, or empty string if unsupported.
     */
    public String getDomainSuffixMatch() {
        // This is public API from 23 and is called directly. Earlier releases get an empty string,
        // not null.
        if (Build.VERSION.SDK_INT >= 23) {
            return mWifiEnterpriseConfig.getDomainSuffixMatch();
        }
        return "";
    }

    /**
     * Set match domain. The server domain must end with the match domain.
     * @param string String representing the required domain, or empty string to disable.
     * @return true if the domain was set
     */
    public boolean setDomainSuffixMatch(String string) {
        if (Build.VERSION.SDK_INT >= 23) {
            mWifiEnterpriseConfig.setDomainSuffixMatch(string);
            return true;
        }
        return false;
    }

    /**
     * Resolved only from API 24. Returns an empty string when unsupported or when reflection
     * fails.
     */
    public String getCaPath() {
        try {
            if (WIFI_ENTERPRISE_CONFIG_GET_CA_PATH != null) {
                return (String) WIFI_ENTERPRISE_CONFIG_GET_CA_PATH.invoke(mWifiEnterpriseConfig);
            }
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e.getTargetException());
        }
        catch (Exception e) {
        }
        return "";
    }

    /**
     * Returns false without changing anything when the setter is unavailable.
     */
    public boolean setCaPath(String path) {
        try {
            if (WIFI_ENTERPRISE_CONFIG_SET_CA_PATH != null) {
                WIFI_ENTERPRISE_CONFIG_SET_CA_PATH.invoke(mWifiEnterpriseConfig, path);
                return true;
            }
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e.getTargetException());
        }
        catch (Exception e) {
        }
        return false;
    }

    @Override
    public String toString() {
        return mWifiEnterpriseConfig.toString();
    }
}
