/*
 * Static helpers that send SQL to an Informix server over JDBC. They create, drop and list
 * databases, map an Informix database back to the db name its collections use, look up a
 * database's locale, and report dbspace placement and used bytes. Methods that need server-wide
 * catalogs borrow a connection from the session's "sysmaster" DB, and in finally they return it
 * and unset that DB's session. Methods given a Connection close only the statements and result
 * sets they open. getConnection looks up the target database's locale through sysmaster before
 * opening a connection, and dropDatabase and getDbName connect through it. SQL failures surface as
 * NosqlException.
 */
package com.ibm.nosql.informix.util;

import com.ibm.arcs.basic.unit.ByteUnit;
import com.ibm.arcs.basic.unit.ByteValue;
import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.DbspaceStrategy;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.request.InformixSqliDBManager;
import com.ibm.nosql.jdbc.SqlLogUtils;
import com.ibm.nosql.jdbc.request.JdbcDBManager;
import com.ibm.nosql.util.NamespaceUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;

public final class InformixDatabaseUtils {
	/**
	 * Names that getDatabases leaves out. They are matched with exact, case-sensitive
	 * List.contains against trimmed catalog names.
	 */
	public static final List<String> SYSTEM_DATABASE_NAMES = new ArrayList<String>();
	
	static {
		SYSTEM_DATABASE_NAMES.add("sysmaster");
		SYSTEM_DATABASE_NAMES.add("sysutils");
		SYSTEM_DATABASE_NAMES.add("sysuser");
		SYSTEM_DATABASE_NAMES.add("sysadmin");
		SYSTEM_DATABASE_NAMES.add("syscdr");
		SYSTEM_DATABASE_NAMES.add("sysha");
	}

	/**
	 * Takes the dbspace strategy from the options and delegates. A null dbspaceName is allowed.
	 */
	public static final void createDatabase(final Connection connection, final String requestedDbName, final String databaseName, final String dbspaceName, final SessionOptions options, final Logger logger) {
		createDatabase(connection, requestedDbName, databaseName, dbspaceName, options.getDbspaceStrategy(), options, logger);
	}
	
	
	private static final void createDatabase(final Connection connection, final String requestedDbName, final String databaseName, String dbspaceName, final DbspaceStrategy dbspaceStrategy, final SessionOptions options, final Logger logger) {
		Statement stmt = null;
		// With no explicit dbspace and the FIXED strategy, the configured database dbspace is
		// used. Otherwise a null dbspace yields a statement with no IN clause.
		if (dbspaceName == null && dbspaceStrategy == DbspaceStrategy.FIXED)
			dbspaceName = options.getDatabaseDbspace();
		if (dbspaceName != null) {
			// The validator returns the problem as an exception instead of throwing it. Null means
			// the identifier passed. The dbspace is checked because it is appended into the SQL
			// text.
			IllegalArgumentException dbspaceValidation = NamespaceUtils.validateInformixIdentifier(dbspaceName);
			if (dbspaceValidation != null) {
				logger.debug("the dbspace '{}' contains illegal characters", dbspaceValidation);
				throw new NosqlException(java.text.MessageFormat.format("Unable to create Informix database ''{0}'' for Mongo db ''{1}'' because the dbspace identifier contains illegal characters", databaseName, requestedDbName), dbspaceValidation);
			}
		}
		// Example: database "mydb", dbspace "dbs1", logged and buffered gives "CREATE DATABASE
		// mydb IN dbs1 WITH BUFFERED LOG". Logged but not buffered gives "WITH LOG". When not
		// logged, the buffered flag is ignored and no log clause is added.
		StringBuilder createDatabase = new StringBuilder("CREATE DATABASE "); //$NON-NLS-1$
		createDatabase.append(databaseName);
		if (dbspaceName != null) {
			createDatabase.append(" IN ");
			createDatabase.append(dbspaceName);
		}
		if (options.isDatabaseLogged()) {
			if (options.isDatabaseBuffered()) 
				createDatabase.append(" WITH BUFFERED LOG");
			else
				createDatabase.append(" WITH LOG");
		}
		String sql = createDatabase.toString();

		try {
			stmt = connection.createStatement();
			SqlLogUtils.logSql(sql, logger);
			stmt.execute(sql);
		} catch (SQLException e) {
			String message = MessageFormat.format("Unable to create database {0}", databaseName);
			logger.debug(message, e);
			throw new NosqlException(message, e);
		} finally {
			// Only the statement is closed. The connection belongs to the caller and stays open.
			JdbcObjectClosers.closeWithoutException(stmt);
		}
	}

	/**
	 * Returns true only when DROP DATABASE ran. It returns false when the server reports error
	 * -329. Any other SQL error is logged and rethrown.
	 */
	public static final boolean dropDatabase(final Session session, final String database, final Logger logger) {
		Connection connection = null;
		Statement stmt = null;
		boolean modified = false;
		try {
			// The connection comes from getConnection, so it carries the locale of the database
			// being dropped.
			connection = getConnection(session, database, logger); 
			stmt = connection.createStatement();
			String drop = "DROP DATABASE " + database; //$NON-NLS-1$
			SqlLogUtils.logSql(drop, logger);
			stmt.execute(drop);
			modified = true;
		} catch (SQLException e) {
			if (e.getErrorCode() == -329) {
				// received SQL error because database doesn't exist
				// this is okay for a drop database command
			} else {
				String message = MessageFormat.format("Unable to drop database {0}", database);
				logger.error(message, e);
				throw new NosqlException(message, e);
			}
		} finally {
			JdbcObjectClosers.closeWithoutException(stmt);
			// This connection was opened here rather than borrowed from sysmaster, so it is
			// closed, not returned.
			JdbcObjectClosers.closeWithoutException(connection);
		}
		return modified;
	}

	/**
	 * Works in two passes. The first reads every name from SYSMASTER:SYSDATABASES and skips system
	 * names. The second calls getDbName per name, which opens a separate connection each time. A
	 * name whose lookup fails is listed only when includeRelational is true.
	 */
	public static final List<DatabaseDescriptor> getDatabases(final Session session, final boolean includeRelational, final Logger logger) {
		List<DatabaseDescriptor> databases = new ArrayList<DatabaseDescriptor>();
		InformixDB sysmasterDb = null;
		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		try {

			sysmasterDb = InformixDB.ensureInformixDB(session.getDB("sysmaster")); //$NON-NLS-1$
			String selectName = "SELECT TRIM(BOTH FROM name) AS name FROM SYSMASTER:SYSDATABASES"; //$NON-NLS-1$
			SqlLogUtils.logSql(selectName, logger);
			connection = sysmasterDb.getConnection();
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(selectName);
			List<String> names = new ArrayList<String>();
			while (resultSet.next()) {
				// Trimmed again so the contains check compares exact names.
				String name = resultSet.getString(1).trim();
				if (!SYSTEM_DATABASE_NAMES.contains(name)) {
					names.add(name);
				}
			}
			// The sysmaster rows are fully read before the per-database lookups start. The finally
			// block closes the result set again.
			resultSet.close();
			
			for (String name : names) {
				try {
					String dbName = InformixDatabaseUtils.getDbName(session, name, logger);
					databases.add(new DatabaseDescriptor(dbName, name));
				} catch (Exception e) {
					// Any failure of getDbName lands here, including a database with no namespace
					// rows or a connection error. When includeRelational is false, that database
					// is silently left out.
					if (includeRelational) {
						// this is probably a non-Mongo database, so retrieve it

						InformixDB db = sysmasterDb.getDBManager().getDBByDatabaseName(session, name);
						if (db != null) {
							databases.add(new DatabaseDescriptor(db.getName(), db.getDatabaseName()));
						} else {
							// When the DB manager knows no DB for the name, the Informix name
							// fills both descriptor fields.
							databases.add(new DatabaseDescriptor(name, name));
						}
						// The looked-up DB's session is released here. For sysmaster it is
						// skipped, because the finally block below unsets sysmaster's session.
						if (db != null && !db.getName().equals("sysmaster")) //$NON-NLS-1$ 
							db.unsetSession();
					}
				}
			}
		} catch (Exception e) {
			// sysmasterDb gets the exception and connection before the wrap, and only if it was
			// obtained.
			if (sysmasterDb != null)
				sysmasterDb.processDatabaseException(e, connection);
			String message = "Unable to get databases"; //$NON-NLS-1$
			throw new NosqlException("Unable to get databases", e); //$NON-NLS-1$
		} finally {
			JdbcObjectClosers.closeWithoutException(resultSet);
			JdbcObjectClosers.closeWithoutException(stmt);
			// Runs on success and failure alike, so the borrowed connection is always handed back.
			if (sysmasterDb != null) {
				sysmasterDb.returnConnection(connection);
				sysmasterDb.unsetSession();
			}
		}

		return databases;
	}

	public static final String getCurrentDatabase(final Connection connection, final Logger logger) {
		Statement stmt = null;
		ResultSet resultSet = null;
		String currentDatabase = null;
		try {
			String selectCurrentDatabase = "select odb_dbname from sysmaster:sysopendb where odb_sessionid = dbinfo('sessionid')"; //$NON-NLS-1$
			SqlLogUtils.logSql(selectCurrentDatabase, logger);
			stmt = connection.createStatement();
		} catch (Exception e) {
			String message = "Unable to get current database"; //$NON-NLS-1$
			throw new NosqlException("Unable to get current database", e); //$NON-NLS-1$
		} finally {
			JdbcObjectClosers.closeWithoutException(resultSet);
			JdbcObjectClosers.closeWithoutException(stmt);
		}
		return currentDatabase;
	}

	/**
	 * Opens the database, reads one collection namespace and returns the db-name part. A missing
	 * row throws inside the try. The catch below then re-wraps it, so callers see the general
	 * message with the no-results exception as its cause.
	 */
	public static final String getDbName(final Session session, final String databaseName, final Logger logger) {
		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		try {
			// first open the database
			connection = getConnection(session, databaseName, logger); 
			stmt = connection.createStatement();
			String openDatabase = "DATABASE " + databaseName; //$NON-NLS-1$
			SqlLogUtils.logSql(openDatabase, logger);
			stmt.execute(openDatabase);
			// get namespace of one collection
			String selectDbName = "select first 1 bson_value_lvarchar(data,'name') FROM ( SELECT ('{name:\"'||trim(NVL(site,DBINFO('dbname') || '.' || tabname))||'\", table:\"'||tabname||'\"}')::json::bson AS data FROM systables WHERE tabid > 99 AND bitand(flags,'0x00000C00') > 0  UNION SELECT bson_value_document(jparam::json::bson,'ns')::bson as data FROM sysindices where bitand(indexattr,4) = 4 )"; //$NON-NLS-1$
			SqlLogUtils.logSql(selectDbName, logger);
			resultSet = stmt.executeQuery(selectDbName);
			if (resultSet.next()) {
				String namespace = resultSet.getString(1);
				
				// strip the database name to leave the dbName of the collection
				return NamespaceUtils.extractDBName(namespace);
			} else {
				String message = MessageFormat.format("Unable to get db name for database {0}. Query for namespace returned no results", databaseName); //$NON-NLS-1$
				throw new NosqlException(message);
			}
			
		} catch (Exception e) {
			String message = java.text.MessageFormat.format("Unable to get db name for database {0}", databaseName); //$NON-NLS-1$
			throw new NosqlException(message, e);
		} finally {
			JdbcObjectClosers.closeWithoutException(resultSet);
			JdbcObjectClosers.closeWithoutException(stmt);
			JdbcObjectClosers.closeWithoutException(connection);
		}

	}
	
	
	/**
	 * The locale lookup runs first on a sysmaster connection and may yield null when SYSDBSLOCALE
	 * has no row. The session's DB manager must be a JdbcDBManager, or the cast throws
	 * ClassCastException.
	 */
	public static Connection getConnection(final Session session, final String databaseName, final Logger logger) throws SQLException {
		String locale = InformixDatabaseUtils.getDatabaseLocale(session, databaseName, logger);
		Properties extraDataSourceProperties = new Properties();
		InformixSqliDBManager.setJdbcLocale(extraDataSourceProperties, locale);
		return ((JdbcDBManager)session.getDBManager()).newConnection(session.getSessionOptions(), databaseName, extraDataSourceProperties);
	}
	
	public static List<DBObject> getDatabaseDbspaceInfo(final Session session) {
		// trunc(partnum/1048576) takes the dbspace number from the high part of partnum. For
		// example, partnum 3145985 gives 3, since 3 × 1048576 = 3145728. Chunks are joined on that
		// number and summed per database, owner and dbspace.
		String sql = "select name, owner, DBINFO('DBSPACE',partnum) dbspace, trunc(partnum/1048576) dbspace_number, count(*) chunks, sum(chksize) as size, sum(nfree) as free from sysdatabases, syschunks where syschunks.dbsnum = trunc(sysdatabases.partnum/1048576) group by 1,2,3,4"; //$NON-NLS-1$
		List<DBObject> results = new ArrayList<DBObject>();
		InformixDB sysmasterDb = null;
		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		try {
			sysmasterDb = (InformixDB)session.getDB("sysmaster"); //$NON-NLS-1$
			connection = sysmasterDb.getConnection();
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(sql);
			while (resultSet.next()) {
				DBObject result = new BasicDBObject();
				result.put("database", resultSet.getString(1)); //$NON-NLS-1$
				result.put("owner", resultSet.getString(2)); //$NON-NLS-1$
				result.put("dbspace", resultSet.getString(3)); //$NON-NLS-1$
				result.put("dbspace_number", resultSet.getInt(4)); //$NON-NLS-1$
				result.put("chunks", resultSet.getInt(5)); //$NON-NLS-1$
				result.put("size", resultSet.getInt(6)); //$NON-NLS-1$
				result.put("free", resultSet.getInt(7)); //$NON-NLS-1$
				results.add(result);
			}
		} catch (SQLException e) {
			// Only SQLException is wrapped. Other exceptions pass through, but the finally block
			// still returns the sysmaster connection.
			throw new NosqlException("Unable to retrieve dbspace information", e); //$NON-NLS-1$
		} finally {
			JdbcObjectClosers.closeWithoutException(resultSet);
			JdbcObjectClosers.closeWithoutException(stmt);
			if (sysmasterDb != null) {
				sysmasterDb.returnConnection(connection);
				sysmasterDb.unsetSession();
			}
		}
		return results;
	}
	
	/**
	 * Runs on the caller's connection. The table names are unqualified, so they resolve in
	 * whatever database that connection has open. Every row is returned unfiltered, using the same
	 * partnum-to-dbspace mapping as getDatabaseDbspaceInfo.
	 */
	public static List<DBObject> getTableDbspaceInfo(final Connection connection) {
		String sql = "select tabname table, owner, sysdbspaces.name dbspace, trunc(systabnames.partnum/1048576) dbspace_number from systabnames, sysdbspaces where sysdbspaces.dbsnum = trunc(systabnames.partnum/1048576)"; //$NON-NLS-1$
		List<DBObject> results = new ArrayList<DBObject>();
		Statement stmt = null;
		ResultSet resultSet = null;
		try {
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(sql);
			while (resultSet.next()) {
				DBObject result = new BasicDBObject();
				result.put("table", resultSet.getString(1)); //$NON-NLS-1$
				result.put("owner", resultSet.getString(2)); //$NON-NLS-1$
				result.put("dbspace", resultSet.getString(3)); //$NON-NLS-1$
				result.put("dbspace_number", resultSet.getInt(4)); //$NON-NLS-1$
				results.add(result);
			}
		} catch (SQLException e) {
			throw new NosqlException("Unable to retrieve dbspace information", e); //$NON-NLS-1$
		} finally {
			JdbcObjectClosers.closeWithoutException(resultSet);
			JdbcObjectClosers.closeWithoutException(stmt);
		}
		return results;
	}

	/**
	 * Checks to see if a database exists in the informix database.  This works
	 * even if one is not in a database
	 * 
	 * @param connection the connection to check with
	 * @param database the database to query
	 * @param logger the logger for the SQL
	 * @return true if the database exists
	 */
	public static final boolean doesDatabaseExist(final Connection connection, String database, final Logger logger) {
		// The name is normalized by NamespaceUtils.cleanDatabase before it is bound. It is passed
		// as a parameter, not spliced into the SQL.
		database = NamespaceUtils.cleanDatabase(database);
		PreparedStatement stmt = null;
		ResultSet resultSet = null;
		boolean exists = false;
		try {
			String sql = "SELECT TRIM(BOTH FROM name) AS name FROM SYSMASTER:SYSDATABASES WHERE name = ?";
			stmt = connection.prepareStatement(sql);
			SqlLogUtils.logSql(sql, logger);
			stmt.setString(1, database);
			resultSet = stmt.executeQuery();
			// One matching row is enough to report the database as existing.
			if (resultSet.next()) {
				exists = true;
			}
		} catch (Exception e) {
			String message = "Unable to get databases"; //$NON-NLS-1$
			throw new NosqlException("Unable to get databases", e); //$NON-NLS-1$
		} finally {
			JdbcObjectClosers.closeWithoutException(resultSet);
			JdbcObjectClosers.closeWithoutException(stmt);
		}

		return exists;
	}
	
	/**
	 * 
	 * @param connection
	 * @return true if the underlying informix database supports transactions
	 */
	public static final boolean supportsTransactions(final Connection connection) {
		try {
			DatabaseMetaData metaData = connection.getMetaData();
			// Reflects the JDBC metadata flag for the database the connection currently has open.
			return metaData.supportsTransactions();
		} catch (SQLException e) {
			throw new NosqlException("Unable to determine if connection supports transactions", e); //$NON-NLS-1$
		}
	}
	
	public static final String buildDuplicateDatabaseMessage(final String newDbName, final DB existingDb) {
		// An Informix DB reports its real database name. For any other DB, a name is derived from
		// the new db name. existingDb must be non-null, since getName is called on it.
		String existingDatabaseName = existingDb instanceof InformixDB ? ((InformixDB)existingDb).getDatabaseName() : NamespaceUtils.extractInformixDatabaseName(newDbName);
		return buildDuplicateDatabaseMessage(newDbName, existingDb.getName(), existingDatabaseName);
	}
	
	public static final String buildDuplicateDatabaseMessage(final String newDbName, final String existingDbName, final String existingDatabaseName) {
		// Doubled single quotes are MessageFormat's escape for literal quotes. The result reads,
		// for example: Unable to get the DB 'a' because a DB with the name 'b' already exists that
		// maps to the Informix database 'c'.
		return MessageFormat.format("Unable to get the DB ''{0}'' because a DB with the name ''{1}'' already exists that maps to the Informix database ''{2}''", newDbName, existingDbName, existingDatabaseName);
	}
	
	/**
	 * Borrows a sysmaster connection for the lookup. There is no catch, so errors propagate, but
	 * the finally block still returns the connection and unsets the session.
	 */
	public static final String getDatabaseLocale(final Session session, final String database, final Logger logger) {
		InformixDB sysmasterDb = null;
		Connection connection = null;
		try {
			sysmasterDb = (InformixDB)session.getDB("sysmaster");
			connection = sysmasterDb.getConnection();
			return InformixDatabaseUtils.getDatabaseLocale(connection, database, logger);
		} finally {
			if (sysmasterDb != null) {
				sysmasterDb.returnConnection(connection);
				sysmasterDb.unsetSession();
			}
		}
	}
	
	/**
	 * SYSDBSLOCALE is unqualified, so it resolves against the database the connection has open.
	 * The session overload supplies a sysmaster connection.
	 */
	private static final String GET_LOCALE_SQL = "SELECT trim(both from dbs_collate) as locale FROM SYSDBSLOCALE WHERE dbs_dbsname = ?"; //$NON-NLS-1$
	public static final String getDatabaseLocale(final Connection connection, final String database, final Logger logger ) {
		PreparedStatement pstmt = null; 
		ResultSet rs = null;
		try {
			pstmt = InformixCollectionUtils.getPreparedStatement(connection, "sysdbslocale", GET_LOCALE_SQL, true, false); //$NON-NLS-1$
			SqlLogUtils.logSql(GET_LOCALE_SQL, logger);
			pstmt.setString(1, database);
			rs = pstmt.executeQuery();
			// No matching row means no locale is recorded for that name, and null is returned
			// instead of an error.
			if (!rs.next()) {
				return null;
			} else {
				return rs.getString(1);
			}
		} catch (SQLException e) {
			String message = MessageFormat.format("Unable to determine locale of database {0}", database);
			logger.error(message, e);
			throw new NosqlException(message, e);
		} finally {
			JdbcObjectClosers.closeWithoutException(rs);
		}
	}
	
	
	/**
	 * Sums used bytes over every chunk of the dbspaces whose tenant_partnum equals the database's
	 * partnum. When no row matches, SUM is NULL and getLong yields 0, so the result is 0 bytes.
	 */
	public static final ByteValue calculateDatabaseSizePerDbspaces(final InformixDB db, final Logger logger) {
		StringBuilder sb = new StringBuilder("SELECT "); //$NON-NLS-1$
		sb.append("SUM(CASE "); //$NON-NLS-1$
		sb.append("  WHEN bitval(D.flags,'0x10')>0 "); //$NON-NLS-1$
		// When flag 0x10 is set, chksize is counted in system pages (sh_pagesize) but free pages
		// in the dbspace's own page size. decode(mdsize,-1,nfree,udfree) uses nfree when mdsize is
		// -1 and udfree otherwise.
		sb.append("    THEN ((chksize * (SELECT sh_pagesize from sysshmvals)) - (decode(mdsize,-1,nfree,udfree) * D.pagesize)) "); //$NON-NLS-1$
		// Example: chksize 1000, mdsize -1, nfree 200, sh_pagesize 2048 gives (1000 − 200) × 2048
		// = 1,638,400 bytes.
		sb.append("ELSE ((chksize - decode(mdsize,-1,nfree,udfree)) * (SELECT sh_pagesize from sysshmvals)) "); //$NON-NLS-1$
		sb.append("END) as used "); //$NON-NLS-1$
		sb.append("FROM sysdatabases DB, sysdbstab D, syschktab C "); //$NON-NLS-1$
		sb.append("WHERE "); //$NON-NLS-1$
		sb.append("DB.name = ?"); //$NON-NLS-1$
		sb.append(" AND DB.partnum = D.tenant_partnum "); //$NON-NLS-1$
		sb.append("AND D.dbsnum = C.dbsnum "); //$NON-NLS-1$
		String sql = sb.toString();
		SqlLogUtils.logSql(sql, logger);
		
		InformixDB sysmasterDb = null;
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long size = 0;
		try {
			// The sysmaster DB comes from the given db rather than from a session, and is released
			// in the finally block like the others.
			sysmasterDb = db.getSisterDB("sysmaster");
			connection = sysmasterDb.getConnection();
			stmt = connection.prepareStatement(sb.toString());
			// The name is lowercased before it is matched against sysdatabases.
			stmt.setString(1, db.getDatabaseName().toLowerCase());
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				size =  rs.getLong(1);
			}
		} catch (SQLException e) {
			String message = MessageFormat.format("Unable to compute database size by dbspace for database {0}", db.getDatabaseName());
			logger.error(message, e);
			throw new NosqlException(message, e);
		} finally {
			JdbcObjectClosers.closeWithoutException(rs);
			JdbcObjectClosers.closeWithoutException(stmt);
			if (sysmasterDb != null) {
				sysmasterDb.returnConnection(connection);
				sysmasterDb.unsetSession();
			}
		}
		return new ByteValue(size, ByteUnit.BYTE);
	}

}
