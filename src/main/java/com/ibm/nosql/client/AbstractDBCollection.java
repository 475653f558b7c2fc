/*
 * Implements a collection on top of the DB's request handler. Finds, counts, inserts, updates and
 * removes become request objects on the current thread's session and run through process, which
 * saves and restores the session's response builder around each one so that nested requests leave
 * the outer reply intact. Query replies are wrapped in Result, which pages in further batches with
 * getmore requests and kills the server cursor on close. Write replies become WriteResults that
 * throw when the concern is acknowledged and the write failed. Write concern and option bits fall
 * back to the DB's while unset here, and subclasses supply storage creation and the remaining
 * DBCollection methods.
 */
package com.ibm.nosql.client;

import com.ibm.nosql.request.DeleteRequest;
import com.ibm.nosql.request.GetMoreRequest;
import com.ibm.nosql.request.InsertRequest;
import com.ibm.nosql.request.KillCursorsRequest;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.request.Request;
import com.ibm.nosql.request.RequestHandlerUtils;
import com.ibm.nosql.request.UpdateRequest;
import com.ibm.nosql.util.NamespaceUtils;
import com.ibm.nosql.util.QueryUtils;
import com.ibm.nosql.util.matcher.BsonMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.bson.types.ObjectId;

/**
 * The parts of a collection that do not depend on where its documents are kept: names, the DB,
 * encoder and decoder factories, hint fields, query options, write concern and the classes that
 * decoded documents are made of. Finds, counts and writes are requests handed to the DB's request
 * handler, as if they had come from the wire.
 */
public abstract class AbstractDBCollection implements DBCollection {

    /**
     * Supplies the session, the command runner and the fallback write concern and options; fixed
     * for the collection's life.
     */
    protected final DB db;
    protected final String name;
    /**
     * Built once as the database name, a dot, then the collection name: DB "test" and name "users"
     * give "test.users". equals, hashCode and toString use it alone.
     */
    protected final String fullName;
    /**
     * A child of the DB's option holder, so getOptions reports the DB's bits until setOptions or
     * addOption stores bits here.
     */
    protected final Bytes.OptionHolder networkOptions;

    /** Set once the collection is known to exist; cleared when it is dropped. */
    protected volatile boolean exists = false;

    /**
     * Null means getWriteConcern falls back to the DB's concern, which is read again at each call.
     */
    protected WriteConcern writeConcern = null;
    /**
     * Null means each getDBDecoder call uses DefaultDBDecoder.FACTORY.
     */
    protected DBDecoderFactory decoderFactory = null;
    /**
     * Null means each getDBEncoder call uses DefaultDBEncoder.FACTORY.
     */
    protected DBEncoderFactory encoderFactory = null;
    protected List<DBObject> hintFields = null;
    /**
     * Null or a DBObject class; setObjectClass keeps wrapper in step with it.
     */
    protected Class<?> objectClass = null;
    /**
     * Per-path classes set by setInternalClass, in a synchronized map so that puts and gets from
     * several threads do not corrupt it. Entries here take precedence over the wrapper's answer.
     */
    private final Map<String, Class<?>> internalClass = Collections.synchronizedMap(new HashMap<String, Class<?>>());
    /**
     * Reflection wrapper of objectClass when that class is a ReflectionDBObject, otherwise null.
     */
    private ReflectionDBObject.JavaWrapper wrapper = null;

    protected AbstractDBCollection(final DB db, final String name) {
        this.db = db;
        this.name = name;
        this.fullName = db.getName() + "." + name;
        this.networkOptions = new Bytes.OptionHolder(db.getNetworkOptions());
    }

    /**
     * Creates the collection's storage when it does not exist yet.
     */
    protected abstract void ensureCollection();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public DB getDB() {
        return db;
    }

    @Override
    public boolean exists() {
        // A lookup happens only while the flag is false; once the DB reports the collection, later
        // calls return true without asking again.
        if (!exists) {
            exists = db.doesCollectionExist(name);
        }
        return exists;
    }

    @Override
    public void setDBDecoderFactory(final DBDecoderFactory factory) {
        this.decoderFactory = factory;
    }

    @Override
    public DBDecoderFactory getDBDecoderFactory() {
        return decoderFactory;
    }

    @Override
    public void setDBEncoderFactory(final DBEncoderFactory factory) {
        this.encoderFactory = factory;
    }

    @Override
    public DBEncoderFactory getDBEncoderFactory() {
        return encoderFactory;
    }

    /**
     * A new encoder from the collection's factory, or the default encoder when none is set.
     */
    protected DBEncoder getDBEncoder() {
        return (encoderFactory == null) ? DefaultDBEncoder.FACTORY.create() : encoderFactory.create();
    }

    /**
     * Same fallback as getDBEncoder: the collection's factory if one is set, else the default
     * decoder factory.
     */
    protected DBDecoder getDBDecoder() {
        return (decoderFactory == null) ? DefaultDBDecoder.FACTORY.create() : decoderFactory.create();
    }

    @Override
    public void setHintFields(final List<DBObject> fields) {
        this.hintFields = fields;
    }

    @Override
    public List<DBObject> getHintFields() {
        return hintFields;
    }

    @Override
    public void addOption(final int option) {
        // ORs the bit into the effective options, which also stores the DB's current bits here. DB
        // options 4 and addOption(2) give 6, and later changes to the DB's options stop showing
        // until resetOptions.
        networkOptions.add(option);
    }

    @Override
    public void setOptions(final int newOptions) {
        // Replaces the effective options outright, so the DB's bits are no longer read and
        // setOptions(0) means no options at all.
        networkOptions.set(newOptions);
    }

    @Override
    public void resetOptions() {
        // Forgets this collection's bits, so getOptions reads through to the DB again.
        networkOptions.reset();
    }

    @Override
    public int getOptions() {
        return networkOptions.get();
    }

    @Override
    public void setWriteConcern(final WriteConcern concern) {
        this.writeConcern = concern;
    }

    /**
     * The collection's write concern, else the DB's.
     */
    @Override
    public WriteConcern getWriteConcern() {
        if (writeConcern != null) {
            return writeConcern;
        }
        return db.getWriteConcern();
    }

    @Override
    public void setObjectClass(final Class<?> c) {
        // Null clears both the class and its reflection wrapper.
        if (c == null) {
            wrapper = null;
            objectClass = null;
            return;
        }
        // A class that is not a DBObject throws before either field is touched, so the previous
        // setting stays in place.
        if (!DBObject.class.isAssignableFrom(c)) {
            throw new IllegalArgumentException(c.getName() + " is not a DBObject");
        }
        objectClass = c;
        // Only ReflectionDBObject subclasses get a wrapper, and getInternalClass falls back on it.
        if (ReflectionDBObject.class.isAssignableFrom(c)) {
            wrapper = ReflectionDBObject.getWrapper(c);
        } else {
            wrapper = null;
        }
    }

    @Override
    public Class<?> getObjectClass() {
        return objectClass;
    }

    @Override
    public void setInternalClass(final String path, final Class<?> c) {
        internalClass.put(path, c);
    }

    @Override
    public Class<?> getInternalClass(final String path) {
        // An explicit setInternalClass entry wins over whatever the reflection wrapper would
        // report.
        Class<?> c = internalClass.get(path);
        if (c != null) {
            return c;
        }
        // Without a reflection object class there is no fallback, so unknown paths give null.
        if (wrapper == null) {
            return null;
        }
        return wrapper.getInternalClass(path);
    }

    @Override
    public DBCursor find() {
        // An empty query matches every document, and null fields keeps all fields.
        return find(new BasicDBObject(), null);
    }

    @Override
    public DBCursor find(final DBObject ref) {
        return find(ref, null);
    }

    @Override
    public DBCursor find(final DBObject query, final DBObject fields) {
        // Only builds the cursor; this method processes no request.
        return new DBCursor(this, query, fields);
    }

    @Override
    public Iterator<DBObject> __find(final DBObject ref, final DBObject fields, final int numToSkip,
            final int batchSize, final int limit, final int options, final DBDecoder decoder) {
        // Without an explicit encoder, the collection's factory or the default one supplies it.
        return __find(ref, fields, numToSkip, batchSize, limit, options, decoder, getDBEncoder());
    }

    /**
     * Sends the query; the documents come back through the session's response. A reply that
     * reports a failure throws, unless it answers a command, whose reply document tells the
     * failure itself.
     */
    @Override
    public Iterator<DBObject> __find(final DBObject ref, final DBObject fields, final int numToSkip,
            final int batchSize, final int limit, final int options, final DBDecoder decoder,
            final DBEncoder encoder) {
        // The first reply's size is the smaller of batch size and limit by absolute value, where 0
        // means unset and the sign is kept. Batch 100 with limit 10 gives 10; batch 0 with limit 5
        // gives 5; batch 10 with limit -3 gives -3; limit 0 leaves the batch size.
        int numberToReturn = batchSize;
        if (limit != 0 && (numberToReturn == 0 || Math.abs(limit) < Math.abs(numberToReturn))) {
            numberToReturn = limit;
        }
        // The session is taken once and shared with Result, so later getmore and kill-cursors
        // requests run on the same session.
        final Session session = getSession();
        // A null query is sent as an empty document, which matches everything.
        final QueryRequest request = new QueryRequest(session, this, (ref == null) ? new BasicDBObject() : ref,
                fields, options, numToSkip, numberToReturn);
        final Response response = process(request).getResponse();
        // Only the first reply is checked here; errors on later batches are raised by
        // Result.hasNext.
        if (!NamespaceUtils.isCommand(fullName) && (response.getFlags() & Bytes.RESULTFLAG_ERRSET) != 0) {
            final Response.ServerError error = response.getError();
            throw new NosqlException(error.getCode(), error.getError());
        }
        // Result gets the caller's batchSize rather than numberToReturn, so getmore requests ask
        // for batchSize documents.
        return new Result(session, response, batchSize);
    }

    @Override
    public DBObject findOne() {
        return findOne(new BasicDBObject(), null, null);
    }

    @Override
    public DBObject findOne(final DBObject o) {
        return findOne(o, null, null);
    }

    @Override
    public DBObject findOne(final Object id) {
        return findOne(new BasicDBObject("_id", id), null, null);
    }

    @Override
    public DBObject findOne(final Object id, final DBObject fields) {
        return findOne(new BasicDBObject("_id", id), fields, null);
    }

    @Override
    public DBObject findOne(final DBObject o, final DBObject fields) {
        return findOne(o, fields, null);
    }

    @Override
    public DBObject findOne(final DBObject o, final DBObject fields, final DBObject orderBy) {
        // A null query becomes an empty one, so findOne() with no criteria returns the first
        // document found.
        DBObject query = (o == null) ? new BasicDBObject() : o;
        // A sort order wraps the criteria: {a: 1} ordered by {b: -1} becomes {$query: {a: 1},
        // $orderby: {b: -1}}.
        if (orderBy != null) {
            query = new BasicDBObject("$query", query).append("$orderby", orderBy);
        }
        // Batch size -1 with limit 0 gives numberToReturn -1, which means at most one document,
        // and under the wire protocol the server leaves no cursor open.
        final Iterator<DBObject> i = __find(query, fields, 0, -1, 0, getOptions(), getDBDecoder());
        // No match gives null, not an exception.
        return i.hasNext() ? i.next() : null;
    }

    @Override
    public long count() {
        return getCount(null, null, 0, 0);
    }

    @Override
    public long count(final DBObject query) {
        return getCount(query, null, 0, 0);
    }

    @Override
    public long getCount() {
        return getCount(null, null, 0, 0);
    }

    @Override
    public long getCount(final DBObject query) {
        return getCount(query, null, 0, 0);
    }

    @Override
    public long getCount(final DBObject query, final DBObject fields) {
        return getCount(query, fields, 0, 0);
    }

    /**
     * Runs the count command on the collection.
     */
    @Override
    public long getCount(final DBObject query, final DBObject fields, final long limit, final long skip) {
        // The command is named by the short collection name; db.command supplies the database.
        final BasicDBObject cmd = new BasicDBObject("count", name);
        if (query != null) {
            cmd.put("query", query);
        }
        if (fields != null) {
            cmd.put("fields", fields);
        }
        // Limit and skip are added only when positive, so 0 or a negative value means none. Query
        // {a: 1} with limit 5 gives {count: name, query: {a: 1}, limit: 5}.
        if (limit > 0) {
            cmd.put("limit", limit);
        }
        if (skip > 0) {
            cmd.put("skip", skip);
        }
        // Runs with this collection's effective options, and any command failure throws before n
        // is read.
        final CommandResult res = db.command(cmd, getOptions());
        res.throwOnError();
        // Read through Number so that an integer reply and a double reply both convert.
        return ((Number) res.get("n")).longValue();
    }

    @Override
    public DBObject findAndModify(final DBObject query, final DBObject fields, final DBObject sort,
            final boolean remove, final DBObject update, final boolean returnNew, final boolean upsert) {
        final BasicDBObject cmd = new BasicDBObject("findandmodify", name);
        // Empty documents are left out of the command instead of being sent as empty fields.
        if (query != null && !query.keySet().isEmpty()) {
            cmd.append("query", query);
        }
        if (fields != null && !fields.keySet().isEmpty()) {
            cmd.append("fields", fields);
        }
        if (sort != null && !sort.keySet().isEmpty()) {
            cmd.append("sort", sort);
        }
        // Remove and update exclude each other: with remove true, update, returnNew and upsert are
        // ignored.
        if (remove) {
            cmd.append("remove", remove);
        } else {
            if (update != null && !update.keySet().isEmpty()) {
                cmd.append("update", update);
            }
            if (returnNew) {
                cmd.append("new", returnNew);
            }
            if (upsert) {
                cmd.append("upsert", upsert);
            }
        }
        final CommandResult res = db.command(cmd, getOptions());
        // A reply with this message is not treated as a failure; the value field is returned as
        // the reply holds it.
        if (res.ok() || "No matching object found".equals(res.getErrorMessage())) {
            return (DBObject) res.get("value");
        }
        res.throwOnError();
        return null;
    }

    @Override
    public DBObject findAndModify(final DBObject query, final DBObject sort, final DBObject update) {
        return findAndModify(query, null, sort, false, update, false, false);
    }

    @Override
    public DBObject findAndModify(final DBObject query, final DBObject update) {
        return findAndModify(query, null, null, false, update, false, false);
    }

    @Override
    public DBObject findAndRemove(final DBObject query) {
        return findAndModify(query, null, null, true, null, false, false);
    }

    /**
     * Gives the document an _id when it has none.
     */
    @Override
    public Object apply(final DBObject o) {
        return apply(o, true);
    }

    @Override
    public Object apply(final DBObject jo, final boolean ensureID) {
        // A missing key and an explicit null _id are treated alike.
        Object id = jo.get("_id");
        if (ensureID && id == null) {
            // The new id is org.bson's ObjectId, and it is written into the caller's document so
            // the caller can read it afterwards.
            id = new ObjectId();
            jo.put("_id", id);
        }
        // With ensureID false, the _id is returned as found and may be null.
        return id;
    }

    /**
     * The write result of a request. An acknowledged write that failed throws.
     */
    private WriteResult toWriteResult(final Session session, final ResponseWrapper response, final WriteConcern concern) {
        // The outcome is read from the session and the processed reply, and the given concern is
        // kept on the result.
        final WriteResult result = new WriteResult(RequestHandlerUtils.buildWriteResult(session, response).getLastError(),
                concern);
        // Unacknowledged concerns skip the throw, so a failed write still returns a result.
        if (concern.callGetLastError()) {
            result.getLastError().throwOnError();
        }
        return result;
    }

    @Override
    public WriteResult insert(final List<DBObject> documents, final boolean ordered, final WriteConcern concern,
            final DBEncoder encoder) {
        // Every document gets an _id before the request is built, which changes the caller's
        // objects even if the insert then fails.
        for (final DBObject document : documents) {
            apply(document);
        }
        final Session session = getSession();
        // An unordered insert sends a concern with continue-on-error set, so one failure does not
        // stop the remaining documents; toWriteResult still uses the caller's concern to decide
        // whether to throw.
        final InsertRequest request = new InsertRequest(session, this, documents,
                ordered ? concern : concern.continueOnErrorForInsert(true));
        request.setBypassQueue();
        return toWriteResult(session, process(request), concern);
    }

    /**
     * This overload and those that follow all insert in order, using the collection's write
     * concern or encoder where none is given.
     */
    @Override
    public WriteResult insert(final DBObject[] arr, final WriteConcern concern) throws NosqlException {
        return insert(Arrays.asList(arr), true, concern, getDBEncoder());
    }

    @Override
    public WriteResult insert(final DBObject[] arr, final WriteConcern concern, final DBEncoder encoder)
            throws NosqlException {
        return insert(Arrays.asList(arr), true, concern, encoder);
    }

    @Override
    public WriteResult insert(final DBObject document, final WriteConcern concern) throws NosqlException {
        // A single document becomes a one-element list.
        return insert(Arrays.asList(document), true, concern, getDBEncoder());
    }

    @Override
    public WriteResult insert(final DBObject... arr) throws NosqlException {
        return insert(Arrays.asList(arr), true, getWriteConcern(), getDBEncoder());
    }

    @Override
    public WriteResult insert(final WriteConcern concern, final DBObject... arr) throws NosqlException {
        return insert(Arrays.asList(arr), true, concern, getDBEncoder());
    }

    @Override
    public WriteResult insert(final List<DBObject> list) throws NosqlException {
        return insert(list, true, getWriteConcern(), getDBEncoder());
    }

    @Override
    public WriteResult insert(final List<DBObject> list, final WriteConcern concern) throws NosqlException {
        return insert(list, true, concern, getDBEncoder());
    }

    @Override
    public WriteResult insert(final List<DBObject> list, final WriteConcern concern, final DBEncoder encoder)
            throws NosqlException {
        return insert(list, true, concern, encoder);
    }

    @Override
    public WriteResult save(final DBObject jo) throws NosqlException {
        return save(jo, getWriteConcern());
    }

    /**
     * A document without _id is inserted; one with an _id replaces the document of that _id, or
     * is inserted when there is none.
     */
    @Override
    public WriteResult save(final DBObject jo, final WriteConcern concern) throws NosqlException {
        final Object id = jo.get("_id");
        if (id == null) {
            return insert(jo, concern);
        }
        // Upsert on _id with multi false: jo replaces the matching document whole, or is inserted
        // as it is when nothing matches.
        return update(new BasicDBObject("_id", id), jo, true, false, concern);
    }

    @Override
    public WriteResult remove(final DBObject o) {
        return remove(o, getWriteConcern(), getDBEncoder());
    }

    @Override
    public WriteResult remove(final DBObject o, final WriteConcern concern) {
        return remove(o, concern, getDBEncoder());
    }

    @Override
    public WriteResult remove(final DBObject o, final WriteConcern concern, final DBEncoder encoder) {
        // Each write takes the current session and passes that same session to toWriteResult,
        // which reads the outcome from it.
        final Session session = getSession();
        return toWriteResult(session, process(new DeleteRequest(session, this, o)), concern);
    }

    @Override
    public WriteResult update(final DBObject q, final DBObject o, final boolean upsert, final boolean multi,
            final WriteConcern concern) {
        return update(q, o, upsert, multi, concern, getDBEncoder());
    }

    @Override
    public WriteResult update(final DBObject q, final DBObject o, final boolean upsert, final boolean multi,
            final WriteConcern concern, final DBEncoder encoder) {
        final Session session = getSession();
        // The query, the update document and both flags go to UpdateRequest as given.
        return toWriteResult(session, process(new UpdateRequest(session, this, q, o, upsert, multi)), concern);
    }

    @Override
    public WriteResult update(final DBObject q, final DBObject o, final boolean upsert, final boolean multi) {
        return update(q, o, upsert, multi, getWriteConcern(), getDBEncoder());
    }

    @Override
    public WriteResult update(final DBObject q, final DBObject o) {
        return update(q, o, false, false, getWriteConcern(), getDBEncoder());
    }

    @Override
    public WriteResult updateMulti(final DBObject query, final DBObject update) {
        // Multi true and upsert false, with the collection's write concern and encoder.
        return update(query, update, false, true, getWriteConcern(), getDBEncoder());
    }

    /**
     * The session bound to the current thread for this collection's DB.
     */
    @Override
    public void createIndex(final DBObject keys) {
        // Empty options, so no name or unique flag is set here; the three-argument createIndex of
        // the concrete subclass does the work.
        createIndex(keys, new BasicDBObject(), getDBEncoder());
    }

    @Override
    public void createIndex(final DBObject keys, final DBObject options) {
        createIndex(keys, options, getDBEncoder());
    }

    @Override
    public void ensureIndex(final String name) {
        // A single ascending key: ensureIndex("age") builds the keys {age: 1}.
        ensureIndex(new BasicDBObject(name, 1));
    }

    @Override
    public void ensureIndex(final DBObject keys) {
        createIndex(keys, new BasicDBObject(), getDBEncoder());
    }

    @Override
    public void ensureIndex(final DBObject keys, final String name) {
        // The options carry only the name, so the index is not unique.
        createIndex(keys, new BasicDBObject("name", name), getDBEncoder());
    }

    @Override
    public void ensureIndex(final DBObject keys, final String name, final boolean unique) {
        final BasicDBObject options = new BasicDBObject("name", name);
        // unique is added only when true; otherwise the options hold just the name.
        if (unique) {
            options.put("unique", Boolean.TRUE);
        }
        createIndex(keys, options, getDBEncoder());
    }

    @Override
    public void ensureIndex(final DBObject keys, final DBObject options) {
        createIndex(keys, options, getDBEncoder());
    }

    @Override
    public List<DBObject> getIndexInfo(final DBObject query) {
        // A null query returns the full, unfiltered list.
        if (query == null) {
            return getIndexInfo();
        }
        // Matching happens in memory against each index description that getIndexInfo() returns;
        // no query is sent to the server for it.
        final BsonMatcher matcher = QueryUtils.createBsonMatcherForQuery(query);
        final List<DBObject> result = new ArrayList<DBObject>();
        for (final DBObject info : getIndexInfo()) {
            if (matcher.matches(info)) {
                result.add(info);
            }
        }
        return result;
    }

    protected Session getSession() {
        // Asked of the DB on every call; the collection keeps no session of its own.
        return db.getSession();
    }

    /**
     * Runs a request of the in-process API through the DB's request handler. The request may be
     * nested in one the session is serving (a command that reads system.users, a query that looks
     * up indexes), and both share the thread's response builder: its documents, flags and cursor
     * are set aside for the nested request and put back afterwards.
     */
    protected ResponseWrapper process(final Request request) {
        final ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
        // A copy, so the outer request's documents survive the reset below.
        final List<DBObject> objects = new ArrayList<DBObject>(responseBuilder.getDBObjects());
        final int flags = responseBuilder.getFlags();
        final long cursor = responseBuilder.getCursor();
        // Cleared so the nested request builds its reply from nothing.
        responseBuilder.reset();
        try {
            return request.process();
        } finally {
            responseBuilder.reset();
            responseBuilder.addObjects(objects);
            responseBuilder.setFlags(flags);
            responseBuilder.setCursor(cursor);
        }
    }

    /**
     * The documents of a query reply. When the reply leaves a cursor open, the next batches are
     * asked for with getmore requests of batchSize documents.
     */
    protected class Result implements DBResult {

        /**
         * Kept from creation so that getmore and kill-cursors requests run on the query's session.
         */
        private final Session session;
        private final ServerAddress serverAddress;
        /**
         * One entry per batch received, the first being the initial reply.
         */
        private final List<Integer> sizes = new ArrayList<Integer>();
        private Iterator<DBObject> batch;
        /**
         * 0 means there is no open server cursor: hasNext stops at the end of the current batch
         * and close does nothing.
         */
        private long cursorId;
        /**
         * The size each getmore asks for; setBatchSize changes it for later batches only.
         */
        private int batchSize;
        private int numGetMores = 0;

        public Result(final Session session, final Response response, final int batchSize) {
            this.session = session;
            this.serverAddress = response.serverUsed();
            this.batchSize = batchSize;
            setBatch(response);
        }

        private void setBatch(final Response response) {
            // Replaces the finished iterator and the cursor id with those of the new reply; a
            // reply cursor id of 0 ends paging.
            batch = response.iterator();
            cursorId = response.getCursorId();
            sizes.add(response.size());
        }

        @Override
        public boolean hasNext() {
            return hasNext(true);
        }

        @Override
        public boolean hasNext(final boolean forward) {
            // A loop, because a getmore can return an empty batch while the cursor stays open;
            // true is returned only once a document is ready.
            while (!batch.hasNext()) {
                // A backward check looks at the current batch alone and never sends a request.
                if (!forward || cursorId == 0) {
                    return false;
                }
                final Response response = process(new GetMoreRequest(session, AbstractDBCollection.this, cursorId,
                        batchSize)).getResponse();
                numGetMores++;
                // On either flag the cursor is taken as gone. Its id is cleared first, so later
                // calls return false and close sends no kill request.
                if ((response.getFlags() & (Bytes.RESULTFLAG_ERRSET | Bytes.RESULTFLAG_CURSORNOTFOUND)) != 0) {
                    cursorId = 0;
                    final Response.ServerError error = response.getError();
                    // Without an error document, the message is "cursor not found".
                    throw new NosqlException(error == null ? "cursor not found" : error.getError());
                }
                setBatch(response);
            }
            return true;
        }

        @Override
        public DBObject next() {
            // May send getmore requests to reach the next document, and throws only when none is
            // left.
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return batch.next();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("can't remove from a result");
        }

        @Override
        public int getBatchSize() {
            return batchSize;
        }

        @Override
        public void setBatchSize(final int size) {
            this.batchSize = size;
        }

        @Override
        public ServerAddress getServerAddress() {
            return serverAddress;
        }

        @Override
        public int numGetMores() {
            return numGetMores;
        }

        @Override
        public List<Integer> getSizes() {
            return Collections.unmodifiableList(sizes);
        }

        /**
         * Kills the server cursor when one is still open.
         */
        @Override
        public void close() {
            // After close, documents left in the current batch can still be read, but no further
            // batch is fetched.
            if (cursorId != 0) {
                process(new KillCursorsRequest(session, new long[] { cursorId }));
                cursorId = 0;
            }
        }

        @Override
        public boolean hasFinalizer() {
            // No finalizer is defined, so an open server cursor is killed only by close.
            return false;
        }

        @Override
        public long getCursorId() {
            return cursorId;
        }
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares only fullName.
        return fullName.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // getClass is used rather than instanceof, so instances of different subclasses are never
        // equal, even for the same name.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return fullName.equals(((AbstractDBCollection) o).fullName);
    }

    @Override
    public String toString() {
        return fullName;
    }
}
