/*
 * Gives this package its own BSON exception type, still catchable as the org.bson one it extends.
 */
package com.ibm.nosql.bson;

/**
 * Thrown when bytes can not be read or written as BSON.
 */
public class BSONException extends org.bson.BSONException {

    private static final long serialVersionUID = 2463519028462195621L;

    public BSONException(String msg) {
        super(msg);
    }

    public BSONException(String msg, Throwable t) {
        super(msg, t);
    }
}
