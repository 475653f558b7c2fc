/*
 * Builds listeners of the "restSensor" type. It first checks that the Tomcat startup class can be
 * loaded, so a missing or incompatible Tomcat jar becomes a NosqlException before any
 * RestSensorListener is constructed.
 */
package com.ibm.nosql.server.restSensor;

import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.server.Listener;
import com.ibm.nosql.server.ListenerFactory;

import java.text.MessageFormat;

public class RestSensorListenerFactory implements ListenerFactory {

	/**
	 * A tomcat specific class to use as a check for the tomcat.jar file.
	 */
	private static final String TOMCAT_CLASS = "org.apache.catalina.startup.Tomcat";

	private final static String type = "restSensor";

	public RestSensorListenerFactory() {
		super();
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public Listener newListener(int customListenerId, BaseOptions options) {
		try {
			// Class.forName loads and initializes the class. The returned Class is discarded,
			// because only the absence of an exception matters here.
			Class.forName(TOMCAT_CLASS);
		} catch (ClassNotFoundException e) {
			throw new NosqlException(MessageFormat.format("Unable to load class {0}. "
					+ "Check that the Apache Tomcat >= 8.0 is present in the CLASSPATH",
					TOMCAT_CLASS));
		} catch (UnsupportedClassVersionError e) {
			// UnsupportedClassVersionError means the Tomcat classes were compiled for a newer Java
			// than the running JVM. The message reports the running version, and the error is kept
			// as the cause.
			throw new NosqlException(MessageFormat.format("Unable to start listener. (type: {0}, id: {1}) " +
					"Java version >= 1.7.0 is required. Current Java version is {2}.",
					type, customListenerId, System.getProperty("java.version")),
					e);
		}
		return new RestSensorListener(customListenerId, options);
	}
}
