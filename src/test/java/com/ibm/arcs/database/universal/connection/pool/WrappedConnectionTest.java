package com.ibm.arcs.database.universal.connection.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WrappedConnectionTest {

	private JdbcDataSource dataSource;
	private BasicConnectionPool pool;

	@Before
	public void setUp() {
		dataSource = new JdbcDataSource();
		dataSource.setURL("jdbc:h2:mem:wrapped;DB_CLOSE_DELAY=-1");
		// H2 gives no type map to copy into
		Properties properties = new Properties();
		properties.setProperty(ConnectionPoolProperties.Property.TYPEMAP_STRATEGY.key(), TypeMapStrategy.DISABLE.name());
		pool = new BasicConnectionPool(dataSource, properties);
	}

	@After
	public void tearDown() {
		pool.closeNow();
	}

	private static int selectOne(Connection connection) throws Exception {
		try (PreparedStatement ps = connection.prepareStatement("SELECT 1"); ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void closeReturnsToPoolAndWrapperStaysUsable() throws Exception {
		Connection connection = pool.getConnection();
		assertTrue(connection instanceof WrappedConnection);
		Connection physical = ((WrappedConnection) connection).getWrappedConnection();
		long active = pool.getConnectionPoolStatistics().getCurrentActiveConnectionCount();
		connection.close();
		assertEquals(active - 1, pool.getConnectionPoolStatistics().getCurrentActiveConnectionCount());
		assertFalse(physical.isClosed());
		Connection again = pool.getConnection();
		assertSame(connection, again);
		assertEquals(1, selectOne(again));
		again.close();
	}

	@Test
	public void threadLocalPoolCountsFollowTheConnection() throws Exception {
		ThreadLocalConnectionPool local = new ThreadLocalConnectionPool(dataSource);
		local.getConnection().close();
		local.getConnection().close();
		ConnectionPoolStatistics statistics = local.getConnectionPoolStatistics();
		local.closeNow();
		assertEquals(0, statistics.getCurrentActiveConnectionCount());
		assertEquals(1, statistics.getCurrentIdleConnectionCount());
	}

	@Test
	public void markedConnectionIsDisposedWhenReturned() throws Exception {
		Connection connection = pool.getConnection();
		Connection physical = ((WrappedConnection) connection).getWrappedConnection();
		WrappedConnection.markForDisposalWhenReturned(connection);
		connection.close();
		assertTrue(physical.isClosed());
		assertNotSame(connection, pool.getConnection());
	}

	@Test
	public void statementCacheEvictsAndClosesEldest() throws Exception {
		WrappedConnection connection = (WrappedConnection) pool.getConnection();
		PreparedStatement[] statements = new PreparedStatement[21];
		for (int i = 0; i < statements.length; i++) {
			statements[i] = connection.prepareStatement("SELECT " + i);
			connection.addPreparedStatementToCache("q" + i, statements[i]);
		}
		// default cache size is 20
		assertTrue(statements[0].isClosed());
		assertNull(connection.getPreparedStatementFromCache("q0"));
		assertSame(statements[20], connection.getPreparedStatementFromCache("q20"));
		connection.removePreparedStatementFromCache("q20");
		assertTrue(statements[20].isClosed());
		WrappedConnection.clearPreparedStatementCache(connection);
		assertTrue(statements[1].isClosed());
		assertNull(connection.getPreparedStatementFromCache("q1"));
		connection.close();
	}

	@Test
	public void staticsIgnoreConnectionsThePoolDidNotWrap() throws Exception {
		Connection plain = dataSource.getConnection();
		WrappedConnection.markForDisposalWhenReturned(plain);
		WrappedConnection.clearPreparedStatementCache(plain);
		WrappedConnection.dispose(plain);
		assertEquals(1, selectOne(plain));
		plain.close();
	}

	@Test
	public void disposeClosesThePhysicalConnection() throws Exception {
		Connection connection = pool.getConnection();
		Connection physical = ((WrappedConnection) connection).getWrappedConnection();
		WrappedConnection.dispose(connection);
		assertTrue(physical.isClosed());
	}
}
