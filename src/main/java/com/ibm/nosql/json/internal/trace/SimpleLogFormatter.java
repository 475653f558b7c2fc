package com.ibm.nosql.json.internal.trace;

import com.ibm.nosql.json.exception.ExceptionFactory;
import com.ibm.nosql.json.internal.NoSQLProperties;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A Formatter that is used by PrintWriter to dump trace messages.
 */
public class SimpleLogFormatter extends Formatter {
  /**
   * SimpleDateFormat is not thread safe; it is only used inside the synchronized block in format.
   */
  private DateFormat formatter_ = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSS");

  /**
   * May be null under a security manager if the privileged read fails; "null" would then be
   * appended after each message.
   */
  public final String lineSeperator__ = getLineSeparator();
  /**
   * The builder and date_ are reused by every call, so all use of them must stay under the lock on
   * this.
   */
  private StringBuilder stringBuffer_ = new StringBuilder(256);
  private Date date_ = new Date();
  private static String traceSuffix__ = "[nosql]";

  /**
   * Constructor
   */
  public SimpleLogFormatter() {
  }

  /**
   * @see Formatter#format
   */
  public String format(LogRecord record) {
    String exceptionTrace = null;
    // The stack trace is rendered before taking the lock so long traces do not hold up other
    // threads.
    if (record.getThrown() != null) {
      try {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        printNestedExceptions(record.getThrown(), pw);
        pw.close();
        exceptionTrace = sw.toString();
      }
      catch (Exception ex) {
        // Any failure while rendering the exception is rethrown as a DB exception, so no record is
        // published.
        throw ExceptionFactory.createDBException( "Error with output of exception descriptions.", ex);
      }
    }
    // Example output for a FINE record:
    // [nosql][2020-01-02-03:04:05.678][main][SomeClass][someMethod] text.
    synchronized (this) {
      stringBuffer_.setLength(0);
      stringBuffer_.append(traceSuffix__);
      date_.setTime(record.getMillis());
      String text = formatter_.format(date_);
      stringBuffer_.append('[');
      stringBuffer_.append(text);
      stringBuffer_.append(']');
      if (useInternalFormat(record.getLevel())) {
        stringBuffer_.append('[');
        stringBuffer_.append(Thread.currentThread().getName());
        stringBuffer_.append(']');
      }
      Level recordLogLevel = null;
      // Only WARNING gets its level name written; SEVERE and INFO records get no level label.
      if (Level.WARNING == (recordLogLevel = record.getLevel())) {
        stringBuffer_.append(recordLogLevel.getName());
        stringBuffer_.append(": ");
      }
      if (useInternalFormat(record.getLevel())) {
        if (record.getSourceClassName() != null) {
          stringBuffer_.append('[').append(record.getSourceClassName()).append(
              ']');
        }
        else {
          // Falls back to the logger name when no source class was recorded.
          stringBuffer_.append('[').append(record.getLoggerName()).append(']');
        }
        if (record.getSourceMethodName() != null) {
          stringBuffer_.append('[').append(record.getSourceMethodName()).append(
              ']');
        }
      }
      stringBuffer_.append(' ');
      stringBuffer_.append(formatMessage(record));
      stringBuffer_.append(lineSeperator__);
      if (exceptionTrace != null) {
        stringBuffer_.append(exceptionTrace);
      }
      return stringBuffer_.toString();
    }
  }

  /**
   * Only FINE, FINER and FINEST records get the thread, class and method columns.
   */
  private boolean useInternalFormat(Level level) {
    // Trace logs use more internal stuff for provide a more useful
    // message for debugging.
    return level == Level.FINE || level == Level.FINER
        || level == Level.FINEST;
  }

  /**
   * Prints the exception stacks, including any nested sub-exceptions
   * 
   * @param t the exception
   * @param out the writer what the stack traces should be output to (since
   *            these messages can get long, we want to format it on output in
   *            one step, not build a giant string here)
   */
  public void printNestedExceptions(Throwable t, PrintWriter out) {
    t.printStackTrace(out);
    out.println();
    // SQLException chains through getNextException apart from getCause, so both chains are walked.
    if (t instanceof SQLException) {
      // Any exceptions that were chained to this sql exception should come
      // out when printing the exception printing. There won't be any
      // nesting of exceptions underneath them. So we'll add some text to
      // separate the chained exceptions.
      SQLException sqlEx = (SQLException) t;
      while ((sqlEx = sqlEx.getNextException()) != null) {
        out.println("Next exception:");
        sqlEx.printStackTrace(out);
        out.println();
      }
    }
    // Cycle to see if there are other levels of exceptions that we need
    // to display.
    while ((t = t.getCause()) != null) {
      // Any nested exceptions come out when printing the stack trace.
      // So just display these all at once.
      t.printStackTrace(out);
      out.println();
    }
  }

  /**
   * Gets the line separator (this may have security privileges)
   * 
   * @return the line separator
   */
  private static String getLineSeparator() {
    // Under a security manager, reading a system property needs privilege; any failure yields
    // null.
    if (NoSQLProperties.runningUnderSecurityManager_) {
      try {
        return AccessController
            .doPrivileged(getLineSepSystemPropertyPriv());
      }
      catch (Exception ex) {
        return null;
      }
    }
    else {
      return getLineSepSystemProperty();
    }
  }

  /**
   * Gets local line separator
   */
  private static String getLineSepSystemProperty() {
    return System.getProperty("line.separator");
  }

  /**
   * Allow reading System.getProperty("line.separator") under the security
   * manager
   */
  private final static PrivilegedAction<String> getLineSepSystemPropertyPriv() {
    return new PrivilegedAction<String>() {
      public String run() {
        return getLineSepSystemProperty();
      }
    };
  }

}
