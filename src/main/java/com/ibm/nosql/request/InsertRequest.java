package com.ibm.nosql.request;

import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.OpCode;
import com.ibm.nosql.client.OutMessage;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.WriteConcern;
import com.ibm.nosql.informix.util.IfxDBObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bson.BSONObject;

/**
 * Represents an Insert request. The class extends AbstractNamespaceRequest to
 * indicate that all Insert messages have a collection name namespace attached
 * to it.
 */
public class InsertRequest extends AbstractNamespaceRequest implements Request
{
    /**
     * A 32bit integer. Bit vector to store options. Bit 0 is read as
     * continue on error for the insert.
     */
    private final int flags;

    /**
     * The full name of the database and collection the documents are being
     * inserted into.
     */
    private final String namespace;

    /**
     * Also returned by getDBNamespace, which narrows the return type to DBCollection.
     */
    private final DBCollection collection;

    /**
     * The {@link com.ibm.nosql.client.WriteConcern} of this insert.
     */
    private final WriteConcern writeConcern;

    /**
     * The documents to be inserted into the collection.
     */
    private final List<DBObject> documents = new ArrayList<DBObject>();

    /**
     * Whether this insert request bypasses the request queue; false by
     * default.
     */
    private boolean bypassQueue = false;

    /**
     * Create an instance of a InsertRequest used for creating Insert messages.
     * 
     * @param session
     *            the Session used to derive the db encoder
     * @param collection
     *            must not be null
     * @param writeConcern
     *            must not be null
     * @throws NullPointerException
     *             if collection or writeConcern is null
     */
    public InsertRequest(final Session session, final DBCollection collection, final WriteConcern writeConcern)
    {
        // Delegates with no documents. Documents can be added afterwards with putObject or
        // putObjects.
        this(session, collection, (Collection<? extends BSONObject>) null, writeConcern);
    }

    /**
     * Create an instance of a InsertRequest used for creating Insert messages.
     * 
     * @param session
     *            the Session used to derive the db encoder
     * @param collection
     *            must not be null
     * @param documents
     *            the documents to insert, may be null
     * @param writeConcern
     *            must not be null
     * @throws NullPointerException
     *             if collection or writeConcern is null
     */
    public InsertRequest(final Session session, final DBCollection collection,
            final Collection<? extends BSONObject> documents, final WriteConcern writeConcern)
    {
        super(session, OpCode.OP_INSERT);
        if (collection == null)
            throw new NullPointerException("collection must not be null");
        if (writeConcern == null)
            throw new NullPointerException("write concern must not be null");

        // Outbound inserts always use flags 0. Continue-on-error is carried by writeConcern
        // instead.
        flags = 0;
        this.collection = collection;
        this.namespace = collection.getFullName();
        this.writeConcern = writeConcern;

        // A null documents collection leaves the list empty rather than failing.
        if (documents != null)
        {
            for (BSONObject doc : documents)
            {
                // Each document goes through putObject, so the stored elements are IfxDBObject
                // instances.
                putObject(doc);
            }
        }
    }

    /**
     * Create an instance of a InsertRequest from the incoming message
     * 
     * @param session
     *            Session containing the socket
     * @param messageHeader
     *            the messageheader created from reading the socket message
     * @param payload
     *            the payload read from the socket message
     * @throws IllegalArgumentException
     *             if the message header's op code is not an insert
     * @throws NullPointerException
     *             if payload is null
     */
    InsertRequest(final Session session, final MessageHeader messageHeader, final byte[] payload)
    {
        super(session, messageHeader);
        if (payload == null)
            throw new NullPointerException("payload must not be null");
        if (messageHeader.opCode != OpCode.OP_INSERT)
            throw new IllegalArgumentException("message header op code is not insert");

        final ByteBuffer wrapped = ByteBuffer.wrap(payload);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);

        // Unlike delete and get-more, an insert payload starts directly with flags and has no
        // reserved zero field.
        flags = wrapped.getInt();

        // Only bit 0 counts. flags 1 or 3 give true, and flags 2 gives false. The masked value is
        // 0 or 1, so > 0 is a test for bit set.
        boolean continueOnErrorForInsert = ((flags & 0x1) > 0);
        // A default WriteConcern is used. The only option taken from the wire is
        // continue-on-error.
        writeConcern = new WriteConcern().continueOnErrorForInsert(continueOnErrorForInsert);
        
        namespace = MongoMessageUtils.readCString(wrapped);
        // Resolved as a collection rather than a generic namespace, because documents are decoded
        // against it.
        collection = session.getCollection(namespace);

        // Documents are read while at least 5 bytes remain, the size of the smallest BSON document
        // (int32 length plus terminator). A shorter tail is silently ignored.
        while (wrapped.remaining() >= 5)
        {
            DBObject dbObject = MongoMessageUtils.readObject(session, wrapped, collection);
            documents.add(dbObject);
        }
    }

    /**
     * This method converts the provided BSONObject into an IfxDBObject, and
     * adds that IfxDBObject as an element inside the documents array.
     * 
     * @param document
     *            the document to insert
     */
    public void putObject(final BSONObject document)
    {
        IfxDBObject dbo = IfxDBObject.ensureIfxDBObject(document);
        documents.add(dbo);
    }

    /**
     * This method converts each element inside the documents
     * List into an IfxDBObject, and adds them all as elements inside the
     * documents array.
     * 
     * @param documents
     *            the documents to insert
     */
    public void putObjects(final List<? extends BSONObject> documents)
    {
        // A null list throws NullPointerException, because the for-each dereferences it.
        for (BSONObject doc : documents)
        {
            putObject(doc);
        }
    }

    /**
     * Returns the internal list itself. Changes made through it alter this request, its hash and
     * its equality.
     */
    public List<DBObject> getDocuments()
    {
        return documents;
    }

    /**
     * Get the number of documents we will be inserting.
     * 
     * @return size of document array
     */
    public int getNumDocuments()
    {
        return documents.size();
    }

    /**
     * Get the write concern
     * 
     * @return writeConcern
     */
    public WriteConcern getWriteConcern()
    {
        return writeConcern;
    }

    @Override
    public String getNamespace()
    {
        return namespace;
    }

    @Override
    public DBCollection getDBNamespace()
    {
        return collection;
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
        return getDB().getRequestHandler().processInsert(this);
    }

    @Override
    public OutMessage toOutMessage()
    {
        // Documents are appended after the insert header, in list order.
        final OutMessage om = OutMessage.insert(getDBNamespace(), getDBEncoder(), getWriteConcern());
        for (DBObject doc : getDocuments())
        {
            om.putObject(doc);
        }

        return om;
    }

    /**
     * Set this insert request to bypass the Request Queue.
     */
    public void setBypassQueue()
    {
        // There is no way to clear this once set.
        this.bypassQueue = true;
    }

    /**
     * Returns whether or not the request bypasses the Queue
     * 
     * @return true if the request bypasses the queue
     */
    public boolean getBypassQueue()
    {
        return this.bypassQueue;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // flags, collection and bypassQueue take no part in hashing or equality. Two requests that
        // differ only in those fields compare equal.
        result = prime * result + ((namespace == null) ? 0 : namespace.hashCode());
        result = prime * result + ((documents == null) ? 0 : documents.hashCode());
        result = prime * result + ((writeConcern == null) ? 0 : writeConcern.hashCode());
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
        final InsertRequest other = (InsertRequest) obj;
        if (namespace == null)
        {
            if (other.namespace != null)
                return false;
        }
        else if (!namespace.equals(other.namespace))
            return false;
        if (documents == null)
        {
            if (other.documents != null)
                return false;
        }
        else if (!documents.equals(other.documents))
            return false;
        if (writeConcern == null)
        {
            if (other.writeConcern != null)
                return false;
        }
        else if (!writeConcern.equals(other.writeConcern))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("InsertRequest [flags=");
        builder.append(flags);
        builder.append(", namespace=");
        builder.append(namespace);
        builder.append(", collection=");
        builder.append(collection);
        builder.append(", writeConcern=");
        builder.append(writeConcern);
        builder.append(", documents=");
        builder.append(documents);
        builder.append(", session=");
        builder.append(session);
        builder.append(", messageHeader=");
        builder.append(messageHeader);
        builder.append("]");
        return builder.toString();
    }

}
