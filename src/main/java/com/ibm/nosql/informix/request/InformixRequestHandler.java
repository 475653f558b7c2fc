/*
 * Turns each client request (query, get-more, insert, update, delete, kill-cursors) into JDBC work
 * against Informix and returns the outcome as a ResponseWrapper built from the session's shared
 * ResponseBuilder. Every public process method starts with beforeRequest and ends with
 * afterRequest, which resets that builder. The private helpers called between them append
 * documents or errors to the builder and store a BasicExecutionResult on the session. The
 * namespace picks the path: commands, system collections, time-series objects and relational
 * tables each have their own, while document collections go through query processors and prepared
 * statements. Updates may try server-side SQL first and fall back to a client-side
 * read-modify-write.
 */
package com.ibm.nosql.informix.request;

import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.arcs.database.universal.connection.pool.WrappedConnection;
import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.CommandResult;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBDecoder;
import com.ibm.nosql.client.DBNamespace;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.Encoder;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.QueryResultCursor;
import com.ibm.nosql.client.Response;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.client.UpdateResponseWrapper;
import com.ibm.nosql.client.UpdateStrategy;
import com.ibm.nosql.client.WriteResult;
import com.ibm.nosql.informix.InformixDMLUtils;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.client.InformixDBCollection;
import com.ibm.nosql.informix.client.InformixDBIndex;
import com.ibm.nosql.informix.client.InformixDBRelationalTable;
import com.ibm.nosql.informix.command.CommandRegistry;
import com.ibm.nosql.informix.query.AbstractIfxCollectionQueryProcessor;
import com.ibm.nosql.informix.query.AbstractQueryProcessor;
import com.ibm.nosql.informix.query.IfxCollectionQueryProcessorFactory;
import com.ibm.nosql.informix.query.join.IfxJoinQueryProcessor;
import com.ibm.nosql.informix.replicate.CloudantToInformixReplicator;
import com.ibm.nosql.informix.util.CollectionDescriptor;
import com.ibm.nosql.informix.util.IfxDBObject;
import com.ibm.nosql.informix.util.IfxInsertProcessor;
import com.ibm.nosql.informix.util.IfxUpdateProcessor;
import com.ibm.nosql.informix.util.InformixCollectionUtils;
import com.ibm.nosql.informix.util.OperationValidation;
import com.ibm.nosql.informix.util.SystemCollection;
import com.ibm.nosql.informix.util.TimeSeriesDocumentUtilities;
import com.ibm.nosql.jdbc.SqlLogUtils;
import com.ibm.nosql.jdbc.client.JdbcDB;
import com.ibm.nosql.jdbc.client.JdbcDBCollection;
import com.ibm.nosql.request.DeleteRequest;
import com.ibm.nosql.request.GetMoreRequest;
import com.ibm.nosql.request.InsertRequest;
import com.ibm.nosql.request.KillCursorsRequest;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.request.Request;
import com.ibm.nosql.request.RequestHandler;
import com.ibm.nosql.request.RequestHandlerUtils;
import com.ibm.nosql.request.UpdateRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.server.BasicExecutionResult;
import com.ibm.nosql.util.InternalClock;
import com.ibm.nosql.util.NamespaceUtils;
import com.ibm.nosql.util.QueryUtils;
import com.ibm.nosql.util.matcher.BsonMatcher;
import com.informix.json.JSONSerializers;
import com.informix.timeseries.IfmxCalendar;
import com.informix.timeseries.IfmxCalendarPattern;
import com.informix.timeseries.TimeSeriesContainer;
import com.informix.timeseries.TimeSeriesRowType;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.BSONObject;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A RequestHandler that processes requests against an Informix database.
 * 
 */
public class InformixRequestHandler implements RequestHandler {
	
	/**
	 * Shared by every path for logging SQL text, SQL errors and the reasons an update falls back
	 * to the client.
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(InformixRequestHandler.class);

	/**
	 * Called first by each public process method, so pending session events are handled before the
	 * request touches the database or the response builder.
	 */
	void beforeRequest(Request request) {
		
		request.getSession().processSessionEventQueue(null);
	}
	
	/**
	 * Clears the session's shared ResponseBuilder so documents and errors from one request do not
	 * carry into the next. Each process method takes builder.get() into its ResponseWrapper before
	 * calling this, and the early returns on failed authorization call it as well.
	 */
	static final void afterRequest(Request request) {
		
		request.getSession().getResponseBuilder().reset();
	}
	
	/**
	 * SQL used in place of a table name when the system namespaces collection is queried. The
	 * first branch builds one BSON document per systables row passing the tabid and flags-mask
	 * tests, with name set to NVL(site, database name + '.' + tabname), trimmed, and table set to
	 * tabname. The UNION adds the ns document held in the jparam of sysindices rows that pass the
	 * bitand test on indexattr.
	 */
	public static final String SYSTEM_NAMESPACES_DERIVED_TABLE = 
			"( SELECT ('{name:\"'||trim(NVL(site,DBINFO('dbname') || '.' || tabname))||'\", table:\"'||tabname||'\"}')::json::bson AS data" +
			" FROM systables WHERE tabid > 99 AND bitand(flags,'0x00000C00') > 0 " + 
			" UNION SELECT bson_value_document(jparam::json::bson,'ns')::bson as data FROM sysindices where bitand(indexattr,4) = 4 )";
	
	/**
	 * Counterpart for the system indexes collection: one BSON document per qualifying sysindices
	 * row, taken from the idx field of its jparam.
	 */
	public static final String SYSTEM_INDEXES_DERIVED_TABLE = 
			"(SELECT bson_value_document(jparam::json::bson,'idx')::bson as data FROM sysindices where bitand(indexattr,4) = 4)";
	
	/**
	 * Three-parameter call made by the sharded delete paths in processDelete and doDeleteByID.
	 * Parameter 1 is bound to an empty string, parameter 2 to the table name and parameter 3 to a
	 * complete DELETE statement as text.
	 */
	public static final String SHARD_DELETE_STATEMENT = "EXECUTE FUNCTION ifx_shard_delete(?,?,?)";
	
	/**
	 * Maps a namespace to the SQL source its queries read from. System time-series collections map
	 * to their backing table, system.namespaces and system.indexes map to the derived tables
	 * above, and every other namespace gets a descriptor built from the namespace alone.
	 */
	@Override
	public CollectionDescriptor getCollectionDescriptor(final String namespace) {
		String collectionName = NamespaceUtils.extractCollectionName(namespace);
		
		// A name that passes the time-series test but has no SystemCollection entry is rejected
		// here instead of being read as an ordinary table.
		if (NamespaceUtils.isSystemTimeSeriesCollection(collectionName)) {
			SystemCollection systemCollection = SystemCollection.getSystemCollection(collectionName);
			if (systemCollection == null) {
				throw new NosqlException(MessageFormat.format("invalid timeseries system collection namespace: {0}", namespace));
			}
			return new CollectionDescriptor(namespace, systemCollection.getTableName());
		}
		
		// Only the collection part of the namespace is compared, so the same derived table serves
		// the namespaces collection of every database.
		if (collectionName.equals(SystemCollection.NAMESPACES.getName())) {
			return new CollectionDescriptor(namespace, SYSTEM_NAMESPACES_DERIVED_TABLE);
		}
		
		if (collectionName.equals(SystemCollection.INDEXES.getName())) {
			return new CollectionDescriptor(namespace, SYSTEM_INDEXES_DERIVED_TABLE);
		}

		return new CollectionDescriptor(namespace);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResponseWrapper processDelete(final DeleteRequest deleteRequest) {
		
		// A delete takes one of three routes. Relational tables go through InformixDMLUtils.
		// System time-series namespaces go through processTimeSeriesDelete. Document collections
		// run a DELETE built from the query, or ifx_shard_delete when sharding is on. Every route
		// stores a WriteResult on the session and returns a wrapper carrying the deleted count.
		beforeRequest(deleteRequest);
		
		Session session = deleteRequest.getSession();
		
		// Authorization is checked before the insert queue is flushed or any counter moves, so a
		// refused delete leaves the session status unchanged apart from the builder reset.
		if (!deleteRequest.getDB().getDBAuthorization().can(deleteRequest.getSession(), PrivilegeAction.remove, deleteRequest.getNamespace()))
		{
			ResponseWrapper response = OperationValidation.createNotAuthorizedForDelete(deleteRequest);
			afterRequest(deleteRequest);
			return response;
		}
		
		// Inserts queued by processInsert are written first, so this delete can match documents
		// those inserts add.
		session.flushInsertQueue();
		
		session.getSessionStatus().operations.delete.incrementAndGet();
		
		SessionOptions options = session.getSessionOptions();
		// Read once here and used again in the finally block: a cached statement is left open for
		// reuse, an uncached one is closed.
		boolean useCache = options.isDeletePreparedStatementCacheEnabled();
	
		// obtain the query that specifies which documents to delete
		DBObject query = deleteRequest.getQuery();
		
		InformixDBCollection collection = InformixDBCollection.ensureInformixDBCollection(deleteRequest.getDBNamespace());
		int docsModified = 0;
		ResponseWrapper response = null;
			
		// Relational tables take their own SQL path and never reach the document-collection code
		// below.
		if(collection instanceof InformixDBRelationalTable) {
			response = InformixDMLUtils.processRelationalDelete(query, collection, options);
			WriteResult writeResult = RequestHandlerUtils.buildWriteResult(session, response);
			session.setExecutionResult(new BasicExecutionResult(writeResult));
		} else if(NamespaceUtils.isSystemTimeSeriesNamespace(deleteRequest.getNamespace())) {  // check for time series delete
			response = processTimeSeriesDelete(deleteRequest);
			WriteResult writeResult = RequestHandlerUtils.buildWriteResult(session, response);
			session.setExecutionResult(new BasicExecutionResult(writeResult));
		} else {
			Connection	connection = null;
			PreparedStatement	pstmt = null;
			ResultSet rs = null;
			
			try {
				connection = collection.getConnection();
				
				// On the sharded path the whole DELETE text, where clause included, is sent as a
				// string argument to ifx_shard_delete. For this reason no query parameters are
				// bound here, unlike the non-sharded path.
				if(options.isShardingEnabled()) {
					String deleteStmt = "DELETE FROM " + collection.getTableName() + IfxCollectionQueryProcessorFactory.getIfxCollectionQueryProcessor(collection, false).convertDBObjectToWhereClause(query);
					String sql = "EXECUTE FUNCTION ifx_shard_delete(?,?,?)";
			        SqlLogUtils.logSql(deleteStmt,  logger);
			        SqlLogUtils.logSql("EXECUTE FUNCTION ifx_shard_delete(?,?,?)", logger);
			        pstmt = InformixCollectionUtils.getPreparedStatement(connection, collection.getTableName(), "EXECUTE FUNCTION ifx_shard_delete(?,?,?)", options.isDeletePreparedStatementCacheEnabled(), false);
		    		
					  // set parameter for new ifx_shard_delete
			        InformixDMLUtils.processParametersForPreparedStatement(pstmt, "", 1, logger);
			        InformixDMLUtils.processParametersForPreparedStatement(pstmt, collection.getTableName(), 2, logger);
			        InformixDMLUtils.processParametersForPreparedStatement(pstmt, deleteStmt, 3, logger);
			        // The call is an EXECUTE FUNCTION, so it is run with executeQuery and its
			        // result set is read for the count.
			        rs = pstmt.executeQuery();

			        // get the update count from the result set
			        if (rs.next()) {
			        	docsModified = rs.getInt(1); // the result set should contain one row and it will have a number of documents deleted.
			        }
				}
				else {
			        // get the associated query processor and convert to a where clause
				    AbstractQueryProcessor queryProcessor = IfxCollectionQueryProcessorFactory.getIfxCollectionQueryProcessor(collection);
				    // The where clause and the parameter list come from the same processor, so the
				    // values bound below line up with the markers in that clause.
				    String deleteStmt = "DELETE FROM " + collection.getTableName() + queryProcessor.convertDBObjectToWhereClause(query);
				    List<Object> parameters = queryProcessor.getParameterArguments();
			        SqlLogUtils.logSql(deleteStmt,  logger);
			    
			        // obtain the prepared statement, set parameters and execute
			        pstmt = InformixCollectionUtils.getPreparedStatementForQuery(connection, collection, deleteStmt, options, false);
			        InformixDMLUtils.processParametersForPreparedStatement(pstmt, parameters, logger);
			        pstmt.execute();
			        // The row count of the plain DELETE is the number of documents removed; for
			        // example, three matching rows give a count of 3 in the response.
			        docsModified = pstmt.getUpdateCount();
				}
				
			    // The count travels in the wrapper and is also turned into the WriteResult that
			    // the session keeps as its last execution result.
			    response = new ResponseWrapper(session.getResponseBuilder().get(),
				        docsModified);
				    WriteResult writeResult = RequestHandlerUtils.buildWriteResult(session,
				        response);
				    session.setExecutionResult(new BasicExecutionResult(writeResult));
			} catch (Exception e) {
				// The database object sees the exception, the connection and the namespace before
				// any error document is built.
				String ns = deleteRequest.getNamespace();
				((JdbcDB)deleteRequest.getDB()).processDatabaseException(e, connection, ns);
				
 			    // format the error message and set the error code based on the exception that occurred
			    String err = null;
                // Error code and message start from a generic default. A system namespace, or a
                // SQLException carrying error code -274, switches both to the system-namespace
                // form. For example, any failure while deleting from a system namespace reports
                // code 12050, whatever the exception type.
                int code = 16542;
                if (NamespaceUtils.isSystemNamespace(ns)) {
					err = "cannot delete from system namespace";
                    code = 12050;
				} else if (e instanceof SQLException) {
					SqlLogUtils.logSqlError((SQLException) e, logger);
                    if (((SQLException) e).getErrorCode() == -274) {
                        err = "cannot delete from system namespace";
                        code = 12050;
                    }
				}
                // if a custom error message wasn't constructed and set, then
                // use a default message
                if (err == null) {
                    // When neither case above applied, the message just names the table, for
                    // example "Unable to delete from table people".
                    err = MessageFormat.format("Unable to delete from table {0}",
                        collection.getTableName());
                }
 			    // The CommandResult carries err, code, n 0 and ok 0.0 into the session's
 			    // WriteResult. The raw exception is added to the response builder separately.
 			    CommandResult commandResult = new CommandResult(session.getAddress());
			    commandResult.append("err", err);
			    commandResult.append("code", code);
			    commandResult.append("n", 0);
			    commandResult.append("ok", 0.0);			    
                logger.error(err, e);
                session.getResponseBuilder().addError(e); 				
				session.setExecutionResult(new BasicExecutionResult(
					    new WriteResult(commandResult, session.getWriteConcern()), code));
			    response = new ResponseWrapper(session.getResponseBuilder().get(), e);
			} finally {
			    // rs is only assigned on the sharded path; on the other paths it is still null
			    // here.
			    JdbcObjectClosers.closeWithoutException(rs);

 			    if (!useCache) {
					JdbcObjectClosers.closeWithoutException(pstmt);
			    }
			    // The connection goes back to the collection's database on every route through
			    // this block, including after an error.
			    collection.getDB().returnConnection(connection);
			}
		}
		
		// need to clear the previous response
		afterRequest(deleteRequest);

		return response;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResponseWrapper processGetMore(final GetMoreRequest getMoreRequest) {
		
		// Continues an open cursor. It looks the cursor up in the session, asks it for a
		// QueryRequest covering the next batch, and runs that request through processQuery. An
		// unknown cursor id yields an error wrapper instead.
		beforeRequest(getMoreRequest);
		
		Session session = getMoreRequest.getSession();
		session.getSessionStatus().operations.getmore.incrementAndGet();
		// Queued inserts are flushed so the next batch is read after them.
		session.flushInsertQueue();

		ResponseWrapper response; 
			
		// the cursor id had better still be valid
		QueryResultCursor cursor = session.getCursor(getMoreRequest
				.getCursorId());

		// null means the cursor was not found
		if (cursor == null) {
			// A missing cursor produces a wrapper holding a NosqlException, for example "Unable to
			// find cursor 42". Nothing is added to the builder for it.
			String message = MessageFormat.format("Unable to find cursor {0}",
					getMoreRequest.getCursorId());
			response = new ResponseWrapper(session.getResponseBuilder().get(),
					new NosqlException(message));		
		} else {
		
			// call up a QueryRequest for the next set of rows
			QueryRequest queryRequest = cursor.nextQueryRequest(getMoreRequest
					.getNumberToReturn());
			// Setting the cursor id on the builder lets the reply carry it, so the client can ask
			// for the next batch.
			session.getResponseBuilder().setCursor(cursor.getCursorId());
			
			if (logger.isDebugEnabled()) {
				logger.debug("processGetMore:cursor {}", cursor.toString());
			}
			// processQuery brackets itself with beforeRequest and afterRequest, so its response is
			// taken and the builder reset before this method's own afterRequest runs. It also
			// counts the batch as a query in the session status.
			response = this.processQuery(queryRequest);
		}
		
		afterRequest(getMoreRequest);
		return response;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResponseWrapper processInsert(final InsertRequest insertRequest) {
		
		// Inserts are sorted by namespace. System collections (indexes, users, replicate, time
		// series) are checked and handled first. Anything still without a response goes to the
		// relational path, the session's insert queue or a direct collection insert.
		beforeRequest(insertRequest);
		// A refused insert returns at once with the builder reset; no counter is incremented.
		if (!insertRequest.getDB().getDBAuthorization().can(insertRequest.getSession(), PrivilegeAction.insert, insertRequest.getNamespace()))
		{
			ResponseWrapper response = OperationValidation.createNotAuthorizedForInsert(insertRequest);
			afterRequest(insertRequest);
			return response;
		}
		
		Session session = insertRequest.getSession();
		ResponseWrapper response = null;
		
		// The counter moves for every authorized insert, including one that is only queued.
		session.getSessionStatus().operations.insert.incrementAndGet();
		
		// first, we need to check if this is a system collection
		if (NamespaceUtils.isSystemNamespace(insertRequest.getNamespace())) {
			String collectionName = NamespaceUtils.extractCollectionName(insertRequest.getNamespace());
			
			// Every document must look like an index descriptor. The first one that fails turns
			// the whole request into a not-authorized reply, and no index is created.
			if (SystemCollection.INDEXES.getName().equals(collectionName)) {
				// now check to see if we have something that doesn't look like an Index descriptor
				try {
					for(DBObject doc : insertRequest.getDocuments()) {
						OperationValidation.validateSystemIndexesDocument(doc);
					}
				} catch (NosqlException e) {
					response = OperationValidation.createNotAuthorizedForInsert(insertRequest);
				}
				// Reached only when every descriptor passed validation.
				if (response == null) {
					response = processIndexInsert(insertRequest);
				}
			} else if (SystemCollection.USERS.getName().equals(collectionName)) {
				// now check to see if we have a user add that already exists.
				try {
					// The database is taken from the namespace's database part, and user lookups
					// run against that database.
					DB db = session.getDB(NamespaceUtils.extractDBName(insertRequest.getNamespace()));
					for (DBObject doc : insertRequest.getDocuments()) {
						OperationValidation.validateSystemUsersDocument(doc);
						// The first document naming a user that already exists stops the loop and
						// rejects the whole request, including documents before it.
						if ( db.getDBAuthentication().getUserEntry(session, db, doc.get("user").toString()) != null) {
							response = OperationValidation.createUserAlreadyExists(session, doc.get("user").toString());
							break;
						}
					}
				} catch (NosqlException e) {
					// A document that fails validation is reported through createCannotFrom with
					// the validation exception.
					response = OperationValidation.createCannotFrom(insertRequest, e);
				}
				if (response == null) {
					// User documents that pass the checks are written through the ordinary
					// collection insert at once; they never go through the session queue.
					response = processCollectionInsert(insertRequest);										
				}

			} else if (SystemCollection.REPLICATE.getName().equals(collectionName)) {
				// Replication requests are handed to processReplicateInsert, which accepts only
				// one document per request.
				response = processReplicateInsert(insertRequest);
			} else if(NamespaceUtils.isSystemTimeSeriesNamespace(insertRequest.getNamespace())) {  // check for time series insert
				response = processTimeSeriesInsert(insertRequest);
			}
		}
		
		// Reached for every non-system namespace and for any system collection not matched above.
		if (response == null) {
			// Relational tables are written immediately and never queued.
			if(insertRequest.getDBNamespace() instanceof InformixDBRelationalTable) {
				response = processRelationalInsert(insertRequest);
				
			} else {
			// if this option is enabled, the InsertRequest is queued
			// and processed later
			if (session.getSessionOptions().isInsertBatchQueueEnabled()
					&& insertRequest.getBypassQueue() == false) {
				session.addInsertRequestToQueue(insertRequest);
				response = new ResponseWrapper(session
						.getResponseBuilder().get());
			} else {
				response = processCollectionInsert(insertRequest);
			}
		}
		}
		
		afterRequest(insertRequest);
		return response;
		
	}

	/**
	 * Creates one index per descriptor, in order. An exception stops the loop, so later
	 * descriptors are skipped, and the index cache is reset only when every descriptor succeeded.
	 * Errors are reported through the builder and the execution result instead of being thrown.
	 */
	ResponseWrapper processIndexInsert(final InsertRequest insertRequest) {
		
		try {
			InformixDB	db = InformixDB.ensureInformixDB(insertRequest.getDB());
			
			for(DBObject indexDescriptor : insertRequest.getDocuments()) {
				InformixCollectionUtils.createIndex(db, indexDescriptor, logger);
			}
			// The index cache is reset after creation, so later lookups on this namespace load the
			// new index list.
			insertRequest.getDBNamespace().resetIndexCache();
			insertRequest.getSession().setExecutionResult(new BasicExecutionResult());
		} catch(Exception e) {
			insertRequest.getSession().setExecutionResult(new BasicExecutionResult(e));
			insertRequest.getSession().getResponseBuilder().addError(e);
		}
		
		return new ResponseWrapper(insertRequest.getSession().getResponseBuilder().get());

	}
	
	
	/**
	 * Writes all documents to a relational table through InformixDMLUtils. The result's last-error
	 * document goes into the reply and its n becomes the wrapper's count. Failures are turned into
	 * a NosqlException in the wrapper instead of being thrown.
	 */
	ResponseWrapper processRelationalInsert(final InsertRequest insertRequest) {
		
		ResponseWrapper response = null;
		
		InformixDB	db = null;
		InformixDBCollection collection = null;
		try {
			db = InformixDB.ensureInformixDB(insertRequest.getDB());
			collection = InformixDBCollection.ensureInformixDBCollection(insertRequest.getDBNamespace());
			WriteResult result = InformixDMLUtils.processRelationalInsert(
					db, collection.getTableName(), insertRequest.getDocuments());
			insertRequest.getSession().getResponseBuilder().addObject(
					result.getLastError());
			Response r = insertRequest.getSession().getResponseBuilder().get();
			response = new ResponseWrapper(r, result.getN());
			insertRequest.getSession().setExecutionResult(new BasicExecutionResult(result));
		} catch (Exception e) {
			ResponseBuilder responseBuilder = insertRequest.getSession()
					.getResponseBuilder();
			
			// nrows stays 0 unless the driver reports a BatchUpdateException.
			int nrows = 0;
			Exception newException;
			BasicExecutionResult executionResult;
			String message;
			
			if (e instanceof SQLException) {
				if (e instanceof BatchUpdateException) {
					// The length of the update-count array is reported as the number of rows
					// processed; for example, an array of 3 counts gives nrows 3.
					nrows = ((BatchUpdateException) e).getUpdateCounts().length;
				}
				SqlLogUtils.logSqlError((SQLException) e, logger);
				// The "#" pattern prints the SQL error code without grouping separators, so code
				// 12345 appears as "12345", not "12,345".
				message = MessageFormat.format(
				    "Unable to insert into table {0}: {1,number,#} {2}",
				    collection.getTableName(), ((SQLException) e).getErrorCode(), e
				        .getMessage());
				// The wrapped exception keeps the SQL error code, so callers can still see which
				// database error occurred.
				newException = new NosqlException(((SQLException) e).getErrorCode(), message, e);
				executionResult = new BasicExecutionResult(e, ((SQLException) e).getErrorCode());
			} else {
				message = MessageFormat.format("Unable to insert into table {0}",
				    collection.getTableName());
				newException = new NosqlException(message, e);
				executionResult = new BasicExecutionResult(e);
			}

			logger.error(message, e);
			responseBuilder.addError(newException);
			insertRequest.getSession().setExecutionResult(executionResult);
			response = new ResponseWrapper(responseBuilder.get(), newException, nrows);
		}
		
		return response;
	}

	/**
	 * Handles an insert into the replicate system collection. Exactly one document is allowed. The
	 * replicator decides whether it recognizes the document; anything else is refused with a
	 * message naming the source and target types.
	 */
	private ResponseWrapper processReplicateInsert(final InsertRequest insertRequest) {
		Exception e;
		
		// Zero documents and batches of two or more are refused alike, before the replicator is
		// created.
		if (insertRequest.getDocuments().size() != 1) {
			e = new NosqlException(
					"Only singleton inserts are supported on system.replicate");
			logger.debug("Unable to insert into system.replicate", e);
			ResponseBuilder responseBuilder = insertRequest.getSession()
					.getResponseBuilder();
			responseBuilder.addError(e);
			insertRequest.getSession().setExecutionResult(new BasicExecutionResult(e));
			return new ResponseWrapper(responseBuilder.get(), e);
		}

		CloudantToInformixReplicator replicator = new CloudantToInformixReplicator();
		// A recognized document is processed by the replicator, which builds its own response.
		if (replicator.is(insertRequest.getDocuments().get(0))) {
			return replicator.process(insertRequest);
		}
		
		// The type fields are read only when source and target are embedded documents; otherwise
		// they are null and the message shows "null" for them.
		Object sourceType =  insertRequest.getDocuments().get(0).get("source") instanceof DBObject ? ((DBObject) insertRequest.getDocuments().get(0).get("source")).get("type") : null;
        Object targetType =  insertRequest.getDocuments().get(0).get("target") instanceof DBObject ? ((DBObject) insertRequest.getDocuments().get(0).get("target")).get("type") : null;
		
		e = new NosqlException(MessageFormat.format(
				"Cannot process insert into {0}: Unsupported source and target type combination: {1} -> {2} ",
				SystemCollection.REPLICATE.getName(), sourceType, targetType));

		logger.debug(e.getMessage());
		ResponseBuilder responseBuilder = insertRequest.getSession()
				.getResponseBuilder();
		responseBuilder.addError(e);
		insertRequest.getSession().setExecutionResult(new BasicExecutionResult(e));
		return new ResponseWrapper(responseBuilder.get(), e);
	}
	
	/**
	 * Borrows a connection from the collection, writes the document list through doInsertList, and
	 * stores the resulting WriteResult on the session. On error it builds a NosqlException reply
	 * with the SQL error code when there is one. The connection is returned in the finally block
	 * whenever the collection was resolved.
	 */
	private ResponseWrapper processCollectionInsert(
			final InsertRequest insertRequest) {
		List<DBObject> bsonObjectList = insertRequest.getDocuments();

		SessionOptions options = insertRequest.getSession().getSessionOptions();
 	    ResponseBuilder responseBuilder = insertRequest.getSession().getResponseBuilder();

		InformixDBCollection collection = null;
		Connection connection = null;
		ResponseWrapper response = null;

		try {
			collection = InformixDBCollection.ensureInformixDBCollection(insertRequest.getDBNamespace());
			connection = collection.getConnection();
			response = doInsertList(insertRequest.getSession(), connection,
					collection, bsonObjectList, options);
			WriteResult result = RequestHandlerUtils.buildWriteResult(
					insertRequest.getSession(), response);
			insertRequest.getSession().setExecutionResult(new BasicExecutionResult(result));
		} catch (Exception e) {
			((JdbcDB)insertRequest.getDB()).processDatabaseException(e, connection, insertRequest.getNamespace());
			
			// nrows stays 0 unless a BatchUpdateException reports how many update counts it has.
			int nrows = 0;
			Exception newException;
			BasicExecutionResult executionResult;
			String message;
			
			if (e instanceof SQLException) {
				if (e instanceof BatchUpdateException) {
					nrows = ((BatchUpdateException) e).getUpdateCounts().length;
				}
				SqlLogUtils.logSqlError((SQLException) e, logger);

				// The message includes the table, the unseparated SQL error code and the driver's
				// message.
				message = MessageFormat.format(
				    "Unable to insert into table {0}: {1,number,#} {2}",
				    collection.getTableName(), ((SQLException) e).getErrorCode(), e
				        .getMessage());
				newException = new NosqlException(((SQLException) e).getErrorCode(), message, e);
				executionResult = new BasicExecutionResult(e, ((SQLException) e).getErrorCode());
			} else {
				message = MessageFormat.format("Unable to insert into table {0}",
				    collection.getTableName());
				newException = new NosqlException(message, e);
				executionResult = new BasicExecutionResult(e);
			}

			logger.error(message, e);
			responseBuilder.addError(newException);
			insertRequest.getSession().setExecutionResult(executionResult);
			response = new ResponseWrapper(responseBuilder.get(), newException, nrows);
		} finally {
			// If resolving the collection failed there is no database object to return a
			// connection to, so this is skipped.
			if (collection != null) {
				collection.getDB().returnConnection(connection);
			}
		}
	
		return response;
	}
	
    /*
     * insert the to-be-inserted BsonObject list into the current collection.
     *
     */
    private ResponseWrapper doInsertList(final Session session, final Connection connection,
            final InformixDBCollection collection, final List<DBObject> insertObjectList, final SessionOptions options)
            throws SQLException {
        // Inserts each document with one prepared statement. Each gets an _id if it lacks one, an
        // id column value computed by the session's id algorithm, and the document bound as an
        // IfxDBObject. Depending on the options the statements are executed one by one or added to
        // a batch, and the reply carries the number of rows written.
        DBObject      insertObj;
        int           nInserted = 0;
        ResponseWrapper response = null;
        int           attempts = 0;
        boolean       inserted = false;
        ResponseBuilder responseBuilder = session.getResponseBuilder();

        // The statement is fetched before the loop with the rebuild flag false, so a cached
        // statement may be reused.
        PreparedStatement pstmt = InformixCollectionUtils.getPreparedStatementForInsertToCollection(connection, collection, options, false);
        try {
            // The loop runs while nothing has been inserted and fewer than two attempts have been
            // made.
            while (!inserted && attempts < 2) {
                // we may have to rebuild the preparedStatement...
                attempts++;
                try {
                    for (int i = 0; i < insertObjectList.size(); i++){
                        insertObj = insertObjectList.get(i);  
                        // validate the document before inserting it
                        IfxInsertProcessor.validateDocumentForInsert(insertObj);                        
                        // A missing _id is filled with a new ObjectId placed in the caller's own
                        // document object.
                        if (insertObj.get("_id") == null) {
                            insertObj.put("_id", new ObjectId());
                        }
              
                        // The id column value is derived from the finished document, so the _id
                        // added just above is included in the calculation.
                        String id = options.getDocumentIdAlgorithm().calculateId(insertObj);
                        
                        // Parameters are bound in this order: 1 the computed id, 2 the document as
                        // an IfxDBObject, 3 the value 0.
                        pstmt.setString(1, id);
                        pstmt.setObject(2, IfxDBObject.ensureIfxDBObject(insertObj));
                        pstmt.setInt(3, 0);
                        // In batch mode nothing reaches the database until executeBatch below;
                        // otherwise each executeUpdate adds its row count at once.
                        if (options.isInsertBatchEnabled())
                            pstmt.addBatch();
                        else
                            nInserted += pstmt.executeUpdate();
 
                    }
                    // The batch counts are summed; for example, counts [1, 1, 1] give nInserted 3.
                    if (options.isInsertBatchEnabled()) {
                        for (int count : pstmt.executeBatch()) {
                            nInserted += count;
                        }
                    }
                    
                    inserted = true; 
                    // we have to return the number of documents inserted in the response..
                    response = new ResponseWrapper(responseBuilder.get(), nInserted);
                } catch (SQLException e) {
                	// The database object sees the SQLException together with the connection
                	// before the error reply is built.
                	collection.getDB().processDatabaseException(e, connection);
                    // Error code -267 re-obtains the insert statement with the rebuild flag set.
                    // Error code -208 first clears the connection's prepared statement cache and
                    // then re-obtains it. Either way the error reply below is built and the loop
                    // is left with break.
                    if (e.getErrorCode() == -267){
                        pstmt = InformixCollectionUtils.getPreparedStatementForInsertToCollection(connection, collection, options, true);
                    } else if (e.getErrorCode() == -208) {
                        WrappedConnection.clearPreparedStatementCache(connection);
                        pstmt = InformixCollectionUtils.getPreparedStatementForInsertToCollection(connection, collection, options, true);
                    }

                    String message;
                    Exception newException;
                    BasicExecutionResult executionResult;
                    // since we are in an exception state, need to get the number of documents actually inserted:
                    if (e instanceof SQLException) {
                        if (e instanceof BatchUpdateException) {
                            // After a batch failure the length of the update-count array replaces
                            // the running total in the error reply.
                            nInserted = ((BatchUpdateException) e).getUpdateCounts().length;
                        }
                        SqlLogUtils.logSqlError(e, logger);
                        message = MessageFormat.format(
                            "Unable to insert into table {0}: {1,number,#} {2}", 
                            collection.getTableName(),
                            ((SQLException) e).getErrorCode(),
                            e.getMessage()
                            );
                        newException = new NosqlException(e.getErrorCode(), message, e);
                        executionResult = new BasicExecutionResult(e,  e.getErrorCode());
                    } else {
                        message = MessageFormat.format(
                            "Unable to insert into table {0}", collection.getTableName());
                        newException = new NosqlException(message, e);
                        executionResult = new BasicExecutionResult(e);
                    }
                    logger.error(message, e);
                    responseBuilder.addError(newException);
                    session.setExecutionResult(executionResult);
                    // The error reply carries the wrapped exception and the count reached so far.
                    response = new ResponseWrapper(responseBuilder.get(), newException, nInserted);
                    break;
                } finally {
                    // With this option on, the statement's cursor is closed after each attempt,
                    // whether it succeeded or failed.
                    if (options.isInsertCursorCloseEnabled()) {
                        JdbcObjectClosers.closeCursor(pstmt);
                    }
                }
            }
        } finally {
            // The statement is closed here only when insert statement caching is off; a cached
            // statement stays open for reuse.
            if (!options.isInsertPreparedStatementCacheEnabled()) {
                JdbcObjectClosers.closeWithoutException(pstmt);
            }
        }
        return response;
    } // end doInsertList

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResponseWrapper processKillCursorsRequest(
			final KillCursorsRequest killCursorsRequest) {
		
		// Removes each listed cursor from the session and replies with n set to the number
		// actually removed. For example, ids [5, 7, 9] where only 7 is open give n 1.
		beforeRequest(killCursorsRequest);
		
		Session session = killCursorsRequest.getSession();
		session.getSessionStatus().operations.killcursors.incrementAndGet();
		// Queued inserts are flushed here too, so kill-cursors keeps the same ordering as the
		// other requests.
		session.flushInsertQueue();

		int killedCount = 0;
		long[] cursorIds = killCursorsRequest.getCursorIds();
		for (long cursorId : cursorIds) {
			if (session.removeCursor(cursorId)) {
				++killedCount;
			}
		}
		
		session.getResponseBuilder().addObject(
				new BasicDBObject("n", killedCount));
		ResponseWrapper response = new ResponseWrapper(session.getResponseBuilder().get());
		
		afterRequest(killCursorsRequest);
		
		return response;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResponseWrapper processQuery(final QueryRequest queryRequest) {
		
		// Dispatches a query. Command namespaces go to CommandRegistry without the find check made
		// here. Other namespaces must pass the find privilege and are then split into system and
		// non-system queries, each counted as a query.
		beforeRequest(queryRequest);
		
		Session session = queryRequest.getSession();
		// Queued inserts are written before any read, so a query sees documents inserted earlier
		// in the session.
		session.flushInsertQueue();

		ResponseWrapper response  = null;

		if (NamespaceUtils.isCommand(queryRequest.getNamespace())) {
			session.getSessionStatus().operations.command.incrementAndGet();
			// Commands are counted under the command counter, not the query counter.
			response = this.processCommand(queryRequest);
		} else {

			if (!queryRequest.getDB().getDBAuthorization().can(queryRequest.getSession(), PrivilegeAction.find, queryRequest.getNamespace())) {
				// A refused query gets a not-authorized reply and no counter is incremented.
				response = OperationValidation.createNotAuthorizedForQuery(queryRequest);
			}
			else
			{
				if (NamespaceUtils.isSystemNamespace(queryRequest.getNamespace())) {
					session.getSessionStatus().operations.query.incrementAndGet();
					response = this.processSystemQuery(queryRequest);
				} else {
					session.getSessionStatus().operations.query.incrementAndGet();
					response = this.processNonSystemQuery(queryRequest);
				}
			}
		}
		
		afterRequest(queryRequest);
		return response;
	}
	
	private ResponseWrapper processCommand(final QueryRequest queryRequest) {
		// CommandRegistry builds the whole reply for the command, so no execution result is set
		// here.
		return CommandRegistry.process(queryRequest);	
	}
	
	private ResponseWrapper processSystemQuery(final QueryRequest queryRequest) {
		// Index namespaces are answered from index metadata; every other system namespace goes
		// through processSystemCollectionQuery.
		if (queryRequest.getDBNamespace() instanceof InformixDBIndex) {
			return processIndexQuery(queryRequest);
		}
		return processSystemCollectionQuery(queryRequest);
	}
	
	/**
	 * Lists index descriptions for the collection named by the query's ns field, or for this
	 * namespace's full name when the query has none. For example, {ns: "test.people"} lists the
	 * indexes of test.people. The $query wrapper is removed before the filter is applied.
	 */
	private ResponseWrapper processIndexQuery(final QueryRequest queryRequest) {
		// process "system.indexes" query
		Session session = queryRequest.getSession();

		// A namespace that is not an index returns an empty reply without touching the database.
		if (queryRequest.getDBNamespace().isIndex()) {
			logger.debug("Informix Index Query");

			String KEY_NS = "ns";
			String ns = null;

			if (queryRequest.getQuery().containsField(KEY_NS)) {
				// The ns value is converted to text with toString, so a non-string value is used
				// through its string form.
				ns = (String) queryRequest.getQuery().get(KEY_NS).toString();
			} else {
				ns = queryRequest.getDBNamespace().getFullName();
			}

			DB db = queryRequest.getDB();
			try {
				// The collection is looked up by the full name resolved above, not by this
				// request's own namespace.
				DBNamespace collection = db.getCollection(ns);
				
				DBObject queryDoc = queryRequest.getQuery().containsField("$query") ? (DBObject) queryRequest.getQuery().get("$query") : queryRequest.getQuery();

				// get the index descriptions, each is re-encoded and decoded into the response
				List<DBObject> indexes = collection.getIndexInfo(queryDoc);

				logger.debug("queryIndexes object: {}", queryRequest.getQuery().toString());
				DBDecoder decoder = Encoder.getDBDecoder();
				for (DBObject o : indexes) {
					// Each description is encoded and then decoded against the request's
					// namespace, so the reply holds freshly decoded documents tied to that
					// namespace.
					byte[] encoded = Encoder.encode(o);
					DBObject obj_out = decoder.decode(Arrays.copyOfRange(
							encoded, 0, encoded.length),
							(DBCollection) queryRequest.getDBNamespace());
					session.getResponseBuilder().addObject(obj_out);
				}
			} catch (RuntimeException e) {
				session.setExecutionResult(new BasicExecutionResult(e));
				return new ResponseWrapper(session.getResponseBuilder().get(), e);
			}

		}
		return new ResponseWrapper(session.getResponseBuilder().get());
	}

	/**
	 * Checks are made in a fixed order: SQL passthrough, time-series, cursor listing, join;
	 * anything else runs as an ordinary collection query. Because of this order, a name matching
	 * an earlier check never reaches a later one.
	 */
	private ResponseWrapper processSystemCollectionQuery(final QueryRequest queryRequest) {
		
		if(isSqlQuery(queryRequest)) {
			return processSqlQuery(queryRequest);
		}
		if(NamespaceUtils.isSystemTimeSeriesNamespace(queryRequest.getNamespace())) {
			return processTimeSeriesQuery(queryRequest);
		}
		if (isCursorQuery(queryRequest)) {
			return processCursorQuery(queryRequest);
		}
		if (isJoinQuery(queryRequest)) {
			return processJoinQuery(queryRequest);
		}
		ResponseWrapper response = null;
		ResponseBuilder      responseBuilder = queryRequest.getSession().getResponseBuilder();
	
		try {
			response = InformixDMLUtils.processCollectionQuery(queryRequest);
			// The execution result takes the exception held by the query's own wrapper, which may
			// be null when the query succeeded.
			queryRequest.getSession().setExecutionResult(new BasicExecutionResult(response.getException()));
	
		} catch (Exception e) {
				e.printStackTrace();
				queryRequest.getSession().setExecutionResult(new BasicExecutionResult(e));
				queryRequest.getSession().getResponseBuilder().addError(e);
			// The error goes to the execution result and to the builder, and the returned wrapper
			// carries the exception.
			return new ResponseWrapper(responseBuilder.get(), e);
		}	
		// On success a new wrapper over the builder's contents is returned.
		return new ResponseWrapper(responseBuilder.get());			
	}

	private boolean isSqlQuery(final QueryRequest queryRequest){
		// Matches on the namespace's collection name alone, whatever the database.
		return SystemCollection.SQL.getName().equals(queryRequest.getDBNamespace().getName());
	}
	
	private static boolean isCursorQuery(final QueryRequest queryRequest) {
		// Matches on the collection name alone, as isSqlQuery does.
		return SystemCollection.CURSORS.getName().equals(queryRequest.getDBNamespace().getName());
	}

	/**
	 * Lists the session's open cursors as documents with cursorId, namespace, query and fields,
	 * taken from each cursor's original query. The list is then filtered with a BSON matcher built
	 * from the request's query. A null query returns every cursor.
	 */
	private ResponseWrapper processCursorQuery(final QueryRequest queryRequest) {
		Session session = queryRequest.getSession();
		String collectionName = queryRequest.getDBNamespace().getName();
		InformixDB db = null;
		Connection	connection = null;
		
		try {
			db = InformixDB.ensureInformixDB(queryRequest.getDB());
			connection = db.getConnection();

			List<DBObject> unfilteredResults = new ArrayList<DBObject>();
			// Only the cursors collection is supported; any other name throws, and the exception
			// is turned into an error reply below.
			if (collectionName.equals(SystemCollection.CURSORS.getName())) {

				// return a list of all of the cursors in this session.
				// if a query is specified, it filters this list below
				Collection<QueryResultCursor> cursors = session.getCursors();
				for (QueryResultCursor cursor : cursors) {
					DBObject doc = new BasicDBObject(); 
					// The id is stored as a Long so that a query on cursorId compares against a
					// numeric value.
					doc.put("cursorId", Long.valueOf(cursor.getCursorId()));
					doc.put("namespace", cursor.getOriginalQuery().getNamespace());
					doc.put("query", cursor.getOriginalQuery().getQuery());
					doc.put("fields", cursor.getOriginalQuery().getFields());
					unfilteredResults.add(doc);
				}
			} else {
				throw new IllegalArgumentException(MessageFormat.format("unsupported collection {0} specified", collectionName));
			}

			DBObject query = queryRequest.getQuery();
			if (query == null) {
				session.getResponseBuilder().addObjects(unfilteredResults);
			} else {
				// The $query wrapper is removed, so {$query: {namespace: "test.x"}} and
				// {namespace: "test.x"} keep the same cursors.
				DBObject queryDoc = queryRequest.getQuery().containsField("$query") ? (DBObject) queryRequest.getQuery().get("$query") : queryRequest.getQuery();
				
				BsonMatcher matcher = QueryUtils.createBsonMatcherForQuery(queryDoc);
				List<DBObject> filteredResults = new ArrayList<DBObject>();
				for (DBObject doc : unfilteredResults) {
					if (matcher.matches(doc)) {
						filteredResults.add(doc);
					}
				}
				session.getResponseBuilder().addObjects(filteredResults);
			}
		} catch (Exception e) {
			// db is null only when resolving the database failed; in that case no connection was
			// taken and none is returned.
			if(db != null) {
				db.processDatabaseException(e, connection);
			}
			session.setExecutionResult(new BasicExecutionResult(e));
			session.getResponseBuilder().addError(e);
		}
		finally {
			if(db != null) { 
			    db.returnConnection(connection);
			}
		}
		return new ResponseWrapper(queryRequest.getSession().getResponseBuilder().get());
	}

	/**
	 * Runs a $sql statement found in the query, or in its query or $query wrapper, when the
	 * database's session options allow SQL passthrough. The result rows are copied into the
	 * session builder one by one. A disabled passthrough, or a query with no $sql field, gets an
	 * error document built in a separate builder and copied over the same way.
	 */
	private ResponseWrapper processSqlQuery(final QueryRequest queryRequest) {

		
		DBObject query = queryRequest.getQuery();
		Session session = queryRequest.getSession();
		
		try {
			// A query wrapper is checked before $query, so a document that has both uses query.
			if (query.containsField("query"))
			{
				query = (DBObject) query.get("query");
			} else if (query.containsField("$query")) {
				query = (DBObject) query.get("$query");
			}
			if (query.containsField("$sql"))
			{
				if (queryRequest.getDB().getSessionOptions().allowSqlPassthrough())
				{
					// The passthrough runs against a collection named "_sql"; the statement comes
					// from the request and not from a table.
					JdbcDBCollection fakeSQLCollection = ((JdbcDBCollection)queryRequest.getDB().getCollection("_sql"));
					Response response = InformixDMLUtils.processRelationalSqlStatement(queryRequest, fakeSQLCollection);
					Iterator<DBObject> iter = response.iterator();
					while(iter.hasNext()) {
						queryRequest.getSession().getResponseBuilder().addObject(iter.next());
					}
				}
				else
				{
					// A fresh builder turns the NosqlException into error documents, which are
					// then copied into the session builder. As a result the session's execution
					// result is not set on this path.
					ResponseBuilder builder = new ResponseBuilder(session.getAddress());
					builder.addError(new NosqlException("SQL operations have been disabled on this listener"));
					Response r = builder.get();
					Iterator<DBObject> iter = r.iterator();
					while (iter.hasNext()) {
						session.getResponseBuilder().addObject(iter.next());
					}
				}
			}
			else
			{
				ResponseBuilder builder = new ResponseBuilder(queryRequest.getSession().getAddress());
				
				// The message names the first key of the query. An empty query makes next() throw,
				// and that exception lands in the catch below.
				builder.addError(new NosqlException("SQL invalid operator: " + query.toMap().keySet().iterator().next()));
				Response r = builder.get();
				Iterator<DBObject> iter = r.iterator();
				while (iter.hasNext()) {
					session.getResponseBuilder().addObject(iter.next());
				}
			}
		} catch (Exception e) {
			// Any failure, including a malformed query, goes to the execution result and the
			// builder and is logged at error level.
			session.setExecutionResult(new BasicExecutionResult(e));
			session.getResponseBuilder().addError(e);
			logger.error("Unable to process SQL query", e);
		}
		
		return new ResponseWrapper(queryRequest.getSession().getResponseBuilder().get());
	}
	
	private boolean isJoinQuery(final QueryRequest queryRequest) {
		// Matches on the collection name alone, as the other system-collection tests do.
		return SystemCollection.JOIN.getName().equals(queryRequest.getDBNamespace().getName());
	}

	/**
	 * Runs a join when the query, after removing a query or $query wrapper, has both the
	 * collections field and the condition field. The join runs against a collection named "_join".
	 * A query missing either field gets an error document, and the execution result is not set.
	 */
	private ResponseWrapper processJoinQuery(final QueryRequest queryRequest) {

		DBObject query = queryRequest.getQuery();
		Session session = queryRequest.getSession();
		
		try {
			if (query.containsField("query"))
			{
				query = (DBObject) query.get("query");
			} else if (query.containsField("$query")) {
				query = (DBObject) query.get("$query");
			}
			if (query.containsField(IfxJoinQueryProcessor.FIELD_COLLECTIONS) && query.containsField(IfxJoinQueryProcessor.FIELD_CONDITION))
			{
				InformixDBCollection	fakeJoinCollection = InformixDBCollection.ensureInformixDBCollection(queryRequest.getDB().getCollection("_join"));
				ResponseWrapper response = InformixDMLUtils.processJoinQuery(queryRequest, fakeJoinCollection);
				// The join's results are left in the session builder; only its exception, if any,
				// is carried into the execution result.
				queryRequest.getSession().setExecutionResult(new BasicExecutionResult(response.getException()));
			}
			else
			{
				session.getResponseBuilder().addError(new NosqlException(MessageFormat.format("Invalid join query. A join query must include a {0} field and a {1} field.", IfxJoinQueryProcessor.FIELD_COLLECTIONS, IfxJoinQueryProcessor.FIELD_CONDITION)));
			}
		} catch (Exception e) {
			session.setExecutionResult(new BasicExecutionResult(e));
			session.getResponseBuilder().addError(e);
		}
		
		return new ResponseWrapper(queryRequest.getSession().getResponseBuilder().get());		
	}
	
    /**
     * Deletes time-series objects (calendars, calendar patterns, containers or row types, chosen
     * by collection name). All objects of that kind are loaded, each is converted to a document,
     * and it is deleted when the query matches. The count includes only deletions that report
     * success. For example, three calendars, two matching, one delete returning false, give n 1.
     */
    private ResponseWrapper processTimeSeriesDelete(DeleteRequest deleteRequest) {
        Session session = deleteRequest.getSession();
        ResponseBuilder responseBuilder = session.getResponseBuilder();
        String collectionName = deleteRequest.getDBNamespace().getName();
        InformixDB db = null;
        Connection connection = null;
        int deleteCount = 0;
        try {
            db = InformixDB.ensureInformixDB(deleteRequest.getDB());
            connection = db.getConnection();
            
            // The $query wrapper is removed before the matcher is built, as for cursor listings.
            DBObject queryDoc = deleteRequest.getQuery().containsField("$query") ? (DBObject) deleteRequest.getQuery().get("$query") : deleteRequest.getQuery();
            BsonMatcher matcher = QueryUtils.createBsonMatcherForQuery(queryDoc);
            
            if (SystemCollection.TIMESERIES_CALENDAR.getName().equals(collectionName)) {
                Set<IfmxCalendar> calendars = TimeSeriesDocumentUtilities.getIfmxCalendars(connection);
                for(IfmxCalendar calendar : calendars) {
                    DBObject calendarDoc = TimeSeriesDocumentUtilities.convertToDocument(calendar);
                    if(matcher.matches(calendarDoc)) {
                        // Objects are deleted one at a time while iterating, so an exception
                        // partway leaves earlier deletions in place, and the final wrapper still
                        // reports them.
                        if(calendar.delete(connection)) {
                            ++deleteCount;
                        }
                    }
                }
            } else if (SystemCollection.TIMESERIES_CALENDARPATTERN.getName().equals(collectionName)) {
                Set<IfmxCalendarPattern> calendarPatterns = TimeSeriesDocumentUtilities.getIfmxCalendarPatterns(connection);
                for(IfmxCalendarPattern calendarPattern : calendarPatterns) {
                    DBObject calendarPatternDoc = TimeSeriesDocumentUtilities.convertToDocument(calendarPattern);
                    if(matcher.matches(calendarPatternDoc)) {
                        if(calendarPattern.delete(connection)) {
                            ++deleteCount;
                        }
                    }
                }
            } else if (SystemCollection.TIMESERIES_CONTAINER.getName().equals(collectionName)) {
                Set<TimeSeriesContainer> containers = TimeSeriesDocumentUtilities.getTimeSeriesContainers(connection);
                for(TimeSeriesContainer container : containers) {
                    DBObject containerDoc = TimeSeriesDocumentUtilities.convertToDocument(container);
                    if(matcher.matches(containerDoc)) {
                        if(container.delete(connection)) {
                            ++deleteCount;
                        }
                    } 
                }
            } else if (SystemCollection.TIMESERIES_ROWTYPE.getName().equals(collectionName)) {
                Set<TimeSeriesRowType> rowTypes = TimeSeriesDocumentUtilities.getTimeSeriesRowTypes(connection);
                for(TimeSeriesRowType rowType : rowTypes) {
                    DBObject containerDoc = TimeSeriesDocumentUtilities.convertToDocument(rowType);
                    if(matcher.matches(containerDoc)) {
                        if(rowType.delete(connection)) {
                            ++deleteCount;
                        }
                    }
                }
            } else {
                // Any other time-series name throws and is reported as an error reply naming the
                // collection.
                throw new IllegalArgumentException(MessageFormat.format("unsupported collection {0} specified", collectionName));
            }
            // The reply document has the form {n: count, ok: 1.0}, and the same count builds the
            // WriteResult.
            responseBuilder.addObject(new BasicDBObject("n",deleteCount).append("ok", 1.0));
            ResponseWrapper response = new ResponseWrapper(session.getResponseBuilder().get(),deleteCount);
            WriteResult writeResult = RequestHandlerUtils.buildWriteResult(session,response);
            session.setExecutionResult(new BasicExecutionResult(writeResult));

        } catch (Exception e) {
            logger.debug(MessageFormat.format("unable to delete from collection ''{0}''", collectionName), e);
            if(db != null) {
                db.processDatabaseException(e, connection);
            }
            // The error wraps the cause in a NosqlException naming the collection; the doubled
            // quotes print as one quote around the name.
            responseBuilder.addError(new NosqlException(MessageFormat.format("unable to delete from collection ''{0}''", collectionName), e));
            session.setExecutionResult(new BasicExecutionResult(e));
        } finally {
            if (db != null) { 
				db.returnConnection(connection);
			}			
        }
        // The count is returned on the error path too, so partial deletions are still reported.
        return new ResponseWrapper(responseBuilder.get(), deleteCount);

    }
  
    /**
     * Creates one time-series object per document, in the kind chosen by collection name, and
     * replies {n, ok: 1.0}. The count increases only after each create returns. A failure stops
     * the loop, leaves earlier objects as created, and reports the count reached. For example,
     * three documents with the second failing give a count of 1.
     */
    private ResponseWrapper processTimeSeriesInsert(InsertRequest insertRequest) {
        Session session = insertRequest.getSession();
        ResponseBuilder responseBuilder = session.getResponseBuilder();
        String collectionName = insertRequest.getDBNamespace().getName();
        InformixDB db = null;
        Connection connection = null;
        int insertCount = 0;
        try {
            db = InformixDB.ensureInformixDB(insertRequest.getDB());
            connection = db.getConnection();            
            
            for(DBObject doc : insertRequest.getDocuments()) {
                if (SystemCollection.TIMESERIES_CALENDAR.getName().equals(collectionName)) {
                    IfmxCalendar calendar = TimeSeriesDocumentUtilities.convertToIfmxCalendar(doc);
                    calendar.create(connection);  
                } else if (SystemCollection.TIMESERIES_CALENDARPATTERN.getName().equals(collectionName)) {
                    IfmxCalendarPattern calendarPattern = TimeSeriesDocumentUtilities.convertToIfmxCalendarPattern(doc);
                    calendarPattern.create(connection);
                } else if (SystemCollection.TIMESERIES_CONTAINER.getName().equals(collectionName)) {
                    TimeSeriesContainer tsContainer = TimeSeriesDocumentUtilities.convertToTimeSeriesContainer(doc);
                    tsContainer.create(connection);
                } else if (SystemCollection.TIMESERIES_ROWTYPE.getName().equals(collectionName)) {
                    TimeSeriesRowType tsRowType = TimeSeriesDocumentUtilities.convertToTimeSeriesRowType(doc);
                    tsRowType.create(connection);
                } else {
                    // The name check is made inside the loop, so with an unsupported name the
                    // first document throws and an empty request gets an ok reply with n 0.
                    throw new IllegalArgumentException(MessageFormat.format("unsupported collection {0} specified", collectionName));
                }
                ++insertCount;
            }

            responseBuilder.addObject(new BasicDBObject("n",insertCount).append("ok", 1.0));
            ResponseWrapper response = new ResponseWrapper(session.getResponseBuilder().get(),insertCount);
            WriteResult writeResult = RequestHandlerUtils.buildWriteResult(session,response);
            session.setExecutionResult(new BasicExecutionResult(writeResult));
           
        } catch (Exception e) {
            logger.debug(MessageFormat.format("unable to insert into collection ''{0}''", collectionName), e);
            if(db != null) {
                db.processDatabaseException(e, connection);
            }            
            responseBuilder.addError(new NosqlException(MessageFormat.format("unable to insert into collection ''{0}''", collectionName), e));
            session.setExecutionResult(new BasicExecutionResult(e));
            // The error wrapper carries both the exception and the number of objects created
            // before the failure.
            return new ResponseWrapper(responseBuilder.get(), e, insertCount);
        } finally {
            if (db != null) { 
				db.returnConnection(connection);
			}			
        }
        return new ResponseWrapper(responseBuilder.get(), insertCount);
    }
	
    /**
     * Delegates the read to InformixDMLUtils for the named time-series collection and copies the
     * resulting documents into the builder. A failure is recorded as the execution result and as
     * an error document.
     */
    private ResponseWrapper processTimeSeriesQuery(final QueryRequest queryRequest) {
		
		Session session = queryRequest.getSession();
		
		try {
			String collectionName = queryRequest.getDBNamespace().getName();
			InformixDB db = InformixDB.ensureInformixDB(queryRequest.getDB());
			
			List<DBObject> results = InformixDMLUtils.doTimeSeriesQuery(db, collectionName, queryRequest.getQuery());
			session.getResponseBuilder().addObjects(results);
		} catch (Exception e) {
			session.setExecutionResult(new BasicExecutionResult(e));
			session.getResponseBuilder().addError(e);
		}
		return new ResponseWrapper(queryRequest.getSession().getResponseBuilder().get());
	}
    
	/**
	 * Returns the wrapper produced by processCollectionQuery as is. On failure only runtime
	 * exceptions that are not NosqlExceptions are logged, at trace level, and every failure is
	 * added to the builder and the execution result.
	 */
	private ResponseWrapper processNonSystemQuery(final QueryRequest queryRequest) {
		try {
			return InformixDMLUtils.processCollectionQuery(queryRequest);
		 } catch (Exception e) {
			if (e instanceof RuntimeException && !(e instanceof NosqlException)) {
					logger.trace("Unexpected runtime exception encountered while processing query", e);
			 }
			Session session = queryRequest.getSession();
			session.setExecutionResult(new BasicExecutionResult(e));
			session.getResponseBuilder().addError(e);
			return new ResponseWrapper(queryRequest.getSession().getResponseBuilder().get());
		}	

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResponseWrapper processUpdate(final UpdateRequest updateRequest) {
		
		// Checks the update privilege, flushes queued inserts, counts the update and hands it to
		// _processUpdate. The returned wrapper is turned into a WriteResult on the session.
		// Anything thrown is turned into an error reply instead of propagating.
		beforeRequest(updateRequest);
		
		if (!updateRequest.getDB().getDBAuthorization().can(updateRequest.getSession(), PrivilegeAction.update, updateRequest.getNamespace())) {
			ResponseWrapper response = OperationValidation.createNotAuthorizedForUpdate(updateRequest);
			afterRequest(updateRequest);
			return response;
		}
		
		Session session = updateRequest.getSession();
		
		// Queued inserts are written first, so the update can match documents inserted earlier in
		// the session.
		session.flushInsertQueue();
		
		ResponseWrapper response = null;
		session.getSessionStatus().operations.update.incrementAndGet();
		
		try {
			// branch on whether the update is processed on the server or on the client,
		    // depending on the session options
			response = this._processUpdate(updateRequest);
			// The WriteResult is derived from the wrapper, so counts and upsert details set by the
			// chosen path reach the session.
			WriteResult result = RequestHandlerUtils.buildWriteResult(session, response);
			session.setExecutionResult(new BasicExecutionResult(result));
		} catch (Exception e) {
			// create an error response
			session.setExecutionResult(new BasicExecutionResult(e));
			session.getResponseBuilder().addError(e);
			response = new ResponseWrapper(session.getResponseBuilder().get(),e);
		}
		
		afterRequest(updateRequest);
		
		return response;
	}

	/**
	 * Relational tables use their own update. For document collections the session's update mode
	 * decides the path. "client" goes straight to the client path. "server" tries server SQL. Any
	 * other value tries server SQL unless update-one is enabled and the update is not multi. An
	 * exception thrown from the server attempt falls through to the client path.
	 */
	private ResponseWrapper _processUpdate(final UpdateRequest request) {
		if(request.getDBNamespace() instanceof InformixDBRelationalTable) {
			return InformixDMLUtils.processRelationalUpdate(request);
		} else {
		String updateMode = request.getSession().getSessionOptions()
				.getUpdateMode();
		boolean tryServerUpdate;
		// The mode string is compared exactly, so only "client" and "server" are special and any
		// other value behaves as auto.
		if (updateMode.equals("client")) {
			tryServerUpdate = false;
		} else if (updateMode.equals("server")) {
			tryServerUpdate = true;
		} else {
			// auto
			tryServerUpdate = true;
			// In auto mode, for example, a single-document update with update-one enabled goes to
			// the client, while a multi update goes to the server.
			if (request.isUpdateOneEnabled() && !request.isMultiUpdate()) {
				// single-document updates are processed on the client
				tryServerUpdate = false;
			}
		}
		if (tryServerUpdate) {
			try {
				// Upserts use the MERGE-based server path; plain updates use a single UPDATE.
				if (request.isUpsert()) {
					return processUpsertOnServer(request);
				} else {
					return processUpdateOnServer(request);
				}
			} catch (Exception e) {
				if (e instanceof SQLException) {
					logger.debug(
							MessageFormat
									.format("Server could not complete the update: {0} ({1,number,#})",
											e.getMessage(),
											((SQLException) e).getErrorCode()));
				}
				logger.debug("Unable to complete update on the server.  Falling back to update processing on the client");
			}
		}

		// fall back to processing the update on the client
		return processUpdateOnClient(request);
		}
	}
	
	/**
	 * Applies the update by reading matching documents and writing them back in this process. If
	 * the user already has a transaction open, the work is guarded by a savepoint. Otherwise, when
	 * the database supports transactions, it runs in its own transaction at REPEATABLE_READ. The
	 * update-client strategy picks between an updatable cursor and delete-plus-insert, and the
	 * finally block restores autocommit and the session's default isolation.
	 */
	private ResponseWrapper processUpdateOnClient(final UpdateRequest request) {
		
		Connection connection = null;
		Statement stmt = null;
		InformixDB db = null;
		InformixDBCollection collection = null;
		Boolean userTxInProgress = null;
		String savepoint = null;
		
		try {
            db = InformixDB.ensureInformixDB(request.getDB());
            collection = InformixDBCollection.ensureInformixDBCollection(request.getDBNamespace());

            // Read before any statement runs; it decides between a savepoint and a transaction of
            // this method's own, and it is checked again at commit, rollback and cleanup.
            userTxInProgress = db.isInTransaction();
			
			BSONObject updateObj = request.getObject();
			logger.debug("processUpdateOnClient Update object: {} Update condition: {}", updateObj.toString(),
                request.getQuery().toString());

			connection = collection.getConnection();
			
			if (userTxInProgress) {
				// The savepoint name is "sp" followed by the clock's concise string, giving each
				// update its own name within the user's transaction.
				savepoint = "sp" + InternalClock.current().toConciseString();
				String sql = "SAVEPOINT " + savepoint;
				SqlLogUtils.logSql(sql, logger);
				stmt = connection.createStatement();
				stmt.execute(sql);
			} else if (db.supportsTransactions()) {
	           logger.debug("Setting transation isolation to TRANSACTION_REPEATABLE_READ");
	           // REPEATABLE_READ keeps the rows read for the update from changing before they are
	           // written back in the same transaction.
	           connection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
	            logger.debug("Setting autoCommit to false");
	            connection.setAutoCommit(false);			    
			}
			
			ResponseWrapper response;
			if (request.getSession().getSessionOptions()
					.getUpdateClientStrategy() == UpdateStrategy.UPDATABLE_CURSROR) {
				response =
						processUpdateUsingUpdatableCursor(request, collection, connection);
			} else {
				response =
				processUpdateUsingDeleteInsert(request, collection, connection);
			}

			// The commit happens only when this method opened the transaction; inside a user
			// transaction the work stays uncommitted.
			if (!userTxInProgress && db.supportsTransactions()) {
				logger.debug("Committing transaction");
				connection.commit();
			}

			return response;
		} catch (Exception e) {
			String message;
			
			if (e instanceof SQLException) {
				message = MessageFormat.format(
						"Unable to process update on client: {0,number,#} {1}",
						((SQLException) e).getErrorCode(), e.getMessage());
			} else {
				message = "Unable to process update on client";
			}
			logger.error(message, e);
			
			// stmt is set only on the savepoint branch, so only this branch rolls back to the
			// savepoint and the user's transaction stays open.
			if (stmt != null && userTxInProgress) {
				try {
				String sql = "ROLLBACK TO SAVEPOINT " + savepoint;
					SqlLogUtils.logSql(sql, logger);
					stmt.execute(sql);
				} catch (SQLException sqle) {
					logger.debug("Unable to roll back to savepoint", sqle);
				}
			} else if(db.supportsTransactions()) {
				try {
					logger.debug("Rolling back transaction");
					connection.rollback();
				} catch (SQLException sqle) {
					logger.debug("Unable to roll back transaction", sqle);
				}
			}
			
			if(db != null) { 
			     // The database object sees the exception only after the rollback has been
			     // attempted.
			     db.processDatabaseException(e, connection, request.getNamespace());
			}
			request.getSession().getResponseBuilder().addError(e);
		
            // The failure is returned as an UpdateResponseWrapper instead of being thrown, so
            // processUpdate records it as a normal result.
            return new UpdateResponseWrapper(request.getSession().getResponseBuilder().get(), e);				
			 
		} finally {
				JdbcObjectClosers.closeWithoutException(stmt);
				// Restored only when this method changed the connection's settings; inside a user
				// transaction nothing was changed.
				if (!userTxInProgress && db.supportsTransactions()) {
					try {
						logger.debug("Setting autoCommit to true");
						connection.setAutoCommit(true);
						// The default isolation level comes from the session options, not from the
						// value the connection had before this update.
						int defaultIsolationLevel = request.getSession().getSessionOptions().getJdbcTransactionIsolationDefault();
						if(logger.isDebugEnabled()) {
							logger.debug(MessageFormat.format("Setting transaction isolation to default value {0}", BaseOptions.getJdbcTransactionIsolationName(defaultIsolationLevel)));
						}
						connection.setTransactionIsolation(defaultIsolationLevel);
					} catch (SQLException e) {
						// ignore
					}
				}		
					db.returnConnection(connection);
			}
	}

	/**
	 * Selects matching rows with FOR UPDATE, then for each row applies the update to the document
	 * in memory, checks that _id is unchanged, bumps modCount and writes the row back through the
	 * cursor. When no row matched and the request is an upsert, a new document is built and
	 * inserted. The reply carries the modified count and, for an upsert, {index: 0, _id}.
	 */
	private ResponseWrapper processUpdateUsingUpdatableCursor(UpdateRequest request, InformixDBCollection collection, Connection connection)	throws 	SQLException {
			
				BSONObject updateObj = request.getObject();
				SessionOptions options = request.getSession().getSessionOptions();
				boolean useCache = options.isQueryPreparedStatementCacheEnabled();
			    AbstractIfxCollectionQueryProcessor processor = IfxCollectionQueryProcessorFactory.getIfxCollectionQueryProcessor(collection, useCache);
			    PreparedStatement pstmt = null;
			
			    boolean multi = request.isMultiUpdate();
			    StringBuilder sqlBuilder = new StringBuilder("SELECT ");
			
			    // A non-multi update adds FIRST 1, so at most one document changes. For example,
			    // table people and a single update give "SELECT FIRST 1 id, modCount, data FROM
			    // people" followed by the where clause and FOR UPDATE.
			    if (!multi) {
					sqlBuilder.append("FIRST 1 ");
			    }
			    sqlBuilder.append("id, modCount, data FROM ");
			    sqlBuilder.append(collection.getTableName());
					sqlBuilder.append(processor.convertDBObjectToWhereClause(request
								.getQuery()));
			    sqlBuilder.append(" FOR UPDATE");
			
			    String sql = sqlBuilder.toString();
			    SqlLogUtils.logSql(sql, logger);

			    try {
					// CONCUR_UPDATABLE lets updateRow write through the cursor, and
					// CLOSE_CURSORS_AT_COMMIT ties the cursor's life to the surrounding
					// transaction.
					pstmt =	connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
								ResultSet.CONCUR_UPDATABLE, ResultSet.CLOSE_CURSORS_AT_COMMIT);
			
					InformixDMLUtils.processParametersForPreparedStatement(pstmt,
								processor.getParameterArguments(), logger);
			
					int nModified = 0;
					DBObject upsertObject = null;
			
					ResultSet rs = pstmt.executeQuery();
			
					while (rs.next()) {
					    Long modCount = rs.getLong(2);
					    // Column 3 holds the stored document; the collection is attached before
					    // the update runs on it.
					    IfxDBObject originalDoc = IfxDBObject.ensureIfxDBObject(rs.getObject(3));
					    originalDoc.setCollection(collection);
						
					    String originalId = originalDoc.get("_id")
				                .toString();
					    DBObject updatedDoc;
					    if (logger.isDebugEnabled()) {
							StringBuilder sb = new StringBuilder();
							sb.append("updated document: pre-image= ");
						// The debug branch runs the same update as the else branch and also logs
						// the document before and after.
						sb.append(JSONSerializers.getInformix().serialize(originalDoc));
								updatedDoc = IfxUpdateProcessor
						        .processUpdateOnDBObject(originalDoc,
						            (DBObject)updateObj,
						            request.isUpsert(), false, request.getQuery());
								sb.append(" post-image= ");
								sb.append(JSONSerializers.getInformix()
						        .serialize(updatedDoc));
								logger.debug(sb.toString());
					    } else {
								updatedDoc =
										IfxUpdateProcessor.processUpdateOnDBObject(originalDoc,
						        (DBObject)updateObj,
						        request.isUpsert(), false, request.getQuery());
					    }
						// check that the updated object id matches the original id
					String id = originalId;
					// _id values are compared as strings; for example, a $set that turns _id 4
					// into 5 throws here, and processUpdateOnClient rolls back the whole update.
					if (id.equals(updatedDoc.get("_id")
				                .toString()) == false) {
					    JdbcObjectClosers.closeWithoutException(rs);
		
					    throw new NosqlException("Mod on _id not allowed");
					}
					// modCount goes up by one on each rewrite, for example from 7 to 8.
					rs.updateLong(2, modCount.longValue()+1); // bump the modcount
					rs.updateObject(3, IfxDBObject.ensureIfxDBObject(updatedDoc));
					rs.updateRow();
					nModified++;
					}
					// The result set is closed explicitly here and on the _id error path; the
					// finally block below closes only the statement.
					JdbcObjectClosers.closeWithoutException(rs);
					if (nModified == 0 && request.isUpsert()) {
					logger.debug("performing upsert");
					Map<String, Object> updateObjMap = updateObj.toMap();
						// An empty update document inserts nothing, even for an upsert.
						if (!updateObjMap.isEmpty()) {					
					    DBObject insObj;
				        // A whole-document replacement becomes the inserted document itself.
				        // Otherwise the query, stripped of its operators, serves as the base and
				        // the update operators are applied to it.
				        if (IfxUpdateProcessor.isWholeDocumentUpdate(updateObjMap)) {
				            insObj = (DBObject)updateObj;
				        } else {
				            DBObject base =	IfxUpdateProcessor.removeOperators(request.getQuery());
				            insObj =
				                IfxUpdateProcessor.processUpdateOnDBObject(
										base, (DBObject)updateObj, true, true);
						        }
					    // A generated ObjectId fills a missing _id, and that value is what the
					    // upsert reply reports.
					    if (! insObj.containsField("_id")) {
					        insObj.put("_id", new ObjectId());
					    }
					        upsertObject =  (DBObject) new BasicDBObject(
				                 "index",  
					        0).append("_id",insObj.get("_id"));
					    // The upserted document is written on the same connection with modCount 0,
					    // so it commits or rolls back with the rest of the update.
					    InformixDMLUtils.doInsert(request.getSession(), connection, collection, insObj, 0L, request.getSession().getSessionOptions());
					    
				        }
					}
			
					UpdateResponseWrapper response = new UpdateResponseWrapper(
							request.getSession().getResponseBuilder().get(), nModified, upsertObject);
					return response;
			    } finally {
					JdbcObjectClosers.closeWithoutException(pstmt);
			    }
				
	}

	/**
	 * Runs the same SELECT without FOR UPDATE and reads every matching row into memory. Each
	 * document is then updated and its _id checked, its old row is deleted by id, and the result
	 * is reinserted with modCount plus one. An upsert with no matching rows inserts a new document
	 * as the cursor strategy does.
	 */
	private ResponseWrapper processUpdateUsingDeleteInsert(UpdateRequest request, InformixDBCollection collection, Connection connection) throws SQLException {
		BSONObject updateObj = request.getObject();
		SessionOptions options = request.getSession().getSessionOptions();
		boolean useCache = options.isQueryPreparedStatementCacheEnabled();
		AbstractIfxCollectionQueryProcessor processor = IfxCollectionQueryProcessorFactory.getIfxCollectionQueryProcessor(collection, useCache);
		PreparedStatement pstmt = null;
		
		ResultSet rs = null;

		boolean multi = request.isMultiUpdate();
		StringBuilder sqlBuilder = new StringBuilder("SELECT ");

		if (!multi) {
		sqlBuilder.append("FIRST 1 ");
		}
		sqlBuilder.append("id, modCount, data FROM ");
		sqlBuilder.append(collection.getTableName());
		sqlBuilder
				.append(processor.convertDBObjectToWhereClause(request.getQuery()));

		String sql = sqlBuilder.toString();
		SqlLogUtils.logSql(sql, logger);

		try {
			pstmt = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE, ResultSet.CLOSE_CURSORS_AT_COMMIT);
			InformixDMLUtils.processParametersForPreparedStatement(pstmt, processor.getParameterArguments(), logger);

			int nModified = 0;
			DBObject upsertObject = null;
			IfxDBObject ifxBson = null;
			
			// Three lists are filled together, so index i in each refers to the same row.
			List<String> ids = new ArrayList<>();
			List<Long> modCounts = new ArrayList<>();
			List<IfxDBObject> docs = new ArrayList<>();

			// Every row is read before any delete or insert below, so the writes start only after
			// the selected rows are all in memory.
			rs = pstmt.executeQuery(); //read for subsequent delete

			while (rs.next()) {
				// The id is trimmed before use as the delete key, so spaces around the stored
				// value do not affect the match.
				ids.add(rs.getString(1).trim());
				modCounts.add(Long.valueOf(rs.getLong(2)));
				ifxBson = IfxDBObject.ensureIfxDBObject(rs.getObject(3)); //since data column is already bson
				ifxBson.setCollection(collection);
				docs.add(ifxBson);				
			}

			for (int i = 0; i < ids.size(); i++) {
				String id = ids.get(i);
				long modCount = modCounts.get(i);
				
				DBObject doc = docs.get(i);
				String docId = doc.get("_id").toString();

				// The update is applied to the stored document first; the old row is deleted only
				// after the _id check passes.
				doc = IfxUpdateProcessor.processUpdateOnDBObject(doc,
				      (DBObject) updateObj, request.isUpsert(), false, request.getQuery());

				if (docId
				      .equals(doc.get("_id").toString()) == false) {
					// Throwing here leaves earlier rows rewritten, and processUpdateOnClient then
					// rolls back to the savepoint or transaction.
					throw new NosqlException("Mod on _id not allowed");
				}
				
				if(logger.isDebugEnabled()) {
					logger.debug("Updated doc: {}", JSONSerializers.getInformix().serialize(doc));
				}
				
				this.doDeleteByID(id, connection, collection, logger);
				// The rewritten document keeps its row's history by taking the old modCount plus
				// one, for example 3 becomes 4.
				InformixDMLUtils.doInsert(request.getSession(), connection, collection, doc,
				modCount + 1, request.getSession().getSessionOptions());

				nModified++;
			}

			// Upserts follow the same rules as the cursor strategy: an empty update inserts
			// nothing, a generated ObjectId fills a missing _id, and the new row starts at
			// modCount 0.
			if (nModified == 0 && request.isUpsert()) {
				Map<String, Object> updateObjMap = updateObj.toMap();
				if (!updateObjMap.isEmpty()) {
					DBObject insObj;
					if (IfxUpdateProcessor.isWholeDocumentUpdate(updateObjMap)) {
						insObj = (DBObject) updateObj;
					} else {
						DBObject base = IfxUpdateProcessor
								.removeOperators(request.getQuery());
						insObj = IfxUpdateProcessor.processUpdateOnDBObject(base,
								(DBObject) updateObj, true, true);
					}
					if (!insObj.containsField("_id")) {
						insObj.put("_id", new ObjectId());
					}

					upsertObject = (DBObject) new BasicDBObject("index", 0)
							.append("_id",
									insObj.get("_id"));
					InformixDMLUtils.doInsert(request.getSession(), connection, collection,
							insObj, 0L, request.getSession().getSessionOptions());

				}
			}

			UpdateResponseWrapper response = new UpdateResponseWrapper(request
					.getSession().getResponseBuilder().get(), nModified,
					upsertObject);
			return response;
		} finally {
			JdbcObjectClosers.closeWithoutException(rs);
			JdbcObjectClosers.closeWithoutException(pstmt);
		}
	}

	  /**
	   * Deletes one row by its id column. The sharding and statement-cache settings come from the
	   * collection's database session options, not from the request.
	   */
	  private void doDeleteByID(String id, Connection conn, InformixDBCollection collection, Logger logger) throws SQLException, NosqlException {

		  SessionOptions options = collection.getDB().getSessionOptions();
		  PreparedStatement	pstmt	= null;
		  try {
			  if (options.isShardingEnabled()) {
				  // the id is embedded in a quoted literal, so single quotes are doubled
				  String deleteStmt = "DELETE from " + collection.getTableName() + " WHERE ID = '"+ id.replace("'", "''") +"'";
				  String sql = "EXECUTE FUNCTION ifx_shard_delete(?,?,?)";
				  SqlLogUtils.logSql(deleteStmt,  logger);
				  SqlLogUtils.logSql("EXECUTE FUNCTION ifx_shard_delete(?,?,?)", logger);
				  pstmt = InformixCollectionUtils.getPreparedStatement(conn, collection.getTableName(), "EXECUTE FUNCTION ifx_shard_delete(?,?,?)", options.isDeletePreparedStatementCacheEnabled(), false);
				  
				  // set parameter for new ifx_shard_delete
				  InformixDMLUtils.processParametersForPreparedStatement(pstmt, "", 1, logger);
				  InformixDMLUtils.processParametersForPreparedStatement(pstmt, collection.getTableName(), 2, logger);
				  InformixDMLUtils.processParametersForPreparedStatement(pstmt, deleteStmt, 3, logger);
				 
				  // The sharded call returns a result set that is not read here; the deleted count
				  // is not needed by the caller.
				  pstmt.executeQuery();
			  } else {
		    	  String sql = "DELETE from " + collection.getTableName() + " WHERE ID = ?";
		    	  SqlLogUtils.logSql(sql, logger);
		    	  pstmt = InformixCollectionUtils.getPreparedStatement(conn, collection.getTableName(), sql, options.isDeletePreparedStatementCacheEnabled(), false);
		    	  
		    	  // set the parameter to the document id to delete
		    	  pstmt.setString(1, id);
		    	
		    	  // The plain path binds the id as a parameter, so no quoting is needed.
		    	  pstmt.executeUpdate();
			  }

		  } finally {
			  if (!options.isDeletePreparedStatementCacheEnabled()) {
				  JdbcObjectClosers.closeWithoutException(pstmt);
			  }
		  }
	  }


	/**
	 * Runs the update as one UPDATE that calls bson_update on the data column, with the update
	 * document as parameter 1 and the where-clause values from parameter 2 on. An empty update
	 * document returns a count of 0 without any SQL. Most failures are returned as error wrappers;
	 * two SQL error codes are rethrown when the mode is not "server", so the caller can fall back
	 * to the client path.
	 */
	private ResponseWrapper processUpdateOnServer(final UpdateRequest request)  throws Exception {
		Connection connection = null;
		PreparedStatement pstmt = null;
		String sql = null;
		SessionOptions options = request.getSession().getSessionOptions();
		ResponseBuilder responseBuilder = request.getSession()
				.getResponseBuilder();
		InformixDBCollection collection = null;

		try {
			collection = InformixDBCollection.ensureInformixDBCollection(request.getDBNamespace());
			connection = collection.getConnection();
			
			logger.debug("Processing update on the server");
			logger.debug("Update object: {}", JSONSerializers.getInformix().serialize(request.getObject()));
			logger.debug("Update condition: {}", JSONSerializers.getInformix().serialize(request.getQuery().toString()));
			// construct the SQL statement to perform the server-side update
			Map<String, Object> updateObjMap = request.getObject().toMap();			
			if (updateObjMap.isEmpty()) {
				return new ResponseWrapper(responseBuilder.get(), 0);
			}
			// The update document is validated before any SQL is built, so a malformed update
			// fails without touching the table.
			IfxUpdateProcessor.validateUpdateDocumentFormat(updateObjMap, request.isUpsert());
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("UPDATE ");
			sqlBuilder.append(collection.getTableName());
			sqlBuilder.append(" SET data = bson_update(data, ?) ");

			// This processor is created with the flag true; the where-clause text and parameter
			// list used below both come from it.
			AbstractIfxCollectionQueryProcessor processor = IfxCollectionQueryProcessorFactory.getIfxCollectionQueryProcessor(collection, true);
			sqlBuilder
					.append(processor.convertDBObjectToWhereClause(request.getQuery()));
			sql = sqlBuilder.toString();
			SqlLogUtils.logSql(sql, logger);			

			pstmt = InformixCollectionUtils.getPreparedStatementForQuery(connection, collection, sql, options, false);

			// The update document is bound first because its marker precedes the where clause in
			// the statement text.
			InformixDMLUtils.processParametersForPreparedStatement(pstmt, IfxDBObject.ensureIfxDBObject(request.getObject()),1, logger);
			InformixDMLUtils.processParametersForPreparedStatement(pstmt, processor.getParameterArguments(),2, logger);

			// The row count from the UPDATE is reported as the number of documents modified.
			int documentsModified = pstmt.executeUpdate();

			UpdateResponseWrapper response = new UpdateResponseWrapper(request
		      .getSession().getResponseBuilder().get(), documentsModified, null);

			return response;
		} catch (SQLException e) {
			((JdbcDB)request.getDB()).processDatabaseException(e, connection, request.getNamespace());
			
			// With statement caching on, the failed SQL is removed from the wrapped connection's
			// cache so it is not reused.
			if (options.isUpdatePreparedStatementCacheEnabled() && connection instanceof WrappedConnection) {
				((WrappedConnection)connection).removePreparedStatementFromCache(sql);
			}
			// With mode "server", or any other SQL error code, the error is returned as a reply
			// instead of being thrown, so no client fallback happens.
			if (!(options.getUpdateMode().equals("server"))
					&& (e.getErrorCode() == -9659 || e
							.getErrorCode() == -201)) {
				// fall back to doing the update on the client instead
				throw e;
			} else {
				SqlLogUtils.logSqlError(e, logger);
				logger.error("Unable to process update on server", e);
				responseBuilder.addError(e);
				return new ResponseWrapper(responseBuilder.get(), e);

			}
        } catch (Exception e) {
			((JdbcDB)request.getDB()).processDatabaseException(e, connection, request.getNamespace());
			logger.error("Unable to process update on server", e);
			responseBuilder.addError(e);
            return new ResponseWrapper(responseBuilder.get(), e);

		} finally {
			// The statement is closed only when update statement caching is off, as in the other
			// cached paths.
			if (!options.isUpdatePreparedStatementCacheEnabled()) {
				JdbcObjectClosers.closeWithoutException(pstmt);
			}
			if (collection != null) {
				collection.getDB().returnConnection(connection);
			}
		}
	}

	/**
	 * Performs an upsert with a single MERGE. A copy of the query, stripped of operators and with
	 * the update applied, becomes the document to insert when nothing matches. Matching rows
	 * instead get bson_update on their data and a modCount increase. Failures follow the same
	 * rules as processUpdateOnServer.
	 */
	private ResponseWrapper processUpsertOnServer(final UpdateRequest request)
			throws Exception {
		Connection connection = null;
		PreparedStatement pstmt = null;
		Session session = request.getSession();
		SessionOptions options = session.getSessionOptions();
		ResponseBuilder responseBuilder = session.getResponseBuilder();
		InformixDBCollection collection = null;

		try {
			collection = InformixDBCollection.ensureInformixDBCollection(request.getDBNamespace());
			connection = collection.getConnection();

			logger.debug("Processing upsert on the server");
			logger.debug("Update object: {}", JSONSerializers.getInformix().serialize(
					request.getObject()));
			logger.debug("Update condition: {}", JSONSerializers.getInformix().serialize(
					request.getQuery()));

			// construct the query template
			Map<String, Object> updateObjMap = request.getObject().toMap();
			if (updateObjMap.isEmpty()) {
				return new ResponseWrapper(responseBuilder.get(), 0);
			}
			IfxUpdateProcessor.validateUpdateDocumentFormat(updateObjMap, request.isUpsert());

			// create the insert object from the query template using the update
			// object as follows:
			// 1. base on query template
			// 2. apply the update operation to this base
			// 3. if no _id this will create an ObjectId for _id to create a new
			// doc
		    DBObject query = request.getQuery();
			// Encoding and decoding through the session gives fresh copies, so stripping operators
			// and applying the update below leave the request's own query and update untouched.
			byte[]    encoded = session.encode(query);
		    DBObject  insertBase = session.decode(encoded, collection);

		    insertBase = IfxUpdateProcessor.removeOperators(insertBase);
			DBObject update = request.getObject();
			encoded = session.encode(update);
		    DBObject  updateBase = session.decode(encoded, collection);

            // The two flags true, true are the same ones used for the insert document on the
            // client upsert paths.
            DBObject  insObj = IfxUpdateProcessor.processUpdateOnDBObject(insertBase, updateBase, true, true);
		    
		    
			// A generated ObjectId fills a missing _id so the inserted row and the USING literal
			// share one id.
			if (! insObj.containsField("_id")) {
			    insObj.put("_id", new ObjectId());
			}
			
			logger.debug("Insert object for upsert: {}", JSONSerializers.getInformix().serialize(insObj));
			
			// construct the SQL MERGE statement to perform the server-side upsert
			// The insert object will be used in the SOURCE to generate
			// a row for this insert in the event that no row in the
			// target is found matching the update query.
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("MERGE INTO ");
			sqlBuilder.append(collection.getTableName());
			sqlBuilder.append(" t ");
			sqlBuilder.append("USING ");
			// insObj here is the document that will be "inserted"
			// if no match; single quotes are doubled inside the quoted literals
			sqlBuilder.append("( SELECT FIRST 1 '");
			sqlBuilder.append(insObj.get("_id").toString().replace("'", "''"));
			sqlBuilder.append("', '");
			sqlBuilder.append(JSONSerializers.getInformix().serialize(insObj).replace("'", "''"));
			sqlBuilder.append("'::json::bson, 0, 0 FROM systables ) AS vt(c1, c2, c3, c4) ");

			AbstractIfxCollectionQueryProcessor processor =	IfxCollectionQueryProcessorFactory.getIfxCollectionQueryProcessor(collection);
			// The ON clause is built from the request's query; its parameter values come first in
			// the binding order below.
			sqlBuilder.append(processor.convertDBObjectToOnClause(request
					.getQuery()));
			// if matched, perform the update on the server
			sqlBuilder.append(" WHEN MATCHED THEN UPDATE");
			sqlBuilder.append(" SET data = bson_update(data, ?), modCount = modCount + 1 ");
			// if not match, we need to insert the row using the doc contained in
			// the USING clause
			sqlBuilder.append(" WHEN NOT MATCHED THEN INSERT");
			// The inserted row takes its id, data and modCount from parameters, and flags is fixed
			// at 0.
			sqlBuilder.append(" (id, data, modCount, flags) VALUES (?, ?, ?, 0)");
			String sql = sqlBuilder.toString();
			SqlLogUtils.logSql(sql, logger);

			// The MERGE is prepared directly rather than taken from the cache, because its text
			// embeds the document literal; the finally block always closes it.
			pstmt = connection.prepareStatement(sql);

			int i = 1;
			List<Object> parameters = processor.getParameterArguments();
			InformixDMLUtils.processParametersForPreparedStatement(pstmt,
					parameters, i, logger);
			// Later markers start right after the ON-clause values. For example, 2 ON parameters
			// put the update at 3, the id at 4, the document at 5 and modCount 0 at 6.
			i = parameters.size() + 1;

			InformixDMLUtils.processParametersForPreparedStatement(pstmt,
					IfxDBObject.ensureIfxDBObject(update), i++, logger);
			// The id column is computed by the session's id algorithm from the insert document, as
			// doInsertList does.
			String id = options.getDocumentIdAlgorithm().calculateId(insObj);
			InformixDMLUtils.processParametersForPreparedStatement(pstmt, id,
					i++, logger);
			InformixDMLUtils.processParametersForPreparedStatement(pstmt,
			    IfxDBObject.ensureIfxDBObject(insObj), i++, logger);
			InformixDMLUtils.processParametersForPreparedStatement(pstmt, Integer.valueOf(0), i++,
					logger);

			// The statement's row count is returned as the number of documents affected, whether a
			// row was updated or inserted.
			int documentsModified = pstmt.executeUpdate();

			return new ResponseWrapper(responseBuilder.get(), documentsModified);

		} catch (SQLException e) {			
			((JdbcDB)request.getDB()).processDatabaseException(e, connection, request.getNamespace());
			SqlLogUtils.logSqlError(e, logger);
			// As in processUpdateOnServer, only the two listed codes are rethrown, and only when
			// the mode is not "server"; every other SQL error becomes an error reply.
			if (!(options.getUpdateMode().equals("server"))
					&& (e.getErrorCode() == -9659 || e
							.getErrorCode() == -201)) {
				// fall back to doing the update on the client instead
				throw e;
			} else {
				logger.debug("Unable to process upsert on server", e);
				responseBuilder.addError(e);
				return new ResponseWrapper(responseBuilder.get(), e);
			}
		} catch (Exception e) {
			((JdbcDB)request.getDB()).processDatabaseException(e, connection, request.getNamespace());
			logger.debug("Unable to process upsert on server", e);
			responseBuilder.addError(e);
            return new ResponseWrapper(responseBuilder.get(), e);

		} finally {
			// The statement is closed on every exit, and the connection goes back to the
			// collection's database whenever the collection was resolved.
			JdbcObjectClosers.closeWithoutException(pstmt);
			if (collection != null) {
				collection.getDB().returnConnection(connection);
			}
		}
	}
}
