/*
 * Wraps the JDBC work of the API in static helpers that log each SQLException and rethrow it as
 * the unchecked DBException. Queries and updates use prepared statements whose values are bound in
 * placeholder order by setObjectX, which maps document types such as ObjectId, Binary, Date and
 * UUID onto column types; getObjectX maps large-object columns back. Catalog helpers find a
 * schema's collections in SYSTOOLS.SYSJSON_INDEX or SYSCAT, and queryStatisticsInfo combines them
 * with row counts, summed DATA lengths and index rows into per-collection statistics. Helpers
 * given a Connection leave it open, while those given only a DB take one from its data source and
 * close it before returning.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.types.Binary;
import com.ibm.nosql.bson.types.ObjectId;
import com.ibm.nosql.json.api.DB.IndexInfo;
import com.ibm.nosql.json.internal.Debug;
import com.ibm.nosql.json.internal.trace.Log;
import com.ibm.nosql.json.internal.trace.NoSQLLogger;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Static JDBC helpers of the API: statements with bound values, conversions of values to and from
 * columns, and the catalog queries for schemas, collections, triggers, sizes, indexes and
 * statistics.
 */
public class DBData {

    private static Logger logger__ = Log.getLogger();

    /**
     * Records each collection's schema, name and index rows; the collection listings and index
     * queries read this table rather than the system catalog.
     */
    private static final String INDEX_TABLE = "SYSTOOLS.SYSJSON_INDEX";

    /**
     * Private, so the class is never instantiated and holds only static helpers.
     */
    private DBData() {
    }

    /**
     * Closes the connection; null is allowed and errors are ignored.
     */
    public static void close(Connection con) {
        if (con != null) {
            try {
                con.close();
            } catch (SQLException ex) {
                // A failed close is printed to the debug stream and swallowed, so cleanup in a
                // finally block never replaces the exception already in flight.
                Debug.out.println(ex.getMessage());
            }
        }
    }

    /**
     * Closes the statement; null is allowed and errors are ignored.
     */
    public static void close(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException ex) {
                Debug.out.println(ex.getMessage());
            }
        }
    }

    /**
     * Gives no fetch size hint; the varargs let callers pass values directly, as queryIndexInfo
     * does with schema and coll.
     */
    static ResultSet queryResults(DB db, Connection con, String sql, Object... params) {
        return queryResults(0, db, con, sql, params);
    }

    /**
     * Runs a query with the given values bound in order. The result set closes its statement when
     * it is closed; the connection stays the caller's.
     */
    static ResultSet queryResults(int batchSize, DB db, Connection con, String sql, Object[] params) {
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement(sql);
            // Zero or a negative size keeps the driver's default fetch size.
            if (batchSize > 0)
                ps.setFetchSize(batchSize);
            bind(ps, params);
            // The statement goes to DBResultSet so that closing the result set closes it; on
            // success it must stay open here, because closing a statement also closes its result
            // set.
            return new DBResultSet(ps, ps.executeQuery());
        } catch (SQLException ex) {
            // On failure no result set owns the statement yet, so it is closed here before the
            // exception is rethrown.
            close(ps);
            NoSQLLogger.logThrowable(logger__, ex);
            throw new DBException(ex);
        }
    }

    /**
     * Runs a query on a connection of the DB and returns the first column of the first row, or
     * null when there is no row.
     */
    static Object queryFirst(DB db, String sql, Object[] params) {
        // The connection is opened here and closed in the outer finally, after the result set has
        // been closed.
        Connection con = db.ds_.getConnection(db.getUser2(), db.getPass2());
        try {
            ResultSet rs = queryResults(db, con, sql, params);
            try {
                // Only the first column of the first row is read and later rows are ignored;
                // getObjectX turns a BLOB or CLOB into bytes or a string.
                return rs.next() ? getObjectX(rs, 1) : null;
            } finally {
                rs.close();
            }
        } catch (SQLException ex) {
            NoSQLLogger.logThrowable(logger__, ex);
            throw new DBException(ex);
        } finally {
            close(con);
        }
    }

    /**
     * Runs an INSERT, UPDATE, DELETE or other statement on a connection of the DB.
     * @return the number of rows changed
     */
    static int update(DB db, String sql, Object[] params) {
        // Delegates to the connection overload and closes the connection it took, whether the
        // update returns or throws.
        Connection con = db.ds_.getConnection(db.getUser2(), db.getPass2());
        try {
            return update(db, con, sql, params);
        } finally {
            close(con);
        }
    }

    /**
     * Runs an INSERT, UPDATE, DELETE or other statement on the given connection.
     * @return the number of rows changed
     */
    static int update(DB db, Connection con, String sql, Object... params) {
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement(sql);
            bind(ps, params);
            // Returns the driver's update count; the finally block closes the statement on success
            // and on failure.
            return ps.executeUpdate();
        } catch (SQLException ex) {
            NoSQLLogger.logThrowable(logger__, ex);
            throw new DBException(ex);
        } finally {
            close(ps);
        }
    }

    /**
     * JDBC parameter indexes start at 1, so params[0] goes to placeholder 1; a null array binds
     * nothing and leaves every placeholder unset.
     */
    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++)
                setObjectX(ps, i + 1, params[i]);
        }
    }

    /**
     * Binds a value of a document: ObjectId and Binary as their bytes, a Date as a timestamp, a
     * UUID as its 16 bytes, a character as a string.
     */
    static void setObjectX(PreparedStatement ps, int index, Object value) throws SQLException {
        // A null is bound as a SQL NULL typed VARCHAR, since the target column's type is not known
        // here.
        if (value == null)
            ps.setNull(index, Types.VARCHAR);
        else if (value instanceof byte[])
            ps.setBytes(index, (byte[]) value);
        else if (value instanceof ObjectId)
            ps.setBytes(index, ((ObjectId) value).toByteArray());
        else if (value instanceof Binary)
            ps.setBytes(index, ((Binary) value).getData());
        else if (value instanceof Timestamp || value instanceof java.sql.Date)
            ps.setObject(index, value);
        else if (value instanceof Date)
            ps.setTimestamp(index, new Timestamp(((Date) value).getTime()));
        else if (value instanceof UUID) {
            // The UUID is written big-endian: the most significant 64 bits fill bytes 0 to 7 and
            // the least significant fill 8 to 15; for i = 0 the shift is 56 and takes the top
            // byte, and for i = 7 it is 0 and takes the lowest.
            UUID u = (UUID) value;
            byte[] b = new byte[16];
            for (int i = 0; i < 8; i++) {
                b[i] = (byte) (u.getMostSignificantBits() >>> (56 - 8 * i));
                b[8 + i] = (byte) (u.getLeastSignificantBits() >>> (56 - 8 * i));
            }
            ps.setBytes(index, b);
        } else if (value instanceof Character)
            ps.setString(index, value.toString());
        else
            ps.setObject(index, value);
    }

    /**
     * Reads a column as a document value: large objects as bytes or text, other columns as the
     * driver gives them.
     */
    static Object getObjectX(ResultSet rs, int column) throws SQLException {
        return fromColumn(rs.getObject(column));
    }

    static Object getObjectX(ResultSet rs, String column) throws SQLException {
        return fromColumn(rs.getObject(column));
    }

    /**
     * Large objects are read whole from position 1, because JDBC positions start at 1: a Blob
     * becomes a byte array and a Clob becomes a String. Any other value, null included, is
     * returned unchanged.
     */
    private static Object fromColumn(Object o) throws SQLException {
        if (o instanceof Blob) {
            Blob b = (Blob) o;
            return b.getBytes(1, (int) b.length());
        }
        if (o instanceof Clob) {
            Clob c = (Clob) o;
            return c.getSubString(1, (int) c.length());
        }
        return o;
    }

    /**
     * The schemas that are not system schemas: the "databases" of the API.
     */
    public static ArrayList<String> getAllSchemas(Connection con) throws SQLException {
        ArrayList<String> schemas = new ArrayList<String>();
        PreparedStatement ps = con.prepareStatement("SELECT SCHEMANAME FROM SYSCAT.SCHEMATA"
                + " WHERE SCHEMANAME NOT LIKE 'SYS%' AND SCHEMANAME NOT IN ('NULLID', 'SQLJ') ORDER BY SCHEMANAME");
        try {
            ResultSet rs = ps.executeQuery();
            // Each name is trimmed before it is added, so a value with trailing blanks still
            // matches the plain name.
            while (rs.next())
                schemas.add(rs.getString(1).trim());
            rs.close();
        } finally {
            close(ps);
        }
        return schemas;
    }

    /**
     * The collections of a schema, as recorded in SYSTOOLS.SYSJSON_INDEX.
     */
    static Set<String> getJSONTables(Connection con, String schema, DB db) throws SQLException {
        // UPPER on both sides makes the schema match ignore case here, unlike the SYSCAT queries,
        // which compare against the form that catalogSchema gives.
        return names(con, "SELECT DISTINCT COLLECTION FROM " + INDEX_TABLE + " WHERE UPPER(COLLECTION_SCHEMA) = UPPER(?)",
                schema);
    }

    /**
     * The tables of a schema that have the columns of a collection (ID and DATA), whether recorded
     * or not.
     */
    static Set<String> getJSONTablesFromSystemCatalog(Connection con, String schema, DB db) throws SQLException {
        // GROUP BY with COUNT(*) = 2 keeps only tables that have both an ID and a DATA column; a
        // table with just one of them is left out.
        return names(con, "SELECT TABNAME FROM SYSCAT.COLUMNS WHERE TABSCHEMA = ? AND COLNAME IN ('ID', 'DATA')"
                + " GROUP BY TABNAME HAVING COUNT(*) = 2", catalogSchema(schema));
    }

    /**
     * The triggers on the collection tables of a schema (those of capped collections).
     */
    static Set<String> getTriggersForJSONTablesFromSystemCatalog(Connection con, String schema, DB db)
            throws SQLException {
        // The schema is bound twice because the outer query and the subquery each have a
        // placeholder; here a table qualifies with only a DATA column.
        return names(con, "SELECT TRIGNAME FROM SYSCAT.TRIGGERS WHERE TABSCHEMA = ? AND TABNAME IN"
                + " (SELECT TABNAME FROM SYSCAT.COLUMNS WHERE TABSCHEMA = ? AND COLNAME = 'DATA')",
                catalogSchema(schema), catalogSchema(schema));
    }

    // the schema as the catalog holds it: folded to upper case unless names are case sensitive
    private static String catalogSchema(String schema) {
        return DB.caseSensitiveNames_ == DB.YES ? schema : schema.toUpperCase();
    }

    /**
     * Runs a one-column query with the strings bound in order. The TreeSet returns the names
     * sorted and without duplicates, and it is empty when no row matches.
     */
    private static Set<String> names(Connection con, String sql, String... params) throws SQLException {
        Set<String> names = new TreeSet<String>();
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            bind(ps, params);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                names.add(rs.getString(1));
            rs.close();
        } finally {
            close(ps);
        }
        return names;
    }

    /**
     * The bytes of the documents held in the collections of a schema.
     */
    static long getSchemaSize(DB db, Connection con, String schema) throws SQLException {
        // Only collections recorded in the index table are summed; each adds its total DATA
        // length, and a recorded collection without a table adds 0.
        long size = 0;
        for (String name : getJSONTables(con, schema, db))
            size += dataSize(db, con, db.getFullName(schema, name));
        return size;
    }

    private static long dataSize(DB db, Connection con, String fullname) throws SQLException {
        // COALESCE turns the NULL sum of an empty table into 0. An aggregate without GROUP BY
        // always yields exactly one row, so the single rs.next() is enough.
        PreparedStatement ps = con.prepareStatement("SELECT COALESCE(SUM(LENGTH(DATA)), 0) FROM " + fullname);
        try {
            ResultSet rs = ps.executeQuery();
            rs.next();
            long size = rs.getLong(1);
            rs.close();
            return size;
        } catch (SQLException ex) {
            // a recorded collection whose table was never created holds nothing
            if ("42704".equals(ex.getSQLState()))
                return 0;
            throw ex;
        } finally {
            close(ps);
        }
    }

    /**
     * The rows of SYSTOOLS.SYSJSON_INDEX for a schema, or for one collection of it when coll is not
     * null, in the order they were made.
     */
    static List<IndexInfo> queryIndexInfo(DB db, Connection con, String schema, String coll) {
        List<IndexInfo> list = new ArrayList<IndexInfo>();
        // ORDER BY ID returns the rows in creation order; the collection condition and its
        // placeholder are added only when coll is given, so the values bound must match.
        String sql = "SELECT * FROM " + INDEX_TABLE + " WHERE UPPER(COLLECTION_SCHEMA) = UPPER(?)"
                + (coll != null ? " AND COLLECTION = ?" : "") + " ORDER BY ID";
        // The two calls differ only in the values bound, matching the one or two placeholders in
        // sql.
        ResultSet rs = coll != null ? queryResults(db, con, sql, schema, coll) : queryResults(db, con, sql, schema);
        try {
            while (rs.next()) {
                IndexInfo idx = new IndexInfo();
                // Each IndexInfo fills itself from the current row, so init must run before
                // rs.next() moves on.
                idx.init(rs);
                list.add(idx);
            }
            rs.close();
        } catch (SQLException ex) {
            NoSQLLogger.logThrowable(logger__, ex);
            throw new DBException(ex);
        }
        return list;
    }

    /**
     * Counts, sizes and indexes of the collections of a schema (the DB's when null), or of one
     * collection. selectAttributes names the values wanted (count, size, avgObjSize, storageSize,
     * nindexes, indexSizes); null means all of them, and the others are left UNSELECTED.
     * @param freshCount whether rows are counted, rather than taken from the catalog statistics
     */
    static ArrayList<DBCollectionStats> queryStatisticsInfo(DB db, Connection con, String schema, String coll,
            boolean freshCount, DBObject selectAttributes) {
        ArrayList<DBCollectionStats> list = new ArrayList<DBCollectionStats>();
        // A null schema means the DB's own name.
        if (schema == null)
            schema = db.getName();
        // Remembered so that the finally block closes only a connection opened here and never the
        // caller's.
        boolean ownConnection = con == null;
        if (ownConnection)
            con = db.ds_.getConnection(db.getUser2(), db.getPass2());
        try {
            Set<String> names = getJSONTables(con, schema, db);
            // A single requested collection is looked up among the recorded ones: if it is not
            // recorded the empty list is returned, otherwise the loop runs over that name alone.
            if (coll != null) {
                if (!names.contains(coll))
                    return list;
                names = new TreeSet<String>();
                names.add(coll);
            }
            // Index rows for the whole schema are read once and filtered per collection inside the
            // loop, rather than queried once per collection.
            List<IndexInfo> indexes = queryIndexInfo(db, con, schema, null);
            for (String name : names) {
                DBCollectionStats stats = new DBCollectionStats(schema, name);
                String fullname = db.getFullName(schema, name);
                long count = DBCollectionStats.UNSELECTED;
                long size = DBCollectionStats.UNSELECTED;
                // avgObjSize needs the count too, so the count is taken when either is selected;
                // freshCount chooses COUNT(*) on the table over the CARD value in SYSCAT.TABLES.
                if (isSelected(selectAttributes, "count") || isSelected(selectAttributes, "avgObjSize")) {
                    count = freshCount ? rowCount(con, fullname) : catalogRowCount(con, schema, name);
                    stats.setRowcount(count);
                }
                // Size is needed for avgObjSize as well, and the storage size is reported as the
                // same summed DATA length.
                if (isSelected(selectAttributes, "size") || isSelected(selectAttributes, "avgObjSize")
                        || isSelected(selectAttributes, "storageSize")) {
                    size = dataSize(db, con, fullname);
                    stats.setSize(size);
                    stats.setStorageSize(size);
                }
                // When avgObjSize is selected, both count and size have been computed above. For
                // example, 4 documents holding 1000 bytes give 250.0, and a count of 0 gives 0
                // instead of a division by zero.
                if (isSelected(selectAttributes, "avgObjSize"))
                    stats.setAverageObjectSize(count > 0 ? (double) size / count : 0);
                // Each index row of this collection is recorded by its name with -1 for both
                // numeric arguments; rows that isIndex rejects are skipped.
                if (isSelected(selectAttributes, "nindexes") || isSelected(selectAttributes, "indexSizes")) {
                    for (IndexInfo idx : indexes) {
                        if (name.equals(idx.collection) && isIndex(idx))
                            stats.setIndexColInfo(idx.idxName, -1, -1);
                    }
                }
                list.add(stats);
            }
        } catch (SQLException ex) {
            NoSQLLogger.logThrowable(logger__, ex);
            throw new DBException(ex);
        } finally {
            if (ownConnection)
                close(con);
        }
        return list;
    }

    // the temporal columns are recorded in the index table, but are no indexes
    private static boolean isIndex(IndexInfo idx) {
        // idxtype must not be null, since equals is called on it.
        return !idx.idxtype.equals(IndexInfo.INDEX_COL_TYPE_BUSINESS_TEMPORAL_START)
                && !idx.idxtype.equals(IndexInfo.INDEX_COL_TYPE_BUSINESS_TEMPORAL_END)
                && !idx.idxtype.equals(IndexInfo.INDEX_COL_TYPE_SYSTEM_TEMPORAL_START)
                && !idx.idxtype.equals(IndexInfo.INDEX_COL_TYPE_SYSTEM_TEMPORAL_END)
                && !idx.idxtype.equals(IndexInfo.INDEX_COL_TYPE_MARKER);
    }

    private static boolean isSelected(DBObject selectAttributes, String name) {
        // A null selection selects every attribute; otherwise only the field names present count,
        // whatever their values.
        return selectAttributes == null || selectAttributes.containsField(name);
    }

    private static long rowCount(Connection con, String fullname) throws SQLException {
        // Counts the rows in the table itself rather than relying on catalog statistics.
        PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM " + fullname);
        try {
            ResultSet rs = ps.executeQuery();
            rs.next();
            long n = rs.getLong(1);
            rs.close();
            return n;
        } catch (SQLException ex) {
            // dataSize treats this SQL state as a collection without a table; here such a
            // collection counts as 0 rows.
            if ("42704".equals(ex.getSQLState()))
                return 0;
            throw ex;
        } finally {
            close(ps);
        }
    }

    private static long catalogRowCount(Connection con, String schema, String name) throws SQLException {
        PreparedStatement ps = con.prepareStatement("SELECT CARD FROM SYSCAT.TABLES WHERE TABSCHEMA = ? AND TABNAME = ?");
        try {
            // The schema is folded by catalogSchema to match the catalog, while the collection
            // name is bound as given; when SYSCAT.TABLES has no row the count is 0.
            bind(ps, new Object[] { catalogSchema(schema), name });
            ResultSet rs = ps.executeQuery();
            long n = rs.next() ? rs.getLong(1) : 0;
            rs.close();
            return n;
        } finally {
            close(ps);
        }
    }

    /**
     * The result of a write: ok without an exception, else the exception's message and code.
     */
    static CommandResult buildCommandResult(DBException ex) {
        return new CommandResult(ex);
    }
}
