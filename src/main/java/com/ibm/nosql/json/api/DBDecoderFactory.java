/*
 * Produces a DBDecoder through its single create() method.
 */
package com.ibm.nosql.json.api;

public interface DBDecoderFactory {

    DBDecoder create();
}
