package com.ibm.nosql.server;

/**
 * Exception used to stop the wire listener.
 * The exception contains a boolean indicating whether or not the exception should be logged.
 */
public class ShutdownListenerException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    boolean      logException;
    Exception    rootCause;

    /**
     * Creates a new ShutdownListenerException.
     * @param rootCause the exception that caused the wire listener to stop
     * @param logException true if this exception should be logged
     */
    public ShutdownListenerException(Exception rootCause, boolean logException)
    {
      // rootCause is kept in its own field and not passed to the superclass. As a result,
      // getCause() returns null and stack traces do not show it, so read the field instead.
      this.rootCause = rootCause;
      this.logException = logException;
    }

    /**
     * Returns true if this exception should be logged when handled.
     * @return true if this exception should be logged when handled.
     */
    public boolean isLogException()
    {
      return logException;
    }
}
