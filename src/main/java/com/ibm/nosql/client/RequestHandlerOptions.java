/*
 * Read-only accessors for settings that cover response sizing, database creation and storage,
 * prepared-statement caching, authentication, JDBC behaviour, time-series extents and connection
 * pooling. Implementations decide where the values come from; callers only query them.
 */
package com.ibm.nosql.client;

import com.ibm.arcs.basic.unit.ByteValue;
import com.ibm.arcs.database.universal.connection.pool.ConnectionPoolProperties;

/**
 * Provides access to per-instance configuration settings.
 */

public interface RequestHandlerOptions {
	boolean allowSqlPassthrough();
	
	ICollectionDescriptorFactory getCollectionDescriptorFactory();

	boolean isCommandEvalEnabled();

	/**
	 * Default and maximum document counts per response are separate settings, so a default and an
	 * upper cap can be configured independently.
	 */
	int getResponseDocumentsCountDefault();

	int getResponseDocumentsCountMaximum();

	int getResponseDocumentsSizeMaximum();

	boolean isCompressionEnabled();

	boolean isConnectivityVerificationEnabled();

	boolean isDatabaseBuffered();

	boolean isDatabaseCacheEnabled();

	String getDatabaseConnectionStrategy();

	boolean isDatabaseCreationEnabled();

	String getDatabaseDbspace();

	boolean isDatabaseDbspaceDefault();

	String getDatabaseLocaleDefault();
		
	boolean isDatabaseLogged();

	String getDatabaseOnExceptionErrorCodes();

	boolean isDatabaseShareEnabled();

	boolean isDatabaseShareCloseEnabled();

	String getDatabaseUserPrefix();
	
	DbspaceStrategy getDbspaceStrategy();
	
	String getDBAuthentication();
	
	String getDBAuthorization();
	
	String getDBManagerTypeDefault();

	boolean isDeletePreparedStatementCacheEnabled();

	boolean isInsertPreparedStatementCacheEnabled();

	String getJdbcAfterNewConnectionCreation();

	int getJdbcTransactionIsolationDefault();

	MongoAPIVersion getMongoAPIVersion();

	boolean isQueryPreparedStatementCacheEnabled();

	boolean isShardingEnabled();

	boolean isThreadStatisticsEnabled();
	
	ByteValue getTimeSeriesExtentFirst();
	
	ByteValue getTimeSeriesExtentNext();

	boolean isUpdatePreparedStatementCacheEnabled();
	String 	getUrl();
	/**
	 * The only mutator declared here; every other setting is exposed through a getter alone.
	 */
	void	setUrl(String in);
	
	ConnectionPoolProperties getConnectionPoolProperties();
}
