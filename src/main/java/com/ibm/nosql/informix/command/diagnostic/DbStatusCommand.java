/*
 * Answers dbStatus with connection details for either the request's database or every database
 * that currently has sessions. can() checks the dbStatus privilege. process() builds one document
 * per database through createDbStatusDocument. Each document combines the database name, its
 * locale, the connection pool statistics rendered by convertToDocument, and the ids of the
 * sessions registered under that database name. The documents are returned as the 'dbs' array
 * together with ok: 1.
 */
package com.ibm.nosql.informix.command.diagnostic;

import com.ibm.arcs.database.universal.connection.pool.ConnectionPoolStatistics;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionManager;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.jdbc.client.JdbcDB;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbStatusCommand implements Command {


    private static final String name = "dbStatus";

    
    @Override
    public String getName() {
        return name;
    }

    
    @Override
    public boolean is(QueryRequest request) {
        String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
        return DbStatusCommand.name.equals(firstField);
    }

    
    @Override
    public boolean can(QueryRequest request) {
        return request.getDB().getDBAuthorization().can(request.getSession(),
                PrivilegeAction.dbStatus, request.getNamespace());
    }

    
    @Override
    public ResponseWrapper process(QueryRequest request) {
        String dbName = request.getQuery().get("dbStatus").toString();
        List<DBObject> documents = new ArrayList<DBObject>();

        // Only the exact value "$all" widens the report. Any other value, whatever name it gives,
        // describes the request's own database.
        if (dbName.equals("$all")) {

            // get all dbs with active sessions
            Map<DB, Set<Session>> dbSessions = SessionManager.getInstance().getDBSessions();

            // for each connected db, add stats document
            for (DB db : dbSessions.keySet()) {
                // The databases are the keys of the SessionManager's database-to-sessions map, so
                // only databases present in that map are listed.
                DBObject doc = createDbStatusDocument(db);
                documents.add(doc);
            }

        } else {
            DBObject doc = createDbStatusDocument(request.getDB());
            documents.add(doc);
        }

        BasicDBObject responseDoc = new BasicDBObject("dbs", documents);
        // ok is written as a float 1, like the other commands' replies.
        responseDoc.put("ok", 1f);

        // return the response
        request.getSession().getResponseBuilder().addObject(responseDoc);

        return new ResponseWrapper(request.getSession().getResponseBuilder().get());
    }




    private static DBObject createDbStatusDocument(DB db) {

        BasicDBObject doc = new BasicDBObject("db", db.getName());

        // The underlying database name is added only for JDBC-backed databases. Others carry just
        // the db name and the locale.
        if (db instanceof JdbcDB)
            doc.append("database", ((JdbcDB) db).getDatabaseName());
            
        doc.append("locale", db.getLocale());

        // get connection pool stats
        ConnectionPoolStatistics cpStats = db.getConnectionPoolStatistics();
        doc.append("connectionPool", DbStatusCommand.convertToDocument(cpStats));

        // get session id's for this db
        Set<Session> sessions = SessionManager.getInstance().getSessions(db.getName());
        // Sessions are looked up again by database name and reduced to a set of ids, so a repeated
        // id appears only once.
        Set<Integer> sessionIds = new HashSet<Integer>();
        for (Session s : sessions)
            sessionIds.add(s.getId());
        doc.append("sessions", sessionIds);

        return doc;

    }


    /**
     * Maps a ConnectionPoolStatistics to a flat document by putting each counter or timing under
     * its own key. The timing figures share the allocationTime prefix, and the figures for new
     * connections share allocationTime.new.
     */
    public static DBObject convertToDocument(ConnectionPoolStatistics stats) {

        BasicDBObject doc = new BasicDBObject();

        doc.put("total", stats.getTotalConnectionsAllocated());
        doc.put("current", stats.getCurrentConnectionCount());
        doc.put("active", stats.getCurrentActiveConnectionCount());
        doc.put("idle", stats.getCurrentIdleConnectionCount());
        doc.put("new", stats.getTotalNewConnectionsCreated());
        doc.put("idle.reused", stats.getTotalIdleConnectionsReused());

        doc.put("allocationTime.total", stats.getTotalConnectionAllocationTime());
        doc.put("allocationTime.last", stats.getLastConnectionAllocationTime());
        doc.put("allocationTime.new.average", stats.getAverageNewConnectionAllocationTime());
        doc.put("allocationTime.new.last", stats.getLastNewConnectionAllocationTime());
        doc.put("allocationTime.new.total", stats.getTotalNewConnectionAllocationTime());

        return doc;
    }



    @Override
    public String getHelp() {
        return "get db statistics";
    }

    
    @Override
    public DBObject getInfo() {
        BasicDBObject info = new BasicDBObject();
        info.put("help", getHelp());
        info.put("adminOnly", false);
        return new BasicDBObject(getName(), info);
    }

}
