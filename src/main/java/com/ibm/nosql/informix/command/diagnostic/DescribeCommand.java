/*
 * Answers the describe command by reporting the Java types of the values given under the
 * "describe" key, not the values themselves. process accepts only the type "object", or no type at
 * all, and passes a document argument to describeDBObject. The result, with ok set, goes to the
 * session's response builder, and the builder's accumulated response is wrapped and returned. No
 * privilege is checked, because can always returns true.
 */
package com.ibm.nosql.informix.command.diagnostic;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Set;

import org.bson.types.Binary;

/**
 * Support the describe Listener command
 */
public class DescribeCommand implements Command {
    private static final String name = "describe";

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
        DBObject query = request.getQuery();
        ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
        // A missing type falls back to "object", the only type accepted; any other value ends in
        // an error reply.
        String type = DocumentFieldHelper.getFieldAsString(query, "type");
        if (type == null) {
            type = "object";
        }
        if (type.equals("object")) {
            Object object = query.get(name);
            // A document is described field by field under a key made of the type, " : " and the
            // argument's simple class name.
            if (object != null && object instanceof DBObject) {
                DBObject obj_out = new BasicDBObject();
                DBObject or = (DBObject) object;
                obj_out.put(type + " : " + or.getClass().getSimpleName(), describeDBObject(or));
                responseBuilder.addObject(obj_out);
                obj_out.put("ok", 1.0F);
            } else {
                DBObject obj_out = new BasicDBObject();
                // A non-document argument gets a one-entry reply: null gives {"null": null}, and
                // anything else maps the type to the fully qualified class name, for example
                // {"object": "java.lang.String"} for a string.
                if (object == null) {
                    obj_out.put("null", null);
                } else {
                    obj_out.put(type, object.getClass().getName());
                }
                responseBuilder.addObject(obj_out);
                obj_out.put("ok", 1.0F);
            }
        } else {
            // Error code 1 is sent with the message, and no ok field is added on this path.
            String message = MessageFormat.format("unrecognized describe type {0} specified", type);
            responseBuilder.addErrorMessage(message, null, 1);
        }
        return new ResponseWrapper(request.getSession().getResponseBuilder().get());
    }

    /**
     * Builds a document with the same field names whose values are type names. Nested documents
     * recurse under "name : SimpleClassName" keys, byte[] and Binary get fixed labels, and other
     * arrays, Iterables and all remaining values get their simple class name, such as "String" or
     * "int[]". A null value is written under the key "null" instead of its field name. For
     * example, {a: "x", b: {c: null}} becomes {a: "String", "b : <class>": {"null": null}}.
     */
    private DBObject describeDBObject(DBObject dbobject) {
        DBObject returnDbObject = new BasicDBObject();
        Set keyset = dbobject.keySet();
        for (Iterator iterator = keyset.iterator(); iterator.hasNext();) {
            String name = (String) iterator.next();
            Object object = dbobject.get(name);
            if (object == null) {
                returnDbObject.put("null", null);
            } else if (object instanceof DBObject) {
                returnDbObject.put(name + " : " + object.getClass().getSimpleName(),
                                   describeDBObject((DBObject) object));
            } else if (object instanceof byte[]) {
                returnDbObject.put(name, "byte[]");
            } else if (object instanceof Binary) {
                returnDbObject.put(name, "Binary");
            } else if (object.getClass().isArray()) {
                returnDbObject.put(name, object.getClass().getSimpleName());
            } else if (object instanceof Iterable) {
                returnDbObject.put(name, object.getClass().getSimpleName());
            } else {
                returnDbObject.put(name, object.getClass().getSimpleName());
            }
        }
        return returnDbObject;
    }

    public String getHelp() {
        return "get version information about the build";
    }

    public DBObject getInfo() {
        BasicDBObject obj = new BasicDBObject();
        obj.put("help", getHelp());
        obj.put("adminOnly", false);
        return new BasicDBObject(name, obj);
    }
}
