/*
 * Informix DRDA manager that inherits all database lookup, caching, drop and connection logic from
 * the SQLI manager. Only the four-string connection pool overload is replaced, and it returns null
 * instead of a pool.
 */
package com.ibm.nosql.informix.request;

import com.ibm.arcs.database.universal.connection.pool.ConnectionPool;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.request.DBManager;

public class InformixDrdaDBManager extends InformixSqliDBManager implements DBManager {
    public InformixDrdaDBManager(SessionOptions options) {
        super(options);
    }

    public ConnectionPool newConnectionPool(SessionOptions sessionOptions, String dbName, String databaseName,
            String locale) {
        return null;
    }
}
