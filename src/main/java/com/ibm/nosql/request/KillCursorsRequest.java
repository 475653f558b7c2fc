package com.ibm.nosql.request;

import com.ibm.nosql.client.OpCode;
import com.ibm.nosql.client.OutMessage;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.command.administration.AutolocateCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the Kill Cursors request.
 */
public class KillCursorsRequest extends AbstractRequest implements Request
{
    /**
     * The logger is bound to the AutolocateCommand class name, as in the other request types.
     */
    private static final Logger logger = LoggerFactory.getLogger(AutolocateCommand.class);

    /* number of cursor ids handled per batch */
    static final int NUM_CURSORS_PER_BATCH = 20000;

    /**
     * An array of int64 valued cursor IDs to be closed.
     */
    private final long[] cursorIds;

    /**
     * A 32-bit integer reserved for future use and expected to be 0.
     */
    private final int zero;

    /**
     * The id count, either from the wire or from the array length. It is kept for toString and
     * toDebugString.
     */
    private final int numCursors;

    /**
     * Create an instance of a KillCursorsRequest used for creating Kill Cursor
     * messages.
     * 
     * @param session
     *            the Session used to derive the db encoder
     * @param cursorIds
     *            an array of cursor ids. Must not be null.
     * @throws NullPointerException
     *             if cursorIds is null
     */
    public KillCursorsRequest(final Session session, final long[] cursorIds)
    {
        super(session, OpCode.OP_KILL_CURSORS);

        if (cursorIds == null)
            throw new NullPointerException("cursor ids must not be null");

        // The caller's array is stored as given, so later changes to it show up in this request.
        this.cursorIds = cursorIds;
        this.zero = 0;
        this.numCursors = cursorIds.length;
    }

    /**
     * Create an instance of a KillCursorsRequest from the incoming message
     * 
     * @param session
     *            Session containing the socket
     * @param messageHeader
     *            the messageheader created from reading the socket message
     * @param payload
     *            the payload read from the socket message
     * @throws IllegalArgumentException
     *             if the message header's op code is not a kill cursors
     * @throws NullPointerException
     *             if payload is null
     */
    KillCursorsRequest(final Session session, final MessageHeader messageHeader, final byte[] payload)
    {
        super(session, messageHeader);

        if (payload == null)
            throw new NullPointerException("payload must not be null");
        if (messageHeader.opCode != OpCode.OP_KILL_CURSORS)
            throw new IllegalArgumentException("message header op code is not kill cursors");

        final ByteBuffer wrapped = ByteBuffer.wrap(payload);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);

        this.zero = wrapped.getInt();
        if (this.zero != 0)
            logger.warn("NOSQL_WARNMSG_WIRE_LISTENER_PAYLOAD_VERIFICATION", "KillCursorsRequest");

        // The count is checked against the remaining bytes before allocating. Each id takes 8
        // bytes, so 20 remaining bytes allow at most 2 ids. A negative or oversized count is
        // rejected here instead of failing at allocation or in the reads below.
        this.numCursors = wrapped.getInt();
        if (this.numCursors < 0 || this.numCursors > wrapped.remaining() / 8)
            throw new IllegalArgumentException("number of cursor ids does not match the payload length");

        cursorIds = new long[this.numCursors];

        for (int i = 0; i < this.numCursors; i++)
        {
            cursorIds[i] = wrapped.getLong();
        }
        // Logging is guarded, so the per-id loop and string building are skipped unless debug is
        // on.
        if (logger.isDebugEnabled())
        {
            for (int i = 0; i < this.numCursors; i++)
            {
                logger.debug("Cursor #: " + i + "-> CursorID: " + cursorIds[i]);
            }
        }
        // Trailing bytes only raise a warning. The parsed ids are kept.
        if (wrapped.position() != wrapped.limit())
        {
            // trailing data here means there was a format problem
            logger.warn("after reading all cursor ids, index is still not at the end of the payload");
        }
    }

    /**
     * Get the cursor ids
     * 
     * @return cursorIds
     */
    public long[] getCursorIds()
    {
        // Returns the internal array; writes to it change this request.
        return cursorIds;
    }

    /**
     * Process the request through the session.
     * 
     * @return the response of the session
     */
    @Override
    public ResponseWrapper process()
    {
        return session.processKillCursorsRequest(this);
    }

    @Override
    public OutMessage toOutMessage()
    {
        // An empty id list produces no message. Callers must handle the null.
        if (cursorIds.length == 0)
        {
            return null;
        }

        // The message is sized by the id count, and the ids follow in array order.
        final OutMessage om = OutMessage.killCursors(getSession(), cursorIds.length);

        for (long cursorId : cursorIds)
        {
            om.writeLong(cursorId);
        }

        return om;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // Only the ids take part. zero and numCursors are left out of hashing and equality.
        result = prime * result + Arrays.hashCode(cursorIds);
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        final KillCursorsRequest other = (KillCursorsRequest) obj;
        if (!Arrays.equals(cursorIds, other.cursorIds))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("KillCursorsRequest [zero=");
        builder.append(zero);
        builder.append(", numCursors=");
        builder.append(numCursors);
        builder.append(", cursorIds=");
        builder.append(Arrays.toString(cursorIds));
        builder.append(", session=");
        builder.append(session);
        builder.append(", messageHeader=");
        builder.append(messageHeader);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Multi-line description of the request without the cursor ids.
     * 
     * @return debug description
     */
    public String toDebugString() 
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("KillCursorsRequest [");
        builder.append("\n\tMessageHeader: ");
        builder.append(this.messageHeader.toString());
        builder.append("\n\tSession: ");
        builder.append(this.session.toString(false));
        builder.append("\n\tZero: " + this.zero);
        builder.append("\n\tNumber of Cursors IDS: " + this.numCursors);
        builder.append("]");
        return builder.toString();
    }

}
