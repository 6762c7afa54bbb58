/*
 * Answers package-information queries on the "/getPackageInfo" path. After the access-token check,
 * it finds a package by canonical or plain name through the platform PackageManager and replies
 * with its install times, name and version. Unlike the sibling servlets, it dispatches on the
 * servlet path info rather than the func name, and any other path throws.
 */
package com.norrelio.adapi.servlet;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;

import com.norrelio.compat.pm.PackageManagerCompat;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageManagerServlet extends AdapiServlet {

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /**
     * Returns obj only when it is a String; JSONObject.NULL, numbers and other values become null.
     */
    private static String asString(Object obj) {
        return (obj instanceof String) ? (String) obj : null;
    }
	
	@Override
    public synchronized void handleRequest(NorreLioRequest request) throws JSONException, IOException, Exception {
		if (!verifyAccessToken(request.access_token)) {
			request.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			request.reply("{'error':'ACCESSVIOLATION'}");
			return;
		}

		PackageManager pm = serverContext.getPackageManager();
		PackageManagerCompat pmc = PackageManagerCompat.getInstance(serverContext);
		String pathInfo = request.request.getPathInfo();
		JSONObject params = request.params;
		switch (pathInfo) {
			case "/getPackageInfo": {
                try {
                    PackageInfo pkgInfo = null;
                    // canonicalPackageName takes precedence and is mapped to the current package
                    // name through PackageManagerCompat before the lookup. TextUtils.isEmpty
                    // treats null and "" alike, so an absent name is skipped either way.
                    String packageName = asString(params.opt("canonicalPackageName"));
                    String originPackageName = asString(params.optString("packageName"));

                    if (!TextUtils.isEmpty(packageName)) {
                        pkgInfo = pm.getPackageInfo(pmc.canonicalToCurrentPackageName(packageName), 0);
                    }
                    else if (!TextUtils.isEmpty(originPackageName)) {
                        pkgInfo = pm.getPackageInfo(originPackageName, 0);
                    }
                    else {
                        // Giving neither name is handled like an unknown package, which gets the
                        // empty reply below.
                        throw(new NameNotFoundException());
                    }

                    request.reply((new JSONObject())
                            .put("firstInstallTime", pkgInfo.firstInstallTime)
                            .put("lastUpdateTime", pkgInfo.lastUpdateTime)
                            .put("packageName", pkgInfo.packageName)
                            .put("versionCode", pkgInfo.versionCode)
                            .put("versionName", pkgInfo.versionName));
                }
                catch (NameNotFoundException e) {
                    // An unknown package gets an empty reply instead of an error.
                    request.reply();
                }
                break;
			}
			default:
				throw new Exception(pathInfo + " not supported.");
		}
	}

}
