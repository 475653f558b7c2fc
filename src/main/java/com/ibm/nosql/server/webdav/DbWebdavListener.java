/*
 * Runs an embedded Tomcat server that serves each database as its own WebDAV context at
 * "/<dbName>". configureServlets sets up a root context whose servlet hands requests on to the
 * database contexts, and configureForDb adds a context with a DbWebdavServlet the first time a
 * database is named. Session cookies are stored under this listener's own property key, and no
 * security constraints are added.
 */
package com.ibm.nosql.server.webdav;

import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.server.http.AbstractHttpListener;
import com.ibm.nosql.server.rest.RestListener;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP listener that serves each database as a WebDAV context at "/<dbName>".
 */
public class DbWebdavListener extends AbstractHttpListener
{
    private static final String COOKIE_PROPERTY_KEY = "DbWebdavListenerSessionCookie";

    private final Logger logger = LoggerFactory.getLogger(RestListener.class);

    /**
     * @param listenerId an id of this listener
     * @param options
     */
    public DbWebdavListener(int listenerId, BaseOptions options)
    {
        super(listenerId, options);
    }

    @Override
    public synchronized void configureForDb(String dbName)
    {
        // Synchronized with the existence check below, so two requests for the same database do
        // not both add a context.
        if ((dbName == null) || (dbName.length() == 0))
            throw new IllegalArgumentException("the db name must not be null or zero-length");
        // A context with this name already exists, so repeat calls do nothing.
        if (tomcat.getHost().findChild(dbName) != null)
            return;
        
        String contextPath = "/" + dbName;
        String contextName = dbName;
        Context context = tomcat.addContext(tomcat.getHost(), contextPath, contextName, baseDir);
        // The context is marked unconfigured while its servlet and mapping are added, then
        // configured again at the end.
        context.setConfigured(false);

        DbWebdavServlet servlet = new DbWebdavServlet(context, this, dbName);
        Wrapper wrapper = Tomcat.addServlet(context, name, servlet);
        // Turns on directory listings and allows write methods for this context.
        wrapper.addInitParameter("listings", Boolean.toString(true));
        wrapper.addInitParameter("readonly", Boolean.toString(false));
        context.addServletMapping("/*", name); // use of name assumes unique in this HttpServer
        context.setConfigured(true);
    }

    @Override
    protected void configureServlets()
    {
        Context context = tomcat.addContext(tomcat.getHost(), "/", "ROOT", baseDir);
        context.setConfigured(false);
        // the root servlet hands each request on to its database's context
        context.setCrossContext(true);
        Tomcat.addServlet(context, "default", new DbWebdavRootServlet(this));
        context.addServletMapping("/*", "default");
    }

    @Override
    protected void configureSecurity(Context context, String contextPath, String dbName )
    {
        // no security is configured for this listener
    }

    @Override
    protected String getCookiePropertyKey()
    {
        return COOKIE_PROPERTY_KEY;
    }

    @Override
    protected Logger getLogger()
    {
        return logger;
    }
}
