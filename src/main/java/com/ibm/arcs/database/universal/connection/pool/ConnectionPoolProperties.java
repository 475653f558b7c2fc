package com.ibm.arcs.database.universal.connection.pool;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

/**
 * The properties used to configure an instance of a {@link ConnectionPool}.
 * <p> Note that not all properties are applicable for all
 * {@link ConnectionPoolType}s.
 *
 * @see ConnectionPoolType
 * @see ConnectionPool
 * @see AdvancedConnectionPool
 * @see BasicConnectionPool
 * @see ThreadLocalConnectionPool
 *
 */
public class ConnectionPoolProperties {

  /** The common prefix for all of the connection pool properties. */
  protected final static String PREFIX = "com.ibm.arcs.database";

  /**
   * The properties object used to configure the connection pool. Any settings
   * in this properties object will override the default properties for the
   * corresponding aspect of the connection pool. System properties, as named
   * by {@link ConnectionPoolProperty#systemKey()}, take precedence over it.
   */
  protected final Properties properties;

  /**
   * The default properties used to configure the {@link ConnectionPool}
   */
  public static enum Property implements ConnectionPoolProperty {

    /**
     * The amount of time to allow the connection to remain idle in the
     * connection pool before the connection is closed and removed from the
     * pool.
     */
    CONNECTION_IDLE_TIMEOUT("pool.idle.timeout", "60"),

    /**
     * The time unit of the {@link #CONNECTION_IDLE_TIMEOUT}
     */
    CONNECTION_IDLE_TIMEUNIT("pool.idle.timeunit", "SECONDS"),

    /** The maximum number of connections allocated to this connection pool. */
    CONNECTIONS_MAXIMUM("pool.connections.maximum", "50"),

    /**
     * The maximum number of prepared statements this connection pool will
     * cache.
     */
    PREPAREDSTATEMENT_CACHE_SIZE("preparedStatement.cache.size", "20"),

    /**
     * Amount of time to wait for a semaphore permit to become available to
     * acquire a new database connection.
     * <p> If the {@link ConnectionPoolType#ADVANCED} is configured, then
     * this property is used, otherwise this value is ignored.
     * <p> A negative timeout value will result in an unlimited wait time when
     * attempting to acquire a new database connection.
     */
    SEMAPHORE_TIMEOUT("pool.semaphore.timeout", "5"),

    /**
     * The time unit of the {@link #SEMAPHORE_TIMEOUT}
     */
    SEMAPHORE_TIMEUNIT("pool.semaphore.timeunit", "SECONDS"),

    /**
     * The interval at which connection pool servicing activities will occur.
     * <p> If the {@link ConnectionPoolType#ADVANCED} is configured, then
     * this property is used, otherwise this value is ignored.
     */
    SERVICE_INTERVAL("pool.service.interval", "30"),

    /**
     * The time unit of the {@link #SERVICE_INTERVAL}
     */
    SERVICE_TIMEUNIT("pool.service.timeunit", "SECONDS"),

    /**
     * True if them connection pool should be lenient in null pointer checks
     * when a connection is being returned to the pool. False if them connection
     * pool should throw NPEs when null references are passed in.
     */
    LENIENT_RETURN_ENABLE("pool.lenient.return.enable", "false"),

    /**
     * True if them connection pool should be lenient in null pointer checks
     * when a connection is being disposed. False if them connection pool
     * should throw NPEs when null references are passed in.
     */
    LENIENT_DISPOSE_ENABLE("pool.lenient.dispose.enable", "false"),

    /** The initial size of the connection pool. */
    SIZE_INITIAL("pool.size.initial", "0"),

    /** The minimum size of the connection pool. */
    SIZE_MINIMUM("pool.size.minimum", "0"),

    /** The maximum size of the connection pool. */
    SIZE_MAXIMUM("pool.size.maximum", "50"),

    /**
     * True if an additional thread is used to track when connections are
     * associated to threads that die without the connection being properly
     * closed.
     */
    THREAD_MONITORING_ENABLE("pool.threadMonitoring.enable", "false"),

    /**
     * The type of connection pool to use
     * @see ConnectionPoolType
     */
    TYPE("pool.type", ConnectionPoolType.BASIC.identifier()),

    /**
     * The name of the {@link TypeMapStrategy} to be applied to new connections
     */
    TYPEMAP_STRATEGY("pool.typeMap.strategy", TypeMapStrategy.COPY.name());

    /**
     * The key is relative. systemKey() adds PREFIX and a dot, so the system property checked for
     * TYPE is "com.ibm.arcs.database.pool.type".
     */
    private final String key;
    private final String defaultValue;

    private Property(String key, String defaultValue) {
      this.key = key;
      this.defaultValue = defaultValue;
    }

    @Override
    public final String key() {
      return this.key;
    }

    @Override
    public final String systemKey() {
      // The system key is built on every call, not cached. Changing PREFIX renames every system
      // property the pool reads.
      return PREFIX + "." + this.key;
    }

    @Override
    public final String defaultValue() {
      return this.defaultValue;
    }
  }

  /**
   * The interface to be implemented by a {@link Property} option so that
   * the {@link ConnectionPoolProperties} instance can get the property
   * configuration and use them without the need to care what the property
   * option actually is.
   *
   */
  protected static interface ConnectionPoolProperty {

    /**
     * The key used by the {@link Properties#getProperty(String, String)} to
     * get the desired value.
     * @return the key for the properties
     */
    public String key();

    /**
     * The system property key for this property. The system property key will
     * be this property's {@link ConnectionPoolProperty#key()}, prefixed with
     * {@link ConnectionPoolProperties#PREFIX} at the front.
     * @return the system property key for this property
     */
    public String systemKey();

    /**
     * Return the default value for this property, which should be returned
     * if the property is not set by the {@link System#getProperties() system
     * properties} or the supplied {@link Properties} object.
     * @return the default value of this property
     */
    public String defaultValue();

  }

  /**
   * Creates a new {@link ConnectionPoolProperties} instance with the defaults
   * and returns its properties.
   * @return the default properties used by the {@link ConnectionPool}
   *      instances
   */
  public static final Properties getDefaultProperties() {
    // Each call builds a fresh instance, so callers may change the returned object without
    // affecting any other pool's properties.
    final ConnectionPoolProperties cpp = new ConnectionPoolProperties();
    return cpp.getProperties();
  }

  /**
   * Creates a new instance of {@link ConnectionPoolProperties} with a new
   * {@link Properties} instance filled with the defaults defined by
   * {@link Property}.
   *
   * @see Property
   * @see #setDefaults()
   */
  public ConnectionPoolProperties() {
    super();
    // A new Properties object is made here, so the defaults never get written into an object owned
    // by a caller.
    this.properties = new Properties();
    // This must come after the field is assigned, because setDefaults() writes into
    // this.properties.
    setDefaults();
  }

  /**
   * Sets the properties in the local {@link #properties} object with the
   * defaults defined by {@link Property#defaultValue()}.
   */
  protected void setDefaults() {
    // Every constant is written, so a default instance lists each key with its default value.
    // Calling this again overwrites anything set locally since.
    for (final Property property : Property.values()) {
      this.properties.put(property.key(), property.defaultValue());
    }
  }

  /**
   * Gets the property value defined by the corresponding
   * {@link ConnectionPoolProperty}. The system property is used first, then
   * the local properties, then the property's default value.
   * @param property the property value to get
   * @return the current value of the property
   * @see ConnectionPoolProperty
   */
  public String getProperty(ConnectionPoolProperty property) {
    String value = null;
    // A system property with the prefixed key always wins. While one is set, values given to
    // setProperty() or the typed setters are stored but never read back.
    value = System.getProperty(property.systemKey());
    if (value == null) {
      // The default applies only when the key is absent locally. The constructor that wraps a
      // caller's Properties fills in no defaults, so it depends on this fallback.
      value = this.properties.getProperty(property.key(), property.defaultValue());
    }
    return value;
  }

  /**
   * Sets the new value of the property as defined by the property key in the
   * {@link ConnectionPoolProperty}. Returns the old value of the property, or
   * null if no old value existed. The new value only replaces the old value in
   * the local properties instance. System property values (as specified by
   * {@link ConnectionPoolProperty#systemKey()}) will be unaffected.
   * @param property the property to be set
   * @param value the value to set the property to
   * @return the old value of the property
   */
  public String setProperty(ConnectionPoolProperty property, String value) {
    // Only the local object changes, and the returned old value is the local one, not any system
    // property. Properties rejects a null value with a NullPointerException. The cast requires any
    // earlier value under this key to be a String.
    return (String) this.properties.put(property.key(), value);
  }

  /**
   * Create a new properties wrapper using the properties instance specified.
   * The properties here act as an override for the defaults defined in
   * {@link Property#defaultValue()}.
   *
   * @param properties the properties to be used for configuration
   * @see Property#defaultValue()
   */
  public ConnectionPoolProperties(Properties properties) {
    super();
    // The caller's object is kept by reference, not copied, and no defaults are added to it. Later
    // setters therefore write straight into the caller's Properties.
    this.properties = properties;
  }

  /**
   * Returns this object's internal {@link Properties} object instance.
   * @return the properties used as configuration for the {@link ConnectionPool}
   */
  public Properties getProperties() {
    return this.properties;
  }

  /**
   * Sets the connection pool type for this object.
   * @param type the type of connection pool to use
   * @return the previous type of pool set
   * @see ConnectionPoolType
   */
  public ConnectionPoolType setType(ConnectionPoolType type) {
    // The current type is read first. If the stored identifier is unrecognized, this throws
    // IllegalArgumentException before the new value is written. A null type fails at identifier()
    // after that read.
    final ConnectionPoolType previousValue = this.getType();
    this.setProperty(Property.TYPE, type.identifier());
    return previousValue;
  }

  /**
   * Returns the connection pool type that will be used.
   * @return the connection pool type that will be used as the connection pool
   *            implementation
   */
  public ConnectionPoolType getType() {
    final String value = this.getProperty(Property.TYPE);
    // The identifier must match exactly, including case. "threadLocal" resolves, but
    // "THREAD_LOCAL" or "Basic" throws IllegalArgumentException.
    return ConnectionPoolType.fromIdentifier(value);
  }

  /**
   * Returns the type map strategy that will be employed for new connections.
   *
   * If not valid strategy is specified in this properties instance, then the
   * default strategy is applied.
   *
   * @return the type map strategy
   * @see TypeMapStrategy
   */
  public TypeMapStrategy getTypeMapStrategy() {
    final String value = this.getProperty(Property.TYPEMAP_STRATEGY);
    // Unlike getType(), an unknown name does not throw. When findByName gives null, the strategy
    // falls back to the one named by the default, COPY.
    TypeMapStrategy tms = TypeMapStrategy.findByName(value);
    if (tms == null) {
      tms = TypeMapStrategy.findByName(Property.TYPEMAP_STRATEGY.defaultValue());
    }
    return tms;
  }

  /**
   * Sets the timeout that will be used when waiting for a new database
   * connection to be allocated. The previous timeout setting will be
   * returned.
   * @param semaphoreTimeout the allowed waiting time for the connection
   *        request to finish
   * @return the previous semaphore timeout value being used for the pool
   */
  public long setSemaphoreTimeout(long semaphoreTimeout) {
    // Like every typed setter here, this parses the old value first. A non-numeric stored value
    // makes the call throw NumberFormatException and leaves the property unchanged.
    final long previousValue = this.getSemaphoreTimeout();
    this.setProperty(Property.SEMAPHORE_TIMEOUT, Long.toString(semaphoreTimeout));
    return previousValue;
  }

  /**
   * Gets the timeout that will be used when waiting for a new database
   * connection to be allocated.
   *
   * @return the allowed waiting time
   */
  public long getSemaphoreTimeout() {
    final String value = this.getProperty(Property.SEMAPHORE_TIMEOUT);
    // This throws NumberFormatException for text such as "5s" or " 5". Negative values parse, and
    // per SEMAPHORE_TIMEOUT they mean an unlimited wait.
    return Long.valueOf(value).longValue();
  }

  /**
   * Sets the time unit of {@link #setSemaphoreTimeout(long)}.
   * @param semaphoreTimeUnit the time unit of the semaphore timeout
   * @return the previous timeunit value being used for the pool
   */
  public TimeUnit setSemaphoreTimeUnit(TimeUnit semaphoreTimeUnit) {
    // A null unit passes the read of the old value and then fails at name() with a
    // NullPointerException, so nothing is written.
    final TimeUnit previousValue = this.getSemaphoreTimeUnit();
    this.setProperty(Property.SEMAPHORE_TIMEUNIT, semaphoreTimeUnit.name());
    return previousValue;
  }

  /**
   * Gets the time unit of {@link #setSemaphoreTimeout(long)}.
   *
   * @return the time unit of the semaphore timeout
   */
  public TimeUnit getSemaphoreTimeUnit() {
    final String value = this.getProperty(Property.SEMAPHORE_TIMEUNIT);
    // The text must be an exact TimeUnit constant name. "SECONDS" works, while "seconds" or "s"
    // throws IllegalArgumentException.
    return TimeUnit.valueOf(value);
  }

  /**
   * Set the amount of time to allow an idle connection in the connection pool
   * to remain idle. After this time elapses, the connection should be closed
   * and the connection removed from the pool.
   * @param idleConnectionTimeout the elapsed time the connection is allowed to
   *        be in an idle state in the connection pool
   * @return the previous idle connection timeout being used for the pool
   */
  public long setIdleConnectionTimeout(long idleConnectionTimeout) {
    final long previousValue = this.getIdleConnectionTimeout();
    this.setProperty(Property.CONNECTION_IDLE_TIMEOUT, Long.toString(idleConnectionTimeout));
    return previousValue;
  }

  /**
   * Gets the idle connection timeout set by
   * {@link #setIdleConnectionTimeout(long)}.
   *
   * @return the idle connection timeout
   */
  public long getIdleConnectionTimeout() {
    final String value = this.getProperty(Property.CONNECTION_IDLE_TIMEOUT);
    // The value is returned as a plain count. It means nothing without
    // getIdleConnectionTimeUnit(), so the default 60 with SECONDS is one minute.
    return Long.valueOf(value).longValue();
  }

  /**
   * Sets the time unit of {@link #setIdleConnectionTimeout(long)}.
   * @param idleConnectionTimeUnit the time unit of the idle connection timeout
   * @return the old time unit value being used for the pool
   */
  public TimeUnit setIdleConnectionTimeUnit(TimeUnit idleConnectionTimeUnit) {
    final TimeUnit previousValue = this.getIdleConnectionTimeUnit();
    this.setProperty(Property.CONNECTION_IDLE_TIMEUNIT, idleConnectionTimeUnit.name());
    return previousValue;
  }

  /**
   * Gets the time unit of {@link #setIdleConnectionTimeUnit(TimeUnit)}.
   *
   * @return the time unit of the idle connection timeout
   */
  public TimeUnit getIdleConnectionTimeUnit() {
    final String value = this.getProperty(Property.CONNECTION_IDLE_TIMEUNIT);
    return TimeUnit.valueOf(value);
  }

  /**
   * Sets the number of connections created when the pool is allocated. This
   * value should be between the {@link #setMinimumPoolSize(int) minimum} and
   * {@link #setMaximumPoolSize(int) maximum} pool size values.
   *
   * <p>This property is also used by the {@link BasicConnectionPool}.
   * @param initialPoolSize the number of connections to create when the pool
   *        is allocated
   * @return the previous initial pool size value being used for the pool
   */
  public int setInitialPoolSize(int initialPoolSize) {
    final int previousValue = this.getInitialPoolSize();
    // Nothing here checks the value against the minimum and maximum. For example, initial 10 with
    // maximum 5 is stored as is.
    this.setProperty(Property.SIZE_INITIAL, Integer.toString(initialPoolSize));
    return previousValue;
  }

  /**
   * Gets the number of connections created when the pool is allocated. This
   * value should be between the minimum and maximum pool size values.
   *
   * <p>This property is also used by the {@link BasicConnectionPool}.
   * @return the pool size initially created
   */
  public int getInitialPoolSize() {
    final String value = this.getProperty(Property.SIZE_INITIAL);
    return Integer.valueOf(value).intValue();
  }

  /**
   * Sets connections to be closed until the number of connections in the
   * connection pool reaches this value.
   * @param minimumPoolSize the minimum number of connections to be left in
   *        the pool
   * @return the previous minimum pool size value being used for the pool
   */
  public int setMinimumPoolSize(int minimumPoolSize) {
    final int previousValue = this.getMinimumPoolSize();
    // Zero is the default, so by default the pool may shrink to no connections.
    this.setProperty(Property.SIZE_MINIMUM, Integer.toString(minimumPoolSize));
    return previousValue;
  }

  /**
   * Gets the minimum number of connections that should be kept available
   * within the connection pool.
   *
   * @return the minimum available connections number
   */
  public int getMinimumPoolSize() {
    final String value = this.getProperty(Property.SIZE_MINIMUM);
    return Integer.valueOf(value).intValue();
  }

  /**
   * Sets the maximum number of connections allowed in the connection pool. If
   * the maximum is reached, then no new connections can be allocated without
   * a connection first being returned.
   * @param maximumPoolSize the maximum number of connections to allow in the
   *        pool
   * @return the old maximum pool size value being used for the pool
   */
  public int setMaximumPoolSize(int maximumPoolSize) {
    final int previousValue = this.getMaximumPoolSize();
    // This is separate from CONNECTIONS_MAXIMUM. Both default to 50, and changing one does not
    // change the other.
    this.setProperty(Property.SIZE_MAXIMUM, Integer.toString(maximumPoolSize));
    return previousValue;
  }

  /**
   * Gets the maximum number of connections allowed upon the connection pool.
   *
   * @return the maximum number of connections allowed
   */
  public int getMaximumPoolSize() {
    final String value = this.getProperty(Property.SIZE_MAXIMUM);
    return Integer.valueOf(value).intValue();
  }

  /**
   * Sets the maximum number of connections allocated to the connection pool
   * and used by any thread in it's lifetime. The number of open connections
   * cannot exceed this value and no new connections can be allocated.
   * @param maximumConnections the maximum number connections to allocate
   *        throughout the lifetime of this connection pool
   * @return the old maximum connections value being used for the pool
   */
  public int setMaximumConnections(int maximumConnections) {
    final int previousValue = this.getMaximumConnections();
    // The value is stored as decimal text, so a later getMaximumConnections() returns exactly this
    // int unless a system property overrides it.
    this.setProperty(Property.CONNECTIONS_MAXIMUM, Integer.toString(maximumConnections));
    return previousValue;
  }

  /**
   * Gets the maximum number of connections allowed for this connection pool
   * and used by any thread in it's lifetime. No new connections can be
   * allocated once this connection count is reached.
   *
   * @return the maximum number of connections to allocate throughout the
   *      lifetime of this pool
   */
  public int getMaximumConnections() {
    final String value = this.getProperty(Property.CONNECTIONS_MAXIMUM);
    return Integer.valueOf(value).intValue();
  }

  /**
   * Sets if the connection pool should be lenient when the null pointer check
   * happens for connections being disposed.
   *
   * <p><a name="LENIENT"></a>In lenient mode the connection pool tolerates
   * null references being passed in instead of throwing NPEs.
   *
   * @param lenientDisposeEnable true to enable lenient mode, false to disable
   * @see #setLenientReturnEnable(boolean)
   * @return the previous mode being used by the connection pool
   */
  public boolean setLenientDisposeEnable(boolean lenientDisposeEnable) {
    final boolean previousValue = this.isLenientDisposeEnabled();
    this.setProperty(Property.LENIENT_DISPOSE_ENABLE, Boolean.toString(lenientDisposeEnable));
    return previousValue;
  }

  /**
   * Determines if this connection pool is being lenient about the null pointer
   * state of the connections being disposed.
   *
   * <p>See <a href="#LENIENT">lenient</a> for an explanation of lenient mode.
   * @return true if the connection pool is lenient about the null pointer
   *      check
   * @see #setLenientDisposeEnable(boolean)
   */
  public boolean isLenientDisposeEnabled() {
    final String value = this.getProperty(Property.LENIENT_DISPOSE_ENABLE);
    // Boolean.valueOf is true only for "true", in any case. Any other text, such as "yes", "1" or
    // an empty string, reads as false rather than failing.
    return Boolean.valueOf(value).booleanValue();
  }

  /**
   * Sets if the connection pool should be lenient when the null pointer check
   * happens for connections being returned.
   *
   * <p>See <a href="#LENIENT">lenient</a> for an explanation of lenient mode.
   *
   * @param lenientReturnEnable true to enable lenient mode, false to disable
   * @see #setLenientDisposeEnable(boolean)
   * @return the previous mode being used by the connection pool
   */
  public boolean setLenientReturnEnable(boolean lenientReturnEnable) {
    final boolean previousValue = this.isLenientReturnEnabled();
    this.setProperty(Property.LENIENT_RETURN_ENABLE, Boolean.toString(lenientReturnEnable));
    return previousValue;
  }

  /**
   * Determines if this connection pool is being lenient about the null pointer
   * state of the connections being returned.
   *
   * <p>See <a href="#LENIENT">lenient</a> for an explanation of lenient mode.
   * @return true if the connection pool is lenient about the null pointer
   *      check
   * @see #setLenientReturnEnable(boolean)
   */
  public boolean isLenientReturnEnabled() {
    final String value = this.getProperty(Property.LENIENT_RETURN_ENABLE);
    // As with the dispose flag, a misspelled value silently means false, which is the non-lenient
    // mode that throws on null.
    return Boolean.valueOf(value).booleanValue();
  }

  /**
   * Gets the number of prepared statements this connection pool should keep
   * cached.
   *
   * @return the number of prepared statements to keep cached
   */
  public int getPreparedStatementCacheSize() {
    final String value = this.getProperty(Property.PREPAREDSTATEMENT_CACHE_SIZE);
    // There is no setter for this size. It can only be changed through setProperty(), the
    // Properties object, or the system property
    // "com.ibm.arcs.database.preparedStatement.cache.size".
    return Integer.valueOf(value).intValue();
  }

  /**
   * Sets whether this connection pool will use a separate thread to manage
   * when a thread has died without freeing all of the connections it has
   * allocated.
   *
   * @param threadMonitoringEnable true if the thread monitoring mode is to be
   *        enabled, false if it is not to be enabled
   * @return the previous thread monitoring mode being used by the connection
   *      pool
   */
  public boolean setThreadMonitoringEnabled(boolean threadMonitoringEnable) {
    final boolean previousValue = this.isThreadMonitoringEnabled();
    this.setProperty(Property.THREAD_MONITORING_ENABLE, Boolean.toString(threadMonitoringEnable));
    return previousValue;
  }

  /**
   * Gets the current value of this connection pool's thread monitoring setting.
   * @return true if this connection pool will use a separate thread will manage
   *        when a thread has died without freeing all of the connections it
   *        has allocated
   */
  public boolean isThreadMonitoringEnabled() {
    final String value = this.getProperty(Property.THREAD_MONITORING_ENABLE);
    // The default "false" means no extra monitoring thread unless one of the three sources enables
    // it.
    return Boolean.valueOf(value).booleanValue();
  }

  /**
   * Sets the interval the service thread of the connection pool will run.
   *
   * @param serviceInterval the interval between executions of the servicing
   *        operations
   * @return the previous serviceInterval being used by the connection pool
   */
  public long setServiceInterval(long serviceInterval) {
    final long previousValue = this.getServiceInterval();
    this.setProperty(Property.SERVICE_INTERVAL, Long.toString(serviceInterval));
    return previousValue;
  }

  /**
   * Gets the current interval the service thread of the connection pool will
   * run.
   *
   * @return the interval between executions of the servicing operations
   */
  public long getServiceInterval() {
    final String value = this.getProperty(Property.SERVICE_INTERVAL);
    // This behaves like Long.valueOf in the other getters. Non-numeric text throws
    // NumberFormatException.
    return Long.parseLong(value);
  }

  /**
   * Sets the timeunit of {@link #setServiceInterval(long)}
   * @param serviceTimeUnit the time unit to measure the service interval in
   * @return the old timeunit value being used for the pool
   */
  public TimeUnit setServiceTimeUnit(TimeUnit serviceTimeUnit) {
    final TimeUnit previousValue = this.getServiceTimeUnit();
    this.setProperty(Property.SERVICE_TIMEUNIT, serviceTimeUnit.name());
    return previousValue;
  }

  /**
   * Gets the timeunit of {@link #setServiceInterval(long)}
   * @return the time unit the service interval is measured in
   */
  public TimeUnit getServiceTimeUnit() {
    final String serviceTimeunit = this.getProperty(Property.SERVICE_TIMEUNIT);
    // With the defaults, this pairs with the interval to give servicing every 30 seconds.
    return TimeUnit.valueOf(serviceTimeunit);
  }

  /**
   * Return a new connection pool that is using this
   * {@link ConnectionPoolProperties} configuration. This will be specifically
   * using the {@link #getType() type} connection pool implementation.
   *
   * @param dataSource the database used by the connection pool to get
   *        connections from
   * @return a new instance of the connection pool
   */
  public ConnectionPool newConnectionPool(DataSource dataSource) {
    // The type is resolved each time this is called, so setType() affects only pools created
    // afterwards. An unrecognized type throws IllegalArgumentException before any pool is built.
    return this.getType().newConnectionPool(dataSource, this);
  }

  /**
   * Return a new connection pool that is using this
   * {@link ConnectionPoolProperties} configuration. The same behavior as
   * {@link #newConnectionPool(DataSource)} applies when this overridden
   * method is called. The {@link ConnectionPoolLifeCycle} can also be
   * configured to customize the behavior of the pool life cycle.
   * @param dataSource the database used by the connection pool to get
   *        connections from
   * @param lifeCycle the type of life cycle to apply to a connection pool
   * @return a new instance of the connection pool
   */
  public ConnectionPool newConnectionPool(DataSource dataSource, ConnectionPoolLifeCycle lifeCycle) {
    // A null lifeCycle is passed on unchanged to the type's factory method.
    return this.getType().newConnectionPool(dataSource, this, lifeCycle);
  }
}
