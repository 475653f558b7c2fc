/*
 * Provides static helpers to copy a stream and to close streams, readers and writers without
 * propagating exceptions. Each copy call builds a fresh StreamCopier, so closeOnCopy stays false,
 * the caller keeps ownership of both streams, and no buffer is shared between callers. Every
 * closeWithoutException overload without a logger passes null to the logging overload. That
 * overload does nothing when the target is null, and it logs a failed close at debug level only
 * when a logger is given.
 */
package com.ibm.arcs.basic.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import org.slf4j.Logger;

/**
 * This class encapsulates functionality for copying and closing streams
 *
 *
 */
public final class StreamUtils
{

  /**
   * Copy the input stream to the output stream. The input stream and output
   * stream are not closed by this method.
   *
   * @param in The input stream
   * @param out The output stream
   * @throws IOException if an IOException occurs
   */
  public static final void copy( final InputStream in, final OutputStream out ) throws IOException
  {

    // A new copier per call allocates a 4096-byte buffer each time; with no logger argument, the
    // copier logs trace and error output to its own class logger.
    final StreamCopier streamCopier = new StreamCopier();
    streamCopier.copy( in, out );

  }

  /**
   * Copy the input stream to the output stream. The input stream and output
   * stream are not closed by this method.
   *
   * @param in The input stream
   * @param out The output stream
   * @param topic The topic or null
   * @throws IOException An IO error occurred
   */
  public static final void copy( final InputStream in, final OutputStream out, final Logger topic ) throws IOException
  {

    final StreamCopier streamCopier = new StreamCopier();
    // A null topic turns off all logging in the copier, including the error message on failure,
    // but the IOException is still thrown.
    streamCopier.copy( in, out, topic );

  }

  /**
   * Utility method to close an InputStream, suppressing any exception
   * that may be thrown.
   *
   * @param inputStream Input Stream
   */
  public static final void closeWithoutException( final InputStream inputStream )
  {
    closeWithoutException( inputStream, null );
  }

  /**
   * Utility method to close an InputStream, suppressing any exception that may be thrown.
   *
   * Instead of suppresing the exception, it is traced to get more information, if possible.
   *
   * @param inputStream Input Stream
   * @param logger Logger to trace any exception. (Optional: it can be null)
   */
  public static final void closeWithoutException( final InputStream inputStream, final Logger logger )
  {
    // Null is accepted so callers can close in a finally block even when the stream was never
    // opened.
    if (inputStream == null)
      return;

    // Any Exception thrown by close is swallowed here, runtime ones included, whereas the Reader
    // and Writer overloads catch only IOException.
    try
    {
      inputStream.close();
    }
    catch (Exception e)
    {
      if (logger != null)
      {
        // A failed close is logged at debug level, not error, and the method returns normally
        // either way.
        logger.debug("An exception was thrown while closing the input stream", e);
      }
    }
  }

  /**
   * Utility method to close an OutputStream, suppressing any exception that may be thrown.
   *
   * @param outputStream OutputStream
   *
   */
  public static final void closeWithoutException( final OutputStream outputStream )
  {
    closeWithoutException(outputStream, null);
  }

  /**
   * Utility method to close an OutputStream, suppressing any exception that may be thrown.
   *
   * Instead of suppresing the exception, it is traced to get more information, if possible.
   *
   * @param outputStream OutputStream to be closed
   * @param logger Logger to trace any exception. (Optional: it can be null)
   */
  public static final void closeWithoutException( final OutputStream outputStream, final Logger logger )
  {
    if (outputStream == null)
      return;

    // As in the InputStream overload, any Exception thrown by close is swallowed, not only
    // IOException.
    try
    {
      outputStream.close();
    }
    catch (Exception e)
    {
      if (logger != null)
      {
        logger.debug("An exception was thrown while closing the output stream", e);
      }
    }
  }

  /**
   * Utility method to close a Reader, suppressing any exception that may be thrown.
   *
   * @param reader Reader
   *
   */
  public static final void closeWithoutException( final Reader reader )
  {
    closeWithoutException(reader, null);
  }

  /**
   * Utility method to close a Reader, suppressing any exception that may be thrown.
   *
   * Instead of suppresing the exception, it is traced to get more information, if possible.
   *
   * @param reader Reader to be closed
   * @param logger Logger to trace any exception. (Optional: it can be null)
   */
  public static final void closeWithoutException( final Reader reader, final Logger logger )
  {
    if (reader == null)
      return;

    // Only IOException is caught here, so a runtime exception thrown by close reaches the caller.
    try
    {
      reader.close();
    }
    catch ( IOException e )
    {
      if (logger != null)
      {
        logger.debug("An exception was thrown while closing the reader", e);
      }
    }
  }

  /**
   * Utility method to close a Writer, suppressing any exception that may be thrown.
   *
   * @param writer Writer
   *
   */
  public static final void closeWithoutException( final Writer writer )
  {
    closeWithoutException(writer, null);
  }

  /**
   * Utility method to close a Writer, suppressing any exception that may be thrown.
   *
   * Instead of suppresing the exception, it is traced to get more information, if possible.
   *
   * @param writer Writer to be closed
   * @param logger Logger to trace any exception. (Optional: it can be null)
   */
  public static final void closeWithoutException( final Writer writer, final Logger logger )
  {
    if (writer == null)
      return;

    // Only IOException is caught here, so a runtime exception thrown by close reaches the caller.
    try
    {
      writer.close();
    }
    catch ( IOException e )
    {
      if (logger != null)
      {
        logger.debug("An exception was thrown while closing the writer", e);
      }
    }
  }

}
