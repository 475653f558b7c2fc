/*
 * Answers the listCollections command by returning the collection names of the request's database
 * in a cursor-shaped reply. The command is matched when the query's first field is its name, and
 * access is checked in can() separately from process(). process() writes either the cursor
 * document or an error into the session's response builder and then wraps that builder's contents
 * as the response.
 */
package com.ibm.nosql.informix.command.diagnostic;

import com.ibm.nosql.client.BasicDBList;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.DatabaseDescriptor;
import com.ibm.nosql.informix.util.SystemCollection;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.util.NamespaceUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support the listCollections command
 */
public class ListCollectionsCommand implements Command {
    private static final Logger logger = LoggerFactory.getLogger(ListCollectionsCommand.class);
    private static final String name = "listCollections";

    public String getName() {
        return name;
    }

    public boolean is(QueryRequest request) {
        // Only the first key of the query decides the match, so any other fields present do not
        // matter.
        String word = DocumentFieldHelper.getFirstField(request.getQuery());
        return name.equals(word);
    }

    /**
     * Authorization checks the find privilege on the database's namespaces system collection, not
     * on the request namespace itself. The database name is extracted from the request namespace.
     */
    public boolean can(QueryRequest request) {
        String dbName = NamespaceUtils.extractDBName(request.getNamespace());
        return request.getDB()
                .getDBAuthorization()
                .can(request.getSession(), PrivilegeAction.find,
                     SystemCollection.NAMESPACES.getNamespace(dbName));
    }

    public ResponseWrapper process(QueryRequest request) {
        Session session = request.getSession();
        DBObject query = request.getQuery();
        List<DatabaseDescriptor> databases = null;
        try {
            // The collections of the request's database, as one batch of a cursor that is already
            // exhausted.
            BasicDBList firstBatch = new BasicDBList();
            for (String collectionName : request.getDB().getCollectionNames()) {
                // Each name becomes an entry with an empty options document, for example "orders"
                // gives {name: "orders", options: {}}.
                firstBatch.add(new BasicDBObject("name", collectionName).append("options", new BasicDBObject()));
            }
            BasicDBObject cursor = new BasicDBObject("id", Long.valueOf(0L));
            // The namespace joins the database name, ".$cmd." and the command name, so a database
            // "test" gives "test.$cmd.listCollections".
            cursor.append("ns", request.getDB().getName() + ".$cmd." + name).append("firstBatch", firstBatch);
            session.getResponseBuilder().addObject(new BasicDBObject("cursor", cursor).append("ok", 1.0F));
        } catch (NosqlException e) {
            session.getResponseBuilder().addError(e);
            logger.error("Unable to list collections", e);
        }
        return new ResponseWrapper(request.getSession().getResponseBuilder().get());
    }

    public String getHelp() {
        return "list all database with at least one collection on this listener";
    }

    public DBObject getInfo() {
        BasicDBObject obj = new BasicDBObject();
        obj.put("help", getHelp());
        obj.put("adminOnly", false);
        return new BasicDBObject(name, obj);
    }
}
