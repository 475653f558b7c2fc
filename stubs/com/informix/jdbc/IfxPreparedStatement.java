// Part of the stand-in for the Informix JDBC driver (com.informix.jdbc): a prepared statement on the
// stand-in server. The Informix SQL is translated once; parameter values are kept by their Informix
// number and bound where the translation put them. SQLData values (IfxBSONObject) are written through
// writeSQL as BSON bytes. A batch runs row by row and stops at the first error, whose
// BatchUpdateException counts the rows done.
package com.informix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class IfxPreparedStatement extends IfxStatement implements PreparedStatement {

    private static final class Null {
        final int type;

        Null(int type) {
            this.type = type;
        }
    }

    private final String sql;
    private final boolean isCommand;
    private final IfxSqlTranslator.Translation translation;
    private final Object[] values;
    private final List<Object[]> batch = new ArrayList<Object[]>();

    IfxPreparedStatement(IfxSqliConnect connection, String sql, int type, int concurrency, int holdability, int keys)
            throws SQLException {
        super(connection, prepare(connection, sql, type, concurrency, holdability, keys));
        this.sql = sql;
        this.isCommand = IfxSqliConnect.isCommand(IfxSqlTranslator.tokenize(sql));
        this.translation = connection.translate(sql);
        this.values = new Object[translation.paramCount];
    }

    private static java.sql.Statement prepare(IfxSqliConnect connection, String sql, int type, int concurrency,
            int holdability, int keys) throws SQLException {
        try {
            if (IfxSqliConnect.isCommand(IfxSqlTranslator.tokenize(sql))) {
                return connection.h2().createStatement();
            }
            String h2Sql = connection.translate(sql).sql;
            return keys == RETURN_GENERATED_KEYS ? connection.h2().prepareStatement(h2Sql, keys)
                    : connection.h2().prepareStatement(h2Sql, type, concurrency, holdability);
        } catch (SQLException e) {
            throw IfxErrors.map(e);
        }
    }

    private PreparedStatement ps() {
        return (PreparedStatement) h2;
    }

    private void bind(Object[] row) throws SQLException {
        for (int i = 0; i < translation.paramMap.length; i++) {
            // A slot never set, or emptied by clearParameters, holds null rather than a Null
            // marker and reaches setObject as null, so the statement runs with SQL NULL there;
            // JDBC drivers, the real Informix one among them, raise an error on execution when a
            // parameter is unset.
            Object v = row[translation.paramMap[i] - 1];
            if (v instanceof Null) {
                ps().setNull(i + 1, ((Null) v).type);
            } else {
                ps().setObject(i + 1, v);
            }
        }
    }

    private void set(int index, Object value) throws SQLException {
        if (index < 1 || index > values.length) {
            throw IfxErrors.error(-1301, "Parameter index out of range: " + index, null);
        }
        if (value instanceof SQLData) {
            value = IfxSQLData.write((SQLData) value);
        }
        values[index - 1] = value == null ? new Null(Types.NULL) : value;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        try {
            bind(values);
            return wrap(ps().executeQuery());
        } catch (SQLException e) {
            throw IfxErrors.map(e);
        }
    }

    @Override
    public int executeUpdate() throws SQLException {
        if (isCommand) {
            return executeUpdate(sql);
        }
        try {
            bind(values);
            return ps().executeUpdate();
        } catch (SQLException e) {
            throw IfxErrors.map(e);
        }
    }

    @Override
    public boolean execute() throws SQLException {
        if (isCommand) {
            return execute(sql);
        }
        try {
            bind(values);
            return ps().execute();
        } catch (SQLException e) {
            throw IfxErrors.map(e);
        }
    }

    @Override
    public void addBatch() throws SQLException {
        batch.add(values.clone());
    }

    @Override
    public void clearBatch() throws SQLException {
        batch.clear();
    }

    @Override
    public int[] executeBatch() throws SQLException {
        int[] counts = new int[batch.size()];
        try {
            for (int i = 0; i < counts.length; i++) {
                try {
                    bind(batch.get(i));
                    counts[i] = ps().executeUpdate();
                } catch (SQLException e) {
                    SQLException ifx = IfxErrors.map(e);
                    int[] done = new int[i];
                    System.arraycopy(counts, 0, done, 0, i);
                    throw new BatchUpdateException(ifx.getMessage(), ifx.getSQLState(), ifx.getErrorCode(), done, ifx);
                }
            }
        } finally {
            batch.clear();
        }
        return counts;
    }

    @Override
    public void clearParameters() throws SQLException {
        java.util.Arrays.fill(values, null);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return isCommand ? null : IfxResultSet.wrap(ps().getMetaData(), connection);
    }

    /** The parameters' metadata, whose type names are Informix type names. */
    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        final ParameterMetaData md = ps().getParameterMetaData();
        return (ParameterMetaData) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ParameterMetaData.class }, (proxy, method, args) -> {
                    try {
                        if (!method.getName().equals("getParameterTypeName")) {
                            return method.invoke(md, args);
                        }
                        int index = translation.paramMap.length == 0 ? (Integer) args[0] : position((Integer) args[0]);
                        return typeName(md.getParameterTypeName(index), md.getScale(index));
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /** The H2 position of the Informix parameter. */
    private int position(int informix) {
        for (int i = 0; i < translation.paramMap.length; i++) {
            if (translation.paramMap[i] == informix) {
                return i + 1;
            }
        }
        return informix;
    }

    private static String typeName(String h2, int scale) {
        String t = h2 == null ? "" : h2.toUpperCase();
        if (t.startsWith("TIMESTAMP")) {
            return scale <= 0 ? "datetime year to second" : "datetime year to fraction(" + Math.min(scale, 5) + ")";
        }
        String[][] names = { { "DATE", "date" }, { "CHARACTER VARYING", "varchar" }, { "CHARACTER LARGE OBJECT", "text" },
            { "CHARACTER", "char" }, { "INTEGER", "integer" }, { "SMALLINT", "smallint" }, { "BIGINT", "bigint" },
            { "DOUBLE PRECISION", "float" }, { "REAL", "smallfloat" }, { "NUMERIC", "decimal" }, { "DECIMAL", "decimal" },
            { "BOOLEAN", "boolean" }, { "BINARY VARYING", "bson" }, { "INTERVAL", "interval" } };
        for (String[] name : names) {
            if (t.startsWith(name[0])) {
                return name[1];
            }
        }
        return h2;
    }

    @Override
    public void setNull(int index, int sqlType) throws SQLException {
        set(index, null);
        values[index - 1] = new Null(sqlType);
    }

    @Override
    public void setNull(int index, int sqlType, String typeName) throws SQLException {
        // typeName is ignored in this stub, whereas JDBC uses it to name the user-defined or REF
        // type of the null being set.
        setNull(index, sqlType);
    }

    @Override
    public void setBoolean(int index, boolean x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setByte(int index, byte x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setShort(int index, short x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setInt(int index, int x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setLong(int index, long x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setFloat(int index, float x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setDouble(int index, double x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setBigDecimal(int index, BigDecimal x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setString(int index, String x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setNString(int index, String x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setBytes(int index, byte[] x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setDate(int index, Date x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setTime(int index, Time x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setTimestamp(int index, Timestamp x) throws SQLException {
        set(index, x);
    }

    /**
     * The Calendar is ignored in this stub, here and in the setTime and setTimestamp overloads
     * below, so no adjustment to the calendar's time zone takes place; under JDBC the Calendar
     * gives the zone used to build the value.
     */
    @Override
    public void setDate(int index, Date x, Calendar cal) throws SQLException {
        set(index, x);
    }

    @Override
    public void setTime(int index, Time x, Calendar cal) throws SQLException {
        set(index, x);
    }

    @Override
    public void setTimestamp(int index, Timestamp x, Calendar cal) throws SQLException {
        set(index, x);
    }

    @Override
    public void setObject(int index, Object x) throws SQLException {
        set(index, x);
    }

    /**
     * targetSqlType is ignored here, as scaleOrLength is in the next overload, so the value is
     * bound as given; under JDBC it is converted to the target SQL type before it is sent.
     */
    @Override
    public void setObject(int index, Object x, int targetSqlType) throws SQLException {
        set(index, x);
    }

    @Override
    public void setObject(int index, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        set(index, x);
    }

    /**
     * This and the other stream setters below throw in this stub, while the real Informix driver
     * accepts streams, for example for BYTE and TEXT columns.
     */
    @Override
    public void setAsciiStream(int index, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("streams");
    }

    @Override
    public void setAsciiStream(int index, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("streams");
    }

    @Override
    public void setAsciiStream(int index, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("streams");
    }

    @Override
    @Deprecated
    public void setUnicodeStream(int index, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("streams");
    }

    @Override
    public void setBinaryStream(int index, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("streams");
    }

    @Override
    public void setBinaryStream(int index, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("streams");
    }

    @Override
    public void setBinaryStream(int index, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("streams");
    }

    @Override
    public void setCharacterStream(int index, Reader reader, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("streams");
    }

    @Override
    public void setCharacterStream(int index, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("streams");
    }

    @Override
    public void setCharacterStream(int index, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("streams");
    }

    @Override
    public void setNCharacterStream(int index, Reader value, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("streams");
    }

    @Override
    public void setNCharacterStream(int index, Reader value) throws SQLException {
        throw new SQLFeatureNotSupportedException("streams");
    }

    @Override
    public void setRef(int index, Ref x) throws SQLException {
        throw new SQLFeatureNotSupportedException("REF");
    }

    @Override
    public void setBlob(int index, Blob x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setBlob(int index, InputStream inputStream, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("streams");
    }

    @Override
    public void setBlob(int index, InputStream inputStream) throws SQLException {
        throw new SQLFeatureNotSupportedException("streams");
    }

    @Override
    public void setClob(int index, Clob x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setClob(int index, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("streams");
    }

    @Override
    public void setClob(int index, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("streams");
    }

    @Override
    public void setNClob(int index, NClob value) throws SQLException {
        set(index, value);
    }

    @Override
    public void setNClob(int index, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("streams");
    }

    @Override
    public void setNClob(int index, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("streams");
    }

    @Override
    public void setArray(int index, Array x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setURL(int index, URL x) throws SQLException {
        set(index, x == null ? null : x.toString());
    }

    @Override
    public void setRowId(int index, RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ROWID");
    }

    @Override
    public void setSQLXML(int index, SQLXML xmlObject) throws SQLException {
        throw new SQLFeatureNotSupportedException("SQLXML");
    }
}
