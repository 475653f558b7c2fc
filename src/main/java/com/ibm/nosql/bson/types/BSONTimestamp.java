/*
 * Gives the org.bson timestamp a type in this package; both constructors hand their arguments
 * straight on.
 */
package com.ibm.nosql.bson.types;

/**
 * A BSON timestamp: seconds since the epoch and an increment.
 */
public class BSONTimestamp extends org.bson.types.BSONTimestamp {

    private static final long serialVersionUID = -3268482672267936464L;

    public BSONTimestamp() {
        super();
    }

    public BSONTimestamp(int time, int inc) {
        super(time, inc);
    }
}
