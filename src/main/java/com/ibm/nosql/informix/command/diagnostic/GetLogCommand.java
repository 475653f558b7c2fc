/*
 * Answers getLog from the startup warnings held in the listener's options; no log file is read.
 * The listener comes from the session's "listener" property. If that property is absent or not a
 * Listener, every reply is empty rather than an error. The getLog privilege is required.
 */
package com.ibm.nosql.informix.command.diagnostic;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ListenerOptions;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.server.Listener;

import java.util.ArrayList;

/**
 * Support the getLog command
 */
public class GetLogCommand implements Command {
    private static final String name = "getLog";

    	@Override
	public String getName() {
        return name;
    }

    	@Override
	public boolean is(QueryRequest request) {
        String word = DocumentFieldHelper.getFirstField(request.getQuery());
        return name.equals(word);
    }

    	@Override
	public boolean can(QueryRequest request) {
        return request.getDB().getDBAuthorization()
                .can(request.getSession(), PrivilegeAction.getLog, request.getNamespace());
    }

    	@Override
	public ResponseWrapper process(QueryRequest request) {

        // The value of the getLog field names the log: "*" asks for the list of log names, and
        // anything else asks for that log's lines.
        String log = request.getQuery().get("getLog").toString();
        ListenerOptions listenerOptions = null;
        Object listenerObject = request.getSession().getProperty("listener");
        if (listenerObject != null && listenerObject instanceof Listener) {
            listenerOptions = ((Listener) listenerObject).getListenerOptions();
        }
        BasicDBObject obj_out = new BasicDBObject();

        if (log.equals("*")) {
            ArrayList<String> names = new ArrayList<String>();
            // startupWarnings is listed only when it holds at least one line, so with no warnings
            // the reply is {names: [], ok: 1}.
            if (listenerOptions != null && listenerOptions.getStartupWarnings().size() > 0) {
                names.add("startupWarnings");
            }
            obj_out.put("names", names);
        } else {
            // Any name other than startupWarnings keeps this empty array and gets
            // totalLinesWritten 0. With three warnings, the count is 3 and log holds all three
            // lines.
            Object[] lines = new Object[] {};
            if (log.equals("startupWarnings")) {
                if (listenerOptions != null) {
                    lines = listenerOptions.getStartupWarnings().toArray();
                }
            }
            obj_out.put("totalLinesWritten", lines.length);
            obj_out.put("log", lines);
        }
        // ok is the integer 1 here, not the float 1.0 used by the other diagnostic commands.
        obj_out.put("ok", 1);
        request.getSession().getResponseBuilder().addObject(obj_out);
        return new ResponseWrapper(request.getSession().getResponseBuilder().get());
    }

    	@Override
	public String getHelp() {
        return "return information from the log";
    }

    	@Override
	public DBObject getInfo() {
        BasicDBObject obj = new BasicDBObject();
        obj.put("help", getHelp());
        obj.put("adminOnly", false);
        return new BasicDBObject(name, obj);
    }
}
