/*
 * Extends Tomcat's WebDAV servlet so one database is served from its webdav_metadata collection.
 * init replaces the servlet's resources with a started DbWebResourceRoot bound to its context, and
 * every request first has its session set up by the listener before the inherited WebDAV handling
 * runs. Resource lookups reach the database through getDB, normally with a null session so the
 * current one is used.
 */
package com.ibm.nosql.server.webdav;

import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.server.http.HttpListener;
import com.ibm.nosql.server.http.HttpUtilities;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.servlets.WebdavServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an extension of {@link WebdavServlet} that does basic session management before processing
 * (basic) WebDAV requests for a given database
 */
public class DbWebdavServlet extends WebdavServlet
{
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(DbWebdavServlet.class);

    private final Context context;
    private final HttpListener listener;

    private final String dbName;

    /**
     * Create a WebDAV servlet assigned to a specific Context of an HttpListener
     * 
     * @param context underlying assigned Context object
     * @param listener assigned HttpListener
     * @param dbName name of the data base being served
     */
    public DbWebdavServlet(Context context, HttpListener listener, String dbName)
    {
        this.context = context;
        this.listener = listener;
        this.dbName = dbName;
    }

    @Override
    public void init() throws ServletException
    {
        // Both init entry points share one path, so the resources are replaced whichever one
        // Tomcat calls.
        init(null);
    }

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        if (config == null) {
            super.init();
        }
        else {
            super.init(config);
        }
        // Replaces whatever resources the superclass init set, so it must follow the super call.
        resources = new DbWebResourceRoot(this, dbName);
        resources.setContext(context);
        try {
            ((DbWebResourceRoot) resources).start();
        }
        catch (LifecycleException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @param session the session to use, or null for the current session
     * @return the served database
     */
    protected DB getDB(Session session)
    {
        if (session == null) {
            // Falls back to the current session when none is passed, which is how DbWebResource
            // calls it.
            session = Session.getSession();
        }
        return session.getDB(dbName);
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        // Logs the request details before any processing.
        HttpUtilities.describeRequest(request, logger);

        // Set the Session from the user data.
        Session session = listener.getSessionForRequest(request, response);

        // Disable sending the file to the client
         request.setAttribute("org.apache.tomcat.sendfile.support", Boolean.FALSE);

        // Runs before super.service, which does the WebDAV work and reaches the database through
        // getDB.
        session.updateContext();

        super.service(request, response);
    }
}
