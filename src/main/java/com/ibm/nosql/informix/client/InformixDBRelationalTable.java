/*
 * Gives a plain relational Informix table the size figures and column metadata that
 * InformixDBCollection callers ask for. Sizes come from the sysmaster database: computeSize
 * multiplies row size by row count from SYSTABLES, storageSize sums extent sizes from SYSEXTENTS
 * and scales them by the page size, and both estimateSize variants return computeSize. Each
 * sysmaster query borrows a connection from the sister database, then returns it and unsets its
 * session in a finally block. getColumnTypeInfo reads one column's name and type codes from
 * syscolumns over this database's own connection.
 */
package com.ibm.nosql.informix.client;

import com.ibm.arcs.basic.unit.ByteUnit;
import com.ibm.arcs.basic.unit.ByteValue;
import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.informix.util.InformixCollectionUtils;
import com.ibm.nosql.jdbc.SqlLogUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InformixDBRelationalTable extends InformixDBCollection {

    private static final Logger logger = LoggerFactory.getLogger(InformixDBRelationalTable.class);

    public InformixDBRelationalTable(InformixDB db, String collectionName) {
        super(db, collectionName);
    }
    
    /**
     * Hands out a connection taken directly from the owning InformixDB.
     */
    public Connection getConnection() {
        return db.getConnection();
    }

    @Override
    public ByteValue computeSize() {

        InformixDB sysmasterDb = null;
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // The query runs on the sysmaster sister database, not on this table's own database.
            sysmasterDb = getDB().getSisterDB("sysmaster");
            final String sql = "SELECT rowsize * nrows as size FROM SYSTABLES WHERE TABNAME=?";
            
            connection = sysmasterDb.getConnection();
            SqlLogUtils.logSql(sql, logger);
            pstmt = connection.prepareStatement(sql);
            // Table names are compared lowercased. The size is bytes per row times row count, e.g.
            // rowsize 100 and nrows 50 give 5000 bytes; no matching row gives zero.
            pstmt.setString(1, getTableName().toLowerCase());
            rs = pstmt.executeQuery();
            if (rs.next()) {
                return new ByteValue(rs.getBigDecimal(1), ByteUnit.BYTE);
            }
            return ByteValue.ZERO;
        } catch (final Exception e) {
            if (sysmasterDb != null) {
                sysmasterDb.processDatabaseException(e, connection);
            }
            final String message = MessageFormat.format("Unable to compute number of documents in collection {0}", getName());
            logger.error(message, e);
            throw new NosqlException(message, e);
        } finally {
            JdbcObjectClosers.closeWithoutException(rs);
            JdbcObjectClosers.closeWithoutException(pstmt);
            
            // Cleanup is skipped only if getSisterDB itself failed; otherwise the connection is
            // returned and the session unset even after an error.
            if (sysmasterDb != null) {
                sysmasterDb.returnConnection(connection);
                sysmasterDb.unsetSession();
            }
        }
    }

    @Override
    public ByteValue storageSize() {
        InformixDB sysmasterDb = null;
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        BigDecimal total = BigDecimal.ZERO;
        try {
            sysmasterDb = getDB().getSisterDB("sysmaster");
            // Extents are matched on both table name and database name, both lowercased, so only
            // this database's table is summed.
            final String sql = "SELECT SUM(SIZE) FROM SYSEXTENTS WHERE TABNAME=? and DBSNAME=?";
            
            connection = sysmasterDb.getConnection();
            SqlLogUtils.logSql(sql, logger);
            pstmt = connection.prepareStatement(sql);
            pstmt.setString(1, getTableName().toLowerCase());
            pstmt.setString(2, getDB().getDatabaseName().toLowerCase());
            rs = pstmt.executeQuery();
            if (rs.next()) {
                total = rs.getBigDecimal(1);
            }
        } catch (final Exception e) {
            if (sysmasterDb != null) {
                sysmasterDb.processDatabaseException(e, connection);
            }
            final String message = MessageFormat.format("Unable to compute number of documents in collection {0}", getName());
            logger.error(message, e);
            throw new NosqlException(message, e);
        } finally {
            JdbcObjectClosers.closeWithoutException(rs);
            JdbcObjectClosers.closeWithoutException(pstmt);
            
            if (sysmasterDb != null) {
                sysmasterDb.returnConnection(connection);
                sysmasterDb.unsetSession();
            }
        }
        // The summed extent size is multiplied by pageSize(), e.g. a SUM(SIZE) of 10 with a
        // 2048-byte page gives 20480 bytes.
        final ByteValue pageSize = pageSize();
        return pageSize.multiply(total);
    }

    @Override
    public ByteValue estimateSize() {
        return computeSize();
    }

    /**
     * Both parameters are ignored; the result is the same as computeSize().
     */
    @Override
    public ByteValue estimateSize(final long divisor, final boolean updateStatistics) {
        return computeSize();
    }

    public DBObject getColumnTypeInfo(String columnName) {
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            connection = db.getConnection();
            // The table id is looked up by name in systables and the column by name in syscolumns,
            // both lowercased; extended_id is returned under the key colexttype.
            final String sql = "select colname, coltype, extended_id from syscolumns where tabid = (select tabid from systables where tabname = ?) and colname = ?";
            pstmt = InformixCollectionUtils.getPreparedStatementForQuery(connection, this, sql, options, false);
            pstmt.setString(1, getName().toLowerCase());
            pstmt.setString(2, columnName.toLowerCase());
            rs = pstmt.executeQuery();
            // A missing column, or a missing table, yields no row and raises NosqlException
            // instead of returning null.
            if (!rs.next()) {
                throw new NosqlException(MessageFormat.format("Column {0} not found for table {1}", columnName,
                        getName()));
            }
            DBObject columnInfo = new BasicDBObject();
            columnInfo.put("colname", rs.getString(1));
            columnInfo.put("coltype", rs.getInt(2));
            columnInfo.put("colexttype", rs.getInt(3));
            return columnInfo;
        } catch (SQLException e) {
            db.processDatabaseException(e, connection);
            throw new NosqlException(MessageFormat.format("Exception getting column info for {0} in table {1}",
                    columnName, getName()), e);
        } finally {
            JdbcObjectClosers.closeWithoutException(rs);
            // When prepared-statement caching is on, the statement from
            // getPreparedStatementForQuery is left open and only the result set is closed.
            if (!options.isQueryPreparedStatementCacheEnabled()) {
                JdbcObjectClosers.closeWithoutException(pstmt);
            }
            db.returnConnection(connection);
        }
    }
}
