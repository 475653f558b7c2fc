/*
 * Declares a single conversion from one Object to another.
 */
package com.ibm.nosql.bson;

public interface Transformer {

    public Object transform(Object o);
}
