package com.ibm.nosql.client;

/**
 * Interface that allows explicit transaction control on underlying DB connections.
 */
public interface TransactionalDB extends DB {

	/**
	 * Determines whether transactions are supported.
	 * 
	 * @return true if transactions are supported on this DB, false otherwise.
	 */
	public boolean supportsTransactions();

	/**
	 * Determines whether a transaction is in progress.
	 * 
	 * @return true if this DB is in a transaction, false otherwise.
	 */
	public boolean isInTransaction();

	/**
	 * Enables transactions.
	 */
	public void enableTransactions();

	/**
	 * Disables transactions.
	 */
	public void disableTransactions();

	/**
	 * Commits an open transaction.
	 */
	public void commitTransaction();

	/**
	 * Rolls back an open transaction.
	 */
	public void rollbackTransaction();
}
