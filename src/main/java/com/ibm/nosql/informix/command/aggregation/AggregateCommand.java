/*
 * Runs a MongoDB-style aggregate command by having AggregationQueryProcessor turn the pipeline
 * into one SQL statement against the collection's table. That statement runs on a connection
 * borrowed from the collection's database. process takes one of three paths: it writes the results
 * into a $out collection, returns a plan from bson_explain, or returns the rows inline or as a
 * first cursor batch. The finally block returns the connection and turns off the GRID_NODE_SKIP
 * setting that partial queries turn on. Failures go through the JDBC database's exception handling
 * and set the query-failure flag on the reply.
 */
package com.ibm.nosql.informix.command.aggregation;

import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.arcs.database.universal.connection.pool.WrappedConnection;
import com.ibm.nosql.client.BasicDBList;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.MongoAPIVersion;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.InformixDMLUtils;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.client.InformixDBCollection;
import com.ibm.nosql.informix.client.InformixDBRelationalTable;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.query.aggregation.AggregationQueryProcessor;
import com.ibm.nosql.informix.util.InformixCollectionUtils;
import com.ibm.nosql.informix.util.InformixShardingUtils;
import com.ibm.nosql.jdbc.SqlLogUtils;
import com.ibm.nosql.jdbc.client.JdbcDB;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.util.InternalClock;
import com.ibm.nosql.util.NamespaceUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.bson.BSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This command implements the MongoDB "aggregate" command.
 */
public class AggregateCommand implements Command {
	private static final Logger logger = LoggerFactory.getLogger(AggregateCommand.class);

	private static final String name = "aggregate";

	/**
	 * Field names read from the aggregate command document: the batch size inside cursor, the
	 * cursor object, the explain flag and the pipeline list.
	 */
	private static final String KEY_BATCHSIZE = "batchSize";
	private static final String KEY_CURSOR = "cursor";
	private static final String KEY_EXPLAIN = "explain";
	private static final String KEY_PIPELINE = "pipeline";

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
	 * Aggregation needs only the find privilege on the request's namespace, the same check the
	 * count command makes.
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
		// A missing pipeline field yields null here, and that value is handed on to
		// buildAggregationPipeline unchanged.
		BasicDBList pipeline = (BasicDBList) request.getQuery().get(KEY_PIPELINE);
		// explain is false when the field is absent; otherwise getFieldAsBoolean decides its
		// value.
		boolean explain = request.getQuery().get(KEY_EXPLAIN) == null ? false : DocumentFieldHelper.getFieldAsBoolean(request.getQuery(), KEY_EXPLAIN).booleanValue();

		// These JDBC objects are declared outside the try so the finally block can close them and
		// return the connection even when a step fails part way.
		Connection conn = null;
		PreparedStatement pstmt = null;
		Statement stmt = null;
		ResultSet rs = null;
		InformixDBCollection collection = null;
		try {
			String namespace = NamespaceUtils.extractNamespace(request, name);
			// dbCollection[0] is the database name and dbCollection[1] the collection name, both
			// taken from the command's namespace.
			String[] dbCollection = NamespaceUtils.decompose(namespace);
			InformixDB db = (InformixDB) session.getDB(dbCollection[0]);
			collection = db.getCollection(dbCollection[1]);
			conn = collection.getConnection();
			
			// response flag 8: await capable
			responseBuilder.setFlags(8);
			// A partial query turns on GRID_NODE_SKIP for this connection; the finally block turns
			// it off again before the connection is returned.
			if (request.isPartialQuery()) {
				InformixShardingUtils.setEnvironmentGridNodeSkip(conn, true, logger);
			}
			
			// create the aggregation object
			AggregationQueryProcessor processor = new AggregationQueryProcessor(session, collection);
			// The request's skip count is passed in, and the last argument is false for explain
			// requests.
			processor.buildAggregationPipeline(pipeline, request.getNumberToSkip(), !explain);

			// get the final sql string to pass to the database
			String query = processor.convertToSQL();
			List<Object> parameters = processor.getParameterArguments();
			InformixDBCollection outCollection = processor.getOutCollection();
			
			// An explain request skips this branch even when the pipeline has $out, so explaining
			// such a pipeline writes no rows.
			if (!explain && outCollection != null) {
				// if the $out field was in the pipeline, create the output collection and set up parameters for the insert
				
				// if the output collection doesn't exist, create it first
				if (!outCollection.exists()) {
					InformixCollectionUtils.ensureCollection(outCollection.getDB(), outCollection.getFullName(), logger);
				}

				// A sequence named from the current internal clock value is created for the insert
				// built below and dropped in the inner finally.
				String sequenceName = "seq_" + InternalClock.current().toConciseString();
				// The output table is emptied first, so $out replaces any documents it held rather
				// than adding to them.
				String sql = "TRUNCATE TABLE " + outCollection.getTableName();
				SqlLogUtils.logSql(sql, logger);
				stmt = conn.createStatement();
				stmt.execute(sql);
				
				sql = "CREATE sequence " + sequenceName;
				SqlLogUtils.logSql(sql, logger);
				stmt.execute(sql);
				
				// The inner finally drops the sequence even when building or running the insert
				// fails; the outer catch then reports that failure.
				try {
					query = processor.convertQueryToOutCollectionInsert(query, sequenceName);
					SqlLogUtils.logSql(query, logger);
					pstmt = InformixCollectionUtils.getPreparedStatementForQuery(conn, collection, query, session.getSessionOptions(), false);
					InformixDMLUtils.processParametersForPreparedStatement(pstmt, parameters, logger);
					pstmt.execute();
				} finally {
					sql = "DROP sequence " + sequenceName;
					SqlLogUtils.logSql(sql, logger);
					stmt.execute(sql);
				}
				
				// On success the $out path replies with an empty result list and ok 1.0.
				session.getResponseBuilder().addObject(new BasicDBObject("result", Arrays.asList()).append("ok", 1.0));
			} else {
				// if the query was a normal query or an explain query, execute the query
				
				if (explain) {
					// For explain, the generated SQL text becomes the last bound parameter and
					// bson_explain is run over it, so the returned row holds the plan rather than
					// data.
					parameters.add(query);
					query = "SELECT bson_explain(?) FROM sysmaster:sysdual";
				}

				SqlLogUtils.logSql(query, logger);
				pstmt = InformixCollectionUtils.getPreparedStatementForQuery(conn, collection, query, session.getSessionOptions(), false);
				InformixDMLUtils.processParametersForPreparedStatement(pstmt, parameters, logger);
				rs = pstmt.executeQuery();

				Object cursorInfo = request.getQuery().get(KEY_CURSOR);
				// A cursor reply is used only when the request is not an explain, the session's
				// API version is not MongoDB 2.4, and the command has a cursor field.
				boolean useCursor = !explain && session.getSessionOptions().getMongoAPIVersion() != MongoAPIVersion.MONGODB_2_4 && cursorInfo != null;
				if (useCursor && !(cursorInfo instanceof BSONObject)) {
					throw new NosqlException("The cursor field must be missing or an object");
				}
				InformixDMLUtils.DefaultResultSetProcessor resultSetProcessor = null;
				if (useCursor) {
					// When cursor has no batchSize, as in {cursor: {}}, the session's default
					// response document count is used as the batch size.
					Integer batchSize = DocumentFieldHelper.getFieldAsInteger((BSONObject) cursorInfo, KEY_BATCHSIZE);
					if (batchSize == null) {
						batchSize = session.getSessionOptions().getResponseDocumentsCountDefault();
					}
					resultSetProcessor = new InformixDMLUtils.DefaultResultSetProcessor(request, batchSize.intValue());
				} else {
					resultSetProcessor = new InformixDMLUtils.DefaultResultSetProcessor(request);
					// Without a cursor all rows go back in one reply, so the document limit is
					// raised to Integer.MAX_VALUE.
					resultSetProcessor.setMaximumDocuments(Integer.MAX_VALUE);
				}
				List<DBObject> results;
				// call the appropriate result set processor based on the collection type
				if (collection instanceof InformixDBRelationalTable) {
					InformixDMLUtils.processRelationalResultSet(request, rs, resultSetProcessor);
					results = resultSetProcessor.getResults();
					processor.setAggregationIDOnResults(results, true);
				} else {
					InformixDMLUtils.processCollectionResultSet(request, rs, resultSetProcessor);
					results = resultSetProcessor.getResults();
					processor.setAggregationIDOnResults(results, false);
				}
				if (useCursor) {
					// With a skip of zero the reply carries a full cursor document with id, ns and
					// firstBatch; with a nonzero skip the bare documents are added under the same
					// cursor id.
					if (request.getNumberToSkip() == 0) {
						DBObject cursorObj = new BasicDBObject("id", Long.valueOf(request.getCursorId()));
						cursorObj.put("ns", collection.getFullName());
						cursorObj.put("firstBatch", results);
						responseBuilder.addObject(new BasicDBObject("cursor", cursorObj).append("ok", 1.0));
						responseBuilder.setCursor(request.getCursorId());
					} else {
						responseBuilder.addObjects(results);
						responseBuilder.setCursor(request.getCursorId());
					}
				} else if (explain && results.size() == 1) {
					session.getResponseBuilder().addObject(new BasicDBObject("explain", results.get(0)).append("ok", 1.0));
				} else {
					session.getResponseBuilder().addObject(new BasicDBObject("result", results).append("ok", 1.0));
				}
			}
		} catch (Exception e) {
			((JdbcDB) request.getDB()).processDatabaseException(e, conn);
			logger.error(MessageFormat.format("Exception processing aggregation query: {0}", request.getQuery()), e);
			// response flag 2: query failure
			responseBuilder.setFlags(2);
			responseBuilder.addError(e);
			return new ResponseWrapper(responseBuilder.get(), e);
		} finally {
			// stmt and rs are always closed, but pstmt is closed only when the prepared statement
			// cache is disabled.
			JdbcObjectClosers.closeWithoutException(stmt);
			JdbcObjectClosers.closeWithoutException(rs);
			if (!session.getSessionOptions().isQueryPreparedStatementCacheEnabled()) {
				JdbcObjectClosers.closeWithoutException(pstmt);
			}
			if (request.isPartialQuery()) {
				try {
					InformixShardingUtils.setEnvironmentGridNodeSkip(conn, false, logger);
				} catch (Exception e) {
					// If GRID_NODE_SKIP cannot be reset, the connection is marked for disposal so
					// it is not reused with the setting still on.
					logger.debug("Unable to set the GRID_NODE_SKIP environment variable to off.  Closing connection.", e);
					WrappedConnection.markForDisposalWhenReturned(conn);
				}
			}
			// collection stays null when the lookup fails before any connection is borrowed, and
			// then nothing is returned.
			if (collection != null) {
				collection.getDB().returnConnection(conn);
			}
		}
		// Both success paths end here; the error path has already returned from the catch.
		return new ResponseWrapper(responseBuilder.get());
	}

	/**
	 * get the help string for this command
	 * @return a string describing this command
	 */
	@Override
	public String getHelp() {
		return "run an aggregation query using the aggregation framework";
	}

	/**
	 * get a DBObject describing the attributes of this command
	 * @return a DBObject describing this command
	 */
	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		info.put("adminOnly", Boolean.valueOf(false));
		return new BasicDBObject(name, info);
	}
}
