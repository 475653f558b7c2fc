/*
 * Serves REST requests against one database fixed at construction, routing each HTTP method by
 * whether the request path names a collection. GET lists collection names or queries and pages
 * through a collection, POST creates a collection or inserts documents, DELETE drops the database,
 * drops a collection or removes matching documents, and PUT updates documents. Each static handler
 * keeps the same order: obtain a session from the listener, attach auth info for the database, log
 * the request, get the DB, do the work and write a JSON body. Its finally block closes the DB
 * unless a transaction is open and then hands the session back, so both run even when the handler
 * returns early or fails. The query, fields, sort and options parameters are JSON strings
 * converted to documents, and the handlers treat a null result as "not given".
 */
package com.ibm.nosql.server.rest;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBCursor;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.QueryResultCursor;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.WriteConcern;
import com.ibm.nosql.client.WriteResult;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.IfxDBObject;
import com.ibm.nosql.request.GetMoreRequest;
import com.ibm.nosql.request.InsertRequest;
import com.ibm.nosql.request.UpdateRequest;
import com.ibm.nosql.server.http.ConcurrentObjectSerializer;
import com.ibm.nosql.server.http.HttpUtilities;
import com.ibm.nosql.util.NamespaceUtils;
import com.informix.json.JSONSerializers;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bson.BSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The handlers are static and take the listener and database name as arguments, so the instance
 * methods only split the path and delegate to them.
 */
public class DbRestServlet extends AbstractRestServlet {
    private static final Logger logger = LoggerFactory.getLogger(DbRestServlet.class);

    private static final long serialVersionUID = 1L;
    /**
     * Every request on this servlet acts on this database; a first path component is always read
     * as a collection in it, never as another database.
     */
    private final String dbName;

    public DbRestServlet(AbstractRestListener listener, String dbName) {
        super(listener);
        this.dbName = dbName;
    }

    /**
     * A path with at least one component targets the collection named by its first component; an
     * empty or absent path lists the database's collections instead.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        String path = request.getPathInfo();

        if (HttpUtilities.hasAtLeastNComponents(path, 1)) {
            String collectionName = HttpUtilities.getFirstComponent(path);
            doDbCollectionGet(request, response, listener, dbName, collectionName);
        }
        else {
            doDbGet(request, response, listener, dbName);
        }
    }

    /**
     * Writes the database's collection names as a strict JSON array; an "options" parameter, when
     * it parses to a document, is passed through to getCollectionNames, and any failure becomes a
     * 500 carrying the exception message.
     */
    static void doDbGet(HttpServletRequest request, HttpServletResponse response,
                        AbstractRestListener listener, String dbName)
            throws ServletException, IOException {
        Session session = null;
        DB db = null;
        try {
            session = listener.getSessionForRequest(request, response);
            addAuthInfo(request, session, dbName);
            HttpUtilities.describeRequest(request, logger);
            db = session.getDB(dbName);
            DBObject options = HttpUtilities.convertStringToDocument(request.getParameter("options"));
            Set<String> collectionNames = null;
            if (options == null) {
                collectionNames = db.getCollectionNames();
            }
            else {
                collectionNames = db.getCollectionNames(options);
            }
            Writer w = response.getWriter();
            w.write(JSONSerializers.getStrict(true).serialize(collectionNames));
            w.flush();
        }
        catch (Exception e) {
            // The status is set before the error body is written, because once the response has
            // been committed the status can no longer change.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            AbstractRestServlet.writeErrorToResponse(response, "internal error", e.getMessage());
        }
        finally {
            // Runs on success and on failure alike; db can still be null here when getting the
            // session or the DB threw.
            closeDbIfNotInTransaction(db);
            listener.returnSession(request, session);
        }
    }

    /**
     * Reads documents from one collection in two modes chosen by the request's cursor id: with an
     * id it continues an earlier cursor through GetMoreRequest, without one it runs a new find
     * built from the query, fields, sort, batchSize, limit and skip parameters. Unlike the other
     * handlers it builds one result object on every path, errors included, and writes it once
     * after the finally block; a parse error in a numeric parameter instead writes its own error
     * and returns, and that return skips the final write.
     */
    static void doDbCollectionGet(HttpServletRequest request, HttpServletResponse response,
                                  AbstractRestListener listener, String dbName, String collectionName)
            throws ServletException, IOException {
        Session session = null;
        DB db = null;
        Object result = null;
        try {
            // A null or empty name yields an error document with ok false instead of a lookup on a
            // namespace such as "shop.".
            if (collectionName != null && collectionName.length() > 0) {
                session = listener.getSessionForRequest(request, response);
                addAuthInfo(request, session, dbName);
                HttpUtilities.describeRequest(request, logger);
                db = session.getDB(dbName);
                // The namespace is "db.collection", e.g. dbName "shop" and collection "orders"
                // give "shop.orders"; the cast requires that namespace to resolve to a
                // DBCollection.
                DBCollection collection = (DBCollection) db.getNamespace(dbName + "." + collectionName);
                Long cursorId = getCursorId(request);
                if (cursorId != null) { // getMore
                    Integer batchSize = null;
                    try {
                        batchSize = getBatchSize(request);
                    }
                    catch (NumberFormatException e) {
                        writeErrorToResponse(response, "unable to parse batchSize", e.getMessage());
                        return;
                    }
                    // A missing batchSize becomes 0, which is passed to GetMoreRequest unchanged.
                    int numberToReturn = batchSize == null ? 0 : batchSize;
                    GetMoreRequest gmr = new GetMoreRequest(session, collection, cursorId, numberToReturn);
                    ResponseWrapper rw = gmr.process();
                    // The id is sent back only while the session still holds the cursor; once it
                    // is gone no id is returned, telling the client there is nothing more to
                    // fetch.
                    if (session.getCursor(cursorId) != null) {
                        setCursorId(response, cursorId);
                    }
                    // A getMore error is written and the method returns, so the status stays as it
                    // was and the result write at the end is skipped.
                    if (rw.getException() != null) {
                        Exception e = rw.getException();
                        String errmsg = ResponseBuilder.createMessageFromException(e);
                        writeErrorToResponse(response, e.getMessage(), errmsg);
                        return;
                    }
                    result = rw.getResponse().getObjects();
                }
                else { // find
                    // An absent query becomes an empty document so find always gets a query;
                    // fields and sort are applied only when given.
                    DBObject query = HttpUtilities.convertStringToDocument(request.getParameter("query"));
                    DBObject fields = HttpUtilities.convertStringToDocument(request.getParameter("fields"));
                    DBObject sort = HttpUtilities.convertStringToDocument(request.getParameter("sort"));
                    if (query == null) {
                        query = new BasicDBObject();
                    }
                    DBCursor cursor;
                    if (fields == null) {
                        cursor = collection.find(query);
                    }
                    else {
                        cursor = collection.find(query, fields);
                    }
                    if (sort != null) {
                        cursor.sort(sort);
                    }
                    // batchSize, limit and skip are parsed in separate blocks so the error names
                    // the parameter that failed; the cursor is already built by then, and
                    // returning leaves it unread.
                    try {
                        Integer batchSize = getBatchSize(request);
                        if (batchSize != null) {
                            cursor.batchSize(batchSize);
                        }
                    }
                    catch (NumberFormatException e) {
                        writeErrorToResponse(response, "unable to parse batchSize", e.getMessage());
                        return;
                    }
                    Integer limit = null;
                    try {
                        limit = getLimit(request);
                        if (limit != null) {
                            cursor.limit(limit);
                        }
                    }
                    catch (NumberFormatException e) {
                        writeErrorToResponse(response, "unable to parse limit", e.getMessage());
                        return;
                    }
                    try {
                        Integer skip = getSkip(request);
                        if (skip != null) {
                            cursor.skip(skip);
                        }
                    }
                    catch (NumberFormatException e) {
                        writeErrorToResponse(response, "unable to parse skip", e.getMessage());
                        return;
                    }
                    // The loop reads until hasNext(false) reports nothing more, and every document
                    // read is buffered in this list, which becomes the reply.
                    List<DBObject> docs = new ArrayList<DBObject>();
                    while (cursor.hasNext(false)) {
                        docs.add(cursor.next());
                    }

                    cursorId = cursor.getCursorId();
                    // A positive id means the cursor is still open; a find that already returned
                    // the whole limit ends it. Otherwise the id goes back in the "cursorId" header
                    // so a later GET can continue it. The limit from this find is copied onto the
                    // session's cursor for those later calls.
                    if (cursorId > 0L && limit != null && docs.size() == limit) {
                        // Example: with limit=10 and exactly 10 documents read, the open cursor is
                        // removed and no id is sent; with 7 read, the id goes out in the header
                        // and the session's cursor keeps limit 10 for later reads.
                        session.removeCursor(cursorId);
                    }
                    else if (cursorId > 0L) {
                        response.setHeader("cursorId", Long.toString(cursorId));
                        QueryResultCursor qrc = session.getCursor(cursorId);
                        if (limit != null) {
                            qrc.setLimit(limit);
                        }
                    }
                    result = docs;
                }
            }
            else {
                BasicDBObject doc = new BasicDBObject();
                doc.put("err", "invalid collection name");
                doc.put("ok", false);
                result = doc;
            }
        }
        catch (Exception e) {
            // Any exception from getting the session to reading the cursor becomes an error
            // document with ok false; the status is not changed here, so it goes out with whatever
            // status was already set.
            result = new BasicDBObject("err", "internal error").append("errmsg",
                                               ResponseBuilder.createMessageFromException(e)).append("ok", false);
        }
        finally {
            closeDbIfNotInTransaction(db);
            listener.returnSession(request, session);
        }
        // Reached both for success and for the error documents built above; the serializer turns
        // the document list or the single document into strict JSON.
        Writer w = response.getWriter();
        w.write(ConcurrentObjectSerializer.strict(result));
        w.flush();
    }

    /**
     * Unlike GET and DELETE, the choice rests on getFirstComponent returning null rather than on a
     * component count: null creates a collection, anything else inserts into the named one.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        String path = request.getPathInfo();
        String collectionName = HttpUtilities.getFirstComponent(path);
        if (collectionName == null) {
            doDbPost(request, response, listener, dbName);
        }
        else {
            doDbCollectionPost(request, response, listener, dbName, collectionName);                
        }
    }

    /**
     * Creates a collection from a posted document of the form {"name": ..., "options": {...}}. The
     * name must be a String and options, when present, a DBObject; either violation is thrown as
     * IllegalArgumentException and reported as a 500 naming the database.
     */
    static void doDbPost(HttpServletRequest request, HttpServletResponse response,
                         AbstractRestListener listener, String dbName)
            throws ServletException, IOException {
        Session session = null;
        DB db = null;
        try {
            session = listener.getSessionForRequest(request, response);
            addAuthInfo(request, session, dbName);
            HttpUtilities.describeRequest(request, logger);
            db = session.getDB(dbName);

            Object postObject = HttpUtilities.readPostDataAsJson(request);
            if (postObject instanceof BSONObject) {
                BSONObject postDoc = (BSONObject) postObject;
                Object nameObject = postDoc.get("name");
                Object optionsObject = postDoc.get("options");

                if (nameObject != null && nameObject instanceof String) {
                    String collectionName = (String) nameObject;
                    DBObject options = null;
                    if (optionsObject == null) {
                        // Missing options become an empty document so createCollection always gets
                        // a non-null argument and the containsField check below can run.
                        options = new BasicDBObject();
                    }
                    else if (optionsObject instanceof DBObject) {
                        options = (DBObject) optionsObject;
                    }
                    else {
                        throw new IllegalArgumentException("the 'options' field in the JSON document must be of type DBObject");
                    }

                    // The success message says "table" when options contain a "columns" field and
                    // "collection" otherwise, e.g. "created table shop.items".
                    DBCollection collection = db.createCollection(collectionName, options);

                    // 200 OK; created collection
                    writeSuccessToResponse(response,
                                           MessageFormat.format("created {0} {1}",
                                                                options.containsField("columns") ? "table"
                                                                                                 : "collection",
                                                                collection.getFullName()));
                }
                else {
                    throw new IllegalArgumentException("the 'name' field in the JSON document must be of type String");
                }
            }
            else {
                // 406 Not Acceptable
                response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
                // A body that is not a single JSON object, such as an array or a scalar, gets 406
                // and nothing is created.
                String s = JSONSerializers.getStrict(true).serialize(new BasicDBObject("err", "the POST data must contain a valid JSON document").append("ok", false));
                PrintWriter writer = response.getWriter();
                writer.write(s);
            }
        }
        catch (Exception e) {
            // 500 internal error
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            PrintWriter pw = response.getWriter();
            // The reason is the exception message, so the two IllegalArgumentException texts above
            // reach the client through this line.
            String message = MessageFormat.format("unable to complete request on db {0} (reason: {1})", dbName,
                                                  e.getMessage());
            pw.write(JSONSerializers.getStrict(true).serialize(new BasicDBObject("err", message)));
        }
        finally {
            closeDbIfNotInTransaction(db);
            listener.returnSession(request, session);
        }
    }

    /**
     * Inserts the posted document, or each element of a posted array, into the named collection
     * through a single InsertRequest with WriteConcern.FSYNCED, then maps the outcome to HTTP: 409
     * for code -239, 400 for any other non-zero code, 202 for a successful batch and the default
     * status for a single insert.
     */
    static void doDbCollectionPost(HttpServletRequest request, HttpServletResponse response,
                                   AbstractRestListener listener, String dbName, String collectionName)
            throws ServletException, IOException {
        Session session = null;
        DB db = null;

        try {
            session = listener.getSessionForRequest(request, response);
            addAuthInfo(request, session, dbName);
            db = session.getDB(dbName);
            HttpUtilities.describeRequest(request, logger);
            DBCollection collection = db.getCollection(collectionName);
            Object postedObject = HttpUtilities.readPostDataAsJson(request);
            boolean isBatch = false;

            InsertRequest insertRequest = new InsertRequest(session, collection, WriteConcern.FSYNCED);
            if (postedObject instanceof List) {
                isBatch = true;
                // Only array bodies set bypass-queue on the request; a single document is inserted
                // without it.
                insertRequest.setBypassQueue();
                // The cast is unchecked, so each element is cast to BSONObject only as the loop
                // reads it; an element of another type throws there and is reported by the catch
                // below as a 500.
                @SuppressWarnings("unchecked")
                List<BSONObject> list = (List<BSONObject>) postedObject;

                for (BSONObject doc : list) {
                    insertRequest.putObject(doc);
                }
            }
            else if (postedObject instanceof BSONObject) {
                BSONObject doc = (BSONObject) postedObject;
                insertRequest.putObject(doc);
            }
            else {
                response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
                String s = JSONSerializers.getStrict(true).serialize(new BasicDBObject("err", "the POST data must contain a valid JSON document"));
                PrintWriter writer = response.getWriter();
                writer.write(s);
                // This early return still runs the finally block, so the DB and the session are
                // released.
                return;
            }

            ResponseWrapper wrapper = insertRequest.process();
            // code stays 0 when there is no exception and also when the exception is neither a
            // NosqlException nor an SQLException, so such a failure takes the success branch
            // below.
            int code = 0;
            String responseJson;

            Exception e = wrapper.getException();
            if (e == null) {
                code = 0;
            }
            else if (e instanceof NosqlException) {
                code = ((NosqlException) e).getCode();
            }
            else if (e instanceof SQLException) {
                code = ((SQLException) e).getErrorCode();
            }

            if (code != 0) {
                // -239: duplicate value
                if (code == -239) {
                    response.setStatus(HttpServletResponse.SC_CONFLICT);
                }
                else {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                }
                PrintWriter pw = response.getWriter();
                // MessageFormat applies locale number formatting to code, so -239 prints as "-239"
                // but a four-digit code such as -1234 may print with a grouping separator; the
                // errmsg part comes from the response's error object.
                String message = MessageFormat.format("unable to insert to {0} (code: {1}, errmsg: {2})",
                                                      collection.getFullName(),
                                                      code,
                                                      wrapper.getResponse().getError().getError());

                pw.write(JSONSerializers.getStrict(true).serialize(new BasicDBObject("err", message)));
            }
            else {
                // A batch answers 202 with only the affected-row count, never the inserted
                // documents.
                if (isBatch) {
                    response.setStatus(HttpServletResponse.SC_ACCEPTED);
                    responseJson = JSONSerializers.getStrict(true).serialize(new BasicDBObject("n", wrapper.rowsAffected()).append("ok", true));
                }
                else {
                    // For a single insert, documents returned in the response are echoed back, and
                    // if none come back the reply is {"n": ..., "ok": true}; the exception branch
                    // is reached only through the code-0 case noted above and serializes the whole
                    // response.
                    if (wrapper.getException() == null) {
                        if (wrapper.getResponse().getObjects().size() > 0) {
                            responseJson = JSONSerializers.getStrict(true).serialize(wrapper.getResponse().getObjects());
                        }
                        else {
                            responseJson = JSONSerializers.getStrict(true).serialize(new BasicDBObject("n", wrapper.rowsAffected()).append("ok", true));
                        }
                    }
                    else {
                        responseJson = JSONSerializers.getStrict(true).serialize(wrapper.getResponse());
                    }
                }

                PrintWriter writer = response.getWriter();
                writer.write(responseJson);
            }
        }
        catch (Exception e) {
            // Failures outside the wrapper, such as reading the body or the element cast, become a
            // 500 naming the collection.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            String error = MessageFormat.format("unable to insert to collection {0}", collectionName);
            AbstractRestServlet.writeErrorToResponse(response, error, e.getMessage());
        }
        finally {
            closeDbIfNotInTransaction(db);
            listener.returnSession(request, session);
        }
    }

    /**
     * Utility method to check the 'ok' field in the given BSONObject
     */
    static boolean isOk(BSONObject doc) {
        // A Boolean is returned as is; a number counts as true when its int value is 1, so 1 and
        // 1.0 give true, 0 gives false and 1.7 also gives true because intValue truncates it. A
        // missing "ok" or any other type throws IllegalArgumentException.
        Object o = doc.get("ok");
        if (o == null) {
            throw new IllegalArgumentException("'ok' should never be null...");
        }
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        else if (o instanceof Number) {
            return ((Number) o).intValue() == 1;
        }
        throw new IllegalArgumentException("can't figure out what to do with: " + o.getClass().getName());
    }

    /**
     * With a collection component the request deletes from that collection; with none it drops the
     * whole database.
     */
    @Override
    public void doDelete(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        String path = request.getPathInfo();
        if (HttpUtilities.hasAtLeastNComponents(path, 1)) {
            String collectionName = HttpUtilities.getFirstComponent(path);
            doDbCollectionDelete(request, response, listener, dbName, collectionName);
        }
        else {
            doDbDelete(request, response, listener, dbName);
        }
    }

    /**
     * Drops the entire database once the session and auth info are set, with no further check; the
     * reply echoes the database name in "ns".
     */
    static void doDbDelete(HttpServletRequest request, HttpServletResponse response,
                           AbstractRestListener listener,
                           String dbName)
            throws ServletException, IOException {
        Session session = null;
        DB db = null;
        try {
            session = listener.getSessionForRequest(request, response);
            addAuthInfo(request, session, dbName);
            HttpUtilities.describeRequest(request, logger);
            db = session.getDB(dbName);
            db.dropDatabase();
            
            writeToResponse(response, new BasicDBObject("msg", "dropped database")
                            .append("ns", dbName)
                            .append("ok", true));
        }
        catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            // The message built from the exception becomes the err text and the raw exception
            // message the detail.
            AbstractRestServlet.writeErrorToResponse(response, ResponseBuilder.createMessageFromException(e),
                                                     e.getMessage());
        }
        finally {
            closeDbIfNotInTransaction(db);
            listener.returnSession(request, session);
        }
    }

    /**
     * Drops the named collection when there is no "query" parameter, or removes only the matching
     * documents when there is one. Existence is checked against a listing that includes system and
     * relational collections; system time-series collections skip that check and are never
     * dropped, though the drop reply is still sent for them.
     */
    static void doDbCollectionDelete(HttpServletRequest request,
                                     HttpServletResponse response,
                                     AbstractRestListener listener,
                                     String dbName,
                                     String collectionName)
            throws ServletException, IOException {
        Session session = null;
        DB db = null;
        try {
            session = listener.getSessionForRequest(request, response);
            addAuthInfo(request, session, dbName);
            HttpUtilities.describeRequest(request, logger);
            db = session.getDB(dbName);
            if (collectionName == null) {
                AbstractRestServlet.writeErrorToResponse(response, "invalid collection name", "collection name must not be null");
            }
            else {
                boolean exists = db.getCollectionNames(new BasicDBObject("includeSystem", true).append("includeRelational",
                                                                                                       true)).contains(collectionName);
                if (!exists && !NamespaceUtils.isSystemTimeSeriesCollection(collectionName)) {
                    writeErrorToResponse(response, "unable to delete collection",
                                         MessageFormat.format("the collection ''{0}'' does not exist",
                                                              collectionName));
                }
                else {
                    DBCollection collection = db.getCollection(collectionName);
                    DBObject query = HttpUtilities.convertStringToDocument(request.getParameter("query"));
                    if (query == null) {
                        // Because of this guard, a query-less DELETE on a system time-series
                        // collection replies "dropped collection" while leaving it in place.
                        if (collection != null && !NamespaceUtils.isSystemTimeSeriesCollection(collectionName)) {
                            collection.drop();
                        }
                        writeToResponse(response, new BasicDBObject("msg", "dropped collection")
                                        .append("ns", dbName + "." + collectionName)
                                        .append("ok", true));
                    }
                    else {
                        // With a query, matching documents are removed and n reports how many,
                        // e.g. {"n": 3, "ok": true}.
                        WriteResult result = collection.remove(query);
                        writeToResponse(response, new BasicDBObject("n", result.getN()).append("ok",
                                                                                               true));
                    }
                }
            }
        }
        catch (NosqlException e) {
            // This catch handles NosqlException only; any other exception leaves the method after
            // the finally block has released the DB and session.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            String error = MessageFormat.format("unable to delete from collection {0}", collectionName);
            AbstractRestServlet.writeErrorToResponse(response, error, e.getMessage());
        }
        finally {
            closeDbIfNotInTransaction(db);
            listener.returnSession(request, session);
        }
    }

    /**
     * PUT is handled only on a collection path; on the bare database it writes an error with no
     * detail and leaves the status unchanged.
     */
    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getPathInfo();

        if (HttpUtilities.hasAtLeastNComponents(path, 1)) {
            String collectionName = HttpUtilities.getFirstComponent(path);
            doDbCollectionPut(request, response, listener, dbName, collectionName);
        } else {
            writeErrorToResponse(response, "Method PUT is not supported on db", null);
        }
    }

    /**
     * Applies the posted document as an update to the documents the "query" parameter selects,
     * through an UpdateRequest, and maps the outcome as the insert handler does: 409 for code
     * -239, 400 for other non-zero codes, and 200 with the affected count otherwise.
     */
    static void doDbCollectionPut(HttpServletRequest request, HttpServletResponse response, AbstractRestListener listener, String dbName, String collectionName) throws ServletException, IOException {
        Session session = null;
        DB db = null;

        try {
            session = listener.getSessionForRequest(request, response);
            addAuthInfo(request, session, dbName);
            HttpUtilities.describeRequest(request, logger);
            db = session.getDB(dbName);
            DBCollection collection = db.getCollection(collectionName);
            Object postedObject = HttpUtilities.readPostDataAsJson(request);
            boolean isBatch = false;

            if (postedObject instanceof BSONObject) {
                // without a query parameter, an empty query is used
                DBObject query = HttpUtilities.convertStringToDocument(request.getParameter("query"));
                if (query == null) {
                    query = new BasicDBObject();
                }

                // The posted object is passed through ensureIfxDBObject before it reaches
                // UpdateRequest.
                DBObject document = IfxDBObject.ensureIfxDBObject(postedObject);

                DBObject options = HttpUtilities.convertStringToDocument(request.getParameter("options"));
                // The defaults are upsert false and multiUpdate true; each flag is overridden only
                // when getFieldAsBoolean returns a non-null value for it, so a missing or
                // unreadable value keeps its default.
                boolean upsert = false;
                boolean multiUpdate = true;
                if (options != null) {
                    if (DocumentFieldHelper.getFieldAsBoolean(options, "upsert") != null) {
                        upsert = DocumentFieldHelper.getFieldAsBoolean(options, "upsert");
                    }
                    if (DocumentFieldHelper.getFieldAsBoolean(options, "multiUpdate") != null) {
                        multiUpdate = DocumentFieldHelper.getFieldAsBoolean(options, "multiUpdate");
                    }
                }

                UpdateRequest updateRequest = new UpdateRequest(session,
                                                                collection,
                                                                query,
                                                                document,
                                                                upsert,
                                                                multiUpdate);
                ResponseWrapper wrapper = updateRequest.process();
                int code = 0;

                // As in the insert handler, an exception that is neither a NosqlException nor an
                // SQLException leaves code at 0 and is answered with 200.
                Exception e = wrapper.getException();
                if (e == null) {
                    code = 0;
                }
                else if (e instanceof NosqlException) {
                    code = ((NosqlException) e).getCode();
                }
                else if (e instanceof SQLException) {
                    code = ((SQLException) e).getErrorCode();
                }

                if (code != 0) {
                    // -239: duplicate value
                    if (code == -239) {
                        response.setStatus(HttpServletResponse.SC_CONFLICT);
                    }
                    else {
                        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    }

                    BasicDBObject doc = new BasicDBObject();
                    doc.append("err", MessageFormat.format("unable to update {0}", collection.getFullName()));
                    // The error reply carries the server's error text as errmsg, the numeric code
                    // and ok false.
                    doc.append("errmsg", wrapper.getResponse().getError().getError());
                    doc.append("code", code);
                    doc.append("ok", false);
                    writeToResponse(response, doc);
                }
                else {
                    response.setStatus(HttpServletResponse.SC_OK);
                    BasicDBObject doc = new BasicDBObject();
                    doc.append("n", wrapper.rowsAffected());
                    doc.append("ok", true);

                    writeToResponse(response, doc);
                }
            }
            else {
                // Unlike POST, an array body is not accepted; any body that is not a single JSON
                // object gets 406.
                response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
                writeErrorToResponse(response, "the POST data must contain a valid JSON document", null);
            }
        }
        catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            String error = MessageFormat.format("unable to update from collection {0}", collectionName);
            AbstractRestServlet.writeErrorToResponse(response, error, e.getMessage());
        }
        finally {
            closeDbIfNotInTransaction(db);
            listener.returnSession(request, session);
        }
    }
}
