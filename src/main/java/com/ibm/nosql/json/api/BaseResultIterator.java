package com.ibm.nosql.json.api;

import com.ibm.nosql.json.internal.Debug;
import com.ibm.nosql.json.internal.RowHandler;
import com.ibm.nosql.json.resources.Messages;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class BaseResultIterator<T> {

	/** Connection
	 * 
	 */
	protected Connection con_;

	/**
	 * ResultSet which is used to get the data
	 */
	protected ResultSet resultSet_;

	/**
	 * Single row handler used to process the resultset
	 */
	private RowHandler<T> singleRowHandler_;

	/**
	 * Indicates whether hasnext() on the underlying result returned true or
	 * false
	 */
	protected boolean hasNext_;

	/**
	 * Indicates whether we have called next on result
	 */
	protected boolean nextCalled_;

	/**
	 * Indicates whether the iterator and its resources are still open
	 */
	protected boolean isOpen_;

	/**
	 * Parameters associated with this iterator
	 */
	protected Object[] methodParameters_;

	/**
	 * Constructor that accepts a ResultSet and a RowHandler
	 * 
	 * @param resultSet
	 * @param singleRowHandler
	 */
	public BaseResultIterator(ResultSet resultSet,
			RowHandler<T> singleRowHandler) {
		resultSet_ = resultSet;
		singleRowHandler_ = singleRowHandler;
		isOpen_ = true;
	}

	public BaseResultIterator(Connection con, ResultSet resultSet,
			RowHandler<T> singleRowHandler) {
		con_ = con;
		resultSet_ = resultSet;
		singleRowHandler_ = singleRowHandler;
		isOpen_ = true;
	}

	/**
	 * Indicates whether there is another row in the result set
	 * 
	 * @return
	 */
	public boolean hasNext() {

		// Check whether we are open
		if (!isOpen_)
			return false;

		// The row is fetched at most once per next(), so repeated hasNext() calls do not skip
		// rows; next() clears nextCalled_ to allow the following advance.
		if (!nextCalled_) {
			try {
				doNext();
			} catch (SQLException e) {
				hasNext_ = false;
				nextCalled_ = true;
				close();
				throw new DBException(Messages.getText("TXT_0315"), e);
			}
			nextCalled_ = true;
		}

		// Close the resources if hasNext_ is false
		if (!hasNext_)
			close();

		return hasNext_;
	}

	/**
	 * Move to next if there is a row. Otherwise, throw exception
	 * 
	 */
	public T next() {
		// hasNext() performs the actual cursor advance, so next() only reads the current row and
		// resets the fetch flag.
		if (hasNext()) {
			nextCalled_ = false;
			try {
				return singleRowHandler_.handle(resultSet_, null);
			} catch (SQLException e) {
				e.printStackTrace();
				throw new DBException(Messages.getText("TXT_0316"), e);
			}
		} else {
			// Calling next() past the end closes resources and then throws, instead of returning
			// null.
			close();
			throw new DBException(Messages.getText("TXT_0313"));
		}
	}

	/**
	 * Close all the resources. If we have any error while closing, nothing is
	 * retried
	 */
	public void close() {
		// Close is idempotent: once isOpen_ is false every later call does nothing.
		Statement stmt = null;
		// Check whether we are actually closed
		if (isOpen_) {
			// With no result set the iterator stays marked open and the connection is not closed.
			if (resultSet_ == null) {
				return;
			}
			// close the ResultSet and it's statement
			if (resultSet_ instanceof DBResultSet) {

				// If the resultSet_is instance of DBResultSet, just close the
				// DBResultSet.
				try {
					resultSet_.close();
				} catch (SQLException e) {
					Debug.out.println(e.getMessage());
				} finally {
					// Whatever the close outcome, the state is reset and the connection passed in
					// is closed, so the iterator owns that connection.
					isOpen_ = false;
					resultSet_ = null;
					hasNext_ = false;
					if (con_ != null) {
						try {
							con_.close();
						} catch (SQLException e) {
							Debug.out.println(e.getMessage());
						}
					}
				}
			} else {
				// If the resultSet_ is a normal JDBC ResultSet, close it and
				// also its statement.
				try {

					// The statement must be obtained before the result set is closed; any failure
					// here just leaves it null.
					try {
						stmt = resultSet_.getStatement();
					} catch (Throwable t) {
					}

					resultSet_.close();
				} catch (SQLException e) {
					Debug.out.println(e.getMessage());
				} finally {
					try {
						if (stmt != null)
							stmt.close();
					} catch (SQLException e) {
						Debug.out.println(e.getMessage());
					} finally {
						// State is reset and the connection closed even if closing the statement
						// failed.
						isOpen_ = false;
						resultSet_ = null;
						hasNext_ = false;
						if (con_ != null) {
							try {
								con_.close();
							} catch (SQLException e) {
								// Ignore this
							}
						}
					}
				}
			}
		}
	}

	/**
	 * This is related to cursor and we don't support this
	 */
	public void remove() {
		throw new DBException(Messages.getText("TXT_0101", "remove()"));
	}

	/**
	 * Method that actually advances the result set to next record
	 * 
	 * @throws SQLException
	 */
	protected void doNext() throws SQLException {
		// Subclasses may override this to advance differently; hasNext() relies on it setting
		// hasNext_.
		hasNext_ = resultSet_.next();
	}

}
