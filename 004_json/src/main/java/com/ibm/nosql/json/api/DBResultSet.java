/*
 * Wraps a JDBC result set so that closing it also closes the statement that produced it and, when
 * one is registered, a connection. Every ResultSet method except close forwards unchanged to the
 * wrapped result set in actual_, so cursor position, column values, warnings and pending row
 * updates all live there. The package-private constructor takes the statement and its result set,
 * and setConnectionToClose may then attach a connection. close releases the result set, then the
 * statement, then the connection, each in its own finally block so a failure in one step still
 * lets the later ones run.
 */
package com.ibm.nosql.json.api;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * ResultSet still declares deprecated members, getBigDecimal with a scale and getUnicodeStream.
 * They must be implemented and forwarded here, and this annotation keeps those forwarding calls
 * from raising deprecation warnings.
 */
@SuppressWarnings("deprecation")
final class DBResultSet implements ResultSet {
    /**
     * Null until setConnectionToClose is called, and close closes it only when it is set. The
     * field is package-private, so other classes in this package can also read or replace it.
     */
    Connection con_;
    /**
     * Closed by close right after actual_, so it has to be non-null by then. A null here makes
     * close throw NullPointerException after actual_ is closed, though con_ is still closed by the
     * inner finally block.
     */
    Statement parent_;
    /**
     * Target of every forwarding method, so a null here makes each of them throw
     * NullPointerException. All cursor and row state lives in this object; this class keeps none
     * of its own.
     */
    ResultSet actual_;

	/* Registers a connection that is closed together with this result set. */
	public void setConnectionToClose(Connection con) {
		// A second call replaces the earlier connection, and only the last one registered is
		// closed. Passing null turns the connection step of close off again.
		this.con_ = con;
	}

	/**
	 * Row numbers are the wrapped cursor's own. As in JDBC, a negative row counts from the end, so
	 * absolute(-1) moves to the last row. The result tells whether the cursor landed on a row.
	 */
	@Override
	public boolean absolute(int row) throws SQLException {
		return actual_.absolute(row);
	}

	/**
	 * Like the other scrolling calls, this works only if the wrapped result set was created
	 * scrollable. A forward-only one makes the driver raise SQLException.
	 */
	@Override
	public void afterLast() throws SQLException {
		this.actual_.afterLast();
	}

	@Override
	public void beforeFirst() throws SQLException {
		this.actual_.beforeFirst();
	}

	/**
	 * Discards values set through the update methods on the current row, provided updateRow has
	 * not yet been called for that row.
	 */
	@Override
	public void cancelRowUpdates() throws SQLException {
		this.actual_.cancelRowUpdates();
	}

	/**
	 * Clears only the warnings chained on the wrapped result set, not any held by parent_ or con_.
	 */
	@Override
	public void clearWarnings() throws SQLException {
		this.actual_.clearWarnings();
	}

	/**
	 * Each resource is released before the object it came from: result set, then statement, then
	 * connection. The nested finally blocks make each later close run even when an earlier one
	 * throws. If several steps throw, Java lets the exception from the last failing step replace
	 * the earlier ones. For example, if closing actual_ fails and closing con_ also fails, only
	 * the connection's exception reaches the caller.
	 */
	@Override
	public void close() throws SQLException {
		try
    	{
    		actual_.close();
    	}
    	finally
    	{
    		try {
	    		// Reached even when actual_.close threw, because it sits in the outer finally
	    		// block.
	    		parent_.close();
    		}
    		finally
    		{
    			// Only a connection registered through setConnectionToClose is closed. Without
    			// one, the connection stays open for whoever owns it.
    			if (this.con_ != null)
    			{
    				this.con_.close();
    			}
    		}
    	}				

	}

	@Override
	public void deleteRow() throws SQLException {
		this.actual_.deleteRow();
	}

	/**
	 * Label matching, including letter case and which column wins when labels repeat, is left
	 * entirely to the wrapped result set.
	 */
	@Override
	public int findColumn(String columnName) throws SQLException {
		return this.actual_.findColumn(columnName);
	}

	@Override
	public boolean first() throws SQLException {
		return this.actual_.first();
	}

	/**
	 * Index-based getters use JDBC's 1-based column numbers. An index of 0, or one past the column
	 * count, makes the driver raise SQLException.
	 */
	@Override
	public Array getArray(int i) throws SQLException {
		return this.actual_.getArray(i);
	}

	@Override
	public Array getArray(String colName) throws SQLException {
		return this.actual_.getArray(colName);
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return this.actual_.getAsciiStream(columnIndex);
	}

	@Override
	public InputStream getAsciiStream(String columnName) throws SQLException {
		return this.actual_.getAsciiStream(columnName);
	}

	/**
	 * Deprecated form required by the interface. The scale goes to the driver unchanged, and any
	 * rounding to that scale is the driver's.
	 */
	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale)
			throws SQLException {
		return this.actual_.getBigDecimal(columnIndex, scale);
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return this.actual_.getBigDecimal(columnIndex);
	}

	@Override
	public BigDecimal getBigDecimal(String columnName, int scale)
			throws SQLException {
		return this.actual_.getBigDecimal(columnName, scale);
	}

	@Override
	public BigDecimal getBigDecimal(String columnName) throws SQLException {
		return this.actual_.getBigDecimal(columnName);
	}

	/**
	 * JDBC expects a column stream to be read fully before the next getter call or cursor move,
	 * because the driver may reuse or close it then.
	 */
	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return this.actual_.getBinaryStream(columnIndex);
	}

	@Override
	public InputStream getBinaryStream(String columnName) throws SQLException {
		return this.actual_.getBinaryStream(columnName);
	}

	@Override
	public Blob getBlob(int i) throws SQLException {
		return this.actual_.getBlob(i);
	}

	@Override
	public Blob getBlob(String colName) throws SQLException {
		return this.actual_.getBlob(colName);
	}

	/**
	 * Primitive getters return the driver's default for SQL NULL, such as false or 0. Only wasNull
	 * tells that default apart from a stored value.
	 */
	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		return this.actual_.getBoolean(columnIndex);
	}

	@Override
	public boolean getBoolean(String columnName) throws SQLException {
		return this.actual_.getBoolean(columnName);
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		return this.actual_.getByte(columnIndex);
	}

	@Override
	public byte getByte(String columnName) throws SQLException {
		return this.actual_.getByte(columnName);
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		return this.actual_.getBytes(columnIndex);
	}

	@Override
	public byte[] getBytes(String columnName) throws SQLException {
		return this.actual_.getBytes(columnName);
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return this.actual_.getCharacterStream(columnIndex);
	}

	@Override
	public Reader getCharacterStream(String columnName) throws SQLException {
		return this.actual_.getCharacterStream(columnName);
	}

	@Override
	public Clob getClob(int i) throws SQLException {
		return this.actual_.getClob(i);
	}

	@Override
	public Clob getClob(String colName) throws SQLException {
		return this.actual_.getClob(colName);
	}

	/**
	 * Type, concurrency and holdability are the values the wrapped result set was created with.
	 * Row updates through this wrapper therefore work only if it reports CONCUR_UPDATABLE.
	 */
	@Override
	public int getConcurrency() throws SQLException {
		return this.actual_.getConcurrency();
	}

	@Override
	public String getCursorName() throws SQLException {
		return this.actual_.getCursorName();
	}

	/**
	 * The Calendar goes to the driver, which uses its time zone to build the value when the
	 * database stores none.
	 */
	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return this.actual_.getDate(columnIndex, cal);
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException {
		return this.actual_.getDate(columnIndex);
	}

	@Override
	public Date getDate(String columnName, Calendar cal) throws SQLException {
		return this.actual_.getDate(columnName, cal);
	}

	@Override
	public Date getDate(String columnName) throws SQLException {
		return this.actual_.getDate(columnName);
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		return this.actual_.getDouble(columnIndex);
	}

	@Override
	public double getDouble(String columnName) throws SQLException {
		return this.actual_.getDouble(columnName);
	}

	/**
	 * The fetch direction and fetch size reported here are whatever the wrapped result set
	 * currently holds, including hints set through the setters further down.
	 */
	@Override
	public int getFetchDirection() throws SQLException {
		return this.actual_.getFetchDirection();
	}

	@Override
	public int getFetchSize() throws SQLException {
		return this.actual_.getFetchSize();
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException {
		return this.actual_.getFloat(columnIndex);
	}

	@Override
	public float getFloat(String columnName) throws SQLException {
		return this.actual_.getFloat(columnName);
	}

	@Override
	public int getInt(int columnIndex) throws SQLException {
		return this.actual_.getInt(columnIndex);
	}

	@Override
	public int getInt(String columnName) throws SQLException {
		return this.actual_.getInt(columnName);
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		return this.actual_.getLong(columnIndex);
	}

	@Override
	public long getLong(String columnName) throws SQLException {
		return this.actual_.getLong(columnName);
	}

	/**
	 * Describes the wrapped result set's columns. The object is passed back exactly as actual_
	 * returns it.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return this.actual_.getMetaData();
	}

	/**
	 * The type map lets the driver pick the Java class for user-defined SQL types in this column.
	 */
	@Override
	public Object getObject(int i, Map<String, Class<?>> map)
			throws SQLException {
		return this.actual_.getObject(i, map);
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		return this.actual_.getObject(columnIndex);
	}

	@Override
	public Object getObject(String colName, Map<String, Class<?>> map)
			throws SQLException {
		return this.actual_.getObject(colName, map);
	}

	@Override
	public Object getObject(String columnName) throws SQLException {
		return this.actual_.getObject(columnName);
	}

	@Override
	public Ref getRef(int i) throws SQLException {
		return this.actual_.getRef(i);
	}

	@Override
	public Ref getRef(String colName) throws SQLException {
		return this.actual_.getRef(colName);
	}

	/**
	 * Comes from the wrapped cursor, where 0 means there is no current row, for example before the
	 * first row or after the last.
	 */
	@Override
	public int getRow() throws SQLException {
		return this.actual_.getRow();
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		return this.actual_.getShort(columnIndex);
	}

	@Override
	public short getShort(String columnName) throws SQLException {
		return this.actual_.getShort(columnName);
	}

	/**
	 * Returns the statement the wrapped result set reports, which need not be parent_. Closing
	 * that statement directly does not close con_; only close on this wrapper does that.
	 */
	@Override
	public Statement getStatement() throws SQLException {
		return this.actual_.getStatement();
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		return this.actual_.getString(columnIndex);
	}

	@Override
	public String getString(String columnName) throws SQLException {
		return this.actual_.getString(columnName);
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return this.actual_.getTime(columnIndex, cal);
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException {
		return this.actual_.getTime(columnIndex);
	}

	@Override
	public Time getTime(String columnName, Calendar cal) throws SQLException {
		return this.actual_.getTime(columnName, cal);
	}

	@Override
	public Time getTime(String columnName) throws SQLException {
		return this.actual_.getTime(columnName);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal)
			throws SQLException {
		return this.actual_.getTimestamp(columnIndex, cal);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return this.actual_.getTimestamp(columnIndex);
	}

	@Override
	public Timestamp getTimestamp(String columnName, Calendar cal)
			throws SQLException {
		return this.actual_.getTimestamp(columnName, cal);
	}

	@Override
	public Timestamp getTimestamp(String columnName) throws SQLException {
		return this.actual_.getTimestamp(columnName);
	}

	@Override
	public int getType() throws SQLException {
		return this.actual_.getType();
	}

	/**
	 * Deprecated getter required by the interface, forwarded like the rest.
	 */
	@Override
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return this.actual_.getUnicodeStream(columnIndex);
	}

	@Override
	public InputStream getUnicodeStream(String columnName) throws SQLException {
		return this.actual_.getUnicodeStream(columnName);
	}

	@Override
	public URL getURL(int columnIndex) throws SQLException {
		return this.actual_.getURL(columnIndex);
	}

	@Override
	public URL getURL(String columnName) throws SQLException {
		return this.actual_.getURL(columnName);
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return this.actual_.getWarnings();
	}

	/**
	 * Writes the row built after moveToInsertRow, so the cursor has to be on the insert row when
	 * this is called.
	 */
	@Override
	public void insertRow() throws SQLException {
		this.actual_.insertRow();
	}

	@Override
	public boolean isAfterLast() throws SQLException {
		return this.actual_.isAfterLast();
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		return this.actual_.isBeforeFirst();
	}

	@Override
	public boolean isFirst() throws SQLException {
		return this.actual_.isFirst();
	}

	@Override
	public boolean isLast() throws SQLException {
		return this.actual_.isLast();
	}

	@Override
	public boolean last() throws SQLException {
		return this.actual_.last();
	}

	/**
	 * Leaves the insert row and returns to the row that was current before moveToInsertRow.
	 */
	@Override
	public void moveToCurrentRow() throws SQLException {
		this.actual_.moveToCurrentRow();
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		this.actual_.moveToInsertRow();
	}

	/**
	 * Returns false once the cursor moves past the last row. On an empty result set, that already
	 * happens on the first call.
	 */
	@Override
	public boolean next() throws SQLException {
		return this.actual_.next();
	}

	@Override
	public boolean previous() throws SQLException {
		return this.actual_.previous();
	}

	@Override
	public void refreshRow() throws SQLException {
		this.actual_.refreshRow();
	}

	/**
	 * Moves by an offset from the current row. From row 5, relative(-2) goes to row 3, and
	 * relative(0) keeps the position.
	 */
	@Override
	public boolean relative(int rows) throws SQLException {
		return this.actual_.relative(rows);
	}

	/**
	 * Whether deleted, inserted or updated rows are detected at all is up to the driver.
	 */
	@Override
	public boolean rowDeleted() throws SQLException {
		return this.actual_.rowDeleted();
	}

	@Override
	public boolean rowInserted() throws SQLException {
		return this.actual_.rowInserted();
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		return this.actual_.rowUpdated();
	}

	/**
	 * These are hints, and the driver may ignore them.
	 */
	@Override
	public void setFetchDirection(int direction) throws SQLException {
		this.actual_.setFetchDirection(direction);
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		this.actual_.setFetchSize(rows);
	}

	/**
	 * Update methods change only the current row or the insert row in the wrapped result set.
	 * Nothing reaches the database until updateRow or insertRow is called.
	 */
	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException {
		this.actual_.updateArray(columnIndex, x);
	}

	@Override
	public void updateArray(String columnName, Array x) throws SQLException {
		this.actual_.updateArray(columnName, x);
	}

	/**
	 * The int-length form. The long-length and no-length overloads further down go to the same
	 * wrapped result set.
	 */
	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		this.actual_.updateAsciiStream(columnIndex, x, length);
	}

	@Override
	public void updateAsciiStream(String columnName, InputStream x, int length)
			throws SQLException {
		this.actual_.updateAsciiStream(columnName, x, length);
	}

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x)
			throws SQLException {
		this.actual_.updateBigDecimal(columnIndex, x);
	}

	@Override
	public void updateBigDecimal(String columnName, BigDecimal x)
			throws SQLException {
		this.actual_.updateBigDecimal(columnName, x);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		this.actual_.updateBinaryStream(columnIndex, x, length);
	}

	@Override
	public void updateBinaryStream(String columnName, InputStream x, int length)
			throws SQLException {
		this.actual_.updateBinaryStream(columnName, x, length);
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		this.actual_.updateBlob(columnIndex, x);
	}

	@Override
	public void updateBlob(String columnName, Blob x) throws SQLException {
		this.actual_.updateBlob(columnName, x);
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		this.actual_.updateBoolean(columnIndex, x);
	}

	@Override
	public void updateBoolean(String columnName, boolean x) throws SQLException {
		this.actual_.updateBoolean(columnName, x);
	}

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException {
		this.actual_.updateByte(columnIndex, x);
	}

	@Override
	public void updateByte(String columnName, byte x) throws SQLException {
		this.actual_.updateByte(columnName, x);
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		this.actual_.updateBytes(columnIndex, x);
	}

	@Override
	public void updateBytes(String columnName, byte[] x) throws SQLException {
		this.actual_.updateBytes(columnName, x);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length)
			throws SQLException {
		this.actual_.updateCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateCharacterStream(String columnName, Reader reader,
			int length) throws SQLException {
		this.actual_.updateCharacterStream(columnName, reader, length);
	}

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		this.actual_.updateClob(columnIndex, x);
	}

	@Override
	public void updateClob(String columnName, Clob x) throws SQLException {
		this.actual_.updateClob(columnName, x);
	}

	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException {
		this.actual_.updateDate(columnIndex, x);
	}

	@Override
	public void updateDate(String columnName, Date x) throws SQLException {
		this.actual_.updateDate(columnName, x);
	}

	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException {
		this.actual_.updateDouble(columnIndex, x);
	}

	@Override
	public void updateDouble(String columnName, double x) throws SQLException {
		this.actual_.updateDouble(columnName, x);
	}

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException {
		this.actual_.updateFloat(columnIndex, x);
	}

	@Override
	public void updateFloat(String columnName, float x) throws SQLException {
		this.actual_.updateFloat(columnName, x);
	}

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException {
		this.actual_.updateInt(columnIndex, x);
	}

	@Override
	public void updateInt(String columnName, int x) throws SQLException {
		this.actual_.updateInt(columnName, x);
	}

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException {
		this.actual_.updateLong(columnIndex, x);
	}

	@Override
	public void updateLong(String columnName, long x) throws SQLException {
		this.actual_.updateLong(columnName, x);
	}

	/**
	 * Marks the column as SQL NULL in the pending row update, not in the database until the row is
	 * written.
	 */
	@Override
	public void updateNull(int columnIndex) throws SQLException {
		this.actual_.updateNull(columnIndex);
	}

	@Override
	public void updateNull(String columnName) throws SQLException {
		this.actual_.updateNull(columnName);
	}

	/**
	 * The scale is forwarded as given. In JDBC it matters only for decimal and numeric values.
	 */
	@Override
	public void updateObject(int columnIndex, Object x, int scale)
			throws SQLException {
		this.actual_.updateObject(columnIndex, x, scale);
	}

	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException {
		this.actual_.updateObject(columnIndex, x);
	}

	@Override
	public void updateObject(String columnName, Object x, int scale)
			throws SQLException {
		this.actual_.updateObject(columnName, x, scale);
	}

	@Override
	public void updateObject(String columnName, Object x) throws SQLException {
		this.actual_.updateObject(columnName, x);
	}

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		this.actual_.updateRef(columnIndex, x);
	}

	@Override
	public void updateRef(String columnName, Ref x) throws SQLException {
		this.actual_.updateRef(columnName, x);
	}

	/**
	 * Sends the current row's pending column updates to the database. Calling cancelRowUpdates
	 * before this discards them instead.
	 */
	@Override
	public void updateRow() throws SQLException {
		this.actual_.updateRow();
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException {
		this.actual_.updateShort(columnIndex, x);		
	}

	@Override
	public void updateShort(String columnName, short x) throws SQLException {
		this.actual_.updateShort(columnName, x);		
	}

	@Override
	public void updateString(int columnIndex, String x) throws SQLException {
		this.actual_.updateString(columnIndex, x);		
	}

	@Override
	public void updateString(String columnName, String x) throws SQLException {
		this.actual_.updateString(columnName, x);		
	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException {
		this.actual_.updateTime(columnIndex, x);
	}

	@Override
	public void updateTime(String columnName, Time x) throws SQLException {
		this.actual_.updateTime(columnName, x);
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x)
			throws SQLException {
		this.actual_.updateTimestamp(columnIndex, x);
	}

	@Override
	public void updateTimestamp(String columnName, Timestamp x)
			throws SQLException {
		this.actual_.updateTimestamp(columnName, x);
	}

	/**
	 * Refers to the last column read through any getter on this wrapper, since every getter reads
	 * from the same wrapped result set. Call it right after the getter it is meant to check.
	 */
	@Override
	public boolean wasNull() throws SQLException {
		return this.actual_.wasNull();
	}
    
	/**
	 * Package-private, so only classes in this package can build the wrapper. Neither argument is
	 * checked for null, and con_ stays null until setConnectionToClose is called.
	 */
	DBResultSet(Statement parent, ResultSet actual) {
		this.parent_ = parent;
		this.actual_ = actual;
	}

	@Override
	public int getHoldability() throws SQLException {
		return this.actual_.getHoldability();
	}

	/**
	 * The national-character getters that follow are forwarded like the others. How national and
	 * plain character data differ in encoding is decided by the driver.
	 */
	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return this.actual_.getNCharacterStream(columnIndex);
	}

	@Override
	public Reader getNCharacterStream(String columnName) throws SQLException {
		return this.actual_.getNCharacterStream(columnName);
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		return this.actual_.getNClob(columnIndex);
	}

	@Override
	public NClob getNClob(String columnName) throws SQLException {
		return this.actual_.getNClob(columnName);
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		return this.actual_.getNString(columnIndex);
	}

	@Override
	public String getNString(String columnName) throws SQLException {
		return this.actual_.getNString(columnName);
	}

	/**
	 * The driver converts the column to the requested class. A class it does not support makes it
	 * raise SQLException.
	 */
	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return this.actual_.getObject(columnIndex, type);
	}

	@Override
	public <T> T getObject(String columnName, Class<T> type)
			throws SQLException {
		return this.actual_.getObject(columnName, type);
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		return this.actual_.getRowId(columnIndex);
	}

	@Override
	public RowId getRowId(String columnName) throws SQLException {
		return this.actual_.getRowId(columnName);
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return this.actual_.getSQLXML(columnIndex);
	}

	@Override
	public SQLXML getSQLXML(String columnName) throws SQLException {
		return this.actual_.getSQLXML(columnName);
	}

	/**
	 * Reports only the wrapped result set's state and says nothing about whether parent_ or con_
	 * are still open.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		return this.actual_.isClosed();
	}

	/**
	 * Both isWrapperFor and unwrap ask the wrapped result set alone, and this class never checks
	 * whether it implements iface itself. An object obtained through unwrap is the driver's own,
	 * so closing it skips the statement and connection steps of close.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return this.actual_.isWrapperFor(iface);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return this.actual_.unwrap(iface);
	}

	/**
	 * In the long-length overloads, the length is the number of bytes or characters to take from
	 * the stream.
	 */
	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length)
			throws SQLException {
		this.actual_.updateAsciiStream(columnIndex, x, length);
	}

	/**
	 * The no-length overloads leave it to the driver to read the stream up to its end.
	 */
	@Override
	public void updateAsciiStream(int columnIndex, InputStream x)
			throws SQLException {
		this.actual_.updateAsciiStream(columnIndex, x);
	}

	@Override
	public void updateAsciiStream(String columnName, InputStream x, long length)
			throws SQLException {
		this.actual_.updateAsciiStream(columnName, x, length);
	}

	@Override
	public void updateAsciiStream(String columnName, InputStream x)
			throws SQLException {
		this.actual_.updateAsciiStream(columnName, x);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length)
			throws SQLException {
		this.actual_.updateBinaryStream(columnIndex, x, length);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x)
			throws SQLException {
		this.actual_.updateBinaryStream(columnIndex, x);
	}

	@Override
	public void updateBinaryStream(String columnName, InputStream x,
			long length) throws SQLException {
		this.actual_.updateBinaryStream(columnName, x, length);
	}

	@Override
	public void updateBinaryStream(String columnName, InputStream x)
			throws SQLException {
		this.actual_.updateBinaryStream(columnName, x);
	}

	/**
	 * Builds the BLOB value from a stream rather than from an existing Blob object.
	 */
	@Override
	public void updateBlob(int columnIndex, InputStream x, long length)
			throws SQLException {
		this.actual_.updateBlob(columnIndex, x, length);
	}

	@Override
	public void updateBlob(int columnIndex, InputStream x) throws SQLException {
		this.actual_.updateBlob(columnIndex, x);
	}

	@Override
	public void updateBlob(String columnName, InputStream x, long length)
			throws SQLException {
		this.actual_.updateBlob(columnName, x, length);
	}

	@Override
	public void updateBlob(String columnName, InputStream x)
			throws SQLException {
		this.actual_.updateBlob(columnName, x);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException {
		this.actual_.updateCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x)
			throws SQLException {
		this.actual_.updateCharacterStream(columnIndex, x);
	}

	@Override
	public void updateCharacterStream(String columnName, Reader x, long length)
			throws SQLException {
		this.actual_.updateCharacterStream(columnName, x, length);
	}

	@Override
	public void updateCharacterStream(String columnName, Reader x)
			throws SQLException {
		this.actual_.updateCharacterStream(columnName, x);
	}

	/**
	 * Builds the CLOB value from a Reader rather than from an existing Clob object.
	 */
	@Override
	public void updateClob(int columnIndex, Reader x, long length)
			throws SQLException {
		this.actual_.updateClob(columnIndex, x, length);
	}

	@Override
	public void updateClob(int columnIndex, Reader x) throws SQLException {
		this.actual_.updateClob(columnIndex, x);
	}

	@Override
	public void updateClob(String columnName, Reader x, long length)
			throws SQLException {
		this.actual_.updateClob(columnName, x, length);
	}

	@Override
	public void updateClob(String columnName, Reader x) throws SQLException {
		this.actual_.updateClob(columnName, x);
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException {
		this.actual_.updateNCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x)
			throws SQLException {
		this.actual_.updateNCharacterStream(columnIndex, x);
	}

	@Override
	public void updateNCharacterStream(String columnName, Reader x, long length)
			throws SQLException {
		this.actual_.updateNCharacterStream(columnName, x, length);
	}

	@Override
	public void updateNCharacterStream(String columnName, Reader x)
			throws SQLException {
		this.actual_.updateNCharacterStream(columnName, x);
	}

	/**
	 * National-character LOB updates follow the same pattern as the Clob updates above: an NClob
	 * object, or a Reader with or without a length.
	 */
	@Override
	public void updateNClob(int columnIndex, NClob x) throws SQLException {
		this.actual_.updateNClob(columnIndex, x);
	}

	@Override
	public void updateNClob(int columnIndex, Reader x, long length)
			throws SQLException {
		this.actual_.updateNClob(columnIndex, x, length);
	}

	@Override
	public void updateNClob(int columnIndex, Reader x) throws SQLException {
		this.actual_.updateNClob(columnIndex, x);
	}

	@Override
	public void updateNClob(String columnName, NClob x) throws SQLException {
		this.actual_.updateNClob(columnName, x);
	}

	@Override
	public void updateNClob(String columnName, Reader x, long length)
			throws SQLException {
		this.actual_.updateNClob(columnName, x, length);
	}

	@Override
	public void updateNClob(String columnName, Reader x) throws SQLException {
		this.actual_.updateNClob(columnName, x);
	}

	/**
	 * Sets a national-character string on the pending row update.
	 */
	@Override
	public void updateNString(int columnIndex, String x) throws SQLException {
		this.actual_.updateNString(columnIndex, x);
	}

	@Override
	public void updateNString(String columnName, String x) throws SQLException {
		this.actual_.updateNString(columnName, x);
	}

	/**
	 * Forwards a RowId update. Whether row identifiers can be updated at all is the driver's
	 * decision.
	 */
	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		this.actual_.updateRowId(columnIndex, x);
	}

	@Override
	public void updateRowId(String columnName, RowId x) throws SQLException {
		this.actual_.updateRowId(columnName, x);
	}

	/**
	 * The last forwarding method. Like every update method here, it changes only the pending row
	 * in the wrapped result set.
	 */
	@Override
	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
		this.actual_.updateSQLXML(columnIndex, x);
	}

	@Override
	public void updateSQLXML(String columnName, SQLXML x) throws SQLException {
		this.actual_.updateSQLXML(columnName, x);
	}
}
