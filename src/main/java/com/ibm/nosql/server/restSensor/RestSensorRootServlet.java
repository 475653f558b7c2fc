package com.ibm.nosql.server.restSensor;

import com.ibm.nosql.server.http.HttpUtilities;
import com.ibm.nosql.server.rest.AbstractRestListener;
import com.ibm.nosql.server.rest.AbstractRestServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the in-process servlet that serves as a catch all for REST HTTP requests not
 * mapped to any existing db.
 */
public class RestSensorRootServlet extends AbstractRestServlet {
	private final static Logger logger = LoggerFactory.getLogger(RestSensorRootServlet.class);

	private static final long serialVersionUID = 1L;

	/**
	 * @param listener A reference to the listener which created this servlet.
	 */
	public RestSensorRootServlet(AbstractRestListener listener) {
		super(listener);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Path /mydb/abc inserts into collection abc of mydb, and /mydb creates a collection from
		// the JSON body. An empty path gets 403 with no body. The two-component test must come
		// first, because such a path also has one component.
		String path = req.getPathInfo();
		
		// Allow the POST URL path to be db/col.
		if (HttpUtilities.hasAtLeastNComponents(path, 2)) {
			String dbName = HttpUtilities.getFirstComponent(path);
			String collection = HttpUtilities.getSecondComponent(path);
			RestSensorServlet.doDbCollectionPost(req, resp, listener, dbName, collection);
			
		} else if (HttpUtilities.hasAtLeastNComponents(path, 1)) { // Allow the POST URL path to be db.
			String dbName = HttpUtilities.getFirstComponent(path);
			RestSensorServlet.doDbPost(req, resp, listener, dbName);
			
		} else {
			resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
		}
	}

}
