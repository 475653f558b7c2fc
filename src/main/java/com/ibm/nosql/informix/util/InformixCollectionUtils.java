/*
 * Maps document-store namespaces onto Informix tables and indexes, and reads their metadata back
 * with SQL over systables and sysindices. The lookup SQL builds one BSON document per collection
 * table, with name and table fields, and takes the ns and idx documents stored in the jparam of
 * index rows. Creation runs createCollection, then createTableForCollection, then
 * createIndexOnIdField, then createIndex. Some lookups, such as getCollection, create a namespace
 * they cannot find. Each method borrows a connection from the InformixDB and returns it in
 * finally, while statements from getPreparedStatement are closed only when the statement cache is
 * off. The cache counters are static and shared by all threads.
 */
package com.ibm.nosql.informix.util;

import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.arcs.database.universal.connection.pool.WrappedConnection;
import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBEncoder;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.DbspaceStrategy;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.client.WriteConcern;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.client.InformixDBCollection;
import com.ibm.nosql.informix.client.InformixDBRelationalTable;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.query.AbstractIfxCollectionQueryProcessor;
import com.ibm.nosql.informix.query.IfxCollectionQueryProcessorFactory;
import com.ibm.nosql.jdbc.SqlLogUtils;
import com.ibm.nosql.jdbc.client.JdbcDBCollection;
import com.ibm.nosql.util.NamespaceUtils;
import com.informix.jdbc.IfxStatement;
import com.informix.json.JSON;
import com.informix.json.JSONParseException;
import com.informix.json.JSONSerializers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicInteger;

import org.bson.BSONObject;
import org.bson.io.BasicOutputBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members: SQL text constants, specification keys and the shared cache
 * statistics counters.
 */
public final class InformixCollectionUtils {

    /**
     * Keys read from a collection specification document, and partly from index descriptions:
     * autoIndexId decides whether the _id index is built, and dbspace, numFragments, firstExtent
     * and nextExtent drive table placement and sizing.
     */
    private static final String KEY_AUTO_INDEX_ID = "autoIndexId";
    private static final String KEY_DBSPACE = "dbspace";
    private static final String KEY_FIRST_EXTENT = "firstExtent";
    private static final String KEY_NUM_FRAGMENTS = "numFragments";
    private static final String KEY_NEXT_EXTENT = "nextExtent";
    /**
     * A columns key turns the request into a relational CREATE TABLE, and a timeseriesVirtualTable
     * key turns it into a procedure call; the keys after it are fields inside that sub-document.
     */
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_TSVTI = "timeseriesVirtualTable";
    private static final String KEY_BASE_TABLE_NAME = "baseTableName";
    private static final String KEY_NEW_TIMESERIES = "newTimeseries";
    private static final String KEY_OPTIONS = "options";
    private static final String KEY_TSVTMODE = "virtualTableMode";
    private static final String KEY_TIMESERIES_COLUMN_NAME = "timeseriesColumnName";

    /**
     * Field names inside an index description; createIndex reads the key and unique fields through
     * these.
     */
    private static final String INDEX_FIELD_NAME   = "name";
    private static final String INDEX_FIELD_KEY    = "key";
    private static final String INDEX_FIELD_UNIQUE = "unique";

    /**
     * Class-wide logger used by the statement cache helpers and by methods without a Logger
     * parameter; the other methods log through the Logger passed to them.
     */
    private static final Logger logger = LoggerFactory.getLogger(InformixCollectionUtils.class);

    /**
     * Whitelist checked when collection.informix.options validation is on; each configured option
     * is upper-cased before the lookup, so "audit" matches AUDIT.
     */
    private static final List<String> INFORMIX_COLLECTION_OPTIONS = Arrays.asList("AUDIT", "CRCOLS", "ERKEY", "REPLCHECK", "ROWIDS", "VERCOLS");

    /**
     * Builds, for every systables row that passes the tabid and flags filters, a JSON text with
     * name set to site (or database name, dot, tabname when site is null) and table set to
     * tabname, and casts it to BSON. The UNION adds the ns sub-document stored in the jparam of
     * sysindices rows that pass the indexattr filter, and it drops duplicate rows. The outer
     * select pulls name and table back out as text.
     */
    private static final String GET_ALL_NAMESPACES_SQL =
                    "SELECT bson_value_lvarchar(data,'name') as namespace, bson_value_lvarchar(data,'table') as table " +
                    "FROM ( SELECT ('{name:\"'||trim(NVL(site,DBINFO('dbname') || '.' || tabname))||'\", table:\"'||tabname||'\"}')::json::bson AS data " +
                    "FROM systables WHERE tabid > 99 AND bitand(flags,'0x00000C00') > 0  " +
                    "UNION " +
                    "SELECT bson_value_document(jparam::json::bson,'ns')::bson as data " +
                    "FROM sysindices where bitand(indexattr,4) = 4 )";

    /**
     * Same union as GET_ALL_NAMESPACES_SQL, restricted to the one namespace bound as parameter 1;
     * getCollection reads column 1 as namespace and column 2 as table.
     */
    private static final String GET_NAMESPACE_SQL =
                    "SELECT bson_value_lvarchar(data,'name') as namespace, bson_value_lvarchar(data,'table') as table " +
                    "FROM ( SELECT ('{name:\"'||trim(NVL(site,DBINFO('dbname') || '.' || tabname))||'\", table:\"'||tabname||'\"}')::json::bson AS data " +
                    "FROM systables WHERE tabid > 99 AND bitand(flags,'0x00000C00') > 0  " +
                    "UNION " +
                    "SELECT bson_value_document(jparam::json::bson,'ns')::bson as data " +
                    "FROM sysindices where bitand(indexattr,4) = 4 ) WHERE bson_value_lvarchar(data,'name') = ?";

    /**
     * Only the namespace column is needed, because doesNamespaceExist only tests whether a first
     * row exists.
     */
    private static final String DOES_NAMESPACE_EXIST_SQL =
                    "SELECT bson_value_lvarchar(data, 'name') as namespace " +
                    "FROM ( SELECT ('{name:\"'||trim(NVL(site,DBINFO('dbname') || '.' || tabname))||'\", table:\"'||tabname||'\"}')::json::bson AS data " +
                    "FROM systables WHERE tabid > 99 AND bitand(flags,'0x00000C00') > 0  " +
                    "UNION " +
                    "SELECT bson_value_document(jparam::json::bson,'ns')::bson as data " +
                    "FROM sysindices where bitand(indexattr,4) = 4 ) WHERE bson_value_lvarchar(data,'name') = ?";

    /**
     * Filters the same union by table name instead of namespace, so checkForTableNameDuplicates
     * can find which namespace already owns a table.
     */
    private static final String GET_NAMESPACE_OF_TABLE_SQL =
                    "SELECT bson_value_lvarchar(data, 'name') as namespace " +
                    "FROM ( SELECT ('{name:\"'||trim(NVL(site,DBINFO('dbname') || '.' || tabname))||'\", table:\"'||tabname||'\"}')::json::bson AS data " +
                    "FROM systables WHERE tabid > 99 AND bitand(flags,'0x00000C00') > 0  " +
                    "UNION " +
                    "SELECT bson_value_document(jparam::json::bson,'ns')::bson as data " +
                    "FROM sysindices where bitand(indexattr,4) = 4 ) WHERE bson_value_lvarchar(data,'table') = ?";

    /**
     * Returns every idx document stored in the jparam of sysindices rows that pass the indexattr
     * filter.
     */
    private static final String GET_ALL_INDEXES_SQL =
                    "SELECT data::bson " +
                    "FROM (SELECT bson_value_document(jparam::json::bson,'idx')::bson as data FROM sysindices where bitand(indexattr,4) = 4)";

    /**
     * Parameter 1 is the parent namespace and parameter 2 the index name as stored, with dashes
     * already replaced by underscores.
     */
    private static final String GET_INDEX_SQL =
                    "SELECT data::bson " +
                    "FROM (SELECT bson_value_document(jparam::json::bson,'idx')::bson as data FROM sysindices where bitand(indexattr,4) = 4) " +
                    "WHERE bson_value_lvarchar(data,'ns') = ? AND bson_value_lvarchar(data,'name') = ?";

    /**
     * Returns the Informix index names, from the idx field index, for every index of a namespace
     * except the one named _id_, so dropAllIndexes leaves the _id index in place.
     */
    private static final String GET_NONID_INDEX_NAMES_SQL =
                    "SELECT bson_value_lvarchar(data,'index') FROM (SELECT bson_value_document(jparam::json::bson,'idx')::bson as data " +
                    "FROM sysindices where bitand(indexattr,4) = 4) " +
                    "WHERE bson_value_lvarchar(data,'ns') = ? AND bson_value_lvarchar(data,'name') != '_id_'";

    /**
     * Looks an index up by its stored name across all namespaces, without a namespace filter.
     */
    private static final String GET_INDEX_INFORMIX_NAME_SQL =
                    "SELECT bson_value_lvarchar(data,'index') FROM (SELECT bson_value_document(jparam::json::bson,'idx')::bson as data " +
                    "FROM sysindices where bitand(indexattr,4) = 4)" +
                    "WHERE bson_value_lvarchar(data,'name') = ?";

    /**
     * Compares the key projection of each stored idx document with a BSON value parsed from the
     * JSON text bound as parameter 1; dropIndexByKey binds the string form of a {key: ...}
     * document, so keys and values must match the stored form.
     */
    private static final String GET_INDEX_INFORMIX_NAME_BY_KEY_SQL =
                    "SELECT bson_value_lvarchar(data,'index') FROM (SELECT bson_value_document(jparam::json::bson,'idx')::bson as data " +
                    "FROM sysindices where bitand(indexattr,4) = 4)" +
                    "WHERE bson_new(data,'{key:1}') = ?::json::bson";

    /**
     * Public entry point: a null specification becomes an empty document, and the namespace is
     * cleaned before the descriptor is built. A failure is retried once after
     * db.refreshConnections() when the exception processor says the pools need not be closed;
     * otherwise, or when the retry fails too, the exception propagates.
     */
    public static CollectionDescriptor createCollection(InformixDB db, String namespace, DBObject specification, Logger logger) {
        if (specification == null) {
            specification = new BasicDBObject();
        }
        namespace = NamespaceUtils.cleanNamespace(namespace);
        CollectionDescriptor collection = new CollectionDescriptor(namespace);
        try {
            createCollection(db, collection, specification, logger);
        } catch (Exception e) {
            // The retry reuses the same descriptor and specification, so the second attempt issues
            // the same DDL on fresh connections.
            if(!db.getDBExceptionProcessor().shouldClosePools(e)){
                db.refreshConnections();
                createCollection(db, collection, specification, logger);
            } else {
                throw e;
            }
        }
        return collection;
    }

    /**
     * Used by getCollection when a namespace is missing: the namespace is created with an empty
     * specification, so all session defaults apply.
     */
    private static CollectionDescriptor createCollection(InformixDB db, String namespace, Logger logger) {
        namespace = NamespaceUtils.cleanNamespace(namespace);
        CollectionDescriptor collection = new CollectionDescriptor(namespace);
        createCollection(db, collection, logger);
        return collection;
    }

    /**
     * Passes an empty BasicDBObject, so the _id index decision falls to the default path below.
     */
    private static void createCollection(InformixDB db, CollectionDescriptor collection, Logger logger) {
        createCollection(db, collection, new BasicDBObject(), logger);
    }

    /**
     * Creates the table first and then decides about the _id index. forceIndexCreation is
     * three-valued: null when autoIndexId is absent, otherwise true only when the value's string
     * form is exactly "true". For example autoIndexId: 1 gives "1", so it is false and no index is
     * built.
     */
    private static void createCollection(InformixDB db, CollectionDescriptor collection, DBObject specification, Logger logger) {
        createTableForCollection(db, collection, specification, logger);
        Boolean forceIndexCreation = null;
        if (specification != null) {
            if (specification.containsField(KEY_AUTO_INDEX_ID)) {
                if (specification.get(KEY_AUTO_INDEX_ID).toString().equals("true")) {
                    forceIndexCreation = true;
                } else {
                    forceIndexCreation = false;
                }
            } else {
                //autoIndexId not specified
                forceIndexCreation = null;
            }
        }
        // Default path: the _id index is built for non-system collections and for the replicate
        // system collection, only when the session enables document id indexes and the
        // specification has neither columns nor timeseriesVirtualTable, since relational and
        // virtual tables get no _id index.
        if (forceIndexCreation == null) {
            if ((!collection.isSystem() || collection.getCollection().equals(SystemCollection.REPLICATE.getName())) &&
                            db.getSessionOptions().isDocumentIdIndexEnabled() &&
                            !specification.containsField(KEY_COLUMNS) &&
                            !specification.containsField(KEY_TSVTI)) {
                createIndexOnIdField(db, collection, logger);
            }
        } else {
            if (forceIndexCreation) {
                createIndexOnIdField(db, collection, logger);
            }
        }
    }

    /**
     * Runs on a connection the caller owns and leaves it open; only the statement and result set
     * are closed. The table name must match tabname exactly.
     */
    public static boolean doesTableExist(Connection connection, String tableName, Logger logger) {
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        boolean exists = false;
        try {
            String select = "SELECT TABNAME FROM SYSTABLES WHERE TABNAME=?";
            stmt = connection.prepareStatement(select);
            stmt.setString(1, tableName);
            SqlLogUtils.logSql(select, logger);
            resultSet = stmt.executeQuery();
            // Any returned row means the table exists; no row gives false, and any failure is
            // logged and rethrown as NosqlException.
            exists = resultSet.next();
        } catch (Exception e) {
            String message = MessageFormat.format("Unable to validate existence of {0} table", tableName);
            logger.error(message, e);
            throw new NosqlException(message, e);
        } finally {
            JdbcObjectClosers.closeWithoutException(resultSet);
            JdbcObjectClosers.closeWithoutException(stmt);
        }
        return exists;
    }

    /**
     * Creates the collection for the namespace if it does not exist yet.
     * The system namespaces and indexes collections are skipped.
     */
    public static void ensureCollection(InformixDB db, String namespace, Logger logger) {
        namespace = NamespaceUtils.cleanNamespace(namespace);
        // The name is taken after cleaning, so the system-name checks and the existence query see
        // the normalized namespace; creation goes through the public createCollection with a null
        // specification, so the connection-refresh retry applies.
        String collectionName = NamespaceUtils.extractCollectionName(namespace);
        if (collectionName.equals(SystemCollection.NAMESPACES.getName())) {
            return;
        } else if (collectionName.equals(SystemCollection.INDEXES.getName())) {
            return;
        } else if (!doesNamespaceExist(db, namespace, logger)) {
            createCollection(db, namespace, null, logger);
        }
    }

    /**
     * Tests to see if the namespace exists.
     *
     * @param namespace as database.collection
     * @return true if the namespace exists or is the system namespaces or indexes collection, false otherwise
     */
    public static final boolean doesNamespaceExist(InformixDB db, String namespace, Logger logger) {
        // The two system collections are answered without a query, because they are views over
        // catalog tables and have no table of their own.
        String collectionName = NamespaceUtils.extractCollectionName(namespace);
        if (SystemCollection.NAMESPACES.getName().equals(collectionName) ||
                SystemCollection.INDEXES.getName().equals(collectionName)) {
            return true;
        }
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        boolean exists = false;
        // Read once so that the fetch and the close in finally agree on whether the statement
        // belongs to the connection's cache.
        final boolean useCache = db.getSession().getSessionOptions().isQueryPreparedStatementCacheEnabled();
        try {
            connection = db.getConnection();
            SqlLogUtils.logSql(DOES_NAMESPACE_EXIST_SQL, logger);
            // The cache key is the SQL text, so every namespace check on this connection reuses
            // one prepared statement and only the bound parameter changes.
            pstmt = getPreparedStatement(connection, "system_namespaces", DOES_NAMESPACE_EXIST_SQL, useCache, false);
            pstmt.setString(1, namespace);
            resultSet = pstmt.executeQuery();
            exists = resultSet.next();
        } catch (SQLException e) {
            // Gives the InformixDB the failure and the connection before it is wrapped in a
            // NosqlException.
            db.processDatabaseException(e, connection);
            String message = MessageFormat.format("Unable to determine if namespace {0} exists", namespace);
            logger.error(message, e);
            throw new NosqlException(message, e);
        } finally {
            JdbcObjectClosers.closeWithoutException(resultSet);
            // A cached statement stays open because the WrappedConnection cache hands it out
            // again; only the result set is closed each time.
            if (!useCache) {
                JdbcObjectClosers.closeWithoutException(pstmt);
            }
            db.returnConnection(connection);
        }
        return exists;
    }

    /**
     * Throws if the Informix table name that the namespace maps to is
     * already used by a different namespace.
     */
    final static void checkForTableNameDuplicates(InformixDB db, String namespace, Logger logger) {
        // The table name is derived from the namespace by NamespaceUtils, so two different
        // namespaces can derive the same table name, which this check catches.
        String tabname = NamespaceUtils.extractTableName(namespace);
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        boolean exists = false;
        final boolean useCache = db.getSession().getSessionOptions().isQueryPreparedStatementCacheEnabled();
        String existingNamespace = null;
        try {
            connection = db.getConnection();
            SqlLogUtils.logSql(GET_NAMESPACE_OF_TABLE_SQL, logger);
            pstmt = getPreparedStatement(connection, "system_namespaces", GET_NAMESPACE_OF_TABLE_SQL, useCache, false);
            pstmt.setString(1, tabname);
            resultSet = pstmt.executeQuery();
            exists = resultSet.next();
            if (exists) {
                existingNamespace = resultSet.getString(1);
            }
        } catch (SQLException e) {
            db.processDatabaseException(e, connection);
            String message = MessageFormat.format("Unable to determine if table name {0} exists", namespace);
            logger.error(message, e);
            throw new NosqlException(message, e);
        } finally {
            JdbcObjectClosers.closeWithoutException(resultSet);
            if (!useCache) {
                JdbcObjectClosers.closeWithoutException(pstmt);
            }
            // Unlike the other lookups, this one hands the connection back only when getConnection
            // succeeded.
            if (connection != null) {
                db.returnConnection(connection);
            }
        }
        // Passes when no namespace owns the table or when the owner is this same namespace, so
        // re-creating an existing namespace is not rejected; for example a namespace that derives
        // a table already owned by another namespace fails here before any DDL runs.
        if (exists && !namespace.equals(existingNamespace)) {
            String message = MessageFormat.format(
                    "Cannot create namespace {0}. " +
                    " Namespace {0} maps to the Informix table name {1}" +
                    " and that table name is already used by the namespace {2}.",
                    namespace,
                    tabname,
                    existingNamespace
            );
            logger.error(message);
            throw new NosqlException(message);
        }
    }

    /**
     * Uses the session's dbspace strategy and options; the full overload lets callers pass both
     * explicitly.
     */
    static void createTableForCollection(InformixDB db, CollectionDescriptor collection, DBObject specification, Logger logger) {
        createTableForCollection(db, collection, specification, db.getSessionOptions().getDbspaceStrategy(), db.getSessionOptions(), logger);
    }

    /**
     * Builds one DDL text in a StringBuilder: a relational CREATE TABLE, a timeseries virtual
     * table procedure call that returns early, or a CREATE COLLECTION. It then appends WITH
     * options, placement, extents and row locking, and executes it on a pooled connection.
     */
    static void createTableForCollection(InformixDB db, CollectionDescriptor collection, DBObject specification, DbspaceStrategy dbspaceStrategy, SessionOptions options, Logger logger) {
        //before we create the new table, make sure there are no other namespace
        //mappings to the same table
        if (!collection.getCollection().equals(SystemCollection.NAMESPACES.getName())) {
            checkForTableNameDuplicates(db, collection.getNamespace(), logger);
        }

        // Only the FIXED strategy takes a default dbspace from the session; the specification can
        // still set one under any strategy.
        String dbspace = null;
        if (dbspaceStrategy == DbspaceStrategy.FIXED) {
            dbspace = options.getDatabaseDbspace();
        }

        // Both extents default to 64, and the fragment count defaults to the session value.
        int numFragments = options.getFragmentCount();
        int firstExtent = 64;
        int nextExtent = 64;

        if (specification != null) {
            if (specification.containsField(KEY_DBSPACE)) {
                dbspace = specification.get(KEY_DBSPACE).toString();
            }
            if (specification.containsField(KEY_NUM_FRAGMENTS)) {
                try {
                    // Parsed through Double so 4, "4" and "4.0" are all accepted; the fraction is
                    // truncated, so "3.9" gives 3. Negative values clamp to 0, and text that
                    // cannot be parsed keeps the session default with only a debug log.
                    numFragments = Double.valueOf(specification.get(KEY_NUM_FRAGMENTS).toString()).intValue();
                    if (numFragments < 0) {
                        numFragments = 0;
                    }
                } catch (NumberFormatException nfe) {
                    logger.debug("unable to parse numFragments ", nfe);
                }
            }
            if (specification.containsField(KEY_FIRST_EXTENT)) {
                try {
                    // A negative first extent resets to the default 64 instead of clamping to 0,
                    // and the next extent is handled the same way below.
                    firstExtent = Double.valueOf(specification.get(KEY_FIRST_EXTENT).toString()).intValue();
                    if (firstExtent < 0) {
                        firstExtent = 64;
                    }
                } catch (NumberFormatException nfe) {
                    logger.debug("unable to parse firstExtent ", nfe);
                }
            }
            if (specification.containsField(KEY_NEXT_EXTENT)) {
                try {
                    nextExtent = Double.valueOf(specification.get(KEY_NEXT_EXTENT).toString()).intValue();
                    if (nextExtent < 0) {
                        nextExtent = 64;
                    }
                } catch (NumberFormatException nfe) {
                    logger.debug("unable to parse nextExtent", nfe);
                }
            }
        }

        StringBuilder create = new StringBuilder();
        // The cast is unchecked: columns must hold a list of documents, which Table.TableColumn
        // turns into the column definitions of a plain relational table.
        if (specification != null && specification.containsField(KEY_COLUMNS)) {
            Object columnsObject = specification.get(KEY_COLUMNS);
            @SuppressWarnings("unchecked")
            List<DBObject> columnDocs = (List<DBObject>) columnsObject;
            List<Table.TableColumn> tableColumns = Table.TableColumn.convertToTableColumns(columnDocs);
            create.append("CREATE TABLE ");
            create.append(collection.getTable());
            create.append(' ');
            create.append(Table.TableColumn.toColumnSchemaSql(tableColumns));
            create.append(' ');
        } else {
            // Timeseries virtual tables are created by a procedure call that returns early, so
            // WITH options, dbspace, fragmentation and extents are never applied to them.
            if (specification != null && specification.containsField(KEY_TSVTI)) {
                Object tsvtiObject = specification.get(KEY_TSVTI);
                DBObject tsvtiDoc = (DBObject) tsvtiObject;
                String baseTableName = DocumentFieldHelper.getFieldAsString(tsvtiDoc, KEY_BASE_TABLE_NAME);
                String newTimeSeries = DocumentFieldHelper.getFieldAsString(tsvtiDoc, KEY_NEW_TIMESERIES);
                Object tsVtMode = tsvtiDoc.get(KEY_TSVTMODE);
                String tsColumnName = DocumentFieldHelper.getFieldAsString(tsvtiDoc, KEY_TIMESERIES_COLUMN_NAME);

                // The mode is inlined when it is null (as 0), an Integer, or text that parses as
                // an int; otherwise a fourth placeholder is added and the text is bound. For
                // example mode "2" yields ", 2, ?)" with four parameters, and mode "abc" yields ",
                // ?, ?)" with five.
                create.append("EXECUTE PROCEDURE TSCreateVirtualTab(?, ?, ?, ");
                String tsVtModeText = null;
                if (tsVtMode == null) {
                    create.append("0");
                } else if (tsVtMode instanceof Integer) {
                    create.append(tsVtMode);
                } else {
                    try {
                        create.append(Integer.parseInt(tsVtMode.toString()));
                    } catch (NumberFormatException nfe) {
                        create.append("?");
                        tsVtModeText = tsVtMode.toString();
                    }
                }
                create.append(", ?)");

                String sql = create.toString();
                Connection connection = null;
                PreparedStatement stmt = null;
                try {
                    connection = db.getConnection();
                    stmt = connection.prepareStatement(sql);
                    // Binding order: 1 new table, 2 base table, 3 new timeseries, then the mode
                    // text if any, then the timeseries column name at index 4 or 5.
                    int paramIndex = 1;
                    stmt.setString(paramIndex++, collection.getTable());
                    stmt.setString(paramIndex++, baseTableName);
                    stmt.setString(paramIndex++, newTimeSeries);
                    if (tsVtModeText != null) {
                        stmt.setString(paramIndex++, tsVtModeText);
                    }
                    stmt.setString(paramIndex, tsColumnName);
                    SqlLogUtils.logSql(sql, logger);
                    stmt.execute();
                } catch (SQLException e) {
                    db.processDatabaseException(e, connection);
                    String message = MessageFormat.format("unable to create TimeSeries virtual table ''{0}'' for table ''{1}''",
                            collection.getTable(),
                            baseTableName);
                    logger.error(message, e);
                    throw new NosqlException(message, e);
                } finally {
                    JdbcObjectClosers.closeWithoutException(stmt);
                    db.returnConnection(connection);
                }
                // Returning here skips the shared DDL tail, which applies only to CREATE TABLE and
                // CREATE COLLECTION.
                return;
            }

            //neither a columns field nor a timeseriesVirtualTable field - treat as regular collection:
            create.append("CREATE COLLECTION '");
            // The namespace is quoted into the DDL and the four fixed columns must match
            // getSqlForInsertToCollection, which binds id, data and modCount and writes flags as
            // 0.
            create.append(collection.getNamespace());
            create.append("' ");
            create.append("TABLE ");
            create.append(collection.getTable());
            create.append(" ");
            create.append("(id CHAR(128) PRIMARY KEY NOT NULL, data bson, modCount BIGINT, flags INT) ");
        }

        // The property is parsed as a JSON list, and each element adds " WITH <OPTION>" in upper
        // case; for example ["audit","rowids"] adds " WITH AUDIT WITH ROWIDS". With validation on,
        // elements must be in INFORMIX_COLLECTION_OPTIONS; with it off, they must still pass the
        // Informix identifier check, and a failing element throws in both modes.
        if (options.getCollectionInformixOptions().length() > 0) {
            try {
                Object collectionOptions = JSON.parse(options.getCollectionInformixOptions());
                if (collectionOptions instanceof java.util.List) {
                    for (Object opt : (List) collectionOptions) {
                        boolean valid = true;
                        if (options.isCollectionInformixOptionsValidate()) {
                            if (!INFORMIX_COLLECTION_OPTIONS.contains(opt.toString().toUpperCase())) {
                                valid = false;
                            }
                        } else {
                            IllegalArgumentException optValidation = NamespaceUtils.validateInformixIdentifier(opt.toString());
                            if (optValidation != null) {
                                valid = false;
                            }
                        }
                        if (!valid) {
                            String message = MessageFormat.format("Cannot create collection: Invalid value in collection.informix.options: {0}", opt);
                            logger.debug(message);
                            throw new NosqlException(message);
                        }
                        create.append(" WITH " + opt.toString().toUpperCase());
                    }
                } else {
                    String message = MessageFormat.format("Invalid listener property collection.informix.options: {0}.  Value must be a list.", collectionOptions);
                    if (options.isCollectionInformixOptionsValidate()) {
                        throw new NosqlException("Cannot create collection: " + message);
                    } else {
                        logger.warn(message + " Property will be ignored.");
                    }
                }
            } catch (JSONParseException jpe) {
                String message = MessageFormat.format("JSON parse expection for listener property collection.informix.options: {0}.", jpe);
                if (options.isCollectionInformixOptionsValidate()) {
                    throw new NosqlException("Cannot create collection: " + message, jpe);
                } else {
                    logger.warn(message + " Property will be ignored.");
                }
            }
        }

        // Under AUTOLOCATE or with at most one fragment, the table gets at most an IN clause.
        // Otherwise it is spread round robin over numFragments partitions that all sit in one
        // dbspace. The dbspace is validated as an identifier before it is concatenated into the
        // SQL.
        if (dbspaceStrategy == DbspaceStrategy.AUTOLOCATE || numFragments <= 1) {
            if (dbspace != null) {
                IllegalArgumentException dbspaceValidation = NamespaceUtils.validateInformixIdentifier(dbspace);
                if (dbspaceValidation != null) {
                    throw new NosqlException(MessageFormat.format("Unable to create table ''{0}'' for namespace ''{1}'' as the dbspace identifier contains illegal characters",
                            collection.getTable(),
                            collection.getNamespace()
                    ), dbspaceValidation);
                }
                create.append(" IN ");
                create.append(dbspace);
            }
        } else {
            // The fragment path always needs a dbspace, so the database default fills in when
            // neither the strategy nor the specification set one.
            if (dbspace == null) {
                dbspace = options.getDatabaseDbspace();
            }
            IllegalArgumentException dbspaceValidation = NamespaceUtils.validateInformixIdentifier(dbspace);
            if (dbspaceValidation != null) {
                logger.debug("the dbspace '{}' contains illegal characters", dbspaceValidation);
                throw new NosqlException(MessageFormat.format("Unable to create table ''{0}'' for namespace ''{1}'' as the dbspace identifier contains illegal characters",
                        collection.getTable(),
                        collection.getNamespace()
                ), dbspaceValidation);
            }
            // Partitions are named table name plus index; for table t, 3 fragments and dbspace d
            // this yields "partition t0 IN d, partition t1 IN d, partition t2 IN d".
            create.append(" FRAGMENT BY ROUND ROBIN ");
            boolean afterFirst = false;
            for (int i = 0; i < numFragments; i++) {
                if (afterFirst) {
                    create.append(", ");
                }
                create.append("partition ");
                create.append(collection.getTable());
                create.append(i);
                create.append(" IN ");
                create.append(dbspace);

                afterFirst = true;
            }
        }

        // Extents and row locking follow the placement clause for CREATE TABLE and CREATE
        // COLLECTION alike.
        create.append(" EXTENT SIZE " + firstExtent);
        create.append(" NEXT SIZE " + nextExtent);
        create.append(" LOCK MODE ROW ");

        String sql = create.toString();
        Connection connection = null;
        Statement stmt = null;
        try {
            connection = db.getConnection();
            stmt = connection.createStatement();
            // Under AUTOLOCATE, a specification fragment count that differs from the session
            // default is set on the session before the DDL. The finally block resets it on the
            // same statement, so the pooled connection goes back with the default, and a failure
            // of that reset is ignored.
            if (dbspaceStrategy == DbspaceStrategy.AUTOLOCATE && numFragments != options.getFragmentCount()) {
                String autoTableLocate = "SET ENVIRONMENT AUTOLOCATE '" + numFragments + "'";
                SqlLogUtils.logSql(autoTableLocate, logger);
                stmt.execute(autoTableLocate);
            }
            SqlLogUtils.logSql(sql, logger);
            stmt.execute(sql);
        } catch (SQLException e) {
            // DDL failures are only logged and wrapped here; the DB exception processor is not
            // consulted on this path.
            String message = MessageFormat.format("Unable to create table ''{0}'' for namespace ''{1}''",
                    collection.getTable(),
                    collection.getNamespace()
            );
            logger.error(message, e);
            throw new NosqlException(message, e);
        } finally {
            if (dbspaceStrategy == DbspaceStrategy.AUTOLOCATE && numFragments != options.getFragmentCount()) {
                //restore the session's default AUTOLOCATE setting
                try {
                    String autoTableLocate = "SET ENVIRONMENT AUTOLOCATE '" + options.getFragmentCount() + "'";
                    SqlLogUtils.logSql(autoTableLocate, logger);
                    stmt.execute(autoTableLocate);
                } catch (SQLException sqle) {
                    //ignore
                }
            }
            JdbcObjectClosers.closeWithoutException(stmt);
            db.returnConnection(connection);
        }
    }

    //counters for insert prepared statement cache statistics
    static AtomicInteger insertPreparedStatementCount = new AtomicInteger();
    /**
     * Cumulative counts of insert statement requests, cache hits and cached statements found
     * closed; they feed only the debug log line, and the AtomicIntegers let threads on different
     * connections update them.
     */
    static AtomicInteger insertPreparedStatementReusedCount = new AtomicInteger();
    static AtomicInteger insertPreparedStatementClosedCount = new AtomicInteger();

    /**
     * Delegates with the collection's table name, so inserts from different collection objects on
     * the same table share one cache entry.
     */
    public static final PreparedStatement getPreparedStatementForInsertToCollection(Connection connection, JdbcDBCollection collection, SessionOptions options, boolean reprepare) throws SQLException {
        return getPreparedStatementForInsertToCollection(connection, collection.getTableName(), options, reprepare);
    }

    /**
     * The cache is used only when the option is on and the connection is a WrappedConnection; the
     * key comes from PreparedStatementIdGenerator for this table. A reprepare request evicts the
     * cached statement so a fresh one is prepared and cached in its place.
     */
    public static final PreparedStatement getPreparedStatementForInsertToCollection(Connection connection, String collectionTableName, SessionOptions options, boolean reprepare) throws SQLException {
        PreparedStatement pstmt = null;
        // Counted on every call, cached or not, so count minus reusedCount is the number of
        // statements prepared.
        insertPreparedStatementCount.incrementAndGet();
        if (options.isInsertPreparedStatementCacheEnabled()) {
            if (connection instanceof WrappedConnection) {
                WrappedConnection wc = (WrappedConnection) connection;
                final String id = PreparedStatementIdGenerator.generateIdForInsert(collectionTableName);
                pstmt = wc.getPreparedStatementFromCache(id);
                if (pstmt != null && reprepare) {
                    logger.trace("removing cached prepared statement as a re-prepare was requested");
                    wc.removePreparedStatementFromCache(id);
                    pstmt = null;
                }
                if (pstmt != null) {
                    // The Closed field of IfxStatement is read by reflection; any reflection
                    // failure, including a statement of another class, leaves the cached statement
                    // in use.
                    try {
                        //the pstmt is in the cache and should not be closed, so use
                        //reflection to determine if it has been closed
                        Field field = IfxStatement.class.getDeclaredField("Closed");
                        field.setAccessible(true);
                        boolean closed = field.getBoolean(pstmt);
                        if (closed) {
                            //if closed, remove from cache and set back to null
                            wc.removePreparedStatementFromCache(id);
                            pstmt = null;
                            insertPreparedStatementClosedCount.incrementAndGet();
                        }
                    } catch (Exception e) {
                        //ignore, the cached statement is reused
                    }
                }

                // A newly prepared statement goes into the cache under the same id, replacing an
                // entry that was evicted as reprepared or closed.
                if (pstmt == null) {
                    pstmt = createPreparedStatementForInsert(connection, collectionTableName);
                    wc.addPreparedStatementToCache(id, pstmt);
                } else {
                    insertPreparedStatementReusedCount.incrementAndGet();
                }
            } else {
                //uncached version
                pstmt = createPreparedStatementForInsert(connection, collectionTableName);
            }
        } else {
            //uncached version
            pstmt = createPreparedStatementForInsert(connection, collectionTableName);
        }
        logInsertPreparedStatementCacheInfo();
        return pstmt;
    }

    /**
     * Formats the counters only when debug logging is on, so the common path costs only one level
     * check.
     */
    private final static void logInsertPreparedStatementCacheInfo() {
        if (logger.isDebugEnabled()) {
            String message = String.format("insertPreparedStatement: { count=%10d, reusedCount=%10d, closedCount=%10d }",
                    insertPreparedStatementCount.get(),
                    insertPreparedStatementReusedCount.get(),
                    insertPreparedStatementClosedCount.get()
            );
            logger.debug(message);
        }
    }

    /**
     * Clears the FINAL bit in the Field object's own modifiers field by reflection, then assigns
     * through a null target, which only works for static fields; any reflection failure propagates
     * through the declared throws Exception.
     */
    static void setFinalStatic(Field field, Object newValue) throws Exception {
        field.setAccessible(true);

        // remove final modifier from field
        Field modifiersField = Field.class.getDeclaredField("modifiers");
        modifiersField.setAccessible(true);
        modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);

        field.set(null, newValue);
    }

    /**
     * Always prepares a new statement; caching is decided by the caller.
     */
    private static PreparedStatement createPreparedStatementForInsert(Connection connection, String collectionTableName) throws SQLException {
        String sql = getSqlForInsertToCollection(collectionTableName);
        PreparedStatement pstmt;
        pstmt = connection.prepareStatement(sql);
        return pstmt;
    }

    /**
     * The three placeholders are id, data and modCount, with flags fixed at 0; insert binds them
     * in that order and its debug text repeats this SQL.
     */
    private final static String getSqlForInsertToCollection(String collectionTableName) {
        StringBuilder insert = new StringBuilder("INSERT INTO ");
        insert.append(collectionTableName);
        insert.append(" (id, data, modCount, flags) VALUES(?, ?, ?, 0)");
        String sql = insert.toString();
        return sql;
    }

    //counters for query prepared statement cache statistics
    static AtomicInteger preparedStatementCount = new AtomicInteger();
    /**
     * Despite the names, these counters cover every getPreparedStatement call, including update
     * statements and system namespace lookups.
     */
    static AtomicInteger queryPreparedStatementReusedCount = new AtomicInteger();
    static AtomicInteger queryPreparedStatementClosedCount = new AtomicInteger();

    /**
     * Query statements are cached when the query cache option is on; the cache key is the SQL text
     * alone.
     */
    public static final PreparedStatement getPreparedStatementForQuery(Connection connection, JdbcDBCollection collection, String sql, SessionOptions options, boolean reprepare) throws SQLException {
        return getPreparedStatement(connection, 
                collection.getTableName(), 
                sql, 
                options.isQueryPreparedStatementCacheEnabled(),
                reprepare);
    }
    
    /**
     * Update statements use the same per-connection cache keyed by SQL text, so a query and an
     * update with identical SQL would share one entry.
     */
    public static final PreparedStatement getPreparedStatementForUpdate(Connection connection, InformixDBCollection collection, String sql, BaseOptions options, boolean reprepare) throws SQLException {
        return getPreparedStatement(connection, 
                collection.getTableName(), 
                sql, 
                options.isUpdatePreparedStatementCacheEnabled(),
                reprepare);
    }   
    
    /**
     * Convenience overload that prepares without generated keys.
     */
    public final static PreparedStatement getPreparedStatement(
            Connection connection, 
            String collectionTableName, 
            String sql, 
            boolean useCache,
            boolean reprepare) throws SQLException {
        return getPreparedStatement(connection, collectionTableName, sql, useCache, reprepare, PreparedStatement.NO_GENERATED_KEYS);
    }
 
    public final static PreparedStatement getPreparedStatement(
            Connection connection, 
            String collectionTableName, 
            String sql, 
            boolean useCache,
            boolean reprepare,
            int autoGeneratedKeys) throws SQLException {
        PreparedStatement pstmt = null;
        preparedStatementCount.incrementAndGet();
        if (useCache) {
            if (connection instanceof WrappedConnection) {
                WrappedConnection wc = (WrappedConnection) connection;
                final String id = sql;
                pstmt = wc.getPreparedStatementFromCache(id);
                if (pstmt != null && reprepare) {
                    logger.trace("removing cached prepared statement as a re-prepare was requested");
                    wc.removePreparedStatementFromCache(id);
                    pstmt = null;
                }
                if (pstmt != null) {
                    if (pstmt instanceof IfxStatement) {
                        try {
                            //the pstmt is in the cache and should not be closed, so use
                            //reflection to determine if it has been closed
                            Field field = IfxStatement.class.getDeclaredField("Closed");
                            field.setAccessible(true);
                            boolean closed = field.getBoolean(pstmt);
                            if (closed) {
                                //if closed, remove from cache and set back to null
                                wc.removePreparedStatementFromCache(id);
                                pstmt = null;
                                queryPreparedStatementClosedCount.incrementAndGet();
                            }
                        } catch (Exception e) {
                            //ignore, the cached statement is reused
                        }
                    } else if (pstmt.isClosed()){
                        wc.removePreparedStatementFromCache(id);
                        pstmt = null;
                        queryPreparedStatementClosedCount.incrementAndGet();
                    }
                }

                // On a cache miss the new statement is added to the cache; the caller must then
                // leave it open, as the finally blocks here do by checking the cache flag.
                if (pstmt == null) {
                    pstmt = createPreparedStatementForQuery(connection, sql, autoGeneratedKeys);
                    wc.addPreparedStatementToCache(id, pstmt);
                } else {
                    queryPreparedStatementReusedCount.incrementAndGet();
                }
            } else {
                //uncached version
                pstmt = createPreparedStatementForQuery(connection, sql, autoGeneratedKeys);
            }
        } else {
            //uncached version
            pstmt = createPreparedStatementForQuery(connection, sql, autoGeneratedKeys);
        }
        logQueryPreparedStatementCacheInfo();
        return pstmt;
    }    

    private static PreparedStatement createPreparedStatementForQuery(Connection connection, String sql, int autoGeneratedKeys) throws SQLException {
        return connection.prepareStatement(sql, autoGeneratedKeys);
    }

    private final static void logQueryPreparedStatementCacheInfo() {
        if (logger.isDebugEnabled()) {
            String message = String.format("PreparedStatement: { count=%10d, reusedCount=%10d, closedCount=%10d }",
                    preparedStatementCount.get(),
                    queryPreparedStatementReusedCount.get(),
                    queryPreparedStatementClosedCount.get()
            );
            logger.debug(message);
        }
    }

    /**
     * Index namespaces and collection namespaces are looked up separately; NamespaceUtils.isIndex
     * decides which.
     */
    public static NamespaceDescriptor getNamespace(InformixDB db, String namespace, BaseOptions options, Logger logger) {
        if (NamespaceUtils.isIndex(namespace)) {
            return getIndexDescriptor(db, namespace, logger);
        } else {
            return getCollection(db, namespace, logger);
        }
    }

    /**
     * The two system collections get descriptors whose table is a derived-table subquery, so
     * queries over them read the same unions as the SQL constants. Any other namespace is looked
     * up, and if no row comes back it is created on the spot, so reading a missing namespace has
     * the side effect of creating its table and possibly its _id index.
     */
    public static CollectionDescriptor getCollection(InformixDB db, String namespace, Logger logger) {
        namespace = NamespaceUtils.cleanNamespace(namespace);
        CollectionDescriptor descriptor;
        String collectionName = NamespaceUtils.extractCollectionName(namespace);
        if (collectionName.equals(SystemCollection.NAMESPACES.getName())) {
            descriptor = new CollectionDescriptor(namespace,
                    "( SELECT ('{name:\"'||trim(NVL(site,DBINFO('dbname') || '.' || tabname))||'\", table:\"'||tabname||'\"}')::json::bson AS data " +
                    "FROM systables WHERE tabid > 99 AND bitand(flags,'0x00000C00') > 0  " +
                    "UNION " +
                    "SELECT bson_value_document(jparam::json::bson,'ns')::bson as data " +
                    "FROM sysindices where bitand(indexattr,4) = 4 )");
            return descriptor;
        } else if (collectionName.equals(SystemCollection.INDEXES.getName())) {
            descriptor = new CollectionDescriptor(namespace,
                    "(SELECT bson_value_document(jparam::json::bson,'idx')::bson as data FROM sysindices where bitand(indexattr,4) = 4)");
            return descriptor;
        }
        descriptor = null;
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        final boolean useCache = db.getSession().getSessionOptions().isQueryPreparedStatementCacheEnabled();
        try {
            connection = db.getConnection();
            SqlLogUtils.logSql(GET_NAMESPACE_SQL, logger);
            pstmt = getPreparedStatement(connection, "system_namespaces", GET_NAMESPACE_SQL, useCache, false);
            pstmt.setString(1, namespace);
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                // Column 1 is the stored namespace, column 2 the table, and the Informix database
                // name comes from the requested namespace.
                descriptor = new CollectionDescriptor(resultSet.getString(1),
                                                      resultSet.getString(2),
                                                      NamespaceUtils.extractInformixDatabaseName(namespace)
                );
            } else {
                descriptor = createCollection(db, namespace, logger);
            }
        } catch (Exception e) {
            db.processDatabaseException(e, connection);
            String message = MessageFormat.format("Unable to retrieve namespace {0}", namespace);
            logger.error(message, e);
            throw new NosqlException(message, e);
        } finally {
            JdbcObjectClosers.closeWithoutException(resultSet);
            if (!useCache) {
                JdbcObjectClosers.closeWithoutException(pstmt);
            }
            db.returnConnection(connection);
        }
        return descriptor;
    }

    /**
     * Lists every table in SYSTABLES as a namespace formed from the database name, a dot and the
     * table name; with includeSystem false only rows with tabid above 99 are kept. No check is
     * made that a table is a collection.
     */
    public static List<CollectionDescriptor> getTableCollectionDescriptors(InformixDB db, boolean includeSystem) {
        List<CollectionDescriptor> namespaces = new ArrayList<>();
        StringBuilder sb = new StringBuilder("SELECT tabname FROM SYSTABLES");
        if (!includeSystem) {
            sb.append(" WHERE tabid > 99");
        }
        String sql = sb.toString();
        Connection connection = null;
        Statement stmt = null;
        ResultSet resultSet = null;
        try {
            connection = db.getConnection();
            stmt = connection.createStatement();
            SqlLogUtils.logSql(sql, logger);
            resultSet = stmt.executeQuery(sql);
            while (resultSet.next()) {
                String tableName = resultSet.getString(1);
                String namespace = db.getName() + "." + tableName;
                namespaces.add(new CollectionDescriptor(namespace));
            }
        } catch (SQLException e) {
            db.processDatabaseException(e, connection);
            String message = "Unable to retrieve namespaces";
            throw new NosqlException("Unable to retrieve namespaces", e);
        } finally {
            JdbcObjectClosers.closeWithoutException(resultSet);
            JdbcObjectClosers.closeWithoutException(stmt);
            db.returnConnection(connection);
        }
        return namespaces;
    }

    /**
     * Expects a query returning the namespace in column 1 and the table in column 3; a null column
     * 2 gives a two-argument descriptor, otherwise the Informix database name is taken from the
     * namespace.
     */
    private static List<CollectionDescriptor> getCollections(InformixDB db, String query, Logger logger) {
        List<CollectionDescriptor> namespaces = new ArrayList<>();
        Connection connection = null;
        Statement stmt = null;
        ResultSet resultSet = null;
        try {
            connection = db.getConnection();
            stmt = connection.createStatement();
            SqlLogUtils.logSql(query, logger);
            resultSet = stmt.executeQuery(query);
            while (resultSet.next()) {
                String namespace = resultSet.getString(1);
                if (resultSet.getString(2) == null) {
                    namespaces.add(new CollectionDescriptor(namespace,
                                                            resultSet.getString(3)
                    ));
                } else {
                    namespaces.add(new CollectionDescriptor(namespace,
                                                            resultSet.getString(3),
                                                            NamespaceUtils.extractInformixDatabaseName(namespace)
                    ));
                }
            }
        } catch (SQLException e) {
            db.processDatabaseException(e, connection);
            String message = "Unable to retrieve namespaces";
            logger.error("Unable to retrieve namespaces", e);
            throw new NosqlException("Unable to retrieve namespaces", e);
        } finally {
            JdbcObjectClosers.closeWithoutException(resultSet);
            JdbcObjectClosers.closeWithoutException(stmt);
            db.returnConnection(connection);
        }
        return namespaces;
    }

    /**
     * Returns true only after DROP TABLE ran; SQL error -206 is swallowed, so the result is false
     * with no exception. Every other failure is logged and rethrown as NosqlException.
     */
    public static boolean dropCollection(InformixDB db, CollectionDescriptor collection, Logger logger) {
        String drop = "DROP TABLE " + collection.getTable();
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        boolean modified = false;
        try {
            connection = db.getConnection();
            pstmt = connection.prepareStatement(drop);
            SqlLogUtils.logSql(drop, logger);
            pstmt.execute();
            modified = true;
        } catch (SQLException e) {
            db.processDatabaseException(e, connection);
            if (e.getErrorCode() == -206) {
                //do nothing
            } else {
                String message = MessageFormat.format("Unable to drop namespace {0}", collection.getNamespace());
                logger.error(message, e);
                throw new NosqlException(message, e);
            }
        } catch (Exception e) {
            String message = MessageFormat.format("Unable to drop namespace {0}", collection.getNamespace());
            logger.error(message, e);
            throw new NosqlException(message, e);
        } finally {
            JdbcObjectClosers.closeWithoutException(resultSet);
            JdbcObjectClosers.closeWithoutException(pstmt);
            db.returnConnection(connection);
        }
        return modified;
    }

    /**
     * Two steps: the index namespace must first appear in the namespaces union, which includes the
     * ns documents of indexes, then the idx document is fetched by parent namespace and index
     * name. A miss at either step returns null, not an exception.
     */
    public static IndexDescriptor getIndexDescriptor(InformixDB db, String namespace, Logger logger) {
        namespace = NamespaceUtils.cleanNamespace(namespace);
        IndexDescriptor descriptor;
        descriptor = null;
        Connection connection = null;
        PreparedStatement ns_pstmt = null;
        PreparedStatement idx_pstmt = null;
        ResultSet resultSet = null;
        final boolean useCache = db.getSession().getSessionOptions().isQueryPreparedStatementCacheEnabled();
        try {
            connection = db.getConnection();
            SqlLogUtils.logSql(GET_NAMESPACE_SQL, logger);
            ns_pstmt = getPreparedStatement(connection, "system_namespaces", GET_NAMESPACE_SQL, useCache, false);
            ns_pstmt.setString(1, namespace);
            resultSet = ns_pstmt.executeQuery();
            if (resultSet.next()) {
                SqlLogUtils.logSql(GET_INDEX_SQL, logger);
                idx_pstmt = getPreparedStatement(connection, "system_indexes", GET_INDEX_SQL, useCache, false);
                String ns = NamespaceUtils.uncheckedFilterIndex(namespace);
                String name = NamespaceUtils.extractIndexName(namespace);
                idx_pstmt.setString(1, ns);
                idx_pstmt.setString(2, name);
                resultSet = idx_pstmt.executeQuery();
                if (resultSet.next()) {
                    // The stored value is turned into an IfxDBObject, and the descriptor keeps it
                    // as the index specification.
                    DBObject specification = IfxDBObject.ensureIfxDBObject(resultSet.getObject(1));
                    descriptor = new IndexDescriptor(namespace, specification);
                }
            }
        } catch (Exception e) {
            db.processDatabaseException(e, connection);
            String message = MessageFormat.format("Unable to retrieve namespace {0}", namespace);
            logger.error(message, e);
            throw new NosqlException(message, e);
        } finally {
            JdbcObjectClosers.closeWithoutException(resultSet);
            if (!useCache) {
                JdbcObjectClosers.closeWithoutException(idx_pstmt);
                JdbcObjectClosers.closeWithoutException(ns_pstmt);
            }
            db.returnConnection(connection);
        }
        return descriptor;
    }

    /**
     * Used to create the index on the _id field
     */
    public static void createIndexOnIdField(InformixDB db, CollectionDescriptor collection, Logger logger) {
        // Builds the standard _id index description: version 1, key {_id: [1, session id index
        // type]}, the collection namespace, the name _id_ and unique true, then creates it like
        // any user index.
        BasicDBObject description = new BasicDBObject();
        description.append("v", 1);
        ArrayList<Object> idList = new ArrayList<>(2);
        idList.add(1);
        idList.add(db.getSessionOptions().getDocumentIdIndexType());
        description.append("key", (new BasicDBObject("_id", idList)));
        description.append("ns", collection.getNamespace());
        description.append("name", "_id_");
        description.append("unique", true);
        createIndex(db, description, logger);
    }

    /**
     * Creates the index described by the given index specification.
     */
    public static void createIndex(InformixDB db, BSONObject indexDescription, Logger logger) {

        // Normalizes the description: _id is removed and v is forced to 1. It then resolves
        // dbspace and extents, derives the Informix index name, and builds CREATE [UNIQUE] INDEX
        // IF NOT EXISTS with key clauses from the relational or collection helpers. Some SQL
        // errors are tolerated or retried with a shorter key.
        Session session = db.getSession();
        SessionOptions options = session.getSessionOptions();
        logger.debug("Creating index: {}", indexDescription);
        // Removing _id lets a document inserted into the indexes system namespace be used as the
        // description without carrying its own _id into the stored metadata.
        if (indexDescription.get("_id") != null) {
            indexDescription.removeField("_id");
        }
        //the index version is always 1
        indexDescription.put("v", 1);

        // The session dbspace applies only when it is not the database default; a dbspace in the
        // description overrides either.
        String dbspace = null;
        if (!options.isDatabaseDbspaceDefault()) {
            dbspace = options.getDatabaseDbspace();
        }

        int firstExtent = 64;
        int nextExtent = 64;

        if (indexDescription != null) {
            if (indexDescription.containsField(KEY_DBSPACE)) {
                dbspace = indexDescription.get(KEY_DBSPACE).toString();
            }
            if (indexDescription.containsField(KEY_FIRST_EXTENT)) {
                try {
                    // Same parsing as for tables: Double then truncation, negatives reset to 64,
                    // and unparsable text keeps the default with a debug log.
                    firstExtent = Double.valueOf(indexDescription.get(KEY_FIRST_EXTENT).toString()).intValue();
                    if (firstExtent < 0) {
                        firstExtent = 64;
                    }
                } catch (NumberFormatException nfe) {
                    logger.debug("unable to parse firstExtent ", nfe);
                }
            }
            if (indexDescription.containsField(KEY_NEXT_EXTENT)) {
                try {
                    nextExtent = Double.valueOf(indexDescription.get(KEY_NEXT_EXTENT).toString()).intValue();
                    if (nextExtent < 0) {
                        nextExtent = 64;
                    }
                } catch (NumberFormatException nfe) {
                    logger.debug("unable to parse nextExtent", nfe);
                }
            }

        }

        // The description must have an ns string; the collection is fetched by the collection part
        // of that namespace.
        String namespace = (String) indexDescription.get("ns");
        InformixDBCollection collection = db.getCollection(NamespaceUtils.extractCollectionName(namespace));
        CollectionDescriptor collectionDescriptor;
        String idxName;
        // Relational tables get a descriptor built directly from the namespace and an index name
        // from convertToInformixIndexName. Collections go through getCollection, which can create
        // a missing collection, and name the index from its table and the given name.
        if (collection instanceof InformixDBRelationalTable) {
            collectionDescriptor = new CollectionDescriptor(namespace,
                    NamespaceUtils.extractTableName(namespace),
                    db.getDatabaseName()
            );
            idxName = NamespaceUtils.convertToInformixIndexName(indexDescription.get("name").toString());
        } else {
            collectionDescriptor = getCollection(db, namespace, logger);
            idxName = NamespaceUtils.getIndexName(collectionDescriptor.getTable(),
                    indexDescription.get("name").toString());
        }

        // The stored name swaps dashes for underscores after the Informix name was derived;
        // dropIndexByName does the same swap, so "a-b" is stored and found as "a_b".
        if (indexDescription.get("name").toString().contains("-")) {
            indexDescription.put("name", indexDescription.get("name").toString().replaceAll("-", "_"));
        }

        // The Informix index name is kept in the stored description as index, which
        // dropAllIndexes, dropIndexByName and dropIndexByKey read to issue DROP INDEX.
        indexDescription.put("index", idxName);

        StringBuilder create = new StringBuilder("CREATE ");
        // Only a Boolean TRUE makes the index unique; values such as 1 or "true" give a non-unique
        // index.
        boolean isUnique = (indexDescription.containsField(INDEX_FIELD_UNIQUE) &&
                indexDescription.get(INDEX_FIELD_UNIQUE).equals(Boolean.TRUE));
        if (isUnique) {
            create.append("UNIQUE ");
        }
        create.append("INDEX IF NOT EXISTS ");
        create.append(idxName);
        create.append(" ON ");
        create.append(collectionDescriptor.getTable());
        create.append(" (");
        // At least one key is required, unless the target is a DBCollection and the type is
        // $ifxtext, since such a text index covers the whole data column without keys.
        if ((indexDescription.get(INDEX_FIELD_KEY) != null && ((DBObject) indexDescription.get(INDEX_FIELD_KEY)).keySet().size() != 0) ||
                (collection instanceof DBCollection && indexDescription.get("type") != null && indexDescription.get("type").equals("$ifxtext"))
                ) {
            if (collection instanceof InformixDBRelationalTable) {
                addRelationalIndexKeys(db, (InformixDBRelationalTable) collection, indexDescription, create);
            } else {
                addCollectionIndexKeys(session, collection, collectionDescriptor, indexDescription, create);
            }
            // An IN clause is added for unique indexes when the session has more than one
            // fragment, or when a dbspace was chosen, and never for text indexes. For example a
            // unique _id index with fragment count 4 and no dbspace goes IN the database dbspace.
            if (((isUnique && options.getFragmentCount() > 1) || dbspace != null) && !isTextIndex(indexDescription)) {
                if (dbspace == null) {
                    dbspace = options.getDatabaseDbspace();
                }
                create.append(" IN ");
                create.append(dbspace);
            }

            create.append(" EXTENT SIZE " + firstExtent);
            create.append(" NEXT SIZE " + nextExtent);

            // Collections attach JSON metadata holding an ns entry and the full description as
            // idx, matching the ns and idx fields that the lookup SQL reads from jparam;
            // relational table indexes carry no such metadata.
            if (!(collection instanceof InformixDBRelationalTable)) {
                DBObject indexMeta = new BasicDBObject();
                indexMeta.put("ns", createSystemNamespacesMetaDataForIndex(collectionDescriptor, indexDescription));
                indexMeta.put("idx", indexDescription);
                create.append(" COLLECTION '");
                create.append(JSONSerializers.getInformix().serialize(indexMeta));
                create.append("'");
            }

            Connection connection = null;
            Statement stmt = null;
            try {
                connection = db.getConnection();
                stmt = connection.createStatement();
                String sql = create.toString();
                SqlLogUtils.logSql(sql, logger);
                stmt.execute(sql);
            } catch (SQLException e) {
                db.processDatabaseException(e, connection, collection.getFullName());
                SqlLogUtils.logSqlError(e, logger);
                // Errors -350 and -25899 are only warned about, as the log messages describe.
                // Error -25898 on a non-unique index retries with the last key removed,
                // recursively, so keys {a, b, c} become {a, b}, then {a}. When none are left, the
                // no-keys exception ends it. Unique indexes never drop keys.
                if (e.getErrorCode() == -350) {
                    String message = MessageFormat.format("Index {0} already exists for namespace {1} on table {2}",
                            indexDescription.get("name"),
                            collectionDescriptor.getNamespace(),
                            collectionDescriptor.getTable());
                    logger.warn(message);
                } else if (e.getErrorCode() == -25899) {
                    String message = MessageFormat.format("Index with the same keys already exists for namespace {1} on table {2}: {0}",
                            indexDescription.get(INDEX_FIELD_KEY),
                            collectionDescriptor.getNamespace(),
                            collectionDescriptor.getTable());
                    logger.warn(message);
                } else if (!isUnique && e.getErrorCode() == -25898) {
                    //OK to try again on non-unique indexes with one less key
                    DBObject newIndexDescription = new IfxDBObject(IfxDBObject.ensureIfxDBObject(indexDescription).getBytes(), null, true);
                    DBObject indexFields = (DBObject) newIndexDescription.get(INDEX_FIELD_KEY);
                    Iterator<String> indexKeysIterator = indexFields.keySet().iterator();
                    String lastKey = null;
                    while (indexKeysIterator.hasNext()) {
                        lastKey = indexKeysIterator.next();
                    }
                    indexFields.removeField(lastKey);
                    newIndexDescription.put(INDEX_FIELD_KEY, indexFields);
                    logger.warn(MessageFormat.format("Index key size is too large. Automatically retrying with one less index key: {0}", indexFields));
                    createIndex(db, newIndexDescription, logger);
                } else {
                    String message = MessageFormat.format("Unable to create index {0} for namespace {1} on table {2} with specification {3} | {4}",
                            indexDescription.get("name"),
                            collectionDescriptor.getNamespace(),
                            collectionDescriptor.getTable(),
                            indexDescription,
                            ResponseBuilder.createMessageFromException(e));
                    logger.error(message, e);
                    SqlLogUtils.logSqlError(e, logger);
                    throw new NosqlException(message, e);
                }
            } finally {
                // The collection's index cache is reset whether creation succeeded, was tolerated
                // or failed, so the next getIndexInfo call reloads.
                db.getCollection(collectionDescriptor.getCollection()).resetIndexCache();
                JdbcObjectClosers.closeWithoutException(stmt);
                db.returnConnection(connection);
            }
        } else {
            String message = "Cannot create index: no index keys specified";
            logger.debug(message);
            throw new NosqlException(message);
        }
    }

    /**
     * Appends one BSON expression per key to the open column list and closes it with the access
     * method. A numeric key value is rewritten in the description to [value, default type], so {a:
     * -1} becomes {a: [-1, type]} and emits "<udr>(data,'a') DESC". Text indexes are handed off,
     * and only one per collection is allowed.
     */
    private static void addCollectionIndexKeys(Session session, InformixDBCollection collection, CollectionDescriptor collectionDescriptor, BSONObject indexDescription, StringBuilder sql) {
        boolean afterFirst = false;
        boolean useGeospatial = false;
        DBObject indexFields = (DBObject) indexDescription.get("key");

        if (isTextIndex(indexDescription)) {
            if (getTextIndex(collection) != null) {
                throw new NosqlException("This collection already has a $text index.  Only one text index is allowed per collection.");
            }
            addCollectionTextIndexKeys(collectionDescriptor, indexDescription, sql);
            return;
        }

        Map<String, Object> fieldsMap = indexFields.toMap();
        for (Entry<String, Object> e : fieldsMap.entrySet()) {

            String direction = "";
            // The query processor supplies the default UDR and index type for this collection, and
            // the UDR is replaced when a key names a type or 2dsphere.
            AbstractIfxCollectionQueryProcessor queryProcessor = IfxCollectionQueryProcessorFactory.getIfxCollectionQueryProcessor(collection);
            String bson_udr = queryProcessor.getDefaultInformixBSONUDR();

            //transforms index key field -> 1 to an index key field -> [1, default index type] structure.
            if (e.getValue() instanceof Number) {
                ArrayList<Object> o = new ArrayList<>();
                o.add(e.getValue());
                o.add(queryProcessor.getDefaultInformixIndexType());

                e.setValue(o);
                ((DBObject) indexDescription.get("key")).removeField(e.getKey());
                ((DBObject) indexDescription.get("key")).put(e.getKey(), o);
            }

            // A 2dsphere key emits no direction and switches the closing clause to an rtree index;
            // 2d is rejected outright.
            if (e.getValue() instanceof String && e.getValue().equals("2dsphere")) {
                useGeospatial = true;
                bson_udr = queryProcessor.getBsonUDRByType("$2dsphere");
            } else if (e.getValue() instanceof String && e.getValue().equals("2d")) {
                throw new NosqlException("Legacy non-2dsphere spatial indexes are not supported.");
            } else if (e.getValue() instanceof List<?>) {
                List<?> keyInfo = (List<?>) e.getValue();
                // The sign of the first list element sets the direction, with 0 counting as
                // ascending; a second element picks the UDR through getBsonUDRByType.
                if (keyInfo.size() >= 1 && keyInfo.get(0) instanceof Number) {
                    if (((Number) keyInfo.get(0)).doubleValue() < 0) {
                        direction = " DESC";
                    } else {
                        direction = " ASC";
                    }
                }
                if (keyInfo.size() >= 2) {
                    bson_udr = queryProcessor.getBsonUDRByType((String) keyInfo.get(1).toString());
                }
            }

            if (afterFirst) {
                sql.append(", ");
            }
            sql.append(bson_udr);
            sql.append("(data,'");
            sql.append(e.getKey());
            sql.append("')");
            sql.append(direction);
            afterFirst = true;
        }
        // The compound check runs after all keys were appended, so a 2dsphere index with a second
        // key still fails before any SQL runs.
        if (useGeospatial) {
            sql.append(" ST_Geometry_ops) using rtree ");
            if (indexFields.toMap().size() >= 2) {
                throw new NosqlException("Compound 2dsphere indexes are not yet supported");
            }
        } else {
            sql.append(") using bson ");
        }
    }

    /**
     * Text indexes on collections cover the whole data column through bts. For $ifxtext the
     * options document becomes name='value' pairs. Otherwise the key field names are listed, so
     * keys {title, body} give "(json_names='(title,body)', json_path_processing='yes',
     * ignore_json_format_errors='yes')".
     */
    private static void addCollectionTextIndexKeys(CollectionDescriptor collectionDescriptor, BSONObject indexDescription, StringBuilder sql) {
        DBObject indexFields = (DBObject) indexDescription.get("key");

        sql.append("data bts_bson_ops) using bts ");
        if (indexDescription.get("type") != null && indexDescription.get("type").equals("$ifxtext")) {
            DBObject options = (DBObject) indexDescription.get("options");
            Map<String, Object> optionsMap = options.toMap();
            if (optionsMap != null && optionsMap.size() > 0) {
                sql.append("(");
                int i = 0;
                for (Entry<String, Object> e : optionsMap.entrySet()) {
                    if (i > 0) {
                        sql.append(", ");
                    }
                    sql.append(e.getKey());
                    sql.append("='");
                    sql.append(e.getValue().toString());
                    sql.append("'");
                    i++;
                }
                sql.append(")");
            }
        } else {
            if (indexFields.keySet().size() > 0) {
                sql.append("(json_names='(");
                int i = 0;
                for (String key : indexFields.keySet()) {
                    if (i > 0) {
                        sql.append(",");
                    }
                    sql.append(key);
                    i++;
                }
                sql.append(")', ");
            }
            sql.append("json_path_processing='yes', ignore_json_format_errors='yes')");
        }
    }

    /**
     * Relational keys must be plain column names; typed lists and spatial values are rejected. A
     * number sets the direction by sign, and any other value leaves it empty, so {name: 1, age:
     * -1} appends "name  ASC, age  DESC)".
     */
    private static void addRelationalIndexKeys(InformixDB db, InformixDBRelationalTable table, BSONObject indexDescription, StringBuilder sql) {
        boolean afterFirst = false;
        DBObject indexFields = (DBObject) indexDescription.get("key");

        if (isTextIndex(indexDescription)) {
            addRelationalTextIndexKeys(db, table, indexDescription, sql);
            return;
        }

        Map<String, Object> fieldsMap = indexFields.toMap();
        for (Entry<String, Object> e : fieldsMap.entrySet()) {

            String direction = "";
            if (e.getValue() instanceof List<?>) {
                //typed indexes not supported
                throw new NosqlException("The typed index syntax is not supported for relational tables.");
            } else if (e.getValue() instanceof String && e.getValue().equals("2dsphere")) {
                //spatial types not supported for relational tables
                throw new NosqlException("2dsphere indexes are not supported on relational tables.");
            } else if (e.getValue() instanceof String && e.getValue().equals("2d")) {
                throw new NosqlException("Legacy non-2dsphere spatial indexes are not supported.");
            } else if (e.getValue() instanceof Number) {
                if (((Number) e.getValue()).doubleValue() < 0) {
                    direction = " DESC";
                } else {
                    direction = " ASC";
                }
            }

            if (afterFirst) {
                sql.append(", ");
            }
            sql.append(e.getKey());
            sql.append(" ");
            sql.append(direction);

            afterFirst = true;
        }
        sql.append(")");
    }

    /**
     * Looks up the catalog type of each key column, with names lower-cased for the query, and
     * fails if any is not a text type. It then appends "<column> bts_<type>_ops" per key, and an
     * options document as name='value' pairs after "using bts".
     */
    private static void addRelationalTextIndexKeys(InformixDB db, InformixDBRelationalTable table, BSONObject indexDescription, StringBuilder sql) {
        DBObject indexFields = (DBObject) indexDescription.get("key");
        Map<String, Object> indexFieldsMap = indexFields.toMap();

        DBObject colTypes = new BasicDBObject();
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            connection = db.getConnection();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT c.colname, c.coltype, c.extended_id FROM syscolumns c, systables t ");
            sb.append("WHERE c.tabid = t.tabid AND t.tabname = ? AND c.colname IN (");
            // One placeholder per key: parameter 1 is the table name, and parameters 2 through n+1
            // are the lower-cased key names in key order.
            for (int i = 0; i < indexFields.keySet().size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append("?");
            }
            sb.append(")");
            String query = sb.toString();
            SqlLogUtils.logSql(query, logger);
            pstmt = connection.prepareStatement(query);
            boolean trace = logger.isTraceEnabled();
            if (trace) {
                logger.trace("PreparedStatement host variable [{}]: {}", 1, table.getTableName());
            }
            pstmt.setString(1, table.getTableName());
            int i = 1;
            for (String key : indexFields.keySet()) {
                i++;
                pstmt.setString(i, key.toLowerCase());
                if (trace) {
                    logger.trace("PreparedStatement host variable [{}]: {}", i, key.toLowerCase());
                }
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String colType = InformixDataTypeUtils.getDataTypeById(rs.getInt(2), rs.getInt(3));
                if (!InformixDataTypeUtils.isTextDataType(rs.getInt(2), rs.getInt(3))) {
                    String message = MessageFormat.format("Cannot create text index on {0}.  The column {1} is type {2} which is not supported for BTS indexes.",
                            table.getTableName(),
                            rs.getString(1),
                            colType);
                    throw new NosqlException(message);
                }
                colTypes.put(rs.getString(1), colType);
            }
        } catch (SQLException e) {
            db.processDatabaseException(e, connection);
            String msg = MessageFormat.format("Unable to determine column types for table {0}", table.getTableName());
            logger.debug(msg, e);
            throw new NosqlException(msg, e);
        } finally {
            JdbcObjectClosers.closeWithoutException(rs);
            JdbcObjectClosers.closeWithoutException(pstmt);
            db.returnConnection(connection);
        }

        int i = 0;
        for (Entry<String, Object> e : indexFieldsMap.entrySet()) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(e.getKey());
            sql.append(" ");
            // The lookup lower-cases the key to match the lowered query parameters; a key with no
            // catalog row fails here, after the query succeeded.
            String type = (String) colTypes.get(e.getKey().toLowerCase());
            if (type == null) {
                String message = MessageFormat.format("Cannot create text index on {0}: column {1} not found", table.getTableName(), e.getKey());
                throw new NosqlException(message);
            }
            sql.append("bts_");
            sql.append(type);
            sql.append("_ops");
            i++;
        }
        sql.append(") using bts ");

        if (indexDescription.containsField("options") && indexDescription.get("options") instanceof BSONObject) {
            BSONObject options = (BSONObject) indexDescription.get("options");
            if (options != null) {
                i = 0;
                Map<String, Object> optionsMap = options.toMap();
                if (optionsMap != null && optionsMap.size() > 0) {
                    sql.append("(");
                    for (Entry<String, Object> e : optionsMap.entrySet()) {
                        if (i > 0) {
                            sql.append(", ");
                        }
                        sql.append(e.getKey());
                        sql.append("='");
                        sql.append(e.getValue().toString());
                        sql.append("'");
                        i++;
                    }
                    sql.append(")");
                }
            }
        }
    }

    /**
     * True for $ifxtext or when every key value is the string "text"; a key document that mixes
     * text and other values throws, so {a: "text", b: 1} is rejected. A missing or empty key
     * document gives false.
     */
    public static boolean isTextIndex(BSONObject indexDescription) {
        if (indexDescription.get("type") != null && indexDescription.get("type").equals("$ifxtext")) {
            return true;
        }
        DBObject indexKeys = (DBObject) indexDescription.get("key");
        if (indexKeys == null) {
            return false;
        }
        Map<String, Object> map = indexKeys.toMap();
        boolean containsText = false;
        boolean containsNonText = false;
        for (Entry<String, Object> e : map.entrySet()) {
            if (e.getValue() instanceof java.lang.String && e.getValue().toString().equals("text")) {
                containsText = true;
            } else {
                containsNonText = true;
            }
        }
        if (containsText && containsNonText) {
            throw new NosqlException("Text index cannot be mixed with other index types");
        }
        return containsText;
    }

    /**
     * Scans the collection's cached index list for an index whose type is $ifxtext or whose key
     * has a "text" value, returning null when none is found.
     */
    public static DBObject getTextIndex(InformixDBCollection collection) {
        DBObject textIndex = null;
        List<DBObject> indexes = collection.getIndexInfo();
        if (indexes.size() > 0) {
            for (DBObject idx : indexes) {
                if (idx.get("type") != null && idx.get("type").equals("$ifxtext")) {
                    textIndex = idx;
                    break;
                }
                Map<String, Object> map = ((BSONObject)idx.get("key")).toMap();
                for (Entry<String, Object> e : map.entrySet()) {
                    if (e.getValue() instanceof java.lang.String && e.getValue().toString().equals("text")) {
                        textIndex = idx;
                        break;
                    }
                }
            }
        }
        return textIndex;
    }

    /**
     * Returns every index with at least one 2dsphere key; the break keeps an index from being
     * added twice when several keys are spatial.
     */
    public static List<DBObject> getGeospatialIndex(InformixDBCollection collection) {
        List<DBObject> geoIndexes = new ArrayList<>();
        List<DBObject> indexes = collection.getIndexInfo();
        if (indexes.size() > 0) {
            for (DBObject idx : indexes) {
                Map<String, Object> map = ((BSONObject)idx.get("key")).toMap();
                for (Entry<String, Object> e : map.entrySet()) {
                    if (e.getValue() instanceof java.lang.String && e.getValue().toString().equals("2dsphere")) {
                        geoIndexes.add(idx);
                        break;
                    }
                }
            }
        }
        return geoIndexes;
    }

    /**
     * Reads the Informix names of all non-_id indexes of the namespace on the collection's
     * connection, and drops each through doDropIndexByName, which borrows its own connection. The
     * first failure stops the loop, and indexes dropped before it stay dropped.
     */
    public static void dropAllIndexes(InformixDB db, InformixDBCollection collection, String namespace, Logger logger) {
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        final boolean useCache = db.getSession().getSessionOptions().isQueryPreparedStatementCacheEnabled();
        try {
            connection = collection.getConnection();
            SqlLogUtils.logSql(GET_NONID_INDEX_NAMES_SQL, logger);
            pstmt = getPreparedStatement(connection, "system_indexes", GET_NONID_INDEX_NAMES_SQL, useCache, false);
            pstmt.setString(1,namespace);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                doDropIndexByName(db, rs.getString(1), logger);
            }
        } catch (Exception e) {
            db.processDatabaseException(e, connection);
            if (e instanceof SQLException) {
                SqlLogUtils.logSqlError((SQLException)e, logger);
            }
            String message = MessageFormat.format("Unable to drop all indexes for collection {0}", collection.getName());
            logger.error(message, e);
            throw new NosqlException(message, e);
        } finally {
            JdbcObjectClosers.closeWithoutException(rs);
            if (!useCache) {
                JdbcObjectClosers.closeWithoutException(pstmt);
            }
            db.returnConnection(connection);
        }
    }

    /**
     * Relational tables drop the converted name directly and count it without a lookup.
     * Collections look the index up by full name and by name with dashes turned into underscores,
     * matching createIndex. When nothing was dropped, "index not found" is thrown after the
     * connection is returned.
     */
    public static void dropIndexByName(InformixDBCollection collection, String name, SessionOptions options, Logger logger) {
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        InformixDB db = null;
        int dropCnt = 0;
        try {
            db = collection.getDB();
            connection = collection.getConnection();
            if (collection instanceof InformixDBRelationalTable) {
                String indexName = NamespaceUtils.convertToInformixIndexName(name);
                doDropIndexByName(db, indexName, logger);
                dropCnt++;
            } else {
                SqlLogUtils.logSql(GET_INDEX_SQL, logger);
                pstmt = getPreparedStatementForQuery(connection, collection, GET_INDEX_SQL, options, false);
                pstmt.setString(1, collection.getFullName());
                pstmt.setString(2, name.replace("-", "_"));
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    doDropIndexByName(db, (String) IfxDBObject.ensureIfxDBObject(rs.getObject(1)).get("index"), logger);
                    dropCnt++;
                }
            }
        } catch (Exception e) {
            db.processDatabaseException(e, connection);
            if (e instanceof SQLException) {
                SqlLogUtils.logSqlError((SQLException)e, logger);
            }
            String message = MessageFormat.format("Unable to drop index {0}", name);
            logger.error(message, e);
            throw new NosqlException(message, e);
        } finally {
            JdbcObjectClosers.closeWithoutException(rs);
            if (!options.isQueryPreparedStatementCacheEnabled()) {
                JdbcObjectClosers.closeWithoutException(pstmt);
            }
            db.returnConnection(connection);
        }
        if (dropCnt == 0) {
            throw new NosqlException("index not found");
        }
    }

    /**
     * The caller's key object is rewritten so numeric values become [value, default type],
     * matching the form addCollectionIndexKeys stored; {a: 1} thus matches an index created as {a:
     * 1}. The key query is not limited to one namespace, so only rows whose Informix name is among
     * this collection's own indexes are dropped, read after a cache reset.
     */
    public static void dropIndexByKey(InformixDBCollection collection, DBObject key, SessionOptions options, Logger logger) {
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        InformixDB db = null;
        int dropCnt = 0;
        try {
            db = collection.getDB();
            connection = collection.getConnection();
            if (collection instanceof InformixDBRelationalTable) {
                String idxName = NamespaceUtils.getIndexName(collection.getTableName(), key);
                doDropIndexByName(db, idxName, logger);
                dropCnt++;
            } else {
                AbstractIfxCollectionQueryProcessor queryProcessor = IfxCollectionQueryProcessorFactory.getIfxCollectionQueryProcessor(collection);
                Map<String, Object> keyMap = key.toMap();
                for (Entry<String, Object> e : keyMap.entrySet()) {
                    if (e.getValue() instanceof Number) {
                        ArrayList<Object> o = new ArrayList<>();
                        o.add(e.getValue());
                        o.add(queryProcessor.getDefaultInformixIndexType());

                        key.put(e.getKey(), o);
                    }
                }

                BasicDBObject keyObj = new BasicDBObject("key", key);
                collection.resetIndexCache();
                List<Object> ownIndexes = new ArrayList<>();
                for (DBObject idx : collection.getIndexInfo()) {
                    ownIndexes.add(idx.get("index"));
                }
                SqlLogUtils.logSql(GET_INDEX_INFORMIX_NAME_BY_KEY_SQL, logger);
                pstmt = getPreparedStatementForQuery(connection, collection, GET_INDEX_INFORMIX_NAME_BY_KEY_SQL, options, false);
                pstmt.setString(1, keyObj.toString());
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    if (ownIndexes.contains(rs.getString(1))) {
                        doDropIndexByName(db, rs.getString(1), logger);
                        dropCnt++;
                    }
                }
            }
        } catch (Exception e) {
            db.processDatabaseException(e, connection);
            if (e instanceof SQLException) {
                SqlLogUtils.logSqlError((SQLException)e, logger);
            }
            String message = MessageFormat.format("Unable to drop index with key {0}", key.toString());
            logger.error(message, e);
            throw new NosqlException(message, e);
        } finally {
            JdbcObjectClosers.closeWithoutException(rs);
            if (!options.isQueryPreparedStatementCacheEnabled()) {
                JdbcObjectClosers.closeWithoutException(pstmt);
            }
            db.returnConnection(connection);
        }
        if (dropCnt == 0) {
            String message = MessageFormat.format("Cannot find index with key: {0}", key);
            throw new NosqlException(message);
        }
    }

    /**
     * Runs DROP INDEX with the name concatenated into the SQL, on a connection of its own, so
     * callers may still hold another connection with an open result set.
     */
    private static void doDropIndexByName(InformixDB db, String indexName, Logger logger) {
        String drop = "DROP INDEX " + indexName;
        Connection connection = null;
        Statement stmt = null;
        try {
            connection = db.getConnection();
            stmt = connection.createStatement();
            SqlLogUtils.logSql(drop, logger);
            stmt.execute(drop);
        } catch (Exception e) {
            db.processDatabaseException(e, connection);
            if (e instanceof SQLException) {
                SqlLogUtils.logSqlError((SQLException)e, logger);
            }
            String message = MessageFormat.format("Unable to drop index {0}", indexName);
            logger.error(message, e);
            throw new NosqlException(message, e);
        } finally {
            JdbcObjectClosers.closeWithoutException(stmt);
            db.returnConnection(connection);
        }
    }

    /**
     * Forms the index namespace entry as collection namespace, ".$" and index name; namespace
     * "db.c" with index "a_1" gives "db.c.$a_1".
     */
    private static DBObject createSystemNamespacesMetaDataForIndex(CollectionDescriptor tableCollection, BSONObject indexDescription) {
        String namespaces_name = tableCollection.getNamespace() + ".$" + indexDescription.get("name");
        return new BasicDBObject("name",namespaces_name);
    }

    /**
     * Inserts the documents into the table of the collection. An insert into
     * the system indexes namespace creates the index from the first document;
     * inserts into other system namespaces than users are ignored.
     */
    public static void insert(CollectionDescriptor collection, InformixDB db, List<DBObject> objectList, boolean shouldApply, WriteConcern concern, DBEncoder encoder, Logger logger) {

        // An insert into the indexes system namespace creates the index from the first document
        // only, and other system namespaces except users do nothing. The remaining inserts bind
        // id, encoded BSON and modCount 0 for each document. The loop runs at most twice,
        // re-preparing after error -267 and clearing the whole statement cache after -208.
        SessionOptions options = db.getSessionOptions();
        Connection connection = null;
        PreparedStatement pstmt = null;
        //this code makes some assumptions to handle system namespaces
        if (collection.isSystem()) {
            if (collection.getCollection().equals(SystemCollection.INDEXES.getName())) {
                //an insert into the indexes namespace creates the index
                createIndex(db, objectList.get(0), logger);
                return;
            }
            if (!collection.getCollection().equals(SystemCollection.USERS.getName())) {
                //only inserts into the users namespace are supported,
                //any other does nothing
                return;
            }
        }

        try {
            logger.debug("insert.objects: {}", objectList);
            if (connection == null) {
                connection = db.getConnection();
            }
            // Fetched through the insert statement cache, so with caching on the statement belongs
            // to the connection and survives this call.
            pstmt = getPreparedStatementForInsertToCollection(connection, collection.getTable(), options, false);
            if (logger.isDebugEnabled()) {
                StringBuilder insert = new StringBuilder("INSERT INTO ");
                insert.append(collection.getTable());
                insert.append(" (id, data, modCount, flags) VALUES(?, ?, ?, 0)");
                SqlLogUtils.logSql(insert.toString(), logger);
            }
            boolean inserted = false;
            int attempts = 0;
            // A retry re-runs the loop from the first document of the list with the re-prepared
            // statement; a second failure is rethrown and wrapped below.
            while (!inserted && attempts < 2) {
                attempts++;
                try {
                    for (int i = 0; i < objectList.size(); i++) {
                        BSONObject insertObj = objectList.get(i);
                        // Validation throws NosqlException before any binding, which the
                        // NosqlException handler below logs and rethrows unchanged.
                        IfxInsertProcessor.validateDocumentForInsert(insertObj);
                        BasicOutputBuffer buffer = new BasicOutputBuffer();
                        encoder.writeObject(buffer, insertObj);
                        buffer.flush();
                        buffer.close();
                        // The row id is computed from the document by the session's id algorithm,
                        // separately from the BSON bytes bound as data.
                        String id = options.getDocumentIdAlgorithm().calculateId(insertObj);
                        pstmt.setString(1, id);
                        pstmt.setObject(2, new IfxDBObject(buffer.toByteArray()));
                        pstmt.setInt(3, 0);
                        if (logger.isDebugEnabled()) {
                            StringBuilder sb = new StringBuilder("INSERT INTO ");
                            sb.append(collection.getTable());
                            sb.append(" (id, data, modCount, flags) VALUES ('");
                            sb.append(id);
                            sb.append("','");
                            sb.append(JSONSerializers.getInformix().serialize(insertObj));
                            sb.append("'::json::bson, 0, 0)");
                            SqlLogUtils.logSql(sb.toString(), logger);

                        }
                        // In batch mode rows are only queued, and one executeBatch runs after the
                        // loop; otherwise each document is executed as soon as it is bound.
                        if (options.isInsertBatchEnabled()) {
                            pstmt.addBatch();
                        } else {
                            pstmt.executeUpdate();
                        }
                    }
                    if (options.isInsertBatchEnabled()) {
                        pstmt.executeBatch();
                    }

                    inserted = true;
                } catch (SQLException e) {
                    // The attempt counter is checked first, so an error on the second pass is
                    // never retried, whatever its code.
                    if (attempts >= 2) {
                        throw e;
                    } else if (e.getErrorCode() == -267) {
                        pstmt = getPreparedStatementForInsertToCollection(connection, collection.getTable(), options, true);
                    } else if (e.getErrorCode() == -208) {
                        //clear the whole statement cache and re-prepare
                        WrappedConnection.clearPreparedStatementCache(connection);
                        pstmt = getPreparedStatementForInsertToCollection(connection, collection.getTable(), options, true);
                    } else {
                        throw e;
                    }
                }
            }

        } catch (SQLException e) {
            db.processDatabaseException(e, connection);
            SqlLogUtils.logSqlError(e, logger);
            String message = MessageFormat.format(
                    "Unable to insert into table {0}: {1,number,#} {2}",
                    collection.getTable(),
                    e.getErrorCode(),
                    e.getMessage()
            );
            logger.error(message, e);
            throw new NosqlException(message, e);
        } catch (IOException e) {
            String message = MessageFormat.format(
                    "Unable to insert into table {0}: {1}",
                    collection.getTable(),

                    e.getMessage()
            );
            logger.error(message, e);
            throw new NosqlException(message, e);
        } catch (NosqlException e) {
            db.processDatabaseException(e, connection);
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            // Cursor closing is optional, but a cached statement must stay open, since the next
            // insert on this connection reuses it from the cache.
            if (options.isInsertCursorCloseEnabled()) {
                JdbcObjectClosers.closeCursor(pstmt);
            }
            if (!options.isInsertPreparedStatementCacheEnabled()) {
                //only close non-cached statements!
                JdbcObjectClosers.closeWithoutException(pstmt);
            }
            db.returnConnection(connection);
        }
    }
}
