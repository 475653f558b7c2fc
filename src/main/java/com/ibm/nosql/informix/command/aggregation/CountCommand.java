/*
 * Answers a MongoDB-style count command with the number of documents matching the command's query
 * filter. For a system time-series namespace, InformixDMLUtils.doTimeSeriesQuery fetches the
 * matching documents and they are counted in memory. Otherwise process builds a SELECT COUNT(*)
 * over the collection's table, adding a WHERE clause from the filter and an outer SUM when
 * sharding is enabled, and runs it on a connection borrowed from the collection's database. The
 * reply holds n and ok 1.0. The finally block closes the JDBC objects, resets GRID_NODE_SKIP for
 * partial sharded queries and returns the connection.
 */
package com.ibm.nosql.informix.command.aggregation;

import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.arcs.database.universal.connection.pool.WrappedConnection;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.InformixDMLUtils;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.client.InformixDBCollection;
import com.ibm.nosql.informix.client.InformixDBRelationalTable;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.query.AbstractQueryProcessor;
import com.ibm.nosql.informix.query.IfxCollectionQueryProcessorFactory;
import com.ibm.nosql.informix.query.IfxRelationalQueryProcessor;
import com.ibm.nosql.informix.util.InformixCollectionUtils;
import com.ibm.nosql.informix.util.InformixShardingUtils;
import com.ibm.nosql.jdbc.SqlLogUtils;
import com.ibm.nosql.jdbc.client.JdbcDB;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.server.BasicExecutionResult;
import com.ibm.nosql.util.NamespaceUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This command implements the MongoDB "count" command.
 */
public class CountCommand implements Command {
	private static final Logger logger = LoggerFactory.getLogger(CountCommand.class);

	private static final String name = "count";

	/**
	 * get the name of the command that this class implements
	 * @return the name of this command
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * get whether the client request defines the command that this
	 * class implements
	 * @param request the query request
	 * @return true if the client is using this command, false otherwise
	 */
	@Override
	public boolean is(QueryRequest request) {
		String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
		return name.equals(firstField);
	}

	/**
	 * get whether the user has permission to perform this command on the specified collection
	 * @param request - request object
	 * @return - true, if the user has permissions, false otherwise
	 */
	@Override
	public boolean can(QueryRequest request) {
		return request.getDB().getDBAuthorization().can(request.getSession(), PrivilegeAction.find, request.getNamespace());
	}

	/**
	 * handle the client request
	 * @param request the query request
	 * @return the response for the requested object
	 */
	@Override
	public ResponseWrapper process(QueryRequest request) {
		Session session = request.getSession();
		ResponseBuilder responseBuilder = session.getResponseBuilder();
		// Read once so that the try block and the finally block decide on GRID_NODE_SKIP by the
		// same setting.
		boolean shardingEnabled = session.getSessionOptions().isShardingEnabled();

		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InformixDBCollection collection = null;
		try {
			String namespace = NamespaceUtils.extractNamespace(request, name);
			String[] dbCollection = NamespaceUtils.decompose(namespace);
			DBObject queryObj = request.getQuery();
			// The filter comes from the query field, looked up inside a $query wrapper when one is
			// present; {count: 'c', query: {a: 1}} gives {a: 1}, and a count with no query leaves
			// queryObj null, so every row is counted.
			if (queryObj != null) {
				if (queryObj.containsField("$query")) {
					queryObj = (DBObject) queryObj.get("$query");
				}
				queryObj = (DBObject) queryObj.get("query");
			}
			// The time-series path has its own catch, which records the execution result on the
			// session and returns at once; it borrows no connection, so collection stays null and
			// finally returns nothing.
			if (NamespaceUtils.isSystemTimeSeriesNamespace(namespace)) {
				try {
					InformixDB db = InformixDB.ensureInformixDB(request.getDB());
					List<DBObject> results = InformixDMLUtils.doTimeSeriesQuery(db, dbCollection[1], queryObj);
					// Here n is an Integer taken from the size of the fetched list, while the SQL
					// path replies with a Double.
					session.getResponseBuilder().addObject(new BasicDBObject("n", Integer.valueOf(results.size())).append("ok", 1.0));
					return new ResponseWrapper(request.getSession().getResponseBuilder().get());
				} catch (Exception e) {
					session.setExecutionResult(new BasicExecutionResult(e));
					session.getResponseBuilder().addError(e);
					return new ResponseWrapper(responseBuilder.get(), e);
				}
			} else {
				collection = InformixDBCollection.ensureInformixDBCollection(request.getDB().getCollection(dbCollection[1]));
				connection = collection.getConnection();
				// response flag 8: await capable
				responseBuilder.setFlags(8);
				if (shardingEnabled && request.isPartialQuery()) {
					InformixShardingUtils.setEnvironmentGridNodeSkip(connection, true, logger);
				}
				
				// set up the query to get the count; with sharding enabled the counts are summed in an outer query
				StringBuilder sb = new StringBuilder();
				// With sharding, the inner count becomes a derived table so SUM adds up the
				// counts, giving for example SELECT SUM(c1) FROM (SELECT COUNT(*) FROM t WHERE
				// ...) AS DT(c1).
				if (shardingEnabled) {
					sb.append("SELECT SUM(c1) FROM (");
				}
				sb.append("SELECT COUNT(*) FROM ");
				sb.append(collection.getTableName());
				
				AbstractQueryProcessor queryProcessor;
				// Relational tables and JSON collections get different processors; each turns the
				// filter into a WHERE clause and collects the parameter values bound below.
				if (collection instanceof InformixDBRelationalTable) {
					queryProcessor = new IfxRelationalQueryProcessor();
				} else {
					queryProcessor = IfxCollectionQueryProcessorFactory.getIfxCollectionQueryProcessor(collection);
				}
				if (queryObj != null) {
					// The WHERE clause is added before the closing parenthesis, so under sharding
					// it filters the inner count.
					sb.append(queryProcessor.convertDBObjectToWhereClause(queryObj));
				}
				
				if (shardingEnabled) {
					sb.append(") AS DT(c1)");
				}
				String query = sb.toString();
				
				SqlLogUtils.logSql(query, logger);
				stmt = InformixCollectionUtils.getPreparedStatementForQuery(connection, collection, query, session.getSessionOptions(), false);
				InformixDMLUtils.processParametersForPreparedStatement(stmt, queryProcessor.getParameterArguments(), logger);

				rs = stmt.executeQuery();
				// Each row's value is added to the total, so counts from several rows are summed,
				// and an empty result leaves n at 0.0.
				double count = 0.0;
				while (rs.next()) {
					count += rs.getDouble(1);
				}
				session.getResponseBuilder().addObject(new BasicDBObject("n", Double.valueOf(count)).append("ok", 1.0));
			}
		} catch (Exception e) {
			((JdbcDB) request.getDB()).processDatabaseException(e, connection);
			logger.error(MessageFormat.format("Exception processing the number of rows from the query: {0}", request.getQuery()), e);
			// response flag 2: query failure
			responseBuilder.setFlags(2);
			responseBuilder.addError(e);
			return new ResponseWrapper(responseBuilder.get(), e);
		} finally {
			JdbcObjectClosers.closeWithoutException(rs);
			// The result set is always closed, but the prepared statement stays open when the
			// prepared statement cache is enabled.
			if (!session.getSessionOptions().isQueryPreparedStatementCacheEnabled()) {
				JdbcObjectClosers.closeWithoutException(stmt);
			}
			// GRID_NODE_SKIP is reset under the same condition that turned it on; if the reset
			// fails, the connection is marked for disposal instead of being reused.
			if (shardingEnabled && request.isPartialQuery()) {
				try {
					InformixShardingUtils.setEnvironmentGridNodeSkip(connection, false, logger);
				} catch (Exception e) {
					logger.debug("Unable to set the GRID_NODE_SKIP environment variable to off.  Closing connection.", e);
					WrappedConnection.markForDisposalWhenReturned(connection);
				}
			}
			if (collection != null) {
				collection.getDB().returnConnection(connection);
			}
		}
		return new ResponseWrapper(responseBuilder.get());
	}

	@Override
	public String getHelp() {
		return "count objects in collection";
	}

	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		// adminOnly is false, in line with the find privilege that can requires.
		info.put("adminOnly", Boolean.valueOf(false));
		return new BasicDBObject(name, info);
	}
}
