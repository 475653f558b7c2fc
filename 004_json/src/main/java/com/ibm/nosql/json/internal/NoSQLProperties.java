package com.ibm.nosql.json.internal;

import com.ibm.nosql.json.api.DBException;
import com.ibm.nosql.json.exception.ExceptionFactory;
import com.ibm.nosql.json.internal.trace.Log;
import com.ibm.nosql.json.internal.trace.NoSQLLogger;
import com.ibm.nosql.json.resources.Messages;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/// 
/// 
/// This class makes available properties that were loaded during class
/// initialization from defaults, a properties file, system properties
/// and JNDI. If an error occurs during initialization (e.g., a file
/// specified by the system property cannot be loaded), the exception is
/// not thrown from the static initializer. Instead, it is recorded and
/// thrown from the accessor methods once initialization has finished.
/// Log output produced while the class is still initializing is
/// deferred and can be fetched through getDeferredPropertyLogs() and
/// getDeferredExceptionsToLog().
/// 
/// 
public class NoSQLProperties {

    ///////////////////////////////////////////////////////////////////////////////
    // file-based tracing
    public static final String LOG_FILE_PROPERTY = "nosql.traceFile";
    public static final String LOG_FILE_DEFAULT = "nosql.log";
    public static final String LOG_FILE_LEVEL_PROPERTY = "nosql.traceLevel";
    public static final String LOG_FILE_LEVEL_DEFAULT = "OFF";
    public static final String LOG_TRACE_BUFFER_ROW_COUNT = "nosql.traceBufferRowCount";
    public static final String LOG_TRACE_BUFFER_ROW_COUNT_DEFAULT = "0";

    public final static String LOG_SQL_ERR_CODE_DUMP_PROPERTY = "nosql.dumpLogsOnSqlCodes";
    public final static String LOG_EXCLUDED_SQL_ERR_CODE_PROPERTY = "nosql.dumpLogsExcludingSqlCodes";

    public final static String LOG_EXCLUDED_SQL_ERR_CODE_DEFAULT = "";
    public final static String DISABLE_JDBC_PREREQUISITE_ENFORCEMENT = "nosql.disableJDBCPrerequisiteEnforcement";
    public final static String DISABLE_JDBC_PREREQUISITE_ENFORCEMENT_DEFAULT = "false";
    public final static String ASYNC_MAX_THREAD_COUNT = "nosql.asyncMaxThreadCount";
    public final static String ASYNC_MAX_THREAD_COUNT_DEFAULT = "10";
    public final static String ASYNC_MAX_BATCH_SIZE = "nosql.asyncMaxBatchSize";
    public final static String ASYNC_MAX_BATCH_SIZE_DEFAULT = "300";
    public final static String CONN_POOL_SIZE = "nosql.connPoolSize";
    public final static String CONN_POOL_SIZE_DEFAULT = "20";
    public final static String USE_BUILT_IN_JSON_VAL = "nosql.useBuiltInJsonVal";
    public final static String USE_BUILT_IN_JSON_VAL_DEFAULT = "true";
    public final static String CACHE_WITH_SCHEMA = "nosql.cacheWithSchema";
    public final static String CACHE_WITH_SCHEMA_DEFAULT = "true";

    ///////////////////////////////////////////////////////////////////////////////


    private static Properties properties_ = null;

    // true if a security manager is installed
    public final static boolean runningUnderSecurityManager_ = (null != System.getSecurityManager());

    // While false, logging done by methods invoked from the static initializer
    // is deferred until the class is fully initialized. When true, logging is
    // not deferred.
    private static boolean isDataPropertiesInitialized_ = false;

    //////////////////////////////////////////////////////////////////////////////////
    //
    // support for deferred logging
    private static List<Throwable> deferredExceptionsToLog__ = new ArrayList<Throwable>();

    // deferred log entries: {method name, message}
    private static List<String[]> deferredPropertyLogs__ = new ArrayList<String[]>();

    // the file or resource that was used to initialize the global properties
    private static String globalPropertiesFileName_ = null;


    private static boolean propertiesWereSetFromSystemProperties_ = false;

    /**
     * Any exception encountered when executing the static initializer.
     * Thrown from the accessor methods once initialization has finished.
     */
    private static final DBException initializationExceptionToThrow;

    // Steps:
    //   1.  Initialize the properties_ member with default properties.
    //   2.  If the system property "nosql.configFile" is set, load the file it
    //       names, either as a resource on the classpath or from the file system.
    //   3.  Otherwise, search for the resource "nosql.properties" on the classpath,
    //       using the class loader of this class.
    //   4.  Otherwise, load "nosql.properties" from the current working directory.
    //   5.  Merge in system properties and JNDI properties.
    //
    static {
        // A DBException thrown on any path below is kept as is. Any other Throwable is wrapped in
        // a DBException. Neither escapes the static initializer, so the class always finishes
        // loading.
        DBException initializationException = null;
        try {
            // Step 1 - initialize with defaults
            properties_ = createDefaultProperties();

            // Internal-only keys are removed from this logged copy. properties_ itself still holds
            // them.
            deferredPropertyLogs__.add(new String[]{
                    "init", Messages.getText("MSG_DEFAULT_PROPS",
                            getFilteredExternalProperties(properties_))});

            // Step 2 - check if a system property is set to override the default global properties 
            // file
            String propertiesFileName = getFileNameFromSystemProperty();


            // Get the classloader for this class
            ClassLoader cl = getClassloaderForClass(NoSQLProperties.class);

            //  If the system property exists, use it and finish
            if (propertiesFileName != null) {
                InputStream fis;
                // The returned stream is already open. getPropertiesFromResourceInputStream closes
                // it in its finally block, including when loading fails.
                if ((fis = fileExistsOnClasspath(propertiesFileName, cl)) != null) {
                    globalPropertiesFileName_ = getResourceURL(propertiesFileName, cl);
                    try {
                        Properties properties = getPropertiesFromResourceInputStream(fis, propertiesFileName, cl);
                        mergeProperties(properties_, properties);
                    } catch (Throwable t) {
                        // Any failure reading the file named by nosql.configFile stops
                        // initialization. The error message includes the resource URL and the
                        // class loader.
                        throw ExceptionFactory.createDBException(
                                Messages.getText("ERR_CANNOT_LOAD_PROPERTIES_FILE_AS_RESOURCE",
                                        globalPropertiesFileName_, cl.toString()),
                                t);
                    }

                } else {
                    // The absolute path is only used for messages. If resolving it fails, the bare
                    // name is kept.
                    globalPropertiesFileName_ = fileAbsolutePath(propertiesFileName);

                    try {
                        Properties properties = getPropertiesFromFile(propertiesFileName);
                        mergeProperties(properties_, properties);
                    } catch (Throwable t) {
                        throw ExceptionFactory.createDBException(
                                Messages.getText("ERR_CANNOT_LOAD_PROPERTIES_FILE", globalPropertiesFileName_), t);
                    }
                }

            } else {
                // Step 3 - try looking for a file on the classpath
                InputStream fis;
                if ((fis = fileExistsOnClasspath(getResourceName(), cl)) != null) {
                    globalPropertiesFileName_ = getResourceURL(getResourceName(), cl);

                    try {
                        Properties properties = getPropertiesFromResourceInputStream(fis, getResourceName(), cl);
                        mergeProperties(properties_, properties);
                    } catch (IOException ex) {
                        // Unlike the explicit config file and the working-directory file, a failed
                        // read of the classpath resource is only recorded. Initialization goes on
                        // with the defaults.
                        deferredExceptionsToLog__.add(ex);
                    }

                } else {

                    // Step 4 - try looking for the file in the current working directory.

                    String defaultFileName = "nosql.properties";
                    if (fileExists(defaultFileName)) {
                        globalPropertiesFileName_ = fileAbsolutePath(defaultFileName);

                        try {
                            Properties properties = getPropertiesFromFile(defaultFileName);
                            mergeProperties(properties_, properties);
                        } catch (Throwable t) {
                            throw ExceptionFactory.createDBException(
                                    Messages.getText("ERR_CANNOT_LOAD_PROPERTIES_FILE",
                                            globalPropertiesFileName_), t);
                        }
                    }
                }
            }

            // Step 5 - merge in JNDI, system properties.  This way they will 
            // take precedence over whatever was in the file system.
            propertiesWereSetFromSystemProperties_ = initFromSystemProperties(properties_);
            // System properties are merged before JNDI, so when a key is set in both, the JNDI
            // value overwrites the system value. Both override defaults and file values.
            initFromJNDIProperties(properties_);

            deferredPropertyLogs__.add(new String[]{"init", Messages.getText("MSG_ACTIVE_PROPERTIES", properties_)});

        } catch (DBException e) {
            initializationException = e;
        } catch (Throwable t) {
            initializationException = ExceptionFactory.createDBException(
                    Messages.getText("ERR_EXCEPTION_WHILE_LOADING_PROPERTIES", "NoSQL API"), t);
        }

        // The blank final field may be assigned only once, so the outcome of the whole try block
        // is collected in a local variable first. Both catch paths feed it, and it is copied to
        // the field after the try ends.
        initializationExceptionToThrow = initializationException;

        if (null != initializationExceptionToThrow) {
            deferredExceptionsToLog__.add(initializationExceptionToThrow);
        }

        // tell the properties class that it is ready to fully accept usage calls now that we
        // are done initializing everything
        isDataPropertiesInitialized_ = true;
    }

    private static void trimProperties() {
        Enumeration props = properties_.elements();
        while (props.hasMoreElements()) {
            String key = (String) props.nextElement();
            String value = properties_.getProperty(key);
            if (value != null) {
                value = value.trim();
                properties_.setProperty(key, value);
            }
        }
    }

    /**
     * Method to see if a command line tool is running
     * <br>
     * Not currently used.
     *
     * @return - true if any class in the current stack trace is a tool class other than NoSQLVersion.
     */
    private static boolean isToolRunning() {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        for (StackTraceElement e : st) {
            String className = e.getClassName();
            if (className.startsWith("com.ibm.nosql.json.cmd.") && !className.endsWith(".NoSQLVersion")) {

                return true;
            }
        }
        return false;
    }

    /**
     * if a initialization exception was encountered, throw it
     */
    private static synchronized void throwInitializationException() {
        // Accessors called from the static initializer read the final field before it is assigned,
        // and it still reads as null there. This flag check also keeps the exception from being
        // thrown until initialization has finished.
        if (isDataPropertiesInitialized_ && (null != initializationExceptionToThrow)) {
            throw initializationExceptionToThrow;
        }
    }

    private static String getFileNameFromSystemProperty() {

        String systemProp;

        if (runningUnderSecurityManager_) {
            // If the privileged call throws, record the exception and continue
            // without a configuration file.
            //
            try {
                // Under a security manager, a failure here means running as if nosql.configFile
                // were unset, which falls through to the classpath and working-directory search.
                systemProp = AccessController.doPrivileged(getSystemPropertyPriv("nosql.configFile"));
            } catch (Exception e) {
                deferredExceptionsToLog__.add(e);
                systemProp = null;
            }
        } else {
            systemProp = getSystemProperty("nosql.configFile");
        }

        // Log now if initialization has finished; otherwise defer the log entry.
        Logger logger = Log.getGlobalLogger();
        // After initialization the message is logged only at CONFIG or finer. During
        // initialization it is always queued, whatever the level.
        if (isDataPropertiesInitialized_ && logger.isLoggable(Level.CONFIG)) {
            NoSQLLogger.logConfigHighVis(logger, NoSQLProperties.class,
                    "getFileNameFromSystemProperty",
                    Messages.getText("MSG_CONFIG_FILE", "nosql.configFile", systemProp),
                    false);
        } else if (!isDataPropertiesInitialized_) {
            deferredPropertyLogs__.
                    add(new String[]{
                            "getFileNameFromSystemProperty",
                            Messages.getText("MSG_CONFIG_FILE", "nosql.configFile", systemProp)
                    });
        }
        return systemProp;
    }


    public static Properties getProperties() {
        // Once initialization has failed, every accessor throws the same recorded DBException
        // instead of returning a value.
        if (null != initializationExceptionToThrow) {
            throwInitializationException();
        }

        return properties_;
    }

    public static String getResourceName() {
        if (null != initializationExceptionToThrow) {
            throwInitializationException();
        }

        // The name is fixed. The guard above still makes this call throw after a failed
        // initialization.
        return "nosql.properties";
    }

    private static boolean initFromSystemProperties(Properties properties) {
        // Reports whether any system property was applied. An empty result is still logged or
        // queued.
        boolean aPropertyWasSet = false;

        Properties loadedFromSystem = new Properties();
        List<String> propNames = getAvailablePropertyNames();

        for (String key : propNames) {
            String value;
            if (runningUnderSecurityManager_) {
                try {
                    // A failed privileged lookup counts as "not set" for this key. The exception
                    // is logged later through the deferred list.
                    value = AccessController.doPrivileged(getSystemPropertyPriv(key));
                } catch (Exception e) {
                    deferredExceptionsToLog__.add(e);
                    value = null;
                }
            } else {
                value = getSystemProperty(key);
            }

            // Null means not set, so the value from defaults or the file stays. An empty string is
            // not null and does replace it.
            if (value != null) {
                properties.setProperty(key, value);
                loadedFromSystem.setProperty(key, value);
                aPropertyWasSet = true;
            }
        }

        Logger logger = Log.getGlobalLogger();
        if (isDataPropertiesInitialized_ && logger.isLoggable(Level.CONFIG)) {
            NoSQLLogger.logConfigHighVis(logger, NoSQLProperties.class,
                    "initFromSystemProperties",
                    Messages.getText("MSG_PROP_DUMP", "system properties", loadedFromSystem),
                    true);
        } else if (!isDataPropertiesInitialized_) {
            deferredPropertyLogs__.add(new String[]{"initFromSystemProperties", Messages.getText("MSG_PROP_DUMP", "system properties", loadedFromSystem)});
        }
        return aPropertyWasSet;
    }

    private static boolean initFromJNDIProperties(Properties properties) {
        boolean aPropertyWasSet = false;

        Properties loadedFromJNDI = new Properties();
        List<String> propNames = getAvailablePropertyNames();

        for (String key : propNames) {
            String value;
            if (runningUnderSecurityManager_) {
                try {
                    // Under a security manager, any exception from the lookup, including a cast
                    // failure, is deferred and the key is skipped.
                    value = AccessController.doPrivileged(getJNDIPropertyPriv(key));
                } catch (Exception e) {
                    deferredExceptionsToLog__.add(e);
                    value = null;
                }
            } else {
                // Without a security manager, an exception other than NamingException propagates
                // from here. During initialization it ends up as the recorded initialization
                // exception.
                value = getJNDIProperty(key);
            }

            if (value != null) {
                properties.setProperty(key, value);
                loadedFromJNDI.setProperty(key, value);
                aPropertyWasSet = true;
            }
        }

        Logger logger = Log.getGlobalLogger();
        if (isDataPropertiesInitialized_ && logger.isLoggable(Level.CONFIG)) {
            NoSQLLogger.logConfigHighVis(logger, NoSQLProperties.class,
                    "initFromJNDIProperties",
                    Messages.getText("MSG_PROP_DUMP", "JNDI properties", loadedFromJNDI),
                    true);
        } else if (!isDataPropertiesInitialized_) {
            deferredPropertyLogs__.add(new String[]{"initFromJNDIProperties", Messages.getText("MSG_PROP_DUMP", "JNDI properties", loadedFromJNDI)});
        }
        return aPropertyWasSet;
    }

    /**
     * merge the overrides, with trimmed values, into the given properties
     * 
     * @param properties -  properties to merge into
     * @param overrides -  properties to merge
     * 
     */
    public static void mergeProperties(Properties properties,
            Properties overrides) {
        if (null != initializationExceptionToThrow) {
            throwInitializationException();
        }

        // The lock is on the target object, so concurrent merges into the same Properties do not
        // interleave.
        synchronized (properties) {
            Enumeration<String> keys = (Enumeration<String>) overrides.propertyNames();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                // Values are trimmed before they are stored, so "  20 " becomes "20". Keys are
                // stored unchanged.
                String value = overrides.getProperty(key).trim();
                properties.setProperty(key, value);
            }
        }
    }

    /**
     * merge the passed-in properties into the existing global properties
     * 
     * @param overrides -  properties to merge into the global properties
     * 
     */
    public static void mergeProperties(Properties overrides) {
        if (null != initializationExceptionToThrow) {
            throwInitializationException();
        }

        mergeProperties(properties_, overrides);
    }

    public static String getProperty(String name) {
        if (null != initializationExceptionToThrow) {
            throwInitializationException();
        }

        return properties_.getProperty(name);
    }

    public static void setProperty(String name, String value) {
        if (null != initializationExceptionToThrow) {
            throwInitializationException();
        }

        properties_.setProperty(name, value);
    }

    public static String getProperty(Properties overrides,
            String name) {
        if (null != initializationExceptionToThrow) {
            throwInitializationException();
        }

        // A non-null value in the overrides wins. A null overrides object, or a missing key, falls
        // back to the global properties.
        if (overrides != null) {
            String value = overrides.getProperty(name);
            if (value != null) {
                return value;
            }
        }

        return getProperty(name);
    }

    /**
     * A utility routine that gets a global property
     * and returns its value as a Boolean
     *
     * @param name   property name
     * @return Boolean object corresponding to the expected "true" or "false" property value
     */
    public static Boolean getPropertyBoolean(String name) {
        if (null != initializationExceptionToThrow) {
            throwInitializationException();
        }

        // A property that is unset gives false rather than null.
        Boolean propertyValueBoolean = false;

        String propertyValueString = getProperty(name);

        if (null != propertyValueString) {
            //valueOf returns true only for "true", ignoring case. Everything else false.
            propertyValueBoolean = Boolean.valueOf(propertyValueString);
        }

        return propertyValueBoolean;
    }

    /**
     * return the list of global nosql property key names
     */
    public static List<String> getAvailablePropertyNames() {
        if (null != initializationExceptionToThrow) {
            throwInitializationException();
        }

        ArrayList<String> list = new ArrayList<String>();
        list.add(LOG_FILE_PROPERTY);
        list.add(LOG_FILE_LEVEL_PROPERTY);
        list.add(LOG_TRACE_BUFFER_ROW_COUNT);
        list.add(LOG_SQL_ERR_CODE_DUMP_PROPERTY);
        list.add(LOG_EXCLUDED_SQL_ERR_CODE_PROPERTY);
        list.add(DISABLE_JDBC_PREREQUISITE_ENFORCEMENT);
        list.add(ASYNC_MAX_THREAD_COUNT);
        list.add(ASYNC_MAX_BATCH_SIZE);
        list.add(CONN_POOL_SIZE);
        list.add(USE_BUILT_IN_JSON_VAL);

        // Sorted so the lookups and the logged dumps follow the same order every run. Only these
        // names are read from system properties and JNDI. CACHE_WITH_SCHEMA has a default but is
        // not in this list, so it cannot be set that way.
        Collections.sort(list);

        return list;
    }

    /**
     * return the list of global nosql property key names that are internal only.
     * These are removed from the default properties when they are logged.
     */
    private static List<String> getInternalOnlyPropertyNames() {
        ArrayList<String> list = new ArrayList<String>();

        list.add(DISABLE_JDBC_PREREQUISITE_ENFORCEMENT);

        return list;
    }

    /**
     * Builds a fresh object on every call, so callers may change it freely. LOG_FILE_PROPERTY and
     * the SQL error code keys have no defaults and stay unset.
     */
    public static Properties createDefaultProperties() {
        if (null != initializationExceptionToThrow) {
            throwInitializationException();
        }
        Properties properties = new Properties();
        properties.setProperty(LOG_FILE_LEVEL_PROPERTY,
                LOG_FILE_LEVEL_DEFAULT);
        properties.setProperty(LOG_TRACE_BUFFER_ROW_COUNT,
                LOG_TRACE_BUFFER_ROW_COUNT_DEFAULT);


        properties.setProperty(DISABLE_JDBC_PREREQUISITE_ENFORCEMENT,
                DISABLE_JDBC_PREREQUISITE_ENFORCEMENT_DEFAULT);
        properties.setProperty(ASYNC_MAX_THREAD_COUNT,
                ASYNC_MAX_THREAD_COUNT_DEFAULT);
        properties.setProperty(ASYNC_MAX_BATCH_SIZE,
                ASYNC_MAX_BATCH_SIZE_DEFAULT);
        properties.setProperty(CONN_POOL_SIZE,
            CONN_POOL_SIZE_DEFAULT);
        properties.setProperty(USE_BUILT_IN_JSON_VAL,
        		USE_BUILT_IN_JSON_VAL_DEFAULT);
        properties.setProperty(CACHE_WITH_SCHEMA,
        		CACHE_WITH_SCHEMA_DEFAULT);
        return properties;
    }


    /**
     * Load properties from a resource stream and close the stream
     * @param fis the stream of the resource, may be null
     * @param resourceName the name of the resource
     * @param classLoader the class loader the resource was found with
     * @return a Properties object with Properties loaded from the stream
     * @throws IOException if we encounter problems
     */
    private static Properties getPropertiesFromResourceInputStream(InputStream fis, String resourceName, ClassLoader classLoader) throws
            IOException {
        Properties p = new Properties();
        if (fis == null) {
            // A null stream yields an empty Properties, and there is nothing to close.
            return p; //p will be empty at this point
        }

        try {
            p.load(fis);

            Logger logger = Log.getGlobalLogger();
            // After initialization, this dump is logged at any level as long as a logger exists.
            // During initialization it is queued.
            if (isDataPropertiesInitialized_ && logger != null) {
                NoSQLLogger.logConfigHighVis(logger, NoSQLProperties.class,
                        "getPropertiesFromResourceInputStream",
                        Messages.getText("MSG_PROP_DUMP",
                                classLoader.getResource(resourceName).toExternalForm(), p),
                        true);
            } else if (!isDataPropertiesInitialized_) {
                deferredPropertyLogs__.
                        add(new String[]{
                                "getPropertiesFromResourceInputStream",
                                Messages.getText("MSG_PROP_DUMP",
                                        classLoader.getResource(resourceName).toExternalForm(), p)
                        });
            }

        } finally {
            fis.close();
        }
        return p;
    }


    /**
     * Given a filename, open it and load properties from it
     * @param fileName a filename to open
     * @return a Properties object with Properties loaded from a file
     * @throws Exception if we encounter problems
     */
    private static Properties getPropertiesFromFile(String fileName) throws Exception {
        if (runningUnderSecurityManager_) {
            // Checked exceptions from the privileged action come back wrapped in
            // PrivilegedActionException. The callers catch Throwable and wrap that again.
            return AccessController.doPrivileged(loadPropertiesFromFilePriv(fileName));
        }
        return loadPropertiesFromFile(fileName);
    }

    private static String getSystemProperty(String name) {
        return System.getProperty(name);
    }

    /**
     * Create a PrivilegedAction object for calling getSystemProperty with
     * elevated security
     *
     * @param name system property to fetch
     * @return a PrivilegedAction object that can be used to get the system property
     */
    private static final PrivilegedAction<String> getSystemPropertyPriv(final String name) {
        return new PrivilegedAction<String>() {

            public String run() {
                return getSystemProperty(name);
            }
        };
    }

    /**
     * Lookup a String value from the default JNDI context
     *
     * @param key Object key to fetch from JNDI
     * @return a property from the default JNDI context
     */
    private static String getJNDIProperty(String key) {
        String val = null;
        try {
            InitialContext ctx = new InitialContext();
            // A missing name gives NamingException, which is swallowed, and the method returns
            // null. A binding that is not a String throws ClassCastException, which is not caught
            // here.
            val = (String) ctx.lookup(key);
        } catch (NamingException e) {
            //return null value if the property does not exist
        }
        return val;
    }

    /**
     * Create a PrivilegedAction object for calling getJNDIProperty with
     * elevated security
     *
     * @param key JNDI key to fetch from JNDI
     * @return a PrivilegedAction object that can be used to get the JNDI property
     */
    private static final PrivilegedAction<String> getJNDIPropertyPriv(final String key) {
        return new PrivilegedAction<String>() {

            public String run() {
                return getJNDIProperty(key);
            }
        };
    }

    /**
     * Given a filename, open it and load properties from it
     * @param fileName a filename to open
     * @return a Properties object with Properties loaded from a file
     * @throws Exception if we encounter problems
     */
    private static Properties loadPropertiesFromFile(String fileName) throws Exception {
        Properties p = new Properties();
        // Opened outside the try, so a missing file throws before there is anything to close.
        FileInputStream fis = new FileInputStream(fileName);
        try {
            p.load(fis);
            
            final Logger logger = Log.getGlobalLogger();
            // Announce what property file we read, or defer the
            // announcement while the class is still initializing.
            if (isDataPropertiesInitialized_) { 
                
                NoSQLLogger.logConfigHighVis(logger, NoSQLProperties.class,
                        "loadPropertiesFromFile",
                        Messages.getText("MSG_LOADED_PROP_FILE", fileName),
                        true);
                NoSQLLogger.logConfigHighVis(logger, NoSQLProperties.class,
                        "loadPropertiesFromFile",
                        Messages.getText("MSG_PROP_DUMP", fileName, p),
                        true);
            } else if (!isDataPropertiesInitialized_) {                
                deferredPropertyLogs__.add(new String[]{
                        "loadPropertiesFromFile", Messages.getText("MSG_LOADED_PROP_FILE", fileName)});
                deferredPropertyLogs__.add(new String[]{
                        "loadPropertiesFromFile", Messages.getText("MSG_PROP_DUMP", fileName, p)});
            }
            
        } finally {
            fis.close();
        }
        return p;
    }


    /**
     * Create a PrivilegedExceptionAction object for calling loadPropertiesFromFile with
     * elevated security
     *
     * @param fileName a filename to open
     * @return a PrivilegedExceptionAction object that can be used to get the properties from a file
     */
    private static final PrivilegedExceptionAction<Properties> loadPropertiesFromFilePriv(final String fileName) {
        return new PrivilegedExceptionAction<Properties>() {
            public Properties run() throws Exception {
                return loadPropertiesFromFile(fileName);
            }
        };
    }

    /**
     * @param clsLoader The ClassLoader object
     * @param resourceName The resource name
     * @return An InputStream from the resource found, or null if none could be found
     */
    private static InputStream getResourceAsInputStream(ClassLoader clsLoader, String resourceName) {

        InputStream is = clsLoader.getResourceAsStream(resourceName);
        if (is != null) {
            Logger logger = Log.getGlobalLogger();
            if (isDataPropertiesInitialized_ && logger != null) {
                NoSQLLogger.logConfigHighVis(logger, NoSQLProperties.class,
                        "getResourceAsInputStream",
                        Messages.getText("MSG_LOADED_RESOURCE",
                                clsLoader.getResource(resourceName).toExternalForm()),
                        true);
            } else if (!isDataPropertiesInitialized_) {
                deferredPropertyLogs__.
                        add(new String[]{
                                "loadPropertiesFromFile",
                                Messages.getText("MSG_LOADED_RESOURCE",
                                        clsLoader.getResource(resourceName).toExternalForm())
                        });
            }
            // The resource stream is wrapped in a buffer before Properties.load reads it.
            return new BufferedInputStream(is);
        }
        return is;

    }


    /**
     * Create a PrivilegedAction object for calling getResourceAsInputStream with
     * elevated security
     */
    private static final PrivilegedAction<InputStream> getResourceAsInputStreamPriv(final ClassLoader clsLoader,
            final String resourceName) {
        return new PrivilegedAction<InputStream>() {
            public InputStream run() {
                return getResourceAsInputStream(clsLoader, resourceName);
            }
        };
    }

    /**
     * Get the URL for the properties file loaded at startup
     */
    private static String getResourceURL(final String resourceName, ClassLoader classLoader) {
        String url = null;
        try {
            if (null != resourceName) {
                // acquire the url for the resource
                url = classLoader.getResource(resourceName).toExternalForm();
                // The URL is masked before it is stored, because it is shown in messages and logs.
                url = DBUtil.maskJdbcURLPasswords(url);
            }
        } catch (Throwable t) {
            // This method should not throw an exception
        }
        // When the URL cannot be obtained, the plain resource name is returned instead of null.
        return (null != url) ? url : resourceName;
    }

    /**
     * Returns true once the static initialization of this class has finished.
     */
    public static boolean isDataPropertiesInitialized() {
        if (null != initializationExceptionToThrow) {
            throwInitializationException();
        }

        return isDataPropertiesInitialized_;
    }

    public static List<Throwable> getDeferredExceptionsToLog() {
        if (null != initializationExceptionToThrow) {
            throwInitializationException();
        }

        // Returns the live list, not a copy. Initialization code adds to this same list.
        return deferredExceptionsToLog__;
    }

    public static void setDeferredExceptionsToLog(List<Throwable> deferredExceptionsToLog) {
        if (null != initializationExceptionToThrow) {
            throwInitializationException();
        }

        // This replaces the list reference. Entries already queued in the old list are not carried
        // over.
        deferredExceptionsToLog__ = deferredExceptionsToLog;
    }

    public static List<String[]> getDeferredPropertyLogs() {
        if (null != initializationExceptionToThrow) {
            throwInitializationException();
        }

        // Returns the live list of {method name, message} pairs collected during initialization.
        return deferredPropertyLogs__;
    }

    private static Properties getFilteredExternalProperties(Properties properties) {
        Properties outProps = new Properties();
        if (properties != null) {
            outProps.putAll(properties);
        }
        for (String internalName : getInternalOnlyPropertyNames()) {
            // The internal keys are removed only from this copy. Passing null gives a filtered
            // empty Properties.
            outProps.remove(internalName);
        }
        return outProps;
    }

    private static Boolean doesFileExist(String fileName) {
        return new File(fileName).exists();
    }

    private static final PrivilegedAction<Boolean> doesFileExistPriv(final String fileName) {

        return new PrivilegedAction<Boolean>() {

            public Boolean run() {
                return doesFileExist(fileName);
            }
        };
    }

    private static boolean fileExists(final String fileName) {
        try {
            if (runningUnderSecurityManager_) {
                return AccessController.doPrivileged(doesFileExistPriv(fileName));
            } else {
                return doesFileExist(fileName);
            }
        } catch (Exception e) {
            // Any failure, including a denied permission, counts as "file not present", so step 4
            // is skipped.
            return false;
        }
    }

    private static String fileAbsolutePath(String fileName) {
        try {
            if (runningUnderSecurityManager_) {
                return AccessController.doPrivileged(getFileAbsolutePathPriv(fileName));
            } else {
                return getFileAbsolutePath_doNotCallDirectly(fileName);
            }
        } catch (Exception e) {
            // Falls back to the name as given, so the caller always has something to report.
            return fileName;
        }
    }

    private static final PrivilegedAction<String> getFileAbsolutePathPriv(final String fileName) {
        return new PrivilegedAction<String>() {

            public String run() {
                return getFileAbsolutePath_doNotCallDirectly(fileName);
            }
        };
    }

    // Do not call this method except from above.  This keeps the
    // privilege and exception handling in one place.
    //
    private static String getFileAbsolutePath_doNotCallDirectly(String fileName) {
        return new File(fileName).getAbsolutePath();
    }


    private static ClassLoader getClassloaderForClass(final Class clazz) {


        // Under a security manager, getClassLoader may need permission, so it is called inside a
        // privileged block.
        if (runningUnderSecurityManager_) {
            return AccessController.doPrivileged(
                    new PrivilegedAction<ClassLoader>() {

                        public ClassLoader run() {
                            return clazz.getClassLoader();
                        }
                    });
        } else {
            return clazz.getClassLoader();
        }
    }

    private static InputStream fileExistsOnClasspath(final String resourceName, ClassLoader cl) {
        InputStream fis;
        if (runningUnderSecurityManager_) {
            fis = AccessController.doPrivileged(getResourceAsInputStreamPriv(cl, resourceName));
        } else {
            fis = getResourceAsInputStream(cl, resourceName);
        }
        return fis;
    }

    /**
     * Record some structs about what the source of values are for non-global properties, such as DS properties
     */
    public static class SourceInfoForNonGlobalProperties {
        public Properties appwideAndDSProperties_ = null;
        public boolean propertiesSetOnDataSourceOrUrlUsed_ = false;
        public boolean propertiesSetInJccGlobalPropertiesUsed_ = false;
        public String dataSourceName_ = null;
    }

}
