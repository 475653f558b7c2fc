/*
 * Answers the "distinct" command by building one SQL SELECT DISTINCT, running it and returning the
 * distinct values of the requested key as {values: [...], ok: 1.0}. For a relational table the key
 * is used directly as a column; for a document collection the value is pulled out of the BSON
 * "data" column through the query processor's default function. The query processor turns the
 * command's "query" filter into a WHERE clause and records the bind values that are later set on
 * the statement. With sharding on, the inner select is wrapped in an outer distinct select over a
 * derived table. The connection comes from the collection and is returned to the db in the finally
 * block.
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
import com.ibm.nosql.informix.query.AbstractIfxCollectionQueryProcessor;
import com.ibm.nosql.informix.query.AbstractQueryProcessor;
import com.ibm.nosql.informix.query.IfxCollectionQueryProcessorFactory;
import com.ibm.nosql.informix.query.IfxRelationalQueryProcessor;
import com.ibm.nosql.informix.util.InformixCollectionUtils;
import com.ibm.nosql.informix.util.InformixShardingUtils;
import com.ibm.nosql.jdbc.SqlLogUtils;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.util.NamespaceUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistinctCommand implements Command {
	private static final Logger logger = LoggerFactory
			.getLogger(DistinctCommand.class);

	private static final String name = "distinct";

	/**
	 * A letter or underscore, then letters, digits, underscores or dollar signs: "price_2"
	 * matches, "a-b" and "2x" do not.
	 */
	private static final Pattern COLUMN_NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*");

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean is(QueryRequest request) {
		String firstField = DocumentFieldHelper.getFirstField(request
				.getQuery());
		return name.equals(firstField);
	}

	@Override
	public boolean can(QueryRequest request) {
		return request.getDB()
				.getDBAuthorization()
				.can(request.getSession(),
						PrivilegeAction.find,
						request.getNamespace());
	}

	@Override
	public ResponseWrapper process(QueryRequest request) {
		Session session = request.getSession();
		ResponseBuilder responseBuilder = session.getResponseBuilder();
		boolean shardingEnabled = session.getSessionOptions().isShardingEnabled();
		InformixDB db = null;
		
		InformixDBCollection collection = null;
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		{
			List<Object> distinctList = new ArrayList<Object>(); 
			// A missing key, or a key given as a document, ends the command at once with an empty
			// values list and ok 1, before any namespace lookup or connection is taken.
			if (request.getQuery().get("key") == null || request.getQuery().get("key") instanceof DBObject) {
				session.getResponseBuilder().addObject(
						new BasicDBObject("values", distinctList).append(
								"ok",
								1));
				return new ResponseWrapper(responseBuilder.get());
			}
			try {
			String namespace = NamespaceUtils.extractNamespace(request, name);
			String[] dbCollection = NamespaceUtils.decompose(namespace);
			String key = request.getQuery().get("key").toString();
			
			db = (InformixDB)session.getDB(dbCollection[0]);
			collection = (InformixDBCollection)db.getCollection(dbCollection[1]);
			connection = collection.getConnection();
			responseBuilder.setFlags(8);
			
			// The skip set here is switched off again in the finally block under the same
			// condition, so the pooled connection does not keep it.
			if (shardingEnabled && request.isPartialQuery()) // Don't issue SET GRID_NODE_SKIP on command shard
				InformixShardingUtils.setEnvironmentGridNodeSkip(connection, true, logger);
			
			String distinctKeyName;
			if (collection instanceof InformixDBRelationalTable) {
				// A relational key goes into the SQL text unquoted, so anything that is not a
				// plain identifier is refused; the exception is caught below and becomes an error
				// response.
				if (!COLUMN_NAME_PATTERN.matcher(key).matches()) {
					throw new IllegalArgumentException("Invalid column name for distinct: " + key);
				}
				distinctKeyName = key;
			} else {
				// "d" is only the column name of the derived table in the sharded wrapper; the
				// inner select on a collection does not name its column.
				distinctKeyName = "d";
			}
			StringBuilder sb = new StringBuilder();
			// with sharding, wrap the query in an outer distinct select
			if (shardingEnabled) {
				sb.append("SELECT DISTINCT ");
				sb.append(distinctKeyName);
				sb.append(" FROM (");
			}
			
			sb.append("SELECT DISTINCT ");
			AbstractQueryProcessor queryProcessor;
			if (collection instanceof InformixDBRelationalTable) {
				queryProcessor = new IfxRelationalQueryProcessor();
				sb.append(key);
			} else {
				queryProcessor = IfxCollectionQueryProcessorFactory.getIfxCollectionQueryProcessor(collection);
				// extract the key from the BSON data column
				sb.append("(");
				sb.append(((AbstractIfxCollectionQueryProcessor)queryProcessor).getDefaultInformixBSONUDR());
				// Single quotes are doubled so the key stays inside the SQL string literal: a key
				// of a'b is written as 'a''b'.
				sb.append("(data, '" + key.replace("'", "''") + "'))");
			}
			
			sb.append(" FROM " + collection.getTableName() + " ");
			if (request.getQuery() != null) {
				DBObject queryObj = request.getQuery();
				if (queryObj.containsField("$query")) { // unwrap the query when given under $query
					queryObj = (DBObject)queryObj.get("$query");
				}				
				// The filter is read from the "query" field of the command, or of its $query
				// wrapper. Building the clause also records the processor's bind values, so this
				// call must come before getParameterArguments is read when the statement is
				// prepared.
				sb.append(queryProcessor.convertDBObjectToWhereClause((DBObject)queryObj.get("query")));
			} 
			
			if (shardingEnabled) {
				// For a sharded collection the text becomes SELECT DISTINCT d FROM (SELECT
				// DISTINCT (udr(data, 'k')) FROM table where) AS DT(d), where udr stands for the
				// processor's default function.
				sb.append(") AS DT(");
				sb.append(distinctKeyName);
				sb.append(") ");				
			}
			
			String query = sb.toString();			
			SqlLogUtils.logSql(query, logger);
			
			stmt = InformixCollectionUtils.getPreparedStatementForQuery(connection, collection, query, session.getSessionOptions(), false);
			InformixDMLUtils.processParametersForPreparedStatement(stmt, queryProcessor.getParameterArguments(), logger);
			rs = stmt.executeQuery();
			InformixDMLUtils.DefaultResultSetProcessor resultSetProcessor = new InformixDMLUtils.DefaultResultSetProcessor(request);
			// The document limit is lifted so that every distinct row is read, not only the first
			// batch.
			resultSetProcessor.setMaximumDocuments(Integer.MAX_VALUE);
			List<DBObject> results;
			if (collection instanceof InformixDBRelationalTable) {
				InformixDMLUtils.processRelationalResultSet(request, rs, resultSetProcessor);
				results = resultSetProcessor.getResults();				
			} else {
				InformixDMLUtils.processCollectionResultSet(request, rs, resultSetProcessor);
				results = resultSetProcessor.getResults();
			}
			// The processor picks the key's values out of the row documents to build the list that
			// is returned.
			distinctList = queryProcessor.getDistinctList(results, key);
			
			session.getResponseBuilder().addObject(
					new BasicDBObject("values", distinctList).append(
							"ok",
							1.0));
			} catch (Exception e) {
				// db is still null only if the failure came before the database lookup, in which
				// case there is no connection to pass on.
				if (db != null)
					db.processDatabaseException(e, connection);
				logger.error(MessageFormat.format("Exception processing distinct query: {0}", request.getQuery()), e);
				responseBuilder.setFlags(2);
				responseBuilder.addError(e);
				// The early return still runs the finally block, so the result set, statement and
				// connection are released on errors too.
				return new ResponseWrapper(responseBuilder.get(), e);
			} finally {
				JdbcObjectClosers.closeWithoutException(rs);
				// When the prepared statement cache is on, the statement is left open so it can be
				// reused.
				if (!session.getSessionOptions().isQueryPreparedStatementCacheEnabled()) 
					JdbcObjectClosers.closeWithoutException(stmt);
				if (shardingEnabled && request.isPartialQuery()) { // Don't issue SET GRID_NODE_SKIP on command shard
					try {
						InformixShardingUtils.setEnvironmentGridNodeSkip(connection, false, logger); 
					} catch (Exception e) {
						logger.debug("Unable to set the GRID_NODE_SKIP environment variable to off.  Closing connection.", e);
						// If the skip cannot be reset, the connection is marked so the pool
						// disposes of it instead of reusing it with the skip still on.
						WrappedConnection.markForDisposalWhenReturned(connection);
					}
				}

				if (db != null)
					db.returnConnection(connection);
			}
			
		}

		// Reached only on success; the builder then holds the values document added in the try
		// block.
		return new ResponseWrapper(responseBuilder.get());
	}

	@Override
	public String getHelp() {
		return "gets the distinct values found for a specified key in a collection";
	}

	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		info.put("adminOnly", false);
		return new BasicDBObject(getName(), info);
	}
}
