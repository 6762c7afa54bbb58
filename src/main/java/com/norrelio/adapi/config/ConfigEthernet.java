/*
 * Stages Ethernet settings (DHCP or static addressing, DNS, and optional 802.1X EAP
 * authentication) in static "dirty" fields, compares them with the device's saved configuration,
 * and writes them back through EthernetManagerProxy. init() must run first, because it creates the
 * shared read/write lock and the proxy that every other method uses. The setters only record
 * staged values and raise m_istried. isValid() and isDifferent() judge the staged values against a
 * fresh refresh() of the saved config, and apply() overlays them onto that config, persists it and
 * toggles the interface. export() refreshes and emits the current values as name/value JSON pairs,
 * and reset() discards staged values.
 */
package com.norrelio.adapi.config;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.norrelio.adapi.ICertificateManager;
import com.norrelio.adapi.ISignageService;
import com.norrelio.adapi.proxy.EthernetDevInfo;
import com.norrelio.adapi.proxy.EthernetManagerProxy;
import com.norrelio.compat.net.InetAddressCompat;
import com.norrelio.compat.net.WifiEnterpriseConfigCompat;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigEthernet {
    /**
     * Every key written by export() begins with this prefix followed by a dot.
     */
    public static final String USER_PREF_PREFIX = "net.ethernet";
    private static final String TAG = "ConfigEthernet";
    private static EthernetManagerProxy m_ethmgr = null;

    /**
     * Created by init(); guards both the current and the staged fields, and refresh() relies on
     * its callers already holding the write lock.
     */
    protected static ReentrantReadWriteLock m_rwlock;
    private static ISignageService m_SignageService;

    /**
     * Current values, filled only by refresh() from the saved device configuration; they stay at
     * their previous contents when no saved config is returned.
     */
    private static boolean m_isethenabled;
    private static boolean m_isdhcpenabled;

    /**
     * When Ethernet is enabled with DHCP these are set to empty strings rather than null, so
     * export() still writes them.
     */
    private static String m_ip;
    private static String m_mask;
    private static String m_gateway;

    /**
     * Holds one entry per comma-separated piece of the saved DNS string, so an empty saved string
     * yields a single empty entry.
     */
    private static List<String> m_dnsservers = new Vector<String>();

    /**
     * Null when the saved config has no enterprise settings, which refresh() maps to "OPEN"
     * authentication.
     */
    private static WifiEnterpriseConfigCompat m_enterpriseConfigCompat = null;

    /**
     * Either "OPEN" or "EAP" after refresh(); the EAP fields below are null in the OPEN case, so
     * export() omits them.
     */
    private static String m_authentication = null;
    private static String m_eap_method = null;
    private static String m_eap_phase2Method = null;
    private static String m_eap_identity = null;
    private static String m_eap_anonymousIdentity = null;
    /**
     * refresh() always sets this to null, so the current password is never exported or compared.
     */
    private static String m_password = null;
    private static String m_eap_caPath = null;
    private static String m_eap_caCertificateAliases = null;
    private static String m_eap_clientCertificateAlias = null;
    private static String m_eap_domainSuffixMatch = null;

    /**
     * Raised by every successful setter and cleared by apply() and reset(); while false, isValid()
     * reports true, isDifferent() reports false and apply() does nothing.
     */
    private static boolean m_istried = false;

    /**
     * Staged values: null means "not staged", so apply() and isDifferent() leave the matching
     * current setting alone.
     */
    private static Boolean m_isethenabled_dirty;
    private static Boolean m_isdhcpenabled_dirty;

    private static String m_ip_dirty;
    private static String m_mask_dirty;
    private static String m_gateway_dirty;

    /**
     * An empty list means no DNS servers staged; isValid() requires at least one entry for static
     * addressing.
     */
    private static List<String> m_dnsservers_dirty = new Vector<String>();

    /**
     * Staged CA and client certificate aliases are kept as the comma-separated, URI-encoded form
     * produced by toCertificateAliasesString().
     */
    private static String m_authentication_dirty = null;
    private static String m_eap_method_dirty = null;
    private static String m_eap_phase2Method_dirty = null;
    private static String m_eap_identity_dirty = null;
    private static String m_eap_anonymousIdentity_dirty = null;
    /**
     * Any non-null staged password counts as a change in isDifferent(), because the current
     * password is never read back.
     */
    private static String m_password_dirty = null;
    private static String m_eap_caPath_dirty = null;
    private static String m_eap_caCertificateAliases_dirty = null;
    private static String m_eap_clientCertificateAlias_dirty = null;
    private static String m_eap_domainSuffixMatch_dirty = null;

    /**
     * Thin wrappers over m_rwlock; each throws NullPointerException if init() has not created the
     * lock yet.
     */
    protected static void readLock() {
        m_rwlock.readLock().lock();
    }

    protected static void readUnlock() {
        m_rwlock.readLock().unlock();
    }

    protected static void writeLock() {
        m_rwlock.writeLock().lock();
    }

    protected static void writeUnlock() {
        m_rwlock.writeLock().unlock();
    }

    private static boolean isNumericAddress(String addr) {
        return InetAddressCompat.isNumeric(addr);
    }

    /**
     * Accepts a netmask written as a prefix length, but only on Lollipop or later: "24" gives
     * true, while "0", "-1" or "abc" give false, and older releases always give false.
     */
    private static boolean isPrefixLength(String addr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                return Integer.parseInt(addr) > 0;
            } catch (Exception e) {
            }
        }

        return false;
    }

    private static String parseByteAddress(int bytes) {
        // toByteArray() gives the minimal big-endian two's-complement form, so when the top bytes
        // are zero the array can be shorter than four bytes, and getByAddress then rejects the
        // length and null is returned.
        byte[] byte_array = BigInteger.valueOf(bytes).toByteArray();

        for (int i = 0; i < byte_array.length / 2; i++) {
            byte temp = byte_array[i];

            byte_array[i] = byte_array[byte_array.length - i - 1];
            byte_array[byte_array.length - i - 1] = temp;
        }

        try {
            return InetAddress.getByAddress(byte_array).toString().replace("/","");  //change InetAddress to String
        } catch (UnknownHostException e) {
            return null;
        }
    }

    // EAP method ids as passed to WifiEnterpriseConfig.setEapMethod()
    private static int parseEapMethodString(String method) {
        // Null, unknown and "NONE" all map to Eap.NONE, which is why isValid() can reject both a
        // missing and an unrecognised EAP method with one comparison.
        if (method == null)
            return WifiEnterpriseConfig.Eap.NONE;

        switch (method) {
            case "NONE":
                return WifiEnterpriseConfig.Eap.NONE;
            case "PEAP":
                return WifiEnterpriseConfig.Eap.PEAP;
            case "TLS":
                return WifiEnterpriseConfig.Eap.TLS;
            case "TTLS":
                return WifiEnterpriseConfig.Eap.TTLS;
            case "PWD":
                return WifiEnterpriseConfig.Eap.PWD;
            case "SIM":
                return WifiEnterpriseConfig.Eap.SIM;
            case "AKA":
                return WifiEnterpriseConfig.Eap.AKA;
            case "AKA_PRIME":
                return WifiEnterpriseConfig.Eap.AKA_PRIME;
            case "UNAUTH_TLS":
                return WifiEnterpriseConfig.Eap.UNAUTH_TLS;
        }

        return WifiEnterpriseConfig.Eap.NONE;
    }

    // phase 2 method ids as passed to WifiEnterpriseConfig.setPhase2Method()
    private static int parseEapPhase2MethodString(final String phase2Method) {
        // As with the EAP method, null and unrecognised names fall back to Phase2.NONE, so a typo
        // is not told apart from "none".
        if (phase2Method == null)
            return WifiEnterpriseConfig.Phase2.NONE;

        switch (phase2Method) {
            case "NONE":
                return WifiEnterpriseConfig.Phase2.NONE;
            case "PAP":
                return WifiEnterpriseConfig.Phase2.PAP;
            case "MSCHAP":
                return WifiEnterpriseConfig.Phase2.MSCHAP;
            case "MSCHAPV2":
                return WifiEnterpriseConfig.Phase2.MSCHAPV2;
            case "GTC":
                return WifiEnterpriseConfig.Phase2.GTC;
        }

        return WifiEnterpriseConfig.Phase2.NONE;
    }

    /**
     * Joins the non-empty aliases with commas after URI-encoding each one, so a comma inside an
     * alias becomes "%2C" and cannot split it: {"a,b", "", "c"} gives "a%2Cb,c". Null or all-empty
     * input gives "".
     */
    private static String toCertificateAliasesString(final String... certificateAliases) {
        final StringBuilder joiner = new StringBuilder();

        if (certificateAliases != null) {
            for (final String certificateAlias : certificateAliases) {
                if (!TextUtils.isEmpty(certificateAlias)) {
                    if (joiner.length() > 0)
                        joiner.append(",");

                    joiner.append(Uri.encode(certificateAlias));
                }
            }
        }

        return joiner.toString();
    }

    /**
     * Inverse of toCertificateAliasesString(): "a%2Cb,c" splits into "a%2Cb" and "c" and decodes
     * to {"a,b", "c"}. Empty pieces are dropped, and null or empty input gives an empty array
     * rather than null.
     */
    private static String[] parseCertificateAliasesString(final String certificateAliasesString) {
        final List<String> aliases = new ArrayList<>();

        if (!TextUtils.isEmpty(certificateAliasesString)) {
            final String[] aliasesSplit = certificateAliasesString.split(",");

            for (final String alias : aliasesSplit) {
                if (!TextUtils.isEmpty(alias)) {
                    aliases.add(Uri.decode(alias));
                }
            }
        }

        return aliases.toArray(new String[0]);
    }

    /**
     * Passing a single null alias still builds a one-element array, which is skipped, so null
     * comes out as "".
     */
    private static String toCertificateAliasString(final String certificateAlias) {
        return toCertificateAliasesString(certificateAlias);
    }

    /**
     * Keeps only the first decoded alias, and returns null when the string holds none (including
     * "" and null).
     */
    private static String parseCertificateAliasString(final String certificateAliasString) {
        final String[] aliases = parseCertificateAliasesString(certificateAliasString);

        return aliases.length > 0? aliases[0] : null;
    }

    /**
     * Returns null when either part is null, which jsonArrayPutOpt() then skips, so export()
     * leaves out any setting whose current value is null.
     */
    private static JSONObject jsonNameValuePair(final String name, final Object value) throws JSONException {
        if ((name != null) && (value != null)) {
            return new JSONObject()
                .put("name", name)
                .put("value", value);
        }

        return null;
    }

    private static JSONArray jsonArrayPutOpt(final JSONArray array, final Object value) throws JSONException {
        if (value != null) {
            array.put(value);
        }

        return array;
    }

    /**
     * Lets isDifferent() and apply() treat a null and an empty string as the same value.
     */
    private static String emptyIfNull(final String str) {
        return nullable(str, "");
    }

    /**
     * Must be called before any other method; calling it again replaces the lock, so it should not
     * run while another thread holds the old one.
     */
    public static boolean init(Context ctx, ISignageService signageService) {
        m_SignageService = signageService;
        m_rwlock = new ReentrantReadWriteLock();
        m_ethmgr = EthernetManagerProxy.getInstance(ctx);
        return true;
    }

    /**
     * Drops every staged value and clears m_istried under the write lock, leaving the current
     * values from the last refresh() in place.
     */
    public static boolean reset() {
        writeLock();

        m_istried = false;

        m_isdhcpenabled_dirty = null;
        m_isethenabled_dirty = null;
        m_ip_dirty = null;
        m_gateway_dirty = null;
        m_mask_dirty = null;
        m_dnsservers_dirty.clear();

        m_authentication_dirty = null;
        m_eap_method_dirty = null;
        m_eap_phase2Method_dirty = null;
        m_eap_identity_dirty = null;
        m_eap_anonymousIdentity_dirty = null;
        m_password_dirty = null;
        m_eap_caPath_dirty = null;
        m_eap_caCertificateAliases_dirty = null;
        m_eap_clientCertificateAlias_dirty = null;
        m_eap_domainSuffixMatch_dirty = null;

        writeUnlock();

        return true;
    }

    /**
     * Reloads the current fields from the proxy without taking the lock itself; export(),
     * isDifferent() call it while holding the write lock. Any exception is printed and reported as
     * false, and fields read before it keep their new values.
     */
    public static boolean refresh() {
        try {
            // The enabled flag is read from the live interface state, while everything below comes
            // from the saved configuration.
            m_isethenabled = m_ethmgr.getEthState() == EthernetManagerProxy.ETH_STATE_ENABLED;

            EthernetDevInfo ethinfo = m_ethmgr.getSavedEthConfig();

            if (ethinfo != null) {
                // Any connect mode other than "dhcp" is treated as static addressing.
                m_isdhcpenabled = ethinfo.getConnectMode().equals("dhcp");

                // Addresses are only blanked when Ethernet is both enabled and on DHCP; a disabled
                // interface on DHCP still reports its saved static addresses.
                if (m_isethenabled && m_isdhcpenabled) {
                    m_ip = "";
                    m_mask = "";
                    m_dnsservers.clear();
                    m_gateway = "";
                } else {
                    String[] eth_dns_addr;
                    String dnsaddr = ethinfo.getDnsAddr();

                    eth_dns_addr = dnsaddr.split(",");
                    m_ip = ethinfo.getIpAddress();
                    m_mask = ethinfo.getNetMask();
                    m_dnsservers.clear();

                    for (int j = 0; j < eth_dns_addr.length; j++) {
                        m_dnsservers.add(eth_dns_addr[j]);
                    }

                    m_gateway = ethinfo.getRouteAddr();
                }

                // The enterprise config object is kept in a field, but only the values copied out
                // of it below are used elsewhere.
                m_enterpriseConfigCompat = ethinfo.getEnterpriseConfig();

                if (m_enterpriseConfigCompat == null) {
                    m_authentication = "OPEN";

                    m_eap_method = null;
                    m_eap_phase2Method = null;
                    m_eap_identity = null;
                    m_eap_anonymousIdentity = null;
                    m_password = null;
                    m_eap_caPath = null;
                    m_eap_caCertificateAliases = null;
                    m_eap_clientCertificateAlias = null;
                    m_eap_domainSuffixMatch = null;
                } else {
                    final WifiEnterpriseConfig wifiEnterpriseConfig = m_enterpriseConfigCompat.getWifiEnterpriseConfig();

                    // Method ids are turned back into the same names parseEapMethodString()
                    // accepts, so apply() and isDifferent() can round-trip them.
                    m_authentication = "EAP";
                    m_eap_method = toEapMethodString(wifiEnterpriseConfig.getEapMethod());
                    m_eap_phase2Method = toEapPhase2MethodString(wifiEnterpriseConfig.getPhase2Method());
                    m_eap_identity = wifiEnterpriseConfig.getIdentity();
                    m_eap_anonymousIdentity = wifiEnterpriseConfig.getAnonymousIdentity();
                    m_password = null;
                    m_eap_caPath = m_enterpriseConfigCompat.getCaPath();
                    // Aliases are stored in the same encoded comma form the setters take, so
                    // isDifferent() can compare them as plain strings.
                    m_eap_caCertificateAliases = toCertificateAliasesString(m_enterpriseConfigCompat.getCaCertificateAliases());
                    m_eap_clientCertificateAlias = toCertificateAliasString(m_enterpriseConfigCompat.getClientCertificateAlias());
                    m_eap_domainSuffixMatch = m_enterpriseConfigCompat.getDomainSuffixMatch();
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns null when refresh() fails or any JSON call throws; otherwise one {"name","value"}
     * object per non-null current setting, always including the DNS entry even when it is "".
     */
    public static JSONArray export() {
        try {
            // The write lock is taken rather than the read lock because refresh() overwrites the
            // shared current fields.
            writeLock();

            if (!refresh()) {
                writeUnlock();
                return null;
            }

            JSONArray jsonPrefArray = new JSONArray();

            jsonArrayPutOpt(jsonPrefArray, jsonNameValuePair("net.ethernet.enabled", m_isethenabled));
            jsonArrayPutOpt(jsonPrefArray, jsonNameValuePair("net.ethernet.dhcp.enabled", m_isdhcpenabled));
            jsonArrayPutOpt(jsonPrefArray, jsonNameValuePair("net.ethernet.ip", m_ip));
            jsonArrayPutOpt(jsonPrefArray, jsonNameValuePair("net.ethernet.netmask", m_mask));
            jsonArrayPutOpt(jsonPrefArray, jsonNameValuePair("net.ethernet.gateway", m_gateway));

            String tmp = "";

            if (m_dnsservers.size() > 0) {
                for (String s : m_dnsservers) {
                    if (s != null)
                        tmp += (s + ",");
                }

                if (tmp.equals("")) {
                }
                else {
                    tmp = tmp.substring(0, tmp.lastIndexOf(","));
                }
            }

            jsonArrayPutOpt(jsonPrefArray, jsonNameValuePair("net.ethernet.dnsServers", tmp));

            jsonArrayPutOpt(jsonPrefArray, jsonNameValuePair("net.ethernet.authentication", m_authentication));
            jsonArrayPutOpt(jsonPrefArray, jsonNameValuePair("net.ethernet.eap.method", m_eap_method));
            jsonArrayPutOpt(jsonPrefArray, jsonNameValuePair("net.ethernet.eap.phase2Method", m_eap_phase2Method));
            jsonArrayPutOpt(jsonPrefArray, jsonNameValuePair("net.ethernet.eap.identity", m_eap_identity));
            jsonArrayPutOpt(jsonPrefArray, jsonNameValuePair("net.ethernet.eap.anonymousIdentity", m_eap_anonymousIdentity));
            jsonArrayPutOpt(jsonPrefArray, jsonNameValuePair("net.ethernet.eap.caPath", m_eap_caPath));
            jsonArrayPutOpt(jsonPrefArray, jsonNameValuePair("net.ethernet.eap.caCert", m_eap_caCertificateAliases));
            jsonArrayPutOpt(jsonPrefArray, jsonNameValuePair("net.ethernet.eap.clientCert", m_eap_clientCertificateAlias));
            jsonArrayPutOpt(jsonPrefArray, jsonNameValuePair("net.ethernet.eap.domainSuffixMatch", m_eap_domainSuffixMatch));

            writeUnlock();

            return jsonPrefArray;
        } catch (Exception e) {
            writeUnlock();
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Checks that the staged values form a usable configuration without locking, so callers that
     * need a consistent view should hold the lock, as isDifferent() does.
     */
    public static boolean isValid() {
        // check dhcp fields

        if (!m_istried)
            return true;

        // Static addressing needs the IP, mask, gateway and at least one DNS server all staged;
        // choosing DHCP, or not staging the mode at all, skips this check.
        if (m_isdhcpenabled_dirty != null)
            if ( !m_isdhcpenabled_dirty.booleanValue()) { /* static */
                if ( (m_ip_dirty == null) || (m_mask_dirty == null) || (m_gateway_dirty == null) ||
                     (m_dnsservers_dirty.size() <= 0) ) {
                    return false;
                }
            }

        // check auth method
        if ( (m_authentication_dirty != null) &&
            !Objects.equals(m_authentication_dirty, "OPEN")) {
            // Only "EAP" and "OPEN" are accepted, and EAP needs a recognised method other than
            // "NONE", e.g. "EAP" with method "FOO" is rejected.
            if (Objects.equals(m_authentication_dirty, "EAP")) {
                // check eap method
                if (parseEapMethodString(m_eap_method_dirty) == WifiEnterpriseConfig.Eap.NONE) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Reports whether apply() would change anything: false when nothing is staged, true when the
     * staged data is invalid or the current config can't be read, otherwise a field-by-field
     * comparison against a fresh refresh().
     */
    public static boolean isDifferent() {
        try {
            boolean changed = false;

            writeLock();

            // Every early return releases the write lock first, since the catch block below is
            // only reached on exceptions.
            if (!m_istried) { /* not configured */
                writeUnlock();
                Log.d(TAG, "not tried");
                return changed;
            }

            if (!isValid()) {
                writeUnlock();
                Log.i(TAG, "Check Dirty: Data not valid");
                return true;
            }

            // Refreshing here means the comparison uses the saved config as it is now, not as it
            // was when the values were staged.
            if (!refresh()) { /* update current config */
                writeUnlock();
                Log.i(TAG, "Check Dirty: current config not readable");
                return true;
            }
            Log.d(TAG, "eth enbaled:" + m_isdhcpenabled + "," + (m_isdhcpenabled_dirty == null ? "null" : m_isdhcpenabled_dirty));

            // Each staged value is compared only if it was set; unset ones never count as a
            // change.
            if (m_isethenabled_dirty != null)
                if (m_isethenabled !=  m_isethenabled_dirty.booleanValue())
                    changed = true;

            if (m_isdhcpenabled_dirty != null)
                if (m_isdhcpenabled != m_isdhcpenabled_dirty.booleanValue())
                    changed = true;

            // Address fields are compared only when static mode is staged; a null current value
            // always counts as a change.
            if (m_isdhcpenabled_dirty != null)
                if (! m_isdhcpenabled_dirty.booleanValue()) { /* static */
                    if ( (m_ip == null) || !m_ip.equals(m_ip_dirty) ) {
                        changed = true;
                    }
                    if ( (m_gateway == null) || !m_gateway.equals(m_gateway_dirty) ) {
                        changed = true;
                    }
                    if ( (m_mask == null) || !m_mask.equals(m_mask_dirty) ) {
                        changed = true;
                    }

                    /// dns checking
                    if (m_dnsservers_dirty.size() == m_dnsservers.size()) {
                        Log.d(TAG, "DNS size : " + m_dnsservers.size());
                        Log.d(TAG, "DNS dirty size : " + m_dnsservers_dirty.size());
                        // Both lists are sorted in place so order doesn't matter: current
                        // {"b","a"} and staged {"a","b"} compare equal. This also leaves the
                        // current list sorted for later readers.
                        Collections.sort(m_dnsservers);
                        Collections.sort(m_dnsservers_dirty);

                        for (int i = 0; i < m_dnsservers.size(); i++) {
                            if (m_dnsservers.get(i) != null) {
                            } else {
                                Log.d(TAG, "DNS null");
                            }

                            if (m_dnsservers_dirty.get(i) != null) {
                            } else {
                                Log.d(TAG, "DNS dirty null");
                            }

                            if (m_dnsservers.get(i) == null || !m_dnsservers.get(i).equals(m_dnsservers_dirty.get(i)))  {
                                changed = true;
                            }
                        }
                    } else {
                        // A different number of DNS entries is a change even if the shared ones
                        // match.
                        changed = true;
                    }
                }

                // Authentication is compared whether or not addressing was staged; switching
                // between OPEN and EAP is a change by itself.
                if ( (m_authentication_dirty != null) &&
                    !m_authentication_dirty.equals(m_authentication)) {
                    changed = true;
                } else if ((m_authentication_dirty != null) &&
                    m_authentication_dirty.equals(m_authentication)) {
                    switch (m_authentication_dirty) {
                        case "EAP":
                            // Methods are compared as parsed ids, so "NONE", null and an unknown
                            // name are equal; the other text fields compare with null treated as
                            // "".
                            if ((parseEapMethodString(m_eap_method_dirty) != parseEapMethodString(m_eap_method)) ||
                                (parseEapPhase2MethodString(m_eap_phase2Method_dirty) != parseEapPhase2MethodString(m_eap_phase2Method)) ||
                                !emptyIfNull(m_eap_identity_dirty).equals(emptyIfNull(m_eap_identity)) ||
                                !emptyIfNull(m_eap_anonymousIdentity_dirty).equals(emptyIfNull(m_eap_anonymousIdentity)) ||
                                (m_password_dirty != null) ||
                                !emptyIfNull(m_eap_caPath_dirty).equals(emptyIfNull(m_eap_caPath)) ||
                                !emptyIfNull(m_eap_caCertificateAliases_dirty).equals(emptyIfNull(m_eap_caCertificateAliases)) ||
                                !emptyIfNull(m_eap_clientCertificateAlias_dirty).equals(emptyIfNull(m_eap_clientCertificateAlias)) ||
                                !emptyIfNull(m_eap_domainSuffixMatch_dirty).equals(emptyIfNull(m_eap_domainSuffixMatch))) {
                                changed = true;
                            }

                            break;
                        case "OPEN":
                        default:
                            // do nothing (no additional fields to configure)
                            break;
                    }
                }

            writeUnlock();
            return changed;
        }
        catch (Exception e) {
            e.printStackTrace();
            writeUnlock();
        }

        return false;
    }

    /**
     * Overlays the staged values onto the saved config, persists it only when addressing or
     * authentication was staged, syncs certificates for EAP-TLS, then toggles the interface.
     * Returns false when nothing was staged or on any exception.
     */
    public static boolean apply() {
        try {
            boolean persist_update = false;
            boolean certificates_updated = false;

            writeLock();

            if (!m_istried) { /* not configured */
                writeUnlock();
                return false;
            }

            // Starting from the saved config keeps any saved setting that has no staged value.
            EthernetDevInfo ethinfo = m_ethmgr.getSavedEthConfig();

            if (m_isdhcpenabled_dirty != null) {
                persist_update = true;

                // The interface name is fixed to "eth0" in both modes.
                if (m_isdhcpenabled_dirty.booleanValue()) { /* dhcp */
                    ethinfo.setIfName("eth0");
                    ethinfo.setConnectMode("dhcp");
                    // Switching to DHCP clears the static addresses but leaves the saved DNS
                    // string untouched.
                    ethinfo.setIpAddress(null);
                    ethinfo.setNetMask(null);
                    ethinfo.setRouteAddr(null);
                } else { /* manual */
                    ethinfo.setIfName("eth0");
                    ethinfo.setConnectMode("manual");
                    ethinfo.setIpAddress(m_ip_dirty);
                    ethinfo.setNetMask(m_mask_dirty);
                    // Staged values are written as they are; apply() does not call isValid(), so a
                    // caller wanting that check must run it first.
                    ethinfo.setRouteAddr(m_gateway_dirty);

                    // setDNS
                    ethinfo.setDnsAddr(TextUtils.join(",", m_dnsservers_dirty));
                }
            }

            // auth check
            if (m_authentication_dirty != null) {
                persist_update = true;

                switch (m_authentication_dirty) {
                    case "EAP":
                        // A new enterprise config is built each time, so EAP settings that were
                        // saved but not staged again are replaced with defaults or empty strings.
                        WifiEnterpriseConfigCompat enterpriseConfigCompat = new WifiEnterpriseConfigCompat();
                        final WifiEnterpriseConfig wifiEnterpriseConfig = enterpriseConfigCompat.getWifiEnterpriseConfig();

                        wifiEnterpriseConfig.setEapMethod(parseEapMethodString(m_eap_method_dirty));
                        wifiEnterpriseConfig.setPhase2Method(parseEapPhase2MethodString(m_eap_phase2Method_dirty));
                        wifiEnterpriseConfig.setIdentity(emptyIfNull(m_eap_identity_dirty));
                        wifiEnterpriseConfig.setAnonymousIdentity(emptyIfNull(m_eap_anonymousIdentity_dirty));

                        // Without a staged password none is set on the new config, since the saved
                        // one is never read back.
                        if (m_password_dirty != null) {
                            wifiEnterpriseConfig.setPassword(m_password_dirty);
                        }

                        enterpriseConfigCompat.setCaPath(emptyIfNull(m_eap_caPath_dirty));
                        // The encoded alias strings are decoded back to plain aliases here; the
                        // client alias keeps only its first entry.
                        enterpriseConfigCompat.setCaCertificateAliases(parseCertificateAliasesString(m_eap_caCertificateAliases_dirty));
                        enterpriseConfigCompat.setClientCertificateAlias(parseCertificateAliasString(m_eap_clientCertificateAlias_dirty));
                        enterpriseConfigCompat.setDomainSuffixMatch(emptyIfNull(m_eap_domainSuffixMatch_dirty));

                        ethinfo.setEnterpriseConfig(enterpriseConfigCompat);

                        // EAP-TLS needs the client certificates synced
                        certificates_updated = (wifiEnterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.TLS);

                        break;
                    case "OPEN":
                    default:
                        // no additional fields to configure
                        ethinfo.setEnterpriseConfig(null);
                        break;
                }
            }

            // Persisting happens before the enable toggle, so a newly enabled interface comes up
            // with the new settings.
            if (persist_update)
                m_ethmgr.updateEthDevInfo(ethinfo);

            // The certificate manager is looked up only through the service given to init(); with
            // no service, no sync takes place.
            ICertificateManager certificateManager = (m_SignageService != null? m_SignageService.getCertificateManager() : null);

            // Sync is requested only for EAP-TLS, with a JSON body of the form
            // {"usages":["EAP-ETHERNET"]}.
            if ((certificateManager != null) && certificates_updated) {
                certificateManager.sync(new JSONObject()
                    .put("usages", new JSONArray()
                        .put("EAP-ETHERNET")).toString());
            }

            if (m_isethenabled_dirty != null)
                m_ethmgr.setEthEnabled(m_isethenabled_dirty.booleanValue());

            // Only m_istried is cleared; the staged values stay until reset(), so the next setter
            // call makes apply() write all of them again.
            m_istried = false;

            writeUnlock();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // m_istried is cleared on failure too, so a failed apply() is not retried until a
            // setter runs again.
            m_istried = false;
            writeUnlock();
        }

        return false;
    }

    /**
     * Like the other setters, this only stages the value under the write lock and marks the
     * configuration as tried; nothing reaches the device until apply().
     */
    public static boolean setEnableEthernet(boolean isEnabled) {
        writeLock();
        m_istried = true;
        m_isethenabled_dirty = new Boolean(isEnabled);
        writeUnlock();
        return true;
    }


    public static boolean setEnableDHCP(boolean dhcpenable) {
        writeLock();
        m_istried = true;
        Log.d(TAG, "dhcp enabled:" + dhcpenable);
        m_isdhcpenabled_dirty = new Boolean(dhcpenable);
        writeUnlock();

        return true;
    }

    /**
     * The address is checked before locking, so a rejected value leaves both the staged IP and
     * m_istried unchanged.
     */
    public static boolean setIP(String ip) {
        if (!isNumericAddress(ip))
               return false;

        writeLock();
        m_istried = true;
        m_ip_dirty = ip;
        writeUnlock();

        return true;
    }

    /**
     * Null entries are ignored both in the check and when storing; one bad non-null address
     * rejects the whole array and keeps the previously staged list.
     */
    public static boolean setDNSServers(String[] dnsservers) {
        // check valid address

        for (String s : dnsservers) {
            if (s == null)
                continue;
            if (!isNumericAddress(s))
                return false;
        }

        // The staged list is replaced, not merged, so each call defines the complete DNS set.
        writeLock();
        m_istried = true;
        m_dnsservers_dirty.clear();

        for (int i = 0; i < dnsservers.length; i++) {
            if (dnsservers[i] != null)
                m_dnsservers_dirty.add(dnsservers[i]);
        }

        writeUnlock();

        return true;
    }

    /**
     * The gateway gets the same numeric-address check as setIP().
     */
    public static boolean setGateway(String gateway) {
        if (!isNumericAddress(gateway))
            return false;

        writeLock();
        m_istried = true;
        m_gateway_dirty = gateway;
        writeUnlock();

        return true;
    }

    public static boolean setNetworkMask(String mask) {
        // check valid mask
        if (!isNumericAddress(mask) && !isPrefixLength(mask))
            return false;

        writeLock();
        m_istried = true;
        m_mask_dirty = mask;
        writeUnlock();

        return true;
    }

    /**
     * No check is made here; isValid() later rejects anything other than "OPEN" or "EAP".
     */
    public static boolean setAuthentication(String authentication) {
        writeLock();
        m_istried = true;
        m_authentication_dirty = authentication;
        writeUnlock();
        return true;
    }

    /**
     * The name is stored as given and mapped with parseEapMethodString() only when validating,
     * comparing or applying.
     */
    public static boolean setEapMethod(String method) {
        writeLock();
        m_istried = true;
        m_eap_method_dirty = method;
        writeUnlock();
        return true;
    }

    public static boolean setEapPhase2Method(String phase2Method) {
        writeLock();
        m_istried = true;
        m_eap_phase2Method_dirty = phase2Method;
        writeUnlock();
        return true;
    }

    public static boolean setEapIdentity(String identity) {
        writeLock();
        m_istried = true;
        m_eap_identity_dirty = identity;
        writeUnlock();
        return true;
    }

    public static boolean setEapAnonymousIdentity(String anonymousIdentity) {
        writeLock();
        m_istried = true;
        m_eap_anonymousIdentity_dirty = anonymousIdentity;
        writeUnlock();
        return true;
    }

    /**
     * Any non-null value, even "", later makes isDifferent() report a change and apply() set the
     * password.
     */
    public static boolean setPassword(String password) {
        writeLock();
        m_istried = true;
        m_password_dirty = password;
        writeUnlock();
        return true;
    }

    public static boolean setEapCaPath(String caPath) {
        writeLock();
        m_istried = true;
        m_eap_caPath_dirty = caPath;
        writeUnlock();
        return true;
    }

    /**
     * Expects the comma-separated, URI-encoded form that apply() decodes with
     * parseCertificateAliasesString().
     */
    public static boolean setEapCaCertificateAliases(String caCertificateAliases) {
        writeLock();
        m_istried = true;
        m_eap_caCertificateAliases_dirty = caCertificateAliases;
        writeUnlock();
        return true;
    }

    /**
     * Stored in the same encoded form; apply() keeps only the first alias when the string lists
     * several.
     */
    public static boolean setEapClientCertificateAlias(String clientCertificateAlias) {
        writeLock();
        m_istried = true;
        m_eap_clientCertificateAlias_dirty = clientCertificateAlias;
        writeUnlock();
        return true;
    }

    public static boolean setEapDomainSuffixMatch(String domainSuffixMatch) {
        writeLock();
        m_istried = true;
        m_eap_domainSuffixMatch_dirty = domainSuffixMatch;
        writeUnlock();
        return true;
    }

    /**
     * Returns the substitution only for null; an empty string is kept as it is.
     */
    private static String nullable(final String str, final String substitution) {
        return (str != null)? str : substitution;
    }

    /**
     * Inverse of parseEapMethodString(); ids not listed here, including Eap.NONE, give "NONE". The
     * default label's position in the switch does not affect matching.
     */
    private static String toEapMethodString(final int eapMethodInt) {
        switch (eapMethodInt) {
            default:
                return "NONE";
            case WifiEnterpriseConfig.Eap.PEAP:
                return "PEAP";
            case WifiEnterpriseConfig.Eap.TLS:
                return "TLS";
            case WifiEnterpriseConfig.Eap.TTLS:
                return "TTLS";
            case WifiEnterpriseConfig.Eap.PWD:
                return "PWD";
            case WifiEnterpriseConfig.Eap.SIM:
                return "SIM";
            case WifiEnterpriseConfig.Eap.AKA:
                return "AKA";
            case WifiEnterpriseConfig.Eap.AKA_PRIME:
                return "AKA_PRIME";
            case WifiEnterpriseConfig.Eap.UNAUTH_TLS:
                return "UNAUTH_TLS";
        }
    }

    /**
     * Inverse of parseEapPhase2MethodString(); any unlisted id gives "NONE".
     */
    private static String toEapPhase2MethodString(final int phase2MethodInt) {
        switch (phase2MethodInt) {
            default:
                return "NONE";
            case WifiEnterpriseConfig.Phase2.PAP:
                return "PAP";
            case WifiEnterpriseConfig.Phase2.MSCHAP:
                return "MSCHAP";
            case WifiEnterpriseConfig.Phase2.MSCHAPV2:
                return "MSCHAPV2";
            case WifiEnterpriseConfig.Phase2.GTC:
                return "GTC";
        }
    }
}
