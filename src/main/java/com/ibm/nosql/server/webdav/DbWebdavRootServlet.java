/*
 * Receives root-context requests whose path begins with a database name. It asks the listener to
 * configure that database, then forwards the request to the context "/" + name with the remainder
 * of the path. A request with no first path component gets 404 and is not forwarded.
 */
package com.ibm.nosql.server.webdav;

import com.ibm.nosql.server.http.HttpListener;
import com.ibm.nosql.server.http.HttpUtilities;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the root context: the first request for a database creates that database's context, as
 * the REST listener does, and is handed on to it. Later requests reach that context directly.
 */
public class DbWebdavRootServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    private final HttpListener listener;

    public DbWebdavRootServlet(HttpListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        String path = request.getPathInfo();
        String dbName = HttpUtilities.getFirstComponent(path);
        if (dbName == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // This runs on every request that reaches this servlet, not only the first, and it must
        // come before the getContext lookup below.
        listener.configureForDb(dbName);

        // the path within the database, e.g. "/dir/a.txt" for "/mydb/dir/a.txt"
        String webAppPath = path.substring(dbName.length() + 1);
        if (webAppPath.length() == 0) {
            // A bare "/mydb" leaves an empty path. Forwarding needs a path that begins with "/",
            // so the database's root is used instead.
            webAppPath = "/";
        }
        getServletContext().getContext("/" + dbName).getRequestDispatcher(webAppPath).forward(request, response);
    }
}
