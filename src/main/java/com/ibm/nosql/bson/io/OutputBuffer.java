/*
 * Adds write(byte), which widens the byte and calls write(int).
 */
package com.ibm.nosql.bson.io;

/**
 * A growable buffer that BSON is written into.
 */
public abstract class OutputBuffer extends org.bson.io.OutputBuffer {

    public void write(byte b) {
        write((int) b);
    }
}
