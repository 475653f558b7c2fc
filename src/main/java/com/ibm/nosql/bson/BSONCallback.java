package com.ibm.nosql.bson;

/**
 * Receives the values of a document while it is decoded; get() returns the object built.
 */
public interface BSONCallback extends org.bson.BSONCallback {
}
