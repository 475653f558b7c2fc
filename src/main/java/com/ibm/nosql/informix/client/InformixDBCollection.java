/*
 * Keeps a collection in an Informix table and answers the collection calls with SQL over the DB's
 * connections. Every query borrows a connection from db and returns it in finally, and SQL errors
 * go to processDatabaseException before being rethrown as NosqlException. The descriptor, and
 * through it the table name, is resolved once and kept. The table is made lazily by
 * ensureCollection on getConnection, with the exists flag set there and by createIndex and cleared
 * by drop. Index specifications come from sysindices through a time-limited cache that every index
 * change resets, and sizes come from summed BSON lengths, a sample estimate, or sysmaster extents
 * times the cached page size.
 */
package com.ibm.nosql.informix.client;

import com.ibm.arcs.basic.unit.ByteUnit;
import com.ibm.arcs.basic.unit.ByteValue;
import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.nosql.client.AbstractDBCollection;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.CommandResult;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBEncoder;
import com.ibm.nosql.client.DBNamespace;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.informix.util.CollectionDescriptor;
import com.ibm.nosql.informix.util.IfxDBObject;
import com.ibm.nosql.informix.util.InformixCollectionUtils;
import com.ibm.nosql.jdbc.SqlLogUtils;
import com.ibm.nosql.jdbc.client.JdbcDBCollection;
import com.ibm.nosql.util.NamespaceUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collection kept in an Informix table (id, data bson, modCount, flags). Reads and writes are
 * requests handed to the DB's request handler, as if they had come from the wire. The table is
 * created the first time a connection is taken for the collection.
 */
public class InformixDBCollection extends AbstractDBCollection implements JdbcDBCollection {

    private static final Logger logger = LoggerFactory.getLogger(InformixDBCollection.class);

    /** Index specifications of a collection, kept as JSON in sysindices.jparam. */
    private static final String GET_INDEXES_SQL =
                    "SELECT data::bson FROM (SELECT bson_value_document(jparam::json::bson,'idx')::bson as data " +
                    "FROM sysindices where bitand(indexattr,4) = 4) WHERE bson_value_lvarchar(data,'ns') = ?";

    /** The divisor of estimateSize(): one document in ten is read. */
    private static final long DEFAULT_ESTIMATE_DIVISOR = 10;

    /**
     * Both fields are set once in the constructor; options is the DB's SessionOptions and is read
     * for the cache and prepared statement settings.
     */
    protected final InformixDB db;
    protected final SessionOptions options;

    /**
     * Set on the first getDescriptor call and kept; access is guarded by that synchronized method.
     */
    private CollectionDescriptor descriptor = null;

    /**
     * Serializes rereads of the index specifications, while getIndexInfo reads the volatile fields
     * without taking it.
     */
    private final ReentrantLock indexCacheLock = new ReentrantLock();
    /**
     * Null after resetIndexCache or before the first read; otherwise an unmodifiable list.
     */
    private volatile List<DBObject> indexInfoCache = null;
    /**
     * Time of the last reread in milliseconds, compared with the update interval in getIndexInfo.
     */
    private volatile long indexInfoCacheTime = 0;

    /**
     * Read once from systables by pageSize and kept for the life of the object.
     */
    private ByteValue pageSize = null;

    public InformixDBCollection(final InformixDB db, final String collectionName) {
        super(db, collectionName);
        this.db = db;
        this.options = db.getSessionOptions();
    }

    /**
     * @throws IllegalArgumentException if the namespace is not an Informix collection
     */
    public static InformixDBCollection ensureInformixDBCollection(final DBNamespace namespace) {
        // A null namespace fails the instanceof test and gets the exception, with null as the name
        // in the message.
        if (namespace instanceof InformixDBCollection) {
            return (InformixDBCollection) namespace;
        }
        throw new IllegalArgumentException(MessageFormat.format("{0} is not an Informix collection",
                namespace == null ? null : namespace.getFullName()));
    }

    @Override
    public InformixDB getDB() {
        return db;
    }

    /**
     * The descriptor of the collection, as the request handler names it: the table named after the
     * collection, or the derived tables of system.namespaces and system.indexes.
     */
    @Override
    public synchronized CollectionDescriptor getDescriptor() {
        if (descriptor == null) {
            // A name containing $ is not passed to the request handler; its descriptor is built
            // from the full name alone.
            if (name.indexOf('$') >= 0) {
                descriptor = new CollectionDescriptor(fullName);
            } else {
                descriptor = db.getRequestHandler().getCollectionDescriptor(fullName);
            }
        }
        return descriptor;
    }

    @Override
    public String getTableName() {
        return getDescriptor().getTable();
    }

    /**
     * Creates the table of the collection when its namespace does not exist yet. Command
     * namespaces and the system collections the catalog provides have no table of their own.
     */
    @Override
    protected void ensureCollection() {
        // Only the first call does any work; exists then stays true until drop clears it.
        if (!exists) {
            // Names with $ and system time-series collections are only marked as existing, and no
            // table is made for them.
            if (name.indexOf('$') < 0 && !NamespaceUtils.isSystemTimeSeriesCollection(name)) {
                InformixCollectionUtils.ensureCollection(db, fullName, logger);
            }
            exists = true;
        }
    }

    /**
     * A connection of the DB, once the collection's table exists.
     */
    @Override
    public Connection getConnection() {
        ensureCollection();
        return db.getConnection();
    }

    @Override
    public boolean drop() {
        // Cleared first, so a later getConnection creates the table again, and the cache is reset
        // so old index specifications are not returned.
        exists = false;
        resetIndexCache();
        return db.dropCollection(this);
    }

    @Override
    public DBNamespace rename(final String newName) {
        return rename(newName, false);
    }

    @Override
    public DBNamespace rename(final String newName, final boolean dropTarget) {
        // Renaming is never supported: both rename forms end here and throw, with an
        // UnsupportedOperationException as the cause.
        final String message = MessageFormat.format("Unable to rename collection {0} to {1}", fullName, newName);
        throw new NosqlException(message, new UnsupportedOperationException());
    }

    // ------------------------------------------------------------------ indexes

    /**
     * Creates the index that the specification {key, ns, name, options...} describes. The
     * collection is created first when it does not exist.
     */
    @Override
    public void createIndex(final DBObject keys, final DBObject options, final DBEncoder encoder) {
        final BasicDBObject specification = new BasicDBObject();
        // The options go in first, so the key and ns put afterwards override any key or ns the
        // options carry.
        if (options != null) {
            specification.putAll(options);
        }
        specification.put("key", keys);
        specification.put("ns", fullName);
        // Without a name in the options, one is derived by NamespaceUtils from the table name and
        // the keys.
        if (specification.get("name") == null) {
            specification.put("name", NamespaceUtils.getIndexName(getTableName(), keys));
        }
        InformixCollectionUtils.createIndex(db, specification, logger);
        // Marked as existing so a later getConnection skips ensureCollection, and the cache is
        // reset so getIndexInfo shows the new index.
        exists = true;
        resetIndexCache();
    }

    @Override
    public void dropIndex(final DBObject keys) {
        // The cache is reset in finally, so even a failed drop makes the next getIndexInfo read
        // again.
        try {
            InformixCollectionUtils.dropIndexByKey(this, keys, options, logger);
        } finally {
            resetIndexCache();
        }
    }

    /**
     * Drops the index of that name; "*" drops every index but the one on _id.
     */
    @Override
    public void dropIndex(final String indexName) {
        try {
            if ("*".equals(indexName)) {
                InformixCollectionUtils.dropAllIndexes(db, this, fullName, logger);
            } else {
                InformixCollectionUtils.dropIndexByName(this, indexName, options, logger);
            }
        } finally {
            resetIndexCache();
        }
    }

    @Override
    public InformixDBIndex getIndex(final String indexName) {
        for (final DBObject info : getIndexInfo()) {
            // The name is looked up in getIndexInfo, so an unknown name gives null and no index
            // object.
            if (indexName.equals(info.get("name"))) {
                return new InformixDBIndex(this, indexName);
            }
        }
        return null;
    }

    /**
     * The index whose key has the same fields, in the same order, as the keys.
     */
    @Override
    public InformixDBIndex getIndex(final DBObject keys) {
        // Only field names and their order are compared, so keys {a:1, b:1} match an index keyed
        // {a:1, b:-1} but not one keyed {b:1, a:1}.
        final List<String> fields = new ArrayList<String>(keys.keySet());
        for (final DBObject info : getIndexInfo()) {
            final Object key = info.get("key");
            if (key instanceof DBObject && fields.equals(new ArrayList<String>(((DBObject) key).keySet()))) {
                return new InformixDBIndex(this, info.get("name").toString());
            }
        }
        return null;
    }

    @Override
    public List<InformixDBIndex> getIndexes() {
        final List<InformixDBIndex> indexes = new ArrayList<InformixDBIndex>();
        for (final DBObject info : getIndexInfo()) {
            indexes.add(new InformixDBIndex(this, info.get("name").toString()));
        }
        return indexes;
    }

    /**
     * The specifications of the collection's indexes. With index.cache.enable they are kept for
     * index.cache.update.interval seconds.
     */
    @Override
    public List<DBObject> getIndexInfo() {
        List<DBObject> indexInfo = indexInfoCache;
        // A reread happens when nothing is cached, when caching is off, or when the last read is
        // older than the interval; an interval of 60 reuses the list for 60000 ms.
        if (indexInfo == null || !options.isIndexCacheEnabled()
                || System.currentTimeMillis() - indexInfoCacheTime > options.getIndexCacheUpdateInterval() * 1000L) {
            updateIndexInfoCache(true);
            indexInfo = indexInfoCache;
            // If a reset clears the cache between the reread and this line, the specifications are
            // read directly, without caching.
            if (indexInfo == null) {
                indexInfo = readIndexInfo();
            }
        }
        // A fresh mutable copy is returned, so callers can change it without touching the shared
        // cache.
        return new ArrayList<DBObject>(indexInfo);
    }

    @Override
    public void resetIndexCache() {
        indexInfoCache = null;
    }

    /**
     * Reads the index specifications again unless another thread is doing so.
     * 
     * @param force wait for the other thread instead of keeping the cache as it is
     */
    @Override
    public void updateIndexInfoCache(final boolean force) {
        if (force) {
            // With force the call waits for the lock; otherwise a thread that finds it held
            // returns at once and the cache stays as it is.
            indexCacheLock.lock();
        } else if (!indexCacheLock.tryLock()) {
            return;
        }
        try {
            indexInfoCache = Collections.unmodifiableList(readIndexInfo());
            // The time is taken after the read, so the interval counts from when the list was
            // current.
            indexInfoCacheTime = System.currentTimeMillis();
        } finally {
            indexCacheLock.unlock();
        }
    }

    private List<DBObject> readIndexInfo() {
        final List<DBObject> indexInfo = new ArrayList<DBObject>();
        // Names containing $ get an empty list, and no SQL runs.
        if (name.indexOf('$') >= 0) {
            return indexInfo;
        }
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            connection = db.getConnection();
            SqlLogUtils.logSql(GET_INDEXES_SQL, logger);
            // With the query prepared statement cache on, the statement can come from the cache
            // under "system_indexes", and finally closes it only when that cache is off.
            pstmt = InformixCollectionUtils.getPreparedStatement(connection, "system_indexes", GET_INDEXES_SQL,
                    options.isQueryPreparedStatementCacheEnabled(), false);
            // The one parameter is the full namespace, matched against the ns field of each stored
            // specification.
            pstmt.setString(1, fullName);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                indexInfo.add(IfxDBObject.ensureIfxDBObject(rs.getObject(1)));
            }
        } catch (final SQLException e) {
            // The DB handles the exception with this connection before a NosqlException carrying
            // the cause is thrown.
            db.processDatabaseException(e, connection);
            final String message = MessageFormat.format("Unable to retrieve the indexes of {0}", fullName);
            logger.error(message, e);
            throw new NosqlException(message, e);
        } finally {
            JdbcObjectClosers.closeWithoutException(rs);
            if (!options.isQueryPreparedStatementCacheEnabled()) {
                JdbcObjectClosers.closeWithoutException(pstmt);
            }
            db.returnConnection(connection);
        }
        return indexInfo;
    }

    // ------------------------------------------------------------------ namespace

    @Override
    public CommandResult getStats() {
        // Stats come from a collstats command run on the DB with this collection's short name.
        return db.command(new BasicDBObject("collstats", getName()), getOptions());
    }

    /**
     * The sub-collection name.n of this collection.
     */
    @Override
    public DBCollection getCollection(final String n) {
        // For example, collection "a" gives "a.b" for n "b".
        return db.getCollection(name + "." + n);
    }

    @Override
    public boolean isSystem() {
        return NamespaceUtils.isSystemCollection(name);
    }

    @Override
    public boolean isIndex() {
        return false;
    }

    // ------------------------------------------------------------------ statistics

    @Override
    public long computeCount() {
        final String sql = "SELECT COUNT(*) FROM " + getTableName();
        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            connection = db.getConnection();
            SqlLogUtils.logSql(sql, logger);
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql);
            // Gives 0 when no row comes back.
            return rs.next() ? rs.getLong(1) : 0;
        } catch (final SQLException e) {
            db.processDatabaseException(e, connection, fullName);
            final String message = MessageFormat.format("Unable to compute number of documents in collection {0}", name);
            logger.error(message, e);
            throw new NosqlException(message, e);
        } finally {
            JdbcObjectClosers.closeWithoutException(rs);
            JdbcObjectClosers.closeWithoutException(stmt);
            db.returnConnection(connection);
        }
    }

    /**
     * The sum of the BSON sizes of the documents.
     */
    @Override
    public ByteValue computeSize() {
        return new ByteValue(sumDocumentSizes(-1), ByteUnit.BYTE);
    }

    @Override
    public ByteValue estimateSize() {
        return estimateSize(DEFAULT_ESTIMATE_DIVISOR, false);
    }

    /**
     * The average size of one document in divisor, times the count. A divisor of one computes the
     * size.
     */
    @Override
    public ByteValue estimateSize(final long divisor, final boolean updateStatistics) {
        // A divisor of 1 or less, including 0 and negatives, reads every document instead.
        if (divisor <= 1) {
            return computeSize();
        }
        if (updateStatistics) {
            updateStatistics();
        }
        final long count = computeCount();
        // An empty table returns zero without reading any document.
        if (count == 0) {
            return ByteValue.ZERO;
        }
        // At least one document is read: 25 documents with divisor 10 give a sample of 2, and 5
        // documents give 1.
        final long sample = Math.max(1, count / divisor);
        final BigDecimal sampleSize = sumDocumentSizes(sample);
        // The sample total is scaled by count over sample and rounded half up to whole bytes, e.g.
        // 301 bytes in 2 of 25 documents give 7525 / 2 = 3762.5, kept as 3763.
        return new ByteValue(sampleSize.multiply(BigDecimal.valueOf(count)).divide(BigDecimal.valueOf(sample),
                BigDecimal.ROUND_HALF_UP), ByteUnit.BYTE);
    }

    /**
     * Sums the BSON sizes of the first n documents, or of all of them when n is negative.
     */
    private BigDecimal sumDocumentSizes(final long n) {
        // FIRST n limits the rows for a sample and is left out when n is below zero, e.g. n 2
        // gives "SELECT FIRST 2 data FROM t"; with no ORDER BY the sample is whichever rows the
        // server returns first.
        final String sql = "SELECT " + ((n < 0) ? "" : "FIRST " + n + " ") + "data FROM " + getTableName();
        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;
        long total = 0;
        try {
            connection = db.getConnection();
            SqlLogUtils.logSql(sql, logger);
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                // Each row's data becomes an IfxDBObject, and the length of its BSON bytes is
                // added.
                total += IfxDBObject.ensureIfxDBObject(rs.getObject(1)).getBytes().length;
            }
        } catch (final SQLException e) {
            db.processDatabaseException(e, connection, fullName);
            final String message = MessageFormat.format("Unable to compute the size of collection {0}", name);
            logger.error(message, e);
            throw new NosqlException(message, e);
        } finally {
            JdbcObjectClosers.closeWithoutException(rs);
            JdbcObjectClosers.closeWithoutException(stmt);
            db.returnConnection(connection);
        }
        return BigDecimal.valueOf(total);
    }

    /**
     * The pages the table takes, from the sysmaster catalog.
     */
    @Override
    public ByteValue storageSize() {
        InformixDB sysmasterDb = null;
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        BigDecimal total = null;
        try {
            // Extents are read from the sysmaster database through a sister DB, which has its own
            // connection and session.
            sysmasterDb = db.getSisterDB("sysmaster");
            final String sql = "SELECT SUM(SIZE) FROM SYSEXTENTS WHERE TABNAME=? and DBSNAME=?";
            connection = sysmasterDb.getConnection();
            SqlLogUtils.logSql(sql, logger);
            pstmt = connection.prepareStatement(sql);
            // Table and database names are compared in lower case.
            pstmt.setString(1, getTableName().toLowerCase());
            pstmt.setString(2, db.getDatabaseName().toLowerCase());
            rs = pstmt.executeQuery();
            if (rs.next()) {
                total = rs.getBigDecimal(1);
            }
        } catch (final SQLException e) {
            // sysmasterDb stays null if getSisterDB failed, so only a sister DB that was obtained
            // handles the exception and gets its connection back.
            if (sysmasterDb != null) {
                sysmasterDb.processDatabaseException(e, connection);
            }
            final String message = MessageFormat.format("Unable to compute the storage size of collection {0}", name);
            logger.error(message, e);
            throw new NosqlException(message, e);
        } finally {
            JdbcObjectClosers.closeWithoutException(rs);
            JdbcObjectClosers.closeWithoutException(pstmt);
            if (sysmasterDb != null) {
                sysmasterDb.returnConnection(connection);
                // The sister DB's session is unset after every call, once its connection has been
                // returned.
                sysmasterDb.unsetSession();
            }
        }
        // The summed extent size is multiplied by the page size, e.g. 12 with a 2048-byte page
        // gives 24576 bytes; no row or a null sum gives zero.
        return pageSize().multiply(total == null ? BigDecimal.ZERO : total);
    }

    /**
     * Has the server compute the distribution of the table's rows.
     */
    @Override
    public void updateStatistics() {
        // Called from estimateSize when updateStatistics is true, before the count and sample are
        // read.
        final String sql = "UPDATE STATISTICS LOW FOR TABLE " + getTableName();
        Connection connection = null;
        Statement stmt = null;
        try {
            connection = db.getConnection();
            SqlLogUtils.logSql(sql, logger);
            stmt = connection.createStatement();
            stmt.execute(sql);
        } catch (final SQLException e) {
            db.processDatabaseException(e, connection, fullName);
            final String message = MessageFormat.format("Unable to update the statistics of collection {0}", name);
            logger.error(message, e);
            throw new NosqlException(message, e);
        } finally {
            JdbcObjectClosers.closeWithoutException(stmt);
            db.returnConnection(connection);
        }
    }

    /**
     * The page size of the table, from systables.
     */
    @Override
    public synchronized ByteValue pageSize() {
        // The query runs only while pageSize is null, and the method is synchronized so concurrent
        // first calls run it once.
        if (pageSize == null) {
            final String sql = "SELECT pagesize FROM systables WHERE tabname = ?";
            Connection connection = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                connection = db.getConnection();
                SqlLogUtils.logSql(sql, logger);
                pstmt = connection.prepareStatement(sql);
                pstmt.setString(1, getTableName().toLowerCase());
                rs = pstmt.executeQuery();
                // A missing systables row is an error with its own message and is never taken as a
                // zero size.
                if (!rs.next()) {
                    final String message = MessageFormat.format(
                            "Unable to determine the page size of the collection {0}. The table {1} was not found in systables.",
                            name, getTableName());
                    logger.error(message);
                    throw new NosqlException(message);
                }
                // getInt gives the page size in bytes, which is kept for every later call.
                pageSize = new ByteValue(rs.getInt(1), ByteUnit.BYTE);
            } catch (final SQLException e) {
                db.processDatabaseException(e, connection);
                final String message = MessageFormat.format("Unable to determine the page size of the collection {0}", name);
                logger.error(message, e);
                throw new NosqlException(message, e);
            } finally {
                JdbcObjectClosers.closeWithoutException(rs);
                JdbcObjectClosers.closeWithoutException(pstmt);
                db.returnConnection(connection);
            }
        }
        return pageSize;
    }
}
