/*
 * Turns the current row of a JDBC result set into a new BasicDBObject keyed by column label. Each
 * column's SQL type picks a typed getter, and a wasNull check after it stores SQL NULL as null.
 * Types without their own case go to DBData.getObjectX. Any failure comes out as a
 * RuntimeException.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.json.internal.RowHandler;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class implements the RowHandler to convert SQL result set into a DBObject.
 */
public class SQLResultRowHandler implements RowHandler<DBObject> {

    /**
     * Default constructor
     */
    public SQLResultRowHandler() {
    }

    @Override
    public DBObject handle(ResultSet rs, DBObject object) throws SQLException {
        try {
            ResultSetMetaData resultSetMetaData = rs.getMetaData();
            int columnCount = resultSetMetaData.getColumnCount();

            BasicDBObject dbObj = new BasicDBObject();
            // JDBC columns are 1-based, so the loop runs from 1 through columnCount inclusive.
            for (int i = 1; i <= columnCount; i++) {
                // The label is the AS alias when the query gives one, otherwise the column name.
                String colName = resultSetMetaData.getColumnLabel(i);
                int type = resultSetMetaData.getColumnType(i);
                switch (type) {
                case Types.INTEGER:
                case Types.TINYINT:
                case Types.SMALLINT:
                    int intVal = rs.getInt(i);
                    // getInt returns 0 for SQL NULL, so wasNull tells a stored 0 (kept as 0) from
                    // NULL (stored as null).
                    if (!rs.wasNull()) {
                        dbObj.put(colName, intVal);
                    }
                    else {
                        dbObj.put(colName, null);
                    }
                    break;
                // BIGINT is read as long, so values past the int range keep all their digits.
                case Types.BIGINT:
                    long longVal = rs.getLong(i);
                    if (!rs.wasNull()) {
                        dbObj.put(colName, longVal);
                    }
                    else {
                        dbObj.put(colName, null);
                    }
                    break;
                case Types.FLOAT:
                case Types.DOUBLE:
                    double dVal = rs.getDouble(i);
                    if (!rs.wasNull()) {
                        dbObj.put(colName, dVal);
                    }
                    else {
                        dbObj.put(colName, null);
                    }
                    break;
                case Types.DECIMAL:
                case Types.NUMERIC:
                    // BigDecimal keeps the column's exact digits and scale, which a double could
                    // lose.
                    BigDecimal bigVal = rs.getBigDecimal(i);
                    if (!rs.wasNull()) {
                        dbObj.put(colName, bigVal);
                    }
                    else {
                        dbObj.put(colName, null);
                    }
                    break;

                case Types.BINARY:
                case Types.BLOB:
                    byte[] bArr = rs.getBytes(i);
                    if (!rs.wasNull()) {
                        dbObj.put(colName, bArr);
                    }
                    else {
                        dbObj.put(colName, null);
                    }
                    break;
                default:
                    // All other column types are converted by DBData
                    dbObj.put(colName, DBData.getObjectX(rs, i));
                }
            }
            // The passed-in object is not used; a new one is created
            return dbObj;
        }
        catch (Exception ex) {
            // Wrapping SQLException too means callers get an unchecked exception whose cause is
            // the original error.
            throw new RuntimeException(ex);
        }
    }
}
