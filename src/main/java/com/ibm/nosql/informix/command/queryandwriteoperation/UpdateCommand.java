/*
 * Runs a batch update command: the value under "update" names the collection, and the "updates"
 * array holds objects, each with a query "q", an update document "u" and optional "upsert" and
 * "multi" flags. process first validates the whole request and every array element, returning an
 * error response before any update runs. It then builds and processes one UpdateRequest per
 * element, in array order. Per-element results are gathered into a modified count, a list of
 * upserted entries and a list of write errors, and an ordered batch stops at the first error. The
 * totals go as a single object to the session's response builder.
 */
package com.ibm.nosql.informix.command.queryandwriteoperation;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.UpdateResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.OperationValidation;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.request.RequestHandlerUtils;
import com.ibm.nosql.request.UpdateRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.util.NamespaceUtils;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.bson.BSONObject;

public class UpdateCommand implements Command
{
    /**
     * Both the command name and the field in the request whose string value names the target
     * collection.
     */
    private static final String name = "update";
    
    private static final String FIELD_UPDATES = "updates";
    private static final String FIELD_Q = "q";
    private static final String FIELD_U = "u";
    private static final String FIELD_UPSERT = "upsert";
    private static final String FIELD_MULTI = "multi";
    private static final String FIELD_ORDERED = "ordered";
    
    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public boolean is(QueryRequest request)
    {
        String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
        return name.equals(firstField);
    }

    @Override
    public boolean can(QueryRequest request)
    {
        // Checks update privilege on the request's own namespace; process checks again, against
        // the UpdateRequest's namespace, before the first update runs.
        return request.getDB().getDBAuthorization().
                can(request.getSession(),
                    PrivilegeAction.update, 
                    request.getNamespace());
    }
    
    @Override
    public ResponseWrapper process(QueryRequest request)
    {
        DBObject query = request.getQuery();
        
        //get name of collection
        if(!(query.get(name) instanceof String))
        {
            String message = MessageFormat.format("wrong type for {0} field, expected string, found {1}", name, query.get(name));
            return RequestHandlerUtils.buildErrorResponse(request, message);
        }
        
        DBCollection collection = request.getSession().getCollection(NamespaceUtils.extractNamespace(request, name));
        
        //validate updates list
        if(query.get(FIELD_UPDATES) == null)
        {
            String message = MessageFormat.format("missing {0} field", FIELD_UPDATES);
            return RequestHandlerUtils.buildErrorResponse(request, message);
        }
        
        if(!(query.get(FIELD_UPDATES) instanceof List<?>))
        {
            String message = MessageFormat.format("wrong type for {0} field, expected array, found {1}", FIELD_UPDATES, query.get(FIELD_UPDATES));
            return RequestHandlerUtils.buildErrorResponse(request, message);
        }
        
        List<?> updateOps = (List<?>) query.get(FIELD_UPDATES);
        // An empty array is rejected rather than answered with zero counts.
        if(updateOps.size() == 0)
        {
            String message = "no write ops were included in the batch";
            return RequestHandlerUtils.buildErrorResponse(request, message);
        }
        
        //validate elements in updates list
        for(int i = 0; i < updateOps.size(); ++i)
        {
            Object op = updateOps.get(i); 
            
            // The element itself need only be a BSONObject, but its q and u values must be
            // DBObject.
            if(!(op instanceof BSONObject))
            {
                String message = MessageFormat.format(
                        "wrong type in element {0} of the {1} field, expected object, found {2}", 
                        i, 
                        FIELD_UPDATES, 
                        op);
                
                return RequestHandlerUtils.buildErrorResponse(request, message);
            }
            BSONObject opObj = (BSONObject) op;
            
            
            Object updateQuery = opObj.get(FIELD_Q);
            if(updateQuery == null)
            {
                String message = MessageFormat.format("missing {0} field", FIELD_Q);
                return RequestHandlerUtils.buildErrorResponse(request, message);
            }
            if(!(updateQuery instanceof DBObject))
            {
                String message = MessageFormat.format("wrong type for {0} field, expected object, found {1}", FIELD_Q, updateQuery);
                return RequestHandlerUtils.buildErrorResponse(request, message);
            }
            
            
            Object updateObject = opObj.get(FIELD_U);
            if(updateObject == null)
            {
                String message = MessageFormat.format("missing {0} field", FIELD_U);
                return RequestHandlerUtils.buildErrorResponse(request, message);
            }
            if(!(updateObject instanceof DBObject))
            {
                String message = MessageFormat.format("wrong type for {0} field, expected object, found {1}", FIELD_U, updateObject);
                return RequestHandlerUtils.buildErrorResponse(request, message);
            }
        }
        
        //get ordered option
        boolean ordered = true;
        // "ordered" defaults to true when absent; a present value must be a Boolean, so 1 or
        // "true" is rejected.
        if(query.get(FIELD_ORDERED) != null)
        {
            if (!(query.get(FIELD_ORDERED) instanceof Boolean))
            {
                String message = MessageFormat.format("wrong type for {0} field, expected boolean, found {1}", FIELD_ORDERED, query.get(FIELD_ORDERED));
                return RequestHandlerUtils.buildErrorResponse(request, message);
            }
            ordered = (Boolean) query.get(FIELD_ORDERED);
        }
        
        //run the update
        int rowsModified = 0;
        // Set after the first successful privilege check, so later elements skip it; every element
        // targets the same collection, so one check covers the batch.
        boolean authorizationVerfied = false;
        // Entries for elements that produced an upsert object, each tagged with its array index
        // under "index".
        List<DBObject> upsertObjects = new ArrayList<DBObject>();
        // One entry per failed element, holding its "index", a "code" and an "errmsg".
        List<DBObject> writeErrors = new ArrayList<DBObject>();
        
        for(int i = 0; i < updateOps.size(); ++i)
        {
            BSONObject updateOperation = (BSONObject) updateOps.get(i); 
            
            DBObject updateQuery = (DBObject) updateOperation.get(FIELD_Q);
            DBObject updateObject = (DBObject) updateOperation.get(FIELD_U);
        
            //check what kind of operations we are
            boolean upsert = false;
            // upsert and multi default to false when absent; when present they are read through
            // DocumentFieldHelper.getFieldAsBoolean.
            if(updateOperation.containsField(FIELD_UPSERT))
            {
                upsert = DocumentFieldHelper.getFieldAsBoolean(updateOperation, FIELD_UPSERT);
            }
            
            boolean multi = false;
            if(updateOperation.containsField(FIELD_MULTI))
            {
                multi = DocumentFieldHelper.getFieldAsBoolean(updateOperation, FIELD_MULTI);
            }

            //construct update request
            UpdateRequest updateRequest = new UpdateRequest(request.getSession(), 
                                                            collection, 
                                                            updateQuery, 
                                                            updateObject, 
                                                            upsert, 
                                                            multi);

            //determine if we are authorized
            if(!authorizationVerfied)
            {
                // Uses the UpdateRequest's namespace rather than the command request's; on denial
                // the createNotAuthorizedForUpdate response is returned at once, and this method
                // adds nothing to the response builder.
                if(!updateRequest.getDB().getDBAuthorization().
                     can(updateRequest.getSession(),
                         PrivilegeAction.update, 
                         updateRequest.getNamespace()))
                {
                    ResponseWrapper response = OperationValidation.createNotAuthorizedForUpdate(updateRequest);
                    return response;
                }
                authorizationVerfied = true;
            }
            
            //process the update and add the result to the response wrapper
            UpdateResponseWrapper responseWrapper = (UpdateResponseWrapper) updateRequest.process();
            rowsModified += responseWrapper.getNModified();
            
            DBObject upsertObject = responseWrapper.getUpsertObject();
            if(upsertObject != null)
            {
                // Records which element produced the upsert; for example, an upsert from element 1
                // yields an entry with index 1.
                upsertObject.put("index", i);
                upsertObjects.add(responseWrapper.getUpsertObject());
            }
            
            //deal with exceptions which occurred
            Exception e = responseWrapper.getException();
            if(e != null)
            {
                BasicDBObject errorObj = new BasicDBObject("index", i);
                
                // The code comes from NosqlException.getCode or SQLException.getErrorCode; any
                // other exception gets a null code.
                if(e instanceof NosqlException)
                {
                    errorObj.put("code", ((NosqlException) e).getCode());
                }
                else if (e instanceof SQLException)
                {
                    errorObj.put("code", ((SQLException) e).getErrorCode());
                }
                else
                {
                    errorObj.put("code", null);
                }
                
                errorObj.put("errmsg", e.getMessage());
                writeErrors.add(errorObj);
                
                //stop execution if we are ordered
                if(ordered)
                {
                    // With ordered true, later elements are never run after a failure; unordered
                    // batches keep going. For example, if op 0 of three fails, ordered leaves one
                    // write error at index 0, while unordered still runs ops 1 and 2.
                    break;
                }
            }
        }
        
        //construct the final response
        //add non-array fields
        BasicDBObject responseObj = new BasicDBObject("ok", 1);
        // n counts modified documents plus upserts; for example, nModified 6 with one upsert entry
        // gives n 7.
        responseObj.put("n" ,rowsModified + upsertObjects.size());
        responseObj.put("nModified", rowsModified);
        
        //add array fields
        if(upsertObjects.size() > 0)
        {
            // These arrays are added only when non-empty, so a batch with no upserts or errors has
            // neither field.
            responseObj.put("upserted", upsertObjects);
        }
        
        if(writeErrors.size() > 0)
        {
            responseObj.put("writeErrors", writeErrors);
        }
        
        // The summary carries ok 1 even when writeErrors is present, so per-element failures
        // appear only in that array.
        request.getSession().getResponseBuilder().addObject(responseObj);
        return new ResponseWrapper(request.getSession().getResponseBuilder().get());
    }

    @Override
    public String getHelp()
    {
        return "update documents in a collection";
    }

    @Override
    public DBObject getInfo()
    {
        BasicDBObject info = new BasicDBObject();
        info.put("help", this.getHelp());
        info.put("adminOnly", false);
        return new BasicDBObject(name, info);
    }
    
}
