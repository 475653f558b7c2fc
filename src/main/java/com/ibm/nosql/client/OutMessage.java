/*
 * Builds one wire request in a growing buffer. The constructor writes a 16-byte header with a zero
 * length placeholder. The static factories then append the op's fields and documents. Callers
 * append further insert documents with putObject, or cursor ids with writeLong, and must call
 * prepare() before toByteArray() or pipe() so the length is right. Every write, inherited or
 * through the DBEncoder, goes into the same buffer.
 */
package com.ibm.nosql.client;

import com.ibm.nosql.informix.util.CollectionDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.bson.BSONObject;
import org.bson.BasicBSONEncoder;
import org.bson.io.BasicOutputBuffer;

/**
 * One request message as it goes on the wire: the header (length, request id, responseTo 0, op
 * code), the op's fields and its documents. The length is filled in by prepare().
 */
public class OutMessage extends BasicBSONEncoder {

    /** Ids of messages built without a session. */
    private static final AtomicInteger REQUEST_ID = new AtomicInteger();

    private final OpCode opCode;
    private final int id;
    private final DBEncoder encoder;
    private final BasicOutputBuffer buffer = new BasicOutputBuffer();
    private int numDocuments = 0;

    OutMessage(final Session session, final OpCode opCode, final DBEncoder encoder) {
        this.opCode = opCode;
        // A message with a session takes its id from that session's counter; one without a session
        // uses the class-wide counter.
        this.id = (session == null) ? REQUEST_ID.incrementAndGet() : session.REQUEST_ID.incrementAndGet();
        // When no encoder is given, DBObjects are written by a fresh DefaultDBEncoder.
        this.encoder = (encoder == null) ? DefaultDBEncoder.FACTORY.create() : encoder;
        set(buffer);
        writeInt(0); // length, set by prepare()
        writeInt(id);
        writeInt(0); // responseTo
        writeInt(opCode.getValue());
    }

    private static Session sessionOf(final DBNamespace namespace) {
        // A namespace with no DB gives a null session, so the message id comes from the class-wide
        // counter.
        return (namespace.getDB() == null) ? null : namespace.getDB().getSession();
    }

    public static OutMessage query(final DBNamespace namespace, final int options, final int numToSkip,
            final int batchSize, final DBObject query, final DBObject fields, final DBEncoder encoder) {
        return query(sessionOf(namespace), namespace.getFullName(), options, numToSkip, batchSize, query, fields,
                encoder);
    }

    public static OutMessage query(final CollectionDescriptor collection, final Session session, final int options,
            final int numToSkip, final int batchSize, final DBObject query, final DBObject fields) {
        return query(session, collection.getNamespace(), options, numToSkip, batchSize, query, fields, null);
    }

    private static OutMessage query(final Session session, final String namespace, final int options,
            final int numToSkip, final int batchSize, final DBObject query, final DBObject fields,
            final DBEncoder encoder) {
        OutMessage om = new OutMessage(session, OpCode.OP_QUERY, encoder);
        // The field order is options, namespace, skip count, batch size, query, then the optional
        // fields selector.
        om.writeInt(options);
        om.writeCString(namespace);
        om.writeInt(numToSkip);
        om.writeInt(batchSize);
        om.putObject(query);
        if (fields != null) {
            om.putObject(fields);
        }
        return om;
    }

    /**
     * The insert header; the documents follow through putObject.
     */
    public static OutMessage insert(final DBCollection collection, final DBEncoder encoder,
            final WriteConcern concern) {
        OutMessage om = new OutMessage(sessionOf(collection), OpCode.OP_INSERT, encoder);
        // Bit 0 of the insert flags is set only when the concern asks to continue after a failed
        // document.
        om.writeInt((concern != null && concern.getContinueOnErrorForInsert()) ? 1 : 0);
        om.writeCString(collection.getFullName());
        return om;
    }

    public static OutMessage update(final DBCollection collection, final DBEncoder encoder, final boolean upsert,
            final boolean multi, final DBObject query, final DBObject object) {
        OutMessage om = new OutMessage(sessionOf(collection), OpCode.OP_UPDATE, encoder);
        // This is a zero int written ahead of the namespace.
        om.writeInt(0);
        om.writeCString(collection.getFullName());
        // Upsert sets bit 0 and multi sets bit 1, so both together give 3.
        int flags = 0;
        if (upsert) {
            flags |= 1;
        }
        if (multi) {
            flags |= 2;
        }
        om.writeInt(flags);
        om.putObject(query);
        om.putObject(object);
        return om;
    }

    public static OutMessage remove(final DBNamespace namespace, final DBEncoder encoder, final DBObject query) {
        OutMessage om = new OutMessage(sessionOf(namespace), OpCode.OP_DELETE, encoder);
        om.writeInt(0);
        om.writeCString(namespace.getFullName());
        // A zero flags int between the namespace and the query.
        om.writeInt(0);
        om.putObject(query);
        return om;
    }

    public static OutMessage getMore(final DBNamespace namespace, final long cursorId, final int batchSize) {
        OutMessage om = new OutMessage(sessionOf(namespace), OpCode.OP_GETMORE, null);
        om.writeInt(0);
        om.writeCString(namespace.getFullName());
        om.writeInt(batchSize);
        // The cursor id comes after the batch size, as an 8-byte value.
        om.writeLong(cursorId);
        return om;
    }

    /**
     * The kill-cursors header; the cursor ids follow through writeLong.
     */
    public static OutMessage killCursors(final Session session, final int numCursors) {
        OutMessage om = new OutMessage(session, OpCode.OP_KILL_CURSORS, null);
        // After the zero int and the count, the caller must append exactly numCursors ids.
        om.writeInt(0);
        om.writeInt(numCursors);
        return om;
    }

    public int getId() {
        return id;
    }

    public OpCode getOpCode() {
        return opCode;
    }

    public int getNumDocuments() {
        return numDocuments;
    }

    /**
     * Appends a document, encoded by this message's encoder.
     */
    public int putObject(final DBObject o) {
        // Every appended document is counted, including a query's fields selector, so a query with
        // fields reports 2.
        numDocuments++;
        return encoder.writeObject(buffer, o);
    }

    @Override
    public int putObject(final BSONObject o) {
        // DBObjects go through the custom encoder, and the count rises once there because this
        // branch returns. Other BSONObjects are counted here and written by the inherited encoder.
        if (o instanceof DBObject) {
            return putObject((DBObject) o);
        }
        numDocuments++;
        return super.putObject(o);
    }

    /**
     * Writes the total length into the header.
     */
    public void prepare() {
        // The length covers the header as well. After writing it at offset 0, seeking to the end
        // lets later appends continue after the last byte; calling prepare() again writes the new
        // total.
        int length = buffer.size();
        buffer.setPosition(0);
        writeInt(length);
        buffer.seekEnd();
    }

    public int size() {
        return buffer.size();
    }

    public byte[] toByteArray() {
        return buffer.toByteArray();
    }

    public int pipe(final OutputStream out) throws IOException {
        return buffer.pipe(out);
    }

    @Override
    public String toString() {
        return "OutMessage [opCode=" + opCode + ", id=" + id + ", length=" + buffer.size() + ", documents="
                + numDocuments + "]";
    }
}
