/*
 * Holds one reply: the header fields and its documents. getError() looks only at the first
 * document. toBytes() encodes each document with a fresh BasicBSONEncoder, adds up the total, then
 * writes the header and the documents into an exactly sized little-endian buffer. getObjects() and
 * iteration give read-only views.
 */
package com.ibm.nosql.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.bson.BasicBSONEncoder;

/**
 * One reply message (OP_REPLY): the header fields and the documents, which toBytes() lays out as
 * length, id, responseTo, opCode, flags, cursorId, startingFrom, count and the BSON documents, all
 * little-endian.
 */
public class Response implements Iterable<DBObject> {

    /** The 16-byte message header and the 20 bytes of flags, cursor id, starting point and count. */
    public static final int HEADER_LENGTH = 36;

    private final ServerAddress host;
    private final List<DBObject> objects;
    private final int id;
    private final int responseTo;
    private final int operation;
    private final int startingFrom;
    private final int flags;
    private final long cursorId;

    public Response(final ServerAddress host, final List<DBObject> objects, final int id, final int responseTo,
            final int operation, final int startingFrom, final int flags, final long cursorId) {
        this.host = host;
        // A null list is replaced by an empty one, so size, iteration and getError() work without
        // null checks.
        this.objects = (objects == null) ? new ArrayList<DBObject>() : objects;
        this.id = id;
        this.responseTo = responseTo;
        this.operation = operation;
        this.startingFrom = startingFrom;
        this.flags = flags;
        this.cursorId = cursorId;
    }

    public ServerAddress serverUsed() {
        return host;
    }

    public int getId() {
        return id;
    }

    public int getResponseTo() {
        return responseTo;
    }

    public int getOperation() {
        return operation;
    }

    public int getStartingFrom() {
        return startingFrom;
    }

    public int getFlags() {
        return flags;
    }

    public long getCursorId() {
        return cursorId;
    }

    public long cursor() {
        return cursorId;
    }

    public int size() {
        return objects.size();
    }

    public DBObject get(final int i) {
        return objects.get(i);
    }

    public List<DBObject> getObjects() {
        return Collections.unmodifiableList(objects);
    }

    @Override
    public Iterator<DBObject> iterator() {
        return getObjects().iterator();
    }

    public boolean hasGetMore(final int queryOptions) {
        // A cursor id of 0 means the server has closed the cursor. A positive id still yields
        // nothing more if the reply flags the cursor as not found.
        return cursorId > 0 && (flags & Bytes.RESULTFLAG_CURSORNOTFOUND) == 0;
    }

    /**
     * The error this reply carries in its first document ($err, errmsg or err), or null when it
     * carries none.
     */
    public ServerError getError() {
        if (objects.isEmpty()) {
            return null;
        }
        DBObject first = objects.get(0);
        // The reply counts as an error when any one of the three keys has a non-null value.
        if (first.get("$err") == null && first.get("errmsg") == null && first.get("err") == null) {
            return null;
        }
        return new ServerError(first);
    }

    /**
     * The reply as it goes on the wire.
     */
    public byte[] toBytes() {
        BasicBSONEncoder encoder = new BasicBSONEncoder();
        List<byte[]> documents = new ArrayList<byte[]>(objects.size());
        // For example, documents of 20 and 30 bytes give 36 + 50 = 86, which is written as the
        // first int.
        int length = HEADER_LENGTH;
        for (DBObject object : objects) {
            byte[] document = encoder.encode(object);
            documents.add(document);
            length += document.length;
        }
        // The buffer is allocated at exactly the computed length, so array() returns just the
        // message bytes.
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(length);
        buffer.putInt(id);
        buffer.putInt(responseTo);
        buffer.putInt(operation);
        // Flags, cursor id, starting point and count follow in this order after the 16-byte
        // header.
        buffer.putInt(flags);
        buffer.putLong(cursorId);
        buffer.putInt(startingFrom);
        buffer.putInt(documents.size());
        for (byte[] document : documents) {
            buffer.put(document);
        }
        return buffer.array();
    }

    @Override
    public String toString() {
        return "Response [id=" + id + ", responseTo=" + responseTo + ", flags=" + flags + ", cursorId=" + cursorId
                + ", startingFrom=" + startingFrom + ", objects=" + objects + "]";
    }

    /**
     * An error document of a reply.
     */
    public static class ServerError {

        private final DBObject object;

        public ServerError(final DBObject object) {
            this.object = object;
        }

        public String getError() {
            // Precedence is $err, then errmsg, then err.
            for (String key : new String[] {"$err", "errmsg", "err"}) {
                Object message = object.get(key);
                if (message != null) {
                    return message.toString();
                }
            }
            return null;
        }

        public int getCode() {
            Object code = object.get("code");
            // A missing or non-numeric code gives -1.
            return (code instanceof Number) ? ((Number) code).intValue() : -1;
        }

        @Override
        public String toString() {
            return getCode() + " " + getError();
        }
    }
}
