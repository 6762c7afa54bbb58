/*
 * Turns a list of host wildcard patterns into one case-insensitive regular expression and applies
 * it three ways: direct host checks, a ProxySelector that sends matching hosts straight through,
 * and rewriting a ProxyInfoCompat so those hosts skip the proxy. The constructor builds both the
 * pattern and the set of lowercase unique patterns. applyTo uses the pattern for PAC-based proxies
 * and the set for host-and-port proxies, so both come from the same input.
 */
package com.norrelio.compat.net;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class ProxyBypasser {
    /**
     * Upper bound of 262144 bytes on a downloaded PAC script; a larger script leaves the proxy
     * unchanged.
     */
    private static final long MAX_PAC_SIZE = 256 * 1024;
    private static final String TAG = "ProxyBypasser";
    private static final boolean DEBUG = false;
    private final Set<String> mBypassSet = new HashSet<>();
    private final Pattern mPattern;

    /**
     * Entries may hold several patterns separated by '|'. Empty ones and repeats (compared after
     * lowercasing) are dropped. Each run of '*' becomes '.*' and the text between is escaped, so
     * "*.Example.com" yields .*\.example\.com. With no usable patterns the regex is empty and
     * matches only an empty host.
     */
    public ProxyBypasser(String... hostPatterns) {
        final StringBuilder pattern = new StringBuilder();
        int index = 0;
        for (final String pat : TextUtils.join("|", hostPatterns).split("\\|")) {
            if (!TextUtils.isEmpty(pat)) {
                final String lp = pat.toLowerCase(Locale.ROOT);
                if (mBypassSet.add(lp)) {
                    int temp = index++;
                    if (temp > 0) {
                        pattern.append('|');
                    }
                    temp = 0;
                    // The -1 limit keeps empty leading and trailing pieces, so a star at either
                    // end still produces '.*'.
                    for (final String subpat : lp.split("\\*+", -1)) {
                        if (temp++ > 0) {
                            pattern.append(".*");
                        }
                        pattern.append(subpat.replaceAll("[./\\\\+*?{}()\\[\\]^$]", "\\\\$0"));
                    }
                }
            }
        }
        mPattern = Pattern.compile(pattern.toString(), Pattern.CASE_INSENSITIVE);
    }

    /**
     * The whole host must match, not just a substring of it.
     */
    public boolean shouldBypass(String host) {
        return mPattern.matcher(host).matches();
    }

    public boolean shouldBypass(URI u) {
        return shouldBypass(u.getHost());
    }

    public boolean shouldBypass(URL u) {
        return shouldBypass(u.getHost());
    }

    public ProxySelector toProxySelector() {
        return new BypassProxySelector(mPattern);
    }

    public ProxyInfoCompat applyTo(ProxyInfoCompat info) {
        if (info == null) {
            return null;
        }
        // A PAC proxy is rewritten as a data URI holding a new script. An outer FindProxyForURL
        // returns DIRECT for bypassed hosts and otherwise calls the inner one. The DIRECT-only
        // inner function is written before the downloaded script, so it is the fallback when the
        // script defines none, and a declaration from the script replaces it.
        if (!info.isPacFileUrlEmpty()) {
            ByteArrayOutputStream baos = null;
            OutputStream out = null;
            InputStream in = null;
            try {
                baos = new ByteArrayOutputStream();
                out = new Base64OutputStream(baos, Base64.NO_WRAP);
                in = new URL(info.getPacFileUrl().toString())
                        .openConnection(Proxy.NO_PROXY)
                        .getInputStream();
                // Wrap the original PAC script so that bypassed hosts go DIRECT first
                out.write(String.format(
                        "function FindProxyForURL(url, host) { if (/^(?:%s)$/i.test(host)) return \"DIRECT\"; ",
                        mPattern.pattern()).getBytes(StandardCharsets.UTF_8));
                out.write(String.format(
                        " function FindProxyForURL(url, host) { return \"DIRECT\"; } ")
                        .getBytes(StandardCharsets.UTF_8));
                final byte[] buf = new byte[4096];
                long totalBytesRead = 0;
                int read;
                while ((read = in.read(buf)) >= 0) {
                    // Past the limit the original info is returned unchanged.
                    if ((totalBytesRead += read) > MAX_PAC_SIZE) {
                        Log.e(TAG, "PAC file is too large");
                        return info;
                    }
                    out.write(buf, 0, read);
                }
                out.write(String.format(" return FindProxyForURL(url, host); } ")
                        .getBytes(StandardCharsets.UTF_8));
                // Closing flushes the final base64 block into baos before it is read. Clearing out
                // stops the finally block from closing it a second time.
                out.close();
                out = null;
                final Uri data = Uri.parse("data:application/x-ns-proxy-autoconfig;charset=utf-8;base64,"
                        + Uri.encode(baos.toString(StandardCharsets.UTF_8.name())));
                return new ProxyInfoCompat(data);
            } catch (final Exception e) {
            } finally {
                if (in != null) {
                    try { in.close(); } catch (final Exception e) {}
                }
                if (out != null) {
                    try { out.close(); } catch (final Exception e) {}
                }
            }
            // Reached after any download or encoding error.
            return null;
        } else {
            final String host = info.getHost();
            final int port = info.getPort();
            final String[] list = info.getExclusionList();
            // A host-and-port proxy keeps its settings and gains the bypass patterns in its
            // exclusion list, merged without duplicates and in no fixed order. Without a host, a
            // valid port or any pattern, info is returned as is.
            if (!TextUtils.isEmpty(host) && (port >= 0) && !mBypassSet.isEmpty()) {
                final Set<String> hostSet = new HashSet<>(mBypassSet);
                if (list != null) {
                    hostSet.addAll(Arrays.asList(list));
                }
                final ArrayList<String> hostList = new ArrayList<>(hostSet);
                return new ProxyInfoCompat(host, port, hostList);
            } else {
                return info;
            }
        }
    }

    private static class BypassProxySelector extends ProxySelector {
        private static final List<Proxy> NO_PROXY_LIST =
                Arrays.asList(new Proxy[] {Proxy.NO_PROXY});
        private final Pattern mPattern;

        public BypassProxySelector(Pattern pattern) {
            mPattern = pattern;
        }

        @Override
        public List<Proxy> select(URI uri) {
            // Bypassed hosts, or no usable default proxy, connect directly
            final ProxySelector defaultSelector = ProxySelector.getDefault();
            // The default selector is read on each call, so later changes to it are picked up.
            if ((defaultSelector != null) && !mPattern.matcher(uri.getHost()).matches()) {
                final List<Proxy> list = defaultSelector.select(uri);
                if ((list != null) && !list.isEmpty()) {
                    return list;
                }
            }
            return NO_PROXY_LIST;
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            final ProxySelector defaultSelector = ProxySelector.getDefault();
            // Failures for bypassed hosts are not reported to the default selector, since select
            // never sent them through it.
            if ((defaultSelector != null) && !mPattern.matcher(uri.getHost()).matches()) {
                defaultSelector.connectFailed(uri, sa, ioe);
            }
        }
    }
}
