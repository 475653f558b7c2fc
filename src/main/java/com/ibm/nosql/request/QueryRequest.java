package com.ibm.nosql.request;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBNamespace;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.OpCode;
import com.ibm.nosql.client.OutMessage;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class represents a query request.
 */
public class QueryRequest extends AbstractNamespaceRequest implements Request {

    /**
     * The wire constructor only knows this name, so dbNamespace may start as null and is resolved
     * in getDBNamespace.
     */
    private final String namespace;
    /**
     * Java namespace
     */
    private DBNamespace dbNamespace;
    private final DBObject query;
    private final DBObject fields;
    private final int queryOptions;
    private final int numberToSkip;
    private final int numberToReturn;
    /**
     * Set after construction and kept outside equals and hashCode. Two requests that differ only
     * in cursor id therefore compare equal.
     */
    private final AtomicLong cursorId = new AtomicLong(0);

    /**
     * Construct a new instance.
     * 
     * @param session the session
     * @param namespace the namespace, which may not be null
     * @param query the query, which may not be null
     * @param fields the field selection object, which may be null
     * @param queryOptions the query options
     * @param numberToSkip the number of documents to skip
     * @param numberToReturn the number of documents to return in the query
     */
    public QueryRequest(final Session session, final DBNamespace namespace, final DBObject query, final DBObject fields,
            final int queryOptions, final int numberToSkip, final int numberToReturn) {
        // Null namespace or query is rejected. A null field selector becomes an empty object, so
        // getFields never returns null.
        super(session, OpCode.OP_QUERY);
        if (namespace == null) {
            throw new NullPointerException("namespace must not be null");
        }
        if (query == null) {
            throw new NullPointerException("query must not be null");
        }
        this.dbNamespace = namespace;
        this.namespace = namespace.getFullName();
        this.query = query;
        if (fields == null) {
            this.fields = new BasicDBObject();
        } else {
            this.fields = fields;
        }
        this.queryOptions = queryOptions;
        this.numberToSkip = numberToSkip;
        this.numberToReturn = numberToReturn;
    }

    /**
     * Construct a new instance.
     * 
     * @param session the session
     * @param messageHeader the message header
     */
    QueryRequest(final Session session, final MessageHeader messageHeader, final byte[] payload) {
        // Builds the request from an OP_QUERY payload that follows the message header.
        super(session, messageHeader);

        if (payload == null) {
            throw new NullPointerException("payload must not be null");
        }
        if (messageHeader.opCode != OpCode.OP_QUERY) {
            throw new IllegalArgumentException("message header op code is not query");
        }
        // Fields must be read in wire order: options int, namespace cstring, skip int, return int,
        // query document, then an optional selector.
        ByteBuffer payloadBB = ByteBuffer.wrap(payload);
        payloadBB.order(ByteOrder.LITTLE_ENDIAN); // Required so getInt will read in the correct endian:
        this.queryOptions = payloadBB.getInt();
        this.namespace = MongoMessageUtils.readCString(payloadBB);
        this.numberToSkip = payloadBB.getInt();
        this.numberToReturn = payloadBB.getInt();
        this.query = MongoMessageUtils.readObject(session, payloadBB);
        // The field selector is optional; read it only if a document can still follow
        if (payloadBB.remaining() >= 5) {
            // Five bytes is the smallest BSON document: a four-byte length plus the terminating
            // zero byte.
            this.fields = MongoMessageUtils.readObject(session, payloadBB);
        } else {
            this.fields = new BasicDBObject();
        }
    }

    /**
     * Duplicate query request but with different skip and return numbers.
     * 
     * @param numberToSkip
     * @param numberToReturn
     * @return the request
     */
    public QueryRequest modifyAndReturnNew(final int numberToSkip, final int numberToReturn) {
        // getDBNamespace is used because dbNamespace may still be unresolved. The cursor id is
        // copied so the new request continues the same cursor.
        QueryRequest req = new QueryRequest(this.session, getDBNamespace(),
                this.query, this.fields, this.queryOptions, numberToSkip, numberToReturn);
        req.setCursorId(this.getCursorId());
        return req;
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.nosql.request.NamespaceRequest#getNamespace()
     */
    @Override
    public String getNamespace() {
        return this.namespace;
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.nosql.request.NamespaceRequest#getDBNamespace()
     */
    @Override
    public DBNamespace getDBNamespace() {
        // On first use the namespace is resolved once from the session under this object's lock.
        synchronized (this) {
            if (this.dbNamespace == null) {
                this.dbNamespace = this.session.getNamespace(this.namespace);
            }
        }
        return this.dbNamespace;
    }

    @Override
    public OutMessage toOutMessage() {
        return OutMessage.query(
                this.getDBNamespace(),
                getQueryOptions(),
                getNumberToSkip(),
                getNumberToReturn(),
                getQuery(),
                getFields(),
                getDBEncoder());
    }

    /**
     * Gets the query specification as a {@link DBObject}.
     * 
     * @return the query document
     */
    public DBObject getQuery() {
        return this.query;
    }

    /**
     * Gets the field selector, which is a representation of the fields to return.
     * 
     * @return a DBObject representing fields to return.
     */
    public DBObject getFields() {
        return this.fields;
    }

    /**
     * Gets the query options.
     * 
     * @return the query options
     */
    public int getQueryOptions() {
        return this.queryOptions;
    }

    /**
     * @return true if the server should return incomplete results and be careful not to fail if a query goes across multiple shards, and accept a connection if a shard is down.
     */
    public boolean isPartialQuery() {
        // Only bit 0x80 of the options is tested here.
        return (this.queryOptions & 0x80) > 0;
    }

    /**
     * Sets the cursor id.
     * 
     * @param cursorId the cursor id
     */
    public void setCursorId(final long cursorId) {
        this.cursorId.set(cursorId);
    }

    /**
     * Gets the cursor id.
     * 
     * @return the cursor id
     */
    public long getCursorId() {
        return this.cursorId.get();
    }

    /**
     * Gets the number of documents to skip in the response.
     * 
     * @return the number of documents to skip
     */
    public int getNumberToSkip() {
        return this.numberToSkip;
    }

    /**
     * Gets the number of documents to return.
     * 
     * @return the number of documents to return
     */
    public int getNumberToReturn() {
        return this.numberToReturn;
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.nosql.request.Request#process()
     */
    @Override
    public ResponseWrapper process() {
        // Dispatches to the request handler of this request's DB.
        return getDB().getRequestHandler().processQuery(this);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Covers the same fields as equals. The cursor id and dbNamespace are deliberately left
        // out.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((this.fields == null) ? 0 : this.fields.hashCode());
        result = prime * result + ((this.namespace == null) ? 0 : this.namespace.hashCode());
        result = prime * result + this.numberToReturn;
        result = prime * result + this.numberToSkip;
        result = prime * result + ((this.query == null) ? 0 : this.query.hashCode());
        result = prime * result + this.queryOptions;
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }

        // Exact class comparison means a subclass instance never equals a QueryRequest.
        if (getClass() != obj.getClass()) {
            return false;
        }
        QueryRequest other = (QueryRequest) obj;
        if (this.fields == null) {
            if (other.fields != null) {
                return false;
            }
        } else if (!this.fields.equals(other.fields)) {
            return false;
        }
        if (this.namespace == null) {
            if (other.namespace != null) {
                return false;
            }
        } else if (!this.namespace.equals(other.namespace)) {
            return false;
        }
        if (this.numberToReturn != other.numberToReturn) {
            return false;
        }
        if (this.numberToSkip != other.numberToSkip) {
            return false;
        }
        if (this.query == null) {
            if (other.query != null) {
                return false;
            }
        } else if (!this.query.equals(other.query)) {
            return false;
        }
        if (this.queryOptions != other.queryOptions) {
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("QueryRequest [namespace=");
        builder.append(this.namespace);
        builder.append(", query=");
        builder.append(this.query);
        builder.append(", fields=");
        builder.append(this.fields);
        builder.append(", queryOptions=");
        builder.append(this.queryOptions);
        builder.append(", numberToSkip=");
        builder.append(this.numberToSkip);
        builder.append(", numberToReturn=");
        builder.append(this.numberToReturn);
        builder.append(", cursorId=");
        builder.append(this.cursorId);
        builder.append(", session=");
        builder.append(this.session.toString(false));
        builder.append(", messageHeader=");
        builder.append(this.messageHeader);
        builder.append("]");
        return builder.toString();
    }

}
