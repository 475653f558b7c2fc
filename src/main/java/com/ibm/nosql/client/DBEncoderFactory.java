/*
 * Creates DBEncoder instances; a DBCollection accepts one through setDBEncoderFactory.
 */
package com.ibm.nosql.client;

public interface DBEncoderFactory
{
    public DBEncoder create();
}
