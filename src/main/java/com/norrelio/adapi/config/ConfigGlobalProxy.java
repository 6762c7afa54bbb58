/*
 * Stages a global proxy description as a JSON object and keeps it as a string in the app's private
 * SharedPreferences. The setters build or replace the static m_proxy while holding the write lock.
 * getRecommendedGlobalProxy turns the staged object into the string that isDifferent compares with
 * the saved value and that apply stores. init must run before any other method, since it creates
 * the lock every method takes and sets the Context used for preferences. export reports only what
 * has been saved, never what is staged.
 */
package com.norrelio.adapi.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.norrelio.compat.net.ProxyAuthenticatorOptionsCompat;
import com.norrelio.compat.net.ProxyInfoCompat;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigGlobalProxy {
    /**
     * Created by init; calling any lock helper before init throws NullPointerException on the null
     * field.
     */
    protected static ReentrantReadWriteLock m_rwlock;
    private static final String TAG = "ConfigGlobalProxy";
    private static Context m_context;
    /**
     * Staged proxy, or null when nothing has been staged since init or the last reset; apply does
     * not clear it.
     */
    private static JSONObject m_proxy;
    public static final String USER_PREF_PREFIX = "net.global.proxy";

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

    public static boolean init(Context mContext) {
        m_rwlock = new ReentrantReadWriteLock();
        m_context = mContext;
        return true;
    }

    public static boolean reset() {
        writeLock();
        m_proxy = null;
        writeUnlock();
        return true;
    }

    /**
     * Returns the empty string when nothing has been saved yet.
     */
    private static String getSavedRecommendedGlobalProxy() {
        return m_context.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE).getString("recommendedGlobalProxy", "");
    }

    private static void saveRecommendedGlobalProxy(String proxy) {
        SharedPreferences.Editor editor = m_context.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE).edit();
        editor.putString("recommendedGlobalProxy", proxy);
        editor.apply();
    }

    /**
     * Returns null when nothing is staged, the empty string when the staged proxy has an empty
     * host and an empty PAC URL, and otherwise the JSON re-serialized through
     * ProxyAuthenticatorOptionsCompat. isDifferent compares this re-serialized form, and apply
     * saves it, so both work on the same text rather than on the raw staged object.
     */
    private static String getRecommendedGlobalProxy() {
        if (m_proxy == null) {
            return null;
        }
        ProxyAuthenticatorOptionsCompat proxyAuthenticatorOptionsCompat = ProxyAuthenticatorOptionsCompat.fromJSONObject(m_proxy);
        ProxyInfoCompat proxyInfoCompat = proxyAuthenticatorOptionsCompat.getUpstreamProxy();
        // The empty result equals what getSavedRecommendedGlobalProxy returns when nothing was
        // saved, so staging such a proxy against an empty store makes isDifferent report no
        // change.
        if (TextUtils.isEmpty(proxyInfoCompat.getHost()) && proxyInfoCompat.isPacFileUrlEmpty()) {
            return "";
        }
        return proxyAuthenticatorOptionsCompat.toJSONObject().toString();
    }

    /**
     * Builds a single name/value entry from the saved string. If that string is not a JSON object,
     * for example the empty string when nothing has been saved, parsing throws and the raw string
     * is exported unchanged. The method returns null only if building the entry itself throws.
     */
    public static JSONArray export() {
        writeLock();
        try {
            String v = getSavedRecommendedGlobalProxy();

            JSONArray o = new JSONArray();

            try{
                JSONObject jo = new JSONObject(v);
                // Drops the password key so it is not exported; a saved value without that key is
                // left as it is.
                jo.remove("password");

                v = jo.toString();
            }catch (Exception ex){
                // noop
            }

            o.put(new JSONObject().
                    put("name", "net.global.proxy").
                    put("value", v));

            return o;
        } catch (Exception e) {
            Log.e(TAG, "error = " + e.toString());
            return null;
        } finally {
            writeUnlock();
        }
    }

    /**
     * Always true, so no staged value is rejected.
     */
    public static boolean isValid() {
        return true;
    }

    /**
     * True only when something is staged and its string form differs from the saved one; any
     * exception is logged and counts as no difference.
     */
    public static boolean isDifferent() {
        writeLock();
        try {
            String r = getRecommendedGlobalProxy();
            if (r == null) {
                return false;
            }
            if (r.equals(getSavedRecommendedGlobalProxy())) {
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "error = " + e.toString());
            return false;
        } finally {
            writeUnlock();
        }
    }

    /**
     * Saves the staged form, including the empty string, so applying a proxy with no host and no
     * PAC URL overwrites the saved value with "". With nothing staged, it saves nothing and still
     * returns true.
     */
    public static boolean apply() {
        writeLock();
        try {
            String r = getRecommendedGlobalProxy();
            if (r != null) {
                saveRecommendedGlobalProxy(r);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "error = " + e.toString());
            return false;
        } finally {
            writeUnlock();
        }
    }

    /**
     * Replaces every staged field at once. On malformed JSON the assignment never happens, so the
     * previous m_proxy stays and the method returns false.
     */
    public static boolean setProxy(String proxyJsonString) {
        writeLock();
        try {
            m_proxy = new JSONObject(proxyJsonString);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "error = " + e.toString());
            return false;
        } finally {
            writeUnlock();
        }
    }

    /**
     * This setter and the ones after it each set one key on m_proxy and create the object if it is
     * null. They can therefore be called in any order, but a later setProxy discards what they
     * staged.
     */
    public static boolean setHost(String host) {
        writeLock();
        try {
            if (m_proxy == null) {
                m_proxy = new JSONObject();
            }
            m_proxy.put("host", host);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "error = " + e.toString());
            return false;
        } finally {
            writeUnlock();
        }
    }

    public static boolean setPort(int port) {
        writeLock();
        try {
            if (m_proxy == null) {
                m_proxy = new JSONObject();
            }
            m_proxy.put("port", port);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "error = " + e.toString());
            return false;
        } finally {
            writeUnlock();
        }
    }

    public static boolean setExclusionList(String lst) {
        writeLock();
        try {
            if (m_proxy == null) {
                m_proxy = new JSONObject();
            }
            // Splits on commas only, without trimming, so "a.com, b.com" stores " b.com" with its
            // leading space, and an empty string yields a one-element array holding "". A null
            // list throws, which is logged, and the method returns false.
            m_proxy.put("exclusionList", new JSONArray(lst.split(",")));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "error = " + e.toString());
            return false;
        } finally {
            writeUnlock();
        }
    }

    public static boolean setPacFileUrl(String url) {
        writeLock();
        try {
            if (m_proxy == null) {
                m_proxy = new JSONObject();
            }
            m_proxy.put("pacFileUrl", url);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "error = " + e.toString());
            return false;
        } finally {
            writeUnlock();
        }
    }

    public static boolean setUserName(String user) {
        writeLock();
        try {
            if (m_proxy == null) {
                m_proxy = new JSONObject();
            }
            m_proxy.put("username", user);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "error = " + e.toString());
            return false;
        } finally {
            writeUnlock();
        }
    }

    public static boolean setPassword(String pwd) {
        writeLock();
        try {
            if (m_proxy == null) {
                m_proxy = new JSONObject();
            }
            m_proxy.put("password", pwd);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "error = " + e.toString());
            return false;
        } finally {
            writeUnlock();
        }
    }

    public static boolean setDomain(String domain) {
        writeLock();
        try {
            if (m_proxy == null) {
                m_proxy = new JSONObject();
            }
            m_proxy.put("domain", domain);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "error = " + e.toString());
            return false;
        } finally {
            writeUnlock();
        }
    }

    public static boolean setAuthMethod(String authMethod) {
        writeLock();
        try {
            if (m_proxy == null) {
                m_proxy = new JSONObject();
            }
            m_proxy.put("authMethod", authMethod);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "error = " + e.toString());
            return false;
        } finally {
            writeUnlock();
        }
    }
}
