/*
 * Keeps a stack of open documents whose first entry is the root and whose last entry is where
 * append writes. push nests a new document under a key and makes it current, pop returns to its
 * parent, and get returns the root whatever the stack depth.
 */
package com.ibm.nosql.client;

import java.util.LinkedList;

/**
 * Builds a {@link BasicDBObject} field by field; push and pop open and close nested documents.
 */
public class BasicDBObjectBuilder {

    private final LinkedList<DBObject> stack = new LinkedList<DBObject>();

    public BasicDBObjectBuilder() {
        stack.add(new BasicDBObject());
    }

    public static BasicDBObjectBuilder start() {
        return new BasicDBObjectBuilder();
    }

    public static BasicDBObjectBuilder start(final String key, final Object val) {
        return (new BasicDBObjectBuilder()).add(key, val);
    }

    public BasicDBObjectBuilder append(final String key, final Object val) {
        stack.getLast().put(key, val);
        return this;
    }

    public BasicDBObjectBuilder add(final String key, final Object val) {
        return append(key, val);
    }

    public BasicDBObjectBuilder push(final String key) {
        BasicDBObject o = new BasicDBObject();
        stack.getLast().put(key, o);
        stack.addLast(o);
        return this;
    }

    public BasicDBObjectBuilder pop() {
        // The root can't be popped: with only it on the stack, pop throws.
        if (stack.size() <= 1) {
            throw new IllegalArgumentException("can't pop last element");
        }
        stack.removeLast();
        return this;
    }

    public DBObject get() {
        // Returns the live root rather than a copy, so later appends still change it.
        return stack.getFirst();
    }

    public boolean isEmpty() {
        // Looks at the root alone; a push with nothing added still leaves the root non-empty.
        return ((BasicDBObject) stack.getFirst()).size() == 0;
    }
}
