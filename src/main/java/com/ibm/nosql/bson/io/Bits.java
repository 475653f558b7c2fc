package com.ibm.nosql.bson.io;

/**
 * Reads integers from byte arrays.
 */
public class Bits extends org.bson.io.Bits {
}
