package com.ibm.arcs.database.universal.connection.pool;

import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an advanced JDBC connection pool providing JDBC connections using the provided
 * {@link DataSource} instance. JDBC connections returned from this class are to be pooled and
 * reused.
 * <p>
 * This class has all of the capabilities of the basic connection pool and also includes support for
 * scheduled maintenance of the connections in the pool. This means that a background thread is used
 * to remove expired idle connections. Connections must be returned to the pool for them to be
 * reused.
 * 
 */
public class AdvancedConnectionPool extends AbstractConnectionPool {

	private ScheduledExecutorService harvester = null;
	private ScheduledFuture<?> harvesterFuture = null;

	/**
	 * Construct and open an instance of this class to provide and manage JDBC connections to the
	 * provided {@link DataSource} instance. JDBC connections returned from this class are to be
	 * pooled and reused.
	 * <p>
	 * The default connection pool properties are used.
	 * 
	 * @param dataSource
	 *            data source for JDBC connections that are to be pooled and managed
	 */
	public AdvancedConnectionPool(final DataSource dataSource) {
		this(dataSource, ConnectionPoolProperties.getDefaultProperties());
	}

	/**
	 * Construct and open an instance of this class to provide and manage JDBC connections to the
	 * provided {@link DataSource} instance. JDBC connections returned from this class are to be
	 * pooled and reused.
	 * 
	 * @param dataSource
	 *            data source for JDBC connections that are to be pooled and managed
	 * @param properties
	 *            data source properties
	 */
	public AdvancedConnectionPool(final DataSource dataSource, final Properties properties) {
		this(dataSource, new ConnectionPoolProperties(properties));
	}

	/**
	 * Construct and open an instance of this class to provide and manage JDBC connections to the
	 * provided {@link DataSource} instance. JDBC connections returned from this class are to be
	 * pooled and reused.
	 * 
	 * @param dataSource
	 *            data source for JDBC connections that are to be pooled and managed
	 * @param poolProperties
	 *            connection pool properties
	 */
	public AdvancedConnectionPool(final DataSource dataSource,
			final ConnectionPoolProperties poolProperties) {
		this(dataSource, poolProperties, null);
	}

	/**
	 * Construct and open an instance of this class to provide and manage JDBC connections to the
	 * provided {@link DataSource} instance. JDBC connections returned from this class are to be
	 * pooled and reused.
	 * <p>
	 * This constructor also allows an additional instance that can be notified of connection pool
	 * events.
	 * 
	 * @param dataSource
	 *            data source for JDBC connections that are to be pooled and managed
	 * @param poolProperties
	 *            connection pool properties
	 * @param eventNotifier
	 *            observe the connection pool lifecycle while the connection pool is operating
	 */
	public AdvancedConnectionPool(final DataSource dataSource,
			final ConnectionPoolProperties poolProperties,
			final ConnectionPoolLifeCycle eventNotifier) {
		super(dataSource, poolProperties, eventNotifier);
		// The harvester starts only after the superclass constructor, so the pool properties it
		// reads for its schedule are set.
		ensureHarvesterIsRunning();
	}

	/**
	 * Open the connection pool. Once opened, connections can once again be obtained from the pool.
	 * <p>
	 * This method will also activate the background thread that removes expired idle connections.
	 * 
	 * @see #close()
	 */
	@Override
	public void open() {
		super.open();
		// The harvester shuts its own executor down once the pool is closed and empty, so
		// reopening has to start a new one.
		ensureHarvesterIsRunning();
	}

	/**
	 * Start the idle connection harvester if it is not running.
	 */
	public synchronized void ensureHarvesterIsRunning() {
		// A new single-thread executor is created only when none exists or the old one is shut
		// down, so repeated calls do not add threads.
		if (harvester == null || harvester.isShutdown()) {
			harvester = Executors.newScheduledThreadPool(1,
					new IdleConnectionHarvesterThreadFactory());
			// The first harvest runs right away. The interval is read only here, so later changes
			// take effect only when a new executor is created.
			harvesterFuture = harvester.scheduleAtFixedRate(new IdleConnectionHarvester(), 0,
					getPoolProperties().getServiceInterval(),
					getPoolProperties().getServiceTimeUnit());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.arcs.database.universal.connection.pool.AbstractConnectionPool#harvestExpiredIdleConnectionsWhileReturning
	 * ()
	 */
	@Override
	protected boolean harvestExpiredIdleConnectionsWhileReturning() {
		// False because the background thread removes expired idle connections.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.arcs.database.universal.connection.pool.AbstractConnectionPool#getLogger()
	 */
	@Override
	protected Logger getLogger() {
		// When the inherited logger field is null, a logger for this class is looked up on each
		// call.
		if (logger == null) {
			return LoggerFactory.getLogger(AdvancedConnectionPool.class);
		}
		return logger;
	}

	/**
	 * Set the interval and units for background maintenance services. A value of zero for interval
	 * does not turn off scheduled service calls, but gives a time interval of zero seconds.
	 * 
	 * @param interval
	 *            amount of time before again performing connection pool services
	 * @param timeunit
	 *            units of the time interval
	 */
	public synchronized void setServiceInterval(final long interval, final TimeUnit timeunit) {
		// This does not reschedule a running harvester; the new interval applies the next time
		// ensureHarvesterIsRunning creates an executor.
		getPoolProperties().setServiceInterval(interval);
		getPoolProperties().setServiceTimeUnit(timeunit);
	}

	/**
	 * Has the idle connection harvester thread been shutdown?
	 * 
	 * @return <code>true</code> if the harvester thread has been shutdown; otherwise
	 *         <code>false</code>
	 */
	public synchronized boolean isHarvesterShutdown() {
		// A harvester that was never started counts as shut down.
		return harvester == null ? true : harvester.isShutdown();
	}

	/**
	 * This class handles the creation of the idle connection harvester threads, including naming
	 * them.
	 */
	private class IdleConnectionHarvesterThreadFactory implements ThreadFactory {

		private static final String THREAD_NAME = "IdleConnectionHarvester";

		private static final String THREAD_GROUP_NAME = "IdleConnectionHarvesters";

		/**
		 * Each call that creates an executor also creates a new factory and thread group. Every
		 * harvester thread has the same name.
		 */
		private final ThreadGroup threadGroup = new ThreadGroup(THREAD_GROUP_NAME);

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
		 */
		@Override
		public Thread newThread(Runnable r) {
			// The harvester thread is a daemon, so it does not keep the JVM running on its own.
			Thread thread = new Thread(threadGroup, r, THREAD_NAME);
			thread.setDaemon(true);
			return thread;
		}
	}

	/**
	 * Periodically remove expired idle connections.
	 */
	private class IdleConnectionHarvester implements Runnable {

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// The harvest runs before the size check so the check sees the pool after removal. An
			// exception thrown out of run stops all later scheduled runs.
			harvestExpiredIdleConnections();

			// Stop the harvester once the pool is closed and holds no connections.
			synchronized (AdvancedConnectionPool.this) {
				// Locks are taken in the order pool then activeConnections; taking them in the
				// reverse order elsewhere could deadlock with this thread.
				synchronized (activeConnections) {
					if (closed == true && activeConnections.size() == 0
							&& idleConnections.size() == 0) {
						// shutdown lets this run finish and cancels later runs. isShutdown then
						// reports true, so ensureHarvesterIsRunning will build a fresh executor.
						harvester.shutdown();
					}
				}
			}
		}
	}
}
