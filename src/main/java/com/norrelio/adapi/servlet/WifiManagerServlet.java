/*
 * Exposes the platform Wi-Fi manager over a JSON request interface: each request names a function,
 * and handleRequest checks the access token and then dispatches to the matching WifiManager call.
 * Results that are platform objects (connection info, DHCP info, scan results, saved
 * configurations) are turned into JSON objects by the createJSON overloads. For adding or updating
 * a network, FillWifiConfiguration builds a WifiConfiguration from the request parameters. The
 * bit-set fields of a configuration travel as plain integers: BitSet2Int packs them on the way out
 * and Int2BitSet unpacks them on the way in.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiManagerServlet extends AdapiServlet {

    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
    }

    /**
     * Unpacks an integer into a BitSet, one bit per position starting from the least significant
     * bit; for example 5 (binary 101) sets positions 0 and 2 and leaves position 1 clear.
     */
    private BitSet Int2BitSet(int i) {
        BitSet bitSet = new BitSet();
        int pos = 0;
        // The loop runs only while the value is positive, so 0 or any negative input yields an
        // empty set.
        while (i > 0) {
            bitSet.set(pos, ((i & 1) == 1));
            i >>= 1;
            pos++;
        }
        return bitSet;
    }

    /**
     * Packs a BitSet back into an integer, the inverse of Int2BitSet, by walking from the highest
     * set bit down and shifting left before adding each bit; for bits {0,2} the length is 3 and i
     * goes 1, 2, 5.
     */
    private int BitSet2Int(BitSet bitSet) {
        int i = 0;
        // An empty set has length 0, so the loop is skipped and the result is 0.
        for (int pos = bitSet.length() - 1; pos >= 0; pos--) {
            i <<= 1;
            i += bitSet.get(pos) ? 1 : 0;
        }
        return i;
    }

    /**
     * Snapshot of the current connection; detailedState is derived from the supplicant state
     * through the platform's mapping rather than read directly.
     */
    private JSONObject createJSON(WifiInfo info) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("BSSID", info.getBSSID());
        obj.put("detailedState", WifiInfo.getDetailedStateOf(info.getSupplicantState()).toString());
        obj.put("hiddenSSID", info.getHiddenSSID());
        // The address is sent as the raw int the platform returns, not as dotted text.
        obj.put("ipAddress", info.getIpAddress());
        obj.put("linkSpeed", info.getLinkSpeed());
        obj.put("macAddress", info.getMacAddress());
        obj.put("networkId", info.getNetworkId());
        obj.put("rssi", info.getRssi());
        obj.put("SSID", info.getSSID());
        obj.put("supplicantState", info.getSupplicantState().toString());
        return obj;
    }

    /**
     * All DHCP addresses are sent as the platform's raw int values; note the key is "netMask"
     * while the field is netmask.
     */
    private JSONObject createJSON(DhcpInfo dhcpInfo) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("dns1", dhcpInfo.dns1);
        obj.put("dns2", dhcpInfo.dns2);
        obj.put("gateway", dhcpInfo.gateway);
        obj.put("ipAddress", dhcpInfo.ipAddress);
        obj.put("leaseDuration", dhcpInfo.leaseDuration);
        obj.put("netMask", dhcpInfo.netmask);
        obj.put("serverAddress", dhcpInfo.serverAddress);
        return obj;
    }

    private JSONObject createJSON(ScanResult scanResult) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("BSSID", scanResult.BSSID);
        obj.put("SSID", scanResult.SSID);
        obj.put("capabilities", scanResult.capabilities);
        obj.put("frequency", scanResult.frequency);
        obj.put("level", scanResult.level);
        return obj;
    }

    /**
     * Hides a secret while still showing whether one is set: a present key becomes "*", an absent
     * key stays null.
     */
    private String maskKey(String key) {
        return (key == null) ? null : "*";
    }

    /**
     * Saved network as JSON; the five allowed* bit sets are packed to integers so a client can
     * send them back unchanged for Int2BitSet to unpack, and all keys are masked.
     */
    private JSONObject createJSON(WifiConfiguration w) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("BSSID", w.BSSID);
        obj.put("SSID", w.SSID);

        obj.put("allowedAuthAlgorithms", BitSet2Int(w.allowedAuthAlgorithms));
        obj.put("allowedGroupCiphers", BitSet2Int(w.allowedGroupCiphers));
        obj.put("allowedKeyManagement", BitSet2Int(w.allowedKeyManagement));
        obj.put("allowedPairwiseCiphers", BitSet2Int(w.allowedPairwiseCiphers));
        obj.put("allowedProtocols", BitSet2Int(w.allowedProtocols));

        obj.put("hiddenSSID", w.hiddenSSID);

        obj.put("networkId", w.networkId);
        // A null value passed to JSONObject.put removes the name, so a network without a
        // pre-shared key has no preSharedKey entry at all.
        obj.put("preSharedKey", maskKey(w.preSharedKey));
        obj.put("priority", w.priority);
        obj.put("status", w.status);

        {
            JSONArray wepKeys = new JSONArray();
            // One entry per WEP slot, so slot positions survive and empty slots appear as nulls.
            for (int index = 0; index < w.wepKeys.length; index++) {
                wepKeys.put(maskKey(w.wepKeys[index]));
            }
            obj.put("wepKeys", wepKeys);
        }
        obj.put("wepTxKeyIndex", w.wepTxKeyIndex);

        return obj;
    }

    /**
     * Only SSID is required; its getString throws and aborts the request. Every other key is
     * optional, and a missing or wrongly typed value is ignored, leaving the new configuration's
     * default.
     */
    private void FillWifiConfiguration(JSONObject params, WifiConfiguration w) throws JSONException {
        w.SSID = params.getString("SSID");
        try {
            w.BSSID = params.getString("BSSID");
        } catch (JSONException ex) {
        }
        try {
            w.allowedAuthAlgorithms = Int2BitSet(params.getInt("allowedAuthAlgorithms"));
        } catch (JSONException ex) {
        }
        try {
            w.allowedGroupCiphers = Int2BitSet(params.getInt("allowedGroupCiphers"));
        } catch (JSONException ex) {
        }
        try {
            w.allowedKeyManagement = Int2BitSet(params.getInt("allowedKeyManagement"));
        } catch (JSONException ex) {
        }
        try {
            w.allowedPairwiseCiphers = Int2BitSet(params.getInt("allowedPairwiseCiphers"));
        } catch (JSONException ex) {
        }
        try {
            w.allowedProtocols = Int2BitSet(params.getInt("allowedProtocols"));
        } catch (JSONException ex) {
        }
        try {
            w.hiddenSSID = params.getBoolean("hiddenSSID");
        } catch (JSONException ex) {
        }
        try {
            w.networkId = params.getInt("networkId");
        } catch (JSONException ex) {
        }
        try {
            w.preSharedKey = params.getString("preSharedKey");
        } catch (JSONException ex) {
        }
        try {
            w.priority = params.getInt("priority");
        } catch (JSONException ex) {
        }
        try {
            w.status = params.getInt("status");
        } catch (JSONException ex) {
        }
        try {
            // Keys are written by index into the configuration's own wepKeys array, so slot i of
            // the request fills slot i of the network.
            JSONArray wepKeys = params.getJSONArray("wepKeys");
            // A null slot, as createJSON writes an empty one, stays empty.
            for (int i = 0; i < wepKeys.length(); i++)
                w.wepKeys[i] = wepKeys.isNull(i) ? null : wepKeys.getString(i);
        } catch (JSONException ex) {
        }
        try {
            w.wepTxKeyIndex = params.getInt("wepTxKeyIndex");
        } catch (JSONException ex) {
        }
    }

    /**
     * Synchronized, so one Wi-Fi request runs at a time on this servlet; the token check comes
     * before any manager call, and a rejected request gets 403 and returns early.
     */
    @Override
    synchronized public void handleRequest(NorreLioRequest iar) throws JSONException, IOException, Exception {
        String method = iar.getFunc();
        if (!this.verifyAccessToken(iar.access_token)) {
            iar.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            iar.reply("{'error':'ACCESSVIOLATION'}");
            return;
        }

        // The manager is looked up on every request from the server context.
        WifiManager manager = (WifiManager) serverContext.getSystemService(Context.WIFI_SERVICE);

        if (method.equals("startScan")) {
            iar.reply(manager.startScan());
        } else if (method.equals("isWifiEnabled")) {
            iar.reply(manager.isWifiEnabled());
        } else if (method.equals("disconnect")) {
            iar.reply(manager.disconnect());
        } else if (method.equals("calculateSignalLevel")) {
            // Both signal helpers are static and touch no device state; a missing or non-integer
            // parameter makes getInt throw JSONException, which leaves the method.
            iar.reply(WifiManager.calculateSignalLevel(iar.params.getInt("rssi"), iar.params.getInt("numLevel")));
        } else if (method.equals("compareSignalLevel")) {
            iar.reply(WifiManager.compareSignalLevel(iar.params.getInt("rssiA"), iar.params.getInt("rssiB")));
        } else if (method.equals("getWifiState")) {
            iar.reply(manager.getWifiState());
        } else if (method.equals("enableNetwork")) {
            iar.reply(manager.enableNetwork(iar.params.getInt("netId"), iar.params.getBoolean("disableOthers")));
        } else if (method.equals("removeNetwork")) {
            iar.reply(manager.removeNetwork(iar.params.getInt("netId")));
        } else if (method.equals("disableNetwork")) {
            iar.reply(manager.disableNetwork(iar.params.getInt("netId")));
        } else if (method.equals("pingSupplicant")) {
            iar.reply(manager.pingSupplicant());
        } else if (method.equals("reassociate")) {
            iar.reply(manager.reassociate());
        } else if (method.equals("reconnect")) {
            iar.reply(manager.reconnect());
        } else if (method.equals("saveConfiguration")) {
            iar.reply(manager.saveConfiguration());
        } else if (method.equals("setWifiEnabled")) {
            iar.reply(manager.setWifiEnabled(iar.params.getBoolean("enabled")));

        } else if (method.equals("addNetwork")) {
            // A fresh configuration is filled from the request each time; for updateNetwork the
            // networkId given in the parameters is what selects the saved network to change.
            WifiConfiguration w = new WifiConfiguration();
            FillWifiConfiguration(iar.params, w);
            iar.reply(manager.addNetwork(w));
        } else if (method.equals("updateNetwork")) {
            WifiConfiguration w = new WifiConfiguration();
            FillWifiConfiguration(iar.params, w);
            iar.reply(manager.updateNetwork(w));

        } else if (method.equals("getConnectionInfo")) {
            iar.reply(createJSON(manager.getConnectionInfo()));
        } else if (method.equals("getDhcpInfo")) {
            iar.reply(createJSON(manager.getDhcpInfo()));
        } else if (method.equals("getScanResults")) {
            // Each scan result becomes one object in the reply array, in the order the platform
            // lists them.
            Iterator<ScanResult> iter = manager.getScanResults().iterator();
            JSONArray jsonArray = new JSONArray();
            while (iter.hasNext()) {
                ScanResult sr = iter.next();
                jsonArray.put(createJSON(sr));
            }
            iar.reply(jsonArray);
        } else if (method.equals("getConfiguredNetworks")) {
            // The platform gives null instead of a list while Wi-Fi is off.
            List<WifiConfiguration> networks = manager.getConfiguredNetworks();
            Iterator<WifiConfiguration> iter = (networks == null) ? Collections.emptyIterator() : networks.iterator();
            JSONArray jsonArray = new JSONArray();
            while (iter.hasNext()) {
                WifiConfiguration w = iter.next();
                jsonArray.put(createJSON(w));
            }
            iar.reply(jsonArray);
        } else {
            // Any function name not matched above ends the request with an exception naming it.
            throw new Exception(method + " not supported.");
        }
    }
}
