/*
 * Offers a single static shortcut for encoding a lone value.
 */
package com.ibm.nosql.bson;

/**
 * Static helpers over BasicBSONEncoder.
 */
public class BSON {

    /**
     * Encodes a single value as its type byte followed by its BSON value.
     */
    public static byte[] encodeObjectField(Object o) {
        // A fresh encoder is made per call, since an encoder holds its output buffer between set
        // and done.
        return new BasicBSONEncoder().encodeObjectField(o);
    }
}
