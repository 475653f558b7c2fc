/*
 * Turns layered key-value settings into the typed, read-only configuration that the listener reads
 * through ListenerOptions. The merged table starts from every ListenerProperty default plus a few
 * fixed driver keys. An optional include file is laid over it, then the caller's properties, and
 * at lookup time a matching JVM system property wins over all of them. The constructor parses each
 * setting once into a final field; bad numbers or enum names fall back to the property default. It
 * then derives the collection descriptor factory, the URL host and port, the server address, the
 * pool settings and the document id algorithm. The nested Builder collects string values in the
 * same table shape and hands them to that constructor.
 */
package com.ibm.nosql.client;

import com.ibm.arcs.basic.parameter.ImmutableParameter;
import com.ibm.arcs.basic.parameter.Parameter;
import com.ibm.arcs.basic.parameter.ParameterPrettyPrinter;
import com.ibm.arcs.basic.unit.ByteValue;
import com.ibm.arcs.basic.util.PropertiesUtils;
import com.ibm.arcs.database.universal.connection.pool.ConnectionPoolProperties;
import com.ibm.nosql.BuildInformation;
import com.ibm.nosql.informix.util.DynamicCollectionDescriptorFactory;
import com.ibm.nosql.informix.util.InformixUrl;
import com.ibm.nosql.informix.util.StaticCollectionDescriptorFactory;
import com.ibm.nosql.jdbc.client.JdbcUrl;
import com.ibm.nosql.server.OnException;
import com.ibm.nosql.util.DocumentIdAlgorithm;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Typed values are fixed once the constructor returns. Later edits to the table handed out by
 * getProperties change equals, hashCode and toString, but not any field parsed from it.
 */
public class BaseOptions implements ListenerOptions {
	/**
	 * One logger per instance. It traces every lookup, warns when an enum-like value falls back to
	 * its default, and is queried live by isDebugEnabled.
	 */
	private final Logger logger;
	/**
	 * Upper bound enforced only by Builder.listenerPort; a port read from a file or a system
	 * property is taken as parsed, with no range check.
	 */
	private static final int TCP_PORT_MAXIMUM = 65535;	
	/**
	 * Merged settings table: defaults first, then the include file, then the caller's properties.
	 * Every typed field below is read from here, and it is the only state equals, hashCode and
	 * toString look at.
	 */
	private final Properties properties = new Properties();

	private final BuildInformation buildInformation;
	private final boolean authenticationEnable;
	private final boolean authenticationLocalhostBypassEnable;
	private final boolean collectionCacheEnable;
	private final String collectionInformixOptions;
	private final boolean collectionInformixOptionsValidate;
	/**
	 * Picked after all plain fields are read: the dynamic factory only when the name is exactly
	 * "dynamic" (case-sensitive), the static factory for any other value.
	 */
	private final ICollectionDescriptorFactory collectionDescriptorFactory;
	private final String collectionDescriptorFactoryName;
	private final boolean commandEvalEnable;
	private final String commandListDatabasesSizeStrategy;
	private final boolean compatibleMaxBsonObjectSizeEnable;
	private final boolean compressionEnabled;
	private final String configurationSource;
	private final boolean connectivityVerificationEnable;
	private final boolean databaseBufferEnable;
	private final boolean databaseCacheEnable;
	private final String databaseConnectionStrategy;
	private final boolean databaseCreateEnable;
	private final String databaseDbspace;
	private final String databaseLocaleDefault;
	private final boolean databaseLogEnable;
	private final String databaseOnExceptionErrorCodes;
	private final boolean databaseShareEnable;
	private final boolean databaseShareCloseEnable;
	private final String databaseUserPrefix;
	private final String dbAuthentication;
	private final String dbAuthorization;
	private final String dbManagerTypeDefault;
	private final DbspaceStrategy dbspaceStrategy;
	private final boolean deletePreparedStatementCacheEnable;
	private final String documentIdAlgorithm;
	private final boolean documentIdIndexEnable;
	private final String documentIdIndexType;
	private final int fragmentCount;
	private final String include;
	private final boolean indexCacheEnable;
	private final int indexCacheUpdateInterval;
	private final String informixVersionOverride;
	private final boolean insertBatchEnable;
	private final boolean insertBatchQueueEnable;
	private final int insertBatchQueueFlushInterval;
	private final boolean insertCursorCloseEnable;
	private final boolean insertPreparedStatementCacheEnable;
	private final String jdbcAfterNewConnectionCreation;
	/**
	 * Holds a java.sql.Connection isolation constant, read from either a number or a level name;
	 * see getJdbcTransactionIsolation for how text becomes a level.
	 */
	private final int jdbcTransactionIsolationDefault;
	private final boolean listenerCommandsEnable;
	private final String listenerHostName;
	private final String listenerHttpHeaders;
	private final int listenerIdleTimeout;
	private final int listenerInputBufferSize;
	private final String listenerAdminIpAddress;
	private final boolean listenerHttpAccessControlAllowCredentials;
	private final String listenerHttpAccessControlAllowHeaders;
	private final String listenerHttpAccessControlAllowMethods;
	private final String listenerHttpAccessControlAllowOrigin;
	private final String listenerHttpAccessControlExposeHeaders;
	private final int listenerHttpAccessControlMaxAge;
	private final String listenerHttpCookieDomain;
	private final boolean listenerHttpCookieHttpOnly;
	private final int listenerHttpCookieLength;
	private final String listenerHttpCookieName;
	private final String listenerHttpCookiePath;
	private final boolean listenerHttpCookieSecure;
	private final int listenerHttpNonSslRedirectedPort;
	private final OnException listenerOnException;
	private final int listenerOutputBufferSize;
	private final boolean listenerPoolAdminEnable;
	private final int listenerPoolKeepAliveTime;
	private final int listenerPoolQueueSize;
	private final int listenerPoolSizeCore;
	private final int listenerPoolSizeMaximum;
	private final int listenerPort;
	private final int listenerSocketAcceptTimeout;
	private final int listenerSocketBacklog;
	private final int listenerSocketReadTimeout;
	private final String listenerSslAlgorithm;
	private final String listenerSslCiphers;
	private final boolean listenerSslEnable;
	private final String listenerSslKeyStoreFile;
	private final String listenerSslKeyStorePassword;
	private final String listenerSslKeyStoreType;
	private final String listenerSslProtocol;
	private final String listenerType;
	private final boolean listenerMbeanEnable;
	private final MongoAPIVersion mongoAPIVersion;
	private final boolean queryPreparedStatementCacheEnable;
	private final int responseDocumentsCountDefault;
	private final int responseDocumentsCountMaximum;
	private final int responseDocumentsSizeMaximum;
	private final boolean schemaValidateEnable;
	private final boolean securitySqlPassthrough;
	private final boolean shardingEnable;
	private final int stopWait ;
	private final boolean threadStatisticsEnable;
	/**
	 * Byte sizes parsed by ByteValue.valueOf; an unparsable setting silently falls back to the
	 * property default.
	 */
	private final ByteValue timeSeriesExtentFirst;
	private final ByteValue timeSeriesExtentNext;
	private final UpdateStrategy updateClientStrategy;
	private final String updateMode;	
	private final boolean updateOneEnable;
	private final boolean updatePreparedStatementCacheEnable;
	private final String url;
	/**
	 * Host and port split out of url by InformixUrl or JdbcUrl, depending on the URL prefix. A
	 * null host leads to the no-argument ServerAddress.
	 */
	private final String urlHostName;
	private final String urlPort;

	/**
	 * Built from the constructor's Properties argument; see the note where it is assigned.
	 */
	private final ConnectionPoolProperties poolProperties;
	private final DocumentIdAlgorithm documentIdAlgorithmInstance;
	/**
	 * After construction exactly one of this field and serverAddressException is non-null. The
	 * resolved address goes here; on an UnknownHostException the exception is kept instead so
	 * getServerAddress can rethrow it as the cause.
	 */
	private final ServerAddress serverAddress;
	private final UnknownHostException serverAddressException;
	/**
	 * Static, so it is shared by every instance in the JVM. Each instance built with the default
	 * url appends one more message, so duplicates pile up across constructions.
	 */
	private static final List<String> startupWarnings = new ArrayList<String>();

	/**
	 * Prints the default of every known key, listener and pool alike, not the values of any
	 * instance. The TreeSet sorts the keys alphabetically, so the printed order differs from the
	 * insertion order getAllProperties keeps.
	 */
	public static final void printAllProperties(PrintWriter pw) {
		ParameterPrettyPrinter ppp = new ParameterPrettyPrinter();
		Map<String, String> properties = getAllProperties();
		TreeSet<String> keys = new TreeSet<String>(properties.keySet());
		List<Parameter> parameters = new ArrayList<Parameter>(keys.size());
		for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
			String key = iterator.next();
			parameters.add(new ImmutableParameter(key, properties.get(key)));
		}
		ppp.print(pw, parameters);
	}

	/**
	 * Returns defaults only. The LinkedHashMap keeps insertion order (the false flag turns off
	 * access order): listener properties first, then pool properties. A pool key equal to a
	 * listener key would replace the value but keep its earlier position.
	 */
	public static final Map<String, String> getAllProperties() {
		Map<String, String> entries = new LinkedHashMap<String, String>(16, .75f, false);
		for (ListenerProperty property : ListenerProperty.values()) {
			entries.put(property.key(), property.defaultValue());
		}
		for (ConnectionPoolProperties.Property property : ConnectionPoolProperties.Property.values()) {
			entries.put(property.key(), property.defaultValue());
		}		
		return entries;
	}

	/**
	 * Collects settings as strings in the same key space the constructor reads. Validation happens
	 * only in the setters that check their argument; all typed parsing is deferred to the
	 * BaseOptions constructor that build() calls.
	 */
	public static class Builder {
		/**
		 * Table handed to BaseOptions on build(); filled by defaults, then the include file, then
		 * the base properties, then any setter calls in the order they are made.
		 */
		private Properties properties = new Properties();
		
		/**
		 * Uses the same settings file as the no-argument BaseOptions constructor: the
		 * system-property path if set, otherwise nosql.properties relative to the working
		 * directory.
		 */
		public Builder() {
			this(getDefaultSettingsFile());
		}

		public Builder(File propertiesFile) {
			this(readPropertiesFromFile(propertiesFile));
		}

		/**
		 * Layers the table the same way the BaseOptions constructor does, so later setter calls
		 * override values from the base, the include file and the defaults alike.
		 */
		public Builder(Properties base) {
			initializeProperties();
			// Uses the static lookup with a null logger, so nothing is traced here. A system
			// property can still name the include file, and the value comes back trimmed.
			String includePath = BaseOptions.getValue(ListenerProperty.INCLUDE, base, null);
			// Because the value is trimmed, an empty or whitespace-only include means no include
			// file is read.
			if (includePath.trim().length() > 0) {
				File includeFile = new File(includePath);
				Properties includeProperties = readPropertiesFromFile(includeFile);
				PropertiesUtils.copyAllProperties(includeProperties, properties);
			}
			// Copied after the include file so that base keys win over both the included values
			// and the defaults.
			PropertiesUtils.copyAllProperties(base, properties);
		}
		private void initializeProperties() {
			for (ListenerProperty p : ListenerProperty.values()) {
				setDefaultValue(p);
			}
		}
		private Builder setDefaultValue(ListenerProperty property) {
			properties.put(property.key(), property.defaultValue());
			return this;
		}

		/**
		 * Each overload stores the value as its string form, for example 27017 becomes "27017" and
		 * true becomes "true". The constructor parses these strings back into typed fields.
		 */
		private Builder setValue(ListenerProperty property, String value) {
			properties.put(property.key(), value);
			return this;
		}
		private Builder setValue(ListenerProperty property, int value) {
			properties.put(property.key(), Integer.toString(value));
			return this;
		}
	
		private Builder setValue(ListenerProperty property, long value) {
			properties.put(property.key(), Long.toString(value));
			return this;
		}		
		private Builder setValue(ListenerProperty property, boolean value) {
			properties.put(property.key(), Boolean.toString(value));
			return this;
		}
		public Builder authenticationEnable(boolean authenticationEnable) {
			return setValue(ListenerProperty.AUTHENTICATION_ENABLE, authenticationEnable);
		}	
		public Builder authenticationLocalhostBypassEnable(boolean authenticationLocalhostBypassEnable) {
			return setValue(ListenerProperty.AUTHENTICATION_LOCALHOST_BYPASS_ENABLE, authenticationLocalhostBypassEnable);
		}
		public Builder collectionDescriptorFactory(String collectionDescriptorFactory) {
			return setValue(ListenerProperty.COLLECTION_DESCRIPTOR_FACTORY, collectionDescriptorFactory);
		}
		public Builder collectionCacheEnable(boolean collectionCacheEnable) {
			return setValue(ListenerProperty.COLLECTION_CACHE_ENABLE, collectionCacheEnable);
		}		
		public Builder collectionInformixOptions(String collectionInformixOptions) {
			return setValue(ListenerProperty.COLLECTION_INFORMIX_OPTIONS, collectionInformixOptions);
		}
		public Builder collectionInformixOptionsValidate(boolean collectionInformixOptionsValidate) {
			return setValue(ListenerProperty.COLLECTION_INFORMIX_OPTIONS_VALIDATE, collectionInformixOptionsValidate);
		}
		public Builder commandEvalEnable(boolean commandEvalEnable) {
			return setValue(ListenerProperty.COMMAND_EVAL_ENABLE, commandEvalEnable);
		}	
		public Builder commandListDatabasesSizeStrategy(String commandListDatabasesSizeStrategy) {
			return setValue(ListenerProperty.COMMAND_LISTDATABASES_SIZESTRATEGY, commandListDatabasesSizeStrategy);
		}		
		public Builder compatibleMaxBsonObjectSizeEnable( boolean compatibleMaxBsonObjectSizeEnable ) {
			return setValue(ListenerProperty.COMPATIBLE_MAX_BSON_OBJECT_SIZE_ENABLE, compatibleMaxBsonObjectSizeEnable);
		}	
		public Builder compressionEnable(boolean compressionEnabled) {
			return setValue(ListenerProperty.COMPRESSION_ENABLE, compressionEnabled);
		}	
		public Builder connectivityVerificationEnable(boolean connectivityVerificationEnable) {
			return setValue(ListenerProperty.CONNECTIVITY_VERIFICATION_ENABLE, connectivityVerificationEnable);
		}
		public Builder databaseBufferEnable(boolean databaseBufferEnable) {
			return setValue(ListenerProperty.DATABASE_BUFFER_ENABLE, databaseBufferEnable);
		}
		public Builder databaseCacheEnable(boolean databaseCacheEnable) {
			return setValue(ListenerProperty.DATABASE_CACHE_ENABLE, databaseCacheEnable);
		}
		public Builder databaseCreateEnable(boolean databaseCreationEnable) {
			return setValue(ListenerProperty.DATABASE_CREATE_ENABLE, databaseCreationEnable);
		}
		/**
		 * A null argument throws NullPointerException before the trim check; a whitespace-only
		 * argument throws IllegalArgumentException. A valid value is stored untrimmed, and the
		 * constructor's lookup trims it.
		 */
		public Builder databaseDbspace(String databaseDbspace) {
			if (null == databaseDbspace)
				throw new NullPointerException("database dbspace must not be null");
			if (databaseDbspace.trim().length() == 0)
				throw new IllegalArgumentException("database dbspace must not be an empty string");
			return setValue(ListenerProperty.DATABASE_DBSPACE, databaseDbspace);
		}
		public Builder databaseLocaleDefault(String databaseLocaleDefault) {
			return setValue(ListenerProperty.DATABASE_LOCALE_DEFAULT, databaseLocaleDefault);
		}
		public Builder databaseLogEnable(boolean databaseLogEnable) {
			return setValue(ListenerProperty.DATABASE_LOG_ENABLE, databaseLogEnable);
		}
		public Builder databaseOnExceptionErrorCodes(String databaseOnExceptionErrorCodes) {
			return setValue(ListenerProperty.DATABASE_ON_EXCEPTION_ERROR_CODES, databaseOnExceptionErrorCodes);
		}		
		public Builder databaseShareEnable(boolean databaseShareEnable) {
			return setValue(ListenerProperty.DATABASE_SHARE_ENABLE, databaseShareEnable);
		}	
		public Builder databaseShareCloseEnable(boolean databaseShareCloseEnable) {
			return setValue(ListenerProperty.DATABASE_SHARE_CLOSE_ENABLE, databaseShareCloseEnable);
		}	
		public Builder databaseUserPrefix(String databaseUserPrefix) {
			return setValue(ListenerProperty.DATABASE_USER_PREFIX, databaseUserPrefix);
		}	
		public Builder dbManagerTypeDefault(String dbManagerTypeDefault) {
			return setValue(ListenerProperty.DB_MANAGER_TYPE_DEFAULT, dbManagerTypeDefault);
		}
		/**
		 * The parse result is thrown away: the call only validates. If parsing throws, the
		 * exception propagates and nothing is stored.
		 */
		public Builder dbspaceStrategy(String dbspaceStrategy) {
			DbspaceStrategy.parseDbspaceStrategy(dbspaceStrategy);
			return setValue(ListenerProperty.DBSPACE_STRATEGY, dbspaceStrategy);
		}		
		public Builder deletePreparedStatementCacheEnable(boolean deletePreparedStatementCacheEnable) {
			return setValue(ListenerProperty.DELETE_PREPAREDSTATEMENT_CACHE_ENABLE, deletePreparedStatementCacheEnable);
		}
		/**
		 * Only blankness is checked here; the name is turned into a DocumentIdAlgorithm by
		 * getByKey in the constructor.
		 */
		public Builder documentIdAlgorithm(String documentIdAlgorithm) {
			if (null == documentIdAlgorithm)
				throw new NullPointerException("document id algorithm name must not be null");
			if (documentIdAlgorithm.trim().length() == 0)
				throw new IllegalArgumentException("document id algorithm name must not be an empty string");
			return setValue(ListenerProperty.DOCUMENT_ID_ALGORITHM, documentIdAlgorithm);
		}	
		public Builder documentIdIndexEnable(boolean documentIdIndexEnable) {
			return setValue(ListenerProperty.DOCUMENT_ID_INDEX_ENABLE, documentIdIndexEnable);
		}		
		public Builder documentIdIndexType(String documentIdIndexType) {
			return setValue(ListenerProperty.DOCUMENT_ID_INDEX_TYPE, documentIdIndexType);
		}
		/**
		 * Zero is accepted; only negative counts are rejected.
		 */
		public Builder fragmentCount(int fragmentCount) {
			if (fragmentCount < 0)
				throw new IllegalArgumentException("fragment count must be greater than or equal to zero");
			return setValue(ListenerProperty.FRAGMENT_COUNT, fragmentCount);
		}
		public Builder include(String include) {
			return setValue(ListenerProperty.INCLUDE, include);
		}
		public Builder indexCacheEnable(boolean indexCacheEnable) {
			return setValue(ListenerProperty.INDEX_CACHE_ENABLE, indexCacheEnable);
		}
		public Builder indexCacheUpdateInterval(int indexCacheUpdateInterval) {
			return setValue(ListenerProperty.INDEX_CACHE_UPDATE_INTERVAL, indexCacheUpdateInterval);
		}
		public Builder informixVersionOverride(String informixVersionOverride) {
			return setValue(ListenerProperty.INFORMIX_VERSION_OVERRIDE, informixVersionOverride);
		}
		public Builder insertBatchEnable(boolean insertBatchEnable) {
			return setValue(ListenerProperty.INSERT_BATCH_ENABLE, insertBatchEnable);
		}
		public Builder insertBatchQueueEnable(boolean insertBatchQueueEnable) {
			return setValue(ListenerProperty.INSERT_BATCH_QUEUE_ENABLE, insertBatchQueueEnable);
		}	
		public Builder insertBatchQueueFlushInterval(int insertBatchQueueFlushInterval) {
			return setValue(ListenerProperty.INSERT_BATCH_QUEUE_FLUSH_INTERVAL, insertBatchQueueFlushInterval);
		}		
		public Builder insertCursorCloseEnable(boolean insertCursorCloseEnable) {
			return setValue(ListenerProperty.INSERT_CURSOR_CLOSE_ENABLE, insertCursorCloseEnable);
		}
		public Builder insertPreparedStatementCacheEnable(boolean insertPreparedStatementCacheEnable) {
			return setValue(ListenerProperty.INSERT_PREPAREDSTATEMENT_CACHE_ENABLE, insertPreparedStatementCacheEnable);
		}
		public Builder listenerAdminIpAddress(String listenerAdminIpAddress) {
			return setValue(ListenerProperty.LISTENER_ADMIN_IPADDRESS, listenerAdminIpAddress);
		}		
		public Builder listenerAuthenticationTimeout(int listenerAuthenticationTimeout) {
			return setValue(ListenerProperty.LISTENER_AUTHENTICATION_TIMEOUT, listenerAuthenticationTimeout);
		}	
		public Builder listenerCommandsEnable(boolean listenerCommandsEnable) {
			return setValue(ListenerProperty.LISTENER_COMMANDS_ENABLE, listenerCommandsEnable);
		}		
		/**
		 * Stored under DATABASE_CONNECTION_STRATEGY, which the constructor reads into
		 * databaseConnectionStrategy and getDatabaseConnectionStrategy returns.
		 */
		public Builder listenerConnectionStrategy(String listenerConnectionStrategy) {
			return setValue(ListenerProperty.DATABASE_CONNECTION_STRATEGY, listenerConnectionStrategy);
		}	
		public Builder listenerHostName(String listenerHostName) {
			return setValue(ListenerProperty.LISTENER_HOSTNAME, listenerHostName);
		}
		public Builder listenerHttpAccessControlAllowCredentials(boolean listenerHttpAccessControlAllowCredentials) {
			return setValue(ListenerProperty.LISTENER_HTTP_ACCESS_CONTROL_ALLOW_CREDENTIALS, listenerHttpAccessControlAllowCredentials);
		}
		public Builder listenerHttpAccessControlAllowHeaders(String listenerHttpAccessControlAllowHeaders) {
			return setValue(ListenerProperty.LISTENER_HTTP_ACCESS_CONTROL_ALLOW_HEADERS, listenerHttpAccessControlAllowHeaders);
		}
		public Builder listenerHttpAccessControlAllowMethods(String listenerHttpAccessControlAllowMethods) {
			return setValue(ListenerProperty.LISTENER_HTTP_ACCESS_CONTROL_ALLOW_METHODS, listenerHttpAccessControlAllowMethods);
		}
		public Builder listenerHttpAccessControlAllowOrigin(String listenerHttpAccessControlAllowOrigin) {
			return setValue(ListenerProperty.LISTENER_HTTP_ACCESS_CONTROL_ALLOW_ORIGIN, listenerHttpAccessControlAllowOrigin);
		}
		public Builder listenerHttpAccessControlExposeHeaders(String listenerHttpAccessControlExposeHeaders) {
			return setValue(ListenerProperty.LISTENER_HTTP_ACCESS_CONTROL_EXPOSE_HEADERS, listenerHttpAccessControlExposeHeaders);
		}
		/**
		 * Takes a string even though the field is an int. The constructor parses it with
		 * getIntegerValue, so for example "600s" quietly becomes the property default.
		 */
		public Builder listenerHttpAccessControlMaxAge(String listenerHttpAccessControlMaxAge) {
			return setValue(ListenerProperty.LISTENER_HTTP_ACCESS_CONTROL_MAX_AGE, listenerHttpAccessControlMaxAge);
		}
		public Builder listenerHttpHeaders(String listenerHttpHeaders) {
			return setValue(ListenerProperty.LISTENER_HTTP_HEADERS, listenerHttpHeaders);
		}
		public Builder listenerHttpCookieDomain(String cookieDomain) {
			return setValue(ListenerProperty.LISTENER_HTTP_COOKIE_DOMAIN, cookieDomain);
		}
		public Builder listenerHttpCookieHttpOnly(boolean cookieHttpOnly) {
			return setValue(ListenerProperty.LISTENER_HTTP_COOKIE_HTTPONLY, cookieHttpOnly);
		}
		public Builder listenerHttpCookieLength(int cookieLength) {
			return setValue(ListenerProperty.LISTENER_HTTP_COOKIE_LENGTH, cookieLength);
		}
		public Builder listenerHttpCookieName(String cookieName) {
			return setValue(ListenerProperty.LISTENER_HTTP_COOKIE_NAME, cookieName);
		}
		public Builder listenerHttpCookiePath(String cookiePath) {
			return setValue(ListenerProperty.LISTENER_HTTP_COOKIE_PATH, cookiePath);
		}
		public Builder listenerHttpCookieSecure(boolean cookieSecure) {
			return setValue(ListenerProperty.LISTENER_HTTP_COOKIE_SECURE, cookieSecure);
		}
		public Builder listenerIdleTimeout(int listenerIdleTimeout) {
			return setValue(ListenerProperty.LISTENER_IDLE_TIMEOUT, listenerIdleTimeout);
		}		
		/**
		 * Stores the enum's string form, which the constructor turns back into a value with
		 * OnException.parse. A null argument fails with NullPointerException on toString.
		 */
		public Builder listenerOnException(OnException onException) {
			return setValue(ListenerProperty.LISTENER_ON_EXCEPTION, onException.toString());
		}
		
		/**
		 * Zero is accepted; only negative values are rejected.
		 */
		public Builder listenerPoolKeepAliveTime(int listenerPoolKeepAliveTime) {
			if (listenerPoolKeepAliveTime < 0)
				throw new IllegalArgumentException("listener pool keep alive time size must be greater than or equal to zero");
			return setValue(ListenerProperty.LISTENER_POOL_KEEPALIVETIME, listenerPoolKeepAliveTime);
		}
		public Builder listenerOutputBufferSize(int listenerSendBufferSize) {
			return setValue(ListenerProperty.LISTENER_OUTPUT_BUFFER_SIZE, listenerSendBufferSize);
		}
		public Builder listenerPoolAdminEnable( boolean listenerPoolAdminEnable ) {
			return setValue(ListenerProperty.LISTENER_POOL_ADMIN_ENABLE, listenerPoolAdminEnable);
		}
		public Builder listenerPoolQueueSize(int listenerPoolQueueSize) {
			if (listenerPoolQueueSize < 0)
				throw new IllegalArgumentException("listener pool queue size must be greater than or equal to zero");
			return setValue(ListenerProperty.LISTENER_POOL_QUEUE_SIZE, listenerPoolQueueSize);
		}	
		/**
		 * Core and maximum pool sizes must each be at least 1. The two setters check their own
		 * argument only.
		 */
		public Builder listenerPoolSizeCore(int listenerPoolSizeCore) {
			if (listenerPoolSizeCore <= 0)
				throw new IllegalArgumentException("listener pool size core must be greater than zero");
			return setValue(ListenerProperty.LISTENER_POOL_SIZE_CORE, listenerPoolSizeCore);
		}
		public Builder listenerPoolSizeMaximum(int listenerPoolSizeMaximum) {
			if (listenerPoolSizeMaximum <= 0)
				throw new IllegalArgumentException("listener pool size maximum must be greater than zero");
			return setValue(ListenerProperty.LISTENER_POOL_SIZE_MAXIMUM, listenerPoolSizeMaximum);
		}
		/**
		 * The accepted range is 0 to 65535 inclusive. For example, 0 passes and 65536 throws
		 * IllegalArgumentException.
		 */
		public Builder listenerPort(int listenerPort) {
			if (listenerPort < 0)
				throw new IllegalArgumentException("listener port must be greater than zero");
			if (listenerPort > TCP_PORT_MAXIMUM)
				throw new IllegalArgumentException("listener port must be less than or equal to " + TCP_PORT_MAXIMUM);
			return setValue(ListenerProperty.LISTENER_PORT, listenerPort);
		}
		public Builder listenerInputBufferSize(int listenerReceiveBufferSize) {
			return setValue(ListenerProperty.LISTENER_INPUT_BUFFER_SIZE, listenerReceiveBufferSize);
		}
		public Builder listenerSocketAcceptTimeout(int listenerSocketAcceptTimeout) {
			return setValue(ListenerProperty.LISTENER_SOCKET_ACCEPT_TIMEOUT, listenerSocketAcceptTimeout);
		}
		public Builder listenerSocketBacklog(int listenerSocketBacklog) {
			return setValue(ListenerProperty.LISTENER_SOCKET_BACKLOG, listenerSocketBacklog);
		}	
		public Builder listenerSocketReadTimeout(int listenerSocketReadTimeout) {
			return setValue(ListenerProperty.LISTENER_SOCKET_READ_TIMEOUT, listenerSocketReadTimeout);
		}						
		public Builder listenerSslAlgorithm(String algorithm) {
			return setValue(ListenerProperty.LISTENER_SSL_ALGORITHM, algorithm);
		}	
		public Builder listenerSslCiphers(String ciphers) {
			return setValue(ListenerProperty.LISTENER_SSL_CIPHERS, ciphers);
		}	
		public Builder listenerSslEnable(boolean listenerSslEnable) {
			return setValue(ListenerProperty.LISTENER_SSL_ENABLE, listenerSslEnable);
		}
		public Builder listenerSslKeyStoreFile(String file) {
			return setValue(ListenerProperty.LISTENER_SSL_KEYSTORE_FILE, file);
		}
		public Builder listenerSslKeyStorePassword(String password) {
			return setValue(ListenerProperty.LISTENER_SSL_KEYSTORE_PASSWORD, password);
		}
		public Builder listenerSslKeyStoreType(String type) {
			return setValue(ListenerProperty.LISTENER_SSL_KEYSTORE_TYPE, type);
		}
		public Builder listenerSslProtocol(String protocol) {
			return setValue(ListenerProperty.LISTENER_SSL_PROTOCOL, protocol);
		}				
		/**
		 * Null throws NullPointerException, but an empty string is stored as given.
		 */
		public Builder listenerType(String listenerType) {
			if (null == listenerType)
				throw new NullPointerException("listener type must not be null");
			return setValue(ListenerProperty.LISTENER_TYPE, listenerType);
		}	
		/**
		 * Validates by parsing and discards the result; a parse failure propagates before anything
		 * is stored.
		 */
		public Builder mongoAPIVersion( String mongoAPIVersion ) {
			MongoAPIVersion.parseVersion(mongoAPIVersion)  ; 
			return setValue(ListenerProperty.MONGO_API_VERSION , mongoAPIVersion);
		}	
		public Builder queryPreparedStatementCacheEnable( boolean queryPreparedStatementCacheEnable  ) {
			return setValue(ListenerProperty.QUERY_PREPAREDSTATEMENT_CACHE_ENABLE , queryPreparedStatementCacheEnable);
		}			
		public Builder responseDocumentsCountDefault(int responseDocumentsCountDefault) {
			return setValue(ListenerProperty.RESPONSE_DOCUMENTS_COUNT_DEFAULT, responseDocumentsCountDefault);
		}	
		public Builder responseDocumentsCountMaximum(int responseDocumentsCountMaximum) {
			return setValue(ListenerProperty.RESPONSE_DOCUMENTS_COUNT_MAXIMUM, responseDocumentsCountMaximum);
		}	
		public Builder responseDocumentsSizeMaximum(int responseDocumentsSizeMaximum) {
			return setValue(ListenerProperty.RESPONSE_DOCUMENTS_SIZE_MAXIMUM, responseDocumentsSizeMaximum);
		}				
		public Builder schemaValidateEnable(boolean schemaValidateEnable) {
			return setValue(ListenerProperty.SCHEMA_VALIDATE_ENABLE, schemaValidateEnable);
		}						
		public Builder securitySqlPassthrough(boolean securitySqlPassthrough) {
			return setValue(ListenerProperty.SECURITY_SQL_PASSTHROUGH, securitySqlPassthrough);
		}		
		public Builder shardingEnable( boolean shardingEnable) {
			return setValue(ListenerProperty.SHARDING_ENABLE, shardingEnable);
		}			
		public Builder stopWait( int stopWait ) {
			return setValue(ListenerProperty.STOP_WAIT, stopWait);
		}
		public Builder threadStatisticsEnable( boolean threadStatisticsEnable ) {
			return setValue(ListenerProperty.THREADSTATISTICS_ENABLE, threadStatisticsEnable);
		}			
		/**
		 * Same validate-then-store pattern as dbspaceStrategy: the parsed strategy is discarded,
		 * and an invalid name throws before the table changes.
		 */
		public Builder updateClientStrategy( String updateClientStrategy ) {
			UpdateStrategy.parseUpdateStrategy(updateClientStrategy); 
			return setValue(ListenerProperty.UPDATE_CLIENT_STRATEGY, updateClientStrategy);
		}
		public Builder updateMode(String updateMode) {
			return setValue(ListenerProperty.UPDATE_MODE, updateMode);
		}							
		public Builder updateOneEnable(boolean updateOneEnable) {
			return setValue(ListenerProperty.UPDATE_ONE_ENABLE, updateOneEnable);
		}	
		/**
		 * A null url throws NullPointerException and a whitespace-only one throws
		 * IllegalArgumentException. The prefix that decides how the constructor parses the URL is
		 * not checked here.
		 */
		public Builder url(String url) {
			if (null == url)
				throw new NullPointerException("url must not be null");
			if (url.trim().length() == 0)
				throw new IllegalArgumentException("url must not be an empty string");
			return setValue(ListenerProperty.URL, url);
		}				
		/**
		 * Records "builder" as the configuration source only when that key is absent from the
		 * table. Each call creates a new BaseOptions from the same table, and that constructor
		 * resolves and merges the include file again.
		 */
		public BaseOptions build() {
			if (!properties.containsKey(ListenerProperty.CONFIGURATION_SOURCE.key()))
				properties.put(ListenerProperty.CONFIGURATION_SOURCE.key(), "builder");
			return new BaseOptions(properties);
		}	
	}

	/**
	 * Reads the file named by getDefaultSettingsFileName.
	 */
	public BaseOptions() {
		this(getDefaultSettingsFile());
	}
	
	private static File getDefaultSettingsFile() {
		return new File(getDefaultSettingsFileName());
	}
	
	/**
	 * A system property, when set, overrides the file name; otherwise a relative name is used,
	 * resolved against the JVM working directory.
	 */
	public static final String getDefaultSettingsFileName() {
		String path = System.getProperty("com.ibm.nosql.informix.properties.file");
		if (path != null)
			return path;
		return "nosql.properties";
	}

	/**
	 * Loads the file and records its URI as the configuration source before delegating to the
	 * Properties constructor.
	 */
	public BaseOptions(File propertiesFile) {
		this(readPropertiesFromFile(propertiesFile));
	}

	/**
	 * The configuration source key is overwritten with the file's URI. Any value for that key
	 * written inside the file itself is therefore replaced.
	 */
	private static final Properties readPropertiesFromFile(File propertiesFile) {
		Properties properties = PropertiesUtils.getPropertiesFromFile(propertiesFile, true);
		properties.put(ListenerProperty.CONFIGURATION_SOURCE.key(), propertiesFile.toURI().toString());
		return properties;
	}
	
	/**
	 * Precedence from lowest to highest: built-in defaults, the include file, the caller's
	 * properties, and then any JVM system property found at lookup time.
	 */
	protected BaseOptions(Properties properties) {
		logger = LoggerFactory.getLogger(BaseOptions.class);

		loadDefaultProperties();	// chains are loaded in following order
		// The include path is read from the caller's properties (or a system property), not from
		// the merged table. So only one level of include is followed: an include key inside the
		// included file does not load another file.
		include = getValue(ListenerProperty.INCLUDE, properties, logger);		
		if (include.trim().length() > 0) {
			File includeFile = new File(include);
			Properties includeProperties = readPropertiesFromFile(includeFile);
			// Included values overwrite the defaults seeded by loadDefaultProperties.
			PropertiesUtils.copyAllProperties(includeProperties, this.properties);
		}
		// The caller's properties go last so that they win over both the include file and the
		// defaults.
		PropertiesUtils.copyAllProperties(properties, this.properties);

		// From here on, every plain field is read through the instance getValue helpers against
		// the merged table. Unparsable numbers and booleans fall back without a warning; the
		// strategy, version and update-strategy readers log one.
		buildInformation = new BuildInformation();
		authenticationEnable = getBooleanValue(ListenerProperty.AUTHENTICATION_ENABLE);
		authenticationLocalhostBypassEnable = getBooleanValue(ListenerProperty.AUTHENTICATION_LOCALHOST_BYPASS_ENABLE);
		collectionDescriptorFactoryName = getValue(ListenerProperty.COLLECTION_DESCRIPTOR_FACTORY);	// must precede collectionDescriptorFactory
		collectionCacheEnable = getBooleanValue(ListenerProperty.COLLECTION_CACHE_ENABLE);
		collectionInformixOptions = getValue(ListenerProperty.COLLECTION_INFORMIX_OPTIONS);
		collectionInformixOptionsValidate = getBooleanValue(ListenerProperty.COLLECTION_INFORMIX_OPTIONS_VALIDATE);
		commandEvalEnable = getBooleanValue(ListenerProperty.COMMAND_EVAL_ENABLE );
		commandListDatabasesSizeStrategy =  getValue(ListenerProperty.COMMAND_LISTDATABASES_SIZESTRATEGY);
		compatibleMaxBsonObjectSizeEnable = getBooleanValue(ListenerProperty.COMPATIBLE_MAX_BSON_OBJECT_SIZE_ENABLE);
		compressionEnabled = getBooleanValue(ListenerProperty.COMPRESSION_ENABLE);
		configurationSource = getValue(ListenerProperty.CONFIGURATION_SOURCE);
		connectivityVerificationEnable = getBooleanValue(ListenerProperty.CONNECTIVITY_VERIFICATION_ENABLE);
		databaseBufferEnable = getBooleanValue(ListenerProperty.DATABASE_BUFFER_ENABLE);
		databaseCacheEnable = getBooleanValue(ListenerProperty.DATABASE_CACHE_ENABLE);
		databaseConnectionStrategy = getValue(ListenerProperty.DATABASE_CONNECTION_STRATEGY);
		databaseCreateEnable = getBooleanValue(ListenerProperty.DATABASE_CREATE_ENABLE);
		databaseDbspace = getValue(ListenerProperty.DATABASE_DBSPACE);
		databaseLocaleDefault = getValue(ListenerProperty.DATABASE_LOCALE_DEFAULT);
		databaseLogEnable = getBooleanValue(ListenerProperty.DATABASE_LOG_ENABLE);
		databaseOnExceptionErrorCodes = getValue(ListenerProperty.DATABASE_ON_EXCEPTION_ERROR_CODES);
		databaseShareEnable = getBooleanValue(ListenerProperty.DATABASE_SHARE_ENABLE);
		databaseShareCloseEnable= getBooleanValue(ListenerProperty.DATABASE_SHARE_CLOSE_ENABLE);
		databaseUserPrefix = getValue(ListenerProperty.DATABASE_USER_PREFIX);
		dbAuthentication = getValue(ListenerProperty.DB_AUTHENTICATION);
		dbAuthorization = getValue(ListenerProperty.DB_AUTHORIZATION);
		dbManagerTypeDefault = getValue(ListenerProperty.DB_MANAGER_TYPE_DEFAULT);
		dbspaceStrategy = getDbspaceStrategy(ListenerProperty.DBSPACE_STRATEGY);
		deletePreparedStatementCacheEnable = getBooleanValue(ListenerProperty.DELETE_PREPAREDSTATEMENT_CACHE_ENABLE);
		documentIdAlgorithm = getValue(ListenerProperty.DOCUMENT_ID_ALGORITHM);
		documentIdIndexEnable = getBooleanValue(ListenerProperty.DOCUMENT_ID_INDEX_ENABLE);
		documentIdIndexType = getValue(ListenerProperty.DOCUMENT_ID_INDEX_TYPE);
		fragmentCount = getIntegerValue(ListenerProperty.FRAGMENT_COUNT);
		indexCacheEnable = getBooleanValue(ListenerProperty.INDEX_CACHE_ENABLE);
		indexCacheUpdateInterval = getIntegerValue(ListenerProperty.INDEX_CACHE_UPDATE_INTERVAL);
		informixVersionOverride = getValue(ListenerProperty.INFORMIX_VERSION_OVERRIDE);
		insertBatchEnable = getBooleanValue(ListenerProperty.INSERT_BATCH_ENABLE);
		insertBatchQueueEnable = getBooleanValue(ListenerProperty.INSERT_BATCH_QUEUE_ENABLE);
		insertBatchQueueFlushInterval = getIntegerValue(ListenerProperty.INSERT_BATCH_QUEUE_FLUSH_INTERVAL);
		insertCursorCloseEnable= getBooleanValue(ListenerProperty.INSERT_CURSOR_CLOSE_ENABLE);
		insertPreparedStatementCacheEnable = getBooleanValue(ListenerProperty.INSERT_PREPAREDSTATEMENT_CACHE_ENABLE);
		jdbcAfterNewConnectionCreation = getValue(ListenerProperty.JDBC_AFTERNEWCONNECTIONCREATION);
		jdbcTransactionIsolationDefault = getJdbcTransactionIsolation( ListenerProperty.JDBC_TRANSACTION_ISOLATION_DEFAULT );
		listenerAdminIpAddress =  getValue(ListenerProperty.LISTENER_ADMIN_IPADDRESS );
		listenerPoolAdminEnable = getBooleanValue(ListenerProperty.LISTENER_POOL_ADMIN_ENABLE );
		listenerCommandsEnable = getBooleanValue(ListenerProperty.LISTENER_COMMANDS_ENABLE);
		listenerHttpAccessControlAllowCredentials = getBooleanValue(ListenerProperty.LISTENER_HTTP_ACCESS_CONTROL_ALLOW_CREDENTIALS);
		listenerHttpAccessControlAllowHeaders = getValue(ListenerProperty.LISTENER_HTTP_ACCESS_CONTROL_ALLOW_HEADERS);
		listenerHttpAccessControlAllowMethods = getValue(ListenerProperty.LISTENER_HTTP_ACCESS_CONTROL_ALLOW_METHODS);
		listenerHttpAccessControlAllowOrigin = getValue(ListenerProperty.LISTENER_HTTP_ACCESS_CONTROL_ALLOW_ORIGIN);
		listenerHttpAccessControlExposeHeaders = getValue(ListenerProperty.LISTENER_HTTP_ACCESS_CONTROL_EXPOSE_HEADERS);
		listenerHttpAccessControlMaxAge = getIntegerValue(ListenerProperty.LISTENER_HTTP_ACCESS_CONTROL_MAX_AGE);
		listenerHttpHeaders = getValue(ListenerProperty.LISTENER_HTTP_HEADERS);
		listenerHttpCookieDomain = getValue(ListenerProperty.LISTENER_HTTP_COOKIE_DOMAIN);
		listenerHttpCookieHttpOnly = getBooleanValue(ListenerProperty.LISTENER_HTTP_COOKIE_HTTPONLY);
		listenerHttpCookieLength = getIntegerValue(ListenerProperty.LISTENER_HTTP_COOKIE_LENGTH);
		listenerHttpCookieName = getValue(ListenerProperty.LISTENER_HTTP_COOKIE_NAME);
		listenerHttpCookiePath = getValue(ListenerProperty.LISTENER_HTTP_COOKIE_PATH);
		listenerHttpCookieSecure = getBooleanValue(ListenerProperty.LISTENER_HTTP_COOKIE_SECURE);
		listenerHttpNonSslRedirectedPort = getIntegerValue(ListenerProperty.LISTENER_HTTP_NONSSL_REDIRECTED_PORT);
		listenerHostName = getValue(ListenerProperty.LISTENER_HOSTNAME);
		listenerIdleTimeout = getIntegerValue(ListenerProperty.LISTENER_IDLE_TIMEOUT);	
		listenerMbeanEnable = getBooleanValue(ListenerProperty.LISTENER_MBEAN_ENABLE);
		listenerOnException = getOnException(ListenerProperty.LISTENER_ON_EXCEPTION);
		listenerPoolKeepAliveTime = getIntegerValue(ListenerProperty.LISTENER_POOL_KEEPALIVETIME);
		listenerPoolQueueSize = getIntegerValue(ListenerProperty.LISTENER_POOL_QUEUE_SIZE);
		listenerPoolSizeMaximum = getIntegerValue(ListenerProperty.LISTENER_POOL_SIZE_MAXIMUM);
		listenerPoolSizeCore = getIntegerValue(ListenerProperty.LISTENER_POOL_SIZE_CORE);
		listenerPort = getIntegerValue(ListenerProperty.LISTENER_PORT);
		listenerInputBufferSize = getIntegerValue(ListenerProperty.LISTENER_INPUT_BUFFER_SIZE);
		listenerOutputBufferSize = getIntegerValue(ListenerProperty.LISTENER_OUTPUT_BUFFER_SIZE);
		listenerSocketAcceptTimeout = getIntegerValue(ListenerProperty.LISTENER_SOCKET_ACCEPT_TIMEOUT);
		listenerSocketBacklog = getIntegerValue(ListenerProperty.LISTENER_SOCKET_BACKLOG);
		listenerSocketReadTimeout = getIntegerValue(ListenerProperty.LISTENER_SOCKET_READ_TIMEOUT);
		listenerSslAlgorithm=getValue(ListenerProperty.LISTENER_SSL_ALGORITHM);
		listenerSslCiphers = getValue(ListenerProperty.LISTENER_SSL_CIPHERS);
		listenerSslEnable = getBooleanValue(ListenerProperty.LISTENER_SSL_ENABLE);
		listenerSslKeyStoreFile = getValue(ListenerProperty.LISTENER_SSL_KEYSTORE_FILE);
		listenerSslKeyStorePassword = getValue(ListenerProperty.LISTENER_SSL_KEYSTORE_PASSWORD);
		listenerSslKeyStoreType = getValue(ListenerProperty.LISTENER_SSL_KEYSTORE_TYPE);
		listenerSslProtocol = getValue(ListenerProperty.LISTENER_SSL_PROTOCOL);
		listenerType = getValue(ListenerProperty.LISTENER_TYPE);
		mongoAPIVersion = getMongoAPIVersion( ListenerProperty.MONGO_API_VERSION  ) ;
		queryPreparedStatementCacheEnable = getBooleanValue(ListenerProperty.QUERY_PREPAREDSTATEMENT_CACHE_ENABLE);
		responseDocumentsCountDefault = getIntegerValue(ListenerProperty.RESPONSE_DOCUMENTS_COUNT_DEFAULT);
		responseDocumentsCountMaximum = getIntegerValue(ListenerProperty.RESPONSE_DOCUMENTS_COUNT_MAXIMUM);
		responseDocumentsSizeMaximum = getIntegerValue(ListenerProperty.RESPONSE_DOCUMENTS_SIZE_MAXIMUM);
		schemaValidateEnable=getBooleanValue(ListenerProperty.SCHEMA_VALIDATE_ENABLE); 
		securitySqlPassthrough=getBooleanValue(ListenerProperty.SECURITY_SQL_PASSTHROUGH); 
		shardingEnable = getBooleanValue(ListenerProperty.SHARDING_ENABLE); 
		stopWait = getIntegerValue(ListenerProperty.STOP_WAIT);
		threadStatisticsEnable = getBooleanValue(ListenerProperty.THREADSTATISTICS_ENABLE); 
		timeSeriesExtentFirst = getByteValue(ListenerProperty.TIMESERIES_EXTENT_FIRST);
		timeSeriesExtentNext = getByteValue(ListenerProperty.TIMESERIES_EXTENT_NEXT);
		updateClientStrategy= getUpdateClientStrategy( ListenerProperty.UPDATE_CLIENT_STRATEGY );
		updateMode= getValue(ListenerProperty.UPDATE_MODE);
		updateOneEnable=getBooleanValue(ListenerProperty.UPDATE_ONE_ENABLE);
		updatePreparedStatementCacheEnable = getBooleanValue(ListenerProperty.UPDATE_PREPAREDSTATEMENT_CACHE_ENABLE);
		url=getValue(ListenerProperty.URL); 

		// Must run after url is assigned; a default url appends a message to the shared static
		// warning list.
		checkForStartupWarnings();
		
		// The comparison is exact and case-sensitive, so "Dynamic" selects the static factory.
		if (collectionDescriptorFactoryName.equals("dynamic"))
			collectionDescriptorFactory = new DynamicCollectionDescriptorFactory();
		else
			collectionDescriptorFactory = new StaticCollectionDescriptorFactory();
		// Only URLs with this prefix are parsed by InformixUrl, which also receives the merged
		// table. A SQLException from it is wrapped in a RuntimeException, so a malformed Informix
		// URL makes construction fail.
		if (url.startsWith("jdbc:informix-sqli")) {
			try {
				InformixUrl ifxUrl = new InformixUrl(url, this.properties);
				urlHostName = ifxUrl.getHost();
				urlPort = ifxUrl.getPort();			
			} catch (SQLException e ) {
				throw new RuntimeException("Unable to create client settings", e);
			}
		}
		else {
			// Any other URL is split by JdbcUrl.
			JdbcUrl jdbcUrl = new JdbcUrl(url);
			urlHostName = jdbcUrl.getHostName();
			urlPort = jdbcUrl.getPort();
		}
	
		// Temporaries are used because the two final fields may be assigned only once, and the try
		// block can end at either constructor call.
		ServerAddress tmpServerAddress = null;
		UnknownHostException tmpUnknownHostException = null;
		try {
			if (null == urlHostName) {
				tmpServerAddress = new ServerAddress();
			}
			else {
				// The port string must be a decimal integer. Only UnknownHostException is caught,
				// so a NumberFormatException from parseInt escapes the constructor.
				tmpServerAddress = new ServerAddress(urlHostName, Integer.parseInt(urlPort));
			}
		} catch (UnknownHostException e) {
			tmpUnknownHostException = e;
		}
		if (tmpServerAddress == null) {
			serverAddress = null;
			serverAddressException = tmpUnknownHostException;
		}
		else {
			serverAddress = tmpServerAddress;
			serverAddressException = null;
		}
		// The parameter shadows the field here. The pool therefore sees the caller's properties as
		// passed, without the include-file entries or the defaults merged above.
		poolProperties = new ConnectionPoolProperties(properties);
		// Resolved once from the trimmed algorithm name; getDocumentIdAlgorithm returns this same
		// instance on every call.
		documentIdAlgorithmInstance = DocumentIdAlgorithm.getByKey(getDocumentIdAlgorithmName());
	}
	
	/**
	 * Compares the trimmed url with the default text. Because the list is static, constructing two
	 * instances with the default url yields two identical warnings.
	 */
	private void checkForStartupWarnings() {
		if (url.equals(ListenerProperty.URL.defaultValue())) {
			startupWarnings.add(MessageFormat.format("The url property was not specified in the config file.  Using the default url {0}", url));
		}
	}
	
	@Override
	public List<String> getStartupWarnings() {
		return startupWarnings;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}
		
	/**
	 * Seeds the table before any file is merged. The extra upper-case keys live in the same table,
	 * so include files or caller properties can override them, and InformixUrl receives them with
	 * everything else.
	 */
	private void loadDefaultProperties() {
		for (ListenerProperty property : ListenerProperty.values()) {
			properties.put(property.key(), property.defaultValue());
		}  
		properties.put("ENABLE_TYPE_CACHE", "true");
		properties.put("IFX_AUTOFREE", "0");
	
		properties.put("IFX_USEPUT", "1");
		properties.put("OPTOFC", "1");
		properties.put("FET_BUF_SIZE", "16384");	
		properties.put("IFX_LOCK_MODE_WAIT", "10");
		properties.put("LOGINTIMEOUT", "1000");
	}	

	/**
	 * Looks only at the system property and the built-in default, never at any file or table.
	 * Unlike getValue, the result is not trimmed.
	 */
	public static String getValueFromSystemOrDefault(ListenerProperty property) {
		String value = null;
		value = System.getProperty(property.getSystemKey());
		if (value == null) {
			value = property.defaultValue();
		}
		return value;
	}	

	/**
	 * Boolean.parseBoolean does not throw on a string; it returns true only for "true" in any
	 * letter case. So "yes" or "1" gives false, not the default.
	 */
	public static boolean getBooleanValueFromSystemOrDefault(ListenerProperty property) {
		try {
			String value = getValueFromSystemOrDefault(property);
			return Boolean.parseBoolean(value);
		} catch (Exception e) {
			return Boolean.parseBoolean(property.defaultValue());
		}
	}

	/**
	 * An unparsable value falls back to the default. For example, "abc" yields
	 * Integer.parseInt(defaultValue). If the default itself is not an integer, the exception from
	 * the catch block escapes.
	 */
	public static int getIntegerValueFromSystemOrDefault(ListenerProperty property) {
		try {
			String value = getValueFromSystemOrDefault(property);
			return Integer.parseInt(value);
		} catch (Exception e) {
			return Integer.parseInt(property.defaultValue());
		}
	}
	
	/**
	 * Logger-optional variant used before the instance logger and merged table exist. The source
	 * label is "default" when the value equals the default text and "file" otherwise, even when
	 * the value came from a Builder. The value is trimmed, so " 27017 " becomes "27017".
	 */
	private static String getValue(ListenerProperty property, Properties properties, Logger logger) {
		String value = null;
		String source = "system";
		value = System.getProperty(property.getSystemKey());
		if (null == value) {
			value = properties.getProperty(property.key(), property.defaultValue());
			if ((value != null) && (value.equals(property.defaultValue())))
				source = "default";
			else
				source = "file";
		}
		value = value.trim();
		if (logger != null) {
    		logger.trace("key : {}, value : {}, source : {}", property.key(), value, source);
		}
		return value;
	}	
	/**
	 * Same lookup order as the static variant, but against the merged table. The keystore password
	 * is replaced by asterisks in the trace line; the real value is still returned.
	 */
	private String getValue(ListenerProperty property) {
		String value = null;
		String source = "system";
		value = System.getProperty(property.getSystemKey());
		if (null == value) {
			value = properties.getProperty(property.key(), property.defaultValue());
			if ((value != null) && (value.equals(property.defaultValue())))
				source = "default";
			else
				source = "file";
		}
		value = value.trim();
    	logger.trace("key : {}, value : {}, source : {}", property.key(),
    			property == ListenerProperty.LISTENER_SSL_KEYSTORE_PASSWORD ? "********" : value, source);
		return value;
	}
	
	/**
	 * Any value other than "true" in any letter case yields false. The catch only covers
	 * exceptions raised by the lookup itself.
	 */
	private boolean getBooleanValue(ListenerProperty property) {
		try {
			String value = getValue(property);
			return Boolean.parseBoolean(value);
		} 
		catch (Exception e){
			return Boolean.parseBoolean(property.defaultValue());
		}
	}
	
	/**
	 * An unparsable size falls back to parsing the default text.
	 */
	private ByteValue getByteValue(ListenerProperty property) {
		try {
			String value = getValue(property);
			return ByteValue.valueOf(value);
		} 
		catch (Exception e){
			return ByteValue.valueOf(property.defaultValue());
		}
	}
	
	/**
	 * Input has been trimmed, so "  42 " parses to 42; "4 2" or "42.0" throws and falls back to
	 * the default.
	 */
	private int getIntegerValue(ListenerProperty property) {
		try {
			String value = getValue(property);
			return Integer.parseInt(value);
		} 
		catch (Exception e){
			return Integer.parseInt(property.defaultValue());	
		}
	}
	
	/**
	 * Same fallback rule as getIntegerValue, for long values.
	 */
	private long getLongValue(ListenerProperty property) {
		try {
			String value = getValue(property);
			return Long.parseLong(value);
		}
		catch (Exception e){
			return Long.parseLong(property.defaultValue());	
		}
	}
	
	/**
	 * On a parse failure this logs a warning and then parses the default. If the default itself
	 * fails to parse, that exception escapes the constructor.
	 */
	private DbspaceStrategy getDbspaceStrategy(ListenerProperty property) {
		try {
			String value = getValue(property);
			return DbspaceStrategy.parseDbspaceStrategy(value);
		}
		catch (Exception e) {
			logParseException(property, e);
			return DbspaceStrategy.parseDbspaceStrategy(property.defaultValue());
		}
	}
	
	/**
	 * Same warn-and-default pattern as getDbspaceStrategy.
	 */
	private MongoAPIVersion getMongoAPIVersion(ListenerProperty property) {
		try {
			String value = getValue(property);
			return MongoAPIVersion.parseVersion(value);
		}
		catch (Exception e) {
			logParseException(property, e);
			return MongoAPIVersion.parseVersion(property.defaultValue());
		}
	}
	
	/**
	 * Same warn-and-default pattern, for the client update strategy.
	 */
	private UpdateStrategy getUpdateClientStrategy(ListenerProperty property) {
		try {
			String value = getValue(property);
			return UpdateStrategy.parseUpdateStrategy(value);
		}
		catch (Exception e) {
			logParseException(property, e);
			return UpdateStrategy.parseUpdateStrategy(property.defaultValue());
		}
	}

	/**
	 * Falls back to the default without logging, unlike the three readers above.
	 */
	private OnException getOnException(ListenerProperty property) {
		try {
			String value = getValue(property);
			return OnException.parse(value);
		}
		catch (Exception e) {
			return OnException.parse(property.defaultValue());
		}
	}
	
	
	/**
	 * The default is parsed as a number first; if the default text is not numeric,
	 * READ_UNCOMMITTED is used as the fallback level.
	 */
	private int getJdbcTransactionIsolation(ListenerProperty property) {
		int defaultValue;
	try {
		defaultValue = Integer.parseInt(property.defaultValue());
	} catch (NumberFormatException e) {
		defaultValue = Connection.TRANSACTION_READ_UNCOMMITTED;
	}
	String s = getValue(property);
		Integer value = defaultValue;
		try {
			// A numeric value is kept as given with no range check. For example, "3" stays 3,
			// which getJdbcTransactionIsolationName reports as UNKNOWN.
			value = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			// Names are matched after upper-casing. For example, "read_committed" becomes
			// READ_COMMITTED and yields Connection.TRANSACTION_READ_COMMITTED (2). An unmatched
			// name such as "SNAPSHOT" keeps the default without any warning.
			s = s.toUpperCase();
			if (s.equals("READ_UNCOMMITTED"))			
				value = Connection.TRANSACTION_READ_UNCOMMITTED;
			else if (s.equals("READ_COMMITTED"))			
				value = Connection.TRANSACTION_READ_COMMITTED;
			else if (s.equals("REPEATABLE_READ"))			
				value = Connection.TRANSACTION_REPEATABLE_READ;
			else if (s.equals("SERIALIZABLE"))			
				value = Connection.TRANSACTION_SERIALIZABLE;			
		}
		return value;
	}
	
	/**
	 * Looks the raw value up again for the message, so each warning is preceded by one more trace
	 * line from getValue.
	 */
	private void logParseException(ListenerProperty property, Exception e) {
		logger.warn(MessageFormat.format("Exception parsing {0}={1}: {2}. Defaulting to {3}", property.name(), getValue(property), e, property.defaultValue()));
	}
	
	@Override
	public boolean isAuthenticationEnabled() {
		return authenticationEnable;
	}
	
	@Override
	public boolean isAuthenticationLocalhostBypassEnabled() {
		return authenticationLocalhostBypassEnable;
	}
	
	@Override
	public BuildInformation getBuildInformation() {
		return buildInformation;
	}


	@Override
	public ICollectionDescriptorFactory getCollectionDescriptorFactory() {
		return collectionDescriptorFactory;
	}

	@Override
	public boolean isCollectionCacheEnabled() {
		return collectionCacheEnable;
	}
	
	@Override
	public String getCollectionInformixOptions() {
		return collectionInformixOptions;
	}

	@Override
	public boolean isCollectionInformixOptionsValidate() {
		return collectionInformixOptionsValidate;
	}	
	
	@Override
	public boolean isCommandEvalEnabled() {
		return commandEvalEnable;
	}
	
	@Override
	public String getCommandListDatabasesSizeStrategy() {
		return commandListDatabasesSizeStrategy;
	}
	
	@Override
	public boolean isCompatibleMaxBsonObjectSizeEnabled() {
		return compatibleMaxBsonObjectSizeEnable;
	}

	@Override
	public int getMaxBsonObjectSize() {
		if (isCompatibleMaxBsonObjectSizeEnabled())
			return 16777216;
		return 268435456;
	}

	@Override
	public int getMaxMessageSize() {
		// max allowable bulk insert command size. basically 48 megabytes
		if (isCompatibleMaxBsonObjectSizeEnabled())
			return 48000000;
		// Without the compatibility flag the limit is 1073741824 bytes, 1024 × 1024 × 1024. The
		// compatible limit is a decimal 48,000,000, not 48 × 1024 × 1024.
		return 1073741824;
	}	
	@Override
	public boolean isCompressionEnabled() {
		return compressionEnabled;
	}

	@Override
	public String getConfigurationSource() {
		return configurationSource;
	}	
				
	@Override
	public boolean isConnectivityVerificationEnabled() {
		return connectivityVerificationEnable;
	}
	
	@Override
	public boolean isDatabaseBuffered() {
		return databaseBufferEnable;
    }
	
	@Override
	public boolean isDatabaseCacheEnabled() {
		return databaseCacheEnable;
	}

	@Override
	public String getDatabaseConnectionStrategy() {
		return databaseConnectionStrategy;
	}

	@Override
	public boolean isDatabaseCreationEnabled() {
		return databaseCreateEnable;
	}
	
	@Override
	public String getDatabaseDbspace() {
		return databaseDbspace;
	}

	@Override
	public boolean isDatabaseDbspaceDefault() {
		// Compares the trimmed configured value with the default text exactly, letter case
		// included.
		return getDatabaseDbspace().equals(ListenerProperty.DATABASE_DBSPACE.defaultValue());
	}

	@Override
	public String getDatabaseLocaleDefault() {
		return databaseLocaleDefault;
	}
	
	@Override
	public boolean isDatabaseLogged() {
		return databaseLogEnable;
	}
	
	@Override
	public String getDatabaseOnExceptionErrorCodes() {
		return databaseOnExceptionErrorCodes;
	}
	
	@Override
	public boolean isDatabaseShareEnabled() {
		return databaseShareEnable;
	}	

	@Override
	public boolean isDatabaseShareCloseEnabled() {
		return databaseShareCloseEnable;
	}
	
	@Override
	public String getDatabaseUserPrefix() {
		return databaseUserPrefix;
	}
	
	@Override
	public String getDBAuthentication() {
		return dbAuthentication;
	}
	
	@Override
	public String getDBAuthorization() {
		return dbAuthorization;
	}
	
	@Override
	public DbspaceStrategy getDbspaceStrategy() {
		return dbspaceStrategy;
	}
	
	@Override
	public String getDBManagerTypeDefault() {
		return dbManagerTypeDefault;
	}
	
	@Override
	public boolean isDebugEnabled() {
		// Asks the logger on every call, so the answer follows the logging configuration at call
		// time rather than at construction.
		return logger.isDebugEnabled();
	}	

	@Override
	public boolean isDeletePreparedStatementCacheEnabled() {
		return deletePreparedStatementCacheEnable;
	}

	@Override
	public String getDocumentIdAlgorithmName() {
		return documentIdAlgorithm;
	}
	@Override
	public DocumentIdAlgorithm getDocumentIdAlgorithm() {
		return documentIdAlgorithmInstance;
	}

	
	@Override
	public boolean isDocumentIdIndexEnabled() {
		return documentIdIndexEnable;
	}
	@Override
	public String getDocumentIdIndexType() {
		return documentIdIndexType;
	}

	@Override
	public int getFragmentCount() {
		return fragmentCount;
	}

	@Override
	public String getInclude() {
		return include;
	}
	
	@Override
	public boolean isIndexCacheEnabled() {
		return indexCacheEnable ;
	}
	
	@Override
	public int getIndexCacheUpdateInterval() {
		return indexCacheUpdateInterval ;
	}

	@Override
	public String getInformixVersionOverride() {
		return informixVersionOverride;
	}

	@Override
	public boolean isInsertBatchEnabled() {
		return insertBatchEnable;
	}

	@Override
	public boolean isInsertBatchQueueEnabled() {
		return insertBatchQueueEnable;
	}
	
	@Override
	public int getInsertBatchQueueFlushInterval() {
		return insertBatchQueueFlushInterval;
	}


	@Override
	public String getJdbcAfterNewConnectionCreation() {
		return jdbcAfterNewConnectionCreation;
	}
	
	@Override
	public int getJdbcTransactionIsolationDefault() {
		return jdbcTransactionIsolationDefault;
	}

	/**
	 * Maps a JDBC level back to a name. The parser above accepts four of these names but not NONE;
	 * level 0 can only be given as the number. Any other integer gives UNKNOWN.
	 */
	public static String getJdbcTransactionIsolationName(int level) {
		switch (level) {
		case Connection.TRANSACTION_NONE : 
			return "NONE";
		case Connection.TRANSACTION_READ_UNCOMMITTED : 
			return "READ_UNCOMMITTED";
		case Connection.TRANSACTION_READ_COMMITTED : 
			return "READ_COMMITTED";
		case Connection.TRANSACTION_REPEATABLE_READ  : 
			return "REPEATABLE_READ";
		case Connection.TRANSACTION_SERIALIZABLE :
			return "SERIALIZABLE";
		default:
			return  "UNKNOWN";
		}

	}
	@Override
	public boolean isInsertCursorCloseEnabled( ) {
		return insertCursorCloseEnable;
	}	
	
	@Override
	public boolean isInsertPreparedStatementCacheEnabled() {
		return insertPreparedStatementCacheEnable;
	}
	
	@Override
	public String getListenerAdminIpAddress() {
		return listenerAdminIpAddress;
	}	
	
	@Override
	public boolean isListenerPoolAdminEnabled() {
		return listenerPoolAdminEnable;
	}
	
	@Override
	public boolean areListenerCommandsEnabled() {
		return listenerCommandsEnable;
	}
	
	@Override
	public String getListenerHostName() {
		return listenerHostName;
	}	

	@Override
	public int getListenerIdleTimeout() {
		return listenerIdleTimeout;
	}	

	@Override
	public int getListenerInputBufferSize() {
		return listenerInputBufferSize;
	}	
	
	@Override
	public boolean isListenerMbeanEnabled() {
		return listenerMbeanEnable;
	}
	
	@Override
	public OnException getListenerOnException() {
		return listenerOnException ;
	}

	@Override
	public int getListenerOutputBufferSize() {
		return listenerOutputBufferSize;
	}
	
	@Override
	public int getListenerPoolKeepAliveTime() {
		return listenerPoolKeepAliveTime;
	}

	@Override
	public int getListenerPoolQueueSize() {
		return listenerPoolQueueSize;
	}
	
	@Override
	public int getListenerPoolSizeCore() {
		return listenerPoolSizeCore;
	}

	@Override
	public int getListenerPoolSizeMaximum() {
		return listenerPoolSizeMaximum;
	}

	@Override
	public int getListenerPort() {
		return listenerPort;
	}

	@Override
	public int getListenerSocketAcceptTimeout() {
		return listenerSocketAcceptTimeout;
	}
	
	@Override
	public int getListenerSocketBacklog() {
		return listenerSocketBacklog;
	}
	
	@Override
	public int getListenerSocketReadTimeout() {
		return listenerSocketReadTimeout;
	}
	
	@Override
	public String getListenerType() {
		return listenerType;
	}
	
	@Override
	public boolean isQueryPreparedStatementCacheEnabled() {
		return queryPreparedStatementCacheEnable;
	}

	@Override
	public int getResponseDocumentsCountDefault() {
		return responseDocumentsCountDefault;
	}	

	@Override
	public int getResponseDocumentsCountMaximum() {
		return responseDocumentsCountMaximum;
	}
	
	@Override
	public int getResponseDocumentsSizeMaximum() {
		return responseDocumentsSizeMaximum;
	}

	@Override
	public String getListenerSslAlgorithm() {
		return listenerSslAlgorithm;
	}
	
	@Override
	public String getListenerSslCiphers() {
		return listenerSslCiphers;
	}

	@Override
	public boolean isListenerSslEnabled() {
		return listenerSslEnable;
	}
	
	//HTTP rest interface parameters
	@Override
	public boolean getListenerHttpAccessControlAllowCredentials() {
		return listenerHttpAccessControlAllowCredentials;
	}	
	@Override
	public String getListenerHttpAccessControlAllowHeaders() {
		return listenerHttpAccessControlAllowHeaders;
	}
	@Override
	public String getListenerHttpAccessControlAllowMethods() {
		return listenerHttpAccessControlAllowMethods;
	}
	@Override
	public String getListenerHttpAccessControlAllowOrigin() {
		return listenerHttpAccessControlAllowOrigin;
	}
	@Override
	public String getListenerHttpAccessControlExposeHeaders() {
		return listenerHttpAccessControlExposeHeaders;
	}
	@Override
	public int getListenerHttpAccessControlMaxAge() {
		return listenerHttpAccessControlMaxAge;
	}
	
	@Override
	public String getListenerHttpHeaders() {
		return listenerHttpHeaders;
	}
	
	@Override
	public String getListenerHttpCookieDomain() {
		return listenerHttpCookieDomain;
	}
	@Override
	public boolean isListenerHttpCookieHttpOnly() {
		return listenerHttpCookieHttpOnly;
	}
	@Override
	public int getListenerHttpCookieLength() {
		return listenerHttpCookieLength;
	}
	@Override
	public String getListenerHttpCookieName() {
		return listenerHttpCookieName;
	}
	@Override
	public String getListenerHttpCookiePath() {
		return listenerHttpCookiePath;
	}
	@Override
	public boolean isListenerHttpCookieSecure() {
		return listenerHttpCookieSecure;
	}
	
	@Override
	public int getListenerHttpNonSslRedirectedPort() {
		return listenerHttpNonSslRedirectedPort;
	}
		
	@Override
	public String getListenerSslKeyStoreFile() {
		return listenerSslKeyStoreFile;
	}
	
	@Override
	public String getListenerSslKeyStorePassword() {
		return listenerSslKeyStorePassword;
	}
	
	@Override
	public String getListenerSslKeyStoreType() {
		return listenerSslKeyStoreType;
	}

	@Override
	public String getListenerSslProtocol() {
		return listenerSslProtocol;
	}
	
	@Override
	public MongoAPIVersion getMongoAPIVersion() {
		return mongoAPIVersion;
	}
	
	@Override
	public boolean isSchemaValidationEnabled() {
		return schemaValidateEnable;
	}
	@Override
	public boolean allowSqlPassthrough() {
		return this.securitySqlPassthrough;
	}
	@Override
	public ServerSocketFactory getServerSocketFactory() {
	    ServerSocketFactory ssf;
		if (isListenerSslEnabled()) {
		    try {
		        char[] keyStorePassword = getListenerSslKeyStorePassword().toCharArray();
		        FileInputStream keyFile = new FileInputStream(getListenerSslKeyStoreFile());
		        KeyStore keyStore = KeyStore.getInstance(getListenerSslKeyStoreType());
		        keyStore.load(keyFile, keyStorePassword);
	
		        String keyManagerFactoryAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
		        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
		        // The same password unlocks both the keystore file and its key entries.
		        keyManagerFactory.init(keyStore, keyStorePassword);
		        KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
	
		        SSLContext sslContext = SSLContext.getInstance(getListenerSslProtocol());
		        // Passing null for trust managers makes SSLContext use the platform's default
		        // trust managers.
		        sslContext.init(keyManagers, null, new SecureRandom());
		        ssf = sslContext.getServerSocketFactory();
		      }
			catch (Exception e)
		      {
		        // Any failure, such as a missing keystore file, a wrong password or an unknown
		        // protocol name, surfaces as this RuntimeException with the original exception as
		        // the cause.
		        throw new RuntimeException("unable to create SSL server socket factory", e);
		      }
		}
		else {
			ssf = ServerSocketFactory.getDefault();
		}
		return ssf;
	}
	@Override
	public boolean isShardingEnabled() {
		return shardingEnable;
	}
	@Override
	public int getStopWait()
	{
		return stopWait;
	}
	@Override
	public boolean isThreadStatisticsEnabled()
	{
		return threadStatisticsEnable;
	}
	
	@Override
	public ByteValue getTimeSeriesExtentFirst()
	{
		return timeSeriesExtentFirst;
	}
	
	@Override
	public ByteValue getTimeSeriesExtentNext()
	{
		return timeSeriesExtentNext;
	}
	
	@Override
	public UpdateStrategy getUpdateClientStrategy()
	{
		return updateClientStrategy;
	}

	@Override
	public String getUpdateMode()  {
		return updateMode;
	}
				
	@Override
	public boolean isUpdateOneEnabled() {
		return updateOneEnable;
	}
	@Override
	public boolean isUpdatePreparedStatementCacheEnabled() {
		return updatePreparedStatementCacheEnable;
	}
	
	@Override
	public String getUrl() {
		return url;
	}
	@Override
	public void setUrl(String url) {
		// Always throws: url is final and set only by the constructor.
		throw new RuntimeException("cannot set url");
	}
	@Override
    public ConnectionPoolProperties getConnectionPoolProperties() {
         return this.poolProperties;
    }

	
	@Override
	public ServerAddress getServerAddress() {
		// When name resolution failed during construction, every call throws a RuntimeException
		// whose cause is the stored UnknownHostException.
		if (null != serverAddress) 
			return serverAddress;
		throw new RuntimeException("Unable to get server address", serverAddressException);
	}

	
	@Override
	public String toString() {
		// Prints the whole merged table, defaults and driver keys included, not just the parsed
		// fields.
		StringBuilder builder = new StringBuilder();
		builder.append("InformixClientOptions [properties=");
		builder.append(properties);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int hashCode() {
		// Hashes only the merged table, so it agrees with equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((properties == null) ? 0 : properties.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so a subclass instance never equals a
		// BaseOptions, even when both hold the same table.
		if (getClass() != obj.getClass())
			return false;
		BaseOptions other = (BaseOptions) obj;
		if (properties == null) {
			if (other.properties != null)
				return false;
		} else if (!properties.equals(other.properties))
			return false;
		return true;
	}

	
}
