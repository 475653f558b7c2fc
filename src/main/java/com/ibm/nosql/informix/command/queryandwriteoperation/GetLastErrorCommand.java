/*
 * Answers getLastError for the session. It reports the session's last execution result, or a
 * default success document when there is none. When the command asks for j or fsync, the session's
 * insert queue is flushed before the report is built. getBooleanField reads those two options from
 * either Booleans or strings.
 */
package com.ibm.nosql.informix.command.queryandwriteoperation;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.server.ExecutionResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetLastErrorCommand implements Command {

    private static final Logger logger = LoggerFactory.getLogger(GetLastErrorCommand.class);

    private static final String name = "getLastError";

    private static final String oldname = "getlasterror";

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean is(final QueryRequest request) {
        final String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
        return name.equals(firstField) || oldname.equals(firstField);
    }

    @Override
    public boolean can(final QueryRequest request) {
        return true; // everybody can do getLastError
    }

    @Override
    public ResponseWrapper process(final QueryRequest queryRequest) {
        Session session = queryRequest.getSession();
        logger.debug("Query: getLastError");

        session.getResponseBuilder().setFlags(8);

        DBObject responseObject;
        ExecutionResult result = session.getExecutionResult();
        DBObject query = queryRequest.getQuery();
        // getBooleanField never returns null, so the unboxing in the test below always has a
        // value.
        Boolean j = getBooleanField(query, "j");
        Boolean fsync = getBooleanField(query, "fsync");
        // Either option set is enough, and all it does here is flush the session's insert queue.
        if ((j || fsync)) {
            session.flushInsertQueue();
        }
        if (result != null) {
            responseObject = result.getLastError(session, true, 0, true, 0);
        } else {
            // With no execution result on this session yet, a default answer is built with n 0, no
            // error, and the session id as connectionId.
            BasicDBObject object = new BasicDBObject();
            object.append("n", 0);
            object.append("connectionId", session.getId());
            object.append("err", null);
            object.append("ok", 1.0F);
            responseObject = object;
        }
        session.getResponseBuilder().addObject(responseObject);

        return new ResponseWrapper(session.getResponseBuilder().get());
    }

    /**
     * Reads an option as a Boolean. An absent field, or a value of any other type, gives false. A
     * Boolean is returned as is, and a string gives true only for "true" in any letter case. For
     * example, { j: "TRUE } gives true, while { j: 1 } gives false and causes no flush.
     */
    static Boolean getBooleanField(final DBObject document, final String field) {
        if (!document.containsField(field)) {
            return false;
        }
        Object value = document.get(field);
        if (value instanceof Boolean) {
            return (Boolean) document.get(field);
        } else if (value instanceof String) {
            return Boolean.valueOf((String) value);
        }
        return false;
    }

    @Override
    public String getHelp() {
        return "return error status of the last operation on this connection\noptions:\n" + "  { fsync:true } - fsync before returning, or wait for journal commit if running with --journal\n"
                + "  { j:true } - wait for journal commit if running with --journal\n" + "  { w:n } - await replication to n servers (including self) before returning\n"
                + "  { wtimeout:m} - timeout for w in m milliseconds";
    }

    @Override
    public DBObject getInfo() {
        BasicDBObject info = new BasicDBObject();
        info.put("help", getHelp());
        info.put("adminOnly", false);
        return new BasicDBObject("getLastError", info);
    }

}
