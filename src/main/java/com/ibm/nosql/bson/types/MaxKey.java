/*
 * A MaxKey of this package, with org.bson's behaviour unchanged.
 */
package com.ibm.nosql.bson.types;

/**
 * Compares higher than every other value.
 */
public class MaxKey extends org.bson.types.MaxKey {

    private static final long serialVersionUID = 5123414776151687185L;
}
