/*
 * Servlet mapped at the root that dispatches REST calls by the number of path components. Two or
 * more go to DbRestServlet's collection handlers, one goes to its database handlers, and none goes
 * to the root handlers here, which list, create or drop databases. Each root handler takes a
 * session from the listener, attaches the admin database's authentication info and returns the
 * session in finally. Failures are written as JSON errors through the inherited helpers, with
 * status 400 or 500.
 */
package com.ibm.nosql.server.rest;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SharedDB;
import com.ibm.nosql.request.DBManagerRegistry;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.server.http.HttpUtilities;
import com.informix.json.JSONParseException;
import com.informix.json.JSONSerializers;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bson.BSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RootRestServlet extends AbstractRestServlet {

    private final static Logger logger = LoggerFactory.getLogger(RootRestServlet.class);

    private static final long serialVersionUID = 1L;
    public static final String ADMIN_DB_NAME = "admin";

    public RootRestServlet(AbstractRestListener listener) {
        super(listener);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getPathInfo();
        // The session is taken before any branch so that finally can always return it to the
        // listener.
        Session session = listener.getSessionForRequest(request, response);

        String dbName = HttpUtilities.getFirstComponent(path);
        DB db = null;
        try {
            // A path such as /mydb/orders has two components and takes this branch; /mydb alone
            // falls through to the next one.
            if (HttpUtilities.hasAtLeastNComponents(path, 2)) {
                String collectionName = HttpUtilities.getSecondComponent(path);
                db = session.getDB(dbName);
                
                // With authentication on, reading needs the find privilege on the named database;
                // without that privilege the request goes to registerAndRedirect instead of being
                // served.
                if (listener.getListenerOptions().isAuthenticationEnabled()) {
                    if (db.getDBAuthorization().can(session, PrivilegeAction.find, dbName)) {
                        DbRestServlet.doDbCollectionGet(request, response, listener, dbName, collectionName);
                    }
                    else {
                        registerAndRedirect(request, response, listener, dbName);
                    }
                }
                else {
                    DbRestServlet.doDbCollectionGet(request, response, listener, dbName, collectionName);
                }
            } else if (HttpUtilities.hasAtLeastNComponents(path, 1)) {
                db = session.getDB(dbName);
                if (listener.getListenerOptions().isAuthenticationEnabled()) {
                    if (db.getDBAuthorization().can(session, PrivilegeAction.find, dbName)) {
                        DbRestServlet.doDbGet(request, response, listener, dbName);
                    }
                    else {
                        registerAndRedirect(request, response, listener, dbName);
                    }
                }
                else {
                    DbRestServlet.doDbGet(request, response, listener, dbName);
                }
            } else {
                doRootGet(request, response, listener);
            }
        } catch (Exception e) {
            response.setStatus(500);
            writeErrorToResponse(response, "internal error", e.getMessage());
            return;
        } finally {
            // db is still null on the root branch. When set, it is closed unless a transaction
            // keeps it open, and the session is returned whichever branch ran.
            closeDbIfNotInTransaction(db);
            listener.returnSession(request, session);
        }
    }

    /**
     * Lists every database name as a sorted JSON array, for example ["admin","test"]. A path whose
     * first component is longer than one character is sent to registerAndRedirect instead.
     */
    static void doRootGet(HttpServletRequest request, HttpServletResponse response, AbstractRestListener listener) throws ServletException, IOException {
        // Takes its own session and pairs it with returnSession in finally, separate from any
        // session the caller holds.
        Session session = listener.getSessionForRequest(request, response);

        // attach the authentication info for the admin db
        addAuthInfo(request, session, ADMIN_DB_NAME);

        try {
            HttpUtilities.describeRequest(request, logger);
            String dbName = HttpUtilities.getFirstComponent(request.getPathInfo());
            if (dbName != null && dbName.length() > 1) {
                registerAndRedirect(request, response, listener, dbName);
            } else {
                List<String> dbNames = session.getDatabaseNames();
                // Sorting makes the listing order independent of the order in which the session
                // reports names.
                Collections.sort(dbNames);
                Writer w = response.getWriter();
                // Strict serialization writes the list as a plain JSON array of strings.
                w.write(JSONSerializers.getStrict(true).serialize(dbNames));
                w.flush();
            }
        } finally {
            listener.returnSession(request, session);
        }
    }

    /**
     * Routes by component count the same way doGet does, passing database and collection names to
     * the DbRestServlet post handlers.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getPathInfo();
        if (HttpUtilities.hasAtLeastNComponents(path, 2)) {
            // URL of form /<dbName>/<collectionName>
            String dbName = HttpUtilities.getFirstComponent(path);
            String collectionName = HttpUtilities.getSecondComponent(path);
            DbRestServlet.doDbCollectionPost(request, response, listener, dbName, collectionName);
        } else if (HttpUtilities.hasAtLeastNComponents(path, 1)) {
            // URL of form /<dbName>
            String dbName = HttpUtilities.getFirstComponent(path);
            DbRestServlet.doDbPost(request, response, listener, dbName);
        } else {
            // URL of form / (root)
            doRootPost(request, response, listener);
        }
    }

    /**
     * Creates a database. A database name in the path creates it with default settings, or
     * redirects when a collection follows; otherwise the posted JSON document supplies the name,
     * locale and dbspace.
     */
    static void doRootPost(HttpServletRequest request, HttpServletResponse response, AbstractRestListener listener) throws ServletException, IOException {
        Session session = null;

        try {
            session = listener.getSessionForRequest(request, response);
            // Root operations run with the admin database's authentication info attached to the
            // session.
            addAuthInfo(request, session, ADMIN_DB_NAME);
            
            HttpUtilities.describeRequest(request, logger);
            String dbName = HttpUtilities.getFirstComponent(request.getPathInfo());

            // POST to /<dbName>
            if (dbName != null) {
                String collectionName = HttpUtilities.getSecondComponent(request.getPathInfo());

                // For a path like /newdb, the database is created with every option null and a
                // bare 201 with no body is sent.
                if (collectionName == null) {
                    session = listener.getSessionForRequest(request, response);
                    addAuthInfo(request, session, ADMIN_DB_NAME);
                    session.createDB(dbName, null, null, null);
                    response.setStatus(201);
                    return;
                } else {
                    registerAndRedirect(request, response, listener, dbName);
                    return;
                }
            }

            // a POST to / creates a database

            Object postedObject;

            try {
                // A parse failure gets a 400 with the parser's message rather than reaching the
                // generic 500 handler below.
                postedObject = HttpUtilities.readPostDataAsJson(request);
            } catch (JSONParseException e) {
                response.setStatus(400);
                writeErrorToResponse(response, "unable to parse JSON", ResponseBuilder.createMessageFromException(e));
                return;
            }

            // Valid JSON that is not a document, such as a bare number 5, is refused with 400.
            if (!(postedObject instanceof BSONObject)) {
                response.setStatus(400);
                writeErrorToResponse(response, "unable to process request", "a valid JSON db specification must be provided");
                return;
            }

            BSONObject postedDoc = (BSONObject) postedObject;

            if (postedDoc.containsField("name")) {
                Object nameObject = postedDoc.get("name");
                Object localeObject = postedDoc.get("locale");
                Object dbspaceObject = postedDoc.get("dbspace");

                // Each field may be absent or null but, if present, must be a String. For
                // {"name":"mydb","locale":5}, the locale check below rejects the request with 400.
                if (nameObject != null && !(nameObject instanceof String)) {
                    response.setStatus(400);
                    writeErrorToResponse(response, "unable to process request", "the 'name' field must be of type String");
                    return;
                }

                dbName = (String) nameObject;

                if (localeObject != null && !(localeObject instanceof String)) {
                    response.setStatus(400);
                    writeErrorToResponse(response, "unable to process request", "the 'locale' field must be of type String");
                    return;
                }

                if (dbspaceObject != null && !(dbspaceObject instanceof String)) {
                    response.setStatus(400);
                    writeErrorToResponse(response, "unable to process request", "the 'dbspace' field must be of type String");
                    return;
                }

                // For {"name":"mydb","dbspace":"ds1"} this calls createDB("mydb", null, "ds1",
                // factory), with the factory taken from the default DB manager registry for this
                // session's options.
                DB db = session.createDB(dbName, (String) localeObject, (String) dbspaceObject, DBManagerRegistry
                        .getDefaultDBManagerFactory(session.getSessionOptions()));

                // A SharedDB result has unsetSession called on it before the session is handed
                // back to the listener in finally.
                if (db instanceof SharedDB) {
                    ((SharedDB) db).unsetSession();
                }

                response.setStatus(201);
                // The success body reads created db 'mydb'; the doubled quotes in the pattern are
                // MessageFormat's escape for a literal quote.
                writeSuccessToResponse(response, MessageFormat.format("created db ''{0}''", dbName));
                return;
            } else {
                response.setStatus(400);
                writeErrorToResponse(response, "unable to process request", "the 'name' field must be present in the db specification document");
            }
        } catch (Exception e) {
            // Any other failure, including errors from createDB, becomes a 500 carrying the
            // exception's message.
            response.setStatus(500);
            writeErrorToResponse(response, "unable to process request", ResponseBuilder.createMessageFromException(e));
            return;
        } finally {
            listener.returnSession(request, session);
        }
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getPathInfo();
        if (HttpUtilities.hasAtLeastNComponents(path, 2)) {
            // URL of form /<dbName>/<collectionName>
            String dbName = HttpUtilities.getFirstComponent(path);
            String collectionName = HttpUtilities.getSecondComponent(path);
            DbRestServlet.doDbCollectionPut(request, response, listener, dbName, collectionName);
        } else if (HttpUtilities.hasExactlyZeroComponents(path)) {
            // URL of form / (root)
            // PUT not supported at the root
            writeErrorToResponse(response, "Method PUT is not supported on root", null);
        } else {
            // URL of form /<dbName>
            // PUT not supported on db
            writeErrorToResponse(response, "Method PUT is not supported on db", null);
        }
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Uses the same component-count routing as doGet, and a bare / drops every database.
        String path = request.getPathInfo();

        if (HttpUtilities.hasAtLeastNComponents(path, 2)) {
            // DELETE to collection
            String dbName = HttpUtilities.getFirstComponent(path);
            String collectionName = HttpUtilities.getSecondComponent(path);
            DbRestServlet.doDbCollectionDelete(request, response, listener, dbName, collectionName);
        } else if (HttpUtilities.hasAtLeastNComponents(path, 1)) {
            // DELETE to db
            String dbName = HttpUtilities.getFirstComponent(path);
            DbRestServlet.doDbDelete(request, response, listener, dbName);
        } else {
            // DELETE at root == drop databases
            doRootDelete(request, response, listener);
        }
    }

    /**
     * Drops all databases through the session, with admin authentication info attached, and
     * reports their sorted names, for example {"msg":"dropped all
     * databases","ns":["a","b"],"ok":true}. Any failure is answered with 400 and the exception
     * message.
     */
    static void doRootDelete(HttpServletRequest request, HttpServletResponse response, AbstractRestListener listener) throws ServletException, IOException {
        Session session = null;
        try {
            session = listener.getSessionForRequest(request, response);
            addAuthInfo(request, session, ADMIN_DB_NAME);
            
            HttpUtilities.describeRequest(request, logger);

            List<String> dbNames = session.dropDatabases();
            Collections.sort(dbNames);

            response.setStatus(200);
            writeToResponse(response, new BasicDBObject("msg", "dropped all databases")
                .append("ns", dbNames)
                .append("ok", true));

        } catch (Exception e) {
            response.setStatus(400);
            writeErrorToResponse(response, "unable to drop databases", ResponseBuilder.createMessageFromException(e));
            return;
        } finally {
            listener.returnSession(request, session);
        }
    }
}
