package com.ibm.nosql.client;

import com.ibm.nosql.server.OnException;

public enum ListenerProperty {
    // This enumeration contains the properties processed and used by the
    // Listener. The string value of each property is the key that
    // identifies each property in the property file. The default value
    // will be used if the property is missing from the properties file.
    AUTHENTICATION_ENABLE("authentication.enable", "false"),
    // Enable/Disable security/authentication.
    // property can only be boolean
    AUTHENTICATION_LOCALHOST_BYPASS_ENABLE("authentication.localhost.bypass.enable", "true"),
    // Allows unauthenticated access to the server as long as the request comes
    // from the localhost.
    // property can only be boolean
    COLLECTION_DESCRIPTOR_FACTORY("collection.descriptor.factory", "static"),
    COLLECTION_CACHE_ENABLE("collection.cache.enable", "true"), // caching property so that need to query the shared memory less often
    		
    COLLECTION_INFORMIX_OPTIONS("collection.informix.options", ""),
    COLLECTION_INFORMIX_OPTIONS_VALIDATE("collection.informix.options.validate", "true"),    

    COMMAND_EVAL_ENABLE("command.eval.enable", "false"),
    COMMAND_LISTDATABASES_SIZESTRATEGY("command.listDatabases.sizeStrategy", "{ estimate: 1000 }"),
    COMPATIBLE_MAX_BSON_OBJECT_SIZE_ENABLE("compatible.maxBsonObjectSize.enable", "false"),
    COMPRESSION_ENABLE("compression.enable", "false"),
    // Enable/Disable document compression
    CONFIGURATION_SOURCE("configuration.source", "properties"),
    CONNECTIVITY_VERIFICATION_ENABLE("connectivity.verification.enable", "false"),
    DATABASE_BUFFER_ENABLE("database.buffer.enable", "true"), // use buffered IO to reduce round trips
    DATABASE_CREATE_ENABLE("database.create.enable", "true"), // create databases if they don't exist
    DATABASE_DBSPACE("database.dbspace", "rootdbs"), //db space to use for database
    DATABASE_CACHE_ENABLE("database.cache.enable", "true"), // enable a cache of database names
    DATABASE_CONNECTION_STRATEGY("database.connection.strategy", "default"),// indicates any strategy implementation we should use for connections
    DATABASE_LOCALE_DEFAULT("database.locale.default", "en_US.utf8"), // indicates the default locale
    DATABASE_LOG_ENABLE("database.log.enable", "true"), // flag to indicate if we use logging or not
    DATABASE_ON_EXCEPTION_ERROR_CODES("database.onException.errorCodes", "{closePools:[-79716, -79730, -79735], disposeOfConnection:[-349], removeCollectionFromCache:[-710, -206], reprepareStatement:[-208, -267, -285, -79716]}"), //the default database error codes on exceptions which will cause a custom action to be performed
    DATABASE_SHARE_ENABLE("database.share.enable", "true"),
    DATABASE_SHARE_CLOSE_ENABLE("database.share.close.enable", "true"),
    //should database connections be shared?
    DATABASE_USER_PREFIX("database.user.prefix", ""),
    DB_AUTHENTICATION("db.authentication", "MONGODB-CR"),
	DB_AUTHORIZATION("db.authorization", "mongo24"),
	DB_MANAGER_TYPE_DEFAULT("dbManager.type.default", "informix"), //Specifies the default DB Manager to use
    DBSPACE_STRATEGY("dbspace.strategy", "autolocate"), //specific class or well known name of dbspace selection strategy to use
    DELETE_PREPAREDSTATEMENT_CACHE_ENABLE("delete.preparedStatement.cache.enable", "true"), // enable prepared statement for deletes
    // algorithm used to generate document ids
    DOCUMENT_ID_ALGORITHM("documentIdAlgorithm", "ObjectId"),
    // if true, indexes are created on ids
    DOCUMENT_ID_INDEX_ENABLE("document.id.index.enable", "true"),
    // the data type of the ids
    DOCUMENT_ID_INDEX_TYPE("document.id.index.type", "$string"),
    FRAGMENT_COUNT("fragment.count", "0"),
    INCLUDE("include", ""),
    INDEX_CACHE_ENABLE("index.cache.enable", "true"),	// caching property so that need to query the system table less often to search for an index
    INDEX_CACHE_UPDATE_INTERVAL("index.cache.update.interval", "120"), // once the cache was hit, determines the absolute interval till it forces another index refresh
    
    INFORMIX_VERSION_OVERRIDE("informix.version.override", ""), //allows the user to specify which version of Informix they want the driver to use which allows an override from the default detection
    
    INSERT_BATCH_ENABLE("insert.batch.enable", "true"),
    INSERT_BATCH_QUEUE_ENABLE("insert.batch.queue.enable", "false"),
    INSERT_BATCH_QUEUE_FLUSH_INTERVAL("insert.batch.queue.flush.interval", "100"), //interval in ms used to flush batches
    INSERT_CURSOR_CLOSE_ENABLE("insert.cursor.close.enable", "true"),
    INSERT_PREPAREDSTATEMENT_CACHE_ENABLE("insert.preparedStatement.cache.enable", "true"), // enable prepared statement for inserts
    JDBC_TRANSACTION_ISOLATION_DEFAULT("jdbc.transaction.isolation.default", Integer.toString(java.sql.Connection.TRANSACTION_READ_UNCOMMITTED)),
    // Defines the transaction isolation level.
    LISTENER_ADMIN_IPADDRESS("listener.admin.ipAddress", "127.0.0.1"),
    LISTENER_AUTHENTICATION_TIMEOUT("listener.authentication.timeout", Integer.toString(0)), // timeout in seconds that the user should be authenticated for
    LISTENER_COMMANDS_ENABLE("listener.commands.enable", "false"),
    LISTENER_HOSTNAME("listener.hostName", "localhost"),

    LISTENER_HTTP_ACCESS_CONTROL_ALLOW_ORIGIN("listener.http.accessControlAllowOrigin", "{ \"$regex\" : \".*\" }"),

    LISTENER_HTTP_ACCESS_CONTROL_ALLOW_CREDENTIALS("listener.http.accessControlAllowCredentials", Boolean.
            toString(false)),

    LISTENER_HTTP_ACCESS_CONTROL_ALLOW_HEADERS("listener.http.accessControlAllowHeaders", "[ \"accept\" , \"cursorId\" , \"content-type\" ]"),

    LISTENER_HTTP_ACCESS_CONTROL_ALLOW_METHODS("listener.http.accessControlAllowMethods", "[ \"GET\" , \"PUT\" , \"POST\" , \"DELETE\" , \"OPTIONS\" ]"),

    LISTENER_HTTP_ACCESS_CONTROL_EXPOSE_HEADERS("listener.http.accessControlExposeHeaders", "[ \"cursorId\" ]"), // can be one header or list of headers

    LISTENER_HTTP_ACCESS_CONTROL_MAX_AGE("listener.http.accessControlMaxAge", "0"), // max age in seconds
    LISTENER_HTTP_COOKIE_DOMAIN("listener.http.cookie.domain", ""), // domain optional
    LISTENER_HTTP_COOKIE_HTTPONLY("listener.http.cookie.httpOnly", "true"), // http only optional
    LISTENER_HTTP_COOKIE_LENGTH("listener.http.cookie.length", "64"), // length to use for sessionIds
    LISTENER_HTTP_COOKIE_NAME("listener.http.cookie.name", "informixRestListener.sessionId"),
    LISTENER_HTTP_COOKIE_PATH("listener.http.cookie.path", ""), //  optional
    LISTENER_HTTP_COOKIE_SECURE("listener.http.cookie.secure", "false"), // secure cookie flag
    LISTENER_HTTP_HEADERS("listener.http.headers", ""),
    LISTENER_HTTP_NONSSL_REDIRECTED_PORT("listener.http.nonSsl.redirected.port", "0"),
    LISTENER_IDLE_TIMEOUT("listener.idle.timeout", Integer.toString(0)), // timeout for idleness - in seconds
    LISTENER_INPUT_BUFFER_SIZE("listener.input.buffer.size", "8192"),		// size of input buffer used for listening socket
    LISTENER_MBEAN_ENABLE("listener.mbean.enable", "false"),
    LISTENER_ON_EXCEPTION("listener.onException", OnException.Action.REPLY.id()),
    LISTENER_OUTPUT_BUFFER_SIZE("listener.output.buffer.size", "8192"),	// size of output buffer used to send results back to client
    LISTENER_POOL_ADMIN_ENABLE("listener.pool.admin.enable", Boolean.toString(false)),
    LISTENER_POOL_KEEPALIVETIME("listener.pool.keepAliveTime", "60"), // timeout for worker threads in seconds
    LISTENER_POOL_QUEUE_SIZE("listener.pool.queue.size", "0"), // queue size for thread pool to accept connections before rejecting them (0 is unlimited workQueue)
    LISTENER_POOL_SIZE_CORE("listener.pool.size.core", "128"),
    LISTENER_POOL_SIZE_MAXIMUM("listener.pool.size.maximum", "1024"),     // maximum number of threads in the thread pool
    LISTENER_PORT("listener.port", "27017"),
    LISTENER_SSL_ALGORITHM("listener.ssl.algorithm", ""),
    LISTENER_SSL_CIPHERS("listener.ssl.ciphers", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, "
                + "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,"
                + "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,"
                + "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,"
                + "TLS_RSA_WITH_AES_128_CBC_SHA"),
    LISTENER_SSL_ENABLE("listener.ssl.enable", "false"),
    LISTENER_SSL_KEYSTORE_FILE("listener.ssl.keyStore.file", ""),
    LISTENER_SSL_KEYSTORE_PASSWORD("listener.ssl.keyStore.password", ""),
    LISTENER_SSL_KEYSTORE_TYPE("listener.ssl.keyStore.type", "JKS"),
    LISTENER_SSL_PROTOCOL("listener.ssl.protocol", "TLS"),
    LISTENER_SOCKET_ACCEPT_TIMEOUT("listener.socket.accept.timeout", "1024"), //equivalent to the connectTimeoutMS in the MongoDB Java client
    LISTENER_SOCKET_BACKLOG("listener.socket.backlog", "100"),		// size of backlog used for listening socket
    LISTENER_SOCKET_READ_TIMEOUT("listener.socket.read.timeout", "1024"), //equivalent to the socketTimeoutMS in the MongoDB Java client
	LISTENER_TYPE("listener.type", "mongo"),
	MONGO_API_VERSION("mongo.api.version", "2.4"), // default MongoDB Api
													// compatibility level
	QUERY_PREPAREDSTATEMENT_CACHE_ENABLE("query.preparedStatement.cache.enable", "true"),	// enable prepared statement for queries
    RESPONSE_DOCUMENTS_COUNT_DEFAULT("response.documents.count.default", "100"), //default number of documents returned from a query when the user does not specify a $limit
    RESPONSE_DOCUMENTS_COUNT_MAXIMUM("response.documents.count.maximum", "100000"), //default maximum number of documents returned from a query
    RESPONSE_DOCUMENTS_SIZE_MAXIMUM("response.documents.size.maximum", "1048576"), //default maximum size of the documents in a response (in bytes)
    SCHEMA_VALIDATE_ENABLE("schema.validate.enable", "false"),
    SECURITY_SQL_PASSTHROUGH("security.sql.passthrough", "false"),
    SHARDING_ENABLE("sharding.enable", "false"),
    STOP_WAIT("stop.wait", "10"), // number of seconds to wait to stop server when booted from command line
    THREADSTATISTICS_ENABLE("threadStatistics.enable", "false"),	// collect statistics for each thread
    TIMESERIES_EXTENT_FIRST("timeSeries.extent.first", "512 KiB"),
    TIMESERIES_EXTENT_NEXT("timeSeries.extent.next", "512 KiB"),
    // Amount on how much space a time series first creates, and then how much more each time it needs more space (when creating a time series collection)
    UPDATE_CLIENT_STRATEGY("update.client.strategy", "updatableCursor"),
    UPDATE_MODE("update.mode", "client"),
    UPDATE_ONE_ENABLE("update.one.enable", "false"),
    UPDATE_PREPAREDSTATEMENT_CACHE_ENABLE("update.preparedStatement.cache.enable", "true"),   // enable prepared statement for updates
    // for the jdbc client, need to execute this stmt after establishing a new connection.
    JDBC_AFTERNEWCONNECTIONCREATION("jdbc.afterNewConnectionCreation", ""),
    URL("url", "jdbc:informix-sqli://localhost:9088/sysmaster:INFORMIXSERVER=informix;USER=informix;PASSWORD=informix");

    private static final String PREFIX = "com.ibm.nosql.informix";
    public static final String DEFAULT_SETTINGS_FILE = "nosql.properties";
    public static final String PROPERTIES_FILE = PREFIX + ".properties.file";

    private final String key;
    private final String defaultValue;

    ListenerProperty(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public final String key() {
        return key;
    }

    public final String getSystemKey() {
        return PREFIX + "." + key;
    }

    /**
     * Return default value of the property
     *
     * @return default value
     */
    public final String defaultValue() {
        return defaultValue;
    }
}
