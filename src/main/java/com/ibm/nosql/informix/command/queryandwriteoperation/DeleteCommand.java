/*
 * Runs a batch delete command. The command's value names the collection, and each element of its
 * "deletes" array carries a "q" filter. process checks the whole command document and every
 * element before any delete runs, and it answers a single error response if any check fails. It
 * then builds one DeleteRequest per element against the same collection, checks remove permission
 * once, and sums the rows each request reports. Failures are collected as writeErrors entries
 * keyed by element index, an ordered batch stops at the first of them, and the summary is added to
 * the session's response builder.
 */
package com.ibm.nosql.informix.command.queryandwriteoperation;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.OperationValidation;
import com.ibm.nosql.request.DeleteRequest;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.request.RequestHandlerUtils;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.util.NamespaceUtils;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.bson.BSONObject;

public class DeleteCommand implements Command {

    private static final String name = "delete";

    private static final String FIELD_DELETES = "deletes";

    private static final String FIELD_Q = "q";

    private static final String FIELD_ORDERED = "ordered";

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean is(final QueryRequest request) {
        // Matches only when "delete" is the first field of the command document.
        final String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
        return name.equals(firstField);
    }

    @Override
    public boolean can(final QueryRequest request) {
        // Checks remove permission on the namespace of the incoming request; process checks it
        // again against the target collection's namespace before the first delete runs.
        return request.getDB().getDBAuthorization().can(request.getSession(), PrivilegeAction.remove,
                                                        request.getNamespace());
    }

    @Override
    public ResponseWrapper process(final QueryRequest request) {
        DBObject query = request.getQuery();
        // check requirements
        if (!(query.get("delete") instanceof String)) {
            return RequestHandlerUtils.buildErrorResponse(request,
                                                          MessageFormat.format("wrong type for {0} field, expected string, found {1}",
                                                                               "delete",
                                                                               query.get("delete")));
        }
        // The namespace comes from the "delete" field, which the check above guarantees is a
        // string.
        DBCollection collection = request.getSession().getCollection(NamespaceUtils.extractNamespace(request, "delete"));
        if (query.get(FIELD_DELETES) == null) {
            return RequestHandlerUtils.buildErrorResponse(request,
                                                          MessageFormat.format("missing {0} field", FIELD_DELETES));
        }
        if (!(query.get(FIELD_DELETES) instanceof List)) {
            return RequestHandlerUtils.buildErrorResponse(request,
                                                          MessageFormat.format("wrong type for {0} field, expected array, found {1}",
                                                                               FIELD_DELETES,
                                                                               query.get(FIELD_DELETES)));
        }
        @SuppressWarnings("rawtypes")
        List deleteOps = (List) query.get(FIELD_DELETES);
        // An empty array is refused with an error rather than answered with n 0.
        if (deleteOps.size() == 0) {
            return RequestHandlerUtils.buildErrorResponse(request, "no write ops were included in the batch");
        }
        // This pass only validates, so no delete runs until every element is an object with an
        // object "q". For example, with three elements where the third lacks "q", the answer is
        // the "missing q field" error and nothing is deleted, even when ordered is false.
        for (int i = 0; i < deleteOps.size(); ++i) {
            Object op = deleteOps.get(i);
            if (!(op instanceof BSONObject)) {
                return RequestHandlerUtils.buildErrorResponse(request,
                                                              MessageFormat.format("wrong type in element {0} of the {1} field, expected object, found {2}",
                                                                                   i,
                                                                                   FIELD_DELETES,
                                                                                   op));
            }
            BSONObject opObj = (BSONObject) op;
            Object deleteQuery = opObj.get(FIELD_Q);
            if (deleteQuery == null) {
                return RequestHandlerUtils.buildErrorResponse(request,
                                                              MessageFormat.format("missing {0} field", FIELD_Q));
            }
            if (!(deleteQuery instanceof DBObject)) {
                return RequestHandlerUtils.buildErrorResponse(request,
                                                              MessageFormat.format("wrong type for {0} field, expected object, found {1}",
                                                                                   FIELD_Q,
                                                                                   deleteQuery));
            }
        }
        // ordered defaults to true when the field is absent or null; any non-Boolean value, such
        // as 1, is refused.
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

        int rowsDeleted = 0;
        // Every request in the loop targets the same collection, so permission is checked on the
        // first request only and this flag skips the check afterwards. A refusal returns at once,
        // before any delete is made.
        boolean authorizationVerfied = false;
        List<DBObject> writeErrors = new ArrayList<DBObject>();
        for (int i = 0; i < deleteOps.size(); ++i) {
            // These casts hold because the validation pass above already checked each element and
            // its "q".
            DBObject deleteQuery = (DBObject) ((BSONObject) deleteOps.get(i)).get(FIELD_Q);
            DeleteRequest deleteRequest = new DeleteRequest(request.getSession(), collection, deleteQuery);
            if (!authorizationVerfied) {
                if (!deleteRequest.getDB().getDBAuthorization().can(deleteRequest.getSession(),
                                                                     PrivilegeAction.remove,
                                                                     deleteRequest.getNamespace())) {
                    ResponseWrapper response = OperationValidation.createNotAuthorizedForDelete(deleteRequest);
                    return response;
                }
                authorizationVerfied = true;
            }
            ResponseWrapper responseWrapper = deleteRequest.process();
            // Rows reported by a request that also carries an exception still count toward n.
            rowsDeleted += responseWrapper.rowsAffected();
            Exception e = responseWrapper.getException();
            if (e != null) {
                // The index is the element's position in the deletes array. The code is taken from
                // a NosqlException, or from an SQLException's vendor error code, and is null for
                // any other exception type.
                BasicDBObject errorObj = new BasicDBObject("index", i);
                if (e instanceof NosqlException)
                    errorObj.put("code", ((NosqlException) e).getCode());
                else if (e instanceof SQLException)
                    errorObj.put("code", ((SQLException) e).getErrorCode());
                else
                    errorObj.put("code", null);
                errorObj.put("errmsg", e.getMessage());
                writeErrors.add(errorObj);
                // With ordered true the first failure ends the batch and later elements are never
                // tried; with ordered false each remaining element still runs and may add its own
                // error entry.
                if (ordered)
                    break;
            }
        }
        // ok is 1 even when writeErrors is present, so callers must read writeErrors to see
        // failures. For example, three deletes removing 2, 0 and 1 rows with no errors answer n 3.
        BasicDBObject responseObj = new BasicDBObject("ok", 1);
        responseObj.put("n", rowsDeleted);
        if (writeErrors.size() > 0) {
            responseObj.put("writeErrors", writeErrors);
        }
       
        request.getSession().getResponseBuilder().addObject(responseObj);
        return new ResponseWrapper(request.getSession().getResponseBuilder().get());
    }

    @Override
    public String getHelp() {
        return "delete documents in a collection";
    }

    @Override
    public DBObject getInfo() {
        // Describes the command under its "delete" key and marks it as not admin-only.
        BasicDBObject info = new BasicDBObject();
        info.put("help", getHelp());
        info.put("adminOnly", false);
        return new BasicDBObject("delete", info);
    }
}
