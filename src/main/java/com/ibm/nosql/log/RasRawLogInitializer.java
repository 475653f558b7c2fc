package com.ibm.nosql.log;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.nosql.log.util.RasRawDelegateImpl;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Trace setup happens once per process. rawRasInitializer is static, so only the first instance
 * configures anything until uninitialize() clears it.
 */
public class RasRawLogInitializer {
    private static final String LISTENER_PROPERTIES = "listener.properties";

    private static final String FINEST_TRACESPEC = "*=all=enabled";
    private static final String DEFAULT_TRACESPEC = "com.ibm.*=info=enabled";

    private static final String NOSQL_DEBUGMSG_LOG_IMPL_CLASS = "Logging implementation used: "; //$NON-NLS-1$

    private static final String CLASS_NAME = RasRawLogInitializer.class.getName();
    private static final TraceComponent tc = Tr.register(CLASS_NAME,
                                              "NoSql",
                                              "com.ibm.nosql.log.resource.MessageBundle");

    private static RasRawDelegateImpl rawRasInitializer = null;
    private Properties listenerProps = null;
    private String finalTraceSpec = null;
    private String finalTraceFile = null;
    private String logPath = null;

    public RasRawLogInitializer(String processDisplayName,
                                String logPath,
                                String listenerPropertiesPathName,
                                boolean forceDebug) {
        this.logPath = logPath;
        initialize(processDisplayName, listenerPropertiesPathName, forceDebug);
    }

    /**
     * Initialize both RAS and NoSQL logging.
     * This needs to be the first initialization to use RAS logging from this process.
     */
    private void initialize(String processDisplayName,
                            String listenerPropertiesPathName,
                            boolean forceDebug) {
        // Later instances only log an audit message. Their finalTraceSpec stays null, so
        // getTraceSpec() on them returns null.
        if (rawRasInitializer == null) {
            // A null or blank path falls back to "listener.properties", looked up first as a file
            // path and then on the system classpath.
            if (listenerPropertiesPathName == null || listenerPropertiesPathName.trim().length() == 0) {
                listenerPropertiesPathName = LISTENER_PROPERTIES;
            }

            // try loading listener.properties from a file 1st
            try {
                FileInputStream fileInStream = new FileInputStream(listenerPropertiesPathName);
                if (fileInStream != null && listenerProps == null) {
                    loadProperties(fileInStream);
                }
            } catch (FileNotFoundException e) {
                // try loading listener.properties from the classpath, should be there
                InputStream inStream = ClassLoader.getSystemClassLoader().getResourceAsStream(listenerPropertiesPathName);
                // If neither the file nor the classpath resource exists, no properties are loaded
                // and the default trace spec applies.
                if (inStream != null && listenerProps == null) {
                    loadProperties(inStream);
                }
            }

            initializeRAS(processDisplayName, forceDebug);

        } else {
            Tr.audit(tc, "NOSQL_AUDITMSG_RAS_MULTIPLE_INIT");
        }
    }

    private void initializeRAS(String processDisplayName, boolean forceDebug) {
        // HINT: FIRST THING TO DO: CONFIGURE TRACE
        initTraceConfig(forceDebug);

        // SECOND THING TO DO: CREATE AND INITIALIZE RAS CLASSES.
        rawRasInitializer = new RasRawDelegateImpl(logPath);
        rawRasInitializer.beginRasInitialization();
        // process name to appear in messages
        System.setProperty("wxs.attached.server.name", processDisplayName);
        rawRasInitializer.completeRasInitialization();

        // THIRD THING: TELL THE WORLD WE STARTED.
        rawRasInitializer.clientBootstrap();
        rawRasInitializer.clientTraceInitialization();
        rawRasInitializer.serverStarted();

        // MUST BE DONE AFTER INITIALIZING TRACE to get the proper format for the log message
        Tr.debug(tc,
                 NOSQL_DEBUGMSG_LOG_IMPL_CLASS,
                 RasRawDelegateImpl.class.getName());
    }

    /**
     * Initialize both JRas and NoSQL global trace
     */
    private void initTraceConfig(boolean forceDebug) {
        // force global trace spec
        if (forceDebug) {
            // forceDebug overrides any spec read from the properties file. Otherwise a spec from
            // the file takes precedence over the default.
            finalTraceSpec = FINEST_TRACESPEC;
        } else if (null == finalTraceSpec) {
            finalTraceSpec = DEFAULT_TRACESPEC;
        }

        System.setProperty("nosql.listener.tracespec", finalTraceSpec);

        // The trace file property is set only when the properties file names one.
        if (null != finalTraceFile) {
            System.setProperty("nosql.listener.tracefile", finalTraceFile);
        }
    }

    private void loadProperties(InputStream inStream) {
        try {
            // The fields are assigned only after load succeeds. A read failure leaves
            // finalTraceSpec and finalTraceFile as they were, so the defaults in initTraceConfig
            // still apply.
            listenerProps = new Properties();
            listenerProps.load(inStream);
            finalTraceSpec = listenerProps.getProperty("nosql.listener.tracespec");
            finalTraceFile = listenerProps.getProperty("nosql.listener.tracefile");
        } catch (IOException e) {
            // cannot localize this message, init has not been done yet
            // AND CANNOT USE MTrace directly due to tracespec initialization has not been done yet.
            // use system.out directly, unless we copy messages in java code.
            System.out.println("Unable to load listener properties configuration, default configuration values will be used.");
        }
    }

    /**
     * Clearing the static lets a later instance initialize again. A call with nothing initialized
     * only logs a warning.
     */
    public void uninitialize() {
        if (rawRasInitializer != null) {
            rawRasInitializer = null;
        } else {
            Tr.warning(tc,
                       "NOSQL_WARNMSG_NOT_UNINIT_READY");
        }
    }

    public String getTraceSpec() {
        return finalTraceSpec;
    }

}
