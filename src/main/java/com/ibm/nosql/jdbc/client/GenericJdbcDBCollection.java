/*
 * Backs a document collection with one table of a JDBC database, taking the table name from a
 * descriptor that the DB's request handler supplies on first use. Index operations become CREATE
 * INDEX and DROP INDEX statements and reads of the driver's DatabaseMetaData, and the count is a
 * SELECT COUNT(*). Every JDBC step borrows a connection from the DB and gives it back in a finally
 * block. On SQLException the DB first acts on the error with the connection still held, and then a
 * NosqlException is thrown. Sizes are reported as zero, and the index cache hooks do nothing.
 */
package com.ibm.nosql.jdbc.client;

import com.ibm.arcs.basic.unit.ByteValue;
import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.nosql.client.AbstractDBCollection;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.CommandResult;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBEncoder;
import com.ibm.nosql.client.DBIndex;
import com.ibm.nosql.client.DBNamespace;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.informix.util.CollectionDescriptor;
import com.ibm.nosql.jdbc.SqlLogUtils;
import com.ibm.nosql.util.NamespaceUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collection kept in a table of a database reached through a JDBC driver: each document is a
 * row and each top-level field a column. Reads and writes are requests handed to the DB's request
 * handler. Indexes are the table's indexes as the driver's metadata reports them.
 */
public class GenericJdbcDBCollection extends AbstractDBCollection implements JdbcDBCollection {

    private static final Logger logger = LoggerFactory.getLogger(GenericJdbcDBCollection.class);

    protected final GenericJdbcDB db;

    /**
     * Loaded lazily by getDescriptor and then kept for the life of this object; nothing here
     * clears it.
     */
    private CollectionDescriptor descriptor = null;

    public GenericJdbcDBCollection(final GenericJdbcDB db, final String collectionName) {
        super(db, collectionName);
        this.db = db;
    }

    /**
     * @throws IllegalArgumentException if the namespace is not a collection of a generic JDBC
     *             database
     */
    public static GenericJdbcDBCollection ensureGenericJdbcDBCollection(final DBNamespace namespace) {
        if (namespace instanceof GenericJdbcDBCollection) {
            return (GenericJdbcDBCollection) namespace;
        }
        throw new IllegalArgumentException(MessageFormat.format("{0} is not a generic JDBC collection",
                namespace == null ? null : namespace.getFullName()));
    }

    @Override
    public GenericJdbcDB getDB() {
        return db;
    }

    @Override
    public synchronized CollectionDescriptor getDescriptor() {
        // The method is synchronized, so concurrent first callers make only one request to the
        // handler.
        if (descriptor == null) {
            descriptor = db.getRequestHandler().getCollectionDescriptor(fullName);
        }
        return descriptor;
    }

    @Override
    public String getTableName() {
        // Every use of the table name goes through getDescriptor, so whichever call comes first
        // triggers the handler lookup.
        return getDescriptor().getTable();
    }

    @Override
    public Connection getConnection() {
        return db.getConnection();
    }

    /**
     * The tables are the database's own: they are not created here.
     */
    @Override
    protected void ensureCollection() {
    }

    @Override
    public boolean drop() {
        // The flag is cleared before the drop is attempted. It stays false even if dropCollection
        // returns false or throws.
        exists = false;
        return db.dropCollection(this);
    }

    @Override
    public DBNamespace rename(final String newName) {
        return rename(newName, false);
    }

    @Override
    public DBNamespace rename(final String newName, final boolean dropTarget) {
        final String message = MessageFormat.format("Unable to rename collection {0} to {1}", fullName, newName);
        // Renaming always fails here. The UnsupportedOperationException cause lets callers tell
        // this apart from a database error.
        throw new NosqlException(message, new UnsupportedOperationException());
    }

    @Override
    public CommandResult getStats() {
        // Answers through the DB's collstats command, keyed by the short name and carrying this
        // collection's options.
        return db.command(new BasicDBObject("collstats", getName()), getOptions());
    }

    @Override
    public DBCollection getCollection(final String n) {
        // Sub-collections are named by joining with a dot, so orders plus items gives
        // orders.items.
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

    // ------------------------------------------------------------------ indexes

    /**
     * CREATE [UNIQUE] INDEX name ON table (column ASC|DESC, ...); the keys name the columns. An
     * index of that name that exists already is kept.
     */
    @Override
    public void createIndex(final DBObject keys, final DBObject options, final DBEncoder encoder) {
        // Without a name option, the name is derived from the table and keys. Either way it passes
        // through convertToInformixIndexName before it is compared or used.
        final Object givenName = (options == null) ? null : options.get("name");
        final String indexName = NamespaceUtils.convertToInformixIndexName(
                (givenName == null) ? NamespaceUtils.getIndexName(getTableName(), keys) : givenName.toString());
        // The metadata is read and names are compared ignoring case, so asking twice for the same
        // index returns quietly instead of failing in SQL.
        for (final DBObject info : getIndexInfo()) {
            if (indexName.equalsIgnoreCase(info.get("name").toString())) {
                return;
            }
        }
        // Only a Boolean true makes the index unique; a value of 1 or "true" does not.
        final boolean unique = options != null && Boolean.TRUE.equals(options.get("unique"));
        final StringBuilder sql = new StringBuilder("CREATE ");
        if (unique) {
            sql.append("UNIQUE ");
        }
        sql.append("INDEX ").append(indexName).append(" ON ").append(getTableName()).append(" (");
        boolean afterFirst = false;
        // Columns follow the key order of the keys document. Each key is validated before it is
        // appended, because it goes into the SQL text as it stands.
        for (final String key : keys.keySet()) {
            final IllegalArgumentException e = NamespaceUtils.validateInformixIdentifier2(key);
            if (e != null) {
                throw new NosqlException(e.getMessage(), e);
            }
            if (afterFirst) {
                sql.append(", ");
            }
            final Object direction = keys.get(key);
            // Any negative number sorts descending, while positive numbers, zero and non-numbers
            // sort ascending. For example, {a: 1, b: -1} on table t gives CREATE INDEX name ON t
            // (a ASC, b DESC).
            sql.append(key).append((direction instanceof Number && ((Number) direction).doubleValue() < 0) ? " DESC" : " ASC");
            afterFirst = true;
        }
        sql.append(")");
        execute(sql.toString(), MessageFormat.format("Unable to create index {0} on table {1}", indexName, getTableName()));
    }

    /**
     * Drops the index whose columns are the keys, in the same order.
     */
    @Override
    public void dropIndex(final DBObject keys) {
        // Matching is by column order, ignoring case and direction. Keys {A: 1, b: -1} match an
        // index on (a, b) but not one on (b, a).
        final List<String> fields = new ArrayList<String>();
        for (final String key : keys.keySet()) {
            fields.add(key.toLowerCase());
        }
        // Only the first matching index is dropped. When none matches, the exception names the
        // keys.
        for (final DBObject info : getIndexInfo()) {
            final List<String> columns = new ArrayList<String>();
            for (final String column : ((DBObject) info.get("key")).keySet()) {
                columns.add(column.toLowerCase());
            }
            if (fields.equals(columns)) {
                dropIndex(info.get("name").toString());
                return;
            }
        }
        throw new NosqlException(MessageFormat.format("Cannot find index with key: {0}", keys));
    }

    /**
     * Drops the index of that name; "*" drops every index but the table's primary key.
     */
    @Override
    public void dropIndex(final String indexName) {
        // The wildcard drops one index at a time through the named form below. It skips any index
        // that getIndexInfo flagged as primaryKey.
        if ("*".equals(indexName)) {
            for (final DBObject info : getIndexInfo()) {
                if (!Boolean.TRUE.equals(info.get("primaryKey"))) {
                    dropIndex(info.get("name").toString());
                }
            }
            return;
        }
        // The name is validated because it is concatenated into the DROP INDEX text.
        final IllegalArgumentException e = NamespaceUtils.validateInformixIdentifier2(indexName);
        if (e != null) {
            throw new NosqlException(e.getMessage(), e);
        }
        execute("DROP INDEX " + indexName, MessageFormat.format("Unable to drop index {0}", indexName));
    }

    /**
     * Runs one DDL statement on a borrowed connection. In the catch, the DB acts on the error
     * codes while the connection is still held, and only then is the error logged and rethrown.
     * The statement is closed and the connection returned on every path.
     */
    private void execute(final String sql, final String errorMessage) {
        Connection connection = null;
        Statement stmt = null;
        try {
            connection = db.getConnection();
            SqlLogUtils.logSql(sql, logger);
            stmt = connection.createStatement();
            stmt.execute(sql);
        } catch (final SQLException e) {
            db.processDatabaseException(e, connection, fullName);
            logger.error(errorMessage, e);
            throw new NosqlException(errorMessage, e);
        } finally {
            JdbcObjectClosers.closeWithoutException(stmt);
            db.returnConnection(connection);
        }
    }

    /**
     * No index objects are built for this collection. Callers get null here and an empty list from
     * getIndexes, and must use getIndexInfo for the table's indexes.
     */
    @Override
    public DBIndex getIndex(final String indexName) {
        return null;
    }

    @Override
    public DBIndex getIndex(final DBObject keys) {
        return null;
    }

    @Override
    public List<? extends DBIndex> getIndexes() {
        return Collections.emptyList();
    }

    /**
     * The table's indexes from the driver's metadata, as index specifications {name, ns, key,
     * unique}; the index of the primary key is marked primaryKey.
     */
    @Override
    public List<DBObject> getIndexInfo() {
        // Keyed by index name in first-seen order. The metadata's one row per column folds into
        // one entry, whose key document lists the columns in row order.
        final Map<String, BasicDBObject> indexes = new LinkedHashMap<String, BasicDBObject>();
        Connection connection = null;
        ResultSet rs = null;
        try {
            connection = db.getConnection();
            final DatabaseMetaData dbmd = connection.getMetaData();
            final List<String> primaryKeyIndexes = new ArrayList<String>();
            // Primary key names are gathered first, so each index can be flagged as it is built.
            // The database name is passed as the catalog, and the schema is left null.
            rs = dbmd.getPrimaryKeys(db.getDatabaseName(), null, getTableName());
            while (rs.next()) {
                primaryKeyIndexes.add(rs.getString("PK_NAME"));
            }
            // Closed before the variable is reused; the finally block then closes only the index
            // result set.
            rs.close();
            // Passing false for unique asks for every index, and true for approximate accepts
            // cached statistics. Rows with no index or column name, such as table statistic rows,
            // are skipped.
            rs = dbmd.getIndexInfo(db.getDatabaseName(), null, getTableName(), false, true);
            while (rs.next()) {
                final String indexName = rs.getString("INDEX_NAME");
                final String column = rs.getString("COLUMN_NAME");
                if (indexName == null || column == null) {
                    continue;
                }
                // The unique and primaryKey flags come from the first row seen for an index, and
                // later rows only add columns. A column marked D gets -1; any other value,
                // including null, gets 1.
                BasicDBObject index = indexes.get(indexName);
                if (index == null) {
                    index = new BasicDBObject("v", 1);
                    index.put("name", indexName);
                    index.put("ns", fullName);
                    index.put("key", new BasicDBObject());
                    // NON_UNIQUE false means the index is unique. For example, a primary key index
                    // whose PK_NAME matches is marked both unique and primaryKey.
                    if (!rs.getBoolean("NON_UNIQUE")) {
                        index.put("unique", Boolean.TRUE);
                    }
                    if (primaryKeyIndexes.contains(indexName)) {
                        index.put("primaryKey", Boolean.TRUE);
                    }
                    indexes.put(indexName, index);
                }
                ((DBObject) index.get("key")).put(column, "D".equals(rs.getString("ASC_OR_DESC")) ? -1 : 1);
            }
        } catch (final SQLException e) {
            db.processDatabaseException(e, connection, fullName);
            final String message = MessageFormat.format("Unable to retrieve the indexes of {0}", fullName);
            logger.error(message, e);
            throw new NosqlException(message, e);
        } finally {
            JdbcObjectClosers.closeWithoutException(rs);
            db.returnConnection(connection);
        }
        // A fresh list is built on every call, and nothing is cached here, so resetIndexCache and
        // updateIndexInfoCache have nothing to clear.
        return new ArrayList<DBObject>(indexes.values());
    }

    @Override
    public void resetIndexCache() {
    }

    @Override
    public void updateIndexInfoCache(final boolean force) {
    }

    // ------------------------------------------------------------------ statistics

    @Override
    public long computeCount() {
        // The table name from the descriptor is put into the SQL as it stands.
        final String sql = "SELECT COUNT(*) FROM " + getTableName();
        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            connection = db.getConnection();
            SqlLogUtils.logSql(sql, logger);
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql);
            // If the query returns no row, the count is 0.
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
     * Sizes are not known through JDBC; like the database's, they are zero.
     */
    @Override
    public ByteValue computeSize() {
        return ByteValue.ZERO;
    }

    @Override
    public ByteValue estimateSize() {
        return ByteValue.ZERO;
    }

    @Override
    public ByteValue estimateSize(final long maxSampleSize, final boolean fastEstimate) {
        return ByteValue.ZERO;
    }

    @Override
    public ByteValue storageSize() {
        return ByteValue.ZERO;
    }

    @Override
    public ByteValue pageSize() {
        return ByteValue.ZERO;
    }

    /**
     * No statistics are gathered here; the call returns at once.
     */
    @Override
    public void updateStatistics() {
    }
}
