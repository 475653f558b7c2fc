/*
 * Answers dbStats, or dbstats, for the request's database by asking every collection for its
 * statistics and summing them into one document. can() checks the dbStats privilege. process()
 * parses the optional scale and switches the session's authentication flag off until the finally
 * block. It then counts documents and totals size, storage, extents, index count and index size
 * across all collection names, dividing the byte totals by the scale. Any failure while gathering
 * is reported as an error entry that names the database, rather than thrown.
 */
package com.ibm.nosql.informix.command.diagnostic;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.CommandResult;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

import java.text.MessageFormat;
import java.util.Set;

public class DbStatsCommand implements Command {

    private static final String name    = "dbStats";
    private static final String oldname = "dbstats";

    
    @Override
    public String getName() {
        return name;
    }

    
    @Override
    public boolean is(QueryRequest request) {
        String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
        return DbStatsCommand.name.equals(firstField) ||
                       DbStatsCommand.oldname.equals(firstField);
    }

    
    @Override
    public boolean can(QueryRequest request) {
        return request.getDB().getDBAuthorization().can(request.getSession(),
                PrivilegeAction.dbStats, request.getNamespace());
    }

    
    @Override
    public ResponseWrapper process(QueryRequest request) {

        // scale may also be given as a Double value
        int scale = 1;
        if (request.getQuery().containsField("scale")) {
            String value = request.getQuery().get("scale").toString();
            try {
                // As in collStats, "2.0" falls back to Double and gives 2. Non-numeric text throws
                // out of process, because parsing happens before the try.
                scale = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                scale = new Double(value).intValue();
            }
        }

        // get collections stats

        try {
            request.getSession().setAuthenticationEnable(false);

            BasicDBObject stats = new BasicDBObject();
            stats.append("db", request.getDB().getName());

            DB db = request.getDB();
            Set<String> collectionNames = db.getCollectionNames();
            stats.append("collections", collectionNames.size());

            long objects = 0;
            long dataSize = 0;
            long storageSize = 0;
            long numExtents = 0;
            int indexes = 0;
            long indexSize = 0;

            for (String collectionName : collectionNames) {

                DBCollection collection = db.getCollection(collectionName);
                CommandResult result = collection.getStats();
                // The document count comes from computeCount on the collection. Every other figure
                // is read from the stats result by field name, so each result must carry size,
                // storageSize, numExtents, nindexes and totalIndexSize.
                objects += collection.computeCount();
                dataSize += result.getLong("size");
                storageSize += result.getLong("storageSize");
                numExtents += result.getLong("numExtents");
                indexes += result.getInt("nindexes");
                indexSize += result.getLong("totalIndexSize");
            }

            stats.append("objects", objects);
            // avgObjSize is left out for a database with no documents. Otherwise it divides the
            // unscaled data size with integer division, so 10000 bytes over 3 objects gives 3333.
            if (objects != 0) {
                stats.append("avgObjSize", dataSize / objects);
            }
            // Long division truncates, so 10000 bytes with a scale of 1024 reports 9. A scale of 0
            // throws ArithmeticException, and the catch turns that into an error reply.
            stats.append("dataSize", dataSize / scale);
            stats.append("storageSize", storageSize / scale);
            stats.append("numExtents", numExtents);
            stats.append("indexes", indexes);
            stats.append("indexSize", indexSize / scale);
            // fileSize repeats the scaled storage total, and nsSizeMB is always 0.
            stats.append("fileSize", storageSize / scale);
            stats.append("nsSizeMB", 0);

            // add ok field to reflect a successful response
            stats.append("ok", 1f);

            // return the response
            request.getSession().getResponseBuilder().addObject(stats);
        } catch (Exception e) {

            // add error message to response
            String errorMessage =
                            MessageFormat.format("Unable to get statistics for db {0}",
                                            request.getDB().getName());
            NosqlException me = new NosqlException(errorMessage, e);
            request.getSession().getResponseBuilder().addError(me);

        } finally {
            request.getSession().setAuthenticationEnable(true);
        }

        return new ResponseWrapper(request.getSession().getResponseBuilder().get());
    }




    @Override
    public String getHelp() {
        return "Get statistics on a database. This process may (will) be slow for databases with a large number of documents.";
    }

    
    @Override
    public DBObject getInfo() {
        BasicDBObject info = new BasicDBObject();
        info.put("help", getHelp());
        info.put("adminOnly", false);
        return new BasicDBObject(getName(), info);
    }


}
