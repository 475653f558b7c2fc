/*
 * Answers the cursorInfo command from the requesting session's own counters: is() matches the
 * command by the query's first field, can() checks the cursorInfo privilege for the request's
 * namespace, and process() copies three counters into one reply document marked ok.
 */
package com.ibm.nosql.informix.command.diagnostic;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.IfxDBObject;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

/**
 * Reports the cursor counters of the calling session only, not of all sessions.
 */
public class CursorInfoCommand implements Command {


    private static final String name = "cursorInfo";

    @Override
    public String getName() {
        return name;
    }

    
    @Override
    public boolean is(QueryRequest request) {
        String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
        // Only the exact spelling "cursorInfo" as the first field matches; no alternate spelling
        // is accepted.
        return CursorInfoCommand.name.equals(firstField);
    }

    
    @Override
    public boolean can(QueryRequest request) {
        return request.getDB().getDBAuthorization().can(request.getSession(),
                PrivilegeAction.cursorInfo, request.getNamespace());
    }

    
    @Override
    public ResponseWrapper process(QueryRequest request) {
        Session session = request.getSession();

        // The counters are read once, with no exception handling, so whatever the session returns
        // goes straight into the reply.
        IfxDBObject cursorInfo = new IfxDBObject();
        // totalOpen and clientCursors_size come from two different session counters,
        // getOpenedCursorCount and getOpenCursorCount. Keep them distinct.
        cursorInfo.put("totalOpen", session.getOpenedCursorCount());
        cursorInfo.put("clientCursors_size", session.getOpenCursorCount());
        cursorInfo.put("timedOut", session.getTimedOutCursorCount());
        // ok is added after the counters and is a float, 1.0.
        cursorInfo.put("ok", 1.0F);

        // return the response
        request.getSession().getResponseBuilder().addObject(cursorInfo);

        return new ResponseWrapper(request.getSession().getResponseBuilder().get());

    }




    @Override
    public String getHelp() {
        return "get information about open, closed, and timed out cursors";
    }

    
    @Override
    public DBObject getInfo() {
        // The result nests help and adminOnly under the command name, e.g. {cursorInfo: {help:
        // ..., adminOnly: false}}.
        BasicDBObject info = new BasicDBObject();
        info.put("help", getHelp());
        info.put("adminOnly", false);
        return new BasicDBObject(getName(), info);
    }

}
