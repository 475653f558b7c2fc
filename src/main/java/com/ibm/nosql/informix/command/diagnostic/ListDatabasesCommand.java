/*
 * Answers listDatabases with each database's name, size on disk and an empty flag, plus the summed
 * total. InformixDatabaseUtils supplies the databases; each is opened through the session and
 * measured by a DatabaseSizeCalculator chosen from the session options and the query. A database
 * that fails along the way is left out of the list instead of failing the whole command. The
 * listDatabases privilege is required.
 */
package com.ibm.nosql.informix.command.diagnostic;

import com.ibm.arcs.basic.unit.ByteUnit;
import com.ibm.arcs.basic.unit.ByteValue;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.BasicDBObjectBuilder;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.DatabaseDescriptor;
import com.ibm.nosql.informix.util.DatabaseSizeCalculator;
import com.ibm.nosql.informix.util.InformixDatabaseUtils;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

import java.util.List;

import org.bson.types.BasicBSONList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support the listDatabases command
 */
public class ListDatabasesCommand implements Command {
    private static final Logger logger = LoggerFactory.getLogger(ListDatabasesCommand.class);
    private static final String name = "listDatabases";

    public String getName() {
        return name;
    }

    public boolean is(QueryRequest request) {
        String word = DocumentFieldHelper.getFirstField(request.getQuery());
        return name.equals(word);
    }

    public boolean can(QueryRequest request) {
        return request.getDB().getDBAuthorization()
                .can(request.getSession(), PrivilegeAction.listDatabases, request.getNamespace());
    }

    public ResponseWrapper process(QueryRequest request) {
        Session session = request.getSession();
        DBObject query = request.getQuery();
        // The calculator is chosen once before the loop, so every database in one reply is
        // measured the same way.
        DatabaseSizeCalculator dbSizeCalculator = DatabaseSizeCalculator.getDatabaseSizeCalculator(session.getSessionOptions(),
                                                                                                   query);

        List<DatabaseDescriptor> databases = null;
        try {
            databases = InformixDatabaseUtils.getDatabases(session, true, logger);
            BasicBSONList list = new BasicBSONList();
            long totalSize = 0L;
            for (DatabaseDescriptor database : databases) {
                DB db = session.getDB(database.getDBName());
                try {
                    // The result is discarded; the call matters only because it may throw, which
                    // sends this database to the catch below and keeps it out of the list.
                    db.collectionExists("system.users");
                    BasicDBObjectBuilder inner = BasicDBObjectBuilder.start();
                    // The reported name is the descriptor's namespace, while the database was
                    // opened by its DB name.
                    inner.append("name", database.getNamespace());
                    ByteValue size = dbSizeCalculator.calculate(db);
                    // Sizes are converted to bytes and sent as decimal strings. For two databases
                    // of 4096 and 0 bytes, the entries read sizeOnDisk "4096" with empty false and
                    // "0" with empty true, and totalSize is "4096".
                    long sizeLong = size.getValueAs(ByteUnit.BYTE).longValue();
                    inner.append("sizeOnDisk", java.lang.Long.toString(sizeLong));
                    totalSize = totalSize + sizeLong;
                    // add a flag to the output whether the DB is empty
                    if (sizeLong > 0L) {
                        inner.append("empty", false);
                    } else {
                        inner.append("empty", true);
                    }
                    list.add(inner.get());
                } catch (Exception e) {
                    // The failing database is removed from the session caches and the session's
                    // pending exception is reset to null before the loop moves on to the next
                    // database.
                    session.removeDbFromCaches(db);
                    session.setPendingException(null);
                }
            }

            BasicDBObjectBuilder builder = BasicDBObjectBuilder.start();
            builder.append("databases", list);
            builder.append("totalSize", java.lang.Long.toString(totalSize));
            builder.append("ok", 1.0F);
            request.getSession().getResponseBuilder().addObject(builder.get());
        } catch (NosqlException e) {
            // Only a NosqlException raised outside the per-database catch reaches here. The reply
            // then carries the error instead of the databases document, with no ok.
            request.getSession().getResponseBuilder().addError(e);
            logger.error("Unable to list databases", e);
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
