/*
 * Creates REST listeners for the type name rest. It first checks that Tomcat can be loaded, so a
 * missing or incompatible Tomcat fails early with a NosqlException that names the cause.
 */
package com.ibm.nosql.server.rest;

import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.server.Listener;
import com.ibm.nosql.server.ListenerFactory;

import java.text.MessageFormat;

public class RestListenerFactory implements ListenerFactory {

    private static final String type = "rest";
    private static final String TOMCAT_CLASS = "org.apache.catalina.startup.Tomcat";

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Listener newListener(int listenerId, BaseOptions options) {
        
        // ensure classes loadable
        try {
            // Loading by name raises ClassNotFoundException when Tomcat is absent, and
            // UnsupportedClassVersionError when its classes need a newer Java than the running
            // one; the running version is put into that message.
            Class.forName(TOMCAT_CLASS);
        }
        catch (ClassNotFoundException e) {
            throw new NosqlException(MessageFormat.format("Unable to load class {0}. Check that the Apache Tomcat >= 8.0 is present in the CLASSPATH", 
                    TOMCAT_CLASS));
        }
        catch (UnsupportedClassVersionError e) {
            throw new NosqlException(MessageFormat.format("Unable to start listener. (type: {0}, id: {1}) Java version >= 1.7.0 is required. Current Java version is {2}.", 
                    type, listenerId, System.getProperty("java.version")), e); 
        }

        return new RestListener(listenerId, options);
    }
}
