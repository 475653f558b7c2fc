package com.ibm.nosql.server;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.Session;

/**
 * <p>
 * A status snapshot that pertains to a particular session's connection to the server.
 * 
 */
public class SessionStatus extends AbstractStatus {

    private final Session session;

    public SessionStatus(Session session) {
        this.session = session;
    }

    /**
     * Creates a basic status document.
     * Note that unlike {@link ServerStatus}, no JVM, build, or host data is included.
     */
    public DBObject createStatusDocument() {
        DBObject doc = new BasicDBObject();
        doc.put("asserts", getAssertStatus());
        doc.put("backgroundFlushing", getBackgroundFlushingStatus());
        doc.put("connections", getConnectionStatus());
        doc.put("cursors", getCursorStatus());
        doc.put("network", getNetworkStatus());
        doc.put("opcounters", getOpcounterStatus());
        return doc;
    }

    public void copyFrom(SessionStatus source) {
        AbstractStatus.copy(source, this);
    }

    public void copyTo(SessionStatus target) {
        AbstractStatus.copy(this, target);
    }

    public SessionStatus createCopy() {
        // The copy refers to the same Session object; only the status values are copied.
        SessionStatus copy = new SessionStatus(session);
        copyTo(copy);
        return copy;
    }

    public void add(SessionStatus addend) {
        super.add(addend);
    }

    public SessionStatus subtract(SessionStatus subtrahend) {
        // Works on a copy, so this object is unchanged. The result keeps this object's session.
        SessionStatus copy = createCopy();
        AbstractStatus.subtract(copy, subtrahend);
        return copy;
    }

    @Override
    public String toString() {
        return createStatusDocument().toString();
    }

}
