package com.ibm.nosql.server.restSensor;

import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.server.Listener;
import com.ibm.nosql.server.rest.AbstractRestListener;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the "Listener" model JSONStore uses to run a Rest server in-process
 * with existing data access APIs. This class (RestSensorListener) sets up servlets
 * to serve the Java API's. Servlets handle incoming requests from the HTTP server.
 *
 * This listener reduces the rest API to a small subset.
 *
 * curl --data '{"t":"dat"}' http://localhost:27080/mydb/abc
 */
public class RestSensorListener extends AbstractRestListener implements Listener {
	/**
	 * Handed to the base class through getLogger, so its messages are logged under
	 * RestSensorListener.
	 */
	private final Logger logger = LoggerFactory.getLogger(RestSensorListener.class);

	/**
	 * Implements the listener model JSONStore uses to run a REST server in-process. This
	 * listener only exposes a small number of methods with a REST servlet.
	 */
	public RestSensorListener(int listenerId, BaseOptions options) {
		super(listenerId, options);
	}

	/**
	 * Called by the base class to configure the servlets.
	 */
	@Override
	protected void configureServlets() {
		configureRootServlet();
	}


	/**
	 * Set up the rootServlet associated with this Rest server.  The rootServlet
	 * is the servlet that handles requests in URLs if the servlet mapped to the
	 * db-name component in the request path is not running, or if no db-name
	 * component is found in the request.
	 */
	private void configureRootServlet() {
		String contextPath = "/";
		String contextName = "ROOT";
		Context rootContext = tomcat.addContext(tomcat.getHost(), contextPath,
				contextName, baseDir);
		rootContext.setConfigured(false);
		if (options.isAuthenticationEnabled()) {
			// only users with the admin role may access the root servlet
			configureSecurity(rootContext, "/", "admin");
		}
		Tomcat.addServlet(rootContext, "default", new RestSensorRootServlet(this));
		rootContext.addServletMapping("/*", "default");
	}


	@Override
	protected void attachServletForDb(Context rootContext, String dbName) {
		Tomcat.addServlet(rootContext, dbName, new RestSensorServlet(this, dbName));
		rootContext.addServletMapping("/*", dbName);
	}

	/**
	 * Gives the base class this listener's logger.
	 */
	@Override
	protected Logger getLogger() {
		return logger;
	}
}
