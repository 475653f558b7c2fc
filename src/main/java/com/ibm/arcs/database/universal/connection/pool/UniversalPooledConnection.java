/*
 * Wraps one driver connection for the pool. It keeps the raw connection together with a
 * WrappedConnection built around it, which reports events to two inner listeners; those forward
 * each event to every listener registered through the add methods. close shuts the raw connection,
 * while idle and getIdleStartTime record and read when the connection last went idle.
 */
package com.ibm.arcs.database.universal.connection.pool;

import com.ibm.arcs.database.universal.JdbcObjectClosers;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

public class UniversalPooledConnection implements PooledConnection {

	private final Connection originalConnection;
	/**
	 * Built once in the constructor, so getConnection returns the same wrapper on every call.
	 */
	private final WrappedConnection wrappedConnection;
	private final ConnectionPool connectionPool;
	
	/**
	 * Zero until idle is first called, then milliseconds since the epoch.
	 */
	private long idleStartTime = 0;
	
	/**
	 * Hash sets keep one entry per listener even if it is added twice; each set is also the lock
	 * that guards it.
	 */
	private final Set<ConnectionEventListener> connectionEventListeners = new HashSet<ConnectionEventListener>();
	private final Set<StatementEventListener> statementEventListeners = new HashSet<StatementEventListener>();

	public UniversalPooledConnection(Connection connection, ConnectionPool connectionPool) {
		this.originalConnection = connection;
		this.connectionPool = connectionPool;
		
		// The inner listener instances are bound to this object, so events raised through the
		// wrapper reach this object's registered listeners.
		this.wrappedConnection = new WrappedConnection(originalConnection, this, connectionPool,
				new InternalConnectionEventListener(), new InternalStatementEventListener());
	}
	
	@Override
	public WrappedConnection getConnection() {
		return wrappedConnection;
	}
	
	public ConnectionPool getConnectionPool() {
		return connectionPool;
	}
	
	@Override
	public void addConnectionEventListener(ConnectionEventListener connectionEventListener) {
		synchronized (connectionEventListeners) {
			connectionEventListeners.add(connectionEventListener);
		}
	}

	@Override
	public void removeConnectionEventListener(ConnectionEventListener connectionEventListener) {
		synchronized (connectionEventListeners) {
			connectionEventListeners.remove(connectionEventListener);
		}
	}

	@Override
	public void addStatementEventListener(StatementEventListener statementEventListener) {
		synchronized (statementEventListeners) {
			statementEventListeners.add(statementEventListener);
		}
	}

	@Override
	public void removeStatementEventListener(StatementEventListener statementEventListener) {
		synchronized (statementEventListeners) {
			statementEventListeners.remove(statementEventListener);
		}
	}
	
	/**
	 * Holds the listener set's lock across all callbacks, so adding or removing listeners from
	 * other threads waits until the event has been dispatched.
	 */
	private class InternalConnectionEventListener implements ConnectionEventListener {

		@Override
		public void connectionClosed(ConnectionEvent event) {
			synchronized (connectionEventListeners) {
				for (ConnectionEventListener listener : connectionEventListeners) {
					listener.connectionClosed(event);
				}
			}
		}

		@Override
		public void connectionErrorOccurred(ConnectionEvent event) {
			synchronized (connectionEventListeners) {
				for (ConnectionEventListener listener : connectionEventListeners) {
					listener.connectionErrorOccurred(event);
				}
			}
		}
	}
	
	/**
	 * Dispatches statement events the same way, under the statement listener set's lock.
	 */
	private class InternalStatementEventListener implements StatementEventListener {

		@Override
		public void statementClosed(StatementEvent event) {
			synchronized (statementEventListeners) {
				for (StatementEventListener listener : statementEventListeners) {
					listener.statementClosed(event);
				}
			}
		}

		@Override
		public void statementErrorOccurred(StatementEvent event) {
			synchronized (statementEventListeners) {
				for (StatementEventListener listener : statementEventListeners) {
					listener.statementErrorOccurred(event);
				}
			}
		}
	}

	@Override
	public void close() throws SQLException {
		// Closes the raw driver connection, not the wrapper.
		JdbcObjectClosers.closeWithoutException(originalConnection);
	}
	
	public long getIdleStartTime() {
		return idleStartTime;
	}
	
	public void idle() {
		// Only records the time; the caller decides when a connection counts as idle.
		idleStartTime = System.currentTimeMillis();
	}
}
