package com.ibm.nosql.json.exception;

import com.ibm.nosql.json.api.DBException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates and handles exception.
 */
public class ExceptionFactory {
	/**
	 * Used to recognise and strip this class's own frames from stack traces.
	 */
	private static final String thisClassName = ExceptionFactory.class
			.getName();

	/**
	 * 
	 * Returns an exception of DBException.
	 * 
	 * @param exceptionMessage
	 * @param exceptionCause
	 * @return DBException
	 */
	public static DBException createDBException(final String exceptionMessage,
			final Throwable exceptionCause) {
		final DBException dbException = new DBException(exceptionMessage,
				exceptionCause);

		// Without this the trace would start inside createDBException rather than at the caller.
		correctStackTrace(dbException);

		return dbException;
	}

	/**
	 * 
	 * Corrects the stack trace of a given exception by removing the leading
	 * elements that belong to this class.
	 * 
	 * @param exception
	 */
	private static void correctStackTrace(final Throwable exception) {
		final StackTraceElement[] oldStackTrace = exception.getStackTrace();
		int location = 0;

		// Locate the first element not belonging to this class.
		for (location = 0; (location < oldStackTrace.length)
				&& thisClassName.equals(oldStackTrace[location].getClassName()); location++) {
			// just shifting location past the elements of this class
		}

		// Now create a new stack trace array without those entries...
		final StackTraceElement[] newStackTrace = new StackTraceElement[oldStackTrace.length
				- location];
		System.arraycopy(oldStackTrace, location, newStackTrace, 0,
				newStackTrace.length);

		// ... and insert it into the exception.
		exception.setStackTrace(newStackTrace);
	}

	// ---------------------------------------------------------------------------
	// Exception Logging Routines.
	// ---------------------------------------------------------------------------
	/**
	 * 
	 * Logs the supplied exception at FINE level.
	 * 
	 * @param logger
	 * @param exception
	 */
	public static void logException(final Logger logger,
			final Throwable exception) {
		// The result is discarded; the message is not used by the logging below.
		exception.getMessage();

		final Level exceptionLogLevel = Level.FINE;
		if ((null != logger) && (logger.isLoggable(exceptionLogLevel))) {
			String sourceClassName = "";
			String sourceMethodName = "";
			final StackTraceElement[] stackTrace = exception.getStackTrace();
			// Uses the top frame as source class and method, so for exceptions from
			// createDBException this is the caller of the factory.
			final StackTraceElement firstStackTraceElement = ((null != stackTrace) && (stackTrace.length > 0))
					? stackTrace[0]
					: null;

			// Now capture the name of the calling class and method
			if ((null != stackTrace) && (null != firstStackTraceElement)) {
				sourceClassName = firstStackTraceElement.getClassName();
				sourceMethodName = firstStackTraceElement.getMethodName();
			}
			// With no frames the source class and method stay empty strings.
			logger.logp(exceptionLogLevel, sourceClassName, sourceMethodName,
					"THROW", exception);
		}

	}

}
