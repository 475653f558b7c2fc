/*
 * Recognises the "group" command by the first field of the request and checks the find privilege
 * on its namespace like a read command. Processing never runs a query: every request gets the
 * shared unsupported-command response, and the help text says "unsupported".
 */
package com.ibm.nosql.informix.command.aggregation;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.OperationValidation;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

public class GroupCommand implements Command {
    private static final String name = "group";

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean is(QueryRequest request) {
        String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
        return name.equals(firstField);
    }

    @Override
    public boolean can(QueryRequest request) {
        // The find check still decides whether the caller gets the unsupported response or an
        // authorization failure.
        return request.getDB().getDBAuthorization().can(request.getSession(), PrivilegeAction.find, request.getNamespace());
    }

    @Override
    public ResponseWrapper process(QueryRequest request) {
        return OperationValidation.createUnsupportedCommandResponse(request);
    }
    
    @Override
    public String getHelp() {
        return "unsupported";
    }
    
    @Override
    public DBObject getInfo() {
    	BasicDBObject info = new BasicDBObject();
    	info.put("help", getHelp());
    	info.put("adminOnly", false);
    	return new BasicDBObject(getName(), info);
    }
}
