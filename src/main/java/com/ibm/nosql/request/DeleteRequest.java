package com.ibm.nosql.request;

import com.ibm.nosql.client.DBNamespace;
import com.ibm.nosql.client.DBObject;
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
 * Represents a Delete request. The class extends AbstractNamespaceRequest to
 * indicate that all Delete messages have a collection name namespace attached
 * to it.
 */
public class DeleteRequest extends AbstractNamespaceRequest implements Request
{
    /**
     * The logger is bound to the AutolocateCommand class name, so these warnings show up under
     * that logger name.
     */
    private static final Logger logger = LoggerFactory.getLogger(AutolocateCommand.class);

    /**
     * A 32-bit integer reserved for future use and expected to be 0.
     */
    private final int zero;

    /**
     * The full name of the collection the remove is being performed against.
     */
    private final String namespace;

    /**
     * The database namespace this object represents. This is derived from the
     * namespace instance variable.
     */
    private final DBNamespace dbNamespace;

    /**
     * A 32-bit integer bit vector to store options.
     */
    private final int flags;

    /**
     * The query document that selects which document(s) to remove.
     */
    private final DBObject query;

    /**
     * Create an instance of a DeleteRequest used for creating Delete messages.
     * 
     * @param session
     *            the Session used to derive the db encoder
     * @param dbNamespace
     *            must not be null
     * @param query
     *            must not be null. The query document that selects which
     *            document(s) to be removed.
     * @throws NullPointerException
     *             if dbNamespace or query is null
     */
    public DeleteRequest(final Session session, final DBNamespace dbNamespace, final DBObject query)
    {
        // The op code is fixed before the null checks. A null argument still fails with
        // NullPointerException before any field is set.
        super(session, OpCode.OP_DELETE);
        if (dbNamespace == null)
            throw new NullPointerException("namespace must not be null");
        if (query == null)
            throw new NullPointerException("query must not be null");

        // Outbound deletes always carry zero and no flags. toOutMessage does not pass flags, so
        // the field here only affects equality and toString.
        zero = 0;
        flags = 0;
        this.dbNamespace = dbNamespace;
        this.namespace = dbNamespace.getFullName();
        this.query = query;
    }

    /**
     * Create an instance of a DeleteRequest from the incoming message
     * 
     * @param session
     *            Session containing the socket
     * @param messageHeader
     *            the messageheader created from reading the socket message
     * @param payload
     *            the payload read from the socket message
     * @throws IllegalArgumentException
     *             if the message header's op code is not a delete
     * @throws NullPointerException
     *             if payload is null
     */
    DeleteRequest(final Session session, final MessageHeader messageHeader, final byte[] payload)
    {
        super(session, messageHeader);
        if (payload == null)
            throw new NullPointerException("payload must not be null");
        if (messageHeader.opCode != OpCode.OP_DELETE)
            throw new IllegalArgumentException("message header op code is not delete");

        // Wire fields are little-endian and are read in layout order: int32 zero, cstring
        // namespace, int32 flags, then the query document. Reordering the reads misaligns every
        // later field.
        final ByteBuffer wrapped = ByteBuffer.wrap(payload);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);

        this.zero = wrapped.getInt();
        // A nonzero reserved field is only logged, so parsing continues with the value as read.
        if (this.zero != 0)
            logger.warn("NOSQL_WARNMSG_WIRE_LISTENER_PAYLOAD_VERIFICATION", "DeleteRequest");

        namespace = MongoMessageUtils.readCString(wrapped);
        // The namespace object is resolved through the session from the parsed name, which keeps
        // the two fields consistent.
        dbNamespace = session.getNamespace(namespace);

        // flags can only be read after the namespace, because the cstring has a variable length.
        flags = wrapped.getInt();

        // The query document is read from whatever bytes follow flags.
        query = MongoMessageUtils.readObject(session, wrapped);
    }

    /**
     * Get the query object.
     * 
     * @return the query Object
     */
    public DBObject getQuery()
    {
        return query;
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
     * Process the request by delegating to the request handler of the
     * database.
     * 
     * @return the response of the request handler
     */
    @Override
    public ResponseWrapper process()
    {
        return getDB().getRequestHandler().processDelete(this);
    }

    @Override
    public OutMessage toOutMessage()
    {
        return OutMessage.remove(getDBNamespace(), getDBEncoder(), getQuery());
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // zero and dbNamespace are left out here and in equals. dbNamespace is derived from
        // namespace, and zero is not part of a request's identity.
        result = prime * result + flags;
        result = prime * result + ((namespace == null) ? 0 : namespace.hashCode());
        result = prime * result + ((query == null) ? 0 : query.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
            return true;
        // Base-class state is compared first. The class test then guarantees that the cast below
        // succeeds.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        final DeleteRequest other = (DeleteRequest) obj;
        if (flags != other.flags)
            return false;
        if (namespace == null)
        {
            if (other.namespace != null)
                return false;
        }
        else if (!namespace.equals(other.namespace))
            return false;
        if (query == null)
        {
            if (other.query != null)
                return false;
        }
        else if (!query.equals(other.query))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("DeleteRequest [zero=");
        builder.append(zero);
        builder.append(", namespace=");
        builder.append(namespace);
        builder.append(", dbNamespace=");
        builder.append(dbNamespace);
        builder.append(", flags=");
        builder.append(flags);
        builder.append(", query=");
        builder.append(query);
        builder.append(", session=");
        builder.append(session);
        builder.append(", messageHeader=");
        builder.append(messageHeader);
        builder.append("]");
        return builder.toString();
    }
}
