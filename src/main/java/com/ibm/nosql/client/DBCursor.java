/*
 * Iterates query results lazily: the first call to hasNext, next or getCursorId runs check, which
 * picks a decoder and encoder, wraps the query with $orderby when sorted, and asks the
 * collection's __find for an iterator. Before that call, sort, skip, limit and batchSize only set
 * fields; afterwards they throw. When the iterator is a DBResult, the paging, cursor-id, address
 * and close calls delegate to it. iterator() hands out a fresh copy, so each for-each loop runs
 * the query again from the start.
 */
package com.ibm.nosql.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates the documents a query finds. sort, skip, limit and batchSize may be set until the first
 * document is read; the query then runs through the collection's __find.
 */
public class DBCursor implements Iterator<DBObject>, Iterable<DBObject> {

    private final DBCollection collection;
    private final DBObject query;
    private final DBObject fields;
    private DBObject orderBy = null;
    private int skip = 0;
    private int limit = 0;
    private int batchSize = 0;
    private int options;
    private DBDecoderFactory decoderFactory;
    private DBEncoderFactory encoderFactory;

    private Iterator<DBObject> it = null;
    private DBObject current = null;
    private int numSeen = 0;

    public DBCursor(final DBCollection collection, final DBObject query, final DBObject fields) {
        this.collection = collection;
        // A null query becomes an empty document, so buildQuery and count always have a document
        // to send.
        this.query = (query == null) ? new BasicDBObject() : query;
        this.fields = fields;
        // Options and codec factories are read from the collection once, here; later changes on
        // the collection do not reach this cursor.
        this.options = collection.getOptions();
        this.decoderFactory = collection.getDBDecoderFactory();
        this.encoderFactory = collection.getDBEncoderFactory();
    }

    /**
     * Only settings are copied: the copy has no iterator and numSeen 0, so reading it runs the
     * query again.
     */
    public DBCursor copy() {
        DBCursor c = new DBCursor(collection, query, fields);
        c.orderBy = orderBy;
        c.skip = skip;
        c.limit = limit;
        c.batchSize = batchSize;
        c.options = options;
        c.decoderFactory = decoderFactory;
        c.encoderFactory = encoderFactory;
        return c;
    }

    private void checkNotStarted() {
        // A non-null iterator means __find has already run with the current settings.
        if (it != null) {
            throw new IllegalStateException("can't change the query after the cursor was used");
        }
    }

    public DBCursor sort(final DBObject orderBy) {
        checkNotStarted();
        this.orderBy = orderBy;
        return this;
    }

    public DBCursor skip(final Integer n) {
        checkNotStarted();
        this.skip = (n == null) ? 0 : n.intValue();
        return this;
    }

    public DBCursor limit(final Integer n) {
        checkNotStarted();
        // Null and 0 both mean no limit, because hasNext applies the limit only when it is
        // positive.
        this.limit = (n == null) ? 0 : n.intValue();
        return this;
    }

    public DBCursor batchSize(final Integer n) {
        checkNotStarted();
        this.batchSize = (n == null) ? 0 : n.intValue();
        return this;
    }

    /**
     * Not guarded by checkNotStarted, but options reach the server only in check, so changes after
     * the first read have no effect.
     */
    public DBCursor addOption(final int option) {
        options |= option;
        return this;
    }

    public DBCursor setOptions(final int options) {
        this.options = options;
        return this;
    }

    public int getOptions() {
        return options;
    }

    public DBCursor setDecoderFactory(final DBDecoderFactory factory) {
        this.decoderFactory = factory;
        return this;
    }

    public DBObject getQuery() {
        return query;
    }

    public DBObject getKeysWanted() {
        return fields;
    }

    public DBCollection getCollection() {
        return collection;
    }

    private DBObject buildQuery() {
        if (orderBy == null) {
            return query;
        }
        // For example, query {x:5} sorted by {a:1} is sent as {$query:{x:5}, $orderby:{a:1}}.
        BasicDBObject wrapped = new BasicDBObject("$query", query);
        wrapped.put("$orderby", orderBy);
        return wrapped;
    }

    private void check() {
        if (it == null) {
            DBDecoder decoder = (decoderFactory == null) ? DefaultDBDecoder.FACTORY.create() : decoderFactory.create();
            DBEncoder encoder = (encoderFactory == null) ? DefaultDBEncoder.FACTORY.create() : encoderFactory.create();
            it = collection.__find(buildQuery(), fields, skip, batchSize, limit, options, decoder, encoder);
            // A null result from __find becomes an empty iterator, so hasNext returns false
            // instead of failing.
            if (it == null) {
                it = new ArrayList<DBObject>().iterator();
            }
        }
    }

    @Override
    public boolean hasNext() {
        return hasNext(true);
    }

    /**
     * With forward false, only the documents already fetched are considered; the server cursor
     * is not asked for more, so it stays open for a later getmore.
     */
    public boolean hasNext(final boolean forward) {
        check();
        // With limit 3, after three next calls numSeen is 3 and this returns false even if more
        // documents remain.
        if (limit > 0 && numSeen >= limit) {
            return false;
        }
        if (it instanceof DBResult) {
            return ((DBResult) it).hasNext(forward);
        }
        return it.hasNext();
    }

    @Override
    public DBObject next() {
        check();
        // The limit is checked only in hasNext, so callers are expected to call hasNext before
        // next.
        current = it.next();
        numSeen++;
        return current;
    }

    public DBObject curr() {
        return current;
    }

    public int numSeen() {
        return numSeen;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("can't remove from a cursor");
    }

    @Override
    public Iterator<DBObject> iterator() {
        return copy();
    }

    /**
     * Reads all remaining documents.
     */
    public List<DBObject> toArray() {
        List<DBObject> all = new ArrayList<DBObject>();
        // Reads through this cursor from its current position, so afterwards hasNext is false.
        while (hasNext()) {
            all.add(next());
        }
        return all;
    }

    /**
     * The id of the server cursor that holds the rest of the documents, or 0 when there is none.
     */
    public long getCursorId() {
        check();
        if (it instanceof DBResult) {
            return ((DBResult) it).getCursorId();
        }
        return 0L;
    }

    public ServerAddress getServerAddress() {
        // Does not call check, so before the first read this returns null.
        if (it instanceof DBResult) {
            return ((DBResult) it).getServerAddress();
        }
        return null;
    }

    public int count() {
        // Counts with the unsorted query and ignores skip and limit; the long count is narrowed to
        // int.
        return (int) collection.getCount(query, fields);
    }

    public void close() {
        // Does nothing before the first read or when __find returned a plain iterator.
        if (it instanceof DBResult) {
            ((DBResult) it).close();
        }
    }

    @Override
    public String toString() {
        return "DBCursor [collection=" + collection.getFullName() + ", query=" + query + ", fields=" + fields
                + ", orderBy=" + orderBy + ", skip=" + skip + ", limit=" + limit + "]";
    }
}
