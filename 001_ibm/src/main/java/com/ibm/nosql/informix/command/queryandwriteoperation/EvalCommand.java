package com.ibm.nosql.informix.command.queryandwriteoperation;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.OperationValidation;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

import org.bson.types.Code;

/**
 * Handles "eval" and also accepts the older "$eval" as the first field.
 */
public class EvalCommand implements Command {

    private static final String name = "eval";

    private static final String oldname = "$eval";

    private static final String ARGS = "args";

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
        // Requires the find privilege on the request namespace.
        return request.getDB().getDBAuthorization().can(request.getSession(), PrivilegeAction.find,
                                                        request.getNamespace());
    }

    @Override
    
    public ResponseWrapper process(final QueryRequest request) {
        // A session option gates the command. When it is off, the command is answered as
        // unsupported.
        if (request.getSession().getSessionOptions().isCommandEvalEnabled()) {
            return processCode(request);
        } else {
            return OperationValidation.createUnsupportedCommandResponse(request);
        }
    }

    private static ResponseWrapper processCode(final QueryRequest request) {
        // The code is read from the command but not evaluated.
        String code;
        // Under "eval" the value is expected as a plain string. Under "$eval" it is expected as a
        // BSON Code value, from which the source text is taken.
        if (request.getQuery().containsField(name)) {
            code = (String) request.getQuery().get("eval");
        } else {
            code = ((Code) request.getQuery().get(oldname)).getCode();
        }
        return null;
    }

    @Override
    public String getHelp() {
        return "Evaluate JavaScript.";
    }

    @Override
    public DBObject getInfo() {
        BasicDBObject info = new BasicDBObject();
        info.put("help", getHelp());
        info.put("adminOnly", false);
        return new BasicDBObject("eval", info);
    }

}
