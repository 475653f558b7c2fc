/*
 * Replaces the inherited database setup with a check that a pooled connection is already on this
 * pool's database, since connections here are never switched. A mismatch is logged, reported to
 * the current session if there is one, and flagged so the pool drops the connection on return.
 */
package com.ibm.nosql.informix.util;

import com.ibm.arcs.database.universal.connection.pool.WrappedConnection;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionOptions;

import java.sql.Connection;
import java.text.MessageFormat;

import org.slf4j.Logger;

/**
 * Life cycle of the pools of the bluemix connection strategy. There every database has its own
 * user, and the data source opens each connection on its database (DATABASE, USER and PASSWORD of
 * the data source), so a connection is never switched to another database nor may it create one.
 */
public class InformixBlueMixConnectionPoolLifeCycle extends InformixConnectionPoolLifeCycle {

    /**
     * Passes the name and options unchanged to the parent.
     */
    public InformixBlueMixConnectionPoolLifeCycle(final String dbName, final SessionOptions options) {
        super(dbName, options);
    }

    /**
     * Only checks that the connection is on the database of this pool. A connection on another
     * database sets the session's pending exception and is discarded when it is returned.
     */
    @Override
    protected void configureDatabase(final Connection connection, final Logger logger) {
        final String currentDatabaseName = getCurrentDatabase(connection);
        // A null current name skips the check. For pool "sales" and a connection on "hr", the
        // message reads "The connection for database sales is on database hr".
        if (currentDatabaseName != null && !databaseName.equals(currentDatabaseName)) {
            final String message = MessageFormat.format("The connection for database {0} is on database {1}",
                    databaseName, currentDatabaseName);
            logger.error(message);
            final Session session = Session.getSession();
            // With no session, the error is only logged.
            if (session != null) {
                session.setPendingException(new IllegalStateException(message));
            }
            // The connection stays usable until it is returned.
            WrappedConnection.markForDisposalWhenReturned(connection);
        }
    }
}
