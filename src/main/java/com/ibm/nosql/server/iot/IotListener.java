/*
 * Runs the IoT REST listener on Tomcat with one root context at "/", whose catch-all
 * RootIotServlet receives requests, plus one TenantIotServlet per tenant database. Tenant servlets
 * are created on demand and kept in a concurrent map keyed by database name. When authentication
 * is on, the context is secured against the admin database.
 */
package com.ibm.nosql.server.iot;

import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.server.rest.AbstractRestListener;
import com.ibm.nosql.server.rest.RestListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts and configures the Tomcat-based REST listener.
 */
public class IotListener extends AbstractRestListener{

    private final Logger logger = LoggerFactory.getLogger(RestListener.class);

    private static final String COOKIE_PROPERTY_KEY = "IotListenerSessionCookie";
    /**
     * An entry is only added under the instance lock, so each tenant name maps to at most one
     * servlet.
     */
    private final Map<String, TenantIotServlet> tenantServlets = new ConcurrentHashMap<String, TenantIotServlet>();

    public IotListener(int listenerId, BaseOptions options) {
        super(listenerId, options);
    }

    @Override
	protected void configureServlets() {
    	String contextPath = "/";
    	String contextName = "ROOT";
    	Context context = tomcat.addContext(tomcat.getHost(), contextPath, contextName, baseDir);
    	context.setConfigured(false);

        if (options.isAuthenticationEnabled()) {
            // Uses the same admin database name that RootIotServlet authenticates every request
            // against.
            configureSecurity(context, contextPath, RootIotServlet.ADMIN_DB_NAME);
        }

        Tomcat.addServlet(context, "default", new RootIotServlet(this));
        context.addServletMapping("/*", "default");
    }

    @Override
    protected String getCookiePropertyKey() {
    	return COOKIE_PROPERTY_KEY;
    }

    @Override
    protected synchronized void attachServletForDb(Context context, String dbName) {
        if (!tenantServlets.containsKey(dbName)) {
            TenantIotServlet servlet = new TenantIotServlet(this, dbName);
            Tomcat.addServlet(context, dbName, servlet);
            context.addServletMapping("/*", dbName);
            tenantServlets.put(dbName, servlet);
        }
    }

    /**
     * Returns null for an unknown tenant when configureIfNotExists is false; otherwise
     * configureForDb runs and the map is read again, so the result stays null if no servlet was
     * registered for dbName.
     */
    protected synchronized TenantIotServlet getTenantIotServlet(String dbName, boolean configureIfNotExists) {
        TenantIotServlet servlet = tenantServlets.get(dbName);
        if (servlet == null && configureIfNotExists) {
            configureForDb(dbName);
            return tenantServlets.get(dbName);
        }
        return servlet;
    }

    @Override
    protected Logger getLogger() {
        return this.logger;
    }
}
