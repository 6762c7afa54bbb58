package com.norrelio.adapi.file;

import android.util.Log;

import com.norrelio.json.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The config.xml that USBService reads from a USB drive: the ADAPI login to try and the user
 * preferences to import (see the README, "Configuration file (config.xml)").
 */
public class ConfigXml {
    private static final String TAG = "ConfigXml";

    /** The user preference that sets the admin password, the one to log in with once imported. */
    private static final String ADMIN_PASSWORD = "security.users.admin.password";

    private String mUsername;
    private String mPassword;
    private String mNewAdminPassword;
    private JSONObject mUserPrefJSON;

    /**
     * @return null when the file cannot be read or is not XML
     */
    public static ConfigXml parse(URL url) {
        try (InputStream in = url.openStream()) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            ConfigXml cfg = new ConfigXml();
            cfg.mUsername = getText(root, "username");
            cfg.mPassword = getText(root, "password");
            NodeList userPrefs = root.getElementsByTagName("userPref");
            if (userPrefs.getLength() > 0) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < userPrefs.getLength(); i++) {
                    Element userPref = (Element) userPrefs.item(i);
                    array.put(JSONUtil.getNameValueJSON(userPref.getAttribute("name"), userPref.getAttribute("value")));
                }
                cfg.mNewAdminPassword = JSONUtil.getFromUserPref(ADMIN_PASSWORD, array);
                cfg.mUserPrefJSON = new JSONObject().put("userPref", array);
            }
            return cfg;
        } catch (Exception e) {
            Log.e(TAG, "parse " + url, e);
            return null;
        }
    }

    private static String getText(Element root, String tagName) {
        Node node = root.getElementsByTagName(tagName).item(0);
        return node == null ? null : node.getTextContent();
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    /**
     * @return the admin password that the file's user preferences set, or null
     */
    public String getNewAdminPassword() {
        return mNewAdminPassword;
    }

    /**
     * @return {"userPref":[{"name":..,"value":..},...]}, the importConfiguration body, or null when
     * the file holds no userPref
     */
    public JSONObject getUserPrefJSON() {
        return mUserPrefJSON;
    }
}
