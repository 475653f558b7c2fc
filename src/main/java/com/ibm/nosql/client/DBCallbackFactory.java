/*
 * Produces a DBCallback for the given user collection on each create call.
 */
package com.ibm.nosql.client;

public interface DBCallbackFactory {

    public DBCallback create(DBCollection userCollection);
}
