package com.ibm.nosql.json.internal.trace;

import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A LogHandler that dumps all trace requests / results to a PrintWriter
 */
public class PrintWriterHandler extends Handler {
  PrintWriter     writer_;
  Formatter       formatter_;

  /**
   * Initialize with a non-null PrintWriter and format all trace output requests
   * using SimpleLogFormatter
   * 
   * @param pw non-null printwriter
   */ 
  public PrintWriterHandler(PrintWriter pw) {
    // Null is stored as given; with a null writer, publish and flush do nothing, so the handler
    // stays silent.
    writer_ = pw;
    setFormatter(new SimpleLogFormatter());
  }

  /**
   * Calls the base Handler.setFormatter inside doPrivileged so a security manager's
   * LoggingPermission check does not fail for callers without it; the formatter is read from
   * formatter_, so set that first.
   */
  class SetFormatterAction implements PrivilegedAction<PrintWriterHandler> {
    public PrintWriterHandler run() {
      PrintWriterHandler.super.setFormatter(formatter_);
      return null;
    }
  }

  /**
   * @see Handler#close
   */
  public void close() throws SecurityException {
    flush();
  }

  /**
   * @see Handler#flush
   */
  public void flush() {
    if (writer_ != null) {
      synchronized(writer_) {
        writer_.flush();
      }
    }
  }

  /**
   * @see Handler#publish
   */
  public void publish(LogRecord record) {
    if (writer_ != null) {
      // Formatting happens outside the lock so a slow format does not block other threads writing
      // to the same writer.
      String formattedText = formatter_.format(record);
      synchronized(writer_) {
        // Each record is flushed at once, so output reaches the writer even if close is never
        // called.
        writer_.append(formattedText);
        writer_.flush();
      }
    }
  }

  /**
   * @see Handler#setFormatter
   */
  public void setFormatter(Formatter newFormatter) throws SecurityException {
    // Must be assigned before the privileged action runs, because that action reads this field.
    this.formatter_ = newFormatter;
    AccessController.doPrivileged(new SetFormatterAction());
  }

  /**
   * @see Handler#setLevel
   */
  public void setLevel(Level newLevel) throws SecurityException {
    // The level is ignored by this handler
  }
}
