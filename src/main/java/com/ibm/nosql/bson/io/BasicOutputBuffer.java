/*
 * Keeps BSON output in memory by forwarding every write, seek, size and pipe call to one private
 * org.bson BasicOutputBuffer. Position and size are those of that inner buffer, and no state is
 * held here.
 */
package com.ibm.nosql.bson.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputBuffer held in memory; it hands on to org.bson's buffer.
 */
public class BasicOutputBuffer extends OutputBuffer {

    private final org.bson.io.BasicOutputBuffer buf_ = new org.bson.io.BasicOutputBuffer();

    @Override
    public void write(byte[] b) {
        buf_.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        buf_.write(b, off, len);
    }

    @Override
    public void write(int b) {
        buf_.write(b);
    }

    @Override
    public int getPosition() {
        return buf_.getPosition();
    }

    @Override
    public void setPosition(int position) {
        buf_.setPosition(position);
    }

    @Override
    public void seekEnd() {
        buf_.seekEnd();
    }

    @Override
    public void seekStart() {
        buf_.seekStart();
    }

    @Override
    public int size() {
        return buf_.size();
    }

    @Override
    public int pipe(OutputStream out) throws IOException {
        return buf_.pipe(out);
    }
}
