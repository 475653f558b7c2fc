/*
 * PrintWriter whose close() does nothing. A real close happens only through closeDataPrintWriter,
 * and only once the synchronized user count is 0. It can also hold a reference to another
 * PrintWriter.
 */
package com.ibm.nosql.json.internal.trace;

import java.io.PrintWriter;
import java.io.Writer;

public class NoSQLPrintWriter extends PrintWriter {
  PrintWriter originalPrintWriter_;
  public NoSQLPrintWriter(Writer w) {
    super(w);
  }

  private int userCount_ = 0;
  
  @Override
  public void close() {
    // closing is done through closeDataPrintWriter()
  }
  protected synchronized void closeDataPrintWriter() {
    if (1 <= userCount_) {
      return;
    }
    super.close();
  }

  public PrintWriter getOriginalPrintWriter() {
    return originalPrintWriter_;
  }

  public void setOriginalPrintWriter(PrintWriter originalPrintWriter) {
    this.originalPrintWriter_ = originalPrintWriter;
  }

  public synchronized int incrementUserCount() {
    return ++userCount_;
  }

  /**
   * The count never goes below 0, so extra decrements are harmless.
   */
  public synchronized int decrementUserCount() {
    if (0 < userCount_) {
      --userCount_;
    }
    return userCount_;
  }
}
