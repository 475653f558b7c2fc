/*
 * Answers hostInfo with the host description document built by SystemInformation. ok is added
 * before the document goes to the session's response builder, and the wrapped accumulated response
 * is returned. can grants the command only to sessions that hold the hostInfo privilege on the
 * request namespace.
 */
package com.ibm.nosql.informix.command.diagnostic;

import com.ibm.nosql.SystemInformation;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

/**
 * Support the hostInfo Listener command
 */
public class HostInfoCommand implements Command {
    private static final String name = "hostInfo";

    public String getName() {
        return name;
    }

    public boolean is(QueryRequest request) {
        String word = DocumentFieldHelper.getFirstField(request.getQuery());
        return name.equals(word);
    }

    public boolean can(QueryRequest request) {
        return request.getDB().getDBAuthorization()
                .can(request.getSession(), PrivilegeAction.hostInfo, request.getNamespace());
    }

    public ResponseWrapper process(QueryRequest request) {

        DBObject hostInfo = SystemInformation.createHostInfoDocument();
        hostInfo.put("ok", 1.0F);
        request.getSession().getResponseBuilder().addObject(hostInfo);

        return new ResponseWrapper(request.getSession().getResponseBuilder().get());
    }

    public String getHelp() {
        return "returns information about the host";
    }

    /**
     * Every diagnostic command returns the same {name: {help, adminOnly: false}} shape, which lets
     * ListCommandsCommand merge them into one document.
     */
    public DBObject getInfo() {
        BasicDBObject obj = new BasicDBObject();
        obj.put("help", getHelp());
        obj.put("adminOnly", false);
        return new BasicDBObject(name, obj);
    }
}
