/*
 * Puts org.bson's Binary in this package; the one-argument constructor leaves the subtype to
 * org.bson.
 */
package com.ibm.nosql.bson.types;

/**
 * Binary data with its BSON subtype.
 */
public class Binary extends org.bson.types.Binary {

    private static final long serialVersionUID = 7902997490338209467L;

    public Binary(byte[] data) {
        super(data);
    }

    public Binary(byte type, byte[] data) {
        super(type, data);
    }
}
