package com.ibm.nosql.request;

import com.ibm.nosql.client.SessionOptions;

/**
 *	DBManagerFactory provides the basis for building <code>DBManager</code> instances. 
 *	It works with the {@link com.ibm.nosql.request.DBManagerRegistry} 
 */
public interface DBManagerFactory {
	/**
	 * Provides the textual description of the type of the <code>DBManager</code>. Must be unique.
	 * @return the type of the DB manager.
	 */
	public String getType();
	/**
	 * Indicates if the DBManagerFactory supports the pattern for the client connection URL
	 * @param url the url for the client connection
	 * @return true if the factory supports the connection URL
	 */
	public boolean supports(String url);
	/**
	 * Generate a new <code>DBManager</code> to handle a particular connection URL
	 * @param options the session options, which among other things define the database connection URL
	 * @return the new DBManager instance.
	 */
	public DBManager newDBManager(SessionOptions options);
}
