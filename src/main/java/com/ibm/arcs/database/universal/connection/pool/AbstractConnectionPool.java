/*
 * Pools JDBC connections drawn from a DataSource through a UniversalConnectionPoolDataSource.
 * Connections that are handed out sit in a set, and returned ones sit in a deque used as a stack.
 * A non-fair Semaphore caps how many connections are out at once: getConnection takes a permit,
 * then reuses the newest idle connection or allocates a new one, and the permit comes back when
 * returnConnection or disposeConnection removes the connection from the active set. A returned
 * connection goes back on the idle stack unless the stack is full, in which case it is closed, and
 * subclasses choose whether expired idle ones are harvested on each return. Every creation, return
 * and disposal is bracketed by ConnectionPoolLifeCycle hooks whose exceptions are only logged, and
 * a pool-wide JDBC type map is pushed into connections according to a TypeMapStrategy.
 */
package com.ibm.arcs.database.universal.connection.pool;

import com.ibm.arcs.database.universal.JdbcObjectClosers;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;
import javax.sql.PooledConnection;

import org.slf4j.Logger;

/**
 * Represents a pool of database connections backed by a {@link DataSource}
 *
 */
public abstract class AbstractConnectionPool implements ConnectionPool
{

    /**
     * Holds sizes, timeouts and flags; the setters below write their new values back into it, so
     * it reflects the configuration currently applied.
     */
    private final ConnectionPoolProperties poolProperties;
    protected final DataSource dataSource;
    protected final UniversalConnectionPoolDataSource connectionPoolDataSource;

    /**
     * Pool-wide JDBC type map pushed into connections by updateTypeMap; setTypeMap can replace it
     * with any Map, so it is not necessarily concurrent afterwards.
     */
    protected Map<String, Class<?>> typeMap = new ConcurrentHashMap<String, Class<?>>();
    protected final TypeMapStrategy typeMapStrategy;

    /**
     * Connections currently handed out, guarded by the set's own monitor rather than the pool's.
     * Where code holds both monitors, as closeNow and refresh do, the pool's monitor is taken
     * first.
     */
    protected final HashSet<UniversalPooledConnection> activeConnections = new HashSet<UniversalPooledConnection>();
    /**
     * Idle connections kept as a stack: returns and shrinking push and pop at the head and
     * getConnectionInternal polls the head, so the most recently returned connection is reused
     * first.
     */
    protected final BlockingDeque<UniversalPooledConnection> idleConnections = new LinkedBlockingDeque<UniversalPooledConnection>();
    /**
     * Maps a thread id to the number of connections that thread has taken and not yet returned;
     * filled only when thread monitoring is enabled.
     */
    protected final ConcurrentHashMap<Long, AtomicInteger> threadsWithActiveConnections = new ConcurrentHashMap<Long, AtomicInteger>();
    protected final boolean enableThreadMonitoring;

    protected final PooledConnectionEventListener pooledConnectionEventListener;

    /**
     * Defaults to a no-op implementation; the constructor replaces it only with a non-null
     * argument.
     */
    protected ConnectionPoolLifeCycle lifeCycle = new NoOpConnectionPoolLifeCycle();
    /**
     * Starts with no permits; setMaximumConnections adds or takes back permits so that active
     * connections plus available permits match maximumConnections. A connection keeps its permit
     * from getConnection until it leaves the active set.
     */
    protected final Semaphore semaphore = new Semaphore(0, false);
    /**
     * Idle timeout in milliseconds, set by setIdleConnectionTimeout and compared with each idle
     * connection's idle time while harvesting.
     */
    protected long idleConnectionTimeoutMillis;
    /**
     * Volatile because getConnectionInternal and returnConnection read it without taking the
     * pool's monitor.
     */
    protected volatile boolean closed = false;

    /**
     * Counters and millisecond timings for statistics; they are written only in
     * getConnectionInternal, without a lock, and read by getConnectionPoolStatistics and toString.
     */
    private long totalNewConnectionsCreated = 0L;
    private long totalIdleConnectionsReused = 0L;
    private long totalConnectionAllocationTime = 0L;
    private long lastConnectionAllocationTime = 0L;
    private long totalNewConnectionAllocationTime = 0L;
    private long lastNewConnectionAllocationTime = 0L;

    protected final Logger logger;

    /**
     * Called from the constructor to set the logger field, so a subclass implementation runs
     * before the subclass's own constructor body and must not depend on the subclass's fields.
     */
    protected abstract Logger getLogger();

    /**
     * Whether expired idle connections are harvested whenever a connection is
     * returned to the pool.
     * 
     * @return true to harvest expired idle connections on return
     */
    protected abstract boolean harvestExpiredIdleConnectionsWhileReturning();

    /**
     * Creates an instance of a ConnectionPoolManager. The input
     * {@link ConnectionPoolProperties} are used to configure the pool. The
     * {@link DataSource} is used to obtain connections.
     * 
     * @param dataSource
     * @param poolProperties
     */
    public AbstractConnectionPool(DataSource dataSource, ConnectionPoolProperties poolProperties) {
        // Passing null keeps the no-op life cycle.
        this(dataSource, poolProperties, null);
    }

    /**
     * Creates an instance of a ConnectionPoolManager. The input
     * {@link ConnectionPoolProperties} are used to configure the pool. The
     * {@link DataSource} is used to obtain connections.
     * 
     * @param dataSource
     * @param poolProperties
     * @param lifeCycle
     */
    public AbstractConnectionPool(DataSource dataSource, ConnectionPoolProperties poolProperties,
            ConnectionPoolLifeCycle lifeCycle) {
        this.dataSource = dataSource;
        this.poolProperties = poolProperties;
        if (lifeCycle != null) {
            this.lifeCycle = lifeCycle;
        }

        // Both helpers receive this pool before its construction finishes; getConnectionInternal
        // obtains new pooled connections from this data source.
        this.connectionPoolDataSource = new UniversalConnectionPoolDataSource(dataSource, this);
        this.pooledConnectionEventListener = new PooledConnectionEventListener(this);
        this.logger = getLogger();
        this.enableThreadMonitoring = poolProperties.isThreadMonitoringEnabled();

        this.typeMapStrategy = poolProperties.getTypeMapStrategy();
        // Converts the configured timeout to milliseconds and writes it back into poolProperties.
        setIdleConnectionTimeout(poolProperties.getIdleConnectionTimeout(), poolProperties.getIdleConnectionTimeUnit());

        // Every field used by the size setters must be set before this call, because filling the
        // initial pool already goes through getConnection, which uses the life cycle, logger, type
        // map strategy and thread monitoring flag.
        configurePoolSize();
    }

    /**
     * Order matters: maximum connections come first so the semaphore holds permits before the
     * initial pool is filled through getConnection. Example: maximumConnections 10 and initial
     * size 3 release 10 permits, then three connections are taken and closed back onto the idle
     * stack.
     */
    private void configurePoolSize() {
        setMaximumConnections(poolProperties.getMaximumConnections());
        setMaximumPoolSize(poolProperties.getMaximumPoolSize());
        setInitialPoolSize(poolProperties.getInitialPoolSize());
    }

    @Override
    public DataSource getDataSource() {
        return this.dataSource;
    }

    @Override
    public synchronized void setLifeCycle(ConnectionPoolLifeCycle lifeCycle) {
        this.lifeCycle = lifeCycle;
    }

    @Override
    public ConnectionPoolProperties getPoolProperties() {
        return poolProperties;
    }

    /**
     * Waits at most the configured semaphore timeout for a permit and keeps that permit with the
     * returned connection. A timeout or an interrupt surfaces as RuntimeException, not
     * SQLException. Example: with maximumConnections 2 and two connections out, a third caller
     * waits for a return and fails once the timeout passes.
     */
    @Override
    public Connection getConnection() throws SQLException {
        Connection connection = null;
        try {
            // The before-get hook runs even if no permit is obtained afterwards.
            beforeGetConnectionInternal();
            if (!this.semaphore.tryAcquire(poolProperties.getSemaphoreTimeout(), poolProperties.getSemaphoreTimeUnit())) {
                String message = MessageFormat.format(
                        "Unable to acquire lock before semaphore timeout (try increasing {0}, current value: {1})",
                        ConnectionPoolProperties.Property.CONNECTIONS_MAXIMUM.key(),
                        poolProperties.getMaximumConnections());
                throw new RuntimeException(message);
            }
            try {
                connection = getConnectionInternal();
            }
            catch (SQLException e) {
                // No connection holds this permit after a failed allocation, so without this
                // release each failure would permanently reduce the pool's capacity by one.
                this.semaphore.release();
                throw e;
            }
            catch (RuntimeException e) {
                this.semaphore.release();
                throw e;
            }
            // Reached only after a successful allocation, while the permit is held.
            afterGetConnectionInternal(connection);
        }
        catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to acquire a connection", e);
        }
        return connection;
    }

    @Override
    public Connection getIdleConnection()
    {
        return null;
    }

    /**
     * Each hook wrapper below calls one ConnectionPoolLifeCycle method and logs any exception it
     * throws, so a failing hook never aborts the pool operation around it.
     */
    private void beforeGetConnectionInternal() {
        try {
            this.lifeCycle.beforeGetConnection(this, this.logger);
        }
        catch (Exception e) {
            getLogger().error(e.getMessage(), e);
        }
    }
    
    private void afterGetConnectionInternal(Connection connection) {
        try {
            this.lifeCycle.afterGetConnection(this, this.logger, connection);
        }
        catch (Exception e) {
            getLogger().error(e.getMessage(), e);
        }
    }
    
    private void beforeNewConnectionCreationInternal() {
        try {
            this.lifeCycle.beforeNewConnectionCreation(this, this.logger);
        }
        catch (Exception e) {
            getLogger().error(e.getMessage(), e);
        }
    }

    private void afterNewConnectionCreationInternal(Connection connection) {
        try {
            this.lifeCycle.afterNewConnectionCreation(this, this.logger, connection);
        }
        catch (Exception e) {
            getLogger().error(e.getMessage(), e);
        }
    }

    private void beforeConnectionReturnInternal(PooledConnection pc) {
        try {
            // pc.getConnection() can throw as well; that failure is logged the same way and the
            // hook is skipped.
            Connection conn = pc.getConnection();
            this.lifeCycle.beforeConnectionReturn(this, this.logger, conn);
        }
        catch (Exception e) {
            getLogger().error(e.getMessage(), e);
        }
    }
    private void afterConnectionReturnInternal() {
        try {
            this.lifeCycle.afterConnectionReturn(this, this.logger);
        }
        catch (Exception e) {
            getLogger().error(e.getMessage(), e);
        }
    }
    
    private void beforeConnectionDisposeInternal(PooledConnection pc) {
        try {
            Connection conn = pc.getConnection();
            this.lifeCycle.beforeConnectionDispose(this, this.logger, conn);
        }
        catch (Exception e) {
            getLogger().error(e.getMessage(), e);
        }
    }
    
    private void afterConnectionDisposeInternal() {
        try {
            this.lifeCycle.afterConnectionDispose(this, this.logger);
        }
        catch (Exception e) {
            getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * Runs with a permit already held. Takes the newest idle connection or creates one, aligns its
     * type map, then registers it as active and attaches the event listener before returning the
     * logical connection.
     */
    protected Connection getConnectionInternal() throws SQLException {
        // Ensure that the pool is opened
        if (closed) {
            // open() reruns configurePoolSize, so reopening also refills the initial idle pool.
            this.open();
        }

        // get connection
        UniversalPooledConnection pooledConnection = null;
        Connection connection;
        // One start time serves both paths, so lastConnectionAllocationTime includes the type-map
        // work while the new-connection timing stops right after creation.
        long connectionStartTime = System.currentTimeMillis();

        // poll returns null at once on an empty deque instead of waiting, which sends the request
        // to the allocation branch.
        pooledConnection = idleConnections.poll();
        if (pooledConnection != null) {
            this.logger.debug("Reusing idle pooled connection to service request");
            connection = pooledConnection.getConnection();
            this.totalIdleConnectionsReused++;
        }
        else {
            // Creation hooks run only on this branch; a reused idle connection triggers neither.
            beforeNewConnectionCreationInternal();
            this.logger.debug("Allocating new pooled connection to service request");
            // If this throws, nothing has been registered yet and getConnection releases the
            // permit.
            pooledConnection = connectionPoolDataSource.getPooledConnection();
            connection = pooledConnection.getConnection();
            long local_lastNewConnectionAllocationTime = System.currentTimeMillis() - connectionStartTime;
            this.lastNewConnectionAllocationTime =  local_lastNewConnectionAllocationTime;
            this.totalNewConnectionAllocationTime += local_lastNewConnectionAllocationTime;
            this.totalNewConnectionsCreated++;
            afterNewConnectionCreationInternal(connection);
        }

        // Update connection's type map
        try {
            updateTypeMap(connection);
        }
        catch (SQLException e) {
            // The connection is neither active nor idle at this point, so closing it drops it from
            // the pool entirely; getConnection releases the permit when the exception propagates.
            JdbcObjectClosers.closeWithoutException(pooledConnection);
            throw e;
        }

        // put pooled connection in activeConnections
        synchronized (activeConnections) {
            // Registration follows a successful type-map update, so a connection that failed it is
            // never seen as active by returns, disposals or statistics.
            activeConnections.add(pooledConnection);
        }

        // add event listener
        pooledConnection.addConnectionEventListener(pooledConnectionEventListener);

        // Counts against the calling thread; returnConnection decrements the counter of whichever
        // thread returns the connection.
        incrementThreadsWithActiveConnections();

        long local_lastConnectionAllocationTime = System.currentTimeMillis() - connectionStartTime;
        this.lastConnectionAllocationTime = local_lastConnectionAllocationTime;
        this.totalConnectionAllocationTime += local_lastConnectionAllocationTime;
        logPoolSizes();
        return connection;
    }

    protected void logPoolSizes()
    {
        // The debug line is built only when debug is enabled. The active set's monitor is held
        // while its size is read, but the idle deque and the semaphore are read without further
        // locking.
        if (this.logger.isDebugEnabled()) {
            synchronized (activeConnections) {
                this.logger.debug(
                        "{ \"activeConnections.size\" : {} , \"idleConnections.size\" : {} , \"semaphore.availablePermits\" : {} , \"semaphore.queueLength\" : {} }",
                        activeConnections.size(),
                        idleConnections.size(),
                        semaphore.availablePermits(),
                        semaphore.getQueueLength());
            }
        }
    }

    /**
     * Checks run in this order: a connection marked for disposal is closed first, a closed pool
     * closes whatever is returned, and only otherwise does the connection move from the active set
     * to the idle stack. Each path that completes without an exception decrements the calling
     * thread's counter once, except the unrecognised-connection branch.
     */
    @Override
    public void returnConnection(PooledConnection pooledConnection) {

        // Attempt to identify if the caller wants to dispose of the connection
        // when returned (it wouldn't be proper for it to be reused if there has
        // been an error)
        try {
        	// getConnection may error if the underlying pooled connection has been disposed of
            Connection connection = pooledConnection.getConnection();
            // The dispose mark set by refresh is read only from WrappedConnection; other
            // connection types skip this check.
            if (connection instanceof WrappedConnection) {
                WrappedConnection wc = (WrappedConnection) connection;
                if (wc.getDisposeWhenReturned()) {
                    this.logger.debug("pooled connection {} was marked to be disposed when returned", pooledConnection.toString());
                    // disposeConnection removes the connection from the active set and releases
                    // its permit; the return hooks are skipped on this path.
                    disposeConnection(pooledConnection);
                    decrementThreadsWithActiveConnections();
                    return;
                }
            }
        }
        catch (SQLException e) {
            /* If the connection can't be gotten from the pooled connection, then proceed with the return */            
        }
        
        // After close() the idle stack stays empty because each returned connection is closed
        // here. disposeConnection does not throw for a connection it no longer tracks while the
        // pool is closed, such as one closeNow already disposed of.
        if (closed) {
            this.logger.debug("pool is closed, disposing of pooled connection {} ", pooledConnection.toString());
            disposeConnection(pooledConnection);
            decrementThreadsWithActiveConnections();
            return;
        }

        beforeConnectionReturnInternal(pooledConnection);
        
        // When lenient return is disabled, a connection missing from the active set makes
        // returnActiveConnection throw, so the two branches below are reached only with lenient
        // return enabled.
        if (returnActiveConnection(pooledConnection)) {
            this.logger.debug("returned active pooled connection {} to idle pool", pooledConnection.toString());
            decrementThreadsWithActiveConnections();
        }
        else if (returnIdleConnection(pooledConnection)) {
            this.logger.debug("returned idle pooled connection {}", pooledConnection.toString());
            decrementThreadsWithActiveConnections();
        }
        else {
            String message = MessageFormat.format("Connection {0} is not managed by this connection pool manager",
                    pooledConnection.toString());
            this.logger.warn(message);
            if (!poolProperties.isLenientReturnEnabled()) {
                throw new IllegalArgumentException(message);
            }
        }
        // Runs whenever nothing was thrown, including the lenient case where the connection was
        // not recognised.
        afterConnectionReturnInternal();
    }

    /**
     * Creates the thread's counter on first use. Example: a thread taking a second connection
     * without returning its first reaches a count of 2, which is logged as a warning; a count of 1
     * is logged at debug.
     */
    private void incrementThreadsWithActiveConnections() {
        if (enableThreadMonitoring) {
            Thread currentThread = Thread.currentThread();
            Long currentThreadId = currentThread.getId();
            if (!threadsWithActiveConnections.containsKey(currentThreadId)) {
                threadsWithActiveConnections.put(currentThreadId, new AtomicInteger(0));
            }
            int connections = threadsWithActiveConnections.get(currentThreadId).incrementAndGet();
            if (connections > 1) {
                this.logger.warn("After incrementing, thread {} ({}) has {} outstanding connections", currentThread.getName(),
                        currentThreadId, connections);
            }
            else {
                this.logger.debug("After incrementing, thread {} ({}) has {} outstanding connections", currentThread.getName(),
                        currentThreadId, connections);
            }
        }
    }

    /**
     * Has no effect when the thread has no counter, for example a return on a thread that never
     * took a connection. Example: a count of 2 drops to 1 and is warned about because the thread
     * still holds a connection; reaching 0 logs at debug. The counter stays in the map at zero.
     */
    private void decrementThreadsWithActiveConnections() {
        if (enableThreadMonitoring) {
            Thread currentThread = Thread.currentThread();
            Long currentThreadId = currentThread.getId();
            AtomicInteger threads = threadsWithActiveConnections.get(currentThreadId);
            if (threads != null) {
                int connections = threads.decrementAndGet();
                if (connections == 0) {
                    this.logger.debug("After decrementing, thread {} ({}) has no outstanding connections",
                            currentThread.getName(), currentThreadId);
                }
                else {
                    this.logger.warn("After decrementing, thread {} ({}) has {} outstanding connections", currentThread.getName(),
                            currentThreadId, connections);
                }
            }
        }
    }

    /**
     * Returns true only when the connection was in the active set, in which case its permit is
     * released before the connection is pooled or closed. Otherwise the stray return is classified
     * by type and owner and throws unless lenient return is enabled.
     */
    private boolean returnActiveConnection(PooledConnection pooledConnection) {
        boolean found;

        synchronized (activeConnections) {
            found = activeConnections.remove(pooledConnection);
        }

        if (found) {
            // Permit another connection to be acquired
            semaphore.release();
            
            /**
             * Dispose of the connection if the idle pool is at its size,
             * otherwise push it on the pool.
             */
            if (idleConnections.size() < poolProperties.getMaximumPoolSize()) {
                // The cast holds because the active set is typed to UniversalPooledConnection.
                // Example: with maximum pool size 5, a return is pushed when 4 connections are
                // idle and closed when 5 are.
                UniversalPooledConnection upc = (UniversalPooledConnection) pooledConnection;
                upc.idle();
                idleConnections.push(upc);
                logPoolSizes();
            }
            else {
                this.logger.debug("returned connection was disposed of because maximum idle pool size has been reached");
                beforeConnectionDisposeInternal(pooledConnection);
                JdbcObjectClosers.closeWithoutException(pooledConnection);
                afterConnectionDisposeInternal();
            }
            
            // Harvesting runs after the release, under the pool's monitor, even when the returned
            // connection itself was just closed.
            if (harvestExpiredIdleConnectionsWhileReturning()) {
                harvestExpiredIdleConnections();
            }
        }
        else {
            if (pooledConnection instanceof UniversalPooledConnection) {
                ConnectionPool owningPool = ((UniversalPooledConnection) pooledConnection).getConnectionPool();
                // A connection from this pool that is no longer in the active set has already been
                // returned or disposed of, so this case is treated as a double return.
                if (owningPool.equals(this)) {
                    String message = MessageFormat.format(
                            "Attempt to return the pooled connection {0} that was already returned",
                            pooledConnection.toString());
                    this.logger.debug(message);
                    if (!poolProperties.isLenientReturnEnabled()) {
                        throw new IllegalArgumentException(message);
                    }
                }
                else {
                    String message = MessageFormat.format(
                            "Attempt to return the pooled connection {0} that is owned by the pool {1}",
                            pooledConnection.toString(), owningPool);
                    this.logger.warn(message);
                    if (!poolProperties.isLenientReturnEnabled()) {
                        throw new IllegalArgumentException(message);
                    }
                }
            }
            else {
                String message = MessageFormat.format(
                        "Attempt to return the pooled connection {0} that is not of type {1}",
                        pooledConnection.toString(), UniversalPooledConnection.class.getName());
                this.logger.warn(message);
                if (!poolProperties.isLenientReturnEnabled()) {
                    throw new IllegalArgumentException(message);
                }
            }
        }
        return found;
    }

    /**
     * A match means the connection is already idle; it stays where it is and true is reported, so
     * returnConnection treats the return as handled.
     */
    private synchronized boolean returnIdleConnection(PooledConnection pooledConnection) {
        boolean contains = idleConnections.contains(pooledConnection);
        if (contains) {
            String message = MessageFormat
                    .format("Attempt to return the pooled connection {0} that is already in the idle connections pool {1}",
                            pooledConnection, this);
            this.logger.warn(message);
            if (!poolProperties.isLenientReturnEnabled()) {
                throw new IllegalArgumentException(message);
            }
        }
        return contains;
    }

    /**
     * Tries the active set first, then the idle stack. An unknown connection throws only while the
     * pool is open.
     */
    @Override
    public synchronized void disposeConnection(PooledConnection pooledConnection) {
        this.logger.debug("disposing of pooled connection {}", pooledConnection.toString());

        if (disposeActiveConnection(pooledConnection)) {
            return;
        }
        if (disposeIdleConnection(pooledConnection)) {
            return;
        }

        if (!closed) {
            String message = MessageFormat.format("Connection {0} is not managed by this connection pool manager",
                    pooledConnection.toString());
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * The permit is released as soon as the connection leaves the active set, before the dispose
     * hooks and the close, and closeWithoutException keeps a close failure from escaping.
     */
    private boolean disposeActiveConnection(PooledConnection pooledConnection) {
        boolean found;
        synchronized (activeConnections) {
            found = activeConnections.remove(pooledConnection);
        }
        if (found) {
            // Permit another connection to be acquired.
            semaphore.release();
            beforeConnectionDisposeInternal(pooledConnection);
            JdbcObjectClosers.closeWithoutException(pooledConnection);
            afterConnectionDisposeInternal();
        }
        return found;
    }

    private synchronized boolean disposeIdleConnection(PooledConnection pooledConnection) {
        if (idleConnections.size() > poolProperties.getMinimumPoolSize()) {
            logger.warn("Attempt to violate minimum pool size specification");
        }

        boolean found = idleConnections.remove(pooledConnection);
        // While the pool is open, removing an idle connection is followed by a refill toward the
        // minimum pool size through expandIdlePool.
        if (found && !closed) {
            /* 
             * Don't allow the number of connections to drop below the minimum size
             */
            expandIdlePool(poolProperties.getMinimumPoolSize());
        }
        return found;
    }

    @Override
    public synchronized void open() {
        /**
         * If the pool is closed, then re-open
         */
        if (this.closed) {
            // Cleared before configurePoolSize because filling the initial pool goes through
            // getConnectionInternal, which would otherwise call open() again while closed is still
            // true.
            this.closed = false;
            configurePoolSize();
        }
    }

    /**
     * Allows the returning of connections, however, when one is returned, it
     * will be disposed of rather then being added to the pool of idle
     * connections.
     */
    @Override
    public synchronized void close() {
        // Active connections stay out and are closed as they come back, because returnConnection
        // checks closed before pooling.
        if (!closed) {
            this.closed = true;
            shrinkIdlePool(0);
        }
    }

    /**
     * Forcefully close the pool; this includes disposing of active connections.
     */
    @Override
    public synchronized void closeNow() {
        if (!closed) {
            this.closed = true;
            // Active connections are closed before idle ones and their permits are released; later
            // returns of them are ignored by disposeConnection because the pool is already closed.
            closeActivePool();
            shrinkIdlePool(0);
        }
    }
    
    /**
     * Refreshes the pool without closing it: active connections are marked to
     * be disposed of when returned and idle connections are disposed of.
     */
    @Override
    public synchronized void refresh()
    {
        /* Don't refresh a closed pool */
        if (!closed) {
            // Every connection out at this moment is marked before idle ones are closed;
            // connections created after this call are not marked.
            markActiveConnectionsToBeDisposedWhenReturned();
            shrinkIdlePool(0);
        }
    }

    private final void markActiveConnectionsToBeDisposedWhenReturned() {
        synchronized (activeConnections) {
            Iterator<UniversalPooledConnection> iterator = activeConnections.iterator();
            while (iterator.hasNext()) {
                UniversalPooledConnection upc = iterator.next();
                WrappedConnection.markForDisposalWhenReturned(upc.getConnection());
            }
        }
    }

    private final void closeActivePool() {
        /**
         * Dispose of all active connections
         */
        synchronized (activeConnections) {
            // A copy, since disposeActiveConnection removes from activeConnections.
            Iterator<UniversalPooledConnection> iterator = new ArrayList<UniversalPooledConnection>(activeConnections).iterator();
            UniversalPooledConnection upc = null;
            while (iterator.hasNext()) {
                upc = iterator.next();
                // disposeActiveConnection locks activeConnections again, which is allowed because
                // Java monitors are reentrant; removing through the copy's iterator only shrinks
                // the copy.
                disposeActiveConnection(upc);
                iterator.remove();
            }
            // Checked only when assertions are enabled.
            assert activeConnections.isEmpty();
        }
    }

    @Override
    public boolean isClosed() {
        return this.closed;
    }

    protected int getActiveConnectionCount() {
        synchronized (activeConnections) {
            return activeConnections.size();
        }
    }

    /**
     * Uses the pool's monitor, unlike the active count, which uses the active set's monitor.
     */
    protected synchronized int getIdleConnectionCount() {
        return idleConnections.size();
    }

    /**
     * 
     * @see com.ibm.arcs.database.universal.connection.pool.ConnectionPool#addToTypeMap(java.lang.String, java.lang.Class)
     */
    @Override
    public Class<?> addToTypeMap(String name, Class<?> clazz) throws SQLException {
        Class<?> oldValue = null;
        // Replaces any class already mapped to the name and returns the previous one or null; the
        // change is then pushed to every connection, and an SQLException from any connection stops
        // the push partway through.
        oldValue = typeMap.put(name, clazz);
        updateConnectionTypeMaps();
        return oldValue;
    }

    /**
     * 
     * @see com.ibm.arcs.database.universal.connection.pool.ConnectionPool#addToTypeMap(java.util.Map)
     */
    @Override
    public synchronized void addToTypeMap(Map<String, Class<?>> clazzes) throws SQLException {
        typeMap.putAll(clazzes);
        updateConnectionTypeMaps();
    }

    /**
     * 
     * @see com.ibm.arcs.database.universal.connection.pool.ConnectionPool#removeFromTypeMap(java.lang.String)
     */
    @Override
    public synchronized Class<?> removeFromTypeMap(String name) throws SQLException {
        Class<?> previousValue = null;
        previousValue = typeMap.remove(name);
        updateConnectionTypeMaps();
        return previousValue;
    }

    /**
     * 
     * @see com.ibm.arcs.database.universal.connection.pool.ConnectionPool#getTypeMap()
     */
    @Override
    public synchronized Map<String, Class<?>> getTypeMap() {
        // Returns the pool's own map object; changes made through it reach a connection only when
        // a later call runs updateTypeMap on that connection.
        return typeMap;
    }

    /**
     * 
     * @see com.ibm.arcs.database.universal.connection.pool.ConnectionPool#setTypeMap(java.util.Map)
     */
    @Override
    public synchronized void setTypeMap(Map<String, Class<?>> typeMap) throws SQLException {
        // The given map is used as it is and then pushed to every connection; under SHARE,
        // connections receive this same object.
        this.typeMap = typeMap;
        updateConnectionTypeMaps();
    }

    private final void updateConnectionTypeMaps() throws SQLException {
        // Active connections are updated first, then idle ones; the first SQLException ends the
        // update.
        updateActiveConnectionTypeMaps();
        updateIdleConnectionTypeMaps();
    }

    private final void updateActiveConnectionTypeMaps() throws SQLException {
        synchronized (activeConnections) {
            for (PooledConnection pc : activeConnections) {
                updatePooledConnectionTypeMap(pc);
            }
        }
    }

    private final void updateIdleConnectionTypeMaps() throws SQLException {
        // Iterates without a lock; LinkedBlockingDeque iterators are weakly consistent, so
        // concurrent pushes or polls do not make the iteration throw.
        Iterator<UniversalPooledConnection> iterator = idleConnections.iterator();
        while (iterator.hasNext()) {
            updatePooledConnectionTypeMap(iterator.next());
        }
    }

    private final void updatePooledConnectionTypeMap(PooledConnection pc) throws SQLException {
        Connection connection = pc.getConnection();
        updateTypeMap(connection);
    }

    private final void updateTypeMap(Connection connection) throws SQLException {
        // With DISABLE, connections keep whatever type map the driver gave them.
        if (typeMapStrategy.equals(TypeMapStrategy.DISABLE)) {
            return;
        }
        // A driver without type maps (H2) answers null, which counts as an empty map.
        Map<String, Class<?>> current = connection.getTypeMap();
        // Maps with equal contents have equal hash codes under the Map contract, so a connection
        // whose map already matches is left untouched; only hash codes are compared here, not
        // entries. Example: an empty pool map hashes to 0, which matches a driver's null map.
        if (typeMap.hashCode() == (current == null ? 0 : current.hashCode())) {
            return;
        }

        // SHARE hands the pool's own map to the connection, CLONE a reflective copy of it, and
        // COPY keeps the connection's current map object, if it has one, and rewrites its entries.
        switch (typeMapStrategy) {
        case SHARE: {
            connection.setTypeMap(typeMap);
            break;
        }
        case CLONE: {
            Map<String, Class<?>> clone = cloneTypeMap();
            connection.setTypeMap(clone);
            break;
        }
        case COPY: {
            Map<String, Class<?>> connectionTypeMap = connection.getTypeMap();
            if (connectionTypeMap == null) {
                connection.setTypeMap(new HashMap<String, Class<?>>(typeMap));
                break;
            }
            // Copy all entries from typeMap into connection's type map
            for (String name : typeMap.keySet()) {
                connectionTypeMap.put(name, typeMap.get(name));
            }
            // remove from connection's type map any entries that are not in
            // typeMap
            List<String> keysToRemove = new ArrayList<String>();
            for (String key : connectionTypeMap.keySet()) {
                if (!typeMap.containsKey(key)) {
                    keysToRemove.add(key);
                }
            }
            for (String key : keysToRemove) {
                connectionTypeMap.remove(key);
            }
        }
        default: {
            break;
        }
        }
    }

    /**
     * We will attempt to clone the type map of the connection manager. This
     * method will use reflection to see if the Map implementation has a public
     * clone method.
     * 
     * @return the cloned type map, or null if the clone is not a Map
     * @throws SQLException
     */
    private Map<String, Class<?>> cloneTypeMap() throws SQLException {
        Map<String, Class<?>> result = null;
        try {
            // getMethod finds only public methods and throws NoSuchMethodException when none
            // exists; that exception, like any failure from invoke, is turned into SQLException by
            // the catch. HashMap, for example, has a public clone.
            Method cloneMethod = typeMap.getClass().getMethod("clone");
            if (cloneMethod == null) {
                throw new IllegalArgumentException(MessageFormat.format("the class {0} does not have the ''clone'' method",
                        typeMap.getClass().getName()));
            }
            else if (!Modifier.isPublic(cloneMethod.getModifiers())) {
                throw new IllegalArgumentException(MessageFormat.format(
                        "the clone method of class {0} is not accessible", typeMap.getClass().getName()));
            }
            else {
                Object clonedObject = cloneMethod.invoke(typeMap);
                if (clonedObject instanceof Map<?, ?>) {
                    result = (Map<String, Class<?>>) clonedObject;
                }
            }
        }
        catch (Exception e) {
            throw new SQLException("Unable to clone the type map", e);
        }
        return result;
    }

    /**
     * 
     * @see com.ibm.arcs.database.universal.connection.pool.ConnectionPool#setSemaphoreTimeout(long,
     *      java.util.concurrent.TimeUnit)
     */
    @Override
    public synchronized void setSemaphoreTimeout(long timeout, TimeUnit timeunit) {
        // Only stored; getConnection reads both values on every call, so the change applies from
        // the next acquisition.
        poolProperties.setSemaphoreTimeout(timeout);
        poolProperties.setSemaphoreTimeUnit(timeunit);
    }

    /**
     * 
     * @see com.ibm.arcs.database.universal.connection.pool.ConnectionPool#setIdleConnectionTimeout(long,
     *      java.util.concurrent.TimeUnit)
     */
    @Override
    public synchronized void setIdleConnectionTimeout(long timeout, TimeUnit timeunit) {
        poolProperties.setIdleConnectionTimeout(timeout);
        poolProperties.setIdleConnectionTimeUnit(timeunit);
        // Example: 5 with TimeUnit.MINUTES gives 300000 ms; harvesting reads this field, not the
        // properties.
        idleConnectionTimeoutMillis = timeunit.toMillis(timeout);
    }

    /**
     * New connections are only added to the idle pool if the target size is
     * larger than the current size of the idle pool.
     * 
     * @see com.ibm.arcs.database.universal.connection.pool.ConnectionPool#setMinimumPoolSize(int)
     */
    @Override
    public synchronized void setMinimumPoolSize(int minimumPoolSize) throws Exception {
        // The idle stack is expanded before the new minimum is stored, so if expansion throws, the
        // old minimum is kept. Example: with a maximum pool size of 10, values 0 to 9 are accepted
        // and 10 is rejected.
        if (minimumPoolSize < 0) {
            throw new IllegalArgumentException("minimumPoolSize must be equal to or greater than zero");
        }
        if (minimumPoolSize >= poolProperties.getMaximumPoolSize()) {
            throw new IllegalArgumentException("minimumPoolSize must be less than maximumPoolSize");
        }
        expandIdlePool(minimumPoolSize);
        poolProperties.setMinimumPoolSize(minimumPoolSize);
    }

    /**
     * 
     * @see com.ibm.arcs.database.universal.connection.pool.ConnectionPool#setMaximumPoolSize(int)
     */
    @Override
    public synchronized void setMaximumPoolSize(int maximumPoolSize) {
        // Because the minimum is at least zero and must stay below the maximum, the smallest
        // maximum accepted is 1, when the minimum is 0.
        if (maximumPoolSize < 0) {
            throw new IllegalArgumentException("maximumPoolSize must be equal to or greater than zero");
        }
        if (poolProperties.getMinimumPoolSize() >= maximumPoolSize) {
            throw new IllegalArgumentException("minimumPoolSize must be less than maximumPoolSize");
        }

        /*
         * Contract the pool down while required
         */
        while (idleConnections.size() > maximumPoolSize) {
            try {
                UniversalPooledConnection upc = idleConnections.pop();
                beforeConnectionDisposeInternal(upc);
                JdbcObjectClosers.closeWithoutException(upc);
                afterConnectionDisposeInternal();
            }
            catch (EmptyStackException e) {
                throw new IllegalArgumentException("Unable to resize");
            }
        }

        poolProperties.setMaximumPoolSize(maximumPoolSize);
    }

    /**
     * Sets the maximum number of connections. If there are currently more
     * active connections then the supplied number, then an
     * {@link IllegalArgumentException} is thrown (no changes are made)
     * 
     * @see com.ibm.arcs.database.universal.connection.pool.ConnectionPool#setMaximumConnections(int)
     */
    @Override
    public void setMaximumConnections(int maximumConnections) {
        if (maximumConnections <= 0) {
            throw new IllegalArgumentException("maximumConnections must be greater than zero");
        }
        int permitsToTakeBack = 0;
        // Holding this lock keeps the active count steady while the permit difference is computed;
        // permits to take back are acquired after the lock is released.
        synchronized (activeConnections) {
            if (activeConnections.size() > maximumConnections) {
                throw new IllegalArgumentException(
                        "More connections are currently active than the requested maximum number of connections");
            }
            int availablePermits = semaphore.availablePermits();
            // Example: with 3 active and 2 available permits, a new maximum of 10 gives 10 − 3 − 2
            // = 5 extra permits; a new maximum of 4 gives −1, so one permit is taken back.
            int additionalPermitsRequired = maximumConnections - activeConnections.size() - availablePermits;
            if (additionalPermitsRequired > 0) {
                semaphore.release(additionalPermitsRequired);
            }
            else if (additionalPermitsRequired < 0) {
                permitsToTakeBack = -additionalPermitsRequired;
            }
            poolProperties.setMaximumConnections(maximumConnections);
        }
        if (permitsToTakeBack > 0) {
            // Blocks until enough connections come back. It runs outside the active set's lock
            // because returnActiveConnection must take that lock to remove a connection before it
            // releases the permit.
            semaphore.acquireUninterruptibly(permitsToTakeBack);
        }
    }

    @Override
    public ConnectionPoolStatistics getConnectionPoolStatistics()
    {
        BasicConnectionPoolStatistics statistics = null;
        // The active count is read under the active set's monitor; the counters themselves are
        // written without this lock.
        synchronized (activeConnections) {
            statistics = new BasicConnectionPoolStatistics(this.totalNewConnectionsCreated, activeConnections.size(),
                this.totalIdleConnectionsReused, idleConnections.size(),
                this.totalConnectionAllocationTime, this.totalNewConnectionAllocationTime,
                this.lastConnectionAllocationTime, this.lastNewConnectionAllocationTime);
        }

        return statistics;
    }

    /**
     * Disposes of idle connections whose idle time exceeds the idle connection
     * timeout, while keeping at least the minimum pool size.
     */
    protected final synchronized void harvestExpiredIdleConnections() {
        // Holds the pool's monitor, and the loop stops once the idle count reaches the minimum,
        // even if expired connections remain. Example: with a minimum of 2 and 5 idle connections
        // all past the timeout, three are closed and removed and two stay.
        this.logger.trace("harvesting expired idle connections started");
        long currentTime = System.currentTimeMillis();
        Iterator<UniversalPooledConnection> iterator = idleConnections.iterator();
        while (iterator.hasNext() && idleConnections.size() > poolProperties.getMinimumPoolSize()) {
            UniversalPooledConnection upc = iterator.next();
            // Every connection is judged against the one timestamp taken before the loop.
            long connectionIdleTime = currentTime - upc.getIdleStartTime();
            if (isGreaterThanIdleConnectionTimeout(connectionIdleTime)) {
        		this.logger.trace("reaping idle pooled connection, connectionIdleTime = " + connectionIdleTime + " ms, idleConnectionTimeout = " + idleConnectionTimeoutMillis + " ms");
                beforeConnectionDisposeInternal(upc);
                JdbcObjectClosers.closeWithoutException(upc);
                afterConnectionDisposeInternal();
                iterator.remove();
            }
        }
        this.logger.trace("harvesting expired idle connections completed");
    }
    
    protected final boolean isGreaterThanIdleConnectionTimeout(long timeMillis) {
        // Strictly greater: with a 60000 ms timeout, a connection idle for 60000 ms is kept and
        // one idle for 60001 ms is reaped.
        return timeMillis > idleConnectionTimeoutMillis;
    }
    
    private final void setInitialPoolSize(int initialPoolSize) {
        // The initial size must be strictly below maximumConnections, and it is stored before the
        // pool is filled. Example: a maximum of 10 accepts 9 and rejects 10.
        if (poolProperties.getMaximumConnections() > initialPoolSize) {
            poolProperties.setInitialPoolSize(initialPoolSize);
            expandIdlePool(initialPoolSize);
            // failure of this assert is usually evidence that the
            // initial pool size may be greater than the maximum pool size
            synchronized (activeConnections) {
                assert (activeConnections.size() == 0);
            }
        }
        else {
            throw new IllegalArgumentException("Initial pool size cannot be greater than maximum connections");
        }
    }

    private final synchronized void setIdlePoolSize(int idlePoolSize) throws SQLException {
        // Chooses the direction from the current idle count; an equal count does nothing.
        if (idlePoolSize < idleConnections.size()) {
            shrinkIdlePool(idlePoolSize);
        }
        else if (idlePoolSize > idleConnections.size()) {
            expandIdlePool(idlePoolSize);
        }
    }

    private final synchronized void shrinkIdlePool(int idlePoolSize) {
        // Pops from the head, so the most recently returned connections are closed first, each
        // with its dispose hooks; close, closeNow and refresh pass 0 to empty the stack.
        while (idleConnections.size() > idlePoolSize) {
            UniversalPooledConnection upc = idleConnections.pop();
            beforeConnectionDisposeInternal(upc);
            JdbcObjectClosers.closeWithoutException(upc);
            afterConnectionDisposeInternal();
        }
        assert (idleConnections.size() == idlePoolSize);
    }

    private final synchronized void expandIdlePool(int idlePoolSize) {
        // Each connection wanted needs a free permit, and each getConnection waits up to the
        // semaphore timeout. A RuntimeException from it is not caught here, unlike SQLException,
        // which only leaves a null slot and so yields fewer connections than requested.
        int numberOfConnectionNeeded = idlePoolSize - idleConnections.size();
        if (numberOfConnectionNeeded <= 0) {
            return;
        }
        // Acquire the needed connections, then close them so they go back to the idle pool
        Connection[] newConnections = new Connection[numberOfConnectionNeeded];
        // Every connection is acquired before any is closed, so a connection returned during this
        // method cannot be handed out again within this loop.
        for (int i = 0; i < numberOfConnectionNeeded; i++) {
            try {
                newConnections[i] = getConnection();
            }
            catch (SQLException e) {
                // ignored
            }
        }
        for (Connection connection : newConnections) {
            try {
                if (connection != null) {
                    connection.close();
                }
            }
            catch (SQLException e) {
                // ignored
            }
        }
        newConnections = null;
        assert (idleConnections.size() == idlePoolSize);
    }

    @Override
    public String toString() {
        // Reads fields and collections without locking; the helpers below guard the collection
        // printing.
        StringBuilder builder = new StringBuilder();
        builder.append("AbstractConnectionPool [poolProperties=");
        builder.append(poolProperties);
        builder.append(", dataSource=");
        builder.append(dataSource);
        builder.append(", typeMap=");
        builder.append(typeMap);
        builder.append(", activeConnections=");
        builder.append(unsynchronizedCollectionToString(activeConnections));
        builder.append(", idleConnections=");
        builder.append(unsynchronizedCollectionToString(idleConnections));
        builder.append(", threadsWithActiveConnections=");
        builder.append(unsynchronizedMapToString(threadsWithActiveConnections));
        builder.append(", lifeCycle=");
        builder.append(lifeCycle);
        builder.append(", semaphore=");
        builder.append(semaphore);
        builder.append(", isClosed=");
        builder.append(closed);
        builder.append(", totalNewConnectionsCreated=");
        builder.append(this.totalNewConnectionsCreated);
        builder.append(", totalIdleConnectionsReused=");
        builder.append(this.totalIdleConnectionsReused);
        builder.append(", totalConnectionAllocationTime=");
        builder.append(this.totalConnectionAllocationTime);
        builder.append(", lastConnectionAllocationTime=");
        builder.append(this.lastConnectionAllocationTime);
        builder.append(", totalNewConnectionAllocationTime=");
        builder.append(this.totalNewConnectionAllocationTime);
        builder.append(", lastNewConnectionAllocationTime=");
        builder.append(this.lastNewConnectionAllocationTime);
        builder.append("]");
        return builder.toString();
    }

    static final String unsynchronizedCollectionToString(Collection<?> collection) {
        try {
            // HashSet.toString iterates the set, so a concurrent add or remove can raise
            // ConcurrentModificationException; the exception's message, possibly null, is returned
            // in place of the contents.
            return collection.toString();
        }
        catch (Exception e) {
            return e.getMessage();
        }
    }

    static final String unsynchronizedMapToString(Map<?, ?> map) {
        try {
            // Same guard, applied to the map of per-thread counters.
            return map.toString();
        }
        catch (Exception e) {
            return e.getMessage();
        }
    }

}
