/*
 * Produces a DBEncoder through its single create() method.
 */
package com.ibm.nosql.json.api;

public interface DBEncoderFactory {

    DBEncoder create();
}
