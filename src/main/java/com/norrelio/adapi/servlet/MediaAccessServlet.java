/*
 * Gives a read-only view of media roots recorded in the "adapi_media_list" shared preferences,
 * where each entry holds a JSON object. The "list" func returns all entries. Any other func takes
 * a media ID and an optional relative path from the URL and returns the names of the visible files
 * and subdirectories at that location, kept under the stored root by comparing canonical paths.
 * Loopback callers and holders of a valid access token are served; everyone else gets 403 with no
 * body.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaAccessServlet extends AdapiServlet
{
    private final String MEDIA_PREFERENCE = "media_prefs";
    private final String VOLUMES = "media_volumes";

    /**
     * Entries whose value is not a string of valid JSON are skipped silently. The rest are added
     * in the map's iteration order.
     */
    private JSONObject norrelioListMedia (JSONObject params) throws JSONException, IOException
    {
        SharedPreferences pref = serverContext.getSharedPreferences("adapi_media_list", Context.MODE_PRIVATE);
        if( pref == null)
            Log.d("preference", "isnull");
        Map all = pref.getAll();
        JSONArray mediaList = new JSONArray();
        Set set2 = all.entrySet();
        Iterator iterator2 = set2.iterator();
        while(iterator2.hasNext()){
            Map.Entry me2 = (Map.Entry)iterator2.next();
            try {
                mediaList.put(new JSONObject((String) me2.getValue()));
            } catch (Exception E)
            {

            }
        }


        return new JSONObject().put("media", mediaList);
    }

    /**
     * Reads the "path" field of mediaID's entry as the root and resolves pathInfo below it.
     */
    private JSONObject norrelioListMediaContent (String mediaID, String pathInfo, NorreLioRequest request) throws JSONException, IOException
    {
        SharedPreferences pref = serverContext.getSharedPreferences("adapi_media_list", Context.MODE_PRIVATE);
        if( pref == null)
            Log.d("preference", "isnull");

        String mediaPath = null;

        // An unknown ID yields "{}", so getString("path") throws and mediaPath stays null, which
        // ends in the 404 below.
        try {
            JSONObject jsonObject = new JSONObject(pref.getString(mediaID, "{}"));
            mediaPath = jsonObject.getString("path");
        } catch (Exception E)
        {

        }
        if (mediaPath != null)
        {
            File mediaRootPath = new File(mediaPath);
            // pathInfo may hold ".." segments, so the canonical check below decides whether the
            // target is allowed.
            File currentPath = new File(mediaRootPath, pathInfo);
            if (isInsideRoot(mediaRootPath, currentPath) && currentPath.exists() && currentPath.isDirectory())
            {
                // list() returns null on an I/O error, and that case is treated as an empty
                // directory.
                String[] imagelist = currentPath.list();
                if (imagelist == null)
                    imagelist = new String[0];
                JSONObject output = new JSONObject();

                JSONArray dirs = new JSONArray();
                JSONArray files = new JSONArray();

                for (int j = 0; j < imagelist.length; j++) {
                    // Names that start with a dot, such as ".nomedia", are left out.
                    if(!imagelist[j].startsWith(".")) {
                        File tmp = new File(currentPath, imagelist[j]);
                        if (tmp.isDirectory())
                            dirs.put(imagelist[j]);
                        else
                            files.put(imagelist[j]);
                    }
                }

                output.put("files", files);
                output.put("dirs", dirs);

                return output;
            }

        }

        // Reached for an unknown ID, a missing "path", a target outside the root, or a target that
        // does not exist or is not a directory; the body is an empty object.
        request.response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return new JSONObject("{}");
    }

    /**
     * Canonical paths resolve ".." and symlinks. Adding the separator keeps a sibling such as
     * "/media/a2" from passing as inside "/media/a", and the root itself counts as inside.
     */
    private static boolean isInsideRoot(File root, File target) throws IOException
    {
        String rootPath = root.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (targetPath.equals(rootPath))
            return true;
        String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        return targetPath.startsWith(prefix);
    }

    @Override
    public void handleRequest(NorreLioRequest request) throws JSONException, IOException, Exception
    {
        String func = request.getFunc();

        URL requestUrl = new URL(request.request.getRequestURL().toString());
        // A limit of 5 keeps the rest of the path whole in the last element. "/x/y/id/sub/dir"
        // gives ["", "x", "y", "id", "sub/dir"], so index 3 is the media ID and index 4 the
        // relative path.
        String[] pathInfo = requestUrl.getPath().split("/", 5);

        if (request.isLoopback() || verifyAccessToken(request.access_token)) {
            if (func.equals("list"))
            {
                JSONObject result = norrelioListMedia(request.params);
                request.reply(result);
            }
            else
            {
                String mediaID = pathInfo[3];
                String path = "";
                if (pathInfo.length == 5)
                {
                    path = pathInfo[4];
                    try {
                        // "+" is escaped first so URLDecoder keeps it as a literal plus instead of
                        // a space. If decoding fails, the raw path is kept.
                        path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
                    } catch (Exception e){}
                }
                Log.d("items", mediaID + "/" + path);

                JSONObject result = norrelioListMediaContent(mediaID, path, request);
                request.reply(result);
            }
        } else {
            request.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
    }

}
