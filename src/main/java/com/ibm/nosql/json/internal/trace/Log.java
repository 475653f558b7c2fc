package com.ibm.nosql.json.internal.trace;

import com.ibm.nosql.json.internal.NoSQLProperties;
import com.ibm.nosql.json.resources.Messages;
import com.ibm.nosql.json.tools.NoSQLVersion;

import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.MemoryHandler;

/**
 * The <code>Log</code> class provides an access to a <code>Logger</code> object
 * for logging purposes and also provides utility methods for some unique JDBC
 * specific needs.
 * 
 */
public class Log {
	private static Logger logger__ = null;
	private static MemoryHandler memoryHandler__ = null;
	private static Object initializeLock = new Object();

	// this keeps track of what we changed last during a refresh
	private static Properties lastRefreshProperties = new Properties();

	public static final String LOGGER_NAME = "com.ibm.nosql.json";
	private static boolean websphereRingBufferAvailable_ = true;

	/**
	 * Builds the dump list once and caches it until setLogLevelsIfNeeded clears it. Inclusions
	 * default to "default" when the property is absent, and exclusions are removed last. For
	 * example, "default|-4499" with exclusion "-4499" keeps only the built-in codes. A non-integer
	 * token other than "default" is logged and skipped.
	 */
	private static synchronized int[] getSqlErrorCodesForLogDump() {
		if (sqlErrorCodesForLogDump == null) {
			// Load the error codes that trigger a log dump from the
			// "nosql.dumpLogsOnSqlCodes" property, minus those listed in the
			// "nosql.dumpLogsExcludingSqlCodes" property. The token "default"
			// stands for the built-in list.

			// Collect built-in set of error codes
			HashSet<Integer> builtInSet = new HashSet<Integer>();
			for (int errCode : SqlCode.jccErrorCodesToTriggerLogDump) {
				builtInSet.add(errCode);
			}
			for (int errCode : SqlCode.db2LuwErrorCodesToTriggerLogDump) {
				builtInSet.add(errCode);
			}
			for (int errCode : SqlCode.db2ZErrorCodesToTriggerLogDump) {
				builtInSet.add(errCode);
			}
			// Collect exclusion set of error codes
			HashSet<Integer> excludedSet = new HashSet<Integer>();
			String excludedStr = NoSQLProperties
					.getProperty("nosql.dumpLogsExcludingSqlCodes");
			if (excludedStr != null && excludedStr.trim().length() > 0) {
				StringTokenizer st = new StringTokenizer(excludedStr,
						"|");
				while (st.hasMoreTokens()) {
					String token = st.nextToken().trim();
					try {
						Integer errCode = Integer.valueOf(token);
						excludedSet.add(errCode);
					} catch (NumberFormatException ex) {
						if (token.toLowerCase().equals("default")) {
							excludedSet.addAll(builtInSet);
						} else {
							getGlobalLogger().log(
									Level.CONFIG,
									token
											+ " is not a valid integer error code for"
											+ "nosql.dumpLogsExcludingSqlCodes"
											+ " property.");
						}
					}
				}
			}
			// Collect "inclusion" set of error codes.
			getGlobalLogger();
			String includedStr = NoSQLProperties
					.getProperty("nosql.dumpLogsOnSqlCodes");
			if (includedStr == null) {
				includedStr = "default";
			}
			// includedStr was defaulted above, so this branch is always taken and the empty-array
			// branch below is not reached.
			if (includedStr != null) {
				StringTokenizer st = new StringTokenizer(includedStr,
						"|");
				HashSet<Integer> includedSet = new HashSet<Integer>();
				while (st.hasMoreTokens()) {
					String token = st.nextToken().trim();
					try {
						Integer errCode = Integer.valueOf(token);
						includedSet.add(errCode);
					} catch (NumberFormatException ex) {
						if (token.toLowerCase().equals("default")) {
							includedSet.addAll(builtInSet);
						} else {
							getGlobalLogger()
									.log(Level.CONFIG,
											token
													+ " is not a valid integer error code for "
													+ "nosql.dumpLogsOnSqlCodes"
													+ " property.");
						}
					}
				}
				// Exclusions win over inclusions.
				includedSet.removeAll(excludedSet);
				int n = includedSet.size();
				int[] errorCodes = new int[n];
				int i = 0;
				for (Integer code : includedSet) {
					errorCodes[i++] = code.intValue();
				}
				// The sort is required because isLoggableErrorCode uses Arrays.binarySearch on
				// this array.
				if (errorCodes.length > 1) {
					Arrays.sort(errorCodes);
				}
				sqlErrorCodesForLogDump = errorCodes;
				if (getGlobalLogger().isLoggable(Level.FINEST)) {
					getGlobalLogger().logp(
							Level.FINEST,
							"Log",
							"getSqlErrorCodesForLogDump",
							"Error codes that cause a log dump: "
									+ toString(sqlErrorCodesForLogDump));
				}
			} else {
				sqlErrorCodesForLogDump = new int[0];
				if (getGlobalLogger().isLoggable(Level.FINEST)) {
					getGlobalLogger()
							.logp(Level.FINEST,
									"Log",
									"getSqlErrorCodesForLogDump",
									"Error codes that cause a log dump: none. Set nosql.dumpLogsOnSqlCodes=default in nosql.properties to apply default list of error codes that cause a log buffer dump.");
				}
			}
		}
		return sqlErrorCodesForLogDump;
	}

	private static String toString(int[] a) {
		StringBuilder sb = new StringBuilder();
		if (a != null) {
			for (int i = 0, n = a.length; i < n; i++) {
				sb.append(Integer.toString(a[i]));
				sb.append(',');
			}
		}
		return sb.toString();
	}

	public static Logger getLogger() {
		return getGlobalLogger();
	}

	/**
	 * If the returned Logger is null, it means that NoSQLProperties has not yet
	 * been initialized. Errors during initialization are reported, but this
	 * method will not fail.
	 * 
	 * @return The global Logger
	 */
	public static Logger getGlobalLogger() {
		boolean loadDumpCodes = false;
		// The lock makes the one-time setup run once even with concurrent callers. Until
		// NoSQLProperties is initialized, this returns null and setup is retried on the next call.
		synchronized (initializeLock) {
			// logger will be null if NoSQLProperties has not yet been
			// initialized
			if (!loggerInitialized_
					&& NoSQLProperties.isDataPropertiesInitialized()) {
				try {
					logger__ = Logger.getLogger(LOGGER_NAME);
					configureLogger();
				}

				catch (Exception ex) {
					System.err.println(Messages.getText("ERR_INIT_LOG"));
					ex.printStackTrace(System.err);
					logger__ = Logger.getLogger(LOGGER_NAME);
				} finally {
					// Set in finally so a failed configuration is not retried on every call; the
					// fallback logger from the catch is used instead.
					loggerInitialized_ = true;
				}
				// get the JSON version at the start of the trace
				try {
					PrivilegedExceptionAction<Object> a2 = new PrivilegedExceptionAction<Object>() {
						public Object run() throws Exception {
							return NoSQLVersion.getConfiguration();
						}
					};

					AccessController.doPrivileged(a2);
				} catch (Exception e) {
					logger__.log(Level.SEVERE, e.getMessage());
				}
				loadDumpCodes = true;
				if (logger__ != null) {
					if (logger__.isLoggable(Level.SEVERE)) {
						// If there were any errors when reading nosql
						// properties before logging had been initialized, log
						// them now
						List<Throwable> oldErrors = NoSQLProperties
								.getDeferredExceptionsToLog();
						if (oldErrors != null) {
							for (Throwable t : oldErrors) {
								logger__.log(Level.SEVERE,
										Messages.getText("ERR_BEFORE_LOG_INIT"),
										t);
							}
							// Clearing the deferred list keeps the same errors from being logged
							// again.
							NoSQLProperties
									.setDeferredExceptionsToLog(null);
						}
					}
					List<String[]> propertyLogs = NoSQLProperties
							.getDeferredPropertyLogs();
					for (String[] msg : propertyLogs) {
						NoSQLLogger.logConfigHighVis(logger__,
								NoSQLProperties.class, msg[0], msg[1], true);
					}
					NoSQLLogger.logConfigHighVis(logger__, Log.class,
							"getGlobalLogger", NoSQLLogger.getPmrStamp(), false);
				}
			}
		}
		// Computed once setup is done, outside initializeLock, so the dump list is built early
		// without holding both locks at once.
		if (loadDumpCodes) {
			getSqlErrorCodesForLogDump();
		}
		return logger__;
	}

	static class SetLogLevelAction implements PrivilegedAction<Logger> {
		Logger logger_;
		Level level_;

		SetLogLevelAction(Logger logger, Level level) {
			logger_ = logger;
			level_ = level;
		}

		public Logger run() {
			logger_.setLevel(level_);
			return logger_;
		}
	}

	static class SetUseParentHandlersAction implements PrivilegedAction<Logger> {
		Logger logger_;
		boolean useParentHandlers_;

		SetUseParentHandlersAction(Logger logger, boolean useParentHandlers) {
			logger_ = logger;
			useParentHandlers_ = useParentHandlers;
		}

		public Logger run() {
			logger_.setUseParentHandlers(useParentHandlers_);
			return logger_;
		}
	}

	static class SetLoggerParentAction implements PrivilegedAction<Logger> {
		Logger logger_;
		Logger parent_;

		SetLoggerParentAction(Logger logger, Logger parent) {
			logger_ = logger;
			parent_ = parent;
		}

		public Logger run() {
			logger_.setParent(parent_);
			return logger_;
		}
	}

	public static void configureLogger() throws NumberFormatException,
			PrivilegedActionException {
		configureLogger(null, null);
	}

	/**
	 * Configure the log level to be output. A null argument means that it is
	 * taken from the current trace related properties.
	 * 
	 * @param traceFile
	 *            the name of the trace file
	 * @param traceLevel
	 *            levels: OFF, SEVERE, WARNING, INFO, CONFIG, FINE, FINER,
	 *            FINEST, ALL; also ON, -1
	 * @throws NumberFormatException
	 * @throws PrivilegedActionException
	 */
	public static void configureLogger(String traceFile, String traceLevel)
			throws NumberFormatException, PrivilegedActionException {
		AccessController.doPrivileged(new ConfigureLoggerAction(traceFile,
				traceLevel));
	}

	/**
	 * This class configures the logger levels and attaches the file, buffer
	 * or console handler. This class actually sets up the logger.
	 */
	static class ConfigureLoggerAction implements
			PrivilegedExceptionAction<Logger> {
		private String traceFile_;
		private String traceLevel_;

		public ConfigureLoggerAction(String traceFile, String traceLevel) {
			// Properties supply the defaults; non-null constructor arguments take precedence.
			traceFile_ = NoSQLProperties.getProperty("nosql.traceFile");
			traceLevel_ = NoSQLProperties.getProperty("nosql.traceLevel");
			// override instance members with local params if provided
			if (null != traceFile) {
				traceFile_ = traceFile;
			}
			if (null != traceLevel) {
				traceLevel_ = traceLevel;
			}
		}

		/**
		 * Levels compare by intValue, where a lower value means more verbose. maxLevel ends as the
		 * most verbose level requested, and a handler is attached only if that level is not OFF.
		 */
		public Logger run() throws Exception {
			Level defaultLogLevel = getEffectiveLogLevelOfGlobalLogger();
			String logFileName = traceFile_;
			String logFileLevel = traceLevel_;
			Level fileLevel = getLevelFromPropertyValue(logFileLevel);
			Level maxLevel = fileLevel;
			// The global logger's level is only lowered here, never raised above the inherited
			// effective level.
			if (fileLevel.intValue() <= defaultLogLevel.intValue()) {
				logger__.setLevel(fileLevel);
				Logger[] loggers = getAllLoggers();
				// Index 0 is the global logger itself, already handled above, so the loop starts
				// at 1.
				for (int i = 1; i < loggers.length; i++) {
					Logger aLogger = loggers[i];
					Level level = aLogger.getLevel();
					if (level != null && fileLevel.intValue() <= level.intValue()) {
						aLogger.setLevel(fileLevel);
					}
				}
			}

			// Set per component log levels.
			Logger[] loggers = getAllLoggers();
			for (int i = 1; i < loggers.length; i++) {
				// logLevelNames__ must have at least as many entries as getAllLoggers returns, or
				// this indexing fails.
				String propName = logLevelNames__[i];
				Logger aLogger = loggers[i];
				String newLevel = NoSQLProperties.getProperty(propName);
				if (newLevel != null) {
					newLevel = newLevel.trim();
					aLogger.setLevel(getLevelFromPropertyValue(newLevel));
					if (aLogger.getLevel().intValue() <= maxLevel.intValue()) {
						maxLevel = aLogger.getLevel();
					}
				}
			}
			String propName = "nosql.traceLevel.com.ibm.pdq.json";
			Logger aLogger = logger__;
			String newLevel = NoSQLProperties.getProperty(propName);
			if (newLevel != null) {
				newLevel = newLevel.trim();
				aLogger.setLevel(getLevelFromPropertyValue(newLevel));
				if (aLogger.getLevel().intValue() <= maxLevel.intValue()) {
					maxLevel = aLogger.getLevel();
				}
			}

			PrintWriterHandler fileHandler = null;
			if (!maxLevel.equals(Level.OFF)) {
				if (null != logFileName) {
					fileHandler = new PrintWriterHandler(
							NoSQLLogger.getPrintWriter(logFileName));
				} else {
					if ("ON"
							.equalsIgnoreCase(NoSQLProperties
									.getProperty("nosql.consoleTrace"))) {
						// trace to console directly. Messages go to
						// System.out.
						String logConsoleLevel = logFileLevel;
						Level consoleLevel = getLevelFromPropertyValue(logConsoleLevel);
						if (!Level.OFF.equals(consoleLevel)) {
							PrintWriterHandler consoleHandler = new PrintWriterHandler(
									new PrintWriter(System.out));
							consoleHandler
									.setFormatter(new SimpleLogFormatter());
							logger__.addHandler(consoleHandler);
						}
					}
				}
			}

			if (fileHandler != null) {
				// Reset so a memory handler from an earlier configuration is not mistaken for the
				// current one.
				memoryHandler__ = null;
				String bufferedRecordCount = NoSQLProperties
						.getProperty("nosql.traceBufferRowCount");
				if (bufferedRecordCount != null
						&& bufferedRecordCount.length() > 0) {
					// A non-numeric value throws NumberFormatException out of configuration; zero
					// or negative values leave the file handler unbuffered.
					int bufRecCountVal = Integer
							.parseInt(bufferedRecordCount.trim());
					if (bufRecCountVal > 0) {
						// add memory handler with buffer
						logger__.removeHandler(fileHandler);
						// buffered records are pushed to the file when a
						// SEVERE record is logged
						memoryHandler__ = new MemoryHandler(fileHandler,
								bufRecCountVal, Level.SEVERE);
						logger__.addHandler(memoryHandler__);
					}
				}
				if (memoryHandler__ == null) {
					// add only file handler without buffer
					logger__.addHandler(fileHandler);
				}

			}
			return logger__;
		}
	}

	/**
	 * Converts a property value passed in the properties for specifying trace
	 * level. If the value cannot be evaluated, the level is OFF.
	 * 
	 * @param logFileLevel
	 * @return Level
	 */
	public static Level getLevelFromPropertyValue(String logFileLevel) {
		Level level = getLevelFromPropertyValueNullIfNotFound(logFileLevel);
		// Unrecognized or null values map to OFF, which turns tracing off rather than failing.
		return null != level ? level : Level.OFF;
	}

	/**
	 * Converts a property value passed in the properties for specifying trace
	 * level. If the value cannot be evaluated, set the level to null.
	 * 
	 * @param logFileLevel
	 *            A string representing the level
	 * @return Level
	 */
	public static Level getLevelFromPropertyValueNullIfNotFound(
			String logFileLevel) {
		if (logFileLevel != null) {
			logFileLevel = logFileLevel.trim();
		}
		if ("OFF".equalsIgnoreCase(logFileLevel)) {
			return Level.OFF;
		}
		if (Level.SEVERE.getName().equalsIgnoreCase(logFileLevel)) {
			return Level.SEVERE;
		}
		if (Level.WARNING.getName().equalsIgnoreCase(logFileLevel)) {
			return Level.WARNING;
		}
		if (Level.INFO.getName().equalsIgnoreCase(logFileLevel)) {
			return Level.INFO;
		}
		if (Level.CONFIG.getName().equalsIgnoreCase(logFileLevel)) {
			return Level.CONFIG;
		}
		if (Level.FINE.getName().equalsIgnoreCase(logFileLevel)) {
			return Level.FINE;
		}
		if (Level.FINER.getName().equalsIgnoreCase(logFileLevel)) {
			return Level.FINER;
		}
		if (Level.FINEST.getName().equalsIgnoreCase(logFileLevel)) {
			return Level.FINEST;
		}
		// "ON" and "-1" are accepted as aliases for ALL.
		if (Level.ALL.getName().equalsIgnoreCase(logFileLevel)
				|| "ON".equalsIgnoreCase(logFileLevel)
				|| "-1".equalsIgnoreCase(logFileLevel)) {
			return Level.ALL;
		}
		return null;
	}

	private static boolean loggerInitialized_ = false;

	public static Level effectiveParentLoggerLevel_;

	public static Level getEffectiveLogLevelOfGlobalLogger() {
		// Cached after the first call, so later parent level changes are not picked up.
		if (effectiveParentLoggerLevel_ == null) {
			effectiveParentLoggerLevel_ = getEffectiveLogLevel(logger__);
		}
		return effectiveParentLoggerLevel_;
	}

	public static Level getEffectiveLogLevel(Logger logger) {
		Level effectiveParentLoggerLevel = null;
		Level level = null;
		// the default is null so we walk up the ladder to find something that's
		// set
		for (Logger parent = logger; parent != null; parent = parent
				.getParent()) {
			if ((level = parent.getLevel()) != null) {
				effectiveParentLoggerLevel = level;
				break;
			}
		}

		// if nothing's been set, treat the level as OFF
		if (level == null) {
			effectiveParentLoggerLevel = Level.OFF;
		}
		return effectiveParentLoggerLevel;
	}

	private static DateFormat dateFormatter__ = new SimpleDateFormat(
			"yyyyMMdd_HH_mm_ss_SSS");
	private static Date date__ = new Date();

	/**
	 * Non-SQL throwables always count as loggable; SQLExceptions only when their code is in the
	 * dump list and was not dumped in the last five minutes. Null is never loggable.
	 */
	public static boolean isLoggable(Throwable t) {
		if (t == null) {
			return false;
		} else if (t instanceof SQLException) {
			SQLException sqx = (SQLException) t;
			int errcode = sqx.getErrorCode();
			if (isLoggableErrorCode(errcode)) {
				// Only dump if we have not seen this error within the last
				// few minutes.
				if (ErrorLog.addNewError(errcode)) {
					return true;
				} else {
					logger__.logp(Level.FINEST, "Log", "isLoggable",
							"Skipping log dump. We have already processed error code "
									+ errcode + " within the last "
									+ ErrorLog.timePeriod__ / 60000
									+ " minutes.");
					return false;
				}
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	private static boolean isLoggableErrorCode(int errcode) {
		int[] errCodes = getSqlErrorCodesForLogDump();
		// Binary search relies on the array being sorted ascending, which
		// getSqlErrorCodesForLogDump guarantees; an unsorted list would make matches miss.
		return Arrays.binarySearch(errCodes, errcode) >= 0;
	}

	// Add new log levels here if ever anymore appears.
	private static final String[] logLevelNames__ = { "nosql.traceLevel", };

	private static Logger[] loggers__ = null;

	public static void updateLoggersIfNeeded(Properties newProps) {
		setLogLevelsIfNeeded(newProps);
	}

	private static void setLogLevelsIfNeeded(Properties newProps) {
		// Set per component log levels.
		Logger[] loggers = getAllLoggers();
		// Only changed values are applied, compared against lastRefreshProperties, so repeated
		// refreshes do not reset levels or log again.
		for (int i = 0; i < loggers.length; i++) {
			// we check the new properties and reapply the log level to each
			// logger. We can avoid allocating new privilege actions, but we
			// increase the time the lock is held.
			String propName = logLevelNames__[i];
			String newLevel = newProps.getProperty(propName);
			if (newLevel != null) {
				newLevel = newLevel.trim();
				String oldLevel = lastRefreshProperties.getProperty(propName);
				if (oldLevel == null || !oldLevel.equals(newLevel)) {
					logger__.log(Level.CONFIG, "Applying " + propName + " = "
							+ newLevel);
					AccessController.doPrivileged(new SetLogLevelAction(
							loggers[i], getLevelFromPropertyValue(newLevel)));
					lastRefreshProperties.setProperty(propName, newLevel);
				}
			}
		}
		String propName = "nosql.traceLevel.com.ibm.pdq.json";
		Logger aLogger = logger__;
		// This one is read from NoSQLProperties, not newProps, and is reapplied on every refresh
		// without a change check.
		String newLevel = NoSQLProperties.getProperty(propName);
		if (newLevel != null) {
			newLevel = newLevel.trim();
			logger__.log(Level.CONFIG, "Applying " + propName + " = "
					+ newLevel);
			AccessController.doPrivileged(new SetLogLevelAction(aLogger,
					getLevelFromPropertyValue(newLevel)));
		}
		// check included/excluded error codes
		
		String excludedCodes = newProps.getProperty("nosql.dumpLogsExcludingSqlCodes");
		boolean codesChanged = false;
		if (excludedCodes != null && excludedCodes.length() > 0) {
			String oldVal = lastRefreshProperties.getProperty("nosql.dumpLogsExcludingSqlCodes");
			if (oldVal == null || !oldVal.equals(excludedCodes)) {
				// update these lists and values
				logger__.log(Level.CONFIG, "Applying " + "nosql.dumpLogsExcludingSqlCodes" + " = "
						+ excludedCodes);
				lastRefreshProperties.setProperty("nosql.dumpLogsExcludingSqlCodes",
						excludedCodes);
				codesChanged = true;
			}
		}
		String includedCodes = newProps.getProperty("nosql.dumpLogsOnSqlCodes");
		if (includedCodes != null && includedCodes.length() > 0) {
			String oldVal = lastRefreshProperties.getProperty("nosql.dumpLogsOnSqlCodes");
			if (oldVal == null || !oldVal.equals(includedCodes)) {
				logger__.log(Level.CONFIG, "Applying " + "nosql.dumpLogsOnSqlCodes" + " = "
						+ includedCodes);
				lastRefreshProperties.setProperty("nosql.dumpLogsOnSqlCodes",
						includedCodes);
				codesChanged = true;
			}
		}
		// Clearing the cache under the Log.class lock makes the next getSqlErrorCodesForLogDump
		// call rebuild the list from current properties.
		if (codesChanged) {
			synchronized (Log.class) {
				sqlErrorCodesForLogDump = null;
			}
		}

	}

	private static Logger[] getAllLoggers() {
		if (logger__ == null) {
			// we init our logger here
			getGlobalLogger();
		}
		// The array is built lazily from logger__, so it depends on getGlobalLogger having set the
		// logger first.
		Logger[] loggers = loggers__;
		if (loggers == null) {
			loggers = new Logger[] { logger__ };
			loggers__ = loggers;
		}
		return loggers;

	}

	private static int randomJVMId__ = -1;

	public static int getRandomJVMID(String seed) {
		// Computed once per JVM and cached; -1 marks it as not yet computed. The seed sum feeds
		// one Random and the current time feeds another. Each nextInt is below 1,000,000,000, so
		// the sum stays under 2,000,000,000 and fits in an int.
		if (randomJVMId__ == -1) {
			if (seed == null) {
				seed = "";
			}
			int total = 0;
			char[] ch = seed.toCharArray();
			for (int i = 0; i < ch.length; i++) // simple sum
			{
				total = total + ch[i] + i; // the + i is just to help randomize
			}
			// combine a number derived from the seed with one derived from
			// the current time to make collisions less likely.
			Random rnd = new Random(total);
			int x = rnd.nextInt(1000000000);
			rnd = new Random(System.currentTimeMillis());
			int y = rnd.nextInt(1000000000);
			randomJVMId__ = x + y;
		}
		return randomJVMId__;
	}

	private static int[] sqlErrorCodesForLogDump = null;

	static class ErrorLog {
		static final int NUM_ERR_CODES = 5;
		static final long timePeriod__ = 5 * 60 * 1000; // 5 minutes
		static int[] errorCodes_ = new int[NUM_ERR_CODES];
		static long[] lastDumpTimeInMillis_ = new long[NUM_ERR_CODES];

		/**
		 * Returns true when this code has not been dumped within timePeriod__, recording the time.
		 * Initial slots hold code 0 with time 0, so code 0 first matches a slot whose time is long
		 * past and is accepted.
		 */
		public static synchronized boolean addNewError(int errCode) {
			long currentTime = System.currentTimeMillis();
			for (int i = 0, n = errorCodes_.length; i < n; i++) {
				if (errCode == errorCodes_[i]) {
					// A dump at 10:00 suppresses further dumps of the same code until just after
					// 10:05.
					if (lastDumpTimeInMillis_[i] > currentTime - timePeriod__) {
						// we have recently processed this error code, so we
						// don't want to dump again.
						return false;
					} else {
						lastDumpTimeInMillis_[i] = currentTime;
						return true;
					}
				}
			}

			// We haven't logged an error with this code before. Add it to our
			// list and override the most seasoned one.
			bubbleSortErrorCodes(errorCodes_, lastDumpTimeInMillis_);
			// After the descending sort, the oldest entry sits in the last slot; shifting right by
			// one drops it and frees slot 0 for the new code. With five slots, a sixth distinct
			// code evicts the least recently dumped one.
			System.arraycopy(errorCodes_, 0, errorCodes_, 1, NUM_ERR_CODES - 1);
			System.arraycopy(lastDumpTimeInMillis_, 0, lastDumpTimeInMillis_,
					1, NUM_ERR_CODES - 1);
			errorCodes_[0] = errCode;
			lastDumpTimeInMillis_[0] = currentTime;
			return true;
		}
	}

	// Descending bubble sort by time, most recent first
	private static void bubbleSortErrorCodes(int[] errorCodes,
			long[] lastDumpTimeInMillis) {
		boolean swapped;
		int i = 0;
		int n = lastDumpTimeInMillis.length;
		do {
			swapped = false;
			i++;
			for (int j = 0; j < n - i; j++) {
				int k = j + 1;
				if (lastDumpTimeInMillis[j] < lastDumpTimeInMillis[k]) {
					long ltemp = lastDumpTimeInMillis[k];
					lastDumpTimeInMillis[k] = lastDumpTimeInMillis[j];
					lastDumpTimeInMillis[j] = ltemp;
					int temp = errorCodes[k];
					errorCodes[k] = errorCodes[j];
					errorCodes[j] = temp;
					swapped = true;
				}
			}
		} while (swapped);
	}

}
