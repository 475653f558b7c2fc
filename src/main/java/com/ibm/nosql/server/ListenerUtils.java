/*
 * Picks a logging setup by probing the classpath for SLF4J binding classes, then either rewires
 * logback's root logger in code or presets SimpleLogger system properties from a
 * ListenerConfiguration. The logback path stores the configuration in a static field, and
 * getLogFile and getLogLevel read that field, falling back to the SimpleLogger properties when it
 * is null, so they reflect configured values only after configureLogging has run. The class also
 * turns a configuration into listener options, one per config file, and sends a shutdown command
 * to a running listener over a plain socket. hostnameToInetAddress resolves host names, treating
 * null, empty or "*" as no address.
 */
package com.ibm.nosql.server;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.joran.spi.ConsoleTarget;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusManager;

import com.ibm.arcs.basic.stream.StreamUtils;
import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.OutMessage;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionManager;
import com.ibm.nosql.informix.util.CollectionDescriptor;
import com.ibm.nosql.logging.logback.NoSqlEncoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import org.slf4j.impl.StaticLoggerBinder;

public final class ListenerUtils {
  static final String SIMPLELOGGER_LOGFILE_KEY = "org.slf4j.simpleLogger.logFile";
  static final String SIMPLELOGGER_LEVEL_KEY = "org.slf4j.simpleLogger.defaultLogLevel";
  static final String SIMPLELOGGER_SHOWDATETIME_KEY = "org.slf4j.simpleLogger.showDateTime";
  static final String SIMPLELOGGER_DATETIMEFORMAT_KEY = "org.slf4j.simpleLogger.dateTimeFormat";
  /**
   * Set only when configureLogback actually reconfigures logback; it stays null under SimpleLogger
   * or when logback loaded its own configuration file, and the getters then read system
   * properties.
   */
  private static ListenerConfiguration logbackConfiguration;

  /**
   * Logback wins over SimpleLogger when both are present.
   */
  public static void configureLogging(ListenerConfiguration configuration) {
    // A missing binding only prints a warning; detection continues and ends in the
    // unrecognized-logger message if neither probe below succeeds.
    if (!hasClass("org/slf4j/impl/StaticLoggerBinder.class")) {
      System.err.println("no SLF4J implementation is loaded");
    }

    final String LOGBACK_CLASSPATH = "ch/qos/logback/classic/util/ContextSelectorStaticBinder.class";
    final String SIMPLELOGGER_CLASSPATH = "org/slf4j/impl/SimpleLoggerFactory.class";

    if (hasClass(LOGBACK_CLASSPATH)) {
      configureLogback(configuration);
    } else if (hasClass(SIMPLELOGGER_CLASSPATH)) {
      configureSimpleLogger(configuration);
      // Runs after configureSimpleLogger so that getLogFile, which reads the system property here
      // because logbackConfiguration is still null, sees the value just set or one passed on the
      // command line.
      renameLogFile(getLogFile());
    } else {
      System.err.println("unrecognized logger--cannot auto-configure logging");
    }
  }

  /**
   * Any failure while creating or renaming the log file, including an unset path, is ignored.
   */
  static void renameLogFile(String logFilePath) {
    try {
      File logFile = new File(logFilePath);
      // Building the File touches nothing on disk, so the console names can be checked afterwards;
      // a null path throws in the File constructor and is swallowed by the catch below.
      if (logFilePath.equals("System.err") || logFilePath.equals("System.out")) {
        return;
      }
      if (!logFile.exists()) {
        logFile.createNewFile();
      } else {
        // Keep the previous log under a timestamped name
        String dateString = new SimpleDateFormat("yyyy-MM-dd_HHmmss")
            .format(new Date());
        // For example, an existing listener.log is moved to listener.log plus a suffix like
        // .yyyy-MM-dd_HHmmss holding the current time, so the next writer starts a new file; the
        // boolean from renameTo is not checked.
        logFile.renameTo(new File(logFilePath + "." + dateString));
        
      }
    } catch (Exception localException) {
    }
  }

  /**
   * True when any resource with this name is visible to the chosen class loader; an IOException
   * while looking is treated as absent.
   */
  static boolean hasClass(String name) {
    try {
      return getURLs(name).hasMoreElements();
    } catch (IOException localIOException) {
    }
    return false;
  }

  static Enumeration<URL> getURLs(String name) throws IOException {
    // The context class loader is preferred so resources visible to the current thread are found;
    // the system loader is used only when the thread has none.
    ClassLoader threadCL = Thread.currentThread().getContextClassLoader();
    if (threadCL != null) {
      return threadCL.getResources(name);
    }
    return ClassLoader.getSystemResources(name);
  }

  static void configureSimpleLogger(ListenerConfiguration configuration) {
    // Each property is written only when absent, so values given as -D options win over the
    // listener configuration.
    if (System.getProperty(SIMPLELOGGER_LEVEL_KEY) == null) {
      System.setProperty(SIMPLELOGGER_LEVEL_KEY, configuration.getLogLevel());
    }

    if (System.getProperty(SIMPLELOGGER_LOGFILE_KEY) == null) {
      System.setProperty(SIMPLELOGGER_LOGFILE_KEY,
          configuration.getLogFile());
    }
    
    if (System.getProperty(SIMPLELOGGER_SHOWDATETIME_KEY) == null) {
      System.setProperty(SIMPLELOGGER_SHOWDATETIME_KEY, "true");
    }

    if (System.getProperty(SIMPLELOGGER_DATETIMEFORMAT_KEY) == null) {
      System.setProperty(SIMPLELOGGER_DATETIMEFORMAT_KEY,
          "yyyy-MM-dd' 'HH:mm:ss");
    }
  }

  static void configureLogback(ListenerConfiguration configuration) {
    LoggerContext lc = (LoggerContext) StaticLoggerBinder.getSingleton()
        .getLoggerFactory();
    StatusManager sm = lc.getStatusManager();
    List<Status> statusList = sm.getCopyOfStatusList();

    // Only reconfigure when logback fell back to its default configuration
    boolean defaultConfiguration = false;
    // A default configuration is detected by the exact status message logback records when it
    // finds no configuration file; if a user file was loaded, the root logger is left as it is and
    // the static field stays null.
    for (Status status : statusList) {
      if (status.getMessage().equals("Setting up default configuration.")) {
        defaultConfiguration = true;
        break;
      }
    }

    if (!defaultConfiguration) {
      return;
    }
    logbackConfiguration = configuration;

    Logger rootLogger = lc.getLogger("ROOT");

    // Set logback logging-level
    if (configuration.hasLogLevel()) {
      // Level.valueOf falls back to DEBUG for a name logback does not recognise, so a misspelled
      // level does not fail here.
      Level level = Level.valueOf(configuration.getLogLevel());
      rootLogger.setLevel(level);
    }

    // Set logback output target
    if (configuration.hasLogFile()) {
      // findByName matches only the console target names such as "System.out" and "System.err";
      // any other value returns null and is treated as a file path.
      ConsoleTarget consoleTarget = ConsoleTarget.findByName(configuration
          .getLogFile());
      // Remove all previous appenders
      rootLogger.detachAndStopAllAppenders();

      // Add the correct one for the file
      OutputStreamAppender<ILoggingEvent> appender;
      if (consoleTarget == null) {
        FileAppender<ILoggingEvent> fa = new FileAppender<ILoggingEvent>();
        appender = fa;
        fa.setContext(lc);
        // The old file is renamed before setFile and start, so the appender opens a fresh file
        // while the previous log is kept under the timestamped name.
        renameLogFile(configuration.getLogFile());
        fa.setFile(configuration.getLogFile());
        fa.setName("file");
      } else {
        ConsoleAppender<ILoggingEvent> ca = new ConsoleAppender<ILoggingEvent>();
        appender = ca;
        ca.setContext(lc);
        ca.setName("console");
      }

      // Add the "nosql" encoder
      NoSqlEncoder encoder = new NoSqlEncoder();
      encoder.setContext(lc);
      appender.setEncoder(encoder);
      // Both the encoder and the appender are started before the appender joins the root logger,
      // so no event reaches an appender that is not yet running.
      encoder.start();

      appender.start();
      rootLogger.addAppender(appender);
    }
  }

  public static String getLogFile() {
    return logbackConfiguration != null ? logbackConfiguration.getLogFile() : System.getProperty(SIMPLELOGGER_LOGFILE_KEY);
  }

  public static String getLogLevel() {
    return logbackConfiguration != null ? logbackConfiguration.getLogLevel() : System.getProperty(SIMPLELOGGER_LEVEL_KEY);
  }

  public static List<BaseOptions> createOptions(
      ListenerConfiguration configuration) {
    List<BaseOptions> options = new ArrayList<BaseOptions>();
    Set<File> configurationFiles = configuration.getConfigFiles();
    // With exactly one file the port flag may override the file's port. With several files a port
    // flag is rejected, since the one value would apply to every listener. An empty set also takes
    // the else branch and yields an empty list unless a port was given.
    if (configurationFiles.size() == 1) {
      for (File configFile : configurationFiles) {
        BaseOptions.Builder builder = new BaseOptions.Builder(configFile);

        if (configuration.hasPort()) {
          builder.listenerPort(configuration.getPort());
        }

        if (configuration.hasHostName()) {
          builder.listenerHostName(configuration.getHostName());
        }

        if (configuration.hasWait()) {
          builder.stopWait(configuration.getWait());
        }

        options.add(builder.build());
      }
    } else {
      if (configuration.hasPort()) {
        throw new IllegalArgumentException(MessageFormat.format(
            "The {0} flag cannot be used when multiple configuration files are specified", ListenerFlagDescriptor.PORT.getFlag()));
      }
      for (File configFile : configurationFiles) {
        BaseOptions.Builder builder = new BaseOptions.Builder(configFile);

        if (configuration.hasHostName()) {
          builder.listenerHostName(configuration.getHostName());
        }

        if (configuration.hasWait()) {
          builder.stopWait(configuration.getWait());
        }

        options.add(builder.build());
      }
    }

    return options;
  }

  public static void stop(BaseOptions options) {
    // The #### pattern prints the port without grouping separators, so 27017 appears as 27017, not
    // 27,017.
    String stopMessage = MessageFormat.format("stop requested for {0}:{1,number,#####}",
        options.getListenerHostName(), Integer.valueOf(options.getListenerPort()));
    System.out.println(stopMessage);
    
    // Connectivity verification is disabled for the stop command
    options = new BaseOptions.Builder(options.getProperties())
      .connectivityVerificationEnable(false)
      .build();
    
    Socket socket = null;
    InputStream is = null;
    OutputStream os = null;
    Session session = null;
    try {
      InetAddress address = InetAddress
          .getByName(options.getListenerHostName());
      socket = new Socket(address, options.getListenerPort());
      is = socket.getInputStream();
      os = socket.getOutputStream();
      session = SessionManager.getInstance().newSession(options);
      CollectionDescriptor collection = CollectionDescriptor.getAdminCmd();
      // Builds an admin-command query {shutdown: 1, timeoutSecs: stopWait} and pipes it to the
      // socket; no reply is read, so success only means the bytes were written.
      OutMessage message = OutMessage.query(collection, session, 0, 0, -1,
          new BasicDBObject("shutdown",
              Integer.valueOf(1))
          .append("timeoutSecs", Integer.valueOf(options.getStopWait())), new BasicDBObject());
      message.prepare();
      message.pipe(os);
    } catch (Exception e) {
      System.err.println("Error: " + e.getMessage());
    }
    finally {
      // The streams are closed before the socket and the session, and each step tolerates nulls
      // left by an earlier failure.
      StreamUtils.closeWithoutException(os);
      StreamUtils.closeWithoutException(is);
      try {
        if (socket != null) {
          socket.close();
        }
        if (session != null) {
          session.close();
        }
      } catch (IOException exc) {
        // Ignored while closing the socket and session
      }
    }

  }

  public static InetAddress hostnameToInetAddress(String hostName)
      throws UnknownHostException {
    InetAddress inetAddr;
    // Null, empty or "*" return null without any lookup; any other name is resolved and may throw
    // UnknownHostException to the caller.
    if ((hostName == null) || (hostName.length() == 0)
        || (hostName.equals("*"))) {
      inetAddr = null;
    } else {
      inetAddr = InetAddress.getByName(hostName);
    }

    return inetAddr;
  }
}
