/*
 * Turns a handler's ResponseWrapper into a WriteResult document for the session, and builds error
 * responses through the session's ResponseBuilder.
 */
package com.ibm.nosql.request;

import com.ibm.nosql.client.CommandResult;
import com.ibm.nosql.client.MongoAPIVersion;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.UpdateResponseWrapper;
import com.ibm.nosql.client.WriteResult;

import java.sql.SQLException;

public final class RequestHandlerUtils {

    /**
     * The result always gets "n" from rowsAffected and "ok" of 1.0, even when an exception is
     * present. "err" carries the exception message, or null when there is none.
     */
    public static WriteResult buildWriteResult(final Session session, final ResponseWrapper res) {
        CommandResult result = new CommandResult(session.getAddress());
        if (res instanceof UpdateResponseWrapper) {
            result.put("updatedExisting", ((UpdateResponseWrapper) res).getUpdateExisting());
        }
        // "nModified" and "upserted" are added only for update responses when the session's API
        // version is not MONGODB_2_4; "upserted" is also skipped when there is no upsert object.
        if (session.getSessionOptions().getMongoAPIVersion() != MongoAPIVersion.MONGODB_2_4
                && res instanceof UpdateResponseWrapper) {
            result.put("nModified", ((UpdateResponseWrapper) res).getNModified());
            if (((UpdateResponseWrapper) res).getUpsertObject() != null) {
                result.put("upserted", ((UpdateResponseWrapper) res).getUpsertObject());
            }
        }
        result.put("n", res.rowsAffected());
        if (res.getException() != null) {
            result.put("err", ResponseBuilder.createMessageFromException(res.getException()));
            // A numeric "code" is only available from SQLException error codes; other exceptions
            // leave it out.
            if (res.getException() instanceof SQLException) {
                result.put("code", ((SQLException) res.getException()).getErrorCode());
            }
        } else {
            result.put("err", null);
        }
        result.put("ok", 1.0);
        return new WriteResult(result, session.getWriteConcern());
    }

    public static ResponseWrapper buildErrorResponse(final AbstractRequest request, final String errorMsg) {
        // The message goes into the session's shared builder, and the response wraps whatever that
        // builder's get() returns.
        request.getSession().getResponseBuilder().addErrorMessage(errorMsg, null, null);
        return new ResponseWrapper(request.getSession().getResponseBuilder().get());
    }
}
