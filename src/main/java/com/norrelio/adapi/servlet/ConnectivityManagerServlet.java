/*
 * Serves network and connectivity queries as JSON. handleRequest checks the access token, picks a
 * branch by the request's function name, and passes Android ConnectivityManager results, compat
 * link properties and java.net interface data through the overloaded createJSON helpers. Each
 * helper returns null for null input. The combining builders use putOpt, so a missing part drops
 * its key from the object instead of writing a null. The composite "getAllNetworks" reply pairs
 * each network's info with its link properties and with the interface found by the link's
 * interface name.
 */
package com.norrelio.adapi.servlet;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.common.io.BaseEncoding;
import com.norrelio.compat.net.ConnectivityManagerCompat;
import com.norrelio.compat.net.LinkAddressCompat;
import com.norrelio.compat.net.LinkPropertiesCompat;
import com.norrelio.compat.net.RouteInfoCompat;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectivityManagerServlet extends AdapiServlet {
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    private JSONObject createJSON(NetworkInfo networkInfo)
            throws JSONException {
        // A null input yields null, so "getActiveNetworkInfo" with no active network replies with
        // null instead of failing.
        if (null == networkInfo) {
            return null;
        }
        JSONObject json = new JSONObject();
        // The states are sent as enum names, while type and subtype stay the platform's integer
        // constants.
        json.put("detailedState", networkInfo.getDetailedState().toString());
        json.put("extraInfo", networkInfo.getExtraInfo());
        json.put("reason", networkInfo.getReason());
        json.put("state", networkInfo.getState().toString());
        json.put("subtype", networkInfo.getSubtype());
        json.put("subtypeName", networkInfo.getSubtypeName());
        json.put("type", networkInfo.getType());
        json.put("typeName", networkInfo.getTypeName());
        json.put("available", networkInfo.isAvailable());
        json.put("connected", networkInfo.isConnected());
        json.put("connectedOrConnecting", networkInfo.isConnectedOrConnecting());
        json.put("failover", networkInfo.isFailover());
        json.put("roaming", networkInfo.isRoaming());

        return json;
    }

    private JSONObject createJSON(LinkAddressCompat linkAddress) throws JSONException {
        if (null == linkAddress) {
            return null;
        }

        JSONObject json = new JSONObject();
        InetAddress address = linkAddress.getAddress();
        json.put("address", address.getHostAddress());
        // The prefix length is the count of network bits, for example 24 for an address in a /24
        // subnet.
        json.put("prefixLength", linkAddress.getPrefixLength());
        json.put("linkLocal", address.isLinkLocalAddress());

        return json;
    }

    private JSONObject createJSON(RouteInfoCompat routeInfo) throws JSONException {
        if (null == routeInfo) {
            return null;
        }

        JSONObject json = new JSONObject();
        // The destination keeps its prefix notation from toString, while the gateway is written as
        // a bare host address.
        json.put("destination", routeInfo.getDestination().toString());
        json.put("gateway", routeInfo.getGateway().getHostAddress());
        json.put("default", routeInfo.isDefaultRoute());

        return json;
    }

    private JSONArray createJSONArrayLinkAddress(Collection<LinkAddressCompat> linkAddresses) throws JSONException {
        if (null == linkAddresses) {
            return null;
        }

        JSONArray json = new JSONArray();
        // Entries are added in the collection's iteration order, one JSON object per address.
        for (LinkAddressCompat la : linkAddresses) {
            json.put(createJSON(la));
        }

        return json;
    }

    private JSONArray createJSONArrayRouteInfo(Collection<RouteInfoCompat> routes) throws JSONException {
        if (null == routes) {
            return null;
        }
        JSONArray json = new JSONArray();
        for (RouteInfoCompat route : routes) {
            json.put(createJSON(route));
        }
        return json;
    }

    private JSONArray createJSONArrayInetAddress(Collection<InetAddress> inetAddresses) throws JSONException {
        if (null == inetAddresses) {
            return null;
        }
        JSONArray json = new JSONArray();
        for (InetAddress inetAddr : inetAddresses) {
            json.put(inetAddr.getHostAddress());
        }
        return json;
    }

    private JSONObject createJSON(LinkPropertiesCompat linkProp) throws JSONException {
        if (null == linkProp) {
            return null;
        }

        JSONObject json = new JSONObject();
        // putOpt skips null values, so properties with no routes or DNS list simply lack that key.
        json.putOpt("interfaceName", linkProp.getInterfaceName());
        json.putOpt("linkAddresses", createJSONArrayLinkAddress(linkProp.getLinkAddresses()));
        json.putOpt("routes", createJSONArrayRouteInfo(linkProp.getRoutes()));
        json.putOpt("dnsServers", createJSONArrayInetAddress(linkProp.getDnsServers()));
        json.putOpt("domains", linkProp.getDomains());
        return json;
    }

    private String createHardwareAddress(NetworkInterface networkInterface) throws SocketException {
        byte[] hardwareAddress = networkInterface.getHardwareAddress();
        if (hardwareAddress != null && hardwareAddress.length > 0) {
            // The bytes are written as uppercase hex with ":" after every two characters, so the
            // bytes 0x0A and 0xFF give "0A:FF".
            return BaseEncoding.base16().upperCase().withSeparator(":", 2).encode(hardwareAddress);
        }
        // An interface with no hardware address, or an empty one, yields null, and the caller's
        // putOpt then omits the key.
        return null;
    }

    private JSONObject createJSON(NetworkInterface networkInterface) throws JSONException {
        if (null == networkInterface) return null;

        JSONObject json = new JSONObject();
        json.putOpt("name", networkInterface.getName());
        json.putOpt("displayName", networkInterface.getDisplayName());
        // A SocketException here only omits "hardwareAddress", and the rest of the object is still
        // built.
        try {
            json.putOpt("hardwareAddress", createHardwareAddress(networkInterface));
        } catch (SocketException e) {
        }
        try {
            // An MTU lookup failure likewise only omits "mtu".
            json.putOpt("mtu", networkInterface.getMTU());
        } catch (SocketException e) {
        }

        return json;
    }

    /**
     * The enumeration is consumed by this single pass, so it cannot be iterated again afterwards.
     */
    private JSONArray createJSON(Enumeration<NetworkInterface> networkInterfaces) throws JSONException {
        if (networkInterfaces == null) return null;
        JSONArray inf = new JSONArray();
        while (networkInterfaces.hasMoreElements()) {
            inf.put(createJSON(networkInterfaces.nextElement()));
        }
        return inf;
    }

    /**
     * Any of the three inputs may be null, and putOpt then leaves out its key, so an entry can
     * hold only "networkInfo".
     */
    private JSONObject createJSON(NetworkInfo networkInfo, LinkPropertiesCompat linkProperties, NetworkInterface networkInterface) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.putOpt("networkInfo", createJSON(networkInfo));
        obj.putOpt("linkProperties", createJSON(linkProperties));
        obj.putOpt("networkInterface", createJSON(networkInterface));
        return obj;
    }

    /**
     * Any exception, including the NullPointerException that getByName throws for a null name,
     * becomes a null result, and the JSON helper turns that into a null reply.
     */
    private NetworkInterface getNetworkInterface(String interfaceName) {
        try {
            return NetworkInterface.getByName(interfaceName);
        } catch (Exception e) {
            return null;
        }
    }

    private NetworkInterface getNetworkInterface(LinkPropertiesCompat linkProp) {
        if (null == linkProp) return null;
        return getNetworkInterface(linkProp.getInterfaceName());
    }

    /**
     * A failure to list the interfaces gives null, which createJSON passes through as a null
     * reply.
     */
    private Enumeration<NetworkInterface> getAllNetworkInterfaces() {
        try {
            return NetworkInterface.getNetworkInterfaces();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * synchronized makes one servlet instance serve these requests one at a time.
     */
    @Override
    public synchronized void handleRequest(NorreLioRequest request) throws JSONException, IOException, Exception {
        ConnectivityManagerCompat connMgrCompat = ConnectivityManagerCompat.getInstance(serverContext);
        ConnectivityManager connMgr = connMgrCompat.getConnectivityManager();
        String func = request.getFunc();

        // The token is checked before any function runs, and a rejected call gets status 403 with
        // an error body.
        if (verifyAccessToken(request.access_token) == false) {
            request.response.setStatus(403);
            request.reply("{'error':'ACCESSVIOLATION'}");
            return;
        }

        if (func.equals("getActiveNetworkInfo")) {
            request.reply(createJSON(connMgr.getActiveNetworkInfo()));
        } else if (func.equals("getAllNetworkInfo")) {
            JSONArray json = new JSONArray();
            NetworkInfo[] info = connMgr.getAllNetworkInfo();
            for (int i = 0; i < info.length; ++i) {
                json.put(createJSON(info[i]));
            }
            request.reply(json);
        } else if (func.equals("getAllNetworks")) {
            JSONArray json = new JSONArray();
            // On Lollipop and later, every Network handle is reported. Earlier releases fall back
            // to the per-type info list, keep only available networks, and look up link properties
            // by type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] networks = connMgr.getAllNetworks();
                for (Network network : networks) {
                    NetworkInfo networkInfo = connMgr.getNetworkInfo(network);
                    LinkPropertiesCompat linkProperties = connMgrCompat.getLinkProperties(network);
                    // The interface is resolved from the link properties' interface name, so it is
                    // null whenever the link properties are null.
                    json.put(createJSON(networkInfo, linkProperties, getNetworkInterface(linkProperties)));
                }
            } else {
                NetworkInfo[] info = connMgr.getAllNetworkInfo();
                for (NetworkInfo networkInfo : info) {
                    if (networkInfo.isAvailable()) {
                        LinkPropertiesCompat linkProperties = connMgrCompat.getLinkProperties(networkInfo.getType());
                        json.put(createJSON(networkInfo, linkProperties, getNetworkInterface(linkProperties)));
                    }
                }
            }
            request.reply(json);
        } else if (func.equals("getNetworkInfo")) {
            int networkType = request.params.getInt("networkType");
            request.reply(createJSON(connMgr.getNetworkInfo(networkType)));
        } else if (func.equals("getLinkProperties")) {
            int networkType = request.params.getInt("networkType");
            request.reply(createJSON(connMgrCompat.getLinkProperties(networkType)));
        } else if (func.equals("isNetworkTypeValid")) {
            int networkType = request.params.getInt("networkType");
            request.reply(ConnectivityManager.isNetworkTypeValid(networkType));
        } else if (func.equals("getNetworkPreference")) {
            request.reply(connMgr.getNetworkPreference());
        } else if (func.equals("setNetworkPreference")) {
            int networkPreference = request.params.getInt("preference");
            connMgr.setNetworkPreference(networkPreference);
            // Setting the preference replies with an empty response once the manager call returns.
            request.reply();
        } else if (func.equals("getNetworkInterface")) {
            String interfaceName = request.params.getString("name");
            request.reply(createJSON(getNetworkInterface(interfaceName)));
        } else if (func.equals("getAllNetworkInterfaces")) {
            request.reply(createJSON(getAllNetworkInterfaces()));
        } else {
            // Any unrecognised function name ends here as an exception naming the function.
            throw new Exception(func + " not supported.");
        }
    }
}
