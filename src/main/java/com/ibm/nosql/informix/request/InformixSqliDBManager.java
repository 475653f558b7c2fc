/*
 * Manages Informix databases over JDBC for a session. It hands out DB handles either fresh or from
 * the dbCache inherited from the base manager, drops databases, and builds IfxDataSource objects,
 * raw connections and connection pools. Lookups by dbName and by Informix database name both use
 * the same dbCache under its lock, and both attach the calling session afterwards. Data sources
 * take properties from the session URL, then the bluemix account settings, then either
 * caller-supplied extras or the session's default locale. Pools also get a default locale when
 * none was set, and a type map that maps bson to IfxDBObject.
 */
package com.ibm.nosql.informix.request;

import com.ibm.arcs.basic.util.PropertiesUtils;
import com.ibm.arcs.database.universal.connection.pool.ConnectionPool;
import com.ibm.arcs.database.universal.connection.pool.ConnectionPoolLifeCycle;
import com.ibm.arcs.database.universal.connection.pool.ConnectionPoolProperties;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.client.SharedDB;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.util.DatabaseDescriptor;
import com.ibm.nosql.informix.util.IfxDBObject;
import com.ibm.nosql.informix.util.InformixBlueMixConnectionPoolLifeCycle;
import com.ibm.nosql.informix.util.InformixConnectionPoolLifeCycle;
import com.ibm.nosql.informix.util.InformixDatabaseUtils;
import com.ibm.nosql.informix.util.InformixUrl;
import com.ibm.nosql.informix.util.SysmasterConnectionPoolLifeCycle;
import com.ibm.nosql.jdbc.client.JdbcDB;
import com.ibm.nosql.jdbc.request.JdbcDBManager;
import com.ibm.nosql.request.AbstractDBManager;
import com.ibm.nosql.request.RequestHandler;
import com.ibm.nosql.server.BasicExecutionResult;
import com.ibm.nosql.util.NamespaceUtils;
import com.informix.jdbcx.IfxDataSource;
import com.informix.timeseries.TimeSeriesTypeMap;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InformixSqliDBManager extends AbstractDBManager implements JdbcDBManager {
    private static final Logger logger = LoggerFactory.getLogger(InformixSqliDBManager.class);

    public static final String FIELD_CREATE_IF_NOT_EXISTS = "createIfNotExists";
    public static final String FIELD_LOCALE = "locale";
    public static final String FIELD_DBSPACE = "dbspace";

    public InformixSqliDBManager(SessionOptions options) {
        super(options);
    }

    @Override
    protected SharedDB newDB(Session session, BSONObject options) {
        boolean shared = getBooleanOption(options, "shared", session.getSessionOptions().isDatabaseShareEnabled());
        String dbName = (String) options.get("dbName");
        String databaseName = (String) options.get("databaseName");
        return new InformixDB(session, dbName != null ? dbName : databaseName, this, newRequestHandler());
    }

    protected RequestHandler newRequestHandler() {
        return new InformixRequestHandler();
    }

    /**
     * The shared flag comes from the options and defaults to the session's database-share setting.
     * In shared mode dbName takes precedence over databaseName, and missing both throws. In
     * private mode both names pass to newDB, which applies the same precedence and caches nothing.
     */
    public DB getDB(Session session, BSONObject options) {
        boolean shared = getBooleanOption(options, "shared", session.getSessionOptions().isDatabaseShareEnabled());
        String dbName = (String) options.get("dbName");
        String databaseName = (String) options.get("databaseName");
        if (shared) {
            if (dbName != null)
                return getSharedDB(session, dbName);
            else if (databaseName != null)
                return getDBByDatabaseName(session, databaseName);
            else
                throw new NosqlException("must specify db name or database name");
        } else {
            return newDB(session, new BasicBSONObject("dbName", dbName).append("databaseName", databaseName));
        }
    }

    @Override
    protected SharedDB getSharedDB(Session session, String dbName) {
        SharedDB db = null;
        // Lookup, duplicate check and insert all run under the dbCache lock, so two threads asking
        // for the same new dbName create only one handle.
        synchronized (dbCache) {
            db = dbCache.get(dbName);
            if (db == null) {
                String databaseName = NamespaceUtils.extractInformixDatabaseName(dbName);

                // A miss on the dbName key may still be the same Informix database under another
                // dbName, and scanning every cached handle's database name catches that. Example:
                // if "x" is cached and maps to database D, a new dbName that also maps to D fails
                // here.
                for (SharedDB sdb : dbCache.values()) {
                    if (((JdbcDB) sdb).getDatabaseName().equals(databaseName)) {
                        db = sdb;
                        break;
                    }
                }

                if (db != null) {
                    // The error is recorded on the session before throwing, so the
                    // duplicate-database message becomes the session's execution result.
                    String message = InformixDatabaseUtils.buildDuplicateDatabaseMessage(dbName, db);
                    NosqlException exc = new NosqlException(message);
                    session.setExecutionResult(new BasicExecutionResult(exc));
                    throw exc;
                }

                db = newDB(session, new BasicBSONObject("dbName", dbName));
                dbCache.put(dbName, db);
            }
        }

        // The session is attached outside the lock on every call, so a shared handle carries the
        // last caller's session.
        if (db != null)
            db.setSession(session);
        return db;
    }

    /**
     * Looks up a shared handle by Informix database name rather than by dbName, scanning all
     * cached handles. A new handle is cached with the database name itself as key, in the same map
     * that getSharedDB keys by dbName.
     */
    public InformixDB getDBByDatabaseName(Session session, String databaseName) {

        InformixDB ifxDb = null;
        synchronized (dbCache) {
            for (SharedDB sdb : dbCache.values()) {
                if (((InformixDB) sdb).getDatabaseName().equals(databaseName)) {
                    ifxDb = (InformixDB) sdb;
                    break;
                }
            }

            if (ifxDb == null) {
                ifxDb = new InformixDB(session, databaseName, this, newRequestHandler());
                dbCache.put(databaseName, ifxDb);
            }
        }

        if (ifxDb != null)
            ifxDb.setSession(session);
        return ifxDb;

    }

    /**
     * Drops the underlying Informix database. Any failure, including a db that is not an
     * InformixDB, is rethrown as a NosqlException that names the db.
     */
    public void dropDB(DB db) {
        Session session = null;
        try {
            if (db == null)
                throw new NullPointerException("db is null");
            if (!(db instanceof InformixDB))
                throw new IllegalArgumentException(MessageFormat.format("db {0} is not an Informix DB", db.getName()));
            InformixDB ifxDb = (InformixDB) db;
            session = db.getSession();

            String databaseName = ifxDb.getDatabaseName();

            Thread poolCloseThread = null;
            // Connections held by this handle are closed before the drop. If some are still open
            // after closeNow, a helper thread waits one second and then refreshes the pool's
            // connections while the drop runs.
            if (ifxDb.hasOpenConnections()) {
                db.closeNow();
                if (ifxDb.hasOpenConnections()) {
                    logger.warn("not all connection closed {}", db.getConnectionPoolStatistics().toString());

                    poolCloseThread = new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(1000);
                                ((JdbcDB) db).refreshConnections();
                            }
                            catch (Exception e) {
                            }
                        }
                    };
                    poolCloseThread.start();
                }
            }

            InformixDatabaseUtils.dropDatabase(session, databaseName, logger);

            // If the refresh thread is still running after the wait, the method goes on without
            // it.
            if (poolCloseThread != null)
                poolCloseThread.join(10000); //wait up to 10 seconds

        }
        catch (Exception e) {
            String message = MessageFormat.format("Unable to drop db {0}", db.getName());
            throw new NosqlException(message, e);
        }
        finally {
            // Runs even when the drop fails, so a failed drop still removes the handle from the
            // session caches, as long as the session was obtained.
            if (session != null)
                session.removeDbFromCaches(db);
        }
    }

    /**
     * For dbName "sysmaster", matched without regard to case, the pool uses its own property set
     * and life cycle and ignores the locale argument. Any other database gets a pool on
     * databaseName, with a life cycle keyed by dbName and chosen by the session's connection
     * strategy.
     */
    public ConnectionPool newConnectionPool(SessionOptions sessionOptions, String dbName, String databaseName, String locale) {
        ConnectionPool connectionPool = null;
        if (dbName.equalsIgnoreCase("sysmaster")) {
            connectionPool = newConnectionPool(sessionOptions, "sysmaster", getSysmasterProperties(), new SysmasterConnectionPoolLifeCycle());
        }
        else {
            connectionPool = newConnectionPool(sessionOptions, databaseName, createDataSourceProperties(locale), getConnectionPoolLifeCycle(sessionOptions, dbName));
        }
        return connectionPool;
    }

    /**
     * Holds only the sysmaster string-encoding settings and no DB_LOCALE. Because the set is
     * non-null, newDataSource skips the session default locale, and newConnectionPool then fills
     * in en_us.utf8.
     */
    protected static Properties getSysmasterProperties() {
        Properties sysmasterProperties = new Properties();

        setSysmasterJdbcLocale(sysmasterProperties);

        return sysmasterProperties;
    }

    /**
     * With a null locale this returns an empty but non-null set. newDataSource therefore still
     * skips the session default locale, and the pool later falls back to en_us.utf8.
     */
    protected static Properties createDataSourceProperties(String dbLocale) {
        Properties dsProperties = new Properties();
        setJdbcLocale(dsProperties, dbLocale);
        return dsProperties;
    }

    IfxDataSource newDataSource(SessionOptions sessionOptions, String databaseName) throws SQLException {
        return newDataSource(sessionOptions, databaseName, null);
    }

    /**
     * Builds a data source that is not yet connected. Properties are applied in this order: URL
     * first, then bluemix settings, then either the extras or the default locale.
     */
    IfxDataSource newDataSource(SessionOptions sessionOptions, String databaseName, Properties extraDataSourceProperties) throws SQLException {
        InformixUrl ifxUrl = new InformixUrl(sessionOptions.getUrl(), sessionOptions.getProperties());
        IfxDataSource dataSource = new IfxDataSource();

        PropertiesUtils.copyAllProperties(ifxUrl.getProperties(), dataSource.getDsProperties());
        // Only the bluemix strategy names the database here. For databases other than sysmaster,
        // sysadmin and admin, it also sets USER and PASSWORD both to the user prefix followed by
        // the database name; for example, prefix "u_" and database "shop" give "u_shop".
        if (sessionOptions.getDatabaseConnectionStrategy().equals("bluemix")) {
            dataSource.getDsProperties().put("DATABASE", databaseName);

            if (!databaseName.equals("sysmaster") && !databaseName.equals("sysadmin") && !databaseName.equals("admin")) {
                dataSource.getDsProperties().put("USER", sessionOptions.getDatabaseUserPrefix() + databaseName);
                dataSource.getDsProperties().put("PASSWORD", sessionOptions.getDatabaseUserPrefix() + databaseName);
            }
        }
        if (extraDataSourceProperties != null) {
            PropertiesUtils.copyAllProperties(extraDataSourceProperties, dataSource.getDsProperties());
        }
        else {
            setJdbcLocale(dataSource.getDsProperties(), sessionOptions.getDatabaseLocaleDefault());
        }
        return dataSource;
    }

    public ConnectionPool newConnectionPool(SessionOptions sessionOptions, String databaseName, Properties extraDataSourceProperties,
            ConnectionPoolLifeCycle lifeCycle) {
        try {
            IfxDataSource dataSource = newDataSource(sessionOptions, databaseName, extraDataSourceProperties);
            Properties dsProperties = dataSource.getDsProperties();

            setDefaultJdbcLocale(dsProperties);

            // Each pool is built from its own copy of the session's pool properties.
            ConnectionPoolProperties copyOfPoolProperties = new ConnectionPoolProperties((Properties) sessionOptions.getConnectionPoolProperties().getProperties().clone());
            ConnectionPool pool = copyOfPoolProperties.newConnectionPool(dataSource, lifeCycle);
            // Time-series types resolve without regard to case, and the added entry maps the SQL
            // type bson to IfxDBObject.
            Map<String, Class<?>> typeMap = TimeSeriesTypeMap.builder().caseSensitive(false).build();
            typeMap.put("bson", IfxDBObject.class);
            pool.setTypeMap(typeMap);

            return pool;
        }
        catch (Exception e) {
            // Any failure, including an SQLException from building the data source, comes back as
            // an unchecked exception with the cause attached.
            throw new RuntimeException("Unable to create client settings", e);
        }
    }

    /**
     * The bluemix strategy gets its own life cycle class; every other strategy string gets the
     * default Informix life cycle.
     */
    public ConnectionPoolLifeCycle getConnectionPoolLifeCycle(SessionOptions options, String dbName) {
        ConnectionPoolLifeCycle lifeCycle;
        if (options.getDatabaseConnectionStrategy().equals("bluemix")) {
            lifeCycle = new InformixBlueMixConnectionPoolLifeCycle(dbName, options);
        }
        else {
            lifeCycle = new InformixConnectionPoolLifeCycle(dbName, options);
        }
        return lifeCycle;
    }

    public static void setSysmasterJdbcLocale(Properties properties) {
        properties.put("IFX_USE_STRENC", "true");
        properties.put("IFMX_UNDOC_B168163", "1");
    }

    /**
     * Leaves any DB_LOCALE already set, and its CLIENT_LOCALE, untouched, so caller or URL locales
     * win over the en_us.utf8 default.
     */
    public static void setDefaultJdbcLocale(Properties properties) {
        if (!properties.containsKey("DB_LOCALE")) {
            setJdbcLocale(properties, getDefaultDbLocale());
        }
    }

    /**
     * A null locale is a no-op and leaves both keys as they were.
     */
    public static void setJdbcLocale(Properties properties, String dbLocale) {
        if (dbLocale == null)
            return;
        properties.put("DB_LOCALE", dbLocale);
        // client locale keeps the database locale's language part with a utf8 codeset
        int index = dbLocale.indexOf(".");
        // Example: "de_de.8859-1" becomes "de_de" and then "de_de.utf8". A locale without a dot,
        // such as "fr_fr", is used whole and becomes "fr_fr.utf8".
        String clientLocale = index < 0 ? dbLocale : dbLocale.substring(0, index);
        clientLocale = clientLocale + ".utf8";
        properties.put("CLIENT_LOCALE", clientLocale);
    }

    public static String getDefaultDbLocale() {
        return "en_us.utf8";
    }

    /**
     * Opens a direct, unpooled connection; with no extras, the session's default locale is used.
     */
    public Connection newConnection(SessionOptions sessionOptions, String dbName) throws SQLException {
        return newConnection(sessionOptions, dbName, null);
    }

    @Override
    public Connection newConnection(SessionOptions sessionOptions, String dbName, Properties extraDataSourceProperties) throws SQLException {
        IfxDataSource dataSource = newDataSource(sessionOptions, dbName, extraDataSourceProperties);
        return dataSource.getConnection();
    }

    @Override
    public List<String> getDBNames(Session session) {
        List<String> names = new ArrayList<String>();
        try {
            // Any failure while listing databases is rethrown as a NosqlException with the
            // original as cause.
            List<DatabaseDescriptor> databases = InformixDatabaseUtils.getDatabases(session, true, logger);
            for (DatabaseDescriptor desc : databases)
                names.add(desc.getDBName());
            return names;
        }
        catch (Exception e) {
            throw new NosqlException("Unable to get database names", e);
        }
    }
}
