/*
 * Decides per request whether HTTP basic authentication is needed, depending on whether it serves
 * the root context or a context bound to one database. At the root, a path naming a database
 * configures the listener for that database and lets the listener authenticate, and a path with no
 * components falls back to the inherited basic authentication. Under a database context, a session
 * already allowed to run find on the requested namespace passes without credentials; otherwise
 * basic authentication applies.
 */
package com.ibm.nosql.server.rest;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.security.DBAuthorization;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.server.http.HttpListener;
import com.ibm.nosql.server.http.HttpUtilities;
import com.informix.json.JSON;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.connector.Request;

public class HttpListenerAuthenticator extends BasicAuthenticator {
    private final HttpListener listener;
    private final String contextPath;
    /**
     * True only for the context path "/", which selects the first branch of authenticate.
     */
    private final boolean root;

    public HttpListenerAuthenticator(HttpListener listener, String contextPath) {
        this.listener = listener;
        this.contextPath = contextPath;
        root = contextPath.equals("/");
    }

    @Override
    public boolean authenticate(Request request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo();
        Session session = listener.getSessionForRequest(request, response);
        
        if (root) {
            if (HttpUtilities.hasAtLeastNComponents(path, 1)) {
                // With a root context path of "/", any path starting with a slash takes this
                // branch, and the first component is the database name.
                if (path.startsWith(contextPath)) {
                    String dbName = HttpUtilities.getFirstComponent(path);
                    listener.configureForDb(dbName);
                    return listener.authenticate(dbName, request, response);
                }
                else {
                    String dbName = HttpUtilities.getFirstComponent(path);
                    listener.configureForDb(dbName);
                    BasicDBObject dbo = new BasicDBObject();

                    // The error document travels in the WWW-Authenticate header alongside a 400
                    // status, and the request is rejected.
                    dbo.append("err", "context path error");
                    dbo.append("errmsg", "the path in the request refers to a resource not managed by this security context and authenticator");
                    dbo.append("ok", 0.0);
                    response.setHeader("WWW-Authenticate", JSON.serialize(dbo));
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return false;
                }
            }
            else {
                // the requested path has no components;
                // fall back to the super class's basic authentication
                return super.authenticate(request, response);
            }
        }
        else {
            // The database is the context path without its leading slash, e.g. "/mydb" gives
            // "mydb".
            String dbName = contextPath.substring(1);
            DB db = session.getDB(dbName);
            DBAuthorization dbAuthorization = db.getDBAuthorization();
            String namespace;
            // A path with two or more components uses the second one, so "/x/orders" gives
            // "mydb.orders"; otherwise everything after the path's first character is used, so
            // "/orders" also gives "mydb.orders".
            if (HttpUtilities.hasAtLeastNComponents(path, 2)) {
                namespace = dbName + "." + HttpUtilities.getSecondComponent(path);
            }
            else if (path != null) {
                namespace = dbName + "." + path.substring(1);
            }
            else {
                // the request names the context itself, e.g. "/mydb"
                namespace = dbName;
            }

            boolean permitted = dbAuthorization.can(session, PrivilegeAction.find, namespace);
            // the db is returned before the request goes on, so that it does not stay bound to
            // this thread for the next session
            AbstractRestServlet.closeDbIfNotInTransaction(db);
            // A permitted find lets the request through with no credentials; otherwise it must
            // pass basic authentication.
            if (permitted) {
                return true;
            }
            else {
                return super.authenticate(request, response);
            }
        }
    }
}
