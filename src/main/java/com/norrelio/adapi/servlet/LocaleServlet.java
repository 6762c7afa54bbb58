/*
 * Builds a JSON description of a Java Locale for the "getInstance" call, covering its identifiers,
 * script, country, variant, extensions and display names. handleRequest checks the access token
 * and reads the optional id, titledDisplay and nativeDisplay params. getInstance resolves the
 * locale and the locale its names are shown in, and toTitleCase can capitalize each display
 * string. Fields that need API 21 (language tag, script, extensions) fall back to toString or
 * empty values on older platforms.
 */
package com.norrelio.adapi.servlet;

import android.os.Build;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class LocaleServlet extends AdapiServlet {
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    @Override
    public synchronized void handleRequest(NorreLioRequest request) throws JSONException, IOException, Exception {
        String func = request.getFunc();
        if (!verifyAccessToken(request.access_token)) {
            request.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            request.reply("{'error':'ACCESSVIOLATION'}");
            return;
        }

        if (func.equals("getInstance")) {
            boolean titledDisplay = false;
            boolean nativeDisplay = false;
            String id = null;
            // Without params the defaults apply, so the reply describes the device's current
            // locale.
            if (null != request.params) {
                id = request.params.optString("id", null);
                titledDisplay = request.params.optBoolean("titledDisplay", false);
                nativeDisplay = request.params.optBoolean("nativeDisplay", false);
            }
            JSONObject ret = getInstance(id, titledDisplay, nativeDisplay);
            request.reply(ret);
        }
        else {
            throw new Exception(func + " not supported.");
        }
    }

    /**
     * Upper-cases only the first character and keeps the rest, so "français" becomes "Français".
     * Null or empty input comes back unchanged.
     */
    private String toTitleCase(String srcString, boolean titleCase) {
        if (titleCase && null != srcString && !srcString.isEmpty()) {
            return Character.toUpperCase(srcString.charAt(0)) + srcString.substring(1);
        }

        return srcString;
    }

    /**
     * Returns null when id resolves to no locale: before API 21 it must match the "ll_CC" pattern,
     * and from API 21 on it may also be a well-formed language tag.
     */
    private JSONObject getInstance(String id, boolean titledDisplay, boolean nativeDisplay) throws JSONException {
        Locale locale = null;
        Locale displayLocale = null;

        try {
            displayLocale = serverContext.getResources().getConfiguration().locale;
            // A null id or "default" selects the device's configured locale.
            if (id == null || id.equals("default")) {
                locale = displayLocale;
            }
            else {
                // Matches exactly two lowercase letters, an underscore and two uppercase letters,
                // so "fr_CA" gives language "fr" and country "CA". Forms such as "fr-CA" go to
                // language-tag parsing instead.
                Pattern REGEX_LOCALE_FORMAT = Pattern.compile("([a-z]{2})_([A-Z]{2})");
                Matcher m = REGEX_LOCALE_FORMAT.matcher(id);
                if (m.matches()) {
                    locale = new Locale(m.group(1), m.group(2));
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // An ill-formed tag throws here and is caught below while locale is still
                    // null.
                    locale = new Locale.Builder().setLanguageTag(id).build();
                }
            }

            // native display names the locale in its own language
            if (nativeDisplay || displayLocale == null) {
                // A missing device locale also falls back to the requested locale.
                displayLocale = locale;
            }
        }
        catch (Exception e) {
            // Every exception in this block is thrown before locale is assigned, so this path ends
            // in the null return below.
            displayLocale = locale;
        }

        if (null == locale) {
            return null;
        }

        JSONObject jLocale = new JSONObject();
        JSONObject jExtensions = new JSONObject();
        // toLanguageTag gives "fr-CA" where toString gives "fr_CA".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            jLocale.put("id", locale.toLanguageTag());
        }
        else {
            jLocale.put("id", locale.toString());
        }
        jLocale.put("language", locale.getLanguage());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            jLocale.put("script", locale.getScript());
        }
        else {
            jLocale.put("script", "");
        }
        jLocale.put("country", locale.getCountry());
        jLocale.put("variant", locale.getVariant());
        // jExtensions is attached now and filled further down; the same object is referenced, so
        // entries added later appear in the output.
        jLocale.put("extensions", jExtensions);
        // Each name is rendered in displayLocale. For example, fr_CA with nativeDisplay has its
        // language named in French, and titledDisplay capitalizes the first letter.
        jLocale.put("displayName", toTitleCase(locale.getDisplayName(displayLocale), titledDisplay));
        jLocale.put("displayLanguage", toTitleCase(locale.getDisplayLanguage(displayLocale), titledDisplay));
        jLocale.put("displayCountry", toTitleCase(locale.getDisplayCountry(displayLocale), titledDisplay));
        jLocale.put("displayVariant", toTitleCase(locale.getDisplayVariant(displayLocale), titledDisplay));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            jLocale.put("displayScript", toTitleCase(locale.getDisplayScript(displayLocale), titledDisplay));
            // Each single-character extension key maps to its extension value string.
            for (Character key : locale.getExtensionKeys()) {
                jExtensions.put(key.toString(), locale.getExtension(key));
            }
        }
        else {
            jLocale.put("displayScript", "");
        }
        return jLocale;
    }

}
