/*
 * REST listener that serves every database from one Tomcat context mounted at the root path.
 * configureServlets creates that context under the name ROOT, the name NoSqlRealm compares against
 * to take the database from the URL. It enables security against the admin database only when
 * authentication is on, and maps RootRestServlet to every path. attachServletForDb instead maps a
 * DbRestServlet bound to one database onto a given context.
 */
package com.ibm.nosql.server.rest;

import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.server.Listener;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestListener extends AbstractRestListener implements Listener {

    private final Logger logger = LoggerFactory.getLogger(RestListener.class);

    public RestListener(int listenerId, BaseOptions options) {
        super(listenerId, options);
    }

    @Override
    protected void configureServlets() {
        configureRootServlet();
    }

    private void configureRootServlet() {
        final String contextPath = "/";
        final String contextName = "ROOT";

        Context context = tomcat.addContext(tomcat.getHost(), contextPath, contextName, baseDir);

        context.setConfigured(false);

        if (options.isAuthenticationEnabled()) {
            configureSecurity(context, contextPath, "admin");
        }

        Tomcat.addServlet(context, "default", new RootRestServlet(this));
        context.addServletMapping("/*", "default");
    }

    @Override
    protected void attachServletForDb(Context context, String dbName) {
        Tomcat.addServlet(context, dbName, new DbRestServlet(this, dbName));
        context.addServletMapping("/*", dbName);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

}
