package com.norrelio.compat.net;

import android.net.ProxyInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compat wrapper for {@link android.net.ProxyInfo ProxyInfo} class
 *
 */
public class ProxyInfoCompat {
    /**
     * See {@link android.net.Proxy#EXTRA_PROXY_INFO Proxy.EXTRA_PROXY_INFO}
     */
    public static final String EXTRA_PROXY_INFO = "android.intent.extra.PROXY_INFO";

    private final ProxyInfo mProxyInfo;

    /**
     * A direct (no proxy) info: empty host, port 0, no exclusions.
     */
    public ProxyInfoCompat() {
        mProxyInfo = ProxyInfo.buildDirectProxy("", 0);
    }

    /**
     * @param proxyInfo Object of type {@link android.net.ProxyInfo ProxyInfo}
     *
     * @throws ClassCastException If <code>proxyInfo</code> is not a {@link android.net.ProxyInfo ProxyInfo} instance
     */
    public ProxyInfoCompat(Object proxyInfo) {
        mProxyInfo = (ProxyInfo) proxyInfo;
    }

    /**
     * See {@link android.net.ProxyInfo#buildPacProxy(Uri) buildPacProxy(Uri)}
     */
    public ProxyInfoCompat(Uri pacFileUrl) {
        mProxyInfo = ProxyInfo.buildPacProxy(pacFileUrl);
    }

    /**
     * See {@link android.net.ProxyInfo#buildDirectProxy(String, int, List) buildDirectProxy(String, int, List)}
     */
    public ProxyInfoCompat(String host, int port, List<String> exclusionList) {
        mProxyInfo = ProxyInfo.buildDirectProxy(host, port, exclusionList);
    }

    /**
     * Gets the wrapped {@link android.net.ProxyInfo ProxyInfo} instance
     */
    public Object getProxyInfo() {
        return mProxyInfo;
    }

    public String getHost() {
        return mProxyInfo.getHost();
    }

    public int getPort() {
        return mProxyInfo.getPort();
    }

    /**
     * @return The exclusion list, empty (not null) when there is none
     */
    public String[] getExclusionList() {
        return mProxyInfo.getExclusionList();
    }

    public Uri getPacFileUrl() {
        return mProxyInfo.getPacFileUrl();
    }

    public boolean isPacFileUrlEmpty() {
        final Uri pacFileUrl = mProxyInfo.getPacFileUrl();
        return (pacFileUrl == null) || Uri.EMPTY.equals(pacFileUrl);
    }

    /**
     * A new JSONObject on each call: <code>pacFileUrl</code> for a PAC proxy, otherwise
     * <code>host</code>, <code>port</code> and <code>exclusionList</code> (an array).
     */
    public JSONObject toJSONObject() {
        final JSONObject result = new JSONObject();
        try {
            if (!isPacFileUrlEmpty()) {
                result.put("pacFileUrl", getPacFileUrl().toString());
            } else {
                result.put("host", getHost());
                result.put("port", getPort());
                result.put("exclusionList", new JSONArray(getExclusionList()));
            }
        } catch (JSONException ignored) {}
        return result;
    }

    /**
     * The reverse of {@link #toJSONObject()}. Other keys are ignored. A null or empty object gives
     * a direct (no proxy) info, never null.
     */
    public static ProxyInfoCompat fromJSONObject(JSONObject json) {
        if (json == null) {
            return new ProxyInfoCompat();
        }
        final String pacFileUrl = json.optString("pacFileUrl");
        if (!TextUtils.isEmpty(pacFileUrl)) {
            return new ProxyInfoCompat(Uri.parse(pacFileUrl));
        }
        final List<String> exclusionList = new ArrayList<>();
        final JSONArray array = json.optJSONArray("exclusionList");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                exclusionList.add(array.optString(i));
            }
        }
        return new ProxyInfoCompat(json.optString("host"), json.optInt("port"), exclusionList);
    }
}
