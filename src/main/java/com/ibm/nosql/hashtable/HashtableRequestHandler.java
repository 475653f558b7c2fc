/*
 * Serves query, insert, delete, update, kill-cursors and get-more requests against an in-memory
 * HashtableDBCollection taken from each request's namespace, and counts each operation in the
 * session's status. Queries and deletes select documents by exact equality on every key of the
 * query document, while updates select them with a BsonMatcher built from the query. Results are
 * gathered in the session's ResponseBuilder and wrapped in a ResponseWrapper. Each process method
 * calls Session.resetSession on its request before returning. Queries on a command namespace go to
 * CommandRegistry instead of the collection.
 */
package com.ibm.nosql.hashtable;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.client.UpdateResponseWrapper;
import com.ibm.nosql.informix.command.CommandRegistry;
import com.ibm.nosql.informix.util.CollectionDescriptor;
import com.ibm.nosql.informix.util.IfxUpdateProcessor;
import com.ibm.nosql.request.DeleteRequest;
import com.ibm.nosql.request.GetMoreRequest;
import com.ibm.nosql.request.InsertRequest;
import com.ibm.nosql.request.KillCursorsRequest;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.request.RequestHandler;
import com.ibm.nosql.request.UpdateRequest;
import com.ibm.nosql.util.NamespaceUtils;
import com.ibm.nosql.util.QueryUtils;
import com.ibm.nosql.util.matcher.BsonMatcher;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;

public class HashtableRequestHandler implements RequestHandler {
    
    private final SessionOptions options;
    
    public HashtableRequestHandler(SessionOptions options) {
        this.options = options;
    }
    
    /**
     * Builds a new descriptor from the namespace alone on every call; nothing is cached.
     */
    public CollectionDescriptor getCollectionDescriptor(String namespace) {
        return new CollectionDescriptor(namespace);
    }

    public ResponseWrapper processQuery(QueryRequest queryRequest) {
        
        ResponseWrapper response = null;
        
        // Commands and ordinary queries each bump their own counter before dispatch, and the
        // single session reset below follows either path.
        if (NamespaceUtils.isCommand(queryRequest.getNamespace())) {
            queryRequest.getSession().getSessionStatus().operations.command.incrementAndGet();
            response = processCommand(queryRequest);
        } else {
            queryRequest.getSession().getSessionStatus().operations.query.incrementAndGet();

            response = processNonSystemQuery(queryRequest);
        }
        
        Session.resetSession(queryRequest);
        return response;
    }

    private ResponseWrapper processCommand(QueryRequest queryRequest) {
        return CommandRegistry.process(queryRequest);
    }

    /**
     * Matches by exact equality on every query key, so all keys must match. The first key scans
     * the whole collection to seed the candidate list, and each later key removes candidates whose
     * value differs. With query {a:1, b:2} and stored {a:1,b:2}, {a:1,b:3}, {a:2,b:2}, key a keeps
     * the first two and key b drops the second, leaving one document. Objects.equals makes a
     * missing field equal to a null query value. An empty query returns every document.
     */
    private ResponseWrapper processNonSystemQuery(QueryRequest queryRequest) {
        ResponseBuilder responseBuilder = queryRequest.getSession().getResponseBuilder();
        HashtableDBCollection collection = (HashtableDBCollection)queryRequest.getDBNamespace();
        DBObject query = queryRequest.getQuery();
        Set<String> keySet = query.keySet();
        if (keySet.size() > 0) {
            LinkedList<DBObject> result = new LinkedList<DBObject>();
            boolean firstKey = true;
            for (String key : keySet) {
                Object value = query.get(key);
                if (firstKey) {
                        for (DBObject dbObject : collection) {
                            if (Objects.equals(dbObject.get(key), value)) {
                                result.add(dbObject);
                            }
                        }
                        firstKey = false;
                } else {
                    Iterator<DBObject> iterator = result.iterator();
                    DBObject dbObject = null;
                    while(iterator.hasNext()) {
                        dbObject = iterator.next();
                        // Removal goes through the iterator; removing through the list itself
                        // while walking it would throw ConcurrentModificationException.
                        if(Objects.equals(dbObject.get(key), value) == false) {
                            iterator.remove();
                        }
                    }
                }
            }
            for (DBObject dbObject : result) {
                responseBuilder.addObject(dbObject);
            }
        } else {
            for (DBObject dbObject : collection) {
                responseBuilder.addObject(dbObject);
            }
        }
        
        return new ResponseWrapper(queryRequest.getSession().getResponseBuilder().get());
    }

    public ResponseWrapper processInsert(InsertRequest insertRequest) {
        
        insertRequest.getSession().getSessionStatus().operations.insert.incrementAndGet();

        ResponseBuilder responseBuilder = insertRequest.getSession().getResponseBuilder();
        HashtableDBCollection collection = (HashtableDBCollection)insertRequest.getDBNamespace();
        int number = 0;
        // The reported count n is the number of documents handed to collection.insert.
        for (DBObject dbObject : insertRequest.getDocuments()) {
            number++;
            collection.insert(dbObject);
        }
        
        responseBuilder.addObject(new BasicDBObject("n", Integer.valueOf(number)));
        Session.resetSession(insertRequest);

        return new ResponseWrapper(insertRequest.getSession().getResponseBuilder().get());
    }

    public ResponseWrapper processDelete(DeleteRequest deleteRequest) {
        
        deleteRequest.getSession().getSessionStatus().operations.delete.incrementAndGet();

        ResponseBuilder responseBuilder = deleteRequest.getSession().getResponseBuilder();
        HashtableDBCollection collection = (HashtableDBCollection)deleteRequest.getDBNamespace();
        int number = 0;
        
        DBObject query = deleteRequest.getQuery();
        Set<String> keySet = query.keySet();
        if (keySet.size() > 0) {
            LinkedList<DBObject> result = new LinkedList<DBObject>();
            boolean firstKey = true;
            for (String key : keySet) {
                Object value = query.get(key);
                if (firstKey) {
                        for (DBObject dbObject : collection) {
                            if (Objects.equals(dbObject.get(key), value)) {
                                result.add(dbObject);
                            }
                        }
                        firstKey = false;
                } else {
                    Iterator<DBObject> iterator = result.iterator();
                    DBObject dbObject = null;
                    while(iterator.hasNext()) {
                        dbObject = iterator.next();
                        if(Objects.equals(dbObject.get(key), value) == false) {
                            iterator.remove();
                        }
                    }
                }
            }
            // Delete uses the same equality selection as queries; matches are collected first and
            // removed only afterward, so the collection is not changed while it is being iterated.
            for (DBObject dbObject : result) {
                number++;
                collection.deleteDocument(dbObject);
            }
        } else {
            // An empty query deletes everything; the size is read before clear so n reports how
            // many documents were removed.
            number = collection.size();
            collection.clear();
        }
        
        // The reply carries only the count, e.g. {n: 2} when two documents matched.
        responseBuilder.addObject(new BasicDBObject("n", Integer.valueOf(number)));
        Session.resetSession(deleteRequest);
        
        return new ResponseWrapper(deleteRequest.getSession().getResponseBuilder().get());
    }

    public ResponseWrapper processUpdate(UpdateRequest updateRequest) {
        
        updateRequest.getSession().getSessionStatus().operations.update.incrementAndGet();
        // The matching documents are updated in place: by their _id, the updated document replaces
        // the stored one. Without multi, only the first match is updated.
        HashtableDBCollection collection = (HashtableDBCollection)updateRequest.getDBNamespace();
        BsonMatcher matcher = QueryUtils.createBsonMatcherForQuery(updateRequest.getQuery());
        int number = 0;
        // Loops over the array from toArray rather than over the collection itself, because update
        // is called on the collection inside the loop.
        for (Object dbObject : collection.toArray()) {
            // number == 0 lets the first match through; later matches pass only for a multi
            // update. With three matching documents, a non-multi update changes only the first and
            // reports 1, and a multi update changes all three and reports 3.
            if (matcher.matches((DBObject) dbObject) && (number == 0 || updateRequest.isMultiUpdate())) {
                // processUpdateOnDBObject applies the update document to the stored one, with the
                // query passed along; the resulting document goes to collection.update.
                collection.update(IfxUpdateProcessor.processUpdateOnDBObject((DBObject) dbObject, updateRequest.getObject(), false, false, updateRequest.getQuery()));
                number++;
            }
        }
        // The update count is carried in UpdateResponseWrapper, which is built before the session
        // reset.
        ResponseWrapper response = new UpdateResponseWrapper(updateRequest.getSession().getResponseBuilder().get(), number, null);
        Session.resetSession(updateRequest);

        return response;
    }

    /**
     * Kill-cursors and get-more only count the operation and reset the session; both return null
     * rather than a response.
     */
    public ResponseWrapper processKillCursorsRequest(KillCursorsRequest killCursorsRequest) {
        
        killCursorsRequest.getSession().getSessionStatus().operations.killcursors.incrementAndGet();
        Session.resetSession(killCursorsRequest);

        return null;
    }

    public ResponseWrapper processGetMore(GetMoreRequest getMoreRequest) {
        
        getMoreRequest.getSession().getSessionStatus().operations.getmore.incrementAndGet();
        Session.resetSession(getMoreRequest);

        return null;
    }
}
