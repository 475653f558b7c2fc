package com.ibm.nosql.server;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.WriteConcern;
import com.ibm.nosql.client.WriteConcernException;
import com.ibm.nosql.client.WriteResult;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The result of executing a command on the NoSQL API.
 * <p>
 * This execution result may contain the result of the command (if
 * successful). In the case of a failure, embedded in this result is the
 * resulting exception. Furthermore, an integer is stored to provide the error
 * code.
 */
public class BasicExecutionResult implements ExecutionResult {

	// -------------------------------------------------------------------------
	// Constants
	// -------------------------------------------------------------------------

	/** The default error code for no error. */
	private static final int DEFAULT_CODE = 0;

	// -------------------------------------------------------------------------
	// Member instances
	// -------------------------------------------------------------------------

	private static final Logger logger = LoggerFactory
			.getLogger(BasicExecutionResult.class);

	/** The result of the command. */
	private final WriteResult writeResult;

	/** The resulting exception code. */
	private final int code;

	/**
	 * The most recent error that was caught before creating the last execution
	 * result.
	 */
	private final Exception lastException;

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Constructs an execution result with no return result and no exception.
	 */
	public BasicExecutionResult() {
		this.writeResult = null;
		this.code = DEFAULT_CODE;
		this.lastException = null;
	}

	/**
	 * Constructs an execution result with a {@code WriteResult} and no
	 * exception.
	 */
	public BasicExecutionResult(final WriteResult result) {
		this.writeResult = result;
		this.code = DEFAULT_CODE;
		this.lastException = null;
	}

	/**
	 * Constructs an execution result based on the given write result and code.
	 *
	 * @param result
	 *            The result of the execution.
	 * @param code
	 *            The exception error code if any.
	 */
	public BasicExecutionResult(final WriteResult result, final int code) {
		this.writeResult = result;
		this.code = code;
		this.lastException = null;
	}

	/**
	 * Constructs an execution result based on the given exception.
	 *
	 * @param exc
	 *            The exception caught during execution of this command.
	 *
	 */
	public BasicExecutionResult(final Exception exc) {
		// The code stays 0, so Error() decides its output from the exception type and message
		// alone.
		this.writeResult = null;
		this.code = DEFAULT_CODE;
		this.lastException = exc;
	}

	/**
	 * Constructs an execution result based on the given exception and code.
	 *
	 * @param exc
	 *            The exception caught during execution of this command.
	 *
	 * @param code
	 *            The resulting code of the operation.
	 */
	public BasicExecutionResult(final Exception exc, final int code) {
		this.writeResult = null;
		// A DuplicateKey exception forces code 11000 whatever code was passed in.
		if (exc instanceof NosqlException.DuplicateKey) {
			this.code = EXCEPTION_CODE_DUPLICATE_KEY;
		} else if (code == EXCEPTION_CODE_TARGET_NAMESPACE_EXISTS) {
			this.code = EXCEPTION_CODE_TARGET_NAMESPACE_EXISTS;
		} else {
			logger.debug("NOSQL_GENERIC_EXCEPTION", exc);
			this.code = code;
		}

		this.lastException = exc;
	}

	// -------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------

	/**
	 * Constructs a {@code BasicDBObject} to represent the result of an error.
	 *
	 * @return The object representing the final error.
	 */
	@Override
	public BasicDBObject Error()
	{
		// The special codes are checked before the exception type. Any result with code 10027 or
		// 11000 gets the fixed message, even if its exception is a WriteConcernException.
		final BasicDBObject error = new BasicDBObject();
		if (code == EXCEPTION_CODE_TARGET_NAMESPACE_EXISTS)
		{
			error.put("err", "exception: target namespace exists");
		}
		else if (code == EXCEPTION_CODE_DUPLICATE_KEY)
		{
			error.put("err", "exception: duplicate key");
		}
		else if (lastException instanceof WriteConcernException)
		{
			// err and errMsg are copied only when the command result has them. n falls back to 0.
			if (((WriteConcernException) lastException).getCommandResult().get("err") != null)
			{
				error.put("err", ((WriteConcernException) lastException).getCommandResult().get("err"));
			}

			if (((WriteConcernException) lastException).getCommandResult().get("errMsg") != null)
			{
				error.put("errMsg", ((WriteConcernException) lastException).getCommandResult().get("errMsg"));
			}

			if (((WriteConcernException) lastException).getCommandResult().get("n") != null)
			{
				error.put("n", ((WriteConcernException) lastException).getCommandResult().get("n"));
			}
			else
			{
				error.put("n", 0);
			}
		}
		else
		{
			// This branch dereferences lastException. A result with no exception and no special
			// code must not reach Error().
			addErrorMessage(error, lastException.getMessage());
		}

		// connectionId is fixed at 1 here. getLastError uses the session id only on its
		// WriteResult path. ok is 1.0 even for errors.
		error.put("connectionId", 1);
		error.put("code", code);
		error.put("ok", 1.0);

		return error;
	}

	private void addErrorMessage(final BasicDBObject error, final String errorMessage) {
		error.put("err", errorMessage);
		// The same text goes into both fields. A null message leaves both null.
		error.put("errMsg", errorMessage);
	}

	/**
	 * Fetches the last error as a {@code DBObject} for this session. Returns a
	 * document that represents the most recent error as though the client has
	 * called the getLastError command. If there was no error, the {@code err}
	 * field will contain {@code null}.
	 *
	 * @param session
	 *            The session with which the error was associated.
	 * @param j
	 *            The journal flag of the write concern.
	 * @param w
	 *            The number of acknowledgments of the write concern.
	 * @param fsync
	 *            Whether to sync cached writes to disk.
	 * @param wtimeout
	 *            Time to wait for this operation to complete, in milliseconds.
	 *
	 * @return A object representing the most recent error for this session.
	 */
	@Override
	public DBObject getLastError(final Session session, final boolean j,
			final int w, final boolean fsync, final int wtimeout) {
		BasicDBObject lastErrorReply = new BasicDBObject();
		// Used only to echo w and wtimeout back when fsync is set.
		WriteConcern writeConcern = new WriteConcern(w, wtimeout, fsync, j);
		// Return an empty response (null error) if there was no write issued
		// for this connection.
		if (writeResult == null && lastException == null) {
			lastErrorReply.put("err", null);
			lastErrorReply.put("n", 0);
			lastErrorReply.put("connectionId", session.getId());
			lastErrorReply.put("ok", 1.0);
		} else {
			if (writeResult != null) {
				if (writeResult.getLastError() != null) {
					// Entries from the driver's last error are copied first. The n, code,
					// connectionId and ok put afterwards overwrite any same-named keys.
					for (Map.Entry<String, Object> e : writeResult.getLastError()
							.entrySet()) {
						lastErrorReply.put(e.getKey(), e.getValue());
					}
				}

				lastErrorReply.put("n", writeResult.getN());

				// code is added only when non-zero, so success replies carry no code field.
				if (code != DEFAULT_CODE) {
					lastErrorReply.put("code", code);
				}
				lastErrorReply.put("connectionId", session.getId());
				if (fsync) {
					lastErrorReply.put("wtime", writeConcern.getW());
					lastErrorReply.put("waited", writeConcern.getWtimeout());
				}
				lastErrorReply.put("ok", 1.0);
			} else {
				// A result holding only an exception is reported through Error(), so connectionId
				// comes out as 1 rather than the session id.
				lastErrorReply = Error();
			}
		}
		return lastErrorReply;
	}

	// -------------------------------------------------------------------------
	// 'Bean' methods
	// -------------------------------------------------------------------------

	@Override
	public int hashCode() {
		// Uses the same three fields as equals(), which keeps the hashCode/equals contract.
		final int prime = 31;
		int result = 1;
		result = prime * result + code;
		result = prime * result + ((lastException == null) ? 0 : lastException.hashCode());
		result = prime * result + ((writeResult == null) ? 0 : writeResult.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final BasicExecutionResult other = (BasicExecutionResult) obj;
		if (code != other.code) {
			return false;
		}
		if (lastException == null) {
			if (other.lastException != null) {
				return false;
			}
		} else if (!lastException.equals(other.lastException)) {
			return false;
		}
		if (writeResult == null) {
			if (other.writeResult != null) {
				return false;
			}
		} else if (!writeResult.equals(other.writeResult)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("BasicExecutionResult [writeResult=");
		builder.append(writeResult);
		builder.append(", code=");
		builder.append(code);
		builder.append(", lastException=");
		builder.append(lastException);
		builder.append("]");
		return builder.toString();
	}

}
