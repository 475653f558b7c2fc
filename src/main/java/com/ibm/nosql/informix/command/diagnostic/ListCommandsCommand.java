/*
 * Answers listCommands by collecting the getInfo document of every command registered in
 * CommandRegistry, including this one, into a single reply. No privilege is needed, because can
 * always returns true.
 */
package com.ibm.nosql.informix.command.diagnostic;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.CommandRegistry;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.IfxDBObject;
import com.ibm.nosql.request.QueryRequest;

import java.util.Iterator;

/**
 * Support the listCommands Listener command
 */
public class ListCommandsCommand implements Command {
    private static final String name = "listCommands";

    public String getName() {
        return name;
    }

    public boolean is(QueryRequest request) {
        String word = DocumentFieldHelper.getFirstField(request.getQuery());
        return name.equals(word);
    }

    public boolean can(QueryRequest request) {
        return true;
    }

    /**
     * Each getInfo returns a one-field document keyed by the command name, so putAll merges them
     * into a map from name to help details. For example: {commands: {describe: {help: ...,
     * adminOnly: false}, features: {...}}, ok: 1.0}.
     */
    public ResponseWrapper process(QueryRequest request) {

        DBObject commandInfos = new IfxDBObject();
        Iterator<Command> iterator = CommandRegistry.getCommands().iterator();
        while (iterator.hasNext()) {
            Command command = iterator.next();
            DBObject commandInfo = command.getInfo();
            commandInfos.putAll(commandInfo);
        }
        // The merged map is nested under "commands", so ok sits beside it rather than among the
        // command names.
        DBObject commands = new BasicDBObject("commands", commandInfos);
        commands.put("ok", 1.0F);
        request.getSession().getResponseBuilder().addObject(commands);

        return new ResponseWrapper(request.getSession().getResponseBuilder().get());
    }

    public String getHelp() {
        return "get a list of all commands";
    }

    public DBObject getInfo() {
        BasicDBObject obj = new BasicDBObject();
        obj.put("help", getHelp());
        obj.put("adminOnly", false);
        return new BasicDBObject(name, obj);
    }
}
