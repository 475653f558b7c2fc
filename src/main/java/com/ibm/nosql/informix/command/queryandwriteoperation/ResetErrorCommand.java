/*
 * Recognizes a resetError request under either "resetError" or the lowercase "reseterror", and
 * answers it with the unsupported-command response built by OperationValidation. No authorization
 * is required and the command does no work of its own; getInfo reports it as a non-admin command
 * whose help text is "unsupported".
 */
package com.ibm.nosql.informix.command.queryandwriteoperation;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.OperationValidation;
import com.ibm.nosql.request.QueryRequest;

/**
 * Command implementation for the unsupported resetError command
 */
public class ResetErrorCommand implements Command
{
    private static final String name = "resetError";
    /**
     * Second accepted spelling; is matches either this or name, with exact case.
     */
    private static final String oldname = "reseterror";

    @Override
    public String getName()
    {
        return name;
    }
    
    @Override
    public boolean is(QueryRequest request)
    {
        String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
        return name.equals(firstField) || oldname.equals(firstField);
    }
   
    @Override
    public boolean can(QueryRequest request)
    {
        // Always permitted, because process only returns the unsupported-command response.
        return true;
    }

    @Override
    public ResponseWrapper process(QueryRequest request)
    {
        return OperationValidation.createUnsupportedCommandResponse(request);
    }

    @Override
    public String getHelp()
    {
        return "unsupported";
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
