package com.ibm.arcs.database.universal.connection.pool;

/**
 * An instance of this class returns connection pool statistics. This method is used when returning
 * the current statistics of an instance of {@link BasicConnectionPool}.
 * 
 */
public class BasicConnectionPoolStatistics implements ConnectionPoolStatistics {

	/**
	 * An instance of this class where all values are zero.
	 */
	public static final BasicConnectionPoolStatistics ZERO = new BasicConnectionPoolStatistics(0,
			0, 0, 0, 0, 0, 0, 0);

	/**
	 * All fields are final, so an instance is a fixed snapshot that other threads can read after
	 * construction without locking.
	 */
	private final long currentActiveConnectionCount;
	private final long currentIdleConnectionCount;
	private final long totalNewConnectionsCreated;
	private final long totalIdleConnectionsReused;
	private final long totalConnectionAllocationTime;
	private final long totalNewConnectionAllocationTime;
	private final long lastConnectionAllocationTime;
	private final long lastNewConnectionAllocationTime;

	/**
	 * Construct and populate a new statistics instance for use by a connection pool.
	 * 
	 * @param newConnectionsCreated
	 *            total number of new connections created
	 * @param activeConnections
	 *            number of active connections
	 * @param idleConnectionsReused
	 *            total number of times an idle connection has been reused
	 * @param idleConnections
	 *            number of idle connections
	 * @param connectionAllocationTime
	 *            total amount of nanoseconds taken to allocate a connection
	 * @param newConnectionAllocationTime
	 *            total amount of nanoseconds taken to create a new connection
	 * @param lastAllocationTime
	 *            amount of nanoseconds taken to allocate the last connection
	 * @param lastNewConnectionAllocationTime
	 *            amount of nanoseconds taken to create the last new connection
	 */
	public BasicConnectionPoolStatistics(final long newConnectionsCreated,
			final long activeConnections, final long idleConnectionsReused,
			final long idleConnections, final long connectionAllocationTime,
			final long newConnectionAllocationTime, final long lastAllocationTime,
			final long lastNewConnectionAllocationTime) {
		// The constructor parameters are not in field order: created, active, reused, idle, then
		// the four times. All are long, so swapped arguments still compile.
		this.currentActiveConnectionCount = activeConnections;
		this.currentIdleConnectionCount = idleConnections;
		this.totalNewConnectionsCreated = newConnectionsCreated;
		this.totalIdleConnectionsReused = idleConnectionsReused;
		this.totalConnectionAllocationTime = connectionAllocationTime;
		this.totalNewConnectionAllocationTime = newConnectionAllocationTime;
		this.lastConnectionAllocationTime = lastAllocationTime;
		this.lastNewConnectionAllocationTime = lastNewConnectionAllocationTime;
	}

	/**
	 * The current number of active connections in use.
	 * 
	 * @return long number of active connections in use
	 */
	@Override
	public long getCurrentActiveConnectionCount() {
		return currentActiveConnectionCount;
	}

	/**
	 * The current number of idle connections in use.
	 * 
	 * @return long number of idle connection in the connection pool
	 */
	@Override
	public long getCurrentIdleConnectionCount() {
		return currentIdleConnectionCount;
	}

	/**
	 * The current number of connections in use.
	 * 
	 * @return long number of connections in the connection pool
	 */
	@Override
	public long getCurrentConnectionCount() {
		// Example: 3 active and 2 idle gives 5.
		return currentActiveConnectionCount + currentIdleConnectionCount;
	}

	/**
	 * The total (not current) number of connections allocated by the pool to users of the pool.
	 * 
	 * @return long total number of connections allocated by the connection pool since its
	 *         instantiation
	 */
	@Override
	public long getTotalConnectionsAllocated() {
		// Every allocation either creates a connection or reuses an idle one. Example: 4 created
		// and 10 reused gives 14.
		return totalNewConnectionsCreated + totalIdleConnectionsReused;
	}

	/**
	 * The total number idle connections reused since the JDBC connection pool was instantiated.
	 * 
	 * @return long total number of idle connections reused
	 */
	@Override
	public long getTotalIdleConnectionsReused() {
		return totalIdleConnectionsReused;
	}

	/**
	 * The total number of new connections created since the JDBC connection pool was instantiated.
	 * 
	 * @return long total number of new connections created
	 */
	@Override
	public long getTotalNewConnectionsCreated() {
		return totalNewConnectionsCreated;
	}

	/**
	 * The average amount of nanoseconds taken to allocate a new connection.
	 * 
	 * @return long average number of nanoseconds to allocate a new connection; zero if no new
	 *         connection has been created
	 */
	@Override
	public long getAverageNewConnectionAllocationTime() {
		// No connections created yields 0 rather than a division by zero; this covers ZERO.
		if (totalNewConnectionsCreated == 0) {
			return 0;
		}
		// Long division truncates. Example: 1,000,000 ns over 3 creations gives 333,333.
		return totalNewConnectionAllocationTime / totalNewConnectionsCreated;
	}

	/**
	 * The amount of nanoseconds taken to allocate the last new connection instance.
	 * 
	 * @return long number of nanoseconds to allocate the last new connection instance
	 */
	@Override
	public long getLastNewConnectionAllocationTime() {
		return lastNewConnectionAllocationTime;
	}

	/**
	 * The total amount of nanoseconds taken to allocate a new connection since the connection pool
	 * was instantiated.
	 * 
	 * @return long total amount of nanoseconds taken to allocate all new connections since the
	 *         connection pool was instantiated
	 */
	@Override
	public long getTotalNewConnectionAllocationTime() {
		return totalNewConnectionAllocationTime;
	}

	/**
	 * The total amount of nanoseconds taken to allocate connections since the connection pool was
	 * instantiated.
	 * 
	 * @return long total amount of nanoseconds taken to allocate all connections since the
	 *         connection pool was instantiated
	 */
	@Override
	public long getTotalConnectionAllocationTime() {
		return totalConnectionAllocationTime;
	}

	/**
	 * The time in nanoseconds taken to allocate the last connection instance.
	 * 
	 * @return long number of nanoseconds taken to allocate the last connection instance
	 */
	@Override
	public long getLastConnectionAllocationTime() {
		return lastConnectionAllocationTime;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BasicConnectionPoolStatistics [currentActiveConnectionCount=");
		builder.append(currentActiveConnectionCount);
		builder.append(", currentIdleConnectionCount=");
		builder.append(currentIdleConnectionCount);
		builder.append(", totalNewConnectionsCreated=");
		builder.append(totalNewConnectionsCreated);
		builder.append(", totalIdleConnectionsReused=");
		builder.append(totalIdleConnectionsReused);
		builder.append(", totalConnectionAllocationTime=");
		builder.append(totalConnectionAllocationTime);
		builder.append(", totalNewConnectionAllocationTime=");
		builder.append(totalNewConnectionAllocationTime);
		builder.append(", lastConnectionAllocationTime=");
		builder.append(lastConnectionAllocationTime);
		builder.append(", lastNewConnectionAllocationTime=");
		builder.append(lastNewConnectionAllocationTime);
		builder.append("]");
		return builder.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long has its high 32 bits folded into its low 32 bits by XOR before the int cast.
		// equals compares the same eight fields, which keeps equal objects at equal hashes.
		result = prime * result
				+ (int) (currentActiveConnectionCount ^ (currentActiveConnectionCount >>> 32));
		result = prime * result
				+ (int) (currentIdleConnectionCount ^ (currentIdleConnectionCount >>> 32));
		result = prime * result
				+ (int) (lastConnectionAllocationTime ^ (lastConnectionAllocationTime >>> 32));
		result = prime * result
				+ (int) (lastNewConnectionAllocationTime ^ (lastNewConnectionAllocationTime >>> 32));
		result = prime * result
				+ (int) (totalConnectionAllocationTime ^ (totalConnectionAllocationTime >>> 32));
		result = prime * result
				+ (int) (totalIdleConnectionsReused ^ (totalIdleConnectionsReused >>> 32));
		result = prime * result
				+ (int) (totalNewConnectionAllocationTime ^ (totalNewConnectionAllocationTime >>> 32));
		result = prime * result
				+ (int) (totalNewConnectionsCreated ^ (totalNewConnectionsCreated >>> 32));
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Classes are compared with getClass, so a subclass instance is never equal to an instance
		// of this class.
		if (getClass() != obj.getClass())
			return false;
		BasicConnectionPoolStatistics other = (BasicConnectionPoolStatistics) obj;
		if (currentActiveConnectionCount != other.currentActiveConnectionCount)
			return false;
		if (currentIdleConnectionCount != other.currentIdleConnectionCount)
			return false;
		if (lastConnectionAllocationTime != other.lastConnectionAllocationTime)
			return false;
		if (lastNewConnectionAllocationTime != other.lastNewConnectionAllocationTime)
			return false;
		if (totalConnectionAllocationTime != other.totalConnectionAllocationTime)
			return false;
		if (totalIdleConnectionsReused != other.totalIdleConnectionsReused)
			return false;
		if (totalNewConnectionAllocationTime != other.totalNewConnectionAllocationTime)
			return false;
		if (totalNewConnectionsCreated != other.totalNewConnectionsCreated)
			return false;
		return true;
	}
}
