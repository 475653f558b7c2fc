package com.ibm.nosql.request;

import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.OpCode;
import com.ibm.nosql.client.Session;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.MessageFormat;

/**
 * Represents Message Header data found in any of the messages that are part of
 * the Wire Listener Protocol.
 * 
 * All Wire Listener Protocol messages must have {@link #messageLength},
 * {@link #requestId}, {@link #responseTo} and {@link #opCode} fields of the
 * message header.
 */
public final class MessageHeader
{
    /**
     * Four int32 fields, 4 * 4 = 16 bytes.
     */
    public static final int LENGTH = 16;

    /**
     * The default value to be set for the message header length.
     */
    private static final int DEFAULT_MESSAGE_LENGTH = 0;

    /**
     * The default value to be set for the responseTo in the message header.
     */
    private static final int DEFAULT_RESPONSE_TO = 0;

    /**
     * The total message size in bytes, including this message header.
     */
    public final int messageLength;

    /**
     * A unique identifier for this message.
     */
    public final int requestId;

    /**
     * In the case of a reply message, the requestID from the original
     * request.
     */
    public final int responseTo;

    /**
     * The request operation code.
     */
    public final OpCode opCode;

    /**
     * Creates a new instance using the given arguments.
     * 
     * @param messageLength
     *            the total message size in bytes, including this message
     *            header.
     * @param requestId
     *            the id for this message.
     * @param responseTo
     *            the requestID from the original request this message
     *            responds to.
     * @param opCode
     *            the operation code of the request message.
     */
    public MessageHeader(final int messageLength, final int requestId, final int responseTo, final OpCode opCode)
    {
        // The values are stored without validation. A null opCode makes createRequest throw
        // NullPointerException when it switches on it.
        this.messageLength = messageLength;
        this.requestId = requestId;
        this.responseTo = responseTo;
        this.opCode = opCode;
    }

    /**
     * Creates a new instance using the given arguments.
     * <p>
     * Message Header is in the format
     * <ul>
     * <li>int32 length</li>
     * <li>int32 requestID</li>
     * <li>int32 responseTo</li>
     * <li>int32 opCode</li>
     * </ul>
     *
     * @param messageHeader binary data containing the message header
     * @throws IllegalArgumentException
     *             if the message header does not have the correct length
     */
    public MessageHeader(final byte[] messageHeader)
    {
        // Exactly 16 bytes are required. The payload must be split off before this constructor is
        // called.
        if (messageHeader.length != LENGTH)
        {
            String message = MessageFormat.format("message header length is {0} bytes but should be {1} bytes",
                    messageHeader.length, LENGTH);
            throw new IllegalArgumentException(message);
        }
        final ByteBuffer wrapper = ByteBuffer.wrap(messageHeader);
        // Header fields are little-endian, read as length, requestId, responseTo, opCode.
        wrapper.order(ByteOrder.LITTLE_ENDIAN);
        messageLength = wrapper.getInt();
        requestId = wrapper.getInt();
        responseTo = wrapper.getInt();
        int opCodeInt = wrapper.getInt();
        // lookup yields null for an op code it does not know, which is rejected just below.
        opCode = OpCode.lookup(opCodeInt);
        if (opCode == null)
        {
            throw new RuntimeException("OP Code is not valid: Check Message format");
        }
    }

    /**
     * Creates a new header with the next request id of the session and the
     * default message length and responseTo.
     *
     * @param session the session providing the request id
     * @param opCode the operation code of the request message
     */
    public MessageHeader(final Session session, final OpCode opCode)
    {
        // Length and responseTo are left at 0 for a newly built outgoing header.
        messageLength = DEFAULT_MESSAGE_LENGTH;
        // Takes the next value of the session's request-id counter, so successive headers from one
        // session get distinct ids.
        requestId = session.REQUEST_ID.incrementAndGet();
        responseTo = DEFAULT_RESPONSE_TO;
        this.opCode = opCode;
    }

    /**
     * Given a full NoSQL request message, this method creates a request and
     * returns it.
     * 
     * @param session
     *            the session the request belongs to
     * @param message
     *            NoSQL request message binary data
     * @return request object
     */
    public static Request createRequestFromMessage(Session session, byte[] message)
    {
        byte[] headerBytes = new byte[MessageHeader.LENGTH];
        // A message shorter than 16 bytes makes this negative, and the array allocation below then
        // throws NegativeArraySizeException.
        int payloadLength = message.length - MessageHeader.LENGTH;
        byte[] payload = new byte[payloadLength];
        // The first 16 bytes are the header and the rest is payload. The header's messageLength is
        // not checked against message.length.
        System.arraycopy(message, 0, headerBytes, 0, MessageHeader.LENGTH); // get
                                                                            // header
        System.arraycopy(message, MessageHeader.LENGTH, payload, 0, payloadLength); // get
                                                                                    // payload

        MessageHeader messageHeader = new MessageHeader(headerBytes);

        return messageHeader.createRequest(session, payload);
    }

    /**
     * Provides the payload's length in this Message
     * 
     * @return payload length
     */
    public int getPayloadLength()
    {
        // For example, messageLength 36 gives 20. Lengths of 16 or less give 0, never a negative
        // value.
        if (this.messageLength > LENGTH)
        {
            return this.messageLength - LENGTH;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Creates a Request instance of type from the data in the given payload.
     * 
     * @param session
     *            the session the request belongs to.
     * @param payload
     *            the message payload data used to create the instance.
     * @return a new Request instance corresponding to the Request Type with the
     *         data in payload, or null for OP_MSG and OP_REPLY.
     * @throws NosqlException
     *             if this MessageHeader has an OpCode that is not supported.
     */
    public Request createRequest(final Session session, final byte[] payload)
    {
        switch (opCode)
        {
        case OP_QUERY:
            return new QueryRequest(session, this, payload);
        case OP_DELETE:
            return new DeleteRequest(session, this, payload);
        case OP_INSERT:
            return new InsertRequest(session, this, payload);
        case OP_GETMORE:
            return new GetMoreRequest(session, this, payload);
        case OP_UPDATE:
            return new UpdateRequest(session, this, payload);
        case OP_KILL_CURSORS:
            return new KillCursorsRequest(session, this, payload);
        // OP_MSG and OP_REPLY yield null instead of a request, so callers must check for null.
        case OP_MSG:
            /* Not Supported. Will be ignored. */
            return null;
        case OP_REPLY:
            /* Not Supported. Will be ignored. */
            return null;
        }
        // Reached only for an op code that has no case above.
        String message = MessageFormat.format("Unsupported op code {0} specified", opCode);
        throw new NosqlException(message);
    }

    @Override
    public int hashCode()
    {
        // All four header fields take part, matching equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + messageLength;
        result = prime * result + ((opCode == null) ? 0 : opCode.hashCode());
        result = prime * result + requestId;
        result = prime * result + responseTo;
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final MessageHeader other = (MessageHeader) obj;
        if (messageLength != other.messageLength)
            return false;
        if (opCode != other.opCode)
            return false;
        if (requestId != other.requestId)
            return false;
        if (responseTo != other.responseTo)
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("MessageHeader [messageLength=");
        builder.append(messageLength);
        builder.append(", requestId=");
        builder.append(requestId);
        builder.append(", responseTo=");
        builder.append(responseTo);
        builder.append(", opCode=");
        builder.append(opCode);
        builder.append("]");
        return builder.toString();
    }

}
