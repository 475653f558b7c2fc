package com.ibm.nosql.server;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.Session;

/**
 * The result of executing a command on the NoSQL API.
 *
 */
public interface ExecutionResult {

	// -------------------------------------------------------------------------
	// Constants
	// -------------------------------------------------------------------------

	int EXCEPTION_CODE_DUPLICATE_KEY = 11000;
	/**
	 * Error codes written into the "code" field of error replies. BasicExecutionResult maps
	 * DuplicateKey exceptions to 11000, and Error() gives both codes fixed messages, so changing
	 * either value changes what clients receive.
	 */
	int EXCEPTION_CODE_TARGET_NAMESPACE_EXISTS = 10027;

	// -------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------

	/**
	 * Fetches the last error as a {@code DBObject} for this session. Returns a
	 * document that represents the most recent error as though the client has
	 * called the getLastError command.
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
	DBObject getLastError(Session session, boolean j, int w, boolean fsync,
			int wtimeout);

	/**
	 * Constructs a {@code BasicDBObject} to represent the result of an error.
	 *
	 * @return The object representing the final error.
	 */
	BasicDBObject Error();

}
