/*
 * Wraps a JDBC ResultSet so that closing it also closes the Statement that produced it and, once
 * one has been handed over, a Connection as well. Every other ResultSet method forwards straight
 * to the wrapped result set in actual_ with the same arguments and result, so cursor position,
 * column values, warnings and pending updates all live in that object. The package-private
 * constructor takes the owning statement and the result set; setConnectionToClose must be called
 * before close() for the connection to be released too. The wrapper keeps no state beyond these
 * three references.
 */
package com.ibm.nosql.json.api;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLXML;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Final and package-private, so only code in this package creates instances and no subclass can
 * change the close() sequence.
 */
final class DBResultSet implements ResultSet {

	/**
	 * Connection closed last by close(); it stays null until setConnectionToClose is called, and
	 * while null close() skips it.
	 */
	Connection con_;
	/**
	 * Statement that produced actual_; close() closes it without a null check, so it must be
	 * non-null by the time close() runs.
	 */
	Statement parent_;
	/**
	 * Wrapped driver result set that receives every forwarded call and holds all cursor and row
	 * state.
	 */
	ResultSet actual_;
	
	/**
	 * Hands ownership of con to this wrapper so close() closes it. A second call replaces the
	 * earlier connection without closing it, and passing null turns connection closing off again.
	 */
	public void setConnectionToClose(Connection con) {
		con_ = con;
	}
	
	/**
	 * Row numbers count from 1 at the start or, when negative, from the end: absolute(1) is the
	 * first row, absolute(-1) the last, and absolute(0) moves before the first row; false means
	 * the cursor ended outside the rows.
	 */
	public boolean absolute(int row) throws SQLException {
		return actual_.absolute(row);
	}

	public void afterLast() throws SQLException {
		actual_.afterLast();
	}

	/**
	 * A new result set already sits before the first row, so next() must be called before any
	 * column can be read.
	 */
	public void beforeFirst() throws SQLException {
		actual_.beforeFirst();
	}

	/**
	 * Drops updateXxx changes made to the current row since the last updateRow(); once updateRow()
	 * has run there is nothing left to drop.
	 */
	public void cancelRowUpdates() throws SQLException {
		actual_.cancelRowUpdates();
	}

	public void clearWarnings() throws SQLException {
		actual_.clearWarnings();
	}

	/**
	 * Closes in a fixed order: the result set, then the statement that made it, then the
	 * connection if one was handed over. The nested finally blocks make each later close run even
	 * when an earlier one throws; if several throw, the exception from the last failing finally
	 * replaces the earlier ones, so only that one reaches the caller.
	 */
	public void close() throws SQLException {
		try {
			actual_.close();
		} finally {
			try {
				parent_.close();
			} finally {
				// con_ is optional, so only it gets a null check.
				if (con_ != null) con_.close();
			}
		}
	}

	/**
	 * Removes the current row from the result set and the database; it needs an updatable result
	 * set and is not valid while on the insert row.
	 */
	public void deleteRow() throws SQLException {
		actual_.deleteRow();
	}

	/**
	 * Returns the 1-based position of the named column, e.g. 1 for the first column of the select
	 * list, which can then be passed to the index-based getters.
	 */
	public int findColumn(String columnName) throws SQLException {
		return actual_.findColumn(columnName);
	}

	public boolean first() throws SQLException {
		return actual_.first();
	}

	/**
	 * From here on most getters come in a column-index form and a column-label form; indexes start
	 * at 1 as everywhere in JDBC, so index 0 is out of range.
	 */
	public Array getArray(int i) throws SQLException {
		return actual_.getArray(i);
	}

	public Array getArray(String colName) throws SQLException {
		return actual_.getArray(colName);
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return actual_.getAsciiStream(columnIndex);
	}

	public InputStream getAsciiStream(String columnName) throws SQLException {
		return actual_.getAsciiStream(columnName);
	}

	/**
	 * The form taking a scale is deprecated in JDBC; the scale-free forms return the value at the
	 * scale it is stored with.
	 */
	public BigDecimal getBigDecimal(int columnIndex, int scale)
			throws SQLException {
		return actual_.getBigDecimal(columnIndex, scale);
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return actual_.getBigDecimal(columnIndex);
	}

	public BigDecimal getBigDecimal(String columnName, int scale)
			throws SQLException {
		return actual_.getBigDecimal(columnName, scale);
	}

	public BigDecimal getBigDecimal(String columnName) throws SQLException {
		return actual_.getBigDecimal(columnName);
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return actual_.getBinaryStream(columnIndex);
	}

	public InputStream getBinaryStream(String columnName) throws SQLException {
		return actual_.getBinaryStream(columnName);
	}

	public Blob getBlob(int i) throws SQLException {
		return actual_.getBlob(i);
	}

	public Blob getBlob(String colName) throws SQLException {
		return actual_.getBlob(colName);
	}

	/**
	 * Primitive getters such as this one return false or 0 for an SQL NULL, so callers must ask
	 * wasNull() to tell NULL apart from a real false or zero.
	 */
	public boolean getBoolean(int columnIndex) throws SQLException {
		return actual_.getBoolean(columnIndex);
	}

	public boolean getBoolean(String columnName) throws SQLException {
		return actual_.getBoolean(columnName);
	}

	public byte getByte(int columnIndex) throws SQLException {
		return actual_.getByte(columnIndex);
	}

	public byte getByte(String columnName) throws SQLException {
		return actual_.getByte(columnName);
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		return actual_.getBytes(columnIndex);
	}

	public byte[] getBytes(String columnName) throws SQLException {
		return actual_.getBytes(columnName);
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return actual_.getCharacterStream(columnIndex);
	}

	public Reader getCharacterStream(String columnName) throws SQLException {
		return actual_.getCharacterStream(columnName);
	}

	public Clob getClob(int i) throws SQLException {
		return actual_.getClob(i);
	}

	public Clob getClob(String colName) throws SQLException {
		return actual_.getClob(colName);
	}

	/**
	 * Reports the wrapped result set's concurrency mode; the updateXxx, insertRow, deleteRow and
	 * updateRow methods need CONCUR_UPDATABLE.
	 */
	public int getConcurrency() throws SQLException {
		return actual_.getConcurrency();
	}

	public String getCursorName() throws SQLException {
		return actual_.getCursorName();
	}

	/**
	 * The Calendar forms use that calendar's time zone to build the value when the database stores
	 * no zone; the plain forms use the JVM's default zone.
	 */
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return actual_.getDate(columnIndex, cal);
	}

	public Date getDate(int columnIndex) throws SQLException {
		return actual_.getDate(columnIndex);
	}

	public Date getDate(String columnName, Calendar cal) throws SQLException {
		return actual_.getDate(columnName, cal);
	}

	public Date getDate(String columnName) throws SQLException {
		return actual_.getDate(columnName);
	}

	public double getDouble(int columnIndex) throws SQLException {
		return actual_.getDouble(columnIndex);
	}

	public double getDouble(String columnName) throws SQLException {
		return actual_.getDouble(columnName);
	}

	public int getFetchDirection() throws SQLException {
		return actual_.getFetchDirection();
	}

	/**
	 * A hint for how many rows the driver pulls per round trip; 0 leaves the choice to the driver.
	 */
	public int getFetchSize() throws SQLException {
		return actual_.getFetchSize();
	}

	public float getFloat(int columnIndex) throws SQLException {
		return actual_.getFloat(columnIndex);
	}

	public float getFloat(String columnName) throws SQLException {
		return actual_.getFloat(columnName);
	}

	public int getInt(int columnIndex) throws SQLException {
		return actual_.getInt(columnIndex);
	}

	public int getInt(String columnName) throws SQLException {
		return actual_.getInt(columnName);
	}

	public long getLong(int columnIndex) throws SQLException {
		return actual_.getLong(columnIndex);
	}

	public long getLong(String columnName) throws SQLException {
		return actual_.getLong(columnName);
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return actual_.getMetaData();
	}

	/**
	 * Uses map to turn user-defined SQL types into the Java classes it names; the map-free forms
	 * use the connection's type map instead.
	 */
	public Object getObject(int i, Map<String, Class<?>> map)
			throws SQLException {
		return actual_.getObject(i, map);
	}

	public Object getObject(int columnIndex) throws SQLException {
		return actual_.getObject(columnIndex);
	}

	public Object getObject(String colName, Map<String, Class<?>> map)
			throws SQLException {
		return actual_.getObject(colName, map);
	}

	public Object getObject(String columnName) throws SQLException {
		return actual_.getObject(columnName);
	}

	public Ref getRef(int i) throws SQLException {
		return actual_.getRef(i);
	}

	public Ref getRef(String colName) throws SQLException {
		return actual_.getRef(colName);
	}

	/**
	 * Current row number starting at 1; 0 means there is no current row, as before the first or
	 * after the last row.
	 */
	public int getRow() throws SQLException {
		return actual_.getRow();
	}

	public short getShort(int columnIndex) throws SQLException {
		return actual_.getShort(columnIndex);
	}

	public short getShort(String columnName) throws SQLException {
		return actual_.getShort(columnName);
	}

	/**
	 * Comes from the wrapped result set, not from parent_, so the statement returned is whatever
	 * the driver reports rather than anything this wrapper tracks.
	 */
	public Statement getStatement() throws SQLException {
		return actual_.getStatement();
	}

	public String getString(int columnIndex) throws SQLException {
		return actual_.getString(columnIndex);
	}

	public String getString(String columnName) throws SQLException {
		return actual_.getString(columnName);
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return actual_.getTime(columnIndex, cal);
	}

	public Time getTime(int columnIndex) throws SQLException {
		return actual_.getTime(columnIndex);
	}

	public Time getTime(String columnName, Calendar cal) throws SQLException {
		return actual_.getTime(columnName, cal);
	}

	public Time getTime(String columnName) throws SQLException {
		return actual_.getTime(columnName);
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal)
			throws SQLException {
		return actual_.getTimestamp(columnIndex, cal);
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return actual_.getTimestamp(columnIndex);
	}

	public Timestamp getTimestamp(String columnName, Calendar cal)
			throws SQLException {
		return actual_.getTimestamp(columnName, cal);
	}

	public Timestamp getTimestamp(String columnName) throws SQLException {
		return actual_.getTimestamp(columnName);		
	}

	public int getType() throws SQLException {
		return actual_.getType();
	}

	/**
	 * Deprecated in JDBC; getCharacterStream reads the same data as characters.
	 */
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return actual_.getUnicodeStream(columnIndex);
	}

	public InputStream getUnicodeStream(String columnName) throws SQLException {
		return actual_.getUnicodeStream(columnName);
	}

	public URL getURL(int columnIndex) throws SQLException {
		return actual_.getURL(columnIndex);
	}

	public URL getURL(String columnName) throws SQLException {
		return actual_.getURL(columnName);
	}

	/**
	 * Warnings chained on the wrapped result set; clearWarnings() empties that same chain.
	 */
	public SQLWarning getWarnings() throws SQLException {
		return actual_.getWarnings();
	}

	/**
	 * Writes the insert row, filled by updateXxx calls after moveToInsertRow(), into the result
	 * set and the database.
	 */
	public void insertRow() throws SQLException {
		actual_.insertRow();
	}

	public boolean isAfterLast() throws SQLException {
		return actual_.isAfterLast();
	}

	public boolean isBeforeFirst() throws SQLException {
		return actual_.isBeforeFirst();
	}

	public boolean isFirst() throws SQLException {
		return actual_.isFirst();
	}

	public boolean isLast() throws SQLException {
		return actual_.isLast();
	}

	public boolean last() throws SQLException {
		return actual_.last();
	}

	public void moveToCurrentRow() throws SQLException {
		actual_.moveToCurrentRow();
	}

	/**
	 * Moves to a staging row used to build a new row; moveToCurrentRow() returns the cursor to the
	 * row it was on before.
	 */
	public void moveToInsertRow() throws SQLException {
		actual_.moveToInsertRow();
	}

	/**
	 * Advances one row and returns false once past the last row, which is what ends the usual
	 * while (rs.next()) loop.
	 */
	public boolean next() throws SQLException {
		return actual_.next();
	}

	public boolean previous() throws SQLException {
		return actual_.previous();
	}

	public void refreshRow() throws SQLException {
		actual_.refreshRow();
	}

	/**
	 * Moves n rows from the current one, backward when n is negative; relative(0) leaves the
	 * cursor where it is.
	 */
	public boolean relative(int rows) throws SQLException {
		return actual_.relative(rows);
	}

	/**
	 * These three report whether the current row was deleted, inserted or updated through this
	 * result set, as far as the driver can detect it.
	 */
	public boolean rowDeleted() throws SQLException {
		return actual_.rowDeleted();
	}

	public boolean rowInserted() throws SQLException {
		return actual_.rowInserted();
	}

	public boolean rowUpdated() throws SQLException {
		return actual_.rowUpdated();
	}

	/**
	 * A hint such as FETCH_FORWARD or FETCH_REVERSE for the order in which rows will be read.
	 */
	public void setFetchDirection(int direction) throws SQLException {
		actual_.setFetchDirection(direction);
	}

	public void setFetchSize(int rows) throws SQLException {
		actual_.setFetchSize(rows);
	}

	/**
	 * The updateXxx methods change only the current row or the insert row inside the result set;
	 * the database sees the change only after updateRow() or insertRow().
	 */
	public void updateArray(int columnIndex, Array x) throws SQLException {
		actual_.updateArray(columnIndex, x);
	}

	public void updateArray(String columnName, Array x) throws SQLException {
		actual_.updateArray(columnName, x);
	}

	/**
	 * The int length forms read exactly length bytes or characters from the stream; the long and
	 * length-free forms further down allow larger values or reading to the end.
	 */
	public void updateAsciiStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		actual_.updateAsciiStream(columnIndex, x, length);
	}

	public void updateAsciiStream(String columnName, InputStream x, int length)
			throws SQLException {
		actual_.updateAsciiStream(columnName, x, length);
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x)
			throws SQLException {
		actual_.updateBigDecimal(columnIndex, x);
	}

	public void updateBigDecimal(String columnName, BigDecimal x)
			throws SQLException {
		actual_.updateBigDecimal(columnName, x);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		actual_.updateBinaryStream(columnIndex, x, length);
	}

	public void updateBinaryStream(String columnName, InputStream x, int length)
			throws SQLException {
		actual_.updateBinaryStream(columnName, x, length);
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		actual_.updateBlob(columnIndex, x);
	}

	public void updateBlob(String columnName, Blob x) throws SQLException {
		actual_.updateBlob(columnName, x);
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		actual_.updateBoolean(columnIndex, x);
	}

	public void updateBoolean(String columnName, boolean x) throws SQLException {
		actual_.updateBoolean(columnName, x);
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		actual_.updateByte(columnIndex, x);
	}

	public void updateByte(String columnName, byte x) throws SQLException {
		actual_.updateByte(columnName, x);
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		actual_.updateBytes(columnIndex, x);
	}

	public void updateBytes(String columnName, byte[] x) throws SQLException {
		actual_.updateBytes(columnName, x);
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length)
			throws SQLException {
		actual_.updateCharacterStream(columnIndex, x, length);
	}

	public void updateCharacterStream(String columnName, Reader reader,
			int length) throws SQLException {
		actual_.updateCharacterStream(columnName, reader, length);
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		actual_.updateClob(columnIndex, x);
	}

	public void updateClob(String columnName, Clob x) throws SQLException {
		actual_.updateClob(columnName, x);
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		actual_.updateDate(columnIndex, x);
	}

	public void updateDate(String columnName, Date x) throws SQLException {
		actual_.updateDate(columnName, x);
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		actual_.updateDouble(columnIndex, x);
	}

	public void updateDouble(String columnName, double x) throws SQLException {
		actual_.updateDouble(columnName, x);
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		actual_.updateFloat(columnIndex, x);
	}

	public void updateFloat(String columnName, float x) throws SQLException {
		actual_.updateFloat(columnName, x);
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		actual_.updateInt(columnIndex, x);
	}

	public void updateInt(String columnName, int x) throws SQLException {
		actual_.updateInt(columnName, x);
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		actual_.updateLong(columnIndex, x);
	}

	public void updateLong(String columnName, long x) throws SQLException {
		actual_.updateLong(columnName, x);
	}

	/**
	 * Sets the column to SQL NULL in the pending row, the only way to store NULL through the
	 * primitive update methods.
	 */
	public void updateNull(int columnIndex) throws SQLException {
		actual_.updateNull(columnIndex);
	}

	public void updateNull(String columnName) throws SQLException {
		actual_.updateNull(columnName);
	}

	/**
	 * scale is the number of digits after the decimal point for DECIMAL and NUMERIC values and is
	 * ignored for other types.
	 */
	public void updateObject(int columnIndex, Object x, int scale)
			throws SQLException {
		actual_.updateObject(columnIndex, x, scale);
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		actual_.updateObject(columnIndex, x);		
	}

	public void updateObject(String columnName, Object x, int scale)
			throws SQLException {
		actual_.updateObject(columnName, x, scale);		
	}

	public void updateObject(String columnName, Object x) throws SQLException {
		actual_.updateObject(columnName, x);		
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		actual_.updateRef(columnIndex, x);
	}

	public void updateRef(String columnName, Ref x) throws SQLException {
		actual_.updateRef(columnName, x);
	}

	/**
	 * Sends all pending updateXxx changes on the current row to the database; it is not valid
	 * while on the insert row.
	 */
	public void updateRow() throws SQLException {
		actual_.updateRow();
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		actual_.updateShort(columnIndex, x);
	}

	public void updateShort(String columnName, short x) throws SQLException {
		actual_.updateShort(columnName, x);
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		actual_.updateString(columnIndex, x);
	}

	public void updateString(String columnName, String x) throws SQLException {
		actual_.updateString(columnName, x);
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		actual_.updateTime(columnIndex, x);
	}

	public void updateTime(String columnName, Time x) throws SQLException {
		actual_.updateTime(columnName, x);
	}

	public void updateTimestamp(int columnIndex, Timestamp x)
			throws SQLException {
		actual_.updateTimestamp(columnIndex, x);
	}

	public void updateTimestamp(String columnName, Timestamp x)
			throws SQLException {
		actual_.updateTimestamp(columnName, x);
	}

	/**
	 * Refers to the last column read through this wrapper, since that read went to the same
	 * wrapped object, so it only has meaning right after a getter call.
	 */
	public boolean wasNull() throws SQLException {
		return actual_.wasNull();
	}

/**
 * Tells whether the cursor stays open or closes when the connection commits.
 */
public int getHoldability() throws SQLException {
		return actual_.getHoldability();
	}

	/**
	 * The N-prefixed methods read and write national character columns such as NCHAR, NVARCHAR and
	 * NCLOB.
	 */
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return actual_.getNCharacterStream(columnLabel);
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return actual_.getNCharacterStream(columnIndex);
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		return actual_.getNClob(columnLabel);
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		return actual_.getNClob(columnIndex);
	}

	public String getNString(String columnLabel) throws SQLException {
		return actual_.getNString(columnLabel);
	}

	public String getNString(int columnIndex) throws SQLException {
		return actual_.getNString(columnIndex);
	}

	/**
	 * Converts the column straight to the given class, e.g. getObject(1, Long.class), without the
	 * cast the untyped getObject needs.
	 */
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return actual_.getObject(columnLabel, type);
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return actual_.getObject(columnIndex, type);
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		return actual_.getRowId(columnLabel);
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		return actual_.getRowId(columnIndex);
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return actual_.getSQLXML(columnLabel);
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return actual_.getSQLXML(columnIndex);
	}

	/**
	 * Reports only whether actual_ is closed; it says nothing about parent_ or con_.
	 */
	public boolean isClosed() throws SQLException {
		return actual_.isClosed();
	}

	/**
	 * Both wrapper methods answer for the wrapped driver result set, letting callers reach
	 * driver-specific interfaces through this wrapper.
	 */
	public boolean isWrapperFor(Class<?> type) throws SQLException {
		return actual_.isWrapperFor(type);
	}

	public <T> T unwrap(Class<T> type) throws SQLException {
		return actual_.unwrap(type);
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		actual_.updateAsciiStream(columnLabel, x, length);
	}

	/**
	 * Length-free stream updates read the stream until its end.
	 */
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		actual_.updateAsciiStream(columnLabel, x);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		actual_.updateAsciiStream(columnIndex, x, length);
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		actual_.updateAsciiStream(columnIndex, x);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		actual_.updateBinaryStream(columnLabel, x, length);
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		actual_.updateBinaryStream(columnLabel, x);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		actual_.updateBinaryStream(columnIndex, x, length);
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		actual_.updateBinaryStream(columnIndex, x);
	}

	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
		actual_.updateBlob(columnLabel, x, length);
	}

	public void updateBlob(String columnLabel, InputStream x) throws SQLException {
		actual_.updateBlob(columnLabel, x);
	}

	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
		actual_.updateBlob(columnIndex, x, length);
	}

	public void updateBlob(int columnIndex, InputStream x) throws SQLException {
		actual_.updateBlob(columnIndex, x);
	}

	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		actual_.updateCharacterStream(columnLabel, x, length);
	}

	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
		actual_.updateCharacterStream(columnLabel, x);
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		actual_.updateCharacterStream(columnIndex, x, length);
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		actual_.updateCharacterStream(columnIndex, x);
	}

	public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
		actual_.updateClob(columnLabel, x, length);
	}

	public void updateClob(String columnLabel, Reader x) throws SQLException {
		actual_.updateClob(columnLabel, x);
	}

	public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
		actual_.updateClob(columnIndex, x, length);
	}

	public void updateClob(int columnIndex, Reader x) throws SQLException {
		actual_.updateClob(columnIndex, x);
	}

	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		actual_.updateNCharacterStream(columnLabel, x, length);
	}

	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
		actual_.updateNCharacterStream(columnLabel, x);
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		actual_.updateNCharacterStream(columnIndex, x, length);
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		actual_.updateNCharacterStream(columnIndex, x);
	}

	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
		actual_.updateNClob(columnLabel, x, length);
	}

	public void updateNClob(String columnLabel, Reader x) throws SQLException {
		actual_.updateNClob(columnLabel, x);
	}

	public void updateNClob(String columnLabel, NClob x) throws SQLException {
		actual_.updateNClob(columnLabel, x);
	}

	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
		actual_.updateNClob(columnIndex, x, length);
	}

	public void updateNClob(int columnIndex, Reader x) throws SQLException {
		actual_.updateNClob(columnIndex, x);
	}

	public void updateNClob(int columnIndex, NClob x) throws SQLException {
		actual_.updateNClob(columnIndex, x);
	}

	public void updateNString(String columnLabel, String x) throws SQLException {
		actual_.updateNString(columnLabel, x);
	}

	public void updateNString(int columnIndex, String x) throws SQLException {
		actual_.updateNString(columnIndex, x);
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		actual_.updateRowId(columnLabel, x);
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		actual_.updateRowId(columnIndex, x);
	}

	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
		actual_.updateSQLXML(columnLabel, x);
	}

	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
		actual_.updateSQLXML(columnIndex, x);
	}

	/**
	 * Package-private, so only code in this package builds the wrapper; a connection, if any, is
	 * added afterwards through setConnectionToClose.
	 */
	DBResultSet(Statement parent, ResultSet actual) {
		parent_ = parent;
		actual_ = actual;
	}

}
