/*
 * Turns document-store requests (insert, delete, update, query, getMore, killCursors) into SQL
 * work over JDBC. Each public entry point checks the caller's privilege through the DB's
 * authorization object and bumps a per-session operation counter. Most entry points also flush the
 * session's queued inserts, then delegate to InformixDMLUtils or a local helper. They record an
 * execution result on the session, and finish by resetting the session's shared response builder.
 * Queries are split into commands, system namespaces (indexes, SQL passthrough, open-cursor
 * listing, joins and other system collections) and ordinary collection queries translated to SQL.
 * Client-side updates read matching rows and rewrite them, either in place or by delete and
 * re-insert, inside a savepoint or a locally started transaction.
 */
package com.ibm.nosql.jdbc.request;

import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.arcs.database.universal.connection.pool.WrappedConnection;
import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.client.BasicDBObject;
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
import com.ibm.nosql.informix.client.InformixDBIndex;
import com.ibm.nosql.informix.client.InformixDBRelationalTable;
import com.ibm.nosql.informix.command.CommandRegistry;
import com.ibm.nosql.informix.query.AbstractQueryProcessor;
import com.ibm.nosql.informix.query.ArrayQueryScanner;
import com.ibm.nosql.informix.query.BSONTreeTraversal;
import com.ibm.nosql.informix.query.IPostQueryFilterAction;
import com.ibm.nosql.informix.query.IResultSetProcessor;
import com.ibm.nosql.informix.query.IfxRelationalQueryProcessor;
import com.ibm.nosql.informix.query.join.IfxJoinQueryProcessor;
import com.ibm.nosql.informix.replicate.CloudantToInformixReplicator;
import com.ibm.nosql.informix.util.CollectionDescriptor;
import com.ibm.nosql.informix.util.IfxDBObject;
import com.ibm.nosql.informix.util.IfxUpdateProcessor;
import com.ibm.nosql.informix.util.InformixCollectionUtils;
import com.ibm.nosql.informix.util.InformixShardingUtils;
import com.ibm.nosql.informix.util.OperationValidation;
import com.ibm.nosql.informix.util.SystemCollection;
import com.ibm.nosql.jdbc.SqlLogUtils;
import com.ibm.nosql.jdbc.client.GenericJdbcDBCollection;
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
import com.ibm.nosql.util.matcher.BsonMatcher;
import com.ibm.nosql.util.matcher.BsonMatcherAnd;
import com.ibm.nosql.util.matcher.BsonMatcherKeyValue;
import com.ibm.nosql.util.matcher.BsonMatcherOr;
import com.ibm.nosql.util.matcher.BsonMatcherTrue;
import com.informix.json.JSONSerializers;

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
 * The handler keeps no per-instance state; everything it reads or writes comes from the Request
 * and its Session, above all the Session's single ResponseBuilder, which all helpers below append
 * to.
 */
public class GenericJdbcRequestHandler implements RequestHandler
{
    private static final Logger logger = LoggerFactory.getLogger(GenericJdbcRequestHandler.class);
    
    /**
     * Clears the session's response builder. Each public entry point calls this only after it has
     * built its ResponseWrapper from builder.get(), so the next request on the session starts with
     * an empty builder.
     */
    protected static final void resetSession(Request request)
    {
    	request.getSession().getResponseBuilder().reset();
    }
    
    /**
     * Builds a fresh descriptor holding only the name on every call; nothing is cached here.
     */
    @Override
    public CollectionDescriptor getCollectionDescriptor(String name)
    {
        return new CollectionDescriptor(name);
    }
    
    /**
     * The privilege check comes first, so a refused delete is neither counted nor causes the
     * insert queue to be flushed; the refusal response is built before the builder is reset.
     */
    @Override
    public ResponseWrapper processDelete(DeleteRequest deleteRequest) 
    {
    	Session session = deleteRequest.getSession();
    	
        if (!deleteRequest.getDB().getDBAuthorization().can(deleteRequest.getSession(),
                                                            PrivilegeAction.remove,
                                                            deleteRequest.getNamespace()))
        {
            ResponseWrapper response = OperationValidation.createNotAuthorizedForDelete(deleteRequest);
            resetSession(deleteRequest);
            return response;
        }

        // Inserts queued by processInsert are flushed before the delete runs, so documents
        // inserted earlier in the session can be matched by this delete.
        session.flushInsertQueue();
        session.getSessionStatus().operations.delete.incrementAndGet();

        SessionOptions options = session.getSessionOptions();
        DBObject query = deleteRequest.getQuery();
        GenericJdbcDBCollection collection = GenericJdbcDBCollection.ensureGenericJdbcDBCollection(deleteRequest.getDBNamespace());
        ResponseWrapper response = null;

        // The whole delete, including building the WHERE clause from the query and running it, is
        // handed to InformixDMLUtils against the generic JDBC view of the namespace.
        response = InformixDMLUtils.processRelationalDelete(query, collection, options);

        // The write result is derived from the delete response and stored on the session before
        // the builder is reset, so it still reflects this delete.
        WriteResult p = RequestHandlerUtils.buildWriteResult(session, response);
        session.setExecutionResult(new BasicExecutionResult(p));
        resetSession(deleteRequest);

        return response;
    
    }

    /**
     * Unlike the write paths, there is no privilege check here; the QueryRequest the cursor
     * produces goes through processQuery, which applies the find check to it.
     */
    @Override
    public ResponseWrapper processGetMore(GetMoreRequest getMoreRequest)
    {
    	Session session = getMoreRequest.getSession();
    	session.getSessionStatus().operations.getmore.incrementAndGet();
        session.flushInsertQueue();
        
        long cursorId = getMoreRequest.getCursorId();
        // A cursor id the session does not hold yields null, which is turned into an error reply
        // instead of running a query.
        QueryResultCursor cursor = session.getCursor(cursorId);
        
        ResponseWrapper response;

        if (cursor == null)
        {
            // MessageFormat applies locale grouping to a plain {0} number, so in an English locale
            // cursor 1234567 appears as "1,234,567" in the message.
            String message = MessageFormat.format("Unable to find cursor {0}", getMoreRequest.getCursorId());
            response = new ResponseWrapper(session.getResponseBuilder().get(), new NosqlException(message));
        } else 
        {
        	// The cursor builds the follow-up query for the requested batch size, and its id is
        	// set on the builder before processQuery runs so the reply is tied to the same cursor.
        	QueryRequest queryRequest = cursor.nextQueryRequest(getMoreRequest.getNumberToReturn());
            session.getResponseBuilder().setCursor(cursor.getCursorId());
            if (logger.isDebugEnabled()) logger.debug("processGetMore:cursor {}", cursor.toString());
            // processQuery resets the session itself; the reset after this branch is a second,
            // harmless reset of an already empty builder.
            response = processQuery(queryRequest);
        }

        resetSession(getMoreRequest);
        return response;
    }

    /**
     * Inserts are the one write path that does not flush the queue first, because a normal insert
     * may itself be added to that queue.
     */
    @Override
    public ResponseWrapper processInsert(InsertRequest insertRequest)
    {
    	
        if (!insertRequest.getDB().getDBAuthorization().can(insertRequest.getSession(),
                                                            PrivilegeAction.insert,
                                                            insertRequest.getNamespace()))
        {
            ResponseWrapper response = OperationValidation.createNotAuthorizedForInsert(insertRequest);
            resetSession(insertRequest);
            return response;
        }

        Session session = insertRequest.getSession();

        ResponseWrapper response = null;

        // The insert counter is bumped only after authorization passes, so refused inserts are not
        // counted.
        session.getSessionStatus().operations.insert.incrementAndGet();

        //
        // If it's a system namespace, this may be a special namespace whose insert we process immediately.
        //
        if (NamespaceUtils.isSystemNamespace(insertRequest.getNamespace()))
        {
            // Only three system collections get special handling here; an insert into any other
            // system collection leaves response null and falls through to the normal insert path
            // below.
            String collectionName = NamespaceUtils.extractCollectionName(insertRequest.getNamespace());

            //
            // Index creation.
            //
            if (SystemCollection.INDEXES.getName().equals(collectionName))
            {
                // Every index descriptor is validated before any index is built, so one bad
                // descriptor rejects the whole batch and none of them is created.
                try
                {
                    for (DBObject doc : insertRequest.getDocuments())
                    {
                        OperationValidation.validateSystemIndexesDocument(doc);
                    }
                } catch (NosqlException e)
                {
                    response = OperationValidation.createNotAuthorizedForInsert(insertRequest);
                }
                // A null response at this point means validation passed for every descriptor.
                if (response == null)
                {
                    response = processIndexInsert(insertRequest);
                }
            } else if (SystemCollection.USERS.getName().equals(collectionName))
            {
                try
                {
                    //
                    // Dup users are errors for create; we check before processing the insert.
                    //
                    DB db = session.getDB(NamespaceUtils.extractDBName(insertRequest.getNamespace()));
                    // The loop stops at the first document whose user already exists, so in a
                    // batch of three users where the second exists, the third is never checked and
                    // nothing is inserted.
                    for (DBObject doc : insertRequest.getDocuments())
                    {
                        OperationValidation.validateSystemUsersDocument(doc);
                        // Validation of the document runs first, and a NosqlException from either
                        // validation or the lookup is turned into a "cannot" reply by the catch
                        // below.
                        if (db.getDBAuthentication().getUserEntry(session, db, doc.get("user").toString()) != null)
                        {
                            response = OperationValidation.createUserAlreadyExists(session, doc.get("user").toString());
                            break;
                        }
                    }
                } catch (NosqlException e)
                {
                    response = OperationValidation.createCannotFrom(insertRequest, e);
                }
                if (response == null)
                {
                    response = processRelationalInsert(insertRequest);  // System.users is not queued.  It's a relational table.
                }
            }
            //
            // Replication, or other system insert which can processed immediately.
            //
            else if (SystemCollection.REPLICATE.getName().equals(collectionName))
            {
                //
                // We are not currently queueing replicates.
                //
                response = processReplicateInsert(insertRequest);
            }
        }

        //
        // If we haven't processed it yet, it's a normal insert.
        //
        if (response == null)
        {
            // With batching enabled and no bypass flag, the request is only queued; the reply is
            // built from the builder's current contents before any SQL for these documents has
            // run.
            if (session.getSessionOptions().isInsertBatchQueueEnabled() && !insertRequest.getBypassQueue())
            {
                session.addInsertRequestToQueue(insertRequest);
                response = new ResponseWrapper(session.getResponseBuilder().get());
            } else
            {
                response = processRelationalInsert(insertRequest);
            }
        }
        resetSession(insertRequest);
        return response;
    }

    /**
     * Each descriptor names its target collection in its "ns" field and its key specification in
     * "key"; the full descriptor is passed along as the index options.
     */
    ResponseWrapper processIndexInsert(InsertRequest request)
    {
        try
        {
			JdbcDB db = (JdbcDB) request.getDB();
            // A failure on one descriptor stops the loop, so indexes created for earlier
            // descriptors in the same request remain in place.
            for (DBObject indexDescriptor : request.getDocuments())
            {
                db.getCollection(NamespaceUtils.extractCollectionName((String) indexDescriptor.get("ns"))).createIndex((DBObject) indexDescriptor.get("key"), indexDescriptor);
            }

            // The index cache of the request's namespace is cleared only after every index in the
            // batch was created, so a later index query re-reads the new set.
            request.getDBNamespace().resetIndexCache();

            request.getSession().setExecutionResult(new BasicExecutionResult());
        } catch (Exception e)
        {
            request.getSession().setExecutionResult(new BasicExecutionResult(e));
            request.getSession().getResponseBuilder().addError(e);
        }
        return new ResponseWrapper(request.getSession().getResponseBuilder().get());
    }


    /**
     * Writes all documents of the request into the collection's backing table in one call, then
     * puts the write's last-error document into the reply and passes the inserted count into the
     * wrapper.
     */
    ResponseWrapper processRelationalInsert(InsertRequest request)
    {
        ResponseWrapper response = null;
        JdbcDB db = null;
        JdbcDBCollection collection = null;
        try
        {
            db = (JdbcDB) request.getDB();
            collection = (JdbcDBCollection) request.getDBNamespace();
            
            WriteResult result = InformixDMLUtils.processRelationalInsert(db, collection.getTableName(), request.getDocuments());
            request.getSession().getResponseBuilder().addObject(result.getLastError());
            Response r = request.getSession().getResponseBuilder().get();
            response = new ResponseWrapper(r, result.getN());
            request.getSession().setExecutionResult(new BasicExecutionResult(result));
            return response;
        } catch (Exception e)
        {
            String message;
            // The {1,number,#} pattern prints the SQL error code without grouping, so code 12345
            // appears as "12345" rather than "12,345".
            if (e instanceof SQLException) {
                SqlLogUtils.logSqlError((SQLException) e, logger);
                message = MessageFormat.format("Unable to insert into table {0}: {1,number,#} {2}",
                                               collection.getTableName(), ((SQLException) e).getErrorCode(), e.getMessage());
            } else {
                message = MessageFormat.format("Unable to insert into table {0}", collection.getTableName());
            }
            logger.error(message, e);
            // The original exception is wrapped with the table-specific message for the client
            // reply, while the execution result keeps the unwrapped original.
            Exception newException = new NosqlException(message, e);
            ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
            responseBuilder.addError(newException);
            request.getSession().setExecutionResult(new BasicExecutionResult(e));
            return new ResponseWrapper(responseBuilder.get(), newException);
        }
    }

    /**
     * Accepts exactly one replication document: it is handed to the replicator if the replicator
     * recognizes it, otherwise an error names the unsupported source and target types.
     */
    private ResponseWrapper processReplicateInsert(InsertRequest request)
    {
        // Batches of any size other than one, including an empty batch, are rejected before the
        // replicator is created.
        if (request.getDocuments().size() != 1)
        {
            Exception e = new NosqlException("Only singleton inserts are supported on system.replicate");
            logger.debug("Unable to insert into system.replicate", e);
            ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
            responseBuilder.addError(e);
            request.getSession().setExecutionResult(new BasicExecutionResult(e));
            return new ResponseWrapper(responseBuilder.get(), e);
        }

        CloudantToInformixReplicator replicator = new CloudantToInformixReplicator();
        if (replicator.is(request.getDocuments().get(0)))
        {
            return replicator.process(request);
        }

        // Each type is read only when "source" or "target" is itself a sub-document, otherwise
        // null; for example {source: {type: "a"}, target: "b"} gives the message "a -> null".
        Object sourceType = request.getDocuments().get(0).get("source") instanceof DBObject ?
                            ((DBObject) request.getDocuments().get(0).get("source")).get("type") : null;
        Object targetType = request.getDocuments().get(0).get("target") instanceof DBObject ?
                            ((DBObject) request.getDocuments().get(0).get("target")).get("type") : null;
        Exception e = new NosqlException(
                              MessageFormat.format(
                                  "Cannot process insert into {0}: Unsupported source and target type combination: {1} -> {2} ",
                                  SystemCollection.REPLICATE.getName(), sourceType, targetType));
        logger.debug(e.getMessage());
        ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
        responseBuilder.addError(e);
        request.getSession().setExecutionResult(new BasicExecutionResult(e));
        return new ResponseWrapper(responseBuilder.get(), e);
    }

    /**
     * The reply carries n, the number of ids for which removeCursor returned true, so n can be
     * smaller than the number of ids sent.
     */
    @Override
    public ResponseWrapper processKillCursorsRequest(KillCursorsRequest killCursorsRequest)
    {
    	Session session = killCursorsRequest.getSession();
        session.getSessionStatus().operations.killcursors.incrementAndGet();
        session.flushInsertQueue();

        int killedCount = 0;

        long[] cursorIds = killCursorsRequest.getCursorIds();
        for (long cursorId : cursorIds)
        {
            if (session.removeCursor(cursorId))
            {
                killedCount++;
            }
        }

        session.getResponseBuilder().addObject(new BasicDBObject("n", killedCount));

        ResponseWrapper response = new ResponseWrapper(session.getResponseBuilder().get());
        resetSession(killCursorsRequest);
        return response;
    }

    /**
     * Command namespaces skip the find privilege check here and go straight to the command
     * registry; only queries that pass the check are counted under query.
     */
    @Override
    public ResponseWrapper processQuery(QueryRequest queryRequest)
    {
        Session session = queryRequest.getSession();

        // Queued inserts are flushed before any query branch runs, so queries see documents
        // inserted earlier in the session.
        session.flushInsertQueue();

        ResponseWrapper response = null;

        if (NamespaceUtils.isCommand(queryRequest.getNamespace()))
        {
            session.getSessionStatus().operations.command.incrementAndGet();
            response = processCommand(queryRequest);
        }
        else if (!queryRequest.getDB().getDBAuthorization().can(queryRequest.getSession(),
                                                                 PrivilegeAction.find,
                                                                 queryRequest.getNamespace()))
        {
            response = OperationValidation.createNotAuthorizedForQuery(queryRequest);
        }
        else if (NamespaceUtils.isSystemNamespace(queryRequest.getNamespace()))
        {
            session.getSessionStatus().operations.query.incrementAndGet();
            response = processSystemQuery(queryRequest);
        }
        else
        {
            session.getSessionStatus().operations.query.incrementAndGet();
            response = processNonSystemQuery(queryRequest);
        }

        resetSession(queryRequest);
        return response;
     }

    private ResponseWrapper processCommand(QueryRequest queryRequest)
    {
        return CommandRegistry.process(queryRequest);
    }

    /**
     * Index queries are recognized either by the namespace object's type or by its name matching
     * the indexes system collection; all other system namespaces go to the system-collection
     * dispatcher.
     */
    private ResponseWrapper processSystemQuery(QueryRequest queryRequest)
    {
        if (queryRequest.getDBNamespace() instanceof InformixDBIndex || isIndexesQuery(queryRequest))
        {
            return processIndexQuery(queryRequest);
        }
        else
        {
            return processSystemCollectionQuery(queryRequest);
        }
    }

    private ResponseWrapper processIndexQuery(QueryRequest queryRequest)
    {
        Session session = queryRequest.getSession();

        // This condition is checked again because the caller also routes here on the namespace's
        // type alone; when neither holds, the method returns the builder's current contents with
        // no index documents.
        if (queryRequest.getDBNamespace().isIndex() || isIndexesQuery(queryRequest)) {
        	logger.debug("Informix Index Query");
        	String KEY_NS = "ns"; 
        	String ns = null; 
        	
        	// The target collection comes from the query's "ns" field when present, otherwise from
        	// the namespace's full name; in both cases only the collection part of that name is
        	// used for the lookup.
        	if (queryRequest.getQuery().containsField(KEY_NS)) {
        		ns = queryRequest.getQuery().get(KEY_NS).toString();        		
        	} else {
        		ns = queryRequest.getDBNamespace().getFullName();
        	}
            	
        	DB db = queryRequest.getDB();
        	try {
        		DBNamespace collection = db.getCollection(NamespaceUtils.extractCollectionName(ns));
				// A query wrapped as {$query: {...}} is unwrapped so the index lookup sees only
				// the filter document.
				DBObject queryDoc = queryRequest.getQuery().containsField("$query") ?
					         (DBObject) queryRequest.getQuery().get("$query") :
				             queryRequest.getQuery();
				List<DBObject> indexes = collection.getIndexInfo(queryDoc);
            	logger.debug("queryIndexes object: {}", queryRequest.getQuery().toString());
                Iterator<DBObject> indexItr = indexes.iterator();
                
                DBDecoder decoder = Encoder.getDBDecoder();
                
                DBObject o;
            	while (indexItr.hasNext()) {
            		o = indexItr.next();
	            	// Encode and decode to get rid of JSON object
	            	byte[] encoded = Encoder.encode(o);
	                
	            	// copyOfRange over the full length hands the decoder a copy of the whole
	            	// encoded document; the result is decoded against the request's namespace,
	            	// which must be a DBCollection.
	            	DBObject obj_out = decoder.decode(Arrays.copyOfRange(encoded, 0, encoded.length),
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
     * The checks run in a fixed order: SQL passthrough, open cursors, joins, and then every other
     * system collection is treated as a normal collection query.
     */
    private ResponseWrapper processSystemCollectionQuery(QueryRequest queryRequest)
    {
        if (isSqlQuery(queryRequest))
        {
            return processSqlQuery(queryRequest);
        }
        else if (isCursorQuery(queryRequest))
        {
        	return processCursorQuery(queryRequest);
        }
        else if (isJoinQuery(queryRequest))
        {
            return processJoinQuery(queryRequest);
        }
        else
        {
        	ResponseBuilder responseBuilder = queryRequest.getSession().getResponseBuilder();
            try {
                // The collection query writes its documents into the session builder; only its
                // exception is kept, for the execution result, and the wrapper returned below is
                // built fresh from the builder without that exception.
                ResponseWrapper response = InformixDMLUtils.processCollectionQuery(queryRequest);
                queryRequest.getSession().setExecutionResult(new BasicExecutionResult(response.getException()));
            } catch (Exception e) {
            	e.printStackTrace();
                queryRequest.getSession().setExecutionResult(new BasicExecutionResult(e));
                queryRequest.getSession().getResponseBuilder().addError(e);
                return new ResponseWrapper(responseBuilder.get(), e);
            }
            
            return new ResponseWrapper(responseBuilder.get());
        }

    }

    /**
     * Compares only the namespace's short name, so the same check matches the indexes collection
     * in any database.
     */
    private static boolean isIndexesQuery(QueryRequest queryRequest)
    {
        return SystemCollection.INDEXES.getName().equals(queryRequest.getDBNamespace().getName());
    }

    private boolean isSqlQuery(QueryRequest queryRequest)
    {
        return SystemCollection.SQL.getName().equals(queryRequest.getDBNamespace().getName());

    }

    private static boolean isCursorQuery(QueryRequest queryRequest)
    {
    	return SystemCollection.CURSORS.getName().equals(queryRequest.getDBNamespace().getName());
    }
    
    
    /**
     * Lists this session's open cursors as documents {cursorId, namespace, query, fields}, taken
     * from each cursor's original query, and filters them in memory against the request's query.
     */
    private ResponseWrapper processCursorQuery(QueryRequest queryRequest)
    {
    	Session session = queryRequest.getSession();
    	
        String collectionName = queryRequest.getDBNamespace().getName();

        JdbcDB db = null;
        Connection connection = null;
        
        try {
            db = (JdbcDB) queryRequest.getDB();
            // The connection is taken before the listing; on any failure the DB is shown the
            // exception together with this connection, and the finally block returns it whenever
            // the DB was obtained.
            connection = db.getConnection();

            List<DBObject> unfilteredResults = new ArrayList<DBObject>();
        	
            if (collectionName.equals(SystemCollection.CURSORS.getName())) {
            	Collection<QueryResultCursor> cursors = session.getCursors();
            	for (QueryResultCursor cursor : cursors) {
                    BasicDBObject doc = new BasicDBObject();
                    doc.put("cursorId", cursor.getCursorId());
                    doc.put("namespace", cursor.getOriginalQuery().getNamespace());
                    doc.put("query", cursor.getOriginalQuery().getQuery());
                    doc.put("fields", cursor.getOriginalQuery().getFields());
                    unfilteredResults.add(doc);
            	}
            } else {
            	throw new IllegalArgumentException(MessageFormat.format("unsupported collection {0} specified", collectionName));
            }
            
            BSONObject query = queryRequest.getQuery();
            
            // A null query returns every cursor; otherwise a {$query: ...} wrapper is unwrapped
            // and turned into a matcher so that each cursor document is tested once.
            if (query == null) {
                session.getResponseBuilder().addObjects(unfilteredResults);
            } else {
            	DBObject queryDoc = queryRequest.getQuery().containsField("$query") ?
       	                (DBObject) queryRequest.getQuery().get("$query") :
                           queryRequest.getQuery();
                BsonMatcher matcher = createMatcherForQuery(queryDoc);                
                List<DBObject> filteredResults = new ArrayList<DBObject>();

                for (DBObject doc : unfilteredResults) {
                    if (matcher.matches(doc)) {
                    	filteredResults.add(doc);
                    }
                }
               
                session.getResponseBuilder().addObjects(filteredResults);
            }
        } catch (Exception e) {
            if (db != null) {
                db.processDatabaseException(e, connection);
            }
            session.setExecutionResult(new BasicExecutionResult(e));
            session.getResponseBuilder().addError(e);
        } finally {
            if (db != null) {
            	((JdbcDB) queryRequest.getDB()).returnConnection(connection);
            }
        }
        
        return new ResponseWrapper(queryRequest.getSession().getResponseBuilder().get());
    }
    
    /**
     * Runs a raw SQL statement given as {$sql: ...}, possibly wrapped in a "query" or "$query"
     * field, only when the DB's session options allow SQL passthrough.
     */
    private ResponseWrapper processSqlQuery(QueryRequest queryRequest)
    {
    	DBObject query = queryRequest.getQuery();
        Session session = queryRequest.getSession();
        try
        {
            // "query" is checked before "$query", so a document holding both uses the "query"
            // value.
            if (query.containsField("query"))
            {
                query = (DBObject) query.get("query");
            } else if (query.containsField("$query"))
            {
                query = (DBObject) query.get("$query");
            }

            if (query.containsField("$sql"))
            {
                if (queryRequest.getDB().getSessionOptions().allowSqlPassthrough())
                {
                    // The "_sql" collection stands in as the target collection that the SQL
                    // statement processor needs; the returned rows are copied one by one into the
                    // session builder.
                    JdbcDBCollection fakeSQLCollection = (JdbcDBCollection) queryRequest.getDB().getCollection("_sql");
                    Response response = InformixDMLUtils.processRelationalSqlStatement(queryRequest, fakeSQLCollection);
                    Iterator<DBObject> iter = response.iterator();
                    while (iter.hasNext())
                    {
                        queryRequest.getSession().getResponseBuilder().addObject(iter.next());
                    }
                }
                else
                {
                	// The error is built in a separate builder with the session's address and its
                	// documents are copied in, so the client sees the error as reply documents
                	// while the session's execution result is left unchanged.
                	ResponseBuilder builder = new ResponseBuilder(session.getAddress());
                	builder.addError(new NosqlException("SQL operations have been disabled on this listener"));
                    Response r = builder.get();
                    Iterator<DBObject> iter = r.iterator();
                    while (iter.hasNext())
                    {
                        session.getResponseBuilder().addObject(iter.next());
                    }
                }
            } else
            {
                ResponseBuilder builder = new ResponseBuilder(queryRequest.getSession().getAddress());
                // The message names the first key of the query; for {$foo: 1} it reads "SQL
                // invalid operator: $foo". An empty query makes next() throw, which the catch
                // below records as an error.
                builder.addError(new NosqlException("SQL invalid operator: " + query.toMap().keySet().iterator().next()));
                Response r = builder.get();
                Iterator<DBObject> iter = r.iterator();
                while (iter.hasNext())
                {
                    session.getResponseBuilder().addObject(iter.next());
                }
            }
        } catch (Exception e)
        {
             session.setExecutionResult(new BasicExecutionResult(e));
             session.getResponseBuilder().addError(e);
             logger.error("Unable to process SQL query", e);
        }
        return new ResponseWrapper(queryRequest.getSession().getResponseBuilder().get());  
    }
    
    private boolean isJoinQuery(QueryRequest queryRequest) {
    	return SystemCollection.JOIN.getName().equals(queryRequest.getDBNamespace().getName());
    }
    
    /**
     * Runs a join across collections given by the collections and condition fields, using the same
     * "query"/"$query" unwrapping as the SQL path.
     */
    private ResponseWrapper processJoinQuery(QueryRequest queryRequest)
    {
        DBObject query = queryRequest.getQuery();
        Session session = queryRequest.getSession();
        try
        {
            if (query.containsField("query"))
            {
                query = (DBObject) query.get("query");
            } else if (query.containsField("$query"))
            {
                query = (DBObject) query.get("$query");
            }
            
            // Both fields must be present; if either is missing, an error document is returned
            // instead of any SQL being run.
            if(query.containsField(IfxJoinQueryProcessor.FIELD_COLLECTIONS)
            		&& query.containsField(IfxJoinQueryProcessor.FIELD_CONDITION)){
            
            	// The "_join" collection serves as the placeholder target for the join processor,
            	// which writes its rows into the session builder; only the processor's exception
            	// is recorded here.
            	JdbcDBCollection fakeJoinCollection = (JdbcDBCollection) queryRequest.getDB().getCollection("_join");
                ResponseWrapper response = InformixDMLUtils.processJoinQuery(queryRequest, fakeJoinCollection);
                
                queryRequest.getSession().setExecutionResult(new BasicExecutionResult(response.getException()));
            }else{
                ResponseBuilder builder = new ResponseBuilder(queryRequest.getSession().getAddress());
                builder.addError(new NosqlException(MessageFormat.format("Invalid join query. A join query must include a {0} field and a {1} field.",IfxJoinQueryProcessor.FIELD_COLLECTIONS,IfxJoinQueryProcessor.FIELD_CONDITION)));
                Response r = builder.get();
                Iterator<DBObject> iter = r.iterator();
                while (iter.hasNext())
                {
                    session.getResponseBuilder().addObject(iter.next());
                }
            }
            
        } catch (Exception e)
        {
             session.setExecutionResult(new BasicExecutionResult(e));
             session.getResponseBuilder().addError(e);
        }
        return new ResponseWrapper(queryRequest.getSession().getResponseBuilder().get());  
    }
    
    /**
     * Builds an in-memory matcher tree from a query document: null or empty queries match
     * everything, and a single key is either a logical $and/$or over a list of subqueries or a
     * plain key/value test.
     */
    private static BsonMatcher createMatcherForQuery(BSONObject query) {
    	
        if (query == null) {
            return new BsonMatcherTrue();
        }

    	Set<String> keySet = query.keySet();
        
    	if (keySet.size() == 0) {
    		return new BsonMatcherTrue();
    	} else if (keySet.size() == 1) {
        	String key = keySet.iterator().next();
        	Object value = query.get(key);
        	
        	// Each element of an $and or $or list is converted recursively, so {$or: [{a: 1}, {b:
        	// 2}]} becomes Or(a=1, b=2); a non-list value is rejected with
        	// IllegalArgumentException.
        	if (key.equals("$and")) {
        		if (value instanceof List<?>) {
        			@SuppressWarnings("unchecked")
                      List<BSONObject> list = (List<BSONObject>) value;
        			BsonMatcherAnd matcher = new BsonMatcherAnd();
        			
        			for (BSONObject doc : list) {
        		        matcher.add(createMatcherForQuery(doc));
        			}
        			
        			return matcher;
        		} else {
        			throw new IllegalArgumentException("an ''$and'' field must have a list as the value");
        		}
        	} else if (key.equals("$or")) {
        		if (value instanceof List<?>) {
        			@SuppressWarnings("unchecked")
                      List<BSONObject> list = (List<BSONObject>) value;
        			BsonMatcherOr matcher = new BsonMatcherOr();
        			
        			for (BSONObject doc : list) {
                        matcher.add(createMatcherForQuery(doc));
        			}

        			return matcher;
        		} else {
        			throw new IllegalArgumentException("an ''$or'' field must have a list as the value");
        		}
        	} else {
        		// Any other single key, including one whose value is an operator document such as
        		// {a: {$gt: 1}}, becomes one key/value matcher, and the matcher itself interprets
        		// the value.
        		return new BsonMatcherKeyValue(key, value);
        	}
        } else {
        	// Several keys are combined with AND, so {a: 1, b: 2} becomes And(a=1, b=2). A
        	// sub-document or list value is matched as a single-key query, keeping its key.
        	BsonMatcherAnd matcher = new BsonMatcherAnd();
        	
        	for (String key : keySet) {
        		Object value = query.get(key);
        		
        		// Wrapping the pair as its own document sends logical keys through the single-key
        		// branch, so {x: 1, $or: [{y: 2}, {z: 3}]} becomes And(x=1, Or(y=2, z=3)).
        		if (value instanceof BSONObject || value instanceof List<?>) {
        			matcher.add(createMatcherForQuery(new BasicDBObject(key, value)));
	    		} else {
	    			matcher.add(new BsonMatcherKeyValue(key, value));
	    		}
        	}
        	
        	return matcher;
        }
    }
    
    /**
     * Runs the ordinary collection query with the default result-set processor and returns its
     * wrapper unchanged on success; anything that still escapes is turned into an error reply.
     */
    private ResponseWrapper processNonSystemQuery(QueryRequest queryRequest)
    {
        try
        {
            return processCollectionQuery(queryRequest, null);
        } catch (Exception e)
        {
            // If it's some runtime exception, it may have come from the DB driver.
            if (e instanceof RuntimeException && !(e instanceof NosqlException))
            {
                logger.trace("Unexpected runtime exception encountered while processing query", e);
            }
            Session session = queryRequest.getSession();
            session.setExecutionResult(new BasicExecutionResult(e));
            session.getResponseBuilder().addError(e);
        }

        return new ResponseWrapper(queryRequest.getSession().getResponseBuilder().get());
    }
    
    
    /**
     * Processes a collection query.
     * <p>
     * <code>resultSetProcessor</code>, if not null, is used to process the
     * result set; otherwise a default processor is created.
     */
    public static ResponseWrapper processCollectionQuery(QueryRequest request, IResultSetProcessor resultSetProcessor)
    {
        // Runs one collection query end to end: borrow a connection, translate the query to SQL,
        // prepare and execute it, and stream the rows into the session's builder through a
        // result-set processor.
        JdbcDBCollection collection = null;
        Exception lastException = null;
        Connection connection = null;
        PreparedStatement statement = null;
        SessionOptions options = request.getSession().getSessionOptions();
        // With the prepared-statement cache on, the statement is left open in the finally block,
        // and a statement that raised an SQLException is evicted from the cache by its SQL text.
        boolean useCache = options.isQueryPreparedStatementCacheEnabled();
        ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
        String sqlQuery = null;
        try {
            boolean explain = false;
            collection = (JdbcDBCollection) request.getDBNamespace();
            connection = collection.getConnection();
            responseBuilder.setFlags(8);
            
            // For a partial query the grid-node-skip setting is switched on for this connection;
            // the finally block switches it off again even when the query failed, before the
            // connection goes back to the pool.
            if (request.isPartialQuery()) {
            	InformixShardingUtils.setEnvironmentGridNodeSkip(connection, true, logger);
            }

            DBObject query = request.getQuery();
            
            // $explain counts only when its string form is "true", so both true and "true"
            // qualify; the field is removed from the request's own query document, and only then
            // is a "query" wrapper unwrapped.
            if (query.containsField("$explain")
                &&
                query.get("$explain").toString().equals("true"))
            {
                explain = true;
                query.removeField("$explain");    // Remove the field so we don't include it in the query.
                if (query.containsField("query"))
                {
                    query = (DBObject) query.get("query");
                }
            }
            
            AbstractQueryProcessor queryProcessor = new IfxRelationalQueryProcessor(!explain);
            // The processor writes Informix's SELECT SKIP ? LIMIT n; other databases take the offset
            // after the WHERE clause, and the response stops at the documents requested.
            if (!connection.getMetaData().getDatabaseProductName().startsWith("Informix")) {
                queryProcessor.setOffsetKeyword("OFFSET");
                queryProcessor.setOffsetInProjection(false);
                queryProcessor.setLimitSupported(false);
            }
            
            // The scanner walks the query tree and collects the post-query filter actions later
            // given to the default result-set processor; a query using both logical operators and
            // arrays is refused before any SQL is built.
            ArrayQueryScanner scanner = new ArrayQueryScanner(request.getDB());
            BSONTreeTraversal.traverse(query, scanner);
            List<IPostQueryFilterAction> postQueryActions = scanner.getActions();
            if (scanner.isLogicalOperatorQuery()) {
                if (scanner.isArrayQuery()) {
                	throw new NosqlException("Queries containing both logical operators and arrays are not supported.");
                }
            }

            DBObject serverProjection = request.getFields();
            // The processor's parameter list is read only after the SQL is generated, because the
            // conversion is what fills it in the same order as the placeholders.
            sqlQuery = queryProcessor.convertDBObjectToSQLQuery(collection.getTableName(), query, serverProjection, InformixDMLUtils.getNumberToFetch(request), request.getNumberToSkip(), options);
            List<Object> parameters = queryProcessor.getParameterArguments();
            SqlLogUtils.logSql(sqlQuery, logger);
            statement = InformixDMLUtils.getPreparedStatement(connection, collection, sqlQuery, options, false);

            // A caller-supplied processor is used as given and never receives the post-query
            // actions collected by the scanner.
            if (resultSetProcessor == null) {
            	resultSetProcessor = new InformixDMLUtils.DefaultResultSetProcessor(request, postQueryActions);
            }

            InformixDMLUtils.processPreparedStatement(request, connection, statement, responseBuilder, collection,
                                                      request.getDBDecoder(), parameters, options, sqlQuery, null,
                                                      resultSetProcessor, false, explain);
        } catch (Exception e) {
            ((JdbcDB) request.getDB()).processDatabaseException(e, connection);
            lastException = e;
            if (e instanceof SQLException)
            {
                SqlLogUtils.logSqlError((SQLException) e, logger);
                if (useCache && connection instanceof WrappedConnection)
                {
                    // There's a problem with the statement, so remove it from the cache.
                    ((WrappedConnection) connection).removePreparedStatementFromCache(sqlQuery);
                }
            }
            responseBuilder.addError(e);
            logger.error("Unable to process query", e);
        } finally
        {
            // The statement is closed only when caching is off, because with caching on the
            // connection keeps it for reuse.
            if (!useCache) {
                JdbcObjectClosers.closeWithoutException(statement);
            }
            if (request.isPartialQuery()) {
                try {
                    InformixShardingUtils.setEnvironmentGridNodeSkip(connection, false, logger);
                } catch (Exception e) {
                    // could not unset the env var, close connection.
                    logger.debug("Unable to set the GRID_NODE_SKIP environment variable to off.  Closing connection.", e);
                    WrappedConnection.markForDisposalWhenReturned(connection);
                }
            }
            // A null collection means the cast or lookup failed before a connection was borrowed,
            // so there is nothing to return.
            if (collection != null)
            {
                collection.getDB().returnConnection(connection);
            }
        }
        
        // The request's cursor id is set on the reply in both the success and the error case,
        // after the connection is already back in the pool.
        responseBuilder.setCursor(request.getCursorId());

        return new ResponseWrapper(responseBuilder.get(), lastException);
    }

    /**
     * Privileges are checked before the insert queue is flushed or the update counted, so a
     * refused update changes no session state apart from the reset.
     */
    @Override
    public ResponseWrapper processUpdate(UpdateRequest updateRequest)
    {
        if (!updateRequest.getDB().getDBAuthorization().can(updateRequest.getSession(),
                                                            PrivilegeAction.update,
                                                            updateRequest.getNamespace()))
        {
            ResponseWrapper response = OperationValidation.createNotAuthorizedForUpdate(updateRequest);
            resetSession(updateRequest);
            return response;
        }

    	Session session = updateRequest.getSession();
    	session.flushInsertQueue();
        session.getSessionStatus().operations.update.incrementAndGet();

    	ResponseWrapper response = null;
        
        try
        {
        	// Any exception from the update is recorded and turned into an error reply, so a
        	// failure in either update path still ends with the session reset.
        	response = _processUpdate(updateRequest);
        	WriteResult w = RequestHandlerUtils.buildWriteResult(session, response);

            session.setExecutionResult(new BasicExecutionResult(w));
        } catch (Exception e)
        {
            session.setExecutionResult(new BasicExecutionResult(e));
            session.getResponseBuilder().addError(e);
            response = new ResponseWrapper(session.getResponseBuilder().get(), e);
        }
        resetSession(updateRequest);
        return response;

    }

    /**
     * Relational tables and generic JDBC collections use the SQL UPDATE path; for other
     * collections, update mode "server" is refused and every other mode value runs the update on
     * the client.
     */
    private ResponseWrapper _processUpdate(UpdateRequest request)
    {
        if (request.getDBNamespace() instanceof InformixDBRelationalTable || request.getDBNamespace() instanceof GenericJdbcDBCollection)
        {
            return InformixDMLUtils.processRelationalUpdate(request);
        }
        // check if update executes on client or server
        String updateMode = request.getSession().getSessionOptions().getUpdateMode();
        
        // A null update mode would throw here, and processUpdate turns that exception into an
        // error reply.
        if (updateMode.equals("server")) {
            String message = "Unable to process update on server";
            logger.error(message);
            return new ResponseWrapper(request.getSession().getResponseBuilder().get(), new NosqlException(message));
        } else {
            return processUpdateOnClient(request);
        }

    }
    
    /**
     * Wraps the client-side update in its own unit of work: a savepoint when the caller already
     * has a transaction open, or a locally started repeatable-read transaction when the DB
     * supports transactions.
     */
    private ResponseWrapper processUpdateOnClient(UpdateRequest request) {
        Connection connection = null;
        Statement stmt = null;
        JdbcDB db = null;
        JdbcDBCollection collection = null;
        Boolean userTxInProgress = null;
        String savepoint = null;

        try {
            db = (JdbcDB) request.getDB();
            collection = (JdbcDBCollection) request.getDBNamespace();
            userTxInProgress = db.isInTransaction();
            BSONObject updateObj = request.getObject();
            logger.debug("processUpdateOnClient Update object: {} Update condition: {}", updateObj.toString(), request.getQuery().toString());

            connection = collection.getConnection();
	    	
            if (userTxInProgress) {
                // The savepoint name is "sp" followed by the internal clock's concise string, so
                // it differs from one update to the next within the same transaction.
                savepoint = "sp" + InternalClock.current().toConciseString();
                String sql = "SAVEPOINT " + savepoint;
                SqlLogUtils.logSql(sql, logger);
                stmt = connection.createStatement();
                stmt.execute(sql);
            } else if (db.supportsTransactions()) {
                logger.debug("Setting transation isolation to TRANSACTION_REPEATABLE_READ");
                connection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                logger.debug("Setting autoCommit to false");
                connection.setAutoCommit(false);            
            }
            
            ResponseWrapper response;
            
            // The UPDATABLE_CURSROR strategy rewrites rows in place through the cursor; every
            // other strategy deletes each matched row and re-inserts the updated document.
            if (request.getSession().getSessionOptions().getUpdateClientStrategy() == UpdateStrategy.UPDATABLE_CURSROR) {
                response = processUpdateUsingUpdatableCursor(request, collection, connection);
            } else {
                response = processUpdateUsingDeleteInsert(request, collection, connection);
            }
            
            // The commit happens only for the transaction this method started itself; a caller's
            // transaction is left open, along with the savepoint.
            if (!userTxInProgress && db.supportsTransactions()) {
                logger.debug("Committing transaction");
                connection.commit();        
            }
            return response;

        } catch (Exception e) {
            String message;
            if (e instanceof SQLException) {
                // The {0,number,#} pattern prints the error code without grouping, so code -268
                // appears as "-268".
                message = MessageFormat
                        .format("Unable to process update on client: {0,number,#} {1}", ((SQLException) e).getErrorCode(), e.getMessage());
            } else {
                message = "Unable to process update on client";
            }
            logger.error(message, e);

            // With a caller transaction only the work since the savepoint is undone, leaving the
            // caller's earlier work in place; a failure to roll back is logged and the original
            // error is still returned.
            if (stmt != null && userTxInProgress) {     
                try { 
                    String sql = "ROLLBACK TO SAVEPOINT " + savepoint;
                    SqlLogUtils.logSql(sql, logger);
                    stmt.execute(sql);
                } catch (SQLException sqle) {
                    logger.debug("Unable to roll back to savepoint", sqle);
                }
            } else if (db.supportsTransactions()) {   // we are rolling back the transaction we've started ourselves
                try {
                    logger.debug("Rolling back transaction");
                    connection.rollback();

                } catch (SQLException sqle) {
                    logger.debug("Unable to roll back transaction", sqle);
                }
            }
            db.processDatabaseException(e, connection);
            
            request.getSession().getResponseBuilder().addError(e);
            return new ResponseWrapper(request.getSession().getResponseBuilder().get(), e);
        } finally {
            // Autocommit and the session's default isolation level are restored only for a
            // transaction started here, and they are restored before the connection is returned.
            JdbcObjectClosers.closeWithoutException(stmt);

            if (!userTxInProgress && db.supportsTransactions()) {
                try {
                    logger.debug("Setting autoCommit to true");
                    connection.setAutoCommit(true);
                    int defaultIsolationLevel = request.getSession().getSessionOptions().getJdbcTransactionIsolationDefault();
                    if (logger.isDebugEnabled()) {
                        logger.debug(MessageFormat.format("Setting transaction isolation to default value {0}", 
                                                          BaseOptions.getJdbcTransactionIsolationName(defaultIsolationLevel)));
                    }
                    connection.setTransactionIsolation(defaultIsolationLevel);
                } catch (SQLException ignored) {}
            }

            db.returnConnection(connection);
        }

    }
    
    /**
     * Selects the matching rows with FOR UPDATE, applies the update document to each row's data in
     * memory, and writes data and modCount back through the updatable cursor.
     */
    private ResponseWrapper processUpdateUsingUpdatableCursor(UpdateRequest request, 
                                                              JdbcDBCollection collection,
                                                              Connection connection)
                                                              throws SQLException
    {
        BSONObject updateObj = request.getObject();
        IfxRelationalQueryProcessor processor = new IfxRelationalQueryProcessor(true);        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        boolean multi = request.isMultiUpdate();

        // For a non-multi update on table t the text is "SELECT FIRST 1 id, modCount, data FROM t"
        // followed by the generated where clause and " FOR UPDATE"; a multi update omits "FIRST
        // 1".
        StringBuilder sqlBuilder = new StringBuilder("SELECT ");
        if (!multi)
        {
            sqlBuilder.append("FIRST 1 ");
        }
        sqlBuilder.append("id, modCount, data FROM ");
        sqlBuilder.append(collection.getTableName());
        sqlBuilder.append(processor.convertDBObjectToWhereClause(request.getQuery()));
        sqlBuilder.append(" FOR UPDATE");
        
        String sql = sqlBuilder.toString();

        SqlLogUtils.logSql(sql, logger);

        try
        {

            pstmt = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE, ResultSet.CLOSE_CURSORS_AT_COMMIT);

            // The parameters are bound from the same processor that built the where clause, so
            // their order matches its placeholders.
            InformixDMLUtils.processParametersForPreparedStatement(pstmt,processor.getParameterArguments(), logger);

            int nModified = 0;
            String originalId;
            DBObject upsertObject = null;
            
            rs = pstmt.executeQuery();

            while (rs.next()) {
                // Column 2 is modCount and column 3 is the stored document, matching the order of
                // the select list.
                Long modCount = rs.getLong(2);
                IfxDBObject originalDoc = IfxDBObject.ensureIfxDBObject(rs.getObject(3));
                originalDoc.setCollection(collection);
                originalId = originalDoc.get("_id").toString();
                DBObject updatedDoc;
                // Both branches apply the same update; the debug branch also logs the pre-image
                // before the update and the post-image after it.
                if (logger.isDebugEnabled())
                {
                    StringBuilder sb = new StringBuilder("updated document: pre-image= ");
                    sb.append(JSONSerializers.getInformix().serialize(originalDoc));
                    updatedDoc = IfxUpdateProcessor.processUpdateOnDBObject(originalDoc, (DBObject) updateObj,
                                                                            request.isUpsert(), false, request.getQuery());
                    sb.append(" post-image= ");
                    sb.append(JSONSerializers.getInformix().serialize(updatedDoc));
                    logger.debug(sb.toString());
                } else
                {
                    updatedDoc = IfxUpdateProcessor.processUpdateOnDBObject(originalDoc, (DBObject) updateObj,
                                                                            request.isUpsert(), false, request.getQuery());
                }
                
                // Any change to _id stops the whole update; the exception reaches
                // processUpdateOnClient, which rolls back, so rows already rewritten in a multi
                // update are undone whenever a savepoint or local transaction is in use.
                if (!originalId.equals(updatedDoc.get("_id").toString())) {
                    JdbcObjectClosers.closeWithoutException(rs);
                    throw new NosqlException("Mod on _id not allowed");
                }

                // The row's modCount is raised by one on every rewrite, for example from 4 to 5,
                // and nModified counts each row the cursor produced.
                rs.updateLong(2, modCount + 1);
                rs.updateObject(3, IfxDBObject.ensureIfxDBObject(updatedDoc));

                rs.updateRow();
                nModified++;
            }

            // The result set is closed before any upsert insert runs on the same connection.
            JdbcObjectClosers.closeWithoutException(rs);

            // An upsert inserts only when no row matched and the update document is not empty; a
            // whole-document update is inserted as given, otherwise the query with its operators
            // removed becomes the base that the update is applied to.
            if ((nModified == 0) && request.isUpsert()) {
            	logger.debug("performing upsert");
                Map<String, Object> updateObjMap = updateObj.toMap();
                if (!updateObjMap.isEmpty()) {
                    DBObject insObj;     

                    if (IfxUpdateProcessor.isWholeDocumentUpdate(updateObjMap)) {
                        insObj = (DBObject) updateObj;
                    } else {
                        DBObject base = IfxUpdateProcessor.removeOperators(request.getQuery()); 
                        insObj = IfxUpdateProcessor.processUpdateOnDBObject(base, (DBObject) updateObj, true, true); 
                    }
                    // A document without _id gets a new ObjectId, and the reply reports it as
                    // {index: 0, _id: ...}; the new row starts with modCount 0.
                    if (!insObj.containsField("_id")) {
                        insObj.put("_id", new ObjectId());
                    }
                    upsertObject = new BasicDBObject("index", 0).append("_id", insObj.get("_id"));
                    InformixDMLUtils.doInsert(request.getSession(), connection, collection, insObj, 0L, request.getSession().getSessionOptions());
                }
            }

            UpdateResponseWrapper response = new UpdateResponseWrapper(request.getSession().getResponseBuilder().get(), nModified, upsertObject);

            return response;

        } finally {
            JdbcObjectClosers.closeWithoutException(pstmt);
        }
        
    }
    
    /**
     * Same update as the cursor variant, but each matched row is deleted by id and inserted again
     * with its updated document and modCount plus one.
     */
    private ResponseWrapper processUpdateUsingDeleteInsert(UpdateRequest request, 
                                                           JdbcDBCollection collection,
                                                           Connection connection) throws SQLException
    {
        BSONObject updateObj = request.getObject();
        IfxRelationalQueryProcessor processor = new IfxRelationalQueryProcessor(true);        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        boolean multi = request.isMultiUpdate();

        StringBuilder sqlBuilder = new StringBuilder("SELECT ");
        if (!multi)
        {
            sqlBuilder.append("FIRST 1 ");
        }
        sqlBuilder.append("id, modCount, data FROM ");
        sqlBuilder.append(collection.getTableName());
        sqlBuilder.append(processor.convertDBObjectToWhereClause(request.getQuery()));
        String sql = sqlBuilder.toString();

        SqlLogUtils.logSql(sql, logger);

        try
        {

            pstmt = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE, ResultSet.CLOSE_CURSORS_AT_COMMIT);
            InformixDMLUtils.processParametersForPreparedStatement(pstmt,processor.getParameterArguments(), logger);            
            int nModified = 0;
            DBObject upsertObject = null;
            
            IfxDBObject ifxBson;
            List<String> ids = new ArrayList<String>();
            List<Long> modCounts = new ArrayList<Long>();
            List<IfxDBObject> docs = new ArrayList<IfxDBObject>();
            rs = pstmt.executeQuery();
            
            // All rows are read into three parallel lists before any of them is changed, so the
            // deletes and inserts do not interleave with the open result set and entry i of each
            // list belongs to the same row.
            while (rs.next()) {
                // read the complete current result
                ids.add(rs.getString(1).trim());
                modCounts.add(rs.getLong(2));
                ifxBson = IfxDBObject.ensureIfxDBObject(rs.getObject(3));
                ifxBson.setCollection(collection);
                docs.add(ifxBson);
            }

            String id, docId;
            long modCount;
            DBObject doc;
            
            for (int i = 0; i < ids.size(); i++) {
                id = ids.get(i);
                modCount = modCounts.get(i);
                doc = docs.get(i);
                
                docId = doc.get("_id").toString();
                doc = IfxUpdateProcessor.processUpdateOnDBObject(doc, (DBObject) updateObj, request.isUpsert(), false, request.getQuery());
                // An _id change is detected before that row is deleted; rows already rewritten
                // earlier in the loop rely on the caller's rollback to be restored.
                if (!docId.equals(doc.get("_id").toString())) {
                    throw new NosqlException("Mod on _id not allowed");
                }

                logger.debug("Updated doc: {}", JSONSerializers.getInformix().serialize(doc));
                doDeleteByID(id, connection, collection, logger);
                InformixDMLUtils.doInsert(request.getSession(), connection, collection, doc, modCount + 1L, request.getSession().getSessionOptions());
                nModified++;
            }

            // Upsert handling is the same as in the cursor strategy: insert only on zero matches
            // with a non-empty update, adding a generated _id if the document lacks one.
            if ((nModified == 0) && request.isUpsert()) {
                Map<String, Object> updateObjMap = updateObj.toMap();
                if (!updateObjMap.isEmpty()) {
                    DBObject insObj;
                    
                    if (IfxUpdateProcessor.isWholeDocumentUpdate(updateObjMap)) {
                        insObj = (DBObject) updateObj;
                    } else {
                        DBObject base = IfxUpdateProcessor.removeOperators(request.getQuery()); 
                        insObj = IfxUpdateProcessor.processUpdateOnDBObject(base, (DBObject) updateObj, true, true); 
                    }
                    if (!insObj.containsField("_id")) {
                        insObj.put("_id", new ObjectId());
                    }
                    upsertObject = new BasicDBObject("index", 0).append("_id", insObj.get("_id"));
                    InformixDMLUtils.doInsert(request.getSession(), connection, collection, insObj, 0L, request.getSession().getSessionOptions());
                }
            }

            UpdateResponseWrapper response = new UpdateResponseWrapper(request.getSession().getResponseBuilder().get(), nModified, upsertObject);

            return response;

        } finally {
            JdbcObjectClosers.closeWithoutException(rs);
            JdbcObjectClosers.closeWithoutException(pstmt);
        }

    }
    
    /**
     * Deletes one row by id, either through the shard delete function when sharding is enabled or
     * with a parameterized DELETE otherwise; the statement is closed only when the delete
     * statement cache is off.
     */
    private void doDeleteByID(String id, Connection conn, JdbcDBCollection collection, Logger logger)
            throws SQLException, NosqlException
    {
        SessionOptions options = collection.getDB().getSessionOptions();
        PreparedStatement pstmt = null;
        try
        {
            if (options.isShardingEnabled())
            {
                // The id is embedded in a statement string, so single quotes are escaped.
                String deleteStmt = "DELETE from " + collection.getTableName() + " WHERE ID = '" + id.replace("'", "''") + "'";
                String sql = "EXECUTE FUNCTION ifx_shard_delete(?,?,?)";

                SqlLogUtils.logSql(deleteStmt, logger);
                SqlLogUtils.logSql("EXECUTE FUNCTION ifx_shard_delete(?,?,?)", logger);

                pstmt = InformixCollectionUtils.getPreparedStatement(conn, collection.getTableName(),
                                                                     "EXECUTE FUNCTION ifx_shard_delete(?,?,?)",
                                                                     options.isDeletePreparedStatementCacheEnabled(), false);
                // The function receives an empty first argument, then the table name, then the
                // DELETE text, and it is run with executeQuery because EXECUTE FUNCTION returns a
                // result.
                InformixDMLUtils.processParametersForPreparedStatement(pstmt, "",1,logger);
                InformixDMLUtils.processParametersForPreparedStatement(pstmt,collection.getTableName(),2,logger);
                InformixDMLUtils.processParametersForPreparedStatement(pstmt,deleteStmt,3,logger);
                pstmt.executeQuery();
            } else
            {
                String sql = "DELETE from " + collection.getTableName() + " WHERE ID = ?";
                SqlLogUtils.logSql(sql, logger);
                pstmt = InformixCollectionUtils.getPreparedStatement(conn, collection.getTableName(), sql,
                                                                     options.isDeletePreparedStatementCacheEnabled(), false);
                // Without sharding the id is bound as a parameter, so it is not embedded in the
                // SQL text.
                pstmt.setString(1, id);
                pstmt.executeUpdate();
            }
        } finally
        {
            if (!options.isDeletePreparedStatementCacheEnabled())
            {
                JdbcObjectClosers.closeWithoutException(pstmt);
            }
        }
    }
}
