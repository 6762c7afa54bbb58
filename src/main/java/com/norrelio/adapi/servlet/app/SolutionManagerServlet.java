/*
 * Forwards solution-data requests to a remote solution manager obtained from the signage service.
 * A request must pass the access token check, be a POST, and have exactly one path segment naming
 * the operation (list, query, insert, update, delete or sync). The request parameters are sent on
 * as JSON text and the manager's returned string is sent back as the JSON body. Anything else ends
 * in a ServletException naming the method and path.
 */
package com.norrelio.adapi.servlet.app;

import android.os.RemoteException;

import com.norrelio.adapi.ISolutionManager;
import com.norrelio.adapi.servlet.AdapiServlet;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class SolutionManagerServlet extends AdapiServlet {
    private final String TAG = "SolutionManagerServlet";

    public SolutionManagerServlet() {
    }

    @Override
    synchronized public void handleRequest(NorreLioRequest iar)
            throws NullPointerException, RemoteException, ServletException {
        if (!this.verifyAccessToken(iar.access_token)) {
            iar.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            iar.reply("error", "ACCESSVIOLATION");
            return;
        }

        // If the remote service is not connected the reply is marked 500 and the request fails
        // with a NullPointerException.
        ISolutionManager manager = signageService.getSolutionManager();
        if (manager == null) {
            iar.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw new NullPointerException("SolutionManagerService disconnected");
        }

        String method = iar.request.getMethod();
        List<String> path = iar.getPathSegments();
        // Absent parameters are passed on as null rather than as an empty object.
        String params = (iar.params == null) ? null : iar.params.toString();
        if ("POST".equals(method) && path.size() == 1) {
            // -1 marks an unknown segment; it matches no case below, so control falls through to
            // the exception.
            byte type = -1;
            switch (path.get(0)) {
                case "list":
                    type = 0;
                    break;
                case "query":
                    type = 1;
                    break;
                case "insert":
                    type = 2;
                    break;
                case "update":
                    type = 3;
                    break;
                case "delete":
                    type = 4;
                    break;
                case "sync":
                    type = 5;
                    break;
            }

            switch (type) {
                case 0:
                    iar.replyJsonString(manager.list(params));
                    return;
                case 1:
                    iar.replyJsonString(manager.query(params));
                    return;
                case 2:
                    iar.replyJsonString(manager.insert(params));
                    return;
                case 3:
                    iar.replyJsonString(manager.update(params));
                    return;
                case 4:
                    iar.replyJsonString(manager.delete(params));
                    return;
                case 5:
                    iar.replyJsonString(manager.sync(params));
                    return;
            }
        }
        // Reached for non-POST requests, wrong path depth, or an unknown operation name.
        throw new ServletException(String.format(
                "%s does not support %s %s",
                TAG, method, iar.request.getPathInfo()
        ));
    }
}
