/*
 * Provides static helpers that send trace, SQL, configuration and exception messages to a
 * java.util.logging Logger. Each record's source class is replaced by a short instance name, so
 * records from different objects of one class can be told apart. Most helpers check isLoggable
 * first, so message strings are built only when the level is enabled. A Hashtable of UTF-8 print
 * writers keyed by file name is shared by getPrintWriter, closeAndRemoveDataPrintWriter and a
 * shutdown hook, registered in the static initializer, that flushes and closes them at JVM exit.
 * getPmrStamp builds a diagnostic text block once and caches it.
 */
package com.ibm.nosql.json.internal.trace;

import com.ibm.nosql.json.exception.ExceptionFactory;
import com.ibm.nosql.json.internal.DBUtil;
import com.ibm.nosql.json.internal.NoSQLProperties;
import com.ibm.nosql.json.resources.Messages;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is intended to be used for the invocation of the JRE standard Logger
 * in NoSQL JSON
 */
public class NoSQLLogger 
{          
  /**
   * Every member is static, so the class is never instantiated.
   */
  private NoSQLLogger()
  { // prevent instantiation
  }


  /**
   * Delegates to Logger.entering, which records at FINER with each array element as a record
   * parameter; the short name of the traced instance stands in for the class name.
   */
  public static void enter(Logger       logger,
                           Object       tracedInstance,
                           String       sourceMethod,
                           Object[]     params)
  { logger.entering(getShortName(tracedInstance), sourceMethod, params);
  }


  /**
   * Single-parameter form of the entry trace; the parameter is passed to Logger.entering
   * unchanged.
   */
  public static void enter(Logger       logger,
                           Object       tracedInstance,
                           String       sourceMethod,
                           Object       param)
  { logger.entering(getShortName(tracedInstance), sourceMethod, param);
  }


  public static void enter(Logger       logger,
                           Object       tracedInstance,
                           String       sourceMethod)
  { logger.entering(getShortName(tracedInstance), sourceMethod);
  }


  /**
   * Logs at FINER. The "Original SQL: " prefix has the same width as the "SQL         : " prefix
   * in sql, so the two statements line up column for column when read one after the other.
   */
  public static void sqlOriginal(Logger   logger,
                                 Object     dataInstance,
                                 String   sourceMethod,
                                 String   sql)
  { if (logger.isLoggable(Level.FINER) == false) return;
    logger.logp(Level.FINER,
                getShortName(dataInstance),
                sourceMethod,
                "Original SQL: "+sql);
  }

  public static void sql(Logger   logger,
                         Object     dataInstance,
                         String   sourceMethod,
                         String   sql)
  { if (logger.isLoggable(Level.FINER) == false) return;
    logger.logp(Level.FINER,
                getShortName(dataInstance),
                sourceMethod,
                "SQL         : "+sql);
  }

  /**
   * Logger.exiting records at FINER with the result attached as the record parameter; a void
   * method can pass null here.
   */
  public static void exit(Logger       logger,
                          Object       tracedInstance,
                          String       sourceMethod,
                          Object       result)
  { logger.exiting(getShortName(tracedInstance), sourceMethod, result);
  }

  public static void throwing(Logger       logger,
                              Object         dataInstance,
                              String       sourceMethod,
                              Throwable    t)
  { if (t != null) {
      String msg = t.getMessage();
    }
    // Logger.throwing records at FINER and attaches the throwable, so handlers can print its stack
    // trace.
    logger.throwing(getShortName(dataInstance), sourceMethod, t);
  }


  /**
   * Builds "SimpleName@identityHex" and appends ":hashCodeHex" only when hashCode is overridden to
   * differ. For example, an Integer holding 5 with identity hash 1b6d3586 gives
   * "Integer@1b6d3586:5", while a plain Object gives just "Object@1b6d3586". Null gives the string
   * "null", so callers may pass a static context as null.
   */
  public static String getShortName(Object instance)
  { if (instance==null) return "null";

    final int identityHashCode=System.identityHashCode(instance);
    final int instanceHashCode=instance.hashCode();

    String hashCodeStr = "@"+Integer.toHexString(identityHashCode);
    // When hashCode is not overridden the two values are equal, and the second one would only
    // repeat the first.
    if (identityHashCode!=instanceHashCode)
    { hashCodeStr += ":"+Integer.toHexString(instanceHashCode);
    }
    return instance.getClass().getSimpleName()+hashCodeStr;
  }


  /**
   * Renders one log parameter for logInfo. Arrays become the array's short name followed by
   * ":[...]", with each element rendered recursively, so nested arrays are expanded too. Other
   * objects become the short name, followed by ":" and their toString text.
   */
  private static String getParamInfo(Object p)
  { if (p==null) return "null";

    if (p instanceof Object[])
    { StringBuilder sb=new StringBuilder();
      sb.append(getShortName(p));
      sb.append(':');
      sb.append("[");
      // Elements are appended back to back with no separator between them; a null element
      // contributes the text "null".
      for (Object o : (Object[])p)
      { sb.append(getParamInfo(o));
      }
      sb.append("]");
      return sb.toString();
    }

    String info=String.valueOf(p);
    // The default Object.toString() adds nothing beyond the short name
    if (info.startsWith(p.getClass().getName()+"@"))
    { return getShortName(p);
    }
    return getShortName(p)+":"+info;
  }
  
  /**
   * Cache of open writers keyed by file name. Every access in this class that runs after
   * initialization locks the table itself, so the lookup and insert in getPrintWriter happen as
   * one step relative to closing and to the shutdown hook.
   */
  static Hashtable<String,NoSQLPrintWriter> printWriters = new Hashtable<String,NoSQLPrintWriter>();
  
  /**
   * Opens the file in truncate mode, but only if no writer is cached under this name yet.
   */
  public static NoSQLPrintWriter getPrintWriter(String fileName) throws Exception {
    return getPrintWriter(fileName, false);
  }
  
  /**
   * Returns the cached writer for fileName, or opens the file, wraps it in a buffered UTF-8 writer
   * and caches it. The append flag matters only on the first call for a name, because later calls
   * return the existing writer unchanged. Opening failures propagate to the caller, and nothing is
   * cached for that name.
   */
  public static NoSQLPrintWriter getPrintWriter(String fileName, boolean append) throws Exception {
    
    // Use fileName as a key.
    synchronized(printWriters) {
      NoSQLPrintWriter pw = printWriters.get(fileName);
      if (pw == null) {
        OutputStream fos;
        if (NoSQLProperties.runningUnderSecurityManager_) { 
          // doPrivileged with an exception action wraps a FileNotFoundException in a
          // PrivilegedActionException, which is why this method declares Exception.
          fos = AccessController.doPrivileged(getFileAsBufferedOutputStreamPriv(fileName, append));
        } else {
          fos = getFileAsBufferedOutputStream(fileName, append);
        }
        pw = new NoSQLPrintWriter(new OutputStreamWriter(fos, "UTF-8"));
        printWriters.put(fileName, pw);
      }
      return pw;
    }
  }

  /**
   * Closes the given PrintWriter and removes it from the cache.
   * Use this only for a PrintWriter obtained from this class using fileName as a key.
   *  
   * @param printWriter the writer to close
   */
  public static void closeAndRemoveDataPrintWriter(NoSQLPrintWriter printWriter) {
    synchronized(printWriters) {
      // closeDataPrintWriter does nothing while the writer's user count is 1 or more. In that case
      // the writer is still removed below, yet stays open.
      printWriter.closeDataPrintWriter();
      // Keys are collected first and removed afterwards, because removing from the Hashtable while
      // iterating its entry set would raise ConcurrentModificationException.
      List<String> keys = new ArrayList<String>();
      Set<Map.Entry<String, NoSQLPrintWriter>> set = printWriters.entrySet();
      for (Map.Entry<String, NoSQLPrintWriter> entry : set) {
        // The comparison is by identity, so only entries holding this exact instance are dropped.
        // A writer that is not cached leaves the table unchanged.
        if (entry.getValue() == printWriter) {
          String key = entry.getKey();
          keys.add(key);
        }
      }
      for (String key : keys) {
        printWriters.remove(key);
      }
    }
  }
  
  /**
   * Runnable for the shutdown hook. It first detaches every handler from the global logger, so no
   * further records reach them, and then flushes and closes every cached writer.
   */
  public static class PrintWriterCloser implements Runnable {
    @Override
    public void run()
    { 
      // Detach all handlers from the global Logger
      try {
        Logger logger = Log.getGlobalLogger();
        // Locks the logger while its handlers are removed one by one, so the array fetched above
        // matches what is removed.
        synchronized(logger) {
          Handler h[] = logger.getHandlers();
          for (Handler handler : h) {
              logger.removeHandler(handler);
          }
        }
      }
      catch(java.lang.NullPointerException npe)
      { // ignored
      }
      catch(Throwable t)
      { // print the problem in case we actually do have a genuine problem
        t.printStackTrace(System.err);
      }

      // Flush and close every cached PrintWriter
      synchronized(printWriters) {
        // Writers are closed but not removed from the table; after this runs, getPrintWriter would
        // return a closed writer for a cached name.
        Iterator<NoSQLPrintWriter> writers=printWriters.values().iterator();
        while(writers.hasNext())
        { try
          { NoSQLPrintWriter pw = writers.next();
              // The flush comes before the user count is drained, so buffered output reaches the
              // file even if the close below throws.
              pw.flush();
              // Decrements until the count reaches 0. closeDataPrintWriter refuses to close while
              // any user is counted, so this forces the real close at exit.
              while (0 < pw.decrementUserCount()) {
                
              }
              pw.closeDataPrintWriter();
          }
          catch(Throwable ex)
          {
            ex.printStackTrace(System.err);
            // A failure on one writer is printed, and the loop moves on to the remaining writers.
            continue;
          }
        }
      }
    }
  }
  
  
  /**
   * Runs once at class load and registers the closer as a JVM shutdown hook. Any failure, for
   * example an IllegalStateException from Runtime when the JVM is already shutting down, is
   * printed and does not stop the class from initializing.
   */
  static
  { try
    { printWriters.values().iterator();
      // Close files on shutdown
      final PrintWriterCloser runnable=new PrintWriterCloser();
      
      // If we are running under a SecurityManager we'd better
      // do the addShutdownHook in a privileged block.
      if (NoSQLProperties.runningUnderSecurityManager_)
      { AccessController.doPrivileged(addShutdownHookPriv(runnable));
      }
      else
      { addShutdownHook(runnable);
      }
    }
    catch(Throwable t)
    { t.printStackTrace(System.err);
    }
  }
  
  
  
  /**
   * Wraps the runnable in a named thread so it can be identified in thread dumps taken during
   * shutdown, and returns the thread that was registered.
   */
  private static final Thread addShutdownHook(Runnable runnable)
  { final Thread t = new Thread(runnable, "nosql-logwrite-shutdownhook");
    Runtime.getRuntime().addShutdownHook(t);
    return t;
  }
  
  /**
   * Privileged wrapper around addShutdownHook, used when a SecurityManager is active.
   */
  private static final PrivilegedAction<Thread> addShutdownHookPriv(final Runnable runnable)
  { return new PrivilegedAction<Thread>()
           { @Override
             public Thread run()
             { return addShutdownHook(runnable);
             }
           };
  }
  
  /**
   * With append false, FileOutputStream truncates an existing file. A missing directory or a file
   * that cannot be opened raises FileNotFoundException.
   */
  private static BufferedOutputStream getFileAsBufferedOutputStream(final String fileName, final boolean append) throws FileNotFoundException{
    return new BufferedOutputStream(new FileOutputStream(fileName, append));
  }
  private static final PrivilegedExceptionAction<BufferedOutputStream> getFileAsBufferedOutputStreamPriv(final String fileName, final boolean append){
    return new PrivilegedExceptionAction<BufferedOutputStream>()
           { @Override
             public BufferedOutputStream run() throws FileNotFoundException
             { return getFileAsBufferedOutputStream(fileName, append);
             }
           };
  }  


  /**
   * Logs at FINEST as the message, then " - Info:", then each parameter in brackets. For example,
   * logInfo(l, this, "opened", 5) gives "opened - Info: [Integer@1b6d3586:5:5]": the first 5 is
   * the hashCode and the second is the toString text.
   */
  public static void logInfo(Logger logger,
                             Object dataInstance,
                             String sourceMethod,
                             String infoMsg,
                             Object... infoParams)
  { if (logger.isLoggable(Level.FINEST) == false) return;

    StringBuilder sb=new StringBuilder();
    sb.append(infoMsg);
    sb.append(" - Info:");
    // An explicit null array leaves just "message - Info:" with no brackets.
    if (infoParams!=null)
    { for (int i=0; i<infoParams.length; i++)
      { sb.append(" [");
        sb.append(getParamInfo(infoParams[i]));
        sb.append("]");
      }
    }
    logger.logp(Level.FINEST,
                getShortName(dataInstance),
                sourceMethod,
                sb.toString());
  }


  /**
   * Plain FINEST message without parameters, so no string building happens beyond the level check.
   */
  public static void logInfo(Logger logger,
                             Object dataInstance,
                             String sourceMethod,
                             String infoMsg)
  { if (logger.isLoggable(Level.FINEST) == false) return;

    logger.logp(Level.FINEST,
                getShortName(dataInstance),
                sourceMethod,
                infoMsg);
  }


  /**
   * Logs at FINEST a caught exception that is not rethrown. The text is "WARNING: ", then
   * "message: " when message is not null, then the throwable, its message and its cause, and the
   * throwable is also attached to the record. The throwable must not be null, since its getMessage
   * is called.
   */
  public static void logTrappedException(Logger logger,
                                         Object sourceInstance,
                                         String sourceMethod,
                                         Throwable throwable,
                                         String message)
  { if (logger.isLoggable(Level.FINEST) == false) return;

    throwable.getMessage();
    logger.logp(Level.FINEST,
                getShortName(sourceInstance),
                sourceMethod,
                "WARNING: "+(message==null ? "" : message+": ")+"Trapped the following: "+throwable
                +" Message: "+throwable.getMessage()+" Cause: "+throwable.getCause(),
                throwable);
  }


  public static void logMonitorMessage(Logger logger,
                                       Object sourceInstance,
                                       String sourceMethod,
                                       String message)
  { if (logger.isLoggable(Level.FINER) == false) return;

    // Logged at FINER, at the same level as SQL and entry/exit tracing.
    logger.logp(Level.FINER,
                getShortName(sourceInstance),
                sourceMethod,
                message);
  }


  /**
   * Logs at CONFIG. When the flag is set, passwords in JDBC URLs inside the message are masked by
   * DBUtil.maskJdbcURLPasswords before the message reaches any handler.
   */
  public static void logConfigHighVis(Logger logger,
                                      Object sourceInstance,
                                      String sourceMethod,
                                      String message,
                                      boolean checkMessageForPasswordsAndMask)
  { if (logger.isLoggable(Level.CONFIG))
    { if (checkMessageForPasswordsAndMask)
      { message=DBUtil.maskJdbcURLPasswords(message);
      }
      logger.logp(Level.CONFIG,
                  getShortName(sourceInstance),
                  sourceMethod,
                  message);
    }
  }
  

  // Log the given exception
  public static void logThrowable(Logger logger, Throwable exception){
    // A null logger falls back to the global logger, so callers without their own logger can still
    // report an exception. Formatting is left to ExceptionFactory.logException.
    if (logger == null) {
      // Log to the default global logger
      logger = Log.getGlobalLogger();
    }
    ExceptionFactory.logException(logger, exception);
  }
  
  
  /**
   * Unlike logConfigHighVis, this method always masks JDBC URL passwords, at FINEST.
   */
  public static void logAppSpecificProperties(Logger logger,
      Object sourceInstance,
      String sourceMethod,
      String message)
  { if (logger.isLoggable(Level.FINEST) == false) return;
  
    logger.logp(Level.FINEST,
                getShortName(sourceInstance),
                sourceMethod,
                DBUtil.maskJdbcURLPasswords(message));
  }
  
  
  /**
   * Plain FINER message with the source replaced by the short instance name.
   */
  public static void logAtLevelFiner(Logger logger,
      Object sourceInstance,
      String sourceMethod,
      String message)
  { if (logger.isLoggable(Level.FINER) == false) return;

    logger.logp(Level.FINER,
                getShortName(sourceInstance),
                sourceMethod,
                message);
  }
  
 
  // Logs the message and optional throwable at INFO level
  public static void lowImpactLogger(Logger logger,
                                     Object sourceInstance,
                                     String sourceMethod,
                                     String message,
                                     Throwable throwable)
  { if (throwable!=null)
    { String msg = throwable.getMessage();
    }
    // There is no isLoggable check before this call, so the short name is always computed;
    // Logger.logp still drops the record when INFO is disabled. A null throwable logs the message
    // alone.
    logger.logp(Level.INFO,
                getShortName(sourceInstance),
                sourceMethod,
                message,
                throwable);
  }
     
  //Allows for connected components to log messages at this level
  public static void logConnectedComponents(Logger logger,
      Object sourceInstance,
      String sourceMethod, 
      String message)
  { logger.logp(Level.FINE, 
                getShortName(sourceInstance), 
                sourceMethod, 
                message);
  }
  
  
  /**
   * PMR Stamping Eyecatcher: a block of information about the java environment,
   * the NoSQL driver and the available JDBC drivers, gathered automatically
   * to help diagnose problems.
   */	
  private static String pmrStampingStr_=null;
  /**
   * This text is the first line of the stamp, and END_PMR_STAMP marks where the wrapped section
   * ends and the raw class path begins.
   */
  public static final String PMR_STAMP_EYECATCHER="NoSQL PMR Stamping Eyecatcher";
  private static final String END_PMR_STAMP="End "+PMR_STAMP_EYECATCHER;
  /**
   * Maximum length of a stamp line; longer appends are split across lines by
   * appendStringToBuffWithMaxLineLen.
   */
  private static final int MAX_PMR_STAMP_LINE_LEN=70;
  /**
   * The buffer and the current line length are shared state of the append helper, used only while
   * the stamp is built. The buffer is set to null once the stamp string exists.
   */
  private static StringBuffer stringBuffForPMRStamp_=new StringBuffer();
  private static int pmrStampCurrentLineLen_=0;
  /**
   * Localized warning text followed by two spaces, computed once when the class is initialized.
   */
  public static final String warningMessagePrefix=Messages.getText("MRI_WARN")+"  ";

  /**
   * Builds the PMR stamp once and returns the cached result afterwards.
   * Field names must be unique. Eyecatchers names must be one word. No white space.
   */
  public static String getPmrStamp()
  { if(pmrStampingStr_==null)
    { synchronized(PMR_STAMP_EYECATCHER)
      { if(pmrStampingStr_==null)
        {
          // Double-checked build: the outer null test skips locking once the stamp exists. The
          // inner test, made under the monitor of the constant string, stops a second thread from
          // appending to the buffer again after the first thread has finished.
          appendStringToBuffWithMaxLineLen(PMR_STAMP_EYECATCHER);
          appendStringToBuffWithMaxLineLen("\n");
          
          // Each property is written as name="value" followed by "\n". The helper drops that "\n"
          // when a wrap has just ended the line, so no blank lines appear.
          appendStringToBuffWithMaxLineLen("java.home=\"");
          appendStringToBuffWithMaxLineLen(getSystemProperty("java.home")); 
          appendStringToBuffWithMaxLineLen("\"");      
          appendStringToBuffWithMaxLineLen("\n");
        
          appendStringToBuffWithMaxLineLen("java.runtime.name=\"");
          appendStringToBuffWithMaxLineLen(getSystemProperty("java.runtime.name"));
          appendStringToBuffWithMaxLineLen("\"");
          appendStringToBuffWithMaxLineLen("\n");
          
          appendStringToBuffWithMaxLineLen("java.fullversion=\"");
          // Version strings are passed through removeNewlineFromSB so that a multi-line value
          // stays within one quoted field.
          appendStringToBuffWithMaxLineLen(removeNewlineFromSB(getSystemProperty("java.fullversion")));
          appendStringToBuffWithMaxLineLen("\"");
          appendStringToBuffWithMaxLineLen("\n");
          
          appendStringToBuffWithMaxLineLen("java.runtime.version=\"");
          appendStringToBuffWithMaxLineLen(removeNewlineFromSB(getSystemProperty("java.runtime.version")));
          appendStringToBuffWithMaxLineLen("\"");
          appendStringToBuffWithMaxLineLen("\n");     
          
          appendStringToBuffWithMaxLineLen("java.vm.vendor=\"");
          appendStringToBuffWithMaxLineLen(getSystemProperty("java.vm.vendor"));
          appendStringToBuffWithMaxLineLen("\"");
          appendStringToBuffWithMaxLineLen("\n");  
      
          appendStringToBuffWithMaxLineLen("java.vm.name=\"");
          appendStringToBuffWithMaxLineLen(removeNewlineFromSB(getSystemProperty("java.vm.name")));
          appendStringToBuffWithMaxLineLen("\"");
          appendStringToBuffWithMaxLineLen("\n");  
        
          appendStringToBuffWithMaxLineLen("java.vm.info=\"");
          appendStringToBuffWithMaxLineLen(removeNewlineFromSB(getSystemProperty("java.vm.info")));
          appendStringToBuffWithMaxLineLen("\"");
          appendStringToBuffWithMaxLineLen("\n")  ;
        
          appendStringToBuffWithMaxLineLen("java.io.tmpdir=\"");
          appendStringToBuffWithMaxLineLen(getSystemProperty("java.io.tmpdir"));
          appendStringToBuffWithMaxLineLen("\"");
          appendStringToBuffWithMaxLineLen("\n");
        
          appendStringToBuffWithMaxLineLen("sun.jnu.encoding=\"");
          appendStringToBuffWithMaxLineLen(getSystemProperty("sun.jnu.encoding"));
          appendStringToBuffWithMaxLineLen("\"");
          appendStringToBuffWithMaxLineLen("\n");
        
          appendStringToBuffWithMaxLineLen("sun.io.unicode.encoding=\"");
          appendStringToBuffWithMaxLineLen(getSystemProperty("sun.io.unicode.encoding"));
          appendStringToBuffWithMaxLineLen("\"");
          appendStringToBuffWithMaxLineLen("\n");
        
          appendStringToBuffWithMaxLineLen("file.encoding=\"");
          appendStringToBuffWithMaxLineLen(getSystemProperty("file.encoding"));
          appendStringToBuffWithMaxLineLen("\"");
          appendStringToBuffWithMaxLineLen("\n");
        
          appendStringToBuffWithMaxLineLen("os.arch=\"");
          appendStringToBuffWithMaxLineLen(getSystemProperty("os.arch"));
          appendStringToBuffWithMaxLineLen("\"");
          appendStringToBuffWithMaxLineLen("\n");
              
          appendStringToBuffWithMaxLineLen("os.encoding=\"");
          appendStringToBuffWithMaxLineLen(getSystemProperty("os.encoding"));
          appendStringToBuffWithMaxLineLen("\"");
          appendStringToBuffWithMaxLineLen("\n");    
        
          appendStringToBuffWithMaxLineLen("os.name=\"");
          appendStringToBuffWithMaxLineLen(getSystemProperty("os.name"));
          appendStringToBuffWithMaxLineLen("\"");
          appendStringToBuffWithMaxLineLen("\n");    
        
          appendStringToBuffWithMaxLineLen("os.version=\"");
          appendStringToBuffWithMaxLineLen(removeNewlineFromSB(getSystemProperty("os.version")));
          appendStringToBuffWithMaxLineLen("\"");
          appendStringToBuffWithMaxLineLen("\n");    
          
          // This is the country of the user.   It is not
          // where the machine resides/is located.
          appendStringToBuffWithMaxLineLen("user.country=\"");
          appendStringToBuffWithMaxLineLen(getSystemProperty("user.country")); 
          appendStringToBuffWithMaxLineLen("\"");
          appendStringToBuffWithMaxLineLen("\n");  
          
          appendStringToBuffWithMaxLineLen("user.name=\"");
          appendStringToBuffWithMaxLineLen(getSystemProperty("user.name"));
          appendStringToBuffWithMaxLineLen("\"");
          appendStringToBuffWithMaxLineLen("\n");  
        
          appendStringToBuffWithMaxLineLen("user.dir=\"");
          appendStringToBuffWithMaxLineLen(getSystemProperty("user.dir"));
          appendStringToBuffWithMaxLineLen("\"");
          appendStringToBuffWithMaxLineLen("\n");  

          appendStringToBuffWithMaxLineLen("nosqlVer=\"");
          appendStringToBuffWithMaxLineLen(com.ibm.nosql.json.BuildVersion.getVersion());
          appendStringToBuffWithMaxLineLen("\"");
          appendStringToBuffWithMaxLineLen("\n");  

          appendStringToBuffWithMaxLineLen("nosqlJar=\"");
          try {
            // Loads and initializes Configuration so that its static fields are set before they
            // are read below. A ClassNotFoundException is ignored.
            Class.forName("com.ibm.nosql.json.internal.Configuration");
                 }
          catch(ClassNotFoundException cnf){} //  do nothing
          // A null driver path leaves empty quotes, nosqlJar="", rather than the text "null".
          if (com.ibm.nosql.json.internal.Configuration.nosqlDriverPath__ != null) {
            appendStringToBuffWithMaxLineLen(com.ibm.nosql.json.internal.Configuration.nosqlDriverPath__);
          }
          appendStringToBuffWithMaxLineLen("\"");
          appendStringToBuffWithMaxLineLen("\n");
          
          appendStringToBuffWithMaxLineLen("securityManager=\"");
          appendStringToBuffWithMaxLineLen(
              NoSQLProperties.runningUnderSecurityManager_?
                  "Yes":"No");          
          appendStringToBuffWithMaxLineLen("\"");
          appendStringToBuffWithMaxLineLen("\n");  
          
          // The prerequisite, version and required-version lines are written only when
          // Configuration reports that the driver is present.
          if (com.ibm.nosql.json.internal.Configuration.isJCCPresent__)
          {
        	  
        	  appendStringToBuffWithMaxLineLen("nosqlJccPrereq=\"");
              if (!com.ibm.nosql.json.internal.Configuration.isJCCAtPrerequisiteLevel__)
              {
            	  appendStringToBuffWithMaxLineLen("NOT ");
              }
              appendStringToBuffWithMaxLineLen("Met\"");
              appendStringToBuffWithMaxLineLen("\n");
              
        	  appendStringToBuffWithMaxLineLen("jccVer=\"");
        	  appendStringToBuffWithMaxLineLen(removeNewlineFromSB
        			  ("IBM Data Server Driver for JDBC and SQLJ"));
        	  appendStringToBuffWithMaxLineLen(" at version ");
        	  appendStringToBuffWithMaxLineLen(com.ibm.nosql.json.internal.Configuration.JCCVersionAsString__);
        	  appendStringToBuffWithMaxLineLen("\"");
        	  appendStringToBuffWithMaxLineLen("\n");
          
        	  appendStringToBuffWithMaxLineLen("reqJCCVer=\"");
        	  // The required level depends on the driver's major version: major version 3 needs
        	  // "3.57", and any other major version needs "4.7".
        	  if (com.ibm.nosql.json.internal.Configuration.JCCMajorVersion__ == 3)
        	  	  appendStringToBuffWithMaxLineLen("3.57");
        	  else
        		  appendStringToBuffWithMaxLineLen("4.7");
        	  appendStringToBuffWithMaxLineLen("\"");
        	  appendStringToBuffWithMaxLineLen("\n");
          }
          
          // Each registered JDBC driver is listed as "canonical class name ver major.minor", with
          // ", " between drivers. When no driver is registered, the jdbcDriversAvailable key is
          // left out entirely.
          Enumeration<Driver> drivers=DriverManager.getDrivers();
          if(drivers.hasMoreElements())
          { appendStringToBuffWithMaxLineLen("jdbcDriversAvailable=\"");
            boolean notFirstDriver=false;
            while(drivers.hasMoreElements())
            { final Driver driver=drivers.nextElement();
              
              if(notFirstDriver)
              { appendStringToBuffWithMaxLineLen(", ");
              }
              else
              { notFirstDriver=true;
              }
              
              appendStringToBuffWithMaxLineLen(driver.getClass().getCanonicalName());
              appendStringToBuffWithMaxLineLen(" ver ");
              appendStringToBuffWithMaxLineLen(String.valueOf(driver.getMajorVersion()));
              appendStringToBuffWithMaxLineLen(".");
              appendStringToBuffWithMaxLineLen(String.valueOf(driver.getMinorVersion()));
            }
            appendStringToBuffWithMaxLineLen("\"");
          }                 
          // From here on the buffer is appended to directly, so the end marker and the class path
          // are not wrapped at 70 characters.
          stringBuffForPMRStamp_.append('\n');
            
          stringBuffForPMRStamp_.append(END_PMR_STAMP);
          
          stringBuffForPMRStamp_.append("\njava.class.path=\n");
          // Only ";" separators become newlines, giving one entry per line. A class path that uses
          // ":" stays on a single line.
          stringBuffForPMRStamp_.append(getSystemProperty("java.class.path").replace(";","\n"));
          stringBuffForPMRStamp_.append('\n');
          pmrStampingStr_=stringBuffForPMRStamp_.toString();
          // The helper must not be called after this point, because the buffer it appends to is
          // now null; the cached string is returned from then on.
          stringBuffForPMRStamp_=null; // free up space
        }
        return pmrStampingStr_;
      }
    }
        
    // Fast path: once the stamp is built it is returned without locking.
    return pmrStampingStr_;
  }

  
  /**
   * Not synchronized since callers hold the PMR_STAMP_EYECATCHER monitor.
   * @param stringToAppend
   */
  private static void appendStringToBuffWithMaxLineLen(String stringToAppend)
  { int stringToAppendLen=stringToAppend.length();
    // Appends to the stamp buffer and wraps at MAX_PMR_STAMP_LINE_LEN, tracking the current line
    // length. The argument must not be null, since its length is read first. A lone "\n" is
    // written only when the current line holds text, and it resets the count.
    if(stringToAppendLen==1 && stringToAppend.charAt(0)=='\n')
    { // since the code below always adds a newline when it wraps, we must
      // look for and avoid putting in 2 or more newlines in a row.
      if(pmrStampCurrentLineLen_!=0)
      { stringBuffForPMRStamp_.append('\n');
        pmrStampCurrentLineLen_=0;
      }
    }
    else
    { int sbLineLenAfterAppend=pmrStampCurrentLineLen_+stringToAppendLen;
      // For example, with 65 characters on the line and a 12-character string, the total is 77.
      // The loop copies 5 characters to reach 70, adds a newline, then copies the last 7
      // characters, leaving the line length at 7.
      if(sbLineLenAfterAppend>=MAX_PMR_STAMP_LINE_LEN)
      { // We need to break it up in to multiple lines
        int inputStringOffset=0;
        while(stringToAppendLen>0)
        { sbLineLenAfterAppend=pmrStampCurrentLineLen_+stringToAppendLen;
          
          final int charsToCopy;
          // When the string fits exactly, it is copied whole and the line ends at 70 without a
          // newline. The next non-newline append then copies 0 characters first and breaks the
          // line before copying anything.
          if(sbLineLenAfterAppend>MAX_PMR_STAMP_LINE_LEN)
          { charsToCopy=MAX_PMR_STAMP_LINE_LEN-pmrStampCurrentLineLen_;
          }
          else
          { charsToCopy=stringToAppendLen;
          }

          stringBuffForPMRStamp_.append(stringToAppend.substring(inputStringOffset,
                                                                inputStringOffset+charsToCopy));
          pmrStampCurrentLineLen_+=charsToCopy;
          inputStringOffset+=charsToCopy;
          stringToAppendLen-=charsToCopy;

          // Determine if we need to put in a newline and reset the lineLenCount
          if(stringToAppendLen!=0)           
          { stringBuffForPMRStamp_.append('\n');
            // A newline is added only when characters are still left, so a string that ends
            // exactly at the limit leaves the break to the next append.
            pmrStampCurrentLineLen_=0;
          }
        }
      }
      else
      { stringBuffForPMRStamp_.append(stringToAppend);
        pmrStampCurrentLineLen_+=stringToAppendLen;
      }
    }
  }
  
  /**
   * Replaces each "\n" with "~" so that a property value stays on one stamp line. Null is returned
   * unchanged, and "\r" is kept as it is.
   */
  private static String removeNewlineFromSB(String input){
    // Remove the newline as they can confuse some end-user readers and automated processing code too.
    if(input!=null)
    {
      input= input.replace('\n', '~');
    }
    
    return input;
  }
  
  
  /**
   * Reads a system property for the stamp. Without a SecurityManager a missing property gives "".
   * Under a SecurityManager the read runs privileged, and any exception is swallowed, leaving
   * null.
   */
  private static String getSystemProperty(final String name){
    String result=null;
    if(NoSQLProperties.runningUnderSecurityManager_){
      try{result=AccessController.doPrivileged(getSystemPropertyPriv(name));}catch(Exception e){
        
      }
    }else{
      result=getSystemPropertyNoSM(name);
    }
    return result;
  }
  
  private static String getSystemPropertyNoSM(final String name){
    // The "" default means a missing property prints as empty quotes in the stamp.
    return System.getProperty(name, "");
  }
  
  /**
   * Privileged wrapper around getSystemPropertyNoSM, used when a SecurityManager is active.
   */
  private static final PrivilegedAction<String> getSystemPropertyPriv(final String name){
    return new PrivilegedAction<String>(){
      @Override
      public String run(){
        return getSystemPropertyNoSM(name);
      }
    };
  }
  
  public static final String COMPONENT_NAME  = "[nosql]";
}
