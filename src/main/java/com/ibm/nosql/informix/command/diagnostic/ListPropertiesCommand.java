/*
 * Answers listProperties with a set of Java properties turned into a document by PropertiesUtils.
 * The set is the JVM system properties, a chosen listener's options, or by default the current
 * session's options. The chosen set, plus ok, is added to the session's response builder, and the
 * accumulated response is returned. The listProperties privilege is required.
 */
package com.ibm.nosql.informix.command.diagnostic;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.request.RequestHandlerUtils;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.server.Listener;
import com.ibm.nosql.server.ListenerManager;
import com.ibm.nosql.util.PropertiesUtils;

import java.text.MessageFormat;
import java.util.Properties;

/**
 * Support the listProperties command
 */
public class ListPropertiesCommand implements Command {
    private static final String name = "listProperties";

    public String getName() {
        return name;
    }

    public boolean is(QueryRequest request) {
        String word = DocumentFieldHelper.getFirstField(request.getQuery());
        return name.equals(word);
    }

    public boolean can(QueryRequest request) {
        return request.getDB().getDBAuthorization()
                .can(request.getSession(), PrivilegeAction.listProperties, request.getNamespace());
    }

    public ResponseWrapper process(QueryRequest request) {
        DBObject query = request.getQuery();
        // The value of the listProperties field picks the source. Only the string "system" has its
        // own meaning; any other value, such as 1, falls through to the listenerId check.
        String type = request.getQuery().get("listProperties").toString();
        DBObject doc = null;

        // "system" wins over listenerId: {listProperties: "system", listenerId: 2} still returns
        // system properties, while {listProperties: 1, listenerId: 2} returns listener 2's.
        if (type.equals("system")) {
            doc = PropertiesUtils.convertToDBObject(System.getProperties(), true);
        } else if (query.containsField("listenerId")) {
            Integer listenerId = DocumentFieldHelper.getFieldAsInteger(query, "listenerId");
            Listener listener = ListenerManager.getListener(listenerId);
            // An unknown listener id ends the command early with an error response naming the id,
            // and no ok document is added.
            if (listener == null) {
                return RequestHandlerUtils.buildErrorResponse(request,
                                                              MessageFormat.format("listenerId {0} not found", listenerId));
            }
            doc = PropertiesUtils.convertToDBObject(listener.getListenerOptions().getProperties(),
                                                    true);
        } else {
            // Without a listenerId field, the current session's options supply the properties.
            SessionOptions options = request.getSession().getSessionOptions();
            Properties properties = options.getProperties();
            doc = PropertiesUtils.convertToDBObject(properties, true);
        }
        doc.put("ok", 1.0F);
        request.getSession().getResponseBuilder().addObject(doc);

        return new ResponseWrapper(request.getSession().getResponseBuilder().get());
    }

    public String getHelp() {
        return "list the current listener's properties";
    }

    public DBObject getInfo() {
        BasicDBObject obj = new BasicDBObject();
        obj.put("help", getHelp());
        obj.put("adminOnly", false);
        return new BasicDBObject(name, obj);
    }
}
