/*
 * Represents an update operation, built either by client code from a collection, query and update
 * document, or by parsing an OP_UPDATE payload. Both constructors settle multiUpdate through the
 * session's update-one option: when that option is off, every update is multi whatever the caller
 * or flags asked. process() hands the request to the DB's request handler, and toOutMessage()
 * re-encodes it from the stored fields. equals and hashCode compare the namespace string, both
 * documents and the three flags, but not the resolved collection.
 */
package com.ibm.nosql.request;

import com.ibm.nosql.client.DBCollection;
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

public class UpdateRequest extends AbstractNamespaceRequest implements Request {

    private static final Logger logger = LoggerFactory.getLogger(AutolocateCommand.class);

    private final String namespace;
    /**
     * Resolved collection; the parsing constructor looks it up through the session by namespace
     * name.
     */
    private final DBCollection collection;
    private final DBObject document;
    private final DBObject query;
    private final boolean multiUpdate;
    private final boolean upsert;
    /**
     * Taken from session options at construction, so later option changes do not alter an existing
     * request.
     */
    private final boolean updateOneEnabled;

    /**
     * Construct a new instance.
     * 
     * @param session the session
     * @param namespace the namespace, which may not be null
     * @param query the query, which may not be null
     * @param object the update, which may not be null
     * @param upsert whether to upsert
     * @param multiUpdate wether this is a multi update
     */
    public UpdateRequest(final Session session, final DBCollection namespace, final DBObject query, final DBObject object,
            final boolean upsert, final boolean multiUpdate) {
        // Fixes the op code as OP_UPDATE for requests built in code rather than parsed.
        super(session, OpCode.OP_UPDATE);
        if (namespace == null) {
            throw new NullPointerException("collection must not be null");
        }
        if (query == null) {
            throw new NullPointerException("query must not be null");
        }
        if (object == null) {
            throw new NullPointerException("object must not be null");
        }
        this.collection = namespace;
        this.namespace = namespace.getFullName();
        this.query = query;
        this.document = object;
        this.updateOneEnabled = session.getSessionOptions().isUpdateOneEnabled();

        // For example, with the option off and a caller passing multiUpdate false, the request
        // still becomes multi.
        if (this.updateOneEnabled) {
            this.multiUpdate = multiUpdate; // Don't override user provided value for update one enabled.
        } else {
            this.multiUpdate = true;
        }
        this.upsert = upsert;
    }

    /**
     * Construct a new instance.
     * 
     * @param session the session
     * @param messageHeader the message header
     * @param payload from a mongo driver requests
     */
    UpdateRequest(final Session session, final MessageHeader messageHeader, final byte[] payload) {
        super(session, messageHeader);

        if (payload == null) {
            throw new NullPointerException("payload must not be null");
        }
        if (messageHeader.opCode != OpCode.OP_UPDATE) {
            throw new IllegalArgumentException("message header op code is not update");
        }
        // The option is read before parsing because the flags interpretation below depends on it.
        this.updateOneEnabled = session.getSessionOptions().isUpdateOneEnabled();
        ByteBuffer updateBB = ByteBuffer.wrap(payload);
        // Wire integers are little-endian; getInt would otherwise read them big-endian.
        updateBB.order(ByteOrder.LITTLE_ENDIAN); // Required so getInt will read in the correct endian:
        // The first int is reserved and expected to be zero; a nonzero value only logs a warning,
        // and parsing continues.
        int zero = updateBB.getInt();
        if (zero != 0) {
            logger.warn("NOSQL_WARNMSG_WIRE_LISTENER_PAYLOAD_VERIFICATION", "UpdateRequest");
        }
        this.namespace = MongoMessageUtils.readCString(updateBB);
        this.collection = session.getCollection(this.namespace);
        int flags = updateBB.getInt();
        // Bit 0 means upsert and bit 1 means multi. For example, flags 3 gives upsert and multi;
        // flags 2 with the option off still yields multi, and flags 0 with it off also yields
        // multi.
        this.upsert = (flags & 1) > 0;
        if (this.updateOneEnabled) {
            this.multiUpdate = (flags & 2) > 0; // Only use multi update flag if explicitly requested when update one enabled.
        } else {
            this.multiUpdate = true;
        }
        // Order matters: the query document precedes the update document, and each read advances
        // the buffer by that document's declared length; trailing bytes after the second document
        // are ignored.
        this.query = MongoMessageUtils.readObject(session, updateBB);
        this.document = MongoMessageUtils.readObject(session, updateBB);
    }

    /**
     * The update object provided by the user.
     * 
     * @return update document
     */
    public DBObject getObject() {
        return document;
    }

    /**
     * Gets the query.
     * 
     * @return the query
     */
    public DBObject getQuery() {
        return this.query;
    }

    /**
     * @return true if this is a multi update
     */
    public boolean isMultiUpdate() {
        return this.multiUpdate;
    }

    /**
     * @return true if this will upsert
     */
    public boolean isUpsert() {
        return this.upsert;
    }

    public boolean isUpdateOneEnabled() {
        return this.updateOneEnabled;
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
    public DBCollection getDBNamespace() {
        // Narrows the return type to DBCollection and returns the instance resolved at
        // construction.
        return collection;
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.nosql.request.Request#process()
     */
    @Override
    public ResponseWrapper process() {
        // Dispatches to the handler's update path, which receives this request with its resolved
        // multi and upsert flags.
        return getDB().getRequestHandler().processUpdate(this);
    }

    @Override
    public OutMessage toOutMessage() {
        // Arguments follow OutMessage.update's order: namespace, encoder, upsert, multi, query,
        // then update document.
        return OutMessage.update(
                getDBNamespace(),
                getDBEncoder(),
                isUpsert(),
                isMultiUpdate(),
                getQuery(),
                getObject());
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Covers the same fields as equals so equal requests hash alike; 1231 and 1237 are the
        // usual true and false boolean hash constants.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((this.namespace == null) ? 0 : this.namespace.hashCode());
        result = prime * result + ((this.document == null) ? 0 : this.document.hashCode());
        result = prime * result + (this.multiUpdate ? 1231 : 1237);
        result = prime * result + ((this.query == null) ? 0 : this.query.hashCode());
        result = prime * result + (this.updateOneEnabled ? 1231 : 1237);
        result = prime * result + (this.upsert ? 1231 : 1237);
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
        // Superclass equality must hold first, so requests differing in inherited state are
        // unequal even with identical update fields.
        if (!super.equals(obj)) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }
        UpdateRequest other = (UpdateRequest) obj;
        if (this.namespace == null) {
            if (other.namespace != null) {
                return false;
            }
        } else if (!this.namespace.equals(other.namespace)) {
            return false;
        }
        if (this.document == null) {
            if (other.document != null) {
                return false;
            }
        } else if (!this.document.equals(other.document)) {
            return false;
        }
        if (this.multiUpdate != other.multiUpdate) {
            return false;
        }
        if (this.query == null) {
            if (other.query != null) {
                return false;
            }
        } else if (!this.query.equals(other.query)) {
            return false;
        }
        if (this.updateOneEnabled != other.updateOneEnabled) {
            return false;
        }
        if (this.upsert != other.upsert) {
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
        builder.append("UpdateRequest [namespace=");
        builder.append(this.namespace);
        builder.append(", collection=");
        builder.append(this.collection);
        builder.append(", document=");
        builder.append(this.document);
        builder.append(", query=");
        builder.append(this.query);
        builder.append(", multiUpdate=");
        builder.append(this.multiUpdate);
        builder.append(", upsert=");
        builder.append(this.upsert);
        builder.append(", updateOneEnabled=");
        builder.append(this.updateOneEnabled);
        builder.append(", session=");
        // The session is rendered with toString(false) rather than its default form.
        builder.append(this.session.toString(false));
        builder.append(", messageHeader=");
        builder.append(this.messageHeader);
        builder.append("]");

        return builder.toString();
    }

}
