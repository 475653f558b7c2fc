/*
 * A MinKey of this package, with org.bson's behaviour unchanged.
 */
package com.ibm.nosql.bson.types;

/**
 * Compares lower than every other value.
 */
public class MinKey extends org.bson.types.MinKey {

    private static final long serialVersionUID = 4075901136671855684L;
}
