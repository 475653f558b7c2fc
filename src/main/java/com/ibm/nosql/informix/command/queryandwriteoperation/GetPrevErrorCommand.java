/*
 * Registers getPrevError, under either spelling, as a known command that anyone may run but that
 * always answers with the unsupported-command response; its help text says the same.
 */
package com.ibm.nosql.informix.command.queryandwriteoperation;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.OperationValidation;
import com.ibm.nosql.request.QueryRequest;

public class GetPrevErrorCommand implements Command {

    private static final String name = "getPrevError";

    private static final String oldname = "getpreverror";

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
        // Every caller passes, since process does nothing but build the unsupported response.
        return true;
    }

    @Override
    public ResponseWrapper process(final QueryRequest request) {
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
        return new BasicDBObject("getPrevError", info);
    }

}
