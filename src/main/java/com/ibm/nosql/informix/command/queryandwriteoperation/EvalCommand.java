/*
 * Runs a JavaScript snippet sent as an "eval" or "$eval" command, when the session's options allow
 * it, and answers its value as "retval". process only checks that option, then either hands off to
 * processCode or answers with an unsupported-command response. processCode enters a Rhino context
 * and hides every Java class from the script. It then evaluates or compiles the code, calls the
 * result when it is a function, and converts the final value back to Java. Each context it enters
 * is exited in the finally block.
 */
package com.ibm.nosql.informix.command.queryandwriteoperation;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.OperationValidation;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.informix.json.JSON;

import java.util.List;

import org.bson.types.Code;
import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.json.JsonParser;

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
        // Both the current name and the older "$eval" spelling are accepted as the first field.
        return name.equals(firstField) || oldname.equals(firstField);
    }

    @Override
    public boolean can(final QueryRequest request) {
        // Only find permission on the request's namespace is required.
        return request.getDB().getDBAuthorization().can(request.getSession(), PrivilegeAction.find,
                                                        request.getNamespace());
    }

    @Override
    
    public ResponseWrapper process(final QueryRequest request) {
        // When the option is off the script is never read; the command answers as unsupported.
        if (request.getSession().getSessionOptions().isCommandEvalEnabled()) {
            return processCode(request);
        } else {
            return OperationValidation.createUnsupportedCommandResponse(request);
        }
    }

    /**
     * Evaluates the code as JavaScript, with no access to the database. Code that is a function
     * is called with the "args" of the command. The value is answered as "retval".
     */
    private static ResponseWrapper processCode(final QueryRequest request) {
        String code;
        // Under "eval" the value is expected as a plain string. Under "$eval" it may also be a
        // BSON Code value, from which the source text is taken.
        if (request.getQuery().containsField(name)) {
            code = (String) request.getQuery().get("eval");
        } else {
            final Object value = request.getQuery().get(oldname);
            code = (value instanceof Code) ? ((Code) value).getCode() : (String) value;
        }
        final ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
        // Context.enter binds a Rhino context to the current thread; the matching Context.exit in
        // finally releases it on every path, including when the script throws.
        final Context context = Context.enter();
        try {
            // Returning false for every class name means the script can reach no Java class at
            // all.
            context.setClassShutter(new ClassShutter() {
                @Override
                public boolean visibleToScripts(final String fullClassName) {
                    return false;
                }
            });
            final Scriptable scope = context.initStandardObjects();
            // Source starting with "function" is compiled as a function, and anything else is run
            // as a script. A script can still yield a function, as "(function(x){ return x; })"
            // does, and is then called below like a compiled one. A script such as "1 + 2" yields
            // a plain value, and any args are ignored.
            Object result = code.trim().startsWith("function") ? context.compileFunction(scope, code, name, 1, null)
                    : context.evaluateString(scope, code, name, 1, null);
            if (result instanceof Function) {
                final Object args = request.getQuery().get(ARGS);
                // A missing or non-array args field gives an empty argument list.
                final Object[] arguments = (args instanceof List) ? ((List<?>) args).toArray() : new Object[0];
                // Java classes are hidden from the script, so documents, arrays and other values
                // with no JavaScript type are handed to it as parsed JSON.
                for (int i = 0; i < arguments.length; i++) {
                    if (arguments[i] != null && !(arguments[i] instanceof String || arguments[i] instanceof Number
                            || arguments[i] instanceof Boolean)) {
                        arguments[i] = new JsonParser(context, scope).parseValue(JSON.serialize(arguments[i]));
                    }
                }
                // The global scope serves as both the scope and the this object of the call.
                result = ((Function) result).call(context, scope, scope, arguments);
            }
            // A function that returns nothing, or a script whose last statement has no value,
            // yields Undefined and is answered as retval null.
            final BasicDBObject response = new BasicDBObject("retval",
                    (result instanceof Undefined) ? null : Context.jsToJava(result, Object.class));
            response.put("ok", 1.0);
            responseBuilder.addObject(response);
        } catch (final RhinoException | JsonParser.ParseException e) {
            // Script errors and failed JSON conversions become an error message in the response
            // instead of propagating as exceptions.
            responseBuilder.addErrorMessage(e.getMessage(), null, null);
        } finally {
            Context.exit();
        }
        return new ResponseWrapper(responseBuilder.get());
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
