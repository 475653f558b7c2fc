/*
 * Creates DBDecoder instances; a DBCollection accepts one through setDBDecoderFactory.
 */
package com.ibm.nosql.client;

public interface DBDecoderFactory
{
    public DBDecoder create();
}
