package com.ibm.nosql.request;

import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBNamespace;
import com.ibm.nosql.client.OpCode;
import com.ibm.nosql.client.OutMessage;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.command.administration.AutolocateCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the Get More request.
 */
public class GetMoreRequest extends AbstractNamespaceRequest implements Request
{
    /**
     * The logger is bound to the AutolocateCommand class name, as in the other request types.
     */
    private static final Logger logger = LoggerFactory.getLogger(AutolocateCommand.class);


    /**
     * A 32-bit integer reserved for future use and expected to be 0.
     */
    private final int zero;

    /**
     * The full name of the collection the query is being performed against.
     */
    private final String namespace;

    /**
     * The database namespace this object represents. This is derived from the
     * namespace instance variable.
     */
    private final DBNamespace dbNamespace;

    /**
     * An int64 valued cursor ID that was provided in the reply from a previous
     * OP_QUERY request.
     */
    private final long cursorId;

    /**
     * The number of records to return.
     */
    private final int numberToReturn;

    /**
     * Create an instance of a GetMoreRequest used for creating Get More
     * messages.
     * 
     * @param session
     *            the Session used to derive the db encoder
     * @param collection
     *            must not be null
     * @param cursorId
     *            the cursor id
     * @param numberToReturn
     *            the number of records to return
     * @throws NullPointerException
     *             if collection is null
     */
    public GetMoreRequest(final Session session, final DBCollection collection, final long cursorId,
            final int numberToReturn)
    {
        // No explicit null check is made. A null collection fails with NullPointerException at
        // getFullName().
        super(session, OpCode.OP_GETMORE);
        zero = 0;
        // The collection serves directly as this request's namespace object.
        dbNamespace = collection;
        namespace = collection.getFullName();
        this.cursorId = cursorId;
        this.numberToReturn = numberToReturn;
    }

    /**
     * Create an instance of a GetMoreRequest from the incoming message
     * 
     * @param session
     *            Session containing the socket
     * @param messageHeader
     *            the messageheader created from reading the socket message
     * @param payload
     *            the payload read from the socket message
     * @throws IllegalArgumentException
     *             if the message header's op code is not a get more
     * @throws NullPointerException
     *             if payload is null
     */
    GetMoreRequest(final Session session, final MessageHeader messageHeader, final byte[] payload)
    {
        super(session, messageHeader);
        if (payload == null)
            throw new NullPointerException("payload must not be null");
        if (messageHeader.opCode != OpCode.OP_GETMORE)
            throw new IllegalArgumentException("message header op code is not get more");

        // The layout is int32 zero, cstring namespace, int32 numberToReturn, then int64 cursorId.
        // The reads must follow this order, which differs from the constructor's parameter order.
        final ByteBuffer wrapped = ByteBuffer.wrap(payload);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);

        this.zero = wrapped.getInt();
        // A nonzero reserved field is logged, not rejected.
        if (this.zero != 0)
            logger.warn("NOSQL_WARNMSG_WIRE_LISTENER_PAYLOAD_VERIFICATION", "GetMoreRequest");

        namespace = MongoMessageUtils.readCString(wrapped);
        dbNamespace = session.getNamespace(namespace);

        numberToReturn = wrapped.getInt();
        // An eight-byte read; it throws BufferUnderflowException if the payload is too short.
        cursorId = wrapped.getLong();
    }

    /**
     * Get the cursor id
     * 
     * @return cursor
     */
    public long getCursorId()
    {
        return cursorId;
    }

    /**
     * Get the number of records to return
     * 
     * @return numberToReturn
     */
    public int getNumberToReturn()
    {
        return numberToReturn;
    }

    @Override
    public String getNamespace()
    {
        return namespace;
    }

    @Override
    public DBNamespace getDBNamespace()
    {
        return dbNamespace;
    }

    /**
     * Process the request through the session.
     * 
     * @return the response of the session
     */
    @Override
    public ResponseWrapper process()
    {
        // Handled by the session rather than by the database request handler used for delete and
        // insert.
        return session.processGetMore(this);
    }

    @Override
    public OutMessage toOutMessage()
    {
        // No encoder is passed, because a get-more message carries no document.
        return OutMessage.getMore(getDBNamespace(), getCursorId(), getNumberToReturn());
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((namespace == null) ? 0 : namespace.hashCode());
        // Folds the 64-bit id into an int. For example, cursorId 0x100000002 gives 0x100000002 ^ 1
        // = 0x100000003, which truncates to 3.
        result = prime * result + (int) (cursorId ^ (cursorId >>> 32));
        result = prime * result + numberToReturn;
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
        final GetMoreRequest other = (GetMoreRequest) obj;
        if (namespace == null)
        {
            if (other.namespace != null)
                return false;
        }
        else if (!namespace.equals(other.namespace))
            return false;
        if (cursorId != other.cursorId)
            return false;
        if (numberToReturn != other.numberToReturn)
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("GetMoreRequest [zero=");
        builder.append(zero);
        builder.append(", namespace=");
        builder.append(namespace);
        builder.append(", dbNamespace=");
        builder.append(dbNamespace);
        builder.append(", cursorId=");
        builder.append(cursorId);
        builder.append(", numberToReturn=");
        builder.append(numberToReturn);
        builder.append(", session=");
        builder.append(session);
        builder.append(", messageHeader=");
        builder.append(messageHeader);
        builder.append("]");
        return builder.toString();
    }
}
