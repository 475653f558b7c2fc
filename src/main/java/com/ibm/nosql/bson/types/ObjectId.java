/*
 * Places org.bson's ObjectId in this package. Every constructor hands its arguments on, so
 * generating, parsing and checking ids all happen in org.bson.
 */
package com.ibm.nosql.bson.types;

/**
 * The 12-byte id given to documents without one: time, machine and counter.
 */
public class ObjectId extends org.bson.types.ObjectId {

    private static final long serialVersionUID = 3670079982654483072L;

    public ObjectId() {
        super();
    }

    public ObjectId(String s) {
        super(s);
    }

    public ObjectId(byte[] b) {
        super(b);
    }

    public ObjectId(int time, int machine, int inc) {
        super(time, machine, inc);
    }
}
