/*
 * Read-only accessors for the settings that configure a Session. It extends the request handler
 * options with authentication, caching, document id, index, insert batching, update and schema
 * settings. Implementations supply the values, and the interface holds no state apart from the
 * size constants.
 */
package com.ibm.nosql.client;

import com.ibm.nosql.BuildInformation;
import com.ibm.nosql.util.DocumentIdAlgorithm;

import java.util.Properties;

/**
 * Interface that specifies the common set of methods available when accessing the options for
 * {@link Session Session} objects.
 */
public interface SessionOptions extends RequestHandlerOptions {

	/**
	 * Two pairs of limits, each a maximum BSON document size and a maximum message size. In the
	 * first pair, 1 << 28 is 268,435,456 bytes and 1 << 30 is 1,073,741,824 bytes. The second pair
	 * uses 16,777,216 bytes and the decimal 48,000,000.
	 */
	public static final int INFORMIX_MAX_BSON_OBJECT_SIZE = (1 << 28);
	public static final int INFORMIX_MAX_MESSAGE_SIZE = (1 << 30);
	public static final int MONGO_MAX_BSON_OBJECT_SIZE = 1024 * 1024 * 16;
	public static final int MONGO_MAX_MESSAGE_SIZE = 48 * 1000 * 1000;

	public Properties getProperties();

	public boolean isAuthenticationEnabled();
	
	public boolean isAuthenticationLocalhostBypassEnabled();

	public BuildInformation getBuildInformation();

	public boolean isCollectionCacheEnabled();

	public String getCollectionInformixOptions();

	public boolean isCollectionInformixOptionsValidate();

	public String getCommandListDatabasesSizeStrategy();

	public String getConfigurationSource();

	public boolean isDebugEnabled();

	public String getDocumentIdAlgorithmName();

	public DocumentIdAlgorithm getDocumentIdAlgorithm();

	public boolean isDocumentIdIndexEnabled();

	public String getDocumentIdIndexType();

	public int getFragmentCount();

	public String getInclude();

	public boolean isIndexCacheEnabled();

	public int getIndexCacheUpdateInterval();

	public String getInformixVersionOverride();

	public boolean isInsertBatchEnabled();

	public boolean isInsertBatchQueueEnabled();

	public int getInsertBatchQueueFlushInterval();

	public boolean isInsertCursorCloseEnabled();

	public boolean areListenerCommandsEnabled();

	public boolean isSchemaValidationEnabled();

	public UpdateStrategy getUpdateClientStrategy();

	public String getUpdateMode();

	public boolean isUpdateOneEnabled();
	
	public ServerAddress getServerAddress();

}
