// Stand-in for the DB2 JDBC driver's pooled connection, whose physical connection can be handed to
// another user (trusted connection reuse).
package com.ibm.db2.jcc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class DB2PooledConnection implements PooledConnection {

    private final DB2Connection con_;
    private final byte[] cookie_;
    private final List<ConnectionEventListener> listeners_ = new CopyOnWriteArrayList<ConnectionEventListener>();

    DB2PooledConnection(DB2Connection con, byte[] cookie) {
        con_ = con;
        cookie_ = cookie;
    }

    /**
     * Returns the physical connection itself, where JDBC pooled connections hand out a new logical
     * handle on each call.
     */
    public Connection getConnection() throws SQLException {
        return con_;
    }

    /** The physical connection, switched to the given user; the cookie must be this connection's. */
    public Connection getDB2Connection(byte[] cookie, String user, String password, String userRegistry,
            byte[] userSecToken, String originalUser, Properties properties) throws SQLException {
        con_.reuseDB2Connection(cookie, user, password, userRegistry, userSecToken, originalUser, properties);
        return con_;
    }

    public void close() throws SQLException {
        con_.close();
        for (ConnectionEventListener l : listeners_)
            l.connectionClosed(new ConnectionEvent(this));
    }

    public void addConnectionEventListener(ConnectionEventListener listener) {
        listeners_.add(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener) {
        listeners_.remove(listener);
    }

    /**
     * Ignored in this stub; under JDBC, statement event listeners are registered for statement
     * close and error events.
     */
    public void addStatementEventListener(StatementEventListener listener) {
    }

    public void removeStatementEventListener(StatementEventListener listener) {
    }
}
