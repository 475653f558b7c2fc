/*
 * Recognises the "mapReduce" command by the exact, case-sensitive first field of the request and
 * checks the update privilege on the namespace. Every authorized request is answered with the
 * shared unsupported-command response, and the help and info entries report it as unsupported.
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

public class MapReduceCommand implements Command {
    private static final String name = "mapReduce";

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
        // map reduce is authorized as an update
        return request.getDB().getDBAuthorization().can(request.getSession(), PrivilegeAction.update, request.getNamespace());
    }

    @Override
    public ResponseWrapper process(QueryRequest request) {
        // No map or reduce work is done; the response is built entirely by OperationValidation.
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
