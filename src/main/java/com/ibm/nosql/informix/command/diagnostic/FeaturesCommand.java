/*
 * Answers the features command with one document listing optional capabilities and the ObjectId
 * machine identifier. The document is added to the session's response builder, and the accumulated
 * response is then wrapped and returned. No privilege is needed, because can always returns true.
 */
package com.ibm.nosql.informix.command.diagnostic;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;

import org.bson.types.ObjectId;

/**
 * Support the features Listener command
 */
public class FeaturesCommand implements Command {
    private static final String name = "features";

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

    public ResponseWrapper process(QueryRequest request) {

        DBObject doc = new BasicDBObject();
        DBObject js = new BasicDBObject();

        // The js sub-document, with utf8 set, is included only when sharding is disabled in the
        // session options. With sharding on, the reply carries only oidMachine and ok.
        if (!request.getSession().getSessionOptions().isShardingEnabled()) {
            js.put("utf8", true);
            doc.put("js", js);
        }
        // The machine identifier that the BSON library uses when it generates ObjectIds in this
        // process.
        doc.put("oidMachine", ObjectId.getGenMachineId());
        doc.put("ok", 1.0F);
        request.getSession().getResponseBuilder().addObject(doc);

        return new ResponseWrapper(request.getSession().getResponseBuilder().get());
    }

    public String getHelp() {
        return "return information about the features included in this build";
    }

    public DBObject getInfo() {
        BasicDBObject obj = new BasicDBObject();
        obj.put("help", getHelp());
        obj.put("adminOnly", false);
        return new BasicDBObject(name, obj);
    }
}
