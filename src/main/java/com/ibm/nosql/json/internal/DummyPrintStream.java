/*
 * A print stream whose underlying output stream ignores every byte, so anything printed through it
 * is dropped.
 */
package com.ibm.nosql.json.internal;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A PrintStream that discards everything written to it.
 */
public class DummyPrintStream extends PrintStream {

    public DummyPrintStream() {
        super(new OutputStream() {
            @Override
            public void write(int b) {
            }

            // Overriding the array form too keeps bulk writes from looping byte by byte through
            // write(int).
            @Override
            public void write(byte[] b, int off, int len) {
            }
        });
    }
}
