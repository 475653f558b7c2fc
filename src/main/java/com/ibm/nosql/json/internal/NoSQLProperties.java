/*
 * Builds and holds one process-wide NoSQL configuration as a static Properties object, filled once
 * when the class loads. Sources are applied in a fixed order, with later ones overwriting earlier
 * ones for the same key: built-in defaults, then a properties file, then Java system properties,
 * then JNDI lookups. The file is named by the nosql.configFile system property or else is
 * nosql.properties, and it is searched for first as a class-loader resource and then on the file
 * system. Logging may not be ready during class loading, so log messages and non-fatal exceptions
 * from that phase are queued in two static lists for later pickup. A loading failure is stored as
 * a DBException, and every public method rethrows it instead of class loading failing.
 */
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
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Every field and method is static, so all callers in one class loader share the same
 * configuration.
 */
public class NoSQLProperties {

  /**
   * These keys are the names looked up in files, system properties and JNDI. Each *_DEFAULT string
   * is the value createDefaultProperties stores for its key, where that method stores one.
   */
  public static final String LOG_FILE_PROPERTY = "nosql.traceFile";
  public static final String LOG_FILE_DEFAULT = "nosql.log";
  public static final String LOG_FILE_LEVEL_PROPERTY = "nosql.traceLevel";
  public static final String LOG_FILE_LEVEL_DEFAULT = "OFF";
  public static final String LOG_TRACE_BUFFER_ROW_COUNT = "nosql.traceBufferRowCount";
  public static final String LOG_TRACE_BUFFER_ROW_COUNT_DEFAULT = "0";
  public static final String LOG_SQL_ERR_CODE_DUMP_PROPERTY = "nosql.dumpLogsOnSqlCodes";
  public static final String LOG_EXCLUDED_SQL_ERR_CODE_PROPERTY = "nosql.dumpLogsExcludingSqlCodes";
  public static final String LOG_EXCLUDED_SQL_ERR_CODE_DEFAULT = "";
  /**
   * Listed by getInternalOnlyPropertyNames, so this key is removed from the defaults dump logged
   * at load time. It still appears in the active-properties dump.
   */
  public static final String	DISABLE_JDBC_PREREQUISITE_ENFORCEMENT = "nosql.disableJDBCPrerequisiteEnforcement";
  public static final String	DISABLE_JDBC_PREREQUISITE_ENFORCEMENT_DEFAULT = "false";

  // IO properties
  public static final String   ASYNC_MAX_THREAD_COUNT = "nosql.asyncMaxThreadCount";
  /**
   * Defaults are kept as strings. In this class, checkProperty parses only
   * nosql.caseSensitiveNames.
   */
  public static final String   ASYNC_MAX_THREAD_COUNT_DEFAULT = "10";
  public static final String   ASYNC_MAX_BATCH_SIZE = "nosql.asyncMaxBatchSize";
  public static final String   ASYNC_MAX_BATCH_SIZE_DEFAULT = "300";
  public static final String CONN_POOL_SIZE = "nosql.connPoolSize";
  public static final String CONN_POOL_SIZE_DEFAULT = "20";
  public static final String CONN_POOL_TIMEOUT = "nosql.connPoolTimeout";
  public static final String CONN_POOL_TIMEOUT_DEFAULT = "0";
  public static final String   USE_BUILT_IN_JSON_VAL = "nosql.useBuiltInJsonVal";
  public static final String   USE_BUILT_IN_JSON_VAL_DEFAULT = "true";
  /**
   * Not in getAvailablePropertyNames, so this key gets its value only from defaults, a properties
   * file, mergeProperties or setProperty. It never comes from system properties or JNDI. The same
   * holds for allowEnableOverride and multiTypedIDLength.
   */
  public static final String   CACHE_WITH_SCHEMA = "nosql.cacheWithSchema";
  public static final String   CACHE_WITH_SCHEMA_DEFAULT = "true";
  public static final String   STATEMENT_CACHE_SIZE = "nosql.statementCacheSize";
  public static final String   STATEMENT_CACHE_SIZE_DEFAULT = "0";
  
  public static final String   ALLOW_ENABLE_OVERRIDE = "nosql.allowEnableOverride";
  public static final String   ALLOW_ENABLE_OVERRIDE_DEFAULT = "false";

  // Common properties for Nosql driver
  public static final String   MULTI_TYPED_ID = "nosql.multiTypedID";
  public static final String   MULTI_TYPED_ID_DEFAULT = "false";
  public static final String   MULTI_TYPED_ID_LEN = "nosql.multiTypedIDLength";
  public static final String   MULTI_TYPED_ID_LEN_DEFAULT = "256";
  public static final String   CASE_SENSITIVE_NAMES = "nosql.caseSensitiveNames";
  /**
   * checkProperty keeps -1, 0 and 1 and replaces any other integer with this value.
   */
  public static final String   CASE_SENSITIVE_NAMES_DEFAULT = "-1";
  public static final String   AF_PRINT_PRETTY_AGGSQL = "nosql.printPrettyAggregationSQL";
  public static final String   AF_PRINT_PRETTY_AGGSQL_DEFAULT = "false";
  public static final String   AF_UNWIND_KEY_REQUIRE_PREFIX = "nosql.afq.unwindKeyRequirePrefix";
  public static final String   AF_UNWIND_KEY_REQUIRE_PREFIX_DEFAULT = "true";
  public static final String   AF_ACCEPT_LIMIT_0 = "nosql.afq.acceptLimit0";
  public static final String   AF_ACCEPT_LIMIT_0_DEFAULT = "false";
  public static final String   AF_INCLUDE_ID = "nosql.afq.includeID";
  public static final String   AF_INCLUDE_ID_DEFAULT = "true";
  public static final String   AF_EXCEPTION_AS_MSG = "nosql.afq.exceptionAsMsg";
  public static final String   AF_EXCEPTION_AS_MSG_DEFAULT = "true";
  public static final String   AF_ALL_FIELDS_WITH_PREFIX = "nosql.afq.allFieldsWithPrefix";
  public static final String   AF_ALL_FIELDS_WITH_PREFIX_DEFAULT = "false";

  // -------- internal properties --------------

  private static Properties properties_;    

  /**
   * Computed once at class load. A security manager installed later is not noticed, and the
   * privileged paths stay in use even if one is removed later.
   */
  public static final boolean runningUnderSecurityManager_ = (null != System.getSecurityManager());

  /**
   * Becomes true only as the last step of the static initializer. Before that, loaders queue their
   * log text in deferredPropertyLogs__. After it, they log directly. It also gates
   * throwInitializationException.
   */
  private static boolean isDataPropertiesInitialized_ = false;  // used to know when properties are initialized for logging
  /**
   * Collects exceptions that did not stop loading, such as a failed privileged lookup or an
   * unreadable default classpath resource. It also collects the stored initialization exception.
   */
  private static List<Throwable> deferredExceptionsToLog__ = new ArrayList<Throwable>();
  /**
   * Each entry is a two-element array holding the reporting method name (or "init") and the
   * already formatted message text.
   */
  private static List<String[]> deferredPropertyLogs__ = new ArrayList<String[]>();
  /**
   * Holds the resource URL or absolute path of the file that was read. It stays null when no file
   * was found.
   */
  private static String globalPropertiesFileName_ = null;
  /**
   * Set from initFromSystemProperties' result: true when at least one listed key was found among
   * the system properties.
   */
  private static boolean propertiesWereSetFromSystemProperties_ = false;
  /**
   * Blank final, assigned once at the end of the static initializer. It is null when loading
   * succeeded.
   */
  private static final DBException initializationExceptionToThrow;

  /*
   * If an exception is thrown in the following initialization code then the
   * static member initializationExceptionToThrow will be non-null, and it is
   * thrown again when other methods in this class are called.
   */

  static
  {
    // A local is needed because the blank final can be assigned only once, after the try. Both
    // catch paths set this local.
    DBException initializationException = null;
    try {
      // Pre-initialize the properties for use by tools and logging.
      properties_ = createDefaultProperties();
      // The defaults dump is filtered so internal-only keys don't appear in it.
      deferredPropertyLogs__.add(new String[] {"init", Messages.getText("MRI_DEFAULT_PROPS", getFilteredExternalProperties(properties_))});

      // Value of nosql.configFile, or null when that system property is absent or could not be
      // read.
      String propertiesFileName = getFileNameFromSystemProperty();

      // First check to see if the properties file is on the classpath;
      // if not then try using the property as a file name.

      InputStream fis;

      // Resources are searched in the class loader that loaded this class.
      ClassLoader cl = getClassloaderForClass(NoSQLProperties.class);

      // When a file is named explicitly, any failure to read it is fatal. This differs from the
      // default resource, where an IOException is only queued.
      if (propertiesFileName != null) {

        // fileExistsOnClasspath returns the opened stream, or null, rather than a boolean. The
        // stream is consumed and closed by getPropertiesFromResourceInputStream.
        if ((fis = fileExistsOnClasspath(propertiesFileName, cl)) != null) {
          // Stores the resource URL so messages show where the resource came from. getResourceURL
          // falls back to the bare name if the URL can't be obtained.
          globalPropertiesFileName_ = getResourceURL(propertiesFileName, cl);
          Properties props;
          try {
            props = getPropertiesFromResourceInputStream(fis, propertiesFileName, cl);
            mergeProperties(properties_, props);
          } catch (Throwable t) {
            // This DBException leaves the inner try, reaches the outer catch for DBException, and
            // becomes the stored initialization exception.
            throw ExceptionFactory.createDBException(Messages.getText("TXT_0202", globalPropertiesFileName_, cl.toString()),t);
          }
        } else {
          // If the name is not a classpath resource, it is treated as a file path. A relative path
          // resolves against the working directory.
          globalPropertiesFileName_ = fileAbsolutePath(propertiesFileName);
          Properties props;
          try {
            props = getPropertiesFromFile(propertiesFileName);
            mergeProperties(properties_, props);
          } catch (Throwable t) {
            throw ExceptionFactory.createDBException(Messages.getText("TXT_0203", globalPropertiesFileName_), t);
          }
        } 
      } else {

        // No file was named, so the default resource name is tried. getResourceName's
        // initialization check reads the still-unassigned final as null here, so the call returns
        // normally.
        if ((fis = fileExistsOnClasspath(getResourceName(), cl)) != null) {
          globalPropertiesFileName_ = getResourceURL(getResourceName(),  cl); // "nosql.properties on the classpath"
          Properties props;
          try {
            props = getPropertiesFromResourceInputStream(fis, getResourceName(), cl);
            mergeProperties(properties_, props);
          } catch (IOException ex) {
            // File exists on classpath but cannot be read or closed; treat this
            // as a non-fatal error and continue with processing, keeping the
            // exception so it can be logged later.
            deferredExceptionsToLog__.add(ex);
          }
        } else {
          // Last resort try default filename nosql.properties for file system
          String defaultFileName = "nosql.properties";
          // A relative name, resolved against the working directory. If no such file exists,
          // nothing is merged, and only defaults plus system and JNDI values apply.
          if (fileExists(defaultFileName))
          {
            globalPropertiesFileName_ = fileAbsolutePath(defaultFileName);
            Properties props;
            try {
              props = getPropertiesFromFile(defaultFileName);
              mergeProperties(properties_, props);
            } catch (Throwable t) {
              throw ExceptionFactory.createDBException(Messages.getText("TXT_0203", globalPropertiesFileName_), t);
            }
          }
        }
      }



      // Load any system properties.
      propertiesWereSetFromSystemProperties_ =  initFromSystemProperties(properties_);

      // Load any JNDI properties
      initFromJNDIProperties(properties_);

      // The final active set is logged unfiltered, including internal-only keys.
      deferredPropertyLogs__.add(new String[] {"init", Messages.getText("MRI_ACTIVE_PROPERTIES", properties_)});

    } catch (DBException unexpectedExc) {
      initializationException = unexpectedExc;
    } catch (Throwable t) {
      // Any other failure is wrapped in a DBException. One example is a NumberFormatException
      // raised by checkProperty for a non-numeric nosql.caseSensitiveNames.
      initializationException = ExceptionFactory.createDBException(Messages.getText("TXT_0204", "NoSQL JSON API"), t);
    }
    // Assigned on every path exactly once, as a blank static final requires.
    initializationExceptionToThrow = initializationException;
    if (null != initializationExceptionToThrow) {
      // Remember this exception so it gets logged later
      deferredExceptionsToLog__.add(initializationExceptionToThrow);
    }
    // Set last, so throwInitializationException only fires after the stored exception is final.
    // From here on, loaders log directly instead of queuing.
    isDataPropertiesInitialized_ = true;
  }

  /*
   * Trim the properties, as for strings built from xml documents etc that can
   * contain tabs, newlines, etc.
   */

  private static void trimProperties() {
    // Only values are replaced, so the set of keys being enumerated does not change. An entry
    // whose value isn't a String gets null from getProperty and is left untouched.
    Enumeration props = properties_.keys();
    while (props.hasMoreElements()) {
      String key = (String)props.nextElement();
      String value = properties_.getProperty(key);
      if (value != null) {
        value = value.trim();
        properties_.setProperty(key, value);
      }
    }
  }

  /**
   * Walks the current thread's stack frames and returns on the first match. A frame from
   * com.ibm.nosql.json.cmd.X gives true, while frames only from
   * com.ibm.nosql.json.cmd.NoSQLVersion give false.
   */
  private static boolean isToolRunning() {
    // Returns true if a class from com.ibm.nosql.json.cmd.* (other than
    // NoSQLVersion) is found in the call stack.
    StackTraceElement st[] = Thread.currentThread().getStackTrace();
    for (StackTraceElement e : st) {
      String className = e.getClassName();
      if (className.startsWith("com.ibm.nosql.json.cmd.") && !className.endsWith(".NoSQLVersion"))
        return true;
    }
    return false;
  }

  /*
   * Throws a previously caught initialization exception as a delayed error.
   */

  private static synchronized void throwInitializationException() {
    /* Any DBException caught in the static initializer is stored in
     * initializationExceptionToThrow and thrown from here once the
     * initialization has completed.
     */      

    if (isDataPropertiesInitialized_ &&
        null != initializationExceptionToThrow) {
      // The same stored instance is thrown on every call, so each caller sees the original cause.
      // The flag check keeps this silent while the static initializer is still running.
      throw initializationExceptionToThrow;
    }
  }

  /**
   * Reads nosql.configFile. Under a security manager, any exception is queued and null is
   * returned, so loading proceeds as if no file was named and falls back to the default resource.
   */
  private static String getFileNameFromSystemProperty() {
    String systemProp;
    if (runningUnderSecurityManager_) {
      try {
        systemProp = AccessController.doPrivileged(getSystemPropertyPriv("nosql.configFile"));
      } catch (Exception e) {
        deferredExceptionsToLog__.add(e);
        systemProp = null;
      }
    } else {
      systemProp = getSystemProperty("nosql.configFile");
    }
    Logger logger = Log.getGlobalLogger();

    // There are three outcomes: after initialization with CONFIG enabled, the message is logged
    // now; before initialization, it is queued; after initialization with CONFIG off, it is
    // dropped.
    if (isDataPropertiesInitialized_ && logger.isLoggable(Level.CONFIG)) {   // not deferred yet, so use normal logging
      NoSQLLogger.logConfigHighVis(logger, NoSQLProperties.class,
          "getFileNameFromSystemProperty",
          Messages.getText("MRI_CONFIG_FILE", "nosql.configFile", systemProp),
          false);
    } else if (!isDataPropertiesInitialized_) {  // defer...
      deferredPropertyLogs__.add(new String[] {"getFileNameFromSystemProperty", Messages.getText("MRI_CONFIG_FILE", "nosql.configFile", systemProp)});
    }
    return systemProp;
  }

  /**
   * 
   * Get Java Properties from NoSQL properties store.
   * 
   */
  public static Properties getProperties() {
    // Returns the live shared object, not a copy. Changes made through it are seen by getProperty
    // and every other caller, and they skip the trimming and checking that mergeProperties
    // applies.
    if (null != initializationExceptionToThrow) throwInitializationException();
    return properties_;
  }

  /**
   * 
   * Get Java Properties resource name, 'nosql.properties'.
   * 
   */
  public static String getResourceName() {
    if (null != initializationExceptionToThrow) throwInitializationException();
    return "nosql.properties";
  } 

  /**
   * Only nosql.caseSensitiveNames is checked; it is parsed in base 10. Example: "2" becomes "-1",
   * while "0" is kept. A non-numeric value throws NumberFormatException to the caller. Other keys
   * pass through unchanged.
   */
  private static String checkProperty(String key, String value) {

    if (key.equals(CASE_SENSITIVE_NAMES)) {
      int n = Integer.parseInt(value, 10);
      if (n < -1 || n > 1) {
        value = CASE_SENSITIVE_NAMES_DEFAULT;
      }
    }
    return value;
  }


  /**
   * Consults only the names from getAvailablePropertyNames, so other system properties are
   * ignored. Values are not trimmed here, unlike in mergeProperties. Returns true if any key was
   * found.
   */
  private static boolean initFromSystemProperties(Properties properties) {
    boolean aPropertyWasSet = false;
    // Records only the values taken from this source, for the log dump below.
    Properties loadedFromSystem = new Properties();
    List<String> propNames = getAvailablePropertyNames();
    Iterator<String> iter = propNames.iterator();

    while (iter.hasNext()) {
      String value;
      String key = iter.next();
      if (runningUnderSecurityManager_) {
        try {
          value = AccessController.doPrivileged(getSystemPropertyPriv(key));
        } catch (Exception e) {
          // A failed privileged read is treated the same as an absent property.
          deferredExceptionsToLog__.add(e);
          value = null;
        }
      } else {
        value = getSystemProperty(key);
      }
      if (value != null) {
        value = checkProperty(key, value);
        properties.setProperty(key, value);
        loadedFromSystem.setProperty(key, value);
        aPropertyWasSet = true;
      }
    }

    Logger logger = Log.getGlobalLogger();

    if (isDataPropertiesInitialized_ && logger.isLoggable(Level.CONFIG)) {   // not deferred yet, so use normal logging
      NoSQLLogger.logConfigHighVis(
          logger, NoSQLProperties.class,
          "initFromSystemProperties",
          Messages.getText("MRI_PROP_DUMP", "system properties", loadedFromSystem),
          true);
    } else if (!isDataPropertiesInitialized_) {  // defer...
      deferredPropertyLogs__.add(new String[] {"initFromSystemProperties", Messages.getText("MRI_PROP_DUMP", "system properties", loadedFromSystem)});
    }
    return aPropertyWasSet;
  }


  /**
   * Mirrors initFromSystemProperties, but each listed key is looked up through JNDI, with a new
   * InitialContext per key. It runs after the system-property pass, so its values win.
   */
  private static boolean initFromJNDIProperties(Properties properties) {
    boolean aPropertyWasSet = false;
    Properties loadedFromJNDI = new Properties();
    List<String> propNames = getAvailablePropertyNames();
    Iterator<String> iter = propNames.iterator();

    while (iter.hasNext()) {
      String value;
      String key = iter.next();

      if (runningUnderSecurityManager_) {
        try {
          value = AccessController.doPrivileged(getJNDIPropertyPriv(key));
        } catch (Exception e) {
          deferredExceptionsToLog__.add(e);
          value = null;
        }
      } else {
        value = getJNDIProperty(key);
      }
      // A found JNDI value is checked and overwrites whatever the earlier sources set.
      if(value != null){
        value = checkProperty(key, value);
        properties.setProperty(key, value);
        loadedFromJNDI.setProperty(key, value);
        aPropertyWasSet = true;
      }
    }

    Logger logger = Log.getGlobalLogger();

    if (isDataPropertiesInitialized_ && logger.isLoggable(Level.CONFIG)) {   // not deferred yet, so use normal logging
      NoSQLLogger.logConfigHighVis(
          logger, NoSQLProperties.class,
          "initFromJNDIProperties",
          Messages.getText("MRI_PROP_DUMP", "JNDI properties", loadedFromJNDI),
          true);
    } else if (!isDataPropertiesInitialized_) {  // defer...
      deferredPropertyLogs__.add(new String[] {"initFromJNDIProperties", Messages.getText("MRI_PROP_DUMP", "JNDI properties", loadedFromJNDI)});
    }

    return aPropertyWasSet;
  }


  /**
   * 
   * Merge a set of Properties into another set of Properties.
   * 
   * @param properties Properties to merge into
   * @param overrides Properties to merge in
   * 
   */
  public static void mergeProperties(Properties properties, Properties overrides) {
    if (null != initializationExceptionToThrow) throwInitializationException();
    // Holds the target's monitor for the whole merge, so other code synchronizing on the same
    // object sees the merge as one step.
    synchronized (properties) {
      // propertyNames also yields keys from the overrides' own default property list, so those are
      // merged too.
      Enumeration<String> keys = (Enumeration<String>) overrides.propertyNames();
      while (keys.hasMoreElements()) {
        String key = keys.nextElement();

        // Trim the value, as for strings built from xml documents etc that can
        // contain tabs, newlines, etc.
        String value = overrides.getProperty(key).trim();
        value = checkProperty(key, value);
        properties.setProperty(key, value);
      }
    }
  }

  /**
   * Merges into the shared global set, with the same trimming and checking as the two-argument
   * form.
   */
  public static void mergeProperties(Properties overrides) {
    if (null != initializationExceptionToThrow) throwInitializationException();
    mergeProperties(properties_, overrides);
  }


  /**
   * 
   * Get a NoSQL property.
   * 
   * @param name Property to retrieve
   * @return Property value
   * 
   */
  public static String getProperty(String name) {
    if (null != initializationExceptionToThrow) throwInitializationException();
    return properties_.getProperty(name);
  }

  /**
   * 
   * Set a NoSQL property.
   * 
   * @param name Property to set
   * @param value New property value
   * 
   */
  public static void setProperty(String name, String value) {
    if (null != initializationExceptionToThrow) throwInitializationException();
    // Stores the value raw, with no trimming or checkProperty. For example, setting
    // nosql.caseSensitiveNames to "5" keeps "5", whereas mergeProperties would store "-1".
    properties_.setProperty(name, value);
  }
 
  /**
   * 
   * Get a NoSQL property.  Prefer the identical property in the override Properties, if found.
   * 
   * @param overrides Properties to override default properties
   * @param name Property to retrieve
   * @return Property value
   * 
   */
  public static String getProperty(Properties overrides, String name) {
    // A value present in overrides wins. A null overrides object or an absent key falls back to
    // the global set.
    if (null != initializationExceptionToThrow) throwInitializationException();
    if (overrides != null) {
      String value = overrides.getProperty(name);
      if (value != null) return value;
    }
    return getProperty(name);
  }

/**
 * Get a NoSQL boolean property.
 * 
 * @param name property to retrieve boolean value
 * @return Boolean property value or false if property was not found. 
 */
public static Boolean getPropertyBoolean(String name) {
  if (null != initializationExceptionToThrow) throwInitializationException();
  // Starts at false so a missing key yields false. Boolean.valueOf is case-insensitive: "TRUE"
  // gives true, while "yes" or "1" give false.
  Boolean propertyValueBoolean = false;
  String propertyValueString = getProperty(name);
  if (null != propertyValueString) propertyValueBoolean = Boolean.valueOf(propertyValueString);
  return propertyValueBoolean;
}

  /**
   * Builds a fresh list on each call with the 20 keys that system properties and JNDI may set.
   * Callers may modify the result freely.
   */
  public static List<String> getAvailablePropertyNames() {
    if (null != initializationExceptionToThrow) throwInitializationException();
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
    list.add(CONN_POOL_TIMEOUT);
    list.add(USE_BUILT_IN_JSON_VAL);
    list.add(STATEMENT_CACHE_SIZE);
    list.add(MULTI_TYPED_ID);
    list.add(CASE_SENSITIVE_NAMES);
    list.add(AF_PRINT_PRETTY_AGGSQL);
    list.add(AF_UNWIND_KEY_REQUIRE_PREFIX);
    list.add(AF_ACCEPT_LIMIT_0);
    list.add(AF_INCLUDE_ID);
    list.add(AF_EXCEPTION_AS_MSG);
    list.add(AF_ALL_FIELDS_WITH_PREFIX);
    // Sorted by string, so the system and JNDI lookups run in key order rather than declaration
    // order.
    Collections.sort(list);
    return list;
  }

  /**
   * Returns a List of names of properties that are not exposed in the
   * outside world.
   */
  private static List<String> getInternalOnlyPropertyNames() {
    // The listed keys are stripped from the defaults dump by getFilteredExternalProperties. The
    // list currently holds one key.
    ArrayList<String> list = new ArrayList<String>();
    list.add(DISABLE_JDBC_PREREQUISITE_ENFORCEMENT);
    return list;
  }

  /**
   * 
   * Create a new set of NoSQL properties with all defaults.
   * 
   * @return The default Properties object
   * 
   */
  public static Properties createDefaultProperties() {
    // Returns a new object on each call, so callers may change it without touching the global set.
    // No entry is made for the trace file name or the two SQL-code lists, so getProperty returns
    // null for those until some source sets them.
    if (null != initializationExceptionToThrow) throwInitializationException();
    Properties p = new Properties();

    p.setProperty(NoSQLProperties.LOG_FILE_LEVEL_PROPERTY, NoSQLProperties.LOG_FILE_LEVEL_DEFAULT);
    p.setProperty(NoSQLProperties.LOG_TRACE_BUFFER_ROW_COUNT, NoSQLProperties.LOG_TRACE_BUFFER_ROW_COUNT_DEFAULT);
    p.setProperty(NoSQLProperties.DISABLE_JDBC_PREREQUISITE_ENFORCEMENT, NoSQLProperties.DISABLE_JDBC_PREREQUISITE_ENFORCEMENT_DEFAULT);
    
    p.setProperty(NoSQLProperties.ASYNC_MAX_THREAD_COUNT, NoSQLProperties.ASYNC_MAX_THREAD_COUNT_DEFAULT);
    p.setProperty(NoSQLProperties.ASYNC_MAX_BATCH_SIZE, NoSQLProperties.ASYNC_MAX_BATCH_SIZE_DEFAULT);
    p.setProperty(NoSQLProperties.CONN_POOL_SIZE, NoSQLProperties.CONN_POOL_SIZE_DEFAULT);
    p.setProperty(NoSQLProperties.CONN_POOL_TIMEOUT, NoSQLProperties.CONN_POOL_TIMEOUT_DEFAULT);
    p.setProperty(NoSQLProperties.USE_BUILT_IN_JSON_VAL, NoSQLProperties.USE_BUILT_IN_JSON_VAL_DEFAULT);
    p.setProperty(NoSQLProperties.CACHE_WITH_SCHEMA, NoSQLProperties.CACHE_WITH_SCHEMA_DEFAULT);
    p.setProperty(NoSQLProperties.STATEMENT_CACHE_SIZE, NoSQLProperties.STATEMENT_CACHE_SIZE_DEFAULT);
    p.setProperty(NoSQLProperties.ALLOW_ENABLE_OVERRIDE, NoSQLProperties.ALLOW_ENABLE_OVERRIDE_DEFAULT);
    
    p.setProperty(NoSQLProperties.MULTI_TYPED_ID, NoSQLProperties.MULTI_TYPED_ID_DEFAULT);
    p.setProperty(NoSQLProperties.MULTI_TYPED_ID_LEN, NoSQLProperties.MULTI_TYPED_ID_LEN_DEFAULT);
    p.setProperty(NoSQLProperties.CASE_SENSITIVE_NAMES, NoSQLProperties.CASE_SENSITIVE_NAMES_DEFAULT);
    p.setProperty(NoSQLProperties.AF_PRINT_PRETTY_AGGSQL, NoSQLProperties.AF_PRINT_PRETTY_AGGSQL_DEFAULT);
    p.setProperty(NoSQLProperties.AF_UNWIND_KEY_REQUIRE_PREFIX, NoSQLProperties.AF_UNWIND_KEY_REQUIRE_PREFIX_DEFAULT);
    p.setProperty(NoSQLProperties.AF_ACCEPT_LIMIT_0, NoSQLProperties.AF_ACCEPT_LIMIT_0_DEFAULT);
    p.setProperty(NoSQLProperties.AF_INCLUDE_ID, NoSQLProperties.AF_INCLUDE_ID_DEFAULT);
    p.setProperty(NoSQLProperties.AF_EXCEPTION_AS_MSG, NoSQLProperties.AF_EXCEPTION_AS_MSG_DEFAULT);
    p.setProperty(NoSQLProperties.AF_ALL_FIELDS_WITH_PREFIX, NoSQLProperties.AF_ALL_FIELDS_WITH_PREFIX_DEFAULT);
    return p;
  }

  /**
   * A null stream yields empty Properties. The stream is closed in the finally block even when
   * load fails, and an IOException propagates to the caller.
   */
  private static Properties getPropertiesFromResourceInputStream(InputStream fis, String resourceName, ClassLoader classLoader) throws IOException {
    Properties p = new Properties();
    if (fis == null)
      return p;
    try {
      p.load(fis);
      
      Logger logger = Log.getGlobalLogger();
 
      if (isDataPropertiesInitialized_ && logger != null) {   // not deferred yet, so use normal logging
        NoSQLLogger.logConfigHighVis(logger, 
            NoSQLProperties.class, 
            "getPropertiesFromResourceInputStream", 
            Messages.getText("MRI_PROP_DUMP", classLoader.getResource(resourceName).toExternalForm(), p),
            true);
      } else  if (!isDataPropertiesInitialized_) {  // defer...
        // Resolves the resource a second time only to obtain its URL for the queued message.
        deferredPropertyLogs__.add(new String[] {"getPropertiesFromResourceInputStream", Messages.getText("MRI_PROP_DUMP", classLoader.getResource(resourceName).toExternalForm(), p)});
      }
    } finally {
      fis.close();
    }
    return p;
  }

  /**
   * Under a security manager, a checked exception from loading reaches the caller wrapped in
   * PrivilegedActionException. The static initializer wraps that in turn as a DBException.
   */
  private static Properties getPropertiesFromFile(String fileName) throws Exception {
    if (runningUnderSecurityManager_) {
      return AccessController.doPrivileged(loadPropertiesFromFilePriv(fileName));
    }
    return loadPropertiesFromFile(fileName);
  }

  private static String getSystemProperty(final String name) {
    return System.getProperty(name);
  }

  /**
   * Each privileged wrapper captures its argument and delegates to the plain method, so the same
   * lookup code runs with or without a security manager.
   */
  private static final PrivilegedAction<String> getSystemPropertyPriv(final String name) {
    return new PrivilegedAction<String>() {
      public String run() {
        return getSystemProperty(name);
      }
    };
  }

  //Get JNDI property
  private static String getJNDIProperty(final String key){
    // A NamingException, such as when no JNDI environment is configured or the name is unbound, is
    // swallowed and gives null. The property then keeps its earlier value.
    String val = null;
    try{
      InitialContext ctx = new InitialContext();
      val =(String) ctx.lookup(key);
    }catch(NamingException e){

    }
    return val;
  }

  private static final PrivilegedAction<String> getJNDIPropertyPriv(final String key) {
    return new PrivilegedAction<String>() {
      public String run() {
        return getJNDIProperty(key);
      }
    };
  }

  private static Properties loadPropertiesFromFile(final String fileName) throws Exception {
    Properties p = new Properties();
    // A missing file throws here, before the try block, so there is no stream to close.
    FileInputStream fis = new FileInputStream(fileName);
    try {
      p.load(fis);
      Logger logger = Log.getGlobalLogger();
      if (isDataPropertiesInitialized_) {   // not deferred yet, so use normal logging
        NoSQLLogger.logConfigHighVis(logger, 
            NoSQLProperties.class, 
            "loadPropertiesFromFile", 
            Messages.getText("MRI_LOADED_PROP_FILE", fileName),
            true);
        NoSQLLogger.logConfigHighVis(logger, 
            NoSQLProperties.class, 
            "loadPropertiesFromFile", 
            Messages.getText("MRI_PROP_DUMP", fileName, p),
            true);
      } else if (!isDataPropertiesInitialized_) {  // defer...
        // Two entries are queued, matching the two messages logged directly in the branch above.
        deferredPropertyLogs__.add(new String[] {"loadPropertiesFromFile", Messages.getText("MRI_LOADED_PROP_FILE", fileName)});
        deferredPropertyLogs__.add(new String[] {"loadPropertiesFromFile", Messages.getText("MRI_PROP_DUMP", fileName, p)});
      }
    } finally {
      fis.close();
    }

    return p;
  }

  private static final PrivilegedExceptionAction<Properties> loadPropertiesFromFilePriv(final String fileName) {
    return new PrivilegedExceptionAction<Properties>() {
      public Properties run() throws Exception {
        return loadPropertiesFromFile(fileName);
      }
    };
  }

  private static InputStream getResourceAsInputStream(ClassLoader clsLoader, String resourceName) {
    // Returns null when the resource is absent. That null is how callers tell that nothing was
    // found.
    InputStream is = clsLoader.getResourceAsStream(resourceName);
    if (is != null) {
      Logger logger = Log.getGlobalLogger();
      if (isDataPropertiesInitialized_ && logger != null) {   // not deferred yet, so use normal logging
        NoSQLLogger.logConfigHighVis(logger, NoSQLProperties.class, "getResourceAsInputStream", Messages.getText("MRI_LOADED_RESOURCE", clsLoader.getResource(resourceName).toExternalForm()), true);
      } else if (!isDataPropertiesInitialized_) {  // defer...
        deferredPropertyLogs__.add(new String[] {"loadPropertiesFromFile", Messages.getText("MRI_LOADED_RESOURCE", clsLoader.getResource(resourceName).toExternalForm())});
      }
      return new BufferedInputStream(is);
    }
    return is;
  }

  private static final PrivilegedAction<InputStream> getResourceAsInputStreamPriv(final ClassLoader clsLoader, final String resourceName) {
    return new PrivilegedAction<InputStream>() {
      public InputStream run() {
        return getResourceAsInputStream(clsLoader, resourceName);
      }
    };
  }

  /**
   * Any failure, including a missing resource where getResource returns null, falls back to the
   * plain name. Example: an unknown "x.properties" yields "x.properties".
   */
  private static String getResourceURL(String resourceName,  ClassLoader classLoader) {
    String url = null;
    try {
      if (null != resourceName) {
        // Passes the resource URL through DBUtil.maskJdbcURLPasswords before it is used in
        // messages.
        url = DBUtil.maskJdbcURLPasswords(classLoader.getResource(resourceName).toExternalForm());
      }
    } catch (Throwable t) {
      // eat it
    }
    return (null != url)? url : resourceName;
  }

  /**
   * Once the class has loaded this returns true. If loading failed, the stored exception is thrown
   * instead.
   */
  public static boolean isDataPropertiesInitialized() {
    if (null != initializationExceptionToThrow) throwInitializationException();
    return isDataPropertiesInitialized_;
  }

  public static List<Throwable> getDeferredExceptionsToLog() {
    if (null != initializationExceptionToThrow) throwInitializationException();
    // Returns the live list, not a copy.
    return deferredExceptionsToLog__;
  }

  public static void setDeferredExceptionsToLog(List<Throwable> deferredExceptionsToLog) {
    if (null != initializationExceptionToThrow) throwInitializationException();
    // Replaces the shared list itself, so holders of the old list no longer see entries added
    // afterwards.
    deferredExceptionsToLog__ = deferredExceptionsToLog;
  }

  public static List<String[]> getDeferredPropertyLogs() {
    if (null != initializationExceptionToThrow) throwInitializationException();
    // Returns the live list of {source, message} pairs queued before direct logging was possible.
    return deferredPropertyLogs__;
  }

  /**
   * Get filtered properties, i.e. without any internal only properties
   * set.
   */
  private static Properties getFilteredExternalProperties(Properties properties) {
    // Works on a copy, so the source set is left intact. A null argument yields empty Properties.
    // putAll copies only the object's own entries, not any default property list behind it.
    Properties outProps = new Properties();
    if (properties != null) {
      outProps.putAll(properties);
    }
    for (String internalName : getInternalOnlyPropertyNames()) {
      outProps.remove(internalName);
    }
    return outProps;
  }


  /**
   * Returns a boxed Boolean so the result fits PrivilegedAction.
   */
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

  /**
   * Any exception, such as a SecurityException, reports the file as absent.
   */
  private static boolean fileExists(String fileName) {
    try {
      if (runningUnderSecurityManager_) {
        return AccessController.doPrivileged(doesFileExistPriv(fileName));
      } else {
        return doesFileExist(fileName).booleanValue();
      }
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * If resolution throws, the name is returned unchanged. A relative name with working directory D
   * resolves to D/nosql.properties.
   */
  private static String fileAbsolutePath(String fileName) {
    try {
      if (runningUnderSecurityManager_) {
        return AccessController.doPrivileged(getFileAbsolutePathPriv(fileName));
      } else {
        return getFileAbsolutePath_doNotCallDirectly(fileName);
      }
    } catch (Exception e) {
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

  /**
   * Called only from fileAbsolutePath and its privileged action, which add the security-manager
   * and exception handling.
   */
  private static String getFileAbsolutePath_doNotCallDirectly(String fileName) {
    return new File(fileName).getAbsolutePath();
  }

/*
 * Returns the classloader associated with the given class, using a
 * privileged action when running under a security manager.
 */

  private static ClassLoader getClassloaderForClass(final Class clazz) {
    // Uses a privileged action only when a security manager was present at load time.
    if (runningUnderSecurityManager_) {
      return AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
        public ClassLoader run()
        {
          return clazz.getClassLoader();
        }
      });
    } else {
      return clazz.getClassLoader();
    }
  }

  /**
   * Returns the opened stream, or null when the resource is absent. The caller owns the stream and
   * must close it.
   */
  private static InputStream fileExistsOnClasspath(String resourceName, ClassLoader cl) {
    InputStream fis;
    if (runningUnderSecurityManager_) {
      fis =  AccessController.doPrivileged(getResourceAsInputStreamPriv(cl, resourceName));
    } else {
      fis =  getResourceAsInputStream(cl, resourceName);
    }
    return fis;
  }

  /**
   * A plain holder with public mutable fields defaulting to null and false. It has no behavior of
   * its own.
   */
  public static class SourceInfoForNonGlobalProperties
  {
    public Properties appwideAndDSProperties_ = null;
    public boolean propertiesSetOnDataSourceOrUrlUsed_ = false;
    public boolean propertiesSetInJccGlobalPropertiesUsed_ = false;
    public String dataSourceName_ = null;
  }

}
