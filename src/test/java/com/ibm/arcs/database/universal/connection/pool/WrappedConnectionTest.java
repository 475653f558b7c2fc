/*
 * Tests the pooled connection wrapper against an in-memory H2 database. Closing a wrapper returns
 * it to the pool and leaves the physical connection open. A marked or disposed connection is
 * closed for real. The prepared statement cache of each connection evicts and closes its eldest
 * entry. The static helpers leave connections the pool did not wrap alone, and the type map
 * strategies either copy the pool's type map or make getConnection fail.
 */
package com.ibm.arcs.database.universal.connection.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.nosql.informix.util.IfxDBObject;
import com.informix.jdbcx.IfxDataSource;

public class WrappedConnectionTest {

	private JdbcDataSource dataSource;
	private BasicConnectionPool pool;

	@Before
	public void setUp() {
		dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so
		// every connection the pool opens sees the same database.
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
		// try-with-resources closes the statement and result set, so a call leaves no open
		// statement on the pooled connection.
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
		// The count is read before and after close, so the assertion holds whatever other
		// connections the pool keeps.
		long active = pool.getConnectionPoolStatistics().getCurrentActiveConnectionCount();
		connection.close();
		assertEquals(active - 1, pool.getConnectionPoolStatistics().getCurrentActiveConnectionCount());
		assertFalse(physical.isClosed());
		Connection again = pool.getConnection();
		// The pool hands back the very same wrapper object, so a wrapper that was closed must work
		// again once it is reused.
		assertSame(connection, again);
		assertEquals(1, selectOne(again));
		again.close();
	}

	@Test
	public void threadLocalPoolCountsFollowTheConnection() throws Exception {
		ThreadLocalConnectionPool local = new ThreadLocalConnectionPool(dataSource);
		// Two get-and-close cycles on one thread must reuse a single connection, leaving one idle
		// and none active.
		local.getConnection().close();
		local.getConnection().close();
		ConnectionPoolStatistics statistics = local.getConnectionPoolStatistics();
		// The statistics object was fetched before closeNow, and its counts are read after it.
		local.closeNow();
		assertEquals(0, statistics.getCurrentActiveConnectionCount());
		assertEquals(1, statistics.getCurrentIdleConnectionCount());
	}

	@Test
	public void markedConnectionIsDisposedWhenReturned() throws Exception {
		Connection connection = pool.getConnection();
		Connection physical = ((WrappedConnection) connection).getWrappedConnection();
		// A marked connection is closed for real when it is returned, and the next get hands out a
		// different wrapper.
		WrappedConnection.markForDisposalWhenReturned(connection);
		connection.close();
		assertTrue(physical.isClosed());
		assertNotSame(connection, pool.getConnection());
	}

	@Test
	public void statementCacheEvictsAndClosesEldest() throws Exception {
		WrappedConnection connection = (WrappedConnection) pool.getConnection();
		// The 21 statements are one more than the cache holds, so q0 is pushed out.
		PreparedStatement[] statements = new PreparedStatement[21];
		for (int i = 0; i < statements.length; i++) {
			statements[i] = connection.prepareStatement("SELECT " + i);
			connection.addPreparedStatementToCache("q" + i, statements[i]);
		}
		// default cache size is 20
		assertTrue(statements[0].isClosed());
		assertNull(connection.getPreparedStatementFromCache("q0"));
		assertSame(statements[20], connection.getPreparedStatementFromCache("q20"));
		// Removing an entry closes its statement as well as freeing the cache slot.
		connection.removePreparedStatementFromCache("q20");
		assertTrue(statements[20].isClosed());
		// Clearing closes every statement still cached, here q1 to q19.
		WrappedConnection.clearPreparedStatementCache(connection);
		assertTrue(statements[1].isClosed());
		assertNull(connection.getPreparedStatementFromCache("q1"));
		connection.close();
	}

	@Test
	public void staticsIgnoreConnectionsThePoolDidNotWrap() throws Exception {
		// A connection taken straight from the data source is no WrappedConnection. All three
		// static helpers must leave it untouched, and it must still run a query.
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
		// dispose closes the physical connection without any close call on the wrapper.
		WrappedConnection.dispose(connection);
		assertTrue(physical.isClosed());
	}

	@Test
	public void threadLocalPoolReplacesAConnectionClosedByAnotherThread() throws Exception {
		ThreadLocalConnectionPool local = new ThreadLocalConnectionPool(dataSource);
		// The connection is returned before the other thread closes and reopens the pool, so this
		// thread's kept connection is closed from outside.
		local.getConnection().close();
		Thread other = new Thread(() -> {
			local.close();
			local.open();
		});
		other.start();
		other.join();
		// This thread's next get must notice that its old connection was closed and hand out a
		// working one.
		assertEquals(1, selectOne(local.getConnection()));
		local.closeNow();
	}

	@Test
	public void cloneStrategyGivesEachConnectionACopyOfTheTypeMap() throws Exception {
		IfxDataSource informix = new IfxDataSource();
		informix.getDsProperties().setProperty("INFORMIXSERVER", "ol_pooltest");
		Properties properties = new Properties();
		properties.setProperty(ConnectionPoolProperties.Property.TYPEMAP_STRATEGY.key(), TypeMapStrategy.CLONE.name());
		BasicConnectionPool clonePool = new BasicConnectionPool(informix, properties);
		Map<String, Class<?>> typeMap = new HashMap<String, Class<?>>();
		typeMap.put("bson", IfxDBObject.class);
		clonePool.setTypeMap(typeMap);
		Connection connection = clonePool.getConnection();
		// With CLONE the connection gets a map equal to the pool's but a separate object, so a
		// change on one connection does not reach the pool's map.
		assertEquals(typeMap, connection.getTypeMap());
		assertNotSame(typeMap, connection.getTypeMap());
		clonePool.closeNow();
	}

	@Test
	public void dataSourcePoolClosesAConnectionItCannotHandOut() throws Exception {
		JdbcDataSource direct = new JdbcDataSource();
		direct.setURL("jdbc:h2:mem:direct");
		DataSourceAsConnectionPool none = new DataSourceAsConnectionPool(direct);
		// H2 takes no type map
		none.addToTypeMap("bson", IfxDBObject.class);
		try {
			// Setting the type map on the H2 connection fails, so getConnection throws instead of
			// returning a connection.
			none.getConnection();
			fail();
		}
		catch (SQLException expected) {
		}
		// A fresh connection that counts exactly one session, its own, shows that the connection
		// the failed getConnection opened was closed.
		try (Connection connection = direct.getConnection();
				PreparedStatement ps = connection.prepareStatement("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
				ResultSet rs = ps.executeQuery()) {
			rs.next();
			assertEquals(1, rs.getInt(1));
		}
	}
}
