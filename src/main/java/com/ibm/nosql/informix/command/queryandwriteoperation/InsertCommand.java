/*
 * Runs a batch insert command. The command's value names the collection, and its "documents" array
 * holds the documents to add. process checks the command, each document's type, an optional
 * writeConcern and the ordered flag, and answers one error response at the first failed check;
 * otherwise it calls doInsert. doInsert hands the remaining documents to an InsertRequest. After a
 * failure it records a writeErrors entry and, unless the batch is ordered, retries with the
 * documents after the failing one. Inserted counts and generated keys are summed into one result
 * added to the session's response builder.
 */
package com.ibm.nosql.informix.command.queryandwriteoperation;

import com.ibm.nosql.client.BasicDBList;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.WriteConcern;
import com.ibm.nosql.client.WriteConcernUtils;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.OperationValidation;
import com.ibm.nosql.request.InsertRequest;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.request.RequestHandlerUtils;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.util.NamespaceUtils;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.bson.BSONObject;

public class InsertCommand implements Command {

    private static final String name = "insert";

    private static final String FIELD_DOCUMENTS = "documents";

    private static final String FIELD_ORDERED = "ordered";

    private static final String FIELD_WRITE_CONCERN = "writeConcern";

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean is(final QueryRequest request) {
        final String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
        return name.equals(firstField);
    }

    @Override
    public boolean can(final QueryRequest request) {
        // Checks insert permission on the incoming request's namespace; doInsert checks it again
        // against the target collection before the first insert.
        return request.getDB().getDBAuthorization().can(request.getSession(), PrivilegeAction.insert,
                                                        request.getNamespace());
    }

    @Override
    public ResponseWrapper process(final QueryRequest request) {
        DBObject query = request.getQuery();
        // check requirements
        if (!(query.get("insert") instanceof String)) {
            return RequestHandlerUtils.buildErrorResponse(request,
                                                          MessageFormat.format("wrong type for insert field, expected string, found {0}",
                                                                               query.get("insert")));
        }
        // The namespace comes from the "insert" field, which the check above guarantees is a
        // string.
        DBCollection collection = request.getSession().getCollection(NamespaceUtils.extractNamespace(request, "insert"));
        if (query.get(FIELD_DOCUMENTS) == null) {
            return RequestHandlerUtils.buildErrorResponse(request,
                                                          MessageFormat.format("missing {0} field", FIELD_DOCUMENTS));
        }
        if (!(query.get(FIELD_DOCUMENTS) instanceof List)) {
            return RequestHandlerUtils.buildErrorResponse(request,
                                                          MessageFormat.format("wrong type for {0} field, expected array, found {1}",
                                                                               FIELD_DOCUMENTS,
                                                                               query.get(FIELD_DOCUMENTS)));
        }
        @SuppressWarnings("rawtypes")
        List documents = (List) query.get(FIELD_DOCUMENTS);
        // An empty array is refused with an error rather than answered with n 0.
        if (documents.size() == 0) {
            return RequestHandlerUtils.buildErrorResponse(request, "no write ops were included in the batch");
        }
        // Only the element types are checked here, and the documents' contents are left to
        // InsertRequest.
        for (int i = 0; i < documents.size(); ++i) {
            if (!(documents.get(i) instanceof BSONObject)) {
                return RequestHandlerUtils.buildErrorResponse(request,
                                                              MessageFormat.format("wrong type in element {0} of the {1} field, expected object, found {2}",
                                                                                   i,
                                                                                   FIELD_DOCUMENTS,
                                                                                   documents.get(i)));
            }
        }
        // The session's write concern applies unless the command carries its own writeConcern
        // object, which then replaces it for this batch.
        WriteConcern writeConcern = request.getSession().getWriteConcern();
        if (query.containsField(FIELD_WRITE_CONCERN)) {
            Object writeConcernObject = query.get(FIELD_WRITE_CONCERN);
            if (!(writeConcernObject instanceof DBObject)) {
                return RequestHandlerUtils.buildErrorResponse(request,
                                                              MessageFormat.format("wrong type for {0} field, expected object, found {1}",
                                                                                   FIELD_WRITE_CONCERN,
                                                                                   writeConcernObject));
            }
            writeConcern = WriteConcernUtils.buildWriteConernFromObject((DBObject) writeConcernObject);
        }
        // ordered defaults to true and becomes doInsert's stopOnError. An absent or null field
        // keeps the default, and a non-Boolean value is refused.
        boolean ordered = true;
        if (query.get(FIELD_ORDERED) != null) {
            if (!(query.get(FIELD_ORDERED) instanceof Boolean)) {
                return RequestHandlerUtils.buildErrorResponse(request,
                                                              MessageFormat.format("wrong type for {0} field, expected boolean, found {1}",
                                                                                   FIELD_ORDERED,
                                                                                   query.get(FIELD_ORDERED)));
            }
            ordered = (Boolean) query.get(FIELD_ORDERED);
        }
        return doInsert(request, collection, documents, writeConcern, ordered);

    }

    /**
     * Inserts documents in rounds until none remain. Each round sends every remaining document in
     * one InsertRequest. A round without error ends the loop. A failed round cuts the list just
     * past the failing document, unless stopOnError is set or nothing follows that document.
     * Authorization is checked only in the first round, because all rounds use the same
     * collection.
     */
    private ResponseWrapper doInsert(final QueryRequest request, final DBCollection collection,
            List<BSONObject> documents, final WriteConcern writeConcern, final boolean stopOnError) {
        int n = 0;
        List<DBObject> writeErrors = new ArrayList<DBObject>();
        BasicDBList generatedKeys = new BasicDBList();
        boolean authorizationVerfied = false;

        while (documents.size() > 0) {
            InsertRequest insertRequest = new InsertRequest(request.getSession(), collection, documents, writeConcern);

            if (!authorizationVerfied) {
                if (!insertRequest.getDB().getDBAuthorization().can(insertRequest.getSession(),
                                                                    PrivilegeAction.insert,
                                                                    insertRequest.getNamespace())) {
                    ResponseWrapper response = OperationValidation.createNotAuthorizedForInsert(insertRequest);
                    return response;
                }
                authorizationVerfied = true;
            }

            // Only rounds with more than one document are marked with setBypassQueue.
            if (documents.size() > 1) {
                insertRequest.setBypassQueue();
            }

            ResponseWrapper responseWrapper = insertRequest.process();

            int nInserted = responseWrapper.rowsAffected();
            if (responseWrapper.getException() == null) {
                // Keys listed under "keys" in each response object are gathered across all rounds
                // into one list.
                if (responseWrapper.getResponse().getObjects().size() > 0) {
                    for (DBObject responseObj : responseWrapper.getResponse().getObjects()) {
                        if (responseObj.get("keys") != null) {
                            for (Object key : (BasicDBList) responseObj.get("keys")) {
                                generatedKeys.add(key);
                            }
                        }
                    }
                }
                // Clearing the list ends the loop after a round without error.
                documents.clear();
            } else {
                Exception e = responseWrapper.getException();
                // The index maps back to the original documents array. It adds the documents
                // inserted in earlier rounds, this round's successes, and one slot for each
                // earlier failure. For example, with five documents where positions 1 and 4 fail
                // and ordered is false, round one inserts 1 and reports index 0+1+0 = 1. Round two
                // runs the last three documents, inserts 2 and reports index 1+2+1 = 4.
                BasicDBObject errorObj = new BasicDBObject("index", n + responseWrapper.rowsAffected()
                        + writeErrors.size());
                // The code comes from a NosqlException or from an SQLException's vendor error
                // code, and is null for any other exception.
                if (e instanceof NosqlException)
                    errorObj.put("code", ((NosqlException) e).getCode());
                else if (e instanceof SQLException)
                    errorObj.put("code", ((SQLException) e).getErrorCode());
                else
                    errorObj.put("code", null);
                
                errorObj.put("errmsg", ResponseBuilder.createMessageFromException(e));
                writeErrors.add(errorObj);
                // The loop also ends when the failing document is the last one left, as in round
                // two of the example above, because there is nothing after it to retry.
                if (stopOnError || nInserted + 1 == documents.size()) {
                    documents.clear();
                } else {
                    // The next round starts right after the failing document, which is skipped and
                    // never retried.
                    documents = documents.subList(nInserted + 1, documents.size());
                }
            }
            n += nInserted;
        }
        // ok is 1 even when writeErrors is present, so callers must read writeErrors for failures.
        // In the example above n ends at 3, and n is also handed to the returned ResponseWrapper.
        BasicDBObject responseObj = new BasicDBObject("ok", 1);
        responseObj.put("n", n);
        if (generatedKeys.size() > 0) {
            responseObj.put("keys", generatedKeys);
        }
        if (writeErrors.size() > 0) {
            responseObj.put("writeErrors", writeErrors);
        }

        request.getSession().getResponseBuilder().addObject(responseObj);
        return new ResponseWrapper(request.getSession().getResponseBuilder().get(), n);
    }

    @Override
    public String getHelp() {
        return "insert one or more documents";
    }

    @Override
    public DBObject getInfo() {
        BasicDBObject info = new BasicDBObject();
        info.put("help", getHelp());
        info.put("adminOnly", false);
        return new BasicDBObject("insert", info);
    }
}
