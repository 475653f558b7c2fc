/*
 * Answers getCmdLineOpts with how the Java process was started. argv holds the split launch
 * command line, and parsed holds the configuration source, log file and default log level. The
 * caller needs the getCmdLineOpts privilege on the request namespace, which can checks through the
 * database's authorization object.
 */
package com.ibm.nosql.informix.command.diagnostic;

import com.ibm.arcs.basic.strings.StringUtils;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.server.ListenerUtils;

/**
 * Support the getCmdLineOpts command
 */
public class GetCmdLineOptsCommand implements Command {
    private static final String name = "getCmdLineOpts";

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
                .can(request.getSession(), PrivilegeAction.getCmdLineOpts, request.getNamespace());
    }

    	@Override
	public ResponseWrapper process(QueryRequest request) {
        
        DBObject doc = new BasicDBObject();
        // The JVM launcher sets sun.java.command to the main class or jar followed by its
        // arguments in one string; splitAtBreaks turns that string into the argv array.
        String cmdLineOpts = System.getProperty("sun.java.command");
        String[] args = StringUtils.splitAtBreaks(cmdLineOpts);
        doc.put("argv", args);
        doc.put("ok", 1.0F);
        // Options here come from the request's database, not from the session as in the other
        // diagnostic commands.
        SessionOptions options = request.getDB().getSessionOptions();
        DBObject parsed = new BasicDBObject();
        parsed.put("config", options.getConfigurationSource());
        parsed.put("logFile", ListenerUtils.getLogFile());
        parsed.put("defaultLogLevel", ListenerUtils.getLogLevel());
        // ok is placed in the top-level document, beside parsed rather than inside it.
        doc.put("parsed", parsed);
        request.getSession().getResponseBuilder().addObject(doc);

        return new ResponseWrapper(request.getSession().getResponseBuilder().get());
    }

    	@Override
	public String getHelp() {
        return "return information about how the Java process was started";
    }

    	@Override
	public DBObject getInfo() {
        BasicDBObject obj = new BasicDBObject();
        obj.put("help", getHelp());
        obj.put("adminOnly", false);
        return new BasicDBObject(name, obj);
    }
}
